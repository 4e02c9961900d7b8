/*
 * Registers a SourceNavigator with the agent hooks when the module is restored. It also builds the
 * action that profiles the main project or the selected project, with MyActionPerformer deciding
 * when it is enabled and what it does.
 */
package com.alvero.plugin.netbeans70.actions;

import com.alvero.agent.Hooks;
import com.alvero.plugin.netbeans70.navigation.SourceNavigator;

import javax.swing.Action;
import javax.swing.ImageIcon;

import org.netbeans.spi.project.ui.support.MainProjectSensitiveActions;
import org.openide.modules.ModuleInstall;
import org.openide.util.ImageUtilities;

/**
 * Manages a module's lifecycle.
 */
public final class MyModuleInstall extends ModuleInstall {

	@Override
	public void restored() {
		Hooks.register(new SourceNavigator());
	}
	
	public static Action profileProject() {
        // The choice pattern picks the label from the project count: -1 gives "Main Project", 0
        // gives "Project", 1 gives "Project (name)", and a count of 3 gives "3 Projects".
        Action a = MainProjectSensitiveActions.mainProjectSensitiveAction(new MyActionPerformer(),
                "Profile {0,choice,-1#Main Project|0#Project|1#Project ({1})|1<{0} Projects}", // NOI18N
                null);
        a.putValue("SmallIcon", new ImageIcon(ImageUtilities.loadImage( "com/alvero/plugin/netbeans70/actions/resources/profile.png")));   // NOI18N
        a.putValue("iconBase", "com/alvero/plugin/netbeans70/actions/resources/profile.png");   // NOI18N
        return a;
    }

}
