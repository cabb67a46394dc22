/*
 * Supplies the Swing delegate for plain, check-box and radio-button menu items. installUI gives
 * each item a transparent, padded look and a body font. The paint overrides draw a rounded
 * overlay, state-colored text and, for JMenu components, a trailing chevron.
 * BasicMenuItemUI.paintMenuItem calls the paintBackground and paintText overrides, and this class
 * then draws the chevron on top. The active helper drives both the overlay and the accent text, so
 * the background and the label agree on which item is highlighted.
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
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicMenuItemUI;

import wdm.ui.style.Fonts;
import wdm.ui.style.Palette;
import wdm.ui.widgets.Icons;
import wdm.ui.widgets.PaintUtil;

/**
 * Menu item UI with a rounded highlight for the active item. Items that are
 * menus get a chevron.
 */
public class WDMMenuItemUI extends BasicMenuItemUI {

    /**
     * Each call returns a new instance, because BasicMenuItemUI keeps the item it serves in its
     * menuItem field.
     */
    public static ComponentUI createUI(JComponent b) {
        return new WDMMenuItemUI();
    }

    @Override
    protected Dimension getPreferredMenuItemSize(JComponent c, Icon checkIcon, Icon arrowIcon, int defaultTextIconGap) {
        // Adds scale(24) to the base width, then enforces floors of scale(190) wide and scale(34)
        // high. For example, if scale returns its argument, a 120x20 base becomes 190x34 and a
        // 200x40 base becomes 224x40.
        Dimension base = super.getPreferredMenuItemSize(c, checkIcon, arrowIcon, defaultTextIconGap);
        return new Dimension(Math.max(base.width + PaintUtil.scale(24), PaintUtil.scale(190)),
                Math.max(base.height, PaintUtil.scale(34)));
    }

    /**
     * Check-box and radio-button items share this UI; their own prefix gives them their check icon.
     */
    @Override
    protected String getPropertyPrefix() {
        // BasicMenuItemUI reads UIManager keys under this prefix during installDefaults, including
        // the check icon. Without these branches, check-box and radio items would pick up the
        // plain MenuItem defaults.
        if (menuItem instanceof JCheckBoxMenuItem) return "CheckBoxMenuItem";
        if (menuItem instanceof JRadioButtonMenuItem) return "RadioButtonMenuItem";
        return super.getPropertyPrefix();
    }

    @Override
    public void installUI(JComponent c) {
        // super.installUI runs first, so the border and font it installs from defaults are
        // replaced here rather than the reverse.
        super.installUI(c);
        AbstractButton b = (AbstractButton) c;
        b.setOpaque(false);
        b.setBorder(new EmptyBorder(PaintUtil.scale(6), PaintUtil.scale(14),
                PaintUtil.scale(6), PaintUtil.scale(14)));
        b.setBorderPainted(false);
        // Only a missing or UIResource font is replaced, so a font set explicitly by application
        // code survives a reinstall.
        if (b.getFont() == null || b.getFont() instanceof UIResource) {
            b.setFont(Fonts.getBodyFont());
        }
    }

    /**
     * An item is active when its model is armed or, for a JMenu, when its model is selected.
     */
    private static boolean active(JMenuItem menuItem) {
        ButtonModel model = menuItem.getModel();
        return model.isArmed() || (menuItem instanceof JMenu && model.isSelected());
    }

    @Override
    protected void paintBackground(Graphics g, JMenuItem menuItem, Color bgColor) {
        // Inactive or disabled items paint no background at all, and bgColor is ignored; the
        // non-opaque item lets the popup's own fill show through.
        if (active(menuItem) && menuItem.isEnabled()) {
            // Works on a copy of the Graphics, so hints and paint don't leak into the rest of
            // paintMenuItem.
            Graphics2D g2 = PaintUtil.applyHints((Graphics2D) g.create());
            // The highlight is inset scale(4) on each side and one pixel at top and bottom, with
            // an scale(8) corner radius.
            int left = PaintUtil.scale(4);
            PaintUtil.fillRoundRect(g2, Palette.getOverlay(), left, 1,
                    menuItem.getWidth() - left * 2, menuItem.getHeight() - 2, PaintUtil.scale(8));
            g2.dispose();
        }
    }

    @Override
    protected void paintText(Graphics g, JMenuItem menuItem, Rectangle textRect, String text) {
        Color fg;
        // Disabled is checked before active, so a disabled item that is armed still draws faint.
        if (!menuItem.isEnabled()) {
            fg = Palette.getTextFaint();
        } else if (active(menuItem)) {
            fg = Palette.getAccentText();
        } else {
            fg = Palette.getText();
        }
        Graphics2D g2 = PaintUtil.applyHints((Graphics2D) g.create());
        g2.setFont(menuItem.getFont());
        g2.setColor(fg);
        FontMetrics fm = g2.getFontMetrics();
        // textRect.y is the top of the text box, so the ascent is added to reach the baseline.
        g2.drawString(text, textRect.x, textRect.y + fm.getAscent());
        g2.dispose();
    }

    @Override
    protected void paintMenuItem(Graphics g, JComponent c, Icon checkIcon, Icon arrowIcon,
            Color background, Color foreground, int defaultTextIconGap) {
        // The chevron is drawn after the default painting so it sits above the highlight.
        super.paintMenuItem(g, c, checkIcon, arrowIcon, background, foreground, defaultTextIconGap);
        if (c instanceof JMenu) {
            Graphics2D g2 = PaintUtil.applyHints((Graphics2D) g.create());
            int size = PaintUtil.scale(14);
            // The chevron sits scale(10) in from the right edge and is centred vertically. For
            // example, a 34-pixel item with a 14-pixel icon puts the icon top at 10.0.
            Icons.drawIcon(g2, "chevron-right", c.getWidth() - size - PaintUtil.scale(10),
                    (c.getHeight() - size) / 2.0, size, Palette.getTextSecondary());
            g2.dispose();
        }
    }
}
