/*
 * Decides whether a saved download's media links have gone stale and, if so, re-extracts them from
 * the page they came from. canRefresh and tryRefresh both load the request from its temp file and
 * check that it has a page URL and a quality. They then test the expiry carried in the URLs
 * (tryRefresh also probes the links live when not on the UI thread) and reserve a slot in per-file
 * counters, which allow at most three consumed refreshes per one-hour window. refreshInBackground
 * runs refreshLink on a daemon thread; refreshLink rewrites and saves the request, and the result
 * goes to the download manager. resetRefreshState clears the counters.
 */
package app;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;

import wdm.downloaders.Downloader.DashDownloadRequest;
import wdm.downloaders.Downloader.DownloadRequest;
import wdm.network.http.HttpHeader;
import wdm.network.http.HttpHeaders;
import app.thumbnail.QualitySelector;
import app.thumbnail.YtDlpExtractor;
import app.util.FileLogger;
import app.util.StringUtil;

public final class LinkExpiry {
  /**
   * Refreshes allowed per window. canRefresh only checks against this limit, while tryRefresh uses
   * one up.
   */
  private static final int MAX_REFRESH_ATTEMPTS = 3;
  /**
   * Window length in milliseconds (one hour). Once this much time has passed since a window began,
   * reserveRefreshSlot starts a new window and zeroes the counter.
   */
  private static final long REFRESH_INTERVAL_MS = 3600000L;

  /**
   * Captures 9 to 11 digits after expire= or expire/ that follow ?, & or /, so both query-style
   * and path-style parameters match. For example, /expire/123456789 yields 123456789.
   */
  private static final Pattern EXPIRE_PATTERN = Pattern.compile("[?&/]expire[=/](\\d{9,11})");
  /**
   * Per temp file, a one-element array used as a mutable count of the refreshes consumed in the
   * current window.
   */
  private static final ConcurrentHashMap<String, int[]> refreshAttempts = new ConcurrentHashMap<>();
  /**
   * Per temp file, the millisecond time at which the current refresh window began.
   */
  private static final ConcurrentHashMap<String, Long> lastRefreshTime = new ConcurrentHashMap<>();

  private LinkExpiry() {}

  /**
   * Error codes for which tryRefresh goes on to consider a refresh even when no URL's expiry has
   * passed yet.
   */
  private static boolean isTransientStatus(int code) {
    return (code == 100)
        || (code == 103)
        || (code == 102)
        || (code == 135);
  }

  // Expiry timestamp (epoch seconds) carried in the URL's "expire" parameter, or 0 if none.
  static long parseExpiry(String url) {
    if (url == null) return 0L;
    Matcher m = EXPIRE_PATTERN.matcher(url);
    // Only the first match is used. At most 11 digits always fit a long, so parseLong cannot
    // overflow here.
    return m.find() ? Long.parseLong(m.group(1)) : 0L;
  }

  private static boolean hasLinks(DownloadRequest r) {
    // A refresh needs both the page to re-extract from and the quality to pick again. Without
    // either, every refresh path returns false.
    return r != null && !StringUtil.isBlank(r.getPageUrl()) && !StringUtil.isBlank(r.getQuality());
  }

  static boolean isExpired(DownloadRequest req) {
    // Compared in epoch seconds with a 30-second margin, so a link about to lapse already counts
    // as expired. With now = 1000, an expiry of 1029 is expired and 1030 is not. A URL without an
    // expire value gives 0 and never counts.
    long now = System.currentTimeMillis() / 1000L;
    long soon = now + 30L;
    for (String u : urlsOf(req)) {
      long e = parseExpiry(u);
      if (e > 0 && e < soon) return true;
    }
    return false;
  }

  /**
   * Holds the video URL first, then the audio URL for DASH requests. The second entry is null for
   * other requests, so callers must skip nulls (parseExpiry turns null into 0).
   */
  private static String[] urlsOf(DownloadRequest req) {
    return new String[] {
      req.getUrl(), (req instanceof DashDownloadRequest) ? ((DashDownloadRequest) req).getAudioUrl() : null
    };
  }

  /**
   * Sends a one-byte ranged request with the download's own headers and returns the HTTP status,
   * or -1 on any exception. Header names are compared in lowercase, and range, host,
   * content-length and connection are skipped so the forced Range and the connection's own values
   * apply.
   */
  static int probeStatus(String url, HttpHeaders headers) {
    HttpURLConnection c = null;
    try {
      c = (HttpURLConnection) new URL(url).openConnection();
      c.setConnectTimeout(6000);
      c.setReadTimeout(6000);
      c.setInstanceFollowRedirects(true);
      if (headers != null) {
        Iterator<HttpHeader> it = headers.iterator();
        while (it.hasNext()) {
          HttpHeader h = it.next();
          String n = (h.getName() == null) ? "" : h.getName().toLowerCase();
          if (n.equals("range") || n.equals("host") || n.equals("content-length")) continue;
          if (n.equals("connection")) continue;
          c.setRequestProperty(h.getName(), h.getValue());
        }
      }
      // Set after the copied headers so it always wins; only the status line is needed, not the
      // body.
      c.setRequestProperty("Range", "bytes=0-0");
      return c.getResponseCode();
    } catch (Exception e) {
      return -1;
    } finally {
      if (c != null) c.disconnect();
    }
  }

  /**
   * Expiry is checked first, so a passed expire value avoids any network probe. Otherwise each
   * non-empty URL is probed, and 401, 403, 404 or 410 marks the link dead. Any other status,
   * including -1 for a failed connection, leaves it alive.
   */
  static boolean isLinkDead(DownloadRequest req) {
    if (isExpired(req)) return true;
    for (String u : urlsOf(req)) {
      if (u == null || u.isEmpty()) continue;
      // Headers follow the URL being probed: the request headers for the main URL, and the audio
      // headers for the DASH audio URL.
      int code =
          probeStatus(
              u,
              u.equals(req.getUrl())
                  ? req.getHeaders()
                  : (req instanceof DashDownloadRequest)
                      ? ((DashDownloadRequest) req).getAudioHeaders()
                      : null);
      if (code == HttpURLConnection.HTTP_UNAUTHORIZED
          || code == HttpURLConnection.HTTP_FORBIDDEN
          || code == HttpURLConnection.HTTP_NOT_FOUND
          || code == HttpURLConnection.HTTP_GONE) return true;
    }
    return false;
  }

  /**
   * Checks without spending an attempt, since consume is false, although the call may still start
   * a new window.
   */
  public static boolean canRefresh(String tempFile) {
    DownloadRequest req = DownloadRequest.load(tempFile);
    return hasLinks(req) && isExpired(req) && reserveRefreshSlot(tempFile, false);
  }

  public static boolean tryRefresh(String tempFile, int errorCode) {
    DownloadRequest req = DownloadRequest.load(tempFile);
    if (!hasLinks(req)) return false;

    // Goes on only for an errorCode listed in isTransientStatus or when the stored expiry has
    // passed.
    if (!isTransientStatus(errorCode) && !isExpired(req)) return false;
    // On the Swing event thread only the expiry is checked, so the UI never waits on probes that
    // can take up to 6 seconds per URL. On other threads the links are actually probed.
    boolean dead =
        SwingUtilities.isEventDispatchThread() ? isExpired(req) : isLinkDead(req);
    if (!dead) {
      FileLogger.log("Download failed but the link still answers: no new extraction ("
          + tempFile + ")");
      return false;
    }
    // Uses one attempt. After three in the same window, further calls return false until the
    // window lapses or resetRefreshState runs.
    return reserveRefreshSlot(tempFile, true);
  }

  private static boolean reserveRefreshSlot(String tempFile, boolean consume) {
    long now = System.currentTimeMillis();
    Long last = lastRefreshTime.get(tempFile);
    // With no window yet, or one older than an hour, a new window begins now with a zero count.
    // For example, with the count at 3, calls return false until more than 3600000 ms after the
    // window start.
    if (last == null || now - last > REFRESH_INTERVAL_MS) {
      lastRefreshTime.put(tempFile, now);
      refreshAttempts.put(tempFile, new int[] {0});
    }
    int[] attempts = refreshAttempts.get(tempFile);
    if (attempts[0] >= MAX_REFRESH_ATTEMPTS) return false;
    if (consume) attempts[0]++;
    return true;
  }

  /**
   * Clears both maps, so the next reservation starts a fresh window with all attempts available.
   */
  public static void resetRefreshState(String tempFile) {
    refreshAttempts.remove(tempFile);
    lastRefreshTime.remove(tempFile);
  }

  /**
   * The daemon thread cannot keep the JVM alive. The manager is notified in every case, with ok
   * false if refreshLink failed or threw.
   */
  public static void refreshInBackground(final String tempFile) {
    Thread t =
        new Thread(
            new Runnable() {
              @Override
              public void run() {
                boolean ok = false;
                try {
                  ok = refreshLink(tempFile);
                } catch (Throwable e) {
                  FileLogger.log(e);
                }
                DownloadManager.getInstance().onRefreshDone(tempFile, ok);
              }
            },
            "wdm-ydl-refresh");
    t.setDaemon(true);
    t.start();
  }

  /**
   * Re-extracts formats from the page and searches only the first result for the stored quality.
   * On a match it applies that format to the request and saves it to the temp file together with
   * the format spec and the resolution time in epoch seconds. When nothing is found or the quality
   * is gone, it returns false without saving.
   */
  private static boolean refreshLink(String tempFile) {
    DownloadRequest req = DownloadRequest.load(tempFile);
    if (!hasLinks(req)) return false;
    FileLogger.log(
        "Link expired, analysing the page again: "
            + req.getPageUrl()
            + " ("
            + req.getQuality()
            + ")");
    YtDlpExtractor extractor = new YtDlpExtractor(req.getPageUrl(), null, null, true);
    extractor.refresh();
    ArrayList<QualitySelector.Candidate> videos = extractor.getVideos();
    if (videos == null || videos.isEmpty()) {
      FileLogger.log("Refresh: nothing found for " + req.getPageUrl());
      return false;
    }
    QualitySelector.ParsedFormat f =
        QualitySelector.findFormat(videos.get(0).formats, req.getQuality());
    if (f == null) {
      FileLogger.log("Refresh: the chosen quality is not offered any more");
      return false;
    }
    QualitySelector.applyFormat(req, f);
    req.setFormatSpec(QualitySelector.formatSpecOf(f));
    req.setResolvedAt(System.currentTimeMillis() / 1000L);
    req.save();
    FileLogger.log("Refresh done: " + req.getQuality());
    return true;
  }
}
