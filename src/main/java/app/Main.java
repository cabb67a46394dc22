/*
 * Parses the command line, starts the shared services, then either runs the web server with no
 * window or opens the main window on the Swing event thread.
 */
package app;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import app.ui.files.AppFrame;
import app.util.FileLogger;
import app.util.MemoryCleaner;
import wdm.license.FreeMode;
import wdm.ui.laf.WDMLookAndFeel;
import wdm.web.WebServer;

/**
 * The start of the program. Without argument it opens the desktop program; with --web it starts
 * the web edition (no window): --web [--host H] [--port P] [--user U] [--password W].
 */
public class Main {

	public static void main(String[] args) throws Exception {
		boolean web = false;
		String host = null, user = null, password = null;
		int port = 0;
		// Every option except --web consumes the following argument through i++, while --web uses
		// continue, so the next argument is read as an option. A trailing option gets null, which
		// parseInt rejects for --port with a NumberFormatException.
		for (int i = 0; i < args.length; i++) {
			String value = i + 1 < args.length ? args[i + 1] : null;
			switch (args[i]) {
			case "--web":
				web = true;
				continue;
			case "--host":
				host = value;
				break;
			case "--port":
				port = Integer.parseInt(value);
				break;
			case "--user":
				user = value;
				break;
			case "--password":
				password = value;
				break;
			default:
				System.err.println("Option inconnue : " + args[i]);
				System.err.println("Usage : [--web [--host H] [--port P] [--user U] [--password W]]");
				System.exit(2);
			}
			i++;
		}

		MemoryCleaner.start();
		// Loading the class starts its sweep of the downloads that free mode refuses.
		FreeMode.isLicensed();
		DownloadManager.getInstance();

		if (web) {
			FileLogger.log("[WDM-WEB] Démarrage de l'édition web");
			WebServer.getInstance().start(host, port, user, password);
			// A server that did not come up ends the program with status 1.
			if (!WebServer.getInstance().isRunning())
				System.exit(1);
			return;
		}

		// Set before any component is built, so the frame takes this look and feel.
		UIManager.setLookAndFeel(new WDMLookAndFeel());
		SwingUtilities.invokeLater(() -> new AppFrame().setVisible(true));
	}
}
