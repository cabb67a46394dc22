/*
 * Writes native-messaging host manifests so the browser extension can reach the program. Each
 * prepare method builds the shared fields with manifest, adds its family's allow-list key, and
 * hands the JSON to writeManifests. writeManifests writes one copy into the host folder of every
 * browser that BrowserDetector reports as installed.
 */
package app.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Installs the browser extension's native-messaging host for the current user: the host manifest
 * each installed browser reads under the home folder (the files BrowserDetector.hasNativeMessagingHost
 * looks for). Browsers that are not installed get none.
 */
public final class MessageBox {

	/** The Chrome extension's id, also the name of its external-extension file. */
	private static final String CHROME_EXTENSION_ID = "oflfcamdnalfkpkbghogmhcccoeegjhi";
	/** The Firefox add-on's id, after its name on addons.mozilla.org. */
	private static final String FIREFOX_EXTENSION_ID = "wdm-browser-monitor@wdm";

	/** Browser id and the folder, under the home folder, where it reads host manifests. */
	private static final String[][] FIREFOX_HOSTS = {
		{"firefox", ".mozilla/native-messaging-hosts"},
		{"librewolf", ".librewolf/native-messaging-hosts"},
		{"waterfox", ".waterfox/native-messaging-hosts"},
		{"zen", ".zen/native-messaging-hosts"},
		{"floorp", ".floorp/native-messaging-hosts"},
	};
	/**
	 * Same shape as FIREFOX_HOSTS: browser id, then the host folder under the home folder.
	 */
	private static final String[][] CHROME_HOSTS = {
		{"chrome", ".config/google-chrome/NativeMessagingHosts"},
		{"chromium", ".config/chromium/NativeMessagingHosts"},
		{"edge", ".config/microsoft-edge/NativeMessagingHosts"},
		{"brave", ".config/BraveSoftware/Brave-Browser/NativeMessagingHosts"},
		{"opera", ".config/opera/NativeMessagingHosts"},
		{"vivaldi", ".config/vivaldi/NativeMessagingHosts"},
		{"yandex", ".config/yandex-browser/NativeMessagingHosts"},
		{"thorium", ".config/thorium/NativeMessagingHosts"},
	};

	private MessageBox() {
	}

	/** Writes wdmff.native_host.json for every installed Firefox-like browser. */
	@SuppressWarnings("unchecked")
	public static void prepareFirefoxHost() throws IOException {
		JSONObject manifest = manifest("wdmff.native_host");
		JSONArray allowed = new JSONArray();
		// Firefox-like browsers list the allowed add-on ids under allowed_extensions.
		allowed.add(FIREFOX_EXTENSION_ID);
		manifest.put("allowed_extensions", allowed);
		writeManifests(FIREFOX_HOSTS, "wdmff.native_host.json", manifest);
	}

	/** Writes wdm_chrome.native_host.json for every installed Chromium-like browser. */
	@SuppressWarnings("unchecked")
	public static void prepareChromeHost() throws IOException {
		JSONObject manifest = manifest("wdm_chrome.native_host");
		JSONArray allowed = new JSONArray();
		// Chromium-like browsers list allowed origins, given as a chrome-extension URL ending in a
		// slash.
		allowed.add("chrome-extension://" + CHROME_EXTENSION_ID + "/");
		manifest.put("allowed_origins", allowed);
		writeManifests(CHROME_HOSTS, "wdm_chrome.native_host.json", manifest);
	}

	/**
	 * The fields both browser families share. The host program is looked for in the program's
	 * folder, where the "extensions" folder is looked for too.
	 */
	@SuppressWarnings("unchecked")
	private static JSONObject manifest(String name) {
		File appLocation = MediaUtils.getAppLocation();
		// When the program's location or its parent is unknown, the working folder is used
		// instead.
		File folder = appLocation != null && appLocation.getParentFile() != null
				? appLocation.getParentFile()
				: new File(System.getProperty("user.dir"));
		JSONObject manifest = new JSONObject();
		manifest.put("name", name);
		manifest.put("description", "WDM Browser Monitor");
		// Written as an absolute path, since the browser starts the host from this manifest alone.
		manifest.put("path", new File(folder, "wdm_native_host").getAbsolutePath());
		manifest.put("type", "stdio");
		return manifest;
	}

	private static void writeManifests(String[][] hosts, String fileName, JSONObject manifest) throws IOException {
		File home = new File(System.getProperty("user.home"));
		// Serialised once; every browser gets the same bytes.
		byte[] json = manifest.toJSONString().getBytes(StandardCharsets.UTF_8);
		for (String[] host : hosts) {
			// Browsers that are not installed are skipped, so none of them gets a folder created.
			if (!BrowserDetector.isInstalled(host[0]))
				continue;
			File dir = new File(home, host[1]);
			// A folder that cannot be made throws and stops the loop, so browsers later in the
			// table get no manifest.
			if (!dir.isDirectory() && !dir.mkdirs())
				throw new IOException("Impossible de créer le dossier " + dir);
			// An existing manifest is overwritten.
			Files.write(new File(dir, fileName).toPath(), json);
			FileLogger.log("[MessageBox] Connecteur natif écrit pour " + host[0] + " : " + new File(dir, fileName));
		}
	}
}
