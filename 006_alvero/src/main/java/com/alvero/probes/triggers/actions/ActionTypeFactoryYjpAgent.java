/*
 * Holds the single agent-side registry, with the Impl class of each action, so that deserialized
 * actions can run. The private constructor runs init(), and every hook registers exactly one Impl
 * class through registerAction. The registerAction override drops the null separators. INSTANCE's
 * list therefore holds the 29 Impl classes in init() order, with no nulls.
 */
package com.alvero.probes.triggers.actions;

import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;

public final class ActionTypeFactoryYjpAgent extends ActionTypeFactory<ActionImpl> {

  /**
   * Built when the class is first loaded, so the list is complete before any caller can reach
   * INSTANCE.
   */
  @NotNull
  public static final ActionTypeFactoryYjpAgent INSTANCE = new ActionTypeFactoryYjpAgent();

  /**
   * The constructor is private, so INSTANCE is the only instance and init() runs once.
   */
  private ActionTypeFactoryYjpAgent() {
    // Calling init() here is safe because the base constructor has already created myActions.
    init();
  }

  /**
   * Separators matter only for grouping; here they are left out so the list holds only Impl
   * classes.
   */
  @Override
  protected void registerAction(@Nullable Class<? extends ActionImpl> actionClass) {
    // A null would otherwise be stored, and Serialization.parse would then get a list that holds a
    // null entry.
    if (actionClass == null)
      return; // SEPARATOR
    super.registerAction(actionClass);
  }

  @Override
  protected void registerPrintMessageAction() {
    // Each hook below follows the same pattern: one Impl class, which is both the Action subclass
    // and its ActionImpl.
    registerAction(PrintMessageActionImpl.class);
  }

  @Override
  protected void registerAlarmAction() {
    registerAction(AlarmActionImpl.class);
  }

  @Override
  protected void registerAdvanceGenerationAction() {
    registerAction(AdvanceGenerationActionImpl.class);
  }

  @Override
  protected void registerCaptureHprofSnapshotAction() {
    registerAction(CaptureHprofSnapshotActionImpl.class);
  }

  @Override
  protected void registerCaptureMemorySnapshotAction() {
    registerAction(CaptureMemorySnapshotActionImpl.class);
  }

  @Override
  protected void registerCapturePerformanceSnapshotAction() {
    registerAction(CapturePerformanceSnapshotActionImpl.class);
  }

  @Override
  protected void registerEmptyAction() {
    registerAction(EmptyActionImpl.class);
  }

  @Override
  protected void registerForceGcAction() {
    registerAction(ForceGcActionImpl.class);
  }

  @Override
  protected void registerRecordMethodInvocationAction() {
    registerAction(RecordMethodInvocationActionImpl.class);
  }

  @Override
  protected void registerStartAllocatedObjectCountingAction() {
    registerAction(StartAllocatedObjectCountingActionImpl.class);
  }

  @Override
  protected void registerStartAllocationProfilingAction() {
    registerAction(StartAllocationProfilingActionImpl.class);
  }

  @Override
  protected void registerStartAllocationProfilingHeapSamplingAction() {
    registerAction(StartAllocationProfilingHeapSamplingActionImpl.class);
  }

  @Override
  protected void registerStartAsyncSamplingCpuAction() {
    registerAction(StartAsyncSamplingCpuActionImpl.class);
  }

  @Override
  protected void registerStartAsyncSamplingPeriodicAction() {
    registerAction(StartAsyncSamplingPeriodicActionImpl.class);
  }

  @Override
  protected void registerStartCallCountingAction() {
    registerAction(StartCallCountingActionImpl.class);
  }

  @Override
  protected void registerStartExceptionProfilingAction() {
    registerAction(StartExceptionProfilingActionImpl.class);
  }

  @Override
  protected void registerStartMonitorProfilingAction() {
    registerAction(StartMonitorProfilingActionImpl.class);
  }

  @Override
  protected void registerStartSamplingAction() {
    registerAction(StartSamplingActionImpl.class);
  }

  @Override
  protected void registerStartThreadProfilingAction() {
    registerAction(StartThreadProfilingActionImpl.class);
  }

  @Override
  protected void registerStartTelemetryAction() {
    registerAction(StartTelemetryActionImpl.class);
  }

  @Override
  protected void registerStartTracingAction() {
    registerAction(StartTracingActionImpl.class);
  }

  @Override
  protected void registerStopAllocationProfilingAction() {
    registerAction(StopAllocationProfilingActionImpl.class);
  }

  @Override
  protected void registerStopCpuProfilingAction() {
    registerAction(StopCpuProfilingActionImpl.class);
  }

  @Override
  protected void registerStopExceptionProfilingAction() {
    registerAction(StopExceptionProfilingActionImpl.class);
  }

  @Override
  protected void registerStopMonitorProfilingAction() {
    registerAction(StopMonitorProfilingActionImpl.class);
  }

  @Override
  protected void registerStopThreadProfilingAction() {
    registerAction(StopThreadProfilingActionImpl.class);
  }

  @Override
  protected void registerStopTelemetryAction() {
    registerAction(StopTelemetryActionImpl.class);
  }

  @Override
  protected void registerSleepAction() {
    registerAction(SleepActionImpl.class);
  }

  @Override
  protected void registerWaitForEventToFinishAction() {
    registerAction(WaitForEventToFinishActionImpl.class);
  }
}
