/*
 * Paints a circular progress ring with the percentage written in its centre. A full track circle
 * is drawn first, then, for positive values, a progress arc whose extent is proportional to the
 * percent, then the "N%" text centred in both directions. setPercent stores the value and
 * repaints.
 */
package app.ui.files;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.font.LineMetrics;

import javax.swing.JComponent;

import wdm.ui.style.Fonts;
import wdm.ui.style.Palette;
import app.util.MediaUtils;

public class PercentGauge extends JComponent {

	private static final long serialVersionUID = 3778513245025142955L;

	private int percent;
	/**
	 * Matches the stroke width, keeping most of the ring's stroke inside the component bounds.
	 */
	private int inset = MediaUtils.identity(4);
	Stroke stroke = new BasicStroke(MediaUtils.identity(4));
	Color progressColor = Palette.getAccentSoft();
	Color trackColor = Palette.getPanelAlt();

	@Override
	public void paint(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		if (g2 == null) return;

		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		// Maps percent to arc degrees: 25 gives 90 and 100 gives 360; the cast truncates, so 33
		// gives 118.
		int degrees = (int) (percent * 360.0F / 100.0F);

		/* Let's draw the background arc */
		g2.setColor(trackColor);
		g2.setStroke(stroke);

		g2.drawArc(inset, inset, getWidth() - 2 * inset, getHeight() - 2 * inset, MediaUtils.identity(90), -360);

		/* Time to draw the percent arc */
		if (percent > 0) {
			/* Draw percentage filled arc */
			g2.setColor(progressColor);
			// A negative extent draws the arc clockwise from the start angle.
			g2.drawArc(inset, inset, getWidth() - 2 * inset, getHeight() - 2 * inset, MediaUtils.identity(90), -degrees);
		}

		/* Time to draw the text */
		g2.setFont(Fonts.getTitleMediumFont());
		FontMetrics fm = g2.getFontMetrics();
		String text = percent + "%";
		int width = (int) fm.getStringBounds(text, g2).getWidth();
		LineMetrics lm = fm.getLineMetrics(text, g2);
		int height = (int) (lm.getAscent() + lm.getDescent());
		// Centres the text box vertically. With height 100, ascent 20 and descent 5, the baseline
		// is (100+25)/2−5 = 57, so the glyphs span 37 to 62.
		g2.drawString(text, (getWidth() - width) / 2, (getHeight() + height) / 2 - lm.getDescent());
	}

	/**
	 * Sets the percentage to display in the gauge.
	 */
	public void setPercent(int percent) {
		this.percent = percent;
		this.repaint();
	}

	/**
	 * Returns the percentage displayed on the gauge.
	 */
	public int getPercent() {
		return percent;
	}
}
