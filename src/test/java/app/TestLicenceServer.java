/*
 * Runs one loopback HttpServer per JVM that records each request and replies with whatever status
 * and body the static fields hold. start also sets the system property the program reads for the
 * licence address.
 */
package app;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpServer;

/**
 * The licence server of the tests, on this machine: it answers every request with 403
 * {"error":"invalid_key"}, as stubs/license-server does, unless a test sets another answer, and
 * notes each request as "path body". TestHome points the program at it (wdm.license.url), so no
 * test reaches the address the code defaults to.
 */
public final class TestLicenceServer {

	public static final List<String> requests = new CopyOnWriteArrayList<>();
	/**
	 * Volatile because the handler runs on the server's thread while a test writes these.
	 */
	public static volatile int status;
	public static volatile String answer;
	private static HttpServer server;

	private TestLicenceServer() {
	}

	/** Starts the server once, points the program at it and sets the refusal back. */
	static synchronized void start() throws IOException {
		// Made once and kept across test classes; later calls only reset the answer and the log.
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			server.createContext("/", ex -> {
				requests.add(ex.getRequestURI().getPath() + " "
						+ new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				byte[] out = answer.getBytes(StandardCharsets.UTF_8);
				ex.getResponseHeaders().set("Content-Type", "application/json");
				ex.sendResponseHeaders(status, out.length);
				ex.getResponseBody().write(out);
				ex.close();
			});
			server.start();
			System.setProperty("wdm.license.url", "http://127.0.0.1:" + server.getAddress().getPort());
		}
		// Reset on every call, so an answer set by one class does not reach the next.
		status = 403;
		answer = "{\"error\":\"invalid_key\"}";
		requests.clear();
	}
}
