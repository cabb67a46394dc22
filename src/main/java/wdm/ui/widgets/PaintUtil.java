/*
 * Stateless drawing helpers shared by the widgets, which call them on a copy of the component's
 * Graphics2D. applyHints turns on antialiasing and quality hints and returns the same object, so
 * it can wrap g.create() in one expression. roundRect builds the shape used by the fill, outline,
 * focus-ring and shadow helpers. Each helper leaves its colour and stroke set on the Graphics2D it
 * was given. scale sends every size constant through MediaUtils.identity.
 */
package wdm.ui.widgets;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.RoundRectangle2D;

import app.util.MediaUtils;

/**
 * Utilidades de pintura compartidas por todos los componentes custom.
 */
public final class PaintUtil {

    private PaintUtil() {
    }

    public static int scale(int baseline) {
        return MediaUtils.identity(baseline);
    }

    public static Graphics2D applyHints(Graphics2D g2) {
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        return g2;
    }

    public static Shape roundRect(double x, double y, double w, double h, double radius) {
        // RoundRectangle2D takes arc diameters, so the radius is doubled: radius 10 gives 20 by 20
        // arcs.
        return new RoundRectangle2D.Double(x, y, w, h, radius * 2.0, radius * 2.0);
    }

    public static void fillRoundRect(Graphics2D g2, Color color,
                                     double x, double y, double w, double h, double radius) {
        g2.setColor(color);
        g2.fill(roundRect(x, y, w, h, radius));
    }

    public static void drawRoundRect(Graphics2D g2, Color color,
                                     double x, double y, double w, double h,
                                     double radius) {
        g2.setColor(color);
        g2.setStroke(new BasicStroke(1f));
        // A 1px stroke is centred on its path, so insetting by half a pixel and shrinking by one
        // keeps the line inside w×h; the radius drops by 0.5 to stay concentric and never goes
        // below 0.
        g2.draw(roundRect(x + 0.5, y + 0.5, w - 1, h - 1, Math.max(0, radius - 0.5)));
    }

    public static void drawFocusRing(Graphics2D g2, Color accent,
                                     double x, double y, double w, double h,
                                     double radius) {
        // Uses only the accent's RGB, at alpha 70 whatever the accent's own alpha; the 3px stroke
        // is centred on the path, so it spreads past the given bounds.
        Color ring = new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 70);
        g2.setColor(ring);
        g2.setStroke(new BasicStroke(3f));
        g2.draw(roundRect(x + 0.5, y + 0.5, w - 1, h - 1, radius));
    }

    public static void drawShadow(Graphics2D g2, double x, double y, double w, double h,
                                  double radius, int blurRadius, int alpha) {
        int spread = blurRadius;
        // Rings go from outermost to innermost and overlap, so darkness builds toward the shape:
        // blurRadius 4 and alpha 100 give ring alphas 8, 16, 24 and 32 (i=4 gives t 0.2 and
        // 100*0.2/4*1.6 = 8); blurRadius 0 draws nothing.
        for (int i = spread; i >= 1; i--) {
            double t = 1.0 - (double) i / (spread + 1);
            int ringAlpha = (int) (alpha * t / spread * 1.6);
            ringAlpha = Math.max(0, Math.min(255, ringAlpha));
            g2.setColor(new Color(0, 0, 0, ringAlpha));
            // Each ring grows by i on every side and is pushed down by spread/3, so the shadow
            // falls below the shape.
            g2.fill(roundRect(x - i, y - i + spread / 3.0, w + i * 2, h + i * 2,
                    radius + i));
        }
    }
}
