/*
 * Drives the desktop flow for streaming pages end to end. DownloadManager.addLink opens the
 * add-link dialog, and addLink confirms it with the chosen folder. The videoQualityMode setting
 * then decides the path: with 0 the item is added at once, and with 1 a VideoListDialog lets the
 * user pick a format. Pages come from videoPage on the TestServer, built from a key, a title and
 * format files, and are read by the yt-dlp script the server installs. The window tests are
 * skipped when headless; the thumbnail test opens no window and runs either way.
 */
package app.ui.files;

import static app.TestHome.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import app.DownloadItem;
import app.DownloadManager;
import app.TestHome;
import app.TestServer;
import app.TestUi;
import app.util.MemoryCleaner;
import wdm.ui.style.Messages;

/**
 * Streaming pages on the desktop: the add-link dialog, yt-dlp (the stand-in, reading the pages from
 * a TestServer), the video list and its thumbnails.
 */
class StreamingPagesTest {

	private static TestServer server;
	private static File folder;

	@BeforeAll
	static void setUp() throws Exception {
		File home = TestHome.enter("wdm-streaming");
		folder = new File(home, "chosen");
		server = new TestServer(new File(home, "srv"));
		// Must be in place before any test adds a page, since every extraction reads the pages
		// through it.
		server.installYtDlp();
		// A blank 40x30 PNG in the server root, served as thumbnail.png for the ImageLoader test.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", new File(server.root, "thumbnail.png"));
	}

	@AfterAll
	static void tearDown() throws Exception {
		server.stop();
		TestHome.leave();
	}

	@Test
	void inExpressModeTheAddLinkDialogAddsThePagesVideoToTheFolderChosen() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		TestHome.settings("videoQualityMode=0");
		addLink(server.videoPage("desk-express", "Clip", "av-720.mp4", "av-360.mp4"));
		// Extraction runs in the background, so the item is polled for, up to 20 seconds.
		waitFor(() -> DownloadManager.getInstance().findItem("Clip.mp4") != null, 20000);
		DownloadItem item = DownloadManager.getInstance().findItem("Clip.mp4");
		assertEquals(folder.getPath(), item.getFolder());
		// The page offers the 720 file first, and express mode is expected to take that one
		// without asking.
		assertEquals("720p MP4", item.getInfo());
	}

	@Test
	void theVideoListAddsTheFormatPicked() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		TestHome.settings("videoQualityMode=1");
		addLink(server.videoPage("desk-list", "Liste", "av-720.mp4", "av-360.mp4"));
		VideoListDialog list = TestUi.waitForWindow(VideoListDialog.class);
		SwingUtilities.invokeAndWait(() -> {
			// Index 1 picks the second entry, which the assertion below expects to be 360p MP4;
			// the default button then confirms the pick.
			list.formatBox.setSelectedIndex(1);
			list.getRootPane().getDefaultButton().doClick();
		});
		waitFor(() -> DownloadManager.getInstance().findItem("Liste.mp4") != null, 10000);
		assertEquals("360p MP4", DownloadManager.getInstance().findItem("Liste.mp4").getInfo());
	}

	@Test
	void aPageWithoutVideoIsToldInBothModes() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		// The exact text of the no-video message, matched against a JTextArea of any open dialog.
		String none = "Aucune vidéo n'a été trouvée à cette adresse.";
		for (String mode : new String[] { "0", "1" }) {
			TestHome.settings("videoQualityMode=" + mode);
			// No videoPage was built for this key, so extraction finds nothing in either mode.
			addLink("https://www.youtube.com/watch?v=nosuchclip");
			JDialog message = TestUi.waitForWindow(JDialog.class,
					d -> TestUi.find(d, JTextArea.class, a -> none.equals(a.getText())) != null);
			// Each message is dismissed with OK before the next mode runs, so the next wait finds
			// the new dialog and not this one.
			SwingUtilities.invokeAndWait(TestUi.find(message, Messages.get("MB_OK"))::doClick);
		}
	}

	@Test
	void aThumbnailLoadsAgainAfterTheMemoryTrim() throws Exception {
		// Only getImage is used: it gives null until the image has been fetched, then the cached
		// image.
		ImageLoader loader = new ImageLoader(null);
		String url = server.base + "thumbnail.png";
		waitFor(() -> loader.getImage(url) != null, 10000);
		// The trim empties the loader's caches: the image is asked for again, and arrives again.
		MemoryCleaner.cleanMemory();
		// Right after the trim, the first call comes back empty and starts a fresh fetch, which
		// the next wait sees arrive.
		assertNull(loader.getImage(url));
		waitFor(() -> loader.getImage(url) != null, 10000);
	}

	/** The page typed in the add-link dialog as the sidebar opens it, the folder chosen, then OK. */
	private static void addLink(String page) throws Exception {
		// A null second argument, then the dialog is awaited as its own window.
		DownloadManager.getInstance().addLink(page, null);
		AppFrame.NewDownloadDialog dialog = TestUi.waitForWindow(AppFrame.NewDownloadDialog.class);
		SwingUtilities.invokeAndWait(() -> {
			// Checks the page was put in the dialog's text field before anything is changed.
			assertEquals(page, TestUi.find(dialog, JTextField.class).getText());
			// The folder field is set directly, so the download lands in home/chosen, which the
			// express test checks.
			TestUi.find(dialog, FolderField.class).setFolder(folder.getPath());
			TestUi.find(dialog, Messages.get("MB_OK")).doClick();
		});
	}
}
