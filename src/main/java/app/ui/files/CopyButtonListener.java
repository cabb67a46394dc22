/*
 * Puts the given text on the system clipboard and gives feedback on the button that was clicked.
 * On a successful copy the button reads "Copié !", and a one-shot two-second Swing timer then runs
 * CopyResetListener, which reads the shared button field back and sets it to "Copier". If anything
 * fails, the whole action is dropped silently.
 */
package app.ui.files;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.Timer;

/** Copie l'identifiant machine et affiche un retour "Copié !" temporaire sur le bouton. */
class CopyButtonListener implements ActionListener {
    /**
     * The text that goes on the clipboard, fixed when the listener is built.
     */
    final String text;
    /**
     * CopyResetListener reads this field to find the button to reset.
     */
    final JButton button;

    CopyButtonListener(LicenseDialog dialog, String text, JButton button) {
        this.text = text; this.button = button;
    }

    public void actionPerformed(ActionEvent e) {
        try {
            Toolkit.getDefaultToolkit().getSystemClipboard()
                    .setContents(new StringSelection(text), null);
            button.setText("Copié !");
            // The reset is scheduled only after the copy and the label change succeed, so a failed
            // copy leaves the label alone.
            Timer t = new Timer(2000, new CopyResetListener(this));
            // Without this the timer would fire every two seconds and set the label again and
            // again.
            t.setRepeats(false);
            t.start();
        } catch (Throwable ignored) { }
    }
}
