/*
 * Renders one conversion history entry as a list row, reusing a single panel for every row.
 * configure fills the icon and the two text labels from the entry and records the selection flag.
 * The panel's paint reads that flag to draw a rounded highlight, so each paint shows the state
 * left by the most recent configure call.
 */
package app.ui.files;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.io.File;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

import app.util.MediaUtils;
import media.format.ConversionHistory;
import wdm.ui.style.Fonts;
import wdm.ui.style.Palette;
import wdm.ui.widgets.Icons;
import wdm.ui.widgets.PaintUtil;
import wdm.ui.widgets.StyledLabel;

/** Conversion history row: status icon, source and target names, then date, message and target folder. */
public class ExtensionCellRenderer implements ListCellRenderer {

	/**
	 * Shared by all rows. Its paintComponent skips super and the panel is non-opaque, so it draws
	 * only the highlight when selected, and the child labels paint on top of it.
	 */
	private final JPanel rowPanel = new JPanel(
			new BorderLayout(MediaUtils.identity(12), 0)) {

		private static final long serialVersionUID = 1L;

		@Override
		protected void paintComponent(Graphics g) {
			Graphics2D graphics = PaintUtil.applyHints((Graphics2D) g.create());
			if (ExtensionCellRenderer.this.selected) {
				// Inset by 3 on each side: a 200 by 50 row gets a rounded fill at (3,3), 194 by
				// 44, with corner size 12.
				PaintUtil.fillRoundRect(graphics, Palette.getOverlay(), 3.0, 3.0, getWidth() - 6, getHeight() - 6, 12.0);
			}
			graphics.dispose();
		}
	};
	private final StyledLabel nameLabel;
	private final StyledLabel detailLabel;
	private final JLabel iconLabel;
	/**
	 * Set by configure and read during paint, so it only ever holds the last row configured.
	 */
	private boolean selected;

	public ExtensionCellRenderer() {
		rowPanel.setOpaque(false);
		rowPanel.setBorder(BorderFactory.createEmptyBorder(MediaUtils.identity(8), MediaUtils.identity(14),
				MediaUtils.identity(8), MediaUtils.identity(14)));
		iconLabel = new JLabel();
		rowPanel.add(iconLabel, BorderLayout.WEST);
		JPanel textGrid = new JPanel(new GridLayout(2, 1, 0, MediaUtils.identity(2))) ;
		textGrid.setOpaque(false);
		nameLabel = new StyledLabel("", Fonts.getTitleMediumFont(), StyledLabel.TextStyle.TEXT);
		detailLabel = new StyledLabel("", Fonts.getBodyFont(), StyledLabel.TextStyle.MUTED);
		textGrid.add(nameLabel);
		textGrid.add(detailLabel);
		rowPanel.add(textGrid, BorderLayout.CENTER);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
			boolean cellHasFocus) {
		// Raw-typed entry point. Any value that is not a ConversionEntry fails the cast with a
		// ClassCastException.
		return configure(list, (ConversionHistory.ConversionEntry) value, index, isSelected, cellHasFocus);
	}

	public Component configure(JList<? extends ConversionHistory.ConversionEntry> list,
			ConversionHistory.ConversionEntry entry, int row, boolean isSelected, boolean hasFocus) {
		this.selected = isSelected;
		iconLabel.setIcon(entry.success
				? Icons.getIcon("check-circle", MediaUtils.identity(24), Palette.getIcon())
				: Icons.getIcon("alert", MediaUtils.identity(24), Palette.getWarning()));
		// A null path becomes an empty File whose name is empty, so the row still shows the arrow
		// with an empty side.
		String sourceName = new File(entry.source == null ? "" : entry.source).getName();
		String targetName = new File(entry.target == null ? "" : entry.target).getName();
		nameLabel.setText(sourceName + "  >  " + targetName);
		// The timestamp is read as epoch milliseconds and formatted for the default locale, with a
		// medium date and a short time.
		String stamp = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
				.format(new Date(entry.timestamp));
		// A bare name such as a.mp3 has no parent, so folder is null and its segment is dropped;
		// /out/a.mp3 gives /out.
		String folder = entry.target == null ? null : new File(entry.target).getParent();
		// Segments are joined with a middle dot. A null or empty message adds nothing; any other
		// message is upper-cased.
		detailLabel.setText(stamp
				+ (entry.message == null || entry.message.isEmpty() ? ""
						: "  ·  " + entry.message.toUpperCase())
				+ (folder == null ? "" : "  ·  " + folder));
		return rowPanel;
	}
}
