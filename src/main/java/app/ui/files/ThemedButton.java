package app.ui.files;

import java.awt.Color;

import javax.swing.Icon;
import javax.swing.JButton;

import wdm.ui.style.Palette;

/**
 * JButton whose hover and pressed colours are computed in the getters rather than stored in the
 * component state.
 */
public class ThemedButton extends JButton {
    private static final long serialVersionUID = 6378409011977437191L;
	// Couleurs spécifiques au survol et à l'appui (null = couleur par défaut)
    private Color hoverBackground, hoverForeground,
                  pressedBackground, pressedForeground;

    public ThemedButton() {
		super();
		// Every constructor sets both foregrounds to white, so the null fallbacks apply only after
		// a setter is given null.
		initColors();
	}
	
	public ThemedButton(Icon icon) {
		super(icon);
		initColors();
	}
	
	public ThemedButton(String text) {
		super(text);
		initColors();
	}
	
	private void initColors() {
		hoverForeground = Color.WHITE;
		pressedForeground = Color.WHITE;
	}

    @Override
    public Color getForeground() {
        // si on survole...
        if (getModel().isRollover()) {
            // Rollover is checked before pressed here but after it in getBackground. While
            // pressing a hovered button, the text uses the hover colour and the fill uses the
            // pressed colour.
            return hoverForeground != null ? hoverForeground : Color.WHITE;
        }
        // si pressé...
        if (getModel().isPressed()) {
            return pressedForeground != null ? pressedForeground : Color.WHITE;
        }
        return super.getForeground();
    }

    @Override
    public Color getBackground() {
        // si pressé...
        if (getModel().isPressed()) {
            // The default pressed fill is the hover fill darkened.
            return pressedBackground != null ? pressedBackground : Palette.getAccentSoft().darker();
        }
        // si on survole...
        if (getModel().isRollover()) {
            return hoverBackground != null ? hoverBackground : Palette.getAccentSoft();
        }
        return super.getBackground();
    }
	
	/**
	 * @return the serialVersionUID
	 */
	public static final long getSerialVersionUID() {
		return serialVersionUID;
	}
	
	/**
	 * @return the hoverBackground
	 */
	public final Color getHoverBackground() {
		return hoverBackground;
	}
	
	/**
	 * @param hoverBackground the hoverBackground to set
	 */
	public final void setHoverBackground(Color hoverBackground) {
		this.hoverBackground = hoverBackground;
	}
	
	/**
	 * @return the hoverForeground
	 */
	public final Color getHoverForeground() {
		return hoverForeground;
	}
	
	/**
	 * @param hoverForeground the hoverForeground to set
	 */
	public final void setHoverForeground(Color hoverForeground) {
		this.hoverForeground = hoverForeground;
	}
	
	/**
	 * @return the pressedBackground
	 */
	public final Color getPressedBackground() {
		return pressedBackground;
	}
	
	/**
	 * @param pressedBackground the pressedBackground to set
	 */
	public final void setPressedBackground(Color pressedBackground) {
		this.pressedBackground = pressedBackground;
	}
	
	/**
	 * @return the pressedForeground
	 */
	public final Color getPressedForeground() {
		return pressedForeground;
	}
	
	/**
	 * @param pressedForeground the pressedForeground to set
	 */
	public final void setPressedForeground(Color pressedForeground) {
		this.pressedForeground = pressedForeground;
	}

}
