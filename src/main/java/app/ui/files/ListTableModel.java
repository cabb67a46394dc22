/*
 * A one-column table model in which every cell holds a whole SelectableItem. getSelectedItems
 * walks the rows in order and collects the candidate of each checked row.
 */
package app.ui.files;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

import app.thumbnail.QualitySelector;

public class ListTableModel extends AbstractTableModel {
    private static final long serialVersionUID = -1338853497580208127L;
    /**
     * Package-visible list; the model fills it by copying, and never keeps the caller's list.
     */
    ArrayList<SelectableItem> rows = new ArrayList<SelectableItem>();

    public void setRows(ArrayList<SelectableItem> rows) {
        this.rows.clear();
        // The elements are copied, so adding or removing items in the caller's list afterwards
        // does not change the rows.
        this.rows.addAll(rows);
        fireTableDataChanged();
    }

    public ArrayList<QualitySelector.Candidate> getSelectedItems() {
        ArrayList<QualitySelector.Candidate> selected = new ArrayList<QualitySelector.Candidate>();
        for (int r = 0; r < this.rows.size(); r++) {
            SelectableItem item = this.rows.get(r);
            if (item.selected)
                selected.add(item.item);
        }
        return selected;
    }

    @Override
    public int getColumnCount() {
        return 1;
    }

    @Override
    public int getRowCount() {
        return this.rows.size();
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // The column index is ignored; the renderer receives the whole item.
        return this.rows.get(rowIndex);
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        return SelectableItem.class;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return true;
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        // The value must be a SelectableItem, or the cast throws ClassCastException.
        this.rows.set(rowIndex, (SelectableItem) aValue);
    }

    public void clearRows() {
        this.rows.clear();
        fireTableDataChanged();
    }
}
