/*
 * Lets code written for JFileChooser use FileChooserDialog unchanged. showDialog copies the
 * chooser's mode, dialog type, start folder, current selection, filter, title and multi-selection
 * flag into a new FileChooserDialog. It then shows the dialog modally and writes the outcome back
 * into the chooser's selection. Each call builds a fresh dialog, so settings changed between calls
 * take effect.
 */
package app.ui.files;

import java.awt.Component;
import java.awt.HeadlessException;
import java.awt.Window;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import app.util.MediaUtils;

/**
 * A JFileChooser whose show*Dialog calls open the program's own FileChooserDialog. Callers set it
 * up and read it as they would a plain JFileChooser: APPROVE_OPTION with getSelectedFile(s), or
 * CANCEL_OPTION with the selection left as it was.
 */
public class NativeFileChooser extends JFileChooser {

    private static final long serialVersionUID = 1L;

    /**
     * Without a start folder JFileChooser sits in the home folder, while FileChooserDialog would
     * open the last folder used; the dialog gets a null start in that case.
     */
    private final boolean startGiven;

    /**
     * @param mode     FILES_ONLY, DIRECTORIES_ONLY or FILES_AND_DIRECTORIES
     * @param startDir the folder to open in; null leaves the choice to FileChooserDialog
     */
    public NativeFileChooser(int mode, File startDir) {
        // super(startDir) sets the current directory, and with null JFileChooser picks its own
        // default. That is why startGiven records separately whether a folder was really given.
        super(startDir);
        this.startGiven = startDir != null;
        setFileSelectionMode(mode);
    }

    /**
     * showOpenDialog and showSaveDialog set the dialog type and land here. A custom approve text
     * is not shown: FileChooserDialog labels its button from the mode.
     */
    @Override
    public int showDialog(Component parent, String approveButtonText) throws HeadlessException {
        Window owner = parent instanceof Window ? (Window) parent
                : (parent != null ? SwingUtilities.getWindowAncestor(parent) : null);
        // The JFileChooser constants have the same values as FileChooserDialog's.
        int type = getDialogType() == SAVE_DIALOG ? FileChooserDialog.TYPE_SAVE : FileChooserDialog.TYPE_OPEN;
        // The accept-all filter is FileChooserDialog's own first entry, so only another filter is
        // passed on.
        FileFilter filter = getFileFilter() == getAcceptAllFileFilter() ? null : getFileFilter();

        // The current selection is passed so the dialog can preselect it.
        FileChooserDialog dialog = new FileChooserDialog(owner, getFileSelectionMode(), type,
                startGiven ? getCurrentDirectory() : null, getSelectedFile(), filter, isMultiSelectionEnabled());
        if (getDialogTitle() != null) {
            dialog.setTitle(getDialogTitle());
        }
        // The dialog's fixed width can be narrower than its bottom row (name field, filter,
        // buttons) needs, which then overlap: it is widened to its preferred width, within the
        // screen.
        int width = Math.min(dialog.getPreferredSize().width, MediaUtils.getUsableScreenBounds(owner).width);
        if (width > dialog.getWidth()) {
            dialog.setSize(width, dialog.getHeight());
            // The dialog is re-centred because widening it keeps its left edge and shifts it off
            // centre.
            dialog.setLocationRelativeTo(owner);
        }
        // Application-modal: this returns once the dialog is disposed.
        dialog.setVisible(true);

        // The selection is not touched on cancel, so it keeps whatever the caller set before.
        if (!dialog.isApproved()) {
            return CANCEL_OPTION;
        }
        // The result is written back in the form the caller will read it, through getSelectedFiles
        // or getSelectedFile.
        if (isMultiSelectionEnabled()) {
            setSelectedFiles(dialog.getSelectedFiles());
        } else {
            setSelectedFile(dialog.getSelectedFile());
        }
        return APPROVE_OPTION;
    }
}
