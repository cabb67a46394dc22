/*
 * A Swing label whose text colour comes from a palette role instead of a fixed foreground.
 * getForeground maps the current TextStyle to a Palette colour each time Swing asks for it, and
 * setStyle swaps the role. The font is either passed ready-made or built by Fonts from a weight
 * and a size.
 */
package wdm.ui.widgets;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JLabel;

import wdm.ui.style.Fonts;
import wdm.ui.style.Palette;

/**
 * Etiqueta con una fuente y un estilo de color de la paleta.
 *
 * The colour of a style is looked up on every getForeground, so a palette change shows on the
 * next repaint. A null style means no automatic colour: the label then keeps whatever foreground
 * is set on it, like a plain JLabel.
 */
public class StyledLabel extends JLabel {

    private static final long serialVersionUID = 1L;

    /** Colour roles of a label's text. */
    public enum TextStyle {
        /** Primary text. */
        TEXT,
        /** Secondary text. */
        MUTED,
        /** Faint text: small section headers and captions. */
        FAINT,
        /** Accent-coloured text. */
        ACCENT,
        /** Errors. */
        DANGER;

        /**
         * TEXT takes the default branch, and DANGER uses the palette's warning colour. Nothing is
         * cached, so each paint reads the palette afresh.
         */
        Color color() {
            switch (this) {
                case MUTED:
                    return Palette.getTextSecondary();
                case FAINT:
                    return Palette.getTextFaint();
                case ACCENT:
                    return Palette.getAccentText();
                case DANGER:
                    return Palette.getWarning();
                default:
                    return Palette.getText();
            }
        }
    }

    /**
     * Null makes the label behave like a plain JLabel. getForeground reads this field, and the
     * superclass can call getForeground before this constructor assigns it.
     */
    private TextStyle style;

    /** A null font keeps the look and feel's label font. */
    public StyledLabel(String text, Font font, TextStyle style) {
        super(text);
        this.style = style;
        if (font != null) {
            setFont(font);
        }
    }

    /** The weight (0..3) and size are those of {@link Fonts#getFont(int, float)}. */
    public StyledLabel(String text, int weight, float size, TextStyle style) {
        this(text, Fonts.getFont(weight, size), style);
    }

    /**
     * The repaint is needed because nothing else reacts to a change of role. Passing null hands
     * colour back to whatever was given to setForeground.
     */
    public void setStyle(TextStyle style) {
        this.style = style;
        repaint();
    }

    @Override
    public Color getForeground() {
        // style is still null while the JLabel constructor installs the UI, so that first call
        // gets the look and feel's colour.
        return style != null ? style.color() : super.getForeground();
    }
}
