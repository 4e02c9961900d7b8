package com.alvero.probes;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Lists the classes whose instances make the annotated probe apply to an already loaded class.
 */
@Target(ElementType.TYPE)
public @interface RetransformIfInstanceOf {
  /**
   * Class names.
   */
  String[] value();
}
