/*
 * Reads the build name once, at class initialisation, from the classpath resource /build-name.txt
 * as trimmed UTF-8 text. A missing resource or a read error yields an empty string.
 */
package app.util;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class BuildInfo {

	private static final String buildName = readBuildName();

	private BuildInfo() {
	}

	private static String readBuildName() {
		try (InputStream in = BuildInfo.class.getResourceAsStream("/build-name.txt")) {
			if (in == null) {
				return "";
			}
			return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
		} catch (Exception ignored) {
			return "";
		}
	}

	public static String getBuildName() {
		return buildName;
	}
}
