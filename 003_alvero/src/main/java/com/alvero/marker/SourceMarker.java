/*
 * Marker annotation for types with SOURCE retention: it is visible only to source-level tools and
 * is not kept in class files.
 */
package com.alvero.marker;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.SOURCE)
public @interface SourceMarker {
}
