/*
 * A mutable byte range with a progress counter. downloaded is volatile because one worker thread
 * advances it while another thread reads it for progress. Length and completion both derive from
 * end: with end -1 the length is -1, and isComplete() is always false.
 */
package wdm.downloaders;

/**
 * One byte range of a download: from start (inclusive) to end (exclusive), with the bytes received
 * so far. An end below 0 means the end is not known (a server without Range support).
 */
public class Segment {

    private long start;
    private long end;
    private volatile long downloaded;

    public Segment(long start, long end) {
        this.start = start;
        this.end = end;
    }

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public long getEnd() {
        return end;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    public long getDownloaded() {
        return downloaded;
    }

    public void setDownloaded(long downloaded) {
        this.downloaded = downloaded;
    }

    /** end − start, or -1 when the end is not known. */
    public long getLength() {
        return end < 0 ? -1 : end - start;
    }

    /**
     * Example: start 100, end 200, downloaded 100 gives true. A segment of unknown end never
     * counts as complete here.
     */
    public boolean isComplete() {
        return end >= 0 && downloaded >= getLength();
    }
}
