package app.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The file name and category every added download gets. */
class MediaUtilsTest {

	@Test
	void theNameComesFromThePathNotTheQuery() {
		assertEquals("v.mp4", MediaUtils.fileNameFromUrl("https://h/dir/v.mp4?sig=ab/cd"));
		assertEquals("v.mp4", MediaUtils.fileNameFromUrl("https://h/dir/v.mp4"));
	}

	@Test
	void onlyTheRpmExtensionMakesAProgram() {
		assertEquals(20, MediaUtils.classifyExtension("tool.rpm"));
		assertEquals(60, MediaUtils.classifyExtension("notes-rpm"));
	}
}
