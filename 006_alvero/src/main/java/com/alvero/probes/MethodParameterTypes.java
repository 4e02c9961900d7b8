package com.alvero.probes;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * <b>{@link MethodParameterTypes} Class</b>
 * <br> Types of method parameters string value
 */
@Target(ElementType.PARAMETER)
public @interface MethodParameterTypes {
}
