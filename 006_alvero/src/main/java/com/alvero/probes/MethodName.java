package com.alvero.probes;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * <b>{@link MethodName} Class</b>
 * <br> Type of method string value
 */
@Target(ElementType.PARAMETER)
public @interface MethodName {
}
