/*
 * Collects download links and torrent files into a checklist, then either queues each checked
 * entry with the local download manager or sends the checked entries in one batch to the remote
 * server, optionally with an auto-conversion preset. Links that are typed, pasted from the
 * clipboard or read from a text file all pass through the text area into addLinks. addLinks turns
 * each recognised line into a BatchItem in the shared list model and empties the area, while
 * torrent files picked in a chooser or handed to addTorrentFile go straight into the model. A row
 * click, Select all and Select none flip each item's selected flag, and downloadLocal and sendAll
 * act only on items whose flag is set. Button clicks reach the work methods through
 * actionPerformed, and refreshTexts and refreshIcons re-read every label and icon from Messages
 * and Icons.
 */
package app.ui.files;

import static app.util.MediaUtils.identity;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

import app.AppSettings;
import app.DownloadManager;
import wdm.downloaders.Downloader;
import wdm.network.VpsClient;
import wdm.ui.style.Fonts;
import wdm.ui.style.Messages;
import wdm.ui.style.Palette;
import wdm.ui.widgets.CardPanel;
import wdm.ui.widgets.Icons;
import wdm.ui.widgets.PaintUtil;
import wdm.ui.widgets.StyledLabel;
import wdm.ui.widgets.WindowChrome;
import app.util.MediaUtils;
import app.util.StringUtil;

/**
 * Dialogue de saisie en lot (Batch).
 * Supporte l'ajout multiple via collage, import .txt / .list / .urls / .torrent,
 * avec coche sélective et prévisualisation des items,
 * puis le téléchargement local ou l'envoi au serveur VPS.
 */
public class BatchDialog extends JDialog implements ActionListener, Refreshable {
    private static final long serialVersionUID = 1L;

    /**
     * Decorated window parts returned by WindowChrome; buildUi places all content in its body, and
     * refreshTexts rewrites its title label.
     */
    private WindowChrome.ChromeParts frame;

    private JTextArea linkArea;
    /**
     * Single store of batch items: every import path appends to it, and both send paths walk it in
     * order.
     */
    private DefaultListModel<BatchItem> itemModel;
    private JList<BatchItem> itemList;
    private JTextField folderField;
    private JCheckBox autoConvertBox;
    private JComboBox<String> qualityBox;
    private JButton importTxtButton;
    private JButton addTorrentButton;
    private JButton pasteButton;
    private JButton analyseButton;
    private JButton downloadLocalButton;
    private JButton sendAllButton;
    private JButton selectAllButton;
    private JButton selectNoneButton;
    private JButton clearButton;
    private JButton browseButton;
    private JButton closeButton;
    /**
     * Shared status line, written by the import, analyse, clear and send paths.
     */
    private JLabel statusLabel;
    private JProgressBar progressBar;
    /**
     * Kept from makeStep so that refreshTexts can rewrite the step headings in place.
     */
    private StyledLabel step1Label;
    private StyledLabel step2Label;
    private StyledLabel step3Label;

    // Presets d'auto-conversion : identifiant envoyé au serveur, libellé de la liste déroulante
    private static final String[][] PRESETS = {
        { "light-720p", "HD Léger 720p (MP4 - Gain ~70% Recommandé)" },
        { "fhd-1080p", "Full HD 1080p (MP4 - Haute netteté)" },
        { "2k-1440p", "Quad HD 2K 1440p (MP4)" },
        { "4k-2160p", "Ultra HD 4K 2160p (MP4)" },
        { "ultra-480p", "Standard SD 480p (MP4 - Économie data)" },
        { "eco-360p", "Mobile Éco 360p (MP4 - Ultra compact)" },
        { "ultra-240p", "Ultra-Léger 240p (MP4)" },
        { "mini-144p", "Mini Data 144p (MP4)" },
        { "hevc-x265", "Ultra-Compressé HEVC x265" },
        { "audio-mp3-320", "Audio MP3 Haute Qualité (320 kbps)" },
        { "audio-mp3", "Audio MP3 Standard (128 kbps)" },
        { "audio-m4a", "Audio AAC / M4A (128 kbps)" }
    };

    /**
     * Passing false makes the dialog non-modal, so the parent window stays usable while the batch
     * is built; buildUi assigns every field before the constructor returns.
     */
    public BatchDialog(JFrame parent) {
        super(parent, "WDM", false);
        buildUi();
    }

    /**
     * Wraps a step's content under an uppercase heading and stores that heading in step1Label,
     * step2Label or step3Label according to step, so refreshTexts can retranslate it; any other
     * step number still builds the panel but keeps no reference to its heading.
     */
    private JPanel makeStep(String title, JComponent content, int step) {
        JPanel p = new JPanel(new BorderLayout(0, identity(8)));
        p.setOpaque(false);
        StyledLabel lbl = new StyledLabel(title.toUpperCase(), Fonts.getFont(2, 11.5f), StyledLabel.TextStyle.FAINT);
        if (step == 1) step1Label = lbl;
        else if (step == 2) step2Label = lbl;
        else if (step == 3) step3Label = lbl;
        p.add(lbl, BorderLayout.NORTH);
        p.add(content, BorderLayout.CENTER);
        return p;
    }

    /**
     * Left-aligned, transparent flow row with the given horizontal gap and no vertical gap, shared
     * by the import buttons and the selection buttons.
     */
    private static JPanel makeButtonRow(int hgap) {
        JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, hgap, 0));
        p.setOpaque(false);
        return p;
    }

    private void buildUi() {
        // The window chrome's own close action disposes the dialog, just as the Close button does.
        frame = WindowChrome.decorateDialog(this, Messages.get("BATCH_TITLE"), new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        // The size is set before setLocationRelativeTo because centring on the parent uses the
        // dialog's current size; in the other order a zero-size window would be centred.
        setSize(identity(860), identity(740));
        setLocationRelativeTo(getParent());
        
        JPanel body = frame.body;
        body.setLayout(new BorderLayout(0, identity(14)));

        // --- ÉTAPE 01 : SAISIE DES LIENS & IMPORTS ---
        linkArea = new JTextArea(5, 50);
        // A monospaced font with no line wrapping keeps one link per visual line, matching the
        // line-by-line parsing in addLinks.
        linkArea.setFont(new Font("Monospaced", Font.PLAIN, 12));
        linkArea.setLineWrap(false);
        JScrollPane linksScroll = new JScrollPane(linkArea);
        linksScroll.setBorder(null);
        linksScroll.setPreferredSize(new Dimension(identity(300), identity(110)));
        linksScroll.setVerticalScrollBar(new StyledScrollBar(JScrollBar.VERTICAL));

        importTxtButton = new JButton(Messages.get("BATCH_IMPORT_TXT"), Icons.getIcon("document", identity(16)));
        addTorrentButton = new JButton(Messages.get("BATCH_ADD_TORRENT"), Icons.getIcon("torrent", identity(16)));
        pasteButton = new JButton(Messages.get("BATCH_PASTE"), Icons.getIcon("copy", identity(16)));
        analyseButton = new JButton(Messages.get("BATCH_ANALYSE"), Icons.getIcon("plus", identity(16), Color.WHITE));
        analyseButton.putClientProperty("wdm.variant", "primary");

        // These four buttons report to actionPerformed, which tells them apart by comparing the
        // event source with each field.
        for (JButton b : new JButton[] { importTxtButton, addTorrentButton, pasteButton, analyseButton }) {
            b.addActionListener(this);
        }

        JPanel controlLeft = makeButtonRow(identity(8));
        controlLeft.add(importTxtButton);
        controlLeft.add(addTorrentButton);
        controlLeft.add(pasteButton);

        JPanel linkRow = new JPanel(new BorderLayout());
        linkRow.setOpaque(false);
        linkRow.add(controlLeft, BorderLayout.WEST);
        linkRow.add(analyseButton, BorderLayout.EAST);

        JPanel step1Content = new JPanel(new BorderLayout(0, identity(10)));
        step1Content.setOpaque(false);

        CardPanel pasteWrap = new CardPanel(new BorderLayout(), CardPanel.CardStyle.SURFACE, 12, true);
        pasteWrap.setBorder(BorderFactory.createEmptyBorder(identity(6), identity(8), identity(6), identity(8)));
        // The text area, the scroll pane and its viewport are all made transparent so that the
        // surface painted by the surrounding CardPanel shows through.
        linkArea.setOpaque(false);
        linksScroll.setOpaque(false);
        linksScroll.getViewport().setOpaque(false);
        pasteWrap.add(linksScroll, BorderLayout.CENTER);

        step1Content.add(pasteWrap, BorderLayout.CENTER);
        step1Content.add(linkRow, BorderLayout.SOUTH);

        // --- ÉTAPE 02 : LISTE DE PRÉVISUALISATION & SÉLECTION ---
        itemModel = new DefaultListModel<>();
        itemList = new JList<>(itemModel);
        itemList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // A fixed cell height lets JList size its rows without asking the renderer, which builds a
        // new panel on every call.
        itemList.setFixedCellHeight(identity(46));
        itemList.setOpaque(false);
        // The renderer creates a fresh row panel for each call instead of reusing one, so every
        // paint reflects the item's current source, name and selected flag.
        itemList.setCellRenderer(new ListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(final JList list, final Object value, int index, final boolean isSelected, final boolean cellHasFocus) {
            	return buildCell(list, (BatchItem) value, index, isSelected, cellHasFocus);
            }
            public Component buildCell(final JList<? extends BatchItem> list, final BatchItem value, int index, final boolean isSelected, final boolean cellHasFocus) {
                JPanel row = new JPanel(new BorderLayout(identity(12), 0)) {
                    protected void paintComponent(Graphics g0) {
                        // Painting on a copy of the Graphics and disposing it keeps the rendering
                        // hints out of the list's own painting; the rounded highlight, inset by 2
                        // on each side with corner radius 10, appears only for rows in the JList
                        // selection, which is separate from the item's selected flag.
                        Graphics2D g = PaintUtil.applyHints((Graphics2D) g0.create());
                        if (isSelected) {
                            PaintUtil.fillRoundRect(g, Palette.getOverlay(), 2, 2, getWidth() - 4, getHeight() - 4, 10);
                        }
                        g.dispose();
                    }
                };
                row.setOpaque(false);
                row.setBorder(BorderFactory.createEmptyBorder(0, identity(10), 0, identity(12)));
                
                // MAGNET and TORRENT_FILE items get the torrent icon and STREAMING items the video
                // icon; anything else, such as HTTP, falls back to other.
                String iconKey = "other";
                if ("MAGNET".equals(value.source) || "TORRENT_FILE".equals(value.source)) iconKey = "torrent";
                else if ("STREAMING".equals(value.source)) iconKey = "video";
                
                JLabel ico = new JLabel(Icons.iconFor(iconKey, identity(30)));
                row.add(ico, BorderLayout.WEST);

                JPanel center = new JPanel(new GridLayout(2, 1));
                center.setOpaque(false);
                StyledLabel nameLbl = new StyledLabel(value.name, Fonts.getBodyMediumFont(), StyledLabel.TextStyle.TEXT);
                StyledLabel srcLbl = new StyledLabel(value.source, Fonts.getCaptionFont(), StyledLabel.TextStyle.MUTED);
                center.add(nameLbl);
                center.add(srcLbl);
                row.add(center, BorderLayout.CENTER);

                // The check icon reflects the download or send flag, which a click on the row,
                // Select all and Select none change.
                if (value.selected) {
                    JLabel checkIco = new JLabel(Icons.getIcon("check-circle", identity(18), Palette.getIcon()));
                    row.add(checkIco, BorderLayout.EAST);
                }
                return row;
            }
        });
        // A click on a row toggles its check; the highlight stays the list's own.
        itemList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int idx = itemList.locationToIndex(e.getPoint());
                // locationToIndex returns the nearest row even for a click in the empty space
                // below the last one, so the cell-bounds check stops such clicks from toggling the
                // last item; the repaint is needed because changing a field on the item does not
                // notify the model's listeners.
                if (idx >= 0 && itemList.getCellBounds(idx, idx).contains(e.getPoint())) {
                    itemModel.get(idx).selected = !itemModel.get(idx).selected;
                    itemList.repaint();
                }
            }
        });
        JScrollPane itemScroll = new JScrollPane(itemList);
        itemScroll.setBorder(null);
        itemScroll.setOpaque(false);
        itemScroll.getViewport().setOpaque(false);
        itemScroll.setVerticalScrollBar(new StyledScrollBar(JScrollBar.VERTICAL));

        CardPanel tableWrap = new CardPanel(new BorderLayout());
        tableWrap.setBorder(BorderFactory.createEmptyBorder(identity(6), identity(6), identity(6), identity(6)));
        tableWrap.add(itemScroll, BorderLayout.CENTER);

        selectAllButton = new JButton(Messages.get("BATCH_SELECT_ALL"));
        selectNoneButton = new JButton(Messages.get("BATCH_SELECT_NONE"));
        clearButton = new JButton(Messages.get("BATCH_CLEAR"));
        for (JButton b : new JButton[] { selectAllButton, selectNoneButton, clearButton }) {
            b.putClientProperty("wdm.variant", "ghost");
            b.addActionListener(this);
        }
        // Set after the loop so that it replaces the ghost variant for the Clear button only.
        clearButton.putClientProperty("wdm.variant", "ghost-danger");
        
        JPanel selectRow = makeButtonRow(identity(4));
        selectRow.add(selectAllButton);
        selectRow.add(selectNoneButton);
        selectRow.add(clearButton);

        JPanel step2Content = new JPanel(new BorderLayout(0, identity(6)));
        step2Content.setOpaque(false);
        step2Content.add(tableWrap, BorderLayout.CENTER);
        step2Content.add(selectRow, BorderLayout.SOUTH);

        // --- ÉTAPE 03 : DOSSIER DE DESTINATION ET AUTO-CONVERSION ---
        folderField = new JTextField(AppSettings.getInstance().getDownloadDir());
        // The field starts at the configured download directory, and downloadLocal falls back to
        // that same directory when the field is left blank.
        folderField.putClientProperty("wdm.leadingIcon", "folder");
        folderField.setBorder(BorderFactory.createEmptyBorder(8, identity(38), 8, identity(12)));
        browseButton = new JButton(Messages.get("LBL_BROWSE"));
        browseButton.addActionListener(e -> {
            // The chooser opens on the trimmed path currently in the field; an approved choice
            // replaces the field text with its absolute path, and cancelling leaves the field
            // unchanged.
            JFileChooser ch = FileDialogs.createChooser(JFileChooser.DIRECTORIES_ONLY, new File(folderField.getText().trim()));
            if (ch.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                folderField.setText(ch.getSelectedFile().getAbsolutePath());
            }
        });

        JPanel folderRow = new JPanel(new BorderLayout(identity(10), 0));
        folderRow.setOpaque(false);
        folderField.setPreferredSize(new Dimension(identity(300), identity(38)));
        folderRow.add(folderField, BorderLayout.CENTER);
        folderRow.add(browseButton, BorderLayout.EAST);

        autoConvertBox = new JCheckBox(Messages.get("BATCH_AUTOCONVERT"));
        autoConvertBox.setSelected(true);
        // qualityBox is assigned a few lines below, but this listener only runs on a user click
        // after buildUi has finished, so the field is set by then; unticking the box disables the
        // preset list, and sendAll then sends no preset.
        autoConvertBox.addActionListener(e -> qualityBox.setEnabled(autoConvertBox.isSelected()));

        // The combo box shows only the labels from column 1 of PRESETS, in table order, so a combo
        // index equals a PRESETS row; sendAll relies on this to turn the chosen index back into
        // the identifier in column 0, so index 0 gives light-720p.
        String[] options = new String[PRESETS.length];
        for (int i = 0; i < PRESETS.length; i++) {
            options[i] = PRESETS[i][1];
        }
        qualityBox = new JComboBox<>(options);
        qualityBox.setSelectedIndex(0);
        qualityBox.setPreferredSize(new Dimension(identity(300), identity(38)));

        JPanel step3Content = new JPanel();
        step3Content.setOpaque(false);
        step3Content.setLayout(new BoxLayout(step3Content, BoxLayout.Y_AXIS));
        
        // BoxLayout lines its children up by their alignmentX, so every child of this column gets
        // the same left alignment; mixed values would shift some rows sideways.
        folderRow.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        autoConvertBox.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        qualityBox.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        // An unbounded maximum width lets BoxLayout stretch the combo box across the column, while
        // the capped height stops it from growing taller.
        qualityBox.setMaximumSize(new Dimension(Integer.MAX_VALUE, identity(38)));

        step3Content.add(folderRow);
        step3Content.add(Box.createVerticalStrut(identity(10)));
        step3Content.add(autoConvertBox);
        step3Content.add(Box.createVerticalStrut(identity(6)));
        step3Content.add(qualityBox);

        // Disposition globale des étapes
        JPanel steps = new JPanel();
        steps.setOpaque(false);
        steps.setLayout(new BoxLayout(steps, BoxLayout.Y_AXIS));

        JPanel step1Box = makeStep(Messages.get("BATCH_STEP1"), step1Content, 1);
        JPanel step2Box = makeStep(Messages.get("BATCH_STEP2"), step2Content, 2);
        JPanel step3Box = makeStep(Messages.get("BATCH_STEP3"), step3Content, 3);

        step2Box.setPreferredSize(new Dimension(identity(300), identity(220)));

        step1Box.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        step2Box.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        step3Box.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        // Capping only the step 3 panel's height means that any extra height in a tall dialog goes
        // to the other steps, whose maximum size is not limited here.
        step3Box.setMaximumSize(new Dimension(Integer.MAX_VALUE, identity(190)));

        steps.add(step1Box);
        steps.add(Box.createVerticalStrut(identity(14)));
        steps.add(step2Box);
        steps.add(Box.createVerticalStrut(identity(14)));
        steps.add(step3Box);

        body.add(steps, BorderLayout.CENTER);

        // --- FOOTER : PROGRESSION ET ACTIONS ---
        statusLabel = new JLabel(Messages.get("BATCH_READY"));
        statusLabel.setFont(Fonts.getBodyFont());
        statusLabel.setForeground(Palette.getTextSecondary());
        progressBar = new JProgressBar();
        // Hidden until sendAll starts a transfer; the result callback hides it again.
        progressBar.setVisible(false);

        JPanel footerStatus = new JPanel(new BorderLayout(0, identity(6)));
        footerStatus.setOpaque(false);
        footerStatus.add(statusLabel, BorderLayout.NORTH);
        footerStatus.add(progressBar, BorderLayout.SOUTH);

        downloadLocalButton = new JButton(Messages.get("BATCH_DL_LOCAL"), Icons.getIcon("download", identity(16)));
        sendAllButton = new JButton(Messages.get("BATCH_SEND_ALL"), Icons.getIcon("cloud", identity(16), Color.WHITE));
        sendAllButton.putClientProperty("wdm.variant", "primary");
        closeButton = new JButton(Messages.get("BATCH_CLOSE"));
        closeButton.putClientProperty("wdm.variant", "ghost");

        downloadLocalButton.addActionListener(this);
        sendAllButton.addActionListener(this);
        // Close disposes the dialog directly instead of going through actionPerformed, as the
        // Browse button does with its own listener.
        closeButton.addActionListener(e -> dispose());

        JPanel btnBox = new JPanel();
        btnBox.setOpaque(false);
        btnBox.setLayout(new BoxLayout(btnBox, BoxLayout.X_AXIS));
        // The leading glue pushes the three footer buttons to the right edge.
        btnBox.add(Box.createHorizontalGlue());
        btnBox.add(closeButton);
        btnBox.add(Box.createHorizontalStrut(identity(8)));
        btnBox.add(downloadLocalButton);
        btnBox.add(Box.createHorizontalStrut(identity(8)));
        btnBox.add(sendAllButton);

        JPanel footer = new JPanel(new BorderLayout(0, identity(10)));
        footer.setOpaque(false);
        footer.add(footerStatus, BorderLayout.NORTH);
        footer.add(btnBox, BorderLayout.SOUTH);

        body.add(footer, BorderLayout.SOUTH);
    }

    /**
     * Select all and Select none only flip flags and repaint; Clear empties the model, checked
     * items included, but leaves the text area untouched.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        Object s = e.getSource();
        if (s == importTxtButton) {
            importTxt();
        } else if (s == addTorrentButton) {
            importTorrents();
        } else if (s == pasteButton) {
            pasteLinks();
        } else if (s == analyseButton) {
            addLinks();
        } else if (s == selectAllButton) {
            for (int i = 0; i < itemModel.size(); i++) {
                itemModel.get(i).selected = true;
            }
            itemList.repaint();
        } else if (s == selectNoneButton) {
            for (int i = 0; i < itemModel.size(); i++) {
                itemModel.get(i).selected = false;
            }
            itemList.repaint();
        } else if (s == clearButton) {
            itemModel.clear();
            statusLabel.setText("Liste vidée.");
        } else if (s == downloadLocalButton) {
            downloadLocal();
        } else if (s == sendAllButton) {
            sendAll();
        }
    }

    /**
     * Ouvre un sélecteur pour charger un fichier texte (.txt) contenant une liste d'adresses/liens.
     */
    private void importTxt() {
        // Keeps the trimmed lines of the chosen .txt, .list or .urls file that are neither blank
        // nor start with #, puts them in the text area and runs addLinks on them. Any read error
        // shows an error dialog, and because the area is filled only after the whole file has been
        // read, a failure leaves it as it was.
        JFileChooser ch = FileDialogs.createChooser(JFileChooser.FILES_ONLY, null);
        ch.setDialogTitle(Messages.get("BATCH_IMPORT_TXT_TITLE"));
        ch.setFileFilter(new FileNameExtensionFilter(Messages.get("BATCH_TXT_FILTER"), "txt", "list", "urls"));
        if (ch.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            File f = ch.getSelectedFile();
            try (BufferedReader br = new BufferedReader(new FileReader(f))) {
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    String trimmed = line.trim();
                    if (!trimmed.isEmpty() && !trimmed.startsWith("#")) {
                        sb.append(trimmed).append("\n");
                    }
                }
                linkArea.setText(sb.toString());
                addLinks(); // analyse et ajout automatiques après import
                // Set after addLinks so that the import message replaces the count addLinks has
                // just written.
                statusLabel.setText(Messages.get("BATCH_FILE_IMPORTED") + " " + f.getName());
            } catch (Exception ex) {
                MessageDialogs.showMessage(this, Messages.get("BATCH_FILE_ERROR") + " " + ex.getMessage(), Messages.get("TITLE_REMOTE_SERVER_ERROR"), JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Ouvre un sélecteur multiple pour charger des fichiers torrents (.torrent).
     */
    private void importTorrents() {
        // A chosen file is added only if it is non-null, exists and ends in .torrent in any case,
        // and count tracks just those files, so the status reports how many were really added.
        // There is no duplicate check, so picking a file already in the list adds a second row.
        JFileChooser ch = FileDialogs.createChooser(JFileChooser.FILES_ONLY, null);
        ch.setDialogTitle(Messages.get("BATCH_TORRENT_TITLE"));
        ch.setMultiSelectionEnabled(true);
        ch.setFileFilter(new FileNameExtensionFilter(Messages.get("BATCH_TORRENT_FILTER"), "torrent"));
        if (ch.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            File[] files = ch.getSelectedFiles();
            int count = 0;
            for (File tf : files) {
                if (tf != null && tf.exists() && tf.getName().toLowerCase().endsWith(".torrent")) {
                    // The extension is removed case-insensitively, so Movie.TORRENT becomes the
                    // title Movie.
                    String title = tf.getName().replaceFirst("(?i)\\.torrent$", "");
                    itemModel.addElement(new BatchItem(tf.getAbsolutePath(), "TORRENT_FILE", title, tf));
                    count++;
                }
            }
            statusLabel.setText(String.format(Messages.get("BATCH_TORRENT_ADDED"), count));
        }
    }

    /**
     * Injecte directement un fichier Torrent dans la liste du lot.
     */
    public void addTorrentFile(File tf) {
        // Applies the same checks as importTorrents and silently ignores a file that fails them;
        // it changes neither the status label nor the text area.
        if (tf != null && tf.exists() && tf.getName().toLowerCase().endsWith(".torrent")) {
            String title = tf.getName().replaceFirst("(?i)\\.torrent$", "");
            itemModel.addElement(new BatchItem(tf.getAbsolutePath(), "TORRENT_FILE", title, tf));
        }
    }

    /**
     * Lit le presse-papier système, injecte dans la zone de texte et déclenche l'analyse.
     */
    private void pasteLinks() {
        // Clipboard text, when there is some, replaces anything already typed in the area before
        // addLinks runs, so text that was not yet analysed is lost; null or empty clipboard text
        // only updates the status.
        String text = MediaUtils.readClipboardText();
        if (text != null && !text.isEmpty()) {
            linkArea.setText(text);
            addLinks();
        } else {
            statusLabel.setText("Le presse-papier est vide.");
        }
    }

    /**
     * Scanne la zone de texte ligne par ligne, classe les liens (Magnet, fichiers .torrent locaux,
     * streaming, HTTP/FTP) et les ajoute au lot.
     */
    private void addLinks() {
        // Null or blank text returns at once, without touching the status or the model.
        String txt = linkArea.getText();
        if (txt == null || txt.trim().isEmpty()) {
            return;
        }
        // Splitting on an optional carriage return before each newline accepts both Windows and
        // Unix line endings.
        String[] lines = txt.split("\\r?\\n");
        int added = 0;
        // Order matters: a line is tested as a magnet link first, then as an existing local
        // .torrent path, then as a supported video site, and only then as a plain http, https or
        // ftp URL. A line matching none of these is dropped without notice.
        for (String line : lines) {
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                continue;
            }

            if (trimmed.toLowerCase().startsWith("magnet:")) {
                // Extraction souple du nom (Display Name)
                String name = "Magnet Torrent";
                try {
                    // The name is the text after dn= up to the next & or the end of the line,
                    // URL-decoded as UTF-8, so magnet:?xt=urn:btih:abc&dn=My+File&tr=x gives My
                    // File. Without dn= the default stays, and a decoding exception is swallowed
                    // so that the default is kept.
                    int dnIdx = trimmed.indexOf("dn=");
                    if (dnIdx > 0) {
                        int ampIdx = trimmed.indexOf('&', dnIdx);
                        name = URLDecoder.decode(ampIdx > 0 ? trimmed.substring(dnIdx + 3, ampIdx) : trimmed.substring(dnIdx + 3), "UTF-8");
                    }
                } catch (Exception ignored) {
                }
                itemModel.addElement(new BatchItem(trimmed, "MAGNET", name, null));
                added++;
            } else if (trimmed.toLowerCase().endsWith(".torrent") && new File(trimmed).exists()) {
                // Only .torrent paths that exist on disk count as torrent files; a path that does
                // not exist falls through to the later checks.
                File tf = new File(trimmed);
                itemModel.addElement(new BatchItem(trimmed, "TORRENT_FILE", tf.getName().replaceFirst("(?i)\\.torrent$", ""), tf));
                added++;
            } else if (MediaUtils.isSupportedVideoSite(trimmed)) {
                String name = MediaUtils.fileNameFromUrl(trimmed);
                // When no file name can be derived from the URL, the whole URL is used as the
                // displayed name.
                itemModel.addElement(new BatchItem(trimmed, "STREAMING", name != null ? name : trimmed, null));
                added++;
            } else if (trimmed.startsWith("http://") || trimmed.startsWith("https://") || trimmed.startsWith("ftp://")) {
                String name = MediaUtils.fileNameFromUrl(trimmed);
                itemModel.addElement(new BatchItem(trimmed, "HTTP", name != null ? name : trimmed, null));
                added++;
            }
        }
        // Clearing the area after every run means pressing Analyse again does not re-add the same
        // lines, but repeats across separate runs are not filtered out.
        linkArea.setText("");
        // With 3 recognised lines added to a list that already held 4 items, the status reports 3
        // added and Total: 7.
        statusLabel.setText(added + " nouveau(x) lien(s) ajouté(s) au lot. Total: " + itemModel.size());
    }

    /**
     * Lance le téléchargement local de chaque lien / torrent sélectionné.
     */
    private void downloadLocal() {
        // Only a completely empty list is refused here; unchecked items are skipped in the loop,
        // so the reported count can be zero.
        if (itemModel.isEmpty()) {
            MessageDialogs.showMessage(this, Messages.get("BATCH_EMPTY_LIST"), Messages.get("BATCH_EMPTY_TITLE"), JOptionPane.WARNING_MESSAGE);
            return;
        }
        // A blank folder field falls back to the configured download directory.
        String targetDir = folderField.getText();
        if (targetDir == null || targetDir.trim().isEmpty()) {
            targetDir = AppSettings.getInstance().getDownloadDir();
        }

        int started = 0;
        for (int i = 0; i < itemModel.size(); i++) {
            BatchItem bi = itemModel.get(i);
            if (!bi.selected) {
                continue;
            }
            if ("TORRENT_FILE".equals(bi.source) && bi.file != null) {
                Downloader.TorrentDownloadRequest req = new Downloader.TorrentDownloadRequest();
                req.setTorrentFile(bi.file.getAbsolutePath());
                req.setUrl("torrent://" + bi.file.getName());
                String targetFileName = MediaUtils.sanitizeFileName(bi.name);
                DownloadManager.getInstance().addDownload(targetFileName, targetDir, req, true, "", 0, 0);
                started++;
            } else if ("MAGNET".equals(bi.source)) {
                // Magnet items use the magnet URI both as the magnet link and as the request URL.
                Downloader.TorrentDownloadRequest req = new Downloader.TorrentDownloadRequest();
                req.setMagnetUri(bi.url);
                req.setUrl(bi.url);
                String targetFileName = MediaUtils.sanitizeFileName(bi.name);
                DownloadManager.getInstance().addDownload(targetFileName, targetDir, req, true, "", 0, 0);
                started++;
            } else if ("STREAMING".equals(bi.source)) {
                // Streaming items go through addStreamingDownload with only the URL and the
                // display name, so the chosen folder is not passed for them.
                Downloader.DownloadRequest httpReq = new Downloader.DownloadRequest();
                httpReq.setUrl(bi.url);
                DownloadManager.getInstance().addStreamingDownload(httpReq, bi.name);
                started++;
            } else {
                // Everything else, HTTP items included, becomes a plain download into targetDir
                // under a sanitised form of the display name.
                Downloader.DownloadRequest httpReq = new Downloader.DownloadRequest();
                httpReq.setUrl(bi.url);
                String targetFileName = MediaUtils.sanitizeFileName(bi.name);
                DownloadManager.getInstance().addDownload(targetFileName, targetDir, httpReq, true, "", 0, 0);
                started++;
            }
        }
        // Once the count is shown the dialog closes; the started downloads have already been
        // handed to DownloadManager.
        MessageDialogs.showMessage(this, String.format(Messages.get("BATCH_LOCAL_STARTED"), started), Messages.get("BATCH_TITLE"), JOptionPane.INFORMATION_MESSAGE);
        dispose();
    }

    /**
     * Envoie les éléments sélectionnés au serveur VPS,
     * avec le preset d'auto-conversion si celle-ci est activée.
     */
    private void sendAll() {
        // The checks run in order, an empty list first and then a blank server URL in the
        // settings, each with its own message, before any request is built.
        if (itemModel.isEmpty()) {
            MessageDialogs.showMessage(this, Messages.get("BATCH_EMPTY_SEND"), Messages.get("BATCH_EMPTY_TITLE"), JOptionPane.WARNING_MESSAGE);
            return;
        }
        if (StringUtil.isBlank(AppSettings.getInstance().getVpsUrl())) {
            MessageDialogs.showMessage(this, Messages.get("MSG_VPS_NOT_CONFIGURED"), Messages.get("TITLE_VPS_NOT_CONFIGURED"), JOptionPane.ERROR_MESSAGE);
            return;
        }

        // presetId stays null when auto-conversion is off or no combo row is selected, and the
        // batch is then sent without a preset.
        String presetId = null;
        if (autoConvertBox.isSelected()) {
            int idx = qualityBox.getSelectedIndex();
            if (idx >= 0 && idx < PRESETS.length) {
                presetId = PRESETS[idx][0];
            }
        }

        // reqs and titles are filled together, so entry i of titles names request i.
        List<Downloader.DownloadRequest> reqs = new ArrayList<>();
        List<String> titles = new ArrayList<>();

        for (int i = 0; i < itemModel.size(); i++) {
            BatchItem bi = itemModel.get(i);
            if (!bi.selected) {
                continue;
            }
            if ("TORRENT_FILE".equals(bi.source) && bi.file != null) {
                Downloader.TorrentDownloadRequest req = new Downloader.TorrentDownloadRequest();
                req.setTorrentFile(bi.file.getAbsolutePath());
                req.setUrl(bi.file.toURI().toString());
                reqs.add(req);
                titles.add(bi.name);
            } else if ("MAGNET".equals(bi.source)) {
                Downloader.TorrentDownloadRequest req = new Downloader.TorrentDownloadRequest();
                req.setMagnetUri(bi.url);
                req.setUrl(bi.url);
                reqs.add(req);
                titles.add(bi.name);
            } else {
                Downloader.DownloadRequest req = new Downloader.DownloadRequest();
                req.setUrl(bi.url);
                reqs.add(req);
                titles.add(bi.name);
            }
        }

        // Reaching this point with no requests means the list has items but none are checked.
        if (reqs.isEmpty()) {
            MessageDialogs.showMessage(this, Messages.get("BATCH_NO_SELECTION"), Messages.get("BATCH_EMPTY_TITLE"), JOptionPane.WARNING_MESSAGE);
            return;
        }

        // Both action buttons stay disabled while the batch is in flight, so the same selection
        // cannot be sent or downloaded again until the callback re-enables them.
        sendAllButton.setEnabled(false);
        downloadLocalButton.setEnabled(false);
        progressBar.setVisible(true);
        progressBar.setIndeterminate(true);
        statusLabel.setText(String.format(Messages.get("BATCH_SENDING_PROGRESS"), reqs.size()));

        // A final copy is needed because presetId is assigned more than once, and the anonymous
        // callback can only capture a final or effectively final variable.
        final String finalPresetId = presetId;
        VpsClient.sendBatchAsync(reqs, titles, finalPresetId, new VpsClient.BatchCallback() {
            @Override
            public void onBatchResult(final VpsClient.VpsBatchResult res) {
                // invokeLater runs this block on the event dispatch thread, whatever thread
                // delivers the result, so the Swing components are updated there.
                SwingUtilities.invokeLater(() -> {
                    progressBar.setVisible(false);
                    sendAllButton.setEnabled(true);
                    downloadLocalButton.setEnabled(true);

                    // With 3 successes out of 4 and one failure, the message has the success line,
                    // the preset line if a preset was used and a block listing res.getFailures one
                    // per line, and it is shown as a warning; the dialog then stays open, because
                    // only a run with zero failures closes it.
                    String msg = String.format(Messages.get("BATCH_SEND_SUCCESS"), res.getSucceeded(), res.getTotal());
                    if (finalPresetId != null) {
                        msg += "\n• " + String.format(Messages.get("BATCH_AUTOCONV_INFO"), finalPresetId);
                    }
                    if (res.getFailed() > 0) {
                        msg += "\n\n" + String.format(Messages.get("BATCH_FAIL_INFO"), res.getFailed()) + " :\n" + String.join("\n", res.getFailures());
                    }

                    statusLabel.setText(String.format(Messages.get("BATCH_STATUS_DONE"), res.getSucceeded(), res.getTotal()));
                    MessageDialogs.showMessage(BatchDialog.this, msg, Messages.get("TITLE_BATCH_TRANSFER"), res.getFailed() == 0 ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.WARNING_MESSAGE);
                    if (res.getFailed() == 0) BatchDialog.this.dispose();
                });
            }
        });
    }

    /**
     * Re-reads every visible label from Messages and uppercases the step headings to match
     * makeStep; the null checks let it run even before buildUi has assigned the fields.
     */
    @Override
    public void refreshTexts() {
        setTitle(Messages.get("BATCH_TITLE"));
        if (frame != null && frame.titleLabel != null) frame.titleLabel.setText(Messages.get("BATCH_TITLE"));
        if (step1Label != null) step1Label.setText(Messages.get("BATCH_STEP1").toUpperCase());
        if (step2Label != null) step2Label.setText(Messages.get("BATCH_STEP2").toUpperCase());
        if (step3Label != null) step3Label.setText(Messages.get("BATCH_STEP3").toUpperCase());
        if (importTxtButton != null) importTxtButton.setText(Messages.get("BATCH_IMPORT_TXT"));
        if (addTorrentButton != null) addTorrentButton.setText(Messages.get("BATCH_ADD_TORRENT"));
        if (pasteButton != null) pasteButton.setText(Messages.get("BATCH_PASTE"));
        if (analyseButton != null) analyseButton.setText(Messages.get("BATCH_ANALYSE"));
        if (selectAllButton != null) selectAllButton.setText(Messages.get("BATCH_SELECT_ALL"));
        if (selectNoneButton != null) selectNoneButton.setText(Messages.get("BATCH_SELECT_NONE"));
        if (clearButton != null) clearButton.setText(Messages.get("BATCH_CLEAR"));
        if (browseButton != null) browseButton.setText(Messages.get("LBL_BROWSE"));
        if (autoConvertBox != null) autoConvertBox.setText(Messages.get("BATCH_AUTOCONVERT"));
        if (closeButton != null) closeButton.setText(Messages.get("BATCH_CLOSE"));
        if (downloadLocalButton != null) downloadLocalButton.setText(Messages.get("BATCH_DL_LOCAL"));
        if (sendAllButton != null) sendAllButton.setText(Messages.get("BATCH_SEND_ALL"));
        repaint();
    }

    /**
     * Fetches fresh button icons with the same keys, sizes and colours used in buildUi, then
     * updateComponentTreeUI reapplies the current look and feel to every child; list rows need
     * nothing more because the renderer looks up its icons on each paint.
     */
    @Override
    public void refreshIcons() {
        if (importTxtButton != null) importTxtButton.setIcon(Icons.getIcon("document", identity(16)));
        if (addTorrentButton != null) addTorrentButton.setIcon(Icons.getIcon("torrent", identity(16)));
        if (pasteButton != null) pasteButton.setIcon(Icons.getIcon("copy", identity(16)));
        if (analyseButton != null) analyseButton.setIcon(Icons.getIcon("plus", identity(16), Color.WHITE));
        if (downloadLocalButton != null) downloadLocalButton.setIcon(Icons.getIcon("download", identity(16)));
        if (sendAllButton != null) sendAllButton.setIcon(Icons.getIcon("cloud", identity(16), Color.WHITE));
        SwingUtilities.updateComponentTreeUI(this);
        repaint();
    }

    /**
     * Élément du lot : lien ou fichier, type de source, nom affiché et état de sélection.
     */
    public static class BatchItem {
        /**
         * For HTTP, STREAMING and MAGNET items this is the link itself; for TORRENT_FILE items it
         * is the file's absolute path.
         */
        public String url;
        /**
         * One of MAGNET, TORRENT_FILE, STREAMING or HTTP, as set in this dialog; the renderer,
         * downloadLocal and sendAll branch on it, and it is also shown as the row's second line.
         */
        public String source;
        /**
         * Display name, which downloadLocal sanitises into the target file name.
         */
        public String name;
        /**
         * Set only for TORRENT_FILE items and null for all the others.
         */
        public File file;
        /**
         * New items start checked, so everything added is included unless unchecked by a click or
         * Select none.
         */
        public boolean selected = true;

        public BatchItem(String url, String source, String name, File file) {
            this.url = url;
            this.source = source;
            this.name = name;
            this.file = file;
        }

        /**
         * Produces text such as [MAGNET] My File; the list draws its rows through the custom
         * renderer, not through this text.
         */
        @Override
        public String toString() {
            return "[" + source + "] " + name;
        }
    }
}
