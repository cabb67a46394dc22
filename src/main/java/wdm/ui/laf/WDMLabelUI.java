/*
 * Labels keep the basic layout and painting; only the rendering quality changes.
 */
package wdm.ui.laf;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicLabelUI;

/** Label ui that turns on antialiasing and bicubic interpolation while painting */
public class WDMLabelUI extends BasicLabelUI {
	public static ComponentUI createUI(final JComponent c) {
		return new WDMLabelUI();
	}

	@Override
	public void paint(final Graphics g, final JComponent c) {
		// The hints are set on the caller's Graphics, not a copy, so they stay set for later
		// painting with it.
		Graphics2D g2 = (Graphics2D)g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		super.paint(g2, c);
	}
}
