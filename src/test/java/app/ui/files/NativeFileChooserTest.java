package app.ui.files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.function.Consumer;

import javax.swing.JFileChooser;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import app.TestHome;
import app.TestUi;

class NativeFileChooserTest {

	private static File start;

	@BeforeAll
	static void folder() throws Exception {
		// Approving remembers the folder in the settings, so the test has a home of its own.
		start = new File(TestHome.enter("wdm-chooser"), "start");
		start.mkdir();
		new File(start, "a.txt").createNewFile();
	}

	@AfterAll
	static void back() throws Exception {
		TestHome.leave();
	}

	@Test
	void cancelReturnsNothing() throws Exception {
		NativeFileChooser chooser = new NativeFileChooser(JFileChooser.FILES_ONLY, start);
		assertEquals(JFileChooser.CANCEL_OPTION, choose(chooser, w -> TestUi.find(w, "Annuler").doClick()));
		assertNull(chooser.getSelectedFile());
	}

	@Test
	void openGivesTheFileClicked() throws Exception {
		NativeFileChooser chooser = new NativeFileChooser(JFileChooser.FILES_ONLY, start);
		assertEquals(JFileChooser.APPROVE_OPTION, choose(chooser, w -> {
			TestUi.find(w, JTable.class, t -> true).setRowSelectionInterval(0, 0);
			TestUi.find(w, "Ouvrir").doClick();
		}));
		assertEquals(new File(start, "a.txt").getPath(), chooser.getSelectedFile().getPath());
	}

	/** Opens the chooser as the program does and gives its answer once the user acted on the dialog. */
	private static int choose(NativeFileChooser chooser, Consumer<FileChooserDialog> user) throws Exception {
		// FileChooserDialog is a window: it needs a display (xvfb-run is enough).
		assumeFalse(GraphicsEnvironment.isHeadless());
		Thread answer = TestUi.whenShown(FileChooserDialog.class, w -> true, user);
		int[] result = new int[1];
		SwingUtilities.invokeAndWait(() -> result[0] = chooser.showOpenDialog(null));
		answer.join();
		return result[0];
	}
}
