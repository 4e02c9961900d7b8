/*
 * Builds a tabbed Swing panel for startup settings. The CPU tab has a profiling checkbox and five
 * mutually exclusive mode buttons. An architecture tab appears only when the agent supports more
 * than one architecture. The Advanced tab holds a free-text options field and an auto-launch
 * checkbox. applySettings fills the controls from a LaunchSettings, and readSettings builds a
 * fresh one from them. The mode buttons stay enabled only while the CPU checkbox is ticked. Two
 * static helpers create unfocusable, transparent controls and find the active window.
 */
package com.alvero.plugin;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.config.AgentConfig;
import com.alvero.help.Anchor;
import com.alvero.help.Fill;
import com.alvero.help.GridConstraints;
import com.alvero.ide.LaunchSettings;
import com.alvero.util.CpuArch;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public final class StartupOptionsPanel extends JPanel {
  private final JCheckBox autoLaunchBox;
  private final JTextField startupOptionsField;
  private JCheckBox cpuProfilingBox;
  private JRadioButton samplingButton;
  private JRadioButton asyncCpuButton;
  private JRadioButton asyncPeriodicButton;
  private JRadioButton tracingButton;
  private JRadioButton callCountingButton;
  /**
   * Stays null when the architecture tab is not built, and both applySettings and readSettings
   * then skip architecture handling. The auto-detect button maps to CpuArch.UNKNOWN.
   */
  @Nullable
  private Map<JRadioButton, CpuArch> architectureButtons;
  /**
   * Used by the mode and architecture buttons, with a left inset of 10.
   */
  private static final Insets ITEM_INSETS = new Insets(1, 10, 0, 5);

  public StartupOptionsPanel() {
    super(new BorderLayout());
    final JTabbedPane tabbedPane = new JTabbedPane();
    add(tabbedPane, BorderLayout.CENTER);
    // createCpuPanel assigns the checkbox and mode button fields, so it must run before anything
    // calls updateEnabledState.
    addTab(tabbedPane, "CPU Profiling", createCpuPanel());

    CpuArch[] agentArchitectures = AgentConfig.getSupportedArchs();
    // With a single supported architecture there is nothing to choose, so the tab is left out and
    // architectureButtons stays null.
    if (agentArchitectures.length > 1) // multiple architectures/bitnesses are available
      addTab(tabbedPane, "JVM Architecture Selection", createArchPanel(agentArchitectures));

    JPanel advancedPanel = new JPanel(new GridBagLayout());
    advancedPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    addTab(tabbedPane, "Advanced", advancedPanel);

    {
      final JPanel panel = new JPanel(new GridBagLayout());
      panel.add(new JLabel("Other startup options (comma separated if multiple; see Help for detail):"),
        new GridConstraints(0, 0, 1, 1, 1, 0, Anchor.WEST, Fill.NONE, new Insets(0, 0, 0, 0)));
      startupOptionsField = new JTextField();
      panel.add(startupOptionsField, new GridConstraints(0, 1, 1, 1, 1, 0, Anchor.WEST,
        Fill.HORIZONTAL, new Insets(3, 0, 0, 0)));
      advancedPanel.add(panel, new GridConstraints(0, 5, 1, 1, 1, 0, Anchor.CENTER,
        Fill.BOTH, new Insets(0, 0, 0, 0)));
    }
    addFiller(advancedPanel);
    autoLaunchBox = createCheckBox("Automatically launch the profiler UI");
    advancedPanel.add(autoLaunchBox, new GridConstraints(0, 6, 1, 1, 0, 0, Anchor.CENTER, Fill.BOTH,
      new Insets(10, 0, 0, 0)));
  }

  /**
   * Wraps the tab content in a grid panel with a disabled version label anchored to the
   * south-east, using the same first four constraint values. The content is made non-opaque so the
   * wrapper's background shows through. Despite its parameter name, this is used for every tab.
   */
  private void addTab(JTabbedPane tabbedPane, String tabTitle, JComponent advancedPanel) {
    final JPanel panel = new JPanel(new GridBagLayout());
    panel.add(advancedPanel, new GridConstraints(0, 0, 1, 1, 1, 1, Anchor.CENTER, Fill.BOTH));
    final JLabel versionLabel = new JLabel("AlveRo Java Profiler 2025.9-b191 ");
    versionLabel.setEnabled(false);
    advancedPanel.setOpaque(false);
    versionLabel.setOpaque(false);
    panel.add(versionLabel, new GridConstraints(0, 0, 1, 1, 1, 1, Anchor.SOUTHEAST, Fill.NONE));
    tabbedPane.addTab(tabTitle, panel);
  }

  /**
   * Adds an empty JLabel as a spacer; both the Advanced and architecture panels use it.
   */
  private void addFiller(JPanel jPanel) {
    jPanel.add(new JLabel(), new GridConstraints(0, 20, 1, 1, 0, 1, Anchor.CENTER, Fill.NONE));
  }

  /**
   * One ButtonGroup makes the five modes mutually exclusive. One shared listener on all six
   * controls re-runs updateEnabledState after each user click.
   */
  private JPanel createCpuPanel() {
    final JPanel panel = new JPanel(new GridBagLayout());
    cpuProfilingBox = createCheckBox("Startup with CPU profiling");
    panel.add(cpuProfilingBox, new GridConstraints(0, 0, 1, 1,
      1, 0, Anchor.NORTHWEST, Fill.NONE, new Insets(5, 0, 0, 10)));
    samplingButton = createRadioButton("Sampling");
    panel.add(samplingButton, new GridConstraints(0, 1, 1, 1, 1, 0, Anchor.NORTHWEST, Fill.NONE, ITEM_INSETS));

    asyncCpuButton = createRadioButton("Async. CPU sampling");
    panel.add(asyncCpuButton, new GridConstraints(0, 3, 1, 1, 1, 0, Anchor.NORTHWEST, Fill.NONE, ITEM_INSETS));

    asyncPeriodicButton = createRadioButton("Async. periodic sampling");
    panel.add(asyncPeriodicButton, new GridConstraints(0, 4, 1, 1, 1, 0, Anchor.NORTHWEST, Fill.NONE, ITEM_INSETS));
    tracingButton = createRadioButton("Tracing");
    panel.add(tracingButton, new GridConstraints(0, 5, 1, 1, 1, 0, Anchor.NORTHWEST, Fill.NONE, ITEM_INSETS));
    callCountingButton = createRadioButton("Call counting");
    panel.add(callCountingButton, new GridConstraints(0, 7, 1, 1, 1, 0, Anchor.NORTHWEST, Fill.NONE, ITEM_INSETS));

    final ButtonGroup group = new ButtonGroup();
    group.add(samplingButton);
    group.add(asyncCpuButton);
    group.add(asyncPeriodicButton);
    group.add(tracingButton);
    group.add(callCountingButton);

    final ActionListener listener = e -> updateEnabledState();
    cpuProfilingBox.addActionListener(listener);
    samplingButton.addActionListener(listener);
    asyncCpuButton.addActionListener(listener);
    asyncPeriodicButton.addActionListener(listener);
    tracingButton.addActionListener(listener);
    callCountingButton.addActionListener(listener);

    panel.add(new JLabel(), new GridConstraints(0, 7, 1, 1, 0, 1,
      Anchor.NORTHWEST, Fill.NONE));

    return panel;
  }

  /**
   * The label takes row 0. Because row is pre-incremented, the auto-detect button gets 1 and each
   * architecture gets the next value. No button is selected until applySettings runs.
   */
  private JComponent createArchPanel(@NotNull CpuArch[] agentArchitectures) {
    final JPanel archPanel = new JPanel(new GridBagLayout());
    final JLabel archLabel = new JLabel(
      "Change in case of the \"Could not find agent library\" error:");
    int row = 0;
    archPanel.add(archLabel, new GridConstraints(0, row, 1, 1, 1, 0, Anchor.NORTHWEST,
      Fill.NONE, new Insets(5, 5, 5, 10)));
    architectureButtons = new HashMap<JRadioButton, CpuArch>();
    {
      final JRadioButton button = createRadioButton("Detect automatically");
      archPanel.add(button, new GridConstraints(0, ++row, 1, 1, 1, 0, Anchor.NORTHWEST,
        Fill.NONE, ITEM_INSETS));
      architectureButtons.put(button, CpuArch.UNKNOWN);
    }
    for (CpuArch arch : agentArchitectures) {
      final JRadioButton button = createRadioButton(arch.getName() + " JVM is used to run the profiled application");
      archPanel.add(button, new GridConstraints(0, ++row, 1, 1, 1, 0, Anchor.NORTHWEST,
        Fill.NONE, ITEM_INSETS));
      architectureButtons.put(button, arch);
    }
    final ButtonGroup archButtonGroup = new ButtonGroup();
    // Iterating the HashMap key set gives no fixed order, but membership in the group is all that
    // matters here.
    for (JRadioButton radioButton : architectureButtons.keySet()) {
      archButtonGroup.add(radioButton);
    }
    addFiller(archPanel);
    return archPanel;
  }

  /**
   * Only the enabled state changes, so the chosen mode survives while CPU profiling is unticked.
   */
  private void updateEnabledState() {
    final boolean enable = cpuProfilingBox.isSelected();
    samplingButton.setEnabled(enable);
    asyncCpuButton.setEnabled(enable);
    asyncPeriodicButton.setEnabled(enable);
    tracingButton.setEnabled(enable);
    callCountingButton.setEnabled(enable);
  }

  public void applySettings(LaunchSettings prefs) {
    cpuProfilingBox.setSelected(prefs.isCpuProfiling());
    // Checked in priority order: tracing, call counting, async CPU, async periodic, then sampling
    // as the fallback. If both tracing and call counting are set, Tracing is selected.
    if (prefs.isCpuTracing())
      tracingButton.setSelected(true);
    else if (prefs.isCpuCallCounting())
      callCountingButton.setSelected(true);
    else if (prefs.isAsyncCpuSampling())
      asyncCpuButton.setSelected(true);
    else if (prefs.isAsyncPeriodicSampling())
      asyncPeriodicButton.setSelected(true);
    else
      samplingButton.setSelected(true);


    if (architectureButtons != null) {
      for (Map.Entry<JRadioButton, CpuArch> architectureEntry : architectureButtons.entrySet()) {
        // Matching uses reference equality on the CpuArch values. If forcedArchitecture matches no
        // button, the architecture selection is left as it was.
        if (architectureEntry.getValue() == prefs.forcedArchitecture) {
          final JRadioButton button = architectureEntry.getKey();
          button.setSelected(true);
          break;
        }
      }
    }

    autoLaunchBox.setSelected(prefs.launchUi);
    startupOptionsField.setText(prefs.getAdditionalOptions());

    // A programmatic setSelected fires no ActionEvent, so the listener has not run and the enabled
    // state must be refreshed here.
    updateEnabledState();
  }

  public LaunchSettings readSettings() {
    final LaunchSettings prefs = new LaunchSettings();
    // The flags stay 0 when CPU profiling is unticked, or when no mode button is selected. For
    // example, a ticked box with Tracing selected gives 12.
    prefs.profilingFlags = 0;
    if (cpuProfilingBox.isSelected())
      if (tracingButton.isSelected())
        prefs.profilingFlags = 12L;
      else if (callCountingButton.isSelected())
        prefs.profilingFlags = 4100L;
      else if (samplingButton.isSelected())
        prefs.profilingFlags = 4L;
      else if (asyncCpuButton.isSelected())
        prefs.profilingFlags = 131076L;
      else if (asyncPeriodicButton.isSelected())
        prefs.profilingFlags = 262148L;

    // If no architecture button is selected, forcedArchitecture keeps whatever value a new
    // LaunchSettings starts with.
    if (architectureButtons != null) {
      for (Map.Entry<JRadioButton, CpuArch> architectureEntry : architectureButtons.entrySet()) {
        if (architectureEntry.getKey().isSelected())
          prefs.forcedArchitecture = architectureEntry.getValue();
      }
    }

    prefs.launchUi = autoLaunchBox.isSelected();
    prefs.setAdditionalOptions(startupOptionsField.getText());
    return prefs;
  }

  @NotNull
  private static JRadioButton createRadioButton(@NotNull final String title) {
    final JRadioButton button = new JRadioButton(title);
    button.setFocusable(false);
    button.setOpaque(false);
    return button;
  }

  @NotNull
  public static JCheckBox createCheckBox(@NotNull final String title) {
    final JCheckBox box = new JCheckBox(title);
    box.setFocusable(false);
    box.setOpaque(false);
    return box;
  }

  @NotNull
  public static Window getActiveWindow() {
    Component component = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
    if (component == null || !component.isShowing()) {
      if (component != null)
        component = SwingUtilities.getAncestorOfClass(JFrame.class, component);
      if (component == null)
        component = JOptionPane.getRootFrame();
    }
    Window window;
    if (component instanceof Window)
      window = (Window) component;
    else
      window = SwingUtilities.getWindowAncestor(component);
    return window;
  }
}
