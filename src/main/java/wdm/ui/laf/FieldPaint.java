/*
 * Gives the text-field UIs one shared look: install sets padding, font and colors on a field, and
 * the three paint methods draw, in the order a UI calls them, a rounded panel with an outline or
 * focus ring, an optional icon named by the "wdm.leadingIcon" client property, and a faint prompt
 * from "wdm.placeholder" while the document is empty. Each paint method works on its own copy of
 * the Graphics and disposes it, so hints and colors never leak back to the caller.
 */
package wdm.ui.laf;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;

import javax.swing.JSpinner;
import javax.swing.plaf.BorderUIResource;
import javax.swing.plaf.UIResource;
import javax.swing.text.JTextComponent;

import wdm.ui.style.Fonts;
import wdm.ui.style.Palette;
import wdm.ui.widgets.Icons;
import wdm.ui.widgets.PaintUtil;

/** Shared rounded background, leading icon and prompt painting for the WDM text-field UIs. */
final class FieldPaint {
	private FieldPaint() {}

	static void install(JTextComponent c) {
		c.setOpaque(false);

		// Border and font are replaced only when unset or still a look-and-feel resource, so
		// values an application set itself survive; the colors below are always overwritten.
		if (c.getBorder() == null || c.getBorder() instanceof UIResource) {
			c.setBorder(new BorderUIResource.EmptyBorderUIResource(
				PaintUtil.scale(7), PaintUtil.scale(12),
				PaintUtil.scale(7), PaintUtil.scale(12)
			));
		}

		if (c.getFont() == null || c.getFont() instanceof UIResource) {
			c.setFont(Fonts.getBodyFont());
		}

		c.setForeground(Palette.getText());
		c.setCaretColor(Palette.getAccentText());
		c.setSelectionColor(Palette.getPrimaryAccent());
		c.setSelectedTextColor(Color.WHITE);
		c.setDisabledTextColor(Palette.getTextFaint());
	}

	static void paintBackground(Graphics g, JTextComponent c) {
		// Fields inside a spinner editor get no background of their own
		if (c.getParent() instanceof JSpinner.DefaultEditor) return;

		Graphics2D g2 = PaintUtil.applyHints((Graphics2D)g.create());
		int w = c.getWidth();
		int h = c.getHeight();
		// The corner radius is capped at half the height so short fields become pills, e.g. a
		// 16-pixel field gets radius 8 whenever scale(10) exceeds that.
		double arc = Math.min(PaintUtil.scale(10), h / 2.0);
		boolean focused = c.hasFocus();

		PaintUtil.fillRoundRect(g2,
			c.isEnabled() && c.isEditable() ? Palette.getPanel() : Palette.getBackground(),
			0, 0, w, h, arc);

		if (focused && c.isEnabled()) {
			PaintUtil.drawFocusRing(g2, Palette.getPrimaryAccent(), 0, 0, w, h, arc);
			PaintUtil.drawRoundRect(g2, Palette.getPrimaryAccent(), 0, 0, w, h, arc);
		} else {
			PaintUtil.drawRoundRect(g2, Palette.getOutline(), 0, 0, w, h, arc);
		}
		g2.dispose();
	}

	static void paintLeadingIcon(Graphics g, JTextComponent c) {
		Object icon = c.getClientProperty("wdm.leadingIcon");
		if (icon == null) return;

		Graphics2D g2 = PaintUtil.applyHints((Graphics2D)g.create());
		int s = PaintUtil.scale(17);
		Icons.drawIcon(g2, icon.toString(), PaintUtil.scale(13), (c.getHeight() - s) / 2.0, s,
			c.hasFocus() ? Palette.getAccentText() : Palette.getTextSecondary());
		g2.dispose();
	}

	static void paintPlaceholder(Graphics g, JTextComponent c) {
		Object placeholder = c.getClientProperty("wdm.placeholder");
		// The prompt shows only while the document holds no characters, so a single typed
		// character hides it.
		if (placeholder == null || c.getDocument().getLength() > 0) return;

		Graphics2D g2 = PaintUtil.applyHints((Graphics2D)g.create());
		Font font = c.getFont();
		String text = placeholder.toString();

		// Fall back to another font when the field's font can't display the placeholder
		if (font != null && !text.isEmpty() && !font.canDisplay(text.charAt(0))) {
			font = Fonts.getBodyFont();
			if (!font.canDisplay(text.charAt(0))) {
				font = new Font(Font.SANS_SERIF, Font.PLAIN, font.getSize());
			}
		}

		g2.setFont(font);
		g2.setColor(Palette.getTextFaint());
		Insets insets = c.getInsets();
		FontMetrics fm = g2.getFontMetrics();
		// Centers the line between the top and bottom insets, then drops to the baseline: height
		// 34, insets 7 and 7 and font height 16 give 7 + (34 - 14 - 16) / 2 = 9, plus the ascent.
		g2.drawString(text, insets.left,
			(insets.top + (c.getHeight() - insets.top - insets.bottom - fm.getHeight()) / 2) + fm.getAscent());
		g2.dispose();
	}
}
