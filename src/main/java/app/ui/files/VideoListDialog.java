/*
 * Lets the user choose which videos of a streaming page to download and in which format.
 * addStreaming asks the manager to probe the page and, from its callback, either adds the first
 * video directly or opens this window on the event thread. The window wraps every candidate in a
 * checked SelectableItem row. The table's selection feeds formatBox, and formatBox's choice is
 * written back into the selected candidate's selectedIndex, which addVideo later receives. OK
 * hands each checked candidate to the manager; Cancel or Escape just close.
 */
package app.ui.files;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import app.AppSettings;
import app.DownloadManager;
import app.thumbnail.QualitySelector;
import media.format.FormatSelectionListener;
import wdm.downloaders.Downloader;
import wdm.ui.style.Messages;
import wdm.ui.widgets.PaintUtil;
import wdm.ui.widgets.WindowChrome;

/**
 * The videos yt-dlp found on a streaming page, each with its check box, thumbnail, title and format.
 * The list under the table sets the format of the selected row. OK adds every checked video, Cancel
 * adds nothing.
 */
class VideoListDialog extends JDialog implements FormatSelectionListener {

	private static final long serialVersionUID = 6204381755031822711L;

	private final ListTableModel model = new ListTableModel();
	private final JTable table = new JTable(model);
	final JComboBox<QualitySelector.ParsedFormat> formatBox = new JComboBox<>();

	/**
	 * Adds the streaming page of the request from the desktop: in express mode (videoQualityMode 0)
	 * its first video is added at once, otherwise the videos found are shown in this window first. A
	 * page with no video shows a message over owner.
	 */
	static void addStreaming(final Window owner, final Downloader.DownloadRequest req, final String name,
			final String folder) {
		// Read once before the probe starts, so a setting change while the page is probed does not
		// affect this request.
		final boolean express = AppSettings.getInstance().getVideoQualityMode() == 0;
		DownloadManager.getInstance().addStreamingDownload(req, name, folder, videos -> {
			if (express && !videos.isEmpty()) {
				// Express mode with videos: the first one is added straight from the callback's
				// own thread, with no window and no move to the event thread.
				DownloadManager.getInstance().addVideo(videos.get(0), req.getUrl(), name, folder);
				return;
			}
			// Both the message and the window are Swing work, so they move to the event thread;
			// express mode with an empty list also ends here, with the message.
			SwingUtilities.invokeLater(() -> {
				if (videos.isEmpty()) {
					MessageDialogs.showMessage(owner, "Aucune vidéo n'a été trouvée à cette adresse.", "WDM",
							JOptionPane.WARNING_MESSAGE);
				} else {
					new VideoListDialog(owner, videos, req.getUrl(), name, folder).setVisible(true);
				}
			});
		});
	}

	VideoListDialog(Window owner, List<QualitySelector.Candidate> videos, final String page, final String name,
			final String folder) {
		// Modeless, so the owner stays usable while the list is open.
		super(owner, "WDM", ModalityType.MODELESS);
		WindowChrome.ChromeParts chrome = WindowChrome.decorateDialog(this, "Vidéos trouvées", null);

		ArrayList<SelectableItem> rows = new ArrayList<SelectableItem>();
		for (QualitySelector.Candidate video : videos) {
			SelectableItem row = new SelectableItem();
			row.item = video;
			// Every video starts checked, so OK with no clicks adds them all.
			row.selected = true;
			rows.add(row);
		}
		model.setRows(rows);
		table.setTableHeader(null);
		table.setShowGrid(false);
		table.setRowHeight(PaintUtil.scale(120));
		table.setDefaultRenderer(SelectableItem.class, new VideoCellRenderer(new ImageLoader(table)));
		// Rows are not edited: a click on the check box checks or unchecks the video.
		table.setDefaultEditor(Object.class, null);
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				int row = table.rowAtPoint(e.getPoint());
				// Only clicks in the left 32 scaled pixels, the check-box strip, toggle the flag;
				// a click elsewhere just selects the row.
				if (row >= 0 && e.getX() < PaintUtil.scale(32)) {
					// The flag lives on the row object and no model event is fired for it, so a
					// repaint is needed to show it.
					model.rows.get(row).selected = !model.rows.get(row).selected;
					table.repaint();
				}
			}
		});
		// The format list holds the formats of the selected row, its own choice selected.
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.getSelectionModel().addListSelectionListener(e -> {
			if (table.getSelectedRow() >= 0) {
				QualitySelector.Candidate video = model.rows.get(table.getSelectedRow()).item;
				// A new model for each selection: the list shows only this video's formats, in its
				// own order, so a combo index maps straight to video.formats.
				formatBox.setModel(new DefaultComboBoxModel<>(video.formats.toArray(new QualitySelector.ParsedFormat[0])));
				// Restores the video's earlier choice; any action this fires reaches onSelected
				// with that same index, leaving it unchanged.
				formatBox.setSelectedIndex(video.selectedIndex);
			}
		});
		formatBox.addActionListener(e -> onSelected(formatBox.getSelectedIndex()));
		// Selecting row 0 fills formatBox at once. It needs at least one video, which addStreaming
		// ensures, because an empty table rejects this interval.
		table.setRowSelectionInterval(0, 0);

		JScrollPane scroll = new JScrollPane(table);
		scroll.setBorder(null);
		scroll.setPreferredSize(new Dimension(PaintUtil.scale(560), PaintUtil.scale(250)));
		scroll.setVerticalScrollBar(new StyledScrollBar(JScrollBar.VERTICAL));

		JButton cancel = new JButton(Messages.get("CANCEL"));
		cancel.putClientProperty("wdm.variant", "ghost");
		cancel.addActionListener(e -> dispose());
		JButton ok = new JButton(Messages.get("MB_OK"));
		ok.putClientProperty("wdm.variant", "primary");
		ok.addActionListener(e -> {
			// Each checked video goes out with its own selectedIndex, as set through formatBox.
			for (QualitySelector.Candidate video : model.getSelectedItems()) {
				DownloadManager.getInstance().addVideo(video, page, name, folder);
			}
			dispose();
		});
		Box bottom = Box.createHorizontalBox();
		bottom.add(formatBox);
		bottom.add(Box.createHorizontalStrut(PaintUtil.scale(18)));
		bottom.add(cancel);
		bottom.add(Box.createHorizontalStrut(PaintUtil.scale(8)));
		bottom.add(ok);
		bottom.setBorder(new EmptyBorder(PaintUtil.scale(14), 0, 0, 0));

		chrome.body.setLayout(new BorderLayout());
		chrome.body.add(scroll, BorderLayout.CENTER);
		chrome.body.add(bottom, BorderLayout.SOUTH);
		// Enter presses OK and Escape disposes, matching the two buttons.
		getRootPane().setDefaultButton(ok);
		getRootPane().registerKeyboardAction(e -> dispose(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				JComponent.WHEN_IN_FOCUSED_WINDOW);
		pack();
		setLocationRelativeTo(owner);
	}

	/** The format picked for the selected row. */
	@Override
	public void onSelected(int index) {
		// Index -1 comes from an empty or cleared format list and is ignored, as is a call made
		// with no row selected.
		if (index >= 0 && table.getSelectedRow() >= 0) {
			model.rows.get(table.getSelectedRow()).item.selectedIndex = index;
			table.repaint();
		}
	}
}
