/*
 * Draws a pill-shaped progress track for a segmented download and fills each segment's downloaded
 * part at its byte position. update stores the download and total size and repaints;
 * paintComponent scales byte offsets to pixels.
 */
package app.ui.files;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.ArrayList;

import javax.swing.JComponent;

import wdm.downloaders.Segment;
import wdm.downloaders.SegmentedDownload;
import wdm.ui.style.Palette;
import wdm.ui.widgets.PaintUtil;

public class SegmentBar extends JComponent {

	private static final long serialVersionUID = -6537879808121349569L;

	private SegmentedDownload download;

	private long totalSize;

	public void update(final SegmentedDownload download, final long totalSize) {
		this.download = download;
		this.totalSize = totalSize;
		repaint();

	}

	@Override
	public void paintComponent(final Graphics gr) {
		if (gr == null)
			return;

		final Graphics2D g = PaintUtil.applyHints((Graphics2D) gr.create());
		final int h = getHeight();
		// An arc of half the height gives fully rounded ends.
		final double arc = h / 2.0;

		g.setColor(Palette.getDivider());
		g.fill(PaintUtil.roundRect(0, 0, getWidth(), h, arc));

		// The empty track is still drawn before returning, and this check keeps a zero or negative
		// totalSize out of the division below.
		if (download == null || download.getSegmentCount() < 1 || totalSize <= 0) {
			g.dispose();
			return;
		}

		// Draw each segment's progress clipped to the rounded track
		g.setClip(PaintUtil.roundRect(0, 0, getWidth(), h, arc));
		g.setPaint(Palette.getPrimaryAccent());
		// Pixels per byte. For example, width 200 and totalSize 1000 give 0.2, so a segment
		// starting at 500 with length 250 and 100 downloaded maps to x 100, width 50 and fill 20.
		final float factor = (float) getWidth() / totalSize;
		final ArrayList<Segment> segments = download.getSegments();

		for (int i = 0; i < download.getSegmentCount(); i++) {
			final Segment segment = segments.get(i);
			final int startX = (int) (segment.getStart() * factor);
			final int segmentWidth = (int) (segment.getLength() * factor);
			int downloadedWidth = (int) (segment.getDownloaded() * factor);
			// Caps the fill at the segment's width; the +1 then paints at least one pixel.
			if (downloadedWidth > segmentWidth)
				downloadedWidth = segmentWidth;
			g.fillRect(startX, 0, downloadedWidth + 1, h);
		}

		g.dispose();
	}
}
