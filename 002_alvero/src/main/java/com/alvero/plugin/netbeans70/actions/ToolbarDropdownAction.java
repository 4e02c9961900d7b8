/*
 * Presents the profile-project action from MyModuleInstall on the toolbar, and every Action method
 * delegates to that single wrapped action. The toolbar component is a drop-down button. Its popup
 * holds a run item that mirrors the action and an item that opens the profiler options panel. The
 * button is built lazily on the first request and then cached, so later calls return the same
 * component.
 */
package com.alvero.plugin.netbeans70.actions;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.Icon;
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

	/**
	 * Each instance creates its own wrapped action, and the enabled flag, values and listeners all
	 * live there.
	 */
	private final Action action = MyModuleInstall.profileProject();
	private Component toolbarButton;

	// Popup menu is added if component returned is button
	// Spec in org.openide.awt.DropDownButtonFactory
	public Component getToolbarPresenter() {
		// Built only once, so the listeners below are added to the wrapped action a single time.
		if (toolbarButton == null) {
			final JMenuItem mi = new JMenuItem((String) action.getValue("menuText"));
			mi.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ev) {
					action.actionPerformed(ev);
				}
			});
			// keep the menu item in sync with the action
			action.addPropertyChangeListener(new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent evt) {
					String propName = evt.getPropertyName();
					if ("enabled".equals(propName)) {
						// Only changes to "enabled" and "menuText" are copied; other property
						// changes leave the item as it is.
						mi.setEnabled((Boolean) evt.getNewValue());
					} else if ("menuText".equals(propName)) {
						mi.setText((String) evt.getNewValue());
					}
				}
			});
			final JMenuItem miProfContr = new JMenuItem("Profiler Options...");
			miProfContr.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ev) {
					// Opens the options dialog at the panel registered under this id.
					OptionsDisplayer.getDefault().open("AlveRoOptionsPanel");
				}
			});
			final JPopupMenu menu = new JPopupMenu() {
				public void setVisible(boolean b) {
					// refresh item states before the popup is shown
					mi.setEnabled(action.isEnabled());
					miProfContr.setEnabled(true);
					super.setVisible(b);
				}
			};
			menu.add(mi);
			menu.add(miProfContr);
			Icon icon = new ImageIcon(ImageUtilities.loadImage( "com/alvero/plugin/netbeans70/actions/resources/profile.png"));
			JButton multiButton = DropDownButtonFactory.createDropDownButton(icon, menu);
			// Actions.connect ties the button's click and enabled state to the wrapped action,
			// while the popup supplies the drop-down items.
			Actions.connect(multiButton, action);
			toolbarButton = multiButton;
		}
		return toolbarButton;
    
	}

	public Object getValue(String key) {
		return action.getValue(key);
	}

	public void putValue(String key, Object value) {
		action.putValue(key, value);
	}

	public void setEnabled(boolean b) {
		action.setEnabled(b);
	}

	public boolean isEnabled() {
		return action.isEnabled();
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		action.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		action.removePropertyChangeListener(listener);
	}

	public void actionPerformed(ActionEvent e) {
		action.actionPerformed(e);
	}

}
