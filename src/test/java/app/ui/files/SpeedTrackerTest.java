/*
 * Checks that the SpeedTracker table model, once registered as a DownloadManager listener, keeps
 * one row per download and sorts by date with the newest first. A status change should produce a
 * single-row update, and a deletion one fewer row. Every manager call is followed by flush, so the
 * model's queued event-thread work has run before the assertions read it. Row counts are taken
 * relative to before, because the manager is a shared singleton whose list may already hold items.
 */
package app.ui.files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import app.DownloadItem;
import app.DownloadManager;
import app.TestHome;
import wdm.downloaders.Downloader;

class SpeedTrackerTest {

	private static File home;

	@BeforeAll
	static void setUp() throws Exception {
		// Paired with TestHome.leave in tearDown, so the whole class runs inside this one home.
		home = TestHome.enter("wdm-list");
	}

	@AfterAll
	static void tearDown() throws Exception {
		TestHome.leave();
	}

	@Test
	void aRowPerItemUpdatedOnAChange() throws Exception {
		DownloadManager manager = DownloadManager.getInstance();

		SpeedTracker model = new SpeedTracker();
		manager.addListener(model);
		int before = model.getRowCount();

		// Added paused, so nothing is fetched.
		DownloadItem older = manager.addDownload("a.bin", home.getPath(), request("a.bin"), false, "", 0, 0);
		DownloadItem newer = manager.addDownload("b.bin", home.getPath(), request("b.bin"), false, "", 0, 0);
		// Dates are set after adding, so the order does not depend on creation time: newer (2000)
		// sorts before older (1000), which puts older on row 1.
		older.setDate(1000L);
		newer.setDate(2000L);
		manager.setStatus(newer.getId(), 130);
		flush();

		assertEquals(before + 2, model.getRowCount());
		// The default sort is by date, newest first.
		assertEquals(newer.getId(), model.getLink(0));
		assertSame(newer, model.getValueAt(0, 0));

		// A change repaints the item's row only.
		final List<TableModelEvent> events = new ArrayList<TableModelEvent>();
		// The listener is attached only after setup, so the list records just what the next status
		// change fires.
		model.addTableModelListener(events::add);
		manager.setStatus(older.getId(), 140);
		flush();
		assertEquals(1, events.size());
		// Row 1 is older's row under the date order set above, so the event names exactly that row
		// rather than the whole table.
		assertEquals(1, events.get(0).getFirstRow());
		assertEquals(TableModelEvent.UPDATE, events.get(0).getType());

		ArrayList<String> gone = new ArrayList<String>();
		gone.add(older.getId());
		manager.deleteItems(gone, false);
		flush();
		assertEquals(before + 1, model.getRowCount());
		assertEquals(newer.getId(), model.getLink(0));
	}

	private static Downloader.DownloadRequest request(String name) {
		// Only a URL is needed, because the items built from this request are never started.
		Downloader.DownloadRequest req = new Downloader.DownloadRequest();
		req.setUrl("http://127.0.0.1:9/" + name);
		return req;
	}

	// The model updates on the event thread; waiting for an empty task lets the queued update run.
	private static void flush() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
		});
	}
}
