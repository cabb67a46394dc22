/*
 * The constructor attaches the adapter as a mouse listener. On a popup trigger it builds a fresh
 * menu that matches the field's current editability, selection and text, and shows it at the click
 * point. Each item carries an action command, which actionPerformed maps to the component's cut,
 * copy, paste or selectAll. The menu field only keeps the latest menu so dispose can hide it.
 * dispose also nulls the component, after which every handler returns early.
 */
package app.ui.files;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.text.JTextComponent;

/**
 * Menu contextuel Couper / Copier / Coller / Tout sélectionner d'un champ de texte. Installé par
 * WDMTextFieldUI et WDMTextAreaUI, retiré par dispose().
 */
public class PopupAdapter extends MouseAdapter implements ActionListener {
    private JTextComponent textComponent;
    private JPopupMenu menu;

    public PopupAdapter(JTextComponent textComponent) {
        this.textComponent = textComponent;
        textComponent.addMouseListener(this);
    }

    // The popup trigger comes with the press on Linux and macOS and with the release on Windows,
    // so both are checked.
    @Override
    public void mousePressed(MouseEvent e) {
        showIfTrigger(e);
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        showIfTrigger(e);
    }

    private void showIfTrigger(MouseEvent e) {
        // A disabled field gets no menu, and after dispose textComponent is null, so late events
        // are ignored.
        if (!e.isPopupTrigger() || textComponent == null || !textComponent.isEnabled()) {
            return;
        }
        // Focus is taken before the menu opens, so the field is the focus owner while the menu
        // acts on it.
        textComponent.requestFocusInWindow();
        createMenu().show(textComponent, e.getX(), e.getY());
    }

    /**
     * Builds the menu for the field's current state: Cut needs an editable field with a selection,
     * Copy a selection, Paste an editable field, Select all some text.
     */
    JPopupMenu createMenu() {
        boolean editable = textComponent.isEditable();
        // Equal start and end offsets mean there is only a caret and no selected text.
        boolean hasSelection = textComponent.getSelectionStart() != textComponent.getSelectionEnd();
        boolean hasText = textComponent.getDocument().getLength() > 0;

        // A new menu is built on every trigger so the enabled states are never stale; the previous
        // menu is simply replaced.
        menu = new JPopupMenu();
        menu.add(createItem("Couper", "cut", editable && hasSelection));
        menu.add(createItem("Copier", "copy", hasSelection));
        menu.add(createItem("Coller", "paste", editable));
        menu.addSeparator();
        menu.add(createItem("Tout sélectionner", "select-all", hasText));
        return menu;
    }

    private JMenuItem createItem(String text, String command, boolean enabled) {
        JMenuItem item = new JMenuItem(text);
        item.setActionCommand(command);
        item.setEnabled(enabled);
        item.addActionListener(this);
        return item;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (textComponent == null) {
            return;
        }
        String command = e.getActionCommand();
        if ("cut".equals(command)) {
            textComponent.cut();
        } else if ("copy".equals(command)) {
            textComponent.copy();
        } else if ("paste".equals(command)) {
            textComponent.paste();
        } else if ("select-all".equals(command)) {
            textComponent.requestFocusInWindow();
            textComponent.selectAll();
        }
    }

    /** Removes the listener and hides an open menu. Calling it twice is harmless. */
    public void dispose() {
        if (textComponent != null) {
            textComponent.removeMouseListener(this);
        }
        if (menu != null) {
            menu.setVisible(false);
        }
        // Nulling both fields makes a second call do nothing and makes events that arrive later
        // return early.
        textComponent = null;
        menu = null;
    }
}
