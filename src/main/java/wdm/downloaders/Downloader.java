/*
 * Holds the request types a download is made from, and keeps each one as a Java Properties file
 * beside the download's temp path. save() has each class add its own keys through the chain of
 * write() overrides, tagged with type(). The static load() picks the subclass from the "type" key,
 * lets read() restore the fields, then sets tempFile from the path it was given. Headers are
 * flattened into numbered name/value keys and rebuilt in the same order.
 */
package wdm.downloaders;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.UUID;

import app.util.FileLogger;
import app.util.StringUtil;
import wdm.network.http.HttpHeader;
import wdm.network.http.HttpHeaders;

/**
 * The requests a download is made from. A plain DownloadRequest is one URL fetched over HTTP; the
 * nested subclasses add what DASH (a separate audio URL), HLS (a playlist) and torrents (a magnet
 * or a .torrent file) need.
 */
public final class Downloader {

    /**
     * Never instantiated: the class only groups the nested request classes.
     */
    private Downloader() {
    }

    /**
     * One URL with the headers to send. Its id, made at construction, is the id of the download
     * item made from it. save() keeps the request in a file beside its temp file, load() reads it
     * back.
     */
    public static class DownloadRequest {

        /** Appended to the temp file's path to name the file the request is kept in. */
        public static final String SUFFIX = ".wdmreq";

        /**
         * A random UUID with its dashes removed, cut to its first 20 characters. read() replaces
         * it with the saved id, so a loaded request keeps the id it was saved with.
         */
        private String id = UUID.randomUUID().toString().replace("-", "").substring(0, 20);
        private String url;
        private HttpHeaders headers = new HttpHeaders();
        private String referer;
        private String origin;
        private String pageUrl;
        private String quality;
        private String formatSpec;
        /**
         * 0 when never set, and also after load when the saved value is missing or not a number.
         */
        private long resolvedAt;
        /**
         * Not among the keys write() stores; load() sets it from its own argument, so the saved
         * file does not need to know its location.
         */
        private String tempFile;

        public DownloadRequest() {
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        /** The headers sent with the URL; the list itself, so adding to it changes the request. */
        public HttpHeaders getHeaders() {
            return headers;
        }

        /** Takes a copy of the given headers; null leaves none. */
        public void setHeaders(Iterable<HttpHeader> list) {
            // A Referer set earlier is added back only when the new list has none, so a Referer
            // inside the given list wins over the field.
            HttpHeaders copy = new HttpHeaders(list);
            if (referer != null && !copy.hasHeader("Referer")) {
                copy.add("Referer", referer);
            }
            this.headers = copy;
        }

        /** Also sets the Referer header. */
        public void setReferer(String referer) {
            this.referer = referer;
            // A null referer clears only the field; a Referer header already in the list stays.
            if (referer != null) {
                headers.setValue("Referer", referer);
            }
        }

        /** The origin of the page the media was captured on. */
        public void setOrigin(String origin) {
            this.origin = origin;
        }

        /** The page the URL was extracted from (yt-dlp), used to extract it again when it expires. */
        public String getPageUrl() {
            return pageUrl;
        }

        public void setPageUrl(String pageUrl) {
            this.pageUrl = pageUrl;
        }

        /** The quality label chosen at extraction, e.g. "720p". */
        public String getQuality() {
            return quality;
        }

        public void setQuality(String quality) {
            this.quality = quality;
        }

        public void setFormatSpec(String formatSpec) {
            this.formatSpec = formatSpec;
        }

        /** When the URL was extracted, in epoch seconds. */
        public void setResolvedAt(long resolvedAt) {
            this.resolvedAt = resolvedAt;
        }

        /** The path of the download's partial data (the segment folder); the request is kept beside it. */
        public void setTempFile(String tempFile) {
            this.tempFile = tempFile;
        }

        /** Writes the request to its temp file's path + SUFFIX. False without a temp file or on error. */
        public boolean save() {
            // Nothing is written when there is no temp path, so a request is only kept once
            // setTempFile has given it a place.
            if (StringUtil.isBlank(tempFile)) {
                return false;
            }
            Properties p = new Properties();
            write(p);
            File f = new File(tempFile + SUFFIX);
            // The result of mkdirs is not checked; if the folder cannot be made, opening the
            // stream throws, and the catch below turns that into false.
            f.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(f)) {
                p.store(out, "WDM");
                return true;
            } catch (Exception e) {
                FileLogger.log(e);
                return false;
            }
        }

        /** The request kept beside this temp file, of the class it was saved as; null if there is none. */
        public static DownloadRequest load(String tempFile) {
            if (StringUtil.isBlank(tempFile)) {
                return null;
            }
            File f = new File(tempFile + SUFFIX);
            // A missing file is the normal case for a request never saved, so it returns null
            // without logging.
            if (!f.isFile()) {
                return null;
            }
            Properties p = new Properties();
            try (InputStream in = new FileInputStream(f)) {
                p.load(in);
            } catch (Exception e) {
                FileLogger.log(e);
                return null;
            }
            DownloadRequest r;
            // A missing or unrecognised type, as well as "http", falls to the default and gives a
            // plain DownloadRequest. The subclass must exist before read() so that its override
            // restores its extra keys.
            switch (p.getProperty("type", "")) {
            case "dash":
                r = new DashDownloadRequest();
                break;
            case "hls":
                r = new HlsDownloader();
                break;
            case "torrent":
                r = new TorrentDownloadRequest();
                break;
            default:
                r = new DownloadRequest();
                break;
            }
            r.read(p);
            // The path comes from the argument rather than the file, so the request matches
            // wherever its temp path now is.
            r.tempFile = tempFile;
            return r;
        }

        /** Deletes the file save() wrote. */
        public static void delete(String tempFile) {
            if (!StringUtil.isBlank(tempFile)) {
                new File(tempFile + SUFFIX).delete();
            }
        }

        /** "http", "dash", "hls" or "torrent". */
        protected String type() {
            return "http";
        }

        /**
         * Subclasses call this first and then add their own keys. put() skips null fields, so an
         * unset field is an absent key, and read() gives it back as null. resolvedAt is always
         * written, 0 included.
         */
        protected void write(Properties p) {
            p.setProperty("type", type());
            put(p, "id", id);
            put(p, "url", url);
            put(p, "referer", referer);
            put(p, "origin", origin);
            put(p, "pageUrl", pageUrl);
            put(p, "quality", quality);
            put(p, "formatSpec", formatSpec);
            p.setProperty("resolvedAt", String.valueOf(resolvedAt));
            putHeaders(p, "header.", headers);
        }

        protected void read(Properties p) {
            // Falls back to the id made at construction when the file has no "id" key.
            id = p.getProperty("id", id);
            url = p.getProperty("url");
            referer = p.getProperty("referer");
            origin = p.getProperty("origin");
            pageUrl = p.getProperty("pageUrl");
            quality = p.getProperty("quality");
            formatSpec = p.getProperty("formatSpec");
            try {
                resolvedAt = Long.parseLong(p.getProperty("resolvedAt", "0"));
            } catch (NumberFormatException e) {
                resolvedAt = 0;
            }
            // Replaces the whole list with the saved one. The saved list already holds any Referer
            // that setReferer added before saving.
            headers = readHeaders(p, "header.");
        }

        /**
         * Properties cannot hold a null value (setProperty throws), hence the check.
         */
        protected static void put(Properties p, String key, String value) {
            if (value != null) {
                p.setProperty(key, value);
            }
        }

        /**
         * Two headers give header.0.name, header.0.value, header.1.name and header.1.value. A null
         * value is stored as "" so the pair stays complete.
         */
        protected static void putHeaders(Properties p, String prefix, HttpHeaders list) {
            int i = 0;
            if (list != null) {
                for (HttpHeader h : list) {
                    p.setProperty(prefix + i + ".name", h.getName());
                    p.setProperty(prefix + i + ".value", h.getValue() == null ? "" : h.getValue());
                    i++;
                }
            }
        }

        protected static HttpHeaders readHeaders(Properties p, String prefix) {
            HttpHeaders list = new HttpHeaders();
            // Stops at the first index with no name, so the indices must run from 0 without a gap;
            // a name whose value key is missing is added with a null value.
            for (int i = 0; p.getProperty(prefix + i + ".name") != null; i++) {
                list.add(p.getProperty(prefix + i + ".name"), p.getProperty(prefix + i + ".value"));
            }
            return list;
        }
    }

    /** A video URL and a separate audio URL (each with its headers), merged once both are fetched. */
    public static class DashDownloadRequest extends DownloadRequest {

        /**
         * Null unless set, and absent from the saved file in that case.
         */
        private String audioUrl;
        private HttpHeaders audioHeaders = new HttpHeaders();

        public String getAudioUrl() {
            return audioUrl;
        }

        public void setAudioUrl(String audioUrl) {
            this.audioUrl = audioUrl;
        }

        /** The headers sent with the audio URL; the list itself. */
        public HttpHeaders getAudioHeaders() {
            return audioHeaders;
        }

        public void setAudioHeaders(Iterable<HttpHeader> list) {
            this.audioHeaders = new HttpHeaders(list);
        }

        @Override
        protected String type() {
            return "dash";
        }

        @Override
        protected void write(Properties p) {
            super.write(p);
            put(p, "audioUrl", audioUrl);
            // Uses its own "audioHeader." prefix so the audio headers do not collide with the
            // numbered "header." keys of the video URL.
            putHeaders(p, "audioHeader.", audioHeaders);
        }

        @Override
        protected void read(Properties p) {
            super.read(p);
            audioUrl = p.getProperty("audioUrl");
            // Like the video headers, the audio list is replaced entirely by what was saved.
            audioHeaders = readHeaders(p, "audioHeader.");
        }
    }

    /** An HLS playlist URL; the media is read through the playlist. */
    public static class HlsDownloader extends DownloadRequest {

        /**
         * Only the type tag differs from a plain request, so it is saved with the same keys and
         * load() can tell it apart.
         */
        @Override
        protected String type() {
            return "hls";
        }
    }

    /** A torrent: a magnet URI or a .torrent file. */
    public static class TorrentDownloadRequest extends DownloadRequest {

        private String magnetUri;
        private String torrentFile;

        public String getMagnetUri() {
            return magnetUri;
        }

        public void setMagnetUri(String magnetUri) {
            this.magnetUri = magnetUri;
        }

        /** The path of the .torrent file. */
        public String getTorrentFile() {
            return torrentFile;
        }

        public void setTorrentFile(String torrentFile) {
            this.torrentFile = torrentFile;
        }

        @Override
        protected String type() {
            return "torrent";
        }

        @Override
        protected void write(Properties p) {
            // The torrent keys are added after the common ones; either may be absent when only the
            // other is set.
            super.write(p);
            put(p, "magnetUri", magnetUri);
            put(p, "torrentFile", torrentFile);
        }

        @Override
        protected void read(Properties p) {
            super.read(p);
            magnetUri = p.getProperty("magnetUri");
            torrentFile = p.getProperty("torrentFile");
        }
    }
}
