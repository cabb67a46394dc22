/*
 * Logs a line made unique with System.nanoTime, so text from an earlier run cannot pass the check,
 * then reads the file FileLogger reports.
 */
package app.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** The log of the program: ~/.wdm/wdm_debug.log of the home it started with (the first class that logged). */
class FileLoggerTest {

	@Test
	void aLoggedLineLandsInTheLogFile() throws Exception {
		String line = "ligne de test " + System.nanoTime();
		FileLogger.log(line);
		File log = FileLogger.getLogFile();
		// Only the last two path parts are compared, so the check holds whatever home the logger
		// started with.
		assertEquals(".wdm/wdm_debug.log", log.getParentFile().getName() + "/" + log.getName());
		assertTrue(Files.readString(log.toPath()).contains(line));
	}
}
