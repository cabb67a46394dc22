/*
 * Runs the yt-dlp command-line tool to turn a page URL into a list of QualitySelector candidates,
 * and shares those results across callers. fetchVideos first checks a ten-minute static cache,
 * then joins any extraction already running for the same key in IN_FLIGHT, and otherwise calls
 * extract, which makes one or more runYtDlp calls with different cookie, JS-runtime and fast-path
 * settings, stopping once one yields candidates. The static prefetch runs one background
 * extraction at a time, queues up to six more, and hands the first candidate to DownloadManager.
 * Cookies and TikTok canonical URLs are kept in static maps keyed by host and by video id, so they
 * carry over between instances.
 */
package app.thumbnail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import wdm.license.FreeMode;
import app.AppSettings;
import app.DownloadManager;
import wdm.network.http.ProxyServer;
import wdm.network.ProxyResolver;
import app.thumbnail.QualitySelector.Candidate;
import app.util.NetUtils;
import app.util.FileLogger;
import app.util.StringUtil;
import app.util.MediaUtils;

/**
 * Each instance holds one URL and its results; videos grows with each successful run and is not
 * cleared between calls.
 */
public class YtDlpExtractor {
	private Process process;
	private int exitCode;
	private String url, ytDlpPath, username, password;
	private List<String> cookies;
	/**
	 * aborted is set by abort and checked after runs so that output is discarded and retries are
	 * skipped; noExpress turns express off in both the cache key and parsing; playlist keeps the
	 * raw URL in the key and passes --yes-playlist; skipCache is set only by refresh.
	 */
	private boolean aborted, noExpress = false, playlist = false, skipCache = false;
	private ArrayList<Candidate> videos;

	/**
	 * Entries older than 600000 ms (10 minutes) are ignored on read and removed on the next write.
	 */
	private static final long CACHE_TTL_MS = 600000L;
	/**
	 * When 20 or more entries remain after expired ones are dropped, the whole cache is cleared
	 * rather than one entry being evicted.
	 */
	private static final int MAX_CACHE_SIZE = 20;
	private static final ConcurrentHashMap<String, CacheEntry> CACHE = new ConcurrentHashMap<>();
	/**
	 * Holds one future per cache key while an anonymous extraction runs; later callers for the
	 * same key wait on it instead of starting yt-dlp again.
	 */
	private static final ConcurrentHashMap<String, CompletableFuture<ArrayList<Candidate>>> IN_FLIGHT = new ConcurrentHashMap<>();
	/**
	 * Maps a TikTok video id to the query-free URL that canonicalUrl returns for it.
	 */
	private static final ConcurrentHashMap<String, String> CANONICAL_URLS = new ConcurrentHashMap<>();
	private static final Pattern TIKTOK_URL_PATTERN = Pattern
			.compile("(?i)^https?://(?:www\\.|m\\.)?tiktok\\.com/@[^/?#]+/video/(\\d+).*");

	/**
	 * prefetchRunning admits one prefetch thread at a time; prefetchInstance, prefetchTab and
	 * prefetchKey describe that run and are reset in its finally block.
	 */
	private static final AtomicBoolean prefetchRunning = new AtomicBoolean(false);
	private static volatile YtDlpExtractor prefetchInstance;
	private static volatile int prefetchTab = -1;
	private static volatile String prefetchKey;
	// queued prefetches: {url, fallback, tab, timeout, cookies}
	private static final ArrayDeque<Object[]> prefetchQueue = new ArrayDeque<>();

	/**
	 * Last non-empty cookie list seen per lower-case host, reused by later extractors for the same
	 * host that were given none.
	 */
	private static final Map<String, List<String>> COOKIES_BY_HOST = new ConcurrentHashMap<>();

	/**
	 * Set just before the process starts so that logRunResult can report the run time.
	 */
	private volatile long startNanos;

	public YtDlpExtractor(String url, String username, String password) {
		this(url, username, password, false, false);
	}

	public YtDlpExtractor(String url, String username, String password, boolean noExpress) {
		this(url, username, password, noExpress, false);
	}

	/**
	 * The shared cache is used only when username and password are both blank, while -u and -p are
	 * passed only when both are non-blank; with exactly one of them set, neither happens.
	 */
	public YtDlpExtractor(String url, String username, String password, boolean noExpress, boolean playlist) {
		this.url = url;
		videos = new ArrayList<>();
		this.username = username;
		this.password = password;
		this.noExpress = noExpress;
		this.playlist = playlist;
	}

	private static File findYtDlp() {
		return MediaUtils.findYtDlp();
	}

	/**
	 * Prefers the Deno file when it is a cached component, otherwise searches for Node; the result
	 * has the form runtime:path as passed to --js-runtimes, or is null when neither is found.
	 */
	private static String findJsRuntime() {
		File deno = MediaUtils.getDenoFile();
		if (MediaUtils.isCachedComponent(deno))
			return "deno:" + deno.getAbsolutePath();
		String node = findNode();
		return node != null ? "node:" + node : null;
	}

	/**
	 * Lookup order is PATH, then the Windows install folders, then the first nvm version with
	 * bin/node, then fixed paths. listFiles order is unspecified, so the nvm version chosen is not
	 * fixed. Returns null when nothing exists.
	 */
	private static String findNode() {
		File f = MediaUtils.findExecutableOnPath("node");
		if (f != null && f.exists())
			return f.getAbsolutePath();
		if (MediaUtils.getOsType() == MediaUtils.OS_WINDOWS) {
			String pf = System.getenv("ProgramFiles");
			if (pf != null) {
				f = new File(pf, "nodejs\\node.exe");
				if (f.exists())
					return f.getAbsolutePath();
			}
			String lad = System.getenv("LOCALAPPDATA");
			if (lad != null) {
				f = new File(lad, "Programs\\nodejs\\node.exe");
				if (f.exists())
					return f.getAbsolutePath();
			}
		}

		String home = System.getProperty("user.home");
		if (home != null) {
			File nvm = new File(home, ".nvm/versions/node");
			if (nvm.exists() && nvm.isDirectory()) {
				File[] versions = nvm.listFiles();
				if (versions != null && versions.length > 0) {

					for (File v : versions) {
						f = new File(v, "bin/node");
						if (f.exists())
							return f.getAbsolutePath();
					}
				}
			}
		}

		String[] commonPaths = {"/usr/bin/node", "/usr/local/bin/node", "/usr/bin/nodejs"};
		for (String path : commonPaths) {
			f = new File(path);
			if (f.exists())
				return f.getAbsolutePath();
		}

		return null;
	}

	public static String parseTikTokId(String url) {
		if (StringUtil.isBlank(url))
			return null;
		Matcher m = TIKTOK_URL_PATTERN.matcher(url.trim());
		return m.matches() ? m.group(1) : null;
	}

	public static void rememberCanonicalUrl(String url) {
		String id = parseTikTokId(url);
		if (id == null)
			return;
		// Cuts at the first ? or #, e.g. .../@x/video/987?lang=en becomes .../@x/video/987.
		String clean = url.split("[?#]")[0];

		// A URL already in the /@_/ form replaces any stored entry, while other forms only fill an
		// empty slot, so the first user-specific URL seen sticks until a /@_/ form arrives.
		if (clean.contains("/@_/video/"))
			CANONICAL_URLS.put(id, clean);
		else
			CANONICAL_URLS.putIfAbsent(id, clean);
	}

	public static String canonicalUrl(String url) {
		String id = parseTikTokId(url);
		if (id != null) {
			String canonical = CANONICAL_URLS.get(id);
			if (canonical != null)
				return canonical;
		}
		return url;
	}

	public static String normalizeUrl(String url) {
		if (StringUtil.isBlank(url))
			return "";

		String yt = MediaUtils.extractYoutubeId(url);
		if (yt != null && !yt.isEmpty())
			return "https://www.youtube.com/watch?v=" + yt;

		String tt = parseTikTokId(url);
		if (tt != null && !tt.isEmpty())
			return "https://www.tiktok.com/@_/video/" + tt;
		int hash = url.indexOf('#');
		return hash >= 0 ? url.substring(0, hash) : url;
	}

	private static String buildCacheKey(String url, boolean noExpress, boolean playlist) {
		boolean express = !noExpress && AppSettings.getInstance().getVideoQualityMode() == 0;
		return (playlist ? url : normalizeUrl(url)) + "|" + express + "|" + playlist + "|"
				+ AppSettings.getInstance().getFormatPreference();
	}

	private String cacheKey() {
		return buildCacheKey(url, noExpress, playlist);
	}

	/**
	 * Gives each caller its own Candidate objects and format lists, with selectedIndex reset to 0,
	 * so a caller's selection does not reach the cache; the format elements themselves are shared.
	 */
	private static ArrayList<Candidate> copyVideos(ArrayList<Candidate> list) {
		ArrayList<Candidate> copy = new ArrayList<>();
		for (Candidate c : list) {
			Candidate n = new Candidate();
			n.title = c.title;
			n.formats = new ArrayList<>(c.formats);
			n.selectedIndex = 0;
			n.duration = c.duration;
			n.thumbnail = c.thumbnail;
			n.webpageUrl = c.webpageUrl;
			copy.add(n);
		}
		return copy;
	}

	/**
	 * Removing entries while iterating is allowed on ConcurrentHashMap. For example, with 20 fresh
	 * entries the map is cleared and afterwards holds only the new key.
	 */
	private static void cacheVideos(String key, ArrayList<Candidate> videos) {
		long now = System.currentTimeMillis();
		for (Map.Entry<String, CacheEntry> e : CACHE.entrySet()) {
			if (now - e.getValue().createdAt > CACHE_TTL_MS) {
				CACHE.remove(e.getKey());
			}
		}
		if (CACHE.size() >= MAX_CACHE_SIZE)
			CACHE.clear();
		CACHE.put(key, new CacheEntry(copyVideos(videos)));
	}

	/**
	 * Builds the same key that prefetch uses (noExpress and playlist both false) and reports true
	 * while that key is in flight, is the current prefetch, or is waiting in the queue.
	 */
	public static boolean isPrefetchPending(String url) {
		String key = buildCacheKey(url, false, false);
		if (IN_FLIGHT.containsKey(key) || key.equals(prefetchKey))
			return true;
		synchronized (YtDlpExtractor.class) {
			for (Object[] entry : prefetchQueue) {
				if (key.equals(buildCacheKey((String) entry[0], false, false)))
					return true;
			}
		}
		return false;
	}

	public static boolean prefetch(final String url, final Runnable fallback, final int tab,
			final long timeout) {
		return prefetch(url, fallback, tab, timeout, null);
	}

	/**
	 * Returns false only when the URL is blank, prefetch is turned off or yt-dlp is unavailable;
	 * true means the result was served from the cache, is already pending, was queued, or was
	 * started.
	 */
	public static boolean prefetch(final String url, final Runnable fallback, final int tab,
			final long timeout, final List<String> cookies) {

		if (StringUtil.isBlank(url) || !AppSettings.getInstance().isPrefetchEnabled() || !MediaUtils.isYtDlpAvailable())
			return false;

		final YtDlpExtractor extractor = new YtDlpExtractor(url, null, null);
		extractor.cookies = cookies;
		final String key = extractor.cacheKey();
		// The slot is read on the caller's thread, before any background work, and is passed along
		// with the result.
		final int slot = DownloadManager.getInstance().getActiveSlot();

		CacheEntry ce = CACHE.get(key);
		if (ce != null && System.currentTimeMillis() - ce.createdAt < CACHE_TTL_MS
				&& !ce.videos.isEmpty()) {
			FileLogger.writeLine("Using cached video info for prefetch: " + url);
			DownloadManager.getInstance().addPrefetchedVideo(canonicalUrl(url), copyVideos(ce.videos).get(0), slot, tab,
					timeout);
			return true;
		}

		// A matching run is already under way, so nothing more is queued.
		if (IN_FLIGHT.containsKey(key) || key.equals(prefetchKey))
			return true;

		// Another prefetch is running, so this one is queued instead: existing entries with the
		// same key, or for the same non-negative tab, are dropped, the new entry goes to the
		// front, and the queue is cut to its six newest entries.
		if (!prefetchRunning.compareAndSet(false, true)) {

			YtDlpExtractor stale = null;
			synchronized (YtDlpExtractor.class) {
				prefetchQueue.removeIf(entry -> {
					String k = buildCacheKey((String) entry[0], false, false);
					if (key.equals(k))
						return true;

					return tab >= 0 && Integer.valueOf(tab).equals(entry[2]);
				});
				prefetchQueue.addFirst(new Object[]{url, fallback, tab, timeout, cookies});
				while (prefetchQueue.size() > 6) {
					prefetchQueue.removeLast();
				}

				// If the running prefetch belongs to this tab but to another URL, it is aborted
				// outside the lock; its thread's finally block then starts the front of the queue.
				if (tab >= 0 && prefetchTab == tab && !key.equals(prefetchKey))
					stale = prefetchInstance;
			}
			if (stale != null) {
				FileLogger.writeLine("Aborting stale prefetch for tab " + tab + ": " + stale.url);
				stale.abort();
			}
			return true;
		}
		// Published before the thread starts so that isPrefetchPending and later prefetch calls
		// see this run.
		prefetchInstance = extractor;
		prefetchTab = tab;
		prefetchKey = key;

		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					FileLogger.writeLine("Prefetching video info: " + url);
					// Goes through fetchVideos, so the prefetch reuses the cache and in-flight
					// sharing and fills the cache on success.
					extractor.fetchVideos();
					if (extractor.aborted) {
						FileLogger.writeLine("Prefetch aborted for " + url);
					} else if (!extractor.getVideos().isEmpty()) {
						DownloadManager.getInstance().addPrefetchedVideo(canonicalUrl(url), extractor.getVideos().get(0), slot,
								tab, timeout);
					} else if (fallback != null) {
						FileLogger.writeLine(
								"No format found for " + url + ": falling back to the generic entry");
						fallback.run();
					}
				} catch (Throwable e) {
					FileLogger.log(e);
				} finally {
					// Reset before the queue is drained so that the recursive prefetch call below
					// can claim prefetchRunning.
					prefetchInstance = null;
					prefetchTab = -1;
					prefetchKey = null;
					prefetchRunning.set(false);
					Object[] next;
					// Skips queued URLs that DownloadManager already has; the first remaining
					// entry is started by a recursive prefetch call, which may queue it again if
					// another thread took the flag in the meantime.
					do {
						synchronized (YtDlpExtractor.class) {
							next = prefetchQueue.pollFirst();
						}
					} while (next != null && DownloadManager.getInstance().isUrlAdded((String) next[0]));
					if (next != null) {
						@SuppressWarnings("unchecked")
						List<String> nextCookies = (List<String>) next[4];
						prefetch((String) next[0], (Runnable) next[1], (Integer) next[2],
								(Long) next[3], nextCookies);
					}
				}
			}
		}, "wdm-ydl-prefetch");
		t.setDaemon(true);
		t.start();
		return true;
	}

	/**
	 * Drops this key's cache entry and sets skipCache for the rest of this instance's life; videos
	 * keeps what it already held and new results are appended.
	 */
	public void refresh() {
		skipCache = true;
		CACHE.remove(cacheKey());
		fetchVideos();
	}

	public void fetchVideos() {
		// Only requests with both username and password blank go through the shared cache and the
		// in-flight map; all others run extract directly.
		if (StringUtil.isBlank(username) && StringUtil.isBlank(password)) {
			String key = cacheKey();
			CacheEntry ce = skipCache ? null : CACHE.get(key);
			if (ce != null && System.currentTimeMillis() - ce.createdAt < CACHE_TTL_MS) {
				FileLogger.writeLine("Using cached video info: " + url);
				videos.addAll(copyVideos(ce.videos));
				return;
			}

			// putIfAbsent makes exactly one caller per key the owner that runs extract; the others
			// receive the owner's future.
			CompletableFuture<ArrayList<Candidate>> mine = new CompletableFuture<>();
			CompletableFuture<ArrayList<Candidate>> existing = IN_FLIGHT.putIfAbsent(key, mine);
			if (existing != null) {
				try {
					// A waiter gives up after 120 s; on a timeout, an exception, or a null or
					// empty result, it runs its own extract unless aborted, and that result is not
					// cached.
					ArrayList<Candidate> shared = existing.get(120, java.util.concurrent.TimeUnit.SECONDS);
					if (shared != null && !shared.isEmpty() && !aborted) {
						videos.addAll(copyVideos(shared));
						return;
					}
				} catch (Exception e) {
					FileLogger.log(e);
				}

				if (!aborted)
					extract();
				return;
			}
			try {
				extract();
				// Empty or aborted results are not cached, so the finally block completes the
				// future with null and the waiters run their own extraction.
				if (!aborted && !videos.isEmpty()) {
					cacheVideos(key, videos);
					mine.complete(copyVideos(videos));
				}
			} finally {
				// The key is removed before the future completes, so a caller arriving later
				// starts afresh instead of waiting; complete(null) has no effect when the future
				// was already completed above.
				IN_FLIGHT.remove(key);
				mine.complete(null);
			}
			return;
		}
		extract();
	}

	private boolean hasCookies() {

		String host = null;
		try {
			host = new URL(url).getHost().toLowerCase();
		} catch (Exception ignored) {
		}
		if (host == null)
			return false;

		if (cookies != null && !cookies.isEmpty()) {
			COOKIES_BY_HOST.put(host, cookies);
		} else {
			cookies = COOKIES_BY_HOST.get(host);

			if (cookies == null && host.startsWith("www."))
				cookies = COOKIES_BY_HOST.get(host.substring(4));
		}
		return cookies != null && !cookies.isEmpty();
	}

	private File writeCookieFile() {
		if (!hasCookies())
			return null;
		String host = null;
		try {
			host = new URL(url).getHost().toLowerCase();
		} catch (Exception ignored) {
		}
		if (host == null)
			return null;
		try {
			// Well-known sites get a fixed parent domain; any other host uses its last two labels,
			// e.g. a.b.example.com gives .example.com, and a single-label host gives .host.
			String domain;
			if (host.contains("youtube.com") || host.contains("youtu.be"))
				domain = ".youtube.com";
			else if (host.contains("instagram.com"))
				domain = ".instagram.com";
			else if (host.contains("tiktok.com"))
				domain = ".tiktok.com";
			else if (host.contains("dailymotion.com") || host.contains("dai.ly"))
				domain = ".dailymotion.com";
			else {
				String[] parts = host.split("\\.");
				domain = parts.length >= 2
						? "." + parts[parts.length - 2] + "." + parts[parts.length - 1]
								: "." + host;
			}

			// The file gets a random name in the temp dir and is limited to owner read and write
			// before any cookie is written to it.
			File f = new File(AppSettings.getInstance().getTempDir(), java.util.UUID.randomUUID().toString());
			f.createNewFile();
			f.setReadable(false, false);
			f.setWritable(false, false);
			f.setReadable(true, true);
			f.setWritable(true, true);

			// Each line is in the tab-separated Netscape form: domain, subdomains TRUE, path /,
			// secure TRUE, expiry 24 hours from now in epoch seconds, name, value.
			StringBuilder sb = new StringBuilder("# Netscape HTTP Cookie File\n");
			long exp = System.currentTimeMillis() / 1000L + 24 * 3600;
			int count = 0;
			for (String raw : cookies) {
				if (raw == null || raw.isEmpty())
					continue;
				// An entry may be a whole Cookie header with several name=value pairs separated by
				// ;, or a single pair; a pair with no name before = is skipped.
				if (raw.contains(";")) {

					for (String pair : raw.split(";")) {
						pair = pair.trim();
						int eq = pair.indexOf('=');
						if (eq <= 0)
							continue;
						String name = pair.substring(0, eq).trim();

						// The named cookies are left out for the YouTube and TikTok domains.
						if (domain.equals(".youtube.com") && name.startsWith("ST-"))
							continue;
						if (domain.equals(".tiktok.com")
								&& (name.equals("_waftokenid") || name.equals("waforiginalreid")
								|| name.equals("waforigin_id") || name.equals("msToken")))
							continue;
						String value = pair.substring(eq + 1).trim();
						sb.append(domain).append("\tTRUE\t/\tTRUE\t").append(exp).append('\t')
						.append(name).append('\t').append(value).append('\n');
						count++;
					}
				} else {
					int eq = raw.indexOf('=');
					if (eq <= 0)
						continue;
					String name = raw.substring(0, eq).trim();
					if (domain.equals(".youtube.com") && name.startsWith("ST-"))
						continue;
					if (domain.equals(".tiktok.com")
							&& (name.equals("_waftokenid") || name.equals("waforiginalreid")
							|| name.equals("waforigin_id") || name.equals("msToken")))
						continue;
					String value = raw.substring(eq + 1).trim();
					sb.append(domain).append("\tTRUE\t/\tTRUE\t").append(exp).append('\t')
					.append(name).append('\t').append(value).append('\n');
					count++;
				}
			}
			// runYtDlp deletes this file after the run.
			Files.write(f.toPath(), sb.toString().getBytes("UTF-8"));
			FileLogger.writeLine("yt-dlp session cookies for " + domain + ": " + count + " (temporary file)");
			return f;
		} catch (Exception e) {
			FileLogger.log(e);
			return null;
		}
	}

	/**
	 * When the FreeMode check returns false, exitCode becomes 1 and yt-dlp is not run. ytDlpPath
	 * falls back to the bare command name yt-dlp when no file is found.
	 */
	private void extract() {

		if (!FreeMode.refuseOversizedDownload("extract", 0)) {
			exitCode = 1;
			return;
		}
		if (ytDlpPath == null) {
			File f = findYtDlp();
			ytDlpPath = f != null ? f.getAbsolutePath() : "yt-dlp";
		}

		// loads the cookies remembered for this host
		hasCookies();
		// yt is true whenever a YouTube id is found; tiktok is a plain substring check; auth needs
		// both credentials.
		boolean yt = MediaUtils.extractYoutubeId(url) != null;
		boolean tiktok = url != null && url.toLowerCase().contains("tiktok.com");
		boolean auth = !StringUtil.isBlank(username) && !StringUtil.isBlank(password);
		if (yt && !auth) {

			// With cookies present, the full run with cookies goes first and the fast anonymous
			// run is the fallback.
			if (hasCookies()) {
				FileLogger.writeLine(
						"YouTube browser cookies available; using them on the first extraction for "
								+ url);
				runYtDlp(true, true, false);
				if (!aborted && videos.isEmpty()) {
					FileLogger.writeLine("YouTube cookie extraction returned no formats for " + url
							+ ", retrying anonymous fast path");
					runYtDlp(true, false, true);
				}
				return;
			}
			// Without cookies the order is: fast run, then a full run (which adds cookies only if
			// some exist by then), then a full run without cookies when cookies are present.
			runYtDlp(true, false, true);
			if (!aborted && videos.isEmpty()) {
				FileLogger.writeLine("Fast YouTube extraction returned no formats for " + url
						+ ", retrying with full client / cookies");
				runYtDlp(true, true, false);
			}
			if (!aborted && videos.isEmpty() && hasCookies()) {
				FileLogger.writeLine("YouTube extraction with cookies returned no formats for " + url
						+ ", last try without cookies");
				runYtDlp(true, false, false);
			}
		} else if (tiktok && !auth) {
			// TikTok starts without cookies and retries with them only if that run found nothing
			// and cookies exist.
			runYtDlp(false, false, false);
			if (!aborted && videos.isEmpty() && hasCookies()) {
				FileLogger.writeLine("Unauthenticated TikTok extraction returned no formats for " + url
						+ ", retrying with cookies");
				runYtDlp(false, true, false);
			}
		} else {
			// Any other site, and any site with credentials, starts with cookies when available
			// and retries without them only for anonymous requests.
			runYtDlp(yt, true, false);

			if (!aborted && videos.isEmpty() && !auth && hasCookies()) {
				FileLogger.writeLine("Cookie extraction returned no formats for " + url
						+ ", retrying without cookies");
				runYtDlp(yt, false, false);
			}
		}
	}

	/**
	 * fastExtract adds --no-cache-dir, disables JS runtimes, skips hls and dash, and shortens the
	 * watchdog to 100 s instead of 250 s. The youtube flag only decides whether a JS runtime is
	 * added on a non-fast run.
	 */
	private void runYtDlp(boolean youtube, boolean useCookies, boolean fastExtract) {
		InputStream jsonIn = null;
		// stderr goes to this file so the error pipe cannot fill up and block the process;
		// logRunResult reads it and the finally block deletes it.
		File errFile = new File(AppSettings.getInstance().getTempDir(), java.util.UUID.randomUUID().toString());
		File cookieFile = null;
		try {
			List<String> cmd = new ArrayList<>();
			cmd.add(ytDlpPath);
			cmd.add("--no-warnings");
			cmd.add("-q");
			cmd.add("-i");
			// -J prints one JSON document on stdout, which is parsed after the process exits; -i
			// keeps going past errors.
			cmd.add("-J");
			cmd.add("--socket-timeout");
			cmd.add("15");
			if (fastExtract)
				cmd.add("--no-cache-dir");

			if (playlist)
				cmd.add("--yes-playlist");
			else
				cmd.add("--no-playlist");
			// -4 forces IPv4 when NetUtils reports that IPv6 is unavailable.
			if (!NetUtils.isIpv6Available()) {
				cmd.add("-4");
			}
			if (fastExtract) {

				cmd.add("--no-js-runtimes");
				cmd.add("--extractor-args");
				cmd.add("youtube:skip=hls,dash");
			} else if (youtube) {
				String jsRuntime = findJsRuntime();
				if (jsRuntime != null) {
					cmd.add("--js-runtimes");
					cmd.add(jsRuntime);
				}
			}
			if (!StringUtil.isBlank(username) && !StringUtil.isBlank(password)) {
				cmd.add("-u");
				cmd.add(username);
				cmd.add("-p");
				cmd.add(password);
			}
			if (useCookies) {
				cookieFile = writeCookieFile();
				if (cookieFile != null) {
					cmd.add("--cookies");
					cmd.add(cookieFile.getAbsolutePath());
				}
			}
			ProxyServer proxy = ProxyResolver.getProxyFor(url);
			if (proxy != null) {
				StringBuilder proxyUrl = new StringBuilder("http://");
				String user = AppSettings.getInstance().getProxyUser(), pass = AppSettings.getInstance().getProxyPassword();
				if (!StringUtil.isBlank(user) && !StringUtil.isBlank(pass))
					proxyUrl.append(user + ":" + pass + "@");
				String host = proxy.getHost();
				int port = proxy.getPort();
				proxyUrl.append(host);
				if (port > 0 && port != 80)
					proxyUrl.append(":" + port);
				cmd.add("--proxy");
				cmd.add(proxyUrl.toString());
			}
			// -- ends option parsing, so a URL that begins with - is still read as the URL.
			cmd.add("--");
			cmd.add(url);

			ProcessBuilder pb = new ProcessBuilder(cmd);
			try {
				// Failures while setting up the environment are ignored, so extraction still runs
				// with the default environment.
				File denoCache = new File(AppSettings.getInstance().getDataDir(), "deno-cache");
				if (!denoCache.exists())
					denoCache.mkdirs();
				pb.environment().put("DENO_DIR", denoCache.getAbsolutePath());
				pb.environment().put("NO_COLOR", "1");
				pb.environment().put("PYTHONDONTWRITEBYTECODE", "1");
			} catch (Throwable ignored) {
			}

			for (int i = 0; i < cmd.size(); i++) {
				// passwords and proxy credentials are not written to the log
				String prev = i > 0 ? cmd.get(i - 1) : null;
				boolean secret = "-p".equals(prev) || ("--proxy".equals(prev) && cmd.get(i).contains("@"));
				FileLogger.writeLine(secret ? "***" : cmd.get(i));
			}
			pb.redirectError(errFile);
			startNanos = System.nanoTime();
			process = pb.start();

			final Process watched = process;
			// The watchdog kills the process tree after 100 s for fast runs or 250 s otherwise;
			// killing it also ends the blocking read below.
			final long watchdogMs = fastExtract ? 100_000L : 250_000L;
			Thread watchdog = new Thread(() -> {
				try {
					if (!watched.waitFor(watchdogMs, java.util.concurrent.TimeUnit.MILLISECONDS)) {
						FileLogger.writeLine("yt-dlp still running after " + (watchdogMs / 1000L)
								+ " s, stopping it");
						watched.descendants().forEach(ProcessHandle::destroyForcibly);
						watched.destroyForcibly();
					}
				} catch (InterruptedException ignored) {
				}
			}, "wdm-ydl-watchdog");
			watchdog.setDaemon(true);
			watchdog.start();

			byte[] jsonBytes;
			// stdout is read to the end before waitFor so that a full pipe cannot stall the
			// process.
			try (InputStream stream = process.getInputStream()) {
				jsonBytes = stream.readAllBytes();
			}
			exitCode = process.waitFor();

			logRunResult(errFile);
			// Candidates are appended, so a retry after an empty run adds to the same list; output
			// from an aborted run is discarded.
			if (!aborted && jsonBytes != null && jsonBytes.length > 0) {
				jsonIn = new ByteArrayInputStream(jsonBytes);

				boolean express = !noExpress && AppSettings.getInstance().getVideoQualityMode() == 0;
				videos.addAll(QualitySelector.parseCandidates(jsonIn, express));
				FileLogger.writeLine(
						"video found: " + videos.size() + " (Express: " + express + ")");
			}
		} catch (Exception e) {
			FileLogger.log(e);
		} finally {
			try {
				if (jsonIn != null)
					jsonIn.close();
			} catch (Exception ignored) {
			}
			errFile.delete();
			if (cookieFile != null)
				cookieFile.delete();
		}
	}

	public int getExitCode() {
		return exitCode;
	}

	public void setExitCode(int exitCode) {
		this.exitCode = exitCode;
	}

	/**
	 * Stays silent on a successful run under 15 s; otherwise it logs at most the first 800 bytes
	 * of stderr on a single line.
	 */
	private void logRunResult(File errFile) {
		long ms = (System.nanoTime() - startNanos) / 1_000_000L;
		FileLogger.writeLine(
				"yt-dlp finished in " + ms + " ms, exit code " + exitCode + (aborted ? " (stopped)" : ""));
		if (exitCode == 0 && ms < 15_000L)
			return;
		try {
			byte[] all = Files.readAllBytes(errFile.toPath());
			String msg = new String(all, 0, Math.min(all.length, 800), "UTF-8").trim();
			if (!msg.isEmpty())
				FileLogger.writeLine("yt-dlp error output: " + msg.replace('\n', ' '));
		} catch (Exception ignored) {
		}
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList<Candidate> getVideos() {
		return videos;
	}

	/**
	 * Sets the flag first so that a run in progress discards its output and extract skips its
	 * retries; child processes are killed before the process itself.
	 */
	public void abort() {
		aborted = true;
		try {
			if (process != null) {
				process.descendants().forEach(ProcessHandle::destroyForcibly);
				process.destroyForcibly();
			}
		} catch (Exception e) {
			FileLogger.log(e);
		}
	}

	/**
	 * createdAt is fixed at construction and is the only age used for the TTL.
	 */
	private static class CacheEntry {
		final long createdAt = System.currentTimeMillis();
		final ArrayList<Candidate> videos;

		CacheEntry(ArrayList<Candidate> videos) {
			this.videos = videos;
		}
	}
}
