/*
 * Wraps one HttpURLConnection for a GET. The caller sets headers, the range and the redirect flag,
 * then calls connect. Only after that does it read the status, the response headers and the body,
 * and finally call close. connect asks ProxyResolver for a proxy, opens the connection through it,
 * copies the stored headers and adds Basic proxy credentials before connecting.
 */
package wdm.network.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import app.util.StringUtil;
import wdm.network.ProxyResolver;

/**
 * A client-side GET: set the headers, connect, read the status and the body, close. Goes through
 * the proxy of the settings when one is named.
 */
public class HttpRequest {

    /**
     * Milliseconds: 15 s to open the connection, and 30 s of silence allowed between reads.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    private final String url;
    private final HttpHeaders headers = new HttpHeaders();
    private boolean followRedirects = true;
    /**
     * Null until connect opens it; getResponseCode and getInputStream need it set, while the
     * header and length getters answer null and -1 before then.
     */
    private HttpURLConnection conn;
    private InputStream in;

    public HttpRequest(String url) {
        this.url = url;
    }

    public void setFollowRedirects(boolean follow) {
        this.followRedirects = follow;
    }

    /** Sets one header, replacing an earlier value of the same name. */
    public void setHeader(String name, String value) {
        headers.setValue(name, value);
    }

    public void removeHeader(String name) {
        headers.remove(name);
    }

    /** Adds every header of the list; null adds nothing. */
    public void addHeaders(Iterable<HttpHeader> list) {
        if (list != null) {
            for (HttpHeader h : list) {
                headers.add(h);
            }
        }
    }

    /** Asks for the bytes from start to end inclusive; end &lt; 0 means to the end of the file. */
    public void setRange(long start, long end) {
        // setRange(100, 199) gives "bytes=100-199" and setRange(500, -1) gives "bytes=500-"; a
        // later call replaces the earlier Range.
        headers.setValue("Range", "bytes=" + start + "-" + (end >= 0 ? String.valueOf(end) : ""));
    }

    public void connect() throws IOException {
        Proxy proxy = Proxy.NO_PROXY;
        ProxyServer ps = ProxyResolver.getProxyFor(url);
        if (ps != null) {
            proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(ps.getHost(), ps.getPort()));
        }
        try {
            // URI.create rejects a malformed string with IllegalArgumentException, which is
            // rethrown as an IOException carrying the URL.
            conn = (HttpURLConnection) URI.create(url).toURL().openConnection(proxy);
        } catch (IllegalArgumentException e) {
            throw new IOException("URL invalide : " + url, e);
        }
        // These settings only act before conn.connect, so setFollowRedirects must be called before
        // connect.
        conn.setInstanceFollowRedirects(followRedirects);
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        conn.setUseCaches(false);
        for (HttpHeader h : headers) {
            // Names starting with a colon are HTTP/2 pseudo-headers such as :authority, which an
            // HTTP/1.1 request cannot carry as header lines.
            String n = h.getName();
            // Hop-by-hop headers are managed by the connection itself.
            if (n.equalsIgnoreCase("host") || n.equalsIgnoreCase("content-length")
                    || n.equalsIgnoreCase("connection") || n.startsWith(":")) {
                continue;
            }
            conn.addRequestProperty(n, h.getValue());
        }
        if (ps != null && !StringUtil.isBlank(ps.getUser())) {
            // A null password is sent as empty, so user "u" alone is encoded as "u:" in UTF-8 and
            // then Base64.
            String pass = ps.getPassword() == null ? "" : ps.getPassword();
            String token = Base64.getEncoder().encodeToString((ps.getUser() + ":" + pass).getBytes(StandardCharsets.UTF_8));
            // This runs after the copy loop, so it replaces any Proxy-Authorization that came from
            // the header list.
            conn.setRequestProperty("Proxy-Authorization", "Basic " + token);
        }
        conn.connect();
    }

    public int getResponseCode() throws IOException {
        return conn.getResponseCode();
    }

    /** The value of a response header, or null. */
    public String getResponseHeader(String name) {
        return conn == null ? null : conn.getHeaderField(name);
    }

    /** The body length the server announced, or -1. */
    public long getContentLength() {
        return conn == null ? -1 : conn.getContentLengthLong();
    }

    public InputStream getInputStream() throws IOException {
        if (in == null) {
            in = conn.getInputStream();
        }
        return in;
    }

    /**
     * Works even after a failed or skipped connect, since both fields are checked for null; a
     * failure closing the stream is ignored so disconnect still runs.
     */
    public void close() {
        try {
            if (in != null) {
                in.close();
            }
        } catch (IOException ignored) {
        }
        if (conn != null) {
            conn.disconnect();
        }
    }
}
