/*
 * Paints tool tips in two passes over the same bounds: the popup menus' fill and outline first,
 * then the standard tool tip text on top, drawn on a hinted copy of the Graphics.
 */
package wdm.ui.laf;

import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicToolTipUI;

import wdm.ui.widgets.PaintUtil;

/**
 * Tool tip painted like the popup menus: palette fill, 1 px outline, palette text.
 */
public class WDMToolTipUI extends BasicToolTipUI {
	/**
	 * Returns a new delegate on every call, as a Swing createUI factory is expected to.
	 */
	public static ComponentUI createUI(final JComponent c) {
		return new WDMToolTipUI();
	}

	/** Paints directly, skipping the default background fill. */
	@Override
	public void update(final Graphics g, final JComponent c) {
		paint(g, c);
	}

	/** Its paint draws the popup menus' fill and outline on any component. */
	private static final WDMPopupMenuUI POPUP = new WDMPopupMenuUI();

	@Override
	public void paint(final Graphics g, final JComponent c) {
		POPUP.paint(g, c);
		// The text is drawn in the tool tip's foreground, ToolTip.foreground from WDMTheme.
		Graphics2D text = PaintUtil.applyHints((Graphics2D)g.create());
		super.paint(text, c);
		text.dispose();
	}
}
