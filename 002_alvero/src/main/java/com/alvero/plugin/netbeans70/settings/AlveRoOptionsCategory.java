/*
 * Adds a profiler page to the IDE's options dialog, giving its icon, name, title and a controller
 * that moves settings between a form and stored preferences. The controller keeps the options as
 * one properties string. update reads the stored string, wraps it in AgentOptions and fills the
 * form. applyChanges writes the form's string back. isChanged compares the two strings.
 * getComponent must run first, because update, applyChanges and isChanged all use the panel it
 * creates.
 */
package com.alvero.plugin.netbeans70.settings;

import com.alvero.agent.AgentOptions;
import com.alvero.agent.OptionsPanel;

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
  @Override
  public Icon getIcon() {
    return new ImageIcon(ImageUtilities.loadImage("com/alvero/plugin/netbeans70/settings/profilerSettings.png"));
  }

  @Override
  public String getCategoryName() {
    return "AlveRo Profiler";
  }

  @Override
  public String getTitle() {
    return "AlveRo Java Profiler Integration";
  }

  @Override
  public OptionsPanelController create() {
    return new ProfilerPanelController();
  }

  private static final class ProfilerPanelController extends OptionsPanelController {
    /**
     * Static, so every controller returned by create shares this single panel.
     */
    private static OptionsPanel panel;

    @Override
    public void update() {
      panel.setOptions(new AgentOptions(AlveRoProfilerSettings2.getExternalizedOptions()));
    }

    @Override
    public void applyChanges() {
      AlveRoProfilerSettings2.setExternalizedOptions(panel.getOptions().toPropertiesString());
    }

    @Override
    public void cancel() {
    }

    @Override
    public boolean isValid() {
      return true;
    }

    @Override
    public boolean isChanged() {
      String externalizedOptions = AlveRoProfilerSettings2.getExternalizedOptions();
      // A null stored value is treated as empty so the equals comparison below can run.
      if (externalizedOptions == null) externalizedOptions = "";
      return !externalizedOptions.equals(panel.getOptions().toPropertiesString());
    }

    @Override
    public JComponent getComponent(Lookup masterLookup) {
      // The panel is built on first request and reused when the options page opens again.
      if (panel == null) {
        panel = new OptionsPanel();
      }
      return panel;
    }

    @Override
    public HelpCtx getHelpCtx() {
      return null;
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener l) {
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener l) {
    }
  }
}
