/*
 * Serves the web UI: the icon and static assets without login, the login page to visitors not yet
 * authorized, and the dashboard to everyone else once WebAuth accepts the exchange. HTML pages are
 * read from the jar once, with the language options and the translation JSON substituted in, then
 * kept in an in-memory map and reused. The translation JSON and the icon are each loaded lazily
 * and cached in static fields. A failed load is cached as "{}" or an empty array, so it is not
 * retried.
 */
package wdm.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.util.FileLogger;

public class PageHandler implements HttpHandler {

    /**
     * Volatile so that the unlocked first check in loadI18n sees a string fully published by the
     * thread that loaded it inside the lock. Null means not loaded yet.
     */
    private static volatile String i18nJson = null;

    // Options du sélecteur de langue, insérées à la place de %%LANGS%%.
    private static final String LANGUAGE_OPTIONS =
            "<option value=\"en\">English</option>" +
            "<option value=\"fr\">Français</option>" +
            "<option value=\"de\">Deutsch</option>" +
            "<option value=\"es\">Español</option>" +
            "<option value=\"it\">Italiano</option>" +
            "<option value=\"pt-br\">Português (Brasil)</option>" +
            "<option value=\"ru\">Русский</option>" +
            "<option value=\"zh-cn\">简体中文</option>" +
            "<option value=\"zh-tw\">繁體中文</option>" +
            "<option value=\"tw\">繁體中文 (台灣)</option>" +
            "<option value=\"ar\">العربية</option>" +
            "<option value=\"tr\">Türkçe</option>" +
            "<option value=\"pl\">Polski</option>" +
            "<option value=\"cs-CZ\">Čeština</option>" +
            "<option value=\"hu\">Magyar</option>" +
            "<option value=\"ro\">Română</option>" +
            "<option value=\"uk_UA\">Українська</option>" +
            "<option value=\"vi\">Tiếng Việt</option>" +
            "<option value=\"id\">Bahasa Indonesia</option>" +
            "<option value=\"fa\">\u0641\u0627\u0631\u0633\u06cc</option>" +
            "<option value=\"ko\">한국어</option>" +
            "<option value=\"ja\">日本語</option>" +
            "<option value=\"nl\">Nederlands</option>" +
            "<option value=\"sr_cyr\">Српски (ћирилица)</option>" +
            "<option value=\"sr_lat\">Srpski (latinica)</option>" +
            "<option value=\"np\">नेपाली</option>" +
            "<option value=\"ml\">മലയാളം</option>";

    /**
     * Double-checked lazy load. A missing resource or any exception stores "{}", which is cached
     * like a real result, so the resource is never read again. Lines are rejoined with "\n", so
     * the text always ends with a newline.
     */
    public static String loadI18n() {
        if (i18nJson != null) return i18nJson;
        synchronized (PageHandler.class) {
            // Second check under the lock: another thread may have finished loading while this one
            // waited.
            if (i18nJson != null) return i18nJson;
            try (InputStream is = PageHandler.class.getResourceAsStream("/web/i18n.json")) {
                if (is != null) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line).append("\n");
                    }
                    i18nJson = sb.toString();
                } else {
                    i18nJson = "{}";
                }
            } catch (Exception e) {
                i18nJson = "{}";
            }
            return i18nJson;
        }
    }

    /**
     * Guarded by the synchronized loadIcon rather than by volatile. After the first call it is
     * never null.
     */
    private static byte[] iconBytes = null;

    /**
     * Tries the xxhdpi icon, then xhdpi only when the first resource is absent. A read error on
     * the first resource is logged and does not fall back.
     */
    private static synchronized byte[] loadIcon() {
        if (iconBytes != null) return iconBytes;
        try (InputStream is = PageHandler.class.getResourceAsStream("/icons/xxhdpi/icon.png")) {
            if (is != null) {
                iconBytes = is.readAllBytes();
            } else {
                // Fallback to xhdpi if xxhdpi is missing
                try (InputStream is2 = PageHandler.class.getResourceAsStream("/icons/xhdpi/icon.png")) {
                    if (is2 != null) {
                        iconBytes = is2.readAllBytes();
                    }
                }
            }
        } catch (Exception e) {
            FileLogger.log("[WDM-WEB] Erreur chargement icone: " + e.getMessage());
        }
        // The empty array caches the miss, so later requests skip the lookup and sendIcon answers
        // 404.
        if (iconBytes == null) iconBytes = new byte[0];
        return iconBytes;
    }

    private void sendIcon(HttpExchange exchange) throws IOException {
        byte[] data = loadIcon();
        if (data.length == 0) {
            // A length of -1 sends the status with no body.
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.getResponseHeaders().set("Cache-Control", "public, max-age=86400");
        exchange.sendResponseHeaders(200, data.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(data);
        }
    }

    /**
     * Returns "" both when the resource is absent (not logged) and on a read error (logged).
     * loadPage then caches and serves an empty page.
     */
    private static String readResource(String path) {
        try (InputStream is = PageHandler.class.getResourceAsStream(path)) {
            if (is == null) return "";
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            FileLogger.log("[WDM-WEB] Ressource introuvable: " + path);
            return "";
        }
    }

    // Pages chargées depuis le jar (resources) et mises en cache.
    private static final Map<String, String> pageCache = new ConcurrentHashMap<>();

    /**
     * The get and put are not atomic. Two first requests may both build the page, but they produce
     * the same string, so either write is kept.
     */
    private static String loadPage(String file) {
        String page = pageCache.get(file);
        if (page == null) {
            // %%LANGS%% is replaced first, then %%I18N%%. Rewriting "</" as "<\/" stays valid JSON
            // and keeps text such as "</script>" in the translations from closing an inline script
            // block.
            page = readResource("/web/" + file)
                    .replace("%%LANGS%%", LANGUAGE_OPTIONS)
                    .replace("%%I18N%%", loadI18n().replace("</", "<\\/"));
            pageCache.put(file, page);
        }
        return page;
    }

    /** Static theme assets (theme.css, i18n.js and the bundled Inter-*.ttf fonts),
     * served from {@code /assets/...}. */
    private void sendAsset(HttpExchange exchange, String file) throws IOException {
        String resourcePath;
        String contentType;
        if ("theme.css".equals(file)) {
            resourcePath = "/web/theme.css";
            contentType = "text/css; charset=utf-8";
        } else if ("i18n.js".equals(file)) {
            resourcePath = "/web/i18n.js";
            contentType = "text/javascript; charset=utf-8";
        } else if (file.matches("Inter-(Regular|Medium|SemiBold|Bold)\\.ttf")) {
            resourcePath = "/fonts/" + file;
            contentType = "font/ttf";
        } else {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        byte[] data;
        try (InputStream is = PageHandler.class.getResourceAsStream(resourcePath)) {
            if (is == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            // Read fully before any header is sent, so a missing resource can still answer 404 and
            // the exact length is known.
            data = is.readAllBytes();
        }
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.getResponseHeaders().set("Cache-Control", "public, max-age=3600");
        exchange.sendResponseHeaders(200, data.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(data);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // The query string is not part of the path, so "/login?next=x" still matches "/login".
        String path = exchange.getRequestURI().getPath();

        // Served before the authorization check so the login page can show the icon.
        if ("/icon.png".equals(path) || "/favicon.ico".equals(path)) {
            sendIcon(exchange);
            return;
        }

        // Also unauthenticated, because the login page needs the theme, scripts and fonts.
        if (path.startsWith("/assets/")) {
            sendAsset(exchange, path.substring("/assets/".length()));
            return;
        }

        if ("/login".equals(path)) {
            // An already authorized visitor is sent to "/" instead of seeing the form again.
            if (WebAuth.getInstance().isAuthorized(exchange)) {
                redirect(exchange, "/");
                return;
            }
            sendHtml(exchange, loadPage("login.html"));
            return;
        }

        if (!WebAuth.getInstance().isAuthorized(exchange)) {
            redirect(exchange, "/login");
            return;
        }

        // Every other authorized path reaching this handler, such as "/" or "/dashboard", gets the
        // dashboard page.
        sendHtml(exchange, loadPage("dashboard.html"));
    }

    private void redirect(HttpExchange exchange, String target) throws IOException {
        exchange.getResponseHeaders().set("Location", target);
        exchange.sendResponseHeaders(302, -1);
    }

    /**
     * Static and package-private, so other code in wdm.web can send a page without an instance.
     * The no-store header keeps browsers from reusing a page, so each visit goes through the
     * authorization check again.
     */
    static void sendHtml(HttpExchange exchange, String html) throws IOException {
        byte[] data = html.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.getResponseHeaders().set("Cache-Control", "no-cache, no-store, must-revalidate");
        exchange.sendResponseHeaders(200, data.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(data);
        }
    }
}
