package app.ui.files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.function.Supplier;

import javax.imageio.ImageIO;
import javax.swing.JTable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import app.DownloadItem;
import app.DownloadManager;
import app.TestHome;
import app.thumbnail.QualitySelector;
import app.util.MemoryCleaner;

/**
 * Streaming pages on the desktop: the add-link dialog, the video list and its thumbnails. The videos
 * are handed over as the browser's prefetch does, and a loopback server answers every URL with a
 * small PNG (the thumbnail, and the bytes of every video).
 */
class StreamingPagesTest {

	private static final String PAGE = "https://www.youtube.com/watch?v=clip1";
	private static HttpServer server;
	private static String base;
	private static File folder;

	@BeforeAll
	static void setUp() throws Exception {
		folder = new File(TestHome.enter("wdm-streaming"), "chosen");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			ex.sendResponseHeaders(200, png.size());
			ex.getResponseBody().write(png.toByteArray());
			ex.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@Test
	void theAddLinkDialogAddsTheVideoOfAPageToTheFolderChosen() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		DownloadManager.getInstance().addPrefetchedVideo(PAGE, video("Clip", 720), 0, 0, 0);
		AppFrame.NewDownloadDialog dialog = new AppFrame.NewDownloadDialog(null);
		dialog.fill(PAGE, null);
		find(dialog, FolderField.class).setFolder(folder.getPath());
		dialog.submit();
		DownloadItem item = waitFor(() -> item("Clip.mp4"));
		assertEquals(folder.getPath(), item.getFolder());
		assertEquals("720p MP4", item.getInfo());
	}

	@Test
	void okInTheVideoListAddsTheCheckedVideosInTheFormatsPicked() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		VideoListDialog dialog = new VideoListDialog(null, List.of(video("One", 720, 360), video("Two", 480)), PAGE,
				null, folder.getPath());
		dialog.formatBox.setSelectedIndex(1);
		JTable table = find(dialog, JTable.class);
		table.setSize(600, 300);
		table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, 0, 0, 10, table.getRowHeight() + 20, 1, false));
		dialog.getRootPane().getDefaultButton().doClick();
		assertEquals("360p MP4", item("One.mp4").getInfo());
		assertNull(item("Two.mp4"));
	}

	@Test
	void aThumbnailLoadsAgainAfterTheMemoryTrim() throws Exception {
		ImageLoader loader = new ImageLoader(null);
		String url = base + "/thumbnail.png";
		waitFor(() -> loader.getImage(url));
		MemoryCleaner.cleanMemory();
		waitFor(() -> loader.getImage(url));
	}

	private static QualitySelector.Candidate video(String title, int... heights) {
		QualitySelector.Candidate c = new QualitySelector.Candidate();
		c.title = title;
		c.thumbnail = base + "/" + title + ".png";
		for (int h : heights) {
			QualitySelector.ParsedFormat f = new QualitySelector.ParsedFormat();
			f.url = base + "/" + title + "-" + h + ".mp4";
			f.extension = "mp4";
			f.height = h;
			f.label = h + "p MP4";
			c.formats.add(f);
		}
		return c;
	}

	private static DownloadItem item(String fileName) {
		for (String id : DownloadManager.getInstance().queryIds(0, 0, null, "ALL")) {
			DownloadItem item = DownloadManager.getInstance().getItem(id);
			if (item != null && fileName.equals(item.getFileName())) {
				return item;
			}
		}
		return null;
	}

	private static <T> T find(Container c, Class<T> type) {
		for (Component child : c.getComponents()) {
			T found = type.isInstance(child) ? type.cast(child) : child instanceof Container ? find((Container) child, type) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static <T> T waitFor(Supplier<T> value) throws InterruptedException {
		for (int i = 0; i < 100 && value.get() == null; i++) {
			Thread.sleep(100);
		}
		T v = value.get();
		assertNotNull(v, "timed out");
		return v;
	}

	@AfterAll
	static void tearDown() throws Exception {
		server.stop(0);
		TestHome.leave();
	}
}
