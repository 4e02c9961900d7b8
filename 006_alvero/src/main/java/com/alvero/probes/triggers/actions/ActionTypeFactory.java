/*
 * Builds an ordered registry of action classes that Serialization.parse turns strings back into. A
 * subclass's constructor calls init(), which calls the abstract register hooks in a fixed order.
 * Each subclass hook normally passes one concrete class to registerAction, which appends it to the
 * shared list. Null entries mark separators between groups, unless a subclass's registerAction
 * drops them. getActions exposes the list that deserialize parses against.
 */
package com.alvero.probes.triggers.actions;

import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;
import com.alvero.probes.triggers.Serialization;

import java.util.ArrayList;

public abstract class ActionTypeFactory<ActionType> {

  /**
   * Holds registered classes in init() order, including null separators if the subclass keeps
   * them; it is filled only through registerAction.
   */
  @NotNull
  final private ArrayList<Class<? extends ActionType>> myActions = new ArrayList<Class<? extends ActionType>>();

  /**
   * The base class never calls this itself, so a subclass must call it once when it is built. A
   * second call appends every class again, which gives duplicates.
   */
  protected void init() {
    registerPrintMessageAction();
    registerAlarmAction();
    registerAction(null); // SEPARATOR
    registerAdvanceGenerationAction();
    registerCaptureHprofSnapshotAction();
    registerCaptureMemorySnapshotAction();
    registerCapturePerformanceSnapshotAction();
    registerEmptyAction();
    registerForceGcAction();
    registerRecordMethodInvocationAction();
    registerStartAllocatedObjectCountingAction();
    registerStartAllocationProfilingAction();
    registerStartAllocationProfilingHeapSamplingAction();
    registerStartAsyncSamplingCpuAction();
    registerStartAsyncSamplingPeriodicAction();
    registerStartCallCountingAction();
    registerStartExceptionProfilingAction();
    registerStartMonitorProfilingAction();
    registerStartSamplingAction();
    registerStartTelemetryAction();
    registerStartThreadProfilingAction();
    registerStartTracingAction();
    registerStopAllocationProfilingAction();
    registerStopCpuProfilingAction();
    registerStopExceptionProfilingAction();
    registerStopMonitorProfilingAction();
    registerStopTelemetryAction();
    registerStopThreadProfilingAction();
    registerAction(null); // SEPARATOR
    registerSleepAction();
    registerWaitForEventToFinishAction();
  }

  /**
   * Returns the internal list itself, not a copy, so callers see every later registration and can
   * change the registry.
   */
  @NotNull
  public final ArrayList<? extends Class<? extends ActionType>> getActions() {
    return myActions;
  }

  /**
   * The result depends on which classes are registered at the time of the call, so init() must
   * already have run.
   */
  @Nullable
  public final ActionType deserialize(@NotNull String serialized) {
    return Serialization.parse(serialized, getActions());
  }

  /**
   * Appends without checking, so nulls and repeated classes both go in as given.
   */
  protected void registerAction(@Nullable Class<? extends ActionType> actionClass) {
    myActions.add(actionClass);
  }

  protected abstract void registerPrintMessageAction();

  protected abstract void registerAlarmAction();

  protected abstract void registerAdvanceGenerationAction();

  protected abstract void registerCaptureHprofSnapshotAction();

  protected abstract void registerCaptureMemorySnapshotAction();

  protected abstract void registerCapturePerformanceSnapshotAction();

  protected abstract void registerEmptyAction();

  protected abstract void registerForceGcAction();

  protected abstract void registerRecordMethodInvocationAction();

  protected abstract void registerStartAllocatedObjectCountingAction();

  protected abstract void registerStartAllocationProfilingAction();

  protected abstract void registerStartAllocationProfilingHeapSamplingAction();

  protected abstract void registerStartAsyncSamplingCpuAction();

  protected abstract void registerStartAsyncSamplingPeriodicAction();

  protected abstract void registerStartCallCountingAction();

  protected abstract void registerStartExceptionProfilingAction();

  protected abstract void registerStartMonitorProfilingAction();

  protected abstract void registerStartSamplingAction();

  protected abstract void registerStartThreadProfilingAction();

  protected abstract void registerStartTelemetryAction();

  protected abstract void registerStartTracingAction();

  protected abstract void registerStopAllocationProfilingAction();

  protected abstract void registerStopCpuProfilingAction();

  protected abstract void registerStopExceptionProfilingAction();

  protected abstract void registerStopMonitorProfilingAction();

  protected abstract void registerStopThreadProfilingAction();

  protected abstract void registerStopTelemetryAction();

  protected abstract void registerSleepAction();

  protected abstract void registerWaitForEventToFinishAction();
}
