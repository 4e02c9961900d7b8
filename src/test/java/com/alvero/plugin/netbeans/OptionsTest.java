/*
 * Tests the options panel round trip and the LaunchSettings text rules. The first test stores a
 * serialized settings string in preferences and builds the panel through its controller. update
 * loads it, isChanged tracks edits and applyChanges writes back, and the stored string is then
 * parsed again to check each edit. The second test checks what serialize writes, how legacy keys
 * are read and what addDefaultDelay does.
 */
package com.alvero.plugin.netbeans;

import com.alvero.ide.LaunchSettings;
import com.alvero.plugin.netbeans.settings.AlveRoOptionsCategory;
import com.alvero.plugin.netbeans.settings.AlveRoProfilerSettings2;
import com.alvero.util.CpuArch;

import java.awt.Component;
import java.awt.Container;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.JComponent;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.netbeans.spi.options.OptionsPanelController;
import org.openide.util.Lookup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Options: the settings string goes from the preferences into the panel and back.
 */
@Tag("netbeans")
class OptionsTest {

    @Test
    void settingsRoundTripThroughPreferencesAndPanel() {
        // Runs NbTestHome's static initialiser before the settings are read.
        File unused = NbTestHome.DIR;
        LaunchSettings settings = new LaunchSettings();
        settings.profilingFlags = 12; // CPU tracing
        settings.forcedArchitecture = CpuArch.ARM_64;
        settings.launchUi = false;
        // The space after the comma is dropped when the string is parsed back, as the final assert
        // shows.
        settings.setAdditionalOptions("on_exit=snapshot, delay=5000");
        String stored = settings.serialize();
        AlveRoProfilerSettings2.setExternalizedOptions(stored);

        OptionsPanelController controller = new AlveRoOptionsCategory().create();
        JComponent panel = controller.getComponent(Lookup.EMPTY);
        // update loads the stored string into the panel, after which nothing counts as changed.
        controller.update();
        assertFalse(controller.isChanged());
        assertTrue(button(panel, "Tracing").isSelected());
        assertTrue(button(panel, "arm64 JVM is used to run the profiled application").isSelected());

        // Ticking call counting turns the stored flags from 12 into 0x1004.
        button(panel, "Call counting").setSelected(true);
        button(panel, "Automatically launch the profiler UI").setSelected(true);
        assertTrue(controller.isChanged());
        controller.applyChanges();

        LaunchSettings applied = new LaunchSettings(AlveRoProfilerSettings2.getExternalizedOptions());
        assertEquals(0x1004, applied.profilingFlags);
        assertTrue(applied.isCpuCallCounting());
        assertTrue(applied.launchUi);
        // The architecture and extra options were not touched in the panel and come back as
        // stored.
        assertEquals(CpuArch.ARM_64, applied.forcedArchitecture);
        assertEquals("on_exit=snapshot,delay=5000", applied.getAdditionalOptions());
    }

    @Test
    void settingsTextRules() {
        // only what differs from the defaults is written, the options always
        assertEquals("additional-options2=on_exit\\=snapshot", new LaunchSettings("").serialize().trim());
        // the legacy key adds to the default options; a startup value that is no number is ignored
        LaunchSettings legacy = new LaunchSettings("startup=x\nadditional-options=delay=1\nlaunch-ui=yes\n");
        assertEquals("on_exit=snapshot,delay=1", legacy.getAdditionalOptions());
        // startup=x is no number, so the flags stay at the default 4, the sampling mode.
        assertEquals(4, legacy.profilingFlags);
        // launch-ui=yes reads as false here.
        assertFalse(legacy.launchUi);
        // Text equal to the defaults gives null, so nothing would be stored.
        assertEquals(null, new LaunchSettings("additional-options2=on_exit=snapshot").serializeIfChanged());
        // the default delay is added once
        legacy.addDefaultDelay();
        // A delay is already present, so the options stay as they were.
        assertEquals("on_exit=snapshot,delay=1", legacy.getAdditionalOptions());
        LaunchSettings plain = new LaunchSettings();
        plain.addDefaultDelay();
        // Without a delay the default 10000 is appended.
        assertEquals("on_exit=snapshot,delay=10000", plain.getAdditionalOptions());
    }

    /**
     * Returns the first AbstractButton, depth first, whose text equals the label exactly, or null
     * when none does.
     */
    private static AbstractButton button(Container container, String text) {
        for (Component child : container.getComponents()) {
            if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())) {
                return (AbstractButton) child;
            }
            if (child instanceof Container) {
                AbstractButton found = button((Container) child, text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
