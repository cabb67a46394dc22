/*
 * Shared base of the ffmpeg-based downloads: helpers to locate ffmpeg, pick an output extension
 * and format request headers, plus runFfmpeg. runFfmpeg builds the command line and starts the
 * process, then reads the key=value progress from stdout on the calling thread, while a daemon
 * thread reads stderr for the input duration and the last error lines. Each total_size report goes
 * to onFfmpegProgress, which subclasses override, and abortTransfers kills the process held in the
 * process field, so a stop can come from any thread.
 */
package wdm.downloaders.media;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.util.FileLogger;
import app.util.MediaUtils;
import wdm.downloaders.DownloadJob;
import wdm.downloaders.DownloadStatus;
import wdm.network.http.HttpHeader;

/**
 * A download that ends in an ffmpeg run (DASH merge, HLS playlist). runFfmpeg runs ffmpeg on the
 * download thread, follows its progress and stops it when the download is stopped.
 */
abstract class FfmpegDownload extends DownloadStatus {

    /**
     * Matches the duration line ffmpeg prints on stderr for its input; group 3 keeps the fraction
     * of a second.
     */
    private static final Pattern DURATION = Pattern.compile("Duration: (\\d+):(\\d\\d):(\\d\\d(?:\\.\\d+)?)");

    /**
     * Set only while a run is live, so abortTransfers on another thread can kill it.
     */
    private volatile Process process;
    /** The last lines ffmpeg wrote to stderr, for the error text. */
    private final ArrayDeque<String> lastLines = new ArrayDeque<>();
    /** Of the input, in microseconds; 0 until ffmpeg names it. */
    private volatile long durationUs;

    FfmpegDownload(DownloadJob job) {
        super(job);
    }

    /** The ffmpeg of the settings' tools folder or PATH, or null when there is none. */
    static File findFfmpeg() {
        File f = MediaUtils.getFfmpegFile();
        // A file that is set but does not exist counts as no ffmpeg.
        return f != null && f.exists() ? f : null;
    }

    /** The extension of the job's file (without the dot), or def when it has none. */
    static String extensionOf(String fileName, String def) {
        int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
        // Example: "clip.webm" gives "webm"; "clip." (dot last), ".hidden" (dot first), a name
        // without a dot or null give def.
        return dot > 0 && dot < fileName.length() - 1 ? fileName.substring(dot + 1).toLowerCase() : def;
    }

    /**
     * The headers as ffmpeg's -headers value ("Name: value\r\n" lines); the ones the connection
     * manages itself are left out. Null when none is left.
     */
    static String headerLines(Iterable<HttpHeader> headers) {
        if (headers == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (HttpHeader h : headers) {
            String n = h.getName();
            if (n == null || h.getValue() == null || n.equalsIgnoreCase("range") || n.equalsIgnoreCase("host")
                    || n.equalsIgnoreCase("content-length") || n.equalsIgnoreCase("connection")) {
                continue;
            }
            // Each kept header ends with CRLF, the form that ffmpeg's -headers option takes; an
            // empty result gives null, so callers add no -headers at all.
            sb.append(n).append(": ").append(h.getValue()).append("\r\n");
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    /**
     * Runs ffmpeg with these arguments (after the program itself, before the output file) writing
     * out, and returns its exit code; -1 when it was stopped. While it runs, downloaded follows the
     * bytes written and, once the input duration is known, progress the time written.
     */
    protected int runFfmpeg(File ffmpeg, List<String> args, File out) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add(ffmpeg.getAbsolutePath());
        cmd.add("-hide_banner");
        // -nostdin keeps ffmpeg off the console, -y overwrites out without asking, and -progress
        // pipe:1 with -nostats sends key=value progress lines to stdout; the output path must stay
        // last.
        cmd.add("-nostdin");
        cmd.add("-y");
        cmd.addAll(args);
        cmd.add("-progress");
        cmd.add("pipe:1");
        cmd.add("-nostats");
        cmd.add(out.getAbsolutePath());
        FileLogger.writeLine("ffmpeg : " + String.join(" ", cmd));

        synchronized (lastLines) {
            // Cleared for each run, so lastError never returns a line from an earlier run.
            lastLines.clear();
        }
        durationUs = 0;
        Process p = new ProcessBuilder(cmd).start();
        process = p;
        // A stop that came before process was set found nothing to kill, so it is checked again
        // once the process exists.
        if (stopped) {
            p.destroyForcibly();
        }
        // stderr is drained on its own thread, because a full, unread pipe could block ffmpeg
        // while this thread waits on stdout.
        Thread errReader = new Thread(() -> readErrors(p), "wdm-ffmpeg-err-" + getId());
        errReader.setDaemon(true);
        errReader.start();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            long outUs = 0;
            // The loop ends when ffmpeg closes stdout, on exit or when it is killed.
            for (String line; (line = r.readLine()) != null;) {
                int eq = line.indexOf('=');
                if (eq <= 0) {
                    continue;
                }
                String key = line.substring(0, eq), value = line.substring(eq + 1).trim();
                try {
                    // outUs keeps the latest time seen, and each total_size line reports it
                    // together with the bytes and the duration known so far.
                    if (key.equals("out_time_us") || key.equals("out_time_ms")) {
                        // Both carry microseconds ("out_time_ms" is an old misnomer).
                        outUs = Long.parseLong(value);
                    } else if (key.equals("total_size")) {
                        onFfmpegProgress(Long.parseLong(value), outUs, durationUs);
                    }
                } catch (NumberFormatException ignored) {
                    // "N/A" before the first packet
                }
            }
        }
        int code = p.waitFor();
        // The stderr thread gets up to 2 s more, so lastError can see ffmpeg's final lines.
        errReader.join(2000);
        process = null;
        // A killed process exits with its own code; stopped turns it into -1, so callers do not
        // report a stop as a failure.
        if (stopped) {
            return -1;
        }
        if (code != 0) {
            FileLogger.writeLine("ffmpeg a échoué (code " + code + ") : " + lastError());
        }
        return code;
    }

    /** Called for every progress report of ffmpeg: bytes written, time written, input duration (µs). */
    protected void onFfmpegProgress(long bytes, long outUs, long durUs) {
    }

    private void readErrors(Process p) {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getErrorStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null;) {
                Matcher m = DURATION.matcher(line);
                // Only the first match counts. Example: "Duration: 01:02:03.50" gives (3600 + 120
                // + 3.5) × 1 000 000 = 3 723 500 000 µs.
                if (durationUs == 0 && m.find()) {
                    durationUs = (long) ((Long.parseLong(m.group(1)) * 3600 + Long.parseLong(m.group(2)) * 60
                            + Double.parseDouble(m.group(3))) * 1_000_000L);
                }
                synchronized (lastLines) {
                    lastLines.addLast(line);
                    if (lastLines.size() > 8) {
                        lastLines.removeFirst();
                    }
                }
            }
        } catch (Exception ignored) {
            // the process ended
        }
    }

    /** The last line ffmpeg wrote to stderr, or "". */
    protected String lastError() {
        synchronized (lastLines) {
            return lastLines.isEmpty() ? "" : lastLines.peekLast();
        }
    }

    /** Moves the finished file over the job's target. */
    protected static void moveToTarget(File from, File target) throws Exception {
        // Creates the target's folder first; REPLACE_EXISTING overwrites a file of the same name.
        target.getParentFile().mkdirs();
        Files.move(from.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    @Override
    protected void abortTransfers() {
        // Read once into a local, because runFfmpeg may clear the field at the same moment.
        Process p = process;
        if (p != null) {
            // Killing ffmpeg closes its stdout, which ends the read loop in runFfmpeg.
            p.destroyForcibly();
        }
        super.abortTransfers();
    }
}
