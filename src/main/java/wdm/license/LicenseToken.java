/*
 * Checks a signed license token of the form payload.signature, with both parts in base64url, and
 * parses its JSON payload into final fields. verify builds an Ed25519 public key from the 32 given
 * bytes and checks the signature over the payload text. Only after that does it decode the
 * payload. Any malformed input or failed check gives null instead of an exception.
 */
package wdm.license;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public final class LicenseToken {
    /**
     * Fixed X.509 header; with 32 raw key bytes appended, it forms the encoding KeyFactory accepts
     * for an Ed25519 public key.
     */
    private static final byte[] PUBLIC_KEY_PREFIX = hexToBytes("302a300506032b6570032100");
    public final String token;
    public final String deviceId;
    public final String status;
    public final String holder;
    public final long edition;
    public final long server;
    public final long expiresAt;
    public final long graceEnd;
    public final long licenseId;

    private LicenseToken(String token, JSONObject o) {
        this.token = token;
        // Missing string claims become "null"; missing or non-numeric number claims become 0
        // through asLong.
        this.deviceId = String.valueOf(o.get("did"));
        this.status = String.valueOf(o.get("st"));
        this.holder = String.valueOf(o.get("n"));
        this.edition = asLong(o.get("le"));
        this.server = asLong(o.get("srv"));
        this.expiresAt = asLong(o.get("exp"));
        this.graceEnd = asLong(o.get("grace"));
        this.licenseId = asLong(o.get("lid"));
    }

    private static long asLong(Object o) {
        return (o instanceof Number) ? ((Number) o).longValue() : 0;
    }

    public static LicenseToken verify(String token, byte[] aesKey) {
        try {
            if (token == null || aesKey == null || aesKey.length != 32) return null;
            int dot = token.indexOf('.');
            // Requires exactly one dot with a non-empty payload before it; "a.b.c" and ".sig" both
            // return null.
            if (dot < 1 || token.indexOf('.', dot + 1) >= 0) return null;
            String payloadB64 = token.substring(0, dot);
            byte[] sig = Base64.getUrlDecoder().decode(token.substring(dot + 1));

            byte[] encoded = new byte[PUBLIC_KEY_PREFIX.length + 32];
            System.arraycopy(PUBLIC_KEY_PREFIX, 0, encoded, 0, PUBLIC_KEY_PREFIX.length);
            System.arraycopy(aesKey, 0, encoded, PUBLIC_KEY_PREFIX.length, 32);
            PublicKey pub = KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(encoded));
            Signature v = Signature.getInstance("Ed25519");
            v.initVerify(pub);
            // The signature covers the base64url text itself, not the decoded bytes, so the
            // payload must be checked exactly as received.
            v.update(payloadB64.getBytes("US-ASCII"));
            if (!v.verify(sig)) return null;

            // A payload that is valid JSON but not an object fails the cast and returns null
            // through the catch.
            JSONObject o = (JSONObject) new JSONParser().parse(
                    new String(Base64.getUrlDecoder().decode(payloadB64), "UTF-8"));
            return new LicenseToken(token, o);
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] hexToBytes(String hex) {
        // Takes two hex digits per byte; with an odd-length string the last digit is ignored.
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return b;
    }
}
