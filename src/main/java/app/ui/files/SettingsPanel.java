/*
 * Builds a vertical form pre-filled from AppSettings, plus a button that tests the typed values.
 * show places the panel in an option dialog and writes the three values back only when the first
 * option is chosen. Choosing any other option, or closing the dialog, leaves the settings
 * unchanged. The connection test runs on a virtual thread and reports its result through the
 * status label on the event thread.
 */
package app.ui.files;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import app.AppSettings;
import wdm.network.VpsClient;
import wdm.ui.style.Fonts;
import wdm.ui.style.Messages;
import wdm.ui.widgets.PaintUtil;
import wdm.ui.widgets.StyledLabel;

/**
 * The "Paramètres" window. It holds the "Serveur VPS" section only: the address, user and password
 * VpsClient sends downloads with. The other settings stay in settings.properties.
 */
public class SettingsPanel extends JPanel {

	private static final long serialVersionUID = 6120384722018523307L;

	/**
	 * These fields are package-private so that show can read them after the dialog has closed.
	 */
	final JTextField urlField = new JTextField();
	final JTextField userField = new JTextField();
	final JPasswordField passwordField = new JPasswordField();
	final JButton testButton = new JButton("Tester la connexion");
	final StyledLabel statusLabel = new StyledLabel(" ", Fonts.getCaptionFont(), StyledLabel.TextStyle.MUTED);

	/** Shows the window over parent; "Enregistrer" stores the values. */
	public static void show(Component parent) {
		SettingsPanel panel = new SettingsPanel();
		String save = Messages.get("BTN_SAVE");
		// Only a return value of 0, the save option, stores the values.
		if (MessageDialogs.showOptionsDialog(parent, panel, "Paramètres", JOptionPane.DEFAULT_OPTION,
				JOptionPane.PLAIN_MESSAGE, null, new Object[] { save, Messages.get("CANCEL") }, save) == 0) {
			AppSettings settings = AppSettings.getInstance();
			// The address and user are trimmed, while the password is stored exactly as typed.
			settings.setVpsUrl(panel.urlField.getText().trim());
			settings.setVpsUser(panel.userField.getText().trim());
			settings.setVpsPassword(new String(panel.passwordField.getPassword()));
		}
	}

	SettingsPanel() {
		setOpaque(false);
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		add(new StyledLabel("Serveur VPS", Fonts.getTitleMediumFont(), StyledLabel.TextStyle.TEXT));
		AppSettings settings = AppSettings.getInstance();
		urlField.putClientProperty("wdm.placeholder", "http://adresse:port");
		urlField.setText(settings.getVpsUrl());
		userField.setText(settings.getVpsUser());
		passwordField.setText(settings.getVpsPassword());
		addField("Adresse du serveur", urlField);
		addField("Utilisateur", userField);
		addField("Mot de passe", passwordField);
		add(Box.createVerticalStrut(PaintUtil.scale(14)));
		testButton.putClientProperty("wdm.variant", "ghost");
		testButton.addActionListener(e -> test());
		add(testButton);
		add(Box.createVerticalStrut(PaintUtil.scale(6)));
		add(statusLabel);
	}

	private void addField(String label, JTextField field) {
		add(Box.createVerticalStrut(PaintUtil.scale(12)));
		add(new StyledLabel(label, Fonts.getCaptionMediumFont(), StyledLabel.TextStyle.MUTED));
		add(Box.createVerticalStrut(PaintUtil.scale(6)));
		field.setAlignmentX(LEFT_ALIGNMENT);
		// The preferred width sets how wide the dialog opens. The maximum size lets BoxLayout
		// stretch the field across the panel while holding its height at 38 scaled pixels.
		field.setPreferredSize(new Dimension(PaintUtil.scale(420), PaintUtil.scale(38)));
		field.setMaximumSize(new Dimension(Integer.MAX_VALUE, PaintUtil.scale(38)));
		add(field);
	}

	/** Tests the values as typed; the answer can take seconds, so it is awaited off the event thread. */
	private void test() {
		// The values are read on the event thread before the worker starts, so the worker only
		// uses these copies.
		String url = urlField.getText();
		String user = userField.getText().trim();
		String password = new String(passwordField.getPassword());
		// The button stays disabled until the answer arrives, so only one test runs at a time from
		// this panel.
		testButton.setEnabled(false);
		statusLabel.setStyle(StyledLabel.TextStyle.MUTED);
		statusLabel.setText("Test de la connexion…");
		Thread.startVirtualThread(() -> {
			VpsClient.VpsResult result = VpsClient.testConnectionWithCredentials(url, user, password);
			// The label and the button are Swing components, so the result is applied back on the
			// event thread.
			SwingUtilities.invokeLater(() -> {
				statusLabel.setStyle(result.isSuccess() ? StyledLabel.TextStyle.TEXT : StyledLabel.TextStyle.DANGER);
				statusLabel.setText(result.getMessage());
				testButton.setEnabled(true);
			});
		});
	}
}
