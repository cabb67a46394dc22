/*
 * Answers three kinds of path on one HTTP handler. A /s/ path skips the login check and sends a
 * shared file found through ShareRegistry. Every other path needs WebAuth approval and is split
 * into a download id and an optional converted-file name. That pair is resolved with
 * RangeFileHandler.resolve and answered with an HTML player page. The page's video points at
 * /stream, its link at /download, and it shows a share URL. handle's finally closes the exchange
 * for every outcome, including the 302 and 404 replies.
 */
package wdm.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import app.util.FileLogger;

/**
 * Lecteur vidéo et liens de partage.
 * <ul>
 * <li>/player?id=&lt;id&gt;[&amp;file=&lt;fichier converti&gt;] : page du lecteur (connexion requise) ;</li>
 * <li>/preview/app/&lt;id&gt;[/&lt;fichier converti&gt;] : la même page, ouverte par le programme de bureau ;</li>
 * <li>/s/&lt;jeton&gt; : le fichier partagé, servi à quiconque possède le jeton.</li>
 * </ul>
 */
public class PlayerHandler implements HttpHandler {

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            // Tested before authorization, so share links work without a session. substring(3)
            // drops the prefix: /s/abc gives the token abc.
            if (path.startsWith("/s/")) {
                serveShare(ex, path.substring(3));
                return;
            }

            if (!WebAuth.getInstance().isAuthorized(ex)) {
                ex.getResponseHeaders().set("Location", "/login");
                ex.sendResponseHeaders(302, -1);
                return;
            }

            String id;
            String name;
            // For /preview/app/42/clip.mp4, the first slash splits id 42 from the name clip.mp4.
            // Without a slash, the whole rest is the id and there is no name.
            if (path.startsWith("/preview/app/")) {
                String rest = path.substring("/preview/app/".length());
                int slash = rest.indexOf('/');
                id = slash < 0 ? rest : rest.substring(0, slash);
                name = slash < 0 ? null : rest.substring(slash + 1);
            } else {
                id = queryParam(ex, "id");
                name = queryParam(ex, "file");
            }
            // An empty name, from file= or from a trailing slash, means the original download
            // rather than a converted file.
            if (name != null && name.isEmpty()) name = null;

            // A missing id parameter short-circuits to null and so to the 404 below.
            File file = id == null ? null : RangeFileHandler.resolve(name == null ? id : id + "/" + name);
            if (file == null || !file.isFile()) {
                RangeFileHandler.sendText(ex, 404, "Fichier introuvable");
                return;
            }
            PageHandler.sendHtml(ex, page(ex, id, name, file));
        } catch (IOException e) {
            FileLogger.writeLine("[WDM-WEB] Lecteur : " + e.getMessage());
        } finally {
            ex.close();
        }
    }

    /** /s/&lt;jeton&gt; : sans connexion ; un jeton inconnu ou un fichier disparu donne 404. */
    private void serveShare(HttpExchange ex, String token) throws IOException {
        String filePath = ShareRegistry.lookup(token);
        File file = filePath == null ? null : new File(filePath);
        if (file == null || !file.isFile()) {
            RangeFileHandler.sendText(ex, 404, "Lien de partage inconnu");
            return;
        }
        // inline is true, so the browser plays or shows the file rather than saving it. Range
        // requests are honoured here as on /stream.
        RangeFileHandler.sendFile(ex, file, true);
    }

    private String page(HttpExchange ex, String id, String name, File file) {
        // Both parts were decoded on the way in, so they are encoded again before going into a
        // path. A space becomes %20, not +.
        String rel = enc(id) + (name == null ? "" : "/" + enc(name));
        // Une session passée par ?token= (programme de bureau) suit jusqu'au flux.
        String token = queryParam(ex, "token");
        String suffix = token == null ? "" : "?token=" + enc(token);
        String streamUrl = "/stream/" + rel + suffix;
        String downloadUrl = "/download/" + rel + suffix;

        // Reuses the Host header the browser sent, so the share link carries the same host and
        // port the viewer reached. Only when the header is absent does it fall back to the
        // server's configured host and port.
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null) host = WebServer.getInstance().getHost() + ":" + WebServer.getInstance().getPort();
        String shareUrl = "http://" + host + "/s/" + ShareRegistry.getOrCreateToken(file.getAbsolutePath());

        // Every value written into the HTML goes through esc, including the three URLs placed in
        // attributes.
        String title = esc(file.getName());
        return "<!DOCTYPE html>\n<html lang=\"fr\">\n<head>\n<meta charset=\"utf-8\">\n"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n"
                + "<title>" + title + " - WDM Web</title>\n"
                + "<link rel=\"icon\" href=\"/icon.png\">\n"
                + "<link rel=\"stylesheet\" href=\"/assets/theme.css\">\n</head>\n<body>\n"
                + "<header><img src=\"/icon.png\" alt=\"\"><h1>" + title + "</h1>"
                + "<a href=\"/\" style=\"color:#fff\">Tableau de bord</a></header>\n"
                + "<main class=\"player\"><section>\n"
                + "<video controls autoplay preload=\"metadata\" src=\"" + esc(streamUrl) + "\"></video>\n"
                + "<p><a href=\"" + esc(downloadUrl) + "\">T\u00e9l\u00e9charger</a></p>\n"
                + "<label for=\"share\">Lien de partage (accessible sans connexion)</label>\n"
                + "<input type=\"text\" id=\"share\" readonly value=\"" + esc(shareUrl) + "\" onclick=\"this.select()\">\n"
                + "</section></main>\n</body>\n</html>\n";
    }

    /**
     * Works on the raw query and decodes only the value of the first pair whose key matches
     * exactly. A bare key without =, as in ?file, is skipped and gives null.
     */
    private static String queryParam(HttpExchange ex, String key) {
        String query = ex.getRequestURI().getRawQuery();
        if (query == null) return null;
        for (String param : query.split("&")) {
            String[] kv = param.split("=", 2);
            if (kv.length == 2 && key.equals(kv[0])) {
                return URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    /**
     * URLEncoder does form encoding, which turns spaces into +, and the replace gives the %20 a
     * path segment needs. For example, "my clip.mp4" becomes my%20clip.mp4.
     */
    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /**
     * The ampersand is replaced first, so the entities added afterwards are not escaped a second
     * time.
     */
    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
