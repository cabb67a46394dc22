/*
 * Checks two values the browser side reads from the home folder: the local API token and the site
 * rules JSON. TestHome.enter gives the class a home folder of its own, and TestHome.leave undoes
 * it, so the token file is looked up there rather than in the user's home.
 */
package app.manifest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import app.TestHome;

/** What the browser side reads: the local API token and the per-site rules. */
class LocalTokenAuthTest {

	@BeforeAll
	static void enter() throws Exception {
		TestHome.enter("wdm-token");
	}

	@AfterAll
	static void leave() throws Exception {
		TestHome.leave();
	}

	@Test
	void theTokenIsKeptInTheHomeForTheOwnerOnly() throws Exception {
		String token = LocalTokenAuth.getOrCreateToken();
		// The token must be exactly 64 lowercase hex characters. Passing the token as the failure
		// message puts a bad value in the report.
		assertTrue(token.matches("[0-9a-f]{64}"), token);
		Path file = new File(System.getProperty("user.home"), ".wdm/local.token").toPath();
		assertEquals(token, Files.readString(file));
		// Only the owner may read and write the file. getPosixFilePermissions throws on a file
		// system without POSIX attributes, so this test needs one.
		assertEquals(PosixFilePermissions.fromString("rw-------"), Files.getPosixFilePermissions(file));
		// A second call returns the token already stored, not a new one.
		assertEquals(token, LocalTokenAuth.getOrCreateToken());
	}

	@Test
	void siteRulesAreAJsonArray() throws Exception {
		String json = SiteRules.toJson(false);
		JSONArray rules = (JSONArray) new JSONParser().parse(json);
		// Three rules are expected. The first one's host, once json-simple has parsed it, is the
		// regex with single backslashes.
		assertEquals(3, rules.size());
		assertEquals("(^|\\.)youtube\\.com$", ((JSONObject) rules.get(0)).get("host"));
		// The browser's JSON.parse, unlike json-simple, takes no bare backslash.
		assertTrue(json.contains("\"(^|\\\\.)youtube\\\\.com$\""), json);
	}
}
