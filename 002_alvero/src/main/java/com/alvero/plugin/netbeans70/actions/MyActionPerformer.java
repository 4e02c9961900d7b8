/*
 * Decides when project profiling is offered and starts it: it is enabled only if the project's
 * ActionProvider both supports and enables the run command, and performing it hands that command
 * to ProfileLauncher.
 */
package com.alvero.plugin.netbeans70.actions;

import com.alvero.plugin.netbeans70.navigation.ProfileLauncher;

import java.util.Arrays;

import org.netbeans.api.project.Project;
import org.netbeans.spi.project.ActionProvider;
import org.netbeans.spi.project.ui.support.ProjectActionPerformer;

final class MyActionPerformer implements ProjectActionPerformer {

	public boolean enable(Project p) {
		if (p == null) {
			return false;
		}
		ActionProvider prov = p.getLookup().lookup(ActionProvider.class);
		if (prov == null) {
			return false;
		}
		// isActionEnabled is only asked about a command that the provider lists as supported.
		if (Arrays.asList(prov.getSupportedActions()).contains(ActionProvider.COMMAND_RUN)) {
			return prov.isActionEnabled(ActionProvider.COMMAND_RUN, p.getLookup());
		} else {
			return false;
		}
	}

	public void perform(Project p) {
		ProfileLauncher.profileProject(p, ActionProvider.COMMAND_RUN, p.getLookup(), null);
	}

}
