package wdm.web;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import app.util.FileLogger;

/**
 * Maps opaque share tokens to local file paths.
 *
 * Tokens are persisted as plain "token&lt;TAB&gt;path" lines in
 * ~/.wdm/shares.txt so that a shared file keeps the same link across server
 * restarts. Lines that do not have that shape are ignored when loading.
 */
public final class ShareRegistry {

    /**
     * Tokens are 48 lowercase hex characters, two per byte of the 24 random bytes minted in
     * getOrCreateToken. Both load and lookup reject anything else, including uppercase hex.
     */
    private static final Pattern tokenPattern = Pattern.compile("[0-9a-f]{48}");
    private static final SecureRandom random = new SecureRandom();

    /** token -> path. LinkedHashMap keeps a stable order in the saved file. */
    private static final Map<String, String> shares = new LinkedHashMap<>();
    private static boolean loaded;

    private ShareRegistry() {
    }

    private static File sharesFile() {
        return new File(new File(System.getProperty("user.home"), ".wdm"), "shares.txt");
    }

    private static synchronized void load() {
        if (loaded) return;
        // Set before reading so that a failed or partial read is not retried on every call.
        // Whatever was parsed before an IOException stays in memory.
        loaded = true;
        shares.clear();
        File file = sharesFile();
        if (!file.isFile()) return;
        try {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                int tab = line.indexOf('\t');
                // A tab at index 0 means an empty token, and -1 means no tab at all. Either way
                // the line is skipped.
                if (tab <= 0) continue;
                String token = line.substring(0, tab);
                if (!tokenPattern.matcher(token).matches()) continue;
                // A line ending right after the tab carries an empty path and is skipped.
                if (tab + 1 >= line.length()) continue;
                // If a token appears on several lines, the last line wins.
                shares.put(token, line.substring(tab + 1));
            }
        } catch (IOException e) {
            FileLogger.log("shares: cannot read " + file + ": " + e);
        }
    }

    /**
     * Not synchronized itself. It is called only from synchronized methods, which already hold the
     * class lock.
     */
    private static void save() {
        File file = sharesFile();
        try {
            file.getParentFile().mkdirs();
            StringBuilder out = new StringBuilder();
            for (Map.Entry<String, String> entry : shares.entrySet()) {
                out.append(entry.getKey()).append('\t').append(entry.getValue()).append('\n');
            }
            // Created owner-only before any bytes hit disk: this file maps opaque
            // tokens to local file paths.
            File tmp = new File(file.getParentFile(), file.getName() + ".tmp");
            try {
                // Removes a leftover .tmp so that createFile does not fail with
                // FileAlreadyExistsException.
                Files.deleteIfExists(tmp.toPath());
                Files.createFile(tmp.toPath(),
                        PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
            } catch (UnsupportedOperationException ignored) {
                // Non-POSIX filesystem: default permissions apply.
            }
            Files.write(tmp.toPath(), out.toString().getBytes(StandardCharsets.UTF_8));
            // The content is written to .tmp first, so a failed write leaves the previous
            // shares.txt in place.
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            FileLogger.log("shares: cannot write " + file + ": " + e);
        }
    }

    /** The token already registered for this exact path, or null. Never mints one. */
    public static synchronized String findToken(String path) {
        load();
        for (Map.Entry<String, String> entry : shares.entrySet()) {
            // Linear scan. If several tokens map to the same path, the earliest inserted one is
            // returned.
            if (entry.getValue().equals(path)) return entry.getKey();
        }
        return null;
    }

    /** The token for path, registering a fresh one (persisted immediately) if needed. */
    public static synchronized String getOrCreateToken(String path) {
        String existing = findToken(path);
        if (existing != null) return existing;
        byte[] buf = new byte[24];
        random.nextBytes(buf);
        StringBuilder sb = new StringBuilder();
        // %02x of a negative byte prints its unsigned value, so each byte yields exactly two
        // characters, e.g. (byte) -1 gives "ff".
        for (byte b : buf) sb.append(String.format("%02x", b));
        String token = sb.toString();
        shares.put(token, path);
        save();
        return token;
    }

    /** Drops every share whose path equals {@code path}; returns whether any existed. */
    public static synchronized boolean removeValue(String path) {
        load();
        // Removes every token mapped to the path, not just the first.
        boolean removed = shares.values().removeIf(p -> p.equals(path));
        if (removed) save();
        return removed;
    }

    /** The path behind a token, validating the token's shape first. */
    public static synchronized String lookup(String token) {
        load();
        // A null or malformed token returns null without touching the map.
        if (token == null || !tokenPattern.matcher(token).matches()) return null;
        return shares.get(token);
    }

    /** Forgets all state so the next call reloads from disk. */
    static synchronized void reset() {
        // Package-private. The next public call reloads shares.txt from disk.
        loaded = false;
        shares.clear();
    }
}
