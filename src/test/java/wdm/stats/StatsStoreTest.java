/*
 * Checks that one finished download and one failed download both reach StatsStore. A 1000-byte
 * clip.mp4 served by a TestServer must finish, and an absent missing.zip must fail. The test then
 * asserts today's, this year's and lifetime figures, and asserts them again after load() rereads
 * the stored figures. The server and the test home are shared by the class and torn down once,
 * after all tests.
 */
package wdm.stats;

import static app.TestHome.waitForEnd;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import app.DownloadItem;
import app.DownloadManager;
import app.TestHome;
import app.TestServer;
import wdm.downloaders.Downloader.DownloadRequest;

/** The figures of the downloads, fed by DownloadManager as they finish or fail. */
class StatsStoreTest {

	private static TestServer server;

	@BeforeAll
	static void setUp() throws Exception {
		server = new TestServer(new File(TestHome.enter("wdm-stats"), "srv"));
	}

	@AfterAll
	static void tearDown() throws Exception {
		server.stop();
		TestHome.leave();
	}

	@Test
	void aFinishedAndAFailedDownloadShowTodayAndThisYearAndAfterARestart() throws Exception {
		Files.write(new File(server.root, "clip.mp4").toPath(), new byte[1000]);
		assertEquals(DownloadItem.STATE_DONE, waitForEnd(add("clip.mp4")));
		// The server has no missing.zip, so this download ends in failure; it must count once as
		// failed and add no bytes, leaving every byte total at the 1000 of clip.mp4.
		assertEquals(DownloadItem.STATE_FAILED, waitForEnd(add("missing.zip")));

		StatsStore store = StatsStore.getInstance();
		assertFigures(store);
		// load() reads the file again, as the next start does.
		store.load();
		assertFigures(store);
	}

	private static void assertFigures(StatsStore store) {
		StatsStore.DayStats today = store.getTodaySnapshot();
		assertEquals(1, today.completedCount);
		assertEquals(1, today.failedCount);
		assertEquals(1000, today.totalBytes);
		StatsStore.YearStats y = store.getYear(Calendar.getInstance().get(Calendar.YEAR));
		assertEquals(1000, y.monthlyBytes[Calendar.getInstance().get(Calendar.MONTH)]);
		// The test expects the .mp4 download to be filed under "video", both in bytes and in
		// count.
		assertEquals(1000, y.bytesFor("video"));
		assertEquals(1, y.videoCount);
		assertEquals(1000, store.getLifetimeBytes());
	}

	private static DownloadItem add(String name) {
		DownloadRequest req = new DownloadRequest();
		req.setUrl(server.base + name);
		return DownloadManager.getInstance().addDownload(name, null, req, true, "", 0, 0);
	}
}
