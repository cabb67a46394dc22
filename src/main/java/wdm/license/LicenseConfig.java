/*
 * Resolves the license server URL, public key and TLS pins from system properties, environment
 * variables and a bundled license.properties resource, in that order. A locked=true entry in that
 * resource makes only its own values and the built-in defaults count.
 */
package wdm.license;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

public final class LicenseConfig {
  private static final Properties PROPS = new Properties();

  static {
    // Loaded once at class initialisation. A missing or unreadable resource leaves the properties
    // empty, so every lookup falls to its override or default.
    try (InputStream in = LicenseConfig.class.getResourceAsStream("/license.properties")) {
      if (in != null) PROPS.load(in); }
    catch (Exception ignored) {
    }
  }

  private LicenseConfig() {}

  private static boolean isLocked() {
    return "true".equalsIgnoreCase(PROPS.getProperty("locked", "false").trim());
  }

  // System property, then environment (both skipped when locked), then the bundled properties.
  private static String value(String sys, String env, String prop, String fallback) {
    // A blank value at any step counts as absent, and the chosen value is trimmed.
    String v = !isLocked() ? System.getProperty(sys) : null;
    if (!isLocked() && (v == null || v.isEmpty())) v = System.getenv(env);
    if (v == null || v.isEmpty()) v = PROPS.getProperty(prop);
    return (v == null || v.trim().isEmpty()) ? fallback : v.trim();
  }

  public static String getServerUrl() {
    String url =
        value("wdm.license.url", "WDM_LICENSE_URL", "server.url", "http://127.0.0.1:8787");

    // A single trailing slash is dropped so that paths such as /account can be appended directly.
    return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
  }

  public static byte[] getPublicKey() {
    String b64 = value("wdm.license.key", "WDM_LICENSE_KEY", "public.key", "");
    // Empty when no key is configured; text that is not valid Base64 makes decode throw
    // IllegalArgumentException.
    return b64.isEmpty() ? new byte[0] : Base64.getDecoder().decode(b64);
  }

  public static List<String> getCertPins() {
    String raw = value("wdm.license.pins", "WDM_LICENSE_PINS", "tls.pins", "");
    List<String> out = new ArrayList<>();
    // Pins may be separated by commas, semicolons or whitespace; for example, "a, b;c" gives a, b
    // and c.
    for (String p : raw.split("[,;\\s]+")) if (!p.isEmpty()) out.add(p);
    return out;
  }

  public static String getAccountUrl() {
    return getServerUrl() + "/account";
  }

  public static String getPricingUrl() {
    return getServerUrl() + "/#pricing";
  }

  public static String getBaseUrl() {
    return getServerUrl();
  }
}
