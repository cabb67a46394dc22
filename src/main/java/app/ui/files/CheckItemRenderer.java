/*
 * Renders list entries as checkboxes ticked from each item's checked flag. A single instance
 * serves every row: getListCellRendererComponent stores the row's selection and sets the text and
 * tick, then paintComponent draws a rounded highlight under the normal checkbox painting.
 */
package app.ui.files;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.border.EmptyBorder;

import wdm.ui.style.Fonts;
import wdm.ui.style.Palette;
import wdm.ui.widgets.PaintUtil;
import app.DownloadItem;
import app.util.MediaUtils;

public class CheckItemRenderer extends JCheckBox implements ListCellRenderer<Object> {
	private static final long serialVersionUID = 2719764994839662332L;

	/**
	 * The list selection of the row being painted, kept apart from the checkbox's own selected
	 * state, which holds the tick.
	 */
	private boolean selected;

	public CheckItemRenderer() {
		super();
		setFont(Fonts.getBodyFont());
		setOpaque(false);
		setPreferredSize(new Dimension(MediaUtils.identity(100), MediaUtils.identity(38)));
		setBorder(new EmptyBorder(0, MediaUtils.identity(12), 0, MediaUtils.identity(8)));
	}

	@Override
	protected void paintComponent(final Graphics gr) {
		if (selected) {
			final Graphics2D g2 = PaintUtil.applyHints((Graphics2D) gr.create());
			// Inset by 2 on each side (size minus 4) and painted before super, so the box and text
			// are drawn over the highlight.
			PaintUtil.fillRoundRect(g2, Palette.getOverlay(), 2.0, 2.0, getWidth() - 4, getHeight() - 4, 9.0);
			g2.dispose();
		}

		super.paintComponent(gr);
	}

	@Override
	public Component getListCellRendererComponent(final JList<? extends Object> list, final Object value,
			final int index, final boolean isSelected, final boolean cellHasFocus) {
		this.selected = isSelected;

		if (value != null) {
			// Non-null values must be DownloadItem instances, or this cast throws.
			final DownloadItem item = (DownloadItem) value;
			setSelected(item.checked);
			setText(value.toString());
		}

		return this;
	}
}
