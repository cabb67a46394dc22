package app.ui.files;

import java.util.Comparator;

import app.AppSettings;
import app.DownloadItem;
import app.DownloadManager;

/**
 * Comparator that sorts download items by the sort field and order
 * (ascending/descending) chosen in the settings.
 */
public class LinkComparator implements Comparator {
	/**
	 * Compares two download keys based on current settings.
	 *
	 * @param firstKey
	 *            The first link key.
	 * @param secondKey
	 *            The second link key.
	 * @return Sort result.
	 */
	public int compareLinks(String firstKey, String secondKey) {
		DownloadItem firstItem = DownloadManager.getInstance().getItem(firstKey);
		DownloadItem secondItem = DownloadManager.getInstance().getItem(secondKey);
		int val = 0;

		// Codes are 0 date, 1 size, 2 name, 3 category. Any other code makes all items compare
		// equal.
		switch (AppSettings.getInstance().getSortField()) {
		case 0:
			// Uses comparison, not subtraction, so the sign stays right for any magnitude.
			val = firstItem.getDate() > secondItem.getDate() ? 1 : firstItem.getDate() < secondItem.getDate() ? -1 : 0;
			break;
		case 1:
			val = firstItem.getSize() > secondItem.getSize() ? 1 : firstItem.getSize() < secondItem.getSize() ? -1 : 0;
			break;
		case 2:
			val = firstItem.getFileName().compareTo(secondItem.getFileName());
			break;
		case 3:
			// Subtraction relies on category values being small enough not to overflow.
			val = firstItem.getCategory() - secondItem.getCategory();
			break;
		default:
			break;
		}

		return AppSettings.getInstance().isSortAscending() ? val : -val;
	}

	/**
	 * Comparator compatibility wrapper.
	 *
	 * @param first
	 *            The first object.
	 * @param second
	 *            The second object.
	 * @return Sort result.
	 */
	public int compare(Object first, Object second) {
		// Raw comparator: both elements must be String link keys, or the cast throws
		// ClassCastException.
		return compareLinks((String) first, (String) second);
	}
}
