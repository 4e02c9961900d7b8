/*
 * Enumerates the allocation profiling modes. All constants share one description and help topic. A
 * ModeSelector built from values() would show OFF, the first constant, as its default.
 */
package com.alvero.agentconfig2;

import com.alvero.checks.NotNull;
import com.alvero.help.HelpLink;
import com.alvero.help.HelpTopics;

public enum AllocationMode implements ProfileOption {

    OFF("Off", "alloc=off"),
    HEAP_SAMPLING("Heap sampling", "alloc=heap_sampling"),
    BCI("Bytecode instrumentation", "alloc=bci"),
    COUNTING("Object counting", "alloc=counting");

    @NotNull
    public final String label;

    /**
     * Agent argument in key=value form, appended by AgentConfig.buildOptions as
     * settings.allocation.option.
     */
    @NotNull
    public final String option;

    @Override
    public String toString() {
        return label;
    }

    AllocationMode(@NotNull final String label, @NotNull final String option) {
        this.label = label;
        this.option = option;
    }

    @Override
    @NotNull
    public String description() {
        return "Allocation profiling";
    }

    @Override
    @NotNull
    public HelpLink helpTopic() {
        return HelpTopics.JavaHelpTopics.ALLOCATION_PROFILING_MODES;
    }
}
