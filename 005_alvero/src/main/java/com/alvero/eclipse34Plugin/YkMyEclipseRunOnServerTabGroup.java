/*
 * Builds a fixed three-tab Run Configurations page for running on a server: the server plugin's
 * main tab, created by reflection, then YkTab, then the standard CommonTab. The mode argument
 * plays no part.
 */
package com.alvero.eclipse34Plugin;

import com.genuitec.eclipse.ast.deploy.core.ui.ServerView;

import java.lang.reflect.Constructor;

import org.eclipse.debug.ui.AbstractLaunchConfigurationTabGroup;
import org.eclipse.debug.ui.CommonTab;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;

public class YkMyEclipseRunOnServerTabGroup extends AbstractLaunchConfigurationTabGroup {
    public void createTabs(ILaunchConfigurationDialog dialog, String mode) {
        ILaunchConfigurationTab mainTab;
        try {
            // MyEclipse's main tab is loaded through the class loader of its server plugin
            Class mainTabClass = ServerView.class.getClassLoader().loadClass("com.genuitec.eclipse.ast.deploy.core.ui.debug.MainTab");
            Constructor constructor = mainTabClass.getConstructor();
            constructor.setAccessible(true);
            mainTab = (ILaunchConfigurationTab) constructor.newInstance();
        } catch (Throwable e) {
            // Any reflective failure, such as a missing class, a throwing constructor or a result
            // that is not a tab, is rethrown unchecked, so setTabs never runs without a main tab.
            throw new RuntimeException(e);
        }
        ILaunchConfigurationTab[] tabs = new ILaunchConfigurationTab[] { 
        	mainTab, 
        	new YkTab(), 
        	new CommonTab()
        };
        setTabs(tabs);
    }
}
