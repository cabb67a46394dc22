/*
 * Draws a rounded card behind the panel's children. paintComponent fills the whole bounds with a
 * palette colour chosen by the card style, adds an optional faint outline, and then lets JPanel
 * paint as usual. Because the panel is not opaque, that last step paints no background over the
 * card.
 */
package wdm.ui.widgets;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;

import javax.swing.JPanel;

import wdm.ui.style.Palette;

/**
 * Panel no opaco que pinta una tarjeta redondeada detrás de su contenido.
 *
 * Callers give the padding with their own border; the card fills the whole bounds.
 */
public class CardPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    /** Fill of the card: SURFACE for a card on the window, SURFACE2 for a card inside one. */
    public enum CardStyle {
        SURFACE,
        SURFACE2
    }

    private final CardStyle style;
    private final int radius;
    private final boolean outlined;

    /** A SURFACE card with a radius of 12 and an outline. */
    public CardPanel(LayoutManager layout) {
        this(layout, CardStyle.SURFACE, 12, true);
    }

    /**
     * radius is in unscaled pixels. outlined draws a 1 px outline around the card.
     */
    public CardPanel(LayoutManager layout, CardStyle style, int radius, boolean outlined) {
        super(layout);
        // A null style falls back to SURFACE, so style is never null when paintComponent runs.
        this.style = style == null ? CardStyle.SURFACE : style;
        this.radius = radius;
        this.outlined = outlined;
        // Not opaque, so the parent shows through outside the rounded corners.
        setOpaque(false);
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = PaintUtil.applyHints((Graphics2D) g.create());
        int w = getWidth();
        int h = getHeight();
        double r = PaintUtil.scale(radius);
        Color fill = style == CardStyle.SURFACE2 ? Palette.getSurface() : Palette.getPanel();
        PaintUtil.fillRoundRect(g2, fill, 0, 0, w, h, r);
        if (outlined) {
            // Alpha 100 of 255 draws the outline at about two fifths of the selection colour's
            // strength.
            PaintUtil.drawRoundRect(g2, Palette.withAlpha(Palette.getSelected(), 100), 0, 0, w, h, r);
        }
        g2.dispose();
        // Called with the original Graphics after the card is drawn, so the children paint on top
        // of it.
        super.paintComponent(g);
    }
}
