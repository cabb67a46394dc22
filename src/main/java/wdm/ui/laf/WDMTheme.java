/*
 * Supplies Swing's Metal look and feel with colours from Palette and fonts from Fonts, in two
 * ways. The first is the overridden DefaultMetalTheme getters, which Metal reads when it builds
 * its defaults. The second is updateUIDefaults, which writes per-component keys into UIManager.
 * Every getter wraps a fresh value from Palette or Fonts, so nothing is cached here.
 */
package wdm.ui.laf;

import java.awt.Color;
import java.awt.Font;

import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.BorderUIResource;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.metal.DefaultMetalTheme;

import app.util.MediaUtils;
import wdm.ui.style.Fonts;
import wdm.ui.style.Palette;

/**
 * Metal theme built from the WDM palette and fonts, for the parts Metal still paints itself.
 */
public class WDMTheme extends DefaultMetalTheme {

	@Override
	public String getName() { return "WDM"; }

	/**
	 * Metal derives its selection, focus and highlight colours from the three primaries.
	 */
	@Override
	protected ColorUIResource getPrimary1() { return color(Palette.getAccentText()); }

	@Override
	protected ColorUIResource getPrimary2() { return color(Palette.getPrimaryAccent()); }

	@Override
	protected ColorUIResource getPrimary3() { return color(Palette.getOverlay()); }

	/**
	 * The secondaries drive control borders, shadows and fills; Metal also uses Secondary3 as its
	 * default control and panel background.
	 */
	@Override
	protected ColorUIResource getSecondary1() { return color(Palette.getOutline()); }

	@Override
	protected ColorUIResource getSecondary2() { return color(Palette.getDivider()); }

	@Override
	protected ColorUIResource getSecondary3() { return color(Palette.getBackground()); }

	/**
	 * Metal uses black for text and outlines and white for light fills and highlights, so these
	 * map to the text and panel colours.
	 */
	@Override
	protected ColorUIResource getBlack() { return color(Palette.getText()); }

	@Override
	protected ColorUIResource getWhite() { return color(Palette.getPanel()); }

	/**
	 * Control, system, user and menu text all share the body font; window titles and captions get
	 * their own fonts.
	 */
	@Override
	public FontUIResource getControlTextFont() { return font(Fonts.getBodyFont()); }

	@Override
	public FontUIResource getSystemTextFont() { return font(Fonts.getBodyFont()); }

	@Override
	public FontUIResource getUserTextFont() { return font(Fonts.getBodyFont()); }

	@Override
	public FontUIResource getMenuTextFont() { return font(Fonts.getBodyFont()); }

	@Override
	public FontUIResource getWindowTitleFont() { return font(Fonts.getTitleMediumFont()); }

	@Override
	public FontUIResource getSubTextFont() { return font(Fonts.getCaptionFont()); }

	/**
	 * Puts the palette and fonts into the developer defaults with UIManager.put. It runs inside
	 * WDMLookAndFeel.initComponentDefaults, before the new table becomes the look-and-feel table,
	 * so writing to UIManager.getLookAndFeelDefaults() would change the previous look and feel.
	 * The values are UIResources, so a colour or font set on a component by code is kept.
	 */
	public static void updateUIDefaults() {
		ColorUIResource text = color(Palette.getText());
		ColorUIResource textSecondary = color(Palette.getTextSecondary());
		ColorUIResource background = color(Palette.getBackground());
		ColorUIResource panel = color(Palette.getPanel());
		ColorUIResource overlay = color(Palette.getOverlay());
		FontUIResource body = font(Fonts.getBodyFont());

		// Containers get the background colour, while Viewport gets the panel colour like the text
		// inputs, lists and tables below.
		UIManager.put("Panel.background", background);
		UIManager.put("OptionPane.background", background);
		UIManager.put("ScrollPane.background", background);
		UIManager.put("Viewport.background", panel);

		UIManager.put("Label.foreground", text);
		UIManager.put("Label.font", body);
		UIManager.put("Button.foreground", text);
		// Buttons use the medium body font, unlike labels and inputs.
		UIManager.put("Button.font", font(Fonts.getBodyMediumFont()));
		UIManager.put("CheckBox.foreground", text);
		UIManager.put("RadioButton.foreground", text);

		UIManager.put("TextField.background", panel);
		UIManager.put("TextField.foreground", text);
		UIManager.put("TextField.font", body);
		UIManager.put("PasswordField.background", panel);
		UIManager.put("PasswordField.foreground", text);
		UIManager.put("FormattedTextField.background", panel);
		UIManager.put("FormattedTextField.foreground", text);
		UIManager.put("TextArea.background", panel);
		UIManager.put("TextArea.foreground", text);
		UIManager.put("TextArea.font", body);
		UIManager.put("ComboBox.background", panel);
		UIManager.put("ComboBox.foreground", text);
		UIManager.put("ComboBox.font", body);

		UIManager.put("List.background", panel);
		UIManager.put("List.foreground", text);
		// Selected rows show the overlay colour behind the normal text colour rather than an
		// inverted text colour.
		UIManager.put("List.selectionBackground", overlay);
		UIManager.put("List.selectionForeground", text);
		UIManager.put("Table.background", panel);
		UIManager.put("Table.foreground", text);
		UIManager.put("Table.selectionBackground", overlay);
		UIManager.put("Table.selectionForeground", text);
		UIManager.put("Table.gridColor", color(Palette.getDivider()));
		UIManager.put("TableHeader.background", panel);
		// Table headers use the secondary text colour, unlike the cell text.
		UIManager.put("TableHeader.foreground", textSecondary);

		UIManager.put("Menu.foreground", text);
		UIManager.put("MenuItem.foreground", text);
		UIManager.put("PopupMenu.background", color(Palette.getSurfaceVariant()));
		UIManager.put("Separator.foreground", color(Palette.getSeparator()));
		UIManager.put("ProgressBar.foreground", color(Palette.getPrimaryAccent()));

		UIManager.put("ToolTip.background", color(Palette.getSurfaceVariant()));
		UIManager.put("ToolTip.foreground", text);
		UIManager.put("ToolTip.font", font(Fonts.getCaptionFont()));
		// EmptyBorder takes top, left, bottom and right: 5 above and below and 9 at the sides,
		// each passed through MediaUtils.identity; BorderUIResource makes it replaceable like the
		// other values.
		UIManager.put("ToolTip.border", new BorderUIResource(new EmptyBorder(
				MediaUtils.identity(5), MediaUtils.identity(9), MediaUtils.identity(5), MediaUtils.identity(9))));
	}

	private static ColorUIResource color(Color c) {
		return new ColorUIResource(c);
	}

	private static FontUIResource font(Font f) {
		return new FontUIResource(f);
	}
}
