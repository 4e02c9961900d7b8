/*
 * Parameter annotation that carries one required int value.
 */
package com.alvero.probes;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.PARAMETER)
public @interface Param {
  int value();
}
