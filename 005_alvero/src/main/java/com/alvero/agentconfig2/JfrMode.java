/*
 * Two-state switch for flight recording. Each constant pairs its display label with the jfr=on/off
 * agent argument that AgentConfig.buildOptions appends.
 */
package com.alvero.agentconfig2;

import com.alvero.checks.NotNull;
import com.alvero.help.HelpLink;
import com.alvero.help.HelpTopics;

public enum JfrMode implements ProfileOption {

    OFF("Off", "jfr=off"),
    ON("On", "jfr=on");

    @NotNull
    public final String label;

    @NotNull
    public final String option;

    @Override
    public String toString() {
        return label;
    }

    JfrMode(@NotNull final String label, @NotNull final String option) {
        this.label = label;
        this.option = option;
    }

    @Override
    @NotNull
    public String description() {
        return "Flight recording";
    }

    @Override
    @NotNull
    public HelpLink helpTopic() {
        return HelpTopics.JavaHelpTopics.JFR;
    }
}
