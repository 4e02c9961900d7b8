/*
 * Static helpers for text and dotted-line painting in Swing components. When Platform.plainText is
 * set, text goes through plain Graphics calls; otherwise it goes through SwingUtilities2, which
 * applies the component's text antialiasing hints and can underline a mnemonic character.
 */
package com.alvero.swing;

import com.alvero.Platform;

import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.UIManager;

import sun.swing.SwingUtilities2;

public final class GraphicsUtils {

	public static void drawText(final JComponent component, final Graphics graphics, final String text, final int accChar,
			final int textX, final int textY) {
		if (component == null) {
			throw new IllegalArgumentException("Parameter 1 must not be null");
		}
		if (graphics == null) {
			throw new IllegalArgumentException("Parameter 2 must not be null");
		}
		if (Platform.plainText) {
			graphics.drawString(text, textX, textY);
		} else {
			// accChar is the index of the character to underline; MultiLineLabel passes -1 for
			// lines that must show no underline.
			SwingUtilities2.drawStringUnderlineCharAt(component, graphics, text, accChar, textX, textY);
		}
	}

	public static void drawChars(final JComponent component, final Graphics graphics, final char[] chars, final int offset,
			final int length, final int x, final int y) {
		if (component == null) {
			throw new IllegalArgumentException("Parameter 1 must not be null");
		}
		if (graphics == null) {
			throw new IllegalArgumentException("Parameter 2 must not be null");
		}
		if (Platform.plainText) {
			graphics.drawChars(chars, offset, length, x, y);
		} else {
			SwingUtilities2.drawChars(component, graphics, chars, offset, length, x, y);
		}
	}

	public static void resetTextAntialiasing(final JComponent component) {
		if (component == null) {
			throw new IllegalArgumentException("Parameter 1 must not be null");
		}
		// With plain text rendering, the component's antialiasing client property is left as it
		// is.
		if (Platform.plainText) {
			return;
		}
		// Take the text antialiasing setting from the look and feel defaults
		final Object key = SwingUtilities2.AA_TEXT_PROPERTY_KEY;
		component.putClientProperty(key, UIManager.getDefaults().get(key));
	}

	/**
	 * Draws dotted line from startX to endX. 
	 */
	public static void drawDottedHLine(final Graphics g, final int startX, final int y, final int endX) {
		int x = startX;
		// An odd start moves one pixel right so dots stay on even x, e.g. startX 3 and endX 8 draw
		// dots at 4, 6 and 8.
		if (x % 2 != 0) {
			x++; // start dotted line on even pixels
		}
		// A startX greater than endX draws nothing.
		for (; x <= endX; x += 2) {
			g.drawLine(x, y, x, y);
		}
	}

	/**
	 * Draws dotted line from startY to endY.
	 */
	public static void drawDottedVLine(final Graphics g, final int x, final int startY, final int endY) {
		if (g == null) {
			throw new IllegalArgumentException("Parameter 1 must not be null");
		}
		// Equal endpoints draw nothing, not even a single dot.
		if (startY == endY) {
			return;
		}
		// The endpoints may come in either order, e.g. startY 7 and endY 2 draw dots at 2, 4 and
		// 6.
		int start = Math.min(startY, endY);
		int end = Math.max(startY, endY);
		if (start % 2 != 0) {
			start++; // start dotted line on even pixels
		}
		for (int y = start; y <= end; y += 2) {
			g.drawLine(x, y, x, y);
		}
	}

	public static FontMetrics fontMetricsOf(final Graphics graphics, final JComponent anyComponent) {
		// SwingUtilities2 takes the component first and the graphics second, the reverse of this
		// method's parameters.
		return SwingUtilities2.getFontMetrics(anyComponent, graphics);
	}
}
