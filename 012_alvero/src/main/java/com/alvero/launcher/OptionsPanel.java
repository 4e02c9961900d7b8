/*
 * Provides the Swing options panel for the profiler's startup settings, split into tabs: CPU
 * profiling mode, JRE bitness (shown only when JavaRuntime.supportsBitnessSelection()), and
 * advanced options. applySettings copies a ProfilerOptions into the controls, and readSettings
 * builds a new ProfilerOptions from them. updateEnabledState keeps the mode radio buttons enabled
 * only while the CPU startup check box is selected. The bitness buttons exist only when that tab
 * was built, so every use of them is guarded by the same supportsBitnessSelection check.
 */
package com.alvero.launcher;

import com.alvero.jvm.JvmBitness;
import com.alvero.layout.GridAnchor;
import com.alvero.layout.GridConstraints;
import com.alvero.layout.GridFill;
import com.alvero.runtime.JavaRuntime;
import com.alvero.util.Utils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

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

public final class OptionsPanel
  extends JPanel
{
  /**
   * Shared by all option radio buttons so that they indent alike.
   */
  private static final Insets optionInsets = new Insets(1, 10, 0, 5);
  
  /**
   * Set in buildCpuPanel rather than in the constructor, so these fields are not final.
   */
  private JCheckBox cpuStartupCheckBox;
  private JRadioButton samplingButton;
  private JRadioButton tracingButton;
  private JRadioButton callCountingButton;
  /**
   * These three buttons stay null when bitness selection is unsupported.
   */
  private JRadioButton autoBitnessButton;
  private JRadioButton bits32Button;
  private JRadioButton bits64Button;
  private final JCheckBox autoLaunchCheckBox;
  private final JTextField extraOptionsField;
  
  public OptionsPanel()
  {
    super(new BorderLayout());
    
    JTabbedPane p = new JTabbedPane();
    add(p, "Center");
    

    addTab(p, "CPU Profiling", buildCpuPanel());
    

    // The condition must match the checks in applySettings and readSettings, because the bitness
    // buttons are only created here.
    if (JavaRuntime.supportsBitnessSelection()) {
      addTab(p, "32-bit or 64-bit JRE Selection", buildBitnessPanel());
    }
    
    JPanel advancedPanel = new JPanel(new GridBagLayout());
    
    advancedPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    addTab(p, "Advanced", advancedPanel);
    

    JPanel otherOptionsPanel = new JPanel(new GridBagLayout());
    
    otherOptionsPanel.add(new JLabel("Other startup options (comma separated if multiple; see Help for detail):"), new GridConstraints(0, 0, 1, 1, 1.0D, 0.0D, GridAnchor.WEST, GridFill.NONE, new Insets(0, 0, 0, 0)));
    

    extraOptionsField = new JTextField();
    otherOptionsPanel.add(extraOptionsField, new GridConstraints(0, 1, 1, 1, 1.0D, 0.0D, GridAnchor.WEST, GridFill.HORIZONTAL, new Insets(3, 0, 0, 0)));
    

    advancedPanel.add(otherOptionsPanel, new GridConstraints(0, 5, 1, 1, 1.0D, 0.0D, GridAnchor.CENTER, GridFill.BOTH, new Insets(0, 0, 0, 0)));
    addSpacer(advancedPanel);
    

    // Created last, so it comes after the extra options inside the Advanced tab.
    autoLaunchCheckBox = createCheckBox("Automatically launch the profiler UI");
    advancedPanel.add(autoLaunchCheckBox, new GridConstraints(0, 6, 1, 1, 0.0D, 0.0D, GridAnchor.CENTER, GridFill.BOTH, new Insets(10, 0, 0, 0)));
  }
  
  /**
   * Wraps the tab content in an outer panel and puts a disabled caption label in the same cell,
   * anchored to the bottom-right corner. Making both components non-opaque lets them overlap
   * without hiding each other.
   */
  private void addTab(JTabbedPane p, String title, JComponent c)
  {
    JPanel outer = new JPanel(new GridBagLayout());
    outer.add(c, new GridConstraints(0, 0, 1, 1, 1.0D, 1.0D, GridAnchor.CENTER, GridFill.BOTH));
    
    JLabel jl = new JLabel("Example Agent 2018.04-b88 ");
    jl.setEnabled(false);
    c.setOpaque(false);
    jl.setOpaque(false);
    outer.add(jl, new GridConstraints(0, 0, 1, 1, 1.0D, 1.0D, GridAnchor.SOUTHEAST, GridFill.NONE));
    

    p.addTab(title, outer);
  }
  
  private void addSpacer(JPanel panel) {
    panel.add(new JLabel(), new GridConstraints(0, 20, 1, 1, 0.0D, 1.0D, GridAnchor.CENTER, GridFill.NONE));
  }
  

  /**
   * Builds the three profiling mode radio buttons in one ButtonGroup, so at most one can be
   * selected at a time. Every control shares a listener that refreshes the enabled state.
   */
  private JPanel buildCpuPanel()
  {
    JPanel cpuPanel = new JPanel(new GridBagLayout());
    cpuStartupCheckBox = createCheckBox("Startup with CPU profiling");
    cpuPanel.add(cpuStartupCheckBox, new GridConstraints(0, 0, 1, 1, 1.0D, 0.0D, GridAnchor.NORTHWEST, GridFill.NONE, new Insets(5, 0, 0, 10)));
    

    samplingButton = createRadioButton("Sampling");
    cpuPanel.add(samplingButton, new GridConstraints(0, 1, 1, 1, 1.0D, 0.0D, GridAnchor.NORTHWEST, GridFill.NONE, optionInsets));
    

    tracingButton = createRadioButton("Tracing");
    cpuPanel.add(tracingButton, new GridConstraints(0, 3, 1, 1, 1.0D, 0.0D, GridAnchor.NORTHWEST, GridFill.NONE, optionInsets));
    

    callCountingButton = createRadioButton("Call counting");
    cpuPanel.add(callCountingButton, new GridConstraints(0, 5, 1, 1, 1.0D, 0.0D, GridAnchor.NORTHWEST, GridFill.NONE, optionInsets));
    
    ButtonGroup rb = new ButtonGroup();
    rb.add(samplingButton);
    rb.add(tracingButton);
    rb.add(callCountingButton);
    
    // One listener instance is shared by the check box and all three radio buttons.
    ActionListener al = new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent ev) {
        updateEnabledState();
      }
    };
    cpuStartupCheckBox.addActionListener(al);
    samplingButton.addActionListener(al);
    tracingButton.addActionListener(al);
    callCountingButton.addActionListener(al);
    
    // An empty filler label that takes up leftover space so that the options stay at the top.
    cpuPanel.add(new JLabel(), new GridConstraints(0, 5, 1, 1, 0.0D, 1.0D, GridAnchor.NORTHWEST, GridFill.NONE));
    
    return cpuPanel;
  }
  

  private JComponent buildBitnessPanel()
  {
    JPanel r = new JPanel(new GridBagLayout());
    
    r.add(new JLabel("Change in case of the \"Could not find agent library\" error:"), new GridConstraints(0, 0, 1, 1, 1.0D, 0.0D, GridAnchor.NORTHWEST, GridFill.NONE, new Insets(5, 5, 5, 10)));
    


    autoBitnessButton = createRadioButton("Detect automatically");
    r.add(autoBitnessButton, new GridConstraints(0, 1, 1, 1, 1.0D, 0.0D, GridAnchor.NORTHWEST, GridFill.NONE, optionInsets));
    

    bits32Button = createRadioButton("32-bit JRE is used to run the profiled application");
    r.add(bits32Button, new GridConstraints(0, 2, 1, 1, 1.0D, 0.0D, GridAnchor.NORTHWEST, GridFill.NONE, optionInsets));
    

    bits64Button = createRadioButton("64-bit JRE is used to run the profiled application");
    r.add(bits64Button, new GridConstraints(0, 5, 1, 1, 1.0D, 0.0D, GridAnchor.NORTHWEST, GridFill.NONE, optionInsets));
    
    ButtonGroup bbg = new ButtonGroup();
    bbg.add(autoBitnessButton);
    bbg.add(bits32Button);
    bbg.add(bits64Button);
    
    addSpacer(r);
    return r;
  }
  
  private void updateEnabledState() {
    boolean flag = cpuStartupCheckBox.isSelected();
    samplingButton.setEnabled(flag);
    tracingButton.setEnabled(flag);
    callCountingButton.setEnabled(flag);
  }
  
  /**
   * Falls back to sampling when the settings are neither tracing nor call counting, so a mode is
   * always selected even while the check box is off.
   */
  public void applySettings(ProfilerOptions settings) {
    cpuStartupCheckBox.setSelected(settings.isCpuStartup());
    if (settings.isTracing()) {
      tracingButton.setSelected(true);
    }
    else if (settings.isCallCounting()) {
      callCountingButton.setSelected(true);
    }
    else {
      samplingButton.setSelected(true);
    }
    
    // UNKNOWN maps to automatic detection, which BitnessDetector later resolves.
    if (JavaRuntime.supportsBitnessSelection()) {
      switch (settings.bitness) {
      case UNKNOWN: 
        autoBitnessButton.setSelected(true);
        break;
      case _32: 
        bits32Button.setSelected(true);
        break;
      case _64: 
        bits64Button.setSelected(true);
        break;
      // Any other JvmBitness constant is rejected with a RuntimeException.
      default: 
        throw new RuntimeException();
      }
    }
    
    autoLaunchCheckBox.setSelected(settings.autoLaunch);
    extraOptionsField.setText(settings.getExtraOptions());
    
    // Required because setSelected does not fire action events, so the shared listener would not
    // run for these programmatic changes.
    updateEnabledState();
  }
  
  /**
   * Returns a fresh ProfilerOptions populated only from the controls. Fields not handled here keep
   * whatever ProfilerOptions initializes them to.
   */
  public ProfilerOptions readSettings() {
    ProfilerOptions options = new ProfilerOptions();
    

    options.profilingFlags = 0L;
    // Leaving the check box off keeps profilingFlags at 0, so AgentArgs writes no mode. Each mode
    // ORs in its own fixed mask; for example, tracing gives 0xC.
    if (cpuStartupCheckBox.isSelected()) {
      if (tracingButton.isSelected()) {
        options.profilingFlags |= 0xC;
      } else if (callCountingButton.isSelected()) {
        options.profilingFlags |= 0x1004;
      } else if (samplingButton.isSelected()) {
        options.profilingFlags |= 0x4;
      }
    }
    
    // Without the bitness tab, options.bitness keeps its ProfilerOptions default.
    if (JavaRuntime.supportsBitnessSelection()) {
      if (autoBitnessButton.isSelected()) {
        options.bitness = JvmBitness.UNKNOWN;
      } else if (bits32Button.isSelected()) {
        options.bitness = JvmBitness._32;
      } else if (bits64Button.isSelected()) {
        options.bitness = JvmBitness._64;
      }
      else {
        Utils.init();
      }
    }
    
    options.autoLaunch = autoLaunchCheckBox.isSelected();
    options.setExtraOptions(extraOptionsField.getText());
    
    return options;
  }
  
  /**
   * The created buttons cannot take keyboard focus, and they are non-opaque so that the background
   * of the panel they sit on shows through.
   */
  private static JRadioButton createRadioButton(String text) {
    if (text == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    
    JRadioButton result = new JRadioButton(text);
    result.setFocusable(false);
    result.setOpaque(false);
    if (result == null) { throw new IllegalStateException("Method must not return null");
    }
    return result;
  }
  
  public static JCheckBox createCheckBox(String text) {
    if (text == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    
    JCheckBox result = new JCheckBox(text);
    result.setFocusable(false);
    result.setOpaque(false);
    if (result == null) { throw new IllegalStateException("Method must not return null");
    }
    return result;
  }
  
  /**
   * Starts from the keyboard focus owner. If that is missing or not showing, the method falls back
   * to an enclosing JFrame and then to JOptionPane's shared root frame.
   */
  public static Window findActiveWindow() { Component comp = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
    if ((comp == null) || (!comp.isShowing())) {
      if (comp != null) {
        comp = SwingUtilities.getAncestorOfClass(JFrame.class, comp);
      }
      
      if (comp == null) {
        comp = JOptionPane.getRootFrame();
      }
    }
    
    // A component that is already a Window is returned directly; otherwise the method returns the
    // window that contains it.
    Window result = comp instanceof Window ? (Window)comp : SwingUtilities.getWindowAncestor(comp);
    if (result == null) { throw new IllegalStateException("Method must not return null");
    }
    return result;
  }
}
