package wdm.ui.laf;

import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicToolTipUI;

import wdm.ui.style.Palette;
import wdm.ui.widgets.PaintUtil;

/**
 * Tool tip painted like the popup menus: palette fill, 1 px outline, palette text.
 */
public class WDMToolTipUI extends BasicToolTipUI {
	public static ComponentUI createUI(final JComponent c) {
		return new WDMToolTipUI();
	}

	/** Paints directly, skipping the default background fill. */
	@Override
	public void update(final Graphics g, final JComponent c) {
		paint(g, c);
	}

	@Override
	public void paint(final Graphics g, final JComponent c) {
		Graphics2D g2 = PaintUtil.applyHints((Graphics2D)g.create());
		int w = c.getWidth();
		int h = c.getHeight();
		g2.setColor(Palette.getSurfaceVariant());
		g2.fillRect(0, 0, w, h);
		g2.setColor(Palette.getSelected());
		// w - 1 and h - 1 keep the right and bottom edges of the outline inside the bounds.
		g2.drawRect(0, 0, w - 1, h - 1);
		g2.dispose();
		// The text is drawn in the tool tip's foreground, ToolTip.foreground from WDMTheme.
		Graphics2D text = PaintUtil.applyHints((Graphics2D)g.create());
		super.paint(text, c);
		text.dispose();
	}
}
