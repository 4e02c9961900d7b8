/*
 * A source-only marker for fields; it is dropped at compile time and does not appear in class
 * files or at runtime.
 */
package com.alvero.asserts;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.SOURCE)
@Target({ElementType.FIELD})
public @interface NotNullRead {
}
