/*
 * Builds a tabbed Swing form for editing a ProfilerSettings and converts in both directions
 * between the form and the settings object. The constructor lays out three kinds of tab. One holds
 * eight mode selectors for profiling modes. An Advanced tab holds a free-text agent options field
 * and a checkbox for launching the UI. A JVM architecture tab of radio buttons appears only when
 * more than one agent type is reported. setSettings copies each settings field into its control,
 * and getSettings reads the controls back into a new ProfilerSettings. main shows the panel in a
 * frame with buttons that print the current settings as XML and as built agent options.
 */
package com.alvero.agentconfig2;

import com.alvero.checks.NotNull;
import com.alvero.checks.Nullable;
import com.alvero.help.Anchor;
import com.alvero.help.Fill;
import com.alvero.help.GridConstraints;
import com.alvero.help.HelpTopics;
import com.alvero.util.Architecture;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.IntFunction;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

public final class AgentOptionsPanel extends JPanel {
  /**
   * Selectors pair with settings fields as coded in setSettings and getSettings, not by field
   * name: samplingModeGroup (AllocationMode) feeds s.allocation, profilingModeGroup (CpuMode)
   * feeds s.cpu, and so on down the list, so any change to a pairing must be made in both methods.
   */
  @NotNull private final ModeSelector<AllocationMode> samplingModeGroup = new ModeSelector<>(AllocationMode.values());
  @NotNull private final ModeSelector<CpuMode> profilingModeGroup = new ModeSelector<>(CpuMode.values());
  @NotNull private final ModeSelector<ExceptionMode> allocationModeGroup = new ModeSelector<>(ExceptionMode.values());
  @NotNull private final ModeSelector<JfrMode> gcModeGroup = new ModeSelector<>(JfrMode.values());
  @NotNull private final ModeSelector<MonitorMode> cpuModeGroup = new ModeSelector<>(MonitorMode.values());
  @NotNull private final ModeSelector<TelemetryChoice> telemetryGroup = new ModeSelector<>(TelemetryChoice.values());
  @NotNull private final ModeSelector<ThreadChoice> threadGroup = new ModeSelector<>(ThreadChoice.values());
  @NotNull private final ModeSelector<TimeChoice> timeGroup = new ModeSelector<>(TimeChoice.values());
  @NotNull private final JCheckBox autoLaunchCheckBox;
  @NotNull private final JTextField agentOptionsField  = new JTextField();
  /**
   * Maps each architecture radio button to the architecture it stands for, with the
   * automatic-detection button mapped to Architecture.UNKNOWN; stays null when the architecture
   * tab is not built, and both settings methods skip it in that case.
   */
  @Nullable private Map<JRadioButton, Architecture> jvmButtons;

  public AgentOptionsPanel() {
    super(new BorderLayout());

    autoLaunchCheckBox = createCheckBox("Automatically launch the profiler UI");

    JTabbedPane tabs = new JTabbedPane();
    add(tabs, BorderLayout.CENTER);

    addTabPage(tabs, "Profiling modes", createProfilingPanel());

    JPanel other = new JPanel(new GridBagLayout());
    other.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    addTabPage(tabs, "Advanced", other);
    {
      JPanel agentOptionsLabelsPanel = new JPanel(new GridBagLayout());
      agentOptionsLabelsPanel.add(new JLabel("Comma-separated list of"),
                                  new GridConstraints(0, 0, 1, 1, 0.0, 0.0, Anchor.WEST, Fill.NONE, new Insets(0, 0, 0, 0)));
      // Second half of the caption, linked to the startup-options help topic.
      agentOptionsLabelsPanel.add(new HelpLinkLabel("agent startup options", HelpTopics.STARTUP_OPTIONS),
                                  new GridConstraints(1, 0, 1, 1, 1.0, 0.0, Anchor.WEST, Fill.NONE, new Insets(0, 5, 0, 0)));

      agentOptionsLabelsPanel.add(agentOptionsField,
                                  new GridConstraints(0, 1, 2, 1, 1.0, 0.0, Anchor.WEST, Fill.HORIZONTAL, new Insets(3, 0, 0, 0)));

      other.add(agentOptionsLabelsPanel, new GridConstraints(0, 5, 1, 1, 1.0, 0.0, Anchor.CENTER, Fill.BOTH, new Insets(0, 0, 0, 0)));
    }
    addFiller(other);

    {
      // The checkbox is created at the start of the constructor but only placed here, after the
      // filler, in the Advanced tab.
      other.add(autoLaunchCheckBox, new GridConstraints(0, 6, 1, 1, 0.0, 0.0, Anchor.CENTER, Fill.BOTH, new Insets(10, 0, 0, 0)));
    }

    // Qualified because this package has its own AgentConfig, which main uses unqualified.
    Architecture[] architectures = com.alvero.agentconfig.AgentConfig.getAgentTypes();
    // With a single agent type there is nothing to choose, so the tab is left out and jvmButtons
    // stays null.
    if (architectures.length > 1) {
      addTabPage(tabs, "JVM Architecture Selection", createJvmPanel(architectures));
    }
  }

  /**
   * Wraps contents in a panel that also holds a greyed-out version label anchored to the
   * south-east of the same cell, then adds that panel as a tab.
   */
  private void addTabPage(JTabbedPane tabs, String name, JComponent contents) {
    JPanel panel = new JPanel(new GridBagLayout());
    panel.add(contents, new GridConstraints(0, 0, 1, 1, 1.0, 1.0, Anchor.CENTER, Fill.BOTH));
    // the version label shares the cell with the contents and sits in its bottom-right corner
    JLabel version = new JLabel("AlveRo Java Profiler 2026.3.176 ");
    version.setEnabled(false);
    // Non-opaque contents keep the version label that shares the cell from being covered by a
    // painted background.
    contents.setOpaque(false);
    version.setOpaque(false);
    panel.add(version, new GridConstraints(0, 0, 1, 1, 1.0, 1.0, Anchor.SOUTHEAST, Fill.NONE));
    tabs.addTab(name, panel);
  }

  /**
   * Puts an empty label at index 20 with a nonzero weight, so spare space goes to it rather than
   * to the real controls; callers here keep their content at lower indexes.
   */
  private void addFiller(JPanel p) {
    p.add(new JLabel(), new GridConstraints(0, 20, 1, 1, 0.0, 1.0, Anchor.CENTER, Fill.NONE));
  }

  @NotNull
  private JPanel createProfilingPanel() {
    JPanel p = new JPanel(new GridBagLayout());
    p.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

    Insets profilerOptionInserts = new Insets(0, 0, 5, 0);
    // c varies only the second coordinate, so the eight selectors take indexes 0 to 7 in the order
    // added; the last call uses i without incrementing because nothing follows.
    IntFunction<GridConstraints> c = i -> new GridConstraints(0, i, 1, 1, 1.0, 0.0, Anchor.NORTHWEST, Fill.NONE, profilerOptionInserts);
    int i = 0;
    p.add(profilingModeGroup, c.apply(i++));
    p.add(timeGroup, c.apply(i++));
    p.add(samplingModeGroup, c.apply(i++));
    p.add(threadGroup, c.apply(i++));
    p.add(allocationModeGroup, c.apply(i++));
    p.add(telemetryGroup, c.apply(i++));
    p.add(cpuModeGroup, c.apply(i++));
    p.add(gcModeGroup, c.apply(i));

    addFiller(p);
    return p;
  }

  @NotNull
  private JComponent createJvmPanel(@NotNull Architecture[] architectures) {
    JPanel n = new JPanel(new GridBagLayout());
    Insets jvmRadioInserts = new Insets(1, 10, 0, 5);

    {
      n.add(new JLabel("Change in case of the \"Could not find agent library\" error:"),
            new GridConstraints(0, 0, 1, 1, 1.0, 0.0, Anchor.NORTHWEST, Fill.NONE, new Insets(5, 5, 5, 10)));
    }

    // Filled fresh here; the constructor calls this at most once.
    jvmButtons = new HashMap<>();

    // Index 0 holds the explanatory label, so buttons start at 1: with two architectures the auto
    // button lands at 1, the architecture buttons at 2 and 3, and y ends at 4.
    int y = 1;
    {
      JRadioButton jvmAuto = createRadioButton("Detect automatically");
      n.add(jvmAuto, new GridConstraints(0, y++, 1, 1, 1.0, 0.0, Anchor.NORTHWEST, Fill.NONE, jvmRadioInserts));
      jvmButtons.put(jvmAuto, Architecture.UNKNOWN);
    }

    for (Architecture archType : architectures) {
      JRadioButton button = createRadioButton(archType.getName() + " JVM is used to run the profiled application");
      n.add(button, new GridConstraints(0, y++, 1, 1, 1.0, 0.0, Anchor.NORTHWEST, Fill.NONE, jvmRadioInserts));
      jvmButtons.put(button, archType);
    }
    // Grouping makes the buttons mutually exclusive, and the HashMap's arbitrary iteration order
    // does not affect that; no button is selected until setSettings runs.
    ButtonGroup group = new ButtonGroup();
    for (JRadioButton button : jvmButtons.keySet()) {
      group.add(button);
    }

    addFiller(n);
    return n;
  }

  public void setSettings(@NotNull ProfilerSettings s) {
    if (jvmButtons != null) {
      for (Map.Entry<JRadioButton, Architecture> entry : jvmButtons.entrySet()) {
        // Compares by reference against forceArch; if no button matches, the earlier selection is
        // left untouched. The break is enough because the group allows only one selection.
        if (entry.getValue() == s.forceArch) {
          entry.getKey().setSelected(true);
          break;
        }
      }
    }

    samplingModeGroup.setSelected(s.allocation);
    profilingModeGroup.setSelected(s.cpu);
    allocationModeGroup.setSelected(s.exceptions);
    gcModeGroup.setSelected(s.jfr);
    cpuModeGroup.setSelected(s.monitor);
    telemetryGroup.setSelected(s.telemetry);
    threadGroup.setSelected(s.thread);
    timeGroup.setSelected(s.time);
    autoLaunchCheckBox.setSelected(s.launchUi);


    // The text goes through the settings accessor, so the user sees and edits whatever form
    // getAdvancedOptions returns.
    agentOptionsField.setText(s.getAdvancedOptions());
  }

  public ProfilerSettings getSettings() {
    ProfilerSettings s = new ProfilerSettings();

    s.allocation = samplingModeGroup.getSelected();
    s.cpu = profilingModeGroup.getSelected();
    s.exceptions = allocationModeGroup.getSelected();
    s.jfr = gcModeGroup.getSelected();
    s.monitor = cpuModeGroup.getSelected();
    s.telemetry = telemetryGroup.getSelected();
    s.thread = threadGroup.getSelected();
    s.time = timeGroup.getSelected();

    // Without the tab, forceArch keeps the value set by the ProfilerSettings constructor; the
    // button group allows at most one selection, so the loop assigns forceArch at most once.
    if (jvmButtons != null) {
      for (Map.Entry<JRadioButton, Architecture> entry : jvmButtons.entrySet()) {
        if (entry.getKey().isSelected()) {
          s.forceArch = entry.getValue();
        }
      }
    }

    s.launchUi = autoLaunchCheckBox.isSelected();

    s.setAdvancedOptions(agentOptionsField.getText());
    return s;
  }

  @NotNull
  private static JRadioButton createRadioButton(@NotNull String text) {
    JRadioButton b = new JRadioButton(text);
    b.setFocusable(false);
    b.setOpaque(false);
    return b;
  }

  @NotNull
  public static JCheckBox createCheckBox(@NotNull String text) {
    JCheckBox b = new JCheckBox(text);
    b.setFocusable(false);
    b.setOpaque(false);
    return b;
  }

  /**
   * Standalone demo: loads default settings into the panel and adds two buttons that print the
   * current form state.
   */
  public static void main(String[] args) {
    JFrame f = new JFrame();
    Container p = f.getContentPane();
    p.setLayout(new GridBagLayout());

    AgentOptionsPanel agentOptions = new AgentOptionsPanel();
    agentOptions.setSettings(new ProfilerSettings());
    p.add(agentOptions, new GridConstraints(0, 0, 2, 1, 1.0, 0.0, Anchor.NORTHWEST, Fill.BOTH));

    JButton expt = new JButton("Print externalized");
    expt.addActionListener(e -> System.out.println(agentOptions.getSettings().toXml()));
    p.add(expt, new GridConstraints(0, 1, 1, 1, 1.0, 0.0, Anchor.NORTHWEST, Fill.HORIZONTAL));

    JButton print = new JButton("Print agent options");
    print.addActionListener(e -> {
      // Uses this package's AgentConfig with fixed demo arguments.
      AgentConfig agentConfig = new AgentConfig(agentOptions.getSettings(), "DemoApp", "", -1);
      System.out.println(agentConfig.buildOptions());
    });
    p.add(print, new GridConstraints(1, 1, 1, 1, 1.0, 0.0, Anchor.NORTHWEST, Fill.HORIZONTAL));

    f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    f.pack();
    // Widens the packed frame to at least its height, keeping the packed height.
    f.setSize(Math.max(f.getWidth(), f.getHeight()), f.getHeight());
    f.setVisible(true);
  }
}
