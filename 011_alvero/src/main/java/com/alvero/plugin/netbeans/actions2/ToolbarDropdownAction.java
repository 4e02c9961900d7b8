/*
 * Toolbar action that shows a drop-down button for the main-project profile action. Clicking the
 * button runs that action, while its popup offers the same action plus an entry that opens the
 * profiler options page. Every Action method forwards to the wrapped action built by
 * MyModuleInstall.profileProject, so the enabled state, values and listeners all live there. The
 * button and popup are built lazily on the first getToolbarPresenter call and reused afterwards.
 */
package com.alvero.plugin.netbeans.actions2;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.netbeans.api.options.OptionsDisplayer;
import org.openide.awt.Actions;
import org.openide.awt.DropDownButtonFactory;
import org.openide.util.ImageUtilities;
import org.openide.util.actions.Presenter;

public final class ToolbarDropdownAction implements Action, Presenter.Toolbar {
    private final Action profileAction;
    /**
     * Null until getToolbarPresenter first runs; every later call returns this cached button.
     */
    private Component toolbarButton;

    public ToolbarDropdownAction() {
        profileAction = MyModuleInstall.profileProject();
    }

    public Component getToolbarPresenter() {
        if (toolbarButton == null) {
            // The item starts with the action's menuText value and is retitled by the listener
            // below whenever that value changes.
            final JMenuItem pmi = new JMenuItem((String) profileAction.getValue("menuText"));
            pmi.addActionListener(profileAction);
            // Keeps the popup item in step with the action: an enabled change toggles the item, a
            // menuText change retitles it, and any other property is ignored.
            profileAction.addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent event) {
                    String propertyName = event.getPropertyName();
                    if ("enabled".equals(propertyName)) {
                        pmi.setEnabled((Boolean) event.getNewValue());
                    } else if ("menuText".equals(propertyName)) {
                        pmi.setText((String) event.getNewValue());
                    }
                }
            });

            final JMenuItem opi = new JMenuItem("Profiler Options...");
            opi.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    OptionsDisplayer.getDefault().open("AlveRoOptionsPanel");
                }
            });

            final JPopupMenu popupMenu = new JPopupMenu() {
                // Enabled state is read from the action right before the popup is shown or hidden,
                // so the item reflects the action at that moment and not only the last event; the
                // options item stays enabled.
                public void setVisible(boolean setVisible) {
                    pmi.setEnabled(profileAction.isEnabled());
                    opi.setEnabled(true);
                    super.setVisible(setVisible);
                }
            };
            popupMenu.add(pmi);
            popupMenu.add(opi);
            JButton button = DropDownButtonFactory.createDropDownButton(new ImageIcon(ImageUtilities.loadImage("com/alvero/plugin/netbeans/actions/resources/profile.png")), popupMenu);
            // Actions.connect ties the button to the wrapped action, so a click runs the profile
            // action and the button's enabled state follows it.
            Actions.connect(button, profileAction);
            toolbarButton = button;
        }
        return toolbarButton;
    }

    /**
     * Getters, setters and listener registration all delegate, so anyone observing this action
     * sees and changes the wrapped action's properties.
     */
    public Object getValue(String key) {
        return profileAction.getValue(key);
    }

    public void putValue(String key, Object value) {
        profileAction.putValue(key, value);
    }

    public void setEnabled(boolean b) {
        profileAction.setEnabled(b);
    }

    public boolean isEnabled() {
        return profileAction.isEnabled();
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        profileAction.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        profileAction.removePropertyChangeListener(listener);
    }

    public void actionPerformed(ActionEvent e) {
        profileAction.actionPerformed(e);
    }
}
