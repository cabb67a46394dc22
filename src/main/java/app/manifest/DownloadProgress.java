/*
 * Tracks the progress of one download for display. The constructor sets the name, the total size,
 * a "---" ETA placeholder and a new SegmentedDownload. Most DownloadStatus overrides do nothing or
 * return fixed values. updateProgress stores the byte count and a percentage on every call, but
 * recomputes speed and ETA only once a sampling window of at least 1.5 seconds has passed.
 */
package app.manifest;

import wdm.downloaders.DownloadJob;
import wdm.downloaders.DownloadResult;
import wdm.downloaders.DownloadStatus;
import wdm.downloaders.SegmentedDownload;
import wdm.downloaders.Downloader.DownloadRequest;
import app.util.SizeFormat;

/**
 * Download status that tracks downloaded bytes, percentage, speed and ETA.
 */
public final class DownloadProgress extends DownloadStatus {

  /**
   * Start of the current speed window, as a millisecond timestamp and the byte count at that
   * moment; a time of zero means no window has started yet.
   */
  private long lastSampleTime;
  private long lastSampleBytes;

  public DownloadProgress(String name, long totalSize) {
    this.name = name;
    this.totalSize = totalSize;
    this.eta = "---";
    this.segmentedDownload = new SegmentedDownload();
  }

  @Override public int getErrorCode() { return 0; }
  @Override public void cancel() {}
  @Override public void retry() {}
  @Override public void complete() {}
  @Override public void fail() {}
  @Override public void setPath(String path) {}
  @Override public void setInfo(String info, String dimensions) {}
  @Override public void setError(String error) {}
  @Override public boolean isPaused() { return false; }
  @Override public void reset() {}
  @Override public int getUpdateInterval() { return 1000; }
  @Override public boolean isCompleted() { return false; }
  @Override public String getDetail() { return null; }
  @Override public DownloadRequest getRequest() { return null; }
  @Override public DownloadResult start(DownloadJob job) { return null; }
  @Override public boolean resume(String err, boolean dirty) { return false; }
  @Override public boolean isResumable(String err) { return true; }

  /**
   * Speed is measured over the whole window. For example, a window starting at t=0 with 1,000,000
   * bytes and a call at t=2000 with 4,000,000 bytes gives 3,000,000 × 1000 / 2000 = 1,500,000
   * bytes per second, and the window then restarts at t=2000.
   */
  public void updateProgress(long downloaded) {
    long now = System.currentTimeMillis();
    // The first call seeds the window, so the first speed is not measured from time zero.
    if (lastSampleTime == 0) {
      lastSampleTime = now;
      lastSampleBytes = downloaded;
    }
    this.downloaded = downloaded;
    if (totalSize > 0) {
      // The percentage is capped at 99, so this method never reports 100. For example, 50 of 200
      // bytes gives 25.
      progress = (int) Math.min(99, (downloaded * 100) / totalSize);
    }
    long dt = now - lastSampleTime;
    if (dt >= 1500) {
      speed = ((downloaded - lastSampleBytes) * 1000f) / dt;
      // An ETA is computed only when the size is known and the speed is above 1 byte per second;
      // otherwise "---" is shown.
      String etaText = totalSize > 0 && speed > 1 ? SizeFormat.formatEta(totalSize - downloaded, speed) : null;
      eta = etaText == null ? "---" : etaText;
      lastSampleTime = now;
      lastSampleBytes = downloaded;
    }
  }
}
