/*
 * Shows a non-modal dialog that lists the supported browsers, shows each one's live monitoring
 * status and lets the user switch browser download interception on or off, globally or per
 * browser. The constructor splits the static browser table so installed browsers come first, then
 * builds one row per browser; each row's toggle, status label, install button and sites button go
 * into four lists that share the row's index. refreshStatus reads AppSettings and BrowserDetector
 * again and updates every row, once at construction and then every three seconds until the dialog
 * is closed. Every settings change goes through AppSettings, then
 * StringEscaper.instance().regenerate(), DownloadManager refreshItems where the change touches
 * browser switches, and finally refreshStatus.
 */
package app.ui.files;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import app.AppSettings;
import app.DownloadManager;
import app.manifest.StringEscaper;
import wdm.ui.style.Fonts;
import wdm.ui.style.Messages;
import wdm.ui.style.Palette;
import wdm.ui.widgets.BrowserIcons;
import wdm.ui.widgets.CardPanel;
import wdm.ui.widgets.Icons;
import wdm.ui.widgets.StyledLabel;
import wdm.ui.widgets.ToggleSwitch;
import wdm.ui.widgets.WindowChrome;
import app.util.BrowserDetector;
import app.util.ExtensionInstaller;
import app.util.MediaUtils;
import app.util.MessageBox;

public class BrowserMonitorDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    /** A browser we can intercept downloads from. */
    public static final class BrowserInfo {
        public final String id;          // chrome / firefox / ...
        public final String displayName; // human-readable
        /**
         * Chooses the branch taken in installBrowser: true browsers go through the Firefox add-on
         * path, false ones through the Chrome-style path.
         */
        public final boolean usesFirefoxAddon;
        /**
         * The firefoxLike argument is stored as usesFirefoxAddon.
         */
        public BrowserInfo(String id, String displayName, boolean firefoxLike) {
            this.id = id;
            this.displayName = displayName;
            this.usesFirefoxAddon = firefoxLike;
        }
    }

    /**
     * The static block fills this table once, in this order. The constructor splits it into
     * installed and not-installed browsers, and setAllEnabled walks it directly.
     */
    public static final List<BrowserInfo> BROWSERS = new ArrayList<BrowserInfo>();
    static {
        BROWSERS.add(new BrowserInfo("chrome", "Google Chrome",     false));
        BROWSERS.add(new BrowserInfo("chromium", "Chromium",        false));
        BROWSERS.add(new BrowserInfo("firefox", "Mozilla Firefox",  true));
        BROWSERS.add(new BrowserInfo("librewolf", "LibreWolf",      true));
        BROWSERS.add(new BrowserInfo("zen", "Zen Browser",          true));
        BROWSERS.add(new BrowserInfo("waterfox", "Waterfox",        true));
        BROWSERS.add(new BrowserInfo("floorp", "Floorp",            true));
        BROWSERS.add(new BrowserInfo("brave", "Brave Browser",      false));
        BROWSERS.add(new BrowserInfo("edge", "Microsoft Edge",      false));
        BROWSERS.add(new BrowserInfo("opera", "Opera / Opera GX",   false));
        BROWSERS.add(new BrowserInfo("vivaldi", "Vivaldi",          false));
        BROWSERS.add(new BrowserInfo("thorium", "Thorium",          false));
        BROWSERS.add(new BrowserInfo("yandex", "Yandex Browser",    false));
        BROWSERS.add(new BrowserInfo("tor", "Tor Browser",          true));
    }

    /** Opens the dialog; {@code parent} may be null. */
    public static void show(Component parent) {
        // Picks an owner frame: the parent itself if it is a JFrame, otherwise the JFrame that
        // holds the parent, otherwise the first visible JFrame the application has open; if none
        // is found the owner stays null.
        JFrame owner = null;
        if (parent instanceof JFrame) {
            owner = (JFrame) parent;
        } else if (parent != null) {
            Window window = SwingUtilities.getWindowAncestor(parent);
            if (window instanceof JFrame) {
                owner = (JFrame) window;
            }
        }
        if (owner == null) {
            Frame[] frames = Frame.getFrames();
            for (Frame candidate : frames) {
                if (candidate instanceof JFrame && candidate.isVisible()) {
                    owner = (JFrame) candidate;
                    break;
                }
            }
        }
        // The dialog is non-modal, so setVisible returns at once and the caller goes on while the
        // timer keeps the dialog up to date.
        BrowserMonitorDialog dialog = new BrowserMonitorDialog(owner);
        dialog.setLocationRelativeTo(owner);
        dialog.setVisible(true);
    }

    private final WindowChrome.ChromeParts chrome;

    /**
     * Row order for the list and the index base shared by browserToggles, statusLabels,
     * installButtons and siteButtons. It is filled once in the constructor and must be complete
     * before buildBrowserList runs.
     */
    private final List<BrowserInfo> sortedBrowsers = new ArrayList<BrowserInfo>();
    private ToggleSwitch masterToggle;
    /**
     * Index i of each of these four lists belongs to sortedBrowsers.get(i); buildBrowserList adds
     * exactly one entry per browser, in order, and refreshStatus reads them by that same index.
     */
    private final List<ToggleSwitch> browserToggles = new ArrayList<ToggleSwitch>();
    private final List<JLabel> statusLabels = new ArrayList<JLabel>();
    private final List<JButton> installButtons = new ArrayList<JButton>();
    private final List<JButton> siteButtons = new ArrayList<JButton>();
    /**
     * Polls refreshStatus while the dialog is open and is stopped by the windowClosed listener.
     */
    private Timer refreshTimer;

    public BrowserMonitorDialog(JFrame owner) {
        super(owner, "Surveillance des navigateurs", false);

        // Must come before the dialog becomes displayable, because Swing rejects changing
        // decoration afterwards; WindowChrome then provides the title bar.
        setUndecorated(true);

        // A stable split on installation state at open time. If chrome and edge are installed, the
        // order becomes chrome, edge, then the other twelve in table order. Rows are not reordered
        // later even if installation state changes.
        List<BrowserInfo> installed = new ArrayList<BrowserInfo>();
        List<BrowserInfo> notInstalled = new ArrayList<BrowserInfo>();
        for (BrowserInfo browser : BROWSERS) {
            if (BrowserDetector.isInstalled(browser.id)) {
                installed.add(browser);
            } else {
                notInstalled.add(browser);
            }
        }
        sortedBrowsers.addAll(installed);
        sortedBrowsers.addAll(notInstalled);

        setSize(MediaUtils.identity(720), MediaUtils.identity(540));

        // The chrome's close control calls dispose, just like the Close button, so both paths
        // reach windowClosed and stop the timer.
        this.chrome = WindowChrome.decorateDialog(this, Messages.get("TITLE_BROWSER_MONITOR", DEFAULT_TITLE), new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });

        JPanel host = chrome.body;
        host.setLayout(new BorderLayout());

        // --- Main controls ---
        JPanel top = new JPanel();
        top.setOpaque(false);
        top.setLayout(new BoxLayout(top, BoxLayout.Y_AXIS));
        top.setBorder(new EmptyBorder(MediaUtils.identity(10), MediaUtils.identity(18), MediaUtils.identity(6), MediaUtils.identity(18)));

        top.add(buildMasterPanel());
        top.add(Box.createVerticalStrut(MediaUtils.identity(10)));

        // With the default strings and 3 installed browsers this reads "NAVIGATEURS COMPATIBLES &
        // ÉTAT EN DIRECT (3 DÉTECTÉS)". The S suffix is added only for counts above one, so 0 and
        // 1 stay singular.
        String compatText = Messages.get("LBL_COMPAT_BROWSERS", DEFAULT_COMPAT_BROWSERS) + " (" + installed.size() + " " + Messages.get("LBL_DETECTED", DEFAULT_DETECTED) + (installed.size() > 1 ? "S" : "") + ")";
        StyledLabel compatHeader = new StyledLabel(
                compatText,
                Fonts.getFont(2, 11f), StyledLabel.TextStyle.FAINT);
        compatHeader.setBorder(new EmptyBorder(0, MediaUtils.identity(4), MediaUtils.identity(4), 0));
        compatHeader.setAlignmentX(Component.LEFT_ALIGNMENT);
        top.add(compatHeader);

        host.add(top, BorderLayout.NORTH);

        // --- Middle part: browser list / status ---
        JPanel center = new JPanel(new BorderLayout());
        center.setOpaque(false);
        center.setBorder(new EmptyBorder(0, MediaUtils.identity(18), 0, MediaUtils.identity(18)));

        // buildBrowserList fills the row lists, so the list has to be built before the
        // refreshStatus call further down.
        JScrollPane scroll = new JScrollPane(buildBrowserList());
        scroll.setOpaque(false);
        scroll.getViewport().setOpaque(false);
        scroll.setBorder(new LineBorder(Palette.getDividerStrong(), 1, true));
        scroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.setVerticalScrollBar(new StyledScrollBar(StyledScrollBar.VERTICAL));
        scroll.getVerticalScrollBar().setUnitIncrement(MediaUtils.identity(18));
        center.add(scroll, BorderLayout.CENTER);

        host.add(center, BorderLayout.CENTER);

        // --- Bottom action bar ---
        JPanel bottom = new JPanel(new BorderLayout(MediaUtils.identity(10), 0));
        bottom.setOpaque(false);
        bottom.setBorder(new CompoundBorder(
                new LineBorder(Palette.getDividerStrong(), 1, false),
                new EmptyBorder(MediaUtils.identity(10), MediaUtils.identity(18), MediaUtils.identity(12), MediaUtils.identity(18))));

        JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT, MediaUtils.identity(6), 0));
        left.setOpaque(false);
        JButton allOn = new JButton(Messages.get("BTN_ALL_ENABLE", DEFAULT_ALL_ENABLE));
        allOn.putClientProperty("wdm.variant", "ghost");
        allOn.setFont(Fonts.getCaptionMediumFont());
        allOn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setAllEnabled(true);
            }
        });
        JButton allOff = new JButton(Messages.get("BTN_ALL_DISABLE", DEFAULT_ALL_DISABLE));
        allOff.putClientProperty("wdm.variant", "ghost");
        allOff.setFont(Fonts.getCaptionMediumFont());
        allOff.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setAllEnabled(false);
            }
        });
        JButton openFolder = new JButton(Messages.get("BTN_EXT_FOLDER", DEFAULT_EXT_FOLDER));
        openFolder.putClientProperty("wdm.variant", "ghost");
        openFolder.setFont(Fonts.getCaptionMediumFont());
        openFolder.setToolTipText("Ouvrir le dossier contenant les fichiers d'extensions (.xpi et .crx)");
        openFolder.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                File folder = findExtensionsFolder();
                if (folder != null && folder.exists()) {
                    try {
                        MediaUtils.openFolder(null, folder.getAbsolutePath());
                    } catch (Exception ex) {
                        MessageDialogs.showMessage(BrowserMonitorDialog.this,
                                "Impossible d'ouvrir le dossier: " + ex.getMessage(), "Erreur", JOptionPane.ERROR_MESSAGE);
                    }
                } else {
                    MessageDialogs.showMessage(BrowserMonitorDialog.this,
                            "Dossier des extensions introuvable.", "Information", JOptionPane.INFORMATION_MESSAGE);
                }
            }
        });
        left.add(allOn);
        left.add(allOff);
        left.add(openFolder);
        bottom.add(left, BorderLayout.WEST);

        JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, MediaUtils.identity(8), 0));
        right.setOpaque(false);

        // The admin install button is added only when ExtensionInstaller.isFirefoxSelected() is
        // true at construction; it opens DirectInstallDialog over this dialog.
        if (ExtensionInstaller.isFirefoxSelected()) {
            JButton installChromeAdmin = new JButton(Messages.get("BTN_INSTALL_CHROME_ADMIN", DEFAULT_INSTALL_CHROME_ADMIN));
            installChromeAdmin.putClientProperty("wdm.variant", "primary");
            installChromeAdmin.setFont(Fonts.getCaptionMediumFont());
            installChromeAdmin.setToolTipText("Installer directement l'extension pour Chrome, Edge, Brave, Opera avec droits administrateur");
            installChromeAdmin.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    DirectInstallDialog.showDialog(BrowserMonitorDialog.this);
                }
            });
            right.add(installChromeAdmin);
        }

        JButton close = new JButton(Messages.get("LBL_CLOSE", DEFAULT_CLOSE));
        close.putClientProperty("wdm.variant", "ghost");
        close.setFont(Fonts.getBodySemiBoldFont());
        close.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        right.add(close);
        bottom.add(right, BorderLayout.EAST);

        host.add(bottom, BorderLayout.SOUTH);

        // Filled in at once so the first frame shows real statuses rather than empty labels; this
        // relies on masterToggle and all row lists being built by this point.
        refreshStatus();
        // A Swing Timer runs its listener on the event dispatch thread, so refreshStatus can touch
        // components directly. It refreshes every 3000 ms.
        refreshTimer = new Timer(3000, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                refreshStatus();
            }
        });
        refreshTimer.start();

        // windowClosed fires after dispose(), which both close paths call. Stopping the timer here
        // keeps a disposed dialog from polling detector and settings state.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                if (refreshTimer != null) {
                    refreshTimer.stop();
                }
            }
        });
    }

    /* ---------------------------------------------------------------- */
    /* Panels                                                           */
    /* ---------------------------------------------------------------- */

    private JPanel buildMasterPanel() {
        // The height cap keeps BoxLayout in the top panel from stretching the card vertically
        // while it still fills the width.
        CardPanel master = new CardPanel(new BorderLayout(MediaUtils.identity(12), 0));
        master.setBorder(new EmptyBorder(MediaUtils.identity(8), MediaUtils.identity(14), MediaUtils.identity(8), MediaUtils.identity(14)));
        master.setAlignmentX(Component.LEFT_ALIGNMENT);
        master.setMaximumSize(new Dimension(Integer.MAX_VALUE, MediaUtils.identity(58)));

        // Shield icon for master monitoring
        JLabel shieldLabel = new JLabel(Icons.getIcon("shield", MediaUtils.identity(22)));
        master.add(shieldLabel, BorderLayout.WEST);

        JPanel textPart = new JPanel();
        textPart.setOpaque(false);
        textPart.setLayout(new BoxLayout(textPart, BoxLayout.Y_AXIS));
        StyledLabel title = new StyledLabel(
                Messages.get("LBL_MASTER_MONITOR", DEFAULT_MASTER_MONITOR),
                Fonts.getFont(3, 13f), StyledLabel.TextStyle.TEXT);
        StyledLabel sub = new StyledLabel(
                Messages.get("DESC_MASTER_MONITOR", DEFAULT_MASTER_MONITOR_DESC),
                Fonts.getCaptionFont(), StyledLabel.TextStyle.MUTED);
        textPart.add(title);
        textPart.add(sub);
        master.add(textPart, BorderLayout.CENTER);

        // Starts from the stored master flag. refreshStatus later forces it back to whatever
        // AppSettings reports.
        masterToggle = new ToggleSwitch(AppSettings.getInstance().isMasterMonitoringEnabled());
        masterToggle.addActionListener(new ActionListener() {
            // The new state is written to settings first, so regenerate, refreshItems and
            // refreshStatus all see it; refreshStatus then enables or disables every per-browser
            // toggle to match.
            public void actionPerformed(ActionEvent e) {
                AppSettings.getInstance().setMasterMonitoringEnabled(masterToggle.isOn());
                StringEscaper.instance().regenerate();
                DownloadManager.getInstance().refreshItems();
                refreshStatus();
            }
        });
        JPanel toggleHolder = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, MediaUtils.identity(4)));
        toggleHolder.setOpaque(false);
        toggleHolder.add(masterToggle);
        master.add(toggleHolder, BorderLayout.EAST);

        return master;
    }

    private JPanel buildBrowserList() {
        JPanel list = new JPanel();
        list.setOpaque(false);
        list.setLayout(new BoxLayout(list, BoxLayout.Y_AXIS));
        list.setBorder(new EmptyBorder(MediaUtils.identity(4), MediaUtils.identity(14), MediaUtils.identity(4), MediaUtils.identity(14)));

        // The lists are cleared so that rebuilding keeps one entry per row and the indices stay
        // aligned with sortedBrowsers.
        browserToggles.clear();
        statusLabels.clear();
        installButtons.clear();
        siteButtons.clear();
        for (int i = 0; i < sortedBrowsers.size(); i++) {
            BrowserInfo browser = sortedBrowsers.get(i);
            // Puts a one-pixel divider only between rows, so n browsers get n−1 dividers; the
            // divider is not part of any row list.
            if (i > 0) {
                JPanel spacer = new JPanel();
                spacer.setBackground(Palette.getDividerStrong());
                spacer.setMaximumSize(new Dimension(Integer.MAX_VALUE, 1));
                spacer.setPreferredSize(new Dimension(10, 1));
                spacer.setAlignmentX(Component.LEFT_ALIGNMENT);
                list.add(spacer);
            }

            JPanel row = new JPanel(new BorderLayout(MediaUtils.identity(10), 0));
            row.setOpaque(false);
            row.setBorder(new EmptyBorder(MediaUtils.identity(8), 0, MediaUtils.identity(8), 0));
            row.setAlignmentX(Component.LEFT_ALIGNMENT);

            // Left: browser icon + name
            JPanel namePart = new JPanel(new FlowLayout(FlowLayout.LEFT, MediaUtils.identity(8), 0));
            namePart.setOpaque(false);
            JLabel browserIcon = new JLabel(BrowserIcons.getBrowserIcon(browser.id, MediaUtils.identity(20)));
            browserIcon.setPreferredSize(new Dimension(MediaUtils.identity(22), MediaUtils.identity(22)));
            StyledLabel nameLabel = new StyledLabel(
                    browser.displayName, Fonts.getFont(1, 13f), StyledLabel.TextStyle.TEXT);
            namePart.add(browserIcon);
            namePart.add(nameLabel);
            row.add(namePart, BorderLayout.WEST);

            // Right: sites button, status badge, install button and per-browser toggle
            JPanel statusPart = new JPanel(new FlowLayout(FlowLayout.RIGHT, MediaUtils.identity(8), 0));
            statusPart.setOpaque(false);
            // The label shows the count of disabled sites at build time. refreshStatus and the
            // sites dialog rewrite it later in the same "Sites (n)" form.
            final JButton disabledSites = new JButton("Sites (" + AppSettings.getInstance().getDisabledSites(browser.id).size() + ")");
            disabledSites.putClientProperty("wdm.variant", "ghost");
            disabledSites.setFont(Fonts.getCaptionFont());
            disabledSites.setMargin(new Insets(MediaUtils.identity(2), MediaUtils.identity(6), MediaUtils.identity(2), MediaUtils.identity(6)));
            disabledSites.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The button is passed along so the sites dialog can update its count as soon
                    // as a site is added or removed.
                    showDisabledSites(browser, disabledSites);
                }
            });
            siteButtons.add(disabledSites);
            statusPart.add(disabledSites);
            JLabel statusLabel = new JLabel();
            statusLabel.setFont(Fonts.getFont(1, 11f));
            statusLabels.add(statusLabel);
            statusPart.add(statusLabel);

            // Starts visible; refreshStatus shows it only for installed browsers it finds not
            // connected.
            final JButton installButton = new JButton("Installer");
            installButton.putClientProperty("wdm.variant", "ghost");
            installButton.setFont(Fonts.getCaptionFont());
            installButton.setMargin(new Insets(MediaUtils.identity(2), MediaUtils.identity(6), MediaUtils.identity(2), MediaUtils.identity(6)));
            installButton.setToolTipText("Installer l'extension pour " + browser.displayName);
            installButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    installBrowser(browser);
                }
            });
            installButtons.add(installButton);
            statusPart.add(installButton);

            // Starts from the per-browser setting. refreshStatus then forces it off and disabled
            // for browsers that are not installed, and makes it follow the master flag otherwise.
            final ToggleSwitch toggle = new ToggleSwitch(AppSettings.getInstance().isBrowserMonitoringEnabled(browser.id));
            toggle.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The setting is keyed by the row's browser id, so it follows the browser even
                    // though rows are ordered by installation state.
                    AppSettings.getInstance().setBrowserEnabled(browser.id, toggle.isOn());
                    StringEscaper.instance().regenerate();
                    DownloadManager.getInstance().refreshItems();
                    refreshStatus();
                }
            });
            browserToggles.add(toggle);
            statusPart.add(toggle);
            row.add(statusPart, BorderLayout.EAST);

            list.add(row);
        }

        return list;
    }

    /**
     * Add-on browsers get their host prepared and their add-on page opened through
     * ExtensionInstaller. Other browsers get either ExtensionInstaller.installUnpacked, when
     * isFirefoxSelected() is true, or prepareChromeHost plus the web store page. Any exception
     * from these steps is reported in an error dialog instead of reaching the button handler.
     */
    private void installBrowser(final BrowserInfo browser) {
        try {
            if (browser.usesFirefoxAddon) {
                MessageBox.prepareFirefoxHost();
                ExtensionInstaller.openStoreUrl(browser.id,
                        "https://addons.mozilla.org/fr/firefox/addon/wdm-browser-monitor/");
                MessageDialogs.showMessage(this, "Connecteur natif configuré pour " + browser.displayName + ".\nLa page officielle de l'extension Firefox vient de s'ouvrir dans " + browser.displayName + " : cliquez sur « Ajouter à Firefox ».",
                        "Installation Firefox", JOptionPane.INFORMATION_MESSAGE);
            } else {
                // The same isFirefoxSelected() check decides whether the admin install button
                // exists in the bottom bar.
                if (ExtensionInstaller.isFirefoxSelected()) {
                    ExtensionInstaller.installUnpacked(this, browser.id, false);
                } else {
                    MessageBox.prepareChromeHost();
                    MediaUtils.openUrl("https://chromewebstore.google.com/");
                    MessageDialogs.showMessage(this, "Connecteur natif configuré pour " + browser.displayName + ".\nVeuillez installer ou recharger l'extension dans le navigateur.",
                        "Installation Extension", JOptionPane.INFORMATION_MESSAGE);
                }
            }
        } catch (Exception ex) {
            MessageDialogs.showMessage(this, "Erreur : " + ex.getMessage(),
                "Erreur", JOptionPane.ERROR_MESSAGE);
        }
    }

    /* ---------------------------------------------------------------- */
    /* Logic                                                            */
    /* ---------------------------------------------------------------- */

    private void setAllEnabled(boolean enabled) {
        // Turning all on also switches the master flag on, since per-browser switches have no
        // effect while it is off. Turning all off leaves the master flag as it was.
        AppSettings settings = AppSettings.getInstance();
        if (enabled && !settings.isMasterMonitoringEnabled()) {
            settings.setMasterMonitoringEnabled(true);
        }
        // Only browsers BrowserDetector reports as installed right now are changed; settings of
        // the others stay untouched.
        for (BrowserInfo browser : BROWSERS) {
            if (BrowserDetector.isInstalled(browser.id)) {
                settings.setBrowserEnabled(browser.id, enabled);
            }
        }
        StringEscaper.instance().regenerate();
        DownloadManager.getInstance().refreshItems();
        refreshStatus();
    }

    /**
     * Rebuilds every row's visible state from current settings and detector results, and writes
     * nothing back. It runs on open, on each timer tick and after each toggle, so stale rows
     * correct themselves within three seconds.
     */
    private void refreshStatus() {
        boolean master = AppSettings.getInstance().isMasterMonitoringEnabled();
        if (masterToggle != null) {
            masterToggle.setOn(master);
        }

        for (int i = 0; i < sortedBrowsers.size(); i++) {
            BrowserInfo browser = sortedBrowsers.get(i);
            ToggleSwitch toggle = browserToggles.get(i);
            JLabel statusLabel = statusLabels.get(i);
            // The row's install button. It is shown only while the browser is installed but not
            // connected.
            JButton installButton = installButtons.get(i);
            // Keeps the count up to date even when settings change outside this dialog.
            siteButtons.get(i).setText("Sites (" + AppSettings.getInstance().getDisabledSites(browser.id).size() + ")");

            boolean installed = BrowserDetector.isInstalled(browser.id);
            // A recent approval counts as online even while the browser process is not detected as
            // running.
            boolean online = BrowserDetector.isRecentlyApproved(browser.id);
            boolean running = installed && BrowserDetector.isBrowserRunning(browser.id);
            // Connected means installed and either recently approved, or approved at some earlier
            // time with the browser closed. Example: installed, not recently approved, approved,
            // not running gives connected; the same case with the browser running is not
            // connected, because a running browser whose extension has not checked in is treated
            // as missing its extension.
            boolean connected = installed && (online || (BrowserDetector.isApproved(browser.id) && !running));
            boolean browserEnabled = AppSettings.getInstance().isBrowserMonitoringEnabled(browser.id);
            // This is true when the browser is not disabled in settings, as browserEnabled is. The
            // toggles below show this value.
            boolean enabledInSettings = AppSettings.getInstance().isBrowserMonitoringEnabled(browser.id);

            // Not installed always wins: the toggle is forced off and locked whatever the settings
            // hold, and the install button is hidden.
            if (!installed) {
                statusLabel.setText("● " + Messages.get("LBL_STATUS_NOT_INSTALLED", DEFAULT_STATUS_NOT_INSTALLED));
                statusLabel.setForeground(new Color(148, 163, 184)); // Slate gray
                installButton.setVisible(false);
                toggle.setOn(false);
                toggle.setEnabled(false);
            } else if (!connected) {
                statusLabel.setText(running
                        ? "● Navigateur ouvert · extension non connectée"
                        : "● " + Messages.get("LBL_STATUS_NO_EXT", DEFAULT_STATUS_NO_EXT));
                statusLabel.setForeground(new Color(245, 158, 11)); // Amber/orange warning
                installButton.setVisible(true);
                toggle.setOn(enabledInSettings);
                // Per-browser toggles can be used only while master monitoring is on.
                toggle.setEnabled(master);
            } else {
                installButton.setVisible(false);
                toggle.setOn(enabledInSettings);
                toggle.setEnabled(master);
                // When the master flag is off, the label shows OFF whatever the browser's own
                // setting is.
                if (!master) {
                    statusLabel.setText("● OFF");
                    statusLabel.setForeground(new Color(148, 163, 184));
                } else if (online) {
                    if (browserEnabled) {
                        statusLabel.setText("● " + Messages.get("LBL_STATUS_CONNECTED", DEFAULT_STATUS_CONNECTED));
                        statusLabel.setForeground(new Color(34, 197, 94)); // Modern Green
                    } else {
                        statusLabel.setText("● " + Messages.get("LBL_STATUS_DISCONNECTED", DEFAULT_STATUS_DISCONNECTED));
                        statusLabel.setForeground(new Color(245, 158, 11)); // Amber
                    }
                } else {
                    if (browserEnabled) {
                        statusLabel.setText("● " + Messages.get("LBL_STATUS_READY", DEFAULT_STATUS_READY));
                        statusLabel.setForeground(new Color(100, 116, 139)); // blue-gray
                    } else {
                        statusLabel.setText("● " + Messages.get("LBL_STATUS_DISABLED", DEFAULT_STATUS_DISABLED));
                        statusLabel.setForeground(new Color(148, 163, 184));
                    }
                }
            }
        }
        // Repaints the whole dialog once after all rows have changed.
        this.repaint();
    }

    private void showDisabledSites(final BrowserInfo browser, final JButton sitesButton) {
        // Modal, so setVisible at the end blocks until the user closes this dialog.
        final JDialog dialog = new JDialog(this, "Sites désactivés — " + browser.displayName, true);
        dialog.setSize(MediaUtils.identity(430), MediaUtils.identity(360));
        dialog.setLocationRelativeTo(this);
        dialog.setLayout(new BorderLayout(MediaUtils.identity(10), MediaUtils.identity(10)));

        // Holds display strings, not bare hosts, so re-enabling must parse the host back out of
        // the selected entry.
        final DefaultListModel model = new DefaultListModel();
        final JList siteList = new JList(model);
        // Rebuilds the list from settings each time, so the list always shows the stored state,
        // not local edits.
        Runnable refresh = new Runnable() {
            public void run() {
                model.clear();
                for (String host : AppSettings.getInstance().getDisabledSites(browser.id)) {
                    model.addElement(host + "   ·   Désactivé");
                }
            }
        };
        refresh.run();
        dialog.add(new JScrollPane(siteList), BorderLayout.CENTER);

        JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton disableSite = new JButton("Désactiver un site…");
        // A cancelled or blank entry is ignored; otherwise the host text is stored as typed and
        // the list and the row's count label are refreshed.
        disableSite.addActionListener(e -> {
            String host = MessageDialogs.showInputDialog(dialog,
                    "Nom de domaine (ex. exemple.com) :", "Désactiver un site", JOptionPane.PLAIN_MESSAGE);
            if (host != null && !host.trim().isEmpty()) {
                AppSettings.getInstance().setSiteDisabled(browser.id, host, true);
                StringEscaper.instance().regenerate();
                refresh.run();
                sitesButton.setText("Sites (" + AppSettings.getInstance().getDisabledSites(browser.id).size() + ")");
            }
        });
        JButton enableSite = new JButton("Réactiver le site sélectionné");
        enableSite.addActionListener(e -> {
            int index = siteList.getSelectedIndex();
            // Nothing is selected, so there is nothing to re-enable.
            if (index < 0) {
                return;
            }
            String text = (String) model.get(index);
            // Splits on whitespace followed by "·". For "example.com   ·   Désactivé" the first
            // piece is "example.com", which is the key that was stored.
            String host = text.split("\\s+·")[0].trim();
            AppSettings.getInstance().setSiteDisabled(browser.id, host, false);
            StringEscaper.instance().regenerate();
            refresh.run();
            sitesButton.setText("Sites (" + AppSettings.getInstance().getDisabledSites(browser.id).size() + ")");
        });
        actions.add(disableSite);
        actions.add(enableSite);
        dialog.add(actions, BorderLayout.SOUTH);
        dialog.setVisible(true);
    }

    /**
     * Checks a fixed system path first, then an "extensions" directory beside the application
     * location. Any exception while resolving the application location is swallowed. Returns null
     * when neither directory exists, which the folder button reports as not found.
     */
    public static File findExtensionsFolder() {
        // Try /opt/wdm/extensions first
        File optFolder = new File("/opt/wdm/extensions");
        if (optFolder.isDirectory()) {
            return optFolder;
        }
        // Fallback: an "extensions" folder next to the application location
        try {
            File appLoc = MediaUtils.getAppLocation();
            // Guards both a missing location and a location with no parent before building the
            // sibling path.
            if (appLoc != null && appLoc.getParentFile() != null) {
                File extFolder = new File(appLoc.getParentFile(), "extensions");
                if (extFolder.isDirectory()) {
                    return extFolder;
                }
            }
        } catch (Exception e) {
            // ignore
        }
        return null;
    }

    /**
     * Fallback texts passed to Messages.get along with their keys, used when no message is found
     * for a key.
     */
    private static final String DEFAULT_TITLE = "Surveillance des navigateurs";
    private static final String DEFAULT_COMPAT_BROWSERS = "NAVIGATEURS COMPATIBLES & ÉTAT EN DIRECT";
    private static final String DEFAULT_DETECTED = "DÉTECTÉ";
    private static final String DEFAULT_ALL_ENABLE = "Tout activer";
    private static final String DEFAULT_ALL_DISABLE = "Tout désactiver";
    private static final String DEFAULT_EXT_FOLDER = "Dossier extensions";
    private static final String DEFAULT_INSTALL_CHROME_ADMIN = "Installer Chrome/Edge (Admin)";
    private static final String DEFAULT_CLOSE = "Fermer";
    private static final String DEFAULT_MASTER_MONITOR = "Surveillance générale (Tous les navigateurs)";
    private static final String DEFAULT_MASTER_MONITOR_DESC = "Active ou suspend l'interception automatique globale";
    private static final String DEFAULT_STATUS_NOT_INSTALLED = "Non installé";
    private static final String DEFAULT_STATUS_NO_EXT = "Extension absente";
    private static final String DEFAULT_STATUS_CONNECTED = "En ligne & connecté";
    private static final String DEFAULT_STATUS_DISCONNECTED = "En ligne (Coupé)";
    private static final String DEFAULT_STATUS_READY = "Prêt (Navigateur fermé)";
    private static final String DEFAULT_STATUS_DISABLED = "Désactivé (Fermé)";
}
