/*
 * Marker annotation for fields only; with SOURCE retention the compiler discards it, so it is not
 * visible at runtime.
 */
package com.alvero.files;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.SOURCE)
public @interface FieldAnnotation {
}
