/*
 * Drives NativeFileChooser.showOpenDialog through the FileChooserDialog it opens: cancel, pick a
 * file, filter and sort rows, enter a folder. The choose helper starts a watcher thread before the
 * blocking call on the event thread, so the user's actions run while invokeAndWait waits. It then
 * joins that thread and returns the chooser's answer. Two folders are prepared: start holds only
 * a.txt, and media holds files of 300, 100 and 200 bytes plus sub/x.txt.
 */
package app.ui.files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JFileChooser;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import app.TestHome;
import app.TestUi;

class NativeFileChooserTest {

	/**
	 * Holds only a.txt, so row 0 there is always that file.
	 */
	private static File start;
	/**
	 * Its sizes differ so a size sort can be seen: clip.mp4 has 300 bytes, film.mp4 100.
	 */
	private static File media;

	@BeforeAll
	static void folder() throws Exception {
		// Approving remembers the folder in the settings, so the test has a home of its own.
		start = new File(TestHome.enter("wdm-chooser"), "start");
		start.mkdir();
		new File(start, "a.txt").createNewFile();
		media = new File(start.getParentFile(), "media");
		new File(media, "sub").mkdirs();
		Files.write(new File(media, "clip.mp4").toPath(), new byte[300]);
		Files.write(new File(media, "film.mp4").toPath(), new byte[100]);
		Files.write(new File(media, "notes.txt").toPath(), new byte[200]);
		Files.write(new File(media, "sub/x.txt").toPath(), new byte[1]);
	}

	@AfterAll
	static void back() throws Exception {
		TestHome.leave();
	}

	@Test
	void cancelReturnsNothing() throws Exception {
		NativeFileChooser chooser = new NativeFileChooser(JFileChooser.FILES_ONLY, start);
		assertEquals(JFileChooser.CANCEL_OPTION, choose(chooser, w -> TestUi.find(w, "Annuler").doClick()));
		// Cancel leaves no selected file.
		assertNull(chooser.getSelectedFile());
	}

	@Test
	void openGivesTheFileClicked() throws Exception {
		NativeFileChooser chooser = new NativeFileChooser(JFileChooser.FILES_ONLY, start);
		assertEquals(JFileChooser.APPROVE_OPTION, choose(chooser, w -> {
			// Row 0 is a.txt, the only entry in start.
			TestUi.find(w, JTable.class, t -> true).setRowSelectionInterval(0, 0);
			TestUi.find(w, "Ouvrir").doClick();
		}));
		assertEquals(new File(start, "a.txt").getPath(), chooser.getSelectedFile().getPath());
	}

	@Test
	void aHeaderClickSortsTheFilteredRows() throws Exception {
		List<String> rows = new ArrayList<>();
		choose(new NativeFileChooser(JFileChooser.FILES_ONLY, media), w -> {
			// The filter field is found by its placeholder client property. Typing mp4 leaves
			// clip.mp4 and film.mp4.
			TestUi.find(w, JTextField.class, f -> "Filtrer...".equals(f.getClientProperty("wdm.placeholder"))).setText("mp4");
			JTable table = TestUi.find(w, JTable.class, t -> true);
			// Column 3 is the size column, headed Taille. One click sorts it ascending and adds
			// the ▲ mark.
			Rectangle size = table.getTableHeader().getHeaderRect(3);
			TestUi.click(table.getTableHeader(), size.x + 5, size.y + 5, 1);
			rows.add(table.getColumnModel().getColumn(0).getHeaderValue() + "|" + table.getColumnModel().getColumn(3).getHeaderValue());
			for (int i = 0; i < table.getRowCount(); i++) {
				rows.add(((File) table.getValueAt(i, 0)).getName());
			}
			TestUi.find(w, "Annuler").doClick();
		});
		// Expected: film.mp4 (100 bytes) before clip.mp4 (300), notes.txt filtered out, and the
		// sort mark on Taille.
		assertEquals("[Nom|Taille ▲, film.mp4, clip.mp4]", rows.toString());
	}

	@Test
	void openWithAFolderEnteredAndNoFilePickedStaysOpen() throws Exception {
		NativeFileChooser chooser = new NativeFileChooser(JFileChooser.FILES_ONLY, media);
		boolean[] open = new boolean[1];
		assertEquals(JFileChooser.APPROVE_OPTION, choose(chooser, w -> {
			// The folder row is highlighted by the first click, entered by the second.
			JTable table = TestUi.find(w, JTable.class, t -> true);
			table.setRowSelectionInterval(0, 0);
			// A double click at 5,5 lands on row 0, the sub folder, and enters it.
			TestUi.click(table, 5, 5, 2);
			// Ouvrir is pressed with no file picked inside sub; the dialog must stay open, and
			// open[0] records that it did.
			TestUi.find(w, "Ouvrir").doClick();
			open[0] = w.isShowing();
			// Inside sub, row 0 is x.txt, its only entry, so this Ouvrir closes the dialog with
			// that file.
			table.setRowSelectionInterval(0, 0);
			TestUi.find(w, "Ouvrir").doClick();
		}));
		assertTrue(open[0]);
		assertEquals(new File(media, "sub/x.txt").getPath(), chooser.getSelectedFile().getPath());
	}

	/** Opens the chooser as the program does and gives its answer once the user acted on the dialog. */
	private static int choose(NativeFileChooser chooser, Consumer<FileChooserDialog> user) throws Exception {
		// FileChooserDialog is a window: it needs a display (xvfb-run is enough).
		assumeFalse(GraphicsEnvironment.isHeadless());
		Thread answer = TestUi.whenShown(FileChooserDialog.class, w -> true, user);
		int[] result = new int[1];
		// showOpenDialog blocks on the event thread until the dialog closes. The one-element array
		// carries its result out of the lambda.
		SwingUtilities.invokeAndWait(() -> result[0] = chooser.showOpenDialog(null));
		answer.join();
		return result[0];
	}
}
