/*
 * Lets a panel act as a drag handle: a press records where the pointer sits relative to the target
 * component, and each drag event moves the target so that offset stays fixed.
 */
package app.ui.files;

import java.awt.Component;
import java.awt.LayoutManager;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JPanel;

public class DragPanel extends JPanel {
  private static final long serialVersionUID = -6469773600360331175L;

  Component target;
  int dragOffsetX;
  int dragOffsetY;

  public DragPanel(Component target) {
    this.target = target;
    this.attachDragListeners(this);
  }

  public DragPanel(LayoutManager manager, Window window) {
    super(manager);
    this.target = window;
    this.attachDragListeners(this);
  }

  // Dragging the given component moves the target by the same amount.
  public void attachDragListeners(Component panel) {
    panel.addMouseListener(new MouseAdapter() {

      public void mousePressed(MouseEvent e) {
        // With no target, presses and drags are ignored.
        if (target != null) {
          // Example: a pointer at screen x 500 over a target at x 420 gives an offset of 80, so
          // dragging to 600 moves the target to 520.
          dragOffsetX = e.getXOnScreen() - target.getLocationOnScreen().x;
          dragOffsetY = e.getYOnScreen() - target.getLocationOnScreen().y;
        }
      }
    });

    panel.addMouseMotionListener(new MouseMotionAdapter() {

      public void mouseDragged(MouseEvent e) {
        if (target != null) {
          target.setLocation(e.getXOnScreen() - dragOffsetX, e.getYOnScreen() - dragOffsetY);
        }
      }
    });
  }
}
