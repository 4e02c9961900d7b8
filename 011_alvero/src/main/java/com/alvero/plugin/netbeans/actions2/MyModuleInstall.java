/*
 * Installs the module and builds the main-project profile action. Each profileProject call wraps a
 * new MyActionPerformer in a fresh action, which then decides enablement and performs the
 * profiling; ToolbarDropdownAction calls it once per instance.
 */
package com.alvero.plugin.netbeans.actions2;

import com.alvero.plugin.netbeans.actions.NavigatorHandler;
import com.alvero.plugin.netbeans.actions.ProjectHelper;

import javax.swing.Action;
import javax.swing.ImageIcon;

import org.netbeans.spi.project.ui.support.MainProjectSensitiveActions;
import org.openide.modules.ModuleInstall;
import org.openide.util.ImageUtilities;

/**
 * Module installer: registers the navigator handler on restore and creates the "Profile Project" action.
 */
public final class MyModuleInstall extends ModuleInstall {

    public void restored() {
        ProjectHelper.helper.start(new NavigatorHandler());
    }

    public static Action profileProject() {
        Action result = MainProjectSensitiveActions.mainProjectSensitiveAction(new MyActionPerformer(),
                "Profile {0,choice,-1#Main Project|0#Project|1#Project ({1})|1<{0} Projects}", null);
        result.putValue(Action.SMALL_ICON, new ImageIcon(ImageUtilities.loadImage("com/alvero/plugin/netbeans/actions/resources/profile.png")));
        result.putValue("iconBase", "com/alvero/plugin/netbeans/actions/resources/profile.png"); //NOI18N
        return result;
    }
}
