/*
 * Paints Swing buttons as rounded, theme-colored shapes whose look is chosen by the "wdm.variant"
 * client property, by whether the button carries only an icon, and by whether the application gave
 * it its own background. paint fills the shape with the color from getBackground, adds an outline
 * or focus ring, then hands over to the basic UI, which lays out icon and text and calls
 * paintText, where getForeground picks the text color. installUI sets the rollover, margin and
 * border defaults this relies on, and getPreferredSize enforces a minimum height.
 */
package wdm.ui.laf;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicBorders;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.plaf.basic.BasicGraphicsUtils;

import app.ui.files.ThemedButton;
import wdm.ui.style.Fonts;
import wdm.ui.style.Palette;
import wdm.ui.widgets.PaintUtil;

public class WDMButtonUI extends BasicButtonUI {
	/** Client property selecting a button's visual role: "primary", "ghost", "danger", "ghost-danger". */
	public static final String VARIANT = "wdm.variant";

	public static ComponentUI createUI(final JComponent c) {
		return new WDMButtonUI();
	}

	@Override
	public void installUI(final JComponent c) {
		super.installUI(c);
		AbstractButton b = (AbstractButton)c;
		b.setRolloverEnabled(true);
		b.setOpaque(false);
		if(b.getFont() == null || b.getFont() instanceof UIResource) b.setFont(Fonts.getBodyMediumFont());
		// A hand cursor is installed only when none was set explicitly on the button.
		if(b.getCursor() == null || !b.isCursorSet()) b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

		Insets margin = b.getMargin();
		if(margin == null || margin instanceof UIResource) {
			b.setMargin(new Insets(PaintUtil.scale(7), PaintUtil.scale(14), PaintUtil.scale(7), PaintUtil.scale(14)));
		}

		if(b.getBorder() == null || b.getBorder() instanceof UIResource) {
			b.setBorder(new BasicBorders.MarginBorder());
		}

		// Focus painting is turned off here, so the focus ring in paint only appears for buttons
		// that switch it back on afterwards.
		b.setFocusPainted(false);
		b.setIconTextGap(PaintUtil.scale(8));
	}

	@Override
	public void paint(final Graphics g, final JComponent c) {
		AbstractButton b = (AbstractButton)c;
		Graphics2D g2 = PaintUtil.applyHints((Graphics2D)g.create());

		Color bg = getBackground(b);
		int w = b.getWidth();
		int h = b.getHeight();
		double arc = Math.min(PaintUtil.scale(10), h / 2.0);
		if(bg != null && (b.isContentAreaFilled() || getVariant(b) != null
				|| !isIconOnly(b) || isIconOnly(b))) {
			// Disabled buttons fade the same color to half its alpha but never below 40: an opaque
			// color drops to 127, one with alpha 60 drops to 40.
			PaintUtil.fillRoundRect(g2, b.isEnabled() ? bg
				: Palette.withAlpha(bg, Math.max(40, bg.getAlpha() / 2)), 0, 0, w, h, arc);
			// The outline is kept for plain default buttons only; variants, custom-colored and
			// icon-only buttons show just the fill.
			if(getVariant(b) == null && !isCustomColored(b) && !isIconOnly(b) && b.isContentAreaFilled() && b.isBorderPainted()) {
				PaintUtil.drawRoundRect(g2, Palette.getOutline(), 0, 0, w, h, arc);
			}
		}

		if(b.hasFocus() && b.isFocusPainted() && b.isEnabled()) {
			PaintUtil.drawFocusRing(g2, Palette.getPrimaryAccent(), 0, 0, w, h, arc);
		}

		g2.dispose();
		super.paint(g, c);
	}

	@Override
	protected void paintText(final Graphics g, final JComponent c, final Rectangle textRect, final String text) {
		AbstractButton b = (AbstractButton)c;
		g.setColor(getForeground(b));
		g.setFont(b.getFont());
		FontMetrics fm = g.getFontMetrics();
		// Metrics come from the original Graphics after its font is set; the string is drawn on a
		// hinted copy with the mnemonic character underlined.
		Graphics2D g2 = PaintUtil.applyHints((Graphics2D)g.create());
		g2.setColor(getForeground(b));
		BasicGraphicsUtils.drawStringUnderlineCharAt(g2, text, b.getDisplayedMnemonicIndex(),
			textRect.x, textRect.y + fm.getAscent());
		g2.dispose();
	}

	@Override
	public Dimension getPreferredSize(final JComponent c) {
		Dimension d = super.getPreferredSize(c);
		AbstractButton b = (AbstractButton)c;
		int minHeight = PaintUtil.scale(isIconOnly(b) ? 30 : 34);
		// Text buttons with their own colors and no variant keep their natural height: the minimum
		// is lowered to d.height, so a 28-pixel button stays 28 instead of growing to scale(34).
		if(b.getText() != null && !b.getText().isEmpty() && getVariant(b) == null && isCustomColored(b)) {
			minHeight = Math.min(minHeight, d.height);
		}
		return new Dimension(d.width, Math.max(d.height, minHeight));
	}

	private static String getVariant(AbstractButton b) {
		Object property = b.getClientProperty(VARIANT);
		return property == null ? null : property.toString();
	}

	private static boolean isIconOnly(AbstractButton b) {
		String text = b.getText();
		return (text == null || text.isEmpty()) && b.getIcon() != null;
	}

	private static boolean isCustomColored(AbstractButton b) {
		return b instanceof ThemedButton || (b.getBackground() != null && !(b.getBackground() instanceof UIResource));
	}

	private Color getBackground(AbstractButton b) {
		ButtonModel model = b.getModel();
		// Pressed needs both armed and pressed, so dragging the mouse off a held button shows the
		// hover or rest color instead.
		boolean pressed = model.isArmed() && model.isPressed();
		boolean hovered = model.isRollover();
		String variant = getVariant(b);

		// Custom-colored buttons without a variant keep their own background; unfilled ones that
		// are not a ThemedButton are transparent and only get a divider tint on hover.
		if(isCustomColored(b) && variant == null) {
			if(b instanceof ThemedButton || b.isContentAreaFilled()) return b.getBackground();
			return hovered ? Palette.getDivider() : null;
		}

		if("primary".equals(variant)) {
			return pressed ? Palette.getShadow() : (hovered ? Palette.getBorder() : Palette.getPrimaryAccent());
		}
		if("danger".equals(variant)) {
			Color base = Palette.getWarning();
			return pressed ? base.darker() : (hovered ? base.brighter() : base);
		}
		if("ghost-danger".equals(variant)) {
			Color base = Palette.getWarning();
			// A null color means no fill, so ghost-danger is invisible at rest and tinted with the
			// warning color at alpha 55 on hover and 90 when pressed.
			return pressed ? Palette.withAlpha(base, 90) : (hovered ? Palette.withAlpha(base, 55) : null);
		}
		// Ghost styling also applies to icon-only, unfilled or borderless buttons that have no
		// variant.
		if("ghost".equals(variant) || isIconOnly(b) || !b.isContentAreaFilled() || !b.isBorderPainted()) {
			return pressed ? Palette.getOutline() : (hovered ? Palette.getDivider() : null);
		}

		return pressed ? Palette.getOutline() : (hovered ? Palette.getDivider() : Palette.getPanel());
	}

	private Color getForeground(AbstractButton b) {
		String variant = getVariant(b);
		if("primary".equals(variant) || "danger".equals(variant)) return Color.WHITE;
		if(isCustomColored(b) && variant == null) return b.getForeground();
		return b.isEnabled() ? Palette.getText() : Palette.getTextFaint();
	}
}
