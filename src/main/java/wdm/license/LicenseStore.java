/*
 * Stores a license token and a watermark number in an encrypted file. The key is the SHA-256 of a
 * fixed prefix plus the device id, so a file written under one device id does not decrypt under
 * another. save writes a fresh random 12-byte IV followed by the AES-GCM ciphertext and tag. load
 * reverses this and resets both fields on any failure. Callers set token and watermark directly
 * and then call save.
 */
package wdm.license;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/** The stored license token, encrypted with AES-GCM under a key derived from the device id. */
final class LicenseStore {
    private final File file;
    /**
     * 32 bytes from SHA-256, so the cipher runs as AES-256.
     */
    private final byte[] key;
    String token = "";
    long watermark = 0;

    LicenseStore(File file, String deviceId) {
        this.file = file;
        try {
            key = MessageDigest.getInstance("SHA-256").digest(("wdm-lic-store|" + deviceId).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static File getStoreFile() {
        File dir = new File(System.getProperty("user.home"), ".wdm");
        dir.mkdirs();
        return new File(dir, "license.dat");
    }

    synchronized void load() {
        try {
            if (!file.exists()) {
                return;
            }
            byte[] all = Files.readAllBytes(file.toPath());
            // A file shorter than the 12-byte IV plus the 16-byte tag plus one byte cannot hold a
            // record; the fields keep their current values in that case.
            if (all.length < 12 + 16 + 1) return;
            byte[] iv = new byte[12];
            System.arraycopy(all, 0, iv, 0, 12);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            // GCM checks the tag here; a changed file or a different device id throws, and the
            // catch turns that into an empty token.
            byte[] plain = c.doFinal(all, 12, all.length - 12);
            JSONObject o = (JSONObject) new JSONParser().parse(new String(plain, StandardCharsets.UTF_8));
            // A missing "t" becomes the text "null" through String.valueOf.
            token = String.valueOf(o.get("t"));
            Object w = o.get("w");
            watermark = (w instanceof Number) ? ((Number) w).longValue() : 0;
        } catch (Exception e) {
            token = "";
            watermark = 0;
        }
    }

    synchronized void save() {
        try {
            JSONObject o = new JSONObject();
            o.put("t", token);
            o.put("w", watermark);
            byte[] iv = new byte[12];
            // GCM needs a different IV for every encryption under one key, so each save draws a
            // new one.
            new SecureRandom().nextBytes(iv);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            byte[] ct = c.doFinal(o.toJSONString().getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[12 + ct.length];
            System.arraycopy(iv, 0, out, 0, 12);
            System.arraycopy(ct, 0, out, 12, ct.length);
            file.getParentFile().mkdirs();
            // Any exception, including a failed write, is swallowed, and the caller gets no
            // signal.
            Files.write(file.toPath(), out);
        } catch (Exception ignored) {
        }
    }
}
