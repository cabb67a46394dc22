/*
 * Replaces the native title bar of frames and dialogs with one built in Swing. The root panel has
 * a 1px outline; its header holds an optional logo, the title, and minimize and close buttons, and
 * an empty body panel waits for the caller's content. decorateFrame and decorateDialog make the
 * window undecorated, build the parts, install the root as content pane and return ChromeParts so
 * callers can fill the body. With no native bar left, makeDraggable lets the header, title and
 * logo move the window. createCaption and stackVertically build small caption-over-value label
 * stacks.
 */
package wdm.ui.widgets;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import wdm.ui.style.Fonts;
import wdm.ui.style.Palette;
import wdm.ui.style.Resources;

/**
 * Utilidades para construir ventanas con decoración personalizada.
 */
public final class WindowChrome {

    private WindowChrome() {
    }

    public static ChromeParts decorateFrame(
            final JFrame frame,
            String title,
            boolean includeMinimize,
            ActionListener closeAction) {
        // setUndecorated throws IllegalComponentStateException once the frame is displayable, so
        // this must run before pack or setVisible.
        frame.setUndecorated(true);
        ChromeParts parts = buildChrome(frame, title, includeMinimize, closeAction, new Runnable() {
            @Override
            public void run() {
                // ORing in ICONIFIED keeps the other state bits, such as maximized, so restoring
                // returns to the earlier state.
                frame.setExtendedState(frame.getExtendedState() | JFrame.ICONIFIED);
            }
        });
        frame.setContentPane(parts.root);
        return parts;
    }

    public static ChromeParts decorateDialog(JDialog dialog, String title, ActionListener closeAction) {
        dialog.setUndecorated(true);
        // Dialogs never get a minimize button, so their minimizeButton stays null.
        ChromeParts parts = buildChrome(dialog, title, false, closeAction, null);
        dialog.setContentPane(parts.root);
        return parts;
    }

    private static ChromeParts buildChrome(
            final Window window,
            String title,
            boolean includeMinimize,
            ActionListener closeAction,
            final Runnable minimizeAction) {
        ChromeParts parts = new ChromeParts();
        // Root paints its own background and draws the outline in paintBorder; the 1px EmptyBorder
        // supplies the insets that keep header and body from covering that outline.
        parts.root = new JPanel(new BorderLayout()) {
            private static final long serialVersionUID = 1L;

            @Override
            protected void paintComponent(Graphics graphics) {
                graphics.setColor(Palette.getBackground());
                graphics.fillRect(0, 0, getWidth(), getHeight());
            }

            @Override
            protected void paintBorder(Graphics graphics) {
                graphics.setColor(Palette.getSelected());
                graphics.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
            }
        };
        parts.root.setOpaque(true);
        parts.root.setBorder(new EmptyBorder(1, 1, 1, 1));

        // Horizontal gap of 10 between the logo, title and action box in the header.
        parts.header = new JPanel(new BorderLayout(PaintUtil.scale(10), 0)) {
            private static final long serialVersionUID = 1L;

            @Override
            protected void paintComponent(Graphics graphics) {
                graphics.setColor(Palette.getBackground());
                graphics.fillRect(0, 0, getWidth(), getHeight());
            }
        };
        parts.header.setOpaque(true);
        parts.header.setBorder(new EmptyBorder(
                PaintUtil.scale(8), PaintUtil.scale(20), PaintUtil.scale(4), PaintUtil.scale(10)));
        // As the NORTH child, the header is stretched to full width, so only the height of 54
        // takes effect.
        parts.header.setPreferredSize(new Dimension(PaintUtil.scale(100), PaintUtil.scale(54)));

        parts.titleLabel = new StyledLabel(title, Fonts.getLargeHeadingFont(), StyledLabel.TextStyle.TEXT);
        // Replaces the font passed to the constructor just above.
        parts.titleLabel.setFont(Fonts.getFont(2, 17f));

        // Logo
        java.awt.Image icon = Resources.loadImage("icon.png");
        // Without a loadable logo, the WEST slot stays empty and the title starts at the header's
        // left padding.
        if (icon != null) {
            int logoSize = PaintUtil.scale(24);
            JLabel iconLabel = new JLabel(new ImageIcon(icon.getScaledInstance(logoSize, logoSize, java.awt.Image.SCALE_SMOOTH)));
            iconLabel.setBorder(new EmptyBorder(0, 0, 0, PaintUtil.scale(2)));
            parts.header.add(iconLabel, BorderLayout.WEST);
            makeDraggable(iconLabel, window);
        }

        parts.header.add(parts.titleLabel, BorderLayout.CENTER);

        Box actions = Box.createHorizontalBox();
        if (includeMinimize) {
            parts.minimizeButton = createHeaderButton("minus", "ghost");
            actions.add(parts.minimizeButton);
            // Frames always pass a Runnable; a null one leaves the button with no action.
            if (minimizeAction != null) {
                parts.minimizeButton.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        minimizeAction.run();
                    }
                });
            }
        }

        parts.closeButton = createHeaderButton("x", "ghost-danger");
        actions.add(parts.closeButton);
        // A caller's closeAction replaces the default dispose entirely, so it must close the
        // window itself if that is wanted.
        if (closeAction != null) {
            parts.closeButton.addActionListener(closeAction);
        } else {
            parts.closeButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    window.dispose();
                }
            });
        }
        parts.header.add(actions, BorderLayout.EAST);

        // Only the logo, header and title are drag handles; the buttons are not, so pressing them
        // clicks rather than moves the window.
        makeDraggable(parts.header, window);
        makeDraggable(parts.titleLabel, window);

        parts.body = new JPanel(new BorderLayout());
        parts.body.setOpaque(false);
        parts.body.setBorder(new EmptyBorder(
                PaintUtil.scale(4), PaintUtil.scale(20), PaintUtil.scale(20), PaintUtil.scale(20)));

        parts.root.add(parts.header, BorderLayout.NORTH);
        parts.root.add(parts.body, BorderLayout.CENTER);
        return parts;
    }

    private static JButton createHeaderButton(String iconName, String variant) {
        JButton button = new JButton(Icons.getIcon(iconName, PaintUtil.scale(16)));
        button.putClientProperty("wdm.variant", variant);
        button.setMargin(new Insets(0, 0, 0, 0));
        Dimension size = new Dimension(PaintUtil.scale(34), PaintUtil.scale(30));
        button.setPreferredSize(size);
        button.setMinimumSize(size);
        button.setMaximumSize(size);
        return button;
    }

    public static void makeDraggable(Component handle, final Window window) {
        // Pointer offset from the window's top-left corner, kept in an array so both listeners can
        // update it while the reference stays final; each handle gets its own.
        final int[] dragOrigin = new int[2];
        handle.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // Window at (100,50) and a press at screen (130,60) store (30,10); dragging to
                // (230,160) then moves the window to (200,150).
                dragOrigin[0] = e.getXOnScreen() - window.getLocationOnScreen().x;
                dragOrigin[1] = e.getYOnScreen() - window.getLocationOnScreen().y;
            }
        });
        handle.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseDragged(MouseEvent e) {
                window.setLocation(
                        e.getXOnScreen() - dragOrigin[0],
                        e.getYOnScreen() - dragOrigin[1]);
            }
        });
    }

    public static JComponent createCaption(String caption, StyledLabel value) {
        StyledLabel captionLabel = new StyledLabel(caption, Fonts.getCaptionFont(), StyledLabel.TextStyle.MUTED);
        return stackVertically(captionLabel, value);
    }

    public static JComponent stackVertically(StyledLabel top, StyledLabel bottom) {
        JPanel panel = new JPanel();
        panel.setOpaque(false);
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        // Y-axis BoxLayout lines children up by alignmentX, so both labels get 0 to share a left
        // edge.
        top.setAlignmentX(0f);
        bottom.setAlignmentX(0f);
        panel.add(top);
        panel.add(Box.createVerticalStrut(PaintUtil.scale(2)));
        panel.add(bottom);
        return panel;
    }

    /**
     * Filled by buildChrome and handed back to the caller; minimizeButton is null unless a frame
     * was decorated with includeMinimize.
     */
    public static final class ChromeParts {
        public JPanel root;
        public JPanel header;
        public JPanel body;
        public StyledLabel titleLabel;
        public JButton minimizeButton;
        public JButton closeButton;
    }
}
