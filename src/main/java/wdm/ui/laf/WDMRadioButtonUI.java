/*
 * Supplies the radio button delegate, which replaces the default icon with a glyph from
 * Icons.radio and paints its own label color. installUI makes the button transparent, gives it a
 * hand cursor and a wider text gap, and sets a body font unless one was set explicitly.
 * getDefaultIcon returns an Icon that reads the button's selected state at each paint, so the
 * glyph follows selection without the icon being replaced.
 */
package wdm.ui.laf;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicRadioButtonUI;

import wdm.ui.style.Fonts;
import wdm.ui.style.Palette;
import wdm.ui.widgets.Icons;
import wdm.ui.widgets.PaintUtil;

public class WDMRadioButtonUI extends BasicRadioButtonUI {

    public static ComponentUI createUI(JComponent c) {
        return new WDMRadioButtonUI();
    }

    @Override
    public void installUI(JComponent c) {
        super.installUI(c);
        AbstractButton b = (AbstractButton) c;
        b.setOpaque(false);
        b.setFocusPainted(false);
        // The gap between the icon and the label is set to scale(10).
        b.setIconTextGap(PaintUtil.scale(10));
        b.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));
        // Only a null or UIResource font is replaced, so an application font survives a reinstall.
        if (b.getFont() == null || b.getFont() instanceof UIResource) {
            b.setFont(Fonts.getBodyFont());
        }
    }

    @Override
    public Icon getDefaultIcon() {
        return new Icon() {
            @Override
            public void paintIcon(Component comp, Graphics g, int x, int y) {
                // A component that is not an AbstractButton paints as unselected.
                boolean selected = comp instanceof AbstractButton && ((AbstractButton) comp).isSelected();
                // The glyph is sized from getIconWidth, so the drawn size and the layout size both
                // come from scale(18).
                Icons.radio(selected, getIconWidth()).paintIcon(comp, g, x, y);
            }

            @Override
            public int getIconWidth() {
                return PaintUtil.scale(18);
            }

            @Override
            public int getIconHeight() {
                return PaintUtil.scale(18);
            }
        };
    }

    @Override
    protected void paintText(Graphics g, JComponent c, java.awt.Rectangle textRect, String text) {
        AbstractButton b = (AbstractButton) c;
        Graphics2D g2 = PaintUtil.applyHints((Graphics2D) g.create());
        g2.setFont(b.getFont());
        // Disabled buttons draw their label in the faint text color.
        g2.setColor(b.isEnabled() ? Palette.getText() : Palette.getTextFaint());
        java.awt.FontMetrics fm = g2.getFontMetrics();
        // The ascent is added to turn the top of textRect into the baseline.
        g2.drawString(text, textRect.x, textRect.y + fm.getAscent());
        g2.dispose();
    }
}
