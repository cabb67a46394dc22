package wdm.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * License against a loopback server that refuses as stubs/license-server does, or that answers
 * with a token no configured key can verify.
 */
class LicenseTest {

    private static HttpServer server;
    private static volatile String answer = "{\"error\":\"invalid_key\"}";
    private static volatile int answerStatus = 403;
    private static volatile String lastActivateBody = "";

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("wdm-license").toString());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (ex.getRequestURI().getPath().endsWith("/activate")) lastActivateBody = body;
            byte[] out = answer.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(answerStatus, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        // Not locked (no license.properties), so the system property points the client here.
        System.setProperty("wdm.license.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @Test
    void refusalIsReturnedAndNothingIsUnlocked() {
        answerStatus = 403;
        answer = "{\"error\":\"invalid_key\"}";
        assertEquals("invalid_key", License.getInstance().activate("SOME-KEY"));
        assertTrue(lastActivateBody.contains("\"SOME-KEY\""));
        assertTrue(lastActivateBody.contains(DeviceFingerprint.getFingerprint()));
        assertFalse(License.getInstance().isValid());
        assertEquals("invalid_key", License.getInstance().getErrorCode());
    }

    @Test
    void tokenThatDoesNotVerifyIsNotKept() {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String payload = "{\"did\":\"" + DeviceFingerprint.getFingerprint() + "\",\"st\":\"active\",\"exp\":4102444800,\"grace\":4102444800}";
        String token = b64.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString("not a signature".getBytes(StandardCharsets.UTF_8));
        answerStatus = 200;
        answer = "{\"token\":\"" + token + "\"}";
        assertEquals("invalid_token", License.getInstance().activate("SOME-KEY"));
        assertFalse(License.getInstance().isValid());
        assertEquals(0, License.getInstance().getExpiresAt());
        LicenseStore stored = new LicenseStore(LicenseStore.getStoreFile(), DeviceFingerprint.getFingerprint());
        stored.load();
        assertEquals("", stored.token);
    }
}
