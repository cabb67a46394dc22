package wdm.downloaders.media;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import app.DownloadItem;
import app.DownloadManager;
import app.TestHome;
import app.util.MediaUtils;
import wdm.downloaders.Downloader.DashDownloadRequest;
import wdm.downloaders.Downloader.HlsDownloader;

/**
 * DASH and HLS requests through the DownloadManager, from media made with ffmpeg and served by a
 * loopback server (with Range) that notes the X-Test header of every request.
 */
class MediaDownloadsTest {

    private static final List<String> seen = new CopyOnWriteArrayList<>();
    private static HttpServer server;
    private static File media, out;
    private static String base;

    @BeforeAll
    static void setUp() throws Exception {
        File home = TestHome.enter("wdm-media");
        media = new File(home, "srv");
        out = new File(home, "out");
        media.mkdirs();
        out.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", MediaDownloadsTest::serve);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @AfterAll
    static void tearDown() throws Exception {
        server.stop(0);
        TestHome.leave();
    }

    @Test
    void dashVideoAndAudioAreMerged() throws Exception {
        assumeTrue(MediaUtils.isFfmpegAvailable(), "ffmpeg absent");
        ffmpeg("-f", "lavfi", "-i", "testsrc=duration=2:size=160x120:rate=10", "-an", "-c:v", "libx264",
                "-pix_fmt", "yuv420p", new File(media, "v.mp4").getPath());
        ffmpeg("-f", "lavfi", "-i", "sine=duration=2", "-vn", "-c:a", "aac", new File(media, "a.m4a").getPath());
        assertEquals(List.of("video"), streams(new File(media, "v.mp4")));

        DashDownloadRequest req = new DashDownloadRequest();
        req.setUrl(base + "v.mp4");
        req.getHeaders().add("X-Test", "dash-video");
        req.setAudioUrl(base + "a.m4a");
        req.getAudioHeaders().add("X-Test", "dash-audio");
        DownloadItem item = DownloadManager.getInstance().addDownload("clip.mp4", out.getPath(), req, true, "", 0, 0);

        assertEquals(DownloadItem.STATE_DONE, waitForEnd(item));
        File merged = new File(out, item.getFileName());
        assertEquals(List.of("audio", "video"), streams(merged));
        assertTrue(seen.contains("/v.mp4 dash-video") && seen.contains("/a.m4a dash-audio"), seen.toString());
    }

    @Test
    void hlsPlaylistGivesOneFile() throws Exception {
        assumeTrue(MediaUtils.isFfmpegAvailable(), "ffmpeg absent");
        File hls = new File(media, "hls");
        hls.mkdirs();
        ffmpeg("-f", "lavfi", "-i", "testsrc=duration=4:size=160x120:rate=10", "-f", "lavfi", "-i", "sine=duration=4",
                "-c:v", "libx264", "-pix_fmt", "yuv420p", "-g", "10", "-c:a", "aac", "-shortest", "-f", "hls",
                "-hls_time", "1", "-hls_list_size", "0", new File(hls, "index.m3u8").getPath());

        HlsDownloader req = new HlsDownloader();
        req.setUrl(base + "hls/index.m3u8");
        req.getHeaders().add("X-Test", "hls");
        DownloadItem item = DownloadManager.getInstance().addDownload("live.mp4", out.getPath(), req, true, "", 0, 0);

        assertEquals(DownloadItem.STATE_DONE, waitForEnd(item));
        assertEquals(List.of("audio", "video"), streams(new File(out, item.getFileName())));
        // The playlist and its segments were all asked for with the request's header.
        assertTrue(seen.contains("/hls/index.m3u8 hls") && seen.contains("/hls/index3.ts hls"), seen.toString());
    }

    private static int waitForEnd(DownloadItem item) throws InterruptedException {
        for (int i = 0; i < 600 && item.getState() != DownloadItem.STATE_DONE
                && item.getState() != DownloadItem.STATE_FAILED; i++) {
            Thread.sleep(100);
        }
        return item.getState();
    }

    private static void ffmpeg(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(MediaUtils.getFfmpegFile().getPath(), "-y", "-loglevel", "error"));
        cmd.addAll(Arrays.asList(args));
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
    }

    /** The stream types of the file, sorted, as ffprobe reads them. */
    private static List<String> streams(File f) throws Exception {
        Process p = new ProcessBuilder(new File(MediaUtils.getFfmpegFile().getParentFile(), "ffprobe").getPath(), "-v",
                "error", "-show_entries", "stream=codec_type", "-of", "csv=p=0", f.getPath()).start();
        String text = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor());
        List<String> types = new ArrayList<>(Arrays.asList(text.trim().split("\\s+")));
        types.sort(null);
        return types;
    }

    /** Files of the media folder, with Range; the X-Test header of each request is noted. */
    private static void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        seen.add(path + " " + ex.getRequestHeaders().getFirst("X-Test"));
        File f = new File(media, path);
        if (path.contains("..") || !f.isFile()) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        long len = f.length(), from = 0, to = len - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        boolean partial = range != null && range.startsWith("bytes=");
        if (partial) {
            String[] p = range.substring(6).split("-", -1);
            from = Long.parseLong(p[0]);
            to = p[1].isEmpty() ? len - 1 : Math.min(len - 1, Long.parseLong(p[1]));
            ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + len);
        }
        ex.getResponseHeaders().add("Accept-Ranges", "bytes");
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(partial ? 206 : 200, head ? -1 : to - from + 1);
        if (!head) {
            try (RandomAccessFile raf = new RandomAccessFile(f, "r"); OutputStream os = ex.getResponseBody()) {
                raf.seek(from);
                byte[] buf = new byte[16384];
                for (long left = to - from + 1; left > 0;) {
                    int n = raf.read(buf, 0, (int) Math.min(buf.length, left));
                    if (n < 0) {
                        break;
                    }
                    os.write(buf, 0, n);
                    left -= n;
                }
            }
        }
        ex.close();
    }

}
