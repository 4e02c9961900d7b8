/*
 * Optional tracing settings built with chained setters that each return this: time mode, line
 * numbers, adaptive tracing, and the adaptive time and count thresholds. Every field is a nullable
 * wrapper, so null means a setting was not given, which is distinct from false or zero. By default
 * Gson leaves null fields out of the JSON it writes.
 */
package com.alvero.api.controller.v3;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;
import com.alvero.controller.ControllerConstants;

@SuppressWarnings({"UnusedDeclaration", "WeakerAccess"})
public class TracingOptions {

  @Expose
  @SerializedName(ControllerConstants.PROP_TRACING_TIME)
  @Nullable
  private Time myTime;

  @Expose
  @SerializedName(ControllerConstants.PROP_TRACING_WITH_LINE_NUMBERS)
  @Nullable
  private Boolean myWithLineNumbers;

  @Expose
  @SerializedName(ControllerConstants.PROP_TRACING_ADAPTIVE)
  @Nullable
  private Boolean myAdaptive;

  @Expose
  @SerializedName(ControllerConstants.PROP_TRACING_ADAPTIVE_METHOD_TIME_THRESHOLD_NS)
  @Nullable
  private Long myAdaptiveMethodTimeThresholdNs;

  @Expose
  @SerializedName(ControllerConstants.PROP_TRACING_ADAPTIVE_METHOD_COUNT_THRESHOLD)
  @Nullable
  private Long myAdaptiveMethodCountThreshold;

  @Nullable
  public Time getTime() {
    return myTime;
  }

  @NotNull
  public TracingOptions setTime(@Nullable Time time) {
    myTime = time;
    return this;
  }

  @Nullable
  public Boolean withLineNumbers() {
    return myWithLineNumbers;
  }

  @NotNull
  public TracingOptions setLineNumbers(@Nullable Boolean withLineNumbers) {
    myWithLineNumbers = withLineNumbers;
    return this;
  }

  @Nullable
  public Boolean isAdaptive() {
    return myAdaptive;
  }

  @NotNull
  public TracingOptions setAdaptive(@Nullable Boolean adaptive) {
    myAdaptive = adaptive;
    return this;
  }

  @Nullable
  public Long getAdaptiveMethodTimeThresholdNs() {
    return myAdaptiveMethodTimeThresholdNs;
  }

  @NotNull
  public TracingOptions setAdaptiveMethodTimeThresholdNs(@Nullable Long ns) {
    myAdaptiveMethodTimeThresholdNs = ns;
    return this;
  }

  @Nullable
  public Long getAdaptiveMethodCountThreshold() {
    return myAdaptiveMethodCountThreshold;
  }

  @NotNull
  public TracingOptions setAdaptiveMethodCountThreshold(@Nullable Long count) {
    myAdaptiveMethodCountThreshold = count;
    return this;
  }
}
