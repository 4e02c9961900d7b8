package com.alvero.probes;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * <b>{@link MethodSignature} Class</b>
 * <br> Signature of method string value
 */
@Target(ElementType.PARAMETER)
public @interface MethodSignature {
}
