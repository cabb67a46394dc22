/*
 * Keeps a one-column Swing table in step with the download manager's item list, sorted by
 * LinkComparator. Manager threads call itemAdded, itemChanged or itemRemoved, which only record
 * the id in pending and queue at most one update on the event thread. update then takes the
 * recorded ids, re-reads and re-sorts the full id list, and either replaces all rows or repaints
 * just the changed ones. Cells are never cached: getValueAt and getSpeed ask the manager on each
 * call, so a repaint always shows current figures.
 */
package app.ui.files;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import app.DownloadItem;
import app.DownloadManager;
import wdm.downloaders.DownloadStatus;

/**
 * Table model of the download list: one DownloadItem a row, in the order LinkComparator gives
 * with the sort settings. It is also the DownloadManager listener that keeps the rows current and
 * gives each row its transfer speed.
 *
 * The manager calls the listener from its download threads. Changes are only noted there; the rows
 * are touched on the event thread, and a burst of progress events becomes one update.
 */
public class SpeedTracker extends AbstractTableModel implements DownloadManager.Listener {

	private static final long serialVersionUID = -3925063185813373716L;

	// Row order: item ids. Only read and written on the event thread.
	private final ArrayList<String> ids = new ArrayList<String>();
	private final LinkComparator comparator = new LinkComparator();

	// Ids changed since the last update, and whether an update is already queued. Guarded by
	// pending.
	private final Set<String> pending = new LinkedHashSet<String>();
	private boolean updateQueued;

	public SpeedTracker() {
		// Filled at once so the table has rows before any change arrives; this reads the manager
		// from the constructing thread.
		ids.addAll(sortedIds());
	}

	@Override
	public int getRowCount() {
		return ids.size();
	}

	@Override
	public int getColumnCount() {
		return 1;
	}

	@Override
	public String getColumnName(int column) {
		return "";
	}

	/** DownloadItem, so the table picks TorrentRowRenderer for the column. */
	@Override
	public Class<?> getColumnClass(int column) {
		return DownloadItem.class;
	}

	/**
	 * The row's item, read live from the manager. It is null for an item removed since the last
	 * update; the renderer then paints nothing.
	 */
	@Override
	public Object getValueAt(int row, int column) {
		String id = getLink(row);
		return id == null ? null : DownloadManager.getInstance().getItem(id);
	}

	/**
	 * The id of the item shown in this row, or null past the last row.
	 */
	public String getLink(int row) {
		// Guards against a stale row index, e.g. row 5 after the list shrank to 3 rows, by
		// returning null.
		return row >= 0 && row < ids.size() ? ids.get(row) : null;
	}

	/**
	 * The transfer speed of the item in bytes per second, as its running transfer measures it; 0
	 * when it does not run.
	 */
	public double getSpeed(String id) {
		DownloadStatus status = DownloadManager.getInstance().getStatus(id);
		// A missing status gives 0.0; otherwise the float speed is widened to double.
		return status == null ? 0.0 : status.getSpeed();
	}

	/**
	 * Empties the rows. The next change told by the manager fills them again from its list.
	 */
	public void clear() {
		// Pending ids are dropped so that an update already queued finds no rows to repaint one by
		// one.
		synchronized (pending) {
			pending.clear();
		}
		// Nothing to remove: no event is fired.
		if (ids.isEmpty()) {
			return;
		}
		ids.clear();
		fireTableDataChanged();
	}

	// ---- DownloadManager.Listener ----

	@Override
	public void itemAdded(DownloadItem item) {
		noteChange(item.getId());
	}

	@Override
	public void itemChanged(DownloadItem item) {
		noteChange(item.getId());
	}

	@Override
	public void itemRemoved(String id) {
		noteChange(id);
	}

	private void noteChange(String id) {
		synchronized (pending) {
			pending.add(id);
			// An update is already queued and will see this id, since it reads pending only when
			// it runs; queuing another would repaint twice.
			if (updateQueued) {
				return;
			}
			// Set under the lock so that two manager threads noting changes at the same moment
			// queue only one update.
			updateQueued = true;
		}
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				update();
			}
		});
	}

	/**
	 * Re-reads the order from the manager. An unchanged order repaints only the changed rows, which
	 * keeps the selection; an item added, removed or moved redraws the whole list.
	 */
	private void update() {
		ArrayList<String> changed;
		synchronized (pending) {
			// The batch is copied and the flag reset under the lock before any work, so a change
			// noted while the rows are rebuilt queues a fresh update instead of being lost.
			changed = new ArrayList<String>(pending);
			pending.clear();
			updateQueued = false;
		}
		ArrayList<String> fresh = sortedIds();
		// Any difference in count or order, e.g. a new item sorting into row 0, shifts row
		// indices, so only a full data-changed event is correct here.
		if (!fresh.equals(ids)) {
			ids.clear();
			ids.addAll(fresh);
			fireTableDataChanged();
			return;
		}
		for (String id : changed) {
			// A changed id that is no longer listed, such as a removed item, has index -1 and is
			// skipped; indexOf makes this a linear search per changed id.
			int row = ids.indexOf(id);
			if (row >= 0) {
				fireTableRowsUpdated(row, row);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private ArrayList<String> sortedIds() {
		// The whole list is fetched on every update, and the sort is done here rather than by the
		// manager.
		ArrayList<String> list = DownloadManager.getInstance().queryIds(0, 0, null, "ALL");
		Collections.sort(list, comparator);
		return list;
	}
}
