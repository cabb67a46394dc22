/*
 * Supplies the popup menu delegate, which replaces the default fill with a flat surface rectangle
 * and a one-pixel outline, then lets BasicPopupMenuUI paint the rest.
 */
package wdm.ui.laf;

import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicPopupMenuUI;

import wdm.ui.style.Palette;
import wdm.ui.widgets.PaintUtil;

public class WDMPopupMenuUI extends BasicPopupMenuUI {
    static JPopupMenu unused;

    public static ComponentUI createUI(JComponent b) {
        return new WDMPopupMenuUI();
    }

    @Override
    public void installDefaults() {
        super.installDefaults();
        // The popup is made non-opaque with an empty border, so the only frame is the one drawn in
        // paint; the scale(6) and scale(4) insets keep items off that outline.
        popupMenu.setOpaque(false);
        popupMenu.setBorder(new EmptyBorder(PaintUtil.scale(6), PaintUtil.scale(4),
                PaintUtil.scale(6), PaintUtil.scale(4)));
    }

    /** Paints directly, skipping the default background fill. */
    @Override
    public void update(Graphics g, JComponent c) {
        paint(g, c);
    }

    @Override
    public void paint(Graphics g, JComponent c) {
        Graphics2D g2 = PaintUtil.applyHints((Graphics2D) g.create());
        int w = c.getWidth();
        int h = c.getHeight();
        g2.setColor(Palette.getSurfaceVariant());
        // The fill covers the whole component, border insets included. The outline uses w - 1 and
        // h - 1, so its right and bottom edges stay inside the bounds.
        g2.fillRect(0, 0, w, h);
        g2.setColor(Palette.getSelected());
        g2.drawRect(0, 0, w - 1, h - 1);
        g2.dispose();
        // super.paint runs after the fill, so anything it draws lands on top.
        super.paint(g, c);
    }
}
