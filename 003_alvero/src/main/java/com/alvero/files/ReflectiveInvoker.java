/*
 * Prepares a call to one Java method so it can be invoked later through abstract hooks that a
 * subclass implements; getMethodIdImpl resolves the method to an id once, at construction.
 * Construction also records whether the method is static, its parameter count, a bitmask of
 * primitive parameters and the first character of its return-type descriptor. Each invoke
 * validates the arguments and packs primitive ones into a long array. It then calls
 * callPrimOrVoidMethodImpl or callObjectMethodImpl according to the return kind.
 */
package com.alvero.files;

import com.alvero.util.UnexpectedValueException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ReflectiveInvoker {
  private final boolean myStatic;
  /**
   * Opaque id returned by getMethodIdImpl and passed back to the call hooks unchanged.
   */
  private final long myMethodId;
  /**
   * Bit k is set when parameter k is primitive; for (int, String, long) the mask is 0b101.
   */
  private final long myPrimBits;

  // the class for static methods, null for instance methods
  @Nullable private final Class<?> myClass;

  // byte 'B'
  // char 'C'
  // double 'D'
  // float 'F'
  // int 'I'
  // long 'J'
  // short 'S'
  // boolean 'Z'
  // void 'V'
  // other object or array: 'L' or '['
  private final int myReturnTypeSigChar;

  private final int myParameterCount;

  public ReflectiveInvoker(
    @NotNull Class<?> clazz,
    @NotNull String name,
    @NotNull Class<?>... paramTypes)
    throws Exception
  {
    if (paramTypes.length > 32) Assertions.fail();

    final Method method = getDeclaredMethod(clazz, name, paramTypes);
    myStatic = (method.getModifiers() & Modifier.STATIC) != 0;
    myClass = myStatic ? clazz : null;
    myParameterCount = paramTypes.length;
    long primBits = 0;

    final StringBuilder sb = new StringBuilder();
    sb.append('(');
    for (long i = 1, k = 0; k < paramTypes.length; k++, i <<= 1) { // 1, 2, 4, 8, ...
      final Class<?> c = paramTypes[((int) k)];
      appendSignature(sb, c);
      if (c.isPrimitive()) primBits |= i;
    }
    sb.append(')');

    // i marks where the return descriptor starts, so the stored char is its first one: 'I' for
    // int, 'L' for any object, '[' for any array.
    final int i = sb.length();
    appendSignature(sb, method.getReturnType());
    myReturnTypeSigChar = sb.charAt(i);

    myPrimBits = primBits;
    // Exceptions propagate unchanged; any other Throwable, such as an Error from the hook, is
    // wrapped in an Exception.
    try {
      myMethodId = getMethodIdImpl(method.getDeclaringClass(), name, sb.toString(), myStatic);
    } catch (final Exception e) {
      throw e;
    } catch (final Throwable e) {
      throw new Exception(e);
    }
  }

  public ReflectiveInvoker(
    @NotNull Class<?> clazz,
    @NotNull String name,
    @NotNull String sig,
    boolean isStatic)
    throws Exception
  {
    // 0 = between parameters, 1 = inside an object type until ';', 2 = inside array dimensions
    byte parameterState = 0;
    // p counts parameters, and i is the bit for the next parameter.
    int p = 0;
    int e = -1; // index of the return type
    long primBits = 0;

    long i = 1; // 1, 2, 4, 8, ...
    // Example "(I[JLjava/lang/String;)V": 'I' sets bit 1 and makes p=1. '[' counts the array as
    // p=2, and 'J' only ends it. 'L' opens p=3 until ';'. ')' sets e to the index of 'V'. So
    // primBits is 1 and p is 3.
    for (int k = 0; k < sig.length(); k++) {
      final char c = sig.charAt(k);
      if (k == 0) {
        if (c != '(') throw new IllegalArgumentException("Invalid signature: does not start with '(': " + sig);
      } else if (c == ')') {
        e = k + 1;
        break;
      } else if (parameterState == 1) {
        if (c == ';') parameterState = 0;
      } else if (parameterState == 2) {
        if (c == 'L') parameterState = 1;
        else if (c != '[') parameterState = 0;
      } else {
        if (c == 'L') parameterState = 1;
        else if (c == '[') parameterState = 2;
        else primBits |= i;
        p++;
        i <<= 1;
      }
    }

    if (p > 32) Assertions.fail();

    myStatic = isStatic;
    myClass = myStatic ? clazz : null;
    myParameterCount = p;
    myReturnTypeSigChar = sig.charAt(e);
    myPrimBits = primBits;
    try {
      myMethodId = getMethodIdImpl(clazz, name, sig, myStatic);
    } catch (final Exception ex) {
      throw ex;
    } catch (final Throwable ex) {
      throw new Exception(ex);
    }
  }

  // searches the class and its superclasses; a static method found only in a superclass counts as not found
  @NotNull
  private Method getDeclaredMethod(@NotNull Class<?> clazz, @NotNull String name, @NotNull Class<?>[] paramTypes) throws NoSuchMethodException {
    // Holds the first miss, the one from clazz itself, which is thrown if no class in the chain
    // qualifies.
    NoSuchMethodException e = null;
    for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
      Method m;
      try {
        m = c.getDeclaredMethod(name, paramTypes);
        // This throw is caught by the catch below, so a static match in a superclass is skipped
        // and the search continues upward.
        if (e != null && (m.getModifiers() & Modifier.STATIC) != 0) throw e;
      } catch (NoSuchMethodException ee) {
        if (e == null) e = ee;
        continue;
      }
      return m;
    }
    throw e;
  }

  public Object invoke(@Nullable Object obj, @NotNull Object... args) {
    validateParameters(obj, args);
    // Primitive and void returns arrive as long bits and are boxed; object and array returns ('L'
    // or '[') are returned as they are.
    if (myReturnTypeSigChar != 'L' && myReturnTypeSigChar != '[')
      return boxPrimitiveValue(callPrimOrVoidMethodImpl(myClass, guardObjectArg(obj), myMethodId, myPrimBits, myReturnTypeSigChar, args, prepareArgs(args)), myReturnTypeSigChar);
    else return callObjectMethodImpl(myClass, guardObjectArg(obj), myMethodId, myPrimBits, args, prepareArgs(args));
  }

  public long invokePrimitive(@Nullable Object obj, @NotNull Object... args) {
    validateParameters(obj, args);
    if (myReturnTypeSigChar != 'L' && myReturnTypeSigChar != '[')
      return callPrimOrVoidMethodImpl(myClass, guardObjectArg(obj), myMethodId, myPrimBits, myReturnTypeSigChar, args, prepareArgs(args));
    else throw new RuntimeException("Cannot invoke a method with non-primitive return type");
  }

  // given an earlier validation of the arguments,
  // assigns the primitive argument values, if any,
  // or returns null when no primitive arguments are declared
  @Nullable private long[] prepareArgs(@NotNull Object[] args) {
    // Stays null when no declared parameter is primitive, so object-only calls allocate no array;
    // slots for object arguments stay 0.
    long[] primArgs = null;
    for (long i = 1, k = 0; k < args.length; k++, i <<= 1) {
      if ((myPrimBits & i) != 0) { // primitive argument?
        final Object val = args[(int) k];
        if (val == null) throw new IllegalArgumentException("argument is null at " + k + ", primitive wrapper expected");
        if (primArgs == null) primArgs = new long[args.length];
        // Float and Double are tested before Number because longValue would truncate them. 1.5f is
        // stored as its int bits 0x3FC00000, booleans as 1 or 0, and chars as their code.
        if (val instanceof Boolean) primArgs[(int) k] = Boolean.TRUE.equals(val) ? 1 : 0;
        else if (val instanceof Float) primArgs[(int) k] = Float.floatToIntBits((Float) val);
        else if (val instanceof Double) primArgs[(int) k] = Double.doubleToLongBits((Double) val);
        else if (val instanceof Number) primArgs[(int) k] = ((Number) val).longValue();
        else if (val instanceof Character) primArgs[(int) k] = (Character) val;
        else throw new IllegalArgumentException("Argument type mismatch at " + k + ": passed " + val.getClass() + ", primitive wrapper expected");
      }
    }
    return primArgs;
  }

  @NotNull
  public static String getSignature(@NotNull Class<?> clazz) {
    final StringBuilder sb = new StringBuilder();
    appendSignature(sb, clazz);
    return sb.toString();
  }

  private static void appendSignature(@NotNull StringBuilder sb, @NotNull Class<?> c) {
    // Each array dimension adds '[', so String[][] becomes "[[Ljava/lang/String;" and int[]
    // becomes "[I".
    for (; c.isArray(); c = c.getComponentType()) {
      sb.append('[');
    }
    if (c.equals(Byte.TYPE)) {
      sb.append('B');
    } else if (c.equals(Character.TYPE)) {
      sb.append('C');
    } else if (c.equals(Double.TYPE)) {
      sb.append('D');
    } else if (c.equals(Float.TYPE)) {
      sb.append('F');
    } else if (c.equals(Integer.TYPE)) {
      sb.append('I');
    } else if (c.equals(Long.TYPE)) {
      sb.append('J');
    } else if (c.equals(Short.TYPE)) {
      sb.append('S');
    } else if (c.equals(Boolean.TYPE)) {
      sb.append('Z');
    } else if (c.equals(Void.TYPE)) {
      sb.append('V');
    } else {
      sb.append('L').append(c.getName().replace('.', '/')).append(';');
    }
  }

  private void validateParameters(@Nullable Object obj, @NotNull Object[] args) {
    if (!myStatic && obj == null) throw new IllegalArgumentException("Object must not be null when calling an instance method");
    // Only the count is checked here; the types of primitive slots are checked in prepareArgs.
    if (args.length != myParameterCount) {
      throw new IllegalArgumentException("Parameter count mismatch: passed " + args.length + " but expected " + myParameterCount);
    }
  }

  @Nullable static Object boxPrimitiveValue(long ret, int retSigChar) {
    switch (retSigChar) {
    case 'I':
      return (int) ret;
    case 'C':
      return (char) ret;
    case 'B':
      return (byte) ret;
    case 'Z':
      // Any nonzero value is true, the reverse of prepareArgs storing true as 1.
      return Long.valueOf(ret) != 0;
    case 'D':
      return Double.longBitsToDouble(ret);
    case 'F':
      return Float.intBitsToFloat((int) ret);
    case 'S':
      return (short) ret;
    case 'J':
      return (long) ret;
    case 'V':
      // A void call must report 0; anything else calls Assertions.fail before null is returned.
      if (ret != 0) Assertions.fail();
      return null;
    default:
      throw new UnexpectedValueException(retSigChar);
    }
  }

  @Nullable private Object guardObjectArg(Object obj) {
    return myStatic ? null : obj;
  }

  protected abstract long getMethodIdImpl(@NotNull Class<?> clazz, @NotNull String name, @NotNull String sig, boolean isStatic);

  /**
   * clazz is null for instance methods. args is null when no parameter is primitive; otherwise
   * slot k holds parameter k whenever bit k of primBits is set.
   */
  protected abstract Object callObjectMethodImpl(@Nullable Class<?> clazz, @Nullable Object obj, long mid, long primBits, @NotNull Object[] clazz2, @Nullable long[] args);

  protected abstract long callPrimOrVoidMethodImpl(@Nullable Class<?> clazz, @Nullable Object obj, long mid, long primBits, int retSigChar, @NotNull Object[] clazz2, @Nullable long[] args);
}
