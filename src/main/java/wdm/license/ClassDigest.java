/*
 * Computes, once, a lowercase hex SHA-256 over the bytecode of a fixed list of license-package
 * classes, read as class-path resources in list order, and caches the result.
 */
package wdm.license;

import java.io.InputStream;
import java.security.MessageDigest;

final class ClassDigest {
  /**
   * Set by the first getDigest call and returned on every later call. An empty string means
   * hashing failed, and that empty value also stays cached.
   */
  private static String cached;

  private ClassDigest() {}

  // SHA-256 over the bytecode of the license classes; a missing class contributes a single zero byte.
  static synchronized String getDigest() {
    if (cached != null) return cached;
    try {
      MessageDigest d = MessageDigest.getInstance("SHA-256");
      for (String n :
          new String[] {
            "LicenseToken",
            "LicenseManager",
            "LicenseGuard",
            "LicenseStore",
            "LicenseClient",
            "LicenseConfig",
            "Pinning",
            "DeviceIdentity"}) {
        // Resources are hashed in the listed order, so reordering or renaming entries changes the
        // digest.
        try (InputStream in = ClassDigest.class.getResourceAsStream("/wdm/license/" + n + ".class")) {
          if (in == null) {
            d.update((byte) 0);
            continue;
          }
          byte[] buf = new byte[4096];
          int k;
          while ((k = in.read(buf)) > 0) d.update(buf, 0, k); } }
      StringBuilder sb = new StringBuilder();
      // Two hex characters per byte give a 64-character string.
      for (byte b : d.digest()) sb.append(String.format("%02x", b));
      cached = sb.toString(); }
    catch (Exception e) {
      cached = ""; }
    return cached;
  }
}
