/*
 * A panel that asks for a file name and a target folder: a text field for the name, and a button
 * that pops up a menu of folders taken from AppSettings plus a Browse entry. The chosen folder
 * lives in one field and can change in three ways: setFolder, picking a menu item, or the Browse
 * chooser. Each way updates the button text and then runs the optional callback, ignoring anything
 * it throws. refreshTexts drops the menu so that actionPerformed rebuilds it with the current
 * labels on the next click.
 */
package app.ui.files;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import app.AppSettings;
import wdm.ui.style.Fonts;
import wdm.ui.style.Messages;
import wdm.ui.widgets.Icons;
import wdm.ui.widgets.StyledLabel;
import app.util.FileLogger;
import app.util.MediaUtils;
import app.util.StringUtil;

public class FolderField extends JPanel implements ActionListener {
    private static final long serialVersionUID = 2333430406492555559L;
    private JTextField fileNameField;
    private JButton folderButton;
    private StyledLabel fileLabel;
    private StyledLabel folderLabel;
    private JPopupMenu folderMenu;
    /**
     * A blank or null folder makes the button show the LBL_FOLDER_AUTO text instead of a path.
     */
    private String folder;
    /**
     * May be null; when set, it runs after every folder change.
     */
    private Runnable callback;

    public FolderField() {
        buildUi();
    }

    public void setCallback(Runnable callback) {
        this.callback = callback;
    }

    public String getText() {
        return this.fileNameField.getText();
    }

    public void setText(String text) {
        this.fileNameField.setText(text);
        // Moving the caret to 0 keeps the start of a long name in view.
        this.fileNameField.setCaretPosition(0);
    }

    public String getFolder() {
        return this.folder;
    }

    public void setFolder(String folder) {
        this.folder = folder;
        // The button is refreshed before the callback runs, so the callback sees the new state.
        refreshFolderButton();
        if (this.callback != null)
            try {
                this.callback.run();
            } catch (Throwable ignored) {
            }
    }

    private void refreshFolderButton() {
        String text = StringUtil.isBlank(this.folder)
                ? Messages.get("LBL_FOLDER_AUTO")
                : this.folder;
        // The button shows the chosen folder; the tooltip keeps the full path
        // readable when the text is cut off.
        this.folderButton.setText(text);
        this.folderButton.setToolTipText(text);
    }

    public void refreshTexts() {
        if (this.fileLabel != null)
            this.fileLabel.setText(Messages.get("ND_FILE"));
        if (this.folderLabel != null)
            this.folderLabel.setText(Messages.get("LBL_SAVE_IN"));
        refreshFolderButton();
        if (this.folderMenu != null)
            this.folderMenu = null;
        // Rebuilt on the next button click so the menu labels follow the language.
    }

    public void refreshUi() {
        if (this.folderButton != null)
            this.folderButton.setIcon(Icons.getIcon("folder", MediaUtils.identity(18)));
        SwingUtilities.updateComponentTreeUI(this);
        repaint();
    }

    private void buildUi() {
        setOpaque(false);
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        this.fileLabel = new StyledLabel(Messages.get("ND_FILE"),
                Fonts.getCaptionMediumFont(), StyledLabel.TextStyle.MUTED);
        this.fileLabel.setAlignmentX(LEFT_ALIGNMENT);
        add(this.fileLabel);
        add(Box.createVerticalStrut(MediaUtils.identity(6)));

        this.fileNameField = new JTextField();
        this.fileNameField.setAlignmentX(LEFT_ALIGNMENT);
        // An unbounded maximum width lets BoxLayout stretch the field across the panel, while the
        // height stays fixed.
        this.fileNameField.setPreferredSize(new Dimension(MediaUtils.identity(300),
                MediaUtils.identity(38)));
        this.fileNameField.setMaximumSize(new Dimension(Integer.MAX_VALUE,
                MediaUtils.identity(38)));
        add(this.fileNameField);

        add(Box.createVerticalStrut(MediaUtils.identity(14)));

        this.folderLabel = new StyledLabel(Messages.get("LBL_SAVE_IN"),
                Fonts.getCaptionMediumFont(), StyledLabel.TextStyle.MUTED);
        this.folderLabel.setAlignmentX(LEFT_ALIGNMENT);
        add(this.folderLabel);
        add(Box.createVerticalStrut(MediaUtils.identity(6)));

        this.folderButton = new JButton("", Icons
                .getIcon("folder", MediaUtils.identity(18)));
        // Left-aligned folder picker; its text shows the chosen folder.
        this.folderButton.setHorizontalAlignment(SwingConstants.LEFT);
        this.folderButton.setIconTextGap(MediaUtils.identity(10));
        this.folderButton.setAlignmentX(LEFT_ALIGNMENT);
        this.folderButton.setPreferredSize(new Dimension(MediaUtils.identity(300),
                MediaUtils.identity(38)));
        this.folderButton.setMaximumSize(new Dimension(Integer.MAX_VALUE,
                MediaUtils.identity(38)));
        this.folderButton.addActionListener(this);
        add(this.folderButton);

        refreshFolderButton();

        // The menu is built eagerly here. After refreshTexts clears it, actionPerformed builds it
        // again on demand.
        buildFolderMenu();
    }

    private void buildFolderMenu() {
        // Folder menu: the configured folders plus a Browse entry.
        this.folderMenu = new JPopupMenu();
        // Menu order: the last folder, only if not blank; then the download directory, always;
        // then the five category folders, only when single-folder mode is off. None of these later
        // entries is checked for blank values.
        if (!StringUtil.isBlank(AppSettings.getInstance().getLastFolder()))
            this.folderMenu.add(createMenuItem(AppSettings.getInstance().getLastFolder()));
        this.folderMenu.add(createMenuItem(AppSettings.getInstance().getDownloadDir()));
        if (!AppSettings.getInstance().isSingleFolder()) {
            this.folderMenu.add(createMenuItem(AppSettings.getInstance().getCompressedFolder()));
            this.folderMenu.add(createMenuItem(AppSettings.getInstance().getDocumentsFolder()));
            this.folderMenu.add(createMenuItem(AppSettings.getInstance().getProgramsFolder()));
            this.folderMenu.add(createMenuItem(AppSettings.getInstance().getVideoFolder()));
            this.folderMenu.add(createMenuItem(AppSettings.getInstance().getMusicFolder()));
        }
        this.folderMenu.addSeparator();
        JMenuItem browseItem = new JMenuItem(Messages.get("LBL_BROWSE"));
        // The name marks this entry for actionPerformed. Every other item is read by its text,
        // which is a folder path.
        browseItem.setName("BROWSE");
        browseItem.addActionListener(this);
        this.folderMenu.add(browseItem);
        this.folderMenu.setInvoker(this.folderButton);
    }

    private JMenuItem createMenuItem(String text) {
        JMenuItem item = new JMenuItem(text);
        item.addActionListener(this);
        return item;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        if (event.getSource() == this.folderButton) {
            // The menu is null here after refreshTexts has run.
            if (this.folderMenu == null)
                buildFolderMenu();
            // The menu opens just below the button, with a gap of identity(4).
            this.folderMenu.show(this.folderButton, 0, this.folderButton
                    .getHeight()
                    + MediaUtils.identity(4));
            return;
        }
        if ((event.getSource() instanceof JMenuItem)) {
            JMenuItem item = (JMenuItem) event.getSource();
            if ("BROWSE".equals(item.getName())) {
                browseForFolder();
                return;
            }
            // The item text is used directly as the folder path. Unlike browsing, a menu pick does
            // not update the last-folder setting.
            this.folder = item.getText();
            FileLogger.log("Selected folder: " + this.folder);
            refreshFolderButton();
            if (this.callback != null)
                try {
                    this.callback.run();
                } catch (Throwable ignored) {
                }
        }
    }

    private void browseForFolder() {
        // The chooser starts in the current folder, or else the last folder, or else the download
        // directory.
        String startPath = this.folder;
        if (StringUtil.isBlank(startPath)) {
            startPath = AppSettings.getInstance().getLastFolder();
            if (StringUtil.isBlank(startPath))
                startPath = AppSettings.getInstance().getDownloadDir();
        }
        File startDir = new File(startPath);
        JFileChooser chooser = FileDialogs.createChooser(JFileChooser.DIRECTORIES_ONLY, startDir);
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            this.folder = chooser.getSelectedFile().getAbsolutePath();
            // Saving the absolute path as the last folder puts it at the top of the menu the next
            // time the menu is built.
            AppSettings.getInstance().setLastFolder(this.folder);
            refreshFolderButton();
            if (this.callback != null)
                try {
                    this.callback.run();
                } catch (Throwable ignored) {
                }
        }
    }

    public void focusFileNameField() {
        this.fileNameField.requestFocus();
    }
}
