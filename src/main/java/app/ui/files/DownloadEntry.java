/*
 * Holds one download's request, title, category, size, list index and id as a plain mutable bean,
 * and builds a short label for showing that download in a list.
 */
package app.ui.files;

import wdm.downloaders.Downloader.DownloadRequest;
import app.util.StringUtil;

public class DownloadEntry {
    private DownloadRequest target;
    private String title;
    private String category;
    private long size;
    /**
     * Index and id both start at -1 and keep that value until their setters are called.
     */
    private int index = -1;
    private long id = -1L;

    public final long getId() {
        return id;
    }

    public final void setId(long id) {
        this.id = id;
    }

    public final int getIndex() {
        return index;
    }

    public final void setIndex(int index) {
        this.index = index;
    }

    public final DownloadRequest getTarget() {
        return target;
    }

    public final void setTarget(DownloadRequest target) {
        this.target = target;
    }

    public final String getTitle() {
        return title;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final String getCategory() {
        return category;
    }

    public final void setCategory(String category) {
        this.category = category;
    }

    public final long getSize() {
        return size;
    }

    public final void setSize(long size) {
        this.size = size;
    }

    @Override
    public String toString() {
        // A blank title gives an empty label, and the category is dropped along with it.
        if (StringUtil.isBlank(title))
            return "";
        String displayName = title;
        // Titles longer than 38 characters are cut to 35 plus "...". A 50-character title becomes
        // 38 characters; a title of exactly 38 stays whole.
        if (displayName.length() > 38)
            displayName = displayName.substring(0, 35) + "...";
        // A non-blank category is put in brackets in front, for example "[Video] clip name"; a
        // blank category adds nothing.
        return (StringUtil.isBlank(category) ? "" : "["
                + category + "] ") + displayName;
    }
}
