/*
 * Enum counterpart of the GridBagConstraints fill constants; getValue yields the int that
 * GridConstraints passes on to AWT.
 */
package com.alvero.help;

import java.awt.GridBagConstraints;

/**
 * Analog of {@link GridBagConstraints}
 */
public enum Fill {
    NONE(GridBagConstraints.NONE),
    HORIZONTAL(GridBagConstraints.HORIZONTAL),
    VERTICAL(GridBagConstraints.VERTICAL),
    BOTH(GridBagConstraints.BOTH);

    private final int value;

    Fill(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

}
