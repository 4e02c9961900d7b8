/*
 * An IOException carrying only a message and no cause.
 */
package com.alvero.util;

import java.io.IOException;

public final class ReadFailedException extends IOException {
    public ReadFailedException(String message) {
        super(message);
    }
}
