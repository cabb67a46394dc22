/*
 * Shows small always-on-top notification windows, each with a title and a wrapped message, stacked
 * downward from the top right of the default screen. show moves its work onto the event dispatch
 * thread. There, an identical open toast only has its timer restarted, and any other message is
 * built as a new window. A shared static list holds the open toasts in stack order; build adds to
 * it, dismiss removes from it, and both then restack through repositionAll. A toast closes when
 * its one-shot timer fires or when it is clicked.
 */
package app.ui.files;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.Timer;

import wdm.ui.style.Fonts;
import wdm.ui.style.Palette;
import wdm.ui.widgets.Icons;
import app.util.FileLogger;
import app.util.MediaUtils;

public final class Toast {

  /**
   * Touched only on the event dispatch thread, by invokeLater, Swing timers and mouse events, so
   * it takes no locking.
   */
  private static final List<Toast> activeToasts = new ArrayList<Toast>();
  private static final int TOAST_WIDTH = 390;
  private static final int PADDING = 16;
  private static final int GAP = 10;

  private final String title;
  private final String message;

  private JWindow window;
  private Timer timer;

  private Toast(String title, String message) {
    this.title = title;
    this.message = message;
  }

  public static void show(final String title, final String message) {
    // Headless environments and null or empty messages return before anything is queued.
    if (GraphicsEnvironment.isHeadless() || message == null || message.isEmpty()) {
      return;
    }
    EventQueue.invokeLater(new Runnable() {

      public void run() {
        try {
          // The default title is also what the duplicate check compares.
          String finalTitle = title == null ? "WDM" : title;
          // An identical toast already on screen only gets its timer restarted.
          for (Toast toast : activeToasts) {
            if (toast.message.equals(message) && toast.title.equals(finalTitle)) {
              toast.startTimer();
              return;
            }
          }

          new Toast(finalTitle, message).build();
        } catch (RuntimeException ex) {
          FileLogger.log(ex);
        }
      }
    });
  }

  private void build() {
    window = new JWindow();
    window.setAlwaysOnTop(true);
    window.setFocusableWindowState(false);
    try {
      // Transparency lets the rounded corners show; where it isn't supported the call throws and
      // the default background stays.
      window.setBackground(new Color(0, 0, 0, 0));
    } catch (UnsupportedOperationException ignored) {
    }

    final Color accent = Palette.getPrimaryAccent();

    JPanel content = new JPanel(new BorderLayout(MediaUtils.identity(12), 0)) {
      private static final long serialVersionUID = 1L;

      @Override
      protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        int arc = MediaUtils.identity(16);
        g2.setColor(Color.WHITE);
        g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, arc, arc);

        g2.setColor(new Color(0xC9CEE0));
        g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, arc, arc);

        // Accent bar along the left edge
        g2.setColor(accent);
        // Starting at 14 and 28 shorter than the panel, the bar leaves equal room at top and
        // bottom.
        g2.fillRoundRect(MediaUtils.identity(1), MediaUtils.identity(14),
            MediaUtils.identity(4), getHeight() - MediaUtils.identity(28),
            MediaUtils.identity(4), MediaUtils.identity(4));
        g2.dispose();
      }
    };
    content.setOpaque(false);
    content.setBorder(BorderFactory.createEmptyBorder(MediaUtils.identity(14), MediaUtils.identity(18), MediaUtils.identity(14), MediaUtils.identity(14)));

    JLabel iconLabel = new JLabel(Icons.getIcon("info", MediaUtils.identity(22), accent));
    iconLabel.setVerticalAlignment(SwingConstants.TOP);
    content.add(iconLabel, BorderLayout.WEST);

    JPanel texts = new JPanel(new BorderLayout(0, MediaUtils.identity(4)));
    texts.setOpaque(false);

    JLabel titleLabel = new JLabel(title);
    titleLabel.setFont(Fonts.getFont(2, 14f));
    titleLabel.setForeground(new Color(0x12141C));
    texts.add(titleLabel, BorderLayout.NORTH);

    JTextArea messageArea = new JTextArea(message);
    messageArea.setWrapStyleWord(true);
    messageArea.setLineWrap(true);
    messageArea.setEditable(false);
    messageArea.setFocusable(false);
    messageArea.setOpaque(false);
    messageArea.setBorder(null);
    messageArea.setForeground(new Color(0x1F2430));
    messageArea.setFont(Fonts.getSubtitleFont());
    // The 66 is the border's 18 and 14, the 22 icon and the 12 gap, so the text fills the rest of
    // the width.
    int textWidth = MediaUtils.identity(TOAST_WIDTH) - MediaUtils.identity(66);
    // With line wrap on, preferred height depends on width, so the width is set first and the
    // wrapped height read back.
    messageArea.setSize(new java.awt.Dimension(textWidth, 10));
    messageArea.setPreferredSize(new java.awt.Dimension(textWidth, messageArea.getPreferredSize().height));
    texts.add(messageArea, BorderLayout.CENTER);
    content.add(texts, BorderLayout.CENTER);

    MouseAdapter dismisser = new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        dismiss();
      }
    };
    content.addMouseListener(dismisser);
    // The text area has its own mouse listeners and would take clicks before the panel, so the
    // dismisser is added to each part.
    messageArea.addMouseListener(dismisser);
    titleLabel.addMouseListener(dismisser);
    iconLabel.addMouseListener(dismisser);

    window.setContentPane(content);
    window.pack();

    // Joining the list before repositionAll places the toast at the bottom of the stack before it
    // is shown.
    activeToasts.add(this);
    repositionAll();
    window.setVisible(true);
    startTimer();
  }

  private void startTimer() {
    if (timer != null) {
      timer.stop();
    }
    // Longer messages stay visible longer, up to a cap.
    int hold = 7000 + Math.min(9000, message.length() * 40);
    timer = new Timer(hold, new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        dismiss();
      }
    });
    timer.setRepeats(false);
    timer.start();
  }

  private void dismiss() {
    if (timer != null) {
      timer.stop();
    }
    // remove returns false once the toast is gone, so a click after the timer fired, or a second
    // click, does nothing.
    if (!activeToasts.remove(this) || window == null) {
      return;
    }
    window.dispose();
    window = null;
    repositionAll();
  }

  // Stacks the open toasts downward from the top right corner of the default screen.
  private static void repositionAll() {
    GraphicsConfiguration gc = GraphicsEnvironment.getLocalGraphicsEnvironment()
        .getDefaultScreenDevice().getDefaultConfiguration();
    Rectangle bounds = gc.getBounds();
    Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(gc);
    int x = bounds.x + bounds.width - insets.right - MediaUtils.identity(TOAST_WIDTH) - MediaUtils.identity(PADDING);
    int y = bounds.y + insets.top + MediaUtils.identity(PADDING);
    for (Toast toast : activeToasts) {
      if (toast.window == null) {
        continue;
      }
      toast.window.setSize(MediaUtils.identity(TOAST_WIDTH), toast.window.getHeight());
      toast.window.setLocation(x, y);
      // Each toast sits below the previous one plus the gap, so after a dismiss those below move
      // up.
      y += toast.window.getHeight() + MediaUtils.identity(GAP);
    }
  }
}
