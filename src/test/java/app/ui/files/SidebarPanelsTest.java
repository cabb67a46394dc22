/*
 * Opens one AppFrame for all tests and reaches the About and Licence panels and the statistics
 * window through its sidebar entries. Panels are FloatingPanel instances shown in the frame's
 * layered pane, and openFromSidebar finds them once they are showing. The licence test counts
 * activation calls among the requests TestLicenceServer recorded. The statistics test writes
 * stats.txt, refreshes, and paints the chart into an image.
 */
package app.ui.files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import app.AppSettings;
import app.TestHome;
import app.TestLicenceServer;
import app.TestUi;
import app.util.MediaUtils;
import app.util.SizeFormat;
import wdm.stats.StatsStore;
import wdm.ui.style.Messages;
import wdm.ui.widgets.NavItem;

/**
 * The About and Licence panels and the statistics window, opened from the main window's sidebar. The licence server is the
 * TestLicenceServer, which refuses every request as stubs/license-server does.
 */
class SidebarPanelsTest {

	/**
	 * Path prefix that marks activation requests among those recorded.
	 */
	private static final String ACTIVATE = "/api/v1/license/activate";
	/**
	 * Created on the event thread in BeforeAll. It stays null when the headless assumption stops
	 * setup, which close checks.
	 */
	private static AppFrame frame;

	@BeforeAll
	static void open() throws Exception {
		TestHome.enter("wdm-sidebar");
		assumeFalse(GraphicsEnvironment.isHeadless());
		SwingUtilities.invokeAndWait(() -> {
			frame = new AppFrame();
			frame.setVisible(true);
		});
	}

	@AfterAll
	static void close() throws Exception {
		if (frame != null) {
			SwingUtilities.invokeAndWait(frame::dispose);
		}
		TestHome.leave();
	}

	@Test
	void aboutShowsTheVersion() throws Exception {
		AboutDialog about = openFromSidebar("about", AboutDialog.class);
		// Any label starting with Version 1. counts.
		assertNotNull(TestUi.find(about, JLabel.class, l -> l.getText() != null && l.getText().startsWith("Version 1.")));
	}

	@Test
	void licenceShowsTheRefusalAndSendsNoEmptyKey() throws Exception {
		LicenseDialog panel = openFromSidebar("license", LicenseDialog.class);
		String refused = Messages.get("LIC_ERR_invalid_key");
		// Opening re-validates with the server, whose refusal the panel shows.
		TestHome.waitFor(() -> !TestLicenceServer.requests.isEmpty() && shows(panel, refused), 20000);

		// An empty key is not sent; a typed one is, and its refusal shown.
		SwingUtilities.invokeAndWait(() -> TestUi.find(panel, Messages.get("LIC_ACTIVATE")).doClick());
		SwingUtilities.invokeAndWait(() -> {
			// The first text field in the panel is the key field.
			TestUi.find(panel, JTextField.class, f -> true).setText("WDM-TEST-0000");
			TestUi.find(panel, Messages.get("LIC_ACTIVATE")).doClick();
		});
		// Waits until an activation is recorded, the checking message has gone and the refusal is
		// shown again.
		TestHome.waitFor(() -> !activations().isEmpty() && !shows(panel, Messages.get("LIC_CHECKING")) && shows(panel, refused), 20000);
		// Exactly one activation: the earlier click with an empty field sent none.
		assertEquals(1, activations().size());
		assertTrue(activations().get(0).contains("\"WDM-TEST-0000\""));
	}

	@Test
	void statisticsRefreshedKeepTheYearPicked() throws Exception {
		// The previous calendar year, so its rows show only when that year is picked.
		int last = Calendar.getInstance().get(Calendar.YEAR) - 1;
		// A tab-separated row dated 1 June of last year (month index 5). Two copies of it give
		// 10000000 in the third column.
		String lastYear = new GregorianCalendar(last, 5, 1).getTimeInMillis() + "\t1\t5000000\t10\n";
		File stats = new File(AppSettings.getInstance().getDataDir(), "stats.txt");
		// The file holds last year's row plus one for the current time.
		Files.writeString(stats.toPath(), lastYear + System.currentTimeMillis() + "\t1\t1000\t10\n");
		// load reads the file before the window opens.
		StatsStore.getInstance().load();
		SwingUtilities.invokeAndWait(() -> TestUi.click(TestUi.find(frame, NavItem.class, n -> "stats".equals(n.getName()))));
		StatisticsDialog window = TestUi.waitForWindow(StatisticsDialog.class);
		SwingUtilities.invokeAndWait(() -> TestUi.find(window, JComboBox.class).setSelectedItem(String.valueOf(last)));

		// Actualiser reads the file again, where last year has grown.
		Files.writeString(stats.toPath(), lastYear, StandardOpenOption.APPEND);
		SwingUtilities.invokeAndWait(() -> TestUi.find(window, "Actualiser").doClick());
		SwingUtilities.invokeAndWait(() -> {
			// The year picked survives the refresh.
			assertEquals(String.valueOf(last), TestUi.find(window, JComboBox.class).getSelectedItem());
			// The two rows of 5000000 for last year add up to 10000000, shown through SizeFormat.
			assertNotNull(TestUi.find(window, JLabel.class, l -> SizeFormat.format(10000000d).equals(l.getText())));
			// June, the tallest bar, is filled with a gradient: its top and its foot differ.
			JComponent chart = TestUi.find(window, JComponent.class,
					c -> c.getClass().isAnonymousClass() && c.getPreferredSize().height == MediaUtils.identity(160));
			// The chart is the anonymous component whose preferred height is identity(160). It is
			// painted into an off-screen RGB image of its own size.
			BufferedImage image = new BufferedImage(chart.getWidth(), chart.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			chart.paint(g);
			g.dispose();
			// Centre of June's bar: a margin of identity(20), then twelve slots across the width
			// minus identity(40). If that span is 600, each slot is 50, and x = identity(20) + 50
			// * 11 / 2 = identity(20) + 275, the middle of the sixth slot.
			int june = MediaUtils.identity(20) + (chart.getWidth() - MediaUtils.identity(40)) / 12 * 11 / 2;
			// Compares a pixel 4 below the identity(24) top inset with one 4 above the
			// identity(28) bottom inset. A flat fill would give equal colours.
			assertNotEquals(image.getRGB(june, MediaUtils.identity(24) + 4), image.getRGB(june, chart.getHeight() - MediaUtils.identity(28) - 4));
			window.dispose();
		});
	}

	/** Clicks the sidebar entry and gives the panel it shows over the window. */
	private static <T extends FloatingPanel> T openFromSidebar(String entry, Class<T> type) throws Exception {
		SwingUtilities.invokeAndWait(() -> TestUi.click(TestUi.find(frame, NavItem.class, n -> entry.equals(n.getName()))));
		// Waits up to 10 seconds for a showing panel of that type in the layered pane.
		TestHome.waitFor(() -> TestUi.find(frame.getLayeredPane(), type, FloatingPanel::isShowing) != null, 10000);
		return TestUi.find(frame.getLayeredPane(), type, FloatingPanel::isShowing);
	}

	private static List<String> activations() {
		// Keeps only the recorded requests that begin with the activation path, as an unmodifiable
		// snapshot.
		return TestLicenceServer.requests.stream().filter(r -> r.startsWith(ACTIVATE)).toList();
	}

	private static boolean shows(LicenseDialog panel, String text) {
		// True when some label in the panel has exactly this text.
		return TestUi.find(panel, JLabel.class, l -> text.equals(l.getText())) != null;
	}
}
