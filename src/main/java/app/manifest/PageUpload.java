package app.manifest;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import app.DownloadItem;
import app.DownloadManager;
import wdm.license.FreeMode;
import app.ui.files.MessageDialogs;
import app.ui.files.Toast;
import wdm.ui.style.Messages;
import app.util.FileLogger;
import app.util.MediaUtils;

public final class PageUpload {

    private PageUpload() {}

    public static final String PREFIX = "pu-";
    private static final long IDLE_TIMEOUT_MS = 150_000; // no request from the page at all
    private static final long CLIENT_GRACE_MS = 120_000; // no data and no start from the page

    public static boolean isUploadName(String name) {
        return name != null && name.startsWith(PREFIX);
    }

    static String pageKey(String name) {
        try {
            StringBuilder hex = new StringBuilder(PREFIX);
            for (byte b : MessageDigest.getInstance("SHA-1")
                    .digest(name.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.substring(0, PREFIX.length() + 20);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String sanitizeFileName(String name) {
        String safe = name == null ? "" : name
                .replaceAll("[\\\\/:*?\"<>|\\u0000-\\u001f]+", " ") // Windows-illegal + control chars
                .replaceAll("\\s+", " ").trim();
        while (safe.startsWith(".")) {
            safe = safe.substring(1).trim();
        }
        if (safe.length() > 120) {
            String ext = safe.lastIndexOf('.') > 0 && safe.length() - safe.lastIndexOf('.') <= 6
                    ? safe.substring(safe.lastIndexOf('.')) : "";
            safe = safe.substring(0, 120 - ext.length()).trim() + ext;
        }
        if (safe.isEmpty()) {
            safe = "Video";
        }
        if (!safe.matches("(?s).*\\.[A-Za-z0-9]{2,5}$")) {
            safe += ".mp4"; // no extension → MP4
        }
        // DOS device names are refused by Windows even with an extension (CON.txt, NUL.mp4, …)
        if (safe.matches("(?i)(CON|PRN|AUX|NUL|COM[1-9]|LPT[1-9])(\\..*)?")) {
            safe = "_" + safe;
        }
        return safe;
    }

    private static File uniqueFile(File dir, String name) {
        File f = new File(dir, name);
        if (!f.exists() && !new File(dir, name + ".wdmpart").exists()) {
            return f;
        }
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        for (int i = 2; i < 1000; i++) {
            File candidate = new File(dir, base + " (" + i + ")" + ext);
            if (!candidate.exists() && !new File(dir, candidate.getName() + ".wdmpart").exists()) {
                return candidate;
            }
        }
        return new File(dir, base + " " + System.currentTimeMillis() + ext);
    }

    private static final Map<String, UploadSession> sessions = new ConcurrentHashMap<>();

    // keys whose next state query resumes a stopped transfer once
    private static final Set<String> resumable = ConcurrentHashMap.newKeySet();

    public static void allowResume(String pageKey) {
        resumable.add(pageKey);
    }

    private static final class UploadSession {
        DownloadItem item;
        File partFile;
        File target;
        RandomAccessFile out;
        long total;
        long received;
        long lastReported;
        volatile long lastActive;
        volatile long lastSeen = System.currentTimeMillis();
    }

    static {
        Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "wdm-page-upload");
                t.setDaemon(true);
                return t;
            }
        }).scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (PageUpload.class) {
                        long now = System.currentTimeMillis();
                        for (UploadSession s : sessions.values()) {
                            if (s.item.getState() == DownloadItem.STATE_DOWNLOADING
                                    && (now - s.lastActive > IDLE_TIMEOUT_MS || now - s.lastSeen > CLIENT_GRACE_MS)) {
                                DownloadManager.getInstance().setStatus(s.item.getId(), DownloadItem.STATE_PAUSED);
                                showStalledNotice(s.item.getFileName());
                            }
                        }
                    }
                } catch (Throwable e) { // an exception would cancel the schedule
                }
            }
        }, 10, 5, TimeUnit.SECONDS);
    }

    private static UploadSession openSession(String pageId) throws IOException {
        String key = pageKey(pageId);
        UploadSession s = sessions.get(key);
        if (s != null) {
            return s;
        }
        DownloadItem item = DownloadManager.getInstance().getItem(key);
        if (item == null) {
            return null;
        }
        s = new UploadSession();
        s.item = item;
        s.total = item.getSize();
        s.target = new File(DownloadManager.getInstance().getFolder(item), item.getFileName());
        s.partFile = new File(s.target.getParentFile(), s.target.getName() + ".wdmpart");
        if (item.getState() != DownloadItem.STATE_DONE) {
            s.out = new RandomAccessFile(s.partFile, "rw");
            s.received = s.out.length();
            item.setDownloaded(s.received);
            if (s.total > 0) {
                item.setProgress((int) Math.min(99, s.received * 100 / s.total));
            }
            sessions.put(key, s);
        }
        return s;
    }

    // answers the page's state query as JSON; start marks the page as present and resumes the transfer
    public static synchronized String getState(String pageId, String fileName, long total, boolean start) {
        try {
            UploadSession s = openSession(pageId);
            if (s == null) {
                return "{\"done\":0,\"paused\":false,\"finished\":false}";
            }
            s.lastActive = System.currentTimeMillis();
            if (s.item.getState() == DownloadItem.STATE_DONE) {
                return "{\"done\":" + s.total + ",\"paused\":false,\"finished\":true}";
            }
            if (start) {
                s.lastSeen = System.currentTimeMillis();
                s.item.setActive(true);
            }
            if (!start && s.item.getState() == DownloadItem.STATE_PAUSED && resumable.remove(s.item.getId())) {
                start = true;
                s.lastSeen = System.currentTimeMillis();
                s.item.setActive(true);
            }
            if (start && s.item.getState() != DownloadItem.STATE_DOWNLOADING) {
                DownloadManager.getInstance().setStatus(s.item.getId(), DownloadItem.STATE_DOWNLOADING);
            }
            boolean paused = s.item.getState() == DownloadItem.STATE_PAUSED;
            return "{\"done\":" + s.received + ",\"paused\":" + paused + ",\"finished\":false}";
        } catch (IOException e) {
            FileLogger.log(e);
            return "{\"done\":0,\"paused\":false,\"finished\":false}";
        }
    }

    // pauses the page's transfer; the temp file is kept
    public static synchronized void pauseUpload(String pageKey) {
        resumable.remove(pageKey);
        DownloadItem item = DownloadManager.getInstance().getItem(pageKey);
        if (item != null && item.getState() != DownloadItem.STATE_DONE) {
            DownloadManager.getInstance().setStatus(pageKey, DownloadItem.STATE_PAUSED);
        }
    }

    // tells the user the transfer can only continue from the browser page,
    // unless the page was active recently
    public static synchronized void showResumeNotice(String pageKey) {
        DownloadItem item = DownloadManager.getInstance().getItem(pageKey);
        if (item == null || item.getState() == DownloadItem.STATE_DONE) {
            return;
        }
        UploadSession s = sessions.get(pageKey);
        if (s != null && System.currentTimeMillis() - s.lastActive < IDLE_TIMEOUT_MS) {
            // page still active: keep the transfer running
            s.lastSeen = System.currentTimeMillis();
            DownloadManager.getInstance().setStatus(pageKey, DownloadItem.STATE_DOWNLOADING);
            return;
        }
        DownloadManager.getInstance().setStatus(pageKey, DownloadItem.STATE_PAUSED);
        final String fileName = item.getFileName();
        if (!GraphicsEnvironment.isHeadless()) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    MessageDialogs.showMessage(null,
                            Messages.get("MSG_PAGE_RESUME",
                            "This video can only be read by the browser page that shows it (Telegram Web), so WDM cannot continue it on its own. "
                            + "Open the video again in your browser and click Download: the transfer goes on where it stopped.")
                            + "\n\n" + fileName, "WDM",
                            JOptionPane.INFORMATION_MESSAGE);
                }
            });
        }
    }

    // tells the user that the page's transfer was stopped for lack of data
    private static void showStalledNotice(String fileName) {
        try {
            Toast.show("WDM",
                    String.format(Messages.get("MSG_PAGE_STALLED",
                    "The transfer of \u201c%s\u201d has stopped: the browser no longer sends anything (video or tab closed). "
                    + "To continue, open it again in Telegram and click Download: WDM goes on where it stopped."),
                    fileName));
        } catch (Throwable e) {
            FileLogger.writeLine("page upload: could not show the notice (" + e + ")");
        }
    }

    // discards the received data so the next transfer starts over from 0
    public static synchronized void resetUpload(String pageKey) {
        UploadSession s = sessions.get(pageKey);
        try {
            if (s != null && s.out != null) {
                s.out.setLength(0);
                s.received = 0;
            } else {
                DownloadItem item = DownloadManager.getInstance().getItem(pageKey);
                if (item != null) {
                    File dir = new File(DownloadManager.getInstance().getFolder(item));
                    new File(dir, item.getFileName() + ".wdmpart").delete();
                }
            }
        } catch (IOException e) {
            FileLogger.log(e);
        }
        DownloadManager.getInstance().setDownloaded(pageKey, 0L);
        DownloadManager.getInstance().setStatus(pageKey, DownloadItem.STATE_PAUSED);
        showResumeNotice(pageKey);
    }

    public static synchronized void closeSession(String pageKey, boolean deletePartial) {
        UploadSession s = sessions.remove(pageKey);
        DownloadItem item = DownloadManager.getInstance().getItem(pageKey);
        try {
            if (s != null && s.out != null) {
                s.out.close();
            }
        } catch (IOException ignored) {
        }
        if (deletePartial && item != null && item.getState() != DownloadItem.STATE_DONE) {
            new File(new File(DownloadManager.getInstance().getFolder(item)), item.getFileName() + ".wdmpart").delete();
        }
    }

    // returns the received byte count, or a negative HTTP answer:
    //   -409 offset mismatch, -410 already complete,
    //   -402 free-mode refusal, -500 disk error, -423 paused
    synchronized static long appendChunk(String pageId, String fileName, long offset, long total,
            byte[] data, boolean last) {
        try {
            UploadSession s = openSession(pageId);
            if (s != null && s.item.getState() == DownloadItem.STATE_DONE) {
                return -410;
            }
            if (s == null) { // first chunk: create the item
                if (offset != 0) {
                    return -409;
                }
                if (!FreeMode.refuseOversizedDownload("page", total)) {
                    return -402;
                }
                String name = sanitizeFileName(fileName);
                int category = MediaUtils.classifyExtension(name);
                if (category != DownloadItem.CATEGORY_MUSIC) {
                    category = DownloadItem.CATEGORY_VIDEO;
                }
                s = new UploadSession();
                s.total = total;
                s.item = DownloadManager.getInstance().addItem(pageKey(pageId), name, total, category);
                File dir = new File(DownloadManager.getInstance().getFolder(s.item));
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    DownloadManager.getInstance().setStatus(s.item.getId(), DownloadItem.STATE_FAILED);
                    return -500;
                }
                s.target = uniqueFile(dir, name);
                s.item.setFileName(s.target.getName()); // name may carry a collision suffix
                s.partFile = new File(dir, s.target.getName() + ".wdmpart");
                s.out = new RandomAccessFile(s.partFile, "rw");
                sessions.put(s.item.getId(), s);
                FileLogger.writeLine("page upload started: " + s.target.getName() + " (" + total + " bytes)");
            }
            s.lastActive = System.currentTimeMillis();
            if (s.item.getState() == DownloadItem.STATE_PAUSED) {
                return -423; // paused
            }
            if (s.item.getState() != DownloadItem.STATE_DOWNLOADING) {
                DownloadManager.getInstance().setStatus(s.item.getId(), DownloadItem.STATE_DOWNLOADING);
            }
            if (offset != s.received) {
                return -409;
            }
            s.out.seek(offset);
            s.out.write(data);
            s.received += data.length;
            s.lastSeen = System.currentTimeMillis();
            long now = System.currentTimeMillis();
            if (now - s.lastReported > 700) {
                s.lastReported = now;
                DownloadManager.getInstance().setDownloaded(s.item.getId(), s.received);
            }
            if (last || (s.total > 0 && s.received >= s.total)) {
                s.out.close();
                sessions.remove(s.item.getId());
                boolean named = s.partFile.renameTo(s.target);
                DownloadManager.getInstance().setStatus(s.item.getId(), named ? DownloadItem.STATE_DONE : DownloadItem.STATE_FAILED);
                FileLogger.writeLine("page upload " + (named ? "finished: " : "could not be renamed: ")
                        + s.target.getName());
            }
            return s.received;
        } catch (IOException | RuntimeException e) {
            FileLogger.log(e);
            return -500;
        }
    }
}
