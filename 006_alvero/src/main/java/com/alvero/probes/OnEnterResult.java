/*
 * Marker annotation that may be placed only on parameters.
 */
package com.alvero.probes;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.PARAMETER)
public @interface OnEnterResult {
}
