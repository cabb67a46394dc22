/*
 * Static helpers that open a NativeFileChooser for a folder or a file and return the chosen File,
 * or null when the dialog is not approved.
 */
package app.ui.files;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

public class FileDialogs {
    public static JFileChooser createChooser(int mode, File startDir) {
        return new NativeFileChooser(mode, startDir);
    }

    public static File showOpenFolder(Component parent, File startDir) {
        NativeFileChooser chooser = new NativeFileChooser(JFileChooser.DIRECTORIES_ONLY, startDir);
        if (chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION)
            return chooser.getSelectedFile();
        return null;
    }

    public static File showFileDialog(Component parent, String title, File startDir, boolean save, String... extensions) {
        NativeFileChooser chooser = new NativeFileChooser(JFileChooser.FILES_ONLY, startDir);
        chooser.setDialogTitle(title);
        // The filter's description is the extensions joined by commas, so {"mp4","mkv"} reads
        // "mp4, mkv". A null or empty array leaves the filter unset.
        if (extensions != null && extensions.length > 0)
            chooser.setFileFilter(new FileNameExtensionFilter(String.join(", ", extensions), extensions));
        // The same chooser serves open and save; either way a cancelled or closed dialog falls
        // through to the null return.
        if (save) {
            if (chooser.showSaveDialog(parent) == JFileChooser.APPROVE_OPTION)
                return chooser.getSelectedFile();
        } else {
            if (chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION)
                return chooser.getSelectedFile();
        }
        return null;
    }
}
