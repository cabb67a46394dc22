/*
 * Makes the TestLicenceServer answer an activation with a token whose payload suits this device
 * but whose signature part is plain text. It then checks that activate returns invalid_token and
 * keeps nothing: the licence is not valid, has no expiry, and the store file reloaded from disk
 * holds an empty token.
 */
package wdm.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import app.TestHome;
import app.TestLicenceServer;

/**
 * License against the TestLicenceServer answering with a token no configured key can verify (its
 * refusal is tried through the licence panel and the web edition's licence API).
 */
class LicenseTest {

    @BeforeAll
    static void home() throws Exception {
        TestHome.enter("wdm-license");
    }

    @AfterAll
    static void back() throws Exception {
        TestHome.leave();
    }

    @Test
    void tokenThatDoesNotVerifyIsNotKept() {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        // The payload names this device's fingerprint and an active status, so only the signature
        // part can cause the refusal.
        String payload = "{\"did\":\"" + DeviceFingerprint.getFingerprint() + "\",\"st\":\"active\",\"exp\":4102444800,\"grace\":4102444800}";
        // Two unpadded base64url parts, payload then signature, joined by a dot.
        String token = b64.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString("not a signature".getBytes(StandardCharsets.UTF_8));
        TestLicenceServer.status = 200;
        TestLicenceServer.answer = "{\"token\":\"" + token + "\"}";
        try {
            assertEquals("invalid_token", License.getInstance().activate("SOME-KEY"));
        } finally {
            TestLicenceServer.status = 403;
            TestLicenceServer.answer = "{\"error\":\"invalid_key\"}";
        }
        assertFalse(License.getInstance().isValid());
        assertEquals(0, License.getInstance().getExpiresAt());
        // A fresh LicenseStore reads the file from disk, so the check sees what was saved rather
        // than License's state in memory.
        LicenseStore stored = new LicenseStore(LicenseStore.getStoreFile(), DeviceFingerprint.getFingerprint());
        stored.load();
        assertEquals("", stored.token);
    }
}
