/*
 * Provides static helpers for turning download URLs into safe file names and categories, copying
 * streams, detecting the OS, and sending file, folder and URL opening, plus a helper tool's start,
 * stop and status calls, to per-OS classes. It also locates external executables, recognizes
 * video-site URLs and extracts ids from them, and sizes windows to the screen. Executables are
 * found by building an ordered candidate list in candidateLocations. findComponent then accepts
 * the first candidate that exists, while resolveComponent runs each candidate with a version
 * argument and stores the first one that works in a shared concurrent cache keyed by file name.
 * findYtDlp and isYtDlpAvailable read that cache, so a successful resolveComponent makes later
 * checks cheap. The UI scale lives in one static field written by setUiScale and read by
 * getUiScale.
 */
package app.util;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.DownloadItem;
import app.Main;
import app.AppSettings;
import wdm.downloaders.Downloader.DownloadRequest;

public class MediaUtils
{
    /**
     * sanitizeFileName replaces each of these characters with '_'; decodeEscapes drops a similar
     * set outright.
     */
    private static final char[] INVALID_FILENAME_CHARS = new char[]{'/', '\\', '\"', '?', '*', '<', '>', ':', '|'};
    /**
     * classifyExtension tests these suffix lists in a fixed order, so a suffix that could belong
     * to several kinds is decided by that order. For example, "a.tar.gz" ends with ".gz" and
     * counts as an archive, and "movie.ts" matches only the video list.
     */
    static String[] DOCUMENT_EXTENSIONS = new String[]{".doc", ".docx", ".txt", ".pdf", ".rtf", ".xml", ".c", ".cpp", ".java", ".cs", ".vb", ".html", ".htm", ".chm", ".xls", ".xlsx", ".ppt", ".pptx", ".js", ".css"};
    static String[] ARCHIVE_EXTENSIONS = new String[]{".7z", ".zip", ".rar", ".gz", ".tgz", ".tbz2", ".bz2", ".lzh", ".sit", ".z"};
    static String[] AUDIO_EXTENSIONS = new String[]{".mp3", ".wma", ".ogg", ".aiff", ".au", ".mid", ".midi", ".mp2", ".mpa", ".wav", ".aac", ".oga", ".ogx", ".ogm", ".spx", ".opus"};
    static String[] VIDEO_EXTENSIONS = new String[]{".mpg", ".mpeg", ".avi", ".flv", ".asf", ".mov", ".mpe", ".wmv", ".mkv", ".mp4", ".3gp", ".divx", ".vob", ".webm", ".ts"};
    static String[] EXECUTABLE_EXTENSIONS = new String[]{".exe", ".msi", ".bin", ".sh", ".deb", ".cab", ".cpio", ".dll", ".jar", ".rpm", ".run", ".py"};

    /**
     * getOsType returns one of these codes, or -1 for an unrecognised OS; -1 falls into the
     * default or no-op branch of each dispatcher.
     */
    public static final int OS_WINDOWS = 10;
    public static final int OS_MAC = 20;
    public static final int OS_LINUX = 30;
    
    /**
     * Maps an executable file name to a candidate that passed probeExecutable. Entries are never
     * removed; a cached file that has since disappeared is bypassed by the exists() checks at each
     * lookup and then replaced by a fresh probe.
     */
    private static final Map<String, File> componentCache = new ConcurrentHashMap<String, File>();

    /**
     * Stays -1 until setUiScale is called; getUiScale maps -1 like any other unknown value to a
     * factor of 1.0.
     */
    private static int uiScale = -1;

    /**
     * Drops raw path and wildcard characters and decodes %XX escapes. The drop test looks only at
     * raw characters, so "a%2Fb" decodes to "a/b", and sanitizeFileName later turns that into
     * "a_b". A '%' with fewer than two characters after it is kept literally; for example, "a%2"
     * stays "a%2".
     */
    public static String decodeEscapes(String s) 
    {
        char[] chars = s.toCharArray();

        // sb holds the finished text; escaped collects the raw bytes of the current run of escapes
        // until an ordinary character ends the run.
        StringBuffer sb = new StringBuffer();
        ByteArrayOutputStream escaped = new ByteArrayOutputStream();
        for(int i = 0; i < chars.length; ++i)
        {
            if(chars[i] == '/' || chars[i] == '\\' || chars[i] == '\"' || chars[i] == '?' || chars[i] == '*' || chars[i] == '<' || chars[i] == '>' || chars[i] == ':')
                continue;
            if(chars[i] == '%' && (i + 2 < chars.length))
            {
                String hex = "" + chars[i + 1] + chars[i + 2];
                // Escapes are the bytes of UTF-8 text: a run of them is decoded as one, so "%20"
                // becomes a space and "%C3%A9" an "é". Non-hex digits throw NumberFormatException,
                // which fileNameFromUrl turns into "FILE".
                escaped.write(Integer.parseInt(hex, 16));
                i += 2; 
            }            
            else
            {
                // Pending bytes are flushed before each ordinary character, so a multi-byte UTF-8
                // sequence is decoded whole and never split across the character.
                sb.append(escaped.toString(StandardCharsets.UTF_8));
                escaped.reset();
                sb.append(chars[i]);
            }
        }
        // Flushes a run of escapes that ends the string, such as the "%20" in "a%20".
        return sb.append(escaped.toString(StandardCharsets.UTF_8)).toString();
    }

    public static String fileNameFromUrl(String url)
    {
        try
        {
            if(url == null)
                return "FILE";
            if(url.equals("/") || url.length() < 1)
                return "FILE";

            // The backward search for '/' starts at the first '?', so slashes inside the query
            // string are not taken as path separators.
            int idx = url.lastIndexOf("/", url.indexOf('?') > -1 ? url.indexOf('?') : url.length());
            String name = url;
            // The substring keeps its leading '/', which decodeEscapes drops; when the URL has no
            // '/', the whole URL is used.
            if(idx > -1)
                name = url.substring(idx);

            // Strip the query string
            int qIdx = name.indexOf("?");
            // Strips the query when the segment still carries one, for example when the URL has no
            // slash at all.
            if(qIdx > -1)
                name = name.substring(0, qIdx);

            name = decodeEscapes(name);
            if(name.length() < 1)
                return "FILE";
            if(name.equals("/"))
                return "FILE";

            return sanitizeFileName(name);
        }
        catch(Exception x)
        {
            // Any failure, including NumberFormatException from a malformed escape, is logged and
            // mapped to the fixed name.
            FileLogger.log(x);
            return "FILE";
        }
    }

    /**
     * Replaces invalid characters, shortens names over 200 characters and strips trailing dots and
     * whitespace. Example: a 250-character base plus ".mp4" gets a 14-character "_" plus
     * millisecond suffix, so allowedBase = 200 - 4 - 14 = 182 and the result is exactly 200
     * characters. Because the suffix is a timestamp, the same long input gives different names on
     * different calls.
     */
    public static String sanitizeFileName(String text)
    {
        String newText = text;
        for(int i = 0; i < INVALID_FILENAME_CHARS.length; ++i)
        {
            if(newText.indexOf(INVALID_FILENAME_CHARS[i]) != -1)
                newText = newText.replace(INVALID_FILENAME_CHARS[i], '_');
        }

        // Keep long names within a safe length
        final int MAX_FILENAME_LENGTH = 200;
        if(newText != null && newText.length() > MAX_FILENAME_LENGTH)
        {
            // Preserve extension if present
            String ext = getExtension(newText);
            if(ext == null) ext = "";
            String base = stripExtension(newText);
            String suffix = "_" + System.currentTimeMillis();
            int allowedBase = MAX_FILENAME_LENGTH - ext.length() - suffix.length();
            // The floor of 10 wins when the extension is very long, so in that case the result can
            // exceed 200 characters.
            if(allowedBase < 10) allowedBase = 10; // avoid tiny filenames
            if(base.length() > allowedBase)
                base = base.substring(0, allowedBase);
            newText = base + suffix + ext;
        }

        // Strip trailing dots and surrounding whitespace
        if(newText != null)
        {
            // Removes a run of trailing dots, e.g. "name..." becomes "name", before the
            // surrounding whitespace is trimmed.
            newText = newText.replaceAll("\\.+$", "");
            newText = newText.trim();
        }

        return newText;
    }

    /**
     * Accepts only the http, https and ftp prefixes, compared case-insensitively, and then
     * requires java.net.URL to parse the lowercased text. A null input throws inside the try and
     * gives false.
     */
    public static boolean isHttpUrl(String url)
    {
        try
        {
            String u = url.toLowerCase();
            if(u.startsWith("http://") || u.startsWith("https://") || u.startsWith("ftp://"))
            {
                // Built only to validate the text; a MalformedURLException lands in the catch and
                // gives false.
                URL test = new URL(u);
                return true;
            }
            else
                return false;
        }
        catch (Exception x)
        {
            return false;
        }
    }

    /**
     * Matching is done on the lowercased name, so "A.ZIP" is an archive; the name must not be
     * null.
     */
    public static int classifyExtension(String name)
    {
        String test = name.toLowerCase();
       
        // Only suffixes are tested, and the lists are checked document, archive, audio,
        // executable, video, so the first list that matches decides. A name matching none gives
        // CATEGORY_OTHER.
        for(int i = 0; i < DOCUMENT_EXTENSIONS.length; ++i)
            if(test.endsWith(DOCUMENT_EXTENSIONS[i]))
                return DownloadItem.CATEGORY_DOCUMENT;
        for(int i = 0; i < ARCHIVE_EXTENSIONS.length; ++i)
            if(test.endsWith(ARCHIVE_EXTENSIONS[i]))
                return DownloadItem.CATEGORY_ARCHIVE;
        for(int i = 0; i < AUDIO_EXTENSIONS.length; ++i)
            if(test.endsWith(AUDIO_EXTENSIONS[i]))
                return DownloadItem.CATEGORY_MUSIC;
        for(int i = 0; i < EXECUTABLE_EXTENSIONS.length; ++i)
            if(test.endsWith(EXECUTABLE_EXTENSIONS[i]))
                return DownloadItem.CATEGORY_PROGRAM;
        for(int i = 0; i < VIDEO_EXTENSIONS.length; ++i)
            if(test.endsWith(VIDEO_EXTENSIONS[i]))
                return DownloadItem.CATEGORY_VIDEO;
        return DownloadItem.CATEGORY_OTHER;
    }

    /**
     * Puts a comma between tokens only, never after the last one; an empty array gives "" and a
     * null element appears as "null".
     */
    public static String joinWithComma(String[] tokens)
    {
        StringBuffer sb = new StringBuffer();
        boolean first = true;
        for(String token : tokens)
        {
            if(!first)
                sb.append(",");
            sb.append(token);
            first = false;
        }
        return sb.toString();
    }

    /**
     * Splits on commas, trims each piece and drops empty ones, so "a, ,b" gives ["a","b"] and ""
     * gives an empty array.
     */
    public static String[] splitList(String original)
    {
        String[] tokens = original.split(",");
        ArrayList<String> result = new ArrayList<String>();
        for(String token : tokens)
        {
            token = token.trim();
            if(token.length() > 0)
                result.add(token);
        }
        return result.toArray(new String[result.size()]);
    }

    /**
     * Returns the suffix from the last dot, dot included, so "a.tar.gz" gives ".gz". A dot at
     * index 0 does not count, so ".bashrc" and "readme" both give null.
     */
    public static String getExtension(String filename)
    {
        int idx = filename.lastIndexOf(".");
        if(idx > 0)
            return filename.substring(idx);
        return null;
    }

    /**
     * Uses the same last-dot rule as getExtension, so "a.tar.gz" gives "a.tar" and ".bashrc" is
     * returned unchanged.
     */
    public static String stripExtension(String filename)
    {
        int idx = filename.lastIndexOf(".");
        if(idx > 0)
            return filename.substring(0, idx);
        return filename;
    }

    /**
     * With len > 0, copies exactly len bytes and throws EOFException if the input ends early; with
     * len <= 0, copies until end of stream. Example: len 20000 reads 8192, 8192, then 3616 bytes.
     */
    public static void copyStream(InputStream in, OutputStream out, long len) throws Exception
    {
        byte[] buffer = new byte[8192];
        int chunk, toRead = -1;
        long remaining = len;
        while(true)
        {
            // The read size never exceeds what remains, so no bytes past len are taken from the
            // input stream.
            if(len > 0 && remaining > buffer.length)
                toRead = buffer.length;
            else if(len > 0)
                toRead = (int)remaining;
            else
                toRead = buffer.length;

            chunk = in.read(buffer, 0, toRead);
             
            if(chunk == -1)
            {
                if(len > 0)
                    throw new EOFException("Unexpected EOF");
                break;
            }
            else 
                out.write(buffer, 0, chunk);

            // Also decremented when copying without a length, but it is only consulted when len >
            // 0.
            remaining -= chunk;

            if(len > 0 && remaining <= 0)
                break;
        }
    }

    /**
     * The macOS tests run first; any OS matching none of the three groups gives -1.
     */
    public final static int getOsType()
    {
        String os = System.getProperty("os.name").toLowerCase(Locale.ENGLISH);

        if(os.contains("mac") || os.contains("darwin") || os.contains("os x"))
            return OS_MAC;
        else if(os.contains("linux"))
            return OS_LINUX;
        else if(os.contains("windows"))
            return OS_WINDOWS;
        else return -1;
    }

    /**
     * Any os.arch value containing "64", such as "amd64" or "aarch64", counts as 64-bit;
     * everything else is reported as 32.
     */
    public final static int getArchBits()
    {
        String arch = System.getProperty("os.arch");
        if(arch.contains("64"))
            return 64;
        return 32;
    }

    /**
     * Tries, in order: the exact name in saveDir; the same base name with each listed video
     * extension; the newest prefix match in saveDir; then the custom folder by exact name and
     * listed extensions. Example: a missing "clip.webm" next to an existing "clip.mp4" opens
     * "clip.mp4". If nothing matches, the original path is still passed to the opener.
     */
    public static void openFile(String fileName, String saveDir) throws Exception
    {
        int os = getOsType();
        File test = new File(saveDir, fileName);
        
        if(!test.exists())
        {
            String base = stripExtension(fileName);
            // List order decides which file wins when several extensions exist for the same base.
            String[] tryExts = new String[] { ".mp4", ".mkv", ".ts", ".webm", ".avi", ".mov" };
            for(String ext : tryExts)
            {
                File candidate = new File(saveDir, base + ext);
                if(candidate.exists()) { test = candidate; break; }
            }
        }
        
        if(!test.exists())
        {
            File fuzzyMatch = findMatchingFile(saveDir, fileName);
            if(fuzzyMatch != null) test = fuzzyMatch;
        }
        
        if(!test.exists())
        {
            // Last resort: look in the custom download folder
            String customDir = AppSettings.getInstance().getCustomDownloadDir();
            // Skipped when the custom folder is the same string as saveDir, since that folder has
            // already been searched.
            if(customDir != null && !customDir.equals(saveDir))
            {
                File altFile = new File(customDir, fileName);
                if(altFile.exists()) test = altFile;
                else {
                    String base = stripExtension(fileName);
                    for(String ext : new String[]{".mp4",".mkv",".ts",".webm",".avi",".mov"}) {
                        File c = new File(customDir, base + ext);
                        if(c.exists()) { test = c; break; }
                    }
                }
            }
        }

        switch(os)
        {
            case OS_WINDOWS:
                WindowsTools.open(test);
                break;
            case OS_LINUX:
                LinuxTools.open(test);
                break;
            case OS_MAC:
                MacTools.open(test);
                break;
            default:
                // Unknown OS codes fall back to java.awt.Desktop.
                Desktop.getDesktop().open(test);
        }
    }
    
    /**
     * Picks the most recently modified file whose lowercased name starts with the lowercased base,
     * skipping ".part", ".tmp" and ".ytdl" files. For example, base "clip" matches both "Clip
     * (1).mkv" and "clip.mp4". Bases under 3 characters, a missing folder or any exception give
     * null.
     */
    private static File findMatchingFile(String dir, String fileName)
    {
        try {
            File folder = new File(dir);
            String base = stripExtension(fileName).toLowerCase();
            if(base.length() < 3 || !folder.isDirectory()) return null;
            // listFiles returns null when the directory can't be read, which is why the loop is
            // guarded.
            File[] files = folder.listFiles();
            File best = null;
            if(files != null) {
                for(File f : files) {
                    String fn = f.getName().toLowerCase();
                    if(f.isFile() && fn.startsWith(base) && !fn.endsWith(".part") && !fn.endsWith(".tmp") && !fn.endsWith(".ytdl")) {
                        if(best == null || f.lastModified() > best.lastModified()) best = f;
                    }
                }
            }
            return best;
        } catch(Exception x) { return null; }
    }

    /**
     * The Windows and macOS helpers also receive the file name; Linux and the fallback open only
     * the directory.
     */
    public static void openFolder(String fileName, String saveDir) throws Exception
    {
        switch(getOsType())
        {
            case OS_WINDOWS:
                WindowsTools.openFolder(saveDir, fileName);
                break;
            case OS_LINUX:
                LinuxTools.open(new File(saveDir));
                break;
            case OS_MAC:
                MacTools.openFolder(saveDir, fileName);
                break;
            default:
                Desktop.getDesktop().open(new File(saveDir));
                break;
        }
    }

    /**
     * Clipboard failures, such as running without a display, are logged and not rethrown.
     */
    public static void copyToClipboard(String text)
    {
        try {
        Toolkit kit = Toolkit.getDefaultToolkit();        
        Clipboard clipboard = kit.getSystemClipboard(); 
        StringSelection selection = new StringSelection(text);
        clipboard.setContents(selection, null);
        } catch(Exception x) { FileLogger.log(x); }
    }

    /**
     * Returns true as soon as the process is launched; it neither waits for it nor checks its exit
     * code. Runtime.exec(String) splits the command on whitespace, so it can't quote arguments
     * that contain spaces.
     */
    public static boolean runCommand(String cmd)
    {
        boolean result = true;
        
        try
        {
            FileLogger.writeLine("Launching: " + cmd);
            Runtime.getRuntime().exec(cmd);
        }
        catch(IOException x)
        {
            result = false;
            FileLogger.log(x);
        }
        return result;
    }

    /**
     * A null dir means the configured download directory. File.getFreeSpace returns 0 for a path
     * that doesn't exist.
     */
    public static long getFreeSpace(String dir)
    {
        if(dir == null)
            return new File(AppSettings.getInstance().getDownloadDir()).getFreeSpace();

        return new File(dir).getFreeSpace();
    }

    /**
     * Does nothing on an unrecognised OS. Throwable is caught, so errors such as a failing native
     * helper class are logged rather than propagated.
     */
    public static void startTool()
    {
        try
        {
            int os = getOsType();
            if(os == OS_LINUX)
            {
                LinuxTools.start();
                return;
            }
            else if(os == OS_WINDOWS)
                WindowsTools.start();
            else if(os == OS_MAC)
                MacTools.start();
        }
        catch(Throwable x)
        {
            FileLogger.log(x);
        }
    }

    /**
     * Reports false on an unrecognised OS and whenever the per-OS check throws.
     */
    public static boolean isToolRunning()
    {
        try
        {
            int os = getOsType();
            if(os == OS_LINUX)
                return LinuxTools.isRunning();
            else if(os == OS_WINDOWS)
                return WindowsTools.isRunning();
            else if(os == OS_MAC)
                return MacTools.isRunning();
        }
        catch(Throwable x)
        {
            FileLogger.log(x);
        }
        return false;
    }

    public static void stopTool()
    {
        try
        {
            int os = getOsType();
            if(os == OS_LINUX)
                LinuxTools.stop();
            else if(os == OS_WINDOWS)
                WindowsTools.stop();
            else if(os == OS_MAC)
                MacTools.stop();
        }
        catch(Throwable x)
        {
            FileLogger.log(x);
        }
    }

    public static void refreshTool()
    {
        try
        {
            int os = getOsType();
            if(os == OS_LINUX)
                LinuxTools.refresh();
            else if(os == OS_WINDOWS)
                WindowsTools.refresh();
            else if(os == OS_MAC)
                MacTools.refresh();
        }
        catch(Throwable x)
        {
            FileLogger.log(x);
        }
    }

    /**
     * Resolves where Main was loaded from, which is the jar file or class directory. Going through
     * toURI decodes escaped characters such as spaces; any failure is logged and gives null.
     */
    public static File getAppLocation()
    {
        try
        {
            URL url = Main.class.getProtectionDomain().getCodeSource().getLocation();
            if(url == null)
                return null;
            return new File(url.toURI());
        }
        catch(Exception x)
        {
            FileLogger.log(x);
            return null;
        }
    }

    /**
     * Checks ffmpeg first, which may probe processes; when it is missing, the yt-dlp check is
     * skipped entirely.
     */
    public static boolean hasRequiredTools()
    {
        return isFfmpegAvailable() && isYtDlpAvailable();
    }

    /**
     * Returns "" when the clipboard is unavailable or holds no text; the exception is logged.
     */
    public static String readClipboardText()
    {
        String result = "";

        try
        {
            Toolkit kit = Toolkit.getDefaultToolkit();        
            Clipboard clipboard = kit.getSystemClipboard();        
            result = (String)clipboard.getData(DataFlavor.stringFlavor);
        }
        catch(Exception x)
        {
            FileLogger.log(x);
        }

        return result;
    }

    /**
     * Unlike openFile, there is no java.awt.Desktop fallback here, so an unrecognised OS does
     * nothing.
     */
    public static void openUrl(String url)
    {
        int os = getOsType();
        if(os == OS_WINDOWS)
            WindowsTools.openUrl(url);
        else if(os == OS_LINUX)
            LinuxTools.openUrl(url);
        else if(os == OS_MAC)
            MacTools.openUrl(url);
    }

    /**
     * Does not check which OS is running; it only compares the leading number of os.version with
     * 6, so "5.1" gives true and "10.0" gives false. A non-numeric leading token gives false.
     */
    public static boolean isOldWindows()
    {
        try
        {
            String version = System.getProperty("os.version");
            String token = version.split("\\.")[0];
            int v = Integer.parseInt(token);
            if(v < 6)
                return true;
            else
                return false;            
        }
        catch(Exception x)
        {
            return false;
        }
    }

    /**
     * On Linux the platform helper is asked first. Otherwise, or when it returns null, the result
     * is ~/Downloads, which is not created here.
     */
    public static String getDefaultDownloadDir()
    {
        String path = null;
        if(getOsType() == OS_LINUX)
        {
            path = LinuxTools.getDownloadDir();
            if(path != null)
                return path;
        }

        return new File(System.getProperty("user.home"), "Downloads").getAbsolutePath();
    }

    /**
     * The first candidate that exists and is executable wins. On Windows, "ffmpeg" is tried as
     * "ffmpeg.exe" and then as "ffmpeg". Elsewhere, fixed install directories are searched before
     * PATH.
     */
    public static File findExecutableOnPath(String name)
    {
        if(name == null || name.isEmpty())
            return null;

        boolean windows = getOsType() == OS_WINDOWS;
        String[] candidates = windows && !name.toLowerCase().endsWith(".exe")
                ? new String[]{ name + ".exe", name } : new String[]{ name };

        if(!windows)
        {
            // check the package install locations first
            String[] fixed = { "/opt/wdm", "/opt/wdm/app", "/usr/local/bin", "/usr/bin", "/bin", "/snap/bin" };
            for(String dir : fixed)
            {
                for(String candidate : candidates)
                {
                    File file = new File(dir, candidate);
                    if(file.exists() && file.canExecute())
                        return file;
                }
            }
        }

        String path = System.getenv("PATH");
        if(path != null)
        {
            // PATH is split with the platform separator (';' on Windows, ':' elsewhere).
            String[] dirs = path.split(File.pathSeparator);
            for(String dir : dirs)
            {
                for(String candidate : candidates)
                {
                    File file = new File(dir, candidate);
                    if(file.exists() && file.canExecute())
                        return file;
                }
            }
        }

        return null;
    }

    /**
     * Locate a helper tool by file name. Uses the same candidate paths as
     * {@link #resolveComponent(String, String)} but the file just has to exist
     * instead of actually working.
     */
    public static File findComponent(String fileName)
    {
        // Does no probing and writes no cache entry, so it is cheap but may return a copy that
        // does not run.
        for(File candidate : candidateLocations(fileName))
            if(candidate.exists())
                return candidate;

        return null;
    }

    /**
     * Locate a helper tool and make sure it works.
     *
     * Candidates are probed with {@code versionArg} and the first one that
     * actually starts is returned and cached. A candidate that exists but
     * fails is remembered as a fallback and only used when nothing better
     * shows up.
     *
     * @param fileName   executable file name to look for
     * @param versionArg harmless argument used to probe it, e.g. {@code "--version"}
     */
    public static File resolveComponent(String fileName, String versionArg)
    {
        // A cache hit skips all probing. The exists() check lets a deleted file fall through to a
        // fresh probe, which overwrites the stale entry.
        File cached = componentCache.get(fileName);
        if(cached != null && cached.exists())
            return cached;

        // The fallback is never cached, so when no copy works every call probes all existing
        // candidates again, at up to 8 seconds each.
        File brokenFallback = null;

        for(File candidate : candidateLocations(fileName))
        {
            if(!candidate.exists())
                continue;

            // Only the first existing candidate is kept as fallback, so candidate order also
            // decides which broken copy is returned.
            if(brokenFallback == null)
                brokenFallback = candidate;

            if(probeExecutable(candidate, versionArg))
            {
                // cache only what actually works
                componentCache.put(fileName, candidate);
                return candidate;
            }

            FileLogger.writeLine("component " + fileName + " at " + candidate + " does not start, trying the next place");
        }

        // nothing probed clean — hand back an existing copy rather than null
        return brokenFallback;
    }

    /** True when resolveComponent() pinned this exact file from a working probe. */
    public static boolean isCachedComponent(File file)
    {
        // containsValue compares with File.equals, i.e. by path, and scans every entry; a file
        // cached under any key counts.
        return file != null && componentCache.containsValue(file);
    }

    /**
     * Run a file with a harmless argument and report whether it starts cleanly.
     * Output and error are discarded — this only cares about the exit code, so
     * it can not wedge on a full pipe.
     */
    public static boolean probeExecutable(File file, String versionArg)
    {
        try
        {
            // The executable and its argument are passed directly without a shell, so no quoting
            // or word splitting applies.
            Process process = new ProcessBuilder(file.getAbsolutePath(), versionArg)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start();
            // Closing stdin gives a tool that reads input an immediate end of stream instead of
            // leaving it waiting.
            process.getOutputStream().close();

            // A tool that hangs past 8 seconds is killed and treated as not working.
            if(!process.waitFor(8, TimeUnit.SECONDS))
            {
                process.destroyForcibly();
                return false;
            }

            // Only exit code 0 counts; start failures, such as a missing or non-executable file or
            // an interrupted wait, also give false.
            return process.exitValue() == 0;
        }
        catch(Exception x)
        {
            return false;
        }
    }

    /**
     * Ordered list of places a helper tool can live, most likely first. Shared
     * by {@link #findComponent(String)} and {@link #resolveComponent(String, String)}.
     */
    private static List<File> candidateLocations(String fileName)
    {
        // Order: beside the application (its directory, that directory's parent and parent/app),
        // Windows per-user and program folders, Linux fixed folders, the tools folder from
        // settings, the working directory, and finally PATH. Entries may repeat and need not
        // exist. Example: an app at /x/bin/app.jar adds /x/bin/f, /x/f and /x/app/f.
        List<File> locations = new ArrayList<File>();

        // An empty list makes findComponent and resolveComponent return null.
        if(fileName == null || fileName.isEmpty())
            return locations;

        // next to the application
        try
        {
            File appLocation = getAppLocation();
            if(appLocation != null && appLocation.getParentFile() != null)
            {
                File binDir = appLocation.getParentFile();
                locations.add(new File(binDir, fileName));
                File installDir = binDir.getParentFile();
                if(installDir != null)
                {
                    locations.add(new File(installDir, fileName));
                    locations.add(new File(installDir, "app" + File.separator + fileName));
                }
            }
        }
        catch(Throwable x) {}

        if(getOsType() == OS_WINDOWS)
        {
            // per-user and machine-wide install locations
            try
            {
                String local = System.getenv("LOCALAPPDATA");
                if(local != null)
                {
                    locations.add(new File(local, "Programs\\WDM\\" + fileName));
                    locations.add(new File(local, "Programs\\WDM\\app\\" + fileName));
                }
                String programFiles = System.getenv("ProgramFiles");
                if(programFiles != null)
                {
                    locations.add(new File(programFiles, "WDM\\" + fileName));
                    locations.add(new File(programFiles, "WDM\\app\\" + fileName));
                }
                String programFilesX86 = System.getenv("ProgramFiles(x86)");
                if(programFilesX86 != null)
                {
                    locations.add(new File(programFilesX86, "WDM\\" + fileName));
                    locations.add(new File(programFilesX86, "WDM\\app\\" + fileName));
                }
            }
            catch(Throwable x) {}
        }

        // fixed Linux package locations
        if(getOsType() == OS_LINUX)
        {
            String[] fixed = { "/opt/wdm", "/opt/wdm/app", "/usr/bin", "/usr/local/bin" };
            for(String dir : fixed)
            {
                File candidate = new File(dir, fileName);
                // Unlike the other sources, these entries are filtered at build time and added
                // only if already executable.
                if(candidate.canExecute())
                    locations.add(candidate);
            }
        }

        // tools directory from the settings
        try
        {
            locations.add(new File(AppSettings.getInstance().getToolsDir(), fileName));
        }
        catch(Throwable x) {}

        // current working directory
        try
        {
            // These relative paths resolve against the current working directory.
            locations.add(new File(fileName));
            locations.add(new File("app", fileName));
        }
        catch(Throwable x) {}

        // PATH last
        File pathVersion = findExecutableOnPath(fileName);
        if(pathVersion != null)
            locations.add(pathVersion);

        // On Windows, prefer yt-dlp copies that sit next to an _internal folder
        // before any other copy.
        if(getOsType() == OS_WINDOWS && "yt-dlp.exe".equalsIgnoreCase(fileName))
        {
            List<File> preferred = new ArrayList<File>();
            List<File> rest = new ArrayList<File>();
            // The partition is stable, so candidates keep their original relative order within
            // each group.
            for(File candidate : locations)
            {
                File parent = candidate.getParentFile();
                if(parent != null && new File(parent, "_internal").isDirectory())
                    preferred.add(candidate);
                else
                    rest.add(candidate);
            }
            preferred.addAll(rest);
            return preferred;
        }

        return locations;
    }

    public static File getFfmpegFile()
    {
        // The ".exe" suffix is added on Windows, and ffmpeg is probed with the single-dash
        // "-version".
        String fileName = "ffmpeg";
        if(getOsType() == OS_WINDOWS)
            fileName += ".exe";

        return resolveComponent(fileName, "-version");
    }

    public static File getDenoFile()
    {
        String fileName = "deno";
        if(getOsType() == OS_WINDOWS)
            fileName += ".exe";

        return resolveComponent(fileName, "--version");
    }

    /**
     * True whenever some copy exists, including a copy whose probe failed, because
     * resolveComponent falls back to that copy.
     */
    public static boolean isFfmpegAvailable()
    {
        File ffmpeg = getFfmpegFile();
        return ffmpeg != null && ffmpeg.exists();
    }

    /**
     * Returns the first name in order whose copy probed clean, otherwise the first existing copy.
     * Example: if "yt-dlp" exists but fails and "youtube-dl" works, "youtube-dl" is returned.
     */
    public static File findYtDlp()
    {
        boolean windows = getOsType() == OS_WINDOWS;
        String[] names = windows ? new String[]{ "yt-dlp.exe", "youtube-dl.exe" }
                                 : new String[]{ "yt-dlp", "youtube-dl" };

        // prefer a copy that actually starts
        File fallback = null;
        for(String name : names)
        {
            // resolveComponent returns an existing but failing copy rather than null. Such a copy
            // is kept only in case no later name probes clean.
            File probed = resolveComponent(name, "--version");
            if(isCachedComponent(probed))
                return probed;
            if(fallback == null && probed != null && probed.exists())
                fallback = probed;
        }

        return fallback;
    }

    /**
     * Never runs a probe, so it can report true for a copy that findYtDlp would return only as a
     * non-working fallback.
     */
    public static boolean isYtDlpAvailable()
    {
        boolean windows = getOsType() == OS_WINDOWS;
        String[] names = windows ? new String[]{ "yt-dlp.exe", "youtube-dl.exe" }
                                 : new String[]{ "yt-dlp", "youtube-dl" };
        for(String name : names)
        {
            // a copy that already probed clean counts without touching the disk again
            File cached = componentCache.get(name);
            if(cached != null && cached.exists())
                return true;

            File found = findComponent(name);
            if(found != null && found.exists())
                return true;
        }
        return false;
    }

    /**
     * Mostly plain substring tests on the lowercased URL, so a match anywhere, even inside a query
     * string, counts. The two "x.com" tests need "//" or "." before the host, so "box.com/" does
     * not match.
     */
    public static boolean isSupportedVideoSite(String url)
    {
        if(url == null || url.isEmpty())
            return false;

        String lower = url.toLowerCase();
        return lower.contains("youtube.com/")
                || lower.contains("youtu.be/")
                || lower.contains("vimeo.com/")
                || lower.contains("dailymotion.com/")
                || lower.contains("dai.ly/")
                || lower.contains("twitter.com/")
                || lower.contains("//x.com/")
                || lower.contains(".x.com/")
                || isTikTokUrl(lower)
                || lower.contains("facebook.com/")
                || lower.contains("fb.watch/")
                || lower.contains("instagram.com/")
                || lower.contains("ok.ru/")
                || lower.contains("vk.com/")
                || lower.contains("bilibili.com/")
                || lower.contains("twitch.tv/")
                || isVkUrl(lower)
                || isDailymotionUrl(lower);
    }

    public static boolean isDirectVideoUrl(String url)
    {
        if(url == null)
            return false;
        String lower = url.toLowerCase();
        String test = lower;
        int qi = test.indexOf('?');
        if(qi >= 0) test = test.substring(0, qi);
        int fi = test.indexOf('#');
        if(fi >= 0) test = test.substring(0, fi);
        // Skip scripts, binaries, styles, images, fonts, manifests, etc.
        if(test.matches(".*\\.(mp3|mp4|m4a|m4s|webm|ogg|opus|aac|flv|mkv|ts|m3u8|mpd|js|css|json|png|jpe?g|gif|webp|svg|ico|woff2?|ttf|txt|xml|vtt|srt)$"))
            return false;
        if(lower.contains("youtube.com/") || lower.contains("youtube-nocookie.com/") || lower.contains("youtu.be/"))
            return extractYoutubeId(url) != null || lower.contains("/embed/") || lower.contains("/live/");
        if(lower.contains("cdninstagram.com") || lower.contains("mycdn.me") || lower.contains("okcdn.ru")
            || lower.contains("fbcdn.net") || lower.contains("googlevideo.com"))
            // CDN hosts are never treated as direct
            return false;
        if(lower.contains("dailymotion.com/") || lower.contains("dai.ly/"))
            return isDailymotionUrl(lower);
        return true;
    }

    /**
     * Needs an exact host from the list, so other subdomains do not match; text that is not a
     * valid URI gives false.
     */
    public static boolean isTikTokUrl(String url)
    {
        try
        {
            URI uri = new URI(url);
            String host = uri.getHost();
            return host != null && (host.equals("tiktok.com") || host.equals("www.tiktok.com")
                    || host.equals("m.tiktok.com") || host.equals("vm.tiktok.com") || host.equals("vt.tiktok.com"));
        }
        catch(Exception x)
        {
            return false;
        }
    }

    public static boolean isDailymotionUrl(String url)
    {
        if(url == null || url.isEmpty())
            return false;

        try
        {
            URI uri = new URI(url);
            String host = uri.getHost();
            if(host == null)
                return false;

            if(host.equals("dai.ly") || host.endsWith(".dai.ly"))
            {
                String path = uri.getPath();
                return path != null && path.length() > 1;
            }

            if(!host.equals("dailymotion.com") && !host.endsWith(".dailymotion.com"))
                return false;

            String path = uri.getPath();
            if(path == null)
                return false;

            return path.startsWith("/video/")
                    || path.startsWith("/embed/video/")
                    || path.matches("^/([a-z]{2}(-[a-z]{2})?/)?(video|embed/video)/.+");
        }
        catch(Exception x)
        {
            return false;
        }
    }

    /**
     * Only exact host matches count; subdomains outside the list are rejected.
     */
    private static boolean isVkUrl(String url)
    {
        try
        {
            URI uri = new URI(url);
            String host = uri.getHost();
            if(host == null)
                return false;

            return host.equals("my.mail.ru")
                    || host.equals("video.mail.ru")
                    || host.equals("vkvideo.ru")
                    || host.equals("vk.ru")
                    || host.equals("m.my.mail.ru");
        }
        catch(Exception x)
        {
            return false;
        }
    }

    /**
     * Tries the v= query parameter first, then the short-link path, then the shorts path, and
     * returns the id in its original case. "videoplayback" URLs are excluded, and embed paths give
     * null here.
     */
    public static String extractYoutubeId(String url)
    {
        if(url == null || url.isEmpty())
            return null;

        String lower = url.toLowerCase();
        if(!lower.contains("youtube.com/") && !lower.contains("youtu.be/") && !lower.contains("youtube-nocookie.com/"))
            return null;
        if(lower.contains("videoplayback"))
            return null;

        Pattern pattern = Pattern.compile("[?&]v=([^&#]+)");
        Matcher matcher = pattern.matcher(url);
        if(matcher.find())
            return matcher.group(1);

        int shortIdx = url.indexOf("youtu.be/");
        if(shortIdx >= 0)
        {
            String part = url.substring(shortIdx + 9);
            int qIdx = part.indexOf('?');
            int slashIdx = part.indexOf('/');
            int end = qIdx > 0 && slashIdx > 0 ? Math.min(qIdx, slashIdx) : qIdx > 0 ? qIdx : slashIdx > 0 ? slashIdx : part.length();
            return part.substring(0, end);
        }

        int shortsIdx = url.indexOf("youtube.com/shorts/");
        if(shortsIdx >= 0)
        {
            // 19 is the length of "youtube.com/shorts/"; the id is cut the same way as for short
            // links.
            String part = url.substring(shortsIdx + 19);
            int qIdx = part.indexOf('?');
            int slashIdx = part.indexOf('/');
            int end = qIdx > 0 && slashIdx > 0 ? Math.min(qIdx, slashIdx) : qIdx > 0 ? qIdx : slashIdx > 0 ? slashIdx : part.length();
            return part.substring(0, end);
        }

        return null;
    }

    /**
     * Returns the first digit run after an id, mid or clipId parameter, or after an /id/, /mid/,
     * /video/, /videoembed/, /hls/ or /clip/ segment; case is ignored. Example: "/video/12345?x"
     * gives "12345", and "/clip/-7/889" gives "889".
     */
    public static String extractVideoId(String url)
    {
        if(url == null || url.isEmpty())
            return null;

        // numeric id from query parameters or path segments
        Pattern pattern = Pattern.compile("(?i)(?:[?&](?:id|mid|clipId)=|/(?:id|mid|video(?:embed)?|hls|clip(?:/-?\\d+)?)/)(\\d+)");
        Matcher matcher = pattern.matcher(url);
        if(matcher.find())
            return matcher.group(1);

        return null;
    }

    public static boolean hasAudioOnlyFormat(String url)
    {
        if(url == null || url.isEmpty())
            return false;

        // the efg parameter carries base64 encoded JSON describing the stream
        int efgIdx = url.indexOf("efg=");
        if(efgIdx >= 0)
        {
            try
            {
                int amp = url.indexOf('&', efgIdx);
                // The value runs to the next '&' or to the end of the URL.
                String rest = amp > 0 ? url.substring(efgIdx + 4, amp) : url.substring(efgIdx + 4);

                String decoded = URLDecoder.decode(rest, "UTF-8");
                // URL-safe Base64 is mapped to the standard alphabet and then padded with '=' to a
                // multiple of 4; for example, 22 characters gain "==" to reach 24.
                decoded = decoded.replace('-', '+').replace('_', '/').trim();

                while(decoded.length() % 4 != 0)
                    decoded += "=";

                // Any decoding failure is swallowed, and the method returns false.
                byte[] data = Base64.getDecoder().decode(decoded);
                String jsonStr = new String(data, "UTF-8");

                // audio streams carry "audio" or "heaac" markers in the json blob
                if(jsonStr.contains("audio") || jsonStr.contains("heaac") || jsonStr.contains("audio_only"))
                    return true;
            }
            catch(Exception x) {}
        }

        return false;
    }

    /**
     * Decodes the efg parameter the same way as hasAudioOnlyFormat and checks the id fields in
     * order, with CDN path patterns and then reel or post paths as fallbacks. A value runs to the
     * next ',' or '}', with quotes removed, so {"video_id":"123","x":1} gives "123". A literal
     * null value is skipped so the next field is tried.
     */
    public static String extractMediaId(String url)
    {
        if(url == null || url.isEmpty())
            return null;

        int efgIdx = url.indexOf("efg=");
        if(efgIdx >= 0)
        {
            try
            {
                int amp = url.indexOf('&', efgIdx);
                String rest = amp > 0 ? url.substring(efgIdx + 4, amp) : url.substring(efgIdx + 4);

                String decoded = URLDecoder.decode(rest, "UTF-8");
                decoded = decoded.replace('-', '+').replace('_', '/').trim();
                while(decoded.length() % 4 != 0)
                    decoded += "=";

                byte[] data = Base64.getDecoder().decode(decoded);
                String jsonStr = new String(data, "UTF-8");

                // Check the id fields in order: video_id, media_id, fbid, xpv_asset_id
                int idx = jsonStr.indexOf("\"video_id\":");
                if(idx >= 0)
                {
                    // The offsets 11, 11, 7 and 15 used in these blocks are the lengths of the
                    // quoted key plus colon, so start points just past the colon.
                    int start = idx + 11;
                    int end = jsonStr.indexOf(',', start);
                    if(end < 0) end = jsonStr.indexOf('}', start);
                    if(end > start)
                    {
                        String id = jsonStr.substring(start, end).trim().replace("\"", "");
                        if(!id.isEmpty() && !id.equalsIgnoreCase("null"))
                            return id;
                    }
                }

                idx = jsonStr.indexOf("\"media_id\":");
                if(idx >= 0)
                {
                    int start = idx + 11;
                    int end = jsonStr.indexOf(',', start);
                    if(end < 0) end = jsonStr.indexOf('}', start);
                    if(end > start)
                    {
                        String id = jsonStr.substring(start, end).trim().replace("\"", "");
                        if(!id.isEmpty() && !id.equalsIgnoreCase("null"))
                            return id;
                    }
                }

                idx = jsonStr.indexOf("\"fbid\":");
                if(idx >= 0)
                {
                    int start = idx + 7;
                    int end = jsonStr.indexOf(',', start);
                    if(end < 0) end = jsonStr.indexOf('}', start);
                    if(end > start)
                    {
                        String id = jsonStr.substring(start, end).trim().replace("\"", "");
                        if(!id.isEmpty() && !id.equalsIgnoreCase("null"))
                            return id;
                    }
                }

                idx = jsonStr.indexOf("\"xpv_asset_id\":");
                if(idx >= 0)
                {
                    int start = idx + 15;
                    int end = jsonStr.indexOf(',', start);
                    if(end < 0) end = jsonStr.indexOf('}', start);
                    if(end > start)
                    {
                        String id = jsonStr.substring(start, end).trim().replace("\"", "");
                        if(!id.isEmpty() && !id.equalsIgnoreCase("null"))
                            return id;
                    }
                }
            }
            catch(Exception x) {}
        }

        // Ids embedded in Instagram/Facebook CDN file paths
        if(url.contains("cdninstagram.com") || url.contains(".fbcdn.net"))
        {
            // The CDN patterns are tried in order, and the first match returns.
            Matcher m = Pattern.compile("/([0-9]{8,}_[0-9]+_[0-9]+)_n\\.mp4").matcher(url);
            if(m.find()) return m.group(1);
            // Alternative pattern: numeric ID before _n.mp4
            m = Pattern.compile("/([0-9]{10,})_n\\.mp4").matcher(url);
            if(m.find()) return m.group(1);
            // /o1/v/ paths
            m = Pattern.compile("/o1/v/t[0-9.]+/f[0-9]+/m[0-9]+/([a-zA-Z0-9_-]{10,})\\.mp4").matcher(url);
            if(m.find()) return m.group(1);
            // AQ-prefixed asset names
            m = Pattern.compile("/(AQ[a-zA-Z0-9_-]{10,})\\.mp4").matcher(url);
            if(m.find()) return m.group(1);
        }

        // Post id from /reel/, /reels/ or /p/ page paths
        Matcher fbReel = Pattern.compile("(?i)/(?:reels?|p)/([a-zA-Z0-9_-]{5,})").matcher(url);
        if(fbReel.find()) return fbReel.group(1);

        return null;
    }

    /**
     * True only on macOS, with the left button held and Meta (Command) down. The extended
     * modifiers of a release event no longer include the released button, so that event does not
     * qualify.
     */
    public static boolean isCommandClick(MouseEvent event)
    {
        if(getOsType() == OS_MAC)
            return (event.getModifiersEx() & MouseEvent.BUTTON1_DOWN_MASK) != 0 && (event.getModifiersEx() & MouseEvent.META_DOWN_MASK) != 0;

        return false;
    }

    public static void ensureDirectory(String dir)
    {
        File test = new File(dir);
        // Creates any missing parents too; mkdirs' result is not checked, so a failure goes
        // unnoticed here.
        if(!test.exists())
            test.mkdirs();
    }

    public static void setUiScale(int value)
    {
        uiScale = value;
    }

    public static float getUiScale()
    {
        // Only 20 and 10 map to larger factors (2.0 and 1.5); every other value, including the
        // initial -1, gives 1.0.
        if(uiScale == 20)
            return 2.0f;
        else if(uiScale == 10)
            return 1.5f;
        else
            return 1.0f;
           
    }

    public static List<DownloadRequest> toDownloadRequests(List<String> urls)
    {
        List<DownloadRequest> result = new ArrayList<DownloadRequest>();
        // Creates one request per URL in input order; only the URL is set on each.
        for(String url : urls)
        {
            DownloadRequest request = new DownloadRequest();
            request.setUrl(url);
            result.add(request);
        }
        return result;
    }

    public static final int identity(int x) { return x; }

    public static final String readRequiredLine(BufferedReader reader) throws IOException
    {
        String result = reader.readLine();
        // Turns end of stream into an IOException, so callers can treat a missing line as an error
        // instead of checking for null.
        if(result == null)
            throw new IOException("Unexpected EOF");
        return result;
    }

    /**
     * Returns the usable desktop area of the screen that will host the window,
     * excluding taskbars, panels and dock areas.
     */
    public static Rectangle getUsableScreenBounds(Component hint)
    {
        try
        {
            GraphicsConfiguration config = null;
            // Prefers the configuration of the screen the hint component is on, then the default
            // screen.
            if(hint != null)
                config = hint.getGraphicsConfiguration();

            if(config == null)
            {
                GraphicsDevice device = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
                if(device != null)
                    config = device.getDefaultConfiguration();
            }

            if(config != null)
            {
                Rectangle bounds = config.getBounds();
                Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(config);
                // Insets are subtracted from the screen bounds, with floors of 400x300. Example: a
                // 1920x1080 screen with a 40-pixel bottom taskbar gives (0,0,1920,1040).
                return new Rectangle(bounds.x + insets.left,
                                     bounds.y + insets.top,
                                     Math.max(400, bounds.width - insets.left - insets.right),
                                     Math.max(300, bounds.height - insets.top - insets.bottom));
            }
        }
        catch(Throwable x)
        {
            // fall back to the raw screen size below
            FileLogger.writeLine("Notice: could not query screen insets: " + x.getMessage());
        }

        try
        {
            Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
            // Without insets, a fixed 20 by 60 pixels is reserved; if even the screen size fails,
            // the result is 1024x768.
            return new Rectangle(0, 0, Math.max(400, screen.width - 20), Math.max(300, screen.height - 60));
        }
        catch(Throwable ignore)
        {
            return new Rectangle(0, 0, 1024, 768);
        }
    }

    /**
     * Resizes the window to at most preferredWidth x preferredHeight, capped to
     * the usable screen area with a small lower bound, and centers it there.
     */
    public static void fitWindowToScreen(Window window, int preferredWidth, int preferredHeight, Component hint)
    {
        if(window == null)
            return;

        // The window itself serves as the hint when none is given, so it stays on its current
        // screen.
        Rectangle usable = getUsableScreenBounds(hint != null ? hint : window);

        // Caps are 95% of the usable width and 92% of the usable height. Example: usable 1920x1040
        // with preferred 2000x900 gives caps 1824x956 and a size of 1824x900, placed at x = 48 and
        // y = 70.
        int maxWidth = (int)(usable.width * 0.95);
        int maxHeight = (int)(usable.height * 0.92);

        int width = Math.min(preferredWidth, maxWidth);
        int height = Math.min(preferredHeight, maxHeight);

        // do not go below a usable minimum, but never beyond the screen
        int minWidth = Math.min(320, maxWidth);
        // Since usable bounds are at least 400x300, the caps are at least 380x276, so in practice
        // the minimum is always 320x240.
        int minHeight = Math.min(240, maxHeight);
        width = Math.max(width, minWidth);
        height = Math.max(height, minHeight);

        window.setSize(width, height);
        int x = usable.x + (usable.width - width) / 2;
        int y = usable.y + (usable.height - height) / 2;
        window.setLocation(x, y);
    }
}
