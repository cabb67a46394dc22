/*
 * Keeps the program's settings in one lazily created instance over a Properties map, which is
 * loaded once from settings.properties in the .wdm folder of the user's home. Every read goes
 * through get, which turns a missing or blank value into the caller's default; the typed helpers
 * parse on top of that. Every write goes through set, which changes the map and at once rewrites
 * the whole file. The folder getters also create the folder they return. get, set and save lock
 * the instance, so a change and a write never interleave.
 */
package app;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import app.util.FileLogger;
import app.util.MediaUtils;
import app.util.StringUtil;

/**
 * The one settings store of the program. Values live in ~/.wdm/settings.properties (plain
 * properties): read once at start, written back by {@link #save()}. Every getter has a default that
 * works on a fresh machine, so a missing or damaged file only means the defaults.
 */
public class AppSettings {

	private static AppSettings instance;

	private final File dataDir = new File(System.getProperty("user.home"), ".wdm");
	private final File file = new File(dataDir, "settings.properties");
	private final Properties props = new Properties();

	/**
	 * Synchronized, so two threads asking first at the same moment still share one instance and
	 * one loaded map.
	 */
	public static synchronized AppSettings getInstance() {
		if (instance == null) {
			instance = new AppSettings();
		}
		return instance;
	}

	private AppSettings() {
		// A missing file is not an error. A file that cannot be read is logged, and the getters
		// then give their defaults for every key not loaded.
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				props.load(in);
			} catch (Exception e) {
				FileLogger.log(e);
			}
		}
	}

	/** Writes every value to settings.properties. */
	public synchronized void save() {
		// The .wdm folder may not exist yet on a fresh machine; it is created first so the
		// FileOutputStream can open the file.
		dataDir.mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			props.store(out, "WDM");
		} catch (Exception e) {
			FileLogger.log(e);
		}
	}

	private synchronized String get(String key, String def) {
		String v = props.getProperty(key);
		// Blank counts as missing, so an empty or whitespace value stored in the file gives the
		// default rather than an empty string.
		return StringUtil.isBlank(v) ? def : v;
	}

	private synchronized void set(String key, Object value) {
		// A null value removes the key, so the next read gives the getter's default again.
		if (value == null) {
			props.remove(key);
		} else {
			props.setProperty(key, String.valueOf(value));
		}
		// Each change is written at once, so a caller setting several values rewrites the file
		// once per value.
		save();
	}

	private int getInt(String key, int def) {
		try {
			// When the key is unset, get returns the default's own text, so only a stored value
			// can fail to parse. " 5 " is trimmed to 5, while "abc" or "3.5" throws and yields
			// def.
			return Integer.parseInt(get(key, String.valueOf(def)).trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private boolean getBool(String key, boolean def) {
		// Boolean.parseBoolean is true only for "true" in any letter case, so a stored "yes" or
		// "1" reads as false even where the default is true.
		return Boolean.parseBoolean(get(key, String.valueOf(def)).trim());
	}

	private String dir(String key, String def) {
		String path = get(key, def);
		// Creates the folder and its parents on every read; the path is returned whether or not
		// creation succeeded.
		new File(path).mkdirs();
		return path;
	}

	// ---- folders ----

	public String getDataDir() {
		return dir("dataDir", dataDir.getAbsolutePath());
	}

	public String getDownloadDir() {
		return dir("downloadDir", MediaUtils.getDefaultDownloadDir());
	}

	/** The folder the user last typed as a custom target, or null. */
	public String getCustomDownloadDir() {
		return get("customDownloadDir", null);
	}

	public String getTempDir() {
		return dir("tempDir", new File(dataDir, "temp").getAbsolutePath());
	}

	public String getSegmentDir() {
		return dir("segmentDir", new File(dataDir, "segments").getAbsolutePath());
	}

	public String getTorrentDir() {
		return dir("torrentDir", new File(dataDir, "torrents").getAbsolutePath());
	}

	/** Where helper programs (yt-dlp, ffmpeg, deno) are looked for first. */
	public String getToolsDir() {
		return get("toolsDir", new File(dataDir, "tools").getAbsolutePath());
	}

	/** True when every category goes to the download folder itself. */
	public boolean isSingleFolder() {
		return getBool("singleFolder", true);
	}

	private String categoryFolder(String key, String name) {
		// A folder stored under key wins. Otherwise single-folder mode gives the download folder,
		// and the other mode gives a subfolder of it named by name, such as Video. That subfolder
		// is not created here.
		return get(key, isSingleFolder() ? getDownloadDir() : new File(getDownloadDir(), name).getAbsolutePath());
	}

	public String getCompressedFolder() {
		return categoryFolder("compressedFolder", "Compressed");
	}

	public String getDocumentsFolder() {
		return categoryFolder("documentsFolder", "Documents");
	}

	public String getProgramsFolder() {
		return categoryFolder("programsFolder", "Programs");
	}

	public String getVideoFolder() {
		return categoryFolder("videoFolder", "Video");
	}

	public String getMusicFolder() {
		return categoryFolder("musicFolder", "Music");
	}

	public String getLastFolder() {
		return get("lastFolder", null);
	}

	public void setLastFolder(String dir) {
		set("lastFolder", dir);
	}

	public String getLastChooserDir() {
		return get("lastChooserDir", null);
	}

	public void setLastChooserDir(String dir) {
		set("lastChooserDir", dir);
	}

	// ---- downloads ----

	public int getMaxDownloads() {
		return getInt("maxDownloads", 3);
	}

	public void setMaxDownloads(int n) {
		set("maxDownloads", n);
	}

	/** Ko/s for all downloads together; 0 means no limit. */
	public int getSpeedLimit() {
		return getInt("speedLimit", 0);
	}

	public void setSpeedLimit(int kbPerSecond) {
		set("speedLimit", kbPerSecond);
	}

	public int getMaxSegments() {
		return getInt("maxSegments", 8);
	}

	public void setMaxSegments(int n) {
		set("maxSegments", n);
	}

	/** Codes 0 date, 1 size, 2 name, 3 category. */
	public int getSortField() {
		return getInt("sortField", 0);
	}

	public boolean isSortAscending() {
		return getBool("sortAscending", false);
	}

	// ---- web edition ----

	/** Web sessions open at once; 0 means no limit. */
	public int getMaxSessions() {
		return getInt("maxSessions", 0);
	}

	public void setMaxSessions(int n) {
		set("maxSessions", n);
	}

	public String getVpsUrl() {
		return get("vpsUrl", "");
	}

	public void setVpsUrl(String url) {
		set("vpsUrl", url);
	}

	public String getVpsUser() {
		return get("vpsUser", "");
	}

	public void setVpsUser(String user) {
		set("vpsUser", user);
	}

	public String getVpsPassword() {
		return get("vpsPassword", "");
	}

	public void setVpsPassword(String password) {
		set("vpsPassword", password);
	}

	// ---- video ----

	/** 0 express (best format picked at once), 1 ask. */
	public int getVideoQualityMode() {
		return getInt("videoQualityMode", 0);
	}

	/** The preferred height, e.g. 1080; 0 means the best. */
	public int getFormatPreference() {
		return getInt("formatPreference", 0);
	}

	public boolean isPrefetchEnabled() {
		return getBool("prefetch", true);
	}

	// ---- network ----

	public String getProxyHost() {
		return get("proxyHost", "");
	}

	public int getProxyPort() {
		return getInt("proxyPort", 0);
	}

	public String getProxyUser() {
		return get("proxyUser", "");
	}

	public String getProxyPassword() {
		return get("proxyPassword", "");
	}

	// ---- browser monitoring ----

	private static String browserKey(String id) {
		// Ids are trimmed and lowercased with the root locale, so " Firefox " and "firefox" share
		// the same keys; null maps to the empty id.
		return id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
	}

	public boolean isBrowserApproved(String id) {
		return getBool("browser." + browserKey(id) + ".approved", false);
	}

	public boolean isMasterMonitoringEnabled() {
		return getBool("monitoring", true);
	}

	public void setMasterMonitoringEnabled(boolean enabled) {
		set("monitoring", enabled);
	}

	public boolean isBrowserMonitoringEnabled(String id) {
		return getBool("browser." + browserKey(id) + ".enabled", true);
	}

	public void setBrowserEnabled(String id, boolean enabled) {
		set("browser." + browserKey(id) + ".enabled", enabled);
	}

	/** Hosts on which capture is off for this browser. */
	public List<String> getDisabledSites(String id) {
		List<String> sites = new ArrayList<>();
		// The hosts are stored as one comma-separated string. Each part is trimmed and blank parts
		// are skipped, e.g. "a.com, ,b.com" gives [a.com, b.com].
		for (String host : get("browser." + browserKey(id) + ".disabledSites", "").split(",")) {
			if (!host.isBlank()) {
				sites.add(host.trim());
			}
		}
		return sites;
	}

	public void setSiteDisabled(String id, String host, boolean disabled) {
		host = host.trim();
		List<String> sites = getDisabledSites(id);
		// Removing first keeps each host at most once: disabling again moves it to the end, and
		// enabling drops it. An empty list is stored as an empty string, which reads back as no
		// hosts.
		sites.remove(host);
		if (disabled) {
			sites.add(host);
		}
		set("browser." + browserKey(id) + ".disabledSites", String.join(",", sites));
	}
}
