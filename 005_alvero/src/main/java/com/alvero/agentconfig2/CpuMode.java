/*
 * Enumerates the CPU profiling modes. All constants share one description and help topic. toString
 * returns the label, so combo boxes show it instead of the constant name.
 */
package com.alvero.agentconfig2;

import com.alvero.checks.NotNull;
import com.alvero.help.HelpLink;
import com.alvero.help.HelpTopics;

public enum CpuMode implements ProfileOption {

    OFF("Off", "cpu=off"),
    SAMPLING("Sampling", "cpu=sampling"),
    TRACING("Tracing", "cpu=tracing"),
    CALL_COUNTING("Call counting", "cpu=counting");

    @NotNull
    public final String label;

    /**
     * Agent argument. Note that CALL_COUNTING sends cpu=counting, so the constant name and the
     * option value differ.
     */
    @NotNull
    public final String option;

    @Override
    public String toString() {
        return label;
    }

    CpuMode(@NotNull final String label, @NotNull final String option) {
        this.label = label;
        this.option = option;
    }

    @Override
    @NotNull
    public String description() {
        return "CPU profiling";
    }

    @Override
    @NotNull
    public HelpLink helpTopic() {
        return HelpTopics.CPU_PROFILING_MODES;
    }
}
