/*
 * Runs the web edition end to end: a WebServer on a free loopback port with one admin account, and
 * a TestServer serving the files that downloads fetch. start() logs in once, and the shared token
 * goes out as a Bearer header from get and post, while plain sends only an optional cookie, as a
 * browser would. Most tests add a download through the JSON API and poll /api/downloads through
 * entry and waitState until state 100, the state the tests treat as finished. All tests share one
 * server, session list and settings, so tests that change settings put them back in finally
 * blocks.
 */
package wdm.web;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import app.AppSettings;
import app.DownloadManager;
import app.TestHome;
import app.TestServer;
import app.util.MediaUtils;

/**
 * L'édition web de bout en bout : WebServer sur un port libre de la boucle locale, un TestServer
 * comme source des téléchargements.
 */
class WebEditionTest {

    /**
     * The admin password given to WebServer.start, reused by login() and by the session-limit
     * test.
     */
    private static final String PASSWORD = "secret-8";
    /**
     * One client for every request; java.net.http does not follow redirects by default, which lets
     * the 302 from "/" be seen as it is.
     */
    private static final HttpClient http = HttpClient.newHttpClient();
    private static TestServer files;
    private static String base;
    /**
     * Session token from the login in start(); get(path) and most posts send it, and no test
     * revokes it.
     */
    private static String token;

    @BeforeAll
    static void start() throws Exception {
        files = new TestServer(new File(TestHome.enter("wdm-web"), "srv"));
        files.installYtDlp();

        // The port is picked before start and the same number builds base, so every request
        // reaches this server.
        int port = TestHome.freePort();
        WebServer.getInstance().start("127.0.0.1", port, "admin", PASSWORD);
        base = "http://127.0.0.1:" + port;

        // Login comes last because it needs the running server.
        token = login();
    }

    @AfterAll
    static void stop() throws Exception {
        WebServer.getInstance().stop();
        files.stop();
        TestHome.leave();
    }

    @Test
    void downloadThenStreamRange() throws Exception {
        // Seeded random bytes give a fixed content, so the range check can compare against a known
        // slice.
        byte[] data = new byte[300_000];
        new Random(8).nextBytes(data);
        Files.write(new File(files.root, "clip.bin").toPath(), data);

        // Un nom accentué, que le navigateur enregistre tel quel.
        HttpResponse<String> added = post("/api/downloads/add",
                "{\"url\":\"" + files.base + "clip.bin\",\"fileName\":\"Vidéo été.bin\"}", token);
        String id = (String) json(added.body()).get("id");
        waitState(id, 100);
        // filename* carries the name percent-encoded in UTF-8: é becomes %C3%A9 and the space %20,
        // so "Vidéo été.bin" gives Vid%C3%A9o%20%C3%A9t%C3%A9.bin.
        assertTrue(get("/download/" + id).headers().firstValue("Content-Disposition").orElse("")
                .endsWith("; filename*=UTF-8''Vid%C3%A9o%20%C3%A9t%C3%A9.bin"));

        // HTTP ranges are inclusive, so bytes=100-199 asks for 100 bytes, matching
        // copyOfRange(data, 100, 200), whose end is exclusive.
        HttpRequest req = HttpRequest.newBuilder(URI.create(base + "/stream/" + id))
                .header("Authorization", "Bearer " + token)
                .header("Range", "bytes=100-199").build();
        HttpResponse<byte[]> r = http.send(req, HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(206, r.statusCode());
        assertEquals("bytes 100-199/300000", r.headers().firstValue("Content-Range").orElse(""));
        assertArrayEquals(Arrays.copyOfRange(data, 100, 200), r.body());

        // Sans session : refusé.
        assertEquals(401, plain("/download/" + id, null).statusCode());
    }

    @Test
    void wrongPasswordIsRefused() throws Exception {
        // No bearer is sent, as for any login.
        HttpResponse<String> r = post("/api/auth/login", credentials("nope"), null);
        assertEquals(401, r.statusCode());
    }

    @Test
    void settingsOutOfRangeAreRefused() throws Exception {
        // maxSegments 99 is far above the 6 accepted in the next test; the whole request must be
        // refused with 400.
        HttpResponse<String> r = post("/api/server/settings",
                "{\"maxDownloads\":3,\"speedLimit\":0,\"maxSegments\":99,\"maxSessions\":0}", token);
        assertEquals(400, r.statusCode());
    }

    @Test
    void settingsAreSavedAndReadAtTheNextStart() throws Exception {
        HttpResponse<String> r = post("/api/server/settings",
                "{\"maxDownloads\":5,\"speedLimit\":0,\"maxSegments\":6,\"maxSessions\":40}", token);
        assertEquals(200, r.statusCode(), r.body());
        JSONObject shown = json(get("/api/server/settings").body());
        // json-simple parses JSON integers as Long, hence 5L rather than 5.
        assertEquals(5L, shown.get("maxDownloads"));
        assertEquals(6L, shown.get("maxSegments"));
        assertEquals(40L, shown.get("maxSessions"));

        // Un nouvel AppSettings relit ~/.wdm/settings.properties, comme au prochain démarrage.
        TestHome.reset();
        AppSettings next = AppSettings.getInstance();
        assertEquals(5, next.getMaxDownloads());
        assertEquals(6, next.getMaxSegments());
        assertEquals(40, next.getMaxSessions());
    }

    @Test
    void unknownShareTokenGives404() throws Exception {
        // 24 repetitions of "ab" make 48 hex characters, the shape of the share tokens matched in
        // the player test, so only the token being unknown is tested.
        assertEquals(404, plain("/s/" + "ab".repeat(24), null).statusCode());
    }

    @Test
    void conversionToMp3() throws Exception {
        File ffmpeg = MediaUtils.getFfmpegFile();
        // The test is skipped, not failed, when no ffmpeg is found.
        Assumptions.assumeTrue(ffmpeg != null && ffmpeg.exists(), "ffmpeg absent");
        File mp4 = new File(files.root, "src.mp4");
        // ffmpeg builds the source locally from lavfi generators: a 2-second 160x120 test pattern
        // at 10 fps plus a sine tone, cut to the shorter stream and encoded as H.264 and AAC;
        // inheritIO shows its errors in the test output.
        Process p = new ProcessBuilder(ffmpeg.getAbsolutePath(), "-y", "-loglevel", "error",
                "-f", "lavfi", "-i", "testsrc=duration=2:size=160x120:rate=10",
                "-f", "lavfi", "-i", "sine=duration=2", "-shortest",
                "-c:v", "libx264", "-c:a", "aac", mp4.getAbsolutePath()).inheritIO().start();
        assertEquals(0, p.waitFor());

        String id = add("/src.mp4");
        waitState(id, 100);
        HttpResponse<String> r = post("/api/conversion/start", "{\"id\":\"" + id + "\",\"formatId\":\"audio-mp3\"}", token);
        assertEquals(200, r.statusCode(), r.body());

        String status = "";
        // Polls at most 300 times, 100 ms apart (about 30 s), and stops early on DONE or ERROR;
        // any other last status fails the assertion below.
        for (int i = 0; i < 300 && !status.equals("DONE") && !status.equals("ERROR"); i++) {
            Thread.sleep(100);
            status = (String) json(get("/api/conversion/status?id=" + id).body()).get("status");
        }
        assertEquals("DONE", status);

        // The test expects the output to be named from the source base name, an underscore, the
        // formatId and the .mp3 extension.
        HttpResponse<byte[]> out = http.send(HttpRequest.newBuilder(URI.create(base + "/download/" + id + "/src_audio-mp3.mp3"))
                .header("Authorization", "Bearer " + token).build(), HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, out.statusCode());
        // More than 1000 bytes shows that real audio was written, not an empty file.
        assertTrue(out.body().length > 1000);
        assertTrue(out.headers().firstValue("Content-Disposition").orElse("").startsWith("attachment"));
    }

    // ---- pages ----

    @Test
    void loginAndDashboardPages() throws Exception {
        HttpResponse<String> login = plain("/login", null);
        assertEquals(200, login.statusCode());
        assertTrue(login.body().contains("id=\"loginForm\""));
        // The UI texts must be embedded in the page itself.
        assertTrue(login.body().contains("\"login_submit\":"), "les textes de /web/i18n.json sont dans la page");

        HttpResponse<String> anon = plain("/", null);
        // Without a session cookie, "/" redirects to /login.
        assertEquals(302, anon.statusCode());
        assertEquals("/login", anon.headers().firstValue("Location").orElse(""));
        // The same session token is accepted as the wdm_session cookie.
        HttpResponse<String> dashboard = plain("/", "wdm_session=" + token);
        assertEquals(200, dashboard.statusCode());
        assertTrue(dashboard.body().contains("/api/downloads"));

        // Assets and /api/i18n load without a session.
        assertTrue(plain("/assets/theme.css", null).body().contains("body"));
        assertTrue(plain("/assets/i18n.js", null).body().contains("function applyTexts"));
        assertTrue(json(get("/api/i18n").body()).containsKey("fr"));
    }

    @Test
    void playerPageAndItsShareLink() throws Exception {
        // ASCII text, so the bytes the share link serves compare directly with the string; 200
        // repetitions give 1200 characters.
        String text = "image ".repeat(200);
        Files.writeString(new File(files.root, "film.txt").toPath(), text);
        String id = add("/film.txt");
        waitState(id, 100);

        HttpResponse<String> page = get("/player?id=" + id);
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("src=\"/stream/" + id + "\""), page.body());
        // The player page must carry a share link of 48 lowercase hex characters.
        Matcher share = Pattern.compile("/s/([0-9a-f]{48})").matcher(page.body());
        assertTrue(share.find(), page.body());
        // Le lien de partage s'ouvre sans connexion.
        assertEquals(text, plain("/s/" + share.group(1), null).body());
    }

    // ---- sessions ----

    @Test
    void sessionsAreListedRevokedAndLimited() throws Exception {
        // A second, separate session with its own token.
        String other = login();
        // currentSession is the id of the session whose token made the request.
        String otherId = (String) json(get("/api/server/sessions", other).body()).get("currentSession");
        assertTrue(sessions().stream().anyMatch(s -> otherId.equals(((JSONObject) s).get("id"))));
        // The main session revokes the other one, after which its token gets 401.
        assertEquals(200, post("/api/server/sessions/revoke", "{\"id\":\"" + otherId + "\"}", token).statusCode());
        assertEquals(401, get("/api/downloads", other).statusCode());

        // Limite atteinte : une connexion de plus est refusée.
        AppSettings.getInstance().setMaxSessions(sessions().size());
        // The limit was just set to the number of open sessions, so one more login exceeds it;
        // finally restores 0 so the limit does not outlast this test.
        try {
            assertEquals(429, post("/api/auth/login", credentials(PASSWORD), null).statusCode());
        } finally {
            AppSettings.getInstance().setMaxSessions(0);
        }
    }

    // ---- stats, licence ----

    @Test
    void statsCountTheDownloads() throws Exception {
        // Counts are compared as deltas because other tests in this class also finish downloads,
        // and their order is not fixed.
        JSONObject before = json(get("/api/stats").body());
        Files.writeString(new File(files.root, "stats.txt").toPath(), "stats");
        waitState(add("/stats.txt"), 100);
        JSONObject stats = json(get("/api/stats").body());
        assertEquals((Long) before.get("finishedCount") + 1, stats.get("finishedCount"));
        assertEquals((Long) before.get("totalCount") + 1, stats.get("totalCount"));
        // Number covers both Long and Double, whichever the parser produces.
        assertTrue(((Number) stats.get("diskTotal")).longValue() > 0);
    }

    @Test
    void licenceRefusedByTheServerGivesNoLicence() throws Exception {
        // Before any activation, the licence must not be ACTIVE.
        assertNotEquals("ACTIVE", json(get("/api/license/status").body()).get("state"));

        // Le serveur de licences de TestHome refuse, comme stubs/license-server.
        HttpResponse<String> r = post("/api/license/activate", "{\"key\":\"ABCD-1234-EFGH\"}", token);
        // The refusal must come back as 400 with an invalid_key error and a licence state that is
        // still not ACTIVE.
        assertEquals(400, r.statusCode());
        JSONObject o = json(r.body());
        assertTrue(((String) o.get("error")).contains("invalid_key"), r.body());
        assertNotEquals("ACTIVE", ((JSONObject) o.get("license")).get("state"));
    }

    // ---- pages vidéo (yt-dlp) ----

    @Test
    void aStreamingPageAddedAgainKeepsThePreferredFormat() throws Exception {
        // With these settings the test expects the 360 variant to be chosen.
        TestHome.settings("videoQualityMode=1", "formatPreference=360");
        // A page offering two formats, 720 and 360.
        String page = files.videoPage("web-clip", "Clip web", "av-720.mp4", "av-360.mp4");
        // The same page is added twice through add and once through remote-add; every addition
        // must still pick the 360 file.
        for (String path : new String[] { "/api/downloads/add", "/api/downloads/add", "/api/downloads/remote-add" }) {
            HttpResponse<String> r = post(path, "{\"url\":\"" + page + "\"}", token);
            assertEquals(200, r.statusCode(), r.body());
            // The chosen file URL is read from DownloadManager, in the same JVM, rather than from
            // the API response.
            String url = DownloadManager.getInstance().getItem((String) json(r.body()).get("id")).getUrl();
            assertTrue(url.contains("/web-clip/av-360.mp4"), path + " : " + url);
        }
    }

    // ---- pause, resume, delete ----

    @Test
    void remoteAddThenPauseResumeAndDelete() throws Exception {
        // One megabyte under a speed limit of 100, so the download is still running when the pause
        // arrives.
        byte[] data = new byte[1_000_000];
        new Random(9).nextBytes(data);
        Files.write(new File(files.root, "slow.bin").toPath(), data);
        AppSettings.getInstance().setSpeedLimit(100);
        try {
            HttpResponse<String> r = post("/api/downloads/remote-add", "{\"url\":\"" + files.base + "slow.bin\"}", token);
            assertEquals(200, r.statusCode(), r.body());
            String id = (String) json(r.body()).get("id");
            // Waits up to about 10 s for the first bytes, so the pause hits a download that has
            // started.
            for (int i = 0; i < 100 && ((Number) entry(id).get("downloaded")).longValue() == 0; i++) Thread.sleep(100);

            assertEquals(200, post("/api/downloads/pause", "{\"id\":\"" + id + "\"}", token).statusCode());
            // 130 is the state the test expects right after pausing.
            assertEquals(130L, entry(id).get("state"));
            // The limit is lifted before resuming, so the rest finishes within waitState's 30 s.
            AppSettings.getInstance().setSpeedLimit(0);
            assertEquals(200, post("/api/downloads/resume", "{\"id\":\"" + id + "\"}", token).statusCode());
            waitState(id, 100);
            File file = new File((String) entry(id).get("folder"), "slow.bin");
            // A full byte comparison shows the resumed download completed the same file correctly.
            assertArrayEquals(data, Files.readAllBytes(file.toPath()));

            // With deleteFile true, both the list entry and the file on disk must be gone.
            assertEquals(200, post("/api/downloads/delete", "{\"id\":\"" + id + "\",\"deleteFile\":true}", token).statusCode());
            assertNull(entry(id));
            assertFalse(file.exists());
        } finally {
            // Restores the limit even when an assertion above fails.
            AppSettings.getInstance().setSpeedLimit(0);
        }
    }

    @Test
    void aRemoteTorrentThatCannotBeDecodedIsRefusedAndNotQueued() throws Exception {
        // The list size before and after shows that the refused torrent was not queued.
        int listed = ((JSONArray) new JSONParser().parse(get("/api/downloads").body())).size();
        HttpResponse<String> r = post("/api/downloads/remote-add",
                "{\"url\":\"film.torrent\",\"torrentBase64\":\"pas du base64 !\",\"torrentFileName\":\"film.torrent\"}", token);
        assertEquals(400, r.statusCode(), r.body());
        assertEquals(listed, ((JSONArray) new JSONParser().parse(get("/api/downloads").body())).size());
    }

    // ---- helpers ----

    private static String add(String path) throws Exception {
        // The leading "/" is stripped for both the URL and the file name: "/film.txt" gives base +
        // "film.txt" and fileName "film.txt".
        HttpResponse<String> r = post("/api/downloads/add",
                "{\"url\":\"" + files.base + path.substring(1) + "\",\"fileName\":\""
                        + path.substring(1) + "\"}", token);
        assertEquals(200, r.statusCode(), r.body());
        return (String) json(r.body()).get("id");
    }

    private static void waitState(String id, long state) throws Exception {
        // Up to 300 polls, 100 ms apart, about 30 s in all.
        for (int i = 0; i < 300; i++) {
            JSONObject d = entry(id);
            // d is null while the download is not listed yet; the state is wrapped in a Long
            // because the parsed JSON holds Long, and a Long never equals an Integer.
            if (d != null && Long.valueOf(state).equals(d.get("state"))) return;
            Thread.sleep(100);
        }
        throw new AssertionError("téléchargement pas à l'état " + state + " : " + id);
    }

    /** Le téléchargement tel que /api/downloads le liste, ou null. */
    private static JSONObject entry(String id) throws Exception {
        // Each call fetches and parses the whole list and returns the first entry with that id.
        for (Object o : (JSONArray) new JSONParser().parse(get("/api/downloads").body())) {
            if (id.equals(((JSONObject) o).get("id"))) return (JSONObject) o;
        }
        return null;
    }

    private static JSONArray sessions() throws Exception {
        return (JSONArray) json(get("/api/server/sessions").body()).get("sessions");
    }

    private static String login() throws Exception {
        HttpResponse<String> r = post("/api/auth/login", credentials(PASSWORD), null);
        assertEquals(200, r.statusCode(), r.body());
        // The token from the login response, used as a Bearer header or as the wdm_session cookie.
        return (String) json(r.body()).get("token");
    }

    private static String credentials(String password) {
        return "{\"username\":\"admin\",\"password\":\"" + password + "\"}";
    }

    private static HttpResponse<String> get(String path) throws Exception {
        // Uses the main session token from start().
        return get(path, token);
    }

    private static HttpResponse<String> get(String path, String bearer) throws Exception {
        // Also used with another session's token, as in the sessions test.
        return http.send(HttpRequest.newBuilder(URI.create(base + path)).header("Authorization", "Bearer " + bearer).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /** Sans jeton de session ; le cookie (ou null) comme l'envoie un navigateur. */
    private static HttpResponse<String> plain(String path, String cookie) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base + path));
        // Without a cookie the request carries no credentials at all.
        if (cookie != null) b.header("Cookie", cookie);
        return http.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static HttpResponse<String> post(String path, String body, String bearer) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base + path))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body));
        // A null bearer sends no Authorization header, as for login and the refusal checks.
        if (bearer != null) b.header("Authorization", "Bearer " + bearer);
        return http.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static JSONObject json(String s) throws Exception {
        // Only for object responses; array responses such as /api/downloads are parsed directly
        // with JSONParser.
        return (JSONObject) new JSONParser().parse(s);
    }
}
