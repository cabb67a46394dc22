package app.ui.files;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JPanel;
import javax.swing.event.MouseInputAdapter;

import wdm.ui.style.Palette;

/**
 * Non-opaque panel that fills itself with the scrim colour, its alpha scaled
 * by the given value. It consumes mouse events so that nothing below it
 * receives them.
 */
public class TintedPanel extends JPanel {

	private static final long serialVersionUID = 6762824626211830873L;

	private int alpha;

	public TintedPanel(int alpha) {
		this.alpha = alpha;
		setOpaque(false);
		setLayout(null);
		// An empty listener is enough: Swing sends mouse events to the deepest component that has
		// listeners, so components underneath never receive them.
		MouseInputAdapter blocker = new MouseInputAdapter() {
		};
		addMouseListener(blocker);
		addMouseMotionListener(blocker);
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Color base = Palette.getScrim();
		int baseAlpha = base.getAlpha();
		// Alpha is raised to at least 40, then scaled against 150 and capped at 255. For a scrim
		// alpha of 180: alpha 150 gives 180, alpha 0 gives 48, alpha 300 gives 255.
		int resultAlpha = Math.min(255, baseAlpha * Math.max(40, alpha) / 150);
		g.setColor(new Color(base.getRed(), base.getGreen(), base.getBlue(), resultAlpha));
		g.fillRect(0, 0, getWidth(), getHeight());
	}

}
