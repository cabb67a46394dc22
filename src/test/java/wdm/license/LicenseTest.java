package wdm.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import app.TestHome;
import app.TestLicenceServer;

/**
 * License against the TestLicenceServer, which refuses as stubs/license-server does, or answers
 * with a token no configured key can verify.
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
    void refusalIsReturnedAndNothingIsUnlocked() {
        assertEquals("invalid_key", License.getInstance().activate("SOME-KEY"));
        String activation = TestLicenceServer.requests.stream().filter(r -> r.contains("/activate")).findFirst().orElse("");
        assertTrue(activation.contains("\"SOME-KEY\""));
        assertTrue(activation.contains(DeviceFingerprint.getFingerprint()));
        assertFalse(License.getInstance().isValid());
        assertEquals("invalid_key", License.getInstance().getErrorCode());
    }

    @Test
    void tokenThatDoesNotVerifyIsNotKept() {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String payload = "{\"did\":\"" + DeviceFingerprint.getFingerprint() + "\",\"st\":\"active\",\"exp\":4102444800,\"grace\":4102444800}";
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
        LicenseStore stored = new LicenseStore(LicenseStore.getStoreFile(), DeviceFingerprint.getFingerprint());
        stored.load();
        assertEquals("", stored.token);
    }
}
