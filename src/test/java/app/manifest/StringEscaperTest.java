/*
 * Drives the browser monitor window as a user would and checks what it saves. That is the
 * monitoring JSON, read through StringEscaper.instance().getFile(), and the disabled-site list in
 * settings.properties. Each test opens the dialog on the event thread, waits for the window, then
 * works its widgets. Both tests are skipped when the JVM is headless.
 */
package app.manifest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import app.TestHome;
import app.TestUi;
import app.ui.files.BrowserMonitorDialog;
import wdm.ui.style.Messages;
import wdm.ui.widgets.ToggleSwitch;

class StringEscaperTest {

	@BeforeAll
	static void home() throws Exception {
		TestHome.enter("wdm-monitoring");
	}

	@AfterAll
	static void back() throws Exception {
		TestHome.leave();
	}

	@Test
	void theBrowserMonitorsMasterSwitchIsWrittenToMonitoringJson() throws Exception {
		// The browser monitor is a window: it needs a display (xvfb-run is enough).
		assumeFalse(GraphicsEnvironment.isHeadless());
		SwingUtilities.invokeAndWait(() -> BrowserMonitorDialog.show(null));
		BrowserMonitorDialog dialog = TestUi.waitForWindow(BrowserMonitorDialog.class);

		// The first switch is "Surveillance générale"; the user clicks it off.
		SwingUtilities.invokeAndWait(() -> {
			// The predicate accepts any switch, so find returns the first ToggleSwitch in
			// component order, the master one.
			ToggleSwitch master = TestUi.find(dialog, ToggleSwitch.class, t -> true);
			assertTrue(master.isOn());
			// A button-1 release at the switch's centre, with click count 1 and no popup trigger,
			// is the click that turns it off.
			master.dispatchEvent(new MouseEvent(master, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0,
					master.getWidth() / 2, master.getHeight() / 2, 1, false, MouseEvent.BUTTON1));
			// The file is read only after invokeAndWait returns, once the click has been handled
			// on the event thread.
			dialog.dispose();
		});

		JSONObject json = (JSONObject) new JSONParser().parse(Files.readString(StringEscaper.instance().getFile().toPath()));
		assertEquals(Boolean.FALSE, json.get("enabled"));
		// The JSON holds one entry per browser in BROWSERS and the same three site rules that
		// SiteRules gives.
		assertEquals(BrowserMonitorDialog.BROWSERS.size(), ((JSONObject) json.get("browsers")).size());
		assertEquals(3, ((JSONArray) json.get("siteRules")).size());
	}

	@Test
	void aSiteTypedWithSpacesIsDisabledOnceAndEnabledAgain() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		SwingUtilities.invokeAndWait(() -> BrowserMonitorDialog.show(null));
		BrowserMonitorDialog monitor = TestUi.waitForWindow(BrowserMonitorDialog.class);
		// invokeLater is used so the test thread is not held while the sites window stays open.
		SwingUtilities.invokeLater(TestUi.find(monitor, "Sites (0)")::doClick);
		JDialog sites = TestUi.waitForWindow(JDialog.class, d -> TestUi.find(d, "Désactiver un site…") != null);
		JList<?> list = TestUi.find(sites, JList.class);
		// The same site is typed twice, the second time with spaces around it. The list ending
		// with one entry shows the padded form counts as the same site.
		for (String typed : new String[] { "example.com", "  example.com  " }) {
			// whenShown starts a thread that waits for the input dialog with a text field, fills
			// it and presses OK. It has to be started before the click, because invokeAndWait
			// returns only after that dialog has closed.
			Thread user = TestUi.whenShown(JDialog.class, d -> TestUi.find(d, JTextField.class) != null, d -> {
				TestUi.find(d, JTextField.class).setText(typed);
				TestUi.find(d, Messages.get("MB_OK")).doClick();
			});
			SwingUtilities.invokeAndWait(TestUi.find(sites, "Désactiver un site…")::doClick);
			// join makes sure the answer was given before the next round starts.
			user.join();
		}
		assertEquals(1, list.getModel().getSize());

		SwingUtilities.invokeAndWait(() -> {
			list.setSelectedIndex(0);
			TestUi.find(sites, "Réactiver le site sélectionné").doClick();
			sites.dispose();
			monitor.dispose();
		});
		// Re-enabling removes the only entry, and the site is then absent from settings.properties
		// altogether.
		assertEquals(0, list.getModel().getSize());
		assertFalse(Files.readString(new File(System.getProperty("user.home"), ".wdm/settings.properties").toPath())
				.contains("example.com"));
	}
}
