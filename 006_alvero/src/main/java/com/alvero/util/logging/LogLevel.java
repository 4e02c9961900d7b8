/*
 * Lists the three levels the logger uses and maps each one to the matching java.util.logging
 * Level.
 */
package com.alvero.util.logging;

import com.alvero.asserts.NotNull;

import java.util.logging.Level;

public enum LogLevel {

    ERROR(Level.SEVERE),
    MESSAGE(Level.INFO),
    WARNING(Level.WARNING);

    @NotNull
    private final Level myLevel;
    
    private LogLevel(@NotNull Level level) {
        myLevel = level;
    }
    
    @NotNull
    public Level getLevel() {
        return myLevel;
    }

}
