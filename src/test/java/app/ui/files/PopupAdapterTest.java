package app.ui.files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import app.TestHome;
import app.TestUi;
import wdm.ui.laf.WDMLookAndFeel;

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
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("https://example.org/a.zip"), null);
		final String[] text = new String[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				// The program's look and feel gives every text field its menu.
				UIManager.setLookAndFeel(new WDMLookAndFeel());
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			JFrame frame = new JFrame();
			JTextField field = new JTextField(20);
			frame.add(field);
			frame.pack();
			frame.setVisible(true);
			field.dispatchEvent(new MouseEvent(field, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
					InputEvent.BUTTON3_DOWN_MASK, 5, 5, 1, true, MouseEvent.BUTTON3));
			TestUi.find(MenuSelectionManager.defaultManager().getSelectedPath()[0].getComponent(), "Coller").doClick();
			text[0] = field.getText();
			MenuSelectionManager.defaultManager().clearSelectedPath();
			frame.dispose();
		});
		assertEquals("https://example.org/a.zip", text[0]);
	}
}
