/*
 * A single label instance is reused for every row and recoloured on each call according to that
 * row's selection.
 */
package app.ui.files;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.border.EmptyBorder;

import wdm.ui.style.Fonts;
import wdm.ui.style.Palette;
import app.util.MediaUtils;

/**
 * ListCellRenderer that shows plain labels with an accented selection fill.
 */
public class LabelListRenderer extends JLabel implements ListCellRenderer<Object> {

	private static final long serialVersionUID = 2719764994839662332L;

	public LabelListRenderer() {
		super();
		setForeground(Palette.getTextAlt());
		setFont(Fonts.getBodyFont());
		// Must be opaque, or the per-row background colours set below would never be painted.
		setOpaque(true);
		setPreferredSize(new Dimension(MediaUtils.identity(100), MediaUtils.identity(30)));
		setBorder(new EmptyBorder(MediaUtils.identity(0), MediaUtils.identity(5), 0, 0));
	}

	@Override
	public Component getListCellRendererComponent(final JList<? extends Object> list, final Object value,
			final int index, final boolean isSelected, final boolean cellHasFocus) {
		// Both branches set both colours because the label is reused; if only the selected case
		// set them, later unselected rows would keep the highlight.
		if (isSelected) {
			setBackground(Palette.getAccentSoft());
			setForeground(Color.WHITE);
		} else {
			setBackground(Palette.getBackgroundAlt());
			setForeground(Palette.getTextAlt());
		}

		// A null value gives an empty label instead of the previous row's text.
		setText(value == null ? "" : value.toString());
		return this;
	}
}
