package app.manifest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import app.AppSettings;

class StringEscaperTest {

	@BeforeAll
	static void home() throws Exception {
		// Before AppSettings is first used, so ~/.wdm is a temp folder.
		System.setProperty("user.home", Files.createTempDirectory("wdm-monitoring").toString());
	}

	@Test
	void regenerateWritesTheMonitoringSettings() throws Exception {
		AppSettings settings = AppSettings.getInstance();
		settings.setMasterMonitoringEnabled(false);
		settings.setBrowserEnabled("chrome", false);
		settings.setSiteDisabled("firefox", "example.org", true);
		StringEscaper.instance().regenerate();

		JSONObject json = read();
		assertEquals(Boolean.FALSE, json.get("enabled"));
		JSONObject browsers = (JSONObject) json.get("browsers");
		assertEquals(Boolean.FALSE, ((JSONObject) browsers.get("chrome")).get("enabled"));
		assertEquals(Boolean.TRUE, ((JSONObject) browsers.get("firefox")).get("enabled"));
		assertEquals(java.util.List.of("example.org"), ((JSONObject) browsers.get("firefox")).get("disabledSites"));
		assertEquals(3, ((JSONArray) json.get("siteRules")).size());

		settings.setMasterMonitoringEnabled(true);
		settings.setBrowserEnabled("chrome", true);
		settings.setSiteDisabled("firefox", "example.org", false);
		StringEscaper.instance().regenerate();

		json = read();
		browsers = (JSONObject) json.get("browsers");
		assertEquals(Boolean.TRUE, json.get("enabled"));
		assertEquals(Boolean.TRUE, ((JSONObject) browsers.get("chrome")).get("enabled"));
		assertEquals(0, ((JSONArray) ((JSONObject) browsers.get("firefox")).get("disabledSites")).size());
	}

	private static JSONObject read() throws Exception {
		return (JSONObject) new JSONParser().parse(Files.readString(StringEscaper.instance().getFile().toPath()));
	}
}
