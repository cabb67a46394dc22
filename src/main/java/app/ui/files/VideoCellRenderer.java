/*
 * A table cell renderer that reuses one panel for every row: a checkbox and a thumbnail on the
 * left, the title and a one-entry format combo on the right, and a one-pixel spacer on top. Each
 * call rewrites every part from the row's SelectableItem, so nothing from the previously painted
 * row remains. Thumbnails come from the ImageLoader given to the constructor, and the placeholder
 * shows whenever no image is returned.
 */
package app.ui.files;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

import app.thumbnail.QualitySelector;
import wdm.ui.style.Fonts;
import wdm.ui.widgets.Icons;
import wdm.ui.style.Palette;
import app.util.MediaUtils;

public class VideoCellRenderer implements TableCellRenderer {
    private JPanel infoPanel;
    /**
     * The same panel is returned for every cell, so its contents hold only until the next call.
     */
    private JPanel rootPanel = new JPanel(new BorderLayout(MediaUtils.identity(5), MediaUtils.identity(5)));
    private JLabel titleLabel;
    private JLabel thumbnailLabel;
    private JComboBox<String> formatComboBox;
    private DefaultComboBoxModel<String> comboModel;
    private JLabel spacerLabel;
    private JCheckBox selectCheckBox;
    private ImageLoader imageLoader;
    private Icon placeholderIcon;

    public VideoCellRenderer(ImageLoader imageLoader) {
        this.rootPanel.setBorder(new EmptyBorder(0, MediaUtils.identity(5), MediaUtils.identity(5), MediaUtils.identity(5)));
        this.infoPanel = new JPanel(new BorderLayout());
        this.thumbnailLabel = new JLabel();
        this.thumbnailLabel.setOpaque(true);
        this.thumbnailLabel.setPreferredSize(new Dimension(MediaUtils.identity(119), MediaUtils.identity(92)));
        this.thumbnailLabel.setMinimumSize(new Dimension(MediaUtils.identity(119), MediaUtils.identity(92)));
        this.thumbnailLabel.setMaximumSize(new Dimension(MediaUtils.identity(119), MediaUtils.identity(92)));
        this.thumbnailLabel.setHorizontalAlignment(SwingConstants.CENTER);
        // Placeholder shown until a real thumbnail is available.
        this.placeholderIcon = Icons.getIcon("videoplay.png", 94, 92);
        this.thumbnailLabel.setIcon(this.placeholderIcon);
        this.thumbnailLabel.setVerticalAlignment(SwingConstants.CENTER);
        JPanel thumbnailPanel = new JPanel(new BorderLayout());
        thumbnailPanel.setOpaque(false);
        thumbnailPanel.add(this.thumbnailLabel);
        this.selectCheckBox = new JCheckBox("");
        this.selectCheckBox.setOpaque(false);
        // The checkbox sits left of the thumbnail and only draws the row's checked state.
        thumbnailPanel.add(this.selectCheckBox, BorderLayout.WEST);
        thumbnailPanel.setBorder(new EmptyBorder(MediaUtils.identity(12), 0, MediaUtils.identity(5), MediaUtils.identity(5)));
        this.rootPanel.add(thumbnailPanel, BorderLayout.WEST);

        this.titleLabel = new JLabel();
        this.titleLabel.setVerticalAlignment(SwingConstants.CENTER);
        this.titleLabel.setVerticalTextPosition(SwingConstants.CENTER);
        this.titleLabel.setFont(Fonts.getSubtitleFont());
        this.titleLabel.setForeground(Palette.getTextAlt());
        this.infoPanel.add(this.titleLabel);
        this.comboModel = new DefaultComboBoxModel<String>();
        this.formatComboBox = new JComboBox<String>(this.comboModel);
        this.formatComboBox.setPreferredSize(new Dimension(MediaUtils.identity(280), MediaUtils.identity(30)));
        this.formatComboBox.setFont(Fonts.getBodyFont());
        this.formatComboBox.setRenderer(new LabelListRenderer());
        this.infoPanel.add(this.formatComboBox, BorderLayout.SOUTH);
        this.infoPanel.setOpaque(false);
        this.infoPanel.setBorder(new EmptyBorder(0, 0, MediaUtils.identity(5), MediaUtils.identity(5)));
        this.rootPanel.add(this.infoPanel);
        // A 1-pixel-high strip across the top of the cell. It paints the alternate background
        // colour only when it is opaque.
        this.spacerLabel = new JLabel();
        this.spacerLabel.setPreferredSize(new Dimension(MediaUtils.identity(100), 1));
        this.spacerLabel.setMaximumSize(new Dimension(MediaUtils.identity(100), 1));
        this.spacerLabel.setBackground(Palette.getBackgroundAlt());
        this.rootPanel.add(this.spacerLabel, BorderLayout.NORTH);
        this.rootPanel.setOpaque(false);
        // May be null; in that case only the placeholder is ever shown.
        this.imageLoader = imageLoader;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column) {
        SelectableItem item = (SelectableItem) value;
        // preview.selectedIndex must be a valid index into preview.formats, or the get call below
        // throws.
        QualitySelector.Candidate preview = item.item;
        this.titleLabel.setText(preview.title);
        // Clearing the model first leaves it holding exactly one entry per paint.
        this.comboModel.removeAllElements();
        // The combo shows the label of the row's selected format.
        this.comboModel.addElement(String.valueOf(preview.formats.get(preview.selectedIndex)));
        // The first row gets no line on top. Every later row has an opaque strip that separates it
        // from the row above.
        if (row == 0)
            this.spacerLabel.setOpaque(false);
        else
            this.spacerLabel.setOpaque(true);
        // The placeholder is reset before the lookup, so a row without a thumbnail never shows the
        // previous row's image.
        this.thumbnailLabel.setIcon(this.placeholderIcon);
        this.selectCheckBox.setSelected(item.selected);
        if (preview.thumbnail != null && imageLoader != null) {
            ImageIcon icon = imageLoader.getImage(preview.thumbnail);
            // A null from the loader leaves the placeholder in place.
            if (icon != null)
                this.thumbnailLabel.setIcon(icon);
            else
                System.out.println("null");
        }
        return this.rootPanel;
    }
}
