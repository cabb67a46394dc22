/*
 * Keeps one lazily created server instance that binds an HttpServer to a host and port and routes
 * path prefixes to the page, player, API and file handlers. start configures WebAuth, binds,
 * registers the routes and sets running only after the server has started. stop halts it and
 * clears the flag. Both are synchronized on the instance, while running is volatile so isRunning
 * can read it without the lock.
 */
package wdm.web;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import app.util.FileLogger;

public class WebServer {
    private static WebServer instance;
    private HttpServer server;
    /**
     * Default values. start overwrites host and port only with a non-blank host or a positive
     * port, so the previous values carry over to a later start.
     */
    private int port = 8888;
    private String host = "127.0.0.1";
    private volatile boolean running = false;

    public static synchronized WebServer getInstance() {
        if (instance == null) {
            instance = new WebServer();
        }
        return instance;
    }

    private WebServer() {
    }

    public synchronized void start(String host, int port, String password) {
        start(host, port, null, password);
    }

    public synchronized void start(String host, int port, String username, String password) {
        // A second start while running only logs. The new host, port and credentials are not
        // applied, and WebAuth is not reconfigured.
        if (running) {
            FileLogger.log("[WDM-WEB] Le serveur web est déjà démarré sur le port " + this.port);
            return;
        }

        if (host != null && !host.trim().isEmpty()) {
            this.host = host.trim();
        }
        // Zero or a negative port keeps the previous value, so 0 cannot be used to ask for a
        // system-chosen port.
        if (port > 0) {
            this.port = port;
        }

        // Configurer l'authentification
        WebAuth.getInstance().configure(username, password);

        // Initialiser le convertisseur vidéo
        VideoConverter.getInstance();

        // Catching Throwable means a missing class or a failing static initializer is only logged,
        // and startup continues.
        try {
            // Pre-load core classes
            Class.forName("wdm.util.NetUtils");
            Class.forName("wdm.network.SocketFactory");
            Class.forName("wdm.network.http.WDMHttpClient");
            Class.forName("wdm.downloaders.http.HttpDownloader");
        } catch (Throwable t) {
            FileLogger.log("[WDM-WEB] Preload warning: " + t.getMessage());
        }

        try {
            // A backlog of 0 lets the system choose the default queue length.
            server = HttpServer.create(new InetSocketAddress(this.host, this.port), 0);
            // Each exchange runs on its own virtual thread, so handlers may block on file or
            // network I/O without tying up a fixed pool.
            server.setExecutor(Executors.newVirtualThreadPerTaskExecutor());

            // Enregistrer les routes
            PageHandler pageHandler = new PageHandler();
            // HttpServer sends each request to the context with the longest matching prefix. For
            // example, "/api/x" goes to ApiHandler and an unmatched path falls back to pageHandler
            // through "/".
            server.createContext("/", pageHandler);
            server.createContext("/login", pageHandler);
            server.createContext("/dashboard", pageHandler);

            PlayerHandler playerHandler = new PlayerHandler();
            server.createContext("/player", playerHandler);
            server.createContext("/s/", playerHandler);
            server.createContext("/preview/app/", playerHandler);

            server.createContext("/api/", new ApiHandler());
            server.createContext("/download/", new RangeFileHandler(false));
            server.createContext("/stream/", new RangeFileHandler(true));

            server.start();
            // Set only after a successful start. If binding fails with an IOException, running
            // stays false and start can be called again.
            running = true;

            printBanner();

        } catch (IOException ex) {
            FileLogger.log("[WDM-WEB] Erreur démarrage serveur web: " + ex.getMessage());
            FileLogger.log(ex);
        }
    }

    public synchronized void stop() {
        if (server != null && running) {
            // Waits up to one second for in-flight exchanges before closing.
            server.stop(1);
            running = false;
            FileLogger.log("[WDM-WEB] Serveur web arrêté.");
        }
    }

    public boolean isRunning() {
        return running;
    }

    public int getPort() {
        return port;
    }

    public String getHost() {
        return host;
    }

    private void printBanner() {
        String pass = WebAuth.getInstance().getPassword();
        String urlHint = "http://" + ("0.0.0.0".equals(host) ? "IP_DE_VOTRE_VPS" : host) + ":" + port;
        String banner = "\n" +
                "======================================================================\n" +
                "  WDM-WEB -- Web Download Manager & Video Compressor (VPS Edition)   \n" +
                "======================================================================\n" +
                "  Interface Web : " + urlHint + "\n" +
                "  Utilisateur   : " + WebAuth.getInstance().getUsername() + "\n" +
                "  Mot de passe  : " + pass + "\n" +
                "  Telechargement: Multi-segments 1 Gbps (DASH, HLS, HTTP, Torrent)\n" +
                "  Compression   : FFmpeg optimise (HD 720p, 480p, x265, MP3)\n" +
                "  Mode Reprise  : Range HTTP 206 actif (zero perte en cas de coupure)\n" +
                "======================================================================\n";

        System.out.println(banner);
        // Le mot de passe n'est affiché que sur la console, pas dans le journal.
        FileLogger.log(banner.replace("  Mot de passe  : " + pass + "\n", "  Mot de passe  : ********\n"));
    }
}
