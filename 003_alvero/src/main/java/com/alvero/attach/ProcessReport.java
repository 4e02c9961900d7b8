/*
 * Holds a Gson-mapped list of process descriptions plus warning strings. Either list can be null,
 * for example after parsing JSON that lacks the key, and the getters then return an empty
 * immutable list instead.
 */
package com.alvero.attach;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProcessReport {

  @SerializedName("infos")
  @Nullable
  public List<ProcessInfo> infos;

  @SerializedName("warnings")
  @Nullable
  public List<String> warnings;

  @SuppressWarnings("UnusedDeclaration")
  public  ProcessReport() {
    // needed for gson
  }

  /**
   * Keeps the given list references as they are; null is allowed for either.
   */
  public ProcessReport(List<ProcessInfo> infos, List<String> warnings) {
    this.infos = infos;
    this.warnings = warnings;
  }

  public List<ProcessInfo> getInfos() {
    // The empty fallback is immutable, so callers must not add to the result when infos is null.
    return infos != null ? infos : Collections.<ProcessInfo>emptyList();
  }

  @NotNull
  public List<String> getWarnings() {
    return warnings != null ? warnings : Collections.<String>emptyList();
  }
}
