/*
 * Holds the interface's fixed colour set as constants, each behind its own getter, plus three
 * helpers that compute colours at call time. isDark tests the background's luminance, withAlpha
 * replaces the alpha, and blend mixes two colours linearly. Every getter returns the same shared
 * Color instance, which cannot be modified, so callers that need a variant build a new Color with
 * the helpers.
 */
package wdm.ui.style;

import java.awt.Color;

/**
 * Couleurs de l'interface (thème clair). Every getter is read at paint time by its callers, so
 * the values here are the only place a colour is defined.
 */
public final class Palette {

    private static final Color TEXT = new Color(0x12141C);
    private static final Color TEXT_SECONDARY = new Color(0x5B6275);
    private static final Color TEXT_FAINT = new Color(0x9AA1B2);
    private static final Color PRIMARY_ACCENT = new Color(0x4F6BED);
    private static final Color ACCENT_SOFT = new Color(0x7C8FF2);
    private static final Color ACCENT_TEXT = new Color(0x3B55D9);
    private static final Color SECONDARY_ACCENT = new Color(0x8B5CF6);
    private static final Color BORDER = new Color(0x6366F1);
    private static final Color SHADOW = new Color(0x3A4FC4);

    /**
     * Some constants share a value but stay separate fields, such as SURFACE and SURFACE_ALT,
     * OUTLINE and SELECTED, and HOVER and HOVER_ALT. Changing one leaves its twin unchanged.
     */
    private static final Color BACKGROUND = new Color(0xF4F5F9);
    private static final Color PANEL = new Color(0xFFFFFF);
    private static final Color SURFACE = new Color(0xEEF0F5);
    private static final Color SURFACE_ALT = new Color(0xEEF0F5);
    private static final Color SURFACE_VARIANT = new Color(0xFAFBFD);
    private static final Color OVERLAY = new Color(0xE4E9FD);
    private static final Color DIVIDER = new Color(0xE9ECF3);
    private static final Color DIVIDER_STRONG = new Color(0xD5D9E3);
    private static final Color OUTLINE = new Color(0xC9CEE0);
    private static final Color SELECTED = new Color(0xC9CEE0);
    private static final Color SEPARATOR = new Color(0xE4E7EE);
    private static final Color HOVER = new Color(0xE1E4EC);
    private static final Color HOVER_ALT = new Color(0xE1E4EC);
    private static final Color HOVER_SOFT = new Color(0x8C93A6);
    // The scrim's own alpha is read by TintedPanel.
    private static final Color SCRIM = new Color(15, 18, 28, 110);

    // Second scheme, used by the About dialog and its list renderer.
    private static final Color BACKGROUND_ALT = new Color(0xFFFFFF);
    /**
     * The Alt text colours have the same values as TEXT and TEXT_SECONDARY, so this scheme differs
     * only in its backgrounds and its divider.
     */
    private static final Color PANEL_ALT = new Color(0xEEF0F6);
    private static final Color DIVIDER_ALT = new Color(0xDDE1EA);
    private static final Color TEXT_ALT = new Color(0x12141C);
    private static final Color TEXT_SECONDARY_ALT = new Color(0x5B6275);

    /**
     * The status colours come back unchanged; softer tones are made with withAlpha or blend, as
     * CardPanel does with SELECTED.
     */
    private static final Color SUCCESS = new Color(0x16A34A);
    private static final Color ICON = new Color(0x10B981);
    private static final Color WARNING = new Color(0xE5484D);
    private static final Color CAUTION = new Color(0xF59E0B);
    private static final Color LINK = new Color(0xD97706);
    private static final Color HIGHLIGHT = new Color(0x8B5CF6);
    private static final Color NEUTRAL = new Color(0x64748B);

    /**
     * All members are static, and the private constructor prevents instances.
     */
    private Palette() {
    }

    /**
     * The getters take no arguments and never allocate, so calling them on every paint costs
     * nothing.
     */
    public static Color getText() { return TEXT; }

    public static Color getTextSecondary() { return TEXT_SECONDARY; }

    public static Color getTextFaint() { return TEXT_FAINT; }

    public static Color getPrimaryAccent() { return PRIMARY_ACCENT; }

    public static Color getAccentSoft() { return ACCENT_SOFT; }

    public static Color getAccentText() { return ACCENT_TEXT; }

    public static Color getSecondaryAccent() { return SECONDARY_ACCENT; }

    public static Color getBorder() { return BORDER; }

    public static Color getShadow() { return SHADOW; }

    public static Color getBackground() { return BACKGROUND; }

    public static Color getPanel() { return PANEL; }

    public static Color getSurface() { return SURFACE; }

    public static Color getSurfaceAlt() { return SURFACE_ALT; }

    public static Color getSurfaceVariant() { return SURFACE_VARIANT; }

    public static Color getOverlay() { return OVERLAY; }

    public static Color getDivider() { return DIVIDER; }

    public static Color getDividerStrong() { return DIVIDER_STRONG; }

    public static Color getOutline() { return OUTLINE; }

    public static Color getSelected() { return SELECTED; }

    public static Color getSeparator() { return SEPARATOR; }

    public static Color getHover() { return HOVER; }

    public static Color getHoverAlt() { return HOVER_ALT; }

    public static Color getHoverSoft() { return HOVER_SOFT; }

    public static Color getScrim() { return SCRIM; }

    public static Color getBackgroundAlt() { return BACKGROUND_ALT; }

    public static Color getPanelAlt() { return PANEL_ALT; }

    public static Color getDividerAlt() { return DIVIDER_ALT; }

    public static Color getTextAlt() { return TEXT_ALT; }

    public static Color getTextSecondaryAlt() { return TEXT_SECONDARY_ALT; }

    public static Color getSuccess() { return SUCCESS; }

    public static Color getIcon() { return ICON; }

    public static Color getWarning() { return WARNING; }

    public static Color getCaution() { return CAUTION; }

    public static Color getLink() { return LINK; }

    public static Color getHighlight() { return HIGHLIGHT; }

    public static Color getNeutral() { return NEUTRAL; }

    /**
     * True when the window background is dark. Callers pick stronger alphas and blend factors for a
     * dark background.
     */
    public static boolean isDark() {
        Color bg = getBackground();
        // Perceived luminance, 0..255.
        double luminance = 0.299 * bg.getRed() + 0.587 * bg.getGreen() + 0.114 * bg.getBlue();
        // A grey (g, g, g) scores exactly g because the weights add up to 1, so (128, 128, 128) is
        // not dark while (127, 127, 127) is. The current background scores about 245, so with
        // these constants isDark always returns false.
        return luminance < 128;
    }

    /**
     * Same RGB, given alpha. The alpha is clamped to 0..255, since Color rejects other values.
     */
    public static Color withAlpha(Color c, int alpha) {
        // Example: withAlpha(c, 300) gives alpha 255 and withAlpha(c, -20) gives alpha 0. The
        // alpha c already had is dropped.
        return new Color(c.getRed(), c.getGreen(), c.getBlue(), Math.max(0, Math.min(255, alpha)));
    }

    /**
     * Mixes two colours; t is the share of b, so 0 gives a and 1 gives b. Example: white and black
     * with t 0.25 give (191, 191, 191). Alpha is mixed the same way.
     */
    public static Color blend(Color a, Color b, float t) {
        // t is clamped first, so blend(a, b, 1.5f) returns b's values and any negative t returns
        // a's.
        float s = Math.max(0f, Math.min(1f, t));
        // Each channel is a + (b - a) * s, rounded to the nearest int. Example: an opaque a and a
        // fully transparent b at t 0.5 give alpha round(127.5) = 128.
        return new Color(
                Math.round(a.getRed() + (b.getRed() - a.getRed()) * s),
                Math.round(a.getGreen() + (b.getGreen() - a.getGreen()) * s),
                Math.round(a.getBlue() + (b.getBlue() - a.getBlue()) * s),
                Math.round(a.getAlpha() + (b.getAlpha() - a.getAlpha()) * s));
    }
}
