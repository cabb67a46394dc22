/*
 * Panel whose background is painted only by its own paintComponent, because it is non-opaque and
 * so skips the default JPanel fill.
 */
package app.ui.files;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JPanel;

import wdm.ui.style.Palette;

/**
 * A JPanel that fills its background and draws a separator line along its right edge.
 */
public class ShadedPanel extends JPanel {

	private static final long serialVersionUID = 3821650643051584496L;

	public ShadedPanel() {
		setOpaque(false);
	}

	@Override
	protected void paintComponent(final Graphics g) {
		final Graphics2D g2d = (Graphics2D) g;
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		g2d.setColor(Palette.getSurfaceAlt());
		g2d.fillRect(0, 0, getWidth(), getHeight());

		g2d.setColor(Palette.getHoverAlt());
		// The line sits at width - 1 because that is the last visible pixel column.
		g2d.drawLine(getWidth() - 1, 0, getWidth() - 1, getHeight());

		super.paintComponent(g2d);
	}
}
