/*
 * Template probe whose static callbacks run a method listener's actions when a matched method is
 * entered, returns or throws an uncaught exception. The $$...$$ names are macros that
 * MethodListenerProbeGenerator replaces, renaming the class and the chosen variant of each
 * callback. The public variants differ only in which values they receive. Each forwards to
 * onEnterImpl, onReturnImpl or onExceptionImpl, passing null for params when it has none. The
 * enter callback returns a row index from the shared invocation table, and the return and
 * exception variants get it back as recordIndex so the exit updates the same row; NO_ENTER
 * variants pass -1 instead.
 */
package com.alvero.probes.triggers;

import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;
import com.alvero.probes.ClassRef;
import com.alvero.probes.InstanceOf;
import com.alvero.probes.MethodName;
import com.alvero.probes.MethodParameterTypes;
import com.alvero.probes.MethodPattern;
import com.alvero.probes.MethodSignature;
import com.alvero.probes.OnEnterResult;
import com.alvero.probes.Params;
import com.alvero.probes.ReturnValue;
import com.alvero.probes.This;
import com.alvero.probes.ThrownException;
import com.alvero.probes.triggers.actions.ActionImpl;
import com.alvero.probes.triggers.actions.ActionUtil;
import com.alvero.probes.triggers.actions.RecordMethodInvocationAction;

/**
 * The generator fills these macros from the listener's myMethodPattern and myInstanceOf, so they
 * decide which methods this probe is attached to.
 */
@MethodPattern("$$METHOD_PATTERN$$")
@InstanceOf("$$INSTANCE_OF$$")
public final class MethodListenerProbe {
  /**
   * Shared by every callback of this class: enter writes a row and returns its index, and return
   * or exception fills that row by index.
   */
  @NotNull private static final MethodInvocationTable ourMethodInvocationTable = new MethodInvocationTable();
  /**
   * Not final so setMethodListener can replace it; every callback reads it when it runs, so action
   * lists and fill flags come from whichever listener is current at that moment, or from this
   * default instance if none was set.
   */
  @NotNull private static MethodListenerImpl ourMethodListener = new MethodListenerImpl();

  public static void setMethodListener(final @NotNull MethodListenerImpl methodListener) {
    ourMethodListener = methodListener;
  }

  public static int $$ON_ENTER$$(@This final @Nullable Object thiz,
                                 @ClassRef @NotNull final Class<?> clazz,
                                 @MethodName @NotNull final String methodName,
                                 @MethodSignature @NotNull final String methodSignature,
                                 @MethodParameterTypes @NotNull final String methodParameterTypes,
                                 @Params @NotNull final Object[] params) {
    return onEnterImpl(thiz, clazz, methodName, methodSignature, methodParameterTypes, params);
  }

  /**
   * Selected when neither myFillParams nor any enter action needs params; recorded params and
   * actions then see null.
   */
  public static int $$ON_ENTER_NO_PARAMS$$(@This final @Nullable Object thiz,
                                           @ClassRef @NotNull final Class<?> clazz,
                                           @MethodName @NotNull final String methodName,
                                           @MethodSignature @NotNull final String methodSignature,
                                           @MethodParameterTypes @NotNull final String methodParameterTypes) {
    return onEnterImpl(thiz, clazz, methodName, methodSignature, methodParameterTypes, null);
  }

  /**
   * Selected when there are no return or exception actions, since nothing would receive the row
   * index, so the result is dropped.
   */
  public static void $$ON_ENTER_VOID$$(@This final @Nullable Object thiz,
                                       @ClassRef @NotNull final Class<?> clazz,
                                       @MethodName @NotNull final String methodName,
                                       @MethodSignature @NotNull final String methodSignature,
                                       @MethodParameterTypes @NotNull final String methodParameterTypes,
                                       @Params @NotNull final Object[] params) {
    onEnterImpl(thiz, clazz, methodName, methodSignature, methodParameterTypes, params);
  }

  public static void $$ON_ENTER_VOID_NO_PARAMS$$(@This final @Nullable Object thiz,
                                                 @ClassRef @NotNull final Class<?> clazz,
                                                 @MethodName @NotNull final String methodName,
                                                 @MethodSignature @NotNull final String methodSignature,
                                                 @MethodParameterTypes @NotNull final String methodParameterTypes) {
    onEnterImpl(thiz, clazz, methodName, methodSignature, methodParameterTypes, null);
  }

  /**
   * recordIndex is the value the enter callback returned for this same invocation.
   */
  public static void $$ON_RETURN$$(@This final @Nullable Object thiz,
                                   @ClassRef @NotNull final Class<?> clazz,
                                   @MethodName @NotNull final String methodName,
                                   @MethodSignature @NotNull final String methodSignature,
                                   @MethodParameterTypes @NotNull final String methodParameterTypes,
                                   @Params @NotNull final Object[] params,
                                   @ReturnValue @Nullable final Object returnValue,
                                   @OnEnterResult final int recordIndex) {
    onReturnImpl(thiz, clazz, methodName, methodSignature, methodParameterTypes, params, returnValue, recordIndex);
  }

  public static void $$ON_RETURN_NO_PARAMS$$(@This final @Nullable Object thiz,
                                             @ClassRef @NotNull final Class<?> clazz,
                                             @MethodName @NotNull final String methodName,
                                             @MethodSignature @NotNull final String methodSignature,
                                             @MethodParameterTypes @NotNull final String methodParameterTypes,
                                             @ReturnValue @Nullable final Object returnValue,
                                             @OnEnterResult final int recordIndex) {
    onReturnImpl(thiz, clazz, methodName, methodSignature, methodParameterTypes, null, returnValue, recordIndex);
  }

  /**
   * Used when the listener has no enter actions, so there is no enter result; -1 is passed as the
   * row index.
   */
  public static void $$ON_RETURN_NO_ENTER$$(@This final @Nullable Object thiz,
                                            @ClassRef @NotNull final Class<?> clazz,
                                            @MethodName @NotNull final String methodName,
                                            @MethodSignature @NotNull final String methodSignature,
                                            @MethodParameterTypes @NotNull final String methodParameterTypes,
                                            @Params @NotNull final Object[] params,
                                            @ReturnValue @Nullable final Object returnValue) {
    onReturnImpl(thiz, clazz, methodName, methodSignature, methodParameterTypes, params, returnValue, -1);
  }

  public static void $$ON_RETURN_NO_PARAMS_NO_ENTER$$(@This final @Nullable Object thiz,
                                                      @ClassRef @NotNull final Class<?> clazz,
                                                      @MethodName @NotNull final String methodName,
                                                      @MethodSignature @NotNull final String methodSignature,
                                                      @MethodParameterTypes @NotNull final String methodParameterTypes,
                                                      @ReturnValue @Nullable final Object returnValue) {
    onReturnImpl(thiz, clazz, methodName, methodSignature, methodParameterTypes, null, returnValue, -1);
  }

  /**
   * Like the return variants, but the thrown exception replaces the return value and recordIndex
   * comes from the matching enter callback.
   */
  public static void $$ON_UNCAUGHT_EXCEPTION$$(@This final @Nullable Object thiz,
                                               @ClassRef @NotNull final Class<?> clazz,
                                               @MethodName @NotNull final String methodName,
                                               @MethodSignature @NotNull final String methodSignature,
                                               @MethodParameterTypes @NotNull final String methodParameterTypes,
                                               @Params @NotNull final Object[] params,
                                               @ThrownException @NotNull final Throwable t,
                                               @OnEnterResult final int recordIndex) {
    onExceptionImpl(thiz, clazz, methodName, methodSignature, methodParameterTypes, params, t, recordIndex);
  }

  public static void $$ON_UNCAUGHT_EXCEPTION_NO_PARAMS$$(@This final @Nullable Object thiz,
                                                         @ClassRef @NotNull final Class<?> clazz,
                                                         @MethodName @NotNull final String methodName,
                                                         @MethodSignature @NotNull final String methodSignature,
                                                         @MethodParameterTypes @NotNull final String methodParameterTypes,
                                                         @ThrownException @NotNull final Throwable t,
                                                         @OnEnterResult final int recordIndex) {
    onExceptionImpl(thiz, clazz, methodName, methodSignature, methodParameterTypes, null, t, recordIndex);
  }

  /**
   * No enter callback exists for these variants, so -1 is passed as the row index.
   */
  public static void $$ON_UNCAUGHT_EXCEPTION_NO_ENTER$$(@This final @Nullable Object thiz,
                                                        @ClassRef @NotNull final Class<?> clazz,
                                                        @MethodName @NotNull final String methodName,
                                                        @MethodSignature @NotNull final String methodSignature,
                                                        @MethodParameterTypes @NotNull final String methodParameterTypes,
                                                        @Params @NotNull final Object[] params,
                                                        @ThrownException @NotNull final Throwable t) {
    onExceptionImpl(thiz, clazz, methodName, methodSignature, methodParameterTypes, params, t, -1);
  }

  public static void $$ON_UNCAUGHT_EXCEPTION_NO_PARAMS_NO_ENTER$$(@This final @Nullable Object thiz,
                                                                  @ClassRef @NotNull final Class<?> clazz,
                                                                  @MethodName @NotNull final String methodName,
                                                                  @MethodSignature @NotNull final String methodSignature,
                                                                  @MethodParameterTypes @NotNull final String methodParameterTypes,
                                                                  @ThrownException @NotNull final Throwable t) {
    onExceptionImpl(thiz, clazz, methodName, methodSignature, methodParameterTypes, null, t, -1);
  }

  /**
   * Runs the enter actions in list order; a RecordMethodInvocationAction writes a table row,
   * storing this and params only as the listener's myFillThis and myFillParams allow, and every
   * other action goes through ActionUtil.performSafe with null return value and throwable. With
   * several record actions the index from the last one is returned.
   */
  private static int onEnterImpl(@Nullable final Object thiz,
                                 @NotNull final Class<?> clazz,
                                 @NotNull final String methodName,
                                 @NotNull final String methodSignature,
                                 @NotNull final String methodParameterTypes,
                                 @Nullable final Object[] params) {
    // Stays 0 when no record action is in the list, and 0 is then what exit callbacks receive.
    int invocationRowIndex = 0;

    for (final ActionImpl action : ourMethodListener.getOnEnterActions()) {
      if (action instanceof RecordMethodInvocationAction) {
        invocationRowIndex = ourMethodInvocationTable.recordMethodEnter(thiz, clazz, methodName, params, ourMethodListener.myFillThis, ourMethodListener.myFillParams);
      } else {
        ActionUtil.performSafe(action, thiz, clazz, methodName, methodSignature, methodParameterTypes, params, null, null);
      }
    }

    return invocationRowIndex;
  }

  /**
   * Runs the return actions in order; a record action closes the row found by recordIndex, keeping
   * returnValue only when myFillReturnValue is set and passing no throwable, while other actions
   * get the return value.
   */
  private static void onReturnImpl(@Nullable final Object thiz,
                                   @NotNull final Class<?> clazz,
                                   @NotNull final String methodName,
                                   @NotNull final String methodSignature,
                                   @NotNull final String methodParameterTypes,
                                   @Nullable final Object[] params,
                                   @Nullable final Object returnValue,
                                   final int recordIndex) {
    for (final ActionImpl action : ourMethodListener.getOnReturnActions()) {
      if (action instanceof RecordMethodInvocationAction) {
        ourMethodInvocationTable.recordMethodExit(recordIndex, methodSignature, returnValue, ourMethodListener.myFillReturnValue, null);
      } else {
        ActionUtil.performSafe(action, thiz, clazz, methodName, methodSignature, methodParameterTypes, params, returnValue, null);
      }
    }
  }

  /**
   * Same loop as onReturnImpl over the exception actions, with the throwable in place of a return
   * value.
   */
  private static void onExceptionImpl(@Nullable final Object thiz,
                                      @NotNull final Class<?> clazz,
                                      @NotNull final String methodName,
                                      @NotNull final String methodSignature,
                                      @NotNull final String methodParameterTypes,
                                      @Nullable final Object[] params,
                                      @Nullable final Throwable t,
                                      final int recordIndex) {

    for (final ActionImpl action : ourMethodListener.getOnExceptionActions()) {
      if (action instanceof RecordMethodInvocationAction) {
        // An exception exit has no return value, so false is passed for storing one and the
        // throwable is recorded instead.
        ourMethodInvocationTable.recordMethodExit(recordIndex, methodSignature, null, false, t);
      } else {
        ActionUtil.performSafe(action, thiz, clazz, methodName, methodSignature, methodParameterTypes, params, null, t);
      }
    }
  }
}
