/*
 * Profiler settings tab for launch configurations, also embedded in the server profiling dialog.
 * createControl builds eight enum combo boxes, an agent options text field with an auto-launch
 * checkbox and, when several agent architectures exist, a group of radio buttons. initializeFrom
 * parses the single string attribute PROP_OPTIONS into ProfilerSettings and pushes each value into
 * its control; performApply reads the controls back into a fresh ProfilerSettings and stores its
 * XML form under the same attribute. Both require createControl to have run first, and user edits
 * mark the tab dirty unless suppressEvents is set.
 */
package com.alvero.eclipsePlugin;

import static com.alvero.checks.Assertions.requireNonNull;

import com.alvero.agentconfig.AgentConfig;
import com.alvero.agentconfig2.AllocationMode;
import com.alvero.agentconfig2.CpuMode;
import com.alvero.agentconfig2.ExceptionMode;
import com.alvero.agentconfig2.JfrMode;
import com.alvero.agentconfig2.MonitorMode;
import com.alvero.agentconfig2.ProfilerSettings;
import com.alvero.agentconfig2.TelemetryChoice;
import com.alvero.agentconfig2.ThreadChoice;
import com.alvero.agentconfig2.TimeChoice;
import com.alvero.checks.NotNull;
import com.alvero.checks.Nullable;
import com.alvero.help.HelpTopics;
import com.alvero.util.Architecture;

import java.io.Serializable;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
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
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

public final class YkTab extends AbstractLaunchConfigurationTab {

    /**
     * Key of the launch configuration attribute holding all settings as one string; setDefaults
     * writes an empty value, performApply the XML produced by ProfilerSettings.
     */
    public static final @NotNull String PROP_OPTIONS = "yk-options-v2";

    /**
     * Loaded once per tab instance and released in dispose; getImage hands out this same image, so
     * callers do not own it.
     */
    private final @NotNull Image icon;

    /**
     * Created in createOptionGroups and null until createControl runs; initializeFrom and
     * performApply fail fast through requireNonNull otherwise.
     */
    private @Nullable ComboBoxSwt<AllocationMode> featureGroup;
    private @Nullable ComboBoxSwt<CpuMode> modeGroup;
    private @Nullable ComboBoxSwt<ExceptionMode> filterGroup;
    private @Nullable ComboBoxSwt<JfrMode> agentGroup;
    private @Nullable ComboBoxSwt<MonitorMode> verbosityGroup;
    private @Nullable ComboBoxSwt<TelemetryChoice> probeGroup;
    private @Nullable ComboBoxSwt<ThreadChoice> reportGroup;
    private @Nullable ComboBoxSwt<TimeChoice> exportGroup;

    private @Nullable Button autoLaunchButton;
    private @Nullable Text agentOptionsText;
    /**
     * Maps each architecture radio button to the value it selects, with UNKNOWN for automatic
     * detection; stays null when only one agent type exists and no buttons are built.
     */
    private @Nullable Map<Button, Architecture> architectureButtons;
    /**
     * Set while initializeFrom writes values into the controls, so change events raised by those
     * programmatic updates do not mark the tab dirty.
     */
    private boolean suppressEvents;

    public YkTab() {
        ClassLoader classLoader = getClass().getClassLoader();
        URL iconUrl = classLoader.getResource("/icons/alvero.png");
        icon = ImageDescriptor.createFromURL(iconUrl).createImage();
    }

    @Override
    public void dispose() {
        super.dispose();
        icon.dispose();
    }

    @Override
    public void createControl(Composite parent) {
        // Shared by every combo box, button and radio button: a user change refreshes the launch
        // dialog and marks the tab dirty.
        SelectionListener selectionListener = new SelectionListener() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                if (!suppressEvents) {
                    updateLaunchConfigurationDialog();
                    setDirty(true);
                }
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent event) {}
        };
        // Text changes go through onTextModified, which applies the same suppressEvents check as
        // the selection listener.
        ModifyListener modifyListener = (ModifyListener & Serializable) YkTab.this::onTextModified;

        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        composite.setLayout(new GridLayout());
        // Registering the composite makes it what getControl returns later, for example when
        // initializeFrom sets focus.
        setControl(composite);
        createOptionGroups(composite, selectionListener);
        createAgentOptionsPanel(composite, selectionListener, modifyListener);
        createArchitecturePanel(composite, selectionListener);
        // Empty label used as a spacer row in the single-column grid.
        new Label(composite, SWT.NONE);
        createVersionLabel(composite);
        Dialog.applyDialogFont(composite);
    }

    private static void createVersionLabel(@NotNull Composite composite) {
        Label versionLabel = new Label(composite, SWT.NONE);
        versionLabel.setText("Acme Java Profiler 2026.3.176 plugin");
        versionLabel.setEnabled(false);
        // Grabbing vertical space and aligning to the end pushes this disabled label to the bottom
        // of the tab.
        versionLabel.setLayoutData(new GridData(
                GridData.GRAB_VERTICAL | GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.VERTICAL_ALIGN_END));
    }

    private void createAgentOptionsPanel(
            @NotNull Composite composite, SelectionListener selectionListener, ModifyListener modifyListener) {
        new Label(composite, SWT.NONE); // Empty cell

        Link agentOptionsLabel = new Link(composite, SWT.NONE);
        agentOptionsLabel.setText("Comma-separated list of <a>agent startup options</a>:");
        // Clicking the link opens the startup options help page with the system's default program
        // for URLs.
        agentOptionsLabel.addListener(SWT.Selection, (Listener & Serializable) event ->
                Program.launch("https://www.acme.example" + HelpTopics.STARTUP_OPTIONS.toUrl()));
        agentOptionsLabel.setLayoutData(new GridData());

        agentOptionsText = new Text(composite, SWT.SINGLE);
        agentOptionsText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        agentOptionsText.addModifyListener(modifyListener);

        new Label(composite, SWT.NONE); // Empty cell

        autoLaunchButton = createCheckButton(
                composite, "Automatically launch the profiler UI", selectionListener);
        autoLaunchButton.setLayoutData(new GridData());
    }

    private void createArchitecturePanel(@NotNull Composite composite, @NotNull SelectionListener selectionListener) {
        Architecture[] types = AgentConfig.getAgentTypes();
        // With a single agent type there is nothing to choose, so no radio buttons are created and
        // architectureButtons stays null.
        if (types.length == 1) { // Nothing to choose from
            return;
        }

        new Label(composite, SWT.NONE);

        GridData labelLayoutData = new GridData();
        Label jvmOptionsLabel = new Label(composite, SWT.NONE);
        jvmOptionsLabel.setLayoutData(labelLayoutData);
        jvmOptionsLabel.setText("JVM architecture selection");

        Label altArchLabel = new Label(composite, SWT.NONE);
        altArchLabel.setLayoutData(createIndentedSpacedData());
        altArchLabel.setText("Change in case of the \"Could not find agent library\" error:");

        // A dedicated composite makes these radio buttons one group, since SWT radio buttons are
        // mutually exclusive only among siblings.
        Composite architectureComposite = new Composite(composite, SWT.NONE);
        architectureComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        architectureComposite.setLayout(new GridLayout());

        architectureButtons = new HashMap<>();
        // cpu architecture: determine automatically
        Button radioAuto = createRadioButton(architectureComposite, "Detect automatically", selectionListener,
                createIndentedData());
        // The first button's layout data is replaced with one that adds vertical spacing to the
        // same indent.
        radioAuto.setLayoutData(createIndentedSpacedData());
        architectureButtons.put(radioAuto, Architecture.UNKNOWN);
        // cpu architecture: force
        for (Architecture type : types) {
            Button radio = createRadioButton(
                    architectureComposite,
                    type.getName() + " JVM is used to run the profiled application",
                    selectionListener,
                    createIndentedData());
            architectureButtons.put(radio, type);
        }
    }

    private void createOptionGroups(
            @NotNull Composite composite, @NotNull SelectionListener selectionListener) {
        // All combo boxes share one nested composite with a single-column grid.
        Composite main = new Composite(composite, SWT.NONE);
        main.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        main.setLayout(new GridLayout());

        modeGroup = new ComboBoxSwt<>(CpuMode.values(), main, selectionListener);
        exportGroup = new ComboBoxSwt<>(TimeChoice.values(), main, selectionListener);
        featureGroup = new ComboBoxSwt<>(AllocationMode.values(), main, selectionListener);
        reportGroup = new ComboBoxSwt<>(ThreadChoice.values(), main, selectionListener);
        filterGroup = new ComboBoxSwt<>(ExceptionMode.values(), main, selectionListener);
        probeGroup = new ComboBoxSwt<>(TelemetryChoice.values(), main, selectionListener);
        verbosityGroup = new ComboBoxSwt<>(MonitorMode.values(), main, selectionListener);
        agentGroup = new ComboBoxSwt<>(JfrMode.values(), main, selectionListener);
    }

    private static @NotNull Button createRadioButton(
            @NotNull Composite parent,
            @NotNull String label,
            @NotNull SelectionListener selectionListener,
            @NotNull GridData layoutData) {
        Button button = createButton(parent, SWT.RADIO, label, selectionListener);
        button.setLayoutData(layoutData);
        return button;
    }

    private static @NotNull Button createCheckButton(
            @NotNull Composite parent, @NotNull String label, @NotNull SelectionListener selectionListener) {
        return createButton(parent, SWT.CHECK, label, selectionListener);
    }

    /**
     * Common factory: every button created here reports selections to the given listener.
     */
    private static @NotNull Button createButton(
            @NotNull Composite parent,
            int style,
            @NotNull String label,
            @NotNull SelectionListener selectionListener) {
        Button button = new Button(parent, style);
        button.setText(label);
        button.addSelectionListener(selectionListener);
        return button;
    }

    @Override
    public void setDefaults(@NotNull ILaunchConfigurationWorkingCopy configuration) {
        // An empty options string is the default, the same value initializeFrom falls back to when
        // the attribute is absent.
        configuration.setAttribute(PROP_OPTIONS, "");
    }

    @Override
    public void initializeFrom(@NotNull ILaunchConfiguration configuration) {
        try {
            // Raised before any control is touched and cleared in the finally block, so a failure
            // while loading cannot leave change events switched off.
            suppressEvents = true;

            String input = configuration.getAttribute(PROP_OPTIONS, "");
            ProfilerSettings settings = new ProfilerSettings(input);
            requireNonNull(featureGroup).select(settings.allocation);
            requireNonNull(modeGroup).select(settings.cpu);
            requireNonNull(filterGroup).select(settings.exceptions);
            requireNonNull(agentGroup).select(settings.jfr);
            requireNonNull(verbosityGroup).select(settings.monitor);
            requireNonNull(probeGroup).select(settings.telemetry);
            requireNonNull(reportGroup).select(settings.thread);
            requireNonNull(exportGroup).select(settings.time);

            // All radio buttons are cleared first because a programmatic setSelection does not
            // deselect siblings; then only the first button whose architecture equals forceArch is
            // selected, so an unmatched value leaves none selected.
            if (architectureButtons != null) {
                for (Button button : architectureButtons.keySet()) {
                    button.setSelection(false);
                }
            }
            if (architectureButtons != null) {
                for (Map.Entry<Button, Architecture> entry : architectureButtons.entrySet()) {
                    if (entry.getValue() == settings.forceArch) {
                        entry.getKey().setSelection(true);
                        break;
                    }
                }
            }

            requireNonNull(autoLaunchButton).setSelection(settings.launchUi);
            requireNonNull(agentOptionsText).setText(settings.getAdvancedOptions());

            getControl().setFocus();
        } catch (CoreException e) {
            // The attribute read can throw CoreException, which this overridden method does not
            // declare, so it is rethrown unchecked.
            throw new RuntimeException(e);
        } finally {
            suppressEvents = false;
        }

        // After loading, the controls match the stored configuration, so there are no unsaved
        // changes.
        setDirty(false);
    }

    /**
     *  Stores the state of the controls in the launch configuration.
     */
    @Override
    public void performApply(@NotNull ILaunchConfigurationWorkingCopy workingCopy) {
        // Starts from a new settings object rather than the stored attribute; any field not set
        // below keeps the ProfilerSettings default.
        ProfilerSettings settings = new ProfilerSettings();
        settings.allocation = requireNonNull(featureGroup).getSelected();
        settings.cpu = requireNonNull(modeGroup).getSelected();
        settings.exceptions = requireNonNull(filterGroup).getSelected();
        settings.jfr = requireNonNull(agentGroup).getSelected();
        settings.monitor = requireNonNull(verbosityGroup).getSelected();
        settings.telemetry = requireNonNull(probeGroup).getSelected();
        settings.thread = requireNonNull(reportGroup).getSelected();
        settings.time = requireNonNull(exportGroup).getSelected();
        // Every entry is visited and the selected button's architecture is taken; with no button
        // selected, or no architecture panel at all, forceArch keeps its default.
        if (architectureButtons != null) {
            for (Map.Entry<Button, Architecture> entry : architectureButtons.entrySet()) {
                if (entry.getKey().getSelection()) {
                    settings.forceArch = entry.getValue();
                }
            }
        }
        settings.launchUi = requireNonNull(autoLaunchButton).getSelection();
        settings.setAdvancedOptions(requireNonNull(agentOptionsText).getText());

        // The whole settings object is serialized as XML into the one attribute that
        // initializeFrom later parses.
        workingCopy.setAttribute(PROP_OPTIONS, settings.toXml());
        setDirty(false);
    }

    @Override
    public @NotNull String getName() {
        return "Acme Java Profiler";
    }

    @Override
    public @NotNull Image getImage() {
        return icon;
    }

    /**
     * Same guard as the selection listener: setText inside initializeFrom fires a modify event,
     * which must not mark the tab dirty.
     */
    private void onTextModified(ModifyEvent event) {
        if (!suppressEvents) {
            updateLaunchConfigurationDialog();
            setDirty(true);
        }
    }

    /**
     * A 15-pixel left indent places the radio buttons under their heading.
     */
    private static @NotNull GridData createIndentedData() {
        GridData data = new GridData();
        data.horizontalIndent = 15;
        return data;
    }

    /**
     * Adds 5 pixels of top spacing to the 15-pixel indent, separating a row from the one above.
     */
    private static @NotNull GridData createIndentedSpacedData() {
        GridData data = new GridData();
        data.horizontalIndent = 15;
        data.verticalIndent = 5;
        return data;
    }
}
