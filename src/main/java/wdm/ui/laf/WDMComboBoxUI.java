/*
 * Draws combo boxes as rounded fields: paint fills the panel color and draws an accent ring while
 * the box has focus or its popup is open, then lets the basic UI lay out the current value and the
 * arrow button. The current value goes through the combo's own renderer but is made transparent
 * and recolored so the rounded background shows through, and the popup is themed each time it
 * opens.
 */
package wdm.ui.laf;

import java.awt.Adjustable;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.BasicComboPopup;
import javax.swing.plaf.basic.ComboPopup;

import app.ui.files.StyledScrollBar;
import wdm.ui.style.Fonts;
import wdm.ui.style.Palette;
import wdm.ui.widgets.Icons;
import wdm.ui.widgets.PaintUtil;

public class WDMComboBoxUI extends BasicComboBoxUI {
	public static ComponentUI createUI(final JComponent c) {
		return new WDMComboBoxUI();
	}

	@Override
	protected JButton createArrowButton() {
		// The arrow button paints only a centered chevron, with no button background, border or
		// focus.
		JButton b = new JButton() {
			private static final long serialVersionUID = 1L;

			@Override
			protected void paintComponent(final Graphics g) {
				Graphics2D g2 = PaintUtil.applyHints((Graphics2D)g.create());
				int size = PaintUtil.scale(16);
				Icons.drawIcon(g2, "chevron-down", (getWidth() - size) / 2.0, (getHeight() - size) / 2.0,
					size, isEnabled() ? Palette.getTextSecondary() : Palette.getTextFaint());
				g2.dispose();
			}
		};
		b.setName("ComboBox.arrowButton");
		b.setBorderPainted(false);
		b.setFocusPainted(false);
		b.setContentAreaFilled(false);
		b.setOpaque(false);
		b.setPreferredSize(new Dimension(PaintUtil.scale(30), PaintUtil.scale(30)));
		return b;
	}

	@Override
	public void installUI(final JComponent c) {
		super.installUI(c);
		JComboBox<?> cb = (JComboBox<?>)c;
		cb.setOpaque(false);
		if(cb.getFont() == null || cb.getFont() instanceof UIResource) cb.setFont(Fonts.getBodyFont());
		// The border is set unconditionally, unlike the font, overwriting any border given before
		// installation.
		cb.setBorder(new EmptyBorder(0, PaintUtil.scale(6), 0, 0));
		cb.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	}

	@Override
	public void paint(final Graphics g, final JComponent c) {
		Graphics2D g2 = PaintUtil.applyHints((Graphics2D)g.create());
		int w = c.getWidth();
		int h = c.getHeight();
		double arc = Math.min(PaintUtil.scale(10), h / 2.0);
		PaintUtil.fillRoundRect(g2, c.isEnabled() ? Palette.getPanel() : Palette.getBackground(), 0, 0, w, h, arc);
		// The popup state is checked too, so the accent ring stays while the list is open.
		if(comboBox.hasFocus() || (popup != null && popup.isVisible())) {
			PaintUtil.drawFocusRing(g2, Palette.getPrimaryAccent(), 0, 0, w, h, arc);
			PaintUtil.drawRoundRect(g2, Palette.getPrimaryAccent(), 0, 0, w, h, arc);
		} else {
			PaintUtil.drawRoundRect(g2, Palette.getOutline(), 0, 0, w, h, arc);
		}
		g2.dispose();
		super.paint(g, c);
	}

	@Override
	public void paintCurrentValueBackground(final Graphics g, final Rectangle bounds, final boolean hasFocus) {
		// Left empty so the rounded background painted in paint() shows through.
	}

	@Override
	public void paintCurrentValue(final Graphics g, final Rectangle bounds, final boolean hasFocus) {
		// Index -1 is the ListCellRenderer convention for the combo's own display area rather than
		// a list row; selection and focus flags are false so the renderer adds no highlight.
		Component renderer = comboBox.getRenderer().getListCellRendererComponent(listBox, comboBox.getSelectedItem(), -1, false, false);
		renderer.setFont(comboBox.getFont());
		renderer.setForeground(comboBox.isEnabled() ? Palette.getText() : Palette.getTextFaint());
		// Making the renderer transparent and forcing the foreground keeps the rounded fill
		// visible and the text in theme colors whatever the renderer's defaults are.
		if(renderer instanceof JComponent) ((JComponent)renderer).setOpaque(false);
		currentValuePane.paintComponent(g, renderer, comboBox, bounds.x, bounds.y, bounds.width, bounds.height, false);
	}

	@Override
	protected Insets getInsets() {
		// The right inset is zero so the arrow button sits against the right edge.
		return new Insets(PaintUtil.scale(2), PaintUtil.scale(6), PaintUtil.scale(2), 0);
	}

	@Override
	protected ComboPopup createPopup() {
		return new BasicComboPopup(comboBox) {
			private static final long serialVersionUID = 1L;

			@Override
			protected JScrollPane createScroller() {
				JScrollPane sp = new JScrollPane(list, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
					ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
				// Horizontal scrolling is disabled, the vertical bar is a StyledScrollBar and the
				// viewport takes the popup surface color.
				sp.setVerticalScrollBar(new StyledScrollBar(Adjustable.VERTICAL));
				sp.setBorder(null);
				sp.getViewport().setBackground(Palette.getSurfaceVariant());
				return sp;
			}

			@Override
			public void show() {
				// Colors are re-read from Palette on every opening, before super.show, so a
				// palette change applies the next time the list opens.
				setBorder(BorderFactory.createLineBorder(Palette.getSelected(), 1));
				setBackground(Palette.getSurfaceVariant());
				list.setBackground(Palette.getSurfaceVariant());
				list.setForeground(Palette.getText());
				list.setSelectionBackground(Palette.getOverlay());
				list.setSelectionForeground(Palette.getAccentText());
				super.show();
			}
		};
	}
}
