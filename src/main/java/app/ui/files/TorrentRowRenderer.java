/*
 * Paints one download as a rounded card inside a table cell, with an icon, title, status line,
 * progress bar, and percentage, speed and time remaining. getTableCellRendererComponent stores the
 * row's item, selection, hover flag and current speed in fields and returns this same component,
 * which Swing then paints through paintComponent. Every row shares the one instance, so each paint
 * depends on the configure call made for that row just before it. The helper methods map the
 * item's state and category to a label, colour and text, and ellipsize trims strings to the space
 * left by the right-hand column.
 */
package app.ui.files;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

import app.DownloadItem;
import wdm.ui.style.Fonts;
import wdm.ui.style.Messages;
import wdm.ui.style.Palette;
import wdm.ui.widgets.Icons;
import wdm.ui.widgets.PaintUtil;
import app.util.SizeFormat;

/**
 * Renders one download as a "card" row in the list view:
 * type icon, file name, status line with progress bar, and the
 * percentage, speed and remaining time on the right.
 */
public class TorrentRowRenderer extends JComponent implements TableCellRenderer {
    private static final long serialVersionUID = 1L;

    /**
     * Looked up by item id once per cell configuration to get the current rate in bytes per
     * second.
     */
    private final SpeedTracker speeds;

    /**
     * Per-row state, overwritten on every configure call and only read by paintComponent.
     */
    private DownloadItem item;
    private boolean selected;
    private boolean hovered;
    private double speed; // bytes/sec

    public TorrentRowRenderer(SpeedTracker speeds) {
        this.speeds = speeds;
        setOpaque(false);
    }

    /** Preferred row height of a card, scaled. */
    public static int rowHeight() {
        // Also used by getPreferredSize, so the table's row height and the card height stay the
        // same.
        return PaintUtil.scale(92);
    }

    @Override
    public Component getTableCellRendererComponent(
            JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        this.item = (DownloadItem) value;
        this.selected = isSelected;
        // When the table property is set, it must hold an Integer row index, and null means no row
        // is hovered.
        Object hoverRow = table.getClientProperty("wdm.hoverRow");
        this.hovered = hoverRow != null && ((Integer) hoverRow).intValue() == row;
        // A null value leaves the speed at 0, and paintComponent then draws nothing at all.
        this.speed = item != null ? speeds.getSpeed(item.getId()) : 0.0;
        return this;
    }

    @Override
    public Dimension getPreferredSize() {
        return new Dimension(PaintUtil.scale(400), rowHeight());
    }

    /**
     * A .torrent extension wins over the category and is matched without regard to case, so
     * "a.TORRENT" gives "torrent" even when the category is video. The result is the icon key
     * passed to Icons.iconFor.
     */
    static String typeLabel(DownloadItem item) {
        if (item.getFileName() != null && item.getFileName().toLowerCase().endsWith(".torrent")) {
            return "torrent";
        }
        switch (item.getCategory()) {
            case DownloadItem.CATEGORY_DOCUMENT:
                return "document";
            case DownloadItem.CATEGORY_PROGRAM:
                return "program";
            case DownloadItem.CATEGORY_VIDEO:
                return "video";
            case DownloadItem.CATEGORY_MUSIC:
                return "music";
            case DownloadItem.CATEGORY_ARCHIVE:
                return "archive";
            case DownloadItem.CATEGORY_TORRENT:
                return "torrent";
            default:
                return "other";
        }
    }

    /**
     * Uses the same cases as statusText, so the dot colour and the label match. Any state not
     * listed here, including downloading, gets the accent colour.
     */
    private Color statusColor() {
        switch (item.getState()) {
            case DownloadItem.STATE_DONE:
                return Palette.getSuccess();
            case DownloadItem.STATE_PAUSED:
                return Palette.getLink();
            case DownloadItem.STATE_FAILED:
                return Palette.getWarning();
            case DownloadItem.STATE_ASSEMBLING:
                return Palette.getHighlight();
            default:
                return Palette.getAccentText();
        }
    }

    private String statusText() {
        switch (item.getState()) {
            case DownloadItem.STATE_DONE:
                return Messages.get("STAT_FINISHED");
            case DownloadItem.STATE_PAUSED:
                return Messages.get("STAT_PAUSED");
            case DownloadItem.STATE_FAILED:
                return Messages.get("STAT_FAILED");
            case DownloadItem.STATE_ASSEMBLING:
                return Messages.get("STAT_ASSEMBLING");
            default:
                return Messages.get("STAT_DOWNLOADING");
        }
    }

    /**
     * A negative value returns an empty string, which the ETA code uses to leave the estimate out.
     * Minutes are truncated: 45 gives "45 s", 150 gives "2 min", and 3725 gives 62 min, shown as
     * "1 h 02".
     */
    static String formatDuration(long seconds) {
        if (seconds < 0) {
            return "";
        }
        if (seconds < 60) {
            return seconds + " s";
        }
        long min = seconds / 60;
        if (min < 60) {
            return min + " min";
        }
        long h = min / 60;
        return h + " h " + String.format("%02d", min % 60);
    }

    @Override
    protected void paintComponent(Graphics g0) {
        if (item == null) {
            return;
        }
        // Draws on a copy so that font and colour changes do not leak into the table's graphics.
        // The copy is disposed at the end of this method.
        Graphics2D g = PaintUtil.applyHints((Graphics2D) g0.create());
        int w = getWidth();
        int h = getHeight();
        // The card is inset by pad on each side and by gap above and below, so two neighbouring
        // cards sit 2 × gap apart.
        int pad = PaintUtil.scale(20);
        int gap = PaintUtil.scale(5);
        int cx = pad;
        int cy = gap;
        int cw = w - pad * 2;
        int ch = h - gap * 2;
        double arc = PaintUtil.scale(14);

        // Card background and border.
        PaintUtil.fillRoundRect(g,
                selected ? Palette.getOverlay() : (hovered ? Palette.getDivider() : Palette.getSurfaceVariant()),
                cx, cy, cw, ch, arc);
        // The selected card is outlined in the primary accent, and every other card in the hover
        // colour.
        PaintUtil.drawRoundRect(g, selected ? Palette.getPrimaryAccent() : Palette.getHover(),
                cx, cy, cw, ch, arc);

        int iconSize = PaintUtil.scale(48);
        int iconPad = PaintUtil.scale(16);
        // The icon is centred vertically in the card.
        Icons.iconFor(typeLabel(item), iconSize).paintIcon(this, g, cx + iconPad, cy + (ch - iconSize) / 2);

        int tx = cx + iconPad + iconSize + PaintUtil.scale(16);
        boolean completed = item.getState() == DownloadItem.STATE_DONE;
        // Right edge of the text column; unfinished cards leave more room for percentage and speed.
        int textRight = cx + cw - iconPad - PaintUtil.scale(completed ? 120 : 150);

        // Row 1: title.
        g.setFont(Fonts.getTitleMediumFont());
        FontMetrics fmTitle = g.getFontMetrics();
        g.setColor(Palette.getText());
        // The title baseline is 14 scaled pixels below the card top plus the font ascent.
        int titleY = cy + PaintUtil.scale(14) + fmTitle.getAscent();
        g.drawString(ellipsize(item.getFileName(), fmTitle, textRight - tx), tx, titleY);

        // Row 2: status dot + status text + size/info.
        g.setFont(Fonts.getCaptionFont());
        FontMetrics fmCap = g.getFontMetrics();
        int statusY = titleY + PaintUtil.scale(8) + fmCap.getAscent();
        int statusX = tx;
        Color dot = statusColor();
        int dotSize = PaintUtil.scale(8);
        g.setColor(dot);
        // The dot is centred on the middle of the caption text and nudged down one scaled pixel.
        g.fillOval(statusX, statusY - fmCap.getAscent() / 2 - dotSize / 2 + PaintUtil.scale(1), dotSize, dotSize);
        statusX += dotSize + PaintUtil.scale(7);
        g.setColor(Palette.getTextSecondary());
        StringBuilder sub = new StringBuilder(statusText());
        // With a known size, an unfinished item shows "done / total" and a finished one shows only
        // the total. With an unknown size, only the downloaded amount is shown, and only while
        // unfinished.
        if (item.getSize() > 0) {
            sub.append("  ·  ");
            if (!completed) {
                sub.append(SizeFormat.format(item.getDownloaded())).append(" / ");
            }
            sub.append(SizeFormat.format(item.getSize()));
        } else if (item.getDownloaded() > 0 && !completed) {
            sub.append("  ·  ").append(SizeFormat.format(item.getDownloaded()));
        }
        // Extra info is appended only once the download has finished.
        if (item.getInfo() != null && completed) {
            sub.append("  ·  ").append(item.getInfo());
        }
        // The width is measured from statusX, so the dot's space is already taken off.
        g.drawString(ellipsize(sub.toString(), fmCap, textRight - statusX), statusX, statusY);

        // Row 3: progress bar (unfinished downloads only).
        if (!completed) {
            int barH = PaintUtil.scale(6);
            // The bar's bottom edge sits 16 scaled pixels above the card's bottom.
            int barY = cy + ch - PaintUtil.scale(16) - barH;
            int barW = textRight - tx;
            PaintUtil.fillRoundRect(g, Palette.getDivider(), tx, barY, barW, barH, barH / 2.0);
            // Progress is clamped to 0–100 so the fill never spills past the track.
            int pct = Math.max(0, Math.min(100, item.getProgress()));
            if (pct > 0) {
                // The fill is at least barH wide so its rounded ends still form a pill. For
                // example, with barW = 300 and pct = 1, 3 px becomes 6 at scale 1.
                int fill = Math.max(barH, (int) (barW * pct / 100.0));
                PaintUtil.fillRoundRect(g,
                        item.getState() == DownloadItem.STATE_PAUSED
                                ? Palette.getLink()
                                : (item.getState() == DownloadItem.STATE_FAILED ? Palette.getWarning()
                                : Palette.getPrimaryAccent()),
                        tx, barY, fill, barH, barH / 2.0);
            }
        }

        // Right side: big progress percentage + speed + ETA.
        int rx = cx + cw - iconPad;
        if (completed) {
            int csize = PaintUtil.scale(22);
            Icons.drawIcon(g, "check-circle", rx - csize, cy + (ch - csize) / 2.0, csize, Palette.getSuccess());
        } else {
            g.setFont(Fonts.getHeadingFont());
            FontMetrics fmBig = g.getFontMetrics();
            // Shows the raw progress, not the clamped pct used by the bar.
            String pct = item.getProgress() + "%";
            g.setColor(item.getState() == DownloadItem.STATE_DOWNLOADING ? Palette.getText() : Palette.getTextSecondary());
            g.drawString(pct, rx - fmBig.stringWidth(pct), cy + PaintUtil.scale(14) + fmBig.getAscent());

            g.setFont(Fonts.getCaptionFont());
            FontMetrics fmSpeed = g.getFontMetrics();
            String speedLine = "";
            // Speed and ETA appear only while downloading, with a positive speed. The speed > 0 test
            // also keeps the ETA division below from dividing by zero.
            if (item.getState() == DownloadItem.STATE_DOWNLOADING && speed > 0) {
                speedLine = SizeFormat.format((long) speed) + "/s";
                if (item.getSize() > 0) {
                    long remaining = item.getSize() - item.getDownloaded();
                    // Remaining bytes divided by bytes per second gives seconds. For example, 10
                    // MB left at 1 MB/s gives 10, shown as "10 s". If downloaded exceeds size, the
                    // result is negative and formatDuration drops the ETA.
                    String eta = formatDuration((long) (remaining / speed));
                    if (!eta.isEmpty()) {
                        speedLine += "  ·  " + eta;
                    }
                }
            }
            g.setColor(Palette.getTextSecondary());
            // Puts the speed line's text top level with the progress bar's top, which is 16 + 6
            // scaled pixels above the card bottom, then lifts it one scaled pixel.
            int speedY = cy + ch - PaintUtil.scale(16) - PaintUtil.scale(6) + fmSpeed.getAscent() - PaintUtil.scale(1);
            if (!speedLine.isEmpty()) {
                g.drawString(speedLine, rx - fmSpeed.stringWidth(speedLine), speedY);
            }
        }

        g.dispose();
    }

    /** Truncates text with an ellipsis so it fits into maxWidth pixels. */
    static String ellipsize(String text, FontMetrics fm, int maxWidth) {
        if (text == null) {
            return "";
        }
        if (fm.stringWidth(text) <= maxWidth) {
            return text;
        }
        int i = text.length();
        while (i > 1 && fm.stringWidth(text.substring(0, i) + "\u2026") > maxWidth) {
            i--;
        }
        return text.substring(0, i) + "\u2026";
    }
}
