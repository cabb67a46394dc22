/*
 * Parses a DASH MPD file and queues downloads for its non-segmented representations through
 * DownloadManager. parseManifest resolves the BaseURL chain from the root through Period and
 * AdaptationSet down to Representation. collectRepresentations sorts each representation into a
 * video or audio list, and counts segmented ones in a two-slot array that is shared across all
 * Periods. Each video entry is then queued with the best audio URL attached; if there is no video,
 * the audio entries are queued alone. Manifests that hold only segmented representations go first
 * to downloadProgressive, then to convertOkDashToHls, which fetches an HLS playlist and passes it
 * to ManifestHandler.
 */
package app.manifest;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import wdm.downloaders.Downloader.DashDownloadRequest;
import wdm.downloaders.Downloader.DownloadRequest;
import app.util.FileLogger;
import app.util.MediaUtils;
import app.util.SizeFormat;
import app.util.StringUtil;
import app.DownloadManager;

public class MpdHandler {

    /**
     * mail.ru "stream.mpd" URL: group 1 is the progressive MP4 URL, group 2 the optional query string.
     */
    private static final Pattern MAIL_RU_PATTERN = Pattern.compile(
            "^(https?://[^/?]*mail\\.ru/[^?]*?\\.mp4)/stream\\.mpd(\\?.*)?$", Pattern.CASE_INSENSITIVE);

    /**
     * Returns true once downloads are queued, and also on the segmented-only path even when
     * nothing is queued. Returns false for a null or missing file, a null info, a manifest with no
     * representations at all, or any exception.
     */
    public static boolean parseManifest(File file, MediaInfo info) {
        if (file == null || !file.exists() || info == null) return false;
        InputStream is = null;
        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            try {
                // These features reject DOCTYPE declarations and turn off external entities; a
                // parser that does not support a feature throws, and the catch lets parsing
                // continue with the parser's defaults.
                dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch(Exception e){}
            
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            is = new FileInputStream(file);
            Document doc = dBuilder.parse(is);
            // normalize merges adjacent text nodes, so getChildText reads each BaseURL as one
            // string.
            doc.getDocumentElement().normalize();

            String manifestUrl = info.getManifestUrl();
            Element mpd = doc.getDocumentElement();

            // Root BaseURL (document origin for all resolved URLs)
            String mpdBaseUrl = resolveUrl(manifestUrl, getChildText(mpd, "BaseURL"));

            List<Representation> videoReps = new ArrayList<Representation>();
            List<Representation> audioReps = new ArrayList<Representation>();
            // {segmentedRepCount, maxSegmentedHeight}
            int[] segmentedInfo = new int[]{0, 0};

            NodeList periods = mpd.getElementsByTagName("Period");
            int periodCount = periods.getLength();
            // Without Period elements, adaptation sets are searched under the root itself;
            // otherwise each Period resolves its own BaseURL against the root's.
            if (periodCount == 0) {
                collectRepresentations(mpd, mpdBaseUrl, videoReps, audioReps, segmentedInfo);
            } else {
                for (int p = 0; p < periodCount; p++) {
                    Element period = (Element) periods.item(p);
                    String periodBase = resolveUrl(mpdBaseUrl, getChildText(period, "BaseURL"));
                    collectRepresentations(period, periodBase, videoReps, audioReps, segmentedInfo);
                }
            }

            // This branch runs only when no representation is progressive and at least one is
            // segmented; the false results of both fallbacks still end in true below.
            if (videoReps.isEmpty() && audioReps.isEmpty() && segmentedInfo[0] > 0) {
                // Segmented-only DASH manifest: try a progressive MP4, then an OK.ru HLS
                // conversion, otherwise ignore it.
                if (downloadProgressive(manifestUrl, info, segmentedInfo[1]))
                    return true;
                if (convertOkDashToHls(manifestUrl, info))
                    return true;
                FileLogger.writeLine("Segmented DASH manifest ignored: " + manifestUrl);
                return true;
            }

            if (videoReps.isEmpty() && audioReps.isEmpty()) {
                FileLogger.writeLine("No DASH representations found in MPD: " + manifestUrl);
                return false;
            }

            // Find best audio representation (highest bandwidth)
            String audioUrl = null;
            long bestAudioBw = -1;
            // The >= lets a later stream win a tie, and the -1 start lets a stream with bandwidth
            // 0 (attribute missing or unparseable) still be picked.
            for (Representation r : audioReps) {
                if (r.url != null && r.bandwidth >= bestAudioBw) {
                    bestAudioBw = r.bandwidth;
                    audioUrl = r.url;
                }
            }

            // Reddit fallback: DASH_audio.mp4 next to the manifest
            if (audioUrl == null && manifestUrl != null && manifestUrl.contains("v.redd.it")) {
                // A relative name replaces the last path segment of the manifest URL when it is
                // resolved.
                audioUrl = resolveUrl(manifestUrl, "DASH_audio.mp4");
            }

            String baseFileName = deriveFileName(info.getTitle(), manifestUrl);
            // Two representations that resolve to the same URL are queued once.
            Set<String> queued = new HashSet<String>();

            // Queue video representations
            if (!videoReps.isEmpty()) {
                // Each video representation becomes its own download, and all of them share the
                // name baseFileName + ".mp4". The best audio URL is attached as a separate track
                // unless it equals the video URL.
                for (Representation r : videoReps) {
                    if (r.url == null || queued.contains(r.url)) continue;
                    queued.add(r.url);

                    DashDownloadRequest req = new DashDownloadRequest();
                    req.setUrl(r.url);
                    req.setHeaders(info.getHeaders());
                    if (info.getReferer() != null) req.setReferer(info.getReferer());
                    if (audioUrl != null && !audioUrl.equals(r.url)) {
                        req.setAudioUrl(audioUrl);
                        req.setAudioHeaders(info.getHeaders());
                    }

                    String qualityStr = r.getResolutionLabel();
                    if (StringUtil.isBlank(qualityStr)) {
                        qualityStr = SizeFormat.describe(r.url, null);
                    }
                    String bw = r.getBitrateLabel();
                    StringBuilder detailSb = new StringBuilder();
                    if (!StringUtil.isBlank(qualityStr)) detailSb.append(qualityStr);
                    if (!StringUtil.isBlank(bw)) {
                        if (detailSb.length() > 0) detailSb.append(" ");
                        detailSb.append(bw);
                    }
                    // The detail joins the resolution label and the bitrate with a space, for
                    // example a resolution label followed by "2500k". "DASH MP4" is used only when
                    // both are blank.
                    if (detailSb.length() == 0) detailSb.append("DASH MP4");

                    FileLogger.writeLine("Adding DASH media: " + detailSb + " url=" + r.url + " audio=" + audioUrl);
                    DownloadManager.getInstance().enqueue(req, baseFileName + ".mp4", detailSb.toString(), info.getCategory(), info.getSaveDir());
                }
                return true;
            }

            // Audio-only MPD: queue audio streams
            if (!audioReps.isEmpty()) {
                for (Representation r : audioReps) {
                    if (r.url == null || queued.contains(r.url)) continue;
                    queued.add(r.url);
                    DashDownloadRequest req = new DashDownloadRequest();
                    req.setUrl(r.url);
                    req.setHeaders(info.getHeaders());
                    if (info.getReferer() != null) req.setReferer(info.getReferer());
                    // With no bandwidth the bitrate label is "", and trim then leaves just
                    // "Audio".
                    String audioDetail = "Audio " + r.getBitrateLabel();
                    DownloadManager.getInstance().enqueue(req, baseFileName + ".m4a", audioDetail.trim(), info.getCategory(), info.getSaveDir());
                }
                return true;
            }

            return false;

        } catch (Exception e) {
            FileLogger.log(e);
            return false;
        } finally {
            if (is != null) try { is.close(); } catch (Exception e) {}
        }
    }

    // ------------------------------------------------------------------ //
    //  Classification helpers
    // ------------------------------------------------------------------ //

    /**
     * Classify all Representation/AdaptationSet elements under {@code parent} into video vs audio,
     * resolving URLs against {@code baseUrl}. Segmented Representations (SegmentTemplate /
     * SegmentList) are not added; their count and best height are tallied into {@code outSegInfo}
     * {@code [count, maxHeight]} instead.
     */
    private static void collectRepresentations(Element parent, String baseUrl, List<Representation> videoReps, List<Representation> audioReps, int[] outSegInfo) {
        // getElementsByTagName searches all descendants, not just direct children.
        NodeList adaptSets = parent.getElementsByTagName("AdaptationSet");
        for (int i = 0; i < adaptSets.getLength(); i++) {
            Element as = (Element) adaptSets.item(i);
            String setBaseUrl = resolveUrl(baseUrl, getChildText(as, "BaseURL"));
            String contentType = as.getAttribute("contentType");
            String asMime = as.getAttribute("mimeType");

            // Both flags can be false when the set declares neither type; each representation is
            // then classified from its own attributes below.
            boolean isVideo = "video".equalsIgnoreCase(contentType)
                    || (asMime != null && asMime.toLowerCase(Locale.ENGLISH).startsWith("video/"));
            boolean isAudio = "audio".equalsIgnoreCase(contentType)
                    || (asMime != null && asMime.toLowerCase(Locale.ENGLISH).startsWith("audio/"));

            NodeList reps = as.getElementsByTagName("Representation");
            for (int j = 0; j < reps.getLength(); j++) {
                Element rep = (Element) reps.item(j);

                // hasSegmentedList(as) searches the whole set, so a segment element anywhere in it
                // marks every representation of that set as segmented. Segmented representations
                // only add to the count and the best height; a height that is not a number is
                // skipped.
                if (hasSegmentedList(rep) || hasSegmentedList(as)) {
                    outSegInfo[0]++;
                    try {
                        String h = rep.getAttribute("height");
                        if (h.isEmpty()) h = as.getAttribute("height");
                        if (!h.isEmpty()) outSegInfo[1] = Math.max(outSegInfo[1], Integer.parseInt(h));
                    } catch (Exception ignored) {}
                    continue;
                }

                String repBaseUrl = resolveUrl(setBaseUrl, getChildText(rep, "BaseURL"));
                String repId = rep.getAttribute("id");
                String repWidth = rep.getAttribute("width");
                // DOM getAttribute returns "" for an absent attribute, so each isEmpty check means
                // that a missing representation attribute is taken from its AdaptationSet.
                if (repWidth.isEmpty()) repWidth = as.getAttribute("width");
                String repHeight = rep.getAttribute("height");
                if (repHeight.isEmpty()) repHeight = as.getAttribute("height");
                String repBw = rep.getAttribute("bandwidth");
                String repMime = rep.getAttribute("mimeType");
                if (repMime.isEmpty()) repMime = asMime;
                String repCodecs = rep.getAttribute("codecs");
                if (repCodecs.isEmpty()) repCodecs = as.getAttribute("codecs");

                // No own BaseURL: build the URL from the id
                String url = repBaseUrl;
                // A representation with no BaseURL of its own gets setBaseUrl back from
                // resolveUrl, so its URL is built from its id instead. For example, id "720" under
                // base ".../v/" becomes ".../v/720.mp4".
                if ((url == null || url.equals(setBaseUrl)) && repId != null && !repId.isEmpty()) {
                    url = resolveUrl(setBaseUrl, repId.endsWith(".mp4") ? repId : repId + ".mp4");
                }

                boolean repIsVideo = isVideo;
                boolean repIsAudio = isAudio;
                // The fallback checks run in order: any width or height means video, then an audio
                // mime type, then video codec prefixes, then audio codec prefixes. A
                // representation that matches none of them is dropped.
                if (!repIsVideo && !repIsAudio) {
                    if (!repWidth.isEmpty() || !repHeight.isEmpty()) {
                        repIsVideo = true;
                    } else if (repMime != null && repMime.toLowerCase(Locale.ENGLISH).startsWith("audio/")) {
                        repIsAudio = true;
                    } else if (repCodecs != null && (repCodecs.startsWith("avc") || repCodecs.startsWith("hvc")
                            || repCodecs.startsWith("vp9") || repCodecs.startsWith("av01"))) {
                        repIsVideo = true;
                    } else if (repCodecs != null && (repCodecs.startsWith("mp4a") || repCodecs.startsWith("opus")
                            || repCodecs.startsWith("vorbis"))) {
                        repIsAudio = true;
                    }
                }

                // A missing or unparseable number stays 0.
                int w = 0, h = 0;
                try { if (!repWidth.isEmpty()) w = Integer.parseInt(repWidth); } catch (Exception ignored) {}
                try { if (!repHeight.isEmpty()) h = Integer.parseInt(repHeight); } catch (Exception ignored) {}
                long bw = 0;
                try { if (!repBw.isEmpty()) bw = Long.parseLong(repBw); } catch (Exception ignored) {}

                Representation r = new Representation(url, repId, w, h, bw, repCodecs);
                // When a set is marked as both video and audio, video wins.
                if (repIsVideo) {
                    videoReps.add(r);
                } else if (repIsAudio) {
                    audioReps.add(r);
                }
            }
        }
    }

    /**
     * For a mail.ru stream.mpd URL, queue the progressive MP4 the manifest URL is derived from.
     * Returns true if a progressive MP4 was queued.
     */
    private static boolean downloadProgressive(String manifestUrl, MediaInfo info, int maxSegHeight) {
        if (manifestUrl == null) return false;
        Matcher m = MAIL_RU_PATTERN.matcher(manifestUrl);
        if (!m.matches()) return false;

        String progressiveUrl = m.group(1) + (m.group(2) != null ? m.group(2) : "");

        DownloadRequest req = new DownloadRequest();
        req.setUrl(progressiveUrl);
        req.setHeaders(info.getHeaders());
        if (info.getReferer() != null) req.setReferer(info.getReferer());

        // The label comes from the tallest segmented height, so 1080 gives "1080p"; with no height
        // it is "HD" when the URL contains "/hv/", otherwise "360p".
        String quality = maxSegHeight > 0 ? (maxSegHeight + "p") : null;
        if (quality == null) {
            quality = manifestUrl.toLowerCase(Locale.ENGLISH).contains("/hv/") ? "HD" : "360p";
        }

        String baseFileName = deriveFileName(info.getTitle(), manifestUrl);
        FileLogger.writeLine("mail.ru progressive MP4 derived from DASH manifest: " + quality + " " + progressiveUrl);
        DownloadManager.getInstance().enqueue(req, baseFileName + ".mp4", quality + " MP4", info.getCategory(), info.getSaveDir());
        return true;
    }

    /**
     * Convert an OK.ru DASH MPD URL to an HLS URL and redirect to ManifestHandler.
     * Returns true if handled, false otherwise.
     */
    private static boolean convertOkDashToHls(String manifestUrl, MediaInfo info) {
        if (manifestUrl == null) return false;
        String lower = manifestUrl.toLowerCase(Locale.ENGLISH);
        // The URL must contain one of the listed host fragments and both "dash" and ".mpd";
        // anything else returns false without a fetch.
        if (!lower.contains("okcdn.ru") && !lower.contains("mycdn.me") && !lower.contains("ok.ru") && !lower.contains("vk.com") && !lower.contains("vkvideo.ru"))
            return false;
        // Only URLs that look like a DASH playlist ("dash" and ".mpd") are converted.
        if (!manifestUrl.contains("dash") || !manifestUrl.contains(".mpd") ) {
            return false;
        }

        String hlsUrl = manifestUrl;
        // Only the first match of each pattern is replaced, and any digits after "dash" are kept
        // through $1. For example, ".../dash2_x.mpd?a" becomes ".../hls2_x.m3u8?a".
        hlsUrl = hlsUrl.replaceFirst("dash(\\d*)_", "hls$1_");
        hlsUrl = hlsUrl.replaceFirst("\\.mpd(\\?|$)", ".m3u8$1");

        FileLogger.writeLine("Converting OK.ru DASH MPD to HLS in MpdHandler: " + hlsUrl);

        MediaInfo hlsInfo = new MediaInfo();
        hlsInfo.setUrl(hlsUrl);
        hlsInfo.setHeaders(info.getHeaders());
        hlsInfo.setPageUrl(info.getPageUrl());
        hlsInfo.setTitle(info.getTitle());
        hlsInfo.setMimeType("application/x-mpegurl");
        String referer = info.getReferer();
        // If info has no referer, the referer header from the original request headers is used.
        if (referer == null && info.getHeaders() != null && info.getHeaders().hasHeader("referer")) {
            referer = info.getHeaders().getHeader("referer");
        }
        hlsInfo.setReferer(referer);

        File hlsFile = null;
        try {
            // The fetched playlist is handled before the method returns, and the finally block
            // deletes the file whether or not handling succeeded.
            hlsFile = CacheRegistry.fetch(hlsInfo);
            if (hlsFile != null && hlsFile.length() > 0) {
                return ManifestHandler.handleManifest(hlsFile, hlsInfo);
            }
            return false;
        } catch (Exception e) {
            FileLogger.log(e);
            return false;
        } finally {
            if (hlsFile != null) hlsFile.delete();
        }
    }

    /**
     * Holds the values parsed from one non-segmented representation; a width, height or bandwidth
     * of 0 means the attribute was missing.
     */
    static class Representation {
        String url;
        String representationId;
        int width;
        int height;
        long bandwidth;
        String codecs;

        public Representation(String url, String repId, int w, int h, long bw, String codecs) {
            this.url = url;
            this.representationId = repId;
            this.width = w;
            this.height = h;
            this.bandwidth = bw;
            this.codecs = codecs;
        }

        /**
         * Tries width by height first, then height alone, then whatever SizeFormat.describe
         * derives from the id, and returns null if none of these gives a result.
         */
        public String getResolutionLabel() {
            if (width > 0 && height > 0) return SizeFormat.describe(width + "x" + height);
            if (height > 0) return SizeFormat.describe(height + "p");
            if (representationId != null) {
                String res = SizeFormat.describe(representationId, null);
                if (res != null) return res;
            }
            return null;
        }

        public String getBitrateLabel() {
            // Integer division truncates, so 2,499,999 gives "2499k"; a zero bandwidth gives "".
            if (bandwidth > 0) return (bandwidth / 1000) + "k";
            return "";
        }
    }

    // ------------------------------------------------------------------ //
    //  XML helpers
    // ------------------------------------------------------------------ //

    /** True if {@code element} carries a SegmentTemplate or SegmentList descendant (segmented DASH). */
    private static boolean hasSegmentedList(Element element) {
        // Both searches cover all descendants, not only direct children.
        return element.getElementsByTagName("SegmentTemplate").getLength() > 0
                || element.getElementsByTagName("SegmentList").getLength() > 0;
    }

    /** Text content of the first direct child element named {@code tagName}, or {@code null}. */
    private static String getChildText(Element element, String tagName) {
        if (element == null) return null;
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            // Tag names are matched without regard to case, and only the first matching direct
            // child counts.
            if (child.getNodeType() == Node.ELEMENT_NODE && tagName.equalsIgnoreCase(child.getNodeName())) {
                return child.getTextContent().trim();
            }
        }
        return null;
    }

    /**
     * Resolve {@code reference} against {@code base}. Absolute references are returned
     * unchanged; a null/empty reference yields the base as-is.
     */
    private static String resolveUrl(String base, String reference) {
        // Checks run in order: an empty reference returns base, an absolute http or https
        // reference is returned as is, and a null base returns the reference. Otherwise URI
        // resolution runs and normalize removes "." and ".." segments, so ".../a/b.mpd" with
        // "c/d.mp4" gives ".../a/c/d.mp4". If either string fails to parse as a URI, the reference
        // is returned.
        if (reference == null || reference.isEmpty()) return base;
        if (reference.startsWith("http://") || reference.startsWith("https://")) return reference;
        if (base == null) return reference;
        try {
            return new URI(base).resolve(reference).normalize().toString();
        } catch (Exception e) {
            return reference;
        }
    }

    // ------------------------------------------------------------------ //
    //  File naming
    // ------------------------------------------------------------------ //

    static String deriveFileName(String clientTitle, String mpdUrl) {
        String name = clientTitle;
        if (StringUtil.isBlank(clientTitle)
                || "FILE".equalsIgnoreCase(clientTitle)
                || "video".equalsIgnoreCase(clientTitle)
                || "manifest".equalsIgnoreCase(clientTitle)
                || "DASHPlaylist.mpd".equalsIgnoreCase(clientTitle)
                || "master.mpd".equalsIgnoreCase(clientTitle)
                || "index.mpd".equalsIgnoreCase(clientTitle)) {
            if (mpdUrl != null && mpdUrl.contains("v.redd.it")) {
                int vidIdx = mpdUrl.indexOf("v.redd.it/");
                // The slug is the text after "v.redd.it/" up to the next slash, so
                // ".../v.redd.it/abc123/DASHPlaylist.mpd" gives "reddit_video_abc123"; this early
                // return skips the suffix stripping below.
                if (vidIdx > 0) {
                    String slug = mpdUrl.substring(vidIdx + 10);
                    int slash = slug.indexOf('/');
                    if (slash > 0) slug = slug.substring(0, slash);
                    return "reddit_video_" + slug;
                }
            }
            name = MediaUtils.fileNameFromUrl(mpdUrl);
        }
        if (name == null) name = "video";
        // Each pattern removes one trailing extension or one " - site" suffix, with a hyphen, em
        // dash or pipe as the separator, so "Clip - YouTube" becomes "Clip".
        name = name.replaceAll("(?i)\\.mpd$", "")
                   .replaceAll("(?i)\\.m3u8$", "")
                   .replaceAll("(?i)\\.mp4$", "")
                   .replaceAll("(?i)\\s*[-—|]\\s*OK\\.RU.*$", "")
                   .trim();
        name = name.replaceAll("(?i)\\s*[-—|]\\s*Одноклассники.*$", "").trim();
        name = name.replaceAll("(?i)\\s*[-—|]\\s*YouTube.*$", "").trim();
        name = name.replaceAll("(?i)\\s*[-—|]\\s*Reddit.*$", "").trim();
        name = name.replaceAll("(?i)\\s*[-—|]\\s*Vimeo.*$", "").trim();
        // A name that is emptied by the stripping falls back to "video".
        if (name.isEmpty()) name = "video";
        return name;
    }
}
