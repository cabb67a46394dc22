/*
 * Paints a rounded gradient header with a translucent convert icon and an optional upper-cased
 * title, in place of the label's normal painting. setTitle stores the text and requests a repaint.
 * paintComponent delegates to paintBanner and logs anything it throws.
 */
package app.ui.files;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.Icon;
import javax.swing.JLabel;

import app.util.FileLogger;
import app.util.MediaUtils;
import app.util.StringUtil;
import wdm.ui.style.Fonts;
import wdm.ui.style.Palette;
import wdm.ui.widgets.Icons;
import wdm.ui.widgets.PaintUtil;

/** Gradient header: a "convert" icon at the top right and the title in upper case. */
public class GradientBannerLabel extends JLabel {

	private static final long serialVersionUID = -7575672895109288082L;

	String title;
	
	public GradientBannerLabel(int engine, Icon icon) {
		super();
	}
	
	public void setTitle(String title) {
		this.title = title;
		repaint();
	}
	
	@Override
	protected void paintComponent(Graphics g) {
		try {
			// Any Throwable from drawing is logged and swallowed, so it does not propagate out of
			// Swing's paint call.
			paintBanner(g);
		} catch (Throwable e) {
			FileLogger.log(e);
		}
	}

	private void paintBanner(Graphics g) {
		// Works on a copy of the Graphics that is disposed at the end, so hint, paint and font
		// changes do not leak into other painting.
		Graphics2D graphics = PaintUtil.applyHints((Graphics2D) g.create());
		int width = getWidth();
		int height = getHeight();
		// Diagonal gradient from the top-left to the bottom-right corner, ending at the primary
		// accent blended with the secondary accent by 0.55.
		graphics.setPaint(new GradientPaint(0, 0, Palette.getPrimaryAccent(), width, height,
				Palette.blend(Palette.getPrimaryAccent(), Palette.getSecondaryAccent(), 0.55f)));
		graphics.fill(PaintUtil.roundRect(0, 0, width, height, MediaUtils.identity(16)));
		// Placed from the right edge: the icon's left side is at width minus 46 and it is 30 wide,
		// leaving 16 on the right. It is drawn in white at alpha 120 out of 255.
		Icons.drawIcon(graphics, "convert", width - MediaUtils.identity(46), MediaUtils.identity(12),
				MediaUtils.identity(30), Palette.withAlpha(Color.WHITE, 120));
		// A blank title skips the text and leaves only the gradient and the icon.
		if (!StringUtil.isBlank(title)) {
			graphics.setFont(Fonts.getFont(3, 34f));
			String caption = title.toUpperCase();
			graphics.setColor(Color.WHITE);
			// The baseline sits 20 above the bottom edge, and the text starts 18 from the left.
			graphics.drawString(caption, MediaUtils.identity(18), height - MediaUtils.identity(20));
		}
		graphics.setFont(new Font("SansSerif", Font.PLAIN, 1));
		graphics.dispose();
	}

}
