/*
 * Shared protocol limits: a default item count of 10 and buffer sizes of 4 KiB and 128 KiB.
 */
package com.alvero.protocol;

import lombok.experimental.UtilityClass;

@UtilityClass
public class ProtocolLimits {
    public static final int DEFAULT_ITEM_LIMIT = 10;
    public static final int SMALL_BUFFER_SIZE = 4 * 1024;
    public static final int LARGE_BUFFER_SIZE = 128 * 1024;
}
