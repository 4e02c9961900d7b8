/*
 * Pairs the four GridBagLayout fill modes with their GridBagConstraints codes, read by
 * AnchoredGridConstraints through fillCode.
 */
package com.alvero.swing;

import java.awt.GridBagConstraints;

public enum Fill {

	NONE(GridBagConstraints.NONE), HORIZONTAL(GridBagConstraints.HORIZONTAL), VERTICAL(GridBagConstraints.VERTICAL), BOTH(GridBagConstraints.BOTH);

	public static Fill[] copyValues() {
		return values().clone();
	}

	final int fillCode;

	Fill(int fillCode) {
		this.fillCode = fillCode;
	}
}
