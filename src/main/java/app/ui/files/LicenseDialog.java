/*
 * Shows the license state in a panel built lazily as a single instance, with activation, purchase,
 * refresh, deactivation and machine-ID copy controls. Each call to buildHeader reads the License
 * singleton once and builds a whole new content tree, then sets it as the viewport view of the
 * inherited scrollPane. It is rebuilt on construction, on every layoutAndShow, on license change
 * events while showing, and after refresh, deactivation and successful activation. Activation runs
 * the license call on a daemon thread and returns to the event thread with invokeLater. The
 * activating flag keeps a second submit from starting while one is pending.
 */
package app.ui.files;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import wdm.ui.style.Fonts;
import wdm.ui.style.Messages;
import wdm.ui.style.Palette;
import wdm.ui.widgets.CardPanel;
import wdm.ui.widgets.Icons;
import wdm.ui.widgets.PaintUtil;
import wdm.ui.widgets.StyledLabel;
import app.util.MediaUtils;
import wdm.license.License;
import wdm.license.LicenseConfig;

/**
 * "Licence" popup card. Shows the current license state (trial/active/expired/
 * offline), the machine ID, and a field to paste an activation key.
 */
public class LicenseDialog extends FloatingPanel {

    private static final long serialVersionUID = 4120885523718419055L;

    /**
     * Assigned only inside getInstance, so every caller shares one panel.
     */
    private static LicenseDialog instance;

    /**
     * The first call builds the panel and registers the change listener, and later calls return
     * that same panel and ignore their parent argument. Because the listener is registered only
     * inside the null check, it is added exactly once.
     */
    public static LicenseDialog getInstance(AppFrame parent) {
        if (instance == null) {
            instance = new LicenseDialog(parent);
            // Se rafraîchit tout seul quand la licence change.
            License.getInstance().addChangeListener(new Runnable() {
                public void run() {
                    // A hidden panel is not rebuilt here; layoutAndShow rebuilds it anyway before
                    // it is shown again.
                    if (instance != null && instance.isShowing())
                        instance.buildHeader();
                }
            });
        }
        return instance;
    }

    /**
     * keyField, statusLabel and activateButton are replaced on every buildHeader. Any text typed
     * into the key field is lost when the panel rebuilds.
     */
    private JTextField keyField;
    private StyledLabel statusLabel;
    private JButton activateButton;
    /**
     * Set while a background activation is running. It is cleared on the event thread when that
     * activation's result comes back.
     */
    private boolean activating;

    private LicenseDialog(AppFrame parent) {
        // buildHeader runs here so the scroll pane already holds a view before the first show.
        super(Messages.get("LIC_TITLE"), MediaUtils.identity(560), parent);
        buildHeader();
    }

    @Override
    public void layoutAndShow() {
        // The rebuild must come before super.layoutAndShow so that the panel is sized to the
        // current content. The refresh comes afterwards and passes no callback, unlike the refresh
        // button.
        buildHeader();                 // reflect the latest saved state
        super.layoutAndShow();
        License.getInstance().refresh(null);  // background re-validation
    }

    /** 150 -> "$1.50", 500 -> "$5". */
    private static String formatPrice(long cents, String currency) {
        // Worked examples: 150 cents becomes 1.5, which is not whole, so "%.2f" gives "1.50" and
        // "usd" makes it "$1.50". 500 cents becomes 5.0, which equals its floor, so it prints as
        // "5". Any other currency is shown upper-cased with a space, for example "EUR 12.99".
        // String.format uses the default locale, so the decimal separator can be a comma.
        double value = cents / 100.0;
        String symbol = "usd".equalsIgnoreCase(currency) ? "$" : currency.toUpperCase() + " ";
        String num = (value == Math.floor(value)) ? String.valueOf((long) value)
                : String.format("%.2f", value);
        return symbol + num;
    }

    /**
     * Builds four stacked blocks from one snapshot of License: the header card, an optional upsell
     * card, the key form card and the device card. They then replace the scroll pane's view. This
     * touches Swing components, so it is called from event handlers and invokeLater code.
     */
    private void buildHeader() {
        final License lic = License.getInstance();
        License.LicenseState state = lic.getState();

        JPanel content = new JPanel();
        content.setOpaque(false);
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        content.setBorder(new EmptyBorder(MediaUtils.identity(12), MediaUtils.identity(24), MediaUtils.identity(28), MediaUtils.identity(24)));

        // Every branch of the switch below assigns all five of these locals, which lets the final
        // copies further down compile for the anonymous painters.
        String title;
        String detail;           // subtitle / expiry
        String badgeText;
        String leftIcon;
        Color accent;
        // These values are read once, so every block built in this pass shows the same day count,
        // subscription flag and machine ID.
        int days = lic.getDaysLeft();
        boolean sub = lic.isSubscription();
        boolean online = lic.needsOnlineCheck();
        String machineId = lic.getMachineId();

        switch (state) {
            case ACTIVE:
                leftIcon = "shield"; 
                accent = Palette.getSuccess();
                title = Messages.get("LIC_ACTIVE");
                // The detail line is the LIC_UNTIL template filled with the medium-format expiry
                // date, then " (N jours restants)" with N taken from getDaysLeft.
                detail = String.format(Messages.get("LIC_UNTIL"),
                        formatDate(lic.getExpiresAt())) + " (" + days + " jours restants)";
                badgeText = "LICENCE ACTIVE";
                break;
            case TRIAL:
                leftIcon = "clock"; 
                accent = Palette.getPrimaryAccent();
                title = Messages.get("LIC_TRIAL");
                detail = String.format(Messages.get("LIC_TRIAL_LEFT"), days);
                badgeText = "VERSION D'ESSAI";
                break;
            case EXPIRED:
                leftIcon = "alert"; 
                accent = Palette.getWarning();
                // A subscription shows its end date, or "—" when getExpiresAt is zero or negative,
                // which keeps an epoch-zero date off the screen. Otherwise the state is reported
                // as an ended trial.
                if (sub) {
                    title = Messages.get("LIC_SUB_EXPIRED");
                    detail = String.format(Messages.get("LIC_SUB_EXPIRED_D"),
                            lic.getExpiresAt() > 0 ? formatDate(lic.getExpiresAt()) : "—");
                    badgeText = "ABONNEMENT EXPIRÉ";
                } else {
                    title = Messages.get("LIC_EXPIRED");
                    detail = Messages.get("LIC_EXPIRED_D");
                    badgeText = "ESSAI TERMINÉ";
                }
                break;
            case BLOCKED:
                leftIcon = "alert"; 
                accent = Palette.getWarning();
                title = Messages.get("LIC_BLOCKED");
                detail = String.format(Messages.get("LIC_BLOCKED_D"), machineId);
                badgeText = "LICENCE SUSPENDUE";
                break;
            case NEEDS_ONLINE:
                leftIcon = "alert"; 
                accent = Palette.getWarning();
                // When needsOnlineCheck is true, the message keys take the day count in the title,
                // and the day count, expiry date and machine ID in the detail. The detail key is
                // one of four, picked by certificate error times subscription. When it is false,
                // the keys take only the machine ID.
                if (online) {
                    title = String.format(Messages.get(lic.isCertError()
                            ? "LIC_VERIFY_CERT_REQ" : "LIC_VERIFY_REQ"), days);
                    detail = String.format(Messages.get(lic.isCertError()
                            ? (sub ? "LIC_VERIFY_CERT_SUB_D" : "LIC_VERIFY_CERT_TRIAL_D")
                            : (sub ? "LIC_VERIFY_REQ_SUB_D" : "LIC_VERIFY_REQ_TRIAL_D")),
                            days, formatDate(lic.getExpiresAt()), machineId);
                    badgeText = lic.isCertError() ? "SÉCURITÉ TLS • VÉRIFICATION MACHINE REQUISE" : "SERVEUR INJOIGNABLE • VÉRIFICATION REQUISE";
                } else {
                    title = lic.isCertError()
                            ? Messages.get("LIC_CERT_ERR")
                            : Messages.get("LIC_OFFLINE");
                    detail = String.format(Messages.get(lic.isCertError()
                            ? "LIC_CERT_ERR_D" : "LIC_OFFLINE_D"), machineId);
                    badgeText = lic.isCertError() ? "SÉCURITÉ TLS / SERVEUR BLOQUÉ" : "CONNEXION SERVEUR IMPOSSIBLE";
                }
                break;
            // Any state not listed above is shown as checking. Its empty detail makes the
            // description block below get skipped.
            default:
                leftIcon = "clock"; 
                accent = Palette.getIcon();
                title = Messages.get("LIC_CHECKING");
                detail = "";
                badgeText = "VÉRIFICATION";
                break;
        }

        // ── Header card with gradient background ──
        final Color accentClr = accent;
        final String iconKey = leftIcon;
        
        // Fills a rounded rectangle with a vertical gradient that blends the surface colour toward
        // the accent, from 20% to 5% in dark mode and from 9% to 2% in light mode. It then
        // outlines it in the accent at alpha 75 or 110. Painting on a created copy that is then
        // disposed keeps the hints and paint away from the caller's Graphics.
        JPanel headerBg = new JPanel() {
            private static final long serialVersionUID = 1L;
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = PaintUtil.applyHints((Graphics2D) g.create());
                int w = getWidth(), h = getHeight();
                double r = PaintUtil.scale(16);
                boolean isDark = Palette.isDark();
                Color topColor = Palette.blend(Palette.getSurfaceVariant(), accentClr, isDark ? 0.20f : 0.09f);
                Color bottomColor = Palette.blend(Palette.getSurfaceVariant(), accentClr, isDark ? 0.05f : 0.02f);
                g2.setPaint(new GradientPaint(0, 0, topColor, 0, h, bottomColor));
                g2.fill(PaintUtil.roundRect(0, 0, w, h, r));
                // Glow border highlight
                PaintUtil.drawRoundRect(g2, Palette.withAlpha(accentClr, isDark ? 75 : 110), 0, 0, w, h, r);
                g2.dispose();
            }
        };
        headerBg.setOpaque(false);
        headerBg.setLayout(new BoxLayout(headerBg, BoxLayout.Y_AXIS));
        headerBg.setBorder(new EmptyBorder(MediaUtils.identity(18), MediaUtils.identity(20), MediaUtils.identity(18), MediaUtils.identity(20)));

        JPanel headerRow = new JPanel(new BorderLayout(MediaUtils.identity(14), 0));
        headerRow.setOpaque(false);
        
        // Rounded icon box
        JComponent iconCircle = new JComponent() {
            private static final long serialVersionUID = 1L;
            @Override
            public Dimension getPreferredSize() {
                return new Dimension(MediaUtils.identity(46), MediaUtils.identity(46));
            }
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = PaintUtil.applyHints((Graphics2D) g.create());
                double r = PaintUtil.scale(12);
                // Tinted box background and outline
                PaintUtil.fillRoundRect(g2, Palette.withAlpha(accentClr, 40), 0, 0, getWidth(), getHeight(), r);
                PaintUtil.drawRoundRect(g2, Palette.withAlpha(accentClr, 80), 0, 0, getWidth(), getHeight(), r);
                int s = MediaUtils.identity(24);
                Icons.drawIcon(g2, iconKey, (getWidth() - s) / 2.0, (getHeight() - s) / 2.0, s, accentClr);
                g2.dispose();
            }
        };
        headerRow.add(iconCircle, BorderLayout.WEST);

        // Badge and title stack
        JPanel leftText = new JPanel();
        leftText.setOpaque(false);
        leftText.setLayout(new BoxLayout(leftText, BoxLayout.Y_AXIS));
        
        final String finalBadgeText = badgeText;
        JComponent badgeLabel = new JComponent() {
            private static final long serialVersionUID = 1L;
            @Override
            public Dimension getPreferredSize() {
                // getGraphics returns null before the component is displayable, so the first size
                // query falls back to a width of 80. The real text width is used on later queries
                // once it is shown, plus 16 of padding.
                Graphics g = getGraphics();
                int w = 80;
                if (g != null) {
                    w = g.getFontMetrics(Fonts.getFont(3, 10f)).stringWidth(finalBadgeText);
                }
                return new Dimension(w + MediaUtils.identity(16), MediaUtils.identity(20));
            }
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = PaintUtil.applyHints((Graphics2D) g.create());
                // A radius of half the height turns the ends into full semicircles, giving the
                // pill shape.
                double r = getHeight() / 2.0;
                PaintUtil.fillRoundRect(g2, Palette.withAlpha(accentClr, 35), 0, 0, getWidth(), getHeight(), r);
                PaintUtil.drawRoundRect(g2, Palette.withAlpha(accentClr, 70), 0, 0, getWidth(), getHeight(), r);
                g2.setFont(Fonts.getFont(3, 10f));
                g2.setColor(accentClr);
                FontMetrics fm = g2.getFontMetrics();
                int tx = (getWidth() - fm.stringWidth(finalBadgeText)) / 2;
                // This vertically centres the line box. For example, a height of 20 with a font
                // height of 13 and an ascent of 10 puts the baseline at 3 + 10 = 13.
                int ty = (getHeight() - fm.getHeight()) / 2 + fm.getAscent();
                g2.drawString(finalBadgeText, tx, ty);
                g2.dispose();
            }
        };
        badgeLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        leftText.add(badgeLabel);
        leftText.add(Box.createVerticalStrut(MediaUtils.identity(4)));

        StyledLabel mainTitle = new StyledLabel(title, Fonts.getFont(2, 17f), StyledLabel.TextStyle.TEXT);
        mainTitle.setAlignmentX(Component.LEFT_ALIGNMENT);
        leftText.add(mainTitle);
        headerRow.add(leftText, BorderLayout.CENTER);

        // Right side chip or status tag
        if (state == License.LicenseState.TRIAL) {
            // For example, 5 days gives "5 jours restants", 1 gives "Dernier jour", and 0 or a
            // negative count gives "0 jour".
            final String trailingTxt = days > 1 ? days + " jours restants"
                    : days == 1 ? "Dernier jour" : "0 jour";
            JComponent trialChip = new JComponent() {
                private static final long serialVersionUID = 1L;
                @Override
                public Dimension getPreferredSize() {
                    Graphics g = getGraphics();
                    int w = 100;
                    if (g != null) {
                        w = g.getFontMetrics(Fonts.getFont(3, 11.5f)).stringWidth(trailingTxt);
                    }
                    return new Dimension(w + MediaUtils.identity(22), MediaUtils.identity(28));
                }
                @Override
                protected void paintComponent(Graphics g) {
                    Graphics2D g2 = PaintUtil.applyHints((Graphics2D) g.create());
                    double r = getHeight() / 2.0;
                    GradientPaint gp = new GradientPaint(0, 0, accentClr, getWidth(), 0, Palette.getBorder());
                    g2.setPaint(gp);
                    PaintUtil.fillRoundRect(g2, accentClr, 0, 0, getWidth(), getHeight(), r);
                    g2.setFont(Fonts.getFont(3, 11.5f));
                    g2.setColor(Color.WHITE);
                    FontMetrics fm = g2.getFontMetrics();
                    int tx = (getWidth() - fm.stringWidth(trailingTxt)) / 2;
                    int ty = (getHeight() - fm.getHeight()) / 2 + fm.getAscent();
                    g2.drawString(trailingTxt, tx, ty);
                    g2.dispose();
                }
            };
            headerRow.add(trialChip, BorderLayout.EAST);
        } else if (state == License.LicenseState.ACTIVE) {
            final String activeTxt = "PRO";
            JComponent activeChip = new JComponent() {
                private static final long serialVersionUID = 1L;
                @Override
                public Dimension getPreferredSize() {
                    // The active chip has a fixed size because its text is always "PRO".
                    return new Dimension(MediaUtils.identity(52), MediaUtils.identity(26));
                }
                @Override
                protected void paintComponent(Graphics g) {
                    Graphics2D g2 = PaintUtil.applyHints((Graphics2D) g.create());
                    double r = getHeight() / 2.0;
                    PaintUtil.fillRoundRect(g2, Palette.getSuccess(), 0, 0, getWidth(), getHeight(), r);
                    g2.setFont(Fonts.getFont(3, 11.5f));
                    g2.setColor(Color.WHITE);
                    FontMetrics fm = g2.getFontMetrics();
                    g2.drawString(activeTxt, (getWidth() - fm.stringWidth(activeTxt)) / 2,
                                  (getHeight() - fm.getHeight()) / 2 + fm.getAscent());
                    g2.dispose();
                }
            };
            headerRow.add(activeChip, BorderLayout.EAST);
        } else if (state == License.LicenseState.NEEDS_ONLINE 
                   || state == License.LicenseState.EXPIRED
                   || state == License.LicenseState.BLOCKED) {
            
            final String alertTxt;
            // The chip text follows the same online split as the switch: the day count when a
            // check is needed, "SERVEUR INJOIGNABLE" otherwise. Blocked gets "BLOQUÉ" and expired
            // gets a zero count. States outside these three get no chip on the right.
            if (state == License.LicenseState.NEEDS_ONLINE) {
                if (online) {
                    alertTxt = (days) + " JOURS RESTANTS";
                } else {
                    alertTxt = "SERVEUR INJOIGNABLE";
                }
            } else if (state == License.LicenseState.BLOCKED) {
                alertTxt = "BLOQUÉ";
            } else {
                alertTxt = "0 JOUR RESTANT";
            }
            
            JComponent alertChip = new JComponent() {
                private static final long serialVersionUID = 1L;
                @Override
                public Dimension getPreferredSize() {
                    Graphics g = getGraphics();
                    int w = 120;
                    if (g != null) {
                        w = g.getFontMetrics(Fonts.getFont(3, 10.5f)).stringWidth(alertTxt);
                    }
                    return new Dimension(w + MediaUtils.identity(20), MediaUtils.identity(26));
                }
                @Override
                protected void paintComponent(Graphics g) {
                    Graphics2D g2 = PaintUtil.applyHints((Graphics2D) g.create());
                    double r = getHeight() / 2.0;
                    PaintUtil.fillRoundRect(g2, Palette.getWarning(), 0, 0, getWidth(), getHeight(), r);
                    g2.setFont(Fonts.getFont(3, 10.5f));
                    g2.setColor(Color.WHITE);
                    FontMetrics fm = g2.getFontMetrics();
                    int tx = (getWidth() - fm.stringWidth(alertTxt)) / 2;
                    int ty = (getHeight() - fm.getHeight()) / 2 + fm.getAscent();
                    g2.drawString(alertTxt, tx, ty);
                    g2.dispose();
                }
            };
            headerRow.add(alertChip, BorderLayout.EAST);
        }
        
        headerRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        headerBg.add(headerRow);

        // Detailed contextual descriptions under Header
        if (state == License.LicenseState.TRIAL) {
            headerBg.add(Box.createVerticalStrut(MediaUtils.identity(16)));
            
            // Progress Bar Labels
            JPanel labelRow = new JPanel(new BorderLayout());
            labelRow.setOpaque(false);
            // The scale is at least 14 days but grows to fit a longer trial. With 20 days left the
            // scale becomes 20 and the bar is full.
            int maxDays = Math.max(14, days);
            StyledLabel pgLabel = new StyledLabel("Progression de l’essai (" + maxDays + " jours)", Fonts.getCaptionFont(), StyledLabel.TextStyle.MUTED);
            StyledLabel pgDays = new StyledLabel(days + " / " + maxDays + " jours restants", Fonts.getCaptionMediumFont(), StyledLabel.TextStyle.TEXT);
            labelRow.add(pgLabel, BorderLayout.WEST);
            labelRow.add(pgDays, BorderLayout.EAST);
            labelRow.setAlignmentX(Component.LEFT_ALIGNMENT);
            headerBg.add(labelRow);
            
            headerBg.add(Box.createVerticalStrut(MediaUtils.identity(6)));
            
            // Gradient progress bar
            final int currentDays = Math.min(maxDays, Math.max(0, days));
            JComponent progressBar = new JComponent() {
                private static final long serialVersionUID = 1L;
                @Override
                public Dimension getPreferredSize() {
                    return new Dimension(MediaUtils.identity(300), MediaUtils.identity(10));
                }
                @Override
                protected void paintComponent(Graphics g) {
                    Graphics2D g2 = PaintUtil.applyHints((Graphics2D) g.create());
                    int w = getWidth(), h = getHeight();
                    double r = h / 2.0;
                    
                    // Background track
                    PaintUtil.fillRoundRect(g2, Palette.withAlpha(Palette.getPanel(), Palette.isDark() ? 240 : 255), 0, 0, w, h, r);
                    PaintUtil.drawRoundRect(g2, Palette.withAlpha(Palette.getSelected(), 100), 0, 0, w, h, r);
                    
                    // Filled part
                    int progressW = Math.max(h, (int) (w * ((double) currentDays / maxDays)));
                    GradientPaint pgPaint = new GradientPaint(0, 0, accentClr, progressW, 0, new Color(139, 92, 246));
                    g2.setPaint(pgPaint);
                    g2.fill(PaintUtil.roundRect(0, 0, progressW, h, r));
                    g2.dispose();
                }
            };
            // An unbounded maximum width lets the vertical BoxLayout stretch the bar across the
            // header, while its height stays at 10.
            progressBar.setMaximumSize(new Dimension(Integer.MAX_VALUE, MediaUtils.identity(10)));
            progressBar.setAlignmentX(Component.LEFT_ALIGNMENT);
            headerBg.add(progressBar);
            
            headerBg.add(Box.createVerticalStrut(MediaUtils.identity(14)));
            
            // Feature chips row
            JPanel featureRow = new JPanel(new FlowLayout(FlowLayout.LEFT, MediaUtils.identity(8), 0));
            featureRow.setOpaque(false);
            featureRow.add(createFeatureChip("Vitesse x10", "bolt", accentClr));
            featureRow.add(createFeatureChip("Capture 4K / 8K", "video", accentClr));
            featureRow.add(createFeatureChip("Conversions illimitées", "convert", accentClr));
            featureRow.setAlignmentX(Component.LEFT_ALIGNMENT);
            headerBg.add(featureRow);
        } else if (state == License.LicenseState.ACTIVE) {
            headerBg.add(Box.createVerticalStrut(MediaUtils.identity(10)));
            StyledLabel desc = new StyledLabel(detail, Fonts.getBodyFont(), StyledLabel.TextStyle.MUTED);
            desc.setAlignmentX(Component.LEFT_ALIGNMENT);
            headerBg.add(desc);
            
            headerBg.add(Box.createVerticalStrut(MediaUtils.identity(12)));
            JPanel featureRow = new JPanel(new FlowLayout(FlowLayout.LEFT, MediaUtils.identity(8), 0));
            featureRow.setOpaque(false);
            featureRow.add(createFeatureChip("Modules Pro actifs", "check-circle", accentClr));
            featureRow.add(createFeatureChip("Mises à jour incluses", "refresh", accentClr));
            featureRow.add(createFeatureChip("Appareil certifié (" + machineId + ")", "shield", accentClr));
            featureRow.setAlignmentX(Component.LEFT_ALIGNMENT);
            headerBg.add(featureRow);
        } else if (!detail.isEmpty()) {
            // Description for Expired, Blocked, Online checks
            headerBg.add(Box.createVerticalStrut(MediaUtils.identity(10)));
            StyledLabel desc = new StyledLabel("<html><body style='width:" + MediaUtils.identity(440) + "px'>" 
                    + detail + "</body></html>", Fonts.getBodyFont(), StyledLabel.TextStyle.MUTED);
            desc.setAlignmentX(Component.LEFT_ALIGNMENT);
            headerBg.add(desc);
            
            headerBg.add(Box.createVerticalStrut(MediaUtils.identity(12)));
            JPanel featureRow = new JPanel(new FlowLayout(FlowLayout.LEFT, MediaUtils.identity(8), 0));
            featureRow.setOpaque(false);
            
            // online is tested before the state, so any state reaching here with needsOnlineCheck
            // true gets the countdown chips.
            if (online) {
                featureRow.add(createFeatureChip((sub ? "Abonnement : " : "Essai : ") + days + " j restants", "clock", accentClr));
                featureRow.add(createFeatureChip("Machine : " + machineId, "shield", accentClr));
                featureRow.add(createFeatureChip("Vérification en ligne requise", "refresh", accentClr));
            } else if (state == License.LicenseState.EXPIRED) {
                featureRow.add(createFeatureChip(sub ? "Abonnement terminé (0 j)" : "Essai terminé (0 j)", "clock", accentClr));
                featureRow.add(createFeatureChip("Machine : " + machineId, "shield", accentClr));
                // The unreachable-server chip is added only when License reports at least one
                // error.
                if (!lic.getErrors().isEmpty()) {
                    featureRow.add(createFeatureChip("Serveur injoignable", "alert", accentClr));
                }
            } else {
                // Blocked, and needs-online without an online check, land here. The second chip
                // shows whether the failure was a rejected certificate or no connection.
                featureRow.add(createFeatureChip("Machine : " + machineId, "shield", accentClr));
                featureRow.add(createFeatureChip(lic.isCertError() ? "Certificat TLS rejeté" : "Serveur injoignable", "alert", accentClr));
            }
            featureRow.setAlignmentX(Component.LEFT_ALIGNMENT);
            headerBg.add(featureRow);
        }

        headerBg.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Capping the maximum height at the preferred height stops the vertical BoxLayout from
        // stretching the header into spare vertical space. The same cap is used on each card
        // below.
        headerBg.setMaximumSize(new Dimension(Integer.MAX_VALUE, headerBg.getPreferredSize().height));
        content.add(headerBg);

        // ── Upsell Section (outside header bg) ──
        if (state != License.LicenseState.ACTIVE && (!sub || days <= 0)) {
            content.add(Box.createVerticalStrut(MediaUtils.identity(16)));
            
            CardPanel upsell = new CardPanel(new BorderLayout(0, MediaUtils.identity(12)), 
                                              CardPanel.CardStyle.SURFACE, 16, true);
            upsell.setBorder(new EmptyBorder(MediaUtils.identity(18), MediaUtils.identity(20), MediaUtils.identity(16), MediaUtils.identity(20)));
            
            JPanel textRow = new JPanel(new BorderLayout(MediaUtils.identity(12), 0));
            textRow.setOpaque(false);
            
            JLabel upsIcon = new JLabel(Icons.getIcon("star", MediaUtils.identity(22), new Color(245, 158, 11)));
            textRow.add(upsIcon, BorderLayout.WEST);
            
            JPanel textCol = new JPanel();
            textCol.setOpaque(false);
            textCol.setLayout(new BoxLayout(textCol, BoxLayout.Y_AXIS));
            
            StyledLabel subTitle = new StyledLabel("Passer à la version complète WDM Pro", Fonts.getFont(2, 15f), StyledLabel.TextStyle.TEXT);
            StyledLabel subDesc = new StyledLabel("Débloquez les téléchargements sans restriction et profitez de toutes les mises à jour.", Fonts.getCaptionFont(), StyledLabel.TextStyle.MUTED);
            subTitle.setAlignmentX(Component.LEFT_ALIGNMENT);
            subDesc.setAlignmentX(Component.LEFT_ALIGNMENT);
            
            textCol.add(subTitle);
            textCol.add(Box.createVerticalStrut(MediaUtils.identity(2)));
            textCol.add(subDesc);
            textRow.add(textCol, BorderLayout.CENTER);
            
            upsell.add(textRow, BorderLayout.NORTH);
            
            // The button text is the LIC_SUBSCRIBE template filled with formatPrice, for example
            // "$5" for 500 cents in "usd".
            JButton btnBuy = new JButton(String.format(Messages.get("LIC_SUBSCRIBE"),
                    formatPrice(lic.getPriceCents(), lic.getCurrency())),
                    Icons.getIcon("star", MediaUtils.identity(17), Color.WHITE));
            btnBuy.putClientProperty("wdm.variant", "primary");
            btnBuy.setFont(Fonts.getFont(2, 14f));
            btnBuy.setPreferredSize(new Dimension(MediaUtils.identity(200), MediaUtils.identity(42)));
            btnBuy.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    MediaUtils.openUrl(LicenseConfig.getPricingUrl());
                }
            });
            
            upsell.add(btnBuy, BorderLayout.CENTER);
            
            JLabel tipLabel = new JLabel("Paiement 100% sécurisé via Stripe • Sans engagement, annulable à tout moment");
            tipLabel.setFont(Fonts.getCaptionFont());
            tipLabel.setForeground(Palette.getTextFaint());
            tipLabel.setHorizontalAlignment(SwingConstants.CENTER);
            upsell.add(tipLabel, BorderLayout.SOUTH);
            
            upsell.setAlignmentX(Component.LEFT_ALIGNMENT);
            upsell.setMaximumSize(new Dimension(Integer.MAX_VALUE, upsell.getPreferredSize().height));
            content.add(upsell);
        }

        // ── Key activation Form Card panel ──
        content.add(Box.createVerticalStrut(MediaUtils.identity(16)));
        
        CardPanel keyCard = new CardPanel(new BorderLayout(), CardPanel.CardStyle.SURFACE, 16, true);
        keyCard.setBorder(new EmptyBorder(MediaUtils.identity(18), MediaUtils.identity(20), MediaUtils.identity(16), MediaUtils.identity(20)));
        
        JPanel keyPanel = new JPanel();
        keyPanel.setOpaque(false);
        keyPanel.setLayout(new BoxLayout(keyPanel, BoxLayout.Y_AXIS));
        
        JPanel keyHeader = new JPanel(new FlowLayout(FlowLayout.LEFT, MediaUtils.identity(6), 0));
        keyHeader.setOpaque(false);
        JLabel keyLabIcon = new JLabel(Icons.getIcon("lock", MediaUtils.identity(15), Palette.getIcon()));
        keyHeader.add(keyLabIcon);
        keyHeader.add(new StyledLabel(Messages.get("LIC_KEY"), Fonts.getFont(2, 14.5f), StyledLabel.TextStyle.TEXT));
        keyHeader.setAlignmentX(Component.LEFT_ALIGNMENT);
        keyPanel.add(keyHeader);
        
        StyledLabel keyLabDesc = new StyledLabel("Entrez votre clé de licence reçue par email pour activer WDM sur cet appareil.",
                Fonts.getCaptionFont(), StyledLabel.TextStyle.MUTED);
        keyLabDesc.setAlignmentX(Component.LEFT_ALIGNMENT);
        keyLabDesc.setBorder(new EmptyBorder(MediaUtils.identity(3), 0, MediaUtils.identity(10), 0));
        keyPanel.add(keyLabDesc);
        
        JPanel actRow = new JPanel(new BorderLayout(MediaUtils.identity(10), 0));
        actRow.setOpaque(false);
        
        keyField = new JTextField();
        keyField.putClientProperty("wdm.placeholder", "WDM-XXXX-XXXX-XXXX-XXXX");
        keyField.putClientProperty("wdm.leadingIcon", "lock");
        keyField.setFont(Fonts.getFont(1, 13.5f));
        // The left inset is much wider than the right one, so the typed text starts clear of the
        // left edge.
        keyField.setBorder(new EmptyBorder(8, MediaUtils.identity(38), 8, MediaUtils.identity(12)));
        keyField.setPreferredSize(new Dimension(MediaUtils.identity(120), MediaUtils.identity(42)));
        // The minimum width lets the field shrink in the centre of the row before the fixed-width
        // activate button is squeezed.
        keyField.setMinimumSize(new Dimension(MediaUtils.identity(60), MediaUtils.identity(42)));
        
        activateButton = new JButton(Messages.get("LIC_ACTIVATE"),
                Icons.getIcon("check-circle", MediaUtils.identity(15), Color.WHITE));
        activateButton.putClientProperty("wdm.variant", "primary");
        activateButton.setPreferredSize(new Dimension(MediaUtils.identity(110), MediaUtils.identity(42)));
        // The button and Enter in the field both call activate, and the activating flag inside it
        // keeps them from starting two requests.
        activateButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) { activate(); }
        });
        keyField.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) { activate(); }
        });
        
        actRow.add(keyField, BorderLayout.CENTER);
        actRow.add(activateButton, BorderLayout.EAST);
        actRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        actRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, MediaUtils.identity(42)));
        keyPanel.add(actRow);
        
        // A single space keeps the label at full line height while empty, so the card does not
        // change height when a message appears.
        statusLabel = new StyledLabel(" ", Fonts.getBodyFont(), StyledLabel.TextStyle.MUTED);
        statusLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        statusLabel.setBorder(new EmptyBorder(MediaUtils.identity(8), MediaUtils.identity(2), 0, 0));
        
        // The last error is shown again on every rebuild. After a successful activation, activate
        // overwrites this with LIC_OK on the new label.
        if (!lic.getErrors().isEmpty()) {
            String code = lic.getErrorCode();
            String key = "LIC_ERR_" + code;
            String msg = Messages.get(key);
            // Same lookup rule as in activate: an unknown error code falls back to the generic
            // message rather than showing the raw key.
            if (msg.equals(key)) msg = Messages.get("LIC_ERR_generic");
            setStatus(msg, true);
        }
        
        keyPanel.add(statusLabel);
        keyCard.add(keyPanel, BorderLayout.CENTER);
        keyCard.setAlignmentX(Component.LEFT_ALIGNMENT);
        keyCard.setMaximumSize(new Dimension(Integer.MAX_VALUE, keyCard.getPreferredSize().height));
        content.add(keyCard);

        // ── System information block ──
        content.add(Box.createVerticalStrut(MediaUtils.identity(16)));
        CardPanel deviceCard = new CardPanel(new BorderLayout(MediaUtils.identity(12), 0), CardPanel.CardStyle.SURFACE2, 14, true);
        deviceCard.setBorder(new EmptyBorder(MediaUtils.identity(12), MediaUtils.identity(16), MediaUtils.identity(12), MediaUtils.identity(16)));
        
        JPanel devLeft = new JPanel(new FlowLayout(FlowLayout.LEFT, MediaUtils.identity(6), 0));
        devLeft.setOpaque(false);
        JLabel sysIcon = new JLabel(Icons.getIcon("server", MediaUtils.identity(14), Palette.getTextFaint()));
        devLeft.add(sysIcon);
        final String mid = lic.getMachineId();
        devLeft.add(new StyledLabel(String.format(Messages.get("LIC_DEVICE"), mid),
                Fonts.getCaptionMediumFont(), StyledLabel.TextStyle.MUTED));
        
        JButton copyBtn = new JButton("Copier", 
                Icons.getIcon("copy", MediaUtils.identity(13)));
        copyBtn.putClientProperty("wdm.variant", "ghost");
        copyBtn.setFont(Fonts.getCaptionFont());
        copyBtn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // The listener receives the same machine ID shown in the label, plus this button so it can
        // change its caption.
        copyBtn.addActionListener(new CopyButtonListener(this, mid, copyBtn));
        devLeft.add(copyBtn);
        deviceCard.add(devLeft, BorderLayout.WEST);

        JPanel devRight = new JPanel(new FlowLayout(FlowLayout.RIGHT, MediaUtils.identity(6), 0));
        devRight.setOpaque(false);
        JButton refreshBtn = new JButton(Messages.get("LIC_REFRESH"),
                Icons.getIcon("refresh", MediaUtils.identity(15)));
        refreshBtn.putClientProperty("wdm.variant", "ghost");
        refreshBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The checking message lands on the current status label. The callback's
                // buildHeader replaces that label with a new one, which shows any error or stays
                // blank.
                setStatus(Messages.get("LIC_CHECKING"), false);
                License.getInstance().refresh(new Runnable() {
                    public void run() { buildHeader(); }
                });
            }
        });
        devRight.add(refreshBtn);
        // Deactivation is offered only in the active state. The rebuild right after it shows the
        // new state without waiting for a change event.
        if (state == License.LicenseState.ACTIVE) {
            JButton deactBtn = new JButton(Messages.get("LIC_DEACTIVATE"));
            deactBtn.putClientProperty("wdm.variant", "ghost-danger");
            deactBtn.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    License.getInstance().deactivate();
                    buildHeader();
                }
            });
            devRight.add(deactBtn);
        }
        deviceCard.add(devRight, BorderLayout.EAST);
        deviceCard.setAlignmentX(Component.LEFT_ALIGNMENT);
        deviceCard.setMaximumSize(new Dimension(Integer.MAX_VALUE, deviceCard.getPreferredSize().height));
        content.add(deviceCard);

        // Wrap in a viewport-tracking panel so the key row fills the width
        JPanel holder = new ScrollablePanel();
        holder.add(content, BorderLayout.NORTH);
        // The old view is replaced each time, and revalidate plus repaint are needed because this
        // can happen while the panel is already on screen.
        scrollPane.setViewportView(holder);
        scrollPane.revalidate();
        scrollPane.repaint();
    }

    /**
     * Builds a pill with an optional leading icon; a null iconName gives a text-only chip. The
     * translucent fill and outline are recomputed on each paint from the hover colour and the
     * current dark or light mode.
     */
    private static JComponent createFeatureChip(String text, String iconName, final Color iconAccent) {
        JPanel chip = new JPanel(new BorderLayout(MediaUtils.identity(6), 0)) {
            private static final long serialVersionUID = 1L;
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = PaintUtil.applyHints((Graphics2D) g.create());
                boolean isDark = Palette.isDark();
                // The fill uses alpha 16 in dark mode and 10 in light mode; the outline below uses
                // 32 and 22 for slightly more contrast.
                Color fill = Palette.withAlpha(Palette.getHoverSoft(), isDark ? 16 : 10);
                Color stroke = Palette.withAlpha(Palette.getHoverSoft(), isDark ? 32 : 22);
                double r = getHeight() / 2.0;
                PaintUtil.fillRoundRect(g2, fill, 0, 0, getWidth(), getHeight(), r);
                PaintUtil.drawRoundRect(g2, stroke, 0, 0, getWidth(), getHeight(), r);
                g2.dispose();
            }
        };
        chip.setOpaque(false);
        chip.setBorder(new EmptyBorder(MediaUtils.identity(4), MediaUtils.identity(10), MediaUtils.identity(4), MediaUtils.identity(10)));
        if (iconName != null) {
            JLabel icon = new JLabel(Icons.getIcon(iconName, MediaUtils.identity(13), iconAccent));
            chip.add(icon, BorderLayout.WEST);
        }
        JLabel label = new JLabel(text);
        label.setFont(Fonts.getCaptionMediumFont());
        label.setForeground(Palette.getHoverSoft());
        chip.add(label, BorderLayout.CENTER);
        return chip;
    }

    private static String formatDate(long epochSeconds) {
        // The input is epoch seconds, so it is multiplied by 1000 to get the milliseconds that
        // Date expects. The medium style follows the default locale.
        return DateFormat.getDateInstance(DateFormat.MEDIUM)
                .format(new Date(epochSeconds * 1000L));
    }

    /**
     * This does nothing if no status label exists yet. Errors use the danger style and everything
     * else uses the muted style.
     */
    private void setStatus(String text, boolean error) {
        if (statusLabel != null) {
            statusLabel.setText(text);
            statusLabel.setStyle(error ? StyledLabel.TextStyle.DANGER : StyledLabel.TextStyle.MUTED);
        }
    }

    /**
     * Blank or whitespace-only keys are ignored, and the key is trimmed before it is sent. The
     * button is disabled and a checking message is shown before the thread starts, so the user
     * sees the request is pending.
     */
    private void activate() {
        if (activating) return;
        final String key = keyField.getText().trim();
        if (key.isEmpty()) return;
        activating = true;
        activateButton.setEnabled(false);
        setStatus(Messages.get("LIC_CHECKING"), false);
        Thread t = new Thread(new Runnable() {
            public void run() {
                // License.activate runs off the event thread. A null result means success, and any
                // other value is an error code used to build a "LIC_ERR_" message key.
                final String err = License.getInstance().activate(key);
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        // The flag is cleared on the event thread in both outcomes, so a new
                        // attempt is possible afterwards.
                        activating = false;
                        if (err == null) {
                            // On success the rebuild comes first, so LIC_OK lands on the new
                            // status label. The new activate button is created enabled.
                            buildHeader();
                            setStatus(Messages.get("LIC_OK"), false);
                        } else {
                            // The old button is re-enabled only on failure. An unknown code such
                            // as "x" gives "LIC_ERR_x", which falls back to the generic message
                            // when it has no text.
                            activateButton.setEnabled(true);
                            String k = "LIC_ERR_" + err;
                            String msg = Messages.get(k);
                            if (msg.equals(k)) msg = Messages.get("LIC_ERR_generic");
                            setStatus(msg, true);
                        }
                    }
                });
            }
        }, "wdm-license-activate");
        // A daemon thread does not keep the JVM running if the application exits during an
        // activation.
        t.setDaemon(true);
        t.start();
    }

    /** JPanel that tracks the viewport width so its content wraps to the panel width. */
    private static class ScrollablePanel extends JPanel implements Scrollable {
        private static final long serialVersionUID = 1L;
        ScrollablePanel() { super(new BorderLayout()); setOpaque(false); }
        public Dimension getPreferredScrollableViewportSize() { return getPreferredSize(); }
        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) { return MediaUtils.identity(16); }
        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) { return MediaUtils.identity(80); }
        public boolean getScrollableTracksViewportWidth() { return true; }
        public boolean getScrollableTracksViewportHeight() { return false; }
    }
}
