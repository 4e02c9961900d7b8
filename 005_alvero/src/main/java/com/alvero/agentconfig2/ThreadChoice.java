/*
 * Lists three thread-profiling choices (off, states with stacks, and states only), each holding a
 * display label and the threads= agent token it maps to; the description and help topic are the
 * same for every constant.
 */
package com.alvero.agentconfig2;

import com.alvero.checks.NotNull;
import com.alvero.help.HelpLink;
import com.alvero.help.HelpTopics;

public enum ThreadChoice implements ProfileOption {
  OFF("Off", "threads=off"),
  FULL("States and stacks", "threads=full"),
  STATES("States", "threads=states");

  @NotNull public final String label, agentFlag;
  ThreadChoice(@NotNull String label, @NotNull String agentFlag) {
    this.label = label;
    this.agentFlag = agentFlag;
  }

  @Override
  public String toString() {
    return label;
  }

  @NotNull
  @Override
  public String description() {
    return "Thread profiling";
  }

  @NotNull
  @Override
  public HelpLink helpTopic() {
    return HelpTopics.THREAD_PROFILING;
  }
}
