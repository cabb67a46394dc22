/*
 * Shows an application-modal Swing dialog for picking a file, several files or a folder, with a
 * sidebar of places, a breadcrumb path that can be edited, a sortable file table, a text filter
 * and a button that hands off to the platform's native chooser. The constructor picks a start
 * folder, builds every widget, applies the theme and only then calls navigateTo, because
 * navigation writes into the table, breadcrumb and buttons. navigateTo is the single route for
 * every move: it updates the back/forward stacks, the nav buttons, the breadcrumb and the listing.
 * reloadFiles filters the folder's entries by mode and FileFilter and hands them to
 * FileTableModel, which applies the search text and the sort. confirmSelection, openSystemDialog
 * and cancel set approved and dispose the dialog, after which the caller reads isApproved and
 * getSelectedFile or getSelectedFiles.
 */
package app.ui.files;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

import app.AppSettings;
import wdm.ui.style.Fonts;
import wdm.ui.style.Messages;
import wdm.ui.style.Palette;
import wdm.ui.widgets.Icons;
import wdm.ui.widgets.PaintUtil;
import wdm.ui.widgets.StyledLabel;
import wdm.ui.widgets.WindowChrome;
import app.util.MediaUtils;
import app.util.SizeFormat;

/**
 * Building the dialog does not show it; as an application-modal JDialog, setVisible(true) blocks
 * the caller until one of the paths that call dispose runs. The Themeable methods applyTheme and
 * updateTexts can be called again later to refresh colours and texts.
 */
public class FileChooserDialog extends JDialog implements Themeable {

    private static final long serialVersionUID = 1L;

    // Type de sélection
    public static final int MODE_FILE = 0;
    /**
     * Every mode test in this class compares against MODE_FOLDER alone, so any other mode value,
     * MODE_FILES_AND_FOLDERS included, takes the file branches.
     */
    public static final int MODE_FOLDER = 1;
    public static final int MODE_FILES_AND_FOLDERS = 2;

    // Type de dialogue
    public static final int TYPE_OPEN = 0;
    /**
     * dialogType only changes the title, the confirm button text and the save flag passed to the
     * native chooser; the listing and confirmation logic are the same for open and save.
     */
    public static final int TYPE_SAVE = 1;

    private final int chooserMode;
    private final int dialogType;
    /**
     * Starts as the caller's filter and is replaced whenever the filter combo changes; null means
     * every file is listed, and folders are never filtered.
     */
    private FileFilter fileFilter;
    private boolean multiSelect;
    private File currentDir;
    /**
     * In folder mode this follows the current folder or the folder row picked; in other modes it
     * is set by a file row, by the name field at confirmation, or by the native chooser.
     */
    private File selectedFile;
    /**
     * Filled only when several rows are confirmed with multiSelect on, or by the native chooser;
     * otherwise it stays empty and getSelectedFiles falls back to selectedFile.
     */
    private File[] selectedFiles = new File[0];
    /**
     * Stays false unless a confirmation or a native choice produced a file, so closing the window,
     * Cancel and an empty confirmation all leave it false.
     */
    private boolean approved = false;

    // Navigation
    private final Stack<File> backStack = new Stack<>();
    /**
     * backStack holds folders left by history-saving moves; forwardStack holds folders left by
     * goBack and is cleared by any new history-saving move.
     */
    private final Stack<File> forwardStack = new Stack<>();

    // Widgets / Style
    private WindowChrome.ChromeParts dialogFrame;

    // Barre latérale (Places)
    private JPanel sidebar;

    // Barre d'adresse / chemin éditable
    private JTextField pathField;
    private JPanel pathContainer;
    /**
     * True while the breadcrumb is swapped out for the editable path field; the toggle button
     * flips it.
     */
    private boolean pathEditing = false;

    private JButton backButton, forwardButton, upButton, refreshButton, newFolderButton;
    private JButton pathToggleButton;

    // Barre de recherche locale
    private JTextField filterField;

    // Table des fichiers
    private JTable fileTable;
    private FileTableModel tableModel;

    // Bas de page: Nom du fichier / Dossier sélectionné
    private JTextField fileNameField;
    private JLabel folderLabel;

    // Combo filtres
    private JComboBox<FilterItem> filterCombo;

    // Boutons d'action
    private JButton confirmButton, cancelButton;
    private JButton systemDialogButton;

    private JPanel pathBar;

    /**
     * startDir is used only if it is an existing directory; initialName can both supply a fallback
     * folder and pre-fill the selection. The fields below must be set before buildUi, because
     * buildBottomBar reads selectedFile and currentDir to pre-fill its widgets.
     */
    public FileChooserDialog(Window parent, int mode, int type, File startDir, File initialName, FileFilter filter, boolean multiSelect) {
        super(parent, Dialog.ModalityType.APPLICATION_MODAL);
        this.chooserMode = mode;
        this.dialogType = type;
        this.fileFilter = filter;
        this.multiSelect = multiSelect;

        // Dossier initial
        File dir = startDir;
        // Fallback order: startDir, then the parent of initialName, then the folder stored in
        // AppSettings by a previous confirmation, then user.home. For example, startDir null and
        // initialName /tmp/report.pdf with /tmp present gives /tmp.
        if (dir == null || !dir.exists() || !dir.isDirectory()) {
            if (initialName != null && initialName.getParentFile() != null && initialName.getParentFile().exists()) {
                dir = initialName.getParentFile();
            } else {
                String lastLoc = AppSettings.getInstance().getLastChooserDir();
                if (lastLoc != null && new File(lastLoc).exists()) {
                    dir = new File(lastLoc);
                } else {
                    dir = new File(System.getProperty("user.home"));
                }
            }
        }
        this.currentDir = dir;

        // isDirectory is false for a path that does not exist yet, so a new name to save under is
        // kept as the initial selection.
        if (initialName != null && !initialName.isDirectory()) {
            this.selectedFile = initialName;
        } else if (mode == MODE_FOLDER) {
            this.selectedFile = dir;
        }

        // The theme needs the built widgets, and navigateTo fills the table and breadcrumb;
        // passing false keeps the start folder out of the back history.
        buildUi();
        applyTheme();
        navigateTo(dir, false);
    }

    public boolean isApproved() {
        return approved;
    }

    public File getSelectedFile() {
        return selectedFile;
    }

    public File[] getSelectedFiles() {
        // Order of preference: the multi-selection array if it has entries, then a one-element
        // array of selectedFile, then an empty array, so the result is never null.
        return selectedFiles != null && selectedFiles.length > 0 ? selectedFiles : (selectedFile != null ? new File[]{selectedFile} : new File[0]);
    }

    public File getCurrentDirectory() {
        return currentDir;
    }

    private String dialogTitle() {
        if (chooserMode == MODE_FOLDER) {
            return localize("CHOOSE_FOLDER_TITLE", "Sélectionner un dossier");
        }
        if (dialogType == TYPE_SAVE) {
            return localize("SAVE_FILE_TITLE", "Enregistrer sous");
        }
        return localize("OPEN_FILE_TITLE", "Ouvrir un fichier");
    }

    private String confirmText() {
        if (chooserMode == MODE_FOLDER) {
            return localize("BTN_CHOOSE_FOLDER", "Sélectionner ce dossier");
        }
        if (dialogType == TYPE_SAVE) {
            return localize("BTN_SAVE", "Enregistrer");
        }
        return localize("BTN_OPEN", "Ouvrir");
    }

    private static String localize(String key, String fallback) {
        String value = Messages.get(key);
        // Messages.get returning null or echoing the key back is treated as a missing translation,
        // and the French fallback is used instead.
        return (value == null || value.equals(key)) ? fallback : value;
    }

    // =========================================================================
    // CONSTRUCTION DE L'INTERFACE SWING
    // =========================================================================

    private void buildUi() {
        setTitle(dialogTitle());
        setSize(PaintUtil.scale(920), PaintUtil.scale(600));
        setMinimumSize(new Dimension(PaintUtil.scale(760), PaintUtil.scale(480)));
        // Placed after setSize so the centering uses the final dialog size.
        setLocationRelativeTo(getParent());

        // The chrome's close action runs cancel, so closing the window leaves approved false,
        // exactly as the Cancel button does.
        dialogFrame = WindowChrome.decorateDialog(this, dialogTitle(), e -> cancel());
        installResizeHandler();

        JPanel body = dialogFrame.body;
        body.setLayout(new BorderLayout(0, 0));
        body.setBorder(new EmptyBorder(0, 0, 0, 0));

        JPanel mainPanel = new JPanel(new BorderLayout(0, 0));
        mainPanel.setOpaque(false);

        // Sidebar (Left)
        sidebar = buildSidebar();
        mainPanel.add(sidebar, BorderLayout.WEST);

        // Content Area (Center)
        JPanel contentArea = new JPanel(new BorderLayout(0, 0));
        contentArea.setOpaque(false);
        contentArea.add(buildToolbar(), BorderLayout.NORTH);
        contentArea.add(buildFileList(), BorderLayout.CENTER);
        contentArea.add(buildBottomBar(), BorderLayout.SOUTH);

        mainPanel.add(contentArea, BorderLayout.CENTER);
        body.add(mainPanel, BorderLayout.CENTER);
    }

    /**
     * Mouse presses on the chrome root record the screen point and the size at that moment; drags
     * then grow or shrink the width and height by the pointer offset, with the top-left corner
     * fixed.
     */
    private void installResizeHandler() {
        MouseAdapter adapter = new MouseAdapter() {
            private Point pressScreen;
            private Dimension startSize;

            @Override
            public void mousePressed(MouseEvent e) {
                pressScreen = e.getLocationOnScreen();
                startSize = getSize();
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                if (pressScreen == null) return;
                Point p = e.getLocationOnScreen();
                int dx = p.x - pressScreen.x;
                int dy = p.y - pressScreen.y;
                // Each side is clamped to the minimum size. For example, starting at 920 wide and
                // dragging 300 pixels left gives max(760, 620) = 760 at scale 1.
                int nw = Math.max(getMinimumSize().width, startSize.width + dx);
                int nh = Math.max(getMinimumSize().height, startSize.height + dy);
                setSize(nw, nh);
            }
        };
        dialogFrame.root.addMouseListener(adapter);
        dialogFrame.root.addMouseMotionListener(adapter);
    }

    // -------------------------------------------------------------------------
    // 1. BARRE LATÉRALE (SIDEBAR)
    // -------------------------------------------------------------------------
    private JPanel buildSidebar() {
        JPanel side = new JPanel();
        side.setLayout(new BoxLayout(side, BoxLayout.Y_AXIS));
        side.setPreferredSize(new Dimension(PaintUtil.scale(210), 0));
        side.setBorder(new MatteBorder(0, 0, 0, 1, Palette.getHoverSoft()));
        side.setOpaque(true);

        side.add(Box.createVerticalStrut(PaintUtil.scale(10)));

        // Section : Raccourcis (Quick Access)
        StyledLabel quickHeader = new StyledLabel("ACCÈS RAPIDE", Fonts.getFont(3, 10f), StyledLabel.TextStyle.MUTED);
        quickHeader.setBorder(new EmptyBorder(0, PaintUtil.scale(16), PaintUtil.scale(4), PaintUtil.scale(10)));
        side.add(quickHeader);

        // Raccourcis Home / Maison
        String home = System.getProperty("user.home");
        addPlaceEntry(side, "folder", "Dossier personnel", new File(home));
        addPlaceEntry(side, "download", "Téléchargements", new File(MediaUtils.getDefaultDownloadDir()));
        addPlaceEntry(side, "program", "Bureau", new File(home, "Desktop"));
        addPlaceEntry(side, "document", "Documents", new File(home, "Documents"));
        addPlaceEntry(side, "video", "Vidéos", new File(home, "Videos"));
        addPlaceEntry(side, "music", "Musique", new File(home, "Music"));
        addPlaceEntry(side, "copy", "Images", new File(home, "Pictures"));

        side.add(Box.createVerticalStrut(PaintUtil.scale(16)));

        // Section : Disques de l'ordinateur (This PC / Devices)
        StyledLabel devicesHeader = new StyledLabel("LECTEURS", Fonts.getFont(3, 10f), StyledLabel.TextStyle.MUTED);
        devicesHeader.setBorder(new EmptyBorder(0, PaintUtil.scale(16), PaintUtil.scale(4), PaintUtil.scale(10)));
        side.add(devicesHeader);

        // listRoots may return null, which is checked before looping; each root becomes a drive
        // entry labelled by its path.
        File[] roots = File.listRoots();
        if (roots != null) {
            for (File root : roots) {
                String name = root.getAbsolutePath();
                if (NativeDialogs.isWindows()) {
                    // A Windows root such as C:\ loses its backslash and is shown as "Disque
                    // (C:)"; on other systems only "/" gets a friendly label.
                    name = "Disque (" + root.getAbsolutePath().replace("\\", "") + ")";
                } else if (name.equals("/")) {
                    name = "Système (/)";
                }
                addPlaceEntry(side, "server", name, root);
            }
        }

        // Médias montés sous Linux
        if (NativeDialogs.isLinux()) {
            String userName = System.getProperty("user.name");
            // Only subfolders of /media/<user.name> are added, one entry per mounted folder.
            File mediaDir = new File("/media/" + userName);
            if (mediaDir.exists() && mediaDir.isDirectory()) {
                File[] mounts = mediaDir.listFiles();
                if (mounts != null) {
                    for (File m : mounts) {
                        if (m.isDirectory()) {
                            addPlaceEntry(side, "server", m.getName(), m);
                        }
                    }
                }
            }
        }

        side.add(Box.createVerticalGlue());
        return side;
    }

    /**
     * Adds one hover-highlighted button per place. The entry is skipped unless the folder exists,
     * is the home folder, or has a path containing "Desktop" or "Downloads"; those two are shown
     * even when missing, while the click handler below navigates only to folders that exist.
     */
    private void addPlaceEntry(JPanel side, String iconName, String label, File directory) {
        // Bureau et Téléchargements sont affichés même s'ils n'existent pas
        if (!(directory != null && (directory.exists() || directory.getAbsolutePath().equals(System.getProperty("user.home")))
                || directory.getAbsolutePath().contains("Desktop") || directory.getAbsolutePath().contains("Downloads"))) {
            return;
        }

        JButton btn = new JButton(label, Icons.getIcon(iconName, PaintUtil.scale(16), Palette.getTextSecondary()));
        btn.setFont(Fonts.getFont(1, 12.5f));
        btn.setForeground(Palette.getText());
        btn.setHorizontalAlignment(SwingConstants.LEFT);
        btn.setIconTextGap(PaintUtil.scale(10));
        btn.setFocusPainted(false);
        btn.setBorderPainted(false);
        btn.setContentAreaFilled(false);
        btn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        btn.setMaximumSize(new Dimension(Integer.MAX_VALUE, PaintUtil.scale(32)));
        btn.setPreferredSize(new Dimension(PaintUtil.scale(195), PaintUtil.scale(32)));
        btn.setBorder(new EmptyBorder(PaintUtil.scale(4), PaintUtil.scale(14), PaintUtil.scale(4), PaintUtil.scale(10)));

        btn.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                btn.setContentAreaFilled(true);
                btn.setBackground(Palette.getDivider());
            }
            @Override
            public void mouseExited(MouseEvent e) {
                btn.setContentAreaFilled(false);
            }
        });

        btn.addActionListener(e -> {
            // A listed folder can disappear or be missing from the start, so existence is checked
            // at click time and a missing folder does nothing.
            if (directory.exists()) {
                navigateTo(directory, true);
            }
        });

        side.add(btn);
    }

    // -------------------------------------------------------------------------
    // 2. BARRE D'OUTILS ET CHEMIN D'ACCÈS
    // -------------------------------------------------------------------------
    private JPanel buildToolbar() {
        JPanel toolbar = new JPanel(new BorderLayout(PaintUtil.scale(8), 0));
        toolbar.setOpaque(true);
        toolbar.setBackground(Palette.getSurfaceVariant());
        toolbar.setBorder(BorderFactory.createCompoundBorder(
                new MatteBorder(0, 0, 1, 0, Palette.getHoverSoft()),
                new EmptyBorder(PaintUtil.scale(8), PaintUtil.scale(14), PaintUtil.scale(8), PaintUtil.scale(14))
        ));

        // Navigation (Left)
        JPanel navPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, PaintUtil.scale(4), 0));
        navPanel.setOpaque(false);

        backButton = createNavButton("arrow-left", e -> goBack());
        // Back and forward start disabled because both stacks are empty; from then on,
        // updateNavButtons re-enables them after each navigation.
        backButton.setEnabled(false);

        forwardButton = createNavButton("chevron-right", e -> goForward());
        forwardButton.setEnabled(false);

        upButton = createNavButton("chevron-up", e -> goUp());
        refreshButton = createNavButton("refresh", e -> refresh());

        navPanel.add(backButton);
        navPanel.add(forwardButton);
        navPanel.add(upButton);
        navPanel.add(refreshButton);

        toolbar.add(navPanel, BorderLayout.WEST);

        // Chemin interactif (Center)
        pathContainer = new JPanel(new BorderLayout());
        pathContainer.setOpaque(false);

        // Barre de fil d'Ariane
        pathBar = new JPanel(new FlowLayout(FlowLayout.LEFT, PaintUtil.scale(2), 0));
        pathBar.setOpaque(false);
        pathBar.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
        pathBar.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Only a click on the bar's empty area starts editing; clicks on the crumb buttons
                // have those buttons as their source and navigate instead.
                if (e.getClickCount() == 1 && e.getSource() == pathBar) {
                    setPathEditing(true);
                }
            }
        });

        // Champ de saisie du chemin
        pathField = new JTextField();
        pathField.setFont(Fonts.getFont(0, 12.5f));
        pathField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    // The typed path is trimmed and must name an existing directory; either way,
                    // Enter leaves edit mode so the breadcrumb returns.
                    File f = new File(pathField.getText().trim());
                    if (f.exists() && f.isDirectory()) {
                        navigateTo(f, true);
                    } else {
                        MessageDialogs.showMessage(FileChooserDialog.this, "Le dossier spécifié n'existe pas.", "Erreur", JOptionPane.WARNING_MESSAGE);
                    }
                    setPathEditing(false);
                } else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    setPathEditing(false);
                }
            }
        });

        pathContainer.add(pathBar, BorderLayout.CENTER);

        // Bouton bascule du mode d'édition
        pathToggleButton = createNavButton("copy", e -> setPathEditing(!pathEditing));
        pathToggleButton.setToolTipText("Saisir ou copier le chemin absolu");
        pathContainer.add(pathToggleButton, BorderLayout.EAST);

        JPanel pathBox = new JPanel(new BorderLayout());
        pathBox.setOpaque(true);
        pathBox.setBackground(Palette.getPanel());
        pathBox.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Palette.getSelected(), 1, true),
                new EmptyBorder(PaintUtil.scale(2), PaintUtil.scale(8), PaintUtil.scale(2), PaintUtil.scale(4))
        ));
        pathBox.add(pathContainer, BorderLayout.CENTER);

        toolbar.add(pathBox, BorderLayout.CENTER);

        // Recherche dans le dossier et bouton création dossier (Right)
        JPanel rightToolbarPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, PaintUtil.scale(6), 0));
        rightToolbarPanel.setOpaque(false);

        filterField = new JTextField(12);
        filterField.setFont(Fonts.getFont(0, 12f));
        filterField.putClientProperty("wdm.placeholder", "Filtrer...");
        filterField.putClientProperty("wdm.leadingIcon", "search");
        filterField.getDocument().addDocumentListener(new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e) { applyFilter(); }
            @Override public void removeUpdate(DocumentEvent e) { applyFilter(); }
            @Override public void changedUpdate(DocumentEvent e) { applyFilter(); }
        });
        rightToolbarPanel.add(filterField);

        newFolderButton = new JButton("Nouveau dossier", Icons.getIcon("plus", PaintUtil.scale(14), Palette.getText()));
        newFolderButton.setFont(Fonts.getFont(1, 12f));
        newFolderButton.setFocusPainted(false);
        newFolderButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        newFolderButton.addActionListener(e -> createFolder());
        rightToolbarPanel.add(newFolderButton);

        toolbar.add(rightToolbarPanel, BorderLayout.EAST);

        return toolbar;
    }

    private JButton createNavButton(String iconName, ActionListener action) {
        JButton btn = new JButton(Icons.getIcon(iconName, PaintUtil.scale(14), Palette.getTextSecondary()));
        btn.setPreferredSize(new Dimension(PaintUtil.scale(28), PaintUtil.scale(28)));
        btn.setFocusPainted(false);
        btn.setBorderPainted(false);
        btn.setContentAreaFilled(false);
        btn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        btn.addActionListener(action);
        btn.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                if (btn.isEnabled()) {
                    btn.setContentAreaFilled(true);
                    btn.setBackground(Palette.getDivider());
                }
            }
            @Override
            public void mouseExited(MouseEvent e) {
                btn.setContentAreaFilled(false);
            }
        });
        return btn;
    }

    /**
     * Swaps the content of pathContainer between the editable field alone and the breadcrumb plus
     * toggle button. revalidate and repaint are needed because components were removed and added
     * after layout.
     */
    private void setPathEditing(boolean editing) {
        pathEditing = editing;
        pathContainer.removeAll();
        if (editing) {
            pathField.setText(currentDir != null ? currentDir.getAbsolutePath() : "");
            pathContainer.add(pathField, BorderLayout.CENTER);
            // The field is filled with the absolute path and fully selected, so typing replaces it
            // and a copy shortcut takes the whole path.
            pathField.requestFocusInWindow();
            pathField.selectAll();
        } else {
            pathContainer.add(pathBar, BorderLayout.CENTER);
            pathContainer.add(pathToggleButton, BorderLayout.EAST);
        }
        pathContainer.revalidate();
        pathContainer.repaint();
    }

    /**
     * Rebuilds the breadcrumb from scratch, one button per ancestor of currentDir from the root
     * down, with a chevron between buttons.
     */
    private void refreshPathBar() {
        pathBar.removeAll();
        if (currentDir == null) return;

        // Calcul des dossiers parents
        List<File> paths = new ArrayList<>();
        File dir = currentDir;
        while (dir != null) {
            // Inserting each parent at index 0 orders the list root first: /home/user/Videos gives
            // [/, /home, /home/user, /home/user/Videos].
            paths.add(0, dir);
            dir = dir.getParentFile();
        }

        for (int i = 0; i < paths.size(); i++) {
            File f = paths.get(i);
            String name = f.getName();
            // A root has an empty name, so its absolute path is shown instead.
            if (name.isEmpty()) {
                name = f.getAbsolutePath(); // ex: "C:\" ou "/"
            }

            JButton btn = new JButton(name);
            btn.setFont(Fonts.getFont(i == paths.size() - 1 ? 2 : 0, 12f));
            // The last crumb is the current folder and is drawn with a different font and the
            // accent colour.
            btn.setForeground(i == paths.size() - 1 ? Palette.getPrimaryAccent() : Palette.getText());
            btn.setBorderPainted(false);
            btn.setContentAreaFilled(false);
            btn.setFocusPainted(false);
            btn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            // Clicking a crumb records history unless it is the current folder; clicking the
            // current one just reloads it, because navigateTo pushes only when the folder changes.
            btn.addActionListener(e -> navigateTo(f, true));

            btn.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent e) {
                    btn.setContentAreaFilled(true);
                    btn.setBackground(Palette.getDivider());
                }
                @Override
                public void mouseExited(MouseEvent e) {
                    btn.setContentAreaFilled(false);
                }
            });

            pathBar.add(btn);

            // Separators go only between crumbs, so n crumbs get n-1 chevrons.
            if (i < paths.size() - 1) {
                JLabel sep = new JLabel(Icons.getIcon("chevron-right", PaintUtil.scale(10), Palette.getTextFaint()));
                pathBar.add(sep);
            }
        }

        pathBar.revalidate();
        pathBar.repaint();
    }

    // -------------------------------------------------------------------------
    // 3. TABLE / LISTE DES FICHIERS
    // -------------------------------------------------------------------------
    private JPanel buildFileList() {
        JPanel center = new JPanel(new BorderLayout());
        center.setOpaque(true);
        center.setBackground(Palette.getBackground());

        tableModel = new FileTableModel();
        fileTable = new JTable(tableModel);
        fileTable.setFont(Fonts.getFont(0, 12.5f));
        fileTable.setRowHeight(PaintUtil.scale(30));
        fileTable.setShowGrid(false);
        fileTable.setIntercellSpacing(new Dimension(0, 0));
        fileTable.setFillsViewportHeight(true);
        // Single-row selection unless multiSelect was requested, which allows several ranges for
        // confirmSelection to collect.
        fileTable.setSelectionMode(multiSelect ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION : ListSelectionModel.SINGLE_SELECTION);

        // Entêtes
        JTableHeader header = fileTable.getTableHeader();
        header.setFont(Fonts.getFont(1, 12f));
        header.setReorderingAllowed(false);
        header.setPreferredSize(new Dimension(0, PaintUtil.scale(30)));

        // Configuration des largeurs de colonnes
        fileTable.getColumnModel().getColumn(0).setPreferredWidth(PaintUtil.scale(380)); // Nom
        fileTable.getColumnModel().getColumn(1).setPreferredWidth(PaintUtil.scale(150)); // Date
        fileTable.getColumnModel().getColumn(2).setPreferredWidth(PaintUtil.scale(120)); // Type
        fileTable.getColumnModel().getColumn(3).setPreferredWidth(PaintUtil.scale(90));  // Taille

        // Renderer personnalisé pour la colonne du Nom avec des icônes
        fileTable.getColumnModel().getColumn(0).setCellRenderer(new FileCellRenderer());

        // Alignement droit pour la taille
        DefaultTableCellRenderer rightRenderer = new DefaultTableCellRenderer();
        rightRenderer.setHorizontalAlignment(SwingConstants.RIGHT);
        fileTable.getColumnModel().getColumn(3).setCellRenderer(rightRenderer);

        // Tri par clic sur la colonne
        header.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int col = fileTable.columnAtPoint(e.getPoint());
                if (col >= 0) {
                    // sortBy flips the direction when the same column is clicked again and
                    // otherwise sorts the new column ascending.
                    tableModel.sortBy(col);
                    // Les entêtes relisent leur nom pour suivre la flèche du tri
                    for (int i = 0; i < fileTable.getColumnCount(); i++) {
                        fileTable.getColumnModel().getColumn(i).setHeaderValue(tableModel.getColumnName(i));
                    }
                    header.repaint();
                }
            }
        });

        // Double clic pour naviguer ou valider
        fileTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A double-click opens a folder row or confirms a file row, using the row the
                // first click selected.
                if (e.getClickCount() == 2) {
                    int row = fileTable.getSelectedRow();
                    if (row >= 0) {
                        File selected = tableModel.fileAt(row);
                        if (selected.isDirectory()) {
                            navigateTo(selected, true);
                        } else {
                            // In folder mode only folders are listed, so this guard keeps a stray
                            // file row from confirming the dialog.
                            if (chooserMode != MODE_FOLDER) {
                                confirmSelection();
                            }
                        }
                    }
                }
            }
        });

        // Sélection simple
        fileTable.getSelectionModel().addListSelectionListener(e -> {
            // Waits for the selection to settle; getSelectedRow gives the first highlighted row
            // when several are. Outside folder mode a folder row is not a selection, the name field
            // takes only file names, and the folder label changes only in folder mode, where it
            // exists.
            if (!e.getValueIsAdjusting()) {
                int row = fileTable.getSelectedRow();
                if (row >= 0) {
                    File selected = tableModel.fileAt(row);
                    if (chooserMode == MODE_FOLDER || !selected.isDirectory())
                        this.selectedFile = selected;
                    if (fileNameField != null && !selected.isDirectory()) {
                        fileNameField.setText(selected.getName());
                    }
                    if (folderLabel != null && selected.isDirectory() && chooserMode == MODE_FOLDER) {
                        folderLabel.setText(selected.getAbsolutePath());
                    }
                }
            }
        });

        // Commande clavier rapide (Entrée pour ouvrir, Retour arrière pour remonter, F5 pour actualiser)
        fileTable.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Enter opens a folder row or confirms a file row; it is consumed so JTable's own
                // Enter action does not also move the selection down.
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    int row = fileTable.getSelectedRow();
                    if (row >= 0) {
                        File selected = tableModel.fileAt(row);
                        if (selected.isDirectory()) {
                            navigateTo(selected, true);
                        } else {
                            confirmSelection();
                        }
                    }
                    e.consume();
                } else if (e.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
                    // Backspace goes to the parent and is consumed so it triggers no other table
                    // action.
                    goUp();
                    e.consume();
                } else if (e.getKeyCode() == KeyEvent.VK_F5) {
                    // F5 reloads the listing only; it is not consumed.
                    refresh();
                }
            }
        });

        JScrollPane scrollPane = new JScrollPane(fileTable);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        scrollPane.getViewport().setBackground(Palette.getBackground());

        center.add(scrollPane, BorderLayout.CENTER);
        return center;
    }

    // -------------------------------------------------------------------------
    // 4. BARRE INFÉRIEURE (Actions)
    // -------------------------------------------------------------------------
    private JPanel buildBottomBar() {
        JPanel bottom = new JPanel(new BorderLayout(PaintUtil.scale(10), PaintUtil.scale(6)));
        bottom.setOpaque(true);
        bottom.setBackground(Palette.getSurfaceVariant());
        bottom.setBorder(BorderFactory.createCompoundBorder(
                new MatteBorder(1, 0, 0, 0, Palette.getHoverSoft()),
                new EmptyBorder(PaintUtil.scale(10), PaintUtil.scale(16), PaintUtil.scale(12), PaintUtil.scale(16))
        ));

        // Gauche: Champ de saisie du nom (ou sélection dossier)
        JPanel leftInputs = new JPanel();
        leftInputs.setLayout(new BoxLayout(leftInputs, BoxLayout.Y_AXIS));
        leftInputs.setOpaque(false);

        // Exactly one of folderLabel and fileNameField is created, depending on the mode, which is
        // why the rest of the class null-checks them before use.
        if (chooserMode == MODE_FOLDER) {
            JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, PaintUtil.scale(6), 0));
            row.setOpaque(false);
            JLabel ico = new JLabel(Icons.getIcon("folder", PaintUtil.scale(16), Palette.getPrimaryAccent()));
            StyledLabel lab = new StyledLabel("Dossier sélectionné :", Fonts.getFont(1, 12f), StyledLabel.TextStyle.MUTED);
            folderLabel = new JLabel(currentDir != null ? currentDir.getAbsolutePath() : "");
            folderLabel.setFont(Fonts.getFont(2, 12f));
            folderLabel.setForeground(Palette.getText());
            row.add(ico);
            row.add(lab);
            row.add(folderLabel);
            leftInputs.add(row);
        } else {
            JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, PaintUtil.scale(8), 0));
            row.setOpaque(false);
            StyledLabel lab = new StyledLabel("Nom du fichier :", Fonts.getFont(1, 12f), StyledLabel.TextStyle.MUTED);
            fileNameField = new JTextField(24);
            fileNameField.setFont(Fonts.getFont(0, 12.5f));
            // Pre-fills the name from the constructor's initial selection, so a save dialog opens
            // with the proposed file name.
            if (selectedFile != null && !selectedFile.isDirectory()) {
                fileNameField.setText(selectedFile.getName());
            }
            row.add(lab);
            row.add(fileNameField);
            leftInputs.add(row);
        }

        leftInputs.add(Box.createVerticalStrut(PaintUtil.scale(4)));

        // Option pour passer sur le sélecteur natif
        JPanel systemDialogRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        systemDialogRow.setOpaque(false);
        // Offers the platform's native chooser as an alternative; see openSystemDialog.
        systemDialogButton = new JButton("Utiliser le sélecteur système", Icons.getIcon("folder", PaintUtil.scale(13)));
        systemDialogButton.setFont(Fonts.getFont(0, 11f));
        systemDialogButton.setForeground(Palette.getTextSecondary());
        systemDialogButton.setBorderPainted(false);
        systemDialogButton.setContentAreaFilled(false);
        systemDialogButton.setFocusPainted(false);
        systemDialogButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        systemDialogButton.addActionListener(e -> openSystemDialog());
        systemDialogRow.add(systemDialogButton);
        leftInputs.add(systemDialogRow);

        bottom.add(leftInputs, BorderLayout.WEST);

        // Droite: ComboBox Filtres & Boutons Valider / Annuler
        JPanel rightInputs = new JPanel(new FlowLayout(FlowLayout.RIGHT, PaintUtil.scale(8), PaintUtil.scale(4)));
        rightInputs.setOpaque(false);

        // The filter combo exists only outside folder mode; its first entry carries a null filter,
        // meaning every file.
        if (chooserMode != MODE_FOLDER) {
            filterCombo = new JComboBox<>();
            filterCombo.setFont(Fonts.getFont(0, 12f));
            filterCombo.addItem(new FilterItem("Tous les fichiers (*.*)", null));

            // Only a FileNameExtensionFilter gets its own combo entry; any other FileFilter passed
            // in stays active in fileFilter, but the combo shows the all-files entry.
            if (fileFilter instanceof FileNameExtensionFilter fne) {
                filterCombo.addItem(new FilterItem(fne.getDescription(), fne));
                // Selecting the entry happens before the listener is attached, so it does not
                // trigger an extra reload during construction.
                filterCombo.setSelectedIndex(1);
            }

            // Changing the combo replaces fileFilter and reloads the folder, because reloadFiles
            // is where the FileFilter is applied.
            filterCombo.addActionListener(e -> {
                FilterItem item = (FilterItem) filterCombo.getSelectedItem();
                this.fileFilter = item != null ? item.filter : null;
                refresh();
            });
            rightInputs.add(filterCombo);
        }

        cancelButton = new JButton(localize("BTN_CANCEL", "Annuler"));
        cancelButton.setFont(Fonts.getFont(1, 12.5f));
        cancelButton.setPreferredSize(new Dimension(PaintUtil.scale(90), PaintUtil.scale(34)));
        cancelButton.setFocusPainted(false);
        cancelButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        cancelButton.putClientProperty("wdm.variant", "ghost");
        cancelButton.addActionListener(e -> cancel());
        rightInputs.add(cancelButton);

        confirmButton = new JButton(confirmText(), Icons.getIcon("check", PaintUtil.scale(14), Color.WHITE));
        confirmButton.setFont(Fonts.getFont(2, 12.5f));
        confirmButton.setForeground(Color.WHITE);
        confirmButton.setBackground(Palette.getPrimaryAccent());
        confirmButton.setPreferredSize(new Dimension(PaintUtil.scale(160), PaintUtil.scale(34)));
        confirmButton.setFocusPainted(false);
        confirmButton.setBorderPainted(false);
        confirmButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        confirmButton.addActionListener(e -> confirmSelection());
        rightInputs.add(confirmButton);

        bottom.add(rightInputs, BorderLayout.EAST);

        return bottom;
    }

    // =========================================================================
    // LOGIQUE DE NAVIGATION ET ACTIONS
    // =========================================================================

    public void navigateTo(File dir, boolean saveToHistory) {
        // Ignores null, missing or non-folder targets. Otherwise it records history if asked,
        // makes dir current, keeps the folder-mode selection on it, then updates the nav buttons,
        // breadcrumb and listing in that order; the buttons come after the stack change so they
        // reflect it.
        if (dir == null || !dir.exists() || !dir.isDirectory()) return;

        // History is recorded only for a real change of folder, and any new branch discards the
        // forward stack. For example, A to B to C leaves back=[A, B] and forward empty.
        if (saveToHistory && this.currentDir != null && !this.currentDir.equals(dir)) {
            backStack.push(this.currentDir);
            forwardStack.clear();
        }

        this.currentDir = dir;

        if (chooserMode == MODE_FOLDER) {
            this.selectedFile = dir;
            if (folderLabel != null) {
                folderLabel.setText(dir.getAbsolutePath());
            }
        }

        updateNavButtons();
        refreshPathBar();
        reloadFiles();
    }

    /**
     * Continuing A, B, C: goBack pushes C onto forward, pops B and navigates without recording, so
     * the stacks are moved by hand here rather than by navigateTo.
     */
    private void goBack() {
        if (backStack.isEmpty()) return;
        forwardStack.push(currentDir);
        File prev = backStack.pop();
        navigateTo(prev, false);
    }

    /**
     * The mirror of goBack: the current folder goes onto the back stack and the most recent
     * forward folder is opened without recording.
     */
    private void goForward() {
        if (forwardStack.isEmpty()) return;
        backStack.push(currentDir);
        File next = forwardStack.pop();
        navigateTo(next, false);
    }

    /**
     * Does nothing at a root, where getParentFile is null; otherwise moving up is recorded in the
     * history like any other move.
     */
    private void goUp() {
        if (currentDir == null || currentDir.getParentFile() == null) return;
        navigateTo(currentDir.getParentFile(), true);
    }

    /**
     * Reloads only the listing; the breadcrumb and history stay as they are.
     */
    private void refresh() {
        reloadFiles();
    }

    /**
     * The null checks cover calls made before the toolbar exists; up is enabled only when the
     * current folder has a parent.
     */
    private void updateNavButtons() {
        if (backButton != null) backButton.setEnabled(!backStack.isEmpty());
        if (forwardButton != null) forwardButton.setEnabled(!forwardStack.isEmpty());
        if (upButton != null) upButton.setEnabled(currentDir != null && currentDir.getParentFile() != null);
    }

    /**
     * Lists currentDir again, keeps the entries allowed by the hidden-file rule, the mode and the
     * FileFilter, then replaces the model's contents.
     */
    private void reloadFiles() {
        if (currentDir == null || !currentDir.exists()) return;

        // listFiles returns null on an I/O error or when the path is not a directory; the loop is
        // skipped and the table becomes empty.
        File[] elements = currentDir.listFiles();
        List<File> filteredList = new ArrayList<>();

        if (elements != null) {
            for (File f : elements) {
                // On systems where File.isHidden means a leading dot, dot files pass this test and
                // stay listed; elsewhere, hidden entries without a leading dot are dropped.
                if (f.isHidden() && !f.getName().startsWith(".")) {
                    continue; // Fichiers cachés ignorés, sauf ceux commençant par un point
                }

                // En mode dossier, seuls les dossiers sont listés
                if (chooserMode == MODE_FOLDER && !f.isDirectory()) {
                    continue;
                }

                // Le filtre ne s'applique qu'aux fichiers
                if (fileFilter != null && !f.isDirectory()) {
                    // The FileFilter is asked only about files, so folders stay navigable whatever
                    // filter is selected.
                    if (!fileFilter.accept(f)) continue;
                }

                filteredList.add(f);
            }
        }

        tableModel.setFiles(filteredList);
        // setFiles resets the model's query to empty, so the current search text has to be applied
        // again right after.
        applyFilter();
    }

    private void applyFilter() {
        // The search text is trimmed and lower-cased; before filterField exists, an empty query
        // shows every file.
        String query = filterField != null ? filterField.getText().trim().toLowerCase() : "";
        tableModel.setFilter(query);
    }

    /**
     * Asks for a name and creates the folder inside currentDir; a cancelled or blank input does
     * nothing.
     */
    private void createFolder() {
        String name = MessageDialogs.showInputDialog(this, "Nom du nouveau dossier :", "Nouveau dossier", JOptionPane.PLAIN_MESSAGE);
        if (name == null || name.trim().isEmpty()) return;

        File f = new File(currentDir, name.trim());
        // mkdir returns false if the name already exists, the parent is missing or the name is not
        // accepted, and the error message covers all of these; on success the new folder is opened
        // with history.
        if (f.mkdir()) {
            navigateTo(f, true);
        } else {
            MessageDialogs.showMessage(this, "Impossible de créer le dossier.", "Erreur", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * A non-null result from the native chooser is taken as the whole answer: it sets both
     * selectedFile and selectedFiles, approves and closes the dialog. Unlike confirmSelection, it
     * does not store the last folder in AppSettings.
     */
    private void openSystemDialog() {
        File result = null;
        if (chooserMode == MODE_FOLDER) {
            result = NativeDialogs.showDirectoryPath(this, currentDir);
        } else {
            result = NativeDialogs.chooseFilePath(this, dialogTitle(), selectedFile != null ? selectedFile : currentDir, dialogType == TYPE_SAVE, null);
        }

        if (result != null) {
            this.selectedFile = result;
            this.selectedFiles = new File[]{result};
            this.approved = true;
            dispose();
        }
    }

    /**
     * Works out the final choice from the table and name field, approves only if a file results,
     * remembers the folder for the next dialog and closes.
     */
    private void confirmSelection() {
        // Mode dossier
        if (chooserMode == MODE_FOLDER) {
            // In folder mode a selected folder row wins; with no row selected, or a non-folder
            // row, the current folder is the answer.
            int row = fileTable.getSelectedRow();
            if (row >= 0) {
                File selected = tableModel.fileAt(row);
                if (selected.isDirectory()) {
                    this.selectedFile = selected;
                } else {
                    this.selectedFile = currentDir;
                }
            } else {
                this.selectedFile = currentDir;
            }
        } else {
            // Mode fichier (Ouvrir ou Sauvegarder)
            if (fileNameField != null && !fileNameField.getText().trim().isEmpty()) {
                // A typed name is always resolved against currentDir. For example, /home/user plus
                // "notes.txt" gives /home/user/notes.txt. With the field empty, selectedFile keeps
                // the value set by row selection or by the constructor.
                this.selectedFile = new File(currentDir, fileNameField.getText().trim());
            }

            // Sélections multiples
            int[] rows = fileTable.getSelectedRows();
            // The array is filled only for two or more rows; a single row leaves selectedFiles as
            // it was, and getSelectedFiles then falls back to selectedFile.
            if (rows.length > 1 && multiSelect) {
                selectedFiles = new File[rows.length];
                for (int i = 0; i < rows.length; i++) {
                    selectedFiles[i] = tableModel.fileAt(rows[i]);
                }
            }
        }

        // With nothing selected and no name typed, selectedFile can still be null; the dialog then
        // stays open and approved stays false.
        if (selectedFile != null) {
            approved = true;
            // Mémoriser le dossier pour les prochains appels
            if (chooserMode == MODE_FOLDER) {
                // The stored folder is the chosen folder itself in folder mode and the parent of
                // the chosen file otherwise; the constructor reads it back when it has no usable
                // start folder.
                AppSettings.getInstance().setLastChooserDir(selectedFile.getAbsolutePath());
            } else if (selectedFile.getParent() != null) {
                AppSettings.getInstance().setLastChooserDir(selectedFile.getParent());
            }
            dispose();
        }
    }

    /**
     * Any earlier approval is cleared before closing, so the caller sees a cancel.
     */
    private void cancel() {
        approved = false;
        dispose();
    }

    // =========================================================================
    // THÉMATISATION DYNAMIQUE WDM (Themeable)
    // =========================================================================

    @Override
    public void applyTheme() {
        // Colours are read from Palette on every call, so calling this again after a palette
        // change restyles the sidebar and table with whatever Palette returns then.
        boolean dark = Palette.isDark();
        Color surfaceVariant = Palette.getSurfaceVariant();
        Color textPrimary = Palette.getText();
        Color outline = Palette.getHoverSoft();

        if (sidebar != null) {
            sidebar.setBackground(Palette.getSurface());
            sidebar.setBorder(new MatteBorder(0, 0, 0, 1, outline));
        }

        if (fileTable != null) {
            fileTable.setBackground(surfaceVariant);
            fileTable.setForeground(textPrimary);
            fileTable.setSelectionBackground(Palette.getOverlay());
            fileTable.setSelectionForeground(dark ? Color.WHITE : Palette.getPrimaryAccent());
            fileTable.getTableHeader().setBackground(Palette.getPanel());
            fileTable.getTableHeader().setForeground(Palette.getTextSecondary());
        }

        // Repainting the whole dialog makes the new colours show without waiting for the next
        // paint.
        repaint();
    }

    @Override
    public void updateTexts() {
        // Only the title and the confirm button are re-read here; the other labels are fixed
        // strings.
        setTitle(dialogTitle());
        if (confirmButton != null) confirmButton.setText(confirmText());
    }

    // =========================================================================
    // CLASSES MODÈLES & ICÔNES DE FICHIERS
    // =========================================================================

    private static class FilterItem {
        /**
         * Display text for the combo; toString returns it, and that is what JComboBox shows.
         */
        String text;
        /**
         * Null for the all-files entry, which the combo listener copies into fileFilter as "no
         * filter".
         */
        FileFilter filter;

        FilterItem(String text, FileFilter filter) {
            this.text = text;
            this.filter = filter;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * Keeps the full listing in allFiles and the rows shown in visibleFiles, which is the
     * search-filtered, sorted copy that every row index refers to. Each change of files, query or
     * sort rebuilds visibleFiles in full and fires a full data change.
     */
    private static class FileTableModel extends AbstractTableModel {
        private static final long serialVersionUID = 1L;
        private final String[] columnNames = {"Nom", "Date de modification", "Type", "Taille"};
        private List<File> allFiles = new ArrayList<>();
        private List<File> visibleFiles = new ArrayList<>();
        /**
         * The index of the sorted column, 0 to 3, plus the direction; getColumnName marks that
         * column with an arrow.
         */
        private int sortColumn = 0;
        private boolean sortAscending = true;
        private String filterQuery = "";
        /**
         * A single formatter shared by every date cell, using the default locale's month names.
         */
        private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.getDefault());

        public void setFiles(List<File> files) {
            // The list is copied, so the caller's list is not modified by the sort. The query is
            // reset to empty, which is why reloadFiles calls applyFilter afterwards.
            this.allFiles = new ArrayList<>(files);
            applyFilterAndSort("");
        }

        public void setFilter(String query) {
            applyFilterAndSort(query);
        }

        /**
         * Clicking Name while it is sorted ascending switches it to descending; clicking Date then
         * sorts by date ascending. The current query is kept.
         */
        public void sortBy(int column) {
            if (sortColumn == column) {
                sortAscending = !sortAscending;
            } else {
                sortColumn = column;
                sortAscending = true;
            }
            applyFilterAndSort(filterQuery);
        }

        private void applyFilterAndSort(String query) {
            // The query is stored so later calls to sortBy re-apply it.
            filterQuery = query;
            visibleFiles.clear();
            String lowerQuery = query.toLowerCase();

            for (File f : allFiles) {
                // An empty query keeps every file; otherwise a case-insensitive substring of the
                // name must match, so "MP4" matches "clip.mp4".
                if (!lowerQuery.isEmpty()) {
                    if (!f.getName().toLowerCase().contains(lowerQuery)) {
                        continue;
                    }
                }
                visibleFiles.add(f);
            }

            // Collections.sort is stable, so entries that compare equal keep their previous
            // relative order.
            Collections.sort(visibleFiles, new Comparator<File>() {
                @Override
                public int compare(File o1, File o2) {
                    // Les dossiers sont toujours triés en premier
                    if (o1.isDirectory() && !o2.isDirectory()) return -1;
                    // These two returns come before the direction is applied, so folders stay on
                    // top in both directions.
                    if (!o1.isDirectory() && o2.isDirectory()) return 1;

                    int val = 0;
                    switch (sortColumn) {
                        case 0: // Nom
                            val = o1.getName().compareToIgnoreCase(o2.getName());
                            break;
                        case 1: // Date
                            val = Long.compare(o1.lastModified(), o2.lastModified());
                            break;
                        case 2: // Type
                            // Compares extensions including the dot. Two folders both give
                            // "0_folder" and compare equal, so folders keep their previous
                            // relative order when sorting by type.
                            val = extensionOf(o1).compareToIgnoreCase(extensionOf(o2));
                            break;
                        case 3: // Taille
                            val = Long.compare(o1.length(), o2.length());
                            break;
                        default:
                            val = o1.getName().compareToIgnoreCase(o2.getName());
                    }
                    // Negating the result reverses the order for a descending sort; it is applied
                    // only to the column comparison, not to the folders-first rule.
                    return sortAscending ? val : -val;
                }
            });

            // A data change, not a structure change, so the columns keep their widths and
            // renderers; the header text is refreshed separately in the header click handler.
            fireTableDataChanged();
        }

        public File fileAt(int row) {
            // Out-of-range rows give null rather than throwing, and getValueAt turns that into an
            // empty cell.
            if (row < 0 || row >= visibleFiles.size()) return null;
            return visibleFiles.get(row);
        }

        @Override
        public int getRowCount() {
            return visibleFiles.size();
        }

        @Override
        public int getColumnCount() {
            return columnNames.length;
        }

        @Override
        public String getColumnName(int column) {
            String name = columnNames[column];
            // Appends an up or down arrow to the sorted column's name; the table shows it only
            // after the header values are reset by the click handler.
            if (column == sortColumn) {
                name += sortAscending ? " ▲" : " ▼";
            }
            return name;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            File f = fileAt(rowIndex);
            if (f == null) return "";

            switch (columnIndex) {
                // Returns the File itself, not text, so FileCellRenderer can show its icon and
                // bare name.
                case 0: return f;
                case 1: return dateFormat.format(new Date(f.lastModified()));
                case 2: return typeDescription(f);
                // Folders show an empty size cell; file sizes are formatted by SizeFormat.
                case 3: return f.isDirectory() ? "" : SizeFormat.format(f.length());
                default: return "";
            }
        }
    }

    private static class FileCellRenderer extends DefaultTableCellRenderer {
        private static final long serialVersionUID = 1L;

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // The superclass sets up colours and selection, with text taken from the value's
            // toString, which for a File is its path; the text is then replaced below.
            JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            if (value instanceof File f) {
                // The two leading spaces add a gap between the icon and the name.
                label.setText("  " + f.getName());
                label.setIcon(iconFor(f));
                label.setFont(Fonts.getFont(0, 12.5f));
            }
            // The padding border is set on every call because the superclass resets the border on
            // each render.
            label.setBorder(new EmptyBorder(0, PaintUtil.scale(6), 0, PaintUtil.scale(6)));
            return label;
        }
    }

    /** Retourne une icône colorée selon le type du fichier. */
    public static Icon iconFor(File f) {
        // Folders are checked first; files are then matched by lower-cased extension against the
        // groups in order, so "MOVIE.MKV" gets the video icon.
        int size = PaintUtil.scale(16);
        if (f.isDirectory()) {
            return Icons.getIcon("folder", size, new Color(0xF59E0B));
        }

        String name = f.getName().toLowerCase();
        if (name.endsWith(".mp4") || name.endsWith(".mkv") || name.endsWith(".avi") || name.endsWith(".mov") || name.endsWith(".webm") || name.endsWith(".flv")) {
            return Icons.getIcon("video", size, new Color(0x8B5CF6)); // Purple
        }
        if (name.endsWith(".mp3") || name.endsWith(".aac") || name.endsWith(".m4a") || name.endsWith(".wav") || name.endsWith(".flac") || name.endsWith(".ogg") || name.endsWith(".opus")) {
            return Icons.getIcon("music", size, new Color(0xEC4899)); // Pink
        }
        if (name.endsWith(".zip") || name.endsWith(".rar") || name.endsWith(".7z") || name.endsWith(".tar") || name.endsWith(".gz") || name.endsWith(".xz") || name.endsWith(".bz2")) {
            return Icons.getIcon("archive", size, new Color(0xF59E0B)); // Amber
        }
        if (name.endsWith(".pdf") || name.endsWith(".doc") || name.endsWith(".docx") || name.endsWith(".txt") || name.endsWith(".odt") || name.endsWith(".xls") || name.endsWith(".xlsx")) {
            return Icons.getIcon("document", size, new Color(0x3B82F6)); // Blue
        }
        if (name.endsWith(".torrent")) {
            return Icons.getIcon("torrent", size, new Color(0x06B6D4)); // Cyan
        }
        if (name.endsWith(".exe") || name.endsWith(".msi") || name.endsWith(".deb") || name.endsWith(".rpm") || name.endsWith(".sh") || name.endsWith(".jar")) {
            return Icons.getIcon("program", size, new Color(0x10B981)); // Green
        }

        // Any extension not in the groups above gets the generic document icon in the secondary
        // text colour.
        return Icons.getIcon("document", size, Palette.getTextSecondary());
    }

    /** Retourne l'extension d'un fichier */
    public static String extensionOf(File f) {
        // Folders get a fixed key; for files the result keeps the dot and is lower-cased:
        // "Movie.MKV" gives ".mkv", "archive.tar.gz" gives ".gz", ".bashrc" gives ".bashrc" and
        // "README" gives "unknown".
        if (f.isDirectory()) return "0_folder";
        String name = f.getName().toLowerCase();
        int idx = name.lastIndexOf('.');
        return idx >= 0 ? name.substring(idx) : "unknown";
    }

    /** Génère une description lisible du type de fichier. */
    public static String typeDescription(File f) {
        if (f.isDirectory()) return "Dossier de fichiers";
        String name = f.getName().toLowerCase();
        // Known extensions are tested one by one in this order, lower-cased, so "CLIP.MP4" gives
        // the MP4 description.
        if (name.endsWith(".mp4")) return "Fichier vidéo MP4";
        if (name.endsWith(".mkv")) return "Fichier vidéo Matroska";
        if (name.endsWith(".avi")) return "Fichier vidéo AVI";
        if (name.endsWith(".webm")) return "Fichier vidéo WebM";
        if (name.endsWith(".mp3")) return "Fichier audio MP3";
        if (name.endsWith(".m4a")) return "Fichier audio M4A";
        if (name.endsWith(".flac")) return "Fichier audio FLAC";
        if (name.endsWith(".zip")) return "Archive ZIP";
        if (name.endsWith(".rar")) return "Archive RAR";
        if (name.endsWith(".7z")) return "Archive 7-Zip";
        // No earlier test matches .gz or .xz, so these two double extensions reach this line; a
        // bare ".gz" falls through to the generic text below.
        if (name.endsWith(".tar.xz") || name.endsWith(".tar.gz")) return "Archive compressée";
        if (name.endsWith(".torrent")) return "Fichier BitTorrent";
        if (name.endsWith(".pdf")) return "Document PDF";
        if (name.endsWith(".exe")) return "Application Windows";
        if (name.endsWith(".deb")) return "Paquet Debian / Ubuntu";
        if (name.endsWith(".jar")) return "Archive Java JAR";

        // For other files the text after the last dot is upper-cased: "notes.md" gives "Fichier
        // MD", and a name with no dot gives just "Fichier".
        int idx = name.lastIndexOf('.');
        if (idx >= 0) {
            return "Fichier " + name.substring(idx + 1).toUpperCase();
        }
        return "Fichier";
    }
}
