/*
 * Registers a NetBeans options category whose controller edits the profiler launch settings in a
 * StartupOptionsPanel. The settings are stored as one string through AlveRoProfilerSettings2.
 * update parses the stored string into LaunchSettings and loads it into the panel. applyChanges
 * serializes the panel's settings back to storage. The panel is one static instance shared by
 * every controller, so getComponent must run before update, applyChanges or isChanged, which read
 * it without a null check.
 */
package com.alvero.plugin.netbeans.settings;

import com.alvero.ide.LaunchSettings;
import com.alvero.plugin.StartupOptionsPanel;

import java.beans.PropertyChangeListener;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;

import org.netbeans.spi.options.OptionsCategory;
import org.netbeans.spi.options.OptionsPanelController;
import org.openide.util.HelpCtx;
import org.openide.util.ImageUtilities;
import org.openide.util.Lookup;

public final class AlveRoOptionsCategory extends OptionsCategory {

    private static final class ProfilerPanelController extends OptionsPanelController {
        // Shared by all controllers; created lazily in getComponent
        private static StartupOptionsPanel panel;

        public void update() {
            panel.applySettings(new LaunchSettings(AlveRoProfilerSettings2.getExternalizedOptions()));
        }

        public void applyChanges() {
            AlveRoProfilerSettings2.setExternalizedOptions(panel.readSettings().serialize());
        }

        public void cancel() { }

        public boolean isValid() {
            return true;
        }

        public boolean isChanged() {
            String externalizedOptions = AlveRoProfilerSettings2.getExternalizedOptions();
            // Mapping null to an empty string lets the equals call below run without failing on a
            // null receiver.
            if (externalizedOptions == null) {
                externalizedOptions = "";
            }
            // Change is judged on serialized text, so panel edits whose serialization matches the
            // stored string report unchanged.
            return !externalizedOptions.equals(panel.readSettings().serialize());
        }

        public JComponent getComponent(Lookup masterLookup) {
            // Created once and reused, so every controller reads and writes the same panel state.
            if (panel == null) {
                panel = new StartupOptionsPanel();
            }
            return panel;
        }

        public HelpCtx getHelpCtx() {
            return null;
        }

        public void addPropertyChangeListener(PropertyChangeListener l) { }

        public void removePropertyChangeListener(PropertyChangeListener l) { }
    }

    public Icon getIcon() {
        return new ImageIcon(ImageUtilities.loadImage("com/alvero/plugin/netbeans/settings/profilerSettings.png"));
    }

    public String getCategoryName() {
        return "AlveRo Profiler";
    }

    public String getTitle() {
        return "AlveRo Java Profiler Integration";
    }

    public OptionsPanelController create() {
        return new ProfilerPanelController();
    }

}
