/*
 * Turns a browser name into a square icon of a requested pixel size. It draws the bundled PNG
 * under /icons/browsers/ scaled to that size, or falls back to the "globe" icon from Icons when no
 * image can be loaded. Two concurrent maps cache the work: decoded source images are keyed by
 * lowercase name and finished icons by name and size, so each image is read once and each size is
 * scaled once. A null browser returns the globe icon without touching either cache.
 */
package wdm.ui.widgets;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;

public final class BrowserIcons {

    /** Iconos ya escalados, por "navegador:tamaño". */
    private static final Map<String, Icon> CACHE = new ConcurrentHashMap<>();
    /**
     * Decoded source images by lowercase browser name, shared by every size; only successful reads
     * are stored, so a missing resource is looked up again for each new size.
     */
    private static final Map<String, BufferedImage> IMAGE_CACHE = new ConcurrentHashMap<>();

    private BrowserIcons() {}

    public static Icon getBrowserIcon(String browser, int sizePx) {
        if (browser == null) {
            return Icons.getIcon("globe", sizePx);
        }
        // "Chrome" at 16 and "chrome" at 16 both give "chrome:16", so case variants share one
        // entry; concurrent misses may both build an icon, and the last put wins.
        String key = browser.toLowerCase() + ":" + sizePx;
        Icon cached = CACHE.get(key);
        if (cached != null) {
            return cached;
        }

        BufferedImage source = loadBrowserImage(browser.toLowerCase());
        if (source == null) {
            Icon fallback = Icons.getIcon("globe", sizePx);
            // Caching the fallback under the same key stops a missing resource from being looked
            // up again at this size.
            CACHE.put(key, fallback);
            return fallback;
        }

        // The source is stretched into a sizePx square in ARGB so transparency survives, and a
        // non-square source loses its aspect ratio; sizePx of zero or less makes this constructor
        // throw IllegalArgumentException.
        BufferedImage scaled = new BufferedImage(sizePx, sizePx, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = scaled.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.drawImage(source, 0, 0, sizePx, sizePx, null);
        g2.dispose();

        ImageIcon icon = new ImageIcon(scaled);
        CACHE.put(key, icon);
        return icon;
    }

    private static BufferedImage loadBrowserImage(String browser) {
        BufferedImage cached = IMAGE_CACHE.get(browser);
        if (cached != null) {
            return cached;
        }
        try {
            String resourcePath = "/icons/browsers/" + browser + ".png";
            java.net.URL url = BrowserIcons.class.getResource(resourcePath);
            if (url == null) {
                return null;
            }
            BufferedImage image = ImageIO.read(url);
            // ImageIO.read returns null when no installed reader recognises the data.
            if (image == null) {
                return null;
            }
            IMAGE_CACHE.put(browser, image);
            return image;
        } catch (Exception ignored) {
            return null;
        }
    }
}
