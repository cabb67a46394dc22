/*
 * Supplies the text area delegate, which sets caret color, selection colors and a default font on
 * install. It also attaches a PopupAdapter to the area and disposes it on uninstall.
 */
package wdm.ui.laf;

import java.awt.Color;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicTextAreaUI;
import javax.swing.text.JTextComponent;

import app.ui.files.PopupAdapter;
import wdm.ui.style.Fonts;
import wdm.ui.style.Palette;

public class WDMTextAreaUI extends BasicTextAreaUI {
    /**
     * A new adapter is created by each installUI and disposed by uninstallUI.
     */
    PopupAdapter popupAdapter;

    public static ComponentUI createUI(JComponent c) {
        return new WDMTextAreaUI();
    }

    @Override
    public void installUI(JComponent c) {
        super.installUI(c);
        JTextComponent textComponent = (JTextComponent) c;
        textComponent.setCaretColor(Palette.getAccentText());
        textComponent.setSelectionColor(Palette.getPrimaryAccent());
        // Selected text is white over the primary accent selection color.
        textComponent.setSelectedTextColor(Color.WHITE);
        // A font set explicitly by application code is kept; only a null or UIResource font is
        // replaced.
        if (textComponent.getFont() == null || textComponent.getFont() instanceof UIResource) {
            textComponent.setFont(Fonts.getBodyFont());
        }
        popupAdapter = new PopupAdapter(textComponent);
    }

    @Override
    public void uninstallUI(JComponent c) {
        super.uninstallUI(c);
        popupAdapter.dispose();
    }
}
