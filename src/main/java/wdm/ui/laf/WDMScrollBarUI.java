/*
 * Supplies a slim scroll bar with no arrow buttons, no painted track and a rounded thumb whose
 * opacity tracks dragging and hover. StyledScrollBar instances get a thinner bar than other scroll
 * bars. The arrow buttons are real JButtons, as the base class expects, but with zero size they
 * take no space.
 */
package wdm.ui.laf;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicScrollBarUI;

import app.ui.files.StyledScrollBar;
import wdm.ui.style.Palette;
import wdm.ui.widgets.PaintUtil;

public class WDMScrollBarUI extends BasicScrollBarUI {

    public static ComponentUI createUI(JComponent c) {
        return new WDMScrollBarUI();
    }

    @Override
    public void installUI(JComponent c) {
        super.installUI(c);
        // StyledScrollBar gets a thickness of scale(8) and other scroll bars scale(10). The value
        // is set as both preferred width and preferred height.
        int size = PaintUtil.scale(c instanceof StyledScrollBar ? 8 : 10);
        if (scrollbar.getOrientation() == JScrollBar.HORIZONTAL) {
            c.setPreferredSize(new Dimension(size, size));
        } else {
            c.setPreferredSize(new Dimension(size, size));
        }
        c.setOpaque(false);
    }

    @Override
    protected void paintTrack(Graphics g, JComponent c, Rectangle trackBounds) {
        // Track is not painted.
    }

    @Override
    protected void paintThumb(Graphics g, JComponent c, Rectangle thumbBounds) {
        // An empty thumb rectangle or a disabled bar draws nothing.
        if (thumbBounds.isEmpty() || !scrollbar.isEnabled()) {
            return;
        }
        Graphics2D g2 = PaintUtil.applyHints((Graphics2D) g.create());
        // Alpha rises from 90 at rest to 150 on hover and 200 while dragging; isDragging is the
        // base class field set during a thumb drag.
        int alpha = isDragging ? 200 : (isThumbRollover() ? 150 : 90);
        g2.setColor(Palette.withAlpha(Palette.getTextSecondary(), alpha));

        // The thumb is narrowed by scale(2) on each side across the bar but keeps its full length.
        // For example, a vertical thumb 10 wide and 60 tall with pad 2 becomes 6 by 60 at x + 2.
        int pad = PaintUtil.scale(2);
        boolean vertical = scrollbar.getOrientation() == JScrollBar.VERTICAL;
        int x = thumbBounds.x + (vertical ? pad : 0);
        int y = thumbBounds.y + (vertical ? 0 : pad);
        int w = vertical ? thumbBounds.width - pad * 2 : thumbBounds.width;
        int h = vertical ? thumbBounds.height : thumbBounds.height - pad * 2;
        // A radius of half the shorter side makes both ends semicircular.
        g2.fill(PaintUtil.roundRect(x, y, w, h, Math.min(w, h) / 2.0));
        g2.dispose();
    }

    @Override
    protected JButton createDecreaseButton(int orientation) {
        return zeroSizeButton();
    }

    @Override
    protected JButton createIncreaseButton(int orientation) {
        return zeroSizeButton();
    }

    /**
     * Preferred, minimum and maximum sizes are all zero, so no layout can give the button room.
     */
    private JButton zeroSizeButton() {
        JButton b = new JButton();
        Dimension d = new Dimension(0, 0);
        b.setPreferredSize(d);
        b.setMinimumSize(d);
        b.setMaximumSize(d);
        return b;
    }
}
