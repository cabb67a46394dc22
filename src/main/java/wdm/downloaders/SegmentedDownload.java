/*
 * Keeps the segment list of one download, rebuilding it whenever size or connection count changes.
 * A rebuild drops any progress the old segments held. Its methods are synchronized, so the list
 * can be replaced while other threads read it. getSegments() returns a new list holding the same
 * Segment objects, so progress written to them shows in getDownloaded().
 */
package wdm.downloaders;

import java.util.ArrayList;

/**
 * The segments of one download. setSize and setConnectionCount cut the size into that many
 * consecutive segments of nearly equal length.
 */
public class SegmentedDownload {

    private long size;
    private int connectionCount = 1;
    private final ArrayList<Segment> segments = new ArrayList<>();

    public SegmentedDownload() {
        // With the default size 0, split() leaves a single empty segment 0..0.
        split();
    }

    public SegmentedDownload(long size, int connectionCount) {
        this.size = size;
        this.connectionCount = Math.max(1, connectionCount);
        split();
    }

    public synchronized void setSize(long size) {
        this.size = size;
        split();
    }

    public synchronized void setConnectionCount(int count) {
        this.connectionCount = Math.max(1, count);
        split();
    }

    /**
     * Replaces the segments with the given ones (a resumed download reads them back); the size becomes
     * the end of the last one.
     */
    public synchronized void setSegments(ArrayList<Segment> list) {
        segments.clear();
        segments.addAll(list);
        // The connection count follows the given list, so a later setSize would cut the size again
        // into that many parts.
        connectionCount = Math.max(1, list.size());
        // An unknown last end (-1) gives size 0, through Math.max.
        size = list.isEmpty() ? 0 : Math.max(0, list.get(list.size() - 1).getEnd());
    }

    public synchronized int getSegmentCount() {
        return segments.size();
    }

    public synchronized ArrayList<Segment> getSegments() {
        return new ArrayList<>(segments);
    }

    /** The bytes received over all segments. */
    public synchronized long getDownloaded() {
        long sum = 0;
        for (Segment s : segments) {
            sum += s.getDownloaded();
        }
        return sum;
    }

    private void split() {
        segments.clear();
        if (size <= 0) {
            // Unknown size: one segment with no known end.
            segments.add(new Segment(0, size == 0 ? 0 : -1));
            return;
        }
        // Capped by the size so that no segment is empty: size 3 with 8 connections gives 3
        // one-byte segments.
        int n = (int) Math.max(1, Math.min(connectionCount, size));
        long part = size / n;
        long start = 0;
        for (int i = 0; i < n; i++) {
            // The last segment takes the remainder: size 10 with n 3 gives part 3 and the segments
            // 0-3, 3-6 and 6-10.
            long end = i == n - 1 ? size : start + part;
            segments.add(new Segment(start, end));
            start = end;
        }
    }
}
