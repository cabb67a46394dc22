/*
 * Supplies the spinner delegate, with a rounded panel background, a transparent editor and chevron
 * arrow buttons. installUI strips the spinner's opacity and border, makes the current editor
 * transparent and registers a listener that does the same for every later editor; uninstallUI
 * removes that listener. paint draws the rounded background before the base class paints the
 * children. The arrow buttons paint only a glyph and are wired through the base class listener
 * methods.
 */
package wdm.ui.laf;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicSpinnerUI;

import wdm.ui.style.Palette;
import wdm.ui.widgets.Icons;
import wdm.ui.widgets.PaintUtil;

public class WDMSpinnerUI extends BasicSpinnerUI {

    /**
     * Kept so uninstallUI can remove the exact listener that installUI added.
     */
    private PropertyChangeListener editorListener;

    public static ComponentUI createUI(JComponent c) {
        return new WDMSpinnerUI();
    }

    @Override
    public void installUI(JComponent c) {
        super.installUI(c);
        c.setOpaque(false);
        c.setBorder(null);
        final JSpinner spinner = (JSpinner) c;
        // Applied once here for the editor already present, since the listener only fires on later
        // changes.
        makeEditorTransparent(spinner);
        editorListener = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                makeEditorTransparent(spinner);
            }
        };
        // Listening to the editor property covers setEditor, which would otherwise bring in an
        // opaque, bordered editor over the rounded background.
        spinner.addPropertyChangeListener("editor", editorListener);
    }

    @Override
    public void uninstallUI(JComponent c) {
        // The listener is removed before super.uninstallUI, so it can no longer restyle editors of
        // a spinner this delegate has left.
        c.removePropertyChangeListener("editor", editorListener);
        super.uninstallUI(c);
    }

    private static void makeEditorTransparent(JSpinner spinner) {
        JComponent editor = spinner.getEditor();
        // A null editor is skipped. Any other editor gets a scale(4) left inset.
        if (editor != null) {
            editor.setOpaque(false);
            editor.setBorder(new EmptyBorder(0, PaintUtil.scale(4), 0, 0));
            // Only a DefaultEditor exposes a text field, so only that kind gets a transparent
            // field and the scale(6) padding.
            if (editor instanceof JSpinner.DefaultEditor) {
                ((JSpinner.DefaultEditor) editor).getTextField().setOpaque(false);
                ((JSpinner.DefaultEditor) editor).getTextField()
                        .setBorder(new EmptyBorder(PaintUtil.scale(6), PaintUtil.scale(6),
                                PaintUtil.scale(6), PaintUtil.scale(6)));
            }
        }
    }

    @Override
    public void paint(Graphics g, JComponent c) {
        Graphics2D g2 = PaintUtil.applyHints((Graphics2D) g.create());
        // The radius is scale(10), capped at half the height so a short spinner gets pill ends.
        // For example, a 16-pixel-tall spinner uses 8.
        double arc = Math.min(PaintUtil.scale(10), c.getHeight() / 2.0);
        PaintUtil.fillRoundRect(g2, Palette.getPanel(), 0, 0, c.getWidth(), c.getHeight(), arc);
        PaintUtil.drawRoundRect(g2, Palette.getOutline(), 0, 0, c.getWidth(), c.getHeight(), arc);
        g2.dispose();
        // super.paint comes after the background so the editor and buttons paint above it.
        super.paint(g, c);
    }

    private JButton arrow(final String glyph, String name) {
        JButton b = new JButton() {
            private static final long serialVersionUID = 1L;

            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = PaintUtil.applyHints((Graphics2D) g.create());
                int size = PaintUtil.scale(12);
                // Only the glyph is drawn, centred, switching from the secondary to the primary
                // text color on rollover. Content fill, border and focus painting are all turned
                // off below.
                Icons.drawIcon(g2, glyph, (getWidth() - size) / 2.0, (getHeight() - size) / 2.0, size,
                        getModel().isRollover() ? Palette.getText() : Palette.getTextSecondary());
                g2.dispose();
            }
        };
        b.setContentAreaFilled(false);
        b.setBorderPainted(false);
        b.setFocusPainted(false);
        b.setOpaque(false);
        b.setMargin(new Insets(0, 0, 0, 0));
        b.setName(name);
        // Each arrow prefers scale(24) by scale(12).
        b.setPreferredSize(new Dimension(PaintUtil.scale(24), PaintUtil.scale(12)));
        return b;
    }

    @Override
    protected Component createNextButton() {
        JButton b = arrow("chevron-up", "Spinner.nextButton");
        // installNextButtonListeners attaches the base class press handling, which steps the
        // spinner value.
        installNextButtonListeners(b);
        return b;
    }

    @Override
    protected Component createPreviousButton() {
        JButton b = arrow("chevron-down", "Spinner.previousButton");
        installPreviousButtonListeners(b);
        return b;
    }
}
