package com.alvero.probes;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * <b>{@link MethodTimeMs} Class</b>
 * <br> Time java method worked in ms value
 */
@Target(ElementType.PARAMETER)
public @interface MethodTimeMs {

}
