/*
 * Downloads an HLS stream by handing its URL and request headers to ffmpeg, which copies the
 * streams unchanged into a temp file named with the target's extension. The file is moved to the
 * target only after a zero exit code with an output file present. onFfmpegProgress turns ffmpeg's
 * reports into size and progress figures while the run goes on.
 */
package wdm.downloaders.media;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.util.FileLogger;
import wdm.downloaders.DownloadJob;
import wdm.downloaders.DownloadResult;
import wdm.downloaders.Downloader.DownloadRequest;

/**
 * An HLS playlist read by ffmpeg, with the request's headers, into one file. ffmpeg cannot continue
 * a partial run, so a stopped download starts over.
 */
public class HlsDownload extends FfmpegDownload {

    public HlsDownload(DownloadJob job) {
        super(job);
    }

    @Override
    public DownloadResult start(DownloadJob job) throws Exception {
        this.job = job;
        DownloadRequest req = job.getRequest();
        File ffmpeg = findFfmpeg();
        if (ffmpeg == null) {
            return DownloadResult.failed(102, "ffmpeg introuvable : il lit les listes HLS");
        }
        File tempDir = new File(job.getTempDir());
        tempDir.mkdirs();
        File target = job.getTargetFile();
        File out = new File(tempDir, "hls." + extensionOf(target.getName(), "mp4"));
        // Deleted first, so a file left by a stopped run cannot be taken for the result.
        out.delete();

        List<String> args = new ArrayList<>();
        String headers = headerLines(req.getHeaders());
        if (headers != null) {
            // -headers must precede -i, because ffmpeg applies input options to the input that
            // follows them.
            args.add("-headers");
            args.add(headers);
        }
        args.add("-i");
        args.add(req.getUrl());
        args.add("-c");
        args.add("copy");
        FileLogger.writeLine("Lecture HLS : " + req.getUrl());
        int code = runFfmpeg(ffmpeg, args, out);
        // The partial output stays until the next start deletes it.
        if (code < 0 || stopped) {
            return DownloadResult.paused();
        }
        if (code != 0 || !out.isFile()) {
            return DownloadResult.failed(102, "ffmpeg (HLS) : " + lastError());
        }
        totalSize = out.length();
        downloaded = totalSize;
        moveToTarget(out, target);
        deleteTempData();
        return DownloadResult.done(target.getAbsolutePath());
    }

    /**
     * The size is only known at the end: until then it is estimated from the share of the duration
     * written.
     */
    @Override
    protected void onFfmpegProgress(long bytes, long outUs, long durUs) {
        if (durUs > 0 && outUs > 0) {
            // Bytes scaled by the duration over the time written. Example: 20 MB after 30 s of a
            // 120 s stream estimates 80 MB; capping outUs at durUs keeps the estimate at or above
            // bytes when ffmpeg writes past the duration.
            totalSize = Math.max(bytes, bytes * durUs / Math.min(outUs, durUs));
        }
        measure(bytes);
        if (durUs > 0) {
            // Capped at 99, so progress never reads 100 while ffmpeg still runs.
            progress = (int) Math.min(99, outUs * 100 / durUs);
        }
        if (listener != null) {
            listener.onProgress(name);
        }
    }
}
