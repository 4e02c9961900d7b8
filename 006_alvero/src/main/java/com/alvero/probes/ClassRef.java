package com.alvero.probes;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Instead of storing class java.lang.Class object store only class name.
 */
@Target(ElementType.PARAMETER)
public @interface ClassRef {
}
