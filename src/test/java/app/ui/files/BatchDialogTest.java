/*
 * Exercises BatchDialog end to end. Pasted links are analysed, may be narrowed to one checked row,
 * and are handed to a button that downloads them here or sends them to the server. Setup writes
 * four random 50000-byte files served by a TestServer and installs the test's yt-dlp. It also
 * points the VPS settings at a WebServer on a free local port and sets the video list mode with
 * 480 preferred. Since the web edition runs in this process, local and sent downloads both land in
 * the one DownloadManager. Every test is skipped when headless.
 */
package app.ui.files;

import static app.TestHome.waitForEnd;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import app.DownloadItem;
import app.DownloadManager;
import app.TestHome;
import app.TestServer;
import app.TestUi;
import wdm.ui.style.Messages;
import wdm.web.WebServer;

/**
 * The batch window: links pasted in it, downloaded here or sent to the server (a web edition started
 * in the test, which the settings name as the user's VPS). A TestServer serves the files.
 */
class BatchDialogTest {

	/**
	 * Serves the files from home/srv: root is that folder and base is the URL prefix of its files.
	 */
	private static TestServer files;

	@BeforeAll
	static void setUp() throws Exception {
		File home = TestHome.enter("wdm-batch");
		files = new TestServer(new File(home, "srv"));
		for (String name : new String[] { "a.bin", "b.bin", "c.bin", "d.bin" }) {
			byte[] data = new byte[50_000];
			// Seeding with the name's hash gives each file different but reproducible content.
			new Random(name.hashCode()).nextBytes(data);
			Files.write(new File(files.root, name).toPath(), data);
		}
		int port = TestHome.freePort();
		// The VPS settings, as the user wrote them; the video list mode, at 480p.
		TestHome.settings("vpsUrl=http://127.0.0.1:" + port, "vpsUser=admin", "vpsPassword=batch-pass",
				"videoQualityMode=1", "formatPreference=480");
		files.installYtDlp();
		// The same user and password as the settings above, so requests made with them are
		// accepted.
		WebServer.getInstance().start("127.0.0.1", port, "admin", "batch-pass");
	}

	@AfterAll
	static void tearDown() throws Exception {
		// The web edition stops first, then the file server, then the home is dropped.
		WebServer.getInstance().stop();
		files.stop();
		TestHome.leave();
	}

	@Test
	void pastedLinksAreDownloadedHere() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		run(Messages.get("BATCH_DL_LOCAL"), files.base + "a.bin", files.base + "b.bin");
		for (String name : new String[] { "a.bin", "b.bin" }) {
			DownloadItem item = DownloadManager.getInstance().findItem(name);
			// waitForEnd blocks until the item ends and returns its final state, expected to be
			// done.
			assertEquals(DownloadItem.STATE_DONE, waitForEnd(item));
			// Compares the served file byte for byte with the downloaded one in the item's folder.
			assertArrayEquals(Files.readAllBytes(new File(files.root, name).toPath()),
					Files.readAllBytes(new File(DownloadManager.getInstance().getFolder(item), name).toPath()));
		}
	}

	@Test
	void pastedPagesGiveTheirVideosInThePreferredFormatWithoutTheVideoList() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		// Two pages: the first offers 720, 480 and 360, the second 720 and 480. With
		// formatPreference=480, both should get 480p MP4.
		String[] pages = { files.videoPage("batch-1", "Un", "av-720.mp4", "av-480.mp4", "av-360.mp4"),
				files.videoPage("batch-2", "Deux", "av-720.mp4", "av-480.mp4") };
		run(Messages.get("BATCH_DL_LOCAL"), pages);
		for (String name : new String[] { "Un.mp4", "Deux.mp4" }) {
			// Items appear only after the pages are analysed, so each name is polled for up to 20
			// seconds. The page titles Un and Deux give the file names.
			TestHome.waitFor(() -> DownloadManager.getInstance().findItem(name) != null, 20000);
			assertEquals("480p MP4", DownloadManager.getInstance().findItem(name).getInfo());
		}
		// The video list mode is set, yet no VideoListDialog may be showing after the batch.
		assertFalse(Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof VideoListDialog && w.isShowing()));
	}

	@Test
	void theOneLinkCheckedByAClickIsSentToTheServer() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		// Row 1 of the three links is d.bin, the only row left checked. e.bin is not among the
		// served files.
		run(Messages.get("BATCH_SEND_ALL"), 1, files.base + "c.bin", files.base + "d.bin", files.base + "e.bin");
		// The web edition added it to its list (the one DownloadManager of this process), and it alone.
		assertEquals(files.base + "d.bin", DownloadManager.getInstance().findItem("d.bin").getUrl());
		assertNull(DownloadManager.getInstance().findItem("c.bin"));
		assertNull(DownloadManager.getInstance().findItem("e.bin"));
	}

	/** Pastes the links in a new batch window, adds them, presses the button and closes its message. */
	private static void run(String button, String... links) throws Exception {
		run(button, -1, links);
	}

	/** The same, with only the row clicked checked after Select none (every row when row is -1). */
	private static void run(String button, int row, String... links) throws Exception {
		BatchDialog dialog = new BatchDialog(null);
		dialog.setVisible(true);
		// One link per line, with a trailing newline.
		TestUi.find(dialog, JTextArea.class).setText(String.join("\n", links) + "\n");
		TestUi.find(dialog, Messages.get("BATCH_ANALYSE")).doClick();
		// A row of -1 keeps the rows as analysed. Any other value unchecks all of them and clicks
		// that row's cell.
		if (row >= 0) {
			TestUi.find(dialog, Messages.get("BATCH_SELECT_NONE")).doClick();
			JList<?> list = TestUi.find(dialog, JList.class);
			Rectangle cell = list.getCellBounds(row, row);
			// A click 5 pixels inside the cell's top-left corner checks that row.
			TestUi.click(list, cell.x + 5, cell.y + 5, 1);
		}
		// No conversion on the server after the download: the files are not videos.
		TestUi.find(dialog, Messages.get("BATCH_AUTOCONVERT")).doClick();
		// invokeLater keeps the test thread free while the button's action ends in a message.
		// waitForButton then finds that message's OK, and clicking it closes it.
		SwingUtilities.invokeLater(TestUi.find(dialog, button)::doClick);
		TestUi.waitForButton(Messages.get("MB_OK")).doClick();
	}
}
