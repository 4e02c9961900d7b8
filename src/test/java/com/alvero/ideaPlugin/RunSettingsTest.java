/*
 * Tests how MySettings is stored in a jdom element and how MySettingsEditor shows and applies it.
 * readBack writes settings into a fresh element and reads them into a new object, so anything
 * writeExternal skips comes back as the default. The editor test finds buttons by their exact
 * label through a depth-first search of the panel. It then toggles them and parses the applied
 * string with LaunchSettings.
 */
package com.alvero.ideaPlugin;

import com.alvero.ide.LaunchSettings;

import java.awt.Component;
import java.awt.Container;

import javax.swing.AbstractButton;
import javax.swing.JComponent;

import org.jdom.Element;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Per-run settings: stored in the run configuration's jdom element, edited in the settings panel.
 */
class RunSettingsTest {

    private static MySettings readBack(MySettings settings) {
        Element element = new Element("RunnerSettings");
        settings.writeExternal(element);
        MySettings read = new MySettings();
        read.readExternal(element);
        return read;
    }

    @Test
    void settingsRoundTripThroughTheElement() {
        MySettings settings = new MySettings();
        // The escaped equals sign inside the value must come back byte for byte.
        settings.myExternalizedOptions = "startup=12\nadditional-options2=on_exit\\=snapshot\n";
        assertEquals(settings.myExternalizedOptions, readBack(settings).myExternalizedOptions);
        // no options write no element, while an option read without a value is written back bare
        assertNull(readBack(new MySettings()).myExternalizedOptions);
        // An option element with a name but no value attribute, as a hand-edited file might hold.
        Element bare = new Element("RunnerSettings");
        bare.addContent(new Element("option").setAttribute("name", "myExternalizedOptions"));
        MySettings read = new MySettings();
        read.readExternal(bare);
        Element written = new Element("RunnerSettings");
        read.writeExternal(written);
        // Reading and writing the bare option yields exactly one option element, not none.
        assertEquals(1, written.getChildren("option").size());
    }

    @Test
    void editorShowsTheSettingsAndAppliesTheChanges() throws Exception {
        IdeaHost.install();
        MySettings settings = new MySettings();
        settings.myExternalizedOptions = "startup=12\nlaunch-ui=false\n";
        MySettingsEditor editor = new MySettingsEditor();
        JComponent panel = editor.createEditor();
        // A second createEditor call returns the same panel, so the panel is built once per
        // editor.
        assertSame(panel, editor.createEditor());
        editor.resetEditorFrom(settings);
        // startup=12 shows as the Tracing choice.
        assertTrue(button(panel, "Tracing").isSelected());

        button(panel, "Call counting").setSelected(true);
        button(panel, "Automatically launch the profiler UI").setSelected(true);
        // Applying rewrites the whole options string, which is parsed again to check both ticked
        // boxes.
        editor.applyEditorTo(settings);
        LaunchSettings applied = new LaunchSettings(settings.myExternalizedOptions);
        assertTrue(applied.isCpuCallCounting());
        assertTrue(applied.launchUi);
        editor.disposeEditor();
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
            AbstractButton found = child instanceof Container ? button((Container) child, text) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
