/*
 * Marker annotation without members, recorded in class files, absent at runtime.
 */
package com.alvero.nullness;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface NotNull {
}
