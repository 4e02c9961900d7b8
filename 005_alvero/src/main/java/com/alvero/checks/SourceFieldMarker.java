package com.alvero.checks;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation is meant for FIELDs of SOURCE retention
 */
@Retention(RetentionPolicy.SOURCE)
@Target({ElementType.FIELD})
public @interface SourceFieldMarker {
}
