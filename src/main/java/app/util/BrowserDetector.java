/*
 * Answers questions about browsers on this machine by a lowercase key. It reports whether a
 * browser is installed, judged from PATH entries, known files, desktop entries and Windows or
 * macOS install folders. It reports whether one is running, judged from the command lines of live
 * processes, and whether a native messaging host or policy file for it is present. Approvals live
 * in two static maps: markApproved stamps a key that isApproved then accepts until the process
 * ends, while isRecentlyApproved accepts it for only 90 seconds. Process commands are sampled at
 * most once per 3 seconds and the snapshot is shared by all callers.
 */
package app.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import app.AppSettings;

public final class BrowserDetector {
	/**
	 * Keys approved in this process; entries are only ever added, so once marked a key stays
	 * approved for isApproved until restart.
	 */
	private static final Set<String> approvedNames = ConcurrentHashMap.newKeySet();
	/**
	 * Epoch milliseconds of the latest markApproved per key; marking again overwrites the value
	 * and restarts the window.
	 */
	private static final Map<String, Long> approvedTimes = new ConcurrentHashMap<>();
	/**
	 * Window for isRecentlyApproved: 90,000 ms, that is 90 seconds.
	 */
	private static final long APPROVAL_VALID_MS = 90_000;

	/**
	 * When the process list was last sampled; starting at 0 makes the first call always take a
	 * fresh sample.
	 */
	private static volatile long processCacheTime = 0;
	/**
	 * Lowercased commands with backslashes turned into forward slashes; the whole list is swapped
	 * for a new one rather than edited, so a reader sees either the old or the new snapshot.
	 */
	private static volatile List<String> processCommands = new ArrayList<>();
	/**
	 * Snapshots no older than 3,000 ms are reused.
	 */
	private static final long PROCESS_CACHE_MS = 3000;

	private BrowserDetector() {
	}

	/**
	 * Trims and lowercases so " Chrome " and "chrome" share one entry; null or empty names are
	 * ignored.
	 */
	public static void markApproved(String name) {
		if (name == null || name.isEmpty())
			return;
		String k = name.trim().toLowerCase();
		approvedTimes.put(k, System.currentTimeMillis());
		approvedNames.add(k);
	}

	/**
	 * True only if the key was marked less than APPROVAL_VALID_MS ago; marked at 1,000 ms, a check
	 * at 90,999 gives true and one at 91,000 gives false because the comparison is strict.
	 */
	public static boolean isRecentlyApproved(String name) {
		if (name == null)
			return false;
		Long at = approvedTimes.get(name.trim().toLowerCase());
		if (at == null)
			return false;
		return (System.currentTimeMillis() - at < APPROVAL_VALID_MS);
	}

	/**
	 * Rebuilds the list when the snapshot is more than 3,000 ms old. Processes with no visible
	 * command are skipped, and if listing throws, whatever was gathered so far, possibly nothing,
	 * still becomes the new snapshot.
	 */
	private static List<String> runningProcessCommands() {
		long now = System.currentTimeMillis();
		if (now - processCacheTime > PROCESS_CACHE_MS) {
			List<String> fresh = new ArrayList<>();
			try {
				ProcessHandle.allProcesses().forEach(p -> p.info().command()
						.ifPresent(c -> fresh.add(c.toLowerCase().replace('\\', '/'))));
			} catch (Throwable ignored) {
			}
			processCommands = fresh;
			processCacheTime = now;
		}
		return processCommands;
	}

	/**
	 * Applies the rule for the given key to each cached command and returns on the first match.
	 * Most keys match a substring anywhere in the path, while "firefox" and "zen" test the file
	 * name after the last slash; unknown keys use the default rule.
	 */
	public static boolean isBrowserRunning(String name) {
		if (name == null)
			return false;
		name = name.trim().toLowerCase();

		List<String> running = runningProcessCommands();
		for (String source : running) {
			// lastIndexOf gives -1 when there is no slash, so the whole command is used;
			// "/usr/lib/firefox/firefox" gives "firefox".
			String executable = source.substring(source.lastIndexOf('/') + 1);
			// Computed for every command because both the "tor" case and the exclusions in the
			// "firefox" case read it.
			boolean isTor = source.contains("tor-browser") || source.contains("torbrowser")
					|| source.contains("tor browser");

			switch (name) {
			case "chrome":
				if (source.contains("google-chrome") || source.contains("google/chrome")
						|| source.contains("com.google.chrome")) {
					return true;
				}
				break;
			case "chromium":
				if (source.contains("chromium"))
					return true;
				break;
			case "edge":
				if (source.contains("msedge") || source.contains("microsoft-edge") || source.contains("microsoft/edge"))
					return true;
				break;
			case "brave":
				if (source.contains("brave"))
					return true;
				break;
			case "opera":
				if (source.contains("opera"))
					return true;
				break;
			case "vivaldi":
				if (source.contains("vivaldi"))
					return true;
				break;
			// Several forks also run a file named "firefox", so commands under a "tor-browser" or
			// "librewolf" folder, for example, are rejected here; the "/zen" test rejects any path
			// with a segment starting with "zen".
			case "firefox":
				if (executable.startsWith("firefox") && !isTor && !source.contains("librewolf")
						&& !source.contains("waterfox") && !source.contains("floorp") && !source.contains("/zen")) {
					return true;
				}
				break;
			case "librewolf":
				if (source.contains("librewolf"))
					return true;
				break;
			case "waterfox":
				if (source.contains("waterfox"))
					return true;
				break;
			case "floorp":
				if (source.contains("floorp"))
					return true;
				break;
			// Matches on the file name only, so a folder merely named with "zen" does not count.
			case "zen":
				if (executable.startsWith("zen"))
					return true;
				break;
			case "tor":
				if (isTor)
					return true;
				break;
			// A key without its own case matches any process whose file name contains it; key
			// "myapp" matches "/opt/x/myapp-bin".
			default:
				if (executable.contains(name))
					return true;
			}
		}
		return false;
	}

	/**
	 * Accepts a key marked in this process, with no time limit, or one the settings report as
	 * approved; the key is trimmed and lowercased before both lookups.
	 */
	public static boolean isApproved(String name) {
		if (name == null)
			return false;
		String key = name.trim().toLowerCase();
		if (approvedNames.contains(key))
			return true;
		return AppSettings.getInstance().isBrowserApproved(key);
	}

	/**
	 * Same as markApproved.
	 */
	public static void approveName(String name) {
		markApproved(name);
	}

	/**
	 * Same as isRecentlyApproved.
	 */
	public static boolean checkRecentlyApproved(String id) {
		return isRecentlyApproved(id);
	}

	/**
	 * Same as isBrowserInstalled, so the name is not trimmed.
	 */
	public static boolean isInstalled(String name) {
		return isBrowserInstalled(name);
	}

	/**
	 * Each key runs its probes in a fixed order (PATH, absolute files, desktop entries, Windows
	 * folders, macOS bundles), and || stops at the first hit. The key is lowercased but not
	 * trimmed, so " chrome" reaches default and gives false. The PATH, file and desktop-entry
	 * probes run on every OS, while the Windows and macOS probes check os.name themselves.
	 */
	public static boolean isBrowserInstalled(String name) {
		if (name == null)
			return false;
		String key = name.toLowerCase();
		switch (key) {
		case "chrome":
			return isExecutableOnPath("google-chrome", "google-chrome-stable", "google-chrome-beta",
					"google-chrome-unstable")
					|| anyFileExists("/usr/bin/google-chrome", "/usr/bin/google-chrome-stable",
							"/opt/google/chrome/chrome", "/var/lib/flatpak/exports/bin/com.google.Chrome")
					|| desktopEntryExists("google-chrome.desktop", "google-chrome-beta.desktop",
							"google-chrome-unstable.desktop", "com.google.Chrome.desktop")
					|| isInstalledOnWindows("Google\\Chrome\\Application\\chrome.exe")
					|| isInstalledOnMac("/Applications/Google Chrome.app");
		case "chromium":
			return isExecutableOnPath("chromium", "chromium-browser", "ungoogled-chromium")
					|| anyFileExists("/usr/bin/chromium", "/usr/bin/chromium-browser", "/snap/bin/chromium",
							"/var/lib/flatpak/exports/bin/org.chromium.Chromium")
					|| desktopEntryExists("chromium.desktop", "chromium-browser.desktop", "org.chromium.Chromium.desktop")
					|| isInstalledOnWindows("Chromium\\Application\\chrome.exe")
					|| isInstalledOnMac("/Applications/Chromium.app");
		case "edge":
			return isExecutableOnPath("microsoft-edge", "microsoft-edge-stable", "microsoft-edge-dev", "msedge")
					|| anyFileExists("/usr/bin/microsoft-edge", "/usr/bin/microsoft-edge-stable",
							"/opt/microsoft/msedge/msedge")
					|| desktopEntryExists("microsoft-edge.desktop", "microsoft-edge-stable.desktop",
							"microsoft-edge-dev.desktop")
					|| isInstalledOnWindows("Microsoft\\Edge\\Application\\msedge.exe")
					|| isInstalledOnMac("/Applications/Microsoft Edge.app");
		case "brave":
			return isExecutableOnPath("brave-browser", "brave")
					|| anyFileExists(
							"/usr/bin/brave-browser", "/usr/bin/brave", "/snap/bin/brave",
							"/var/lib/flatpak/exports/bin/com.brave.Browser")
					|| desktopEntryExists("brave-browser.desktop", "brave-browser_brave.desktop", "com.brave.Browser.desktop")
					|| isInstalledOnWindows("BraveSoftware\\Brave-Browser\\Application\\brave.exe")
					|| isInstalledOnMac("/Applications/Brave Browser.app");
		case "opera":
			return isExecutableOnPath("opera", "opera-beta", "opera-developer", "opera-gx")
					|| anyFileExists("/usr/bin/opera", "/snap/bin/opera")
					|| desktopEntryExists("opera_opera.desktop", "opera.desktop", "opera-gx.desktop")
					|| isInstalledOnWindows("Programs\\Opera\\launcher.exe", "Opera\\launcher.exe",
							"Programs\\Opera GX\\launcher.exe")
					|| isInstalledOnMac("/Applications/Opera.app", "/Applications/Opera GX.app");
		case "vivaldi":
			return isExecutableOnPath("vivaldi", "vivaldi-stable")
					|| anyFileExists(
							"/usr/bin/vivaldi", "/usr/bin/vivaldi-stable", "/opt/vivaldi/vivaldi",
							"/var/lib/flatpak/exports/bin/com.vivaldi.Vivaldi")
					|| desktopEntryExists("vivaldi-stable.desktop", "vivaldi.desktop", "com.vivaldi.Vivaldi.desktop")
					|| isInstalledOnWindows("Vivaldi\\Application\\vivaldi.exe")
					|| isInstalledOnMac("/Applications/Vivaldi.app");
		case "firefox":
			return isExecutableOnPath("firefox", "firefox-esr", "firefox-developer-edition")
					|| anyFileExists(
							"/usr/bin/firefox", "/usr/bin/firefox-esr", "/usr/lib/firefox/firefox",
							"/snap/bin/firefox", "/var/lib/flatpak/exports/bin/org.mozilla.firefox")
					|| desktopEntryExists("firefox.desktop", "firefox_firefox.desktop", "firefox-esr.desktop",
							"org.mozilla.firefox.desktop")
					|| isInstalledOnWindows("Mozilla Firefox\\firefox.exe")
					|| isInstalledOnMac("/Applications/Firefox.app");
		case "librewolf":
			return isExecutableOnPath("librewolf")
					|| anyFileExists("/usr/bin/librewolf", "/var/lib/flatpak/exports/bin/io.gitlab.librewolf-community")
					|| desktopEntryExists("io.gitlab.librewolf-community.desktop", "librewolf.desktop")
					|| isInstalledOnWindows("LibreWolf\\librewolf.exe")
					|| isInstalledOnMac("/Applications/LibreWolf.app");
		case "waterfox":
			return isExecutableOnPath("waterfox", "waterfox-current", "waterfox-classic")
					|| anyFileExists("/usr/bin/waterfox", "/opt/waterfox/waterfox")
					|| desktopEntryExists("waterfox.desktop")
					|| isInstalledOnWindows("Waterfox\\waterfox.exe") || isInstalledOnMac("/Applications/Waterfox.app");
		case "floorp":
			return isExecutableOnPath("floorp")
					|| anyFileExists("/usr/bin/floorp", "/opt/floorp/floorp",
							"/var/lib/flatpak/exports/bin/one.ablaze.floorp")
					|| desktopEntryExists("floorp.desktop", "one.ablaze.floorp.desktop")
					|| isInstalledOnWindows("Floorp\\floorp.exe") || isInstalledOnMac("/Applications/Floorp.app");
		case "zen":
			return isExecutableOnPath("zen", "zen-browser")
					|| anyFileExists("/usr/bin/zen-browser", "/usr/bin/zen", "/opt/zen-browser/zen",
							"/var/lib/flatpak/exports/bin/app.zen_browser.zen")
					|| desktopEntryExists("zen.desktop", "app.zen_browser.zen.desktop")
					|| isInstalledOnWindows("Zen Browser\\zen.exe") || isInstalledOnMac("/Applications/Zen Browser.app");
		case "tor":
			return isExecutableOnPath("tor-browser", "torbrowser-launcher")
					|| anyFileExists(
							"/usr/bin/torbrowser-launcher", "/var/lib/flatpak/exports/bin/com.github.micahflee.torbrowser-launcher")
					|| desktopEntryExists("torbrowser-launcher.desktop", "com.github.micahflee.torbrowser-launcher.desktop")
					|| isInstalledOnWindows("Tor Browser\\Browser\\firefox.exe")
					|| isInstalledOnMac("/Applications/Tor Browser.app");
		case "yandex":
			return isExecutableOnPath("yandex-browser", "yandex-browser-stable")
					|| anyFileExists("/usr/bin/yandex-browser", "/opt/yandex/browser/yandex-browser")
					|| desktopEntryExists("yandex-browser.desktop")
					|| isInstalledOnWindows("Yandex\\YandexBrowser\\Application\\browser.exe")
					|| isInstalledOnMac("/Applications/Yandex.app");
		// "arc" has no absolute-file or desktop-entry probe, so outside Windows and macOS only a
		// PATH hit counts.
		case "arc":
			return isExecutableOnPath("arc")
					|| isInstalledOnWindows("Arc\\Application\\arc.exe")
					|| isInstalledOnMac("/Applications/Arc.app");
		case "thorium":
			return isExecutableOnPath("thorium", "thorium-browser")
					|| anyFileExists(
							"/usr/bin/thorium-browser", "/usr/bin/thorium", "/opt/thorium/thorium")
					|| desktopEntryExists("thorium-browser.desktop", "thorium.desktop")
					|| isInstalledOnWindows("Thorium\\Application\\thorium.exe")
					|| isInstalledOnMac("/Applications/Thorium.app");
		// Keys not listed, including ones that isBrowserRunning accepts through its default rule,
		// are reported as not installed.
		default:
			return false;
		}
	}

	/**
	 * Gives false first when isInstalled rejects the untrimmed name, so an approval never counts
	 * for a browser that is not found. An approval from this process or the settings then skips
	 * the file checks. Otherwise each key has its own list of files, with "~" expanded by toFile;
	 * keys without a list, such as "tor" and "arc", give false.
	 */
	public static boolean hasNativeMessagingHost(String name) {
		if (name == null)
			return false;
		if (!isInstalled(name))
			return false;
		String key = name.trim().toLowerCase();

		if (approvedNames.contains(key) || AppSettings.getInstance().isBrowserApproved(key)) {
			return true;
		}

		// The chrome, chromium, edge, brave, opera, vivaldi, yandex and thorium keys look for a
		// wdm_chrome.native_host.json manifest or a managed policy file. The firefox-style keys
		// look for wdmff manifests or a policies.json.
		if ("chrome".equals(key)) {
			return anyFileExists(
					"~/.config/google-chrome/NativeMessagingHosts/wdm_chrome.native_host.json",
					"/etc/opt/chrome/policies/managed/wdm_extension.json",
					"/usr/share/google-chrome/extensions/oflfcamdnalfkpkbghogmhcccoeegjhi.json");
		} else if ("chromium".equals(key)) {
			return anyFileExists(
					"~/.config/chromium/NativeMessagingHosts/wdm_chrome.native_host.json",
					"/etc/chromium/policies/managed/wdm_extension.json",
					"/usr/share/chromium/extensions/oflfcamdnalfkpkbghogmhcccoeegjhi.json");
		} else if ("firefox".equals(key)) {
			// Six candidates cover a per-user folder, the per-user folder under ~/snap, a
			// system-wide host folder and two policies.json locations.
			return anyFileExists(
					"~/.mozilla/native-messaging-hosts/wdmff.native_host.json",
					"~/.mozilla/native-messaging-hosts/wdm_firefox.native_host.json",
					"~/snap/firefox/common/.mozilla/native-messaging-hosts/wdmff.native_host.json",
					"/usr/lib/mozilla/native-messaging-hosts/wdmff.native_host.json",
					"/etc/firefox/policies/policies.json",
					"/usr/lib/firefox/distribution/policies.json");
		} else if ("librewolf".equals(key)) {
			return anyFileExists(
					"~/.librewolf/native-messaging-hosts/wdmff.native_host.json",
					"/etc/librewolf/policies/policies.json");
		} else if ("waterfox".equals(key)) {
			return anyFileExists(
					"~/.waterfox/native-messaging-hosts/wdmff.native_host.json",
					"/etc/waterfox/policies/policies.json");
		} else if ("zen".equals(key)) {
			return anyFileExists(
					"~/.zen/native-messaging-hosts/wdmff.native_host.json",
					"/etc/zen/policies/policies.json");
		} else if ("floorp".equals(key)) {
			return anyFileExists(
					"~/.floorp/native-messaging-hosts/wdmff.native_host.json",
					"/etc/floorp/policies/policies.json");
		} else if ("edge".equals(key)) {
			return anyFileExists(
					"~/.config/microsoft-edge/NativeMessagingHosts/wdm_chrome.native_host.json",
					"/etc/opt/edge/policies/managed/wdm_extension.json");
		} else if ("brave".equals(key)) {
			return anyFileExists(
					"~/.config/BraveSoftware/Brave-Browser/NativeMessagingHosts/wdm_chrome.native_host.json",
					"/etc/brave/policies/managed/wdm_extension.json");
		} else if ("opera".equals(key)) {
			return anyFileExists(
					"~/.config/opera/NativeMessagingHosts/wdm_chrome.native_host.json",
					"/etc/opt/opera/policies/managed/wdm_extension.json");
		} else if ("vivaldi".equals(key)) {
			return anyFileExists(
					"~/.config/vivaldi/NativeMessagingHosts/wdm_chrome.native_host.json",
					"/etc/vivaldi/policies/managed/wdm_extension.json");
		} else if ("yandex".equals(key)) {
			return anyFileExists(
					"~/.config/yandex-browser/NativeMessagingHosts/wdm_chrome.native_host.json");
		} else if ("thorium".equals(key)) {
			return anyFileExists(
					"~/.config/thorium/NativeMessagingHosts/wdm_chrome.native_host.json");
		}

		return false;
	}

	/**
	 * For each entry name, tries the four system application folders and then two folders under
	 * user.home, returning on the first regular file. When user.home is unset, only the per-user
	 * folders are skipped.
	 */
	private static boolean desktopEntryExists(String... entries) {
		String[] roots = {
			"/usr/share/applications",
			"/usr/local/share/applications",
			"/var/lib/snapd/desktop/applications",
			"/var/lib/flatpak/exports/share/applications"
		};
		String userHome = System.getProperty("user.home");
		for (String entry : entries) {
			for (String root : roots) {
				if (new File(root, entry).isFile()) {
					return true;
				}
			}
			if (userHome != null) {
				if (new File(userHome, ".local/share/applications/" + entry).isFile()) {
					return true;
				}
				if (new File(userHome, ".local/share/flatpak/exports/share/applications/" + entry).isFile()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Each name is tried in every PATH folder before the next name, so an earlier name anywhere
	 * wins over a later one. The hit must be a regular file the JVM may execute. A null or empty
	 * PATH gives false, and File.pathSeparator splits on ":" on Unix and ";" on Windows.
	 */
	private static boolean isExecutableOnPath(String... names) {
		String pathEnv = System.getenv("PATH");
		if (pathEnv == null || pathEnv.isEmpty())
			return false;
		String[] dirs = pathEnv.split(File.pathSeparator);
		for (String name : names) {
			for (String dir : dirs) {
				File f = new File(dir, name);
				if (f.isFile() && f.canExecute())
					return true;
			}
		}
		return false;
	}

	/**
	 * Directories do not count, only regular files after "~" expansion.
	 */
	private static boolean anyFileExists(String... paths) {
		for (String p : paths) {
			if (toFile(p).isFile())
				return true;
		}
		return false;
	}

	private static boolean anyDirectoryExists(String... paths) {
		for (String p : paths) {
			if (toFile(p).isDirectory())
				return true;
		}
		return false;
	}

	/**
	 * Only a leading "~" is replaced by user.home, so "~/.mozilla/x" becomes "<home>/.mozilla/x";
	 * relative paths without it resolve against the working directory.
	 */
	private static File toFile(String path) {
		if (path.startsWith("~")) {
			String home = System.getProperty("user.home");
			return new File(home + path.substring(1));
		}
		return new File(path);
	}

	/**
	 * Returns false unless os.name contains "win" in any case. Each install root from the
	 * environment is tried in turn, skipping unset or empty ones, with every location resolved
	 * under it; the first regular file wins.
	 */
	private static boolean isInstalledOnWindows(String... locations) {
		String os = System.getProperty("os.name");
		if (os == null || !os.toLowerCase().contains("win"))
			return false;
		String[] roots = {
				System.getenv("ProgramFiles"),
				System.getenv("ProgramFiles(x86)"),
				System.getenv("LocalAppData"),
				System.getenv("ProgramW6432")
		};
		for (String root : roots) {
			if (root == null || root.isEmpty())
				continue;
			for (String rel : locations) {
				if (new File(root, rel).isFile())
					return true;
			}
		}
		return false;
	}

	/**
	 * Uses exists rather than isFile because an application bundle is a directory.
	 */
	private static boolean isInstalledOnMac(String... appPaths) {
		String os = System.getProperty("os.name");
		if (os == null || !os.toLowerCase().contains("mac"))
			return false;
		for (String p : appPaths) {
			if (new File(p).exists())
				return true;
		}
		return false;
	}
}
