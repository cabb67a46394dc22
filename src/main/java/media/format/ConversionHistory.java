/*
 * Keeps a log of conversion results in a tab-separated UTF-8 text file under the user's home
 * folder. Entries are newest first in memory and oldest first on disk. add reloads the whole file,
 * puts the new entry at the front and rewrites the file, cut to MAX_ENTRIES. clear writes an empty
 * file. The public methods are synchronized on the class, so concurrent adds within one process do
 * not lose entries.
 */
package media.format;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.util.FileLogger;

public class ConversionHistory {

    /**
     * save writes only the first 200 entries of the newest-first list, so the oldest entries drop
     * off on the next add.
     */
    private static final int MAX_ENTRIES = 200;

    public static class ConversionEntry {
        public long timestamp;
        public boolean success;
        public String source;
        public String target;
        public String message;

        public ConversionEntry(long timestamp, boolean success, String source, String target, String message) {
            this.timestamp = timestamp;
            this.success = success;
            this.source = source;
            this.target = target;
            this.message = message;
        }
    }

    private static File historyFile() {
        File dir = new File(System.getProperty("user.home"), ".wdm");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, "conversions.txt");
    }

    

    /**
     * Tabs and line breaks would split fields or records when the file is read back, so they
     * become spaces; null is stored as an empty field.
     */
    private static String sanitize(String value) {
        if (value == null) {
            return "";
        }
        return value.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ');
    }

    public static synchronized List<ConversionEntry> load() {
        List<ConversionEntry> entries = new ArrayList<>();
        File file = historyFile();
        if (!file.exists()) {
            return entries;
        }
        try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                // The -1 limit keeps trailing empty fields, so an entry with an empty message
                // still yields five parts.
                String[] parts = line.split("\t", -1);
                if (parts.length < 5) {
                    continue;
                }
                // A malformed timestamp throws NumberFormatException, which stops reading; the
                // entries read before it are still returned.
                entries.add(new ConversionEntry(Long.parseLong(parts[0]), "1".equals(parts[1]), parts[2], parts[3], parts[4]));
            }
        } catch (Exception ex) {
            FileLogger.log(ex);
        }
        // The file holds oldest first; reversing gives newest first, which matches add inserting
        // at index 0.
        Collections.reverse(entries);
        return entries;
    }

    public static synchronized void add(ConversionEntry entry) {
        List<ConversionEntry> entries = load();
        entries.add(0, entry);
        save(entries);
    }

    public static synchronized void clear() {
        save(new ArrayList<>());
    }

    private static void save(List<ConversionEntry> entries) {
        try (Writer fw = new OutputStreamWriter(new FileOutputStream(historyFile()), StandardCharsets.UTF_8)) {
            // Walks from the last kept index down to 0 so the oldest kept entry is written first;
            // with 250 entries, i runs from 199 to 0 and entries 200 to 249 are dropped.
            for (int i = Math.min(MAX_ENTRIES, entries.size()) - 1; i >= 0; i--) {
                ConversionEntry e = entries.get(i);
                fw.write(e.timestamp + "\t" + (e.success ? "1" : "0") + "\t" + sanitize(e.source) + "\t" + sanitize(e.target) + "\t" + sanitize(e.message) + "\n");
            }
        } catch (Exception ex) {
            FileLogger.log(ex);
        }
    }
}
