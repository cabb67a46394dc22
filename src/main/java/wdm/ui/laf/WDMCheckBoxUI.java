/*
 * Restyles checkboxes: installUI sets a hand cursor, a wider icon gap and the body font, the
 * default icon draws the check mark from Icons according to the selection state, and text is
 * painted antialiased in the theme's text color, faint when disabled.
 */
package wdm.ui.laf;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicCheckBoxUI;

import wdm.ui.style.Fonts;
import wdm.ui.style.Palette;
import wdm.ui.widgets.Icons;
import wdm.ui.widgets.PaintUtil;

public class WDMCheckBoxUI extends BasicCheckBoxUI {
	public static ComponentUI createUI(final JComponent c) {
		return new WDMCheckBoxUI();
	}

	@Override
	public void installUI(final JComponent c) {
		super.installUI(c);
		AbstractButton b = (AbstractButton)c;
		b.setOpaque(false);
		b.setFocusPainted(false);
		b.setIconTextGap(PaintUtil.scale(10));
		b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		if(b.getFont() == null || b.getFont() instanceof UIResource) b.setFont(Fonts.getBodyFont());
	}

	@Override
	public Icon getDefaultIcon() {
		// A new icon is returned on each call; being a UIResource it is replaced rather than kept
		// when the UI is swapped.
		return new CheckIcon();
	}

	@Override
	protected void paintText(final Graphics g, final JComponent c, final Rectangle textRect, final String text) {
		AbstractButton b = (AbstractButton)c;
		Graphics2D g2 = PaintUtil.applyHints((Graphics2D)g.create());
		g2.setFont(b.getFont());
		g2.setColor(b.isEnabled() ? Palette.getText() : Palette.getTextFaint());
		FontMetrics fm = g2.getFontMetrics();
		g2.drawString(text, textRect.x, textRect.y + fm.getAscent());
		g2.dispose();
	}

	@Override
	public Dimension getPreferredSize(final JComponent c) {
		Dimension d = super.getPreferredSize(c);
		// Rows are at least scale(26) tall even when font and icon are smaller.
		return new Dimension(d.width, Math.max(d.height, PaintUtil.scale(26)));
	}

	private static final class CheckIcon implements Icon, UIResource {
		@Override
		public void paintIcon(final Component c, final Graphics g, final int x, final int y) {
			// The icon is fetched afresh on every paint, so toggling selection needs no icon
			// update; hosts that are not buttons are drawn unselected.
			Icon icon = Icons.checkIcon(c instanceof AbstractButton && ((AbstractButton)c).isSelected(), getIconWidth());
			icon.paintIcon(c, g, x, y);
		}

		@Override
		public int getIconWidth() {
			return PaintUtil.scale(18);
		}

		@Override
		public int getIconHeight() {
			return PaintUtil.scale(18);
		}
	}
}
