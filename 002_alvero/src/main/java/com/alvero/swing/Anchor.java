/*
 * Pairs eight GridBagLayout anchor positions with their GridBagConstraints codes, which
 * AnchoredGridConstraints reads through the package-private charCode field.
 */
package com.alvero.swing;

import java.awt.GridBagConstraints;

public enum Anchor {

	CENTER(GridBagConstraints.CENTER), //
	NORTH(GridBagConstraints.NORTH), //
	SOUTH(GridBagConstraints.SOUTH), //
	EAST(GridBagConstraints.EAST), //
	WEST(GridBagConstraints.WEST), //
	NORTHWEST(GridBagConstraints.NORTHWEST), //
	SOUTHWEST(GridBagConstraints.SOUTHWEST), //
	BASELINE(GridBagConstraints.BASELINE); //

	/**
	 * Hands back a separate array, so callers can reorder or change it freely.
	 */
	public static Anchor[] copyValues() {
		return values().clone();
	}

	final int charCode;

	Anchor(int charCode) {
		this.charCode = charCode;
	}
}
