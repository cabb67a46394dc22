/*
 * Serves files under root by request path: a test writes files into root and downloads them from
 * base plus their relative path. Each request is logged in seen before any check. A past expire
 * value then gets 403, and a missing file or a path with ".." gets 404. Otherwise the whole file
 * or the requested range is sent. installYtDlp and videoPage lay out the script and the per-key
 * folders it reads through this server.
 */
package app;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * A loopback HTTP server for the files of one folder, with Range (206) and HEAD; every request is
 * noted as "path X-Test-header". A link whose expire=<epoch seconds> has passed gets 403, as on the
 * video sites. The source of the downloads of the tests.
 */
public final class TestServer {

	public final File root;
	public final String base;
	public final List<String> seen = new CopyOnWriteArrayList<>();
	private final HttpServer server;

	public TestServer(File root) throws IOException {
		this.root = root;
		root.mkdirs();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::serve);
		server.start();
		// Ends with a slash, so callers append a relative path.
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * Puts the yt-dlp stand-in (stubs/yt-dlp) in the program's tools folder, where it looks first,
	 * reading the video pages from this server. While a file expired-once is beside it, its next
	 * extraction gives links already expired and deletes that file. TestHome.leave removes it.
	 */
	public void installYtDlp() throws IOException {
		File tools = new File(AppSettings.getInstance().getToolsDir());
		tools.mkdirs();
		File script = new File(tools, "yt-dlp");
		// The script exports base. If its first argument is not --version and the rm of
		// expired-once succeeds, it also exports the expiry value. It then hands all arguments to
		// the python script under the working directory.
		Files.writeString(script.toPath(), "#!/bin/sh\nexport WDM_YTDLP_BASE=" + base + "\n"
				+ "if [ \"$1\" != --version ] && rm " + new File(tools, "expired-once") + " 2>/dev/null; then\n"
				+ "  export WDM_YTDLP_EXPIRE=-60\nfi\n"
				+ "exec python3 " + new File(System.getProperty("user.dir"), "stubs/yt-dlp") + " \"$@\"\n");
		script.setExecutable(true);
	}

	/**
	 * The page https://www.youtube.com/watch?v=key as the yt-dlp stand-in reads it: its title and, for
	 * each media name (av-720.mp4, ...), a few bytes under that name, whose height and type the name gives.
	 */
	public String videoPage(String key, String title, String... media) throws IOException {
		File dir = new File(root, key);
		dir.mkdirs();
		Files.writeString(new File(dir, "title.txt").toPath(), title);
		for (String name : media) {
			// Every media file is 4096 zero bytes; only its name carries meaning.
			Files.write(new File(dir, name).toPath(), new byte[4096]);
		}
		return "https://www.youtube.com/watch?v=" + key;
	}

	private void serve(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		seen.add(path + " " + ex.getRequestHeaders().getFirst("X-Test"));
		File f = new File(root, path);
		// String.valueOf turns a missing query into "null", which the pattern never matches, so no
		// null check is needed.
		String query = String.valueOf(ex.getRequestURI().getQuery());
		if (query.matches(".*expire=\\d+.*")
				&& Long.parseLong(query.replaceAll(".*expire=(\\d+).*", "$1")) < System.currentTimeMillis() / 1000) {
			ex.sendResponseHeaders(403, -1);
			ex.close();
			return;
		}
		if (path.contains("..") || !f.isFile()) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		long len = f.length(), from = 0, to = len - 1;
		String range = ex.getRequestHeaders().getFirst("Range");
		boolean partial = range != null && range.startsWith("bytes=");
		if (partial) {
			String[] p = range.substring(6).split("-", -1);
			from = Long.parseLong(p[0]);
			// The end is clamped to the file but the start is not: for a 4096-byte file,
			// bytes=0-9999 gives 0-4095.
			to = p[1].isEmpty() ? len - 1 : Math.min(len - 1, Long.parseLong(p[1]));
			ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + len);
		}
		ex.getResponseHeaders().add("Accept-Ranges", "bytes");
		boolean head = ex.getRequestMethod().equals("HEAD");
		if (head) {
			// A HEAD answer passes -1 as the length, so the length the body would have is set as a
			// header by hand.
			ex.getResponseHeaders().add("Content-Length", String.valueOf(to - from + 1));
		}
		ex.sendResponseHeaders(partial ? 206 : 200, head ? -1 : to - from + 1);
		if (!head) {
			try (RandomAccessFile raf = new RandomAccessFile(f, "r"); OutputStream os = ex.getResponseBody()) {
				raf.seek(from);
				byte[] buf = new byte[16384];
				for (long left = to - from + 1; left > 0;) {
					int n = raf.read(buf, 0, (int) Math.min(buf.length, left));
					// Stops early if the file ends before the announced length.
					if (n < 0) {
						break;
					}
					os.write(buf, 0, n);
					left -= n;
				}
			} catch (IOException e) {
				// the client closed the connection (pause)
			}
		}
		ex.close();
	}
}
