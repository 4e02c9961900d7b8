/*
 * Reads and writes one field of a class through an id resolved once at construction, leaving the
 * raw access to five abstract hooks. The constructor finds the field by walking the superclass
 * chain, records whether it is static, the first character of its type signature and its type
 * name, then asks getFieldId for the id. Every get, getPrimitive and set call first checks the
 * target object, then picks the object hook or the primitive hook from the stored signature
 * character. Primitive values travel as a long and are boxed or unboxed here.
 */
package com.alvero.files;

import com.alvero.util.UnexpectedValueException;
import java.lang.reflect.Field;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BaseField<T> {
    private final boolean isStatic;
    private final long fieldId;
    @Nullable
    private final Class<? extends T> fieldClass;
    /**
     * First character of the field's type signature; it decides between the object and primitive
     * paths and which boxed types set accepts.
     */
    private final int signatureChar;
    @NotNull
    private final String typeName;

    public BaseField(@NotNull Class<? extends T> clazz, @NotNull String fieldName) throws Exception {
        if (clazz == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (fieldName == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        // The field lookup and static check must come before getFieldId, whose signature argument
        // depends on the field type found here.
        Field field = getDeclaredField(clazz, fieldName);
        // 8 is Modifier.STATIC
        this.isStatic = (field.getModifiers() & 8) != 0;
        this.fieldClass = this.isStatic ? clazz : null;
        Class<?> fieldType = field.getType();
        String signature = ReflectiveInvoker.getSignature(fieldType);
        this.signatureChar = signature.charAt(0);
        this.typeName = fieldType.getName();
        // getFieldId is abstract and runs inside this constructor, before any subclass constructor
        // body, so implementations must not depend on subclass instance fields. A Throwable that
        // is not an Exception, such as an Error, is wrapped in an Exception to fit the
        // constructor's throws clause.
        try {
            this.fieldId = getFieldId(clazz, fieldName, signature, this.isStatic);
        } catch (Exception ex) {
            throw ex;
        } catch (Throwable th) {
            throw new Exception(th);
        }
    }

    @NotNull
    private static Field getDeclaredField(@NotNull Class<?> clazz, @NotNull String fieldName) throws NoSuchFieldException {
        if (clazz == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (fieldName == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        // Searches clazz first, then each superclass, so a field declared nearest to clazz wins
        // over a same-named one further up, and private inherited fields are found too. Interfaces
        // are not searched, and the loop ends when getSuperclass returns null.
        Class<?> current = clazz;
        while (true) {
            if (current != null) {
                try {
                    Field field = current.getDeclaredField(fieldName);
                    if (field == null) {
                        throw new IllegalStateException("Method must not return null");
                    }
                    return field;
                } catch (NoSuchFieldException e) {
                    current = current.getSuperclass();
                }
            } else {
                break;
            }
        }
        throw new NoSuchFieldException(fieldName);
    }

    /**
     * ReturnType is chosen by the caller and the cast is unchecked, so a wrong type shows up as a
     * ClassCastException only where the caller uses the value.
     */
    public <ReturnType> ReturnType get(@Nullable T object) {
        validateParameters(object);
        // 'L' and '[' mark object and array fields
        if (this.signatureChar != 76 && this.signatureChar != 91) {
            // A primitive field comes back as a raw long and is boxed according to the signature
            // character.
            long value = getFieldPrimValueImpl(this.fieldClass, guardObjectArg(object), this.fieldId, this.signatureChar);
            return (ReturnType) ReflectiveInvoker.boxPrimitiveValue(value, this.signatureChar);
        }
        return (ReturnType) getFieldObjectValueImpl(this.fieldClass, guardObjectArg(object), this.fieldId);
    }

    /**
     * Gives the raw long without boxing; object and array fields are refused.
     */
    public long getPrimitive(@Nullable T object) {
        validateParameters(object);
        if (this.signatureChar != 76 && this.signatureChar != 91) {
            return getFieldPrimValueImpl(this.fieldClass, guardObjectArg(object), this.fieldId, this.signatureChar);
        }
        throw new RuntimeException("Cannot get a value of non-primitive field");
    }

    /**
     * Narrows by a plain cast, so a long field holding 4294967297 (2^32 + 1) reads as 1.
     */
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
        validateParameters(object);
        if (this.signatureChar != 76 && this.signatureChar != 91) {
            long longValue;
            // The check runs first, so null is rejected and the instanceof chain below only
            // converts types already accepted for this field. For example, an Integer 5 set on a
            // 'J' field passes the check and becomes 5L through the Number branch. Float and
            // Double are tested before Number because they are Numbers too, and they must keep
            // their bit patterns rather than be truncated by longValue.
            validateBoxedValue(value);
            if (value instanceof Boolean) {
                longValue = Boolean.TRUE.equals(value) ? 1L : 0L;
            } else if (value instanceof Float) {
                longValue = Float.floatToIntBits(((Float) value).floatValue());
            } else if (value instanceof Double) {
                longValue = Double.doubleToLongBits(((Double) value).doubleValue());
            } else if (value instanceof Number) {
                longValue = ((Number) value).longValue();
            } else if (value instanceof Character) {
                longValue = ((Character) value).charValue();
            } else {
                throw new UnexpectedValueException(value);
            }
            setFieldPrimValueImpl(this.fieldClass, guardObjectArg(object), this.fieldId, this.signatureChar, longValue);
            return;
        }
        setFieldObjectValueImpl(this.fieldClass, guardObjectArg(object), this.fieldId, value);
    }

    /**
     * Null is allowed only for static fields, so an instance field accessed through null fails
     * here rather than inside a hook.
     */
    private void validateParameters(@Nullable Object object) {
        if (object != null || this.isStatic) {
            return;
        }
        throw new IllegalArgumentException("Object must not be null when accessing an instance field");
    }

    @Nullable
    private T guardObjectArg(T obj) {
        return this.isStatic ? null : obj;
    }

    private void validateBoxedValue(@Nullable Object obj) {
        boolean ok;
        if (obj == null) {
            throw new IllegalArgumentException("Setting null to primitive field");
        }
        // The case values are the signature characters 'B', 'C', 'D', 'F', 'I', 'J', 'S' and 'Z'.
        // Integral fields accept narrower boxes: 'I' takes Byte, Short or Integer and 'J' also
        // takes Long, while a Long on an 'I' field is refused. Any other character throws.
        switch (this.signatureChar) {
            case 66:
                ok = obj instanceof Byte;
                break;
            case 67:
                ok = obj instanceof Character;
                break;
            case 68:
                ok = obj instanceof Double;
                break;
            case 70:
                ok = obj instanceof Float;
                break;
            case 73:
                ok = (obj instanceof Byte) || (obj instanceof Short) || (obj instanceof Integer);
                break;
            case 74:
                ok = (obj instanceof Byte) || (obj instanceof Short) || (obj instanceof Integer) || (obj instanceof Long);
                break;
            case 83:
                ok = (obj instanceof Byte) || (obj instanceof Short);
                break;
            case 90:
                ok = obj instanceof Boolean;
                break;
            default:
                throw new UnexpectedValueException(this.signatureChar);
        }
        if (!ok) {
            throw new IllegalArgumentException("Cannot set " + obj.getClass() + " value to " + this.typeName + " field");
        }
    }

    /**
     * Subclass hooks: getFieldId receives the class, field name, full type signature and static
     * flag. The value hooks receive the id plus either the class or the object. The primitive
     * hooks also receive the signature character and the raw long.
     */
    protected abstract long getFieldId(@NotNull Class<?> cls, @NotNull String str, @NotNull String str2, boolean z);

    @Nullable
    protected abstract Object getFieldObjectValueImpl(@Nullable Class<? extends T> cls, @Nullable T t, long j);

    protected abstract void setFieldObjectValueImpl(@Nullable Class<? extends T> cls, @Nullable T t, long j, @Nullable Object obj);

    protected abstract long getFieldPrimValueImpl(@Nullable Class<? extends T> cls, @Nullable T t, long j, int i);

    protected abstract void setFieldPrimValueImpl(@Nullable Class<? extends T> cls, @Nullable T t, long j, int i, long j2);
}
