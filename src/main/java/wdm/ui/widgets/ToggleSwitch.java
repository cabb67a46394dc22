/*
 * On/off switch whose only state is the on flag. A mouse release inside the bounds flips the flag
 * through setOn, then notifies the listeners, so a listener calling isOn() sees the new value.
 * Calling setOn directly only repaints and notifies no one. Drawing is handed to Icons.toggleIcon
 * at the component's current size, and the size is pinned to 38 by 22 scaled units.
 */
package wdm.ui.widgets;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

/**
 * Interruptor de encendido/apagado. Al alternar notifica a sus action
 * listeners, como un {@link javax.swing.JCheckBox}/{@link javax.swing.JToggleButton}.
 */
public class ToggleSwitch extends javax.swing.JComponent {

    private static final long serialVersionUID = 1L;

    private boolean on;
    private final List<ActionListener> listeners = new ArrayList<ActionListener>();

    public ToggleSwitch(boolean on) {
        this.on = on;
        setOpaque(false);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                // Swing delivers the release to the component that got the press, so this contains
                // check cancels the toggle when the pointer is dragged off before release.
                if (isEnabled() && contains(e.getPoint())) {
                    setOn(!ToggleSwitch.this.on);
                    for (ActionListener l : new ArrayList<ActionListener>(listeners)) {
                        // Each listener gets its own event; the command is the component name,
                        // which stays null unless setName was called.
                        l.actionPerformed(new ActionEvent(ToggleSwitch.this, ActionEvent.ACTION_PERFORMED, getName()));
                    }
                }
            }
        });
    }

    public void addActionListener(ActionListener l) {
        listeners.add(l);
    }

    public boolean isOn() {
        return on;
    }

    public void setOn(boolean on) {
        this.on = on;
        repaint();
    }

    @Override
    public java.awt.Dimension getPreferredSize() {
        return new java.awt.Dimension(PaintUtil.scale(38), PaintUtil.scale(22));
    }

    @Override
    public java.awt.Dimension getMinimumSize() {
        // Minimum and maximum both return the preferred size, so layouts can neither stretch nor
        // squeeze the switch.
        return getPreferredSize();
    }

    @Override
    public java.awt.Dimension getMaximumSize() {
        return getPreferredSize();
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = PaintUtil.applyHints((Graphics2D) g.create());
        Icons.toggleIcon(on, getWidth(), getHeight()).paintIcon(this, g2, 0, 0);
        g2.dispose();
    }
}
