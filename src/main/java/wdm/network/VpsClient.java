/*
 * Sends download requests from the desktop application to a remote server's HTTP API, and checks
 * that the server can be reached. sendDownloadWithOptions turns a Downloader.DownloadRequest into
 * a JSON body. The body carries the URL, an optional file name and conversion option, a type tag,
 * filtered headers and, for torrents, a Base64 copy of the .torrent file. It POSTs this to
 * /api/downloads/remote-add using the address and credentials stored in AppSettings, then maps the
 * HTTP status to a VpsResult. The async and batch variants run that same blocking call on a
 * virtual thread and deliver results to callbacks on the Swing event thread.
 * testConnectionWithCredentials sends a GET to /api/stats, and both paths share normalizeUrl for
 * the base address.
 */
package wdm.network;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;

import javax.swing.SwingUtilities;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import app.AppSettings;
import app.DownloadItem;
import app.DownloadManager;
import wdm.downloaders.Downloader;
import wdm.network.http.HttpHeader;
import app.util.FileLogger;
import app.util.StringUtil;

/**
 * Has no fields, so every call reads the current settings afresh and calls can run concurrently.
 */
public class VpsClient {

    /**
     * Immutable outcome of one request; id and fileName are filled only from a 200 reply to
     * remote-add, and message holds the text shown to the user.
     */
    public static class VpsResult {
        private final boolean success;
        private final String id;
        private final String fileName;
        private final String message;

        public VpsResult(boolean success, String id, String fileName, String message) {
            this.success = success;
            this.id = id;
            this.fileName = fileName;
            this.message = message;
        }

        public boolean isSuccess() { return success; }
        public String getId() { return id; }
        public String getFileName() { return fileName; }
        public String getMessage() { return message; }
    }

    public static class VpsBatchResult {
        private final int total;
        private final int succeeded;
        private final int failed;
        private final List<String> failures;

        public VpsBatchResult(int total, int succeeded, int failed, List<String> failures) {
            this.total = total;
            this.succeeded = succeeded;
            this.failed = failed;
            this.failures = failures;
        }

        public int getTotal() { return total; }
        public int getSucceeded() { return succeeded; }
        public int getFailed() { return failed; }
        public List<String> getFailures() { return failures; }
    }

    /**
     * Receives the result on the Swing event thread, so implementations may update components
     * directly.
     */
    public interface ResultCallback {
        void onResult(VpsResult result);
    }

    public static void sendDownloadAsync(Downloader.DownloadRequest req, String fileName, ResultCallback callback) {
        sendDownloadWithOptionsAsync(req, fileName, null, callback);
    }

    /**
     * The HTTP exchange blocks, so it runs on a virtual thread instead of the caller's thread;
     * invokeLater hands the result back to Swing, and with a null callback the result is simply
     * dropped.
     */
    public static void sendDownloadWithOptionsAsync(Downloader.DownloadRequest req, String fileName, String autoConvert, ResultCallback callback) {
        Thread.startVirtualThread(() -> {
            VpsResult res = sendDownloadWithOptions(req, fileName, autoConvert);
            if (callback != null) {
                SwingUtilities.invokeLater(() -> callback.onResult(res));
            }
        });
    }

    public interface BatchCallback {
        void onBatchResult(VpsBatchResult result);
    }

    /**
     * Sends the requests one after another on a single virtual thread and calls the callback once,
     * after the last one finishes.
     */
    public static void sendBatchAsync(List<Downloader.DownloadRequest> requests, List<String> fileNames, String autoConvert, BatchCallback callback) {
        Thread.startVirtualThread(() -> {
            int total = requests != null ? requests.size() : 0;
            int succeeded = 0;
            int failed = 0;
            List<String> failures = new ArrayList<>();

            if (requests != null) {
                for (int i = 0; i < requests.size(); i++) {
                    Downloader.DownloadRequest req = requests.get(i);
                    // File names are matched to requests by index: with 3 requests and 2 names,
                    // the third is sent with no fileName field.
                    String fileName = (fileNames != null && i < fileNames.size()) ? fileNames.get(i) : null;
                    VpsResult res = sendDownloadWithOptions(req, fileName, autoConvert);
                    if (res.isSuccess()) {
                        succeeded++;
                    } else {
                        failed++;
                        // Uses the URL as the label when the request has no file name, so every
                        // failure line still identifies its download.
                        failures.add((fileName != null ? fileName : req.getUrl()) + " : " + res.getMessage());
                    }
                }
            }

            VpsBatchResult res = new VpsBatchResult(total, succeeded, failed, failures);
            if (callback != null) {
                SwingUtilities.invokeLater(() -> callback.onBatchResult(res));
            }
        });
    }

    /**
     * Blocks the calling thread for the whole HTTP exchange; the *Async variants avoid this.
     */
    public static VpsResult sendDownload(Downloader.DownloadRequest req, String fileName) {
        return sendDownloadWithOptions(req, fileName, null);
    }

    /**
     * Configuration and request checks return early without any network traffic; afterwards,
     * exceptions thrown while building, sending or parsing inside the try are logged and returned
     * as a failed VpsResult.
     */
    public static VpsResult sendDownloadWithOptions(Downloader.DownloadRequest req, String fileName, String autoConvert) {
        AppSettings settings = AppSettings.getInstance();
        String vpsUrl = settings.getVpsUrl();
        String vpsKey = settings.getVpsPassword();
        String vpsUser = settings.getVpsUser();

        // The server address is checked before the request, so a missing address is reported even
        // when req is also null.
        if (StringUtil.isBlank(vpsUrl)) {
            return new VpsResult(false, null, null, "Veuillez d'abord renseigner l'adresse de votre serveur VPS dans Paramètres > Serveur VPS.");
        }

        String target = normalizeUrl(vpsUrl);

        if (req == null || StringUtil.isBlank(req.getUrl())) {
            return new VpsResult(false, null, null, "Aucune URL valide à envoyer au serveur VPS.");
        }

        try {
            JSONObject body = new JSONObject();
            body.put("url", req.getUrl());
            if (!StringUtil.isBlank(fileName)) {
                body.put("fileName", fileName);
            }
            if (!StringUtil.isBlank(autoConvert)) {
                body.put("autoConvert", autoConvert);
            }

            // Starts as HTTP and is replaced by the first matching instanceof branch; a request
            // subclass matching none is sent as HTTP.
            String type = "HTTP";
            if (req instanceof Downloader.DashDownloadRequest) {
                type = "DASH";
                Downloader.DashDownloadRequest dreq = (Downloader.DashDownloadRequest) req;
                // A DASH request carries a separate audio stream, sent as url2 with its own header
                // list headers2, filtered by the same rules as the main headers.
                if (!StringUtil.isBlank(dreq.getAudioUrl())) {
                    body.put("url2", dreq.getAudioUrl());
                }
                if (dreq.getAudioHeaders() != null) {
                    JSONArray audioHeaders = new JSONArray();
                    Iterator<HttpHeader> it = dreq.getAudioHeaders().iterator();
                    while (it.hasNext()) {
                        HttpHeader header = it.next();
                        if (header == null) continue;
                        String hName = header.getName();
                        String hVal = header.getValue();
                        if (hName == null || hVal == null) continue;
                        hName = hName.trim();
                        hVal = hVal.trim();
                        if (hName.isEmpty() || hVal.isEmpty() || hName.startsWith(":")) continue;
                        JSONObject h = new JSONObject();
                        h.put("name", hName);
                        h.put("value", hVal);
                        audioHeaders.add(h);
                    }
                    body.put("headers2", audioHeaders);
                }
            } else if (req instanceof Downloader.HlsDownloader) {
                // HLS only changes the type tag; no extra fields are added.
                type = "HLS";
            } else if (req instanceof Downloader.TorrentDownloadRequest) {
                type = "TORRENT";
                Downloader.TorrentDownloadRequest treq = (Downloader.TorrentDownloadRequest) req;
                if (!StringUtil.isBlank(treq.getMagnetUri())) {
                    body.put("magnetUrl", treq.getMagnetUri());
                    // Overwrites url with the magnet link, so the server finds the magnet in both
                    // fields.
                    body.put("url", treq.getMagnetUri());
                }
                
                // Tenter de lire et encoder le fichier .torrent
                String torrentPath = treq.getTorrentFile();
                // Looks for the .torrent file in three places and stops at the first hit: the
                // request's own path, then <download dir>/<request id>, then the item's folder
                // from DownloadManager.
                File tf = null;
                if (!StringUtil.isBlank(torrentPath)) {
                    tf = new File(torrentPath);
                }
                if (tf == null || !tf.exists()) {
                    File dir = new File(AppSettings.getInstance().getDownloadDir(), req.getId());
                    // listFiles returns null when the directory is missing, which skips the scan;
                    // the extension check ignores case, and if several .torrent files exist,
                    // whichever the listing returns first is used.
                    File[] files = dir.listFiles();
                    if (files != null) {
                        for (File f : files) {
                            if (f.getName().toLowerCase().endsWith(".torrent")) {
                                tf = f;
                                break;
                            }
                        }
                    }
                }
                if (tf == null || !tf.exists()) {
                    DownloadItem item = DownloadManager.getInstance().getItem(req.getId());
                    if (item != null) {
                        File itemDir = new File(DownloadManager.getInstance().getFolder(item));
                        File[] itemFiles = itemDir.listFiles();
                        if (itemFiles != null) {
                            for (File f : itemFiles) {
                                if (f.getName().toLowerCase().endsWith(".torrent")) {
                                    tf = f;
                                    break;
                                }
                            }
                        }
                    }
                }
                // A read failure is only logged, and the request still goes out without the
                // torrent payload, leaving the server only the magnet link or URL.
                if (tf != null && tf.exists()) {
                    try {
                        byte[] bytes = Files.readAllBytes(tf.toPath());
                        // Base64 lets binary data travel inside JSON, growing it by about a third:
                        // 3 bytes become 4 characters.
                        String base64 = Base64.getEncoder().encodeToString(bytes);
                        body.put("torrentBase64", base64);
                        body.put("torrentFileName", tf.getName());
                    } catch (Exception readEx) {
                        FileLogger.log("[VpsClient] Impossible de lire le fichier .torrent: " + readEx.getMessage());
                    }
                }
            }
            // Set after the type branches so the final type is the one sent.
            body.put("type", type);

            // When getHeaders() is null the key is omitted; when every header is filtered out, an
            // empty array is sent.
            if (req.getHeaders() != null) {
                JSONArray headers = new JSONArray();
                Iterator<HttpHeader> it = req.getHeaders().iterator();
                while (it.hasNext()) {
                    HttpHeader header = it.next();
                    if (header == null) continue;
                    String hName = header.getName();
                    String hVal = header.getValue();
                    if (hName == null || hVal == null) continue;
                    hName = hName.trim();
                    hVal = hVal.trim();
                    // Skips empty names or values and names starting with ":", which are HTTP/2
                    // pseudo-headers such as ":authority" and are not valid as ordinary request
                    // headers.
                    if (hName.isEmpty() || hVal.isEmpty() || hName.startsWith(":")) continue;

                    JSONObject h = new JSONObject();
                    h.put("name", hName);
                    h.put("value", hVal);
                    headers.add(h);
                }
                body.put("headers", headers);
            }

            String jsonBody = body.toJSONString();
            // Encoded as UTF-8 to match the charset declared in Content-Type, so non-ASCII file
            // names arrive intact.
            byte[] jsonBytes = jsonBody.getBytes(StandardCharsets.UTF_8);

            // normalizeUrl has already removed trailing slashes, so exactly one slash separates
            // the base address from the path.
            URL url = URI.create(target + "/api/downloads/remote-add").toURL();
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            // Allows 10 seconds to connect and 15 seconds for each read, longer than the 5-second
            // limits of the connection test.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Credential headers are sent only when configured; with none, the server sees an
            // unauthenticated request.
            if (!StringUtil.isBlank(vpsKey)) {
                conn.setRequestProperty("X-WDM-Password", vpsKey);
            }
            if (!StringUtil.isBlank(vpsUser)) {
                conn.setRequestProperty("X-WDM-User", vpsUser);
            }

            // Writing the body opens the connection, and closing the stream completes the request
            // before the response code is read.
            try (OutputStream os = conn.getOutputStream()) {
                os.write(jsonBytes);
            }

            int code = conn.getResponseCode();
            // Non-2xx replies are read from the error stream, which can be null; respStr then
            // stays empty.
            InputStream is = (code >= 200 && code < 300) ? conn.getInputStream() : conn.getErrorStream();
            String respStr = "";
            if (is != null) {
                try (BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        // readLine drops line breaks, so the body is joined without newlines,
                        // which does not affect JSON parsing.
                        sb.append(line);
                    }
                    respStr = sb.toString();
                }
            }

            // Only 200 counts as success; another 2xx such as 201 falls to the generic branch and
            // reads "Erreur du serveur VPS (Code 201)". A 200 whose body is not a JSON object
            // throws and ends in the outer catch.
            if (code == 200) {
                JSONObject resp = (JSONObject) new JSONParser().parse(respStr);
                String respId = (String) resp.get("id");
                String respFileName = (String) resp.get("fileName");
                String respMsg = (String) resp.get("message");
                return new VpsResult(true, respId, respFileName, respMsg != null ? respMsg : "Téléchargement transféré avec succès au VPS !");
            } else if (code == 401) {
                // A 401 gets a fixed password message whatever the body contains.
                return new VpsResult(false, null, null, "Authentification échouée : Le mot de passe VPS est incorrect.");
            } else {
                String errMsg = "Erreur du serveur VPS (Code " + code + ")";
                // Uses the server's "error" field when the body is JSON that contains one; any
                // parse problem is ignored and keeps the generic message with the status code.
                try {
                    JSONObject resp = (JSONObject) new JSONParser().parse(respStr);
                    if (resp.containsKey("error")) {
                        errMsg = (String) resp.get("error");
                    }
                } catch (Exception ignored) {}
                return new VpsResult(false, null, null, errMsg);
            }
        } catch (Exception e) {
            // Connection refusals, timeouts and malformed URLs all end here, returned to the
            // caller as a message.
            FileLogger.log("[VpsClient] Erreur d'envoi vers le VPS: " + e.getMessage());
            return new VpsResult(false, null, null, "Impossible de contacter le serveur VPS : " + e.getMessage());
        }
    }

    public static VpsResult testConnection(String vpsUrl, String vpsKey) {
        // Sends no user header, checking the password alone.
        return testConnectionWithCredentials(vpsUrl, null, vpsKey);
    }

    /**
     * Checks the supplied address and credentials instead of those stored in AppSettings.
     */
    public static VpsResult testConnectionWithCredentials(String vpsUrl, String vpsUser, String vpsKey) {
        if (StringUtil.isBlank(vpsUrl)) {
            return new VpsResult(false, null, null, "L'adresse du VPS ne peut pas être vide.");
        }
        String target = normalizeUrl(vpsUrl);

        try {
            // /api/stats is read only to prove that the address and credentials work and to report
            // free disk space.
            URL url = URI.create(target + "/api/stats").toURL();
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            if (!StringUtil.isBlank(vpsKey)) {
                conn.setRequestProperty("X-WDM-Password", vpsKey);
            }
            if (!StringUtil.isBlank(vpsUser)) {
                conn.setRequestProperty("X-WDM-User", vpsUser);
            }

            int code = conn.getResponseCode();
            InputStream is = (code >= 200 && code < 300) ? conn.getInputStream() : conn.getErrorStream();
            String respStr = "";
            if (is != null) {
                try (BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                    respStr = sb.toString();
                }
            }

            if (code == 200) {
                JSONObject stats = (JSONObject) new JSONParser().parse(respStr);
                // Falls back to "OK" when the server does not report free space.
                String diskFree = stats.containsKey("diskFreeStr") ? (String) stats.get("diskFreeStr") : "OK";
                return new VpsResult(true, null, null, "Connexion établie avec succès ! Espace disque libre : " + diskFree);
            } else if (code == 401) {
                return new VpsResult(false, null, null, "Connexion refusée : nom d'utilisateur ou mot de passe incorrect.");
            } else {
                return new VpsResult(false, null, null, "Le serveur a répondu avec l'erreur " + code);
            }
        } catch (Exception e) {
            // Unlike sendDownloadWithOptions, failures here are returned without being logged.
            return new VpsResult(false, null, null, "Échec de connexion : " + e.getMessage());
        }
    }

    private static String normalizeUrl(String vpsUrl) {
        String target = vpsUrl.trim();
        if (!target.startsWith("http://") && !target.startsWith("https://")) {
            target = "http://" + target;
        }
        while (target.endsWith("/")) {
            target = target.substring(0, target.length() - 1);
        }
        return target;
    }
}
