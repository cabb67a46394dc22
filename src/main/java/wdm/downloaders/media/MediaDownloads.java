/*
 * Maps a job's request type to the object that runs its transfer. The checks run in order, so a
 * request that matches more than one type gets the first match.
 */
package wdm.downloaders.media;

import wdm.downloaders.DownloadJob;
import wdm.downloaders.DownloadStatus;
import wdm.downloaders.Downloader.DashDownloadRequest;
import wdm.downloaders.Downloader.DownloadRequest;
import wdm.downloaders.Downloader.HlsDownloader;
import wdm.downloaders.Downloader.TorrentDownloadRequest;
import wdm.downloaders.torrent.TorrentDownloader;

/**
 * Picks the transfer of the requests that are not a plain HTTP download.
 */
public final class MediaDownloads {

    private MediaDownloads() {
    }

    /**
     * DashDownload, HlsDownload or TorrentDownloader for the job's request; null for a plain request
     * (the HttpDownloader's). The torrent's own folder (where its .torrent is copied) is inside the
     * job's temp folder.
     */
    public static DownloadStatus forJob(DownloadJob job) {
        DownloadRequest req = job.getRequest();
        DownloadStatus st;
        if (req instanceof DashDownloadRequest) {
            st = new DashDownload(job);
        } else if (req instanceof HlsDownloader) {
            st = new HlsDownload(job);
        } else if (req instanceof TorrentDownloadRequest) {
            // TorrentDownloader is built from the file name and temp folder rather than from the
            // job, so the job's id is set on it separately to keep the two tied.
            st = new TorrentDownloader(job.getFileName(), job.getTempDir(), (TorrentDownloadRequest) req);
            st.setId(job.getId());
        } else {
            return null;
        }
        return st;
    }
}
