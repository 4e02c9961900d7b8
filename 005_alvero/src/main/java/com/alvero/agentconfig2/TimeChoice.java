/*
 * Offers the choice between wall-clock and CPU time measurement, each constant carrying a display
 * label and its time= agent token, with one description and help topic shared by both.
 */
package com.alvero.agentconfig2;

import com.alvero.checks.NotNull;
import com.alvero.help.HelpLink;
import com.alvero.help.HelpTopics;

public enum TimeChoice implements ProfileOption {
  WALL("Wall time", "time=wall"),
  CPU("CPU time", "time=cpu");

  @NotNull public final String label, agentFlag;
  TimeChoice(@NotNull String label, @NotNull String agentFlag) {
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
    return "Measured time";
  }

  @NotNull
  @Override
  public HelpLink helpTopic() {
    return HelpTopics.TIMES;
  }
}
