package app.ui.files;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.lang.reflect.InvocationTargetException;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import wdm.ui.style.Fonts;
import wdm.ui.style.Messages;
import wdm.ui.style.Palette;
import wdm.ui.widgets.StyledLabel;
import app.util.MediaUtils;

/**
 * Backend des boîtes de dialogue du thème.
 *
 * <p>Toujours des dialogues modaux (centrés sur la fenêtre), un texte étant placé dans un conteneur défilant.</p>
 *
 * <p>Dialogue sans décoration, couleur de la bande d'accent selon le type de message — même rendu
 * quel que soit le système.</p>
 */
public final class MessageDialogs {
	
	private MessageDialogs() {}
	
	public static void showMessage(final Component parent, final Object message) {
		showMessage(parent, message, "WDM", JOptionPane.INFORMATION_MESSAGE);
	}
	
	public static void showMessage(final Component parent, final Object message, final String title, final int messageType) {
		showModal(parent, message, title, messageType, new String[] { Messages.get("MB_OK"),}, 0, null);
	}
	
	public static int showConfirm(final Component parent, final Object message, final String title, final int optionType) {
		return showTypedDialog(parent, message, title, optionType, JOptionPane.QUESTION_MESSAGE);
	}
	
	/**
	 * Maps the clicked button index back to a JOptionPane result code through results[]. Closing
	 * the dialog (index -1) gives CLOSED_OPTION.
	 */
	public static int showTypedDialog(final Component parent, final Object message, final String title, final int optionType, final int messageType) {
		int[] results;
		String[] labels;
		switch (optionType) {
			case JOptionPane.YES_NO_OPTION:
				results = new int[] { JOptionPane.YES_OPTION, JOptionPane.NO_OPTION };
				labels  = new String[] { Messages.get("MB_YES"), Messages.get("MB_NO"),};
				break;
			case JOptionPane.YES_NO_CANCEL_OPTION:
				results = new int[] { JOptionPane.YES_OPTION, JOptionPane.NO_OPTION, JOptionPane.CANCEL_OPTION };
				labels  = new String[] { Messages.get("MB_YES"), Messages.get("MB_NO"), Messages.get("CANCEL") };
				break;
			case JOptionPane.OK_CANCEL_OPTION:
				results = new int[] { JOptionPane.OK_OPTION, JOptionPane.CANCEL_OPTION };
				labels  = new String[] { Messages.get("MB_OK"), Messages.get("CANCEL") };
				break;
			default:
				results = new int[] { JOptionPane.OK_OPTION };
				labels  = new String[] { Messages.get("MB_OK") };
				break;
		}
		final int idx = showModal(parent, message, title, messageType, labels, 0, null);
		return idx < 0 ? JOptionPane.CLOSED_OPTION : results[idx];
	}
	
	public static int showOptionsDialog( //
										 final Component parent, final Object message, final String title, //
										 final int optionType, final int messageType, //
										 final Icon icon, final Object[] options, // icon ignoré
										 final Object initialValue // défaut
	) {
		// With no custom options, DEFAULT_OPTION falls back to OK/Cancel here, not to OK only.
		if (options == null || options.length == 0) {
			// Fallback sur showTypedDialog
			return showTypedDialog(parent, message, title, optionType == JOptionPane.DEFAULT_OPTION ? JOptionPane.OK_CANCEL_OPTION : optionType, messageType);
		}
		// Personnalisé : labels = options[]; renvoie simplement l'indice de choix
		final String[] labels = new String[options.length];
		int initialIdx = 0;
		for (int i = 0; i < options.length; i++) {
			labels[i] = String.valueOf(options[i]);
			// If several options equal initialValue, the last one wins. A null initialValue leaves
			// index 0.
			if (options[i] != null && options[i].equals(initialValue)) initialIdx = i;
		}
		return showModal(parent, message, title, messageType, labels, initialIdx, null);
	}
	
	public static String showInputDialog(final Component parent, final Object message, final String title, final int messageType) {
		
		final JTextField field = new JTextField();
		field.setFont(Fonts.getSubtitleFont());
		// The dialog panel is always white, so the field colours are fixed rather than taken from
		// the palette.
		field.setBackground(Color.WHITE);
		field.setForeground(new Color(0x12141C));
		field.setCaretColor(new Color(0x12141C));
		final JPanel             panel = new JPanel(new BorderLayout(0, MediaUtils.identity(8)));
		panel.setOpaque(false);
		panel.add(createContent(message), BorderLayout.NORTH);
		panel.add(field, BorderLayout.CENTER);
		// Ok = OK_OPTION (index 0), Cancel = index 1
		final int choice = showModal(parent, panel, title, messageType, //
				new String[] { Messages.get("MB_OK"), Messages.get("CANCEL"), }, 0, field);
		// Cancel (index 1) and closing the dialog (-1) both return null, so only OK returns the
		// text, which may be empty.
		return choice == JOptionPane.OK_OPTION ? field.getText() : null;
	}
	
	// =================================================================================== contenu
	
	/** Construit le corps du dialogue : texte défilant (cadré, mot-à-mot), ou composant fourni tel quel. */
	private static Component createContent(final Object message) {
		if (message instanceof Component) return (Component) message;
		final JTextArea text = new JTextArea(String.valueOf(message));
		text.setWrapStyleWord(true);
		text.setLineWrap(true);
		text.setEditable(false);
		text.setFocusable(false);
		text.setOpaque(false);
		text.setBorder(null);
		text.setForeground(new Color(0x1F2430));
		text.setFont(Fonts.getSubtitleFont());
		// Largeur fixe pour calculer la hauteur du texte replié ; la hauteur affichée reste bornée,
		// le reste défile.
		final int width = MediaUtils.identity(400);
		// A wrapping JTextArea computes its preferred height from its current width, so the width
		// has to be set before getPreferredSize.
		text.setSize(new Dimension(width, 10));
		// The height is capped at 260. Longer text scrolls inside the fixed viewport instead of
		// growing the dialog.
		final int height = Math.min(text.getPreferredSize().height, MediaUtils.identity(260));
		final JScrollPane scroll = new JScrollPane(text);
		scroll.setBorder(null);
		scroll.setOpaque(false);
		scroll.getViewport().setOpaque(false);
		scroll.setPreferredSize(new Dimension(width, height));
		return scroll;
	}
	
	// =================================================================================== coeur
	
	private static Color typeColor(final int messageType) {
		switch (messageType) {
			case JOptionPane.PLAIN_MESSAGE:
				return Palette.getNeutral();
			case JOptionPane.ERROR_MESSAGE:
				return Palette.getWarning();
			case JOptionPane.WARNING_MESSAGE:
				return Palette.getCaution();
			default:
				return Palette.getPrimaryAccent(); // accent par défaut
		}
	}
	
	/** Dialogue personnalisé ; renvoie l'indice du bouton pressé (0..labels.length-1), ou -1 si fermé. */
	private static int showModal(final Component parent, final Object message, final String title, //
								 final int messageType, final String[] labels, int defaultIdx, final JComponent focusOn) {
		// Off the EDT, the same call is re-run with invokeAndWait and its result is copied out
		// through an array. If the thread is interrupted, the interrupt flag is restored and -1 is
		// returned.
		if (!SwingUtilities.isEventDispatchThread()) {
			final int[] boxedResult = { -1 };
			try {
				SwingUtilities.invokeAndWait(() -> boxedResult[0] = showModal(parent, message, title, messageType, labels, defaultIdx, focusOn));
			} catch (final InterruptedException e) {
				Thread.currentThread().interrupt();
			} catch (final InvocationTargetException e) {
				// Une exception a été lancée sur l'EDT : on la relance en RuntimeException.
				throw new RuntimeException(e.getCause());
			}
			return boxedResult[0];
		}
		// Fenêtre parente la plus pertinente, pour centrer (owner null ⇒ écran centré).
		final Window owner = parent == null ? null : (parent instanceof Window ? (Window) parent : SwingUtilities.getWindowAncestor(parent));
		
		// APPLICATION_MODAL blocks the other windows of the application until dispose().
		final JDialog dlg = new JDialog(owner, title, Dialog.ModalityType.APPLICATION_MODAL);
		dlg.setUndecorated(true);
		// Starts at CLOSED_OPTION (-1), so Escape, or any dispose without a click, returns -1.
		final int[] result = { JOptionPane.CLOSED_OPTION };

		// ---------------------------------------------------------------------------- panneau (thémé)
		final Color accent = typeColor(messageType);
		final JPanel	panel = new JPanel(new BorderLayout(0, MediaUtils.identity(14))) {
            private static final long serialVersionUID = 1L;
            @Override protected void paintComponent(final Graphics g) {
				super.paintComponent(g); // fond blanc opaque
				final Graphics2D g2 = (Graphics2D) g.create();
				g2.setColor(accent);                        // bande d'accent en haut
				g2.fillRect(0, 0, getWidth(), MediaUtils.identity(4));
				g2.dispose();
			}
		};
		panel.setOpaque(true);
		panel.setBackground(Color.WHITE);
		panel.setBorder(new CompoundBorder(new LineBorder(new Color(0xC9CEE0), 1),
				new EmptyBorder(MediaUtils.identity(26), MediaUtils.identity(28), MediaUtils.identity(22), MediaUtils.identity(28))));
		
		// ---------------------------------------------------------------------------- titre
		final StyledLabel titleLbl = new StyledLabel(title == null ? "WDM" : title, Fonts.getFont(2, 19f), null);
		titleLbl.setForeground(new Color(0x12141C));
		panel.add(titleLbl, BorderLayout.NORTH);
		
		// ---------------------------------------------------------------------------- contenu
		panel.add(createContent(message), BorderLayout.CENTER);
		
		// ---------------------------------------------------------------------------- boutons (variante « primary » pour le défaut)
		final JPanel buttons = new JPanel();
		buttons.setOpaque(false);
		buttons.setLayout(new BoxLayout(buttons, BoxLayout.X_AXIS));
		buttons.setBorder(new EmptyBorder(MediaUtils.identity(6), 0, 0, 0));
		buttons.add(Box.createHorizontalGlue());
		final JButton[] defaultBtn = { null };
		// The loop goes backwards and inserts each button at index 1, right after the glue. The
		// final order is left to right labels[0]..labels[n-1], right-aligned, with a strut only
		// between buttons.
		for (int i = labels.length - 1; i >= 0; i--) {
			final int idx = i;
			final JButton b = new JButton(labels[i]);
			// Largeur : taille préférée plus une marge interne, avec un minimum.
			final int w = Math.max(MediaUtils.identity(100), b.getPreferredSize().width + MediaUtils.identity(24));
			b.setPreferredSize(new Dimension(w, MediaUtils.identity(38)));
			// Only the default button gets the "wdm.variant" property. The others get explicit
			// colours.
			if (i == defaultIdx) {
				b.putClientProperty("wdm.variant", "primary");
				defaultBtn[0] = b;
			} else { // secondaire : fond gris clair, texte sombre
				b.setContentAreaFilled(true);
				b.setBackground(new Color(0xEEF0F6));
				b.setForeground(new Color(0x12141C));
			}
			b.addActionListener(e -> {
				result[0] = idx;
				// Disposing ends the blocking setVisible, and showModal then returns the stored
				// index.
				dlg.dispose();
			});
			buttons.add(b, 1); // à droite des glues
			if (i > 0) buttons.add(Box.createHorizontalStrut(MediaUtils.identity(10)), 1);
		}
		panel.add(buttons, BorderLayout.SOUTH);
		
		dlg.setContentPane(panel);
		// Entrée = bouton par défaut ; Échap ferme le dialogue (résultat -1).
		if (defaultBtn[0] != null) dlg.getRootPane().setDefaultButton(defaultBtn[0]);
		// Escape disposes without setting result, so the caller sees -1.
		dlg.getRootPane().registerKeyboardAction(e -> { dlg.dispose(); },
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		
		dlg.pack();
		dlg.setLocationRelativeTo(owner);
		
		// Demande le focus clavier à un composant MAIS SEULEMENT après qu'il soit affiché ⇒ sinon il ne
		// l'aurait pas.
		final JComponent toFocus = focusOn != null ? focusOn : defaultBtn[0];
		if (toFocus != null) SwingUtilities.invokeLater(toFocus::requestFocusInWindow);
		
		dlg.setVisible(true); // bloque jusqu'à dispose() (modal)
		return result[0];
	}
}
