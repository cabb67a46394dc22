package app.ui.files;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import wdm.ui.style.Messages;
import app.util.FileLogger;
import app.util.MediaUtils;

/**
 * The system's own pickers: zenity where it is installed, otherwise the AWT FileDialog. Every
 * picker returns null when it is cancelled or closed.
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
     * Lets the user pick a folder, starting in {@code start} when it is one.
     */
    public static File showDirectoryPath(Component parent, File start) {
        String title = Messages.get("CHOOSE_FOLDER_TITLE");
        File zenity = MediaUtils.findExecutableOnPath("zenity");
        if (zenity != null) {
            List<String> command = zenityCommand(zenity, title, start);
            command.add("--directory");
            String path = runPicker(command);
            return path != null ? new File(path) : null;
        }
        // The AWT dialog has no folder mode off macOS, so the folder of the file picked in it
        // is the answer.
        return awtDialog(parent, title, start, false, null, true);
    }

    /**
     * Lets the user pick a file to open or, with {@code save}, a name to save under. {@code start}
     * is a folder to open in or a file to preselect; a non-null filter narrows the names listed.
     */
    public static File chooseFilePath(Component parent, String title, File start, boolean save, FileFilter filter) {
        File zenity = MediaUtils.findExecutableOnPath("zenity");
        if (zenity != null) {
            List<String> command = zenityCommand(zenity, title, start);
            if (save) {
                command.add("--save");
            }
            if (filter instanceof FileNameExtensionFilter) {
                FileNameExtensionFilter fne = (FileNameExtensionFilter) filter;
                StringBuilder patterns = new StringBuilder();
                for (String ext : fne.getExtensions()) {
                    patterns.append(" *.").append(ext);
                }
                // zenity reads "Name | pattern pattern"; the first filter given is the one shown.
                command.add("--file-filter=" + fne.getDescription() + " |" + patterns);
                command.add("--file-filter=Tous les fichiers | *");
            }
            String path = runPicker(command);
            return path != null ? new File(path) : null;
        }
        return awtDialog(parent, title, start, save, filter, false);
    }

    private static List<String> zenityCommand(File zenity, String title, File start) {
        List<String> command = new ArrayList<>();
        command.add(zenity.getAbsolutePath());
        command.add("--file-selection");
        command.add("--title=" + title);
        if (start != null) {
            // A trailing separator makes zenity open inside the folder instead of selecting it.
            command.add("--filename=" + start.getAbsolutePath() + (start.isDirectory() ? File.separator : ""));
        }
        return command;
    }

    /**
     * Runs the picker and returns the path it prints, or null when it exits with another code
     * than 0 (zenity gives 1 on Cancel). On the event thread a secondary loop keeps the windows
     * behind it painting while the picker is open.
     */
    private static String runPicker(final List<String> command) {
        final String[] answer = new String[1];
        final Runnable task = () -> {
            try {
                Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
                String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
                if (process.waitFor() == 0 && !out.isEmpty()) {
                    answer[0] = out;
                }
            } catch (Exception e) {
                FileLogger.log(e);
            }
        };
        if (!SwingUtilities.isEventDispatchThread()) {
            task.run();
            return answer[0];
        }
        final SecondaryLoop loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
        Thread worker = new Thread(() -> {
            task.run();
            // Calling exit before enter is allowed: enter then returns at once.
            loop.exit();
        }, "native-picker");
        worker.setDaemon(true);
        worker.start();
        loop.enter();
        return answer[0];
    }

    private static File awtDialog(Component parent, String title, File start, boolean save, final FileFilter filter, boolean folder) {
        Window owner = parent instanceof Window ? (Window) parent
                : (parent != null ? SwingUtilities.getWindowAncestor(parent) : null);
        int mode = save ? FileDialog.SAVE : FileDialog.LOAD;
        FileDialog dialog = owner instanceof Dialog
                ? new FileDialog((Dialog) owner, title, mode)
                : new FileDialog(owner instanceof Frame ? (Frame) owner : (Frame) null, title, mode);
        if (start != null) {
            if (start.isDirectory()) {
                dialog.setDirectory(start.getAbsolutePath());
            } else {
                if (start.getParentFile() != null) {
                    dialog.setDirectory(start.getParentFile().getAbsolutePath());
                }
                dialog.setFile(start.getName());
            }
        }
        if (filter != null) {
            // Some platforms ignore the name filter; the user then sees every file.
            dialog.setFilenameFilter((dir, name) -> filter.accept(new File(dir, name)));
        }
        // The dialog is modal: setVisible returns once it is closed.
        dialog.setVisible(true);
        if (dialog.getFile() == null || dialog.getDirectory() == null) {
            return null;
        }
        return folder ? new File(dialog.getDirectory()) : new File(dialog.getDirectory(), dialog.getFile());
    }
}
