/*
 * Field-only marker annotation with SOURCE retention, so the compiler drops it and reflection
 * never sees it.
 */
package com.alvero;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.SOURCE)
@SuppressWarnings("JavadocReference")
public @interface FieldMarker {
}
