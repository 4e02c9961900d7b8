/*
 * Launch configuration tab that edits the profiler's startup options and stores them as one string
 * under the "yk-options" attribute. createControl builds check boxes, radio groups and a text
 * field in a one-column grid. initializeFrom parses the attribute into ProfilerOptions and sets
 * the widgets; performApply reads the widgets into a fresh ProfilerOptions and writes its string
 * back. The initializing flag keeps the listeners quiet while initializeFrom sets values. Bitness
 * radios exist only when SystemInfo.isBitnessSelectable() holds, and every use of them checks the
 * same condition.
 */
package com.alvero.eclipse34Plugin;

import com.alvero.common.ProfilerOptions;
import com.alvero.system.SystemInfo;
import com.alvero.util.Bitness;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.debug.ui.ILaunchConfigurationTab;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;

public final class YkTab extends AbstractLaunchConfigurationTab {

  /**
   * Attribute key of the options string that setDefaults and performApply write and initializeFrom
   * reads.
   */
  public static final String PROP_OPTIONS = "yk-options";

  /**
   * Returns the given tabs with a new YkTab at the second position, where YkTabGroup puts it.
   */
  public static ILaunchConfigurationTab[] add(ILaunchConfigurationTab[] tabs) {
    // tabs needs at least one element, because add(1, ...) on an empty list throws
    // IndexOutOfBoundsException; the input array itself is not changed.
    List<ILaunchConfigurationTab> list = new ArrayList<ILaunchConfigurationTab>(Arrays.asList(tabs));
    list.add(1, new YkTab());
    return list.toArray(new ILaunchConfigurationTab[0]);
  }

  private static GridData createIndentedGridDataWithVerticalIndent() {
    GridData gridData = new GridData();
    // The 15-pixel left indent nests a radio under its heading, and the extra 5-pixel top gap sets
    // off the first radio of a group.
    gridData.horizontalIndent = 15;
    gridData.verticalIndent = 5;
    return gridData;
  }

  private static GridData createIndentedGridData() {
    GridData gridData = new GridData();
    gridData.horizontalIndent = 15;
    return gridData;
  }

  /**
   * Created with each tab instance and released in dispose.
   */
  private final Image image = ImageDescriptor.createFromURL(getClass().getClassLoader().getResource("/icons/alvero.png")).createImage();

  private Button cpuProfilingButton;
  private Button samplingButton;
  private Button asyncSamplingButton;
  private Button tracingButton;
  private Button callCountingButton;
  private Button detectArchButton;
  private Button bit32Button;
  private Button bit64Button;
  private Button autoLaunchButton;
  private Text optionsText;
  /**
   * True while initializeFrom writes widget values. Both listeners return early then, so loading
   * neither updates the dialog nor sets the dirty flag.
   */
  private boolean initializing;

  public void dispose() {
    super.dispose();

    image.dispose();
  }

  public void createControl(Composite parent) {
    final SelectionListener listener = new SelectionListener() {
      public void widgetSelected(SelectionEvent e) {
        handleControlSelection();
      }

      public void widgetDefaultSelected(SelectionEvent e) {
        // ignored for now
      }
    };

    final ModifyListener modifyListener = new ModifyListener() {
      public void modifyText(ModifyEvent modifyEvent) {
        if (initializing) {
          return;
        }

        updateLaunchConfigurationDialog();
        setDirty(true);
      }
    };

    Composite composite = new Composite(parent, SWT.NONE);
    // A default GridLayout has one column, so the controls stack in the order they are created
    // below.
    composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    GridLayout layout = new GridLayout();
    composite.setLayout(layout);
    setControl(composite);

    createProfilingControls(composite, listener);
    createOptionsControls(composite, listener, modifyListener);
    // When false, the bitness buttons stay null, and initializeFrom and performApply check the
    // same condition before touching them.
    if (SystemInfo.isBitnessSelectable()) {
      createJvmArchControls(composite, listener);
    }

    new Label(composite, SWT.NONE); // dummy layout label

    createInfoLabel(composite);

    Dialog.applyDialogFont(composite);
  }

  private static void createInfoLabel(Composite composite) {
    Label infoLabel = new Label(composite, SWT.NONE);
    infoLabel.setText("AlveRo Java Profiler 2020.7-b376 plugin");
    infoLabel.setEnabled(false);
    GridData gridData = new GridData();
    // Grabbing the spare vertical space with END alignment pins the label to the bottom of the
    // tab.
    gridData.grabExcessVerticalSpace = true;
    gridData.verticalAlignment = GridData.END;
    infoLabel.setLayoutData(gridData);
  }

  private void createOptionsControls(Composite composite, final SelectionListener listener, final ModifyListener modifyListener) {
    new Label(composite, SWT.NONE); // dummy layout label

    Label commandsLabel = new Label(composite, SWT.NONE);
    commandsLabel.setLayoutData(new GridData());
    commandsLabel.setText("Other startup options (comma separated if multiple; see Help for detail):");

    optionsText = new Text(composite, SWT.BORDER | SWT.SINGLE);
    optionsText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    // Typing in the field updates the dialog and marks the tab dirty, but text set by
    // initializeFrom is ignored through the initializing flag.
    optionsText.addModifyListener(modifyListener);

    new Label(composite, SWT.NONE); // dummy layout label

    autoLaunchButton = createCheckButton(composite, "Automatically launch the profiler UI", listener);
    autoLaunchButton.setLayoutData(new GridData());

  }

  private void createJvmArchControls(Composite composite, final SelectionListener listener) {
    new Label(composite, SWT.NONE); // dummy layout label

    GridData bigIndentHint = new GridData();
    Label controlLabel = new Label(composite, SWT.NONE);
    controlLabel.setLayoutData(bigIndentHint);
    controlLabel.setText("32-bit or 64-bit JRE selection");

    Label infoLabel = new Label(composite, SWT.NONE);
    infoLabel.setLayoutData(createIndentedGridDataWithVerticalIndent());
    infoLabel.setText("Change in case of the \"Could not find agent library\" error:");

    // SWT groups radio buttons by parent, so a separate composite keeps the bitness choice
    // independent of the CPU mode radios created directly in composite.
    Composite archComposite = new Composite(composite, SWT.NONE);
    archComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    GridLayout layout = new GridLayout();
    archComposite.setLayout(layout);

    detectArchButton = createIndentedRadioButton(archComposite, "Detect automatically", listener, createIndentedGridData());
    bit32Button = createIndentedRadioButton(archComposite, "32-bit JRE is used to run the profiled application", listener, createIndentedGridData());
    bit64Button = createIndentedRadioButton(archComposite, "64-bit JRE is used to run the profiled application", listener, createIndentedGridData());

    // Replaces the layout data set just above, so the first radio also gets the 5-pixel top gap.
    detectArchButton.setLayoutData(createIndentedGridDataWithVerticalIndent());
  }

  /**
   * The four mode radios share composite as parent and so form one exclusive group; the check box
   * is not part of it.
   */
  private void createProfilingControls(Composite composite, SelectionListener listener) {
    cpuProfilingButton = createCheckButton(composite, "Startup with CPU profiling", listener);
    samplingButton = createIndentedRadioButton(composite, "Sampling", listener, createIndentedGridDataWithVerticalIndent());
    asyncSamplingButton = createIndentedRadioButton(composite, "Async. sampling", listener, createIndentedGridData());
    tracingButton = createIndentedRadioButton(composite, "Tracing", listener, createIndentedGridData());
    callCountingButton = createIndentedRadioButton(composite, "Call counting", listener, createIndentedGridData());
  }

  private void handleControlSelection() {
    if (initializing) {
      return;
    }

    // The dialog is updated first, then enablement follows the check box, then the tab is marked
    // dirty; all of it is skipped during initialization.
    updateLaunchConfigurationDialog();

    updateEnablement();

    setDirty(true);
  }

  private void updateEnablement() {
    // Mode radios are enabled only while CPU profiling is checked. Their selection survives being
    // disabled, so checking the box again restores the previous mode.
    boolean enabled = cpuProfilingButton.getSelection();
    samplingButton.setEnabled(enabled);
    asyncSamplingButton.setEnabled(enabled);
    tracingButton.setEnabled(enabled);
    callCountingButton.setEnabled(enabled);
  }

  private static Button createIndentedRadioButton(Composite composite, String label, SelectionListener listener, @NotNull GridData gridData) {
    if (gridData == null) {
      throw new IllegalArgumentException("Parameter 4 must not be null");
    }

    Button button = createButton(composite, SWT.RADIO, label, listener);
    button.setLayoutData(gridData);
    return button;
  }

  private static Button createCheckButton(Composite composite, String label, SelectionListener listener) {
    return createButton(composite, SWT.CHECK, label, listener);
  }

  private static Button createButton(Composite composite, int style, String label, SelectionListener listener) {
    Button button = new Button(composite, style);
    button.setText(label);
    button.addSelectionListener(listener);
    return button;
  }

  public void setDefaults(ILaunchConfigurationWorkingCopy config) {
    config.setAttribute(PROP_OPTIONS, "");
  }

  public void initializeFrom(ILaunchConfiguration config) {
    try {
      initializing = true;
      ProfilerOptions currentOptions;
      // A CoreException from reading the attribute is rethrown unchecked; the finally block still
      // clears initializing.
      try {
        currentOptions = new ProfilerOptions(config.getAttribute(PROP_OPTIONS, ""));
      } catch (CoreException e) {
        throw new RuntimeException(e);
      }

      // A programmatic setSelection on an SWT radio does not clear its siblings, so every radio is
      // cleared first to avoid two selected in one group.
      samplingButton.setSelection(false);
      asyncSamplingButton.setSelection(false);
      tracingButton.setSelection(false);
      callCountingButton.setSelection(false);
      if (SystemInfo.isBitnessSelectable()) {
        detectArchButton.setSelection(false);
        bit32Button.setSelection(false);
        bit64Button.setSelection(false);
      }

      cpuProfilingButton.setSelection(currentOptions.isCpuProfilingEnabled());
      // Priority is tracing, then call counting, then async sampling, with sampling as the
      // fallback. A mode radio is therefore selected even when CPU profiling is off.
      if (currentOptions.isTracing()) {
        tracingButton.setSelection(true);
      } else if (currentOptions.isCallCounting()) {
        callCountingButton.setSelection(true);
      } else if (currentOptions.isAsyncSampling()) {
        asyncSamplingButton.setSelection(true);
      } else {
        samplingButton.setSelection(true);
      }

      if (SystemInfo.isBitnessSelectable()) {
        // A bitness value outside the three handled cases throws RuntimeException.
        switch (currentOptions.bitness) {
          case UNKNOWN:
            detectArchButton.setSelection(true);
            break;

          case _32:
            bit32Button.setSelection(true);
            break;

          case _64:
            bit64Button.setSelection(true);
            break;

          default: throw new RuntimeException();
        }
      }

      autoLaunchButton.setSelection(currentOptions.autoLaunchUi);

      optionsText.setText(currentOptions.getOtherOptions());

      getControl().setFocus();
    } finally {
      // Reset in finally so that an exception while loading cannot leave the listeners suppressed
      // for good.
      initializing = false;
    }

    // Enablement and the clean state are set after the flag is cleared, so they match the values
    // just loaded.
    updateEnablement();

    setDirty(false);
  }

  public void performApply(ILaunchConfigurationWorkingCopy config) {
    ProfilerOptions options = new ProfilerOptions();
    // Stays 0 when CPU profiling is unchecked, or when it is checked but no mode radio is
    // selected; otherwise each mode maps to its own fixed flag value.
    options.cpuFlags = 0L;
    if (cpuProfilingButton.getSelection()) {
      if (tracingButton.getSelection()) {
        options.cpuFlags = 12L;
      } else if (callCountingButton.getSelection()) {
        options.cpuFlags = 4100L;
      } else if (samplingButton.getSelection()) {
        options.cpuFlags = 4L;
      } else if (asyncSamplingButton.getSelection()) {
        options.cpuFlags = 131076L;
      }
    }

    // Exactly one bitness radio is expected; with none selected, performApply throws
    // RuntimeException.
    if (SystemInfo.isBitnessSelectable()) {
      if (detectArchButton.getSelection()) {
        options.bitness = Bitness.UNKNOWN;
      } else if (bit32Button.getSelection()) {
        options.bitness = Bitness._32;
      } else if(bit64Button.getSelection()) {
        options.bitness = Bitness._64;
      } else {
        throw new RuntimeException();
      }
    }

    options.autoLaunchUi = autoLaunchButton.getSelection();

    options.setOtherOptions(optionsText.getText());
    // Stored as the string that initializeFrom parses back through new ProfilerOptions(String).
    config.setAttribute(PROP_OPTIONS, options.toOptionsString());

    setDirty(false);
  }

  public String getName() {
    return "AlveRo Java Profiler";
  }

  public Image getImage() {
    return image;
  }
}
