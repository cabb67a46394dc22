/*
 * Drives DownloadManager end to end against a loopback HttpServer whose handler picks its answer
 * by path prefix. The handler records each Range header and counts requests in static fields that
 * the tests read. Each test adds a download through add, polls the item with waitFor, then
 * compares the saved file with the array that was served. All tests share one home, one manager
 * and these counters. A test therefore reads a counter before it starts, and puts back any speed
 * limit or download count it changed.
 */
package app;

import static app.TestHome.waitFor;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import wdm.downloaders.Downloader.DownloadRequest;

/**
 * Downloads through DownloadManager from a loopback server: /range/ answers Range requests with 206,
 * /plain/ always sends the whole file with 200, /huge/ and /unsized/ are past the free-mode limit,
 * anything else is 404.
 */
class DownloadManagerTest {

	/**
	 * Filled from fixed seeds in setUp, so every run serves the same bytes and any mistake in
	 * assembly shows up in assertArrayEquals.
	 */
	private static final byte[] BIG = new byte[5 * 1024 * 1024];
	private static final byte[] SMALL = new byte[40 * 1024];
	/**
	 * Every Range header the /range/ branch received, in arrival order; this list type lets the
	 * server's threads append while a test iterates.
	 */
	private static final List<String> ranges = new CopyOnWriteArrayList<>();
	private static final AtomicLong plainRequests = new AtomicLong();
	private static final AtomicLong hugeRequests = new AtomicLong();
	private static HttpServer server;
	private static String base;

	@BeforeAll
	static void setUp() throws Exception {
		TestHome.enter("wdm-dm");
		new Random(1).nextBytes(BIG);
		new Random(2).nextBytes(SMALL);
		// Port 0 lets the system pick a free port; base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", DownloadManagerTest::serve);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterAll
	static void tearDown() throws Exception {
		AppSettings.getInstance().setSpeedLimit(0);
		server.stop(0);
		TestHome.leave();
	}

	private static void serve(HttpExchange ex) throws java.io.IOException {
		String path = ex.getRequestURI().getPath();
		String range = ex.getRequestHeaders().getFirst("Range");
		try (OutputStream out = ex.getResponseBody()) {
			if (path.startsWith("/plain/")) {
				plainRequests.incrementAndGet();
				ex.sendResponseHeaders(200, SMALL.length);
				out.write(SMALL);
			} else if (path.startsWith("/range/") && range != null) {
				ranges.add(range);
				// The limit -1 keeps a trailing empty part, so an open range "bytes=100-" splits
				// into "100" and "" and runs to the last byte, 5242879.
				String[] p = range.substring("bytes=".length()).split("-", -1);
				int from = Integer.parseInt(p[0]);
				int to = p[1].isEmpty() ? BIG.length - 1 : Integer.parseInt(p[1]);
				ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + BIG.length);
				// The length counts both ends: bytes=0-9999 announces 10000.
				ex.sendResponseHeaders(206, to - from + 1);
				// Sent in 8192-byte slices with the last one shortened: for bytes=0-9999 that is
				// 8192 and then 1808.
				for (int i = from; i <= to; i += 8192) {
					int n = Math.min(8192, to + 1 - i);
					out.write(BIG, i, n);
				}
			} else if (path.startsWith("/huge/")) {
				// just over the free-mode limit of 20 MiB
				hugeRequests.incrementAndGet();
				// The header announces 20 MiB plus one byte (20971521) while only one byte is
				// sent, so the manager can learn the total only from Content-Range.
				ex.getResponseHeaders().set("Content-Range", "bytes 0-0/" + (20L * 1024 * 1024 + 1));
				ex.sendResponseHeaders(206, 1);
				out.write(0);
			} else if (path.startsWith("/unsized/")) {
				// chunked, without Content-Length: one byte past the free-mode limit of 20 MiB
				ex.sendResponseHeaders(200, 0);
				for (int i = 0; i < 4; i++) {
					out.write(BIG);
				}
				out.write(0);
			} else {
				// A length of -1 sends the 404 with no body.
				ex.sendResponseHeaders(404, -1);
			}
		} catch (java.io.IOException e) {
			// the client closed the connection (pause)
		}
	}

	@Test
	void aRangeDownloadArrivesInSeveralSegments() throws Exception {
		DownloadManager dm = DownloadManager.getInstance();
		DownloadItem item = add(dm, "/range/big.bin", "big.bin");
		waitFor(() -> item.getState() == 100, 30000);
		assertArrayEquals(BIG, Files.readAllBytes(new File(dm.getFolder(item), "big.bin").toPath()));
		// the probe plus one request per segment
		assertTrue(ranges.size() > 2, ranges.toString());
		assertFalse(new File(dm.getTempFile(item.getId())).exists(), "segment files are removed after assembly");
	}

	@Test
	void aServerWithoutRangeGetsOneSegment() throws Exception {
		DownloadManager dm = DownloadManager.getInstance();
		// plainRequests is shared with the queueing test, so only the growth during this test is
		// counted.
		long before = plainRequests.get();
		DownloadItem item = add(dm, "/plain/small.bin", "small.bin");
		waitFor(() -> item.getState() == 100, 10000);
		assertEquals(1, plainRequests.get() - before);
		assertArrayEquals(SMALL, Files.readAllBytes(new File(dm.getFolder(item), "small.bin").toPath()));
	}

	@Test
	void pauseAndResumeAfterARestartContinueFromTheSegmentFiles() throws Exception {
		DownloadManager dm = DownloadManager.getInstance();
		// Held back so that the pause lands after 600 KiB but before all 5 MiB are in.
		AppSettings.getInstance().setSpeedLimit(1024);
		DownloadItem item = add(dm, "/range/paused.bin", "paused.bin");
		String id = item.getId();
		waitFor(() -> item.getDownloaded() > 600 * 1024, 20000);
		dm.pause(id);
		// getStatus gives null once the download no longer runs, so the segment files are no
		// longer being written when they are measured.
		waitFor(() -> dm.getStatus(id) == null, 10000);
		assertEquals(130, item.getState());
		long onDisk = 0;
		// The temp path is a folder here; only files named seg followed by digits are summed, and
		// anything else kept there is left out.
		for (File f : new File(dm.getTempFile(id)).listFiles()) {
			onDisk += f.getName().matches("seg\\d+") ? f.length() : 0;
		}
		assertTrue(onDisk > 0);

		// A new manager reads the list back, as the next start of the program does.
		AppSettings.getInstance().setSpeedLimit(0);
		TestHome.reset();
		DownloadManager restarted = DownloadManager.getInstance();
		DownloadItem again = restarted.getItem(id);
		assertNotNull(again);
		assertEquals(130, again.getState());
		// Emptied so that the sum below counts only the requests made after resume.
		ranges.clear();
		restarted.resume(id, false);
		waitFor(() -> again.getState() == 100, 30000);
		assertArrayEquals(BIG, Files.readAllBytes(new File(restarted.getFolder(again), "paused.bin").toPath()));
		// only the missing bytes were asked for, each segment from where it stopped
		long asked = 0;
		for (String r : ranges) {
			// Each range is treated as closed at both ends: "bytes=1000-1999" counts 1000 bytes.
			String[] p = r.substring("bytes=".length()).split("-");
			asked += Long.parseLong(p[1]) - Long.parseLong(p[0]) + 1;
		}
		// Equality means that no byte already on disk was fetched again and that none was left
		// out.
		assertEquals(BIG.length - onDisk, asked, ranges.toString());
	}

	@Test
	void maxDownloadsQueuesTheSecondAndTheSpeedLimitHoldsTheFirstBack() throws Exception {
		DownloadManager dm = DownloadManager.getInstance();
		// One download at a time, so the second add has to wait its turn.
		AppSettings.getInstance().setMaxDownloads(1);
		AppSettings.getInstance().setSpeedLimit(40);
		long start = System.currentTimeMillis();
		DownloadItem first = add(dm, "/plain/first.bin", "first.bin");
		DownloadItem second = add(dm, "/plain/second.bin", "second.bin");
		// A running download has a status; a queued one has none.
		assertNotNull(dm.getStatus(first.getId()));
		assertNull(dm.getStatus(second.getId()), "queued while the first runs");
		waitFor(() -> first.getState() == 100, 10000);
		// 40 KiB at 40 KiB/s
		assertTrue(System.currentTimeMillis() - start >= 800, "too fast for the limit");
		waitFor(() -> second.getState() == 100, 10000);
		// Set back to 3 and 0 so that later tests in this class are neither queued nor slowed.
		AppSettings.getInstance().setMaxDownloads(3);
		AppSettings.getInstance().setSpeedLimit(0);
	}

	@Test
	void anHttpErrorEndsInState140() throws Exception {
		DownloadManager dm = DownloadManager.getInstance();
		DownloadItem item = add(dm, "/missing.bin", "missing.bin");
		waitFor(() -> item.getState() == 140, 10000);
		// The server's status code is kept on the item.
		assertEquals(404, item.getErrorCode());
	}

	@Test
	void withoutALicenceAFileOverTwentyMegabytesIsRefused() throws Exception {
		DownloadManager dm = DownloadManager.getInstance();
		DownloadItem item = add(dm, "/huge/huge.bin", "huge.bin");
		// A refused item leaves the manager's list, which is what this wait detects.
		waitFor(() -> dm.getItem(item.getId()) == null, 10000);
		// refused and removed after the first answer gave the size: no segment was asked for
		assertEquals(1, hugeRequests.get());
		// a size the server does not announce is refused once the bytes received pass the limit
		DownloadItem unsized = add(dm, "/unsized/unsized.bin", "unsized.bin");
		waitFor(() -> dm.getItem(unsized.getId()) == null, 10000);
	}

	private static DownloadItem add(DownloadManager dm, String path, String name) {
		DownloadRequest req = new DownloadRequest();
		req.setUrl(base + path);
		// The item is looked up by the request's id once addDownload returns; assertNotNull fails
		// the test at once if nothing was added.
		dm.addDownload(name, null, req, true, "", 0, 0);
		DownloadItem item = dm.getItem(req.getId());
		assertNotNull(item);
		return item;
	}

}
