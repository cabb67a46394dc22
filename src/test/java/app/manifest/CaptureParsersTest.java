/*
 * Checks that the manifest and page parsers add the right items to DownloadManager. Each test
 * writes or fetches the input file, snapshots the manager's ids, calls the parser and takes the
 * items whose ids are new. The loopback handler serves the one video and any page a test put in
 * the pages map. It also logs each request's Referer for the referer check. savedRequest reads
 * back the request stored beside an item's temp file, so its type, URL and headers can be checked.
 */
package app.manifest;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import app.DownloadItem;
import app.DownloadManager;
import app.TestHome;
import wdm.downloaders.Downloader.DashDownloadRequest;
import wdm.downloaders.Downloader.DownloadRequest;
import wdm.downloaders.Downloader.HlsDownloader;

/**
 * The capture parsers queue their downloads in DownloadManager. A loopback server serves the pages,
 * the playlists and one small video.
 */
class CaptureParsersTest {

	/**
	 * Left all zeros; only the bytes that arrive after a download are compared with it.
	 */
	private static final byte[] VIDEO = new byte[64 * 1024];
	/**
	 * Maps a path to its body and is filled by a test before the parser fetches it; any other path
	 * except the video gets 404.
	 */
	private static final Map<String, String> pages = new ConcurrentHashMap<>();
	/**
	 * A plain list, so every access holds its lock, both here and in the handler.
	 */
	private static final List<String> referers = new ArrayList<>();
	private static HttpServer server;
	private static String base;
	private static File dir;

	@BeforeAll
	static void setUp() throws Exception {
		// The temporary home also serves as the folder for written manifests and saved pages.
		dir = TestHome.enter("wdm-capture");
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", CaptureParsersTest::serve);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterAll
	static void tearDown() throws Exception {
		server.stop(0);
		TestHome.leave();
	}

	private static void serve(HttpExchange ex) throws java.io.IOException {
		String path = ex.getRequestURI().getPath();
		synchronized (referers) {
			// Logged as "path referer", with the header appearing as null when the client sends
			// none.
			referers.add(path + " " + ex.getRequestHeaders().getFirst("Referer"));
		}
		byte[] body = path.equals("/media/clip.mp4") ? VIDEO
				: pages.containsKey(path) ? pages.get(path).getBytes(StandardCharsets.UTF_8) : null;
		try (OutputStream out = ex.getResponseBody()) {
			if (body == null) {
				ex.sendResponseHeaders(404, -1);
			} else {
				ex.sendResponseHeaders(200, body.length);
				out.write(body);
			}
		}
	}

	@Test
	void aDashManifestQueuesOneItemPerVideoQualityWithItsAudio() throws Exception {
		// Two video qualities and one audio track, with BaseURLs relative to the manifest.
		File mpd = write("clip.mpd", "<?xml version=\"1.0\"?>\n"
				+ "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\"><Period>\n"
				+ " <AdaptationSet contentType=\"video\" mimeType=\"video/mp4\">\n"
				+ "  <Representation id=\"v1\" width=\"1280\" height=\"720\" bandwidth=\"2500000\"><BaseURL>v720.mp4</BaseURL></Representation>\n"
				+ "  <Representation id=\"v2\" width=\"640\" height=\"360\" bandwidth=\"800000\"><BaseURL>v360.mp4</BaseURL></Representation>\n"
				+ " </AdaptationSet>\n"
				+ " <AdaptationSet contentType=\"audio\" mimeType=\"audio/mp4\">\n"
				+ "  <Representation id=\"a1\" bandwidth=\"128000\"><BaseURL>audio.m4a</BaseURL></Representation>\n"
				+ " </AdaptationSet>\n"
				+ "</Period></MPD>\n");
		MediaInfo info = new MediaInfo();
		info.setUrl(base + "/dash/manifest.mpd");
		info.setTitle("AC/DC Live");

		// The items must be in the map as soon as parseManifest returns, because the difference is
		// taken right after.
		Set<String> before = ids();
		assertTrue(MpdHandler.parseManifest(mpd, info));
		List<DownloadItem> added = addedSince(before);

		assertEquals(2, added.size());
		Set<String> qualities = new HashSet<>();
		for (DownloadItem item : added) {
			DownloadRequest req = savedRequest(item);
			assertInstanceOf(DashDownloadRequest.class, req);
			// The relative audio.m4a is resolved against the manifest URL's folder, /dash/.
			assertEquals(base + "/dash/audio.m4a", ((DashDownloadRequest) req).getAudioUrl());
			assertEquals(DownloadItem.STATE_PAUSED, item.getState());
			// The '/' in the title becomes '_' in the file name.
			assertTrue(item.getFileName().startsWith("AC_DC Live"));
			qualities.add(item.getInfo() + " " + req.getUrl());
		}
		// The info pairs the height with the bandwidth in thousands: 2500000 gives 2500k.
		assertEquals(Set.of("720p 2500k " + base + "/dash/v720.mp4", "360p 800k " + base + "/dash/v360.mp4"), qualities);
	}

	@Test
	void aVimeoConfigAndAnInstagramPageQueueTheirDownloads() throws Exception {
		pages.put("/vimeo/config", "{\"video\":{\"id\":42,\"title\":\"Sunset | Vimeo\"},\"request\":{\"files\":{"
				+ "\"progressive\":[{\"url\":\"" + base + "/vimeo/720.mp4\",\"quality\":\"720p\",\"mime\":\"video/mp4\"},"
				+ "{\"url\":\"" + base + "/vimeo/360.webm\",\"quality\":\"360p\",\"mime\":\"video/webm\"}],"
				+ "\"hls\":{\"default_cdn\":\"cdn1\",\"cdns\":{\"cdn1\":{\"url\":\"" + base + "/vimeo/master.m3u8\"}}}}}}");
		// The page writes its JSON strings escaped, as pages do.
		pages.put("/insta/p/abc/", "<html><script>{\"shortcode\":\"abc\",\"video_url\":\"" + base.replace("/", "\\/")
				+ "\\/media\\/clip.mp4?a=1\\u0026b=2\",\"video_view_count\":3}</script></html>");

		Set<String> before = ids();
		assertTrue(VimeoParser.queueDownloads(save("/vimeo/config"), new MediaInfo()));
		List<DownloadItem> vimeo = addedSince(before);
		// Three items: the two progressive files and one for the HLS address of the default CDN.
		assertEquals(3, vimeo.size());
		Set<String> seen = new HashSet<>();
		for (DownloadItem item : vimeo) {
			DownloadRequest req = savedRequest(item);
			seen.add(item.getFileName() + " | " + item.getInfo() + " | " + req.getClass().getSimpleName());
			// The Referer is built from the video id 42, not from the config address.
			assertEquals("https://vimeo.com/42", req.getHeaders().getHeader("Referer"));
		}
		// The " | Vimeo" suffix is dropped from the title, each progressive file takes its
		// extension from its mime type, and the HLS item is saved as .ts.
		assertEquals(Set.of("Sunset.mp4 | MP4 720p | DownloadRequest", "Sunset.webm | WEBM 360p | DownloadRequest",
				"Sunset.ts | HLS (Vimeo Adaptive) | HlsDownloader"), seen);

		before = ids();
		MediaInfo insta = new MediaInfo();
		insta.setUrl(base + "/insta/p/abc/");
		insta.setTitle("Reel");
		assertTrue(InstagramParser.downloadFromPage(save("/insta/p/abc/"), insta));
		List<DownloadItem> reel = addedSince(before);
		assertEquals(1, reel.size());
		DownloadItem item = reel.get(0);
		// Here the extension comes out in upper case.
		assertEquals("Reel.MP4", item.getFileName());
		assertEquals(base + "/media/clip.mp4?a=1&b=2", item.getUrl());
		// This item is downloaded for real from /media/clip.mp4 and compared byte for byte.
		assertEquals(DownloadItem.STATE_DONE, TestHome.waitForEnd(item));
		assertArrayEquals(VIDEO, Files.readAllBytes(new File(DownloadManager.getInstance().getFolder(item), item.getFileName()).toPath()));
	}

	@Test
	void anHlsPlaylistQueuesOneHlsDownload() throws Exception {
		File m3u8 = write("master.m3u8", "#EXTM3U\n"
				+ "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\nlow/index.m3u8\n"
				+ "#EXT-X-STREAM-INF:BANDWIDTH=2500000,RESOLUTION=1280x720\nhigh/index.m3u8\n");
		MediaInfo info = new MediaInfo();
		info.setUrl(base + "/hls/master.m3u8");
		info.setTitle("Live show");
		// The referer given here must reach the saved request's headers.
		info.setReferer("https://example.org/page");

		Set<String> before = ids();
		assertTrue(ManifestHandler.handleManifest(m3u8, info));
		List<DownloadItem> added = addedSince(before);
		assertEquals(1, added.size());
		DownloadRequest req = savedRequest(added.get(0));
		assertInstanceOf(HlsDownloader.class, req);
		// The master playlist's URL is kept rather than one of its variants.
		assertEquals(base + "/hls/master.m3u8", req.getUrl());
		assertEquals("https://example.org/page", req.getHeaders().getHeader("Referer"));
		assertEquals("Live show.mp4", added.get(0).getFileName());
		// The info names the best variant, 1280x720, even though it is listed last.
		assertEquals("HLS 720p", added.get(0).getInfo());

		// Not a playlist: nothing is queued.
		assertFalse(ManifestHandler.handleManifest(write("page.html", "<html></html>"), info));
	}

	@Test
	void anOkRuSegmentedManifestIsFetchedAsHlsAndQueued() throws Exception {
		// The DASH URL of the CDN becomes its HLS twin, which CacheRegistry fetches with the referer.
		pages.put("/video.okcdn.ru/hls5_abc.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXTINF:4,\nseg0.ts\n#EXT-X-ENDLIST\n");
		File mpd = write("ok.mpd", "<MPD><Period><AdaptationSet contentType=\"video\">"
				+ "<SegmentTemplate media=\"$Number$.m4s\"/><Representation id=\"1\" height=\"480\"/>"
				+ "</AdaptationSet></Period></MPD>");
		MediaInfo info = new MediaInfo();
		// dash5_abc.mpd maps to hls5_abc.m3u8 in the same folder.
		info.setUrl(base + "/video.okcdn.ru/dash5_abc.mpd");
		info.setPageUrl("https://ok.ru/video/1");
		info.setReferer("https://ok.ru/");
		info.setTitle("Okru clip");

		Set<String> before = ids();
		assertTrue(MpdHandler.parseManifest(mpd, info));
		List<DownloadItem> added = addedSince(before);
		assertEquals(1, added.size());
		assertEquals(base + "/video.okcdn.ru/hls5_abc.m3u8", savedRequest(added.get(0)).getUrl());
		synchronized (referers) {
			// The handler logged the playlist fetch with the referer that was set on info.
			assertTrue(referers.contains("/video.okcdn.ru/hls5_abc.m3u8 https://ok.ru/"));
		}
	}

	private static File write(String name, String text) throws Exception {
		File f = new File(dir, name);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	/** The page as the browser side saves it: fetched from the loopback server into a file. */
	private static File save(String path) throws Exception {
		// Each call makes a new file, so saved pages never overwrite each other.
		File f = File.createTempFile("page", ".txt", dir);
		try (InputStream in = URI.create(base + path).toURL().openStream()) {
			Files.write(f.toPath(), in.readAllBytes());
		}
		return f;
	}

	/** The request the manager saved beside the item's temp file (a paused item keeps it there). */
	private static DownloadRequest savedRequest(DownloadItem item) {
		// getTempFile gives the path the request was stored under.
		return DownloadRequest.load(DownloadManager.getInstance().getTempFile(item.getId()));
	}

	private static Set<String> ids() {
		// Copied so that the snapshot does not change as items are added.
		return new HashSet<>(DownloadManager.getInstance().getDownloadMap().keySet());
	}

	private static List<DownloadItem> addedSince(Set<String> before) {
		List<DownloadItem> added = new ArrayList<>();
		for (Map.Entry<String, DownloadItem> e : DownloadManager.getInstance().getDownloadMap().entrySet()) {
			if (!before.contains(e.getKey())) {
				added.add(e.getValue());
			}
		}
		return added;
	}

}
