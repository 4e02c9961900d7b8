package com.alvero.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.plaf.LabelUI;
import javax.swing.plaf.basic.BasicLabelUI;

/**
 * A JLabel that draws text containing newlines as several lines; it always installs its own UI,
 * ignoring any UI passed in.
 */
public final class MultiLineLabel extends JLabel {

	public MultiLineLabel(String text) {
		super(text);
	}

	@Override
	public void setUI(LabelUI ui) {
		// The UI keeps line cache state for this label, so each installation gets a new instance.
		super.setUI(new MultiLineLabelUI());
	}

	private final static class MultiLineLabelUI extends BasicLabelUI {

		private String lastText;

		private String[] lines;

		/**
		 * These mirror the SwingConstants values LEADING, TRAILING, LEFT, RIGHT, TOP and CENTER;
		 * anything else in a vertical position is treated as bottom.
		 */
		static final int LEADING_POS = 10;
		static final int TRAILING_POS = 11;

		static final int LEFT_POS = 2;
		static final int RIGHT_POS = 4;
		static final int TOP_POS = 1;

		static final int CENTER_POS = 0;

		@Override
		protected String layoutCL(JLabel label, FontMetrics fontMetrics, String text, Icon icon, Rectangle viewR, Rectangle iconR, Rectangle textR) {

			String result =
					layoutText(label, fontMetrics,
							splitLines(text), icon, label.getVerticalAlignment(), label.getHorizontalAlignment(), label.getVerticalTextPosition(),
							label.getHorizontalTextPosition(), viewR, iconR, textR, label.getIconTextGap());

			// An empty result means no clipping happened, so the full text is kept.
			if ("".equals(result)) {
				return text;
			} else {
				return result;
			}
		}

		/*
		 * Resolves LEADING and TRAILING alignment and text position to LEFT or RIGHT according to the component's orientation.
		 */
		public static String layoutText(JComponent c, FontMetrics fm, String[] lines, Icon icon, int verticalAlignment, int horizontalAlignment,
				int verticalTextPosition, int horizontalTextPosition, Rectangle viewR, Rectangle iconR, Rectangle textR, int textIconGap) {
			boolean leftToRight = true;
			int hAlign = horizontalAlignment;
			int hTextPos = horizontalTextPosition;
			if (c != null && !c.getComponentOrientation().isLeftToRight()) {
				leftToRight = false;
			}
			switch (horizontalAlignment) {
				case LEADING_POS:
					hAlign = leftToRight ? LEFT_POS : RIGHT_POS;
					break;
				case TRAILING_POS:
					hAlign = leftToRight ? RIGHT_POS : LEFT_POS;
					break;
				default:
					break;
			}
			switch (horizontalTextPosition) {
				case LEADING_POS:
					hTextPos = leftToRight ? LEFT_POS : RIGHT_POS;
					break;
				case TRAILING_POS:
					hTextPos = leftToRight ? RIGHT_POS : LEFT_POS;
					break;
				default:
					break;
			}
			return layoutText(fm, lines, icon, verticalAlignment, hAlign, verticalTextPosition, hTextPos, viewR, iconR, textR, textIconGap);
		}

		/**
		 * Measures text as a block of lines; iconR.x/y and textR positions come out translated
		 * into viewR. The returned string is the clipped text, or "" when nothing was clipped.
		 */
		public static String layoutText(FontMetrics fm, String[] lines, Icon icon, int verticalAlignment, int horizontalAlignment,
				int verticalTextPosition, int horizontalTextPosition, Rectangle viewR, Rectangle iconR, Rectangle textR, int textIconGap) {

			/*
			 * Initialize the icon bounds rectangle iconR.
			 */
			if (icon != null) {
				iconR.width = icon.getIconWidth();
				iconR.height = icon.getIconHeight();
			} else {
				iconR.width = iconR.height = 0;
			}

			/*
			 * Initialize the text bounds rectangle textR. If no lines or a single null or empty line were given we return "" and use 0,0 as the
			 * size of textR.
			 */
			boolean textIsEmpty = (lines == null || lines.length == 0) || (lines.length == 1 && (lines[0] == null || "".equals(lines[0])));
			String clipString[] = { "" };

			if (textIsEmpty) {
				textR.width = textR.height = 0;
			} else {
				Dimension dim = measureLines(fm, lines);
				textR.width = dim.width;
				textR.height = dim.height;
			}

			/*
			 * Unless both text and icon are non-null, we effectively ignore the value of textIconGap.
			 */
			int gap;

			if (textIsEmpty || (icon == null)) {
				gap = 0;
			} else {
				gap = textIconGap;
			}

			/*
			 * If the label text string is too wide to fit within the available space "..." and as many characters as will fit will be displayed instead.
			 * This information will be communicated back to the caller via the return value.
			 */
			int availTextWidth;

			if (textIsEmpty) {
				availTextWidth = 0;
			} else if (horizontalTextPosition == CENTER_POS) {
				availTextWidth = viewR.width;
			} else {
				availTextWidth = viewR.width - (iconR.width + gap);
			}

			// Only single-line text is truncated with "..."; multiple lines overflow as they are.
			if (textR.width > availTextWidth && lines.length == 1) {
				String clipString1 = "...";
				int totalWidth = SwingUtilities.computeStringWidth(fm, clipString1);
				int nChars;

				// Stops at the first character that overflows, so that character is still
				// included; the result can be one character wider than the available space.
				for (nChars = 0; nChars < lines[0].length(); nChars++) {
					totalWidth += fm.charWidth(lines[0].charAt(nChars));

					if (totalWidth > availTextWidth) {
						break;
					}
				}

				clipString[0] = lines[0].substring(0, nChars) + clipString1;

				textR.width = SwingUtilities.computeStringWidth(fm, clipString[0]);
			}

			/*
			 * Compute textR.y. Note the coordinates are relative to the unchanged iconR.x/Y.
			 */

			if (verticalTextPosition == TOP_POS) {
				if (horizontalTextPosition != CENTER_POS) {
					textR.y = 0;
				} else {
					textR.y = -(textR.height + gap);
				}
			} else if (verticalTextPosition == CENTER_POS) {
				textR.y = (iconR.height / 2) - (textR.height / 2);
			} else {
				// verticalTextPosition == BOTTOM_POS
				if (horizontalTextPosition != CENTER_POS) {
					textR.y = iconR.height - textR.height;
				} else {
					textR.y = iconR.height + gap;
				}
			}

			/*
			 * Compute textR.x. Note the coordinates are relative to the unchanged iconR.x/y.
			 */
			if (horizontalTextPosition == LEFT_POS) {
				textR.x = -(textR.width + gap);
			} else if (horizontalTextPosition == CENTER_POS) {
				textR.x = (iconR.width / 2) - (textR.width / 2);
			} else {
				// horizontalTextPosition == RIGHT_POS
				textR.x = iconR.width + gap;
			}

			/*
			 * labelR is the rectangle that contains iconR and textR. Move it to its proper position given the labelAlignment (i.e. verticalAlignment and
			 * horizontalAlignment).
			 */
			int labelR_x = Math.min(iconR.x, textR.x);
			int labelR_width2 = Math.max(iconR.x + iconR.width, textR.x + textR.width) - labelR_x;
			int labelR_y = Math.min(iconR.y, textR.y);
			int labelR_height = Math.max(iconR.y + iconR.height, textR.y + textR.height) - labelR_y;

			int dx, dy;

			// Treats the union of the icon and text as one block and aligns it inside viewR.
			if (verticalAlignment == TOP_POS) {
				dy = viewR.y - labelR_y;
			} else if (verticalAlignment == CENTER_POS) {
				dy = viewR.y + (viewR.height / 2) - (labelR_y + (labelR_height / 2));
			} else {
				// verticalAlignment == BOTTOM
				dy = (viewR.y + viewR.height) - (labelR_y + labelR_height);
			}

			if (horizontalAlignment == LEFT_POS) {
				dx = viewR.x - labelR_x;
			} else if (horizontalAlignment == RIGHT_POS) {
				dx = (viewR.x + viewR.width) - (labelR_x + labelR_width2);
			} else {
				// horizontalAlignment == CENTER
				dx = viewR.x + (viewR.width / 2) - (labelR_x + (labelR_width2 / 2));
			}

			/*
			 * Translate textR and iconR by dx,dy.
			 */
			textR.x += dx;
			textR.y += dy;

			iconR.x += dx;
			iconR.y += dy;

			return clipString[0];
		}

		@Override
		protected void paintEnabledText(JLabel l, Graphics g, String s, int textX, int textY) {
			g.setColor(l.getForeground());
			paintText(l, g, s, l.getDisplayedMnemonicIndex(), textX, textY);
		}

		@Override
		protected void paintDisabledText(JLabel l, Graphics g, String s, int textX, int textY) {
			int accChar = l.getDisplayedMnemonicIndex();
			Color background = l.getBackground();
			g.setColor(background.brighter());
			paintText(l, g, s, accChar, textX + 1, textY + 1);
			g.setColor(background.darker());
			paintText(l, g, s, accChar, textX, textY);
		}

		protected void paintText(JComponent c, Graphics g, String s, int accChar, int textX, int textY) {

			// Each extra line is drawn one font height lower, at the same x.
			if (s.indexOf('\n') == -1) {
				GraphicsUtils.drawText(c, g, s, accChar, textX, textY);
			} else {
				String[] lines = splitLines(s);
				int lineHeight = g.getFontMetrics().getHeight();
				GraphicsUtils.drawText(c, g, lines[0], accChar, textX, textY);
				for (int i = 1; i < lines.length; i++) {
					// Do not display mnemonic character on second and later lines
					GraphicsUtils.drawText(c, g, lines[i], -1, textX, textY + lineHeight * i);
				}
			}
		}

		/**
		 * Width is the widest line and height is the line count times the font height; e.g. 3
		 * lines at height 15 give 45.
		 */
		public static Dimension measureLines(FontMetrics fm, String[] lines) {
			// Use the widest line
			int maxWidth = 0;
			for (String line : lines) {
				maxWidth = Math.max(maxWidth, SwingUtilities.computeStringWidth(fm, line));
			}
			return new Dimension(maxWidth, fm.getHeight() * lines.length);
		}

		/**
		 * Caches the last result per UI instance, since layout and painting call this repeatedly
		 * with the same text.
		 */
		public String[] splitLines(String text) {
			if (text == null) {
				return new String[0];
			}
			if (text.equals(lastText)) {
				return lines;
			}
			// The cache key stores the text with tabs expanded, but the lines are split from the
			// raw text, so text containing tabs never matches the cache.
			lastText = expandTabs(text, 2);
			ArrayList<String> linesList = new ArrayList<String>();
			// StringTokenizer drops empty tokens, so "\n\n" becomes "\n \n" to keep a blank line;
			// three or more newlines in a row still lose lines.
			StringTokenizer tok = new StringTokenizer(text.replaceAll("\n\n", "\n \n"), "\n\r");
			while (tok.hasMoreTokens()) {
				linesList.add(tok.nextToken());
			}
			lines = linesList.toArray(new String[linesList.size()]);
			return lines;
		}

		public static String expandTabs(String text, int spaces) {
			StringBuilder buf = new StringBuilder(text.length());
			for (int i = 0; i < text.length(); i++) {
				char c = text.charAt(i);
				if (c == '\t') {
					for (int j = 0; j < spaces; j++) {
						buf.append(' ');
					}
				} else {
					buf.append(c);
				}
			}
			return buf.toString();
		}
	}

}
