/*
 * Opens a small, non-focusable, always-on-top frame holding one button labelled test as soon as it
 * is constructed.
 */
package app.ui.files;

import javax.swing.JButton;
import javax.swing.JFrame;

import app.util.MediaUtils;

public class TestWindow extends JFrame {

	private static final long serialVersionUID = 6092966602850444798L;

	TestWindow() {
		setFocusableWindowState(false);
		setAlwaysOnTop(true);
		add(new JButton("test"));
		setSize(MediaUtils.identity(300), MediaUtils.identity(100));
		setVisible(true);
	}

}
