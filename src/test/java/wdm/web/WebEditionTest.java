package wdm.web;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import app.TestHome;
import app.TestServer;
import app.util.MediaUtils;

/**
 * L'édition web de bout en bout : WebServer sur un port libre de la boucle locale, un TestServer
 * comme source des téléchargements.
 */
class WebEditionTest {

    private static final String PASSWORD = "secret-8";
    private static final HttpClient http = HttpClient.newHttpClient();
    private static TestServer files;
    private static String base;
    private static String token;

    @BeforeAll
    static void start() throws Exception {
        files = new TestServer(new File(TestHome.enter("wdm-web"), "srv"));

        int port;
        try (ServerSocket s = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        WebServer.getInstance().start("127.0.0.1", port, "admin", PASSWORD);
        base = "http://127.0.0.1:" + port;

        HttpResponse<String> r = post("/api/auth/login", "{\"username\":\"admin\",\"password\":\"" + PASSWORD + "\"}", null);
        assertEquals(200, r.statusCode());
        token = (String) json(r.body()).get("token");
    }

    @AfterAll
    static void stop() throws Exception {
        WebServer.getInstance().stop();
        files.stop();
        TestHome.leave();
    }

    @Test
    void downloadThenStreamRange() throws Exception {
        byte[] data = new byte[300_000];
        new Random(8).nextBytes(data);
        Files.write(new File(files.root, "clip.bin").toPath(), data);

        String id = add("/clip.bin");
        waitDone(id);

        HttpRequest req = HttpRequest.newBuilder(URI.create(base + "/stream/" + id))
                .header("Authorization", "Bearer " + token)
                .header("Range", "bytes=100-199").build();
        HttpResponse<byte[]> r = http.send(req, HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(206, r.statusCode());
        assertEquals("bytes 100-199/300000", r.headers().firstValue("Content-Range").orElse(""));
        assertArrayEquals(Arrays.copyOfRange(data, 100, 200), r.body());

        // Sans session : refusé.
        HttpResponse<String> anon = http.send(HttpRequest.newBuilder(URI.create(base + "/download/" + id)).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(401, anon.statusCode());
    }

    @Test
    void wrongPasswordIsRefused() throws Exception {
        HttpResponse<String> r = post("/api/auth/login", "{\"username\":\"admin\",\"password\":\"nope\"}", null);
        assertEquals(401, r.statusCode());
    }

    @Test
    void settingsOutOfRangeAreRefused() throws Exception {
        HttpResponse<String> r = post("/api/server/settings",
                "{\"maxDownloads\":3,\"speedLimit\":0,\"maxSegments\":99,\"maxSessions\":0}", token);
        assertEquals(400, r.statusCode());
    }

    @Test
    void unknownShareTokenGives404() throws Exception {
        HttpResponse<String> r = http.send(HttpRequest.newBuilder(URI.create(base + "/s/" + "ab".repeat(24))).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(404, r.statusCode());
    }

    @Test
    void conversionToMp3() throws Exception {
        File ffmpeg = MediaUtils.getFfmpegFile();
        Assumptions.assumeTrue(ffmpeg != null && ffmpeg.exists(), "ffmpeg absent");
        File mp4 = new File(files.root, "src.mp4");
        Process p = new ProcessBuilder(ffmpeg.getAbsolutePath(), "-y", "-loglevel", "error",
                "-f", "lavfi", "-i", "testsrc=duration=2:size=160x120:rate=10",
                "-f", "lavfi", "-i", "sine=duration=2", "-shortest",
                "-c:v", "libx264", "-c:a", "aac", mp4.getAbsolutePath()).inheritIO().start();
        assertEquals(0, p.waitFor());

        String id = add("/src.mp4");
        waitDone(id);
        HttpResponse<String> r = post("/api/conversion/start", "{\"id\":\"" + id + "\",\"formatId\":\"audio-mp3\"}", token);
        assertEquals(200, r.statusCode(), r.body());

        String status = "";
        for (int i = 0; i < 300 && !status.equals("DONE") && !status.equals("ERROR"); i++) {
            Thread.sleep(100);
            status = (String) json(get("/api/conversion/status?id=" + id).body()).get("status");
        }
        assertEquals("DONE", status);

        HttpResponse<byte[]> out = http.send(HttpRequest.newBuilder(URI.create(base + "/download/" + id + "/src_audio-mp3.mp3"))
                .header("Authorization", "Bearer " + token).build(), HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, out.statusCode());
        assertTrue(out.body().length > 1000);
        assertTrue(out.headers().firstValue("Content-Disposition").orElse("").startsWith("attachment"));
    }

    // ---- helpers ----

    private static String add(String path) throws Exception {
        HttpResponse<String> r = post("/api/downloads/add",
                "{\"url\":\"" + files.base + path.substring(1) + "\",\"fileName\":\""
                        + path.substring(1) + "\"}", token);
        assertEquals(200, r.statusCode(), r.body());
        return (String) json(r.body()).get("id");
    }

    private static void waitDone(String id) throws Exception {
        for (int i = 0; i < 300; i++) {
            for (Object o : (JSONArray) new JSONParser().parse(get("/api/downloads").body())) {
                JSONObject d = (JSONObject) o;
                if (id.equals(d.get("id")) && ((Number) d.get("state")).intValue() == 100) return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("téléchargement non terminé : " + id);
    }

    private static HttpResponse<String> get(String path) throws Exception {
        return http.send(HttpRequest.newBuilder(URI.create(base + path)).header("Authorization", "Bearer " + token).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    private static HttpResponse<String> post(String path, String body, String bearer) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base + path))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body));
        if (bearer != null) b.header("Authorization", "Bearer " + bearer);
        return http.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static JSONObject json(String s) throws Exception {
        return (JSONObject) new JSONParser().parse(s);
    }
}
