/*
 * Collects descriptors of the known macros through a template-method scheme. init builds one
 * descriptor per macro type and passes each to its own abstract register hook, and the subclass
 * decides whether to hand it to registerMacro. Registered descriptors accumulate in one list that
 * getMacros exposes. A subclass must call init once, after its own fields are set, because the
 * hooks run in the subclass.
 */
package com.alvero.probes.triggers.macros;

import com.alvero.asserts.NotNull;

import java.util.ArrayList;

@SuppressWarnings("unused")
public abstract class MacroTypeFactory {
  /**
   * Filled only through registerMacro, in the order init calls the hooks. It has no duplicate
   * check, so calling init twice lists every registered macro twice.
   */
  @NotNull
  private final ArrayList<Macro> myMacros = new ArrayList<Macro>();

  /**
   * Every hook gets a freshly built descriptor; a hook that does nothing leaves that macro out of
   * getMacros.
   */
  protected void init() {
    registerAllocatedHeapMacro(new AllocatedHeapMacro());

    registerAllocatedNonHeapMacro(new AllocatedNonHeapMacro());
    registerClassMacro(new ClassMacro());
    registerClrUsedHeapByGenerationMacro(new ClrUsedHeapByGenerationMacro());
    registerClrUsedHeapMacro(new ClrUsedHeapMacro());
    registerCpuTimeMacro(new CpuTimeMacro());
    registerCpuUsageMacro(new CpuUsageMacro());
    registerCurrentThreadDumpMacro(new CurrentThreadDumpMacro());
    registerCurrentThreadNameMacro(new CurrentThreadNameMacro());
    registerDaemonThreadCountMacro(new DaemonThreadCountMacro());
    registerDateTimeMacro(new DateTimeMacro());
    registerGcTimeMacro(new GcTimeMacro());
    registerLoadedClassCountMacro(new LoadedClassCountMacro());
    registerMethodNameMacro(new MethodNameMacro());
    registerMethodSignatureMacro(new MethodSignatureMacro());
    registerParameterTypesMacro(new ParameterTypesMacro());
    registerParamsMacro(new ParamsMacro());
    registerReturnValueMacro(new ReturnValueMacro());
    registerThisMacro(new ThisMacro());
    registerProcessMemoryMacro(new ProcessMemoryMacro());
    registerThreadCountMacro(new ThreadCountMacro());
    registerThreadDumpMacro(new ThreadDumpMacro());
    registerThrownExceptionMacro(new ThrownExceptionMacro());
    registerUptimeMacro(new UptimeMacro());
    registerUsedHeapByPoolMacro(new UsedHeapByPoolMacro());
    registerUsedHeapMacro(new UsedHeapMacro());
    registerUsedNonHeapByPoolMacro(new UsedNonHeapByPoolMacro());
    registerUsedNonHeapMacro(new UsedNonHeapMacro());
  }

  /**
   * Returns the internal list itself, so callers see later registrations. The wildcard type blocks
   * adding through this reference, but removing is still possible.
   */
  @NotNull
  public ArrayList<? extends Macro> getMacros() {
    return myMacros;
  }

  /**
   * The only way into myMacros. Being final, it is wrapped rather than overridden, as
   * MacroTypeFactoryYjpAgent does to keep its name map in step.
   */
  protected final void registerMacro(@NotNull Macro macro) {
    myMacros.add(macro);
  }

  /**
   * Each hook receives the descriptor init built for that type; an implementation that wants the
   * macro listed must pass it to registerMacro.
   */
  protected abstract void registerAllocatedHeapMacro(@NotNull AllocatedHeapMacro macro);

  protected abstract void registerAllocatedNonHeapMacro(@NotNull AllocatedNonHeapMacro macro);

  protected abstract void registerClassMacro(@NotNull ClassMacro macro);

  protected abstract void registerCpuTimeMacro(@NotNull CpuTimeMacro macro);

  protected abstract void registerClrUsedHeapByGenerationMacro(@NotNull ClrUsedHeapByGenerationMacro macro);

  protected abstract void registerClrUsedHeapMacro(@NotNull ClrUsedHeapMacro macro);

  protected abstract void registerCpuUsageMacro(@NotNull CpuUsageMacro macro);

  protected abstract void registerCurrentThreadDumpMacro(@NotNull CurrentThreadDumpMacro macro);

  protected abstract void registerCurrentThreadNameMacro(@NotNull CurrentThreadNameMacro macro);

  protected abstract void registerDaemonThreadCountMacro(@NotNull DaemonThreadCountMacro macro);

  protected abstract void registerDateTimeMacro(@NotNull DateTimeMacro macro);

  protected abstract void registerGcTimeMacro(@NotNull GcTimeMacro macro);

  protected abstract void registerLoadedClassCountMacro(@NotNull LoadedClassCountMacro macro);

  protected abstract void registerMethodNameMacro(@NotNull MethodNameMacro macro);

  protected abstract void registerMethodSignatureMacro(@NotNull MethodSignatureMacro macro);

  protected abstract void registerParameterTypesMacro(@NotNull ParameterTypesMacro macro);

  protected abstract void registerParamsMacro(@NotNull ParamsMacro macro);

  protected abstract void registerReturnValueMacro(@NotNull ReturnValueMacro macro);

  protected abstract void registerThisMacro(@NotNull ThisMacro macro);

  protected abstract void registerProcessMemoryMacro(@NotNull ProcessMemoryMacro macro);

  protected abstract void registerThreadCountMacro(@NotNull ThreadCountMacro macro);

  protected abstract void registerThreadDumpMacro(@NotNull ThreadDumpMacro macro);

  protected abstract void registerThrownExceptionMacro(@NotNull ThrownExceptionMacro macro);

  protected abstract void registerUptimeMacro(@NotNull UptimeMacro macro);

  protected abstract void registerUsedHeapByPoolMacro(@NotNull UsedHeapByPoolMacro macro);

  protected abstract void registerUsedHeapMacro(@NotNull UsedHeapMacro macro);

  protected abstract void registerUsedNonHeapByPoolMacro(@NotNull UsedNonHeapByPoolMacro macro);

  protected abstract void registerUsedNonHeapMacro(@NotNull UsedNonHeapMacro macro);
}
