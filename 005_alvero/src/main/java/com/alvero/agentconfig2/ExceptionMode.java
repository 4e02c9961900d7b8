/*
 * Two-state switch for exception profiling. Each constant pairs its display label with the
 * exceptions=on/off agent argument that AgentConfig.buildOptions appends.
 */
package com.alvero.agentconfig2;

import com.alvero.checks.NotNull;
import com.alvero.help.HelpLink;
import com.alvero.help.HelpTopics;

public enum ExceptionMode implements ProfileOption {

    OFF("Off", "exceptions=off"),
    ON("On", "exceptions=on");

    @NotNull
    public final String label;

    @NotNull
    public final String option;

    @Override
    public String toString() {
        return label;
    }

    ExceptionMode(@NotNull final String label, @NotNull final String option) {
        this.label = label;
        this.option = option;
    }

    @Override
    @NotNull
    public String description() {
        return "Exception profiling";
    }

    @Override
    @NotNull
    public HelpLink helpTopic() {
        return HelpTopics.EXCEPTION_PROFILING;
    }
}
