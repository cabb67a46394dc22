package app.ui.files;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import app.DownloadItem;
import app.DownloadManager;
import wdm.ui.style.Fonts;
import wdm.ui.style.Messages;
import wdm.ui.style.Palette;
import wdm.ui.widgets.Icons;
import wdm.ui.widgets.PaintUtil;
import wdm.ui.widgets.StyledLabel;

/**
 * The middle panel providing a row-based list of downloads.
 */
public class LinkListPanel {
	private final SpeedTracker model;
	private final JTable table;
	private final JPanel cardPanel;
	private final EmptyStatePanel emptyPanel;
	private int hoverRow = -1;

	/**
	 * Initializes the LinkListPanel and its layout.
	 *
	 * @param container
	 *            The container panel to append to.
	 */
	public LinkListPanel(JPanel container) {
		model = new SpeedTracker();
		// The model is registered with the manager so it receives download updates.
		DownloadManager.getInstance().addListener(model);

		table = new JTable(model);

		// Rows are drawn entirely by the renderer; no column header.
		table.setTableHeader(null);

		// JTable picks this renderer for every column whose model class is DownloadItem.
		table.setDefaultRenderer(DownloadItem.class, new TorrentRowRenderer(model));
		// The row height comes from the renderer so each painted row fits exactly.
		table.setRowHeight(TorrentRowRenderer.rowHeight());
		table.setShowGrid(false);
		table.setIntercellSpacing(new Dimension(0, 0));
		// The table stretches to fill the viewport even with few rows, so the area below the last
		// row still belongs to the table.
		table.setFillsViewportHeight(true);
		// The table, scroll pane and viewport are all non-opaque so the parent background shows
		// through.
		table.setOpaque(false);
		// Padding above and below the rows.
		table.setBorder(new javax.swing.border.EmptyBorder(PaintUtil.scale(6), 0, PaintUtil.scale(14), 0));

		table.setDragEnabled(true);

		table.setFocusable(true);
		table.setSelectionBackground(Palette.getOverlay());

		// Track the hovered row so the renderer can highlight it.
		table.addMouseMotionListener(new java.awt.event.MouseMotionAdapter() {
			public void mouseMoved(java.awt.event.MouseEvent e) {
				// rowAtPoint gives -1 below the last row, which clears the hover.
				setHoverRow(table.rowAtPoint(e.getPoint()));
			}
		});
		table.addMouseListener(new java.awt.event.MouseAdapter() {
			public void mouseExited(java.awt.event.MouseEvent e) {
				setHoverRow(-1);
			}
		});

		JScrollPane scrollPane = new JScrollPane(table);
		scrollPane.setBorder(BorderFactory.createEmptyBorder());
		scrollPane.setOpaque(false);
		scrollPane.getViewport().setOpaque(false);
		scrollPane.setVerticalScrollBar(new StyledScrollBar(JScrollBar.VERTICAL));
		scrollPane.getVerticalScrollBar().setUnitIncrement(
				PaintUtil.scale(24));

		emptyPanel = new EmptyStatePanel();

		cardPanel = new JPanel(new CardLayout());
		cardPanel.setOpaque(false);
		cardPanel.add(scrollPane, "list");
		cardPanel.add(emptyPanel, "empty");
		container.add(cardPanel, BorderLayout.CENTER);

		// Every model change re-checks whether the list or the empty state is shown.
		model.addTableModelListener(new javax.swing.event.TableModelListener() {
			@Override
			public void tableChanged(javax.swing.event.TableModelEvent e) {
				updateCard();
			}
		});

		// Picks the starting card before any change event arrives.
		updateCard();
	}

	/**
	 * Repaints only the rows whose hover state changed (both the old and new
	 * row) and publishes the hovered row to the table as a client property for
	 * the renderer to read.
	 */
	private void setHoverRow(int row) {
		// Moves within the same row repaint nothing.
		if (row == hoverRow) return;
		int old = hoverRow;
		hoverRow = row;
		// Null - not a stale -1 - clears the property when nothing is hovered.
		table.putClientProperty("wdm.hoverRow", row >= 0 ? row : null);
		// The old row is repainted so its highlight is removed.
		repaintRow(old);
		repaintRow(row);
	}

	private void repaintRow(int row) {
		// Skips -1 and any index past the current row count, such as a hovered row that was since
		// removed.
		if (row < 0 || row >= table.getRowCount()) return;
		table.repaint(table.getCellRect(row, 0, true));
	}

	/**
	 * Swaps between the populated row list and the empty state.
	 */
	private void updateCard() {
		((CardLayout) cardPanel.getLayout()).show(cardPanel, model.getRowCount() == 0 ? "empty" : "list");
	}

	/**
	 * Retrieves the total number of rows in the list.
	 *
	 * @return Total row count.
	 */
	public int getRowCount() {
		return model.getRowCount();
	}

	public JTable getTable() {
		return table;
	}

	/**
	 * Collects the link keys for all currently selected rows.
	 *
	 * @return Array of selected link keys.
	 */
	public String[] getSelectedLinks() {
		// Gives an empty array when nothing is selected.
		String[] links = new String[table.getSelectedRowCount()];
		int[] selectedRows = table.getSelectedRows();
		for (int i = 0; i < selectedRows.length; i++) {
			// View indices go straight to the model, which holds only while the table has no row
			// sorter.
			links[i] = model.getLink(selectedRows[i]);
		}
		return links;
	}

	/**
	 * Clears the list model and updates the shown card.
	 */
	public void reload() {
		model.clear();
		// The card is set directly, so the result does not depend on clear firing an event.
		updateCard();
	}

	/**
	 * Re-applies localisation to the empty state.
	 */
	public void refreshEmptyState() {
		emptyPanel.updateTexts();
	}

	/**
	 * Empty state: a tinted circle behind a download glyph, a heading, a
	 * description, and a primary "add link" call to action.
	 */
	private static final class EmptyStatePanel extends JPanel {
		private static final long serialVersionUID = 1L;

		private final StyledLabel titleLabel = new StyledLabel("", 3, 17f, StyledLabel.TextStyle.TEXT);
		private final StyledLabel descLabel = new StyledLabel("", 0, 13f, StyledLabel.TextStyle.MUTED);
		private final JButton addButton = new JButton();

		EmptyStatePanel() {
			setOpaque(false);
			setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

			// The maximum size equals the preferred size so BoxLayout never stretches the circle.
			final javax.swing.JComponent glow = new javax.swing.JComponent() {
				private static final long serialVersionUID = 1L;

				@Override
				public Dimension getPreferredSize() {
					return new Dimension(PaintUtil.scale(96), PaintUtil.scale(96));
				}

				@Override
				public Dimension getMaximumSize() {
					return getPreferredSize();
				}

				@Override
				protected void paintComponent(Graphics g) {
					Graphics2D g2 = PaintUtil.applyHints((Graphics2D) g.create());
					// The diameter is the shorter side, so the circle stays round and centred;
					// 96x120 gives d=96, y=12.
					int d = Math.min(getWidth(), getHeight());
					float x = (getWidth() - d) / 2f;
					float y = (getHeight() - d) / 2f;

					// Soft halo behind the glyph.
					g2.setColor(Palette.getOverlay());
					g2.fillOval((int) x, (int) y, d, d);

					// At scale 1 the 44-pixel glyph sits 26 pixels in from each side of the
					// 96-pixel circle.
					int m = PaintUtil.scale(44);
					Icons.drawIcon(g2, "download", (getWidth() - m) / 2.0, (getHeight() - m) / 2.0, m, Palette.getAccentText());
					// Disposes the copy made by create(), not the caller's Graphics.
					g2.dispose();
				}
			};
			glow.setAlignmentX(Component.CENTER_ALIGNMENT);

			titleLabel.setFont(Fonts.getHeadingFont());
			titleLabel.setAlignmentX(Component.CENTER_ALIGNMENT);

			descLabel.setFont(Fonts.getBodyFont());
			descLabel.setAlignmentX(Component.CENTER_ALIGNMENT);

			addButton.setFont(Fonts.getBodyMediumFont());
			addButton.putClientProperty("wdm.variant", "primary");
			addButton.setIcon(Icons.getIcon("plus", 16, new java.util.function.Supplier<Color>() {
				@Override
				public Color get() {
					return Color.WHITE;
				}
			}));
			addButton.setAlignmentX(Component.CENTER_ALIGNMENT);
			addButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					DownloadManager.getInstance().addLink(null, null);
				}
			});

			// Glue above and below centres the content vertically.
			add(Box.createVerticalGlue());
			add(glow);
			add(Box.createVerticalStrut(PaintUtil.scale(18)));
			add(titleLabel);
			add(Box.createVerticalStrut(PaintUtil.scale(6)));
			add(descLabel);
			add(Box.createVerticalStrut(PaintUtil.scale(20)));
			add(addButton);
			add(Box.createVerticalGlue());

			updateTexts();
		}

		void updateTexts() {
			// Fonts are reset first so a SansSerif fallback from an earlier language does not
			// persist.
			titleLabel.setFont(Fonts.getHeadingFont());
			descLabel.setFont(Fonts.getBodyFont());
			addButton.setFont(Fonts.getBodyMediumFont());
			titleLabel.setText(Messages.get("LBL_EMPTY_TITLE"));
			descLabel.setText(Messages.get("LBL_EMPTY_DESC"));
			addButton.setText(Messages.get("LBL_ADD_LINK"));
			// Fall back to the logical SansSerif font when the current font
			// cannot display the localised text.
			if (titleLabel.getFont() != null && titleLabel.getText() != null
					&& titleLabel.getFont().canDisplayUpTo(titleLabel.getText()) >= 0) {
				// canDisplayUpTo returns -1 when every character can be shown, so this runs only
				// on a miss. Size and weight are kept.
				titleLabel.setFont(new java.awt.Font("SansSerif", java.awt.Font.BOLD, titleLabel.getFont().getSize()));
			}
			if (descLabel.getFont() != null && descLabel.getText() != null
					&& descLabel.getFont().canDisplayUpTo(descLabel.getText()) >= 0) {
				descLabel.setFont(new java.awt.Font("SansSerif", java.awt.Font.PLAIN, descLabel.getFont().getSize()));
			}
			if (addButton.getFont() != null && addButton.getText() != null
					&& addButton.getFont().canDisplayUpTo(addButton.getText()) >= 0) {
				addButton.setFont(new java.awt.Font("SansSerif", java.awt.Font.PLAIN, addButton.getFont().getSize()));
			}
		}
	}
}
