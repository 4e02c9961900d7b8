/*
 * Binds one Java method so it can be called through abstract hooks that subclasses implement.
 * Either constructor fixes whether the method is static, its parameter count, the first character
 * of its return type descriptor and a bitmask of primitive parameters, then obtains an id from
 * getMethodIdImpl. invoke and invokePrimitive check the receiver and argument count, encode
 * primitive arguments as longs, and dispatch on the return character to the object hook or the
 * primitive-or-void hook. Primitive results come back as a long, which boxPrimitiveValue turns
 * into a wrapper. JniFieldBase also uses getSignature and boxPrimitiveValue.
 */
package com.alvero.util;

import com.alvero.asserts.Asserts;
import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

@SuppressWarnings("EmptyMethod")
public abstract class JniMethodBase {
  private final boolean myStatic;
  private final long myMethodId;
  /**
   * Bit i is set when parameter i is primitive; (int, String, long) gives 0b101.
   */
  private final long myPrimBits;
  @Nullable private final Class<?> myClass;
  @SuppressWarnings("BoxingBoxedValue")
  private final int myReturnTypeSigChar;
  private final int myParameterCount;

  public JniMethodBase(
      @NotNull Class<?> aClass,
      @NotNull String methodName,
      @NotNull Class<?>... parameterTypes
  ) throws Exception {
    Asserts.requireTrue(parameterTypes.length <= 32);
    final Method method = getDeclaredMethod(aClass, methodName, parameterTypes);
    myStatic = (method.getModifiers() & Modifier.STATIC) != 0;
    myClass = myStatic ? aClass : null;
    myParameterCount = parameterTypes.length;
    final StringBuilder signature = new StringBuilder();
    signature.append('(');
    long primBits = 0;
    long bitMask = 1;
    // Builds the JNI descriptor and sets one primBits bit per primitive parameter, lowest bit
    // first, for at most 32 parameters.
    for (Class<?> type : parameterTypes) {
      appendSignature(signature, type);
      if (type.isPrimitive()) {
        primBits |= bitMask;
      }
      bitMask <<= 1;
    }
    signature.append(')');
    // Marks where the return descriptor starts; for a String[] return its first character is '['.
    int returnTypePos = signature.length();
    appendSignature(signature, method.getReturnType());
    myReturnTypeSigChar = signature.charAt(returnTypePos);
    myPrimBits = primBits;
    try {
      // Uses the class where the method was found, which may be a superclass of aClass.
      myMethodId = getMethodIdImpl(method.getDeclaringClass(), methodName, signature.toString(), myStatic);
    }
    catch (Exception e) {
      // Exceptions pass through; other Throwables are wrapped in Exception.
      throw e;
    }
    catch (Throwable e) {
      throw new Exception(e);
    }
  }

  public JniMethodBase(
      @NotNull Class<?> aClass,
      @NotNull String name,
      @NotNull String signature,
      boolean aStatic
  ) throws Exception {
    // Scans only the parameter section of the given descriptor and trusts aStatic. For
    // (I[Ljava/lang/String;J)V it counts three parameters, sets primBits to 0b101 and leaves
    // returnTypePos on the 'V'.
    int parameterCount = 0;
    long primBits = 0;
    long bitMask = 1;
    boolean insideNonPrimitive = false;
    int returnTypePos = -1;
    for (int i = 0; i < signature.length(); i++) {
      final char ch = signature.charAt(i);
      if (i == 0) {
        if (ch != '(') {
          throw new IllegalArgumentException("Invalid signature: does not start with '(': " + signature);
        }
      }
      else if (ch == ')') {
        returnTypePos = i + 1;
        break;
      }
      else if (insideNonPrimitive) {
        if (ch == ';') {
          insideNonPrimitive = false;
        }
      }
      else {
        // A '[' starts a non-primitive parameter, so "([I)V" counts one non-primitive parameter.
        // All '[' characters and the element type that follows them belong to that one parameter.
        if (ch == 'L' || ch == '[') {
          while (signature.charAt(i) == '[') {
            i++;
          }
          insideNonPrimitive = signature.charAt(i) == 'L';
        }
        else {
          primBits |= bitMask;
        }
        parameterCount++;
        bitMask <<= 1;
      }
    }
    Asserts.requireTrue(parameterCount <= 32);
    myStatic = aStatic;
    myClass = myStatic ? aClass : null;
    myParameterCount = parameterCount;
    // Without a ')', returnTypePos stays -1 and charAt throws StringIndexOutOfBoundsException.
    myReturnTypeSigChar = signature.charAt(returnTypePos);
    myPrimBits = primBits;
    try {
      myMethodId = getMethodIdImpl(aClass, name, signature, myStatic);
    }
    catch (Exception e) {
      throw e;
    }
    catch (Throwable e) {
      throw new Exception(e);
    }
  }

  @NotNull
  private Method getDeclaredMethod(@NotNull Class<?> aClass, @NotNull String methodName, @NotNull Class<?>[] parameterTypes)
      throws Exception {
    // Searches aClass, then its superclasses, for an exact parameter match. A method found only in
    // a superclass is returned when it is an instance method; a static one there is refused with
    // aClass's own NoSuchMethodException.
    NoSuchMethodException firstException = null;
    for (@Nullable Class<?> c = aClass; c != null; c = c.getSuperclass()) {
      try {
        final Method method = c.getDeclaredMethod(methodName, parameterTypes);
        if (firstException != null && (method.getModifiers() & Modifier.STATIC) != 0) {
          throw firstException;
        }
        return method;
      }
      catch (NoSuchMethodException e) {
        if (firstException == null) {
          firstException = e;
        }
      }
    }
    throw firstException;
  }

  /**
   * @param object null for static method
   * @param args method arguments
   * @return method result value. For primitive types, return type will be the corresponding wrapper class.
   * null arguments for primitive types are not supported - use primitive wrappers explicitly.
   * @throws IllegalArgumentException if arguments do not match the actual underlying method
   * @throws Exception exception thrown by the called method
   */
  public Object invoke(@Nullable Object object, @NotNull Object... args) throws Exception {
    guardParams(object, args);
    // Both the original args and their encoding go to the hook, and primBits tells which positions
    // the encoding covers.
    if (myReturnTypeSigChar == 'L' || myReturnTypeSigChar == '[') {
      return callObjectMethodImpl(myClass, guardObjectArg(object), myMethodId, myPrimBits, args, prepareArgs(args));
    }
    else {
      final long asLong = callPrimOrVoidMethodImpl(
          myClass, guardObjectArg(object), myMethodId, myPrimBits, myReturnTypeSigChar, args, prepareArgs(args));
      // For 'V' the result is checked with Asserts.requireZero and invoke returns null.
      return boxPrimitiveValue(asLong, myReturnTypeSigChar);
    }
  }

  /**
   * {@link #invoke} can also be used instead
   */
  public long invokePrimitive(@Nullable Object object, @NotNull Object... args) throws Exception {
    guardParams(object, args);
    if (myReturnTypeSigChar == 'L' || myReturnTypeSigChar == '[') {
      throw new RuntimeException("Cannot invoke a method with non-primitive return type");
    }
    else {
      // Returns the raw long in the encoding that boxPrimitiveValue decodes, such as float results
      // as int bits.
      return callPrimOrVoidMethodImpl(myClass, guardObjectArg(object), myMethodId, myPrimBits,
                                      myReturnTypeSigChar, args, prepareArgs(args));
    }
  }

  protected abstract Object callObjectMethodImpl(
      @Nullable Class<?> aClass, @Nullable Object object, long methodId, long primBits,
      @NotNull Object[] args, @Nullable long[] preparedArgs
  ) throws Exception;

  protected abstract long callPrimOrVoidMethodImpl(
      @Nullable Class<?> aClass, @Nullable Object object, long methodId, long primBits,
      int returnTypeSigChar, @NotNull Object[] args, @Nullable long[] preparedArgs
  ) throws Exception;

  @Nullable
  private long[] prepareArgs(@NotNull Object[] args) {
    long[] primArgs = null;
    long bitMask = 1;
    for (int i = 0; i < args.length; i++, bitMask <<= 1) {
      if ((myPrimBits & bitMask) != 0) {
        final Object arg = args[i];
        if (arg == null) {
          throw new IllegalArgumentException("argument is null at " + i + ", primitive wrapper expected");
        }
        if (primArgs == null) {
          primArgs = new long[args.length];
        }
        if (arg instanceof Boolean) {
          primArgs[i] = Boolean.TRUE.equals(arg) ? 1 : 0;
        }
        else if (arg instanceof Float) {
          primArgs[i] = Float.floatToIntBits((Float) arg);
        }
        else if (arg instanceof Double) {
          primArgs[i] = Double.doubleToLongBits((Double) arg);
        }
        else if (arg instanceof Number) {
          primArgs[i] = ((Number) arg).longValue();
        }
        else if (arg instanceof Character) {
          primArgs[i] = (Character) arg;
        }
        else {
          throw new IllegalArgumentException(
              "Argument type mismatch at " + i + ": passed " + arg.getClass() + ", primitive wrapper expected");
        }
      }
    }
    return primArgs;
  }

  @NotNull
  public static String getSignature(@NotNull Class<?> type) {
    StringBuilder buf = new StringBuilder();
    appendSignature(buf, type);
    return buf.toString();
  }

  /**
   * Writes a JNI type descriptor: one '[' per array level, then either a primitive letter or 'L',
   * the binary name with dots as slashes, and ';'. String[][] gives [[Ljava/lang/String; and
   * nested classes keep their '$'.
   */
  private static void appendSignature(@NotNull StringBuilder buf, @NotNull Class<?> type) {
    Class<?> t = type;
    while (t.isArray()) {
      buf.append('[');
      t = t.getComponentType();
    }
    if (t.equals(byte.class)) {
      buf.append('B');
    }
    else if (t.equals(char.class)) {
      buf.append('C');
    }
    else if (t.equals(double.class)) {
      buf.append('D');
    }
    else if (t.equals(float.class)) {
      buf.append('F');
    }
    else if (t.equals(int.class)) {
      buf.append('I');
    }
    else if (t.equals(long.class)) {
      buf.append('J');
    }
    else if (t.equals(short.class)) {
      buf.append('S');
    }
    else if (t.equals(boolean.class)) {
      buf.append('Z');
    }
    else if (t.equals(void.class)) {
      buf.append('V');
    }
    else {
      buf.append('L');
      buf.append(t.getName().replace('.', '/'));
      buf.append(';');
    }
  }

  protected abstract long getMethodIdImpl(
      @NotNull Class<?> aClass, @NotNull String name, @NotNull String signature, boolean aStatic
  ) throws Throwable;

  /**
   * Runs before any encoding, so a missing receiver or a wrong argument count never reaches the
   * hooks.
   */
  private void guardParams(@Nullable Object object, @NotNull Object[] args) {
    if (!myStatic && object == null) {
      throw new IllegalArgumentException("Object must not be null when calling an instance method");
    }
    if (args.length != myParameterCount) {
      throw new IllegalArgumentException(
          "Parameter count mismatch: passed " + args.length + " but expected " + myParameterCount);
    }
  }

  @Nullable
  static Object boxPrimitiveValue(long asLong, int sigChar) {
    switch (sigChar) {
      case 'V':
        Asserts.requireZero(asLong);
        return null;
      case 'B':
        return (byte)asLong;
      case 'C':
        return (char)asLong;
      case 'D':
        return Double.longBitsToDouble(asLong);
      case 'F':
        return Float.intBitsToFloat((int)asLong);
      case 'I':
        return (int)asLong;
      case 'J':
        return asLong;
      case 'S':
        return (short)asLong;
      case 'Z':
        return asLong != 0;
      default:
        throw new UnexpectedValueException(sigChar);
    }
  }

  @Nullable
  private Object guardObjectArg(Object object) {
    // Static methods always get a null receiver.
    return myStatic ? null : object;
  }
}
