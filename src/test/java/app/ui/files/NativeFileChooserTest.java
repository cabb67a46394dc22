package app.ui.files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import app.TestUi;

class NativeFileChooserTest {

	@Test
	void cancelReturnsNothing() throws Exception {
		// FileChooserDialog is a window: it needs a display (xvfb-run is enough).
		assumeFalse(GraphicsEnvironment.isHeadless());
		File start = Files.createTempDirectory("wdm-chooser").toFile();
		new File(start, "a.txt").createNewFile();

		// Once the chooser shows, its "Annuler" button is clicked.
		Thread clicker = new Thread(() -> {
			try {
				Window w = TestUi.waitForWindow(FileChooserDialog.class);
				SwingUtilities.invokeLater(() -> TestUi.find(w, "Annuler").doClick());
			} catch (InterruptedException e) {
				// the test ends without a click
			}
		});
		clicker.start();

		final int[] result = new int[1];
		final File[] selected = new File[1];
		SwingUtilities.invokeAndWait(() -> {
			NativeFileChooser chooser = new NativeFileChooser(JFileChooser.FILES_ONLY, start);
			result[0] = chooser.showOpenDialog(null);
			selected[0] = chooser.getSelectedFile();
		});
		clicker.join();
		assertEquals(JFileChooser.CANCEL_OPTION, result[0]);
		assertNull(selected[0]);
	}
}
