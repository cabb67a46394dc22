/*
 * Checks that a downloaded file is an HLS playlist and finds the tallest RESOLUTION among its
 * variants to build a detail label. It then hands one HLS downloader for the playlist URL to the
 * download manager. Any failure, including one thrown while enqueuing, is logged and reported as
 * false.
 */
package app.manifest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import wdm.downloaders.Downloader.HlsDownloader;
import app.util.FileLogger;
import app.util.SizeFormat;
import app.util.StringUtil;
import app.DownloadManager;

/**
 * The HLS counterpart of MpdHandler: reads a fetched .m3u8 playlist and queues it as one HLS
 * download (the media is read through the playlist).
 */
public class ManifestHandler {

    /** RESOLUTION=WxH of an #EXT-X-STREAM-INF line. */
    private static final Pattern RESOLUTION_PATTERN = Pattern.compile("RESOLUTION=(\\d+)x(\\d+)", Pattern.CASE_INSENSITIVE);

    /**
     * Returns true when the playlist was queued. A file that is not an HLS playlist (no #EXTM3U) or
     * a media info without URL gives false.
     */
    public static boolean handleManifest(File file, MediaInfo info) {
        if (file == null || !file.exists() || info == null) return false;
        try {
            // The whole playlist is read into memory and decoded as UTF-8.
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            // A byte order mark or leading blank lines are allowed before the tag.
            if (text.startsWith("\uFEFF")) text = text.substring(1);
            if (!text.trim().startsWith("#EXTM3U")) {
                FileLogger.writeLine("Not an HLS playlist: " + info.getManifestUrl());
                return false;
            }

            String manifestUrl = info.getManifestUrl();
            if (StringUtil.isBlank(manifestUrl)) {
                FileLogger.writeLine("HLS playlist without URL ignored");
                return false;
            }

            // A master playlist lists its variants; the detail shows the tallest one, e.g.
            // "HLS 1080p". A media playlist is just "HLS".
            int bestHeight = 0;
            int bestWidth = 0;
            Matcher m = RESOLUTION_PATTERN.matcher(text);
            // Only a strictly taller height replaces the best, so of two variants 1080 high the
            // first keeps its width. With RESOLUTION=1280x720 and 1920x1080 the result is 1920 by
            // 1080.
            while (m.find()) {
                try {
                    // A number too large for int is skipped by the catch below instead of failing
                    // the whole playlist.
                    int h = Integer.parseInt(m.group(2));
                    if (h > bestHeight) {
                        bestHeight = h;
                        bestWidth = Integer.parseInt(m.group(1));
                    }
                } catch (NumberFormatException ignored) {}
            }
            String detail = "HLS";
            // bestHeight stays 0 when no RESOLUTION attribute is present.
            if (bestHeight > 0) {
                detail += " " + SizeFormat.describe(bestWidth + "x" + bestHeight);
            }

            HlsDownloader req = new HlsDownloader();
            req.setUrl(manifestUrl);
            req.setHeaders(info.getHeaders());
            // A null referer or origin is not passed, so the downloader keeps its own value for
            // it.
            if (info.getReferer() != null) req.setReferer(info.getReferer());
            if (info.getOrigin() != null) req.setOrigin(info.getOrigin());

            // The extension is always .mp4, whatever the playlist's segments hold.
            String baseFileName = MpdHandler.deriveFileName(info.getTitle(), manifestUrl);
            FileLogger.writeLine("Adding HLS media: " + detail + " url=" + manifestUrl);
            DownloadManager.getInstance().enqueue(req, baseFileName + ".mp4", detail, info.getCategory(), info.getSaveDir());
            return true;
        } catch (Exception e) {
            // Logged and turned into false, so the caller only learns whether the playlist was
            // queued.
            FileLogger.log(e);
            return false;
        }
    }
}
