package app.ui.files;

import static app.TestHome.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JTable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import app.DownloadItem;
import app.DownloadManager;
import app.TestHome;
import app.TestServer;
import app.TestUi;
import app.thumbnail.QualitySelector;
import app.util.MemoryCleaner;

/**
 * Streaming pages on the desktop: the add-link dialog, the video list and its thumbnails. The videos
 * are handed over as the browser's prefetch does; a TestServer serves a small PNG as thumbnail.
 */
class StreamingPagesTest {

	private static final String PAGE = "https://www.youtube.com/watch?v=clip1";
	private static TestServer server;
	private static File folder;

	@BeforeAll
	static void setUp() throws Exception {
		File home = TestHome.enter("wdm-streaming");
		folder = new File(home, "chosen");
		server = new TestServer(new File(home, "srv"));
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", new File(server.root, "thumbnail.png"));
	}

	@Test
	void theAddLinkDialogAddsTheVideoOfAPageToTheFolderChosen() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		DownloadManager.getInstance().addPrefetchedVideo(PAGE, video("Clip", 720), 0, 0, 0);
		AppFrame.NewDownloadDialog dialog = new AppFrame.NewDownloadDialog(null);
		dialog.fill(PAGE, null);
		TestUi.find(dialog, FolderField.class).setFolder(folder.getPath());
		dialog.submit();
		waitFor(() -> DownloadManager.getInstance().findItem("Clip.mp4") != null, 10000);
		DownloadItem item = DownloadManager.getInstance().findItem("Clip.mp4");
		assertEquals(folder.getPath(), item.getFolder());
		assertEquals("720p MP4", item.getInfo());
	}

	@Test
	void okInTheVideoListAddsTheCheckedVideosInTheFormatsPicked() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		VideoListDialog dialog = new VideoListDialog(null, List.of(video("One", 720, 360), video("Two", 480)), PAGE,
				null, folder.getPath());
		dialog.formatBox.setSelectedIndex(1);
		JTable table = TestUi.find(dialog, JTable.class);
		table.setSize(600, 300);
		table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, 0, 0, 10, table.getRowHeight() + 20, 1, false));
		dialog.getRootPane().getDefaultButton().doClick();
		assertEquals("360p MP4", DownloadManager.getInstance().findItem("One.mp4").getInfo());
		assertNull(DownloadManager.getInstance().findItem("Two.mp4"));
	}

	@Test
	void aThumbnailLoadsAgainAfterTheMemoryTrim() throws Exception {
		ImageLoader loader = new ImageLoader(null);
		String url = server.base + "thumbnail.png";
		waitFor(() -> loader.getImage(url) != null, 10000);
		// The trim empties the loader's caches: the image is asked for again, and arrives again.
		MemoryCleaner.cleanMemory();
		assertNull(loader.getImage(url));
		waitFor(() -> loader.getImage(url) != null, 10000);
	}

	private static QualitySelector.Candidate video(String title, int... heights) {
		QualitySelector.Candidate c = new QualitySelector.Candidate();
		c.title = title;
		c.thumbnail = server.base + "thumbnail.png";
		for (int h : heights) {
			QualitySelector.ParsedFormat f = new QualitySelector.ParsedFormat();
			f.url = server.base + title + "-" + h + ".mp4";
			f.extension = "mp4";
			f.height = h;
			f.label = h + "p MP4";
			c.formats.add(f);
		}
		return c;
	}

	@AfterAll
	static void tearDown() throws Exception {
		server.stop();
		TestHome.leave();
	}
}
