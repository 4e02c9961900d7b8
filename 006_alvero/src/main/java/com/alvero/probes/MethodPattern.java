package com.alvero.probes;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * <b>{@link MethodPattern} Class</b>
 * <br> Pattern applied to probe
 */
@Target(ElementType.TYPE)
public @interface MethodPattern {
  /**
   * Each string is one pattern that the probe applies to.
   */
  String[] value();
}
