/*
 * Lets a caller refresh a window's colours and texts through one shared type.
 */
package app.ui.files;

/**
 * A window that repaints itself in the current palette and re-reads its texts.
 */
public interface Themeable {

    void applyTheme();

    void updateTexts();
}
