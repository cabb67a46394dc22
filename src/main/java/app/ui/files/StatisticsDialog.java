/*
 * Builds a non-modal dialog that shows download statistics from the StatsStore singleton for one
 * selected year: today's activity, four summary cards, a twelve-bar monthly chart, a per-category
 * proportion bar with six category rows, a note, and reset and close buttons. The constructor
 * builds the header (year combo and refresh button) once and then calls refreshContent, which
 * clears contentPanel and rebuilds every section from current store data. selectedYear is the
 * state these methods share: the combo listener parses it from the chosen label, and refreshYears
 * keeps the combo in step with the store's year list. The refresh and reset buttons change the
 * store first, then call refreshYears and refreshContent in that order.
 */
package app.ui.files;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Shape;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Calendar;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import wdm.stats.StatsStore;
import wdm.ui.style.Fonts;
import wdm.ui.style.Palette;
import wdm.ui.widgets.CardPanel;
import wdm.ui.widgets.Icons;
import wdm.ui.widgets.PaintUtil;
import wdm.ui.widgets.StyledLabel;
import wdm.ui.widgets.WindowChrome;
import app.util.MediaUtils;
import app.util.SizeFormat;

/**
 * Statistiques de téléchargement : activité du jour, historique mensuel et répartition par type de fichier.
 */
public class StatisticsDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    /**
     * Field initializers run after the super constructor call and before the constructor body, so
     * chrome.body already exists when the body adds the header and scroll pane to it. Its close
     * action disposes the dialog, just as Escape and the Fermer button do.
     */
    private final WindowChrome.ChromeParts chrome = WindowChrome.decorateDialog(this, "Statistiques de téléchargement", new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            dispose();
        }
    });
    /**
     * Holds one label per year from the store, in the store's order, so combo indexes match
     * indexes in getYears().
     */
    private final JComboBox<String> yearCombo;
    /**
     * Emptied and refilled by every refreshContent call; the header above it is built only once.
     */
    private final JPanel contentPanel;
    /**
     * The year whose data is shown, starting at the calendar year; changed only by the combo
     * listener after a label is parsed.
     */
    private int selectedYear;

    /**
     * Indexed 0 to 11 to match Calendar.MONTH and the monthlyBytes array.
     */
    private static final String[] MONTH_NAMES = {
        "Jan", "Fév", "Mar", "Avr", "Mai", "Jun",
        "Jul", "Aoû", "Sep", "Oct", "Nov", "Déc"
    };

    /** Ouvre la boîte de dialogue non modale des statistiques */
    public static void showStatistics(Component parent) {
        // Owner lookup order: the parent itself if it is a JFrame, then its window ancestor if
        // that is a JFrame, then the first visible JFrame from Frame.getFrames(). The owner can
        // still be null, and the constructor handles that case.
        JFrame owner = null;
        if (parent instanceof JFrame) {
            owner = (JFrame) parent;
        } else if (parent != null) {
            Window w = SwingUtilities.getWindowAncestor(parent);
            if (w instanceof JFrame) {
                owner = (JFrame) w;
            }
        }
        if (owner == null) {
            for (Frame f : Frame.getFrames()) {
                if (f instanceof JFrame && f.isVisible()) {
                    owner = (JFrame) f;
                    break;
                }
            }
        }

        // Each call builds a new dialog, so calling twice opens two windows.
        StatisticsDialog dialog = new StatisticsDialog(owner);
        dialog.setModal(false);
        dialog.setVisible(true);
        // toFront and requestFocus try to bring the new window forward so it does not open behind
        // its owner.
        dialog.toFront();
        dialog.requestFocus();
    }

    public StatisticsDialog(JFrame parent) {
        super(parent, false);

        // WHEN_IN_FOCUSED_WINDOW lets Escape close the dialog whichever component inside it has
        // focus.
        getRootPane().registerKeyboardAction(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    dispose();
                }
            },
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            JComponent.WHEN_IN_FOCUSED_WINDOW
        );

        // Each side is the smaller of the fixed default and the parent's size minus a margin, so a
        // small parent gives a dialog that stays inside it. Without a parent, the defaults are
        // used.
        setSize(Math.min(MediaUtils.identity(940), parent != null ? parent.getWidth() - MediaUtils.identity(40) : MediaUtils.identity(940)),
                Math.min(MediaUtils.identity(680), parent != null ? parent.getHeight() - MediaUtils.identity(40) : MediaUtils.identity(680)));
        if (parent != null) {
            setLocationRelativeTo(parent);
        } else {
            setLocation(MediaUtils.identity(100), MediaUtils.identity(100));
        }

        Calendar cal = Calendar.getInstance();
        // The initial year is taken from the clock, not from the store, so the first build shows
        // the current year even if the store has no entry for it.
        this.selectedYear = cal.get(Calendar.YEAR);

        // Entête : description et sélection de l'année
        JPanel yearRow = new JPanel(new BorderLayout(MediaUtils.identity(12), 0));
        yearRow.setOpaque(false);
        yearRow.setBorder(new EmptyBorder(MediaUtils.identity(10), MediaUtils.identity(24), MediaUtils.identity(10), MediaUtils.identity(24)));

        JPanel info = new JPanel();
        info.setOpaque(false);
        info.setLayout(new BoxLayout(info, BoxLayout.Y_AXIS));
        info.add(new StyledLabel("Consommation globale, historique mensuel et répartition par type de fichier", Fonts.getCaptionFont(), StyledLabel.TextStyle.MUTED));
        yearRow.add(info, BorderLayout.WEST);

        JPanel comboPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, MediaUtils.identity(8), 0));
        comboPanel.setOpaque(false);
        
        yearCombo = new JComboBox<>();
        yearCombo.setFont(Fonts.getBodyMediumFont());
        yearCombo.setPreferredSize(new Dimension(MediaUtils.identity(140), MediaUtils.identity(32)));

        // Called before the listener is attached, so adding items and selecting here do not change
        // selectedYear or trigger a rebuild during construction.
        refreshYears();

        yearCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // A null selection happens while the combo is cleared in refreshYears; it is
                // skipped so nothing is rebuilt halfway.
                String selected = (String) yearCombo.getSelectedItem();
                if (selected != null) {
                    try {
                        // Labels are either "2024" or "2024 (En cours)"; the text before the first
                        // space is the year. A parse failure is swallowed, so the previous year
                        // and content stay as they were.
                        String digits = selected.split(" ")[0];
                        selectedYear = Integer.parseInt(digits);
                        refreshContent();
                    } catch (Exception ignored) {}
                }
            }
        });
        comboPanel.add(yearCombo);

        // Bouton de rafraîchissement manuel
        JButton refreshBtn = new JButton("Actualiser", Icons.getIcon("refresh", MediaUtils.identity(14)));
        refreshBtn.putClientProperty("wdm.variant", "ghost");
        // load must come before refreshYears so the combo lists the years just read. The final
        // refreshContent rebuilds even when the selection did not change and the listener did not
        // fire.
        refreshBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                StatsStore.getInstance().load();
                refreshYears();
                refreshContent();
            }
        });
        comboPanel.add(refreshBtn);

        yearRow.add(comboPanel, BorderLayout.EAST);
        chrome.body.add(yearRow, BorderLayout.NORTH);

        // Panneau de contenu principal des statistiques
        contentPanel = new JPanel();
        contentPanel.setOpaque(false);
        contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));
        contentPanel.setBorder(new EmptyBorder(MediaUtils.identity(4), MediaUtils.identity(24), MediaUtils.identity(20), MediaUtils.identity(24)));

        // The scroll pane and its viewport are made non-opaque so the chrome body background shows
        // behind the cards.
        JScrollPane scroll = new JScrollPane(contentPanel);
        scroll.setOpaque(false);
        scroll.getViewport().setOpaque(false);
        scroll.setBorder(null);
        // Sets the step of one wheel or arrow scroll; the default step is very small for a panel
        // this tall.
        scroll.getVerticalScrollBar().setUnitIncrement(MediaUtils.identity(16));
        chrome.body.add(scroll, BorderLayout.CENTER);

        // The first build runs only after yearCombo and contentPanel are assigned, because
        // refreshContent uses contentPanel and the listener uses both.
        refreshContent();
    }

    /**
     * When this runs after the listener is attached, the combo fires action events as it changes.
     * Clearing leaves no selection, which the listener skips. The year shown before is selected
     * again when the store still holds it; otherwise the first year added stays selected, so
     * selectedYear follows the first entry of getYears() and the content is rebuilt.
     * If the store returns no years, selectedYear keeps its old value.
     */
    private void refreshYears() {
        // Boxed so that years.contains and years.indexOf compare by value with the Integer
        // elements of the list.
        Integer shown = selectedYear;
        yearCombo.removeAllItems();
        StatsStore store = StatsStore.getInstance();
        List<Integer> years = store.getYears();

        Calendar cal = Calendar.getInstance();
        int currentActualYear = cal.get(Calendar.YEAR);
        
        for (Integer y : years) {
            int year = y;
            String label = (year == currentActualYear) ? (year + " (En cours)") : String.valueOf(year);
            yearCombo.addItem(label);
        }
        // The index in the list is also the combo index, because exactly one item was added per
        // year, in list order.
        if (years.contains(shown))
            yearCombo.setSelectedIndex(years.indexOf(shown));
    }

    private void refreshContent() {
        // Clearing first avoids stacking a second copy of every section on each refresh.
        contentPanel.removeAll();
        StatsStore store = StatsStore.getInstance();
        // The chart and category bar below capture this local, so they repaint from this snapshot
        // until the next refreshContent call.
        StatsStore.YearStats yearStats = store.getYear(selectedYear);
        
        Calendar cal = Calendar.getInstance();
        int currentMonth = cal.get(Calendar.MONTH); // 0-11
        int currentYear = cal.get(Calendar.YEAR);
        
        // Today's figures do not depend on selectedYear; the same row appears for every year
        // chosen.
        StatsStore.DayStats today = store.getTodaySnapshot();

        // 1. Today's activity row
        CardPanel todayPanel = new CardPanel(new BorderLayout(MediaUtils.identity(16), 0), CardPanel.CardStyle.SURFACE, 14, true);
        todayPanel.setBorder(new EmptyBorder(MediaUtils.identity(12), MediaUtils.identity(16), MediaUtils.identity(12), MediaUtils.identity(16)));

        JPanel left = new JPanel();
        left.setOpaque(false);
        left.setLayout(new BoxLayout(left, BoxLayout.Y_AXIS));
        
        StyledLabel todayCaption = new StyledLabel("ACTIVITÉ DU JOUR (AUJOURD'HUI)", Fonts.getFont(3, 11.0f), StyledLabel.TextStyle.ACCENT);
        // The same snapshot also feeds the badges on the right.
        StyledLabel todayVolume = new StyledLabel(SizeFormat.format(today.totalBytes) + " transférés aujourd'hui", Fonts.getFont(3, 16.0f), StyledLabel.TextStyle.TEXT);
        
        left.add(todayCaption);
        left.add(Box.createVerticalStrut(MediaUtils.identity(2)));
        left.add(todayVolume);
        todayPanel.add(left, BorderLayout.WEST);

        // The completed badge adds a plural "s" only when the count is above 1, so 0 and 1 read
        // "terminé".
        JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, MediaUtils.identity(12), 0));
        right.setOpaque(false);
        // Badges
        right.add(createBadge("check-circle", today.completedCount + " terminé" + (today.completedCount > 1L ? "s" : ""), Palette.getIcon()));
        right.add(createBadge("download", today.activeCount + " en cours", Palette.getPrimaryAccent()));
        // The failure badge is added only when failures exist, so the row has two or three badges.
        if (today.failedCount > 0) {
            right.add(createBadge("alert", today.failedCount + " échec(s)", Palette.getLink()));
        }
        todayPanel.add(right, BorderLayout.EAST);

        todayPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        // BoxLayout stretches children up to their maximum size; an unbounded width with a capped
        // height lets each card fill the width without growing taller when the viewport is tall.
        todayPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, MediaUtils.identity(60)));
        contentPanel.add(todayPanel);
        contentPanel.add(Box.createVerticalStrut(MediaUtils.identity(12)));

        // 2. Overview metrics grid
        JPanel cardsRow = new JPanel(new GridLayout(1, 4, MediaUtils.identity(12), 0));
        // GridLayout(1, 4) gives the four metric cards equal widths.
        cardsRow.setOpaque(false);

        // currentMonth indexes monthlyBytes only when the chosen year is the current one. For past
        // years, the subtitle shows "Total sur l’année" instead, so the "0 o" string is never
        // displayed.
        String currentMonthBytes = (selectedYear == currentYear) ? SizeFormat.format(yearStats.monthlyBytes[currentMonth]) : "0 o";
        cardsRow.add(createMetricCard("Volume " + selectedYear, 
                SizeFormat.format(yearStats.totalBytes), 
                (selectedYear == currentYear ? "Ce mois-ci : " + currentMonthBytes : "Total sur l’année"),
                "bolt", Palette.getPrimaryAccent()));

        // String.format uses the default locale, so the decimal separator follows it; for example,
        // 87.5 may print as "87,5%" under a French locale.
        String rate = String.format("%.1f%%", yearStats.successRate());
        cardsRow.add(createMetricCard("Téléchargements réussis", 
                yearStats.completedCount + " terminés", 
                "Taux de succès : " + rate,
                "check-circle", Palette.getIcon()));

        cardsRow.add(createMetricCard("Incomplets / Échecs", 
                yearStats.failedCount + " interrompus", 
                "Échecs réseau ou annulations",
                "alert", Palette.getLink()));

        // Lifetime totals come straight from the store, so this card shows the same figures for
        // every selected year.
        cardsRow.add(createMetricCard("Historique total à vie", 
                SizeFormat.format(store.getLifetimeBytes()), 
                store.getLifetimeCompleted() + " fichiers au total",
                "server", Palette.getSuccess()));

        cardsRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        // The LEFT_ALIGNMENT set on every child keeps BoxLayout from offsetting rows that have
        // different widths.
        cardsRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, MediaUtils.identity(104)));
        contentPanel.add(cardsRow);
        contentPanel.add(Box.createVerticalStrut(MediaUtils.identity(18)));

        // 3.History (Monthly Chart)
        CardPanel chartCard = new CardPanel(new BorderLayout(0, MediaUtils.identity(12)), CardPanel.CardStyle.SURFACE, 16, true);
        chartCard.setBorder(new EmptyBorder(MediaUtils.identity(16), MediaUtils.identity(20), MediaUtils.identity(18), MediaUtils.identity(20)));

        JPanel chHeader = new JPanel(new BorderLayout());
        chHeader.setOpaque(false);
        chHeader.add(new StyledLabel("Volume mensuel téléchargé en " + selectedYear + " (Janvier à Décembre)", Fonts.getFont(2, 15.0f), StyledLabel.TextStyle.TEXT), BorderLayout.WEST);
        chHeader.add(new StyledLabel("Données conservées de façon permanente", Fonts.getCaptionFont(), StyledLabel.TextStyle.MUTED), BorderLayout.EAST);
        chartCard.add(chHeader, BorderLayout.NORTH);

        // Draws one bar per month in equal slots, with bar heights scaled to the busiest month of
        // the selected year.
        JComponent chart = new JComponent() {
            private static final long serialVersionUID = 1L;

            @Override
            public Dimension getPreferredSize() {
                return new Dimension(MediaUtils.identity(700), MediaUtils.identity(160));
            }

            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = PaintUtil.applyHints((Graphics2D) g.create());
                int w = getWidth();
                int h = getHeight();
                int paddingX = MediaUtils.identity(20);
                int paddingBottom = MediaUtils.identity(28);
                // The extra 24 above the bars leaves room for the value label drawn over the
                // tallest bar.
                int availableH = h - paddingBottom - MediaUtils.identity(24);
                int chartW = w - (paddingX * 2);

                // Draw baseline
                g2.setColor(Palette.withAlpha(Palette.getSelected(), 80));
                g2.drawLine(paddingX, h - paddingBottom, w - paddingX, h - paddingBottom);

                // Starting at 1 instead of 0 keeps the division below from dividing by zero when
                // every month is empty.
                long maxMonth = 1L;
                for (long b : yearStats.monthlyBytes) {
                    if (b > maxMonth) maxMonth = b;
                }

                // Integer division splits the width into twelve slots; for example, a chartW of
                // 660 gives barGap 55 and barW 55 − 14 = 41, centred with (55 − 41) / 2 = 7 on
                // each side.
                int barGap = chartW / 12;
                int barW = Math.max(MediaUtils.identity(16), barGap - MediaUtils.identity(14));

                g2.setFont(Fonts.getCaptionMediumFont());
                FontMetrics fm = g2.getFontMetrics();

                for (int m = 0; m < 12; m++) {
                    long monthBytes = yearStats.monthlyBytes[m];
                    // Each bar is centred inside its slot, which starts at paddingX plus m slot
                    // widths.
                    int x = paddingX + (m * barGap) + ((barGap - barW) / 2);
                    
                    // The height is proportional to monthBytes / maxMonth; for example, 50 of a
                    // maximum of 200 with availableH 108 gives 27. Non-empty months are never
                    // shorter than the identity(8) floor, so tiny months stay visible, and empty
                    // months get a fixed stub.
                    int barH = monthBytes > 0 ? Math.max(MediaUtils.identity(8), (int) (availableH * ((double) monthBytes / maxMonth))) : MediaUtils.identity(4);
                    int yBar = h - paddingBottom - barH;

                    // Only the current month of the current year is highlighted; in a past year,
                    // no bar is highlighted.
                    boolean isCurrentMonth = (selectedYear == currentYear && m == currentMonth);

                 // Bar color
                    Color start;
                    Color end;
                    // The current month gets a gradient from the primary accent to a fixed purple.
                    // Other months use two blends of the panel color toward the accent, at 0.55
                    // and 0.75.
                    if (monthBytes > 0) {
                        start = isCurrentMonth ? Palette.getPrimaryAccent()
                                : Palette.blend(Palette.getPanel(), Palette.getPrimaryAccent(), 0.55f);
                        end = isCurrentMonth ? new Color(139, 92, 246)
                                : Palette.blend(Palette.getPanel(), Palette.getPrimaryAccent(), 0.75f);
                        g2.setPaint(new GradientPaint(0, yBar, start, 0, yBar + barH, end));
                    } else {
                        // Mois sans données : barre neutre selon le thème
                        g2.setColor(Palette.withAlpha(Palette.getPanel(), Palette.isDark() ? 120 : 180));
                    }
                    // yBar counts down from the baseline, so bars grow upward from h −
                    // paddingBottom.
                    g2.fill(PaintUtil.roundRect(x, yBar, barW, barH, MediaUtils.identity(4)));

                    // Border highlight for current month
                    if (isCurrentMonth) {
                        // The outline is drawn after the fill so it stays visible over the
                        // gradient.
                        PaintUtil.drawRoundRect(g2, Palette.getBorder(), x, yBar, barW, barH, MediaUtils.identity(4));
                    }

                    // Value label text on top of bar
                    if (monthBytes > 0) {
                        // Value labels are drawn only for months with data, centred over the bar
                        // and 4 above its top.
                        String textVal = SizeFormat.format(monthBytes);
                        g2.setFont(Fonts.getFont(0, 10.0f));
                        g2.setColor(isCurrentMonth ? Palette.getAccentText() : Palette.getTextSecondary());
                        int tw = g2.getFontMetrics().stringWidth(textVal);
                        g2.drawString(textVal, x + (barW - tw) / 2, yBar - MediaUtils.identity(4));
                    }

                    // Draw month labels text
                    g2.setFont(Fonts.getCaptionFont());
                    // The month label uses the accent color for the highlighted month, the same
                    // cue as the bar outline.
                    g2.setColor(isCurrentMonth ? Palette.getPrimaryAccent() : Palette.getTextSecondary());
                    String label = MONTH_NAMES[m];
                    int lw = fm.stringWidth(label);
                    // Month names are centred in the slot instead of under the bar. They sit 16
                    // below the baseline, inside paddingBottom.
                    g2.drawString(label, paddingX + (m * barGap) + ((barGap - lw) / 2), h - paddingBottom + MediaUtils.identity(16));
                }

                // g2 is a copy made by g.create(), so disposing it leaves the Swing-provided
                // Graphics untouched.
                g2.dispose();
            }
        };
        chart.setMaximumSize(new Dimension(Integer.MAX_VALUE, MediaUtils.identity(160)));
        chartCard.add(chart, BorderLayout.CENTER);

        chartCard.setAlignmentX(Component.LEFT_ALIGNMENT);
        chartCard.setMaximumSize(new Dimension(Integer.MAX_VALUE, MediaUtils.identity(230)));
        contentPanel.add(chartCard);
        contentPanel.add(Box.createVerticalStrut(MediaUtils.identity(18)));

        // 4. Categories file contributions
        CardPanel catCard = new CardPanel(new BorderLayout(0, MediaUtils.identity(14)), CardPanel.CardStyle.SURFACE, 16, true);
        catCard.setBorder(new EmptyBorder(MediaUtils.identity(16), MediaUtils.identity(20), MediaUtils.identity(18), MediaUtils.identity(20)));

        JPanel catHeader = new JPanel(new BorderLayout());
        catHeader.setOpaque(false);
        catHeader.add(new StyledLabel("Répartition par type de fichier téléchargé", Fonts.getFont(2, 15.0f), StyledLabel.TextStyle.TEXT), BorderLayout.WEST);
        catHeader.add(new StyledLabel("Quantités et volumes selon la catégorie", Fonts.getCaptionFont(), StyledLabel.TextStyle.MUTED), BorderLayout.EAST);
        catCard.add(catHeader, BorderLayout.NORTH);

        // Category Summary Bar
        JComponent catBar = new JComponent() {
            private static final long serialVersionUID = 1L;

            @Override
            public Dimension getPreferredSize() {
                return new Dimension(MediaUtils.identity(600), MediaUtils.identity(12));
            }

            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = PaintUtil.applyHints((Graphics2D) g.create());
                int w = getWidth();
                int h = getHeight();
                // An arc of half the height makes the ends of the bar fully round.
                double arc = h / 2.0;

                // The background is filled first; any share not covered by the six categories
                // stays in this color.
                PaintUtil.fillRoundRect(g2, Palette.getPanel(), 0d, 0d, w, h, arc);

                // With a zero total, the method skips the segments entirely, which also avoids
                // dividing by zero below.
                long total = yearStats.totalBytes;
                if (total > 0) {
                    String[] cats = {"video", "music", "document", "archive", "program", "torrent"};
                    double offset = 0;
                    Shape clip = g2.getClip();
                    // Clipping to the rounded shape lets the square segments follow the round
                    // ends. The old clip is restored before the border is drawn.
                    g2.clip(PaintUtil.roundRect(0d, 0d, w, h, arc));
                    for (String c : cats) {
                        long b = yearStats.bytesFor(c);
                        if (b > 0) {
                            // Segments are laid left to right in the fixed category order, each
                            // sized by its share of the year total; for example, 600 of 1000 bytes
                            // in a bar 300 wide gives 180.
                            double segW = ((double) b / total) * w;
                            g2.setColor(Icons.categoryColor(c));
                            // Rounding the width up keeps gaps from opening between segments when
                            // the offsets are fractional.
                            g2.fillRect((int) offset, 0, (int) Math.ceil(segW), h);
                            offset += segW;
                        }
                    }
                    g2.setClip(clip);
                }

                // Draw outer container border
                PaintUtil.drawRoundRect(g2, Palette.withAlpha(Palette.getSelected(), 100), 0d, 0d, w, h, arc);
                g2.dispose();
            }
        };
        catBar.setMaximumSize(new Dimension(Integer.MAX_VALUE, MediaUtils.identity(12)));
        catCard.add(catBar, BorderLayout.CENTER);

        // Category stats list grid
        JPanel gridList = new JPanel(new GridLayout(2, 3, MediaUtils.identity(12), MediaUtils.identity(10)));
        // GridLayout(2, 3) fills row by row, so the first three categories form the top row and
        // the last three the bottom row.
        gridList.setOpaque(false);

        // Each row receives the year total so its percentage uses the same base as the proportion
        // bar.
        gridList.add(createVolumeRow("Vidéos", "video", yearStats.videoCount, yearStats.videoBytes, yearStats.totalBytes));
        gridList.add(createVolumeRow("Musique & Audio", "music", yearStats.musicCount, yearStats.musicBytes, yearStats.totalBytes));
        gridList.add(createVolumeRow("Documents", "document", yearStats.documentCount, yearStats.documentBytes, yearStats.totalBytes));
        gridList.add(createVolumeRow("Archives & Zip", "archive", yearStats.archiveCount, yearStats.archiveBytes, yearStats.totalBytes));
        gridList.add(createVolumeRow("Logiciels & Applis", "program", yearStats.programCount, yearStats.programBytes, yearStats.totalBytes));
        gridList.add(createVolumeRow("Autres & Torrents", "torrent", yearStats.torrentCount, yearStats.torrentBytes, yearStats.totalBytes));

        catCard.add(gridList, BorderLayout.SOUTH);

        catCard.setAlignmentX(Component.LEFT_ALIGNMENT);
        contentPanel.add(catCard);
        contentPanel.add(Box.createVerticalStrut(MediaUtils.identity(16)));

        // 5. Tip note card
        CardPanel tipCard = new CardPanel(new BorderLayout(MediaUtils.identity(10), 0), CardPanel.CardStyle.SURFACE2, 12, true);
        // Uses the SURFACE2 card style, unlike the other cards, so the note stands apart from the
        // statistic cards.
        tipCard.setBorder(new EmptyBorder(MediaUtils.identity(10), MediaUtils.identity(14), MediaUtils.identity(10), MediaUtils.identity(14)));
        JLabel infoIcon = new JLabel(Icons.getIcon("info", MediaUtils.identity(16), Palette.getSuccess()));
        tipCard.add(infoIcon, BorderLayout.WEST);
        tipCard.add(new StyledLabel("Les statistiques restent persistantes même si vous supprimez des fichiers de la liste principale. Les volumes sont archivés automatiquement d'une année sur l'autre.", Fonts.getCaptionFont(), StyledLabel.TextStyle.MUTED), BorderLayout.CENTER);
        tipCard.setAlignmentX(Component.LEFT_ALIGNMENT);
        tipCard.setMaximumSize(new Dimension(Integer.MAX_VALUE, MediaUtils.identity(50)));
        contentPanel.add(tipCard);

        contentPanel.add(Box.createVerticalStrut(MediaUtils.identity(14)));

        // 6. Global buttons area
        JPanel bottomRow = new JPanel(new BorderLayout());
        bottomRow.setOpaque(false);

        JButton resetBtn = new JButton("Réinitialiser les statistiques", Icons.getIcon("trash", MediaUtils.identity(14)));
        resetBtn.putClientProperty("wdm.variant", "ghost-danger");
        resetBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The store is reset only on an explicit YES; any other answer, including closing
                // the prompt, leaves the data intact.
                int confirm = MessageDialogs.showTypedDialog(StatisticsDialog.this,
                        "Voulez-vous vraiment effacer toutes les statistiques enregistrées ?\nCette action est irréversible.",
                        "Confirmer la réinitialisation",
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.WARNING_MESSAGE);
                if (confirm == JOptionPane.YES_OPTION) {
                    StatsStore.getInstance().reset();
                    // After a reset, refreshYears rebuilds the combo from the new year list, and
                    // refreshContent then redraws with whatever selectedYear is left.
                    refreshYears();
                    refreshContent();
                }
            }
        });
        bottomRow.add(resetBtn, BorderLayout.WEST);

        JButton closeBtn = new JButton("Fermer");
        closeBtn.putClientProperty("wdm.variant", "primary");
        closeBtn.setPreferredSize(new Dimension(MediaUtils.identity(110), MediaUtils.identity(36)));
        closeBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Disposing releases the window; a later showStatistics call builds a new dialog.
                dispose();
            }
        });
        bottomRow.add(closeBtn, BorderLayout.EAST);

        bottomRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        bottomRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, MediaUtils.identity(40)));
        contentPanel.add(bottomRow);

        // revalidate is needed because components were swapped in an already visible panel;
        // without it the old layout stays until the next resize.
        contentPanel.revalidate();
        contentPanel.repaint();
    }

    // -------------------- UI Helpers --------------------

    private JPanel createMetricCard(String title, String value, String subText, String iconName, Color color) {
        // Lays out a colored icon tile on the left and three stacked text lines (title, value,
        // subtitle) on the right; the color tints both the tile and the icon.
        CardPanel card = new CardPanel(new BorderLayout(MediaUtils.identity(12), 0), CardPanel.CardStyle.SURFACE, 14, true);
        card.setBorder(new EmptyBorder(MediaUtils.identity(12), MediaUtils.identity(14), MediaUtils.identity(12), MediaUtils.identity(14)));

        // Icon square container
        JComponent iconBox = new JComponent() {
            private static final long serialVersionUID = 1L;
            @Override
            public Dimension getPreferredSize() {
                return new Dimension(MediaUtils.identity(38), MediaUtils.identity(38));
            }
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = PaintUtil.applyHints((Graphics2D) g.create());
                double arc = PaintUtil.scale(10);
                // The same color is drawn at alpha 35 for the fill and 75 for the outline, giving
                // a faint tile with a slightly stronger edge.
                PaintUtil.fillRoundRect(g2, Palette.withAlpha(color, 35), 0d, 0d, getWidth(), getHeight(), arc);
                PaintUtil.drawRoundRect(g2, Palette.withAlpha(color, 75), 0d, 0d, getWidth(), getHeight(), arc);
                int size = MediaUtils.identity(20);
                // The icon is centred from the actual component size, not the preferred size, so
                // it stays centred if the layout stretches the tile.
                Icons.drawIcon(g2, iconName, (getWidth() - size) / 2.0d, (getHeight() - size) / 2.0d, size, color);
                g2.dispose();
            }
        };
        card.add(iconBox, BorderLayout.WEST);

        JPanel txt = new JPanel();
        txt.setOpaque(false);
        txt.setLayout(new BoxLayout(txt, BoxLayout.Y_AXIS));

        StyledLabel lTitle = new StyledLabel(title, Fonts.getCaptionFont(), StyledLabel.TextStyle.MUTED);
        StyledLabel lVal = new StyledLabel(value, Fonts.getFont(3, 15f), StyledLabel.TextStyle.TEXT);
        StyledLabel lSub = new StyledLabel(subText, Fonts.getFont(0, 10.5f), StyledLabel.TextStyle.FAINT);

        txt.add(lTitle);
        txt.add(Box.createVerticalStrut(MediaUtils.identity(2)));
        txt.add(lVal);
        txt.add(Box.createVerticalStrut(MediaUtils.identity(2)));
        txt.add(lSub);

        card.add(txt, BorderLayout.CENTER);
        return card;
    }

    /**
     * Builds one category entry: its icon, the label with its share of the total on the right, and
     * a line with file count and size.
     */
    private JPanel createVolumeRow(String label, String category, long count, long bytes, long total) {
        JPanel row = new JPanel(new BorderLayout(MediaUtils.identity(10), 0));
        row.setOpaque(false);
        
        // Icône de type à gauche
        row.add(new JLabel(Icons.iconFor(category, MediaUtils.identity(28))), BorderLayout.WEST);
        
        // Text properties
        JPanel info = new JPanel();
        info.setOpaque(false);
        info.setLayout(new BoxLayout(info, BoxLayout.Y_AXIS));
        
        JPanel labelLine = new JPanel(new BorderLayout());
        labelLine.setOpaque(false);
        StyledLabel lLabel = new StyledLabel(label, Fonts.getCaptionMediumFont(), StyledLabel.TextStyle.TEXT);
        
        // Proportions
        double percent = total > 0 ? (bytes * 100.0d) / total : 0.0d;
        // The share is bytes × 100 / total, with 0 when total is 0; for example, 250 of 1000 bytes
        // gives "25.0%".
        String percentText = String.format("%.1f%%", percent);
        StyledLabel lPct = new StyledLabel(percentText, Fonts.getFont(3, 11.0f), StyledLabel.TextStyle.MUTED);
        
        labelLine.add(lLabel, BorderLayout.WEST);
        labelLine.add(lPct, BorderLayout.EAST);
        info.add(labelLine);
        
        info.add(Box.createVerticalStrut(MediaUtils.identity(2)));
        
        // The plural "s" appears only for counts above 1, so 0 and 1 both read "fichier".
        String statStr = count + " fichier" + (count > 1L ? "s" : "") + "  •  " + SizeFormat.format(bytes);
        info.add(new StyledLabel(statStr, Fonts.getCaptionFont(), StyledLabel.TextStyle.MUTED));
        
        row.add(info, BorderLayout.CENTER);
        return row;
    }

    /**
     * Builds a small icon-and-text badge in which both parts use the given color, so each badge
     * type reads by color as well as by icon.
     */
    private JPanel createBadge(String iconName, String text, Color color) {
        JPanel p = new JPanel(new FlowLayout(FlowLayout.CENTER, MediaUtils.identity(6), 0));
        p.setOpaque(false);
        JLabel icon = new JLabel(Icons.getIcon(iconName, MediaUtils.identity(14), color));
        JLabel lab = new JLabel(text);
        lab.setFont(Fonts.getFont(3, 12.0f));
        lab.setForeground(color);
        p.add(icon);
        p.add(lab);
        return p;
    }
}
