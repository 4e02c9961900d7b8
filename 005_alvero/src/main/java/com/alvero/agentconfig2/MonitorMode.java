/*
 * Two-state monitor profiling option that pairs a display label with the agent argument it
 * contributes.
 */
package com.alvero.agentconfig2;

import com.alvero.checks.NotNull;
import com.alvero.help.HelpLink;
import com.alvero.help.HelpTopics;

public enum MonitorMode implements ProfileOption {
	OFF("Off", "monitors=off"),
	ON("On", "monitors=on");

	@NotNull
	public final String label, argument;

	MonitorMode(@NotNull String label, @NotNull String argument) {
		this.label = label;
		this.argument = argument;
	}

	/**
	 * The label doubles as the stored value, because ProfilerSettings matches saved strings
	 * against toString.
	 */
	@Override
	public String toString() {
		return label;
	}

	@Override
	@NotNull
	public String description() {
		return "Monitor profiling";
	}

	@Override
	@NotNull
	public HelpLink helpTopic() {
		return HelpTopics.JavaHelpTopics.MONITOR_PROFILING;
	}
}
