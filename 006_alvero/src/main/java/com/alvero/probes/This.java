package com.alvero.probes;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a probe method parameter that receives the object on which the probed method is called.
 */
@Target(ElementType.PARAMETER)
public @interface This {
}
