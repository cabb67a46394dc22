/*
 * Builds the About panel as a hand-positioned column of labels, a system-info box and two link
 * buttons inside the floating panel's scroll pane. The constructor passes the title and width to
 * the superclass, then buildContent places every child with absolute bounds on a null-layout
 * panel, moving a running y offset down after each row. The final y becomes the content's
 * preferred height, and the content panel is then handed to the inherited scrollPane.
 */
package app.ui.files;

import java.awt.Cursor;
import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.LineBorder;

import app.DownloadManager;
import wdm.ui.style.Fonts;
import wdm.ui.widgets.Icons;
import wdm.ui.style.Messages;
import wdm.ui.style.Palette;
import app.util.BuildInfo;
import app.util.MediaUtils;

public class AboutDialog extends FloatingPanel {

	private static final long serialVersionUID = -1284170515876454911L;

	public AboutDialog(final AppFrame parent) {
		// The width given here, identity(380), is the same width buildContent gives the content
		// panel.
		super(Messages.get("TITLE_ABOUT"), MediaUtils.identity(380), parent );
		// Runs only after the superclass constructor has finished, since it ends by handing the
		// content to the inherited scrollPane.
		buildContent();
	}

	private void buildContent() {
		// Top edge of the next row. Each block adds its own height plus a gap, and the total at
		// the end becomes the panel height: 15+55+28+15+70+105+24+45+42+35 = 434 units, with each
		// step passed through MediaUtils.identity separately.
		int y = 0;

		final JPanel content = new JPanel();
		// With a null layout nothing is positioned automatically, so every child below needs
		// explicit setBounds or it keeps a zero size and does not show.
		content.setLayout(null);
		content.setOpaque(false);

		y += MediaUtils.identity(15);
		final JLabel logoLabel = new JLabel(Icons.getIcon("icon.png", 48, 48));
		logoLabel.setBounds(MediaUtils.identity(20), y, MediaUtils.identity(48), MediaUtils.identity(48));
		content.add(logoLabel);

		final JLabel titleLabel = new JLabel("WDM");
		titleLabel.setFont(Fonts.getDisplayFont());
		titleLabel.setForeground(Palette.getAccentSoft());
		// Title and subtitle sit right of the 48-wide logo (20 + 48 + a 10 gap = 78) and share its
		// y; the subtitle is shifted down by 26, the title's height.
		titleLabel.setBounds(MediaUtils.identity(78), y, MediaUtils.identity(260), MediaUtils.identity(26));
		content.add(titleLabel);

		final JLabel descLabel = new JLabel("Web Download Manager");
		descLabel.setFont(Fonts.getSubtitleFont());
		descLabel.setForeground(Palette.getTextAlt());
		descLabel.setBounds(MediaUtils.identity(78), y + MediaUtils.identity(26), MediaUtils.identity(260),
				MediaUtils.identity(22));
		content.add(descLabel);

		y += MediaUtils.identity(55);
		// The build name is appended in parentheses only when it is non-empty, so a build name of
		// nightly adds " (nightly)" and an empty one adds nothing.
		final JLabel versionLabel = new JLabel("Version 1.0.1"
				+ (BuildInfo.getBuildName().isEmpty() ? "" : " (" + BuildInfo.getBuildName() + ")"));
		versionLabel.setFont(Fonts.getBodyFont());
		versionLabel.setForeground(Palette.getTextSecondaryAlt());
		versionLabel.setBounds(MediaUtils.identity(20), y, MediaUtils.identity(340), MediaUtils.identity(22));
		content.add(versionLabel);

		y += MediaUtils.identity(28);
		final JLabel separator = new JLabel();
		separator.setBackground(Palette.getSeparator());
		separator.setOpaque(true);
		// The height is a raw 1 rather than an identity value, so this opaque empty label paints a
		// one-pixel line in the separator colour.
		separator.setBounds(MediaUtils.identity(20), y, MediaUtils.identity(340), 1);
		content.add(separator);

		y += MediaUtils.identity(15);
		final JTextArea desc = new JTextArea();
		desc.setOpaque(false);
		desc.setWrapStyleWord(true);
		desc.setLineWrap(true);
		// Non-editable, non-opaque and word-wrapped, the text area reads as a multi-line label
		// over the dialog background. Its height is fixed at identity(65), and the next y step of
		// 70 leaves a 5-unit gap.
		desc.setEditable(false);
		desc.setFont(Fonts.getBodyFont());
		desc.setForeground(Palette.getTextAlt());
		desc.setText(Messages.get("HLP_DESC"));
		desc.setBounds(MediaUtils.identity(20), y, MediaUtils.identity(340), MediaUtils.identity(65));
		content.add(desc);

		y += MediaUtils.identity(70);
		// The info box has its own null layout, so its labels use box-relative coordinates: 12 in
		// from the left, 316 wide (340 minus 12 on each side), and rows 24 apart at 8, 32 and 56.
		final JPanel sysPanel = new JPanel(null);
		sysPanel.setBackground(Palette.getBackgroundAlt());
		sysPanel.setBorder(new LineBorder(Palette.getSeparator(), 1));
		sysPanel.setBounds(MediaUtils.identity(20), y, MediaUtils.identity(340), MediaUtils.identity(95));

		// Read from the running JVM's system properties each time the panel is built.
		final JLabel jrInfo = new JLabel("Java Runtime : " + System.getProperty("java.vendor") + " "
				+ System.getProperty("java.version"));
		jrInfo.setFont(Fonts.getBodyFont());
		jrInfo.setForeground(Palette.getTextAlt());
		jrInfo.setBounds(MediaUtils.identity(12), MediaUtils.identity(8), MediaUtils.identity(316),
				MediaUtils.identity(20));
		sysPanel.add(jrInfo);

		final JLabel osInfo = new JLabel(
				"Système : " + System.getProperty("os.name") + " (" + System.getProperty("os.arch") + ")");
		osInfo.setFont(Fonts.getBodyFont());
		osInfo.setForeground(Palette.getTextAlt());
		osInfo.setBounds(MediaUtils.identity(12), MediaUtils.identity(32), MediaUtils.identity(316),
				MediaUtils.identity(20));
		sysPanel.add(osInfo);

		final JLabel engInfo = new JLabel("Moteurs : HTTP/HTTPS, BitTorrent");
		engInfo.setFont(Fonts.getBodyFont());
		engInfo.setForeground(Palette.getTextAlt());
		engInfo.setBounds(MediaUtils.identity(12), MediaUtils.identity(56), MediaUtils.identity(316),
				MediaUtils.identity(20));
		sysPanel.add(engInfo);
		content.add(sysPanel);

		// Moves past the 95-tall box plus a 10-unit gap.
		y += MediaUtils.identity(105);
		final JLabel linkHeader = new JLabel("Site web et mises à jour :");
		linkHeader.setFont(Fonts.getBodyFont());
		linkHeader.setForeground(Palette.getTextSecondaryAlt());
		linkHeader.setBounds(MediaUtils.identity(20), y, MediaUtils.identity(340), MediaUtils.identity(20));
		content.add(linkHeader);

		y += MediaUtils.identity(24);
		// The button's text is the website address, and a click opens that same address through
		// MediaUtils.openUrl.
		final ThemedButton linkBtn = new ThemedButton(DownloadManager.WEBSITE_URL);
		linkBtn.setBounds(MediaUtils.identity(20), y, MediaUtils.identity(340), MediaUtils.identity(36));
		linkBtn.setBackground(Palette.getPanelAlt());
		linkBtn.setPressedBackground(Palette.getDividerAlt());
		linkBtn.setForeground(Palette.getAccentSoft());
		linkBtn.setFont(Fonts.getBodyFont());
		linkBtn.setBorderPainted(false);
		linkBtn.setFocusPainted(false);
		linkBtn.setCursor(new Cursor(Cursor.HAND_CURSOR));
		linkBtn.setIcon(Icons.getIcon("github.png", 18, 18));
		linkBtn.addActionListener(ev -> MediaUtils.openUrl(DownloadManager.WEBSITE_URL));
		content.add(linkBtn);

		y += MediaUtils.identity(45);
		final ThemedButton helpBtn = new ThemedButton("Rapporter un problème / Demander une aide");
		helpBtn.setBounds(MediaUtils.identity(20), y, MediaUtils.identity(340), MediaUtils.identity(32));
		helpBtn.setBackground(Palette.getBackgroundAlt());
		helpBtn.setPressedBackground(Palette.getDividerAlt());
		helpBtn.setForeground(Palette.getTextAlt());
		helpBtn.setFont(Fonts.getBodyFont());
		helpBtn.setBorderPainted(false);
		helpBtn.setFocusPainted(false);
		helpBtn.setCursor(new Cursor(Cursor.HAND_CURSOR));
		// Opens the website address with /contact appended.
		helpBtn.addActionListener(ev -> MediaUtils.openUrl(DownloadManager.WEBSITE_URL + "/contact"));
		content.add(helpBtn);

		y += MediaUtils.identity(42);
		final JLabel copyright = new JLabel("© 2026");
		copyright.setFont(Fonts.getBodyFont());
		copyright.setForeground(Palette.getTextSecondaryAlt());
		copyright.setBounds(MediaUtils.identity(20), y, MediaUtils.identity(340), MediaUtils.identity(18));
		content.add(copyright);

		y += MediaUtils.identity(35);
		// The accumulated y becomes the preferred height, which the scroll pane viewport uses to
		// size the view; setBounds applies the same size directly.
		content.setPreferredSize(new Dimension(MediaUtils.identity(380), y));
		content.setBounds(0, 0, MediaUtils.identity(380), y);
		scrollPane.setViewportView(content);
	}
}
