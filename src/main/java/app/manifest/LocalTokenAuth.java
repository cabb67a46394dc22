package app.manifest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.security.SecureRandom;

import app.util.FileLogger;

/**
 * Secret token for the local HTTP API, sent in the "X-WDM-Token" header.
 *
 * The token is a hex string stored in "~/.wdm/local.token" (created with owner-only
 * permissions on POSIX file systems if it does not exist). Set the system property
 * "wdm.localToken" to "optional" to make the token optional instead of required.
 */
public final class LocalTokenAuth {

    /** Request header carrying the token. */
    public static final String tokenHeader = "X-WDM-Token";

    /**
     * Read once at class load, so changing the property later has no effect.
     */
    private static final boolean optionalToken = "optional".equalsIgnoreCase(System.getProperty("wdm.localToken"));

    private static volatile String cachedToken;

    private LocalTokenAuth() {
    }

    /** @return the file where the token is stored. */
    public static File getTokenFile() {
        return new File(new File(System.getProperty("user.home"), ".wdm"), "local.token");
    }

    /**
     * Reads the token from {@link #getTokenFile()}, creating the file (and its parent directory)
     * with a freshly generated random token if it does not exist yet.
     */
    public static synchronized String getOrCreateToken() {
        // Once cached, the file is never re-read; edits to it need a restart.
        if (cachedToken != null) {
            return cachedToken;
        }

        File file = getTokenFile();
        try {
            file.getParentFile().mkdirs();

            // 32 random bytes give a 64-character hex token.
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            StringBuilder newToken = new StringBuilder();
            for (byte b : bytes) {
                newToken.append(String.format("%02x", b));
            }

            // createFile fails if the file exists, so a token written by another process is read
            // rather than overwritten.
            try {
                // atomic creation with owner-only permissions (POSIX only)
                Files.createFile(file.toPath(),
                        PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
                Files.write(file.toPath(), newToken.toString().getBytes(StandardCharsets.US_ASCII));
                cachedToken = newToken.toString();
            }
            catch (FileAlreadyExistsException faee) {
                cachedToken = new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII).trim();
            }
            catch (UnsupportedOperationException uoe) {
                if (file.exists()) {
                    cachedToken = new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII).trim();
                }
                else {
                    Files.write(file.toPath(), newToken.toString().getBytes(StandardCharsets.US_ASCII));
                    cachedToken = newToken.toString();
                }
            }

            // Any stored value under 32 characters, including an empty file, is replaced by the
            // freshly generated 64-character token.
            if (cachedToken.length() < 32) {
                // stored token is too short, replace it with the new random one
                Files.write(file.toPath(), newToken.toString().getBytes(StandardCharsets.US_ASCII));
                cachedToken = newToken.toString();
            }
        }
        catch (Exception e) {
            FileLogger.log("Cannot store the local token: " + e);
            // The token generated here stays in memory for this process only and is not written to
            // the file.
            if (cachedToken == null) {
                byte[] bytes = new byte[32];
                new SecureRandom().nextBytes(bytes);
                StringBuilder newToken = new StringBuilder();
                for (byte b : bytes) {
                    newToken.append(String.format("%02x", b));
                }
                cachedToken = newToken.toString();
            }
        }

        return cachedToken;
    }

    /** @return true if the given token (may be null) is valid and must be accepted. */
    public static boolean isValidToken(String token) {
        if (optionalToken) {
            return true;
        }
        // Null or empty tokens are always rejected unless the token is optional; surrounding
        // whitespace is trimmed before comparing.
        if (token != null && !token.isEmpty()) {
            // MessageDigest.isEqual compares without stopping at the first differing byte.
            return MessageDigest.isEqual(token.trim().getBytes(StandardCharsets.UTF_8),
                    getOrCreateToken().getBytes(StandardCharsets.UTF_8));
        }
        return false;
    }

    /** Paths exempted from token protection. */
    public static boolean isExemptPath(String path) {
        // Prefix match, so any path beginning with these strings, such as "/preview/x", skips the
        // token check.
        return path.startsWith("/204") || path.startsWith("/log")
                || path.startsWith("/dbg") || path.startsWith("/preview")
                || path.startsWith("/extension");
    }
}
