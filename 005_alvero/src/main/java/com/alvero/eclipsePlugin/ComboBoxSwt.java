/*
 * Builds a labelled read-only drop-down for the values of one profile-option enum, laid out in a
 * three-column row of label, combo and help link. The first value alone supplies the label text
 * and the help topic, so the row is titled after that value. A map from combo index to enum value
 * lets getSelected turn the widget's selection back into a value and lets select move the widget
 * to a given value. Selection changes reach the caller only through the listener passed to the
 * constructor.
 */
package com.alvero.eclipsePlugin;

import com.alvero.checks.Assertions;
import com.alvero.checks.NotNull;
import com.alvero.agentconfig2.ProfileOption;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;

@SuppressWarnings("Convert2Lambda")
public class ComboBoxSwt<T extends Enum<T> & ProfileOption> {
    @NotNull
    private final String title;
    @NotNull
    private final Combo combo;
    @NotNull
    private final HashMap<Integer, T> indexToValue;

    public ComboBoxSwt(@NotNull T[] choice, @NotNull Composite shell, @NotNull SelectionListener selectionListener) {
        indexToValue = new HashMap<Integer, T>();

        Composite root = new Composite(shell, SWT.NONE);
        root.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        GridLayout grid = new GridLayout();
        grid.numColumns = 3;
        root.setLayout(grid);

        // Only the first element is read here; it decides the label and the help link for the
        // whole combo.
        T profiler = Assertions.requireNonEmpty(choice)[0];

        this.title = profiler.description();
        Label selectorLabel = new Label(root, SWT.NONE);
        selectorLabel.setText(title + ": ");

        combo = new Combo(root, SWT.DROP_DOWN | SWT.READ_ONLY);
        for (T profilerChoice : choice) {
            // The item count taken before add is the index the new item receives, so choices A, B,
            // C are stored as 0→A, 1→B, 2→C.
            indexToValue.put(combo.getItemCount(), profilerChoice);
            combo.add(profilerChoice.toString());
        }

        combo.addSelectionListener(selectionListener);

        Link selectorHelp = new Link(root, SWT.NONE);
        selectorHelp.setText("<a>(?)</a>");
        // Clicking the link opens the help topic URL of the first choice through Program.launch.
        selectorHelp.addListener(SWT.Selection,
                (Listener & Serializable) o -> Program.launch("https://www.vendor.example" + profiler.helpTopic().toUrl()));
    }

    @NotNull
    T getSelected() {
        // SWT returns -1 when nothing is selected; no entry has key -1, so the lookup gives null
        // and the exception below is thrown.
        final T value = indexToValue.get(combo.getSelectionIndex());
        if (value == null) {
            throw new RuntimeException(title + " is not selected");
        }
        return value;
    }

    public void select(@NotNull T option) {
        // Scans every entry; if the option is not among the constructor's choices, the combo's
        // selection is left unchanged.
        for (Map.Entry<Integer, T> entry : indexToValue.entrySet()) {
            if (option.equals(entry.getValue())) {
                combo.select(entry.getKey());
            }
        }
    }
}
