package app;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class AppSettingsTest {

	@Test
	void aValueSurvivesARestart() throws Exception {
		Path home = Files.createTempDirectory("wdm-settings");
		String old = System.getProperty("user.home");
		System.setProperty("user.home", home.toString());
		try {
			AppSettings first = newInstance();
			assertEquals(3, first.getMaxDownloads());
			first.setMaxDownloads(7);
			first.setSiteDisabled("Firefox", "example.org", true);

			// A new instance reads ~/.wdm/settings.properties as the next start does.
			AppSettings second = newInstance();
			assertEquals(7, second.getMaxDownloads());
			assertEquals(java.util.List.of("example.org"), second.getDisabledSites("firefox"));
		} finally {
			System.setProperty("user.home", old);
		}
	}

	private static AppSettings newInstance() throws Exception {
		Constructor<AppSettings> c = AppSettings.class.getDeclaredConstructor();
		c.setAccessible(true);
		return c.newInstance();
	}
}
