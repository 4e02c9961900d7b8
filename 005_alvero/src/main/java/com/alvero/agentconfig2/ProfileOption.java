/*
 * Contract for profiling options: a fixed description and its help topic.
 */
package com.alvero.agentconfig2;

import com.alvero.checks.NotNull;
import com.alvero.help.HelpLink;

public interface ProfileOption {
	@NotNull
	String description();
	@NotNull
	HelpLink helpTopic();
}
