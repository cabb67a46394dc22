/*
 * Immutable settings of one download run, built once and shared with the downloader that runs it.
 * The target file is derived from folder and fileName, and the segment limit is kept at one or
 * more.
 */
package wdm.downloaders;

import java.io.File;

import wdm.downloaders.Downloader.DownloadRequest;

/**
 * What one run of a download works on: the request, the file it ends in and the folder that holds
 * its partial data.
 */
public class DownloadJob {

    private final String id;
    private final DownloadRequest request;
    private final String folder;
    private final String fileName;
    private final String tempDir;
    private final int maxSegments;

    public DownloadJob(String id, DownloadRequest request, String folder, String fileName, String tempDir, int maxSegments) {
        this.id = id;
        this.request = request;
        this.folder = folder;
        this.fileName = fileName;
        this.tempDir = tempDir;
        // Clamped so that 0 or a negative count gives 1, and a download always has at least one
        // segment.
        this.maxSegments = Math.max(1, maxSegments);
    }

    public String getId() {
        return id;
    }

    public DownloadRequest getRequest() {
        return request;
    }

    public String getFolder() {
        return folder;
    }

    public String getFileName() {
        return fileName;
    }

    /** The finished file: folder/fileName. */
    public File getTargetFile() {
        // Built fresh on each call; no file is created or checked.
        return new File(folder, fileName);
    }

    /** The folder of the partial data (the segment files). */
    public String getTempDir() {
        return tempDir;
    }

    public int getMaxSegments() {
        return maxSegments;
    }
}
