package app.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** Opening a URL or a folder goes through the desktop's opener (xdg-open on Linux). */
class OpenerTest {

	/** Run in a child JVM whose PATH holds a recording xdg-open. */
	public static void main(String[] args) throws Exception {
		MediaUtils.configurePlatform(args[0]);
		MediaUtils.openFolder(null, args[1]);
	}

	@Test
	void urlAndFolderGoThroughXdgOpen() throws Exception {
		assumeTrue(MediaUtils.getOsType() == 30);
		Path bin = Files.createTempDirectory("wdm-opener");
		Path record = bin.resolve("record.txt");
		Path opener = bin.resolve("xdg-open");
		Files.writeString(opener, "#!/bin/sh\necho \"$1\" >> '" + record + "'\n");
		opener.toFile().setExecutable(true);

		ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Duser.home=" + bin, "-cp", System.getProperty("java.class.path"), OpenerTest.class.getName(),
				"https://example.org/contact", bin.toString());
		pb.environment().put("PATH", bin + File.pathSeparator + System.getenv("PATH"));
		assertEquals(0, pb.inheritIO().start().waitFor());
		for (int i = 0; i < 50 && (!Files.exists(record) || Files.readAllLines(record).size() < 2); i++)
			Thread.sleep(100);
		assertEquals(java.util.Set.of("https://example.org/contact", bin.toString()), new java.util.HashSet<>(Files.readAllLines(record)));
	}
}
