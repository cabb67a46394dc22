package app.ui.files;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.util.Arrays;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

import media.format.LicenseDetails;
import wdm.ui.style.Fonts;
import wdm.ui.style.Messages;
import wdm.ui.style.Palette;
import wdm.ui.widgets.Icons;
import wdm.ui.widgets.PaintUtil;
import wdm.ui.widgets.StyledLabel;
import app.util.MediaUtils;
import app.util.StringUtil;

/**
 * Cellule simple pour une ligne de conversion.
 * On s’appuie sur :
 *  - LicenseDetails.state     : état de la tâche
 *        3 = conversion en cours, 1 = terminé, 2 = échec
 *  - LicenseDetails.progress  : pourcentage de progression (0–100)
 *  - LicenseDetails.metadata  : métadonnées (miniature, sous-titre, uploader, audio)
 *  - LicenseDetails.format    : format cible (mp3, m4a…)
 */
public class ConversionCellRenderer implements ListCellRenderer {
	
	// Panneau principal.
	private final JPanel rowPanel;
	// Titre : affiche le nom du fichier cible.
	private final StyledLabel titleLabel;
	// Sous-titre : métadonnées, type, format.
	private final StyledLabel subtitleLabel;
	// Miniature (image réelle quand metadata.icon est défini, vidéo uniquement).
	private final JLabel iconLabel;
	// Indicateur de statut affiché à droite.
	private final JLabel statusLabel;
	
	// Icône de suppression affichée à droite, après le statut.
	private final JLabel removeLabel;
	
	// États transmis depuis LicenseDetails.
	private boolean selected;
	private boolean converting;
	private int progress;
	
	/**
	 * Builds the single row panel that is reused for every list row. Only the fields selected,
	 * converting and progress change from row to row, and the overridden paintComponent reads
	 * them.
	 */
	public ConversionCellRenderer() {
		rowPanel = new JPanel(new BorderLayout(MediaUtils.identity(12), 0)) {
			private static final long serialVersionUID = 1L;
			
			@Override
			protected void paintComponent(Graphics g) {
				Graphics2D g2 = PaintUtil.applyHints((Graphics2D) g.create());
				
				// The selection overlay is inset 3 on each side, so its width and height are 6
				// smaller than the panel, with corner radius 12.
				if (selected) {
					PaintUtil.fillRoundRect(g2, Palette.getOverlay(), 3.0, 3.0, getWidth() - 6, getHeight() - 6, 12.0);
					PaintUtil.drawRoundRect(g2, Palette.getPrimaryAccent(), 3.0, 3.0, getWidth() - 6, getHeight() - 6, 12.0);
				}
				
				if (converting) {
					// Piste de fond de la barre de progression.
					int w = MediaUtils.identity(64);
					// The bar starts at the left border (14), plus the icon width (64), plus the
					// layout gap (12). That is x = 90, which puts it under the centre column.
					int x = MediaUtils.identity(14) + w + MediaUtils.identity(12);
					int trackWidth = getWidth() - x - MediaUtils.identity(80);
					int barY = getHeight() - MediaUtils.identity(14);
					// The track ends 80 before the right edge and sits 14 above the bottom.
					PaintUtil.fillRoundRect(g2, Palette.getPanel(), x, barY, trackWidth, 6.0, 3.0);
					// Remplissage de la progression.
					double fillWidth = Math.max(6.0, trackWidth * progress / 100.0);
					// The fill width has a floor of 6 so the bar stays visible at 0 %. With a
					// track of 300, 50 % fills 150 and 0 % still fills 6.
					PaintUtil.fillRoundRect(g2, Palette.getPrimaryAccent(), x, barY, fillWidth, 6.0, 3.0);
				}
				
				// g2 is a copy made by create(), so disposing it leaves the caller's Graphics
				// untouched.
				g2.dispose();
			}
		};
		rowPanel.setOpaque(false);
		rowPanel.setBorder(BorderFactory.createEmptyBorder( //
                MediaUtils.identity(8), //
				MediaUtils.identity(14),//
				MediaUtils.identity(8), //
				MediaUtils.identity(14) //
		));
		
		// Miniature par défaut — sera remplacée dynamiquement dans getListCellRendererComponent.
		iconLabel = new JLabel(Icons.getIcon("video", MediaUtils.identity(46)));
		iconLabel.setPreferredSize(new Dimension(MediaUtils.identity(64), MediaUtils.identity(46)));
		rowPanel.add(iconLabel, BorderLayout.WEST);
		
		// Colonne centrale : titre + sous-titre empilés.
		final JPanel center = new JPanel(new GridLayout(2, 1, 0, MediaUtils.identity(2)));
		center.setOpaque(false);
		titleLabel      = new StyledLabel("", Fonts.getTitleMediumFont(), StyledLabel.TextStyle.TEXT);
		subtitleLabel   = new StyledLabel("", Fonts.getBodyFont(), StyledLabel.TextStyle.MUTED);
		center.add(titleLabel);
		center.add(subtitleLabel);
		rowPanel.add(center, BorderLayout.CENTER);
		
		// Indicateur de statut à droite.
		statusLabel = new JLabel();
		final JPanel status = new JPanel(new FlowLayout(FlowLayout.RIGHT, MediaUtils.identity(8), 0));
		status.setOpaque(false);
		status.add(statusLabel);
		removeLabel = new JLabel(Icons.getIcon("trash", MediaUtils.identity(18)));
		removeLabel.setToolTipText(Messages.get("CONV_REMOVE_SELECTED"));
		status.add(removeLabel);
		rowPanel.add(status, BorderLayout.EAST);
		
	}
	
	/**
	 * Puts one item's state into the shared panel and returns that panel. Every label must be set
	 * again on each call, or values from the previously rendered row show through.
	 */
	public Component configureCell(final JList<? extends LicenseDetails> list, final LicenseDetails item, final int index, final boolean isSelected, final boolean focused) {
		this.selected = isSelected;
		// Only state 3 shows the bar and percentage. 1 and 2 add a success or failure status,
		// and any other value shows no status.
		this.converting = (item.state == 3);
		// Keeps the bar and the label within range: 130 becomes 100 and -5 becomes 0.
		this.progress = Math.max(0, Math.min(100, item.progress)); // clamp 0–100
		
		// ---- Remise à zéro de l'état visuel ----
		statusLabel.setText(null);
		
		// ---- Titre ----
		titleLabel.setText(item.fileName);
		
		// AUDIO ou VIDEO ----------------------------------------------------------------------------
		final boolean audio = isAudio(item);
		// Miniature : image réelle si disponible, sinon icône (audio = note de musique).
		iconLabel.setIcon(Icons.getIcon(audio ? "music" : "video", MediaUtils.identity(46)));
		// ---- Statut selon state ----
		statusLabel.setIcon(null);
		
		// ---- Sous-titre ----
		final StringBuilder sub = new StringBuilder();
		
		// With no metadata the subtitle holds only the type, the target format and the status.
		if (item.metadata != null) {
			// Miniature réelle uniquement pour la vidéo
			if (!audio && item.metadata.icon != null) iconLabel.setIcon(item.metadata.icon);
			// sous-titre
			if (!StringUtil.isBlank(item.metadata.subtitle)) sub.append(item.metadata.subtitle);
			// uploader — seulement pour la vidéo
			if (!audio && !StringUtil.isBlank(item.metadata.uploader))
				sub.append(sub.length() > 0 ? "  ·  " : "").append(item.metadata.uploader);
		}
		// type + format cible
		sub.append(sub.length() > 0 ? "  ·  " : "").append(Messages.get(audio ? "CONV_AUDIO" : "CONV_VIDEO"));
		// The format is set apart with an arrow, not with the dot separator, e.g. "Video  →  MP4".
		if (item.format != null) sub.append("  →  ").append(item.format.getContainer().toUpperCase());
		// ---- Répartition du message de statut selon l'état de la tâche ----
		if (converting) {
			statusLabel.setText(progress + " %");
			statusLabel.setFont(Fonts.getBodyMediumFont());
			statusLabel.setForeground(Palette.getAccentText());
		} else if (item.state == 1) {
			// Separators are added only when the subtitle already has text, so it never starts
			// with "  ·  ".
			sub.append(sub.length() > 0 ? "  ·  " : "").append(Messages.get("LBL_CONV_SUCCESS"));
			statusLabel.setIcon(Icons.getIcon("check-circle", MediaUtils.identity(22), Palette.getIcon()));
		} else if (item.state == 2) {
			sub.append(sub.length() > 0 ? "  ·  " : "").append(Messages.get("LBL_CONV_FAILED"));
			statusLabel.setIcon(Icons.getIcon("alert", MediaUtils.identity(22), Palette.getWarning()));
		}
		
		subtitleLabel.setText(sub.toString());
		
		return rowPanel;
	}
	
	@Override
	public Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus) {
		// Throws ClassCastException if the list holds anything other than LicenseDetails.
		return configureCell(list, (LicenseDetails) value, index, isSelected, cellHasFocus);
	}
	
	// =========================================================================
	// Détection audio / vidéo — indicateur audio des métadonnées, sinon extension du titre.
	// =========================================================================
	private boolean isAudio(final LicenseDetails item) {
		// The metadata audio flag wins. Without it, only the last extension counts: "a.tar.flac"
		// gives "flac", and a name with no dot gives "" and is treated as video.
		if (item.metadata != null && item.metadata.audio) return true;
		// Locale.ROOT keeps lower-casing the same whatever the default locale is.
		final String name = (item.fileName == null ? "" : item.fileName.toLowerCase(Locale.ROOT));
		final int dot = name.lastIndexOf('.');
		final String extension = dot < 0 ? "" : name.substring(dot + 1);
		return Arrays.asList("mp3", "m4a", "aac", "wav", "ogg", "oga", "opus", "flac", "wma", "aiff", "alac").contains(extension);
	}
	
}
