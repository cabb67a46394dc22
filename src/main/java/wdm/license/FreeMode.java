/*
 * Enforces a 20 MB size limit while License reports no valid license. Download and conversion code
 * asks refuseOversizedDownload, refuseOversizedConversion or refuseUnlicensedDownload; each
 * returns true to let the action go ahead and false to stop it, and logs any refusal. A daemon
 * thread started by the static initializer also deletes oversized downloads every two seconds.
 * Volatile timestamps throttle user notices, which are shown on the Swing event thread.
 */
package wdm.license;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import app.DownloadItem;
import app.DownloadManager;
import app.ui.files.MessageDialogs;
import wdm.ui.style.Messages;
import app.util.FileLogger;

/**
 * Free mode is on while no valid license is present. Downloads and
 * conversions are then limited to 20 MB. A background task removes
 * downloads whose size is past the limit.
 */
public final class FreeMode {
    private FreeMode() {
        
    }
    /** Run on the event thread when a download is blocked by the license check. */
    private static volatile Runnable blockCallback;
    /**
     * Times of the last block callback and the last free-mode dialog; they limit these to one per
     * 4 seconds and one per 20 seconds.
     */
    private static volatile long lastBlockNoticeMillis = 0;
    private static volatile long lastFreeNoticeMillis = 0;

    public static final long FREE_LIMIT_BYTES = 20L * 1024 * 1024;

    static {
        // Runs when the class is first used. The daemon thread does not keep the JVM alive. The
        // first sweep comes 3 seconds after start, and each later sweep comes 2 seconds after the
        // previous one ends.
        Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "wdm-free-limit");
                t.setDaemon(true);
                return t;
            }
        }).scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                dropOversizedDownloads();
            }
        }, 3, 2, TimeUnit.SECONDS);
    }

    /**
     * Returns true to allow; false only when unlicensed and bytes exceed the limit, so 20971521
     * bytes is refused and exactly 20971520 is allowed.
     */
    public static boolean refuseOversizedDownload(String source, long bytes) {
        if (!isLicensed() && bytes > FREE_LIMIT_BYTES) {
            FileLogger.writeLine("download refused in free mode, " + bytes + " bytes (" + source + ")");
            showFreeNotice();
            return false;
        }
        return true;
    }

    public static boolean refuseOversizedConversion(String source, List<String> files) {
        if (isLicensed()) {
            return true;
        }
        // Sums the sizes on disk; File.length gives 0 for a missing path, so such entries add
        // nothing.
        long total = 0;
        for (String path : files) {
            total += new File(path).length();
        }
        if (total <= FREE_LIMIT_BYTES) {
            return true;
        }
        FileLogger.writeLine("conversion refused in free mode, " + total + " bytes (" + source + ")");
        showFreeNotice();
        return false;
    }

    private static void showFreeNotice() {
        long now = System.currentTimeMillis();
        // The timestamp is set before the headless check, so the 20-second window also applies
        // when no dialog can be shown.
        if (now - lastFreeNoticeMillis < 20000) {
            return;
        }
        lastFreeNoticeMillis = now;
        if (GraphicsEnvironment.isHeadless()) {
            return;
        }
        FileLogger.writeLine("free-mode notice, license state " + License.getInstance().getState());
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // Checked again on the event thread because the license state may change between
                // queuing and running; no dialog appears while a license check is in progress.
                if (isLicensed() || License.getInstance().getState() == License.LicenseState.CHECKING) {
                    return;
                }
                MessageDialogs.showMessage(null,
                        Messages.get("MSG_FREE_LIMIT",
                                "Without a license, downloads and conversions are limited to files of 20 MB. Activate a license to remove the limit."),
                        Messages.get("MSG_FREE_LIMIT_TITLE", "Free mode"),
                        JOptionPane.WARNING_MESSAGE);
            }
        });
    }

    private static void dropOversizedDownloads() {
        try {
            // Nothing is deleted while the license is still being checked, so a valid license that
            // has not finished loading does not cost the user any downloads.
            if (isLicensed() || License.getInstance().getState() == License.LicenseState.CHECKING) {
                return;
            }
            
            DownloadManager dm = DownloadManager.getInstance();
            boolean changed = false;
            // Iterates over a copy of the ids because deleteItems changes the map during the
            // loop.
            for (String id : new ArrayList<String>(dm.getDownloadMap().keySet())) {
                DownloadItem item = dm.getItem(id);
                // Only items in state 110 or 910 whose size is over the limit are deleted, one id
                // at a time; true is passed through to deleteItems.
                if (item != null
                        && (item.getState() == 110 || item.getState() == 910)
                        && item.getSize() > FREE_LIMIT_BYTES) {
                    dm.deleteItems(new ArrayList<String>(List.of(id)), true);
                    changed = true;
                }
            }
            if (changed)
            {
                showFreeNotice();
            }
        } catch (Throwable ignored) {
            // Ignored; the check runs again on the next tick.
        }
    }

    public static void setBlockCallback(Runnable action) {
        blockCallback = action;
    }

    public static boolean isLicensed() {
        return License.getInstance().isValid();
    }

    public static boolean refuseUnlicensedDownload(String source) {
        if (isLicensed()) {
            return true;
        }
        FileLogger.writeLine("download blocked by the license check (" + source + ")");
        long now = System.currentTimeMillis();
        Runnable callback = blockCallback;
        // The block callback is queued at most once per 4 seconds. Without a registered callback,
        // the call still logs and returns false.
        if (callback != null && (now - lastBlockNoticeMillis) > 4000) {
            lastBlockNoticeMillis = now;
            SwingUtilities.invokeLater(callback);
        }
        return false;
    }

    /**
     * Package-private way to run the size sweep at once instead of waiting for the next tick.
     */
    static void checkFreeLimit() {
        if (!isLicensed()) dropOversizedDownloads();
    }
}
