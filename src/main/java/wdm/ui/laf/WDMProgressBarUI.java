/*
 * Supplies the progress bar delegate, which draws a pill-shaped track and a gradient fill in both
 * determinate and indeterminate modes. It reuses BasicProgressBarUI's geometry for the moving box
 * and the filled amount.
 */
package wdm.ui.laf;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicProgressBarUI;

import wdm.ui.style.Palette;
import wdm.ui.widgets.PaintUtil;

public class WDMProgressBarUI extends BasicProgressBarUI {

    public static ComponentUI createUI(JComponent c) {
        return new WDMProgressBarUI();
    }

    @Override
    public void installUI(JComponent c) {
        super.installUI(c);
        c.setOpaque(false);
        c.setBorder(null);
    }

    @Override
    public void paint(Graphics g, JComponent c) {
        Graphics2D g2 = PaintUtil.applyHints((Graphics2D) g.create());
        int w = c.getWidth();
        int h = c.getHeight();
        // A radius of half the height makes both ends fully round.
        double radius = h / 2.0;
        PaintUtil.fillRoundRect(g2, Palette.getDivider(), 0, 0, w, h, radius);
        if (progressBar.isIndeterminate()) {
            // The box for the current frame is stored back in boxRect, the base class field reused
            // between frames. A null box skips the fill.
            boxRect = getBox(boxRect);
            if (boxRect != null) {
                fillBar(g2, boxRect.x, 0, boxRect.width, h, radius);
            }
        } else {
            int amountFull = getAmountFull(progressBar.getInsets(), w, h);
            if (amountFull > 0) {
                // The fill is at least h wide, so a small value still forms a full circle. For
                // example, with h = 8 and amountFull = 3 the fill is 8 wide.
                fillBar(g2, 0, 0, Math.max(amountFull, h), h, radius);
            }
        }
        g2.dispose();
        // The string is drawn on the original Graphics after the copy is disposed, and only in
        // determinate mode.
        if (progressBar.isStringPainted() && !progressBar.isIndeterminate()) {
            paintString(g, 0, 0, w, h, getAmountFull(progressBar.getInsets(), w, h), progressBar.getInsets());
        }
    }

    private void fillBar(Graphics2D g2, int x, int y, int w, int h, double radius) {
        Color from = Palette.getPrimaryAccent();
        Color to = Palette.getBorder();
        // The gradient spans only the filled part along x, so its end color reaches the right end
        // of the fill at any progress.
        g2.setPaint(new GradientPaint(x, 0, from, x + w, 0, to));
        g2.fill(PaintUtil.roundRect(x, y, w, h, radius));
    }

    @Override
    protected java.awt.Rectangle getBox(java.awt.Rectangle r) {
        return super.getBox(r);
    }
}
