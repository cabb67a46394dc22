/*
 * Builds media with ffmpeg in the TestServer's root, downloads it through DownloadManager and
 * checks the results with ffprobe. Three cases are covered: a DASH video and audio merged into one
 * file, an HLS playlist joined into one file, and video-site pages resolved by the yt-dlp script
 * the server installs. The server's seen list holds one entry per request, the path then its
 * X-Test value, and shows each part was asked for with its own header. Every test needs ffmpeg and
 * is skipped without it. waitForEnd gives the item's final state, compared with STATE_DONE.
 */
package wdm.downloaders.media;

import static app.TestHome.waitFor;
import static app.TestHome.waitForEnd;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import app.AppSettings;
import app.DownloadItem;
import app.DownloadManager;
import app.TestHome;
import app.TestServer;
import app.util.MediaUtils;
import wdm.downloaders.Downloader.DashDownloadRequest;
import wdm.downloaders.Downloader.DownloadRequest;
import wdm.downloaders.Downloader.HlsDownloader;

/**
 * DASH and HLS requests through the DownloadManager, from media made with ffmpeg and served by a
 * TestServer, which notes the X-Test header of every request; and pages of a video site read by the
 * yt-dlp stand-in (stubs/yt-dlp) from that server.
 */
class MediaDownloadsTest {

    private static TestServer server;
    /**
     * media is the server root, so a file written there is served at base plus its relative path;
     * out receives the downloads.
     */
    private static File media, out;
    private static String base;

    @BeforeAll
    static void setUp() throws Exception {
        File home = TestHome.enter("wdm-media");
        out = new File(home, "out");
        out.mkdirs();
        server = new TestServer(new File(home, "srv"));
        media = server.root;
        base = server.base;
        server.installYtDlp();
    }

    @AfterAll
    static void tearDown() throws Exception {
        server.stop();
        TestHome.leave();
    }

    @Test
    void dashVideoAndAudioAreMerged() throws Exception {
        assumeTrue(MediaUtils.isFfmpegAvailable(), "ffmpeg absent");
        // A 2-second test pattern with no audio (-an), H.264 in yuv420p; the assertion below
        // confirms it holds only a video stream before the download.
        ffmpeg("-f", "lavfi", "-i", "testsrc=duration=2:size=160x120:rate=10", "-an", "-c:v", "libx264",
                "-pix_fmt", "yuv420p", new File(media, "v.mp4").getPath());
        ffmpeg("-f", "lavfi", "-i", "sine=duration=2", "-vn", "-c:a", "aac", new File(media, "a.m4a").getPath());
        assertEquals(List.of("video"), streams(new File(media, "v.mp4")));

        DashDownloadRequest req = new DashDownloadRequest();
        req.setUrl(base + "v.mp4");
        // Video and audio carry different header values, so the seen list proves each part was
        // fetched with its own headers.
        req.getHeaders().add("X-Test", "dash-video");
        req.setAudioUrl(base + "a.m4a");
        req.getAudioHeaders().add("X-Test", "dash-audio");
        DownloadItem item = DownloadManager.getInstance().addDownload("clip.mp4", out.getPath(), req, true, "", 0, 0);

        assertEquals(DownloadItem.STATE_DONE, waitForEnd(item));
        // Opened under item.getFileName() rather than the name asked for, since that is where the
        // manager wrote it.
        File merged = new File(out, item.getFileName());
        assertEquals(List.of("audio", "video"), streams(merged));
        assertTrue(server.seen.contains("/v.mp4 dash-video") && server.seen.contains("/a.m4a dash-audio"), server.seen.toString());
    }

    @Test
    void hlsPlaylistGivesOneFile() throws Exception {
        assumeTrue(MediaUtils.isFfmpegAvailable(), "ffmpeg absent");
        File hls = new File(media, "hls");
        hls.mkdirs();
        // Four seconds cut with -hls_time 1 and a keyframe every 10 frames, one second at rate 10,
        // gives four segments index0.ts to index3.ts; -hls_list_size 0 keeps them all in the
        // playlist.
        ffmpeg("-f", "lavfi", "-i", "testsrc=duration=4:size=160x120:rate=10", "-f", "lavfi", "-i", "sine=duration=4",
                "-c:v", "libx264", "-pix_fmt", "yuv420p", "-g", "10", "-c:a", "aac", "-shortest", "-f", "hls",
                "-hls_time", "1", "-hls_list_size", "0", new File(hls, "index.m3u8").getPath());

        HlsDownloader req = new HlsDownloader();
        req.setUrl(base + "hls/index.m3u8");
        req.getHeaders().add("X-Test", "hls");
        // No name: the one the URL gives is a playlist's, and the file is a video all the same.
        DownloadItem item = DownloadManager.getInstance().addDownload(null, out.getPath(), req, true, "", 0, 0);

        assertEquals(DownloadItem.STATE_DONE, waitForEnd(item));
        // The playlist's base name is kept and given the .mp4 extension.
        assertEquals("index.mp4", item.getFileName());
        assertEquals(List.of("audio", "video"), streams(new File(out, item.getFileName())));
        // The playlist and its segments were all asked for with the request's header.
        assertTrue(server.seen.contains("/hls/index.m3u8 hls") && server.seen.contains("/hls/index3.ts hls"), server.seen.toString());
    }

    @Test
    void aStreamingPageIsDownloadedUnderItsTitle() throws Exception {
        assumeTrue(MediaUtils.isFfmpegAvailable(), "ffmpeg absent");
        // title.txt in the key's folder gives the page its title, which becomes the file name
        // Sunset walk.mp4.
        Files.writeString(new File(video("clip"), "title.txt").toPath(), "Sunset walk");
        assertEquals(DownloadItem.STATE_DONE, waitForEnd(addPage("clip", "Sunset walk.mp4")));
    }

    @Test
    void anExpiredLinkIsExtractedAgainAndTheDownloadFinishes() throws Exception {
        assumeTrue(MediaUtils.isFfmpegAvailable(), "ffmpeg absent");
        video("old");
        // The first extraction gives links that expired a minute ago: the server refuses them (403).
        File once = new File(AppSettings.getInstance().getToolsDir(), "expired-once");
        once.createNewFile();
        DownloadItem item = addPage("old", "old.mp4");
        assertEquals(DownloadItem.STATE_DONE, waitForEnd(item));
        assertFalse(once.exists(), "the first links were expired");
        // Takes the digits after expire= in the final URL, as seconds since the epoch, and checks
        // they lie in the future, so the item finished on newer links; a URL with no expire=
        // leaves no number and parseLong throws.
        long expire = Long.parseLong(item.getUrl().replaceAll(".*expire=(\\d+).*", "$1"));
        assertTrue(expire > System.currentTimeMillis() / 1000, item.getUrl());
    }

    /** A video with sound under key/, where the yt-dlp stand-in looks for the page of that key. */
    private static File video(String key) throws Exception {
        File dir = new File(media, key);
        dir.mkdirs();
        // One second of 640x360 pattern at 10 frames a second with a sine tone, saved as
        // av-360.mp4 in the key's folder.
        ffmpeg("-f", "lavfi", "-i", "testsrc=duration=1:size=640x360:rate=10", "-f", "lavfi", "-i", "sine=duration=1",
                "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", new File(dir, "av-360.mp4").getPath());
        return dir;
    }

    /** The page of the key added as the browser sends it, and the item it gives once yt-dlp has read it. */
    private static DownloadItem addPage(String key, String fileName) throws Exception {
        DownloadRequest req = new DownloadRequest();
        // The video id in the URL is the key, which ties the page to its folder under the server
        // root.
        req.setUrl("https://www.youtube.com/watch?v=" + key);
        DownloadManager.getInstance().addStreamingDownload(req, null, out.getPath(), null);
        // The item exists only once extraction has named it, so it is found by the expected file
        // name, polling up to 30 seconds.
        waitFor(() -> DownloadManager.getInstance().findItem(fileName) != null, 30000);
        return DownloadManager.getInstance().findItem(fileName);
    }

    private static void ffmpeg(String... args) throws Exception {
        // -y overwrites files left from an earlier run, and -loglevel error limits the output to
        // errors; a non-zero exit fails the test at once.
        List<String> cmd = new ArrayList<>(List.of(MediaUtils.getFfmpegFile().getPath(), "-y", "-loglevel", "error"));
        cmd.addAll(Arrays.asList(args));
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
    }

    /** The stream types of the file, sorted, as ffprobe reads them. */
    private static List<String> streams(File f) throws Exception {
        // ffprobe is taken from the folder holding ffmpeg; csv=p=0 prints one codec_type per
        // stream with no section prefix.
        Process p = new ProcessBuilder(new File(MediaUtils.getFfmpegFile().getParentFile(), "ffprobe").getPath(), "-v",
                "error", "-show_entries", "stream=codec_type", "-of", "csv=p=0", f.getPath()).start();
        String text = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor());
        // Split on whitespace and sorted, so a file with both streams gives [audio, video]
        // whatever their order in the file.
        List<String> types = new ArrayList<>(Arrays.asList(text.trim().split("\\s+")));
        types.sort(null);
        return types;
    }

}
