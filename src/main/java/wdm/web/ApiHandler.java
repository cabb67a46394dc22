/*
 * Serves the authenticated JSON API behind /api/ paths by routing each exchange to one private
 * method according to its exact path and HTTP method. Login, session check and logout run without
 * a session; every other route first requires WebAuth to authorize the exchange. Handlers read a
 * JSON body through readJsonBody, or the query string for conversion status, and act on the shared
 * singletons DownloadManager, VideoConverter, AppSettings, WebAuth and License. Each handler
 * answers through sendJson or errorJson exactly once and then returns. Any exception that escapes
 * a handler is logged and reported as a 500 with the exception message.
 */
package wdm.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.turn.ttorrent.client.SharedTorrent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import app.AppSettings;
import app.DownloadItem;
import app.DownloadManager;
import wdm.downloaders.DownloadStatus;
import wdm.downloaders.Downloader.DashDownloadRequest;
import wdm.downloaders.Downloader.DownloadRequest;
import wdm.downloaders.Downloader.HlsDownloader;
import wdm.downloaders.Downloader.TorrentDownloadRequest;
import wdm.network.http.HttpHeader;
import wdm.network.http.HttpHeaders;
import app.thumbnail.QualitySelector;
import app.thumbnail.YtDlpExtractor;
import app.util.FileLogger;
import app.util.MediaUtils;
import app.util.SizeFormat;
import wdm.license.License;

/**
 * API REST JSON des endpoints /api/*.
 */
public class ApiHandler implements HttpHandler {

    /**
     * Routes on exact path equality with the first match winning, so "/api/downloads" and
     * "/api/downloads/add" never collide. Each branch returns right after its handler, so no
     * exchange gets two responses. A preflight OPTIONS request for any path is answered before
     * authentication.
     */
    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();

        // OPTIONS gets 204 with length -1, which tells HttpExchange to send no body. No Allow or
        // CORS headers are added here.
        if ("OPTIONS".equalsIgnoreCase(method)) {
            ex.sendResponseHeaders(204, -1);
            return;
        }

        // The three auth routes must stay above the authorization check; otherwise a client
        // without a session could never log in or learn that it is logged out.
        try {
            // Login sans authentification
            if ("/api/auth/login".equals(path)) { login(ex); return; }
            if ("/api/auth/check".equals(path)) { checkAuth(ex); return; }
            if ("/api/auth/logout".equals(path)) { logout(ex); return; }

            // Toutes les autres routes nécessitent auth
            if (!WebAuth.getInstance().isAuthorized(ex)) {
                // Every path below this point, including unknown ones, needs an authorized
                // session, so an unauthorized client gets 401 rather than 404 for a wrong path.
                sendJson(ex, 401, errorJson("Non autoris\u00e9 - Veuillez vous connecter"));
                return;
            }

            // Only GET is accepted on the list route; any other method gets 405 instead of falling
            // through to the 404 at the end.
            if ("/api/downloads".equals(path)) {
                if ("GET".equalsIgnoreCase(method)) listDownloads(ex);
                else sendJson(ex, 405, errorJson("M\u00e9thode non autoris\u00e9e"));
                return;
            }

            // ═══ LICENCE ═══
            if ("/api/license/status".equals(path)) {
                // The method check is written negatively here, but it has the same effect as on
                // the other routes: only GET reaches getLicenseStatus.
                if (!"GET".equalsIgnoreCase(method)) sendJson(ex, 405, errorJson("M\u00e9thode non autoris\u00e9e"));
                else getLicenseStatus(ex);
                return;
            }
            // activateLicense enforces POST itself, because it reads the body with its own bounded
            // reader instead of readJsonBody.
            if ("/api/license/activate".equals(path)) { activateLicense(ex); return; }

            // Réglages serveur
            if ("/api/server/settings".equals(path)) {
                // One path serves two methods: GET reads the four limits and POST replaces all of
                // them at once.
                if ("GET".equalsIgnoreCase(method)) getSettings(ex);
                else if ("POST".equalsIgnoreCase(method)) updateSettings(ex);
                else sendJson(ex, 405, errorJson("M\u00e9thode non autoris\u00e9e"));
                return;
            }
            // Sessions ouvertes
            if ("/api/server/sessions".equals(path)) {
                if ("GET".equalsIgnoreCase(method)) getSessions(ex);
                else sendJson(ex, 405, errorJson("M\u00e9thode non autoris\u00e9e"));
                return;
            }
            // The revoke route checks for POST inside revokeSession, so GET on this path gets 405
            // from there.
            if ("/api/server/sessions/revoke".equals(path)) { revokeSession(ex); return; }

            // None of the download and conversion routes from here down checks the HTTP method.
            // They read their parameters from a JSON body, except conversion status, which reads
            // the query string.
            if ("/api/downloads/add".equals(path)) { addDownload(ex); return; }
            if ("/api/downloads/remote-add".equals(path)) { addRemoteDownload(ex); return; }
            if ("/api/downloads/pause".equals(path)) { pauseDownload(ex); return; }
            if ("/api/downloads/resume".equals(path)) { resumeDownload(ex); return; }
            if ("/api/downloads/delete".equals(path)) { deleteDownload(ex); return; }

            if ("/api/downloads/delete-original".equals(path)) { deleteOriginalFile(ex); return; }
            if ("/api/conversion/delete".equals(path)) { deleteConversion(ex); return; }
            if ("/api/conversion/cancel".equals(path)) { cancelConversion(ex); return; }
            if ("/api/conversion/formats".equals(path)) { listFormats(ex); return; }
            if ("/api/conversion/start".equals(path)) { startConversion(ex); return; }
            if ("/api/conversion/status".equals(path)) { getConversionStatus(ex); return; }
            if ("/api/stats".equals(path)) { getStats(ex); return; }

            if ("/api/i18n".equals(path)) { getI18n(ex); return; }

            // Reached only by an authorized request whose path matched no route above.
            sendJson(ex, 404, errorJson("Endpoint API non trouv\u00e9"));
        } catch (Exception e) {
            // The message is logged and FileLogger.log gets the exception itself; the client
            // receives only the message text inside the 500 error object.
            FileLogger.writeLine("[ApiHandler] Erreur: " + e.getMessage());
            FileLogger.log(e);
            sendJson(ex, 500, errorJson("Erreur serveur: " + e.getMessage()));
        }
    }

    // ================================================================
    //  RÉGLAGES SERVEUR
    // ================================================================

    private void getSettings(HttpExchange ex) throws IOException {
        // Returns the current values of the four limits that updateSettings accepts, using the
        // same JSON keys, so a client can send the object straight back after editing it.
        AppSettings s = AppSettings.getInstance();
        JSONObject o = new JSONObject();
        o.put("maxDownloads", s.getMaxDownloads());
        o.put("speedLimit", s.getSpeedLimit());
        o.put("maxSegments", s.getMaxSegments());
        o.put("maxSessions", s.getMaxSessions());
        sendJson(ex, 200, o);
    }

    /**
     * All four fields are required in the same request, and nothing is changed unless all of them
     * are valid. On success the four setters run in order and then save() is called once to store
     * them.
     */
    private void updateSettings(HttpExchange ex) throws IOException {
        JSONObject body = readJsonBody(ex);
        Integer maxDl = readInt(body, "maxDownloads");
        Integer speed = readInt(body, "speedLimit");
        Integer segs  = readInt(body, "maxSegments");
        Integer sess  = readInt(body, "maxSessions");
        // Accepted ranges, inclusive: maxDownloads 1–1000, speedLimit 0–10000000, maxSegments
        // 1–32, maxSessions 0–1000. For example maxSegments 33 or a missing speedLimit sends the
        // whole request to 400, while speedLimit 0 is accepted. The error text lists the same
        // bounds.
        if (maxDl == null || maxDl < 1 || maxDl > 1000
         || speed == null || speed < 0 || speed > 10000000
         || segs == null || segs < 1 || segs > 32
         || sess == null || sess < 0 || sess > 1000) {
            sendJson(ex, 400, errorJson("Valeurs invalides: t\u00e9l\u00e9chargements 1\u20131000, d\u00e9bit 0\u201310000000 Ko/s, segments 1\u201332, sessions 0\u20131000"));
            return;
        }
        // Validation is already complete here, so the settings object never holds a mix of old and
        // new values from one request.
        AppSettings s = AppSettings.getInstance();
        s.setMaxDownloads(maxDl);
        s.setSpeedLimit(speed);
        s.setMaxSegments(segs);
        s.setMaxSessions(sess);
        s.save();
        JSONObject o = new JSONObject();
        o.put("success", true);
        o.put("message", "R\u00e9glages enregistr\u00e9s");
        sendJson(ex, 200, o);
    }

    /**
     * Turns a JSON number into an int, or returns null when the body is null, the key is missing,
     * or the value is not a Number. The value must be integral and fit in an int. For example 3 or
     * 3.0 give 3, while 2.5, "3", true and 3e10 all give null.
     */
    private Integer readInt(JSONObject body, String key) {
        if (body == null || !(body.get(key) instanceof Number)) return null;
        double d = ((Number) body.get(key)).doubleValue();
        // Math.rint rounds to the nearest integer, so only a fractional value fails the equality
        // test. The range check before the cast stops (int) from clamping out-of-range doubles to
        // Integer.MIN_VALUE or Integer.MAX_VALUE.
        if (d != Math.rint(d) || d < Integer.MIN_VALUE || d > Integer.MAX_VALUE) return null;
        return (int) d;
    }

    /**
     * Reports the configured session limit, the sessions known to WebAuth, and the id of the
     * caller's own session, so a client can tell which entry in the list is its own.
     */
    private void getSessions(HttpExchange ex) throws IOException {
        JSONObject o = new JSONObject();
        o.put("maxSessions", AppSettings.getInstance().getMaxSessions());
        o.put("sessions", WebAuth.getInstance().listSessions());
        o.put("currentSession", WebAuth.getInstance().getSessionId(ex));
        sendJson(ex, 200, o);
    }

    /**
     * Accepts only POST. It passes the body's "id" to WebAuth and maps the boolean result to 200
     * or 404. The success field always mirrors that boolean.
     */
    private void revokeSession(HttpExchange ex) throws IOException {
        if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
            sendJson(ex, 405, errorJson("M\u00e9thode non autoris\u00e9e"));
            return;
        }
        JSONObject body = readJsonBody(ex);
        // A missing body, a missing id or a non-string id is turned into an empty string rather
        // than null before it reaches WebAuth.
        String id = body != null && body.get("id") instanceof String ? (String) body.get("id") : "";
        JSONObject o = new JSONObject();
        boolean ok = WebAuth.getInstance().revokeSession(id);
        o.put("success", ok);
        if (!ok) o.put("error", "Session introuvable");
        sendJson(ex, ok ? 200 : 404, o);
    }

    // ================================================================
    //  LICENCE
    // ================================================================

    private void getLicenseStatus(HttpExchange ex) throws IOException {
        // Read-only: this returns licenseJson with 200 and has no side effects.
        sendJson(ex, 200, licenseJson());
    }

    /**
     * Accepts only POST and reads the body with its own size cap instead of readJsonBody. The
     * trimmed "key" must be 8–256 characters before License.activate is called. A non-null error
     * string from activate becomes a 400; both outcomes carry the license state as it stands after
     * the attempt.
     */
    private void activateLicense(HttpExchange ex) throws IOException {
        if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
            sendJson(ex, 405, errorJson("M\u00e9thode non autoris\u00e9e"));
            return;
        }

        // Lecture bornée du corps de la requête.
        StringBuilder raw = new StringBuilder();
        // The cap is counted in decoded UTF-8 characters, not bytes, because the check below uses
        // the StringBuilder length.
        final int maxBodyBytes = 1024;
        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8))) {
            char[] buffer = new char[512];
            int read;
            while ((read = br.read(buffer)) != -1) {
                // The size check runs before each append, so the builder never holds more than
                // 1024 characters. For example, after 1000 characters a further read of 100
                // triggers 413 even if the client sent nothing more.
                if (raw.length() + read > maxBodyBytes) {
                    sendJson(ex, 413, errorJson("Requ\u00eate trop volumineuse"));
                    return;
                }
                raw.append(buffer, 0, read);
            }
        }

        JSONObject body;
        try {
            // Parsing is done separately so that a body that is valid JSON but not an object, such
            // as an array or a bare string, is also rejected with 400.
            Object parsed = new JSONParser().parse(raw.toString());
            if (!(parsed instanceof JSONObject)) {
                sendJson(ex, 400, errorJson("Corps JSON invalide"));
                return;
            }
            body = (JSONObject) parsed;
        } catch (Exception e) {
            sendJson(ex, 400, errorJson("Corps JSON invalide"));
            return;
        }

        Object keyObj = body.get("key");
        // A non-string key, for example a number, becomes "" and then fails the length check
        // below.
        String key = keyObj instanceof String ? ((String) keyObj).trim() : "";
        if (key.length() < 8 || key.length() > 256) {
            sendJson(ex, 400, errorJson("Cl\u00e9 de licence invalide"));
            return;
        }
        // License.activate signals success by returning null and failure by returning an error
        // text, which is appended to the French prefix in the response.
        String err = License.getInstance().activate(key);
        key = "";
        // The failure response still includes licenseJson, so the client can show the state and
        // error code that License kept after the failed attempt.
        if (err != null) {
            JSONObject o = errorJson("Activation impossible: " + err);
            o.put("license", licenseJson());
            sendJson(ex, 400, o);
            return;
        }

        JSONObject o = new JSONObject();
        o.put("success", true);
        o.put("license", licenseJson());
        sendJson(ex, 200, o);
    }

    /**
     * Builds the license view shared by the status route and both activation outcomes. State is
     * sent by enum name; the other four fields are copied from License as they are.
     */
    private JSONObject licenseJson() {
        License lic = License.getInstance();
        JSONObject o = new JSONObject();
        o.put("state", lic.getState().name());
        o.put("deviceId", lic.getMachineId());
        o.put("daysLeft", lic.getDaysLeft());
        o.put("end", lic.getExpiresAt());
        o.put("error", lic.getErrorCode());
        return o;
    }

    // ================================================================
    //  AUTH
    // ================================================================

    private void login(HttpExchange ex) throws IOException {
        // Username and password are taken from the JSON body; a missing body gives nulls for both.
        // The cast is done directly, so a non-string value throws and ends as a 500 through
        // handle.
        JSONObject body = readJsonBody(ex);
        String pw = body != null ? (String) body.get("password") : null;
        String user = body != null ? (String) body.get("username") : null;
        // The client IP and User-Agent are passed to WebAuth.login together with the credentials.
        String ip = ex.getRemoteAddress().getAddress().getHostAddress();
        // The session limit is checked only when the credentials are correct. Wrong credentials
        // therefore still get 401, and only a valid login that would exceed the limit gets 429.
        WebAuth auth = WebAuth.getInstance();
        // Limite de sessions atteinte : une nouvelle connexion avec identifiants valides est refusée.
        if (auth.isSessionLimitReached() && auth.checkCredentials(user, pw)) {
            sendJson(ex, 429, errorJson("Nombre maximal de sessions atteint"));
            return;
        }
        // WebAuth.login returns a session token on success and null on failure; this handler uses
        // only that distinction.
        String token = auth.login(user, pw, ip,
                ex.getRequestHeaders().getFirst("User-Agent"));
        // The token goes both into a cookie and into the JSON body. The cookie's Max-Age of 30 *
        // 24 * 3600 = 2592000 seconds keeps it for 30 days; HttpOnly keeps it away from page
        // scripts, and SameSite=Strict keeps it off cross-site requests.
        if (token != null) {
            // Cookie de session : token stocké côté client
            ex.getResponseHeaders().add("Set-Cookie",
                    "wdm_session=" + token + "; Path=/; Max-Age=" + (30 * 24 * 3600) + "; HttpOnly; SameSite=Strict");
            JSONObject o = new JSONObject();
            o.put("success", true);
            o.put("token", token);
            o.put("message", "Connexion r\u00e9ussie");
            sendJson(ex, 200, o);
        } else {
            // The same message is returned whether the username or the password is wrong.
            sendJson(ex, 401, errorJson("Identifiants incorrects"));
        }
    }

    /**
     * Always answers 200 so a client can poll it without treating "not logged in" as an error. The
     * username is added only when authorized.
     */
    private void checkAuth(HttpExchange ex) throws IOException {
        boolean ok = WebAuth.getInstance().isAuthorized(ex);
        JSONObject o = new JSONObject();
        o.put("authenticated", ok);
        if (ok) o.put("username", WebAuth.getInstance().getUsername());
        sendJson(ex, 200, o);
    }

    private void logout(HttpExchange ex) throws IOException {
        WebAuth.getInstance().logout(ex);
        // Overwrites the session cookie with an empty value and Max-Age=0 so the browser drops it,
        // after WebAuth has ended the session for this exchange.
        ex.getResponseHeaders().add("Set-Cookie", "wdm_session=; Path=/; Max-Age=0");
        JSONObject o = new JSONObject(); o.put("success", true);
        sendJson(ex, 200, o);
    }

    // ================================================================
    //  DOWNLOADS
    // ================================================================

    private void listDownloads(HttpExchange ex) throws IOException {
        // Builds one JSON object for every item DownloadManager returns for the "ALL" query. Live
        // values from DownloadStatus are layered over the stored item values, and then file
        // presence and conversion data are added.
        JSONArray list = new JSONArray();
        DownloadManager mgr = DownloadManager.getInstance();
        // Ids can outlive their items between the query and getItem, so a null item is skipped
        // rather than failing the whole list.
        for (String id : mgr.queryIds(0, 0, null, "ALL")) {
            DownloadItem di = mgr.getItem(id);
            if (di == null) continue;
            JSONObject o = new JSONObject();
            o.put("id", di.getId());
            o.put("file", di.getFileName());
            o.put("folder", mgr.getFolder(di));
            long size = di.getSize();
            long downloaded = di.getDownloaded();
            int progress = di.getProgress();
            float speed = 0f;
            String eta = "---";

            // When a live status exists, its speed, progress, downloaded count and ETA replace the
            // stored values. Its total size is used only when positive, so an unknown total (0)
            // does not erase a stored size.
            DownloadStatus st = mgr.getStatus(id);
            if (st != null) {
                speed = st.getSpeed();
                progress = st.getProgress();
                downloaded = st.getDownloaded();
                if (st.getTotalSize() > 0) size = st.getTotalSize();
                eta = st.getEta();
            }

            // A finished item always shows 100%, and downloaded equals size when a size is known.
            // For example, an item with size 500 and a stale downloaded count of 480 is reported
            // as 500 of 500.
            if (di.getState() == DownloadItem.STATE_DONE) {
                progress = 100;
                if (size > 0) downloaded = size;
            }

            // sizeStr is "Inconnu" for size 0 or below; downloadedStr is always formatted, even
            // when it is zero.
            o.put("size", size);
            o.put("sizeStr", size > 0 ? SizeFormat.format(size) : "Inconnu");
            o.put("downloaded", downloaded);
            o.put("downloadedStr", SizeFormat.format(downloaded));
            o.put("progress", progress);
            o.put("speed", speed);
            o.put("speedStr", formatSpeed(speed));
            o.put("eta", eta);
            o.put("state", di.getState());
            o.put("stateStr", stateLabel(di.getState(), st));
            o.put("category", di.getCategory());
            o.put("categoryStr", categoryLabel(di.getCategory()));
            o.put("date", di.getDate());
            o.put("dateStr", di.getDateString());
            // An item counts as video either by its stored category or by its file extension, so a
            // video saved under another category is still flagged.
            o.put("isVideo", di.getCategory() == DownloadItem.CATEGORY_VIDEO || di.getFileName() != null && isVideoFile(di.getFileName()));

            // Vérifie si le fichier existe sur le disque
            java.io.File dlFile = new java.io.File(mgr.getFolder(di), di.getFileName());
            // A zero-length file counts as missing. The item's own folder is checked first, then
            // the general download directory, matching the two places deleteDownload and
            // deleteOriginalFile remove files from.
            boolean fileExists = dlFile.exists() && dlFile.length() > 0;
            if (!fileExists) {
                java.io.File dlFile2 = new java.io.File(AppSettings.getInstance().getDownloadDir(), di.getFileName());
                fileExists = dlFile2.exists() && dlFile2.length() > 0;
            }
            o.put("fileExists", fileExists);

            // Fichiers convertis disponibles
            java.util.List<VideoConverter.ConvertedFile> converted =
                    VideoConverter.getInstance().getConvertedFiles(di);
            // Converted outputs are listed for every item, and an empty array is sent when there
            // are none.
            JSONArray convArr = new JSONArray();
            for (VideoConverter.ConvertedFile cf : converted) convArr.add(cf.toJson());
            o.put("convertedFiles", convArr);

            // Tâche de conversion active
            VideoConverter.ConversionTask task =
                    VideoConverter.getInstance().getTask(id);
            // conversionTask is added only while VideoConverter has a task for this id, so clients
            // must treat the key as optional.
            if (task != null) o.put("conversionTask", task.toJson());

            list.add(o);
        }
        sendJson(ex, 200, list);
    }

    /**
     * Adds a download from a URL by trying three strategies in order: yt-dlp extraction for known
     * video hosts, a magnet link, and otherwise a plain HTTP download. Each successful strategy
     * registers the request with DownloadManager, optionally schedules auto-conversion, and
     * replies with the request id and the chosen file name.
     */
    private void addDownload(HttpExchange ex) throws IOException {
        JSONObject body = readJsonBody(ex);
        if (body == null || !body.containsKey("url")) {
            sendJson(ex, 400, errorJson("Param\u00e8tre 'url' manquant"));
            return;
        }
        // The url is cast and trimmed without a type check, so a non-string url throws and is
        // answered as a 500 by handle.
        String url = ((String) body.get("url")).trim();
        String customName = body.containsKey("fileName") ? ((String) body.get("fileName")).trim() : null;
        // A fileName that is empty after trimming is treated as absent, so the name is then
        // derived from the URL or the video title.
        if (customName != null && customName.isEmpty()) customName = null;

        // Checked after trimming, so a URL made only of spaces is rejected here.
        if (url.isEmpty()) {
            sendJson(ex, 400, errorJson("L'URL ne peut pas \u00eatre vide"));
            return;
        }

        // ---- AUTO-CONVERSION OPTION ----
        String autoConvertFormat = body.containsKey("autoConvert") ? (String) body.get("autoConvert") : null;

        FileLogger.writeLine("[WDM-WEB] Ajout t\u00e9l\u00e9chargement pour URL: " + url);
        // From here on, every branch that registers a download calls DownloadManager.addDownload
        // with the same trailing arguments: true, "", 0, 0.
        DownloadManager mgr = DownloadManager.getInstance();

        // Détection des liens vidéo streaming (YouTube, TikTok, Facebook, etc.)
        if (isStreamingUrl(url)) {
            try {
                FileLogger.writeLine("[WDM-WEB] D\u00e9tection lien vid\u00e9o streaming/YouTube -> parsing yt-dlp");
                YtDlpExtractor extractor = new YtDlpExtractor(url, null, null);
                extractor.fetchVideos();
                java.util.ArrayList<QualitySelector.Candidate> videos = extractor.getVideos();

                // If extraction yields no videos or the first has no formats, control falls
                // through to the magnet and direct-HTTP paths. The same fallback happens when any
                // exception is thrown, which is caught and logged below.
                if (videos != null && !videos.isEmpty()) {
                    QualitySelector.Candidate video = videos.get(0);
                    if (video.formats != null && !video.formats.isEmpty()) {
                        // Format présélectionné
                        video.selectedIndex = QualitySelector.pickIndex(video.formats, AppSettings.getInstance().getFormatPreference());
                        // pickIndex chooses the format from the user's stored preference. The
                        // index is also stored on the candidate before the format is read.
                        QualitySelector.ParsedFormat selected = video.formats.get(video.selectedIndex);
                        String videoTitle = video.title != null ? video.title : "video";
                        // Déterminer l'extension appropriée pour le format sélectionné
                        String ext = selected.extension;
                        // The default name is the sanitized title plus the format's extension. For
                        // example, a title "My clip" with extension "mp4" becomes the sanitized
                        // form of "My clip" followed by ".mp4".
                        String fileName = MediaUtils.sanitizeFileName(videoTitle) + "." + ext;
                        // When the client sent a fileName, it replaces the generated name as
                        // given, without adding the format's extension.
                        if (customName != null) fileName = customName;

                        // Construire la requête téléchargement appropriée selon le format
                        DownloadRequest request = null;
                        // The request class follows the format type. DASH gets separate video and
                        // audio URLs with their own headers, HLS gets a playlist download, and any
                        // other type is a single direct download. In every case the extractor's
                        // headers are copied into the request.
                        switch (selected.type) {
                            case QualitySelector.TYPE_DASH: {
                                DashDownloadRequest dash = new DashDownloadRequest();
                                // The first video URL is preferred; when the format lists none,
                                // the format's single url is used instead. An audio URL is set
                                // only when one is listed.
                                dash.setUrl(selected.videoUrls != null && selected.videoUrls.length > 0 ? selected.videoUrls[0] : selected.url);
                                if (selected.audioUrls != null && selected.audioUrls.length > 0) {
                                    dash.setAudioUrl(selected.audioUrls[0]);
                                }
                                for (HttpHeader h : selected.headers) dash.getHeaders().add(h);
                                for (HttpHeader h : selected.audioHeaders) dash.getAudioHeaders().add(h);
                                request = dash;
                                break;
                            }
                            case QualitySelector.TYPE_HLS: {
                                HlsDownloader hls = new HlsDownloader();
                                hls.setUrl(selected.url);
                                for (HttpHeader h : selected.headers) hls.getHeaders().add(h);
                                request = hls;
                                break;
                            }
                            default: {
                                DownloadRequest direct = new DownloadRequest();
                                direct.setUrl(selected.url);
                                for (HttpHeader h : selected.headers) direct.getHeaders().add(h);
                                request = direct;
                                break;
                            }
                        }

                        // Extracted videos always go to the video category's folder, whatever the
                        // file name's extension.
                        String dlFolder = mgr.folderForCategory(DownloadItem.CATEGORY_VIDEO);
                        mgr.addDownload(fileName, dlFolder, request, true, "", 0, 0);

                        // Auto-conversion is scheduled only after addDownload has run, using the
                        // request's id, and only when the format string is non-blank.
                        if (autoConvertFormat != null && !autoConvertFormat.trim().isEmpty()) {
                            VideoConverter.getInstance().scheduleAutoConvert(request.getId(), autoConvertFormat);
                        }

                        JSONObject result = new JSONObject();
                        result.put("success", true);
                        result.put("id", request.getId());
                        result.put("title", videoTitle);
                        result.put("fileName", fileName);
                        result.put("message", "T\u00e9l\u00e9chargement vid\u00e9o lanc\u00e9 avec succ\u00e8s");
                        sendJson(ex, 200, result);
                        return;
                    }
                }
            } catch (Exception e) {
                // Extraction failures are not reported to the client; the URL is then handled as a
                // magnet or a direct download.
                FileLogger.writeLine("[WDM-WEB] \u00c9chec parsing yt-dlp (" + e.getMessage() + "), basculement en t\u00e9l\u00e9chargement HTTP direct");
            }
        }

        // Détection des liens magnet
        if (url != null && url.toLowerCase().startsWith("magnet:")) {
            // The magnet URI is stored both as the magnet source and as the request URL.
            TorrentDownloadRequest trequest = new TorrentDownloadRequest();
            trequest.setMagnetUri(url);
            trequest.setUrl(url);

            String fileName = customName;
            if (fileName == null || fileName.isEmpty()) {
                // Extraire la partie "dn=" de l'URL magnet s'il y en a une, sinon fallback
                fileName = "torrent_" + System.currentTimeMillis();
                // Without a client name, the file name is taken from the magnet's "dn=" parameter,
                // URL-decoded, up to the next '&'. For example "magnet:?xt=abc&dn=My%20Show&tr=x"
                // gives "My Show". Without dn, or if decoding throws, the "torrent_" name with the
                // current millisecond time is kept.
                try {
                    int dnIdx = url.indexOf("dn=");
                    if (dnIdx >= 0) {
                        int endIdx = url.indexOf('&', dnIdx);
                        String dnEncoded = (endIdx >= 0) ? url.substring(dnIdx + 3, endIdx) : url.substring(dnIdx + 3);
                        fileName = java.net.URLDecoder.decode(dnEncoded, "UTF-8");
                    }
                } catch (Exception ignored) {}
            }

            // Unlike the direct branch, the magnet name is always passed through sanitizeFileName,
            // whether it came from the client or from dn.
            String safeName = MediaUtils.sanitizeFileName(fileName);
            mgr.addDownload(safeName, mgr.folderForCategory(DownloadItem.CATEGORY_TORRENT), trequest, true, "", 0, 0);

            if (autoConvertFormat != null && !autoConvertFormat.trim().isEmpty()) {
                VideoConverter.getInstance().scheduleAutoConvert(trequest.getId(), autoConvertFormat);
            }

            JSONObject result = new JSONObject();
            result.put("success", true);
            result.put("id", trequest.getId());
            result.put("fileName", safeName);
            result.put("message", "T\u00e9l\u00e9chargement Torrent (Magnet) ajout\u00e9 avec succ\u00e8s");
            sendJson(ex, 200, result);
            return;
        }

        // Fallback classique pour les téléchargements HTTP directs
        DownloadRequest request = new DownloadRequest();
        request.setUrl(url);

        // Name priority: the client's fileName, then the name MediaUtils extracts from the URL,
        // then "download_" plus the current millisecond time when that is null or empty.
        String fileName = customName;
        if (fileName == null) {
            fileName = MediaUtils.fileNameFromUrl(url);
            if (fileName == null || fileName.isEmpty()) {
                fileName = "download_" + System.currentTimeMillis();
            }
        }

        // The target folder follows the category MediaUtils derives from the file name's
        // extension, so the chosen name also decides where the file is stored.
        String dlFolder = mgr.folderForCategory(MediaUtils.classifyExtension(fileName));
        mgr.addDownload(fileName, dlFolder, request, true, "", 0, 0);

        if (autoConvertFormat != null && !autoConvertFormat.trim().isEmpty()) {
            VideoConverter.getInstance().scheduleAutoConvert(request.getId(), autoConvertFormat);
        }

        JSONObject result = new JSONObject();
        result.put("success", true);
        result.put("id", request.getId());
        result.put("fileName", fileName);
        result.put("message", "T\u00e9l\u00e9chargement direct ajout\u00e9");
        sendJson(ex, 200, result);
    }

    /**
     * Accepts only POST. Adds a download described by a JSON body that can carry a type, a second
     * (audio) URL, headers, cookies, a torrent file or a magnet link. Torrents are handled and
     * answered first. Otherwise exactly one request object is built (DASH, HLS, yt-dlp extraction,
     * or direct HTTP), and then cookies, name and folder are applied to it.
     */
    private void addRemoteDownload(HttpExchange ex) throws IOException {
        if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
            sendJson(ex, 405, errorJson("M\u00e9thode non autoris\u00e9e"));
            return;
        }

        JSONObject body = readJsonBody(ex);
        if (body == null) {
            sendJson(ex, 400, errorJson("Corps JSON invalide"));
            return;
        }

        // The url is cast without a type check, so a non-string value throws and ends as a 500;
        // only null or blank text gets the 400 below.
        final String url = (String) body.get("url");
        if (url == null || url.trim().isEmpty()) {
            sendJson(ex, 400, errorJson("L'URL ne peut pas \u00eatre vide"));
            return;
        }

        String fileName = (String) body.get("fileName");
        String type = (String) body.get("type");
        String url2 = (String) body.get("url2");
        String autoConvertFormat = body.containsKey("autoConvert") ? (String) body.get("autoConvert") : null;
        DownloadRequest req = null;
        // The torrent path is taken when the type is TORRENT (any case), when a torrentBase64
        // field is present, or when the url starts with "magnet:". The magnet check here is
        // case-sensitive, unlike the one in addDownload.
        boolean torrent = "TORRENT".equalsIgnoreCase(type) || body.containsKey("torrentBase64") || (url != null && url.startsWith("magnet:"));

        // The torrent branch always returns at its end, so the cookie and header handling further
        // down never applies to torrents.
        if (torrent) {
            String finalName = (String) body.get("torrentFileName");
            if (finalName == null || finalName.isEmpty()) {
                // Name used for the stored .torrent file: torrentFileName, else fileName, else
                // "download.torrent". ".torrent" is appended unless already present or the url is
                // a magnet. For example torrentFileName "show" becomes "show.torrent".
                finalName = (fileName != null && !fileName.isEmpty()) ? fileName : "download.torrent";
            }
            if (!finalName.toLowerCase().endsWith(".torrent") && !(url != null && url.startsWith("magnet:"))) {
                finalName += ".torrent";
            }

            TorrentDownloadRequest trequest = new TorrentDownloadRequest();
            String finalDir = DownloadManager.getInstance().folderForCategory(DownloadItem.CATEGORY_TORRENT);
            // Display name: the client's fileName when given, else the stored name with a trailing
            // ".torrent" removed case-insensitively. For example "Show.TORRENT" gives "Show". It
            // is replaced again below if the torrent file can be parsed.
            String safeTorrentName = (fileName != null && !fileName.isEmpty()) ? fileName : finalName.replaceFirst("(?i)\\.torrent$", "");

            String base64 = (String) body.get("torrentBase64");
            if (base64 != null && !base64.trim().isEmpty()) {
                try {
                    // The standard Base64 decoder throws IllegalArgumentException on malformed
                    // input; that exception is mapped to 400 in the catch below.
                    byte[] torrentBytes = Base64.getDecoder().decode(base64.trim());
                    java.io.File targetDir = new java.io.File(AppSettings.getInstance().getTorrentDir());
                    targetDir.mkdirs();
                    // getName keeps only the last path element of the name, and the millisecond
                    // prefix keeps two uploads with the same name from overwriting each other.
                    String storedName = new java.io.File(finalName).getName();
                    java.io.File torrentFile = new java.io.File(targetDir, System.currentTimeMillis() + "_" + storedName);
                    // Both paths are canonicalized before comparing, so a name that would resolve
                    // outside the torrent directory is refused before anything is written.
                    if (!torrentFile.getCanonicalFile().toPath().startsWith(targetDir.getCanonicalFile().toPath())) {
                        throw new IOException("Nom de fichier torrent invalide: " + finalName);
                    }
                    java.nio.file.Files.write(torrentFile.toPath(), torrentBytes);

                    trequest.setTorrentFile(torrentFile.getAbsolutePath());
                    trequest.setUrl("torrent://" + torrentFile.getName());

                    try {
                        // When the uploaded file parses as a torrent, its own name replaces the
                        // derived display name. A parse failure is ignored and the earlier name is
                        // kept.
                        SharedTorrent st = SharedTorrent.fromFile(torrentFile, new java.io.File(finalDir));
                        safeTorrentName = st.getName();
                    } catch (Exception ignored) {}
                } catch (Exception ex2) {
                    FileLogger.writeLine("[ApiHandler] Erreur d\u00e9codage torrent: " + ex2.getMessage());
                    // Decoding errors give 400, while write or other failures give 500. In both
                    // cases the error message is returned to the client and nothing is added to
                    // DownloadManager.
                    sendJson(ex, ex2 instanceof IllegalArgumentException ? 400 : 500, errorJson("Erreur d\u00e9codage torrent: " + ex2.getMessage()));
                    return;
                }
            } else if (url != null && url.startsWith("magnet:")) {
                // The magnet is used only when no torrentBase64 was sent; an uploaded file takes
                // precedence over a magnet url in the same body.
                trequest.setMagnetUri(url);
                trequest.setUrl(url);
            }

            // The display name is sanitized once here, whichever of the three sources it came
            // from.
            String safeFile = MediaUtils.sanitizeFileName(safeTorrentName);
            FileLogger.writeLine("[WDM-WEB] Ajout t\u00e9l\u00e9chargement TORRENT distant sur VPS: " + safeFile);
            DownloadManager.getInstance().addDownload(safeFile, finalDir, trequest, true, "", 0, 0);

            if (autoConvertFormat != null && !autoConvertFormat.trim().isEmpty()) {
                VideoConverter.getInstance().scheduleAutoConvert(trequest.getId(), autoConvertFormat);
            }

            JSONObject result = new JSONObject();
            result.put("success", true);
            result.put("id", trequest.getId());
            result.put("fileName", safeFile);
            result.put("message", "T\u00e9l\u00e9chargement Torrent lanc\u00e9 sur le VPS !");
            sendJson(ex, 200, result);
            return;
        }

        // DASH is chosen when the type says so or whenever a non-blank url2 is present, even if
        // type names something else. The audio URL and the audio headers are set only when
        // supplied.
        if ("DASH".equalsIgnoreCase(type) || (url2 != null && !url2.trim().isEmpty())) {
            // Téléchargement DASH (vidéo + audio séparés)
            DashDownloadRequest dreq = new DashDownloadRequest();
            dreq.setUrl(url);
            if (url2 != null && !url2.trim().isEmpty()) {
                dreq.setAudioUrl(url2);
            }
            // Video headers come from "headers" and audio headers from "headers2"; both are
            // filtered by applyHeaders.
            applyHeaders(dreq.getHeaders(), body.get("headers"));
            if (body.containsKey("headers2")) {
                applyHeaders(dreq.getAudioHeaders(), body.get("headers2"));
            }
            req = dreq;
        } else if ("HLS".equalsIgnoreCase(type)) {
            // Téléchargement HLS
            HlsDownloader hreq = new HlsDownloader();
            // HLS takes only the single url and its headers; url2 is ignored on this branch
            // because a non-blank url2 would already have selected DASH.
            hreq.setUrl(url);
            applyHeaders(hreq.getHeaders(), body.get("headers"));
            req = hreq;
        } else {
            // Si c'est une URL de streaming vidéo (YouTube, TikTok, etc.), tenter un parsing yt-dlp pour extraire l'URL de fichier direct !
            if (isStreamingUrl(url)) {
                try {
                    YtDlpExtractor extractor = new YtDlpExtractor(url, null, null);
                    extractor.fetchVideos();
                    java.util.ArrayList<QualitySelector.Candidate> videos = extractor.getVideos();
                    // Same extraction and format selection as in addDownload, including the
                    // fallback to a direct HTTP download when extraction yields nothing usable or
                    // throws.
                    if (videos != null && !videos.isEmpty()) {
                        QualitySelector.Candidate video = videos.get(0);
                        if (video.formats != null && !video.formats.isEmpty()) {
                            video.selectedIndex = QualitySelector.pickIndex(video.formats, AppSettings.getInstance().getFormatPreference());
                            QualitySelector.ParsedFormat selected = video.formats.get(video.selectedIndex);
                            String videoTitle = video.title != null ? video.title : "video";
                            String ext = selected.extension;
                            // Here the client's fileName is sanitized together with the generated
                            // name, unlike the yt-dlp branch of addDownload, which uses it
                            // unsanitized.
                            String fName = (fileName != null && !fileName.trim().isEmpty()) ? fileName : MediaUtils.sanitizeFileName(videoTitle) + "." + ext;
                            String safeFile = MediaUtils.sanitizeFileName(fName);

                            DownloadRequest vidReq = null;
                            switch (selected.type) {
                                case QualitySelector.TYPE_DASH: {
                                    DashDownloadRequest dash = new DashDownloadRequest();
                                    dash.setUrl(selected.videoUrls != null && selected.videoUrls.length > 0 ? selected.videoUrls[0] : selected.url);
                                    if (selected.audioUrls != null && selected.audioUrls.length > 0) {
                                        dash.setAudioUrl(selected.audioUrls[0]);
                                    }
                                    for (HttpHeader h : selected.headers) dash.getHeaders().add(h);
                                    for (HttpHeader h : selected.audioHeaders) dash.getAudioHeaders().add(h);
                                    vidReq = dash;
                                    break;
                                }
                                case QualitySelector.TYPE_HLS: {
                                    HlsDownloader hls = new HlsDownloader();
                                    hls.setUrl(selected.url);
                                    for (HttpHeader h : selected.headers) hls.getHeaders().add(h);
                                    vidReq = hls;
                                    break;
                                }
                                default: {
                                    DownloadRequest direct = new DownloadRequest();
                                    direct.setUrl(selected.url);
                                    for (HttpHeader h : selected.headers) direct.getHeaders().add(h);
                                    vidReq = direct;
                                    break;
                                }
                            }
                            // Transmission des headers additionnels injectés par le client
                            applyHeaders(vidReq.getHeaders(), body.get("headers"));
                            // The client's headers are added after the extractor's headers on the
                            // same request, so both sets are sent.
                            String finalDir = DownloadManager.getInstance().folderForCategory(DownloadItem.CATEGORY_VIDEO);
                            FileLogger.writeLine("[WDM-WEB] Ajout t\u00e9l\u00e9chargement distant vid\u00e9o pars\u00e9e via yt-dlp: " + safeFile);
                            DownloadManager.getInstance().addDownload(safeFile, finalDir, vidReq, true, "", 0, 0);
                            if (autoConvertFormat != null && !autoConvertFormat.trim().isEmpty()) {
                                VideoConverter.getInstance().scheduleAutoConvert(vidReq.getId(), autoConvertFormat);
                            }
                            JSONObject result = new JSONObject();
                            result.put("success", true);
                            result.put("id", vidReq.getId());
                            result.put("fileName", safeFile);
                            result.put("message", "T\u00e9l\u00e9chargement distant lanc\u00e9 (flux vid\u00e9o extrait)");
                            sendJson(ex, 200, result);
                            return;
                        }
                    }
                } catch (Exception e) {
                    FileLogger.writeLine("[WDM-WEB] yt-dlp non applicable (" + e.getMessage() + "), basculement en t\u00e9l\u00e9chargement HTTP direct");
                }
            }

            // Plain fallback: the url is used as given, with only the client's filtered headers.
            DownloadRequest httpReq = new DownloadRequest();
            httpReq.setUrl(url);
            applyHeaders(httpReq.getHeaders(), body.get("headers"));
            req = httpReq;
        }

        // ---- Application des cookies si présents (JSON Map ou JSON Array) ----
            if (body.containsKey("cookies")) {
            // Cookies from the body are merged into a single Cookie header on whichever request
            // was built above. Two shapes are accepted: an object such as {"a":"1","b":"2"} or an
            // array such as [{"name":"a","value":"1"}]. Both give "a=1; b=2".
            Object cookiesObj = body.get("cookies");
            if (cookiesObj instanceof java.util.Map) {
                // Format JSON Map standard : { "name": "value" }
                java.util.Map<?, ?> cookieMap = (java.util.Map<?, ?>) cookiesObj;
                StringBuilder cookieValue = new StringBuilder();
                for (java.util.Map.Entry<?, ?> entry : cookieMap.entrySet()) {
                    if (entry.getKey() != null && entry.getValue() != null) {
                        String cName = entry.getKey().toString().trim();
                        String cVal = entry.getValue().toString().trim();
                        // Pairs whose name or value is empty after trimming are dropped, and the
                        // "; " separator is added only between kept pairs.
                        if (!cName.isEmpty() && !cVal.isEmpty()) {
                            if (cookieValue.length() > 0) cookieValue.append("; ");
                            cookieValue.append(cName).append("=").append(cVal);
                        }
                    }
                }
                if (cookieValue.length() > 0) {
                    // The header is added only when at least one pair survived, so an empty cookie
                    // object adds nothing.
                    req.getHeaders().add("Cookie", cookieValue.toString());
                }
            } else if (cookiesObj instanceof JSONArray) {
                // Format JSON Array tableau de {"name", "value"}
                JSONArray cookiesArr = (JSONArray) cookiesObj;
                StringBuilder cookieValue = new StringBuilder();
                for (Object obj : cookiesArr) {
                    // In the array form, entries that are not objects are skipped. Name and value
                    // are cast to String directly, so a non-string value throws and ends as a 500.
                    if (obj instanceof JSONObject) {
                        JSONObject cookieObj = (JSONObject) obj;
                        String cName = (String) cookieObj.get("name");
                        String cVal = (String) cookieObj.get("value");
                        if (cName != null && cVal != null) {
                            cName = cName.trim();
                            cVal = cVal.trim();
                            if (!cName.isEmpty() && !cVal.isEmpty()) {
                                if (cookieValue.length() > 0) {
                                    cookieValue.append("; ");
                                }
                                cookieValue.append(cName).append("=").append(cVal);
                            }
                        }
                    }
                }
                if (cookieValue.length() > 0) {
                    req.getHeaders().add("Cookie", cookieValue.toString());
                }
            }
        }

        // Name priority matches addDownload's direct path: the client's fileName, then the
        // URL-derived name, then "download_" plus the current millisecond time.
        if (fileName == null || fileName.trim().isEmpty()) {
            fileName = MediaUtils.fileNameFromUrl(url);
            if (fileName == null || fileName.isEmpty()) {
                fileName = "download_" + System.currentTimeMillis();
            }
        }

        String safeFile = MediaUtils.sanitizeFileName(fileName);
        // The category, and through it the folder, comes from the sanitized name's extension, even
        // for DASH and HLS requests.
        int category = MediaUtils.classifyExtension(safeFile);
        String finalDir = DownloadManager.getInstance().folderForCategory(category);

        FileLogger.writeLine("[WDM-WEB] Ajout t\u00e9l\u00e9chargement distant: " + safeFile + " (URL: " + url + ", Type: " + type + ")");
        DownloadManager.getInstance().addDownload(safeFile, finalDir, req, true, "", 0, 0);

        if (autoConvertFormat != null && !autoConvertFormat.trim().isEmpty()) {
            VideoConverter.getInstance().scheduleAutoConvert(req.getId(), autoConvertFormat);
        }

        JSONObject result = new JSONObject();
        result.put("success", true);
        result.put("id", req.getId());
        result.put("fileName", safeFile);
        result.put("message", "T\u00e9l\u00e9chargement distant lanc\u00e9 sur le VPS avec tous les en-t\u00eates et cookies");
        sendJson(ex, 200, result);
    }

    /**
     * Copies client-supplied headers into the target collection. The input may be an array of
     * {"name","value"} objects or a plain name-to-value object. Names and values are trimmed, and
     * pairs are kept only when isValidHeader accepts them. Any other input shape, or null, adds
     * nothing.
     */
    private void applyHeaders(HttpHeaders headers, Object headersObj) {
        if (headersObj == null) return;
        if (headersObj instanceof JSONArray) {
            JSONArray arr = (JSONArray) headersObj;
            for (Object obj : arr) {
                // Non-object array entries are skipped. A non-string name or value throws
                // ClassCastException and ends as a 500 through handle.
                if (obj instanceof JSONObject) {
                    JSONObject hObj = (JSONObject) obj;
                    String name = (String) hObj.get("name");
                    String value = (String) hObj.get("value");
                    if (isValidHeader(name, value)) {
                        headers.add(name.trim(), value.trim());
                    }
                }
            }
        } else if (headersObj instanceof java.util.Map) {
            // In the object form, keys and values are turned into text with toString, so a numeric
            // value such as 5 is sent as "5".
            java.util.Map<?, ?> map = (java.util.Map<?, ?>) headersObj;
            for (java.util.Map.Entry<?, ?> entry : map.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    String name = entry.getKey().toString();
                    String value = entry.getValue().toString();
                    if (isValidHeader(name, value)) {
                        headers.add(name.trim(), value.trim());
                    }
                }
            }
        }
    }

    /**
     * Rejects null or blank names and values, and names starting with ':'. Such pseudo-header
     * names, for example ":authority", may appear in headers copied from a client and are not sent
     * as ordinary request headers.
     */
    private boolean isValidHeader(String name, String value) {
        if (name == null || value == null) return false;
        String trimmedName = name.trim();
        String trimmedValue = value.trim();
        if (trimmedName.isEmpty() || trimmedValue.isEmpty()) return false;
        if (trimmedName.startsWith(":")) return false; // ex: :authority, :method
        return true;
    }

    /**
     * Requires a string id in the body and always answers success once DownloadManager.pause
     * returns; it does not check that the id exists.
     */
    private void pauseDownload(HttpExchange ex) throws IOException {
        JSONObject body = readJsonBody(ex);
        String id = body != null ? (String) body.get("id") : null;
        if (id == null) { sendJson(ex, 400, errorJson("Param\u00e8tre 'id' manquant")); return; }
        DownloadManager.getInstance().pause(id);
        JSONObject o = new JSONObject(); o.put("success", true); o.put("id", id);
        sendJson(ex, 200, o);
    }

    /**
     * Same contract as pause. The second argument to DownloadManager.resume is always true from
     * this route.
     */
    private void resumeDownload(HttpExchange ex) throws IOException {
        JSONObject body = readJsonBody(ex);
        String id = body != null ? (String) body.get("id") : null;
        if (id == null) { sendJson(ex, 400, errorJson("Param\u00e8tre 'id' manquant")); return; }
        DownloadManager.getInstance().resume(id, true);
        JSONObject o = new JSONObject(); o.put("success", true); o.put("id", id);
        sendJson(ex, 200, o);
    }

    /**
     * Removes one download. For a known item it pauses the transfer, cancels any conversion,
     * optionally deletes converted and source files, and then removes the item from
     * DownloadManager. For an unknown id it treats the id as a file name in the torrent and
     * segment directories. Both paths answer success.
     */
    private void deleteDownload(HttpExchange ex) throws IOException {
        JSONObject body = readJsonBody(ex);
        String id = body != null ? (String) body.get("id") : null;
        // Par défaut true : sans champ explicite, les fichiers sont effacés.
        boolean deleteFile = body == null || body.get("deleteFile") == null
                || Boolean.TRUE.equals(body.get("deleteFile"))
                || "true".equalsIgnoreCase(String.valueOf(body.get("deleteFile")));
        // Resolution of the deleteFile flag: absent or null gives true, Boolean true or any value
        // whose text is "true" in any case gives true, and anything else gives false. For example
        // "TRUE" gives true, while "false" and 0 give false.
        if (id == null) { sendJson(ex, 400, errorJson("Param\u00e8tre 'id' manquant")); return; }
        DownloadManager mgr = DownloadManager.getInstance();
        // Ids missing from DownloadManager take the torrent-cleanup branch below instead of a 404.
        DownloadItem di = mgr.getItem(id);
        if (di != null) {
            // Stoppe le téléchargement en cours (s'il y en a un) avant suppression
            try { mgr.pause(id); } catch (Exception ignored) {}
            // Arrêt d'une conversion en cours sur CE fichier (annule si active)
            VideoConverter.getInstance().cancelConversion(id);
            // Converted files are removed before the source so that getConvertedFiles can still
            // locate them from the item. Failures in either step are ignored, and removal from the
            // manager still happens.
            if (deleteFile) {
                try {
                    // Suppression des fichiers convertis
                    java.util.List<VideoConverter.ConvertedFile> files =
                            VideoConverter.getInstance().getConvertedFiles(di);
                    for (VideoConverter.ConvertedFile cf : files) {
                        java.io.File f = new java.io.File(cf.filePath);
                        if (f.exists()) f.delete();
                    }
                } catch (Exception ignored) {}
                try {
                    // Suppression du fichier source physique
                    java.io.File target = new java.io.File(mgr.getFolder(di), di.getFileName());
                    if (target.exists()) target.delete();
                    java.io.File target2 = new java.io.File(AppSettings.getInstance().getDownloadDir(), di.getFileName());
                    if (target2.exists()) target2.delete();
                } catch (Exception ignored) {}
            }
            // deleteItems receives the same deleteFile flag, so DownloadManager can do its own
            // file removal as well.
            java.util.ArrayList<String> ids = new java.util.ArrayList<>();
            ids.add(id);
            mgr.deleteItems(ids, deleteFile);
        } else {
            // Si ce n'est pas dans DownloadManager, c'est peut-être un torrent !
            try {
                // The canonical parent of the target must be the torrent directory itself, so an
                // id that resolves to another directory throws. That exception, like every other
                // in this branch, is swallowed and the response is still success.
                java.io.File torrentDir = new java.io.File(AppSettings.getInstance().getTorrentDir());
                java.io.File torrentFile = new java.io.File(torrentDir, id);
                if (!torrentDir.getCanonicalFile().equals(torrentFile.getCanonicalFile().getParentFile())) {
                    throw new IOException("Identifiant invalide: " + id);
                }
                if (torrentFile.exists()) torrentFile.delete();

                // The same parent check is applied to the segment directory before its contents
                // are removed.
                java.io.File segDir = new java.io.File(AppSettings.getInstance().getSegmentDir(), id);
                if (!new java.io.File(AppSettings.getInstance().getSegmentDir()).getCanonicalFile().equals(segDir.getCanonicalFile().getParentFile())) {
                    throw new IOException("Identifiant invalide: " + id);
                }
                if (segDir.exists()) {
                    // Only the direct children are deleted before the directory itself; a
                    // subdirectory with contents would make those deletes, and the final directory
                    // delete, fail without error.
                    java.io.File[] files = segDir.listFiles();
                    if (files != null) {
                        for (java.io.File f : files) f.delete();
                    }
                    segDir.delete();
                }
            } catch (Exception ignored) {}
        }
        JSONObject o = new JSONObject(); o.put("success", true); o.put("id", id);
        sendJson(ex, 200, o);
    }

    /**
     * Supprime UNIQUEMENT le fichier original (source) du disque,
     * sans toucher au téléchargement lui-même ni à ses fichiers convertis.
     */
    private void deleteOriginalFile(HttpExchange ex) throws IOException {
        // Unlike deleteDownload, an unknown id gets 404 here, and the item stays in
        // DownloadManager.
        JSONObject body = readJsonBody(ex);
        String id = body != null ? (String) body.get("id") : null;
        if (id == null) { sendJson(ex, 400, errorJson("Param\u00e8tre 'id' manquant")); return; }
        DownloadManager mgr = DownloadManager.getInstance();
        DownloadItem di = mgr.getItem(id);
        if (di == null) { sendJson(ex, 404, errorJson("T\u00e9l\u00e9chargement introuvable")); return; }
        boolean deleted = false;
        java.io.File target = new java.io.File(new java.io.File(mgr.getFolder(di)), di.getFileName());
        // deleted is true if either location's delete succeeded. For example, a missing file in
        // the item folder and a successful delete in the download directory give true. The second
        // delete still runs when the first succeeded.
        if (target.exists()) deleted = target.delete();
        java.io.File target2 = new java.io.File(AppSettings.getInstance().getDownloadDir(), di.getFileName());
        if (target2.exists()) deleted = target2.delete() || deleted;
        FileLogger.writeLine("[WDM-WEB] Suppression fichier original " + di.getFileName() + ": " + deleted);
        JSONObject o = new JSONObject(); o.put("success", true); o.put("deleted", deleted);
        sendJson(ex, 200, o);
    }

    /**
     * Both id and fileName are required. The result of VideoConverter.deleteConverted is returned
     * in success with status 200 either way.
     */
    private void deleteConversion(HttpExchange ex) throws IOException {
        JSONObject body = readJsonBody(ex);
        String id = body != null ? (String) body.get("id") : null;
        String fileName = body != null ? (String) body.get("fileName") : null;
        if (id == null || fileName == null) { sendJson(ex, 400, errorJson("Param\u00e8tres 'id' et 'fileName' requis")); return; }
        boolean ok = VideoConverter.getInstance().deleteConverted(id, fileName);
        JSONObject o = new JSONObject(); o.put("success", ok);
        sendJson(ex, 200, o);
    }

    /**
     * Always reports success after asking VideoConverter to cancel, whether or not a conversion
     * was running for that id.
     */
    private void cancelConversion(HttpExchange ex) throws IOException {
        JSONObject body = readJsonBody(ex);
        String id = body != null ? (String) body.get("id") : null;
        if (id == null) { sendJson(ex, 400, errorJson("Param\u00e8tre 'id' manquant")); return; }
        VideoConverter.getInstance().cancelConversion(id);
        JSONObject o = new JSONObject(); o.put("success", true);
        sendJson(ex, 200, o);
    }

    /**
     * Lists every preset VideoConverter offers, in its order, using each preset's own JSON form.
     */
    private void listFormats(HttpExchange ex) throws IOException {
        JSONArray formats = new JSONArray();
        for (VideoConverter.Preset p : VideoConverter.getInstance().getPresets()) {
            formats.add(p.toJson());
        }
        sendJson(ex, 200, formats);
    }

    /**
     * Both id and formatId are required. A false result from VideoConverter.startConversion
     * becomes 400 with a generic message.
     */
    private void startConversion(HttpExchange ex) throws IOException {
        JSONObject body = readJsonBody(ex);
        String id = body != null ? (String) body.get("id") : null;
        String formatId = body != null ? (String) body.get("formatId") : null;
        if (id == null || formatId == null) { sendJson(ex, 400, errorJson("Param\u00e8tres 'id' et 'formatId' requis")); return; }

        if (VideoConverter.getInstance().startConversion(id, formatId)) {
            JSONObject o = new JSONObject(); o.put("success", true); o.put("message", "Conversion lanc\u00e9e avec succ\u00e8s");
            sendJson(ex, 200, o);
        } else {
            sendJson(ex, 400, errorJson("Impossible de lancer la conversion pour ce fichier"));
        }
    }

    private void getConversionStatus(HttpExchange ex) throws IOException {
        // The id comes from the query string because this is read by GET-style polling. getQuery
        // returns the decoded query or null when there is none.
        String query = ex.getRequestURI().getQuery();
        String id = null;
        if (query != null) {
            // Pairs are split on the first '=' only, so a value may contain '='. If id appears
            // more than once, the last one wins. For example "x=1&id=ab=c" gives "ab=c".
            for (String param : query.split("&")) {
                String[] pair = param.split("=", 2);
                if (pair.length == 2 && "id".equals(pair[0])) {
                    id = pair[1];
                }
            }
        }
        if (id == null) { sendJson(ex, 400, errorJson("Param\u00e8tre 'id' requis")); return; }

        VideoConverter.ConversionTask task = VideoConverter.getInstance().getTask(id);
        if (task != null) {
            sendJson(ex, 200, task.toJson());
        } else {
            // With no task for the id, the answer is status "IDLE" with 200 rather than an error,
            // so pollers can stop cleanly.
            JSONObject o = new JSONObject(); o.put("status", "IDLE");
            sendJson(ex, 200, o);
        }
    }

    /**
     * Combines disk figures for the download directory with counts and total speed over all
     * managed downloads, plus this machine's IP.
     */
    private void getStats(HttpExchange ex) throws IOException {
        java.io.File dir = new java.io.File(AppSettings.getInstance().getDownloadDir());
        // The directory is created if missing, because free and total space are read from it.
        // These calls return 0 for a path that does not exist.
        if (!dir.exists()) dir.mkdirs();
        long free = dir.getFreeSpace();
        long total = dir.getTotalSpace();
        // Used space is the partition's total minus its free space, not the size of the downloads.
        long used = total - free;

        DownloadManager mgr = DownloadManager.getInstance();
        java.util.ArrayList<String> ids = mgr.queryIds(0, 0, null, "ALL");
        int active = 0;
        int completed = 0;
        int queued = 0;
        float speed = 0f;
        for (String id : ids) {
            DownloadItem di = mgr.getItem(id);
            if (di == null) continue;
            // Only items in STATE_DOWNLOADING add to active and speed; an item without a live
            // status is still counted but adds no speed.
            if (di.getState() == DownloadItem.STATE_DOWNLOADING) {
                active++;
                DownloadStatus st = mgr.getStatus(id);
                if (st != null) speed += st.getSpeed();
            } else if (di.getState() == DownloadItem.STATE_DONE) {
                completed++;
            } else {
                // Every state other than downloading or done, including failed, is counted here
                // and reported as pausedCount.
                queued++;
            }
        }

        JSONObject o = new JSONObject();
        o.put("diskFree", free);
        o.put("diskFreeStr", SizeFormat.format(free));
        o.put("diskTotal", total);
        o.put("diskTotalStr", SizeFormat.format(total));
        o.put("diskUsed", used);
        o.put("diskUsedStr", SizeFormat.format(used));
        // The percentage is rounded. For example 125 used of 500 total gives 25. A total of 0
        // gives 0 instead of dividing by zero.
        o.put("diskPercent", total > 0 ? (int)Math.round(used * 100.0 / total) : 0);
        o.put("activeCount", active);
        o.put("finishedCount", completed);
        o.put("pausedCount", queued);
        o.put("totalCount", ids.size());
        o.put("totalSpeed", speed);
        o.put("totalSpeedStr", formatSpeed(speed));
        o.put("vpsIp", localIp());
        sendJson(ex, 200, o);
    }

    // ================================================================
    //  HELPERS
    // ================================================================

    private String formatSpeed(float bps) {
        // Zero or negative speeds show "0 B/s"; other speeds use SizeFormat plus "/s".
        if (bps <= 0) return "0 B/s";
        return SizeFormat.format(bps) + "/s";
    }

    /** Détecte si l'URL provient d'une plateforme streaming vidéo supportée par yt-dlp. */
    private boolean isStreamingUrl(String url) {
        // Matches lower-cased substrings anywhere in the URL against a fixed list of video-host
        // fragments, with TikTok detection delegated to MediaUtils. The "//x.com/" and ".x.com/"
        // forms match that host, or a subdomain of it, without matching every name that merely
        // ends in "x.com". The argument must not be null.
        String lower = url.toLowerCase();
        return lower.contains("youtube.com/") || lower.contains("youtu.be/") ||
               lower.contains("vimeo.com/") ||
               lower.contains("dailymotion.com/") ||
               lower.contains("twitter.com/") || lower.contains("//x.com/") || lower.contains(".x.com/") ||
               MediaUtils.isTikTokUrl(lower) ||
               lower.contains("facebook.com/") || lower.contains("fb.watch/") ||
               lower.contains("instagram.com/") || lower.contains("ok.ru/") ||
               lower.contains("vk.com/");
    }

    /**
     * Case-insensitive extension test. ".m3u8" playlists count as video here even though they are
     * not media files themselves.
     */
    private boolean isVideoFile(String name) {
        String low = name.toLowerCase();
        return low.endsWith(".mp4") || low.endsWith(".mkv") || low.endsWith(".webm") ||
               low.endsWith(".avi") || low.endsWith(".mov") || low.endsWith(".flv") ||
               low.endsWith(".ts") || low.endsWith(".m3u8");
    }

    /**
     * Maps a state to a French label. Live conversion takes precedence over assembly, and both
     * take precedence over the stored state.
     */
    private String stateLabel(int state, DownloadStatus st) {
        if (st != null && st.isConverting()) return "Conversion FFmpeg...";

        if (st != null && st.isAssembling()) return "Assemblage...";

        // States without a case here, such as any queued state, show "Inconnu".
        switch (state) {
            case DownloadItem.STATE_DOWNLOADING: return "T\u00e9l\u00e9chargement";
            case DownloadItem.STATE_DONE: return "Termin\u00e9";
            case DownloadItem.STATE_PAUSED: return "En pause";
            case DownloadItem.STATE_FAILED: return "Erreur";
            default:  return "Inconnu";
        }
    }

    /**
     * Unlisted category values, including one for uncategorized files, fall back to "Autres".
     */
    private String categoryLabel(int cat) {
        switch (cat) {
            case DownloadItem.CATEGORY_DOCUMENT: return "Documents";
            case DownloadItem.CATEGORY_PROGRAM: return "Programmes";
            case DownloadItem.CATEGORY_VIDEO: return "Vid\u00e9os";
            case DownloadItem.CATEGORY_MUSIC: return "Musique";
            case DownloadItem.CATEGORY_ARCHIVE: return "Archives";
            case DownloadItem.CATEGORY_TORRENT: return "Torrents";
            default: return "Autres";
        }
    }

    /**
     * Reports the address the local host name resolves to; any failure returns the loopback
     * address instead.
     */
    private String localIp() {
        try { return InetAddress.getLocalHost().getHostAddress(); }
        catch (Exception e) { return "127.0.0.1"; }
    }

    /**
     * Parses the whole request body as UTF-8 JSON. It returns null for an unreadable or malformed
     * body and for valid JSON that is not an object, because the failed cast is caught as well.
     * Callers treat null as a missing body.
     */
    private JSONObject readJsonBody(HttpExchange ex) {
        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8))) {
            JSONParser p = new JSONParser();
            return (JSONObject) p.parse(br);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Standard error shape shared by all routes: success false plus a message. Callers may add
     * more fields, as activateLicense does with the license state.
     */
    private JSONObject errorJson(String msg) {
        JSONObject o = new JSONObject();
        o.put("success", false);
        o.put("error", msg);
        return o;
    }

    /**
     * Serializes any JSON value with toString, encodes it as UTF-8, and sends the exact byte
     * length. The response stream is closed afterwards, which completes the exchange. Calling this
     * twice on one exchange would fail on the second sendResponseHeaders.
     */
    private void sendJson(HttpExchange ex, int code, Object data) throws IOException {
        byte[] body = data.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        // The length passed is the byte count, not the character count, so multibyte characters
        // such as accented letters are accounted for.
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    /**
     * Sends the translation JSON from PageHandler as UTF-8 with the same framing as sendJson. The
     * caller must be logged in, because the route sits behind the auth check.
     */
    private void getI18n(HttpExchange ex) throws IOException {
        String json = PageHandler.loadI18n();
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        // Clients and shared caches may reuse this response for up to 3600 seconds, one hour.
        ex.getResponseHeaders().set("Cache-Control", "public, max-age=3600");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }
}
