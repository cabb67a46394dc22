package app.ui.files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class PopupAdapterTest {

	@Test
	void pastePutsTheClipboardTextInTheField() throws Exception {
		// The system clipboard needs a display (xvfb-run is enough).
		assumeFalse(GraphicsEnvironment.isHeadless());
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("https://example.org/a.zip"), null);
		final String[] text = new String[1];
		SwingUtilities.invokeAndWait(() -> {
			JTextField field = new JTextField();
			PopupAdapter adapter = new PopupAdapter(field);
			JPopupMenu menu = adapter.createMenu();
			for (Component c : menu.getComponents()) {
				if (c instanceof JMenuItem && "Coller".equals(((JMenuItem) c).getText())) {
					((JMenuItem) c).doClick();
				}
			}
			text[0] = field.getText();
			adapter.dispose();
		});
		assertEquals("https://example.org/a.zip", text[0]);
	}
}
