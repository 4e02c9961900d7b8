package com.alvero.probes;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
public @interface InstanceOf {
    /**
     * Full class name with {'.'} delimiter.
     */
    String value();
}
