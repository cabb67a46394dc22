/*
 * Sidebar entry that paints itself and acts like a button. The mouse adapter keeps the hover and
 * press flags. paintComponent combines those flags with the selected and primary flags to choose
 * the background and foreground, then draws the icon, the ellipsized label and an optional count
 * badge from left to right. A completed click sends an ActionEvent to each registered listener,
 * with the component name as its command. Every pixel size passes through PaintUtil.scale.
 */
package wdm.ui.widgets;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import wdm.ui.style.Fonts;
import wdm.ui.style.Palette;

/**
 * Item del menú lateral. Pinta: fondo activo redondeado, icono, texto y un
 * badge pastilla opcional (p. ej. el contador de activas).
 * Al hacer clic dispara un ActionEvent a sus action listeners.
 */
public class NavItem extends javax.swing.JComponent {

    private static final long serialVersionUID = 1L;

    private String iconName;
    private String label;
    private boolean selected;
    /**
     * hovered and pressed change only through mouse events; selected and primary change only
     * through their setters.
     */
    private boolean hovered;
    private boolean pressed;
    private boolean primary;
    private int badgeCount = -1; // -1 = no mostrar badge

    /**
     * Listeners run in registration order; there is no removal, and one added twice fires twice.
     */
    private final List<ActionListener> listeners = new ArrayList<ActionListener>();

    public NavItem(String name, String iconName, String label) {
        this.iconName = iconName;
        this.label = label;
        // The component name also becomes the command string of each ActionEvent this item fires.
        setName(name);
        setOpaque(false);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // Not focusable, so clicking it leaves keyboard focus where it was.
        setFocusable(false);

        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                hovered = true;
                repaint();
            }

            @Override
            public void mouseExited(MouseEvent e) {
                hovered = false;
                // Clearing pressed on exit cancels the click: press, drag out and back in, then
                // release, and nothing fires.
                pressed = false;
                repaint();
            }

            @Override
            public void mousePressed(MouseEvent e) {
                pressed = true;
                repaint();
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                // Capture the click decision before resetting pressed; the release counts only if
                // the press began here and the pointer is still inside.
                boolean fire = pressed && hovered;
                pressed = false;
                repaint();
                if (fire && isEnabled()) {
                    ActionEvent ev = new ActionEvent(NavItem.this, ActionEvent.ACTION_PERFORMED, getName());
                    // Dispatch over a copy so a listener that registers another one during the
                    // event cannot cause a ConcurrentModificationException; new listeners fire
                    // from the next click.
                    for (ActionListener l : new ArrayList<ActionListener>(listeners)) {
                        l.actionPerformed(ev);
                    }
                }
            }
        });
    }

    /** Al hacer clic dispara el ActionEvent. */
    public void addActionListener(ActionListener l) {
        listeners.add(l);
    }

    public void setSelected(boolean selected) {
        if (this.selected != selected) {
            this.selected = selected;
            repaint();
        }
    }

    public boolean isSelected() {
        return selected;
    }

    public void setIconName(String name) {
        this.iconName = name;
        repaint();
    }

    public void setLabel(String text) {
        this.label = text;
        revalidate();
        repaint();
    }

    public String getLabel() {
        return label;
    }

    /** Un valor negativo oculta el badge; cualquier otro lo muestra (&gt;999 se abrevia). */
    public void setBadgeCount(int count) {
        if (this.badgeCount != count) {
            this.badgeCount = count;
            repaint();
        }
    }

    public void setPrimary(boolean primary) {
        if (this.primary != primary) {
            this.primary = primary;
            repaint();
        }
    }

    @Override
    public java.awt.Dimension getPreferredSize() {
        // Width 200 is only a preference; getMaximumSize leaves width unbounded so a vertical
        // BoxLayout can stretch the item, while height stays 34.
        return new java.awt.Dimension(PaintUtil.scale(200), PaintUtil.scale(34));
    }

    @Override
    public java.awt.Dimension getMaximumSize() {
        return new java.awt.Dimension(Integer.MAX_VALUE, PaintUtil.scale(34));
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = PaintUtil.applyHints((Graphics2D) g.create());
        int w = getWidth();
        int h = getHeight();

        // Background precedence is primary, then selected, then hovered: a primary item uses the
        // warning colour at alpha 46 when hovered or 28 otherwise, plus an outline at alpha 95.
        if (primary) {
            PaintUtil.fillRoundRect(g2, Palette.withAlpha(Palette.getWarning(), hovered ? 46 : 28), 0, 0, w, h, PaintUtil.scale(10));
            PaintUtil.drawRoundRect(g2, Palette.withAlpha(Palette.getWarning(), 95), 0, 0, w, h, PaintUtil.scale(10));
        } else if (selected) {
            PaintUtil.fillRoundRect(g2, Palette.getOverlay(), 0, 0, w, h, PaintUtil.scale(10));
        } else if (hovered) {
            PaintUtil.fillRoundRect(g2, Palette.getDivider(), 0, 0, w, h, PaintUtil.scale(10));
        }

        // The foreground follows the same precedence and is shared by the icon and the label.
        Color fg = primary ? Palette.getWarning()
                : (selected ? Palette.getAccentText()
                : (hovered ? Palette.getText() : Palette.getTextSecondary()));
        int iconSize = PaintUtil.scale(18);
        // The icon sits 12 units from the left and is centred vertically: with h 34 and size 18
        // its top is at 8.
        Icons.drawIcon(g2, iconName, PaintUtil.scale(12), (h - iconSize) / 2.0, iconSize, fg);

        g2.setFont(selected || primary ? Fonts.getBodySemiBoldFont() : Fonts.getBodyMediumFont());
        g2.setColor(fg);
        FontMetrics labelFm = g2.getFontMetrics();
        // Label starts after a 12 inset, 18 icon and 11 gap, at 41; at width 200 the text area is
        // 200-41-12 = 147, or 113 once 34 is reserved for a badge.
        int labelX = PaintUtil.scale(12) + iconSize + PaintUtil.scale(11);
        int labelAreaWidth = w - labelX - PaintUtil.scale(12);
        int badgeSpace = badgeCount >= 0 ? PaintUtil.scale(34) : 0;
        // Baseline centring: height 34 with a font 16 high and ascent 12 gives (34-16)/2+12 = 21.
        g2.drawString(ellipsize(label, labelFm, labelAreaWidth - badgeSpace),
                labelX, (h - labelFm.getHeight()) / 2 + labelFm.getAscent());

        if (badgeCount >= 0) {
            // Counts above 999 show as "999+", and zero still shows "0"; only negative counts hide
            // the badge.
            String text = badgeCount > 999 ? "999+" : Integer.toString(badgeCount);
            g2.setFont(Fonts.getCaptionMediumFont());
            FontMetrics bf = g2.getFontMetrics();
            // Pill width is the text width plus 6 on each side, at least 22; a radius of half the
            // height rounds the ends fully.
            int badgeW = Math.max(PaintUtil.scale(22), bf.stringWidth(text) + PaintUtil.scale(12));
            int badgeH = PaintUtil.scale(20);
            int bx = w - badgeW - PaintUtil.scale(10);
            int by = (h - badgeH) / 2;
            PaintUtil.fillRoundRect(g2, selected ? Palette.withAlpha(Palette.getPrimaryAccent(), 60) : Palette.getDivider(),
                    bx, by, badgeW, badgeH, badgeH / 2.0);
            g2.setColor(selected ? Palette.getAccentText() : Palette.getTextSecondary());
            g2.drawString(text, bx + (badgeW - bf.stringWidth(text)) / 2,
                    by + (badgeH - bf.getHeight()) / 2 + bf.getAscent());
        }
        g2.dispose();
    }

    /** Recorta con "…" si el texto es más ancho que maxWidth. */
    static String ellipsize(String text, FontMetrics fm, int maxWidth) {
        // A null label draws as empty text, and text that already fits comes back unchanged.
        if (text == null || fm.stringWidth(text) <= maxWidth) {
            return text == null ? "" : text;
        }
        String ellipsis = "\u2026";
        int end = text.length();
        // Drops one character at a time until the prefix plus "…" fits, so "Downloads" in room for
        // "Down…" becomes "Down…"; the loop keeps at least one character, so the result can still
        // be wider than maxWidth.
        while (end > 1 && fm.stringWidth(text.substring(0, end) + ellipsis) > maxWidth) {
            end--;
        }
        return text.substring(0, end) + ellipsis;
    }
}
