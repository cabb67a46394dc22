/*
 * Checks two torrent paths through DownloadManager. The first is a bare magnet link naming no
 * tracker, expected to fail with error code 135. The second is a .torrent whose content is seeded
 * by a ttorrent Client announcing to a ttorrent Tracker on loopback. That test builds its whole
 * swarm: random data, a tracker on a free port, a .torrent pointing at it and a seeder. The
 * finally block stops seeder and tracker whatever the result. The downloaded bytes are then
 * compared with the source byte for byte.
 */
package wdm.downloaders.torrent;

import static app.TestHome.waitForEnd;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Random;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.turn.ttorrent.client.Client;
import com.turn.ttorrent.client.SharedTorrent;
import com.turn.ttorrent.common.Torrent;
import com.turn.ttorrent.tracker.TrackedTorrent;
import com.turn.ttorrent.tracker.Tracker;

import app.DownloadItem;
import app.DownloadManager;
import app.TestHome;
import wdm.downloaders.Downloader.TorrentDownloadRequest;

/** Torrent requests through the DownloadManager. */
class TorrentDownloaderTest {

    private static File home;

    @BeforeAll
    static void setUp() throws Exception {
        home = TestHome.enter("wdm-torrent");
    }

    @AfterAll
    static void tearDown() throws Exception {
        TestHome.leave();
    }

    @Test
    void aMagnetAloneEndsInError135() throws Exception {
        TorrentDownloadRequest req = new TorrentDownloadRequest();
        // The magnet has no tr parameter, so it names no tracker to ask for peers.
        String magnet = "magnet:?xt=urn:btih:0123456789abcdef0123456789abcdef01234567&dn=alone";
        req.setMagnetUri(magnet);
        req.setUrl(magnet);
        DownloadItem item = DownloadManager.getInstance().addDownload("alone", null, req, true, "", 0, 0);

        assertEquals(DownloadItem.STATE_FAILED, waitForEnd(item));
        assertEquals(135, item.getErrorCode());
    }

    @Test
    void aTorrentSeededByALocalClientArrives() throws Exception {
        // The file, its .torrent and a seeder announcing to a tracker on this machine.
        File seedDir = new File(home, "seed");
        seedDir.mkdirs();
        // 300 KiB from a Random seeded with 3, so the content is the same on every run.
        byte[] data = new byte[300 * 1024];
        new Random(3).nextBytes(data);
        File source = new File(seedDir, "data.bin");
        Files.write(source.toPath(), data);
        Tracker tracker = new Tracker(new InetSocketAddress(InetAddress.getLoopbackAddress(), TestHome.freePort()));
        tracker.start();
        // The announce URL is the local tracker's, so a client reading this .torrent finds the
        // seeder through it.
        Torrent t = Torrent.create(source, tracker.getAnnounceUrl().toURI(), "wdm-test");
        File torrentFile = new File(home, "data.torrent");
        try (FileOutputStream out = new FileOutputStream(torrentFile)) {
            t.save(out);
        }
        // The saved .torrent is loaded back and registered with the tracker before the seeder
        // starts sharing.
        tracker.announce(TrackedTorrent.load(torrentFile));
        // seeder true over seedDir, which already holds data.bin, so the client starts complete;
        // it binds to the address peerAddress picks.
        Client seeder = new Client(peerAddress(), new SharedTorrent(t, seedDir, true));
        seeder.share();
        try {
            TorrentDownloadRequest req = new TorrentDownloadRequest();
            req.setTorrentFile(torrentFile.getPath());
            req.setUrl("torrent://data.torrent");
            File dest = new File(home, "got");
            DownloadItem item = DownloadManager.getInstance().addDownload("data.bin", dest.getPath(), req, true, "", 0, 0);

            assertEquals(DownloadItem.STATE_DONE, waitForEnd(item));
            // The file is expected under dest with the torrent's own file name, and must match the
            // random source exactly.
            assertArrayEquals(data, Files.readAllBytes(new File(dest, "data.bin").toPath()));
        } finally {
            seeder.stop();
            tracker.stop();
        }
    }

    /** The address TorrentDownloader binds to: the first IPv4 address of an interface that is up and not loopback. */
    private static InetAddress peerAddress() throws Exception {
        // Interfaces are scanned in the order the JVM lists them, and the first IPv4 address wins,
        // so the seeder sits on the address the downloader will also use.
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (ni.isLoopback() || !ni.isUp()) {
                continue;
            }
            for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                if (a instanceof Inet4Address && !a.isLoopbackAddress()) {
                    return a;
                }
            }
        }
        // With no such interface, falls back to the local host's address.
        return InetAddress.getLocalHost();
    }

}
