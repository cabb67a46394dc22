package app.manifest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.event.MouseEvent;
import java.nio.file.Files;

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
			ToggleSwitch master = TestUi.find(dialog, ToggleSwitch.class, t -> true);
			assertTrue(master.isOn());
			master.dispatchEvent(new MouseEvent(master, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0,
					master.getWidth() / 2, master.getHeight() / 2, 1, false, MouseEvent.BUTTON1));
			dialog.dispose();
		});

		JSONObject json = (JSONObject) new JSONParser().parse(Files.readString(StringEscaper.instance().getFile().toPath()));
		assertEquals(Boolean.FALSE, json.get("enabled"));
		assertEquals(BrowserMonitorDialog.BROWSERS.size(), ((JSONObject) json.get("browsers")).size());
		assertEquals(3, ((JSONArray) json.get("siteRules")).size());
	}
}
