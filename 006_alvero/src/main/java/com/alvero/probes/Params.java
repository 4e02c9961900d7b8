package com.alvero.probes;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/*
 This annotation is to be placed on "params" arguments in probes like:
   void someMethod(@Params Object ... args)
 */
@Target(ElementType.PARAMETER)
public @interface Params {
}
