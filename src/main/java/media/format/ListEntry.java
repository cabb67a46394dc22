/*
 * Mutable holder of one list entry's text, icon and flags.
 */
package media.format;

import javax.swing.ImageIcon;

public class ListEntry {

	public String title;
	public String subtitle;
	public ImageIcon icon;
	public String uploader;
	public boolean audio;

	public boolean selected;

}
