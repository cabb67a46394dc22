/*
 * Hands out cached interface fonts. Each named getter fixes a weight index and a pixel size and
 * passes them to getFont, which clamps the weight and derives the font once per weight and size.
 * Later calls with the same pair return that same Font instance.
 */
package wdm.ui.style;

import java.awt.Font;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Polices de l'interface: the logical SansSerif font. Sizes are unscaled pixels, as everywhere in
 * the widgets.
 *
 * The weight index 0..3 stands for regular, medium, semibold and bold. The logical font has only
 * plain and bold faces, so 0 and 1 are plain and 2 and 3 are bold.
 */
public final class Fonts {

    private static final String FAMILY = Font.SANS_SERIF;

    /** Fonts already derived, by "weight:size". */
    private static final Map<String, Font> CACHE = new ConcurrentHashMap<String, Font>();

    private Fonts() {
    }

    /**
     * Returns a plain Font, not a FontUIResource, so a font set from here survives an updateUI.
     * A weight outside 0..3 is clamped.
     */
    public static Font getFont(int weight, float size) {
        // Clamping example: weight 5 becomes 3 (bold) and -1 becomes 0 (plain).
        int w = Math.max(0, Math.min(3, weight));
        // The size is keyed by its float text, so getFont(2, 13f) uses "2:13.0". Weights 0 and 1
        // get separate entries even though both map to the plain face.
        String key = w + ":" + size;
        Font font = CACHE.get(key);
        if (font == null) {
            // A base font of size 1 is derived to the exact float size, because the Font
            // constructor takes only an integer size.
            font = new Font(FAMILY, w >= 2 ? Font.BOLD : Font.PLAIN, 1).deriveFont(size);
            CACHE.put(key, font);
        }
        return font;
    }

    public static Font getBodyFont() {
        return getFont(0, 13f);
    }

    public static Font getBodyMediumFont() {
        return getFont(1, 13f);
    }

    public static Font getBodySemiBoldFont() {
        return getFont(2, 13f);
    }

    public static Font getCaptionFont() {
        return getFont(0, 11.5f);
    }

    public static Font getCaptionMediumFont() {
        return getFont(1, 11.5f);
    }

    public static Font getSubtitleFont() {
        return getFont(0, 14f);
    }

    public static Font getTitleMediumFont() {
        return getFont(2, 14f);
    }

    public static Font getHeadingFont() {
        return getFont(3, 16f);
    }

    public static Font getLargeHeadingFont() {
        return getFont(3, 19f);
    }

    public static Font getDisplayFont() {
        return getFont(3, 28f);
    }
}
