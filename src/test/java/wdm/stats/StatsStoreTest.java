package wdm.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.util.Calendar;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import app.DownloadItem;

class StatsStoreTest {

	@BeforeAll
	static void home() throws Exception {
		// Before AppSettings is first used, so ~/.wdm is a temp folder.
		System.setProperty("user.home", Files.createTempDirectory("wdm-stats").toString());
	}

	@Test
	void twoFinishedAndOneFailedShowTodayAndThisYear() {
		StatsStore store = StatsStore.getInstance();
		store.reset();
		store.recordCompleted(1000, DownloadItem.CATEGORY_VIDEO);
		store.recordCompleted(500, DownloadItem.CATEGORY_DOCUMENT);
		store.recordFailed(20, DownloadItem.CATEGORY_VIDEO);

		// load() reads the file again, as the next start does.
		store.load();
		StatsStore.DayStats today = store.getTodaySnapshot();
		assertEquals(2, today.completedCount);
		assertEquals(1, today.failedCount);
		assertEquals(1520, today.totalBytes);

		int year = Calendar.getInstance().get(Calendar.YEAR);
		StatsStore.YearStats y = store.getYear(year);
		assertEquals(2, y.completedCount);
		assertEquals(1, y.failedCount);
		assertEquals(1520, y.totalBytes);
		assertEquals(1520, y.monthlyBytes[Calendar.getInstance().get(Calendar.MONTH)]);
		assertEquals(1000, y.bytesFor("video"));
		assertEquals(1, y.videoCount);
		assertEquals(500, y.documentBytes);
		assertEquals(1520, store.getLifetimeBytes());
		assertEquals(2, store.getLifetimeCompleted());
		assertEquals(year, store.getYears().get(0));

		store.reset();
		store.load();
		assertEquals(0, store.getTodaySnapshot().completedCount);
		assertEquals(0, store.getYear(year).totalBytes);
		assertEquals(0, store.getLifetimeBytes());
	}
}
