/*
 * Shows a Toast and a typed message dialog, answers them by clicking, and checks what the user
 * sees and what the caller gets back. The headless check in BeforeEach skips every test when there
 * is no display.
 */
package app.ui.files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import app.TestHome;
import app.TestUi;

/** The notices (Toast) and the message dialogs, as the user sees and answers them. */
class NoticesTest {

	@BeforeAll
	static void home() throws Exception {
		TestHome.enter("wdm-notices");
	}

	@AfterAll
	static void back() throws Exception {
		TestHome.leave();
	}

	@BeforeEach
	void display() {
		// Both are windows: they need a display (xvfb-run is enough).
		assumeFalse(GraphicsEnvironment.isHeadless());
	}

	@Test
	void toastShowsItsTitleAndMessageUntilClicked() throws Exception {
		Toast.show("Téléchargement terminé", "rapport.pdf est arrivé.");
		// The toast is told apart from other windows by the text area holding its message.
		JWindow toast = TestUi.waitForWindow(JWindow.class,
				w -> TestUi.find(w, JTextArea.class, a -> a.getText().equals("rapport.pdf est arrivé.")) != null);
		JLabel title = TestUi.find(toast, JLabel.class, l -> "Téléchargement terminé".equals(l.getText()));
		// Clicking the title label dismisses it. The check comes after invokeAndWait, so the click
		// has been handled by then.
		SwingUtilities.invokeAndWait(() -> TestUi.click(title));
		assertFalse(toast.isShowing());
	}

	@Test
	void dialogGivesTheButtonClicked() throws Exception {
		String question = "Supprimer aussi le fichier du disque ?";
		// The answering thread is started before the dialog opens, because showTypedDialog blocks
		// until a button is pressed. It matches the dialog by its question text.
		Thread user = TestUi.whenShown(JDialog.class,
				d -> TestUi.find(d, JTextArea.class, a -> question.equals(a.getText())) != null,
				d -> TestUi.find(d, "Non").doClick());
		int answer = MessageDialogs.showTypedDialog(null, question, "WDM", JOptionPane.YES_NO_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE);
		user.join();
		// Non gives NO_OPTION.
		assertEquals(JOptionPane.NO_OPTION, answer);
	}
}
