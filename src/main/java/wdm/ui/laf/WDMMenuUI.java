/*
 * Supplies the delegate for JMenu components, which appear either as top-level entries in a menu
 * bar or as submenu entries inside a popup. Size, background inset and chevron each branch on
 * isTopLevelMenu. Top-level menus get a tight width, a full-width highlight and no chevron.
 * Submenu entries copy the menu item sizing, the scale(4) highlight inset and the trailing
 * chevron. The active helper feeds both paintBackground and paintText, so the overlay and the
 * accent text switch together.
 */
package wdm.ui.laf;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicMenuUI;

import wdm.ui.style.Fonts;
import wdm.ui.style.Palette;
import wdm.ui.widgets.Icons;
import wdm.ui.widgets.PaintUtil;

/**
 * Menu UI. Top-level menus are flat words; submenu entries inside popups
 * get a chevron like the menu item UI.
 */
public class WDMMenuUI extends BasicMenuUI {

    public static ComponentUI createUI(JComponent b) {
        return new WDMMenuUI();
    }

    @Override
    protected Dimension getPreferredMenuItemSize(JComponent c, Icon checkIcon, Icon arrowIcon, int defaultTextIconGap) {
        Dimension base = super.getPreferredMenuItemSize(c, checkIcon, arrowIcon, defaultTextIconGap);
        // The cast assumes this UI is only installed on a JMenu. If scale returns its argument, a
        // top-level 60x20 base becomes 68x32, while a submenu 60x20 base becomes 190x34.
        boolean top = ((JMenu) c).isTopLevelMenu();
        return new Dimension(
                top ? base.width + PaintUtil.scale(8) : Math.max(base.width + PaintUtil.scale(24), PaintUtil.scale(190)),
                Math.max(base.height, PaintUtil.scale(top ? 32 : 34)));
    }

    @Override
    public void installUI(JComponent c) {
        super.installUI(c);
        AbstractButton b = (AbstractButton) c;
        b.setOpaque(false);
        // Replaces the border that super.installUI installed, with scale(12) side padding instead
        // of the menu item's scale(14).
        b.setBorder(new EmptyBorder(PaintUtil.scale(6), PaintUtil.scale(12),
                PaintUtil.scale(6), PaintUtil.scale(12)));
        b.setBorderPainted(false);
        // An explicitly set font is kept; only a null or UIResource font gets the medium body
        // font.
        if (b.getFont() == null || b.getFont() instanceof UIResource) {
            b.setFont(Fonts.getBodyMediumFont());
        }
    }

    private static boolean active(JMenuItem menuItem) {
        ButtonModel model = menuItem.getModel();
        // Unlike the menu item version, a selected model makes any menu active, whether or not it
        // is a top-level menu.
        return model.isArmed() || model.isSelected();
    }

    @Override
    protected void paintBackground(Graphics g, JMenuItem menuItem, Color bgColor) {
        if (active(menuItem) && menuItem.isEnabled()) {
            Graphics2D g2 = PaintUtil.applyHints((Graphics2D) g.create());
            boolean top = ((JMenu) menuItem).isTopLevelMenu();
            // Top-level menus fill the full width. Submenu entries keep the same scale(4) side
            // inset as plain items, so both line up within one popup.
            int left = top ? 0 : PaintUtil.scale(4);
            PaintUtil.fillRoundRect(g2, Palette.getOverlay(), left, 1,
                    menuItem.getWidth() - left * 2, menuItem.getHeight() - 2, PaintUtil.scale(8));
            g2.dispose();
        }
    }

    @Override
    protected void paintText(Graphics g, JMenuItem menuItem, Rectangle textRect, String text) {
        // Disabled is checked first, so a disabled menu stays faint even while selected.
        Color fg = !menuItem.isEnabled() ? Palette.getTextFaint()
                : (active(menuItem) ? Palette.getAccentText() : Palette.getText());
        Graphics2D g2 = PaintUtil.applyHints((Graphics2D) g.create());
        g2.setFont(menuItem.getFont());
        g2.setColor(fg);
        FontMetrics fm = g2.getFontMetrics();
        // The ascent is added because textRect.y is the top of the text box, not the baseline.
        g2.drawString(text, textRect.x, textRect.y + fm.getAscent());
        g2.dispose();
    }

    @Override
    protected void paintMenuItem(Graphics g, JComponent c, Icon checkIcon, Icon arrowIcon,
            Color background, Color foreground, int defaultTextIconGap) {
        super.paintMenuItem(g, c, checkIcon, arrowIcon, background, foreground, defaultTextIconGap);
        boolean top = ((JMenu) c).isTopLevelMenu();
        // Only submenu entries get the chevron; top-level menus stay plain words.
        if (!top) {
            Graphics2D g2 = PaintUtil.applyHints((Graphics2D) g.create());
            int size = PaintUtil.scale(14);
            // Uses the same placement as the menu item chevron: scale(10) in from the right edge
            // and centred vertically.
            Icons.drawIcon(g2, "chevron-right", c.getWidth() - size - PaintUtil.scale(10),
                    (c.getHeight() - size) / 2.0, size, Palette.getTextSecondary());
            g2.dispose();
        }
    }
}
