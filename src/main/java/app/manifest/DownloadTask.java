/*
 * Plain mutable holder for one download's source, destination, request headers, retry count and
 * completion state.
 */
package app.manifest;

import wdm.network.http.HttpHeaders;

/**
 * Holds download info
 */
class DownloadTask {
    public long size;
    public String title;
    public String filePath;
    public String url;
    public HttpHeaders headers;
    public int retryCount;
    public boolean completed;
}
