/*
 * Holds the figures and labels of one list entry in volatile fields, so values written by download
 * threads are seen by the views that read them. Each field is read on its own, so a reader may see
 * a new size beside an older progress. DownloadManager copies these fields to and from its JSON
 * file, except active and checked.
 */
package app;

import java.text.DateFormat;
import java.util.Date;

/**
 * One entry of the download list, as it is shown and kept under ~/.wdm.
 *
 * State codes: 100 done, 110 downloading (or waiting for a free slot), 130 paused, 140 failed, 910
 * assembling. Category codes: 10 document, 20 program, 30 video, 40 music, 50 archive, 60 other, 70
 * torrent.
 */
public class DownloadItem {

	public static final int STATE_DONE = 100;
	public static final int STATE_DOWNLOADING = 110;
	public static final int STATE_PAUSED = 130;
	public static final int STATE_FAILED = 140;
	public static final int STATE_ASSEMBLING = 910;

	public static final int CATEGORY_DOCUMENT = 10;
	public static final int CATEGORY_PROGRAM = 20;
	public static final int CATEGORY_VIDEO = 30;
	public static final int CATEGORY_MUSIC = 40;
	public static final int CATEGORY_ARCHIVE = 50;
	public static final int CATEGORY_OTHER = 60;
	public static final int CATEGORY_TORRENT = 70;

	/**
	 * Fixed for life: the manager uses it as the key of its maps and as the name of the item's
	 * segment folder.
	 */
	private final String id;
	private volatile String fileName;
	private volatile String folder;
	private volatile String url;
	private volatile long size;
	private volatile long downloaded;
	private volatile int progress;
	/**
	 * A new item starts paused, in the other category, and dated at its creation. addDownload and
	 * addItem set the state and category right after creating it.
	 */
	private volatile int state = STATE_PAUSED;
	private volatile int category = CATEGORY_OTHER;
	private volatile long date = System.currentTimeMillis();
	private volatile String info;
	private volatile int errorCode;
	private volatile boolean active;

	/** Ticked in list views that let the user pick items. */
	public boolean checked;

	public DownloadItem(String id, String fileName) {
		this.id = id;
		this.fileName = fileName;
	}

	public String getId() {
		return id;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/** The folder the file goes to, or null for the folder of its category. */
	public String getFolder() {
		return folder;
	}

	public void setFolder(String folder) {
		this.folder = folder;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/** The full size in bytes, or 0 when not known yet. */
	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public long getDownloaded() {
		return downloaded;
	}

	public void setDownloaded(long downloaded) {
		this.downloaded = downloaded;
	}

	/** Percent received. */
	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getCategory() {
		return category;
	}

	public void setCategory(int category) {
		this.category = category;
	}

	/** When the item was added, in epoch milliseconds. */
	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public String getDateString() {
		// A new formatter is made on each call, with the default locale's short date style and
		// short time style.
		return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(date));
	}

	/** The detail text (quality, format or error), or null. */
	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	/** True while a transfer feeds the item. */
	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	@Override
	public String toString() {
		// Views that show an item through toString display its file name.
		return fileName;
	}
}
