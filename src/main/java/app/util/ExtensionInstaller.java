/*
 * Helps get the browser extension into a browser. unpackChromeExtension produces a folder that can
 * be loaded, while getExtensionsPageUrl and isFirefoxSelected decide where to send the user.
 * installUnpacked writes the native host manifest before showing the loading guide. openStoreUrl
 * falls back to the system opener when the named browser cannot start.
 */
package app.util;

import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.AppSettings;
import app.ui.files.BrowserMonitorDialog;
import app.ui.files.ExtensionLoadDialog;

/**
 * Installing the browser extension: where the shipped Chrome extension is, the browsers' own
 * extensions pages, and opening the extension's store page in a given browser.
 */
public final class ExtensionInstaller {

	private ExtensionInstaller() {
	}

	/**
	 * The Chrome extension as a folder a browser can load unpacked: the "chrome" folder (with its
	 * manifest.json) of the extensions folder, or its "chrome.zip" unpacked under ~/.wdm. Null when
	 * the program ships neither.
	 */
	public static File unpackChromeExtension() {
		File extensions = BrowserMonitorDialog.findExtensionsFolder();
		if (extensions == null)
			return null;
		File unpacked = new File(extensions, "chrome");
		// A ready folder wins, so the archive is only unpacked when no manifest.json sits in
		// chrome.
		if (new File(unpacked, "manifest.json").isFile())
			return unpacked;
		File zip = new File(extensions, "chrome.zip");
		if (!zip.isFile())
			return null;

		// Unpacked on every call, over any earlier copy; files left from before that are not in
		// the archive stay.
		File target = new File(AppSettings.getInstance().getDataDir(), "extension-chrome");
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				// Entry names are taken as paths under target, so nested entries rebuild the
				// archive's tree.
				File out = new File(target, entry.getName());
				if (entry.isDirectory()) {
					out.mkdirs();
					continue;
				}
				// An archive may list a file before its folder entry, so the parent is made here
				// too.
				out.getParentFile().mkdirs();
				try (OutputStream os = new FileOutputStream(out)) {
					in.transferTo(os);
				}
			}
		} catch (Exception e) {
			// Any read or write failure is logged and gives null, leaving whatever was already
			// written in target.
			FileLogger.log(e);
			return null;
		}
		// The manifest must be at the archive's top level; one nested in a subfolder gives null.
		return new File(target, "manifest.json").isFile() ? target : null;
	}

	/** The address of the browser's own extensions page, where an unpacked extension is loaded. */
	public static String getExtensionsPageUrl(String id) {
		// Null becomes an empty key and falls to the default; case and surrounding spaces are
		// ignored, so " Edge " gives the edge page.
		String key = id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
		switch (key) {
		case "edge":
			return "edge://extensions/";
		case "brave":
			return "brave://extensions/";
		case "opera":
			return "opera://extensions";
		case "vivaldi":
			return "vivaldi://extensions/";
		case "yandex":
			return "browser://extensions/";
		default:
			return "chrome://extensions/";
		}
	}

	/**
	 * True when the system's default browser is Firefox or one of its forks. Addresses opened
	 * through the system (MediaUtils.openUrl) then land in it, so a Chromium-like browser
	 * has to be opened by name instead. Only Linux tells it (xdg-settings); elsewhere false.
	 */
	public static boolean isFirefoxSelected() {
		if (MediaUtils.getOsType() != MediaUtils.OS_LINUX)
			return false;
		try {
			Process p = new ProcessBuilder("xdg-settings", "get", "default-web-browser")
					.redirectError(ProcessBuilder.Redirect.DISCARD).start();
			// A hang longer than three seconds counts as unknown, and the process is ended.
			if (!p.waitFor(3, TimeUnit.SECONDS)) {
				p.destroy();
				return false;
			}
			String desktop = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).toLowerCase(Locale.ROOT);
			// A plain substring test on the desktop entry name, so a name like firefox.desktop
			// matches.
			return desktop.contains("firefox") || desktop.contains("librewolf") || desktop.contains("waterfox")
					|| desktop.contains("floorp") || desktop.contains("zen");
		} catch (Exception e) {
			// No xdg-settings: the default browser is unknown.
			return false;
		}
	}

	/** Opens the address in the given browser, or through the system when that browser cannot be started. */
	public static void openStoreUrl(String id, String url) {
		// The system opener is used only when launchBrowser reports false.
		if (!BrowserLauncher.launchBrowser(id, url))
			MediaUtils.openUrl(url);
	}

	/**
	 * Installs the extension in a Chromium-like browser without the system opener: writes the
	 * native-messaging host, then shows the guide whose button opens that browser's extensions page.
	 *
	 * @param remember passed on to ExtensionLoadDialog, which picks its introduction from it
	 */
	public static void installUnpacked(Component parent, String id, boolean remember) throws Exception {
		// The host is written first; if that throws, no guide is shown and the exception reaches
		// the caller.
		MessageBox.prepareChromeHost();
		String label = id;
		for (BrowserMonitorDialog.BrowserInfo browser : BrowserMonitorDialog.BROWSERS) {
			// The id stays the label when no entry matches; with several matches the last one
			// wins.
			if (browser.id.equals(id))
				label = browser.displayName;
		}
		ExtensionLoadDialog.show(parent, Collections.singletonList(new String[] { id, label }), remember);
	}
}
