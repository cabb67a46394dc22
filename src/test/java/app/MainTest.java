/*
 * Starts the program through Main.main in two ways, each under the temporary home that TestHome
 * sets up. The first runs in web mode on a free loopback port and checks over HTTP that the login
 * page and the login call answer. The second runs without arguments and waits for the main window.
 */
package app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import app.ui.files.AppFrame;
import wdm.web.WebServer;

/** The start: Main returns once the web edition serves or the main window is on its way. */
class MainTest {

	@BeforeAll
	static void home() throws Exception {
		TestHome.enter("wdm-main");
	}

	@AfterAll
	static void back() throws Exception {
		TestHome.leave();
	}

	@Test
	void webEditionServesTheLoginPageToItsUser() throws Exception {
		int port = TestHome.freePort();
		Main.main(new String[] { "--web", "--host", "127.0.0.1", "--port", String.valueOf(port), "--user", "alice",
				"--password", "main-pw-1" });
		try {
			HttpClient http = HttpClient.newHttpClient();
			String base = "http://127.0.0.1:" + port;
			HttpResponse<String> page = http.send(HttpRequest.newBuilder(URI.create(base + "/login")).build(),
					HttpResponse.BodyHandlers.ofString());
			assertEquals(200, page.statusCode());
			assertTrue(page.body().contains("<form id=\"loginForm\">"));
			// The credentials posted as JSON are the ones given on the command line, so a 200
			// shows the user was set up from the arguments.
			HttpResponse<String> login = http.send(HttpRequest.newBuilder(URI.create(base + "/api/auth/login"))
					.POST(HttpRequest.BodyPublishers.ofString("{\"username\":\"alice\",\"password\":\"main-pw-1\"}")).build(),
					HttpResponse.BodyHandlers.ofString());
			assertEquals(200, login.statusCode());
		} finally {
			// Stopped even when an assertion fails, so the server does not keep running into the
			// next test.
			WebServer.getInstance().stop();
		}
	}

	@Test
	void withoutArgumentsTheMainWindowOpens() throws Exception {
		// Skipped where there is no display.
		assumeFalse(GraphicsEnvironment.isHeadless());
		Main.main(new String[0]);
		AppFrame frame = TestUi.waitForWindow(AppFrame.class);
		// dispose runs on the event thread, and the test waits for it to finish.
		SwingUtilities.invokeAndWait(frame::dispose);
	}
}
