/*
 * Static reflection helpers that forward every call to ReflectionUtilImpl. The field overloads
 * without a CallStatus pass null for it, and those without a class argument use the object's
 * runtime class. Results come back as Object, as an unchecked generic T, or as a long for
 * primitive fields. The constants give the JVM type descriptors for Object and String plus a ":"
 * separator.
 */
package com.alvero.probes;

import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;

@SuppressWarnings("UnusedDeclaration")
public class ReflectionUtil {
  public static final String SIG_SEP = ":";
  public static final String OBJECT_SIG = "Ljava/lang/Object;";
  public static final String STRING_SIG = "Ljava/lang/String;";

  @Nullable
  public static Object callMethod0(@NotNull final Class<?> aClass, @Nullable Object receiver, @NotNull final String methodName,
                                   @Nullable final CallStatus status) {
    // Taking the class separately from the nullable receiver lets the lookup use a class other
    // than the receiver's runtime class.
    return ReflectionUtilImpl.callMethod0(aClass, receiver, methodName, status);
  }

  @Nullable
  public static Object callMethod0(@NotNull Object receiver, @NotNull final String methodName, @Nullable final CallStatus status) {
    return ReflectionUtilImpl.callMethod0(receiver, methodName, status);
  }

  @Nullable
  public static Object callMethod0(@NotNull Object receiver, @NotNull final String methodName) {
    return ReflectionUtilImpl.callMethod0(receiver, methodName);
  }

  @Nullable
  public static Object callMethod1(@NotNull final Class<?> aClass, @Nullable Object receiver, @NotNull final String methodNameAndSig,
                                   @Nullable Object arg1,
                                   @Nullable final CallStatus status) {
    // methodNameAndSig carries the name and the signature in one string for the single-argument
    // lookup.
    return ReflectionUtilImpl.callMethod1(aClass, receiver, methodNameAndSig, arg1, status);
  }

  @SuppressWarnings("unchecked")
  @Nullable
  public static <T> T getFieldValue(@NotNull Object object, @NotNull final String fieldName) {
    // The cast is unchecked, so a wrong T surfaces as a ClassCastException where the caller uses
    // the result, not here.
    return (T)ReflectionUtilImpl.getFieldValue(object.getClass(), object, fieldName, null);
  }

  @SuppressWarnings("unchecked")
  @Nullable
  public static <T> T getFieldValue(@NotNull final Class<?> aClass, @Nullable Object receiver, @NotNull final String fieldName,
                                    @Nullable final CallStatus status) {
    return (T)ReflectionUtilImpl.getFieldValue(aClass, receiver, fieldName, status);
  }

  @SuppressWarnings("unchecked")
  @Nullable
  public static <T> T getFieldValue(@NotNull final Class<?> aClass, @Nullable Object receiver, @NotNull final String fieldName) {
    return (T)ReflectionUtilImpl.getFieldValue(aClass, receiver, fieldName, null);
  }

  public static void setFieldObjectValue(@NotNull final Class<?> aClass, @Nullable Object receiver, @NotNull final String fieldName,
                                         @Nullable Object value) {
    ReflectionUtilImpl.setFieldObjectValue(aClass, receiver, fieldName, value, null);
  }

  public static long getFieldPrimValue(@NotNull final Class<?> aClass, @Nullable Object receiver, @NotNull final String fieldName) {
    return ReflectionUtilImpl.getFieldPrimValue(aClass, receiver, fieldName, null);
  }

  public static long getFieldPrimValue(@NotNull final Object receiver, @NotNull final String fieldName) {
    // This is the runtime class, which may be a subclass of the class that declares the field.
    Class<?> aClass = receiver.getClass();
    return ReflectionUtilImpl.getFieldPrimValue(aClass, receiver, fieldName, null);
  }
}
