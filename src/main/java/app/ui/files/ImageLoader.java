/*
 * Keeps one scaled ImageIcon per URL, filled asynchronously. On a cache miss, getImage marks the
 * URL in requested and starts a one-URL ThumbnailDownloader. The downloader calls back
 * onThumbnailReady with a file path; that method reads the image, scales it, stores it and queues
 * a repaint, and it deletes the file in every case. Both maps are registered with CacheRegistry,
 * so they can be emptied from outside while this object keeps running.
 */
package app.ui.files;

import java.awt.Component;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

import app.thumbnail.ThumbnailCallback;
import app.thumbnail.ThumbnailDownloader;
import app.util.FileLogger;
import app.manifest.CacheRegistry;
import app.util.MediaUtils;

/**
 * Thumbnails by URL for the video rows. getImage never waits: the first call starts a
 * ThumbnailDownloader and returns null, and once the image has arrived every call returns it from the
 * cache. A URL that failed is not asked again.
 */
public class ImageLoader implements ThumbnailCallback {
    /**
     * Gives each download a distinct request id; onThumbnailReady does not use it.
     */
    private static final AtomicLong nextId = new AtomicLong();

    // Guarded by its own lock (CacheRegistry clears it under that lock too).
    private final Map<String, ImageIcon> images = new HashMap<>();
    /**
     * This is a concurrent map so that putIfAbsent can decide, without the images lock, which
     * caller starts the download for a URL. This class never removes entries from it.
     */
    private final Map<String, Boolean> requested = new ConcurrentHashMap<>();
    private final Component repaintTarget;
    private final int width, height;

    /**
     * The component, when given, is repainted on the event thread each time an image arrives.
     */
    public ImageLoader(Component repaintTarget) {
        this.repaintTarget = repaintTarget;
        // MemoryCleaner drops the thumbnails; a URL asked again after that is loaded again.
        CacheRegistry.register(images);
        CacheRegistry.register(requested);
        // the thumbnail area of VideoCellRenderer
        this.width = MediaUtils.identity(119);
        this.height = MediaUtils.identity(92);
    }

    /**
     * The image of this URL scaled to the thumbnail area, or null while it is loading (or could not
     * be loaded).
     */
    public ImageIcon getImage(String url) {
        if (url == null) {
            return null;
        }
        synchronized (images) {
            ImageIcon icon = images.get(url);
            if (icon != null) {
                return icon;
            }
        }
        // putIfAbsent returns null only for the first caller, so two threads asking for the same
        // URL at once start a single downloader.
        if (requested.putIfAbsent(url, Boolean.TRUE) == null) {
            ArrayList<String> urls = new ArrayList<String>();
            urls.add(url);
            new ThumbnailDownloader(urls, this, nextId.incrementAndGet()).start();
        }
        // The caller gets null for now; the repaint queued when the image arrives leads the row to
        // ask again and find it in the cache.
        return null;
    }

    @Override
    public void onThumbnailReady(long requestId, String url, String path) {
        File f = new File(path);
        try {
            // ImageIO.read returns null when no reader knows the format. The URL then stays in
            // requested with no image, so it is not fetched again.
            BufferedImage img = ImageIO.read(f);
            if (img == null) {
                FileLogger.writeLine("Miniature illisible : " + url);
                return;
            }
            ImageIcon icon = new ImageIcon(scale(img));
            // This uses the same lock as the lookup in getImage, because images is a plain HashMap
            // shared with the downloader's callback thread.
            synchronized (images) {
                images.put(url, icon);
            }
            if (repaintTarget != null) {
                SwingUtilities.invokeLater(repaintTarget::repaint);
            }
        } catch (Exception e) {
            FileLogger.log(e);
        } finally {
            // The downloaded file only carries the bytes: it is deleted after success, after an
            // unreadable image and after an exception alike.
            f.delete();
        }
    }

    /** Fits the image in the thumbnail area, keeping its proportions; smaller images stay as they are. */
    private Image scale(BufferedImage img) {
        // For a 119x92 area, a 238x184 image gives min(0.5, 0.5) = 0.5 and becomes 119x92. A
        // 100x50 image gives a ratio above 1 and is returned as it is.
        double ratio = Math.min((double) width / img.getWidth(), (double) height / img.getHeight());
        if (ratio >= 1) {
            return img;
        }
        // Math.max keeps a very thin or very flat image at least one pixel on each side after
        // rounding.
        int w = Math.max(1, (int) Math.round(img.getWidth() * ratio));
        int h = Math.max(1, (int) Math.round(img.getHeight() * ratio));
        return img.getScaledInstance(w, h, Image.SCALE_SMOOTH);
    }
}
