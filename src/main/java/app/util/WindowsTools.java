/*
 * Opens files, folders and addresses through explorer and rundll32, without waiting for them.
 */
package app.util;

import java.io.File;

/**
 * Windows side of MediaUtils: Explorer opens files and folders, the shell opens web addresses.
 */
public class WindowsTools extends OsTools {

	public static void open(File f) throws Exception {
		new ProcessBuilder("explorer", f.getAbsolutePath()).start();
	}

	/** Shows the folder, with the file selected when one is given. */
	public static void openFolder(String dir, String file) throws Exception {
		// "/select," is an argument of its own, placed before the full path, so explorer opens the
		// folder with that file selected.
		if (file == null)
			new ProcessBuilder("explorer", dir).start();
		else
			new ProcessBuilder("explorer", "/select,", new File(dir, file).getAbsolutePath()).start();
	}

	/** Opens the given address (every caller passes a web URL) in the default browser. */
	public static void openUrl(String url) {
		// Passes the address to the shell's default handler for its scheme.
		launch("rundll32", "url.dll,FileProtocolHandler", url);
	}
}
