/*
 * Runs one download job. start() either reads the cut that a previous run left in segments.txt, or
 * probes the server with a Range request from byte 0. It then starts one daemon thread per
 * unfinished segment, and each appends to its segN file. The calling thread polls the workers and
 * reports progress until all have ended. It then checks for a stop, a failure and completeness
 * before assemble() joins the files. Workers share open, failCode, rangeSupported and the
 * inherited stopped flag. fail() keeps only the first error and closes every open request, so the
 * other workers end too.
 */
package wdm.downloaders.http;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.DownloadItem;
import app.DownloadManager;
import app.util.FileLogger;
import wdm.license.FreeMode;
import wdm.downloaders.DownloadJob;
import wdm.downloaders.DownloadResult;
import wdm.downloaders.DownloadStatus;
import wdm.downloaders.Downloader.DownloadRequest;
import wdm.downloaders.Segment;
import wdm.downloaders.SegmentedDownload;
import wdm.network.http.HttpRequest;

/**
 * Downloads one URL over HTTP in Range segments, each written to a file of its own under the job's
 * temp folder (seg0, seg1, ... and segments.txt, which records the cut). The segments are then
 * joined into the target file. A stopped download continues from the segment files. A server that
 * does not answer a Range request with 206 gets one segment, which starts over from 0 on resume.
 *
 * State while it runs: 110 downloading, 910 assembling; at the end 100, 130 or 140.
 */
public class HttpDownloader extends DownloadStatus {

    /** Segments are not cut smaller than this. */
    private static final long MIN_SEGMENT = 64 * 1024;
    private static final String STATE_FILE = "segments.txt";

    /**
     * Every request that connect() opened and closeRequest() has not yet closed. A copy-on-write
     * list lets fail() and abortTransfers() walk it while workers add and remove entries.
     */
    private final List<HttpRequest> open = new CopyOnWriteArrayList<>();
    /**
     * Set by the probe or by readState(). It decides whether workers send a Range header and
     * require a 206 answer.
     */
    private volatile boolean rangeSupported;
    /**
     * 0 means no failure; only the first nonzero code is kept, together with its message.
     */
    private volatile int failCode;
    private volatile String failMessage;

    public HttpDownloader(DownloadJob job) {
        super(job);
    }

    @Override
    public DownloadResult start(DownloadJob job) throws Exception {
        this.job = job;
        DownloadRequest req = job.getRequest();
        // Cleared at each start, so a resumed run does not inherit the previous run's failure.
        failCode = 0;
        failMessage = null;
        state = DownloadItem.STATE_DOWNLOADING;
        File dir = new File(job.getTempDir());
        dir.mkdirs();
        HttpRequest first = null;
        try {
            // Besides the segments, readState() restores totalSize and rangeSupported from the
            // record.
            ArrayList<Segment> segs = readState(dir);
            if (segs == null) {
                // First run: a Range request tells whether the server can send parts.
                first = connect(req, 0, -1, true);
                int code = first.getResponseCode();
                if (code >= 400) {
                    return DownloadResult.failed(code, "HTTP " + code);
                }
                long total = -1;
                // Only a 206 answer carries a Content-Range from which the total can be read.
                if (code == 206) {
                    total = totalFromContentRange(first.getResponseHeader("Content-Range"));
                }
                if (code == 206 && total > 0) {
                    rangeSupported = true;
                    closeRequest(first);
                    first = null;
                    // The probe is closed and each worker opens its own ranged request. Example:
                    // with a total of 1048576 bytes and a maximum of 8 segments, 1048576 / 65536
                    // is 16, which gives 8 segments.
                    segs = new SegmentedDownload(total, segmentCount(total, job.getMaxSegments())).getSegments();
                } else {
                    // 200 (or 206 without a total): the whole file in one segment, from this answer.
                    rangeSupported = false;
                    // Only a 200 answer's Content-Length is taken as the size. Otherwise the size
                    // stays -1, and the single segment gets end -1.
                    total = code == 200 ? first.getContentLength() : -1;
                    segs = new ArrayList<>();
                    segs.add(new Segment(0, total > 0 ? total : -1));
                }
                // An unknown size is kept as 0.
                totalSize = Math.max(0, total);
                // Checked before any byte is written. An unknown size passes as 0 here, and
                // fetch() checks the bytes as they arrive.
                if (!allowed(totalSize)) {
                    closeRequest(first);
                    return DownloadResult.failed(102, "Mode gratuit : fichier de plus de 20 Mo");
                }
                // The cut is written before fetching starts, so a stop at any point leaves a
                // record that the next start resumes from.
                writeState(dir, segs, totalSize, rangeSupported);
                FileLogger.log("HTTP " + job.getFileName() + " : " + totalSize + " octets, " + segs.size() + " segment(s)"
                        + (rangeSupported ? "" : " (pas de Range)"));
            } else if (!rangeSupported) {
                // A server without Range cannot continue: the single segment starts over.
                new File(dir, "seg0").delete();
            }
            for (int i = 0; i < segs.size(); i++) {
                Segment s = segs.get(i);
                // Progress is not stored; it is taken from each segment file's length, which is 0
                // when the file does not exist. It is capped at the segment's length.
                long have = new File(dir, "seg" + i).length();
                s.setDownloaded(s.getLength() >= 0 ? Math.min(have, s.getLength()) : have);
            }
            SegmentedDownload sd = new SegmentedDownload();
            sd.setSegments(segs);
            // The same Segment objects go into sd, so the workers' counters show up in
            // sd.getDownloaded() and in the inherited progress.
            segmentedDownload = sd;

            List<Thread> workers = new ArrayList<>();
            for (int i = 0; i < segs.size(); i++) {
                Segment s = segs.get(i);
                if (s.isComplete()) {
                    continue;
                }
                final int index = i;
                // first is still open only in the no-Range first run. Segment 0 then reads the
                // body of the probe's answer instead of asking again.
                final HttpRequest given = i == 0 ? first : null;
                Thread t = new Thread(() -> fetch(req, dir, index, s, given), "wdm-segment-" + job.getId() + "-" + i);
                t.setDaemon(true);
                workers.add(t);
                if (given != null) {
                    // The worker now owns the probe, so it is cleared here to keep the
                    // closeRequest calls below from closing it under the worker.
                    first = null;
                }
            }
            // Closes the probe when no worker took it.
            closeRequest(first);
            for (Thread t : workers) {
                t.start();
            }
            while (anyAlive(workers)) {
                measure(sd.getDownloaded());
                if (listener != null) {
                    listener.onProgress(name);
                }
                // Sleeps in 50 ms steps up to the update interval, so the loop ends soon after the
                // last worker does.
                for (int waited = 0; waited < getUpdateInterval() && anyAlive(workers); waited += 50) {
                    Thread.sleep(50);
                }
            }
            // One last measure after the workers end, so the final count is reported.
            measure(sd.getDownloaded());
            // A stop is checked before a failure, so a stop is reported as paused even if some
            // worker also set a failure code.
            if (stopped) {
                return DownloadResult.paused();
            }
            if (failCode != 0) {
                return DownloadResult.failed(failCode, failMessage);
            }
            for (Segment s : segs) {
                // Known-length segments must be complete. An unknown-length segment is accepted
                // with whatever its stream gave.
                if (s.getLength() >= 0 && !s.isComplete()) {
                    return DownloadResult.failed(102, "Segment incomplet");
                }
            }
            if (totalSize <= 0) {
                // With no announced size, the bytes received become the size.
                totalSize = sd.getDownloaded();
            }
            return assemble(dir, segs);
        } finally {
            // Closes the probe on an early return or an exception; by this point it is null
            // whenever a worker took it.
            closeRequest(first);
        }
    }

    /**
     * Fetches what is missing of one segment, appending to its file. A broken transfer fails the
     * download; a later resume continues from the bytes the file already holds.
     */
    private void fetch(DownloadRequest req, File dir, int index, Segment s, HttpRequest given) {
        File file = new File(dir, "seg" + index);
        byte[] buf = new byte[16384];
        HttpRequest r = given;
        try {
            // Checked before connecting, so no request is opened after a stop or after another
            // segment has failed.
            if (stopped || failCode != 0) {
                return;
            }
            // Resumes after the bytes already held: start 1000 with 300 downloaded asks from 1300.
            long from = s.getStart() + s.getDownloaded();
            if (r == null) {
                // The Range end is inclusive while the segment end is exclusive, hence end - 1.
                r = connect(req, from, s.getEnd() - 1, rangeSupported);
                int code = r.getResponseCode();
                if (code >= 400) {
                    fail(code, "HTTP " + code);
                    return;
                }
                // A server that answered 206 at the probe but now sends something else would send
                // the whole body; appending that would corrupt the segment.
                if (rangeSupported && code != 206) {
                    fail(102, "Le serveur ne renvoie plus de partie (HTTP " + code + ")");
                    return;
                }
            }
            InputStream in = r.getInputStream();
            // Opened in append mode, so resumed bytes follow the ones already in the file.
            try (OutputStream out = new FileOutputStream(file, true)) {
                while (!stopped && failCode == 0) {
                    // A known length caps each read, so a segment never takes more than its share.
                    // An unknown length reads full buffers until the stream ends.
                    long left = s.getLength() >= 0 ? s.getLength() - s.getDownloaded() : buf.length;
                    if (left <= 0) {
                        break;
                    }
                    int n = in.read(buf, 0, (int) Math.min(buf.length, left));
                    if (n < 0) {
                        break;
                    }
                    out.write(buf, 0, n);
                    // The counter is raised only after the write, so the file length and the
                    // counter agree when a later start resumes.
                    s.setDownloaded(s.getDownloaded() + n);
                    if (s.getLength() < 0 && s.getDownloaded() > FreeMode.FREE_LIMIT_BYTES) {
                        // Size not announced: refused once the bytes received pass the limit.
                        allowed(s.getDownloaded());
                    }
                    throttle(n);
                }
            }
            // Normal ends are a stop, another segment's failure, an unknown-length stream that has
            // ended, or a complete segment. A known-length stream that ends short is a failure.
            if (stopped || failCode != 0 || s.getLength() < 0 || s.isComplete()) {
                return;
            }
            FileLogger.log("Segment " + index + " interrompu à " + s.getDownloaded());
            fail(102, "Connexion interrompue");
        } catch (IOException e) {
            // A stop closes the open requests, which can make the read throw, so that exception is
            // not reported as a failure.
            if (stopped) {
                return;
            }
            FileLogger.log("Segment " + index + " : " + e);
            fail(102, e.getMessage());
        } finally {
            // Also removes the request from open, whether this worker opened it or took it from
            // the probe.
            closeRequest(r);
        }
    }

    /**
     * False when free mode refuses this many bytes; the item is then removed (which stops this
     * download), as FreeMode's own sweep removes an oversized download.
     */
    private boolean allowed(long bytes) {
        // Returns true when FreeMode.refuseOversizedDownload returns true for this byte count.
        // Otherwise the item is deleted and false is returned.
        if (FreeMode.refuseOversizedDownload("downloader", bytes)) {
            return true;
        }
        DownloadManager.getInstance().deleteItems(new ArrayList<String>(List.of(job.getId())), true);
        return false;
    }

    /**
     * Synchronized so that two workers failing at once record a single code. Later failures are
     * ignored.
     */
    private synchronized void fail(int code, String message) {
        if (failCode == 0) {
            failCode = code;
            failMessage = message;
            // The other segments stop too.
            for (HttpRequest r : open) {
                r.close();
            }
        }
    }

    /** Joins the segment files into the target file, then removes the temp folder. */
    private DownloadResult assemble(File dir, ArrayList<Segment> segs) throws IOException {
        state = DownloadItem.STATE_ASSEMBLING;
        if (listener != null) {
            listener.onProgress(name);
        }
        File target = job.getTargetFile();
        target.getParentFile().mkdirs();
        // A single segment file is moved rather than copied.
        if (segs.size() == 1) {
            Files.move(new File(dir, "seg0").toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } else {
            // The target is truncated, then the files are appended in segment order.
            try (FileChannel outCh = new FileOutputStream(target).getChannel()) {
                for (int i = 0; i < segs.size(); i++) {
                    try (FileChannel inCh = new FileInputStream(new File(dir, "seg" + i)).getChannel()) {
                        long pos = 0, len = inCh.size();
                        // transferTo may move fewer bytes than asked, hence the loop until the
                        // whole file is copied.
                        while (pos < len) {
                            pos += inCh.transferTo(pos, len - pos, outCh);
                        }
                    }
                }
            }
        }
        // Reached only after the target is fully written. An exception above leaves the segment
        // files and segments.txt in place for a resume.
        deleteTree(dir);
        // The size reported is taken from the finished file.
        downloaded = target.length();
        if (totalSize <= 0) {
            totalSize = downloaded;
        }
        FileLogger.log("Assemblé : " + target.getAbsolutePath() + " (" + downloaded + " octets)");
        return DownloadResult.done(target.getAbsolutePath());
    }

    /** Opens a GET for bytes from..to (to &lt; 0: to the end); ranged false sends no Range header. */
    private HttpRequest connect(DownloadRequest req, long from, long to, boolean ranged) throws IOException {
        HttpRequest r = new HttpRequest(req.getUrl());
        // The request's own headers go first. The Range header is then set, or removed when the
        // request carried one but no Range is wanted.
        r.addHeaders(req.getHeaders());
        if (ranged) {
            r.setRange(from, to);
        } else {
            r.removeHeader("Range");
        }
        // Registered before connecting so that a stop during the connect can close it. Checking
        // stopped after adding catches a stop whose abortTransfers ran just before.
        open.add(r);
        if (stopped) {
            throw new IOException("arrêté");
        }
        r.connect();
        return r;
    }

    /**
     * Accepts null, so callers can pass a request variable that may already be cleared.
     */
    private void closeRequest(HttpRequest r) {
        if (r != null) {
            r.close();
            open.remove(r);
        }
    }

    @Override
    protected void abortTransfers() {
        // Closes without removing from open; each worker's closeRequest removes its own request.
        for (HttpRequest r : open) {
            r.close();
        }
    }

    private static boolean anyAlive(List<Thread> threads) {
        for (Thread t : threads) {
            if (t.isAlive()) {
                return true;
            }
        }
        return false;
    }

    /** maxSegments, fewer when the parts would be smaller than MIN_SEGMENT. */
    static int segmentCount(long total, int maxSegments) {
        // Example: a total of 200000 with a maximum of 8 gives 200000 / 65536 = 3 segments.
        // Anything under 64 KiB gives 1.
        return (int) Math.max(1, Math.min(maxSegments, total / MIN_SEGMENT));
    }

    /** "bytes 0-99/5000" gives 5000; "*" or a missing header gives -1. */
    static long totalFromContentRange(String value) {
        if (value == null) {
            return -1;
        }
        int slash = value.lastIndexOf('/');
        try {
            // Takes the text after the last '/', so any part before it is ignored.
            return slash < 0 ? -1 : Long.parseLong(value.substring(slash + 1).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** segments.txt: "total rangeSupported", then "start end" for each segment. */
    private static void writeState(File dir, ArrayList<Segment> segs, long total, boolean ranges) throws IOException {
        // Overwrites any earlier record. Example content: "1048576 true", then "0 131072", "131072
        // 262144" and so on.
        try (PrintWriter w = new PrintWriter(new File(dir, STATE_FILE), "UTF-8")) {
            w.println(total + " " + ranges);
            for (Segment s : segs) {
                w.println(s.getStart() + " " + s.getEnd());
            }
        }
    }

    /** The segments a previous run recorded, or null when there was none (or the record is damaged). */
    private ArrayList<Segment> readState(File dir) {
        File f = new File(dir, STATE_FILE);
        if (!f.isFile()) {
            return null;
        }
        try (BufferedReader r = new BufferedReader(new FileReader(f))) {
            // An empty file makes readLine return null, and a short first line makes head[1] fail.
            // Both are caught, so start() probes again as on a first run.
            String[] head = r.readLine().trim().split(" ");
            long total = Long.parseLong(head[0]);
            boolean ranges = Boolean.parseBoolean(head[1]);
            ArrayList<Segment> segs = new ArrayList<>();
            String line;
            while ((line = r.readLine()) != null) {
                if (line.isBlank()) {
                    continue;
                }
                String[] p = line.trim().split(" ");
                segs.add(new Segment(Long.parseLong(p[0]), Long.parseLong(p[1])));
            }
            // A header with no segment lines is treated as no record.
            if (segs.isEmpty()) {
                return null;
            }
            // The shared fields are set only after the whole record has parsed, so a damaged
            // record leaves them unchanged.
            totalSize = total;
            rangeSupported = ranges;
            return segs;
        } catch (Exception e) {
            FileLogger.log(e);
            return null;
        }
    }
}
