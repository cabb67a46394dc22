/*
 * Runs the desktop opener for files and addresses, and reads the user's download folder from the
 * XDG user-dirs file.
 */
package app.util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Linux side of MediaUtils: the desktop's opener (xdg-open) and the XDG download folder.
 */
public class LinuxTools extends OsTools {

	public static void open(File f) throws Exception {
		// Started without waiting; inheritIO sends the opener's output to this program's console.
		new ProcessBuilder("xdg-open", f.getAbsolutePath()).inheritIO().start();
	}

	/** Opens the given address (every caller passes a web URL) in the default browser. */
	public static void openUrl(String url) {
		launch("xdg-open", url);
	}

	/**
	 * The XDG_DOWNLOAD_DIR of ~/.config/user-dirs.dirs, or null when it is not set.
	 */
	public static String getDownloadDir() {
		File home = new File(System.getProperty("user.home"));
		File dirs = new File(home, ".config/user-dirs.dirs");
		if (!dirs.isFile())
			return null;
		try {
			for (String line : Files.readAllLines(dirs.toPath(), StandardCharsets.UTF_8)) {
				line = line.trim();
				if (line.startsWith("XDG_DOWNLOAD_DIR=")) {
					// Quotes are removed and $HOME is replaced by the home path, so
					// "$HOME/Downloads" becomes the home folder plus /Downloads; the first
					// matching line wins.
					String path = line.substring("XDG_DOWNLOAD_DIR=".length()).replace("\"", "");
					return path.replace("$HOME", home.getAbsolutePath());
				}
			}
		} catch (Exception e) {
			// A read failure is logged and gives null, as a missing key does.
			FileLogger.log(e);
		}
		return null;
	}
}
