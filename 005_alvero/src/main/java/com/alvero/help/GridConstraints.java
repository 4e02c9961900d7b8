/*
 * Builds GridBagConstraints from the Anchor and Fill enums instead of raw ints, unwrapping each
 * through getValue before calling the superclass constructor.
 */
package com.alvero.help;

import com.alvero.checks.NotNull;

import java.awt.GridBagConstraints;
import java.awt.Insets;

public class GridConstraints extends GridBagConstraints {

    public GridConstraints(
        int gridx,
        int gridy,
        int gridwidth,
        int gridheight,
        double weightx,
        double weighty,
        @NotNull Anchor anchor,
        @NotNull Fill fill,
        @NotNull Insets insets
    ) {
        // Internal padding ipadx and ipady is always zero. A null anchor or fill fails with
        // NullPointerException when getValue is called.
        super(
            gridx,
            gridy,
            gridwidth,
            gridheight,
            weightx,
            weighty,
            anchor.getValue(),
            fill.getValue(),
            insets,
            0,
            0
        );
    }

    public GridConstraints(
        int gridx,
        int gridy,
        int gridwidth,
        int gridheight,
        double weightx,
        double weighty,
        @NotNull Anchor anchor,
        @NotNull Fill fill
    ) {
        // Same as the full constructor but with a new all-zero Insets for each instance, so no
        // margin surrounds the component.
        super(gridx,
              gridy,
              gridwidth,
              gridheight,
              weightx,
              weighty,
              anchor.getValue(),
              fill.getValue(),
              new Insets(0, 0, 0, 0),
              0,
              0);
    }
}
