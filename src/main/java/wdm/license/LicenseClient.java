/*
 * Posts JSON to the license server and returns the parsed JSON reply. doPost builds the URL from
 * LicenseConfig, bypasses any proxy and applies certificate pinning when pins are configured. It
 * signs each request with HMAC-SHA256 over the timestamp, path and body, keyed by the device
 * request ID. A status of 400 or above becomes a ServerException carrying the server's error and,
 * when present, its time; postJson uses that time to set a shared clock offset and retries once.
 */
package wdm.license;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

final class LicenseClient {
  /**
   * Seconds added to the local clock for signed timestamps. It is shared by all requests and
   * volatile, so an update made on one thread is seen by the others.
   */
  static volatile long clockSkew = 0L;

  private LicenseClient() {}

  static JSONObject postJson(String path, JSONObject body) throws IOException {
    try {
      return doPost(path, body); }
    catch (ServerException e) {
      // A rejected signature with the server's clock attached: adopt its time and retry once.
      if ("bad_signature".equals(e.error) && e.serverTime > 0) {
        // For example, a server time of 1000 against a local 990 gives a skew of 10, so the retry
        // and later requests sign with local time plus 10. A second failure propagates.
        clockSkew = e.serverTime - System.currentTimeMillis() / 1000L;
        return doPost(path, body); }
      throw e; }
  }

  private static String hmacSha256Hex(String key, String msg) throws IOException {
    try {
      javax.crypto.Mac m = javax.crypto.Mac.getInstance("HmacSHA256");
      m.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
      byte[] d = m.doFinal(msg.getBytes(StandardCharsets.UTF_8));
      StringBuilder sb = new StringBuilder();
      for (byte b : d) sb.append(String.format("%02x", b));
      return sb.toString(); }
    catch (Exception e) {
      throw new IOException("cannot sign the request"); }
  }

  private static JSONObject doPost(String path, JSONObject body) throws IOException {
    HttpURLConnection c =
        (HttpURLConnection)
            new URL(LicenseConfig.getServerUrl() + path)
                .openConnection(java.net.Proxy.NO_PROXY);
    List<String> pins = LicenseConfig.getCertPins();
    if (c instanceof HttpsURLConnection && !pins.isEmpty()) {
      try {
        ((HttpsURLConnection) c).setSSLSocketFactory(PinnedTls.createPinnedSocketFactory(pins));
      } catch (Exception e) {
        throw new IOException("TLS pinning unavailable"); } }
    c.setRequestMethod("POST");
    c.setConnectTimeout(8000);
    c.setReadTimeout(12000);
    c.setDoOutput(true);
    c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
    c.setRequestProperty("User-Agent", "WDM-License/1");
    String bodyStr = body.toJSONString();
    // The signed message is the timestamp, path and body string joined by newlines. The bytes sent
    // must therefore come from the same bodyStr that was signed.
    String ts = String.valueOf(System.currentTimeMillis() / 1000L + clockSkew);
    c.setRequestProperty("X-WDM-Ts", ts);
    c.setRequestProperty(
        "X-WDM-Sig", hmacSha256Hex(DeviceFingerprint.getRequestId(), ts + "\n" + path + "\n" + bodyStr));
    byte[] data = bodyStr.getBytes(StandardCharsets.UTF_8);
    try (OutputStream os = c.getOutputStream()) {
      os.write(data); }
    int code = c.getResponseCode();
    InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    if (in != null) {
      byte[] b = new byte[4096];
      int k;
      // Reading stops once 64 KiB are buffered, although the last chunk can push the total
      // slightly past that.
      while ((k = in.read(b)) > 0 && out.size() < 65536) out.write(b, 0, k); }
    JSONObject data_ = null;
    try {
      data_ =
          (JSONObject) new JSONParser().parse(new String(out.toByteArray(), StandardCharsets.UTF_8));
    } catch (Exception e) {
      // An empty, unparseable or non-object body fails here, before the status is examined.
      throw new IOException("bad answer from the license server (HTTP " + code + ")"); }
    if (code >= 400) {
      ServerException se = new ServerException(String.valueOf(data_.get("error")), code);
      if (data_.get("serverTime") instanceof Number) {
        se.serverTime = ((Number) data_.get("serverTime")).longValue(); }
      throw se; }
    return data_;
  }

  /**
   * Carries the server's error string and HTTP status; serverTime stays 0 unless the error reply
   * held a numeric serverTime.
   */
  static final class ServerException extends IOException {
    private static final long serialVersionUID = 1L;
    final String error;
    final int httpStatus;

    long serverTime;

    ServerException(String error, int httpStatus) {
      super(error);
      this.error = error;
      this.httpStatus = httpStatus; }
  }
}
