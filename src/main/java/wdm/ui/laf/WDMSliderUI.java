/*
 * Supplies the slider delegate, which paints a thin rounded track, an accent fill up to the thumb
 * centre and a white circular thumb with an accent ring. Painting reads trackRect and thumbRect as
 * laid out by BasicSliderUI. The thumb size returned by getThumbSize feeds that layout.
 */
package wdm.ui.laf;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicSliderUI;

import wdm.ui.style.Palette;
import wdm.ui.widgets.PaintUtil;

public class WDMSliderUI extends BasicSliderUI {

    public WDMSliderUI(JSlider slider) {
        super(slider);
    }

    public static ComponentUI createUI(JComponent c) {
        return new WDMSliderUI((JSlider) c);
    }

    @Override
    public void installUI(JComponent c) {
        super.installUI(c);
        c.setOpaque(false);
    }

    @Override
    public void paintTrack(Graphics g) {
        Graphics2D g2 = PaintUtil.applyHints((Graphics2D) g.create());
        int thickness = PaintUtil.scale(4);
        // The scale(4) track line is centred vertically within trackRect, with a radius of half
        // its thickness.
        int y = trackRect.y + (trackRect.height - thickness) / 2;
        PaintUtil.fillRoundRect(g2, Palette.getDivider(),
                trackRect.x, y, trackRect.width, thickness, thickness / 2.0);

        // The fill runs from the track start to the thumb centre. For example, a track at x 10 and
        // a 16-wide thumb at x 50 give 50 + 8 - 10 = 48. A negative width is clamped to zero.
        int fillWidth = thumbRect.x + thumbRect.width / 2 - trackRect.x;
        PaintUtil.fillRoundRect(g2, Palette.getPrimaryAccent(),
                trackRect.x, y, Math.max(0, fillWidth), thickness, thickness / 2.0);
        g2.dispose();
    }

    @Override
    public void paintFocus(Graphics g) {
        // No focus indicator is painted.
    }

    @Override
    public void paintThumb(Graphics g) {
        Graphics2D g2 = PaintUtil.applyHints((Graphics2D) g.create());
        int size = PaintUtil.scale(14);
        // The drawn circle is scale(14), smaller than the scale(16) thumb size from getThumbSize,
        // and is centred inside thumbRect.
        int x = thumbRect.x + (thumbRect.width - size) / 2;
        int y = thumbRect.y + (thumbRect.height - size) / 2;
        // A translucent black disc one pixel lower acts as a shadow; the white disc drawn next
        // covers all of it but the bottom edge.
        g2.setColor(Palette.withAlpha(Color.BLACK, 70));
        g2.fillOval(x, y + 1, size, size);
        g2.setColor(Color.WHITE);
        g2.fillOval(x, y, size, size);
        g2.setColor(Palette.getPrimaryAccent());
        g2.setStroke(new BasicStroke(2f));
        // The 2-pixel ring is inset by one pixel so the stroke stays within the white disc.
        g2.drawOval(x + 1, y + 1, size - 2, size - 2);
        g2.dispose();
    }

    @Override
    protected Dimension getThumbSize() {
        int size = PaintUtil.scale(16);
        return new Dimension(size, size);
    }
}
