/*
 * Keeps the download list in maps keyed by item id: the items, the requests that can run them, the
 * transfers running now and the segment counts given per item. A waiting set holds the ids queued
 * to start. Adding, resuming or loading puts an id in waiting. schedule moves ids into running
 * while fewer than maxDownloads run, and each transfer's events come back through an ItemListener,
 * which copies figures to the item, frees the slot and calls schedule again. The list is written
 * to downloads.json on each change of state, and at most every five seconds for progress.
 */
package app;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import app.thumbnail.QualitySelector;
import app.thumbnail.YtDlpExtractor;
import app.util.FileLogger;
import app.util.MediaUtils;
import app.util.StringUtil;
import wdm.downloaders.DownloadJob;
import wdm.downloaders.DownloadStatus;
import wdm.downloaders.Downloader.DownloadRequest;
import wdm.downloaders.Downloader.HlsDownloader;
import wdm.downloaders.Downloader.TorrentDownloadRequest;
import wdm.downloaders.http.HttpDownloader;
import wdm.license.LicenseConfig;
import wdm.stats.StatsStore;

/**
 * Owns the download list. Items are kept in ~/.wdm/downloads.json and each unfinished item's request
 * beside its segment folder, so a restart keeps the list and continues where it was. At most
 * maxDownloads transfers run at once; the others wait in the queue (state 110, not active). Every
 * change is told to the listeners.
 */
public class DownloadManager {

	public static final String WEBSITE_URL = LicenseConfig.getBaseUrl();

	/**
	 * Told of every change of the list. Called from the download threads: a Swing listener moves to
	 * the event thread itself.
	 */
	public interface Listener {
		void itemAdded(DownloadItem item);

		/** State, size, bytes or name of the item changed. */
		void itemChanged(DownloadItem item);

		void itemRemoved(String id);
	}

	private static DownloadManager instance;

	private final Map<String, DownloadItem> items = new ConcurrentHashMap<>();
	private final Map<String, DownloadRequest> requests = new ConcurrentHashMap<>();
	private final Map<String, DownloadStatus> running = new ConcurrentHashMap<>();
	/**
	 * A segment count given when the item was added; an id without one uses maxSegments from the
	 * settings at the moment it starts.
	 */
	private final Map<String, Integer> segmentCounts = new ConcurrentHashMap<>();
	/** Ids waiting for a free slot, in the order they start. Guarded by this. */
	private final LinkedHashSet<String> waiting = new LinkedHashSet<>();
	/**
	 * Copy-on-write, so firing from download threads walks a snapshot while views add themselves.
	 */
	private final List<Listener> listeners = new CopyOnWriteArrayList<>();
	private final File store;
	/**
	 * Time of the last write, read by saveSoon to space out progress writes.
	 */
	private volatile long lastSave;

	public static synchronized DownloadManager getInstance() {
		if (instance == null) {
			instance = new DownloadManager();
			// Starts the items that load queued. It runs only once the instance is assigned, not
			// from the constructor.
			instance.schedule();
		}
		return instance;
	}

	private DownloadManager() {
		// The data folder is a setting, so the list lives wherever getDataDir points; the folder
		// is created there if missing.
		store = new File(AppSettings.getInstance().getDataDir(), "downloads.json");
		load();
	}

	// ---- listeners ----

	public void addListener(Listener l) {
		// A listener already present is not added twice, so it gets each event once.
		if (l != null && !listeners.contains(l)) {
			listeners.add(l);
		}
	}

	private void fireAdded(DownloadItem item) {
		fire(l -> l.itemAdded(item));
	}

	private void fireChanged(DownloadItem item) {
		fire(l -> l.itemChanged(item));
	}

	private void fireRemoved(String id) {
		fire(l -> l.itemRemoved(id));
	}

	private void fire(Consumer<Listener> event) {
		for (Listener l : listeners) {
			event.accept(l);
		}
	}

	/** Tells the listeners that every item changed, so the views draw the whole list again. */
	public void refreshItems() {
		for (DownloadItem item : items.values()) {
			fireChanged(item);
		}
	}

	// ---- queries ----

	/**
	 * The ids of the items, oldest first. category and state 0 mean any, text null means any
	 * (otherwise a part of the file name, case ignored); scope "ALL" is the whole list.
	 */
	public ArrayList<String> queryIds(int category, int state, String text, String scope) {
		ArrayList<DownloadItem> list = new ArrayList<>(items.values());
		// Sorting by date added gives oldest first, since the values of a ConcurrentHashMap come
		// in no set order.
		list.sort(Comparator.comparingLong(DownloadItem::getDate));
		ArrayList<String> ids = new ArrayList<>();
		// Both sides are lowercased with the default locale, so text "MP4" finds "Clip.mp4".
		String needle = StringUtil.isBlank(text) ? null : text.toLowerCase();
		for (DownloadItem item : list) {
			if (category != 0 && item.getCategory() != category) {
				continue;
			}
			if (state != 0 && item.getState() != state) {
				continue;
			}
			if (needle != null && (item.getFileName() == null || !item.getFileName().toLowerCase().contains(needle))) {
				continue;
			}
			ids.add(item.getId());
		}
		return ids;
	}

	/** The item of this id, or null. */
	public DownloadItem getItem(String id) {
		return id == null ? null : items.get(id);
	}

	/** The first item with this file name, or null. */
	public DownloadItem findItem(String fileName) {
		if (fileName == null) {
			return null;
		}
		// Walks the list oldest first, so when two items share a name the older one is returned.
		for (String id : queryIds(0, 0, null, "ALL")) {
			DownloadItem item = items.get(id);
			if (item != null && fileName.equals(item.getFileName())) {
				return item;
			}
		}
		return null;
	}

	/** Every item by id (a read-only view of the live list). */
	public Map<String, DownloadItem> getDownloadMap() {
		// A view, not a copy: it follows items as they are added and removed.
		return Collections.unmodifiableMap(items);
	}

	/** The running transfer of this item, or null when it does not run. */
	public DownloadStatus getStatus(String id) {
		return id == null ? null : running.get(id);
	}

	// ---- folders ----

	/** The folder of the item's file: its own folder, otherwise the folder of its category. */
	public String getFolder(DownloadItem item) {
		if (item != null && !StringUtil.isBlank(item.getFolder())) {
			return item.getFolder();
		}
		// A null item falls back to the other category, which means the download folder.
		return folderForCategory(item == null ? DownloadItem.CATEGORY_OTHER : item.getCategory());
	}

	/**
	 * The folder for a category (10 document, 20 program, 30 video, 40 music, 50 archive, 60 other,
	 * 70 torrent). In single-folder mode every category but torrents goes to the download folder.
	 */
	public String folderForCategory(int category) {
		AppSettings s = AppSettings.getInstance();
		// Torrents are checked first, so they keep their own folder even in single-folder mode.
		if (category == DownloadItem.CATEGORY_TORRENT) {
			return s.getTorrentDir();
		}
		// Single-folder mode skips the per-category folders entirely, even ones set in the
		// settings.
		if (s.isSingleFolder()) {
			return s.getDownloadDir();
		}
		switch (category) {
		case DownloadItem.CATEGORY_DOCUMENT:
			return s.getDocumentsFolder();
		case DownloadItem.CATEGORY_PROGRAM:
			return s.getProgramsFolder();
		case DownloadItem.CATEGORY_VIDEO:
			return s.getVideoFolder();
		case DownloadItem.CATEGORY_MUSIC:
			return s.getMusicFolder();
		case DownloadItem.CATEGORY_ARCHIVE:
			return s.getCompressedFolder();
		default:
			// Other and any unknown code land in the download folder.
			return s.getDownloadDir();
		}
	}

	/** Where the item's partial data (segment files) is kept; its request is saved beside it. */
	public String getTempFile(String id) {
		// The id doubles as a file name here; onRefreshDone turns such a path back into the id
		// with getName.
		return new File(AppSettings.getInstance().getSegmentDir(), id).getAbsolutePath();
	}

	// ---- adding ----

	/**
	 * Adds a download of the request under fileName in folder (blank: the folder of its category).
	 * start false adds it paused. info is the detail text shown with it; category 0 takes it from the
	 * file name; segments 0 takes maxSegments from the settings. The item's id is the request's id.
	 */
	public DownloadItem addDownload(String fileName, String folder, DownloadRequest req, boolean start, String info,
			int category, int segments) {
		if (req == null) {
			return null;
		}
		// A blank name is derived from the URL; a given name is sanitized for use as a file name.
		String name = StringUtil.isBlank(fileName) ? nameFromUrl(req.getUrl()) : MediaUtils.sanitizeFileName(fileName);
		// The rename keeps everything before the last dot, so "index.m3u8" becomes "index.mp4". A
		// name whose only dot is its first character is kept whole, so ".m3u8" becomes
		// ".m3u8.mp4".
		if (req instanceof HlsDownloader && MediaUtils.classifyExtension(name) != DownloadItem.CATEGORY_VIDEO) {
			// ffmpeg writes the container the extension names: a playlist's own name would make it write HLS again.
			name = (name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name) + ".mp4";
		}
		if (category <= 0) {
			// Torrent requests are known by their type; any other request takes the category of
			// the file's extension.
			category = req instanceof TorrentDownloadRequest ? DownloadItem.CATEGORY_TORRENT
					: MediaUtils.classifyExtension(name);
		}
		DownloadItem item = new DownloadItem(req.getId(), name);
		item.setCategory(category);
		// The folder is fixed now, so a later change of the settings does not lose the file.
		item.setFolder(StringUtil.isBlank(folder) ? folderForCategory(category) : folder);
		item.setUrl(req.getUrl());
		item.setInfo(StringUtil.isBlank(info) ? null : info);
		// Choosing the name and inserting the item share the lock, so two adds of the same name
		// into one folder still get distinct names.
		synchronized (this) {
			item.setFileName(uniqueName(getFolder(item), name, item.getId()));
			item.setState(start ? DownloadItem.STATE_DOWNLOADING : DownloadItem.STATE_PAUSED);
			// The temp path is set before save, because load looks for the request at that same
			// path.
			req.setTempFile(getTempFile(item.getId()));
			req.save();
			if (segments > 0) {
				segmentCounts.put(item.getId(), segments);
			}
			requests.put(item.getId(), req);
			items.put(item.getId(), item);
			// Only a started item is queued; a paused one waits for resume.
			if (start) {
				waiting.add(item.getId());
			}
		}
		FileLogger.log("Téléchargement ajouté : " + item.getFileName() + " <- " + req.getUrl());
		save();
		// The added event goes out before schedule, so listeners know the item before its first
		// change event.
		fireAdded(item);
		schedule();
		return item;
	}

	/** Adds a captured media paused, with its detail text (quality, format) as the item's info. */
	public DownloadItem enqueue(DownloadRequest req, String fileName, String detail, int category, String saveDir) {
		return addDownload(fileName, saveDir, req, false, detail, category, 0);
	}

	/**
	 * Opens the new-download dialog of the main window, its address and file name filled with url
	 * and name (either may be null). OK there calls addDownload.
	 */
	public void addLink(String url, String name) {
		app.ui.files.AppFrame.showNewDownload(url, name);
	}

	/**
	 * Adds an item that is fed from outside the engine (a page upload): no request, state 110. An
	 * item of the same id is replaced.
	 */
	public DownloadItem addItem(String id, String fileName, long size, int category) {
		DownloadItem item = new DownloadItem(id, fileName);
		item.setSize(size);
		item.setCategory(category);
		item.setState(DownloadItem.STATE_DOWNLOADING);
		// The item has no request and is never queued, so schedule and resume leave it alone;
		// setStatus and setDownloaded feed it. When the id already exists, listeners get a change
		// event instead of an added one, so views update the row they have.
		boolean replaced = items.put(id, item) != null;
		save();
		if (replaced) {
			fireChanged(item);
		} else {
			fireAdded(item);
		}
		return item;
	}

	private static String nameFromUrl(String url) {
		String name = MediaUtils.fileNameFromUrl(url);
		// Leading underscores and slashes are stripped, so "__/a.zip" becomes "a.zip". A name left
		// empty becomes "download_" plus the current time in milliseconds.
		while (name.startsWith("_") || name.startsWith("/")) {
			name = name.substring(1);
		}
		return name.isEmpty() ? "download_" + System.currentTimeMillis() : name;
	}

	/** name, or "name (2).ext" and so on when a file or another item already has it in this folder. */
	private String uniqueName(String folder, String name, String id) {
		String base = name, ext = "";
		int dot = name.lastIndexOf('.');
		// Only a dot after the first character splits off an extension, so ".bashrc" is all base.
		if (dot > 0) {
			base = name.substring(0, dot);
			ext = name.substring(dot);
		}
		String candidate = name;
		// Counts up from 2: with "clip.mp4" and "clip (2).mp4" both taken, the result is "clip
		// (3).mp4".
		for (int i = 2; isTaken(folder, candidate, id); i++) {
			candidate = base + " (" + i + ")" + ext;
		}
		return candidate;
	}

	private boolean isTaken(String folder, String name, String id) {
		// A file on disk counts even when no item owns it, so an existing file is never chosen as
		// the target.
		if (new File(folder, name).exists()) {
			return true;
		}
		for (DownloadItem other : items.values()) {
			// The item's own id is skipped so it never clashes with itself; folders are compared
			// as plain strings.
			if (!other.getId().equals(id) && name.equals(other.getFileName()) && folder.equals(getFolder(other))) {
				return true;
			}
		}
		return false;
	}

	// ---- changes from outside the engine ----

	/** Sets the state of an item (used for items fed from outside the engine). */
	public void setStatus(String id, int state) {
		DownloadItem item = items.get(id);
		if (item == null) {
			return;
		}
		item.setState(state);
		// A finished item shows its full size as received when that size is known, and 100 percent
		// either way.
		if (state == DownloadItem.STATE_DONE) {
			if (item.getSize() > 0) {
				item.setDownloaded(item.getSize());
			}
			item.setProgress(100);
		}
		// Any state other than 110 means no transfer feeds the item any longer.
		if (state != DownloadItem.STATE_DOWNLOADING) {
			item.setActive(false);
		}
		save();
		fireChanged(item);
	}

	/** Sets the bytes received of an item (used for items fed from outside the engine). */
	public void setDownloaded(String id, long bytes) {
		DownloadItem item = items.get(id);
		if (item == null) {
			return;
		}
		item.setDownloaded(bytes);
		if (item.getSize() > 0) {
			// Capped at 99, so only setStatus with the done state shows 100. With size 1000, 500
			// bytes give 50 and 1000 bytes give 99. With size 0 the percentage is left unchanged.
			item.setProgress((int) Math.min(99, bytes * 100 / item.getSize()));
		}
		// Byte updates are frequent, so the file is written at most every five seconds.
		saveSoon();
		fireChanged(item);
	}

	// ---- pause, resume, delete ----

	/** Stops the item's transfer (or takes it out of the queue); it keeps what it received. */
	public void pause(String id) {
		DownloadItem item = items.get(id);
		if (item == null) {
			return;
		}
		boolean changed;
		synchronized (this) {
			changed = waiting.remove(id);
		}
		DownloadStatus st = running.get(id);
		if (st != null) {
			// The state becomes paused below, before the transfer ends; its later onStopped finds
			// the id not waiting and leaves it paused.
			st.stop();
			changed = true;
		}
		// The state check also catches items fed from outside the engine and items waiting for a
		// link refresh, which are neither queued nor running. An item that was already paused
		// triggers no write and no event.
		if (changed || item.getState() == DownloadItem.STATE_DOWNLOADING) {
			item.setState(DownloadItem.STATE_PAUSED);
			item.setActive(false);
			save();
			fireChanged(item);
		}
	}

	/**
	 * Puts a paused item back in the queue; it continues from the bytes it had. retry true also
	 * starts a failed item again.
	 */
	public void resume(String id, boolean retry) {
		DownloadItem item = items.get(id);
		// Items without a request, such as those from addItem, cannot be resumed.
		if (item == null || requests.get(id) == null) {
			return;
		}
		int state = item.getState();
		DownloadStatus st = running.get(id);
		// A transfer still in running that reports paused is ending. The id can be queued, and
		// schedule starts it once that run has left running.
		boolean runs = st != null && !st.isPaused();
		if (state == DownloadItem.STATE_DONE || runs
				|| (state == DownloadItem.STATE_FAILED && !retry)) {
			return;
		}
		synchronized (this) {
			// A false result from add with state 110 means the id is already queued, so nothing
			// changes. A paused id found in waiting still gets its state and event updated.
			if (!waiting.add(id) && state == DownloadItem.STATE_DOWNLOADING) {
				return;
			}
		}
		item.setState(DownloadItem.STATE_DOWNLOADING);
		// Clears the code of an earlier failure, so views stop showing it.
		item.setErrorCode(0);
		save();
		fireChanged(item);
		schedule();
	}

	/** Removes the items, their partial data, and with deleteFiles their files too. */
	public void deleteItems(ArrayList<String> ids, boolean deleteFiles) {
		// Iterates a copy, so the caller's list may change while items are removed.
		for (String id : new ArrayList<String>(ids)) {
			DownloadItem item = items.get(id);
			if (item == null) {
				continue;
			}
			synchronized (this) {
				waiting.remove(id);
			}
			// The transfer leaves running before it is stopped. Its ItemListener's current() then
			// returns null, so its events no longer touch the item.
			final DownloadStatus st = running.remove(id);
			final File target = new File(getFolder(item), item.getFileName());
			final String temp = getTempFile(id);
			items.remove(id);
			requests.remove(id);
			segmentCounts.remove(id);
			// The paths are captured now, since the item is gone from the maps by the time this
			// runs.
			Runnable cleanup = () -> {
				DownloadStatus.deleteTree(new File(temp));
				DownloadRequest.delete(temp);
				if (deleteFiles) {
					target.delete();
				}
			};
			if (st != null) {
				// Its events are dropped from now on, as it is no longer the item's transfer.
				st.stop();
				Thread t = new Thread(() -> {
					// Waits up to 15 seconds for the transfer to end before removing its data, so
					// files are not deleted while it still writes them. The wait runs on a daemon
					// thread so the caller does not block.
					st.waitForEnd(15000);
					cleanup.run();
				}, "wdm-delete-" + id);
				t.setDaemon(true);
				t.start();
			} else {
				cleanup.run();
			}
			FileLogger.log("Téléchargement supprimé : " + item.getFileName() + (deleteFiles ? " (fichiers effacés)" : ""));
			fireRemoved(id);
		}
		// The whole batch ends with one write and one schedule; the freed slots let queued items
		// start.
		save();
		schedule();
	}

	// ---- the engine ----

	/** Starts waiting items while fewer than maxDownloads run. */
	private void schedule() {
		List<String> toStart = new ArrayList<>();
		synchronized (this) {
			// At least one transfer always runs, even when the setting is 0 or negative.
			int max = Math.max(1, AppSettings.getInstance().getMaxDownloads());
			// Transfers that are still ending count toward the limit until their listener removes
			// them.
			int busy = running.size();
			Iterator<String> it = waiting.iterator();
			// Ids start in queue order. With max 3, two running and [a, b, c] waiting, only a
			// starts; b and c stay queued.
			while (busy < max && it.hasNext()) {
				String id = it.next();
				if (running.containsKey(id)) {
					// Its previous run is still ending; it starts when that one has stopped.
					continue;
				}
				// An id leaves waiting as it enters running, so a started transfer's id is never
				// in both.
				it.remove();
				DownloadItem item = items.get(id);
				DownloadRequest req = requests.get(id);
				if (item == null || req == null) {
					// An id whose item or request has vanished is simply dropped from the queue.
					continue;
				}
				DownloadStatus st = createStatus(item, req);
				// The listener is attached before the transfer is put in running and started, so
				// current() matches it and no event is lost.
				st.setListener(new ItemListener(id, st));
				running.put(id, st);
				toStart.add(id);
				busy++;
			}
		}
		// Events and starts happen outside the lock, so listener code does not run while the lock
		// is held. onStopped takes this same lock.
		for (String id : toStart) {
			DownloadStatus st = running.get(id);
			DownloadItem item = items.get(id);
			// A delete between the two loops may have removed the id, which is then skipped.
			if (st == null || item == null) {
				continue;
			}
			item.setState(DownloadItem.STATE_DOWNLOADING);
			item.setActive(true);
			fireChanged(item);
			st.start();
		}
	}

	/** The transfer that runs this request. */
	protected DownloadStatus createStatus(DownloadItem item, DownloadRequest req) {
		// The count fixed when the item was added wins; otherwise the setting's value at start
		// time is used.
		Integer segs = segmentCounts.get(item.getId());
		DownloadJob job = new DownloadJob(item.getId(), req, getFolder(item), item.getFileName(), getTempFile(item.getId()),
				segs != null ? segs : AppSettings.getInstance().getMaxSegments());
		// A media transfer is used when MediaDownloads returns one for the job; null means a plain
		// HTTP transfer.
		DownloadStatus media = wdm.downloaders.media.MediaDownloads.forJob(job);
		return media != null ? media : new HttpDownloader(job);
	}

	/** Carries one transfer's events to its item. Events of a transfer that was replaced are dropped. */
	private class ItemListener implements DownloadStatus.Listener {
		private final String id;
		private final DownloadStatus status;

		ItemListener(String id, DownloadStatus status) {
			this.id = id;
			this.status = status;
		}

		/**
		 * Identity check: for a deleted item, or for a transfer replaced by a newer run of the
		 * same id, this yields null, so those stale events are ignored.
		 */
		private DownloadItem current() {
			return running.get(id) == status ? items.get(id) : null;
		}

		private void copyFigures(DownloadItem item) {
			// Only a known total replaces the size, so an unknown 0 from the transfer does not
			// wipe a size already set.
			if (status.getTotalSize() > 0) {
				item.setSize(status.getTotalSize());
			}
			item.setDownloaded(status.getDownloaded());
			item.setProgress(status.getProgress());
		}

		@Override
		public void onStarted(String name) {
			DownloadItem item = current();
			if (item != null) {
				item.setActive(true);
				fireChanged(item);
			}
		}

		@Override
		public void onProgress(String name) {
			DownloadItem item = current();
			if (item == null) {
				return;
			}
			copyFigures(item);
			// pause sets the paused state before the transfer stops, and late progress events must
			// not turn it back to downloading.
			if (item.getState() != DownloadItem.STATE_PAUSED) {
				item.setState(status.isAssembling() ? DownloadItem.STATE_ASSEMBLING : DownloadItem.STATE_DOWNLOADING);
			}
			saveSoon();
			fireChanged(item);
		}

		@Override
		public void onCompleted(String name) {
			DownloadItem item = current();
			if (item == null) {
				return;
			}
			// The slot is freed first, so the schedule call at the end can use it.
			running.remove(id);
			copyFigures(item);
			// When no size was ever known, the bytes received become the size.
			if (item.getSize() <= 0) {
				item.setSize(status.getDownloaded());
			}
			item.setDownloaded(item.getSize());
			item.setProgress(100);
			item.setState(DownloadItem.STATE_DONE);
			StatsStore.getInstance().recordCompleted(item.getSize(), item.getCategory());
			item.setActive(false);
			// The saved request is removed once the item is done, so it is no longer beside the
			// segment folder for load to find after a restart.
			DownloadRequest.delete(getTempFile(id));
			FileLogger.log("Téléchargement terminé : " + item.getFileName());
			save();
			fireChanged(item);
			schedule();
		}

		@Override
		public void onFailed(String name) {
			DownloadItem item = current();
			if (item == null) {
				return;
			}
			running.remove(id);
			// A link extracted by yt-dlp that has expired is extracted again (LinkExpiry); the item
			// stays queued until onRefreshDone starts it again or marks it failed.
			DownloadRequest req = requests.get(id);
			// Only a request with a page URL can be extracted again. LinkExpiry decides from the
			// error code whether this failure is an expired link.
			if (req != null && !StringUtil.isBlank(req.getPageUrl())
					&& LinkExpiry.tryRefresh(getTempFile(id), status.getErrorCode())) {
				copyFigures(item);
				item.setErrorCode(status.getErrorCode());
				// The state is not changed here, and the id is in neither waiting nor running, so
				// schedule will not start it; onRefreshDone decides what follows.
				item.setActive(false);
				FileLogger.log("Lien expiré, nouvelle extraction : " + item.getFileName() + " (" + status.getErrorCode()
						+ ")");
				save();
				fireChanged(item);
				LinkExpiry.refreshInBackground(getTempFile(id));
				// The failed transfer's slot is free again, so another queued item may start.
				schedule();
				return;
			}
			copyFigures(item);
			// The code is set first, so whoever sees the failed state also sees its code.
			item.setErrorCode(status.getErrorCode());
			item.setState(DownloadItem.STATE_FAILED);
			StatsStore.getInstance().recordFailed(item.getDownloaded(), item.getCategory());
			item.setActive(false);
			FileLogger.log("Échec du téléchargement : " + item.getFileName() + " (" + status.getErrorCode() + " "
					+ status.getError() + ")");
			save();
			fireChanged(item);
			schedule();
		}

		@Override
		public void onStopped(String name) {
			DownloadItem item = current();
			if (item == null) {
				return;
			}
			running.remove(id);
			copyFigures(item);
			item.setActive(false);
			synchronized (DownloadManager.this) {
				// An id queued again by resume while this run was ending keeps state 110 and
				// starts from the schedule call below; any other id is paused.
				if (!waiting.contains(id)) {
					item.setState(DownloadItem.STATE_PAUSED);
				}
			}
			save();
			fireChanged(item);
			schedule();
		}

		@Override
		public String getDownloadDir(String name) {
			// Reads the item directly rather than through current(), so any run of this id gets a
			// folder while the item exists.
			DownloadItem item = items.get(id);
			return item == null ? null : getFolder(item);
		}
	}

	// ---- streaming pages (yt-dlp) ----

	/** Videos prefetched by YtDlpExtractor.prefetch, by page URL (normalized). */
	private final Map<String, PrefetchedVideo> prefetched = new ConcurrentHashMap<>();

	/**
	 * A prefetched result, kept until addStreamingDownload takes it or it expires.
	 */
	private static class PrefetchedVideo {
		final QualitySelector.Candidate video;
		/** Epoch milliseconds; 0 keeps it until it is used. */
		final long expiresAt;

		PrefetchedVideo(QualitySelector.Candidate video, long timeout) {
			this.video = video;
			// A timeout of 60000 expires the entry one minute from now; 0 or less never expires.
			this.expiresAt = timeout > 0 ? System.currentTimeMillis() + timeout : 0;
		}

		boolean isExpired() {
			return expiresAt > 0 && System.currentTimeMillis() > expiresAt;
		}
	}

	/**
	 * Keeps a video YtDlpExtractor prefetched for a page for timeout milliseconds (0: until it is
	 * used); addStreamingDownload of that page takes it instead of running yt-dlp again. slot and tab
	 * name the list and the browser tab it was asked for; the program keeps a single list.
	 */
	public void addPrefetchedVideo(String url, QualitySelector.Candidate video, int slot, int tab,
			long timeout) {
		if (StringUtil.isBlank(url) || video == null) {
			return;
		}
		// Expired entries are purged on each add, so the map does not keep growing with pages that
		// are never used.
		prefetched.values().removeIf(PrefetchedVideo::isExpired);
		// Keyed by the normalized URL, so the same page written another way finds this entry. A
		// newer prefetch of the same page replaces the older one.
		prefetched.put(YtDlpExtractor.normalizeUrl(url), new PrefetchedVideo(video, timeout));
		FileLogger.log("Vidéo préchargée : " + video.title + " <- " + url);
	}

	/** The slot prefetched videos go to; the program keeps a single list of them, slot 0. */
	public int getActiveSlot() {
		return 0;
	}

	/** True when this page is already prefetched or is the page (or URL) of an item of the list. */
	public boolean isUrlAdded(String url) {
		if (StringUtil.isBlank(url)) {
			return false;
		}
		String key = YtDlpExtractor.normalizeUrl(url);
		PrefetchedVideo pv = prefetched.get(key);
		// An expired entry does not count, even if it has not been purged yet.
		if (pv != null && !pv.isExpired()) {
			return true;
		}
		// Also matches items already in the list, by their request's page URL or their own URL,
		// both normalized the same way.
		for (Map.Entry<String, DownloadRequest> e : requests.entrySet()) {
			String page = e.getValue().getPageUrl();
			if (page != null && key.equals(YtDlpExtractor.normalizeUrl(page))) {
				return true;
			}
		}
		for (DownloadItem item : items.values()) {
			if (item.getUrl() != null && key.equals(YtDlpExtractor.normalizeUrl(item.getUrl()))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds the video of a streaming page (the request's URL): yt-dlp reads the page (or a prefetched
	 * result is taken) and addVideo adds the first video found into folder. chooser, when given, gets
	 * every video found instead (the desktop's video list, or its message when the list is empty), to
	 * add the ones the user picks. yt-dlp takes a while, so this runs on a thread of its own; name is
	 * used when the page gives no title.
	 */
	public void addStreamingDownload(final DownloadRequest req, final String name, final String folder,
			final Consumer<List<QualitySelector.Candidate>> chooser) {
		if (req == null || StringUtil.isBlank(req.getUrl())) {
			return;
		}
		Thread t = new Thread(() -> {
			String page = req.getUrl();
			List<QualitySelector.Candidate> videos;
			// remove, not get: a prefetched result is used only once, and an expired or
			// format-less one is discarded so yt-dlp runs again.
			PrefetchedVideo pv = prefetched.remove(YtDlpExtractor.normalizeUrl(page));
			if (pv != null && !pv.isExpired() && pv.video.formats != null && !pv.video.formats.isEmpty()) {
				videos = List.of(pv.video);
			} else {
				YtDlpExtractor extractor = new YtDlpExtractor(page, null, null);
				extractor.fetchVideos();
				videos = extractor.getVideos();
				if (videos.isEmpty()) {
					FileLogger.log("Aucune vidéo trouvée par yt-dlp (code " + extractor.getExitCode() + ") : " + page);
					if (chooser != null) {
						// The chooser gets the empty list, so it can tell the user nothing was
						// found.
						chooser.accept(videos);
					}
					return;
				}
			}
			// The extractor's cached copies start at the first format: the settings' one is picked here.
			for (QualitySelector.Candidate video : videos) {
				// pickIndex chooses among the formats by the preferred height; prefetched and
				// fresh results are both reset this way.
				video.selectedIndex = QualitySelector.pickIndex(video.formats,
						AppSettings.getInstance().getFormatPreference());
			}
			if (chooser != null) {
				chooser.accept(videos);
			} else {
				// Without a chooser, only the first video is added.
				addVideo(videos.get(0), page, name, folder);
			}
		}, "wdm-streaming");
		// A daemon thread does not keep the program running while yt-dlp works.
		t.setDaemon(true);
		t.start();
	}

	/** Adds the first video of a streaming page into the folder of its category (Batch). */
	public void addStreamingDownload(DownloadRequest req, String name) {
		addStreamingDownload(req, name, null, null);
	}

	/**
	 * Adds the selected format of a video of the page into folder (blank: the video folder), as a
	 * DASH, HLS or plain download as that format needs. The page and the quality label are kept with
	 * the request, so an expired link can be extracted again.
	 */
	public void addVideo(QualitySelector.Candidate video, String page, String name, String folder) {
		// Clamps the selection into range: index 7 with three formats gives 2, and -1 gives 0.
		int index = Math.max(0, Math.min(video.selectedIndex, video.formats.size() - 1));
		QualitySelector.ParsedFormat f = video.formats.get(index);
		DownloadRequest media = QualitySelector.newRequest(f);
		// The video's own page address is preferred for a later extraction; the given page is the
		// fallback.
		media.setPageUrl(StringUtil.isBlank(video.webpageUrl) ? page : video.webpageUrl);
		media.setQuality(f.label);
		media.setFormatSpec(QualitySelector.formatSpecOf(f));
		// Stored in epoch seconds, unlike the item dates, which are in milliseconds.
		media.setResolvedAt(System.currentTimeMillis() / 1000L);
		// The title falls back to name, then to "video". The format's extension is appended after
		// sanitizing.
		String title = !StringUtil.isBlank(video.title) ? video.title : !StringUtil.isBlank(name) ? name : "video";
		FileLogger.log("Vidéo trouvée : " + title + " (" + f.label + ")");
		// Started at once, with the category taken from the extension and segments from the
		// settings.
		addDownload(MediaUtils.sanitizeFileName(title) + "." + f.extension, folder, media, true, f.label, 0, 0);
	}

	/**
	 * LinkExpiry's answer once the link of a failed download was extracted again (tempFile is the
	 * item's temp file). With ok the item takes the request LinkExpiry saved and, if it still waits
	 * for this answer, starts again; otherwise it is marked failed. An item paused or started
	 * meanwhile keeps its state.
	 */
	public void onRefreshDone(String tempFile, boolean ok) {
		if (StringUtil.isBlank(tempFile)) {
			return;
		}
		// The last part of the temp path is the item id, as getTempFile builds it.
		String id = new File(tempFile).getName();
		DownloadItem item = items.get(id);
		if (item == null) {
			return;
		}
		// On success, the request that LinkExpiry saved at the temp path is read back and bound to
		// the item's id.
		DownloadRequest req = ok ? DownloadRequest.load(tempFile) : null;
		if (req != null) {
			req.setId(id);
			requests.put(id, req);
			// The fresh request is kept even when the item will not restart, so a later resume
			// uses the new link.
			item.setUrl(req.getUrl());
		}
		// A running transfer, or any state other than 110, means the item was paused or started
		// again meanwhile, so it is left alone.
		if (running.containsKey(id) || item.getState() != DownloadItem.STATE_DOWNLOADING) {
			return;
		}
		if (req == null) {
			item.setState(DownloadItem.STATE_FAILED);
			StatsStore.getInstance().recordFailed(item.getDownloaded(), item.getCategory());
			item.setActive(false);
			FileLogger.log("Lien non renouvelé : " + item.getFileName());
			save();
			fireChanged(item);
			return;
		}
		FileLogger.log("Lien renouvelé, reprise : " + item.getFileName());
		// retry true lets resume queue the item. The id is not in waiting, so add succeeds and
		// schedule starts it.
		resume(id, true);
	}

	// ---- persistence ----

	/** Writes the list at most every 5 seconds (progress figures). */
	private void saveSoon() {
		// For example, after a write at time t, progress at t plus 3 s skips the write, and
		// progress at t plus 6 s writes again.
		if (System.currentTimeMillis() - lastSave > 5000) {
			save();
		}
	}

	/** Writes the list to downloads.json. */
	@SuppressWarnings("unchecked")
	public synchronized void save() {
		// Stamped before writing, so saveSoon calls that arrive meanwhile do not write again.
		lastSave = System.currentTimeMillis();
		JSONArray arr = new JSONArray();
		// Items are written oldest first. active and checked are not saved, so after a restart no
		// item is marked active.
		for (String id : queryIds(0, 0, null, "ALL")) {
			DownloadItem item = items.get(id);
			if (item == null) {
				continue;
			}
			JSONObject o = new JSONObject();
			o.put("id", item.getId());
			o.put("fileName", item.getFileName());
			o.put("folder", item.getFolder());
			o.put("url", item.getUrl());
			o.put("size", item.getSize());
			o.put("downloaded", item.getDownloaded());
			o.put("progress", item.getProgress());
			o.put("state", item.getState());
			o.put("category", item.getCategory());
			o.put("date", item.getDate());
			o.put("info", item.getInfo());
			o.put("errorCode", item.getErrorCode());
			arr.add(o);
		}
		store.getParentFile().mkdirs();
		// The whole file is rewritten each time, in UTF-8 to match load.
		try (Writer w = new OutputStreamWriter(new FileOutputStream(store), StandardCharsets.UTF_8)) {
			w.write(arr.toJSONString());
		} catch (Exception e) {
			FileLogger.log(e);
		}
	}

	/**
	 * Reads the list back. An item that was running goes back in the queue when its request is still
	 * there, otherwise it is shown paused.
	 */
	private void load() {
		// No file means the list starts empty.
		if (!store.isFile()) {
			return;
		}
		Object parsed;
		try (Reader r = new InputStreamReader(new FileInputStream(store), StandardCharsets.UTF_8)) {
			parsed = new JSONParser().parse(r);
		} catch (Exception e) {
			// An unreadable file is logged and the list starts empty; the next save overwrites the
			// file.
			FileLogger.log(e);
			return;
		}
		if (!(parsed instanceof JSONArray)) {
			return;
		}
		for (Object o : (JSONArray) parsed) {
			if (!(o instanceof JSONObject)) {
				continue;
			}
			JSONObject j = (JSONObject) o;
			String id = str(j.get("id"));
			// An entry without an id cannot be keyed, so it is skipped.
			if (StringUtil.isBlank(id)) {
				continue;
			}
			DownloadItem item = new DownloadItem(id, str(j.get("fileName")));
			item.setFolder(str(j.get("folder")));
			item.setUrl(str(j.get("url")));
			// Missing or non-numeric figures read as 0, and missing text fields as null.
			item.setSize(num(j.get("size")));
			item.setDownloaded(num(j.get("downloaded")));
			item.setProgress((int) num(j.get("progress")));
			item.setState((int) num(j.get("state")));
			item.setCategory((int) num(j.get("category")));
			item.setDate(num(j.get("date")));
			item.setInfo(str(j.get("info")));
			item.setErrorCode((int) num(j.get("errorCode")));
			// The request is looked up beside the segment folder; its id is set to the item's so
			// the two match.
			DownloadRequest req = DownloadRequest.load(getTempFile(id));
			if (req != null) {
				req.setId(id);
				requests.put(id, req);
			}
			int state = item.getState();
			// An item that was downloading or assembling when the program stopped is queued again
			// as downloading if its request was found, and paused otherwise. getInstance's
			// schedule call then starts the queued ones.
			if (state == DownloadItem.STATE_DOWNLOADING || state == DownloadItem.STATE_ASSEMBLING) {
				if (req != null) {
					item.setState(DownloadItem.STATE_DOWNLOADING);
					waiting.add(id);
				} else {
					item.setState(DownloadItem.STATE_PAUSED);
				}
			}
			items.put(id, item);
		}
	}

	private static String str(Object o) {
		return o == null ? null : o.toString();
	}

	private static long num(Object o) {
		// json-simple reads whole numbers as Long; any Number is accepted here, and anything else
		// gives 0.
		return o instanceof Number ? ((Number) o).longValue() : 0L;
	}
}
