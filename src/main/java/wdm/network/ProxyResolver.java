/*
 * Turns the proxy settings into a ProxyServer for HttpRequest.connect. A blank host gives null,
 * which means a direct connection. Otherwise it returns the trimmed host, the port (80 unless the
 * setting is positive) and the stored user and password.
 */
package wdm.network;

import app.AppSettings;
import app.util.StringUtil;
import wdm.network.http.ProxyServer;

/**
 * Picks the proxy for a URL: the one named in the settings, otherwise none (a direct connection).
 */
public final class ProxyResolver {

    private ProxyResolver() {
    }

    /** The proxy to use for this URL, or null for a direct connection. */
    public static ProxyServer getProxyFor(String url) {
        AppSettings s = AppSettings.getInstance();
        String host = s.getProxyHost();
        if (StringUtil.isBlank(host)) {
            return null;
        }
        // A port left at 0 means the HTTP default.
        int port = s.getProxyPort() > 0 ? s.getProxyPort() : 80;
        return new ProxyServer(host.trim(), port, s.getProxyUser(), s.getProxyPassword());
    }
}
