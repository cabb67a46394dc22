/*
 * Runs a BitTorrent download on a background thread through the ttorrent client and reports
 * progress through the inherited DownloadStatus fields and the listener. start spawns a thread
 * that runs run(). That thread finds the .torrent file, copies it into the job directory, chooses
 * a destination folder, loads the torrent, picks a local IPv4 address, and blocks in the client
 * until it ends. A second monitor thread polls the torrent once a second and updates downloaded
 * bytes, one pseudo-segment, a smoothed speed, progress and ETA. The threads share the running and
 * stopped flags; stop sets both, stops the client and interrupts both threads.
 */
package wdm.downloaders.torrent;

import com.turn.ttorrent.client.Client;
import com.turn.ttorrent.client.SharedTorrent;

import app.DownloadItem;
import wdm.license.FreeMode;
import wdm.downloaders.DownloadResult;
import wdm.downloaders.DownloadStatus;
import wdm.downloaders.Segment;
import wdm.downloaders.SegmentedDownload;
import app.AppSettings;
import wdm.downloaders.Downloader.DownloadRequest;
import wdm.downloaders.Downloader.TorrentDownloadRequest;
import app.util.FileLogger;

/**
 * Downloads a torrent with the ttorrent client.
 */
public class TorrentDownloader extends DownloadStatus implements Runnable {
    /**
     * Holds the stored torrent file path, which is rewritten and saved once the file has been
     * copied into the job directory.
     */
    private TorrentDownloadRequest source;
    private Client client;
    private SharedTorrent torrent;
    private Thread clientThread;
    private Thread monitorThread;
    /**
     * Cleared in run's finally block and in stop; the monitor loop checks it before every poll.
     */
    private volatile boolean running;
    /**
     * Stays null until run has loaded the torrent, so hasTorrentName is false and getName returns
     * null before then.
     */
    private String torrentName;

    public TorrentDownloader(String name, String path, TorrentDownloadRequest source) {
        this.name = name;
        // The job directory is the given path plus the download name, made absolute; run looks for
        // a .torrent file there when the stored path is missing.
        this.path = new java.io.File(path, name).getAbsolutePath();
        this.source = source;
        this.eta = "---";
        this.files = new java.util.ArrayList<>();
    }

    @Override
    public void start() {
        // When this check returns false, start returns without touching the flags or creating a
        // thread.
        if (!FreeMode.refuseOversizedDownload("downloader", 0L)) {
            return;
        }
        stopped = false;
        running = true;
        // Creates the job directory so the .torrent copy in run has a place to go.
        new java.io.File(path).mkdirs();
        clientThread = new Thread(this, "TorrentDownloader-" + name);
        clientThread.start();
    }

    @Override
    public void run() {
        try {
            // Find torrent file: the stored path first, otherwise any .torrent file
            // in this job directory.
            java.io.File torrentFile = null;
            if (!app.util.StringUtil.isBlank(source.getTorrentFile())) {
                torrentFile = new java.io.File(source.getTorrentFile());
            }
            // The fallback takes the first matching entry in whatever order listFiles returns.
            if (torrentFile == null || !torrentFile.exists()) {
                java.io.File jobDir = new java.io.File(path);
                java.io.File[] files = jobDir.listFiles();
                if (files != null) {
                    for (java.io.File f : files) {
                        if (f.getName().endsWith(".torrent")) {
                            torrentFile = f;
                            break;
                        }
                    }
                }
            }
            if (torrentFile == null || !torrentFile.exists()) {
                FileLogger.writeLine("Torrent file not found: " + source.getTorrentFile());
                errorCode = 135;
                if (listener != null) listener.onFailed(name);
                return;
            }

            java.io.File jobTorrentFile = new java.io.File(path, torrentFile.getName());
            // Copies only when the job directory has no file of that name and the source is not
            // already that file. The request is then repointed and saved, so a later run finds the
            // copy directly.
            if (!jobTorrentFile.exists() && !torrentFile.getAbsolutePath().equals(jobTorrentFile.getAbsolutePath())) {
                try {
                    java.nio.file.Files.copy(torrentFile.toPath(), jobTorrentFile.toPath());
                    source.setTorrentFile(jobTorrentFile.getAbsolutePath());
                    source.save();
                    torrentFile = jobTorrentFile;
                } catch (Exception ignored) {
                    // Downloading can still continue from the original file if copying fails.
                }
            }

            // Resolve the destination folder right before the torrent starts.
            String chosenPath = null;
            if (listener != null) {
                try {
                    // The listener's choice comes first; if it throws or gives nothing, the folder
                    // the manager keeps for the item is used, and then the application default.
                    chosenPath = resolveDownloadDir();
                } catch (Exception ignored) {
                    chosenPath = null;
                }
            }
            if (chosenPath == null || chosenPath.isEmpty()) {
                DownloadItem item = app.DownloadManager.getInstance().findItem(name);
                if (item != null) {
                    chosenPath = app.DownloadManager.getInstance().getFolder(item);
                }
            }
            if (chosenPath == null || chosenPath.isEmpty()) {
                chosenPath = AppSettings.getInstance().getDownloadDir();
            }
            java.io.File destination = new java.io.File(chosenPath);
            destination.mkdirs();

            // Load torrent
            FileLogger.writeLine("Loading torrent from: " + torrentFile.getAbsolutePath() +
                               " to dest: " + destination.getAbsolutePath());
            torrent = SharedTorrent.fromFile(torrentFile, destination);
            // totalSize is set before the monitor starts as the ETA and the segment end depend on
            // it.
            totalSize = torrent.getSize();

            torrentName = torrent.getName();

            // Find the network address
            java.net.InetAddress address = null;
            try {
                java.util.Enumeration<java.net.NetworkInterface> nis =
                    java.net.NetworkInterface.getNetworkInterfaces();
                // Skips loopback and down interfaces and takes the first non-loopback IPv4
                // address; the outer loop stops as soon as one is found.
                while (nis.hasMoreElements() && address == null) {
                    java.net.NetworkInterface ni = nis.nextElement();
                    if (ni.isLoopback() || !ni.isUp()) continue;
                    java.util.Enumeration<java.net.InetAddress> addrs = ni.getInetAddresses();
                    while (addrs.hasMoreElements()) {
                        java.net.InetAddress candidate = addrs.nextElement();
                        if (candidate instanceof java.net.Inet4Address && !candidate.isLoopbackAddress()) {
                            address = candidate;
                            break;
                        }
                    }
                }
            } catch (Exception ignored) {
                // fall back to the local host address below
            }
            if (address == null) {
                // If no such address exists, the local host address is used; an exception here
                // reaches the outer catch and is reported as a failure.
                address = java.net.InetAddress.getLocalHost();
            }

            client = new Client(address, torrent);
            client.setMaxDownloadRate(0);
            client.setMaxUploadRate(50.0);
            // onStarted fires before the monitor starts and before the client begins sharing.
            if (listener != null) listener.onStarted(name);

            // Start monitor thread
            startMonitor();

            FileLogger.writeLine("Starting BitTorrent client download for: " +
                               torrent.getName() + " on " + address.getHostAddress());
            client.share(0);
            // Blocks this thread until the client ends, so the state checks below only run after
            // that.
            client.waitForCompletion();

            // After a stop, no completion or failure is reported, because stop has already sent
            // onStopped.
            if (stopped) return;

            Client.ClientState state = client.getState();
            FileLogger.writeLine("Torrent finished with state: " + state);
            // A torrent counts as completed if the state says so or the torrent itself reports
            // full completion. The ERROR branch is reached only when neither holds.
            if (state == Client.ClientState.DONE || state == Client.ClientState.SEEDING
                    || torrent.isComplete() || torrent.getCompletion() >= 100f) {
                finished = true;
                progress = 100;
                downloaded = totalSize;
                if (listener != null) listener.onCompleted(name);
            } else if (state == Client.ClientState.ERROR) {
                errorCode = 102;
                if (listener != null) listener.onFailed(name);
            }
        } catch (Exception e) {
            FileLogger.log(e);
            // Exceptions raised while stopping are logged but not reported as failures.
            if (!stopped) {
                errorCode = 102;
                if (listener != null) listener.onFailed(name);
            }
        } finally {
            // Ends the monitor loop at its next check, whatever the outcome.
            running = false;
        }
    }

    /**
     * Blends a new speed sample into the previous estimate. Without new bytes the
     * estimate halves, and drops to zero once it falls below 1024 bytes/s.
     */
    static float smoothSpeed(float previousSpeed, long deltaBytes, long elapsedMillis) {
        // Returns the previous estimate unchanged when no time has passed, which avoids dividing
        // by zero.
        if (elapsedMillis <= 0) return previousSpeed;

        // Example: 3000 bytes over 1500 ms gives 2000 bytes/s.
        float measuredSpeed = (deltaBytes / (float) elapsedMillis) * 1000f;
        if (measuredSpeed > 0f) {
            // Example: a previous 1000 and a measured 2000 give 600 + 800 = 1400; with no previous
            // estimate, the first sample is used as is.
            return previousSpeed > 0f
                    ? previousSpeed * 0.6f + measuredSpeed * 0.4f
                    : measuredSpeed;
        }

        // Example: 3000 decays to 1500, and then 750 becomes 0.
        float decayedSpeed = previousSpeed * 0.5f;
        return decayedSpeed < 1024f ? 0f : decayedSpeed;
    }

    private void startMonitor() {
        monitorThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // -1 marks that there is no baseline yet, so the first poll only records values
                // and computes no speed.
                long previousTotal = -1;
                long previousDownloaded = -1;
                long previousTime = System.currentTimeMillis();
                // A single pseudo-segment covering the whole torrent
                segmentedDownload = new SegmentedDownload();
                segmentedDownload.setConnectionCount(1);
                segmentedDownload.setSize(1L);
                while (running && !stopped) {
                    try {
                        Thread.sleep(1000);
                        // Skips polls until run has created both the torrent and the client.
                        if (torrent == null || client == null) continue;

                        // currentTotal is the torrent's download counter; currentDownloaded is
                        // size minus bytes left. The speed uses whichever of the two grew more.
                        long currentTotal = torrent.getDownloaded();
                        long currentDownloaded = Math.max(0, torrent.getSize() - torrent.getLeft());

                        downloaded = currentDownloaded;

                        // Update pseudo-segment
                        Segment seg = segmentedDownload.getSegments().get(0);
                        seg.setStart(0);
                        // The end is never below the downloaded count, so the segment never shows
                        // more bytes than its length.
                        seg.setEnd(Math.max(totalSize, currentDownloaded));
                        seg.setDownloaded(currentDownloaded);

                        long currentTime = System.currentTimeMillis();
                        long elapsedMillis = currentTime - previousTime;

                        if (previousTotal < 0) {
                            previousTotal = currentTotal;
                            previousDownloaded = currentDownloaded;
                            previousTime = currentTime;
                        } else if (elapsedMillis > 0) {
                            long totalDelta = Math.max(0, currentTotal - previousTotal);
                            long downloadedDelta = Math.max(0, currentDownloaded - previousDownloaded);
                            // Example: the counter rose 500 and size minus left rose 2000, so 2000
                            // bytes go to smoothSpeed.
                            long deltaBytes = Math.max(totalDelta, downloadedDelta);
                            speed = smoothSpeed(speed, deltaBytes, elapsedMillis);

                            previousTotal = currentTotal;
                            previousDownloaded = currentDownloaded;
                            previousTime = currentTime;
                        }

                        float completion = torrent.getCompletion(); // 0-100
                        // Truncates, so 99.7 shows as 99 until the torrent reports a full 100.
                        progress = (int) completion;

                        // Calculate ETA
                        if (speed > 0 && totalSize > downloaded) {
                            // Example: 10485760 bytes left at 1048576 bytes/s gives 10 seconds.
                            long etaSeconds = (long) ((totalSize - downloaded) / speed);
                            eta = app.util.SizeFormat.formatDuration((int) etaSeconds);
                        } else {
                            eta = "---";
                        }

                        if (listener != null) listener.onProgress(name);

                        // The monitor ends on full completion even while the client thread may
                        // still be running.
                        if (completion >= 100f) break;
                    } catch (InterruptedException e) {
                        // Interrupts from stop end the loop at once instead of waiting for the
                        // next flag check.
                        break;
                    } catch (Exception e) {
                        // Any other error is logged, and polling continues on the next second.
                        FileLogger.log(e);
                    }
                }
            }
        }, "TorrentMonitor-" + name);
        monitorThread.start();
    }

    @Override
    public void stop() {
        // Both flags are set before the client stops, so run's post-wait check and catch block see
        // the stop.
        stopped = true;
        running = false;
        if (client != null) {
            try { client.stop(); } catch (Exception e) { FileLogger.log(e); }
        }
        if (clientThread != null) clientThread.interrupt();
        if (monitorThread != null) monitorThread.interrupt();
        if (listener != null) {
            listener.onStopped(name);
            // The listener is cleared, so later null checks in run and the monitor skip their
            // callbacks.
            listener = null;
        }
    }

    @Override
    public void restart() {
        stopped = false;
        // start repeats the license check and launches a new client thread, which loads the
        // torrent from the file again.
        start();
    }

    @Override
    public int getType() { return 1005; }

    @Override
    public boolean isSeeding() { return false; }

    @Override
    public DownloadResult getSettings(AppSettings settings) { return null; }

    @Override
    public void setLabel(String label) {}

    @Override
    public boolean isRemovable(String label) { return false; }

    @Override
    public boolean hasTorrentName() {
        return torrentName != null;
    }

    @Override
    public String getName() {
        // Returns the name read from the torrent, not the name given to the constructor.
        return torrentName;
    }

    @Override
    public void setComment(String comment) {}

    @Override
    public DownloadRequest getSource() {
        return source;
    }
}
