/*
 * Starts a browser with an argument string, picking the executable by the OS code from
 * MediaUtils.getOsType: fixed install folders on Windows, a bundle under /Applications on macOS,
 * and a PATH search otherwise. launchFirefox and launchChrome hard-code their candidates and go
 * through MediaUtils.runCommand, while launchBrowser reads browserTable and starts the file with
 * startProcess. No state is kept between calls.
 */
package app.util;

import java.io.File;

public class BrowserLauncher {
	
	/**
	 * Each row holds the key, comma-separated command names for the PATH search, comma-separated
	 * paths relative to a Windows install root, and the macOS bundle name without ".app".
	 * launchBrowser reads indexes 0 to 3, so every row needs all four.
	 */
	private static final String[][] browserTable = {
			{"chrome",     "google-chrome,google-chrome-stable",
			               "Google\\Chrome\\Application\\chrome.exe",
			               "Google Chrome"},
			{"edge",       "microsoft-edge,microsoft-edge-stable",
			               "Microsoft\\Edge\\Application\\msedge.exe",
			               "Microsoft Edge"},
			{"brave",      "brave-browser,brave",
			               "BraveSoftware\\Brave-Browser\\Application\\brave.exe",
			               "Brave Browser"},
			{"chromium",   "chromium,chromium-browser",
			               "Chromium\\Application\\chrome.exe",
			               "Chromium"},
			{"opera",      "opera",
			               "Opera\\opera.exe,Programs\\Opera\\opera.exe,"
			               + "Programs\\Opera GX\\opera.exe,Opera GX\\opera.exe",
                          "Opera"},
			{"vivaldi",    "vivaldi,vivaldi-stable",
			               "Vivaldi\\Application\\vivaldi.exe",
			               "Vivaldi"},
			{"firefox",    "firefox,firefox-esr",
			               "Mozilla Firefox\\firefox.exe",
			               "Firefox"},
			{"librewolf",  "librewolf",
			               "LibreWolf\\librewolf.exe",
			               "LibreWolf"},
			{"waterfox",   "waterfox",
			               "Waterfox\\waterfox.exe",
			               "Waterfox"},
			{"floorp",     "floorp",
			               "Floorp\\floorp.exe",
			               "Floorp"},
			{"zen",        "zen-browser,zen",
			               "Zen Browser\\zen.exe",
			               "Zen"},
	};
	
	
	/**
	 * On Windows the four roots are tried in order and the first existing file is run. Its path is
	 * quoted so spaces in folder names survive, while args is appended unquoted. The result of the
	 * launch call is returned, or false when no candidate exists for this OS.
	 */
	public static boolean launchFirefox(String args) {
		int osType = MediaUtils.getOsType();
		if (osType == MediaUtils.OS_WINDOWS){
			File[] candidates = {
					new File(System.getenv("ProgramW6432"),"Mozilla Firefox\\firefox.exe"),
					new File(System.getenv("PROGRAMFILES"),"Mozilla Firefox\\firefox.exe"),
					new File(System.getenv("PROGRAMFILES(X86)"),"Mozilla Firefox\\firefox.exe"),
					new File(System.getenv("LOCALAPPDATA"),"Mozilla Firefox\\firefox.exe")
			};
			for (int i = 0; i < candidates.length; i++) {
				System.out.println(candidates[i]);
				if(candidates[i].exists()){
					return MediaUtils.runCommand("\""+candidates[i]+"\" "+args);
				}
			}
		}
		if (osType == MediaUtils.OS_MAC){
			File[] candidates = {
					new File("/Applications/Firefox.app"),
			};
			for (int i = 0; i < candidates.length; i++) {
				if(candidates[i].exists()){
					return MacTools.openApplication(candidates[i].getAbsolutePath(),args);
				}
			}
		}
		// Only the Linux code uses the PATH search here; any other code reaches the final false.
		if (osType == MediaUtils.OS_LINUX){
			File cmd = findExecutable("firefox","firefox-esr");
			if (cmd != null) {
				return MediaUtils.runCommand(cmd+" "+args);
			}
		}
		return false;
	}

	
	public static boolean launchChrome(String args) {
		int osType = MediaUtils.getOsType();
		if (osType == MediaUtils.OS_WINDOWS){
			File[] candidates = {
					new File(System.getenv("PROGRAMFILES"),"Google\\Chrome\\Application\\chrome.exe"),
					new File(System.getenv("PROGRAMFILES(X86)"),"Google\\Chrome\\Application\\chrome.exe"),
					new File(System.getenv("LOCALAPPDATA"),"Google\\Chrome\\Application\\chrome.exe")
			};
			for (int i = 0; i < candidates.length; i++) {
				if(candidates[i].exists()){
					return MediaUtils.runCommand("\""+candidates[i]+"\" "+args);
				}
			}
		}
		if (osType == MediaUtils.OS_MAC){
			File[] candidates = {
					new File("/Applications/Google Chrome.app"),
			};
			for (int i = 0; i < candidates.length; i++) {
				if(candidates[i].exists()){
					return MacTools.openApplication(candidates[i].getAbsolutePath(),args);
				}
			}
		}
		if (osType == MediaUtils.OS_LINUX){
			// The chromium names come after the chrome ones, so chromium is launched when no
			// chrome command is found.
			File cmd = findExecutable("google-chrome","google-chrome-stable","chromium","chromium-browser");
			if (cmd != null) {
				return MediaUtils.runCommand(cmd+" "+args);
			}
		}
		return false;
	}


	/**
	 * Only the row whose key matches, ignoring case, is tried. Any OS code other than OS_WINDOWS
	 * or OS_MAC takes the PATH lookup. Returns false if the browser is unknown or not found.
	 */
	public static boolean launchBrowser(String browser, String args) {
		if (browser == null) return false;

		for (String[] row : browserTable) {
			if (!row[0].equalsIgnoreCase(browser)) continue;

			int osType = MediaUtils.getOsType();
			
			if (osType == MediaUtils.OS_WINDOWS) {
				String[] roots = {
					System.getenv("ProgramW6432"),
					System.getenv("PROGRAMFILES"),
					System.getenv("PROGRAMFILES(X86)"),
					System.getenv("LOCALAPPDATA")
				};
				// Relative paths form the outer loop, so an earlier listed path in any root wins;
				// for "opera", "Opera\\opera.exe" under any root comes before
				// "Programs\\Opera\\opera.exe".
				for (String rel : row[2].split(",")) {
					for (String root : roots) {
						if (root == null) continue;
						File exe = new File(root, rel);
						if (exe.isFile()) {
							return startProcess(exe.getAbsolutePath(), args);
						}
					}
				}
			} else if (osType == MediaUtils.OS_MAC) {
				File app = new File("/Applications/" + row[3] + ".app");
				if (app.exists()) {
					return MacTools.openApplication(app.getAbsolutePath(), args);
				}
			} else {
				File cmd = findExecutable(row[1].split(","));
				if (cmd != null) {
					return startProcess(cmd.getAbsolutePath(), args);
				}
			}
			// Keys are unique, so once the matching row finds nothing, no other row can apply.
			return false; 
		}
		return false; 
	}

	/**
	 * Passes exe and the whole args string as two elements, so args reaches the program as one
	 * argument. A start failure is logged with FileLogger and returned as false, and the child is
	 * not waited for.
	 */
	private static boolean startProcess(String exe, String args) {
		try {
			new ProcessBuilder(exe, args).start();
			return true;
		} catch (Exception e) {
			FileLogger.log(e);
			return false;
		}
	}

	/**
	 * Appends "/snap/bin" so those commands are found even when PATH omits it, and a missing PATH
	 * leaves only that folder. Empty segments are skipped rather than resolved. Each name is tried
	 * across all folders before the next name, and the first executable regular file is returned.
	 */
	private static File findExecutable(String... names) {
		String pathEnv = System.getenv("PATH");
		if (pathEnv == null) pathEnv = "";
		pathEnv += File.pathSeparator + "/snap/bin";
		String[] dirs = pathEnv.split(File.pathSeparator);
		for (String name : names) {
			for (String dir : dirs) {
				File exe = new File(dir, name);
				if (!dir.isEmpty() && exe.isFile() && exe.canExecute()) {
					return exe;
				}
			}
		}
		return null;
	}

}
