/*
 * Starts the whole program through Main.main and opens the new download dialog from the sidebar.
 * It then checks that a right-click on the dialog's text field opens a menu whose Coller entry
 * pastes the system clipboard. All clicks run on the event thread, and the windows are disposed
 * there before the assertion.
 */
package app.ui.files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.JTextField;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import app.Main;
import app.TestHome;
import app.TestUi;
import wdm.ui.widgets.NavItem;

class PopupAdapterTest {

	@BeforeAll
	static void home() throws Exception {
		TestHome.enter("wdm-popup");
	}

	@AfterAll
	static void back() throws Exception {
		TestHome.leave();
	}

	@Test
	void rightClickThenPastePutsTheClipboardTextInTheField() throws Exception {
		// The system clipboard and the menu need a display (xvfb-run is enough).
		assumeFalse(GraphicsEnvironment.isHeadless());
		// The clipboard is filled before the program starts, with no owner to notify.
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("https://example.org/a.zip"), null);
		// The program as it starts: its look and feel gives every text field its menu.
		Main.main(new String[0]);
		AppFrame frame = TestUi.waitForWindow(AppFrame.class);
		// The sidebar entry is found by its component name, new.
		SwingUtilities.invokeAndWait(() -> TestUi.click(TestUi.find(frame, NavItem.class, n -> "new".equals(n.getName()))));
		AppFrame.NewDownloadDialog dialog = TestUi.waitForWindow(AppFrame.NewDownloadDialog.class);
		final String[] text = new String[1];
		SwingUtilities.invokeAndWait(() -> {
			JTextField field = TestUi.find(dialog, JTextField.class);
			// A button-3 press with popupTrigger true, dispatched on the event thread, opens the
			// field's menu.
			field.dispatchEvent(new MouseEvent(field, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
					InputEvent.BUTTON3_DOWN_MASK, 5, 5, 1, true, MouseEvent.BUTTON3));
			// The open popup is the first element of the menu selection path; its Coller item is
			// clicked there.
			TestUi.find(MenuSelectionManager.defaultManager().getSelectedPath()[0].getComponent(), "Coller").doClick();
			text[0] = field.getText();
			// Clearing the selection path closes the menu before the windows are disposed, so no
			// popup is left open.
			MenuSelectionManager.defaultManager().clearSelectedPath();
			dialog.dispose();
			frame.dispose();
		});
		assertEquals("https://example.org/a.zip", text[0]);
	}
}
