/*
 * Collects the snapshot type, name format and annotation passed to Controller.captureSnapshot,
 * which Gson serializes as "type", "nameFormat" and "annotation". Each setter stores its value and
 * returns this for chaining, and every getter returns null until its setter has been called.
 */
package com.alvero.api.controller.v3;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;

public class CaptureSnapshotOptions {
  @Expose
  @SerializedName("type")
  @Nullable
  private SnapshotType myType;

  @Expose
  @SerializedName("nameFormat")
  @Nullable
  private String myNameFormat;

  @Expose
  @SerializedName("annotation")
  @Nullable
  private String myAnnotation;

  @Nullable
  public SnapshotType getType() {
    return myType;
  }

  /**
   * Marked NotNull, yet the field and getType stay nullable because an options object can be sent
   * without ever calling this.
   */
  @NotNull
  public CaptureSnapshotOptions setType(@NotNull SnapshotType type) {
    myType = type;
    return this;
  }

  @Nullable
  public String getNameFormat() {
    return myNameFormat;
  }

  @NotNull
  public CaptureSnapshotOptions setNameFormat(@NotNull String nameFormat) {
    myNameFormat = nameFormat;
    return this;
  }

  @Nullable
  public String getAnnotation() {
    return myAnnotation;
  }

  /**
   * Unlike the type and name format setters, this one accepts null, so an annotation set earlier
   * can be cleared.
   */
  @NotNull
  public CaptureSnapshotOptions setAnnotation(@Nullable String annotation) {
    myAnnotation = annotation;
    return this;
  }
}
