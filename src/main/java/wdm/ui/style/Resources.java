/*
 * Loads bundled images by resource name through the class loader and ImageIO, and turns every
 * failure into a null result.
 */
package wdm.ui.style;

import java.awt.Image;
import java.net.URL;

import javax.imageio.ImageIO;

/**
 * Images livrées avec le programme, à la racine du classpath (src/main/resources).
 */
public final class Resources {

    private Resources() {
    }

    /**
     * Returns the image, or null when the resource is missing or unreadable; callers then leave
     * the image out.
     */
    public static Image loadImage(String name) {
        if (name == null) {
            return null;
        }
        try {
            // A name without a leading slash gets one, so the lookup always starts at the
            // classpath root instead of this class's package.
            URL url = Resources.class.getResource(name.startsWith("/") ? name : "/" + name);
            if (url == null) {
                return null;
            }
            return ImageIO.read(url);
        } catch (Exception ignored) {
            return null;
        }
    }
}
