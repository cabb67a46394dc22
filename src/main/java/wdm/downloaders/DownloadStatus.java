/*
 * Base class that every download kind extends. start resets the flags, then runs runJob on a
 * daemon thread. runJob calls download, which wraps the subclass's start(job), and turns the
 * DownloadResult into one listener call: onCompleted, onStopped or onFailed. The figures are
 * volatile because the worker writes them while other threads read them through the getters.
 * measure keeps percent, smoothed speed and ETA current as bytes arrive, and the static throttle
 * applies one speed limit across all downloads. stop sets stopped and interrupts the worker, and
 * the result is reported when the worker ends.
 */
package wdm.downloaders;

import java.io.File;
import java.util.ArrayList;

import app.AppSettings;
import app.DownloadItem;
import app.util.FileLogger;
import app.util.StringUtil;
import wdm.downloaders.Downloader.DownloadRequest;

/**
 * A running download: its figures (bytes, percent, speed, ETA, segments), its state and its
 * lifecycle. start() runs the subclass's start(job) on a thread of its own and reports to the
 * listener; the subclasses (HttpDownloader, DashDownload, HlsDownload, TorrentDownloader,
 * DownloadProgress) replace the parts that differ.
 */
public abstract class DownloadStatus {

    /** 1001 a plain HTTP download; TorrentDownloader answers 1005. */
    public static final int TYPE_HTTP = 1001;

    /**
     * Told of the lifecycle of one download, with the download's name. The DownloadManager gives each
     * download a listener of its own.
     */
    public interface Listener {
        void onStarted(String name);

        void onProgress(String name);

        void onCompleted(String name);

        void onFailed(String name);

        void onStopped(String name);

        /** The folder the download should go to, or null to let the download decide. */
        default String getDownloadDir(String name) {
            // Null by default, so a listener without a folder of its own leaves the choice to the
            // download.
            return null;
        }
    }

    protected String id;
    protected String name;
    /** The folder of the finished file. */
    protected String path;
    protected DownloadRequest request;
    protected DownloadJob job;
    protected Listener listener;

    /**
     * 0 until the size is known; measure and complete treat 0 as an unknown size.
     */
    protected volatile long totalSize;
    protected volatile long downloaded;
    protected volatile int progress;
    protected volatile float speed;
    /**
     * "---" means no estimate, which is also what complete and fail leave.
     */
    protected volatile String eta = "---";
    protected volatile SegmentedDownload segmentedDownload;
    /** The files the download produced. */
    protected ArrayList<String> files = new ArrayList<>();

    /** 110 downloading, 910 assembling, 100 done, 130 paused, 140 failed. */
    protected volatile int state;
    /**
     * Set by stop and cleared by start; runJob checks it to tell a stop from a failure.
     */
    protected volatile boolean stopped;
    protected volatile boolean finished;
    /**
     * 0 means no error.
     */
    protected volatile int errorCode;
    protected volatile String error;
    protected String info;

    /**
     * The current worker thread; it is replaced on each start and read by stop, waitForEnd and
     * isRunning.
     */
    private Thread worker;
    /**
     * Start time and byte count of the current speed sample; a sampleTime of 0 means no sample has
     * been taken yet.
     */
    private long sampleTime;
    private long sampleBytes;

    protected DownloadStatus() {
    }

    protected DownloadStatus(DownloadJob job) {
        this.job = job;
        // A null job leaves id, name, path and request null; download then fails with code 102.
        if (job != null) {
            this.id = job.getId();
            this.name = job.getFileName();
            this.path = job.getFolder();
            this.request = job.getRequest();
        }
    }

    // ---- lifecycle ----

    /** Starts the download on a thread of its own; the listener hears how it goes. */
    public void start() {
        // Clears what a previous run left, so a restart after a pause or failure begins clean; the
        // byte and speed figures are kept.
        stopped = false;
        finished = false;
        errorCode = 0;
        error = null;
        state = DownloadItem.STATE_DOWNLOADING;
        worker = new Thread(this::runJob, "wdm-download-" + (id != null ? id : name));
        // Daemon, so a running download does not keep the program from exiting.
        worker.setDaemon(true);
        worker.start();
    }

    private void runJob() {
        if (listener != null) {
            // onStarted comes from the worker thread, before any transfer.
            listener.onStarted(name);
        }
        DownloadResult result = download();
        if (result == null) {
            // A null result, as the base start(job) gives, counts as paused after a stop, and
            // otherwise as failed with the current error.
            result = stopped ? DownloadResult.paused() : DownloadResult.failed(102, error);
        }
        // Done is checked before stopped, so a run that finishes despite a late stop is reported
        // as completed.
        if (result.isDone()) {
            // The finished file is added only once, even over several runs.
            if (result.getFile() != null && !files.contains(result.getFile())) {
                files.add(result.getFile());
            }
            complete();
        } else if (stopped || result.getState() == DownloadResult.PAUSED) {
            state = DownloadItem.STATE_PAUSED;
            // Speed is zeroed so a paused row shows no rate.
            speed = 0;
            if (listener != null) {
                listener.onStopped(name);
            }
        } else {
            errorCode = result.getErrorCode();
            if (result.getMessage() != null) {
                // A null message keeps any error the subclass already set.
                setError(result.getMessage());
            }
            fail();
        }
    }

    /**
     * Runs start(job) on the calling thread, with what every download shares: a job without a URL
     * fails (102), and an exception ends the download paused when it was stopped, failed (102)
     * otherwise.
     */
    public DownloadResult download() {
        // A missing job or request, or a blank URL, fails before start(job) is called.
        if (job == null || job.getRequest() == null || StringUtil.isBlank(job.getRequest().getUrl())) {
            return DownloadResult.failed(102, "Aucune URL");
        }
        try {
            return start(job);
        } catch (Throwable e) {
            // A throwable raised after stop, such as the interrupt ending a transfer, ends as
            // paused, not failed.
            if (stopped) {
                return DownloadResult.paused();
            }
            FileLogger.log(e);
            // Any other throwable, errors included, is logged and becomes failure 102 with its
            // message, which may be null.
            return DownloadResult.failed(102, e.getMessage());
        }
    }

    /** Runs the download to its end on the calling thread (through download()); each kind has its own. */
    public DownloadResult start(DownloadJob job) throws Exception {
        return null;
    }

    /** Stops the download; the listener hears onStopped once the transfer has ended. */
    public void stop() {
        stopped = true;
        // Interrupting first lets a blocked transfer end, so runJob can report the pause.
        abortTransfers();
        Thread t = worker;
        // With no live worker, runJob will not report, so the pause is reported here; with a live
        // worker, onStopped comes from runJob, giving one report either way.
        if (t == null || !t.isAlive()) {
            state = DownloadItem.STATE_PAUSED;
            if (listener != null) {
                listener.onStopped(name);
            }
        }
    }

    /** Starts again after a stop (TorrentDownloader's own). */
    public void restart() {
    }

    /** Stops and throws the partial data away (DownloadProgress's own). */
    public void cancel() {
    }

    /** Starts again after a failure (DownloadProgress's own). */
    public void retry() {
    }

    public void complete() {
        finished = true;
        state = DownloadItem.STATE_DONE;
        progress = 100;
        speed = 0;
        eta = "---";
        // With a known size the count is set to it, so the row shows the full size even if the
        // last measure came before the final bytes.
        if (totalSize > 0) {
            downloaded = totalSize;
        }
        if (listener != null) {
            listener.onCompleted(name);
        }
    }

    public void fail() {
        state = DownloadItem.STATE_FAILED;
        speed = 0;
        eta = "---";
        if (listener != null) {
            listener.onFailed(name);
        }
    }

    /** Back to nothing received (DownloadProgress's own). */
    public void reset() {
    }

    /** Continues after the error err; dirty: starts over. False when it cannot go on (DownloadProgress's own). */
    public boolean resume(String err, boolean dirty) {
        return false;
    }

    /** True while there is something left to fetch (DownloadProgress's own). */
    public boolean isResumable(String err) {
        return false;
    }

    /** Closes the open connections so that a stop takes effect at once. */
    protected void abortTransfers() {
        Thread t = worker;
        if (t != null) {
            // Only the worker is interrupted; a blocking call that ignores interrupts is not ended
            // by this alone.
            t.interrupt();
        }
    }

    /** Waits until the transfer thread has ended, at most millis. */
    public void waitForEnd(long millis) {
        Thread t = worker;
        // Skipped on the worker itself, where join would only sleep for the full millis.
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join(millis);
            } catch (InterruptedException e) {
                // The interrupt flag is restored so the caller can still see it.
                Thread.currentThread().interrupt();
            }
        }
    }

    /** True while the transfer thread runs. */
    public boolean isRunning() {
        Thread t = worker;
        return t != null && t.isAlive();
    }

    protected void deleteTempData() {
        if (job != null && job.getTempDir() != null) {
            deleteTree(new File(job.getTempDir()));
        }
    }

    public static void deleteTree(File f) {
        // listFiles gives null for a plain file or an unreadable folder, which is then deleted
        // directly.
        File[] list = f.listFiles();
        if (list != null) {
            for (File c : list) {
                // Children go first, because File.delete fails on a folder that is not empty;
                // failed deletes are ignored.
                deleteTree(c);
            }
        }
        f.delete();
    }

    // ---- figures ----

    /** Recomputes percent, speed (at most every second) and ETA from the bytes received. */
    protected void measure(long bytes) {
        downloaded = bytes;
        if (totalSize > 0) {
            // Capped at 100 in case more arrives than the announced size; e.g. 2500 of 10000 bytes
            // gives 25.
            progress = (int) Math.min(100, bytes * 100 / totalSize);
        }
        long now = System.currentTimeMillis();
        // The first call only takes a sample, so speed stays as it was until a second has passed.
        if (sampleTime == 0) {
            sampleTime = now;
            sampleBytes = bytes;
            return;
        }
        long dt = now - sampleTime;
        if (dt >= 1000) {
            // Bytes since the sample, scaled to one second: 3000 bytes in 1500 ms gives 2000 bytes
            // per second.
            float measured = (bytes - sampleBytes) * 1000f / dt;
            // Half old, half new: a speed of 1000 followed by a measured 3000 gives 2000, which
            // smooths jumps; a zero speed takes the measurement as it is.
            speed = speed > 0 ? speed * 0.5f + measured * 0.5f : measured;
            // Remaining bytes over speed: 6000 bytes left at 2000 per second gives 3 s, shown as
            // "00:03"; a speed of 1 or less, or no known size, gives "---".
            eta = totalSize > 0 && speed > 1 ? formatEta((long) ((totalSize - bytes) / speed)) : "---";
            // The sample moves on only after a measurement, so each speed covers at least one
            // second.
            sampleTime = now;
            sampleBytes = bytes;
        }
    }

    /** 75 gives "01:15", 3725 gives "1:02:05". */
    protected static String formatEta(long seconds) {
        // A negative value, as when more arrived than announced, shows no estimate.
        if (seconds < 0) {
            return "---";
        }
        long h = seconds / 3600, m = seconds / 60 % 60, s = seconds % 60;
        return h > 0 ? String.format("%d:%02d:%02d", h, m, s) : String.format("%02d:%02d", m, s);
    }

    private static final Object limitLock = new Object();
    /**
     * The current two-second window: its start in nanoTime, the bytes counted in it, and the limit
     * it was opened for; all are guarded by limitLock.
     */
    private static long windowStart;
    private static long windowBytes;
    private static int windowLimit;

    /**
     * Holds the caller back so that all downloads together stay under the speed limit of the
     * settings (Ko/s, 0 = none). Called after each block read, with its length.
     */
    protected static void throttle(int bytes) {
        int limit = AppSettings.getInstance().getSpeedLimit();
        if (limit <= 0) {
            return;
        }
        // Ko/s to bytes per second: a limit of 100 gives 102400.
        long perSecond = limit * 1024L;
        synchronized (limitLock) {
            long now = System.nanoTime();
            // A new limit starts a new window: the bytes counted at the old one would hold every
            // download back for (old / new) times the window at the new one.
            if (now - windowStart > 2_000_000_000L || limit != windowLimit) {
                // After 2 s the window also restarts, so a pause in traffic does not leave credit
                // for a later burst.
                windowStart = now;
                windowBytes = 0;
                windowLimit = limit;
            }
            windowBytes += bytes;
            // The time by which the counted bytes would have been sent at the limit: 51200 bytes
            // at 102400 per second are due 0.5 s after windowStart, so a call made at 0.1 s sleeps
            // 0.4 s.
            long due = windowStart + windowBytes * 1_000_000_000L / perSecond;
            long wait = due - now;
            if (wait > 0) {
                try {
                    // Sleeping while holding limitLock also holds every other download's throttle
                    // call until this one wakes, which keeps the total of all downloads under the
                    // limit, not each one.
                    Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                } catch (InterruptedException e) {
                    // An interrupt from stop ends the sleep early; the flag is restored for the
                    // transfer code to see.
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    // ---- values ----

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public DownloadJob getJob() {
        return job;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** The folder the listener names for this download, or null. */
    protected String resolveDownloadDir() {
        // Asks the listener on each call; with no listener set, the result is null.
        return listener != null ? listener.getDownloadDir(name) : null;
    }

    /** The request this download runs. */
    public DownloadRequest getSource() {
        return request;
    }

    public DownloadRequest getRequest() {
        return getSource();
    }

    public float getSpeed() {
        return speed;
    }

    public int getProgress() {
        return progress;
    }

    public long getDownloaded() {
        return downloaded;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public String getEta() {
        return eta;
    }

    public boolean isAssembling() {
        return state == DownloadItem.STATE_ASSEMBLING;
    }

    /** True while a conversion (ffmpeg) runs on the download. */
    public boolean isConverting() {
        return false;
    }

    public boolean isPaused() {
        // Finished wins, so a completed download never counts as paused, even when stop came after
        // the end.
        return stopped && !finished;
    }

    public boolean isCompleted() {
        return finished;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    /** Keeps the info; the dimensions are not used. */
    public void setInfo(String info, String dimensions) {
        this.info = info;
    }

    /** The text shown under the name: the error of a failed download, otherwise its info. */
    public String getDetail() {
        // The error shows only in the failed state; otherwise the info, which may be null.
        return state == DownloadItem.STATE_FAILED && error != null ? error : info;
    }

    /** How often, in milliseconds, the figures are worth showing again. */
    public int getUpdateInterval() {
        // Fixed at 500 ms for every plain download.
        return 500;
    }

    public int getType() {
        return TYPE_HTTP;
    }

    public boolean isSeeding() {
        return false;
    }

    /** Settings of this download that differ from the global ones; a plain download has none. */
    public DownloadResult getSettings(AppSettings settings) {
        return null;
    }

    /** A plain download has no label. */
    public void setLabel(String label) {
    }

    /** True when the download may be removed from the list now: it does not run. */
    public boolean isRemovable(String label) {
        // Any download whose worker has ended may be removed, whatever the label.
        return !isRunning();
    }

    public boolean hasTorrentName() {
        return false;
    }

    /** A plain download has no comment. */
    public void setComment(String comment) {
    }
}
