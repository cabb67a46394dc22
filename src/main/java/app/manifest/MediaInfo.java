/*
 * Holds the details of a captured media as plain fields with getters and setters. It does no
 * checking, so any field may be null and the category may be 0.
 */
package app.manifest;

import wdm.network.http.HttpHeaders;

/**
 * What the browser side tells about a captured media: the manifest (or page) URL with the headers
 * to fetch it, the page it was found on and a title. The capture parsers read it to queue their
 * downloads.
 */
public class MediaInfo {

    /**
     * The URL of the media or manifest. getUrl and getManifestUrl both return it, so a MediaInfo
     * built with setUrl reads back the same value through either name.
     */
    private String url;
    /** May be null: no headers. */
    private HttpHeaders headers;
    /**
     * ManifestHandler passes it with the URL to MpdHandler.deriveFileName to make the file name.
     */
    private String title;
    /**
     * When not blank, CacheRegistry.fetch sends it in place of any Referer header.
     */
    private String referer;
    private String pageUrl;
    /**
     * ManifestHandler passes it to the downloader only when it is not null.
     */
    private String origin;
    /** 0 lets the download manager take the category from the file name. */
    private int category;
    /** Null or blank: the folder of the category. */
    private String saveDir;

    public MediaInfo() {
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /** The same value as getUrl. */
    public String getManifestUrl() {
        return url;
    }

    /**
     * Given as is to the HLS downloader and to HttpRequest.addHeaders, so a null here reaches
     * both.
     */
    public HttpHeaders getHeaders() {
        return headers;
    }

    public void setHeaders(HttpHeaders headers) {
        this.headers = headers;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getReferer() {
        return referer;
    }

    public void setReferer(String referer) {
        this.referer = referer;
    }

    public String getPageUrl() {
        return pageUrl;
    }

    public void setPageUrl(String pageUrl) {
        this.pageUrl = pageUrl;
    }

    public String getOrigin() {
        return origin;
    }

    /** Nothing reads the MIME type, so it is not kept. */
    public void setMimeType(String mimeType) {
    }

    public int getCategory() {
        return category;
    }

    public String getSaveDir() {
        return saveDir;
    }
}
