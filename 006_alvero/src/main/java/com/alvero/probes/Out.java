package com.alvero.probes;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/*
 Use this annotation on method parameters that effectively are outputs.
 This is equivalent to C++ non-const reference parameter.
 */
@Target(ElementType.PARAMETER)
public @interface Out {
}
