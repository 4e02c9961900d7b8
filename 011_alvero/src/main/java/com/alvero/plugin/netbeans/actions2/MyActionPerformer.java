/*
 * Decides whether a project can be profiled and starts profiling it by delegating to the shared
 * ProfileAction.profile with the run command, the project's lookup and no data object.
 */
package com.alvero.plugin.netbeans.actions2;

import com.alvero.plugin.netbeans.actions.ProfileAction;

import java.util.Arrays;

import org.netbeans.api.project.Project;
import org.netbeans.spi.project.ActionProvider;
import org.netbeans.spi.project.ui.support.ProjectActionPerformer;

final class MyActionPerformer implements ProjectActionPerformer {

    public boolean enable(Project project) {
        if (project == null) return false;
        ActionProvider provider = (ActionProvider) project.getLookup().lookup(ActionProvider.class);
        if (provider == null) return false; // cannot be profiled

        if (!Arrays.asList(provider.getSupportedActions()).contains(ActionProvider.COMMAND_RUN))
            return false; // cannot be run
        // Listing run among the supported actions is not enough; the provider must also report it
        // enabled for the project's current lookup.
        return provider.isActionEnabled(ActionProvider.COMMAND_RUN, project.getLookup());
    }

    public void perform(Project project) {
        ProfileAction.profile(project, ActionProvider.COMMAND_RUN, project.getLookup(), null);
    }
}
