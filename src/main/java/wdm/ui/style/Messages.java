/*
 * Looks up interface texts in one Properties table, filled once from a classpath resource when the
 * class is first used. Both getters read that table and fall back to a text the caller chooses.
 */
package wdm.ui.style;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Textes de l'interface, lus dans /messages.properties (UTF-8).
 *
 * A key without a text gives the key itself, and callers rely on it: they compare the result
 * with the key to detect a missing text (LicenseDialog, FileChooserDialog).
 */
public final class Messages {

    private static final String RESOURCE = "/messages.properties";

    /**
     * Loaded during class initialisation, so the file is read only once and every lookup after
     * that uses this table.
     */
    private static final Properties TEXTS = load();

    private Messages() {
    }

    /** Returns the text for key, or the key itself when there is none. */
    public static String get(String key) {
        return get(key, key);
    }

    /** Returns the text for key, or defaultText when there is none. */
    public static String get(String key, String defaultText) {
        // A null key returns defaultText, so get(null) returns null instead of throwing.
        if (key == null) {
            return defaultText;
        }
        String text = TEXTS.getProperty(key);
        return text != null ? text : defaultText;
    }

    /**
     * Properties.load(InputStream) would read ISO-8859-1, so the file is read through a UTF-8
     * reader. A missing or unreadable file leaves the table empty and every lookup gives its key.
     */
    private static Properties load() {
        Properties texts = new Properties();
        // The leading slash in RESOURCE makes the lookup start at the classpath root, not in this
        // class's package.
        try (InputStream in = Messages.class.getResourceAsStream(RESOURCE)) {
            if (in != null) {
                try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    texts.load(reader);
                }
            }
        } catch (Exception ignored) {
            // An empty table is the fallback.
        }
        // Returned even when loading failed, so TEXTS is never null.
        return texts;
    }
}
