/*
 * Marker annotation with no members that applies to types and is kept at runtime so reflection can
 * detect it.
 */
package com.alvero.files;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface RuntimeTypeMarker {}
