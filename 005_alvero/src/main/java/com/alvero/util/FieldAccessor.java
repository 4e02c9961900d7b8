/*
 * Reads and writes one named field through an offset and raw accessors that subclasses supply,
 * with checks and boxing done here. The constructor finds the field, walking up superclasses, and
 * records whether it is static. It also keeps the first character of its type descriptor as
 * typeCode, which routes every get and set. 'L' and '[' go to the reference accessors, every other
 * code to the primitive ones, which exchange values as a long. Static fields are reached through
 * the constructor's class with a null receiver; instance fields need a non-null receiver.
 */
package com.alvero.util;

import com.alvero.checks.NotNull;
import com.alvero.checks.Nullable;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public abstract class FieldAccessor<T> {
    private final boolean isStatic;
    /**
     * Holds the class passed to the constructor, not necessarily the one declaring the field, and
     * is null for instance fields.
     */
    @Nullable private final Class<? extends T> staticOwner;
    private final long offset;
    @NotNull private final String typeName;
    private final int typeCode;

    public FieldAccessor(@NotNull Class<? extends T> c, @NotNull String fieldName) throws Exception {
        Field field = findField(c, fieldName);
        isStatic = (field.getModifiers() & Modifier.STATIC) != 0;
        staticOwner = isStatic ? c : null;

        Class<?> fieldType = field.getType();
        String typeDescriptor = JniMethodBase.getSignature(fieldType);
        // The checks below expect 'L' or '[' for references and one of B, S, I, J, F, D, C, Z for
        // primitives; the char is widened to int.
        typeCode = typeDescriptor.charAt(0);
        typeName = fieldType.getName();

        // Exceptions from computeOffset pass through unchanged; any other Throwable, such as an
        // Error, is wrapped so the constructor declares only Exception.
        try {
            offset = computeOffset(c, fieldName, typeDescriptor, isStatic);
        } catch (Exception e) {
            throw e;
        } catch (Throwable e) {
            throw new Exception(e);
        }
    }

    @NotNull
    private static Field findField(@NotNull Class<?> c, @NotNull String fieldName)
            throws NoSuchFieldException {
        Class<?> current = c;
        // Returns the nearest declaration, so a subclass field shadows a same-named superclass
        // field; interfaces are not searched.
        while (current != null) {
            try {
                return current.getDeclaredField(fieldName);
            } catch (NoSuchFieldException e) {
                current = current.getSuperclass();
            }
        }
        throw new NoSuchFieldException(fieldName);
    }

    @SuppressWarnings("unchecked")
    public <ReturnType> ReturnType get(@Nullable T object) {
        checkReceiver(object);
        if (typeCode == 'L' || typeCode == '[') {
            return (ReturnType) readReference(staticOwner, receiverOrNull(object), offset);
        } else {
            long value = readPrimitive(staticOwner, receiverOrNull(object), offset, typeCode);
            return (ReturnType) JniMethodBase.boxPrimitiveValue(value, typeCode);
        }
    }

    public long getPrimitive(@Nullable T object) {
        checkReceiver(object);
        if (typeCode == 'L' || typeCode == '[') {
            throw new RuntimeException("Cannot get a value of non-primitive field");
        } else {
            return readPrimitive(staticOwner, receiverOrNull(object), offset, typeCode);
        }
    }

    public int getInt(@Nullable T object) {
        return (int) getPrimitive(object);
    }

    /**
     * Any nonzero raw value counts as true.
     */
    public boolean getBoolean(T object) {
        return getPrimitive(object) != 0;
    }

    public void set(@Nullable T object, @Nullable Object value) {
        checkReceiver(object);
        if (typeCode == 'L' || typeCode == '[') {
            writeReference(staticOwner, receiverOrNull(object), offset, value);
        } else {
            // Runs before any write, so a rejected value leaves the field untouched.
            checkValueType(value);
            long longValue;
            // Float and Double must be tested before the general Number case; otherwise 1.5f would
            // become 1 via longValue instead of its bit pattern 0x3FC00000.
            if (value instanceof Boolean) {
                longValue = Boolean.TRUE.equals(value) ? 1 : 0;
            } else if (value instanceof Float) {
                longValue = Float.floatToIntBits((float) value);
            } else if (value instanceof Double) {
                // Doubles travel as their 64-bit pattern, floats as a 32-bit pattern in the low
                // bits of the long.
                longValue = Double.doubleToLongBits((double) value);
            } else if (value instanceof Number) {
                longValue = ((Number) value).longValue();
            } else if (value instanceof Character) {
                longValue = (char) value;
            } else {
                throw new UnexpectedValueException(value);
            }
            writePrimitive(staticOwner, receiverOrNull(object), offset, typeCode, longValue);
        }
    }

    private void checkReceiver(@Nullable Object object) {
        if (!isStatic && object == null) {
            throw new IllegalArgumentException(
                    "Object must not be null when accessing an instance field");
        }
    }

    @Nullable
    private T receiverOrNull(T object) {
        // Static fields get a null receiver even when the caller passed an object.
        return isStatic ? null : object;
    }

    private void checkValueType(@Nullable Object value) {
        if (value == null) {
            throw new IllegalArgumentException("Setting null to primitive field");
        }
        boolean ok;
        // Integral fields accept boxed types that widen without loss: a short takes Byte or Short,
        // a long takes Byte through Long. Float, double, char and boolean fields take only their
        // own wrapper, so an Integer for a float field is rejected.
        switch (typeCode) {
            case 'B':
                ok = value instanceof Byte;
                break;
            case 'S':
                ok = value instanceof Byte || value instanceof Short;
                break;
            case 'I':
                ok = value instanceof Byte || value instanceof Short || value instanceof Integer;
                break;
            case 'J':
                ok =
                        value instanceof Byte
                                || value instanceof Short
                                || value instanceof Integer
                                || value instanceof Long;
                break;
            case 'F':
                ok = value instanceof Float;
                break;
            case 'D':
                ok = value instanceof Double;
                break;
            case 'C':
                ok = value instanceof Character;
                break;
            case 'Z':
                ok = value instanceof Boolean;
                break;
            default:
                // Reached only for a typeCode outside the eight primitive letters, such as 'V'.
                throw new UnexpectedValueException(typeCode);
        }
        if (!ok) {
            throw new IllegalArgumentException(
                    "Cannot set " + value.getClass() + " value to " + typeName + " field");
        }
    }

    /**
     * Runs inside the constructor of this class, so implementations cannot rely on their own
     * subclass fields being initialized yet.
     */
    protected abstract long computeOffset(
            @NotNull Class<?> c, @NotNull String fieldName, @NotNull String signature, boolean isStatic);

    @Nullable
    protected abstract Object readReference(
            @Nullable Class<? extends T> staticOwner, @Nullable T object, long offset);

    protected abstract void writeReference(
            @Nullable Class<? extends T> staticOwner,
            @Nullable T object,
            long offset,
            @Nullable Object value);

    /**
     * type is the typeCode letter; get passes the result with that same code to
     * JniMethodBase.boxPrimitiveValue.
     */
    protected abstract long readPrimitive(
            @Nullable Class<? extends T> staticOwner, @Nullable T object, long offset, int type);

    protected abstract void writePrimitive(
            @Nullable Class<? extends T> staticOwner,
            @Nullable T object,
            long offset,
            int type,
            long value);
}
