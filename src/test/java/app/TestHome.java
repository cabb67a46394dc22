/*
 * Sets up and tears down the per-class home. enter swaps user.home for a temporary folder, clears
 * the singletons and starts the licence server. leave deletes the yt-dlp file, clears the
 * singletons again and restores the saved home. The singletons are cleared by reflection on their
 * static instance fields, so the next getInstance builds them from the current home. Polling and
 * port helpers that the tests share sit alongside.
 */
package app;

import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.function.BooleanSupplier;

import wdm.stats.StatsStore;

/**
 * Points user.home at a new temporary folder for one test class, with new AppSettings,
 * DownloadManager and StatsStore singletons (another test may have made them under another home), and back.
 * The program's licence server is the TestLicenceServer.
 */
public final class TestHome {

	static {
		// MouseEvent is loaded before any window shows: the X toolkit thread loads it on the first
		// pointer crossing, and loading it on two threads at once can block both.
		try {
			Class.forName(MouseEvent.class.getName());
		} catch (ClassNotFoundException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * Holds one saved value, so enter and leave must be called in pairs; a second enter before
	 * leave would overwrite the home to return to.
	 */
	private static String oldHome;

	private TestHome() {
	}

	public static File enter(String prefix) throws Exception {
		oldHome = System.getProperty("user.home");
		File home = Files.createTempDirectory(prefix).toFile();
		System.setProperty("user.home", home.getPath());
		// Cleared after user.home changes, so no singleton built under the previous home is
		// reused.
		reset();
		TestLicenceServer.start();
		return home;
	}

	public static void leave() throws Exception {
		// The program keeps the yt-dlp it found while the file is there: no later home may find this one.
		new File(AppSettings.getInstance().getToolsDir(), "yt-dlp").delete();
		// Cleared before the old home is set back, so nothing made under the temporary home
		// outlives the class.
		reset();
		System.setProperty("user.home", oldHome);
	}

	/** Waits until the condition holds; fails the test after millis. */
	public static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		// The condition is checked before the first sleep, so one that already holds returns at
		// once; otherwise it is checked every 50 ms.
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(50);
		}
	}

	/** Waits until the item is done or failed (at most a minute) and gives its state. */
	public static int waitForEnd(DownloadItem item) throws InterruptedException {
		waitFor(() -> item.getState() == DownloadItem.STATE_DONE || item.getState() == DownloadItem.STATE_FAILED, 60000);
		return item.getState();
	}

	/** A port of the loopback address that no server holds. */
	public static int freePort() throws IOException {
		// The socket is closed on return, which frees the port for the caller's server.
		try (ServerSocket s = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}

	/** Adds these key=value lines to ~/.wdm/settings.properties, as the user writes them, and has the program read them anew. */
	public static void settings(String... lines) throws Exception {
		File file = new File(System.getProperty("user.home"), ".wdm/settings.properties");
		file.getParentFile().mkdirs();
		// APPEND keeps what the file already holds, so lines from an earlier call stay.
		Files.writeString(file.toPath(), String.join("\n", lines) + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		// Only AppSettings is cleared, so it alone reads the file again.
		reset(AppSettings.class);
	}

	/** New singletons under the same home, as the next start of the program makes them. */
	public static void reset() throws Exception {
		reset(DownloadManager.class, AppSettings.class, StatsStore.class);
	}

	private static void reset(Class<?>... singletons) throws Exception {
		for (Class<?> singleton : singletons) {
			// Each listed class must declare a static field named instance, or getDeclaredField
			// throws.
			Field f = singleton.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
	}
}
