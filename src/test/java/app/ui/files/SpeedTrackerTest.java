package app.ui.files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;

import org.junit.jupiter.api.Test;

import app.DownloadItem;
import app.DownloadManager;
import wdm.downloaders.Downloader;

class SpeedTrackerTest {

	@Test
	void aRowPerItemUpdatedOnAChange() throws Exception {
		// Before AppSettings is first read, so the list and its files stay in a temp folder.
		Path home = Files.createTempDirectory("wdm-list");
		System.setProperty("user.home", home.toString());
		DownloadManager manager = DownloadManager.getInstance();

		SpeedTracker model = new SpeedTracker();
		manager.addListener(model);
		int before = model.getRowCount();

		// Added paused, so nothing is fetched.
		DownloadItem older = manager.addDownload("a.bin", home.toString(), request("a.bin"), false, "", 0, 0);
		DownloadItem newer = manager.addDownload("b.bin", home.toString(), request("b.bin"), false, "", 0, 0);
		older.setDate(1000L);
		newer.setDate(2000L);
		manager.setStatus(newer.getId(), 130);
		flush();

		assertEquals(before + 2, model.getRowCount());
		assertEquals(DownloadItem.class, model.getColumnClass(0));
		// The default sort is by date, newest first.
		assertEquals(newer.getId(), model.getLink(0));
		assertSame(newer, model.getValueAt(0, 0));
		assertEquals(0.0, model.getSpeed(newer.getId()));

		// A change repaints the item's row only.
		final List<TableModelEvent> events = new ArrayList<TableModelEvent>();
		model.addTableModelListener(events::add);
		manager.setStatus(older.getId(), 140);
		flush();
		assertEquals(1, events.size());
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
