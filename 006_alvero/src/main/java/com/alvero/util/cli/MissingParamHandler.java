/*
 * Callback contract that maps a missing parameter's name to the exception to throw.
 */
package com.alvero.util.cli;

import com.alvero.asserts.NotNull;

public interface MissingParamHandler {

  @NotNull
  RuntimeException handle(@NotNull String paramName /* without '=' */);

}
