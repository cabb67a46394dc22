/*
 * Starts a web edition on a free local port and fills the VPS fields of the settings panel. It
 * presses the test button with a wrong and then a right password, saves, and checks the stored
 * values after a settings reset. The home folder and the server are set up inside the test and
 * torn down in finally, so both go even when an assertion fails.
 */
package app.ui.files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import app.AppSettings;
import app.TestHome;
import app.TestUi;
import wdm.web.WebServer;

/** Paramètres > Serveur VPS: the test button asks a web edition, the saved values outlive a restart. */
class SettingsPanelTest {

	@Test
	void testThenSaveTheVpsServer() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		TestHome.enter("wdm-settings");
		int port = TestHome.freePort();
		WebServer.getInstance().start("127.0.0.1", port, "admin", "secret-14");
		try {
			// invokeLater, because the settings window runs its own loop until it closes and would
			// hold an invokeAndWait.
			SwingUtilities.invokeLater(() -> SettingsPanel.show(null));
			JDialog dialog = TestUi.waitForWindow(JDialog.class, d -> TestUi.find(d, SettingsPanel.class) != null);
			SettingsPanel panel = TestUi.find(dialog, SettingsPanel.class);
			// Only host and port are typed, with no scheme; the saved URL must equal exactly this
			// text.
			String url = "127.0.0.1:" + port;
			SwingUtilities.invokeAndWait(() -> {
				panel.urlField.setText(url);
				panel.userField.setText("admin");
				panel.passwordField.setText("nope");
			});
			// With the wrong password, the server's refusal appears as this message.
			assertEquals("Connexion refusée : nom d'utilisateur ou mot de passe incorrect.", pressTest(panel));
			SwingUtilities.invokeAndWait(() -> panel.passwordField.setText("secret-14"));
			assertTrue(pressTest(panel).startsWith("Connexion établie avec succès"));
			// Enregistrer is the window's default button.
			SwingUtilities.invokeAndWait(() -> dialog.getRootPane().getDefaultButton().doClick());

			// The values are stored once the window's loop has ended, before the next event.
			SwingUtilities.invokeAndWait(() -> { });
			// reset stands in for a restart. The values read after it must equal those typed.
			TestHome.reset();
			AppSettings settings = AppSettings.getInstance();
			assertEquals(url, settings.getVpsUrl());
			assertEquals("admin", settings.getVpsUser());
			assertEquals("secret-14", settings.getVpsPassword());
		} finally {
			WebServer.getInstance().stop();
			TestHome.leave();
		}
	}

	/** Clicks the test button and gives the message shown once the answer is in. */
	private static String pressTest(SettingsPanel panel) throws Exception {
		SwingUtilities.invokeAndWait(panel.testButton::doClick);
		String[] text = new String[1];
		// Polls every 100 ms for up to 10 seconds. The label is read only once the button is
		// enabled again, and the result stays null if no answer came in time.
		for (int i = 0; i < 100 && text[0] == null; i++) {
			Thread.sleep(100);
			SwingUtilities.invokeAndWait(() -> text[0] = panel.testButton.isEnabled() ? panel.statusLabel.getText() : null);
		}
		return text[0];
	}
}
