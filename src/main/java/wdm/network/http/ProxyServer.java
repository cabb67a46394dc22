/*
 * Immutable holder of the proxy address and credentials that ProxyResolver builds and
 * HttpRequest.connect reads; user and password may be null, and credentials are sent only when the
 * user is not blank.
 */
package wdm.network.http;

/**
 * An HTTP proxy: host, port and the optional credentials it asks for.
 */
public class ProxyServer {

    private final String host;
    private final int port;
    private final String user;
    private final String password;

    public ProxyServer(String host, int port, String user, String password) {
        this.host = host;
        this.port = port;
        this.user = user;
        this.password = password;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }
}
