package com.alvero.probes;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a probe method parameter that receives the return value of the probed method.
 */
@Target(ElementType.PARAMETER)
public @interface ReturnValue {
}
