/*
 * Serves files from the download list over HTTP, with support for a single byte range. handle
 * checks WebAuth, strips the /stream/ or /download/ prefix chosen by the constructor flag, maps
 * the rest to a file with resolve, and passes it to sendFile. resolve, sendFile and sendText are
 * static, so PlayerHandler reuses the same lookup and sending for its own paths. Every outcome
 * ends with the exchange closed in handle's finally.
 */
package wdm.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import app.DownloadItem;
import app.DownloadManager;
import app.util.FileLogger;

/**
 * Sert un téléchargement ou l'un de ses fichiers convertis : /download/&lt;id&gt;[/&lt;fichier converti&gt;]
 * en pièce jointe, /stream/... en lecture dans le navigateur. Les requêtes Range reçoivent une
 * réponse 206, ce qui permet la reprise d'un téléchargement et l'avance rapide d'une vidéo.
 */
public class RangeFileHandler implements HttpHandler {

    /**
     * One flag decides both which prefix handle cuts off the path and whether sendFile marks the
     * file inline or as an attachment.
     */
    private final boolean stream;

    public RangeFileHandler(boolean stream) {
        this.stream = stream;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            if (!WebAuth.getInstance().isAuthorized(ex)) {
                sendText(ex, 401, "Non autoris\u00e9 - Veuillez vous connecter");
                return;
            }
            String prefix = stream ? "/stream/" : "/download/";
            // The path here is already decoded. For /download/42/clip.mp3, rest is 42/clip.mp3.
            String rest = ex.getRequestURI().getPath().substring(prefix.length());
            File file = resolve(rest);
            if (file == null || !file.isFile()) {
                sendText(ex, 404, "Fichier introuvable");
                return;
            }
            sendFile(ex, file, stream);
        } catch (IOException e) {
            // Le navigateur coupe souvent la connexion au milieu d'une vidéo : rien à signaler.
            FileLogger.writeLine("[WDM-WEB] Envoi interrompu : " + e.getMessage());
        } finally {
            ex.close();
        }
    }

    /**
     * "&lt;id&gt;" donne le fichier téléchargé, "&lt;id&gt;/&lt;nom&gt;" l'un de ses fichiers convertis. Seuls
     * les noms listés par VideoConverter sont servis, aucun autre chemin.
     */
    static File resolve(String rest) {
        // Null or empty means there is no id, as with a bare /download/.
        if (rest == null || rest.isEmpty()) return null;
        int slash = rest.indexOf('/');
        String id = slash < 0 ? rest : rest.substring(0, slash);
        String name = slash < 0 ? null : rest.substring(slash + 1);
        DownloadItem item = DownloadManager.getInstance().getItem(id);
        // An item with no file name yet has nothing on disk to serve.
        if (item == null || item.getFileName() == null) return null;
        if (name == null || name.isEmpty()) {
            return VideoConverter.sourceFile(item);
        }
        // The name is compared only with the converted files that exist for this id. Any other
        // name finds nothing and gives null.
        VideoConverter.ConvertedFile cf = VideoConverter.getInstance().findConverted(id, name);
        return cf == null ? null : new File(cf.filePath);
    }

    /** Envoie le fichier entier (200) ou la plage demandée (206), inline ou en pièce jointe. */
    static void sendFile(HttpExchange ex, File file, boolean inline) throws IOException {
        // end is inclusive. For an empty file it starts at -1, which makes count 0 below.
        long length = file.length();
        long start = 0;
        long end = length - 1;
        boolean partial = false;

        String range = ex.getRequestHeaders().getFirst("Range");
        // Une seule plage est prise en compte ; une liste de plages reçoit le fichier entier.
        if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
            String spec = range.substring(6).trim();
            int dash = spec.indexOf('-');
            try {
                if (dash < 0) throw new NumberFormatException();
                // A suffix range such as bytes=-500 has an empty start, which fails parseLong and
                // gets a 416. With length 1000: bytes=200- keeps end at 999, bytes=200-5000 clamps
                // end to 999, and bytes=1000- gives a 416.
                start = Long.parseLong(spec.substring(0, dash).trim());
                String endText = spec.substring(dash + 1).trim();
                if (!endText.isEmpty()) end = Math.min(Long.parseLong(endText), length - 1);
                if (start > end || start >= length) throw new NumberFormatException();
                partial = true;
            } catch (NumberFormatException e) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
                ex.sendResponseHeaders(416, -1);
                return;
            }
        }

        String type = contentType(file.getName());
        // Builds the plain filename parameter: anything outside printable ASCII, and every double
        // quote, becomes _. filename* still carries the full UTF-8 name, percent-encoded.
        String ascii = file.getName().replaceAll("[^\\x20-\\x7e]|\"", "_");
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.getResponseHeaders().set("Content-Disposition", (inline ? "inline" : "attachment")
                + "; filename=\"" + ascii + "\"; filename*=UTF-8''"
                + URLEncoder.encode(file.getName(), StandardCharsets.UTF_8).replace("+", "%20"));
        // For bytes=0-99 of a 1000-byte file, count is 100 and Content-Range is bytes 0-99/1000.
        long count = end - start + 1;
        if (partial) {
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        // Une longueur 0 voudrait dire "corps en morceaux" pour HttpServer : un fichier vide n'a pas de corps.
        ex.sendResponseHeaders(partial ? 206 : 200, count == 0 ? -1 : count);
        if (count == 0) return;
        // Seeks to start and copies at most count bytes in 64 KiB chunks. The min keeps the int
        // cast in range. If the file has shrunk, read returns -1 and the loop stops short of the
        // announced length.
        try (RandomAccessFile raf = new RandomAccessFile(file, "r");
             OutputStream os = ex.getResponseBody()) {
            raf.seek(start);
            byte[] buf = new byte[64 * 1024];
            long left = count;
            while (left > 0) {
                int n = raf.read(buf, 0, (int) Math.min(buf.length, left));
                if (n < 0) break;
                os.write(buf, 0, n);
                left -= n;
            }
        }
    }

    /**
     * Common media extensions are matched first, without regard to case. Other names go to the
     * JDK's name-based guess, and anything still unknown is sent as application/octet-stream.
     */
    static String contentType(String name) {
        String low = name.toLowerCase();
        if (low.endsWith(".mp4") || low.endsWith(".m4v")) return "video/mp4";
        if (low.endsWith(".mkv")) return "video/x-matroska";
        if (low.endsWith(".webm")) return "video/webm";
        if (low.endsWith(".mov")) return "video/quicktime";
        if (low.endsWith(".ts")) return "video/mp2t";
        if (low.endsWith(".mp3")) return "audio/mpeg";
        if (low.endsWith(".m4a")) return "audio/mp4";
        if (low.endsWith(".ogg")) return "audio/ogg";
        String guess = URLConnection.guessContentTypeFromName(name);
        return guess != null ? guess : "application/octet-stream";
    }

    /**
     * Sends a complete text reply with its exact byte length. Closing the body stream ends the
     * response.
     */
    static void sendText(HttpExchange ex, int code, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
