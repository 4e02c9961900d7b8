/*
 * Marks types; with CLASS retention it is kept in class files but unavailable through runtime
 * reflection.
 */
package com.alvero.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value = {ElementType.TYPE})
@Retention(value = RetentionPolicy.CLASS)
public @interface TsClass {
}
