/*
 * Pairs one quality candidate with the checked state of its row.
 */
package app.ui.files;

import app.thumbnail.QualitySelector;

class SelectableItem {
    boolean selected;
    QualitySelector.Candidate item;
}
