/*
 * Pins down MediaUtils' rules for turning a URL into a file name, for spotting video sites and for
 * classifying extensions, each with one input and its expected output.
 */
package app.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The file name and category every added download gets. */
class MediaUtilsTest {

	@Test
	void theNameComesFromThePathNotTheQuery() {
		// The query itself holds a slash, so a name taken after the last slash of the whole URL
		// would fail; both forms must give v.mp4.
		assertEquals("v.mp4", MediaUtils.fileNameFromUrl("https://h/dir/v.mp4?sig=ab/cd"));
		assertEquals("v.mp4", MediaUtils.fileNameFromUrl("https://h/dir/v.mp4"));
	}

	@Test
	void escapesAreTheBytesOfUtf8Text() {
		assertEquals("Vidéo été.mp4", MediaUtils.fileNameFromUrl("http://127.0.0.1/Vid%C3%A9o%20%C3%A9t%C3%A9.mp4"));
		// Percent escapes are decoded as UTF-8 bytes; an escaped slash (%2F) comes out as an
		// underscore, and %20 as a space.
		assertEquals("a_b c.zip", MediaUtils.fileNameFromUrl("http://127.0.0.1/a%2Fb%20c.zip"));
	}

	@Test
	void aHostEndingInXDotComIsNoVideoSite() {
		// The second host also ends in the letters x.com but is another domain, so a plain suffix
		// test on the host would accept it.
		assertTrue(MediaUtils.isSupportedVideoSite("https://x.com/someone/status/1"));
		assertFalse(MediaUtils.isSupportedVideoSite("https://www.dropbox.com/s/abc/report.zip"));
	}

	@Test
	void onlyTheRpmExtensionMakesAProgram() {
		assertEquals(20, MediaUtils.classifyExtension("tool.rpm"));
		// Here rpm follows a hyphen rather than a dot, so it is not an extension and must not give
		// the program category 20.
		assertEquals(60, MediaUtils.classifyExtension("notes-rpm"));
	}
}
