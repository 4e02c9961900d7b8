package com.alvero.agentconfig2;

import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import com.alvero.checks.Assertions;
import com.alvero.checks.NotNull;
import com.alvero.help.Anchor;
import com.alvero.help.Fill;
import com.alvero.help.GridConstraints;

/**
 * Swing panel for one group of profile options: a title label, a combo box holding the given
 * values, and a help link. The title text and help topic both come from the first value, which
 * also starts out selected.
 */
class ModeSelector<T extends ProfileOption> extends JPanel {

    @NotNull
    private final JComboBox<T> comboBox;

    @NotNull
    private final String title;

    public ModeSelector(@NotNull T[] values) {
        super(new GridBagLayout());
        comboBox = new JComboBox<>();

        for (final T value : Assertions.requireNonEmpty(values)) {
            comboBox.addItem(value);
        }

        // values[0] becomes the initial selection and supplies the title and help topic for the
        // whole panel.
        final T defaultMode = values[0];
        comboBox.setSelectedItem(defaultMode);
        title = defaultMode.description();
        add(new JLabel(title + ": "), new GridConstraints(0, 0, 1, 1, 1.0D, 0.0D, Anchor.WEST, Fill.HORIZONTAL, new Insets(0, 0, 0, 0)));
        add(comboBox, new GridConstraints(1, 0, 1, 1, 1.0D, 0.0D, Anchor.WEST, Fill.HORIZONTAL, new Insets(0, 5, 0, 0)));
        add(new HelpLinkLabel("(?)", defaultMode.helpTopic()), new GridConstraints(2, 0, 1, 1, 1.0D, 0.0D, Anchor.WEST, Fill.HORIZONTAL, new Insets(0, 5, 0, 0)));
    }

    @NotNull
    T getSelected() {
        // Only T values are added in the constructor, so the selected item is one of them. With no
        // selection this throws with the group title, for example "CPU profiling is not selected".
        final T value = (T) comboBox.getSelectedItem();
        if (value == null) {
            throw new RuntimeException(title + " is not selected");
        }
        return value;
    }

    public void setSelected(@NotNull T value) {
        // For a non-editable JComboBox, a value not in the list leaves the current selection
        // unchanged.
        comboBox.setSelectedItem(value);
    }
}
