/*
 * Supplies the text field delegate, which moves background, leading icon and placeholder painting
 * into FieldPaint. It attaches a PopupAdapter on install and disposes it on uninstall.
 */
package wdm.ui.laf;

import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicTextFieldUI;
import javax.swing.text.JTextComponent;

import app.ui.files.PopupAdapter;

public class WDMTextFieldUI extends BasicTextFieldUI {
    PopupAdapter popupAdapter;

    public static ComponentUI createUI(JComponent c) {
        return new WDMTextFieldUI();
    }

    @Override
    public void uninstallUI(JComponent c) {
        super.uninstallUI(c);
        // The null check covers an uninstall that runs without a matching install.
        if (popupAdapter != null) {
            popupAdapter.dispose();
        }
    }

    @Override
    public void installUI(JComponent c) {
        super.installUI(c);
        FieldPaint.install((JTextComponent) c);
        popupAdapter = new PopupAdapter((JTextComponent) c);
    }

    @Override
    protected void paintBackground(Graphics g) {
        // Background is painted in paintSafely.
    }

    @Override
    protected void paintSafely(Graphics g) {
        // Order matters: background first, then icon and placeholder, then super.paintSafely draws
        // the text, selection and caret over them.
        FieldPaint.paintBackground(g, getComponent());
        FieldPaint.paintLeadingIcon(g, getComponent());
        FieldPaint.paintPlaceholder(g, getComponent());
        super.paintSafely(g);
    }
}
