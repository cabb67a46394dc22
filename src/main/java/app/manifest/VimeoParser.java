/*
 * Reads a Vimeo player config JSON file and turns it into queued downloads. It first copies the
 * title (with the Vimeo suffix removed) and a vimeo.com page URL into the caller's MediaInfo. Then
 * it walks request.files: it enqueues every progressive file and one HLS playlist, and enqueues
 * one DASH manifest only when nothing else was queued. The result is true if at least one enqueue
 * happened. Any exception is logged and turns into false.
 */
package app.manifest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import wdm.downloaders.Downloader.DownloadRequest;
import wdm.downloaders.Downloader.HlsDownloader;
import app.util.FileLogger;
import app.util.StringUtil;
import app.DownloadManager;

/**
 * @description: parses a Vimeo player configuration JSON file and
 * enqueues the downloads it describes.
 */
public class VimeoParser {

    /**
     * mediaInfo must not be null. It may be changed through setTitle and setPageUrl even when the
     * method later returns false.
     */
    public static boolean queueDownloads(File jsonFile, MediaInfo mediaInfo) {
        try {
            StringBuilder jsonContent = new StringBuilder();
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(new FileInputStream(jsonFile), "UTF-8"))) {
                for (String line; (line = br.readLine()) != null; )
                    jsonContent.append(line).append("\n");
            }

            Object parsed = new JSONParser().parse(jsonContent.toString());
            // A root that is an array or a scalar returns false before mediaInfo is touched.
            if (!(parsed instanceof JSONObject)) return false;
            JSONObject root = (JSONObject) parsed;

            // extract video metadata
            String videoTitle = null;
            String vimeoId = null;
            JSONObject video = (JSONObject) root.get("video");
            if (video != null) {
                Object t = video.get("title");
                if (t != null) videoTitle = t.toString().trim();
                Object id = video.get("id");
                if (id != null) vimeoId = id.toString().trim();
            }

            // clean title (removes Vimeo suffix)
            if (!StringUtil.isBlank(videoTitle)) {
                // The match is case-insensitive and cuts from the separator to the end: "My Clip |
                // Vimeo" becomes "My Clip", and "Talk — vimeo staff pick" becomes "Talk".
                videoTitle = videoTitle.replaceAll("(?i)\\s*[-—|•]\\s*Vimeo.*$", "").trim();
                mediaInfo.setTitle(videoTitle);
            }

            // A page URL the caller already set is kept. Either way it becomes the Referer for
            // every request below.
            if (!StringUtil.isBlank(vimeoId) && StringUtil.isBlank(mediaInfo.getPageUrl())) {
                mediaInfo.setPageUrl("https://vimeo.com/" + vimeoId);
            }

            JSONObject request = (JSONObject) root.get("request");
            if (request == null) return false;

            JSONObject files = (JSONObject) request.get("files");
            if (files == null) return false;

            boolean anyDownloads = false;

            // filename fallback
            String fallbackName = mediaInfo.getTitle();
            // This only applies when mediaInfo had no title and the JSON title was blank. With id
            // 123 the name is "Vimeo Video 123"; with no id it is "Vimeo Video " with a trailing
            // space.
            if (StringUtil.isBlank(fallbackName)) {
                if (!StringUtil.isBlank(videoTitle)) fallbackName = videoTitle;
                else fallbackName = "Vimeo Video " + (vimeoId != null ? vimeoId : "");
            }

            // progressive files (MP4 or WebM)
            if (files.get("progressive") instanceof JSONArray progressive) {
                // Each entry with a non-blank url is enqueued separately, all with the same base
                // file name.
                for (Object obj : progressive) {
                    if (obj instanceof JSONObject) {
                        JSONObject file = (JSONObject) obj;
                        String url = (String) file.get("url");
                        String quality = (String) file.get("quality");
                        String mime = (String) file.get("mime");

                        if (!StringUtil.isBlank(url)) {
                            // The extension comes only from the mime type: "video/webm" gives
                            // webm, while a null or any other mime gives mp4.
                            String ext = (mime != null && mime.contains("webm")) ? "webm" : "mp4";
                            DownloadRequest dr = new DownloadRequest();
                            dr.setUrl(url);
                            dr.setOrigin(mediaInfo.getOrigin());
                            if (mediaInfo.getPageUrl() != null)
                                dr.setReferer(mediaInfo.getPageUrl());

                            // The label looks like "MP4 720p", or just "MP4" when quality is
                            // blank.
                            String qLabel = !StringUtil.isBlank(quality) ? " " + quality : "";
                            DownloadManager.getInstance().enqueue(dr, fallbackName + "." + ext, ext.toUpperCase() + qLabel, mediaInfo.getCategory(), mediaInfo.getSaveDir());
                            anyDownloads = true;
                        }
                    }
                }
            }

            // HLS adaptive
            JSONObject hls = (JSONObject) files.get("hls");
            if (hls != null) {
                JSONObject cdns = (JSONObject) hls.get("cdns");
                if (cdns != null) {
                    String defaultCdn = (String) hls.get("default_cdn");
                    JSONObject target = null;

                    // default_cdn is used only when it names an object. Otherwise the first object
                    // value the parsed map yields during iteration is taken.
                    if (defaultCdn != null && cdns.get(defaultCdn) instanceof JSONObject)
                        target = (JSONObject) cdns.get(defaultCdn);
                    else {
                        for (Object key : cdns.keySet()) {
                            Object val = cdns.get(key);
                            if (val instanceof JSONObject) {
                                target = (JSONObject) val;
                                break;
                            }
                        }
                    }

                    if (target != null) {
                        String url = (String) target.get("url");
                        if (!StringUtil.isBlank(url)) {
                            HlsDownloader dl = new HlsDownloader();
                            dl.setUrl(url);
                            dl.setOrigin(mediaInfo.getOrigin());
                            if (mediaInfo.getPageUrl() != null)
                                dl.setReferer(mediaInfo.getPageUrl());

                            DownloadManager.getInstance().enqueue(dl, fallbackName + ".ts", "HLS (Vimeo Adaptive)", mediaInfo.getCategory(), mediaInfo.getSaveDir());
                            anyDownloads = true;
                        }
                    }
                }
            }

            // DASH adaptive
            JSONObject dash = (JSONObject) files.get("dash");
            // DASH is a last resort. It is skipped whenever a progressive or HLS download was
            // already queued.
            if (dash != null && !anyDownloads) {
                JSONObject cdns = (JSONObject) dash.get("cdns");
                if (cdns != null) {
                    // The loop stops after the first CDN with a non-blank url, so at most one DASH
                    // request is queued.
                    for (Object key : cdns.keySet()) {
                        Object val = cdns.get(key);
                        if (val instanceof JSONObject) {
                            String url = (String) ((JSONObject) val).get("url");
                            if (!StringUtil.isBlank(url)) {
                                DownloadRequest dr = new DownloadRequest();
                                dr.setUrl(url);
                                dr.setOrigin(mediaInfo.getOrigin());
                                if (mediaInfo.getPageUrl() != null)
                                    dr.setReferer(mediaInfo.getPageUrl());

                                DownloadManager.getInstance().enqueue(dr, fallbackName + ".mpd", "DASH (Vimeo Adaptive)", mediaInfo.getCategory(), mediaInfo.getSaveDir());
                                anyDownloads = true;
                                break;
                            }
                        }
                    }
                }
            }

            return anyDownloads;
        } catch (Exception e) {
            // A wrong JSON type, such as a string where an object is expected, throws
            // ClassCastException and ends up here. Downloads already enqueued before the failure
            // stay queued.
            FileLogger.log(e);
            return false;
        }
    }
}
