/*
 * Keeps per-year and per-day download figures in memory and mirrors every event as one
 * tab-separated line in stats.txt under the data directory, so the figures can be rebuilt by
 * replaying the file. record and load both feed the private add, which updates the year and the
 * day of the event's local time. The getters hand out copies or sums under the same lock. The
 * singleton loads the file once when first requested, and reset empties both the maps and the
 * file.
 */
package wdm.stats;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.AppSettings;
import app.DownloadItem;
import app.DownloadManager;
import app.util.FileLogger;

/**
 * Download statistics: every finished or failed download is one line of ~/.wdm/stats.txt (time,
 * result, bytes, category), and the yearly and daily figures are summed from those lines. The file
 * is only appended to, so the figures outlive the items of the download list.
 */
public final class StatsStore {

    /**
     * Created lazily by getInstance; its constructor reads the file, so the first call does disk
     * I/O.
     */
    private static StatsStore instance;

    /**
     * Keyed by the calendar year of each event.
     */
    private final Map<Integer, YearStats> years = new HashMap<>();
    /** Keyed by year * 10000 + month * 100 + day, month from 1. */
    private final Map<Integer, DayStats> days = new HashMap<>();

    public static synchronized StatsStore getInstance() {
        if (instance == null) {
            instance = new StatsStore();
        }
        return instance;
    }

    private StatsStore() {
        load();
    }

    /** The figures of one year. The category figures count finished downloads only. */
    public static final class YearStats implements Cloneable {
        /** Indexed by Calendar.MONTH (0 = January). */
        public long[] monthlyBytes = new long[12];
        public long totalBytes;
        public long completedCount;
        public long failedCount;
        public long videoCount, videoBytes;
        public long musicCount, musicBytes;
        public long documentCount, documentBytes;
        public long archiveCount, archiveBytes;
        public long programCount, programBytes;
        /** "Other" downloads are counted with the torrents. */
        public long torrentCount, torrentBytes;

        /** Finished downloads as a percentage of finished and failed ones; 0 when there are none. */
        public double successRate() {
            long all = completedCount + failedCount;
            // Example: 3 finished and 1 failed give 300 / 4 = 75.0.
            return all == 0 ? 0d : completedCount * 100d / all;
        }

        /** The bytes of one of the categories video, music, document, archive, program, torrent. */
        public long bytesFor(String category) {
            switch (category) {
                case "video": return videoBytes;
                case "music": return musicBytes;
                case "document": return documentBytes;
                case "archive": return archiveBytes;
                case "program": return programBytes;
                case "torrent": return torrentBytes;
                default: return 0L;
            }
        }

        /**
         * clone copies the long fields but shares the array, so monthlyBytes is cloned too;
         * otherwise a later add would change the caller's copy.
         */
        private YearStats copy() {
            try {
                YearStats c = (YearStats) clone();
                c.monthlyBytes = monthlyBytes.clone();
                return c;
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }

        /**
         * Any category not listed, including an unknown code read from the file, lands in the
         * torrent figures.
         */
        private void addCompleted(long bytes, int category) {
            switch (category) {
                case DownloadItem.CATEGORY_VIDEO: videoCount++; videoBytes += bytes; break;
                case DownloadItem.CATEGORY_MUSIC: musicCount++; musicBytes += bytes; break;
                case DownloadItem.CATEGORY_DOCUMENT: documentCount++; documentBytes += bytes; break;
                case DownloadItem.CATEGORY_ARCHIVE: archiveCount++; archiveBytes += bytes; break;
                case DownloadItem.CATEGORY_PROGRAM: programCount++; programBytes += bytes; break;
                default: torrentCount++; torrentBytes += bytes; break;
            }
        }
    }

    /** The figures of one day. */
    public static final class DayStats {
        public long totalBytes;
        public long completedCount;
        /** Only filled in the snapshot: the downloads running now. */
        public long activeCount;
        public long failedCount;
    }

    /** A download finished: its size counts in the volume, the finished count and its category. */
    public void recordCompleted(long bytes, int category) {
        record(System.currentTimeMillis(), true, bytes, category);
    }

    /** A download failed: the bytes it had received count in the volume, and it counts as failed. */
    public void recordFailed(long bytes, int category) {
        record(System.currentTimeMillis(), false, bytes, category);
    }

    private synchronized void record(long time, boolean completed, long bytes, int category) {
        // A negative size is stored as 0, both in memory and in the file.
        bytes = Math.max(0L, bytes);
        // The maps are updated before the write, so if the write fails the figures still show this
        // download until the next load, which then no longer sees it.
        add(time, completed, bytes, category);
        File file = file();
        // Creates the data directory on first use; FileOutputStream in append mode then creates
        // the file if needed.
        file.getParentFile().mkdirs();
        try (Writer w = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
            // Line format: milliseconds, 1 or 0 for finished or failed, bytes, category code; a
            // finished 2048-byte download of category 3 ends with "\t1\t2048\t3".
            w.write(time + "\t" + (completed ? "1" : "0") + "\t" + bytes + "\t" + category + "\n");
        } catch (Exception e) {
            FileLogger.log(e);
        }
    }

    /** Reads the figures again from the file. */
    public synchronized void load() {
        // Clearing first lets load run again without counting every line twice.
        years.clear();
        days.clear();
        File file = file();
        if (!file.isFile()) {
            return;
        }
        try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                String[] parts = line.split("\t");
                // Shorter lines are skipped; fields after the fourth are ignored.
                if (parts.length < 4) {
                    continue;
                }
                try {
                    // Any second field other than "1" counts as a failure.
                    add(Long.parseLong(parts[0]), "1".equals(parts[1]), Long.parseLong(parts[2]), Integer.parseInt(parts[3]));
                } catch (NumberFormatException e) {
                    // A damaged line is skipped; the others still count.
                }
            }
        } catch (Exception e) {
            FileLogger.log(e);
        }
    }

    /** Forgets every figure and deletes the file. */
    public synchronized void reset() {
        years.clear();
        days.clear();
        File file = file();
        // The maps are cleared even when the delete fails, so memory and file disagree until the
        // next load.
        if (file.exists() && !file.delete()) {
            FileLogger.log("[StatsStore] Impossible de supprimer " + file);
        }
    }

    /** The years that have figures, plus the current one, newest first. */
    public synchronized List<Integer> getYears() {
        List<Integer> list = new ArrayList<>(years.keySet());
        int current = Calendar.getInstance().get(Calendar.YEAR);
        // The current year is added even without figures, so the list is never empty.
        if (!list.contains(current)) {
            list.add(current);
        }
        Collections.sort(list, Collections.reverseOrder());
        return list;
    }

    /**
     * A copy of the figures of the year, which later downloads leave as it is; an empty YearStats
     * when the year has none, never null.
     */
    public synchronized YearStats getYear(int year) {
        YearStats y = years.get(year);
        return y != null ? y.copy() : new YearStats();
    }

    /** A copy of today's figures, with the number of downloads running now. */
    public DayStats getTodaySnapshot() {
        DayStats snapshot = new DayStats();
        synchronized (this) {
            // Only the read of today's entry is under the lock; the active count comes from
            // DownloadManager outside it.
            DayStats today = days.get(dayKey(System.currentTimeMillis()));
            if (today != null) {
                snapshot.totalBytes = today.totalBytes;
                snapshot.completedCount = today.completedCount;
                snapshot.failedCount = today.failedCount;
            }
        }
        // Counts the items reporting isActive at this moment; this count is never stored.
        for (DownloadItem item : DownloadManager.getInstance().getDownloadMap().values()) {
            if (item.isActive()) {
                snapshot.activeCount++;
            }
        }
        return snapshot;
    }

    /**
     * Sums every year's volume, including the bytes received by failed downloads.
     */
    public synchronized long getLifetimeBytes() {
        long sum = 0;
        for (YearStats y : years.values()) {
            sum += y.totalBytes;
        }
        return sum;
    }

    /** The number of finished downloads over every year. */
    public synchronized long getLifetimeCompleted() {
        long sum = 0;
        for (YearStats y : years.values()) {
            sum += y.completedCount;
        }
        return sum;
    }

    private void add(long time, boolean completed, long bytes, int category) {
        // Calendar.getInstance uses the default time zone, so the year, month and day are local to
        // the machine at the time of reading.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        YearStats y = years.computeIfAbsent(cal.get(Calendar.YEAR), k -> new YearStats());
        DayStats d = days.computeIfAbsent(dayKey(time), k -> new DayStats());
        // Calendar.MONTH runs from 0 to 11, which indexes the 12-slot array directly.
        y.monthlyBytes[cal.get(Calendar.MONTH)] += bytes;
        y.totalBytes += bytes;
        d.totalBytes += bytes;
        if (completed) {
            y.completedCount++;
            d.completedCount++;
            // Only finished downloads reach the category figures; failed bytes count in the totals
            // alone.
            y.addCompleted(bytes, category);
        } else {
            y.failedCount++;
            d.failedCount++;
        }
    }

    private static int dayKey(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        // Example: day 5 of month index 2 (the third month) of year Y gives Y * 10000 + 3 * 100 +
        // 5 = Y * 10000 + 305.
        return cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Rebuilt on each call, so the path follows getDataDir at every read, write or delete.
     */
    private static File file() {
        return new File(AppSettings.getInstance().getDataDir(), "stats.txt");
    }
}
