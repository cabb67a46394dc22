/*
 * This is the timer callback started by CopyButtonListener; it puts the owner's button label back
 * to "Copier".
 */
package app.ui.files;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CopyResetListener implements ActionListener {
    final CopyButtonListener owner;
    CopyResetListener(CopyButtonListener owner) { this.owner = owner; }
    public void actionPerformed(ActionEvent e) { owner.button.setText("Copier"); }
}
