/*
 * Both pickers go through awtDialog. It finds the window that owns the parent, builds a modal
 * FileDialog in load or save mode, seeds it from the start file, and turns the user's choice into
 * a File. The OS checks compare MediaUtils.getOsType with its constants.
 */
package app.ui.files;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;

import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import wdm.ui.style.Messages;
import app.util.MediaUtils;

/**
 * The system's own picker, the AWT FileDialog. Every picker returns null when it is cancelled or
 * closed.
 */
public final class NativeDialogs {

    private NativeDialogs() {
    }

    public static boolean isWindows() {
        return MediaUtils.getOsType() == MediaUtils.OS_WINDOWS;
    }

    public static boolean isLinux() {
        return MediaUtils.getOsType() == MediaUtils.OS_LINUX;
    }

    /**
     * Lets the user pick a folder, starting in {@code start} when it is one. The AWT dialog has no
     * folder mode off macOS, so the folder of the file picked in it is the answer.
     */
    public static File showDirectoryPath(Component parent, File start) {
        return awtDialog(parent, Messages.get("CHOOSE_FOLDER_TITLE"), start, false, true);
    }

    /**
     * Lets the user pick a file to open or, with {@code save}, a name to save under. {@code start}
     * is a folder to open in or a file to preselect. The only caller passes no filter.
     */
    public static File chooseFilePath(Component parent, String title, File start, boolean save, FileFilter filter) {
        return awtDialog(parent, title, start, save, false);
    }

    private static File awtDialog(Component parent, String title, File start, boolean save, boolean folder) {
        // A Window parent is its own owner, any other component uses the window that contains it,
        // and a null parent means no owner.
        Window owner = parent instanceof Window ? (Window) parent
                : (parent != null ? SwingUtilities.getWindowAncestor(parent) : null);
        int mode = save ? FileDialog.SAVE : FileDialog.LOAD;
        // FileDialog only has Dialog and Frame owners; any other kind of Window, or no owner at
        // all, ends up with a null Frame owner.
        FileDialog dialog = owner instanceof Dialog
                ? new FileDialog((Dialog) owner, title, mode)
                : new FileDialog(owner instanceof Frame ? (Frame) owner : null, title, mode);
        if (start != null) {
            // A folder becomes the dialog's directory. A file preselects its name inside its
            // parent folder, or only its name when it has no parent.
            if (start.isDirectory()) {
                dialog.setDirectory(start.getAbsolutePath());
            } else {
                if (start.getParentFile() != null) {
                    dialog.setDirectory(start.getParentFile().getAbsolutePath());
                }
                dialog.setFile(start.getName());
            }
        }
        // The dialog is modal: setVisible returns once it is closed.
        dialog.setVisible(true);
        // Either part being null means the dialog was cancelled or closed.
        if (dialog.getFile() == null || dialog.getDirectory() == null) {
            return null;
        }
        // In folder mode the picked file name is dropped: picking /data/docs/a.txt answers the
        // folder /data/docs.
        return folder ? new File(dialog.getDirectory()) : new File(dialog.getDirectory(), dialog.getFile());
    }
}
