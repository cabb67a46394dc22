/*
 * Formatted text fields get the shared field styling: FieldPaint sets padding, font and colors on
 * install and paints the rounded background before the text.
 */
package wdm.ui.laf;

import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicFormattedTextFieldUI;
import javax.swing.text.JTextComponent;

public class WDMFormattedTextFieldUI extends BasicFormattedTextFieldUI {
	public static ComponentUI createUI(final JComponent c) {
		return new WDMFormattedTextFieldUI();
	}

	@Override
	public void installUI(final JComponent c) {
		super.installUI(c);
		FieldPaint.install((JTextComponent)c);
	}

	/**
	 * Left empty so the basic opaque fill does not cover the rounded shape.
	 */
	@Override
	protected void paintBackground(final Graphics g) {}

	/** Paint the rounded background before the text. */
	@Override
	protected void paintSafely(final Graphics g) {
		FieldPaint.paintBackground(g, getComponent());
		super.paintSafely(g);
	}
}
