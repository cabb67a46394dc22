/*
 * Shows a non-modal, undecorated dialog that walks the user through loading an unpacked browser
 * extension. The static show unpacks the extension first and hands the folder, possibly null, to
 * the private constructor. The constructor stacks rows through addRow: an introduction, numbered
 * steps, then either the folder with copy and open buttons or a fallback message, then one button
 * per browser. Each browser button copies its extensions page address, launches the browser and
 * rewrites a shared feedback label with manual instructions. Closing goes through dispose, from
 * the chrome's handler or the Fermer button.
 */
package app.ui.files;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import app.util.BrowserLauncher;
import app.util.ExtensionInstaller;
import app.util.MediaUtils;
import wdm.ui.style.Fonts;
import wdm.ui.widgets.StyledLabel;
import wdm.ui.widgets.WindowChrome;

/**
 * Undecorated, non-modal dialog guiding the user through loading the unpacked
 * browser extension: a list of steps, the extension folder (which can be copied
 * or opened) and one button per browser to open its extensions page.
 */
public class ExtensionLoadDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    /**
     * @param parent   component the dialog is placed over
     * @param browsers pairs of browser id and button label
     * @param remember selects the introduction: true for a one-time setup,
     *                 false to suggest restarting the browser first
     */
    public static void show(Component parent, List<String[]> browsers, boolean remember) {
        // Runs before the dialog is built, on the calling thread. A null result switches the
        // dialog to the fallback message instead of the folder controls.
        File extensionDir = ExtensionInstaller.unpackChromeExtension();
        // Because the dialog is non-modal, setVisible returns at once and show does not wait for
        // the user.
        new ExtensionLoadDialog(parent, browsers, extensionDir, remember).setVisible(true);
    }

    private ExtensionLoadDialog(Component parent, List<String[]> browsers, File extensionDir,
            boolean remember) {
        // Only a Window can own the dialog; any other parent leaves it unowned, but
        // setLocationRelativeTo at the end still centres it over that parent.
        super(parent instanceof Window ? (Window) parent : null);
        // Must happen before the dialog becomes displayable, since Swing refuses to change
        // decoration after that point.
        setUndecorated(true);
        setModal(false);
        setSize(MediaUtils.identity(640), MediaUtils.identity(560));
        // Everything below is added to the body panel returned here; the lambda passed in disposes
        // the dialog when invoked.
        JPanel body = WindowChrome.decorateDialog(
                this, "Dernière étape : charger l'extension", e -> dispose()).body;
        body.setLayout(new BorderLayout());

        JPanel center = new JPanel();
        center.setOpaque(false);
        center.setLayout(new BoxLayout(center, BoxLayout.Y_AXIS));
        center.setBorder(new EmptyBorder(MediaUtils.identity(14), MediaUtils.identity(22),
                MediaUtils.identity(10), MediaUtils.identity(22)));

        String intro = remember
                ? "Le script est terminé. Pour que l'extension reste active, même après le redémarrage du navigateur, faites ceci une seule fois :"
                : "Le script est terminé. Redémarrez le navigateur : l'extension doit apparaître. Si ce n'est pas le cas, chargez-la à la main :";
        addRow(center, new StyledLabel(intro, Fonts.getFont(3, 13f),
                StyledLabel.TextStyle.TEXT));
        center.add(Box.createVerticalStrut(MediaUtils.identity(12)));

        String[] steps = {
            "1.  Cliquez sur « Ouvrir la page des extensions » ci-dessous (le navigateur s'ouvre).",
            "2.  Activez le « Mode développeur » (interrupteur en haut à droite, ou dans le menu à gauche selon le navigateur).",
            "3.  Cliquez sur « Charger l'extension non empaquetée » (ou « Charger sans pack »).",
            "4.  Choisissez le dossier de l'extension : cliquez sur « Copier le chemin » puis collez-le, ou sur « Ouvrir le dossier ».",
            "5.  L'extension WDM apparaît dans la liste : c'est terminé. Si le navigateur propose de « désactiver les extensions du mode développeur » au démarrage, gardez-les."
        };
        for (String step : steps) {
            // Wrapping the text in HTML with a fixed body width makes the label wrap long steps at
            // that width. Escaping < stops step text from being read as markup.
            addRow(center, new StyledLabel("<html><body style='width:"
                    + MediaUtils.identity(540) + "px'>" + step.replace("<", "&lt;") + "</body></html>",
                    Fonts.getCaptionMediumFont(), StyledLabel.TextStyle.MUTED));
            // Each step ends up separated by this gap plus the 2 that addRow adds.
            center.add(Box.createVerticalStrut(MediaUtils.identity(6)));
        }
        center.add(Box.createVerticalStrut(MediaUtils.identity(8)));

        // The extension folder: copy or open it with one click.
        if (extensionDir != null) {
            addRow(center, new StyledLabel("Dossier de l'extension :",
                    Fonts.getFont(3, 11.5f), StyledLabel.TextStyle.FAINT));
            // The path is wrapped and escaped only for display; the copy button below still copies
            // the raw absolute path.
            addRow(center, new StyledLabel("<html><body style='width:"
                    + MediaUtils.identity(540) + "px'>"
                    + extensionDir.getAbsolutePath().replace("<", "&lt;") + "</body></html>",
                    Fonts.getCaptionMediumFont(), StyledLabel.TextStyle.TEXT));
            JPanel folderPanel = new JPanel(new FlowLayout(
                    FlowLayout.LEFT, MediaUtils.identity(8), MediaUtils.identity(6)));
            folderPanel.setOpaque(false);
            folderPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
            JButton btnCopy = new JButton("Copier le chemin");
            // Replaces the system clipboard contents. A null owner means nothing is notified when
            // other contents replace them later.
            btnCopy.addActionListener(e -> {
                Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
                        new StringSelection(extensionDir.getAbsolutePath()), null);
            });
            JButton btnFolder = new JButton("Ouvrir le dossier");
            btnFolder.addActionListener(e -> {
                try {
                    // Any exception from opening the folder is shown as an error message over this
                    // dialog instead of escaping the listener.
                    MediaUtils.openFolder(null, extensionDir.getAbsolutePath());
                } catch (Exception ex) {
                    MessageDialogs.showMessage(this,
                            "Impossible d'ouvrir le dossier : " + ex.getMessage(),
                            "Erreur", JOptionPane.ERROR_MESSAGE);
                }
            });
            folderPanel.add(btnCopy);
            folderPanel.add(btnFolder);
            center.add(folderPanel);
        } else {
            addRow(center, new StyledLabel(
                    "Le dossier de l'extension est introuvable sur cet ordinateur. Téléchargez l'extension sur le site de WDM (rubrique Extensions), décompressez-la, puis chargez le dossier.",
                    Fonts.getCaptionMediumFont(), StyledLabel.TextStyle.MUTED));
        }
        center.add(Box.createVerticalStrut(MediaUtils.identity(10)));

        // One "open the extensions page" button per browser.
        addRow(center, new StyledLabel("Ouvrir la page des extensions :",
                Fonts.getFont(3, 11.5f), StyledLabel.TextStyle.FAINT));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT,
                MediaUtils.identity(8), MediaUtils.identity(6)));
        buttons.setOpaque(false);
        buttons.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Starts as a single space rather than empty, so the label already takes one line of
        // height before any button is pressed.
        StyledLabel feedback = new StyledLabel(" ", Fonts.getCaptionFont(),
                StyledLabel.TextStyle.MUTED);
        // Each array needs at least two elements: index 0 is the browser id used for the URL and
        // the launch, and index 1 is the visible label.
        for (String[] browser : browsers) {
            JButton button = new JButton(browser[1]);
            button.addActionListener(e -> {
                String url = ExtensionInstaller.getExtensionsPageUrl(browser[0]);
                // The address is also copied, so it can be pasted by hand if the
                // page does not open by itself.
                Toolkit.getDefaultToolkit().getSystemClipboard()
                        .setContents(new StringSelection(url), null);
                BrowserLauncher.launchBrowser(browser[0], url);
                // The text is replaced on every click, so it always names the last browser
                // pressed; that browser's label is escaped like the steps.
                feedback.setText("<html><body style='width:" + MediaUtils.identity(540) + "px'>"
                        + "Si la page des extensions ne s'ouvre pas toute seule : cliquez dans la barre d'adresse de "
                        + browser[1].replace("<", "&lt;")
                        + " (Ctrl+L), collez (Ctrl+V) l'adresse <b>" + url
                        + "</b> qui vient d'être copiée, puis Entrée." + "</body></html>");
            });
            buttons.add(button);
        }
        center.add(buttons);
        addRow(center, feedback);
        body.add(center, BorderLayout.CENTER);

        JPanel south = new JPanel(new FlowLayout(FlowLayout.RIGHT,
                MediaUtils.identity(12), MediaUtils.identity(8)));
        south.setOpaque(false);
        JButton btnClose = new JButton("Fermer");
        btnClose.putClientProperty("wdm.variant", "primary");
        // Same effect as the chrome's close handler: dispose releases the dialog rather than just
        // hiding it.
        btnClose.addActionListener(e -> dispose());
        south.add(btnClose);
        body.add(south, BorderLayout.SOUTH);
        // Runs last, after setSize at the top, so centring uses the dialog's final size.
        setLocationRelativeTo(parent);
    }

    /**
     * Adds a left-aligned row to the box layout, followed by a small gap. The
     * row's height is capped a little above its preferred height.
     */
    private static void addRow(JPanel panel, StyledLabel row) {
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        // The unbounded width lets BoxLayout stretch the row across the panel. The height limit of
        // preferred height plus 400 lets a label grow taller, but not without limit.
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, row.getPreferredSize().height + 400));
        panel.add(row);
        panel.add(Box.createVerticalStrut(MediaUtils.identity(2)));
    }
}
