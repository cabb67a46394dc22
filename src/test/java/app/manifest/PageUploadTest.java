/*
 * Drives PageUpload.appendChunk as a browser page would, then checks the returned counts, the
 * download item it registers and the files on disk. On success appendChunk returns the total bytes
 * received so far; a refusal comes back as a negative status (-409, -410, -402). Each test uses a
 * random page id, so sessions in the one DownloadManager singleton don't collide.
 */
package app.manifest;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import app.DownloadItem;
import app.DownloadManager;
import app.TestHome;

/**
 * A browser page pushes a video in chunks through PageUpload.appendChunk (package-private, hence
 * this package). No licence is installed, so the free mode is on.
 */
class PageUploadTest {


	@BeforeAll
	static void setUp() throws Exception {
		TestHome.enter("wdm-upload");
	}

	@AfterAll
	static void tearDown() throws Exception {
		TestHome.leave();
	}

	@Test
	void threeChunksGiveTheFinishedFile() throws Exception {
		byte[] video = new byte[30000];
		// A fixed seed gives 30000 reproducible, varied bytes, so a chunk written at the wrong
		// place would change the final file.
		new Random(5).nextBytes(video);
		String page = "tg-" + UUID.randomUUID();

		// The first of three 10000-byte chunks: offset 0, declared total 30000, not last. It
		// returns 10000, the bytes held so far.
		assertEquals(10000, PageUpload.appendChunk(page, "My clip.mp4", 0, video.length, Arrays.copyOfRange(video, 0, 10000), false));
		// The item is keyed by pageKey(page), not by the raw page id.
		DownloadItem item = DownloadManager.getInstance().getItem(PageUpload.pageKey(page));
		File target = new File(DownloadManager.getInstance().getFolder(item), item.getFileName());
		// Until the upload is complete, the data sits in the target path plus .wdmpart, and the
		// target itself doesn't exist.
		File part = new File(target.getPath() + ".wdmpart");
		assertTrue(part.isFile());
		assertFalse(target.exists());

		assertEquals(20000, PageUpload.appendChunk(page, "My clip.mp4", 10000, video.length, Arrays.copyOfRange(video, 10000, 20000), false));
		// After the chunk flagged last, the test expects the item done, the target holding all
		// 30000 bytes and the part file gone.
		assertEquals(30000, PageUpload.appendChunk(page, "My clip.mp4", 20000, video.length, Arrays.copyOfRange(video, 20000, 30000), true));

		assertEquals("My clip.mp4", item.getFileName());
		assertEquals(DownloadItem.STATE_DONE, item.getState());
		assertArrayEquals(video, Files.readAllBytes(target.toPath()));
		assertFalse(part.exists());
		assertTrue(PageUpload.getState(page, "My clip.mp4", video.length, false).contains("\"finished\":true"));
		// A chunk after the end is refused.
		assertEquals(-410, PageUpload.appendChunk(page, "My clip.mp4", 30000, video.length, new byte[1], true));
	}

	@Test
	void aChunkAtTheWrongOffsetGets409() {
		String page = "tg-" + UUID.randomUUID();
		// The first chunk must start at 0.
		assertEquals(-409, PageUpload.appendChunk(page, "a.mp4", 100, 3000, new byte[100], false));
		// A refused first chunk leaves no item behind.
		assertNull(DownloadManager.getInstance().getItem(PageUpload.pageKey(page)));

		assertEquals(1000, PageUpload.appendChunk(page, "a.mp4", 0, 3000, new byte[1000], false));
		// Offset 1500 after 1000 bytes received leaves a gap, so -409. The count stays at 1000, as
		// the next chunk at offset 1000 shows by returning 2000.
		assertEquals(-409, PageUpload.appendChunk(page, "a.mp4", 1500, 3000, new byte[1000], false));
		assertEquals(2000, PageUpload.appendChunk(page, "a.mp4", 1000, 3000, new byte[1000], false));
		// The upload is left incomplete, so the session is closed here rather than kept past the
		// test.
		PageUpload.closeSession(PageUpload.pageKey(page), true);
	}

	@Test
	void over20MiBWhileUnlicensedGets402() {
		String page = "tg-" + UUID.randomUUID();
		// 20 MiB is 20971520 bytes. A declared total of 20971521 is one byte over the free-mode
		// cap, so it gets -402 and no item is created.
		assertEquals(-402, PageUpload.appendChunk(page, "big.mp4", 0, 20L * 1024 * 1024 + 1, new byte[1000], false));
		assertNull(DownloadManager.getInstance().getItem(PageUpload.pageKey(page)));
		// Exactly 20 MiB is still allowed.
		String small = "tg-" + UUID.randomUUID();
		assertEquals(1000, PageUpload.appendChunk(small, "ok.mp4", 0, 20L * 1024 * 1024, new byte[1000], false));
		PageUpload.closeSession(PageUpload.pageKey(small), true);
	}

}
