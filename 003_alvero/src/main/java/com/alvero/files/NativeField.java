/*
 * Completes BaseField by sending the field-id lookup and every get and set hook straight to
 * Natives, with arguments unchanged. getFieldValue is a one-shot read: it builds a new
 * NativeField, which repeats the superclass walk and id lookup, then calls get. Code that reads
 * the same field often can keep one instance and call get repeatedly instead.
 */
package com.alvero.files;

import com.alvero.Natives;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class NativeField<T> extends BaseField<T> {
    public NativeField(@NotNull Class<? extends T> clazz, @NotNull String fieldName) throws Exception {
        // super runs the field lookup and getFieldId before these checks, so a null argument is
        // first met by BaseField's own checks.
        super(clazz, fieldName);
        if (clazz == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (fieldName == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }
    }

    public static <T, ReturnType> ReturnType getFieldValue(@NotNull Class<? extends T> clazz, @NotNull String fieldName, @NotNull T object) {
        if (clazz == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (fieldName == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        if (object == null) {
            throw new IllegalArgumentException("Parameter 3 must not be null");
        }
        // Any Exception from construction or from get, such as NoSuchFieldException for an unknown
        // name, is rethrown wrapped in RuntimeException, so callers need not declare checked
        // exceptions.
        try {
            return new NativeField<T>(clazz, fieldName).get(object);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    protected long getFieldId(@NotNull Class<?> clazz, @NotNull String fieldName, @NotNull String fieldType, boolean isStatic) {
        if (clazz == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (fieldName == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        if (fieldType == null) {
            throw new IllegalArgumentException("Parameter 3 must not be null");
        }
        return Natives.getFieldId(clazz, fieldName, fieldType, isStatic);
    }

    @Override
    @Nullable
    protected Object getFieldObjectValueImpl(@Nullable Class<? extends T> clazz, @Nullable T object, long fieldId) {
        return Natives.getFieldObjectValue(clazz, object, fieldId);
    }

    @Override
    protected void setFieldObjectValueImpl(@Nullable Class<? extends T> clazz, @Nullable T object, long fieldId, @Nullable Object value) {
        Natives.setFieldObjectValue(clazz, object, fieldId, value);
    }

    @Override
    protected long getFieldPrimValueImpl(@Nullable Class<? extends T> clazz, @Nullable T object, long fieldId, int fieldType) {
        return Natives.getFieldPrimValue(clazz, object, fieldId, fieldType);
    }

    @Override
    protected void setFieldPrimValueImpl(@Nullable Class<? extends T> clazz, @Nullable T object, long fieldId, int fieldType, long value) {
        Natives.setFieldPrimValue(clazz, object, fieldId, fieldType, value);
    }
}
