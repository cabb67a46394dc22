/*
 * Declares the two refresh hooks a window provides; callers decide when to run them.
 */
package app.ui.files;

/**
 * A window that re-reads its texts and icons, for example after the language or the theme
 * changes.
 */
public interface Refreshable {

    void refreshTexts();

    void refreshIcons();
}
