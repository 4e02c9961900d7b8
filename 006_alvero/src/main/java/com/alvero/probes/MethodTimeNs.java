package com.alvero.probes;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * <b>{@link MethodTimeNs} Class</b>
 * <br> Time java method worked in ns value
 */
@Target(ElementType.PARAMETER)
public @interface MethodTimeNs {

}
