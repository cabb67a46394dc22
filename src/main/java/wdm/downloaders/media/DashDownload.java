/*
 * Downloads a stream whose video and audio come from separate URLs. start builds one Part per URL,
 * each wrapping its own HttpDownloader job in the job's temp folder, runs the unfinished parts on
 * daemon threads and polls them every half second to add up their figures. Once every part has a
 * complete file, a lone video is moved to the target, while video plus audio are merged by
 * runFfmpeg with stream copy into a temp file that is then moved. The parts list is shared between
 * the download thread and stop calls, which reach the part downloaders through stopParts.
 */
package wdm.downloaders.media;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.DownloadItem;
import app.util.FileLogger;
import app.util.StringUtil;
import wdm.downloaders.DownloadJob;
import wdm.downloaders.DownloadResult;
import wdm.downloaders.Downloader.DashDownloadRequest;
import wdm.downloaders.Downloader.DownloadRequest;
import wdm.downloaders.http.HttpDownloader;

/**
 * A DASH download: the video URL and the audio URL are fetched side by side, each by an
 * HttpDownloader in the job's temp folder, then ffmpeg merges them into the job's file. A part that
 * is complete is kept, so a resumed download only fetches what is missing.
 */
public class DashDownload extends FfmpegDownload {

    /**
     * Rebuilt at every start: the video part first, then the audio part only when the request
     * carries an audio URL.
     */
    private final List<Part> parts = new ArrayList<>();

    public DashDownload(DownloadJob job) {
        super(job);
    }

    /** One of the two URLs: its own HttpDownloader, and the file it leaves once complete. */
    private class Part implements Runnable {
        final String role;
        final File file;
        /**
         * Written by the download thread in prepare and by the part's own thread in run, and read
         * by the polling loop and stopParts, hence volatile; result stays null until run ends.
         */
        volatile HttpDownloader downloader;
        volatile DownloadResult result;

        Part(String role, File tempDir) {
            this.role = role;
            this.file = new File(tempDir, role);
        }

        /**
         * Until run has ended (result null), a file left by an earlier start counts as complete,
         * which is what lets a resumed download skip that part.
         */
        boolean isDone() {
            return file.isFile() && (result == null || result.isDone());
        }

        void prepare(DownloadRequest req, File tempDir, int segments) {
            // The part job's id is this download's id plus the role, and its output and segment
            // files carry the role too, so video and audio never collide in the shared temp
            // folder.
            DownloadJob partJob = new DownloadJob(getId() + "-" + role, req, tempDir.getAbsolutePath(), role + ".part",
                    new File(tempDir, role + ".seg").getAbsolutePath(), segments);
            downloader = new HttpDownloader(partJob);
        }

        @Override
        public void run() {
            // Blocks this part's thread until the HttpDownloader ends, pauses or fails.
            DownloadResult r = downloader.download();
            if (r != null && r.isDone()) {
                // The result's own path wins, with the part job's target file as the fallback;
                // renaming it to the bare role name is what isDone looks for.
                File got = r.getFile() != null ? new File(r.getFile()) : downloader.getJob().getTargetFile();
                if (!got.renameTo(file)) {
                    r = DownloadResult.failed(102, "Fichier " + role + " introuvable après le téléchargement");
                }
            }
            // A null result becomes a failure, so the polling loop can always see that the part
            // has ended.
            result = r != null ? r : DownloadResult.failed(102, role);
        }

        long total() {
            if (isDone()) {
                // Once complete, the file length stands for both figures; before prepare, 0 marks
                // the size as unknown to updateFigures.
                return file.length();
            }
            return downloader == null ? 0 : downloader.getTotalSize();
        }

        long received() {
            if (isDone()) {
                return file.length();
            }
            return downloader == null ? 0 : downloader.getDownloaded();
        }
    }

    @Override
    public DownloadResult start(DownloadJob job) throws Exception {
        this.job = job;
        DownloadRequest req = job.getRequest();
        // Only a DashDownloadRequest can carry audio; any other request gives a video-only
        // download.
        String audioUrl = req instanceof DashDownloadRequest ? ((DashDownloadRequest) req).getAudioUrl() : null;
        File ffmpeg = findFfmpeg();
        // ffmpeg is required only when there is audio to merge.
        if (ffmpeg == null && !StringUtil.isBlank(audioUrl)) {
            return DownloadResult.failed(102, "ffmpeg introuvable : il assemble la vidéo et l'audio");
        }
        File tempDir = new File(job.getTempDir());
        tempDir.mkdirs();

        parts.clear();
        Part video = new Part("video", tempDir);
        video.prepare(req, tempDir, job.getMaxSegments());
        parts.add(video);
        Part audio = null;
        if (!StringUtil.isBlank(audioUrl)) {
            DownloadRequest audioReq = new DownloadRequest();
            audioReq.setUrl(audioUrl);
            audioReq.setHeaders(((DashDownloadRequest) req).getAudioHeaders());
            audio = new Part("audio", tempDir);
            audio.prepare(audioReq, tempDir, job.getMaxSegments());
            parts.add(audio);
        }

        List<Thread> threads = new ArrayList<>();
        for (Part p : parts) {
            // A complete part gets no thread, so threads may be empty and the wait below then ends
            // at once.
            if (p.isDone()) {
                FileLogger.writeLine("DASH : partie " + p.role + " déjà reçue (" + p.file.length() + " octets)");
                continue;
            }
            Thread t = new Thread(p, "wdm-dash-" + p.role + "-" + getId());
            t.setDaemon(true);
            threads.add(t);
            t.start();
        }
        // A stop that arrived while the parts were being prepared or started could miss the new
        // downloaders, so it is applied again here.
        if (stopped) {
            abortTransfers();
        }
        try {
            for (Thread t : threads) {
                while (t.isAlive()) {
                    // Joining in 500 ms steps lets the figures refresh and a failure be noticed
                    // while the other part still runs.
                    t.join(500);
                    updateFigures();
                    // One part failing makes the other useless: it stops too.
                    for (Part p : parts) {
                        // A PAUSED result is a stop, not a failure, so it does not stop the other
                        // part.
                        if (p.result != null && !p.result.isDone() && p.result.getState() != DownloadResult.PAUSED) {
                            stopParts();
                        }
                    }
                }
            }
        } catch (InterruptedException e) {
            // The parts are asked to stop and each thread gets up to 10 s to end before the
            // results are read.
            stopParts();
            for (Thread t : threads) {
                try {
                    t.join(10000);
                } catch (InterruptedException ignored) {
                    // ending anyway
                }
            }
        }
        if (stopped) {
            // The completed part files stay in the temp folder, so the next start skips them.
            return DownloadResult.paused();
        }
        for (Part p : parts) {
            if (p.result != null && !p.result.isDone() && p.result.getState() != DownloadResult.PAUSED) {
                FileLogger.writeLine("DASH : échec de la partie " + p.role + " : " + p.result);
                return p.result;
            }
            // A part that ended without a complete file, such as one whose result is PAUSED, is
            // reported as incomplete.
            if (!p.isDone()) {
                return DownloadResult.failed(102, "DASH : partie " + p.role + " incomplète");
            }
        }
        updateFigures();

        File target = job.getTargetFile();
        if (audio == null) {
            moveToTarget(video.file, target);
        } else {
            state = DownloadItem.STATE_ASSEMBLING;
            if (listener != null) {
                listener.onProgress(name);
            }
            // The merge goes to a temp file with the target's extension (mp4 when it has none), so
            // ffmpeg picks that container and a partial merge never sits at the target; the delete
            // removes a leftover from an earlier run.
            File out = new File(tempDir, "merged." + extensionOf(target.getName(), "mp4"));
            out.delete();
            List<String> args = new ArrayList<>();
            args.add("-i");
            args.add(video.file.getAbsolutePath());
            args.add("-i");
            args.add(audio.file.getAbsolutePath());
            // Takes the first video stream of input 0 and the first audio stream of input 1,
            // copied without re-encoding.
            args.add("-map");
            args.add("0:v:0");
            args.add("-map");
            args.add("1:a:0");
            args.add("-c");
            args.add("copy");
            FileLogger.writeLine("DASH : assemblage de la vidéo et de l'audio dans " + target.getName());
            int code = runFfmpeg(ffmpeg, args, out);
            // -1 means the merge was stopped: the part files stay, so the next start only runs the
            // merge again.
            if (code < 0 || stopped) {
                state = DownloadItem.STATE_DOWNLOADING;
                return DownloadResult.paused();
            }
            if (code != 0 || !out.isFile()) {
                return DownloadResult.failed(102, "ffmpeg (assemblage DASH) : " + lastError());
            }
            moveToTarget(out, target);
        }
        totalSize = target.length();
        downloaded = totalSize;
        deleteTempData();
        return DownloadResult.done(target.getAbsolutePath());
    }

    /** The figures of both parts together. */
    private void updateFigures() {
        long total = 0, received = 0;
        boolean known = true;
        for (Part p : parts) {
            // totalSize is published only when every part knows its size. Example: video at 8 000
            // 000 of 10 000 000 with audio total still 0 passes received 8 000 000 to measure and
            // leaves totalSize unchanged.
            long t = p.total();
            if (t <= 0) {
                known = false;
            }
            total += Math.max(0, t);
            received += Math.max(0, p.received());
        }
        if (known) {
            totalSize = total;
        }
        measure(received);
        if (listener != null) {
            listener.onProgress(name);
        }
    }

    private void stopParts() {
        for (Part p : parts) {
            HttpDownloader d = p.downloader;
            // Only parts still running (result null) are stopped; a finished part's downloader is
            // left alone.
            if (d != null && p.result == null) {
                d.stop();
            }
        }
    }

    @Override
    protected void abortTransfers() {
        // The part downloaders stop first, then the parent aborts, which also kills a running
        // ffmpeg.
        stopParts();
        super.abortTransfers();
    }
}
