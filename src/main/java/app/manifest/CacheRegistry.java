/*
 * Downloads a media's manifest into a temporary file using the media's headers. Also keeps an
 * identity-unique list of maps that clearAll empties on request. The list is copy-on-write, so
 * registering while clearAll iterates never disturbs the loop, which walks a snapshot.
 */
package app.manifest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import app.AppSettings;
import app.util.FileLogger;
import app.util.StringUtil;
import wdm.network.http.HttpRequest;

/**
 * Fetches the manifests the capture parsers read, and keeps the list of in-memory caches that
 * MemoryCleaner empties.
 */
public final class CacheRegistry {

    /** The registered caches; clearAll() empties each of them. */
    private static final List<Map<?, ?>> caches = new CopyOnWriteArrayList<Map<?, ?>>();

    private CacheRegistry() {
    }

    /** Registers a cache so that clearAll() empties it. The same map (by identity) is registered once. */
    public static void register(Map<?, ?> cache) {
        // Identity, not equals, decides here: two distinct empty maps are equal under Map.equals,
        // so contains() would refuse the second cache.
        if (cache != null && caches.stream().noneMatch(c -> c == cache)) {
            caches.add(cache);
        }
    }

    /** Empties every registered cache (MemoryCleaner, before it runs the garbage collector). */
    public static void clearAll() {
        for (Map<?, ?> cache : caches) {
            // Owners that guard their map with its own lock are cleared under that lock.
            synchronized (cache) {
                cache.clear();
            }
        }
    }

    /**
     * Downloads the URL of the media info (a manifest) into a new file under the temp folder, sending
     * its headers and its referer. The caller deletes the file. Returns null when the URL is blank;
     * an answer other than 2xx throws an IOException.
     */
    public static File fetch(MediaInfo info) throws IOException {
        if (info == null || StringUtil.isBlank(info.getUrl())) {
            return null;
        }
        HttpRequest request = new HttpRequest(info.getUrl());
        request.setFollowRedirects(true);
        request.addHeaders(info.getHeaders());
        // An explicit referer wins over a "Referer" line of the headers.
        if (!StringUtil.isBlank(info.getReferer())) {
            request.setHeader("Referer", info.getReferer());
        }
        // The result of mkdirs is not checked; a folder that still does not exist makes
        // createTempFile throw.
        File dir = new File(AppSettings.getInstance().getTempDir());
        dir.mkdirs();
        // The file exists from here on, so every exit below must either return it or delete it.
        File file = File.createTempFile("manifest", ".tmp", dir);
        boolean ok = false;
        try {
            request.connect();
            int code = request.getResponseCode();
            // For example a 304 or a 404 throws here, and the finally block deletes the empty
            // file.
            if (code < 200 || code >= 300) {
                throw new IOException("manifest download failed: HTTP " + code + " " + info.getUrl());
            }
            try (InputStream in = request.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) != -1; ) {
                    out.write(buf, 0, n);
                }
            }
            FileLogger.writeLine("manifest downloaded: " + info.getUrl() + " (" + file.length() + " bytes)");
            // Set only after the body is fully written, so a read or write failure midway also
            // deletes the partial file.
            ok = true;
            return file;
        } finally {
            // Closed on every path, success or failure.
            request.close();
            if (!ok) {
                file.delete();
            }
        }
    }
}
