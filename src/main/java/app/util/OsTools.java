/*
 * Base of the per-system tools: a shared launcher for opener commands, and service hooks that do
 * nothing.
 */
package app.util;

/**
 * What LinuxTools, MacTools and WindowsTools share. No helper service runs on any of them: the
 * tool calls of MediaUtils do nothing.
 */
class OsTools {

	/** Starts the command (openUrl's opener) without waiting; a failure is logged. */
	static void launch(String... command) {
		// Failures are logged, not thrown, so callers of openUrl never see them.
		try {
			new ProcessBuilder(command).inheritIO().start();
		} catch (Exception e) {
			FileLogger.log(e);
		}
	}

	public static void start() {
	}

	public static void stop() {
	}

	public static boolean isRunning() {
		return false;
	}

	public static void refresh() {
	}
}
