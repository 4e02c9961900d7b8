/*
 * Reads and writes one field of T through abstract hooks that subclasses implement. The
 * constructor finds the field by reflection, records whether it is static and the first character
 * of its JNI type descriptor, and obtains an id from getFieldId. get and set then choose the
 * reference hook or the primitive hook by that character. Primitive values travel as a long: set
 * encodes them the same way as JniMethodBase.prepareArgs, and get decodes them with
 * JniMethodBase.boxPrimitiveValue. Static fields pass the class and a null object to the hooks;
 * instance fields pass a null class and the object.
 */
package com.alvero.util;

import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

@SuppressWarnings("EmptyMethod")
public abstract class JniFieldBase<T> {
  private final boolean myStatic;
  private final long myFieldId;
  /**
   * Non-null only for static fields; instance fields pass the object to the hooks instead.
   */
  @Nullable private final Class<? extends T> myClass;
  @SuppressWarnings("BoxingBoxedValue")
  private final int mySigChar;
  /**
   * Used only in the error message when set gets the wrong kind of wrapper.
   */
  @NotNull private final String myTypeName;

  /**
   * @param aClass the declaring class
   * @param fieldName the field name
   * @throws NoSuchFieldException if the field was not found
   */
  public JniFieldBase(@NotNull Class<? extends T> aClass, @NotNull String fieldName) throws Exception {
    final Field field = getDeclaredField(aClass, fieldName);
    myStatic = (field.getModifiers() & Modifier.STATIC) != 0;
    myClass = myStatic ? aClass : null;
    final Class<?> fieldType = field.getType();
    final String signature = JniMethodBase.getSignature(fieldType);
    mySigChar = signature.charAt(0);
    myTypeName = fieldType.getName();
    try {
      // Looks up the id on aClass with the full descriptor, even when the field is declared in a
      // superclass.
      myFieldId = getFieldId(aClass, fieldName, signature, myStatic);
    }
    catch (Exception e) {
      // Exceptions pass through unchanged; any other Throwable, such as an Error, is wrapped so
      // the constructor declares only Exception.
      throw e;
    }
    catch (Throwable e) {
      throw new Exception(e);
    }
  }

  @NotNull
  private static Field getDeclaredField(@NotNull Class<?> aClass, @NotNull String fieldName) throws Exception {
    // Stops at the first class that declares the name, so a subclass field hides a same-named one
    // above it; interfaces are not searched.
    for (@Nullable Class<?> c = aClass; c != null; c = c.getSuperclass()) {
      try {
        return c.getDeclaredField(fieldName);
      }
      catch (NoSuchFieldException ignored) {
      }
    }
    throw new NoSuchFieldException(fieldName);
  }

  @SuppressWarnings("unchecked")
  public <ReturnType> ReturnType get(@Nullable T object) throws Exception {
    guardParams(object);
    // Primitive fields come back as a long and are boxed by descriptor, so a 'Z' field read as 1
    // becomes Boolean.TRUE.
    if (mySigChar == 'L' || mySigChar == '[') {
      return (ReturnType)getFieldObjectValueImpl(myClass, guardObjectArg(object), myFieldId);
    }
    else {
      final long asLong = getFieldPrimValueImpl(myClass, guardObjectArg(object), myFieldId, mySigChar);
      return (ReturnType)JniMethodBase.boxPrimitiveValue(asLong, mySigChar);
    }
  }

  public long getPrimitive(@Nullable T object) throws Exception {
    guardParams(object);
    if (mySigChar == 'L' || mySigChar == '[') {
      throw new RuntimeException("Cannot get a value of non-primitive field");
    }
    else {
      return getFieldPrimValueImpl(myClass, guardObjectArg(object), myFieldId, mySigChar);
    }
  }

  public int getInt(@Nullable T object) throws Exception {
    // Keeps the low 32 bits of the raw long.
    return (int)getPrimitive(object);
  }

  public boolean getBoolean(T object) throws Exception {
    return getPrimitive(object) != 0;
  }

  public void set(@Nullable T object, @Nullable Object value) throws Exception {
    guardParams(object);
    // Reference values, null included, go to the hook unchecked.
    if (mySigChar == 'L' || mySigChar == '[') {
      setFieldObjectValueImpl(myClass, guardObjectArg(object), myFieldId, value);
    }
    else {
      guardBoxedValue(value);
      final long valueAsLong;
      // Encodes like JniMethodBase.prepareArgs: booleans as 1 or 0, floats and doubles as raw
      // bits, other numbers by longValue, chars by code unit; Short 7 into a long field becomes
      // 7L.
      if (value instanceof Boolean) {
        valueAsLong = Boolean.TRUE.equals(value) ? 1L : 0L;
      }
      else if (value instanceof Float) {
        valueAsLong = Float.floatToIntBits((Float) value);
      }
      else if (value instanceof Double) {
        valueAsLong = Double.doubleToLongBits((Double) value);
      }
      else if (value instanceof Number) {
        valueAsLong = ((Number) value).longValue();
      }
      else if (value instanceof Character) {
        valueAsLong = (Character) value;
      }
      else {
        throw new UnexpectedValueException(value);
      }
      setFieldPrimValueImpl(myClass, guardObjectArg(object), myFieldId, mySigChar, valueAsLong);
    }
  }

  private void guardParams(@Nullable Object object) {
    if (!myStatic && object == null) {
      throw new IllegalArgumentException("Object must not be null when accessing an instance field");
    }
  }

  @Nullable
  private T guardObjectArg(T object) {
    // Static fields always get a null object, even if the caller passed one.
    return myStatic ? null : object;
  }

  private void guardBoxedValue(@Nullable Object value) {
    if (value == null) {
      throw new IllegalArgumentException("Setting null to primitive field");
    }
    final boolean isOK;
    // Each type accepts only the listed wrappers: an int field takes Byte, Short or Integer but
    // not Character or Long, and a double field takes only Double.
    switch (mySigChar) {
      case 'B':
        isOK = value instanceof Byte;
        break;
      case 'C':
        isOK = value instanceof Character;
        break;
      case 'D':
        isOK = value instanceof Double;
        break;
      case 'F':
        isOK = value instanceof Float;
        break;
      case 'I':
        isOK = value instanceof Byte || value instanceof Short || value instanceof Integer;
        break;
      case 'J':
        isOK = value instanceof Byte || value instanceof Short || value instanceof Integer || value instanceof Long;
        break;
      case 'S':
        isOK = value instanceof Byte || value instanceof Short;
        break;
      case 'Z':
        isOK = value instanceof Boolean;
        break;
      default:
        throw new UnexpectedValueException(mySigChar);
    }
    if (!isOK) {
      throw new IllegalArgumentException("Cannot set " + value.getClass() + " value to " + myTypeName + " field");
    }
  }

  @Nullable
  protected abstract Object getFieldObjectValueImpl(
      @Nullable Class<? extends T> aClass, @Nullable T object, long fieldId
  ) throws Exception;

  protected abstract void setFieldObjectValueImpl(
      @Nullable Class<? extends T> aClass, @Nullable T object, long fieldId, @Nullable Object value
  ) throws Exception;


  protected abstract long getFieldPrimValueImpl(
      @Nullable Class<? extends T> aClass, @Nullable T object, long fieldId,
      int sigChar
  ) throws Exception;

  protected abstract void setFieldPrimValueImpl(
      @Nullable Class<? extends T> aClass, @Nullable T object, long fieldId,
      int sigChar, long valueAsLong
  ) throws Exception;

  protected abstract long getFieldId(
      @NotNull Class<?> aClass, @NotNull String fieldName, @NotNull String signature, boolean aStatic
  ) throws Throwable;
}
