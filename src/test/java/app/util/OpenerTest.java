/*
 * Runs the opening code in a child JVM whose PATH starts with a temporary directory holding a
 * shell-script xdg-open, then compares the arguments that script recorded. The script appends its
 * first argument to record.txt. OpenerTest.main opens a URL and a folder taken from its arguments.
 * RowMenu builds the main window, right-clicks rows and clicks the finished one's Ouvrir entry.
 * The child's exit code is checked first, and tests are skipped unless the OS type check passes;
 * the row test is also skipped when headless.
 */
package app.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import app.DownloadItem;
import app.DownloadManager;
import app.TestHome;
import app.TestUi;
import app.ui.files.AppFrame;
import app.ui.files.SpeedTracker;

/** Opening a URL, a folder or a finished download's file goes through the desktop's opener (xdg-open on Linux). */
class OpenerTest {

	/** Run in a child JVM whose PATH holds a recording xdg-open. */
	public static void main(String[] args) throws Exception {
		MediaUtils.openUrl(args[0]);
		MediaUtils.openFolder(null, args[1]);
	}

	/**
	 * Run in a child JVM: the main window lists a finished and a running download; the running row's
	 * menu must offer no "Ouvrir", the finished row's "Ouvrir" is clicked.
	 */
	public static class RowMenu {
		public static void main(String[] args) throws Exception {
			// Loaded before any window shows: the toolkit's thread, handling a pointer event, would wait on
			// this class while the event thread, loading it for the right click, waits on the toolkit.
			Class.forName(MouseEvent.class.getName());
			DownloadManager manager = DownloadManager.getInstance();
			// One item is left running and one is set done, so the table holds a row of each
			// state.
			manager.addItem("running", "big.zip", 10, DownloadItem.CATEGORY_ARCHIVE);
			manager.addItem("done", "clip.mp4", 10, DownloadItem.CATEGORY_VIDEO);
			manager.setStatus("done", DownloadItem.STATE_DONE);
			SwingUtilities.invokeAndWait(() -> {
				AppFrame frame = new AppFrame();
				frame.setVisible(true);
				JTable table = TestUi.find(frame, JTable.class);
				// Exit code 3 reports that the running row offered Ouvrir; the parent accepts only
				// 0.
				if (openItem(table, "running").isVisible()) {
					System.exit(3);
				}
				// The parent expects home/Downloads/clip.mp4, a file it created in the child's
				// home beforehand.
				openItem(table, "done").doClick();
			});
			// The exit is explicit, since the visible frame would otherwise keep the JVM running.
			System.exit(0);
		}

		/** Right-clicks the row of this id and gives the menu's "Ouvrir" entry. */
		private static JMenuItem openItem(JTable table, String id) {
			// Clears the menu selection, so a popup from the previous call is closed before this
			// right click.
			MenuSelectionManager.defaultManager().clearSelectedPath();
			SpeedTracker model = (SpeedTracker) table.getModel();
			int row = 0;
			// The row is looked up by id in the model, because the sort decides which row each
			// item lands on.
			while (!id.equals(model.getLink(row))) {
				row++;
			}
			java.awt.Rectangle r = table.getCellRect(row, 0, true);
			// A synthetic right-button press 20 pixels inside the row's first cell, with
			// popupTrigger true, so the table opens its menu without a real mouse.
			table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
					InputEvent.BUTTON3_DOWN_MASK, r.x + 20, r.y + 20, 1, true, MouseEvent.BUTTON3));
			// The popup may sit in a window of its own, so every window is searched for the entry.
			for (Window w : Window.getWindows()) {
				JMenuItem item = TestUi.find(w, JMenuItem.class, i -> "Ouvrir".equals(i.getText()));
				if (item != null) {
					return item;
				}
			}
			throw new AssertionError("pas de menu");
		}
	}

	@BeforeAll
	static void home() throws Exception {
		TestHome.enter("wdm-opener");
	}

	@AfterAll
	static void back() throws Exception {
		TestHome.leave();
	}

	@Test
	void urlAndFolderGoThroughXdgOpen() throws Exception {
		Path bin = Files.createTempDirectory("wdm-opener");
		// Compared as sets, since the two opens may reach the script in either order.
		assertEquals(java.util.Set.of("https://example.org/contact", bin.toString()),
				new java.util.HashSet<>(opened(bin, 2, OpenerTest.class, "https://example.org/contact", bin.toString())));
	}

	@Test
	void finishedRowOpensItsFile() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		Path bin = Files.createTempDirectory("wdm-opener");
		Path file = bin.resolve("Downloads/clip.mp4");
		Files.createDirectories(file.getParent());
		Files.createFile(file);
		assertEquals(List.of(file.toString()), opened(bin, 1, RowMenu.class));
	}

	/**
	 * Runs main in a child JVM whose home is bin and whose PATH holds a recording xdg-open (the
	 * licence server is this JVM's), and gives the arguments xdg-open got once count of them are in.
	 */
	private static List<String> opened(Path bin, int count, Class<?> main, String... args) throws Exception {
		assumeTrue(MediaUtils.getOsType() == 30);
		Path record = bin.resolve("record.txt");
		Path opener = bin.resolve("xdg-open");
		// The record path is single-quoted in the script, so a home path with spaces still works.
		Files.writeString(opener, "#!/bin/sh\necho \"$1\" >> '" + record + "'\n");
		opener.toFile().setExecutable(true);

		// The child gets this JVM's classpath and licence server URL, but user.home points at bin,
		// so its settings and Downloads folder live there.
		ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Duser.home=" + bin, "-Dwdm.license.url=" + System.getProperty("wdm.license.url"), "-cp",
				System.getProperty("java.class.path"), main.getName());
		pb.command().addAll(List.of(args));
		pb.environment().put("PATH", bin + File.pathSeparator + System.getenv("PATH"));
		// inheritIO puts the child's output in this test's log; a non-zero exit fails here, before
		// the record is read.
		assertEquals(0, pb.inheritIO().start().waitFor());
		// Polls at most 50 times 100 ms, about 5 seconds, since the opener may still be writing
		// after the child exits; after that the file is read as it stands, and a missing file
		// throws.
		for (int i = 0; i < 50 && (!Files.exists(record) || Files.readAllLines(record).size() < count); i++)
			Thread.sleep(100);
		return Files.readAllLines(record);
	}
}
