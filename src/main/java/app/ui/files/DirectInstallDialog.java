/*
 * Finds every installed browser that does not use the Firefox add-on, prepares the Chrome host
 * once through MessageBox.prepareChromeHost, and then hands the list to ExtensionLoadDialog. When
 * no such browser is found, or when the host preparation throws, it shows a single message and
 * stops.
 */
package app.ui.files;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

import app.util.BrowserDetector;
import app.util.MessageBox;

/**
 * Installs the extension in every Chromium-like browser found (Chrome, Edge, Brave, Opera...) in
 * one go: the native-messaging host for each, then the guide to load the extension by hand.
 */
public final class DirectInstallDialog {

    private DirectInstallDialog() {
    }

    public static void showDialog(Component parent) {
        // Each entry is an {id, displayName} pair, which is the form ExtensionLoadDialog receives.
        List<String[]> browsers = new ArrayList<>();
        for (BrowserMonitorDialog.BrowserInfo browser : BrowserMonitorDialog.BROWSERS) {
            if (!browser.usesFirefoxAddon && BrowserDetector.isInstalled(browser.id)) {
                browsers.add(new String[] { browser.id, browser.displayName });
            }
        }
        if (browsers.isEmpty()) {
            MessageDialogs.showMessage(parent, "Aucun navigateur Chrome, Edge, Brave ou Opera n'a été détecté.",
                    "Installation Extension", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        try {
            // This runs once for all browsers, before the guide opens, so a failure here means the
            // guide is never shown.
            MessageBox.prepareChromeHost();
        } catch (Exception ex) {
            MessageDialogs.showMessage(parent, "Erreur : " + ex.getMessage(), "Erreur", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // The extension is loaded by hand once, so it stays after the browser restarts.
        ExtensionLoadDialog.show(parent, browsers, true);
    }
}
