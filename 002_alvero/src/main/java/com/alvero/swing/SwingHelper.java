/*
 * Factory and utility methods for building Swing widgets. Text for labels, buttons, check boxes
 * and radio buttons marks its mnemonic with an underscore. stripMnemonic removes the first
 * underscore for display. getMnemonicKey returns the upper-cased character after that underscore,
 * and getMnemonicIndex returns its position; both give -1 when Platform.noMnemonics is set. The
 * remaining helpers cover focus queries, ancestor lookup, offset measurement for text beside an
 * icon, and spinner commits.
 */
package com.alvero.swing;

import com.alvero.Platform;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.LayoutManager;
import java.awt.image.BufferedImage;
import java.text.ParseException;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public final class SwingHelper {

	public static boolean hasFocusWithin(final Component component) {
		if (component == null) {
			throw new IllegalArgumentException("Parameter 1 must not be null");
		}
		Component c = KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
		// Uses the permanent focus owner, so a temporary focus change is ignored; the result is
		// also true when the component itself holds focus.
		return c != null && SwingUtilities.isDescendingFrom(c, component);
	}

	public static void requestFocus(final JComponent component) {
		if (component == null) {
			throw new IllegalArgumentException("Parameter 1 must not be null");
		}
		component.requestDefaultFocus();
	}

	public static JLabel createLabel(final String text, final Component labeled) {
		if (text == null) {
			throw new IllegalArgumentException("Parameter 1 must not be null");
		}
		// Only a label tied to a component has its underscore stripped; an unattached label shows
		// the text exactly as given, underscore included.
		String stripped = labeled != null ? stripMnemonic(text) : text;
		final JLabel label;
		// Text containing a newline gets a MultiLineLabel, which lays out and paints each line
		// separately.
		if (stripped.contains("\n")) {
			label = new MultiLineLabel(stripped);
		} else {
			label = new JLabel(stripped);
		}
		if (labeled != null) {
			// Example: "_Name" displays "Name", with mnemonic key 'N' and underline index 0.
			label.setDisplayedMnemonic(getMnemonicKey(text));
			label.setDisplayedMnemonicIndex(getMnemonicIndex(text));
			label.setLabelFor(labeled);
		}
		label.setOpaque(false);

		final JLabel result = label;
		if (result == null) {
			throw new IllegalStateException("Method must not return null");
		}
		return result;
	}

	public static JLabel createLabel(final String text) {
		if (text == null) {
			throw new IllegalArgumentException("Parameter 1 must not be null");
		}
		// No labeled component is passed, so no mnemonic is set and any underscore stays visible.
		final JLabel result = createLabel(text, null);
		if (result == null) {
			throw new IllegalStateException("Method must not return null");
		}
		return result;
	}

	public static JRadioButton createRadioButton(final String text) {
		if (text == null) {
			throw new IllegalArgumentException("Parameter 1 must not be null");
		}

		final JRadioButton toButton = new JRadioButton(stripMnemonic(text));
		toButton.setMnemonic(getMnemonicKey(text));
		toButton.setDisplayedMnemonicIndex(getMnemonicIndex(text));
		// Radio buttons and check boxes are removed from focus traversal and made transparent so
		// the parent's background shows through.
		toButton.setFocusable(false);
		toButton.setOpaque(false);
		return toButton;
	}

	public static JCheckBox createCheckBox(final String text) {
		if (text == null) {
			throw new IllegalArgumentException("Parameter 1 must not be null");
		}
		final String strippedText = stripMnemonic(text);
		final JCheckBox result = new JCheckBox(strippedText);
		result.setMnemonic(getMnemonicKey(text));
		result.setDisplayedMnemonicIndex(getMnemonicIndex(text));
		result.setFocusable(false);
		result.setOpaque(false);
		return result;
	}

	public static JButton createButton(final String text) {
		if (text == null) {
			throw new IllegalArgumentException("Parameter 1 must not be null");
		}

		final String stripped = stripMnemonic(text);

		final JButton button = new JButton(stripped);
		button.setMnemonic(getMnemonicKey(text));
		button.setDisplayedMnemonicIndex(getMnemonicIndex(text));

		final JButton result = button;
		if (result == null) {
			throw new IllegalStateException("Method must not return null");
		}
		return result;
	}

	public static String stripMnemonic(final String text) {
		if (text == null) {
			throw new IllegalArgumentException("Parameter 1 must not be null");
		}
		int ampIndex = findMnemonicIndex(text);
		if (ampIndex == -1) {
			return text;
		}
		// Only the first underscore is removed: "a_b_c" becomes "ab_c", while "abc_" comes back
		// unchanged because findMnemonicIndex rejects a trailing underscore.
		String stripped = text.substring(0, ampIndex) + text.substring(ampIndex + 1);
		return stripped;
	}

	public static int getMnemonicIndex(final String text) {
		if (text == null) {
			throw new IllegalArgumentException("Parameter 1 must not be null");
		}
		// The index is taken in the unstripped text, and it equals the mnemonic character's
		// position once the underscore before it is removed.
		return Platform.noMnemonics ? -1 : findMnemonicIndex(text);
	}

	public static int getMnemonicKey(final String text) {
		if (text == null) {
			throw new IllegalArgumentException("Parameter 1 must not be null");
		}
		if (Platform.noMnemonics) {
			return -1;
		}
		int index = findMnemonicIndex(text);
		if (index == -1 || index == text.length() - 1) {
			return -1;
		}
		char key = text.charAt(index + 1);
		// Upper-casing makes a letter match its key code, e.g. "_save" gives 'S', which is 83.
		return Character.toUpperCase(key);
	}

	private static int findMnemonicIndex(final String text) {
		if (text == null) {
			throw new IllegalArgumentException("Parameter 1 must not be null");
		}
		// Only the first underscore counts; a text of just "_" yields -1, since it is also the
		// last character.
		int ampIndex = text.indexOf("_");
		// Won't accept _ as the last character
		if (ampIndex == -1 || ampIndex == text.length() - 1) {
			return -1;
		}
		return ampIndex;
	}

	public static void setRenderer(final JComboBox comboBox, final ListCellRenderer renderer) {
		if (comboBox == null) {
			throw new IllegalArgumentException("Parameter 1 must not be null");
		}
		if (renderer == null) {
			throw new IllegalArgumentException("Parameter 2 must not be null");
		}
		comboBox.setRenderer(renderer);
	}

	public static JPanel createPanel(final LayoutManager layoutManager) {
		if (layoutManager == null) {
			throw new IllegalArgumentException("Parameter 1 must not be null");
		}
		final JPanel panel = new JPanel(layoutManager);
		// Made transparent so the containing component's background shows through.
		panel.setOpaque(false);
		final JPanel result = panel;
		if (result == null) {
			throw new IllegalStateException("Method must not return null");
		}
		return result;
	}

	public static BufferedImage createImage(final int width, final int height) {
		// The four-byte ABGR type keeps an alpha channel, so a freshly created image is fully
		// transparent.
		return new BufferedImage(width, height, BufferedImage.TYPE_4BYTE_ABGR);
	}

	/**
	 * Wraps a component in a panel with a GridBagLayout in which the component fills all available space.
	 */
	public static JPanel centerInPanel(final JComponent component) {
		if (component == null) {
			throw new IllegalArgumentException("Parameter 1 must not be null");
		}
		final JPanel holder = new JPanel(new GridBagLayout());
		// Unlike createPanel, the holder keeps its default opacity.
		holder.add(component, new AnchoredGridConstraints(0, 0, 1, 1, 1, 1, Anchor.CENTER, Fill.BOTH, new Insets(0, 0, 0, 0)));
		return holder;
	}

	public static Container getAncestorOfClass(final Class type, final Component w) {
		if (type == null) {
			throw new IllegalArgumentException("Parameter 1 must not be null");
		}
		return SwingUtilities.getAncestorOfClass(type, w);
	}

	public static Container getSelfOrAncestorOfClass(final Class type, final Component w) {
		if (type == null) {
			throw new IllegalArgumentException("Parameter 1 must not be null");
		}
		final Container result;
		// A null component yields null without calling SwingUtilities.
		if (w == null) {
			result = null;
		} else if (type.isInstance(w)) {
			result = (Container) w;
		} else {
			result = SwingUtilities.getAncestorOfClass(type, w);
		}
		return result;
	}

	public static int getLeftInset(final AbstractButton button) {
		if (button == null) {
			throw new IllegalArgumentException("Parameter 1 must not be null");
		}
		return button.getInsets().left;
	}

	public static int getRadioButtonTextOffset(final JRadioButton radioButton) {
		if (radioButton == null) {
			throw new IllegalArgumentException("Parameter 1 must not be null");
		}
		Insets ins = radioButton.getInsets();
		int gap = radioButton.getIconTextGap();
		Icon icon = radioButton.getIcon();
		if (icon == null) {
			// With no explicit icon, the look and feel's default radio icon is measured; if that
			// is also absent, the icon adds no width.
			icon = UIManager.getIcon("RadioButton.icon");
		}
		// Example: a left inset of 2, an icon width of 13 and a gap of 4 put the text at x 19.
		return ins.left + (icon != null ? icon.getIconWidth() : 0) + gap;
	}

	public static int getCheckBoxTextOffset(final JCheckBox checkBox) {
		if (checkBox == null) {
			throw new IllegalArgumentException("Parameter 1 must not be null");
		}
		Insets ins = checkBox.getInsets();
		int gap = checkBox.getIconTextGap();
		Icon icon = checkBox.getIcon();
		if (icon == null) {
			// Same fallback as the radio button case, using the look and feel's default check box
			// icon.
			icon = UIManager.getIcon("CheckBox.icon");
		}
		return ins.left + (icon != null ? icon.getIconWidth() : 0) + gap;
	}

	public static Object commitAndGetValue(final JSpinner spinner) {
		if (spinner == null) {
			throw new IllegalArgumentException("Parameter 1 must not be null");
		}
		try {
			// Pushes any text typed in the editor into the model first, so getValue reflects the
			// user's latest valid entry.
			spinner.commitEdit();
		} catch (ParseException ignore) {
			// an invalid edit leaves the previous value in place
		}
		return spinner.getValue();
	}
}
