/*
 * Subclasses JScrollBar without adding behavior; each constructor only delegates to the matching
 * superclass constructor.
 */
package app.ui.files;

import javax.swing.JScrollBar;

public class StyledScrollBar extends JScrollBar
{
    private static final long serialVersionUID = 8188065507500343252L;
	
	public StyledScrollBar()
	{
		super();
	}
	
	public StyledScrollBar(int orientation)
	{
		super(orientation);
	}

}
