/*
 * Builds on Metal: the constructor installs WDMTheme as the current theme, initClassDefaults maps
 * each Swing UI key to a WDM delegate, and initComponentDefaults lets WDMTheme update the defaults
 * after Metal has filled them in.
 */
package wdm.ui.laf;

import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.metal.MetalLookAndFeel;

import app.util.MediaUtils;

public class WDMLookAndFeel extends MetalLookAndFeel {
	private static final long serialVersionUID = 6437510613485554397L;

	public WDMLookAndFeel() {
		// The theme must be set before the defaults are built, since Metal reads its colors and
		// fonts from the current theme.
		setCurrentTheme(new WDMTheme());
	}

	@Override
	public String getName() { return "Default"; }

	@Override
	public String getID() { return "Default"; }

	@Override
	public String getDescription() { return "WDM design system"; }

	@Override
	public boolean isNativeLookAndFeel() { return false; }

	@Override
	public boolean isSupportedLookAndFeel() { return true; }

	@Override
	public void initClassDefaults(final UIDefaults table) {
		super.initClassDefaults(table);

		// Check-box and radio-button menu items share WDMMenuItemUI with plain menu items.
		table.putDefaults(new Object[] {
			"ButtonUI", WDMButtonUI.class.getName(),
			"TextFieldUI", WDMTextFieldUI.class.getName(),
			"PasswordFieldUI", WDMPasswordFieldUI.class.getName(),
			"FormattedTextFieldUI", WDMFormattedTextFieldUI.class.getName(),
			"TextAreaUI", WDMTextAreaUI.class.getName(),
			"SliderUI", WDMSliderUI.class.getName(),
			"LabelUI", WDMLabelUI.class.getName(),
			"ScrollBarUI", WDMScrollBarUI.class.getName(),
			"MenuItemUI", WDMMenuItemUI.class.getName(),
			"MenuUI", WDMMenuUI.class.getName(),
			"CheckBoxMenuItemUI", WDMMenuItemUI.class.getName(),
			"RadioButtonMenuItemUI", WDMMenuItemUI.class.getName(),
			"SpinnerUI", WDMSpinnerUI.class.getName(),
			"ProgressBarUI", WDMProgressBarUI.class.getName(),
			"ComboBoxUI", WDMComboBoxUI.class.getName(),
			"CheckBoxUI", WDMCheckBoxUI.class.getName(),
			"RadioButtonUI", WDMRadioButtonUI.class.getName(),
			"PopupMenuUI", WDMPopupMenuUI.class.getName(),
			"ToolTipUI", WDMToolTipUI.class.getName()
		});

		// Side effects: a system property is set and three entries go into UIManager's global
		// defaults rather than the table passed in, each time class defaults are initialized.
		System.setProperty("wdm.defaulttheme", "true");

		UIManager.put("Table.focusCellHighlightBorder", new EmptyBorder(1, 1, 1, 1));
		UIManager.put("ComboBox.rendererUseListColors", Boolean.TRUE);
		UIManager.put("Slider.thumbWidth", MediaUtils.identity(16));
	}

	@Override
	protected void initComponentDefaults(final UIDefaults table) {
		super.initComponentDefaults(table);
		WDMTheme.updateUIDefaults();
	}
}
