/*
 * Builds the main window from a sidebar and the download list. Each sidebar entry runs a Runnable
 * that opens a dialog or calls the download manager. The list has a right-click menu whose actions
 * go to DownloadManager by id. showPanel and hidePanel stack one floating panel over a shared tint
 * in the layered pane, and a resize listener keeps both sized and centred. The nested
 * NewDownloadDialog, opened by showNewDownload from any thread, checks the typed address. It then
 * hands the address to VideoListDialog for a supported video site, or otherwise to
 * DownloadManager.addDownload.
 */
package app.ui.files;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import app.DownloadItem;
import app.DownloadManager;
import app.util.FileLogger;
import app.util.MediaUtils;
import app.util.StringUtil;
import wdm.downloaders.Downloader;
import wdm.ui.style.Fonts;
import wdm.ui.style.Messages;
import wdm.ui.style.Resources;
import wdm.ui.widgets.NavItem;
import wdm.ui.widgets.PaintUtil;
import wdm.ui.widgets.StyledLabel;
import wdm.ui.widgets.WindowChrome;

/**
 * The main window: a sidebar of entries that open the other screens, and the list of downloads in
 * the centre. In-window panels (About, Licence) are shown over a tinted layer by showPanel.
 */
public class AppFrame extends JFrame {

	private static final long serialVersionUID = 4518217736350286419L;

	/**
	 * Source of the selected ids for every row action.
	 */
	private final LinkListPanel linkList;

	// The panel shown over the window and the scrim behind it; both null while none is shown.
	private FloatingPanel currentPanel;
	private TintedPanel tint;

	public AppFrame() {
		setTitle("WDM");
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		Image icon = Resources.loadImage("icon.png");
		// A missing icon leaves the platform default.
		if (icon != null) {
			setIconImage(icon);
		}

		WindowChrome.ChromeParts chrome = WindowChrome.decorateFrame(this, "WDM", true, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Goes through the normal closing path, so EXIT_ON_CLOSE ends the program.
				dispatchEvent(new WindowEvent(AppFrame.this, WindowEvent.WINDOW_CLOSING));
			}
		});

		// The sidebar runs from the header to the bottom edge, so the body keeps no padding of its
		// own; the list gets its padding from its container.
		JPanel body = chrome.body;
		body.setBorder(new EmptyBorder(0, 0, 0, 0));
		body.setLayout(new BorderLayout());
		body.add(buildSidebar(), BorderLayout.WEST);

		JPanel listContainer = new JPanel(new BorderLayout());
		listContainer.setOpaque(false);
		// Padding only at the bottom and right; the sidebar sits flush on the left.
		listContainer.setBorder(new EmptyBorder(0, 0, PaintUtil.scale(6), PaintUtil.scale(4)));
		linkList = new LinkListPanel(listContainer);
		body.add(listContainer, BorderLayout.CENTER);

		// Must come after linkList is assigned, since it reads linkList.getTable().
		installRowMenu();

		// The scrim follows the window size, and the shown panel stays centred in it.
		getLayeredPane().addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				if (tint != null) {
					tint.setBounds(0, 0, getLayeredPane().getWidth(), getLayeredPane().getHeight());
				}
				if (currentPanel != null) {
					// Centred on the frame size; e.g. a frame 1040 wide and a panel 400 wide put
					// the panel at x 320.
					currentPanel.setLocation((getWidth() - currentPanel.getWidth()) / 2,
							(getHeight() - currentPanel.getHeight()) / 2);
				}
			}
		});

		setMinimumSize(new Dimension(PaintUtil.scale(760), PaintUtil.scale(520)));
		setSize(PaintUtil.scale(1040), PaintUtil.scale(680));
		// null centres the window on the screen.
		setLocationRelativeTo(null);
	}

	private JComponent buildSidebar() {
		ShadedPanel sidebar = new ShadedPanel();
		sidebar.setLayout(new BoxLayout(sidebar, BoxLayout.Y_AXIS));
		sidebar.setBorder(new EmptyBorder(PaintUtil.scale(12), PaintUtil.scale(10), PaintUtil.scale(12), PaintUtil.scale(11)));
		// In BorderLayout WEST only the preferred width counts; the height follows the body.
		sidebar.setPreferredSize(new Dimension(PaintUtil.scale(220), PaintUtil.scale(400)));

		sidebar.add(createNavItem("new", "plus", Messages.get("LBL_ADD_LINK"), new Runnable() {
			@Override
			public void run() {
				DownloadManager.getInstance().addLink(null, null);
			}
		}));
		sidebar.add(Box.createVerticalStrut(PaintUtil.scale(14)));
		sidebar.add(createNavItem("batch", "copy", "Par lot", new Runnable() {
			@Override
			public void run() {
				// A new dialog is built each time, while the licence entry below reuses one
				// instance through getInstance.
				new BatchDialog(AppFrame.this).setVisible(true);
			}
		}));
		sidebar.add(Box.createVerticalStrut(PaintUtil.scale(4)));
		sidebar.add(createNavItem("monitor", "globe", "Navigateurs", new Runnable() {
			@Override
			public void run() {
				BrowserMonitorDialog.show(AppFrame.this);
			}
		}));
		sidebar.add(Box.createVerticalStrut(PaintUtil.scale(4)));
		sidebar.add(createNavItem("stats", "clock", "Statistiques", new Runnable() {
			@Override
			public void run() {
				StatisticsDialog.showStatistics(AppFrame.this);
			}
		}));

		sidebar.add(Box.createVerticalStrut(PaintUtil.scale(4)));
		sidebar.add(createNavItem("settings", "server", "Paramètres", new Runnable() {
			@Override
			public void run() {
				SettingsPanel.show(AppFrame.this);
			}
		}));

		// The licence and About entries sit at the bottom of the sidebar.
		sidebar.add(Box.createVerticalGlue());
		sidebar.add(createNavItem("license", "shield", Messages.get("LIC_TITLE"), new Runnable() {
			@Override
			public void run() {
				LicenseDialog.getInstance(AppFrame.this).layoutAndShow();
			}
		}));
		sidebar.add(Box.createVerticalStrut(PaintUtil.scale(4)));
		sidebar.add(createNavItem("about", "info", Messages.get("TITLE_ABOUT"), new Runnable() {
			@Override
			public void run() {
				new AboutDialog(AppFrame.this).layoutAndShow();
			}
		}));
		return sidebar;
	}

	private NavItem createNavItem(String name, String iconName, String label, final Runnable action) {
		NavItem item = new NavItem(name, iconName, label);
		// BoxLayout along Y lines components up by their X alignment, so every entry uses
		// LEFT_ALIGNMENT to start at the same edge.
		item.setAlignmentX(Component.LEFT_ALIGNMENT);
		item.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The listener only forwards to the Runnable given by buildSidebar.
				action.run();
			}
		});
		return item;
	}

	/**
	 * Right-click menu of the list: Pause, Resume, Delete, Open (a finished download only) and Open
	 * folder act on the selected rows. A right click on a row outside the selection selects that row
	 * first.
	 */
	private void installRowMenu() {
		final JTable table = linkList.getTable();
		final JPopupMenu menu = new JPopupMenu();

		JMenuItem pauseItem = new JMenuItem("Pause");
		pauseItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Pause and Resume act on every selected id, while Open and Open folder use only
				// the first.
				for (String id : linkList.getSelectedLinks()) {
					DownloadManager.getInstance().pause(id);
				}
			}
		});
		menu.add(pauseItem);

		JMenuItem resumeItem = new JMenuItem("Reprendre");
		resumeItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				for (String id : linkList.getSelectedLinks()) {
					DownloadManager.getInstance().resume(id, true);
				}
			}
		});
		menu.add(resumeItem);

		JMenuItem deleteItem = new JMenuItem("Supprimer");
		deleteItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				deleteSelected();
			}
		});
		menu.add(deleteItem);

		menu.addSeparator();

		// Only a finished download has a file to open.
		final JMenuItem openItem = new JMenuItem("Ouvrir");
		openItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				openSelected(true);
			}
		});
		menu.add(openItem);

		JMenuItem folderItem = new JMenuItem("Ouvrir le dossier");
		folderItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				openSelected(false);
			}
		});
		menu.add(folderItem);

		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				showMenu(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				showMenu(e);
			}

			// The popup trigger is the press on some systems and the release on others.
			private void showMenu(MouseEvent e) {
				if (!e.isPopupTrigger()) {
					return;
				}
				// A click below the last row gives -1 and shows no menu.
				int row = table.rowAtPoint(e.getPoint());
				if (row < 0) {
					return;
				}
				// A right click inside a multi-row selection keeps that selection, so the actions
				// apply to all of those rows.
				if (!table.isRowSelected(row)) {
					table.setRowSelectionInterval(row, row);
				}
				// Recomputed at each show from the first selected download.
				openItem.setVisible(isFinished(selectedItem()));
				menu.show(table, e.getX(), e.getY());
			}
		});
	}

	private void deleteSelected() {
		String[] ids = linkList.getSelectedLinks();
		// With no selection, no question is asked.
		if (ids.length == 0) {
			return;
		}
		// The wording is singular for one id and gives the count otherwise.
		String question = ids.length == 1
				? "Supprimer ce téléchargement de la liste.\nSupprimer aussi le fichier du disque ?"
				: "Supprimer ces " + ids.length + " téléchargements de la liste.\nSupprimer aussi les fichiers du disque ?";
		int answer = MessageDialogs.showTypedDialog(this, question, "WDM", JOptionPane.YES_NO_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE);
		// Yes removes the items and their files, No only the items; Cancel and closing do nothing.
		if (answer != JOptionPane.YES_OPTION && answer != JOptionPane.NO_OPTION) {
			return;
		}
		// The id array is copied into a list because deleteItems takes one.
		ArrayList<String> list = new ArrayList<String>();
		for (String id : ids) {
			list.add(id);
		}
		// The second argument is true only for Yes, which also removes the files.
		DownloadManager.getInstance().deleteItems(list, answer == JOptionPane.YES_OPTION);
	}

	/** The first selected download, or null. */
	private DownloadItem selectedItem() {
		String[] ids = linkList.getSelectedLinks();
		// Only the first id is looked up, however many rows are selected.
		return ids.length == 0 ? null : DownloadManager.getInstance().getItem(ids[0]);
	}

	private static boolean isFinished(DownloadItem item) {
		// A null item counts as not finished, which hides Open.
		return item != null && item.getState() == DownloadItem.STATE_DONE;
	}

	/** Opens the file, or else the folder, of the first selected download. */
	private void openSelected(boolean file) {
		DownloadItem item = selectedItem();
		if (item == null) {
			return;
		}
		String folder = DownloadManager.getInstance().getFolder(item);
		try {
			if (file) {
				MediaUtils.openFile(item.getFileName(), folder);
			} else {
				MediaUtils.openFolder(item.getFileName(), folder);
			}
		} catch (Exception ex) {
			// The failure is logged and shown, so no exception leaves the menu action.
			FileLogger.log(ex);
			MessageDialogs.showMessage(this, file ? "Impossible d'ouvrir le fichier." : "Impossible d'ouvrir le dossier.", "WDM",
					JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Shows a panel over the window, above a tinted layer that takes the mouse. The panel's bounds
	 * are already set by FloatingPanel.layoutAndShow. A panel already shown is replaced.
	 */
	public void showPanel(FloatingPanel panel) {
		// Showing the same panel again does not hide it. Another panel goes through hidePanel,
		// which also drops the tint, so the tint is rebuilt just below.
		if (currentPanel != null && currentPanel != panel) {
			hidePanel(currentPanel);
		}
		JLayeredPane layers = getLayeredPane();
		if (tint == null) {
			tint = new TintedPanel(150);
			tint.setBounds(0, 0, layers.getWidth(), layers.getHeight());
			// PALETTE_LAYER lies under MODAL_LAYER, so the panel always paints above the tint and
			// the tint covers the rest of the window.
			layers.add(tint, JLayeredPane.PALETTE_LAYER);
		}
		// Guards against adding the same panel twice when it is shown again.
		if (panel.getParent() != layers) {
			layers.add(panel, JLayeredPane.MODAL_LAYER);
		}
		currentPanel = panel;
		// Components are added while the window is showing, so layout and paint are requested by
		// hand.
		layers.revalidate();
		layers.repaint();
	}

	/** Removes the panel and, with the last panel gone, the tinted layer. */
	public void hidePanel(FloatingPanel panel) {
		JLayeredPane layers = getLayeredPane();
		if (panel != null && panel.getParent() == layers) {
			layers.remove(panel);
		}
		// Hiding a panel that is not the current one removes only that panel and leaves the tint.
		// A null panel while none is current still drops the tint.
		if (panel == currentPanel) {
			currentPanel = null;
			if (tint != null) {
				layers.remove(tint);
				tint = null;
			}
		}
		layers.revalidate();
		layers.repaint();
	}

	/**
	 * Opens the new-download dialog (DownloadManager.addLink). The URL and the file name, either
	 * of which may be null, fill its fields. It can be called from any thread.
	 */
	public static void showNewDownload(final String url, final String name) {
		// Off the event thread, the call re-posts itself and returns at once; the dialog is then
		// built on the event thread.
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					showNewDownload(url, name);
				}
			});
			return;
		}
		// The dialog belongs to the main window when one is open.
		JFrame owner = null;
		// The first visible AppFrame found becomes the owner; with none, the dialog has no owner
		// and is centred on the screen.
		for (Frame f : Frame.getFrames()) {
			if (f instanceof AppFrame && f.isVisible()) {
				owner = (JFrame) f;
				break;
			}
		}
		NewDownloadDialog dialog = new NewDownloadDialog(owner);
		dialog.fill(url, name);
		// The dialog is not modal, so this returns as soon as it is shown.
		dialog.setVisible(true);
	}

	/**
	 * The new-download dialog: the address of the file, then its name and folder (FolderField).
	 * OK adds the download; an empty address is refused with a message and the dialog stays open.
	 */
	static final class NewDownloadDialog extends JDialog {

		private static final long serialVersionUID = -2741730520949616633L;

		private final JTextField urlField = new JTextField();
		/**
		 * folderField gives the file name through getText and the folder through getFolder.
		 */
		private final FolderField folderField = new FolderField();

		NewDownloadDialog(JFrame owner) {
			// false makes the dialog non-modal.
			super(owner, "WDM", false);
			WindowChrome.ChromeParts chrome = WindowChrome.decorateDialog(this, "Nouveau téléchargement", null);

			JPanel form = new JPanel();
			form.setOpaque(false);
			form.setLayout(new BoxLayout(form, BoxLayout.Y_AXIS));

			StyledLabel urlLabel = new StyledLabel("Adresse (URL)", Fonts.getCaptionMediumFont(), StyledLabel.TextStyle.MUTED);
			urlLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
			form.add(urlLabel);
			form.add(Box.createVerticalStrut(PaintUtil.scale(6)));

			urlField.putClientProperty("wdm.placeholder", "https://");
			urlField.setAlignmentX(Component.LEFT_ALIGNMENT);
			urlField.setPreferredSize(new Dimension(PaintUtil.scale(420), PaintUtil.scale(38)));
			// A fixed maximum height keeps BoxLayout from stretching the field vertically, while
			// the width may grow.
			urlField.setMaximumSize(new Dimension(Integer.MAX_VALUE, PaintUtil.scale(38)));
			form.add(urlField);
			form.add(Box.createVerticalStrut(PaintUtil.scale(14)));

			folderField.setAlignmentX(Component.LEFT_ALIGNMENT);
			form.add(folderField);

			JButton cancelButton = new JButton(Messages.get("CANCEL"));
			cancelButton.putClientProperty("wdm.variant", "ghost");
			cancelButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					dispose();
				}
			});
			JButton okButton = new JButton(Messages.get("MB_OK"));
			okButton.putClientProperty("wdm.variant", "primary");
			okButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					submit();
				}
			});

			Box buttons = Box.createHorizontalBox();
			buttons.add(Box.createHorizontalGlue());
			buttons.add(cancelButton);
			buttons.add(Box.createHorizontalStrut(PaintUtil.scale(8)));
			buttons.add(okButton);
			buttons.setBorder(new EmptyBorder(PaintUtil.scale(18), 0, 0, 0));

			JPanel body = chrome.body;
			body.setLayout(new BorderLayout());
			body.add(form, BorderLayout.CENTER);
			body.add(buttons, BorderLayout.SOUTH);

			// Enter validates from any field, Escape closes.
			getRootPane().setDefaultButton(okButton);
			getRootPane().registerKeyboardAction(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					dispose();
				}
			}, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

			pack();
			// The dialog is at least 520 scaled pixels wide, or wider if the packed content needs
			// it.
			setSize(Math.max(getWidth(), PaintUtil.scale(520)), getHeight());
			setLocationRelativeTo(owner);
		}

		void fill(String url, String name) {
			// A null argument leaves its field unchanged.
			if (url != null) {
				urlField.setText(url);
			}
			if (name != null) {
				folderField.setText(name);
			}
		}

		/**
		 * Adds the download, or the video of a streaming page (yt-dlp). A blank name or an automatic
		 * folder is left to the manager, which takes the name from the address (a video: its title)
		 * and the folder of the file's category.
		 */
		void submit() {
			// A null text counts as empty, and the address is trimmed before the check.
			String url = urlField.getText() == null ? "" : urlField.getText().trim();
			if (url.isEmpty()) {
				MessageDialogs.showMessage(this, "Saisissez l'adresse du fichier à télécharger.", "WDM",
						JOptionPane.WARNING_MESSAGE);
				urlField.requestFocus();
				return;
			}
			String fileName = folderField.getText() == null ? "" : folderField.getText().trim();
			// Only a typed name is sanitized; an empty one reaches the manager as an empty string.
			if (!fileName.isEmpty()) {
				fileName = MediaUtils.sanitizeFileName(fileName);
			}
			// A blank folder becomes null.
			String folder = StringUtil.isBlank(folderField.getFolder()) ? null : folderField.getFolder();
			Downloader.DownloadRequest request = new Downloader.DownloadRequest();
			request.setUrl(url);
			// Addresses of supported video sites go to VideoListDialog with the dialog's owner,
			// which may be null.
			if (MediaUtils.isSupportedVideoSite(url)) {
				VideoListDialog.addStreaming(getOwner(), request, fileName, folder);
			} else {
				DownloadManager.getInstance().addDownload(fileName, folder, request, true, "", 0, 0);
			}
			// The dialog closes once the request is handed off, on both paths.
			dispose();
		}
	}
}
