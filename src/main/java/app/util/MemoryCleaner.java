package app.util;

import app.manifest.CacheRegistry;
import com.sun.jna.Function;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Platform;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class MemoryCleaner {

	/**
	 * Daemon thread so the cleanup loop never keeps the JVM alive at exit; minimum priority keeps
	 * it behind application work.
	 */
	private static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor((Runnable r) -> {
		Thread t = new Thread(r, "WDM-MemoryCleaner");
		t.setDaemon(true);
		t.setPriority(Thread.MIN_PRIORITY);
		return t;
	});

	/**
	 * Read and set only inside synchronized start(), so repeated calls schedule a single loop.
	 */
	private static boolean started = false;

	/**
	 * Starts a background task that cleans the memory usage periodically, running
	 * every minute with a 30-second initial delay.
	 */
	public static synchronized void start() {
		if (started) {
			return;
		}
		started = true;
		// Fixed delay counts from the end of each run, so a slow cleanup never overlaps the next
		// one.
		executor.scheduleWithFixedDelay(() -> {
			try {
				cleanMemory();
			} catch (Throwable e) {
				// Ignore errors to keep the cleanup loop alive.
			}
		}, 30, 60, TimeUnit.SECONDS);
	}

	public static void cleanMemory() {
        try {
        	// Caches are cleared before System.gc() so their entries can be collected in that same
        	// pass.
        	CacheRegistry.clearAll();
            System.gc();
            
            // Each native call has its own catch, so a missing library or symbol skips only that
            // step without logging.
            if (Platform.isLinux()) {
                try {
                    // malloc_trim(0) forces the GLIBC allocator to return free pages to the OS
                    NativeLibrary libc = NativeLibrary.getInstance("c");
                    Function mallocTrim = libc.getFunction("malloc_trim");
                    mallocTrim.invokeInt(new Object[]{0});
                } catch (Throwable t) {
                }
            } else if (Platform.isWindows()) {
                try {
                    // SetProcessWorkingSetSize(handle, -1, -1) empties the working set
                    com.sun.jna.platform.win32.WinNT.HANDLE handle = com.sun.jna.platform.win32.Kernel32.INSTANCE.GetCurrentProcess();
                    NativeLibrary kernel32 = NativeLibrary.getInstance("kernel32");
                    Function setWorkingSet = kernel32.getFunction("SetProcessWorkingSetSize");
                    setWorkingSet.invokeInt(new Object[]{handle, -1, -1});
                } catch (Throwable t) {
                }
            } else if (Platform.isMac()) {
                try {
                    // Attempt to trigger macOS malloc zone pressure relief via System library
                    NativeLibrary system = NativeLibrary.getInstance("System");
                    Function zonePressure = system.getFunction("malloc_zone_pressure_relief");
                    zonePressure.invokeVoid(new Object[]{null, 0L});
                } catch (Throwable t) {
                    try {
                        // Fallback: look the function up in libc
                        NativeLibrary libc = NativeLibrary.getInstance("c");
                        Function zonePressure = libc.getFunction("malloc_zone_pressure_relief");
                        zonePressure.invokeVoid(new Object[]{null, 0L});
                    } catch (Throwable t2) {
                    }
                }
            }
        } catch (Throwable t) {
            FileLogger.log(t);
        }
    }
}
