/*
 * Wraps each AWT GridBagConstraints anchor constant in an enum, so layout code passes a typed
 * position instead of a bare int. getValue returns the AWT constant, which GridConstraints hands
 * to its superclass.
 */
package com.alvero.help;

import java.awt.GridBagConstraints;

/**
 * Analog of {@link GridBagConstraints}
 */
public enum Anchor {
    CENTER(GridBagConstraints.CENTER),
    NORTH(GridBagConstraints.NORTH),
    SOUTH(GridBagConstraints.SOUTH),
    EAST(GridBagConstraints.EAST),
    WEST(GridBagConstraints.WEST),
    NORTHWEST(GridBagConstraints.NORTHWEST),
    SOUTHWEST(GridBagConstraints.SOUTHWEST),
    SOUTHEAST(GridBagConstraints.SOUTHEAST),
    BASELINE(GridBagConstraints.BASELINE),
    BASELINE_LEADING(GridBagConstraints.BASELINE_LEADING),
    BASELINE_TRAILING(GridBagConstraints.BASELINE_TRAILING);

    private final int value;

    Anchor(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
