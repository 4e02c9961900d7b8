/*
 * Builds a GridBagConstraints from typed Anchor and Fill values plus insets, with zero internal
 * padding on both axes.
 */
package com.alvero.swing;

import java.awt.GridBagConstraints;
import java.awt.Insets;

public class AnchoredGridConstraints extends GridBagConstraints {

	public AnchoredGridConstraints(final int gridx, final int gridy, final int gridwidth, final int gridheight, final double weightx, final double weighty,
			final Anchor anchor, final Fill fill, final Insets insets) {
		// The super call has to come first, so a null anchor or fill is swapped for CENTER or BOTH
		// only to get through it; the checks below then reject a null anchor, fill or insets.
		super(gridx, gridy, gridwidth, gridheight, weightx, weighty, anchor != null ? anchor.charCode : CENTER, fill != null ? fill.fillCode : BOTH,
				insets, 0, 0);
		if (anchor == null) {
			throw new IllegalArgumentException("Parameter 7 must not be null");
		}
		if (fill == null) {
			throw new IllegalArgumentException("Parameter 8 must not be null");
		}
		if (insets == null) {
			throw new IllegalArgumentException("Parameter 9 must not be null");
		}
	}
}
