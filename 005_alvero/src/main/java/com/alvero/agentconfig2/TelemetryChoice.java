/*
 * Defines the two telemetry choices, each pairing the text shown to the user with the agent option
 * token it stands for, plus a description and help topic that are the same for both.
 */
package com.alvero.agentconfig2;

import com.alvero.checks.NotNull;
import com.alvero.help.HelpLink;
import com.alvero.help.HelpTopics;

public enum TelemetryChoice implements ProfileOption {
  OFF("Off", "telemetry=off"),
  ON("On", "telemetry=on");

  @NotNull public final String label, agentFlag;

  TelemetryChoice(@NotNull String label, @NotNull String agentFlag) {
    this.label = label;
    this.agentFlag = agentFlag;
  }

  @Override
  public String toString() {
    return label;
  }

  @Override
  @NotNull
  public String description() {
    return "Telemetry";
  }

  @NotNull
  @Override
  public HelpLink helpTopic() {
    return HelpTopics.TELEMETRY;
  }

}
