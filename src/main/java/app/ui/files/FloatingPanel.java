/*
 * Builds a rounded, shadowed overlay panel shown inside an AppFrame host, with a fixed header of
 * back arrow, title, close icon and separator above a scroll pane that fills the rest. The
 * constructor sets up the scroll pane and drag listeners, then buildHeader places the header with
 * absolute bounds and advances contentY, which layoutAndShow later uses as the scroll pane's top.
 * layoutAndShow sizes and centres the panel within the host and passes it to host.showPanel, while
 * close passes it to host.hidePanel. Dragging the panel moves the host window.
 */
package app.ui.files;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;

import wdm.ui.style.Fonts;
import wdm.ui.style.Palette;
import wdm.ui.widgets.Icons;
import wdm.ui.widgets.PaintUtil;
import app.util.MediaUtils;

public class FloatingPanel extends JPanel {

	private static final long serialVersionUID = -1452620326785609526L;

	private AppFrame host; // The host application window
	
	// Variables used for dragging the panel
	private int dragOffsetX; 
	private int dragOffsetY;

	private Color color;
	protected JScrollPane scrollPane; 

	/**
	 * Running y offset that buildHeader advances past each header row; its final value is where
	 * the scroll pane begins.
	 */
	private int contentY = 0;
	/**
	 * Height of the title row, then reused as the separator gap; only read inside buildHeader.
	 */
	private int headerHeight = 0;
	private JLabel titleLabel;
	private JLabel backButton;
	private int panelWidth;
	private String title;

	public FloatingPanel(String title, int width, AppFrame host) {

		setOpaque(false);
		// With a null layout every child, including anything added via addContent, needs explicit
		// bounds to appear; non-opaque so the rounded corners reveal what lies behind.
		setLayout(null);

		// Store parameters
		this.title = title;
		this.panelWidth = width;
		this.host = host;
		
		// Empty listener so mouse events don't pass through to components below
		MouseInputAdapter blocker = new MouseInputAdapter() { };
		addMouseListener(blocker);
		addMouseMotionListener(blocker);
		 
		// Initialize scroll pane
		scrollPane = new JScrollPane();
		scrollPane.setOpaque(false);
		scrollPane.setBorder(null);
		scrollPane.getViewport().setOpaque(false);

		// Custom vertical scrollbar
		StyledScrollBar scrollBar = new StyledScrollBar(JScrollBar.VERTICAL);
		scrollPane.setVerticalScrollBar(scrollBar);
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.getVerticalScrollBar().setUnitIncrement(MediaUtils.identity(10));
		scrollPane.getVerticalScrollBar().setBlockIncrement(MediaUtils.identity(25));
		
		add(scrollPane);
		installDragListeners();
		buildHeader();

	}

	private void buildHeader() {
		contentY = MediaUtils.identity(25);
		headerHeight = MediaUtils.identity(40);
		
		// Back Button
		backButton = new JLabel(Icons.getIcon("arrow-left", MediaUtils.identity(22)));
		backButton.setBounds(MediaUtils.identity(12), contentY + MediaUtils.identity(8), MediaUtils.identity(28), MediaUtils.identity(28));
		backButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
		add(backButton);

		backButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				close();
			}
		});

		// Title
		titleLabel = new JLabel(title);
		titleLabel.setFont(Fonts.getFont(2, 19.0F));
		titleLabel.setForeground(Palette.getText());
		titleLabel.setBounds(MediaUtils.identity(48), contentY, panelWidth - MediaUtils.identity(95), headerHeight);
		add(titleLabel);
		
		// Close Button
		JLabel closeButton = new JLabel(Icons.getIcon("x", MediaUtils.identity(18)));
		closeButton.setBounds(panelWidth - MediaUtils.identity(35), contentY + MediaUtils.identity(8), MediaUtils.identity(24), MediaUtils.identity(24));
		closeButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
		closeButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				close();
			}
		});
		add(closeButton);
		
		// Taking the identity values as given, contentY goes from 25 to 75 here, the separator
		// sits at 75, and the scroll pane starts at 77.
		contentY += headerHeight;
		contentY += MediaUtils.identity(10);
		
		headerHeight = MediaUtils.identity(2);
		
		JLabel separator = new JLabel();
		separator.setBackground(Palette.getSeparator());
		separator.setBounds(0, contentY, panelWidth, 1);
		separator.setOpaque(true);
		add(separator);
		
		contentY += headerHeight;
		
	}

	protected void setColor(Color color) {
		this.color = color;
	}

	// Enables dragging the floating panel around the screen
	public void installDragListeners() {

		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				// The offset is measured from the host's screen position, so mouseDragged moves
				// the host window and keeps the grab point under the cursor.
				dragOffsetX = e.getXOnScreen() - host.getLocationOnScreen().x;
				dragOffsetY = e.getYOnScreen() - host.getLocationOnScreen().y;

			}
		});
		addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseDragged(MouseEvent e) {
				int x = e.getXOnScreen() - dragOffsetX;
				int y = e.getYOnScreen() - dragOffsetY;
				host.setLocation(x, y);
			}
		});
	}

	// Closes the floating panel
	public void close() {
		host.hidePanel(this);
	}

	// Displays the floating panel
	public void layoutAndShow() {
		// Host height less 60, capped at 640; for example a host 800 tall gives 640 and a scroll
		// pane 640 - 77 - 8 = 555 tall.
		int height = Math.min(host.getHeight() - MediaUtils.identity(60), MediaUtils.identity(640));
		int width = panelWidth;
		int x = (host.getWidth() - width) / 2;
		
		scrollPane.setBounds(0, contentY, width, height - contentY - MediaUtils.identity(8));
		
		setBounds(x, (host.getHeight() - height) / 2, width, height);
		host.showPanel(this);
		// Deferred so the reset to the top runs after events already queued on the event thread by
		// showing the panel.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				scrollPane.getVerticalScrollBar().setValue(0);
			}
		});
	}

	// Renders the floating panel with rounded corners and shadow
	@Override
	protected void paintComponent(Graphics g) {
		// Draws on a copy so rendering hints don't leak into the caller's Graphics; the copy is
		// disposed at the end.
		Graphics2D g2 = PaintUtil.applyHints((Graphics2D) g.create());
		double radius = MediaUtils.identity(20);
		int shadowSize = MediaUtils.identity(18);
		PaintUtil.drawShadow(g2, 0.0, 0.0, getWidth(), getHeight(), radius, shadowSize, 110);
		PaintUtil.fillRoundRect(g2, Palette.getBackground(), 0.0, 0.0, getWidth(), getHeight(), radius);
		PaintUtil.drawRoundRect(g2, Palette.getBorder(), 0.0, 0.0, getWidth(), getHeight(), radius);
		g2.dispose();
	}
	
	public void addContent(Component c){
		// Adds to the panel itself, not the scroll pane's viewport, so callers must place the
		// component with setBounds.
		add(c);
	}

	protected AppFrame getHost() {
		return host;
	}

}
