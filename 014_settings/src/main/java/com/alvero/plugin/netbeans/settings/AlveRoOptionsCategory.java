/*
 * Registers a NetBeans Options category for the profiler integration and supplies a controller
 * that moves one options string between AlveRoProfilerSettings2 and a u instance. getComponent
 * must run before update, applyChanges or isChanged, because it creates the panel those methods
 * reach through a.a(panel). It also wraps the panel in a borderless, transparent scroll pane. The
 * stored string is loaded on update, saved on applyChanges, and compared with the panel's current
 * value to report changes.
 */
package com.alvero.plugin.netbeans.settings;

import com.alvero.a.a;
import com.alvero.a.f;
import com.alvero.g.s;
import com.alvero.g.u;

import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JScrollPane;

import org.netbeans.spi.options.OptionsCategory;
import org.netbeans.spi.options.OptionsPanelController;
import org.openide.util.HelpCtx;
import org.openide.util.ImageUtilities;
import org.openide.util.Lookup;

public final class AlveRoOptionsCategory extends OptionsCategory {
  @Override
  public Icon getIcon() {
    return ImageUtilities.loadImageIcon("com/alvero/plugin/netbeans/settings/profile.svg", false);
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
     * Static, so every controller returned by create() shares one u instance, while each
     * controller keeps its own scroll pane.
     */
    @f private static u panel;
    @f private JScrollPane scrollPane;

    @Override
    public void update() {
      a.a(panel).a(new s(AlveRoProfilerSettings2.getExternalizedOptions()));
    }

    @Override
    public void applyChanges() {
      AlveRoProfilerSettings2.setExternalizedOptions(a.a(panel).N().L());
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
      // Treats a missing value as empty so the comparison below runs on a non-null string.
      if (externalizedOptions == null) externalizedOptions = "";
      return !externalizedOptions.equals(a.a(panel).N().L());
    }

    @Override
    public HelpCtx getHelpCtx() {
      return null;
    }

    @Override
    public JComponent getComponent(Lookup masterLookup) {
      if (panel == null) {
        panel = new u();
      }
      if (scrollPane == null) {
        scrollPane = new JScrollPane(panel);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        scrollPane.setViewportBorder(BorderFactory.createEmptyBorder());
        scrollPane.setOpaque(false);
        scrollPane.getViewport().setOpaque(false);
      }
      return scrollPane;
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener l) {
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener l) {
    }
  }
}
