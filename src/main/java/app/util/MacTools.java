/*
 * Wraps the open command: plain open for files, folders and addresses, open -R to reveal a file,
 * and open -n -a to start an app bundle with arguments.
 */
package app.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * macOS side of MediaUtils: the open command for files, folders, addresses and applications.
 */
public class MacTools extends OsTools {

	public static void open(File f) throws Exception {
		// Does not wait for the command or check its exit code.
		new ProcessBuilder("open", f.getAbsolutePath()).start();
	}

	/** Shows the folder in the Finder, with the file selected when one is given. */
	public static void openFolder(String dir, String file) throws Exception {
		// With -R the file's folder opens with that file selected; without a file the folder
		// itself opens.
		if (file == null)
			new ProcessBuilder("open", dir).start();
		else
			new ProcessBuilder("open", "-R", new File(dir, file).getAbsolutePath()).start();
	}

	/** Opens the given address (every caller passes a web URL) in the default browser. */
	public static void openUrl(String url) {
		launch("open", url);
	}

	/** Starts an application bundle with the given arguments; false when it cannot start. */
	public static boolean openApplication(String appBundlePath, String args) {
		// -n starts a new instance even when the bundle already runs.
		List<String> cmd = new ArrayList<>(Arrays.asList("open", "-n", "-a", appBundlePath));
		if (!StringUtil.isBlank(args)) {
			cmd.add("--args");
			// Arguments are split on runs of whitespace, so "-a  b" becomes two arguments and
			// quoting is not honoured.
			cmd.addAll(Arrays.asList(args.trim().split("\\s+")));
		}
		try {
			new ProcessBuilder(cmd).start();
			// True means only that open started, not that the application did.
			return true;
		} catch (Exception e) {
			FileLogger.log(e);
			return false;
		}
	}
}
