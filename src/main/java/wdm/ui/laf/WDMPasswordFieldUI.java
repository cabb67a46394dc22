/*
 * Supplies the password field delegate, which hands installation styling and background painting
 * to FieldPaint, the same helper the text field delegate uses. The background is drawn at the
 * start of paintSafely, ahead of the default text painting.
 */
package wdm.ui.laf;

import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicPasswordFieldUI;
import javax.swing.text.JTextComponent;

/** Password field UI painted through FieldPaint like the text field. */
public class WDMPasswordFieldUI extends BasicPasswordFieldUI {

    public static ComponentUI createUI(JComponent c) {
        return new WDMPasswordFieldUI();
    }

    @Override
    public void installUI(JComponent c) {
        super.installUI(c);
        FieldPaint.install((JTextComponent) c);
    }

    @Override
    protected void paintBackground(Graphics g) {
        // Background is painted in paintSafely.
    }

    @Override
    protected void paintSafely(Graphics g) {
        // The background is painted before super.paintSafely, so it lies under the echo
        // characters, selection and caret.
        FieldPaint.paintBackground(g, getComponent());
        super.paintSafely(g);
    }
}
