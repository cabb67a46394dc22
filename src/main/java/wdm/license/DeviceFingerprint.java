/*
 * Derives hashed identifiers for the current machine. A machine ID is read once, from the Windows
 * MachineGuid, the macOS IOPlatformUUID, or otherwise a machine-id file, falling back to sorted
 * MAC addresses and then to a random ID stored under the user's home. That ID is salted into the
 * fingerprint, hardware ID and request ID hashes, which the synchronized getters compute lazily.
 * collectIdentifiers separately gathers hardware serials through OS commands or files, plus
 * physical MAC addresses, drops placeholder values and hashes each value with its kind. All
 * results stay cached in static fields for the life of the process.
 */
package wdm.license;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public final class DeviceFingerprint {
  /**
   * Set together with hardwareId, requestId and osInfo by ensureLoaded; a non-null fingerprint
   * means all four are loaded.
   */
  private static String fingerprint;
  private static String hardwareId;
  private static String requestId;
  /**
   * Cached result of collectIdentifiers; once set it is returned as is.
   */
  private static List<String> identifiers;
  private static String osInfo;

  private DeviceFingerprint() {}

  public static synchronized String getFingerprint() {
    ensureLoaded();
    return fingerprint;
  }

  public static synchronized String getHardwareId() {
    ensureLoaded();
    return hardwareId;
  }

  public static synchronized String getRequestId() {
    ensureLoaded();
    return requestId;
  }

  public static synchronized String getOsInfo() {
    ensureLoaded();
    return osInfo;
  }

  /**
   * First 8 of the 64 hex characters of the fingerprint.
   */
  public static String getShortFingerprint() {
    return getFingerprint().substring(0, 8);
  }

  // Hashed hardware identifiers (serials, UUIDs, MAC addresses), at most 12.
  public static synchronized List<String> collectIdentifiers() {
    if (identifiers != null) return identifiers;
    // Insertion-ordered, so a value found by several sources counts once and discovery order
    // decides which 12 are kept.
    LinkedHashSet<String> parts = new LinkedHashSet<>();
    try {
      String os = System.getProperty("os.name", "").toLowerCase();
      if (os.contains("win")) {
        // A single PowerShell call prints key=value lines (uuid, board, cpu, and one disk line per
        // drive) that addKeyValue splits. Errors are silenced, so a missing value yields an empty
        // value that addIdentifier drops for being too short.
        for (String line :
            runCommand(
                6,
                "powershell",
                "-NoProfile",
                "-NonInteractive",
                "-Command",
                "$ErrorActionPreference='SilentlyContinue';'uuid='+"
                    + "(Get-CimInstance Win32_ComputerSystemProduct).UUID;"
                    + "'board='+(Get-CimInstance Win32_BaseBoard).SerialNumber;"
                    + "'cpu='+((Get-CimInstance Win32_Processor | Select-Object -First 1)"
                    + ".ProcessorId);"
                    + "Get-CimInstance Win32_DiskDrive | ForEach-Object { 'disk='+"
                    + "$_.SerialNumber }")) addKeyValue(parts, line); }
      else if (os.contains("mac")) {
        for (String line : runCommand(5, "ioreg", "-rd1", "-c", "IOPlatformExpertDevice")) if (line
            .contains("IOPlatformSerialNumber")) {
          // ioreg prints lines of the form "key" = "value"; splitting on quotes leaves the value
          // second to last.
          String[] q = line.split("\"");
          if (q.length >= 4) addIdentifier(parts, "serial", q[q.length - 2]); }
        else if (line.contains("IOPlatformUUID")) {
          String[] q = line.split("\"");
          if (q.length >= 4) addIdentifier(parts, "uuid", q[q.length - 2]); }

        for (String line :
            runCommand(5, "system_profiler", "SPNVMeDataType", "SPSerialATADataType")) {
          int i = line.indexOf("Serial Number:");
          // 14 is the length of "Serial Number:", so the rest of the line is the serial.
          if (i >= 0) addIdentifier(parts, "disk", line.substring(i + 14)); } } else {
        for (String path :
            new String[] {
              "/sys/class/dmi/id/product_uuid",
              "/sys/class/dmi/id/board_serial",
              "/sys/class/dmi/id/product_serial"}) {
          File f = new File(path);
          if (f.canRead())
            addIdentifier(
                parts,
                path.substring(path.lastIndexOf('/') + 1),
                new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)); }
        // -d lists whole disks only, -n drops the header line, and -o SERIAL prints one serial per
        // line.
        for (String line : runCommand(4, "lsblk", "-dno", "SERIAL"))
          addIdentifier(parts, "disk", line);
        File[] ns = new File("/sys/class/nvme").listFiles();
        if (ns != null)
          for (File n : ns) {
            File f = new File(n, "serial");
            if (f.canRead())
              addIdentifier(
                  parts,
                  "disk",
                  new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)); } } }
    catch (Throwable ignored) {
    }
    try {
      Enumeration<NetworkInterface> ifs = NetworkInterface.getNetworkInterfaces();
      while (ifs != null && ifs.hasMoreElements()) {
        NetworkInterface n = ifs.nextElement();
        byte[] mac = n.getHardwareAddress();
        String ifName = n.getName().toLowerCase();
        // Only 6-byte addresses of non-loopback, non-virtual interfaces count.
        if (mac == null || mac.length != 6 || n.isLoopback() || n.isVirtual()) continue;
        // Bit 2 of the first byte is the locally administered flag, used by randomised and
        // software-assigned addresses. Names typical of containers, bridges, virtual machines and
        // tunnels are skipped as well.
        if ((mac[0] & 2) != 0 || ifName.startsWith("docker")
            || ifName.startsWith("veth")
            || ifName.startsWith("br-")
            || ifName.startsWith("virbr")
            || ifName.startsWith("vmnet")
            || ifName.startsWith("vbox")
            || ifName.startsWith("tun")
            || ifName.startsWith("tap")) continue;
        StringBuilder sb = new StringBuilder();
        for (byte b : mac) sb.append(String.format("%02x", b));
        addIdentifier(parts, "mac", sb.toString()); } }
    catch (Throwable ignored) {
    }
    List<String> out = new ArrayList<>(parts);
    // Capped at 12 in discovery order, and hardware serials are found before MAC addresses.
    identifiers = out.size() > 12 ? new ArrayList<>(out.subList(0, 12)) : out;
    return identifiers;
  }

  /**
   * Lines with no '=' or starting with it are ignored. The trimmed, lowercased key becomes the
   * kind.
   */
  private static void addKeyValue(Set<String> parts, String line) {
    int eq = line.indexOf('=');
    if (eq <= 0) return;
    addIdentifier(parts, line.substring(0, eq).trim().toLowerCase(), line.substring(eq + 1));
  }

  // Skips empty or placeholder values that firmware reports instead of a real serial.
  private static void addIdentifier(Set<String> parts, String kind, String raw) {
    if (raw == null) return;
    String v = raw.trim().toLowerCase();
    // Separators are removed only for the length and repetition tests; the hashed value v keeps
    // them. For example, "00-00-00-00" strips to "00000000" and is rejected as all zeros, and
    // "ab:cd" strips to 4 characters and is too short.
    String stripped = v.replaceAll("[\\s\\-:._]", "");
    if (stripped.length() < 6
        || stripped.matches("0+|f+|1+|x+")
        || v.contains("default string")
        || v.contains("o.e.m")
        || v.contains("to be filled")
        || v.contains("not specified")
        || v.contains("not applicable")
        || v.contains("unknown")
        || v.contains("system serial")
        || v.contains("serial number")
        || v.equals("none")
        || v.contains("123456789")
        || v.contains("chassis")) return;
    // Kind and value are hashed together, so the same value under two kinds gives two entries.
    parts.add(sha256Hex("wdm-part-v1|" + kind + "|" + v));
  }

  // Output is drained on a separate thread so a hanging process cannot block past the timeout.
  private static List<String> runCommand(int timeoutSeconds, String... command) {
    List<String> out = new ArrayList<>();
    Process p = null;
    try {
      // Stderr is merged into the same stream so one reader drains both, and stdin is closed at
      // once so the command never waits for input.
      p = new ProcessBuilder(command).redirectErrorStream(true).start();
      p.getOutputStream().close();
      final BufferedReader reader =
          new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
      Thread drain =
          new Thread(
              new Runnable() {
                @Override
                public void run() {
                  try {
                    String line;
                    // Each add is made under the list's lock, because the caller copies the list
                    // while this thread may still be writing.
                    while ((line = reader.readLine()) != null) synchronized (out) {
                      out.add(line); }
                  } catch (Exception ignored) {
                  } }
              });
      drain.setDaemon(true);
      drain.start();
      // On timeout the process is killed, which ends its output so the reader can stop; join then
      // waits at most 500 ms more.
      if (!p.waitFor(timeoutSeconds, TimeUnit.SECONDS)) p.destroyForcibly();
      drain.join(500); }
    catch (Throwable ignored) {
    }
    finally {
      if (p != null && p.isAlive()) p.destroyForcibly();
    }
    // Returns a copy that may be partial, or empty if the command could not start.
    synchronized (out) {
      return new ArrayList<>(out);
    }
  }

  /**
   * Runs only under the class lock held by the synchronized getters. The same machine ID with
   * different salts gives three unrelated hashes, and only the fingerprint also depends on the CPU
   * architecture.
   */
  private static void ensureLoaded() {
    if (fingerprint != null) return;
    String id = readMachineId();
    fingerprint = sha256Hex("wdm-fp-v1|" + id + "|" + System.getProperty("os.arch", ""));
    hardwareId = sha256Hex("wdm-hw-v1|" + id);
    requestId = sha256Hex("wdm-req-v1|" + id);
    osInfo = (System.getProperty("os.name", "") + " " + System.getProperty("os.version", ""))
        .trim();
    // OS info is cut to 60 characters.
    if (osInfo.length() > 60) osInfo = osInfo.substring(0, 60);
  }

  private static String readMachineId() {
    String os = System.getProperty("os.name", "").toLowerCase();
    try {
      if (os.contains("win")) {
        Process p =
            new ProcessBuilder(
                    "reg",
                    "query",
                    "HKLM\\SOFTWARE\\Microsoft\\Cryptography",
                    "/v",
                    "MachineGuid")
                .redirectErrorStream(true)
                .start();
        try (BufferedReader r =
            new BufferedReader(new InputStreamReader(p.getInputStream()))) {
          String line;
          while ((line = r.readLine()) != null)
            if (line.contains("MachineGuid")) {
              // reg query prints name, type and data separated by whitespace, so the GUID is the
              // last token.
              String[] q = line.trim().split("\\s+");
              if (q.length >= 3) return q[q.length - 1]; } }
      } else if (os.contains("mac")) {
        Process p =
            new ProcessBuilder("ioreg", "-rd1", "-c", "IOPlatformExpertDevice")
                .redirectErrorStream(true)
                .start();
        try (BufferedReader r =
            new BufferedReader(new InputStreamReader(p.getInputStream()))) {
          String line;
          while ((line = r.readLine()) != null)
            if (line.contains("IOPlatformUUID")) {
              String[] q = line.split("\"");
              if (q.length >= 4) return q[q.length - 2]; } }
      } else
        for (String f : new String[] {"/etc/machine-id", "/var/lib/dbus/machine-id"}) {
          File mid = new File(f);
          if (mid.canRead()) {
            String v =
                new String(Files.readAllBytes(mid.toPath()), StandardCharsets.UTF_8).trim();
            if (!v.isEmpty()) return v; } } }
    catch (Exception e) {
    }
    // Reached when no platform ID was found or reading it threw.
    String macs = joinMacAddresses();
    if (!macs.isEmpty()) return macs;
    return loadOrCreateInstallId();
  }

  /**
   * Unlike collectIdentifiers, this accepts any non-empty address length and does not test the
   * locally administered bit. Sorting makes the joined string independent of interface order.
   */
  private static String joinMacAddresses() {
    try {
      ArrayList<String> macs = new ArrayList<>();
      Enumeration<NetworkInterface> ifs = NetworkInterface.getNetworkInterfaces();
      while (ifs != null && ifs.hasMoreElements()) {
        NetworkInterface n = ifs.nextElement();
        byte[] mac = n.getHardwareAddress();
        String ifName = n.getName().toLowerCase();
        if (mac == null
            || mac.length == 0
            || n.isLoopback()
            || n.isVirtual()
            || ifName.startsWith("docker")
            || ifName.startsWith("veth")
            || ifName.startsWith("br-")
            || ifName.startsWith("virbr")
            || ifName.startsWith("vmnet")
            || ifName.startsWith("vbox")
            || ifName.startsWith("tun")
            || ifName.startsWith("tap")) continue;
        StringBuilder sb = new StringBuilder();
        for (byte b : mac) sb.append(String.format("%02x", b));
        macs.add(sb.toString()); }
      Collections.sort(macs);
      return String.join(",", macs); }
    catch (Exception e) {
      return ""; }
  }

  /**
   * The ID persists in a file under the user's home, so later runs reuse it. "unknown" is returned
   * when it can be neither read nor written.
   */
  private static String loadOrCreateInstallId() {
    try {
      File f = new File(System.getProperty("user.home"), ".wdm/.iid");
      if (f.exists())
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim();
      f.getParentFile().mkdirs();
      String id = UUID.randomUUID().toString();
      Files.write(f.toPath(), id.getBytes(StandardCharsets.UTF_8));
      return id; }
    catch (Exception e) {
      return "unknown"; }
  }

  /**
   * Lowercase hex of SHA-256 over the UTF-8 bytes (64 characters). If the algorithm cannot be
   * obtained, the failure becomes an unchecked exception.
   */
  static String sha256Hex(String in) {
    try {
      byte[] d = MessageDigest.getInstance("SHA-256").digest(in.getBytes(StandardCharsets.UTF_8));
      StringBuilder sb = new StringBuilder();
      for (byte b : d) sb.append(String.format("%02x", b));
      return sb.toString(); }
    catch (Exception e) {
      throw new IllegalStateException(e); }
  }
}
