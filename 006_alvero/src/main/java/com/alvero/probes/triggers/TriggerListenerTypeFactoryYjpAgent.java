/*
 * Agent-side listener factory that pairs ActionTypeFactoryYjpAgent.INSTANCE with the Impl listener
 * classes, registering them in init's order. The process memory listener is not registered, so its
 * lines match no class. Serialization.parse then logs a warning, and deserialize skips that
 * listener and its actions.
 */
package com.alvero.probes.triggers;

import com.alvero.probes.triggers.actions.ActionImpl;
import com.alvero.probes.triggers.actions.ActionTypeFactoryYjpAgent;

public class TriggerListenerTypeFactoryYjpAgent extends TriggerListenerTypeFactory<ActionImpl> {
  public TriggerListenerTypeFactoryYjpAgent() {
    super(ActionTypeFactoryYjpAgent.INSTANCE);
    // init must run after super so that the action factory and class list exist; without it
    // getListeners stays empty.
    init();
  }

  @Override
  protected void registerMethodListener() {
    registerListener(MethodListenerImpl.class);
  }

  @Override
  protected void registerTimerListener() {
    registerListener(TimerListenerImpl.class);
  }

  @Override
  protected void registerCpuUsageListener() {
    registerListener(CpuUsageListenerImpl.class);
  }

  @Override
  protected void registerProcessMemoryUsageListener() {
  }

  @Override
  protected void registerHeapMemoryUsageListener() {
    registerListener(HeapMemoryUsageListenerImpl.class);
  }

  @Override
  protected void registerNonHeapMemoryUsageListener() {
    registerListener(NonHeapMemoryUsageListenerImpl.class);
  }

  @Override
  protected void registerJvmStartListener() {
    registerListener(JvmStartListenerImpl.class);
  }

  @Override
  protected void registerJvmExitListener() {
    registerListener(JvmExitListenerImpl.class);
  }
}
