/*
 * Lets callers choose which unchecked exception to build from a message.
 */
package com.alvero.i.args;

import com.alvero.checks.NotNull;

public interface ExceptionFactory {
	@NotNull
	RuntimeException createException(@NotNull String message);
}
