/*
 * Callback that receives an int index when a selection is made.
 */
package media.format;

public interface FormatSelectionListener {
	void onSelected(int index);
}
