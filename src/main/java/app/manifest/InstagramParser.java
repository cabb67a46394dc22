/*
 * Reads a saved page file into memory, finds the first quoted "video_url" value, unescapes it as a
 * JSON string and queues a download for it through the DownloadManager singleton. The file name
 * comes from the media title or the page URL, and the extension comes from the video URL. It
 * returns false only when an exception is thrown; a page with no match still returns true and
 * queues nothing.
 */
package app.manifest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONValue;

import app.DownloadManager;
import wdm.downloaders.Downloader.DownloadRequest;
import app.util.FileLogger;
import app.util.MediaUtils;
import app.util.StringUtil;

public class InstagramParser {

    private static Pattern videoUrlPattern;

    public static boolean downloadFromPage(File f, MediaInfo info) {
        try {
            StringBuffer response = new StringBuffer();

            InputStream in = new FileInputStream(f);
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));

                String s;
                while ( (s = reader.readLine()) != null ) {
                    // Lines are rejoined with "\n", so a captured value cannot span a line break,
                    // because "." in the pattern does not match newlines.
                    response.append(s + "\n");
                }
            } finally {
                in.close();
            }

            FileLogger.log("Parsing instagram page...");

            if (videoUrlPattern == null) {
                // Compiled once on first use; captures the first quoted "video_url" value, which is
                // then read as the JSON string it is.
                videoUrlPattern = Pattern.compile("\"video\\_url\"\\s*:\\s*\"(.*?)\"");
            }

            Matcher m = videoUrlPattern.matcher(response);

            if (m.find()) {
                // Wrapping the capture in quotes and parsing it as JSON turns escapes such as \/
                // back into plain characters.
                String url = (String) JSONValue.parse("\"" + m.group(1) + "\"");
                FileLogger.log("Url: " + url);

                DownloadRequest dr = new DownloadRequest();
                dr.setUrl(url);
                dr.setHeaders(info.getHeaders());

                String fileName = info.getTitle();
                if (StringUtil.isBlank(fileName)) {
                    fileName = MediaUtils.fileNameFromUrl(info.getUrl());
                }
                String extension = MediaUtils.getExtension(MediaUtils.fileNameFromUrl(url));
                // Either ".mp4" or "mp4" becomes "MP4".
                if (extension != null) {
                    extension = extension.replace(".", "").toUpperCase();
                }
                else{
                	// With no extension, the name ends in a bare dot, e.g. "clip.".
                	extension = "";
                }
                
                DownloadManager.getInstance().addDownload(fileName + "." + extension, info.getSaveDir(), dr, true, extension, info.getCategory(), 0);
            }
        }
        catch (Exception e) {
            // Any failure, from reading the file to queueing the download, is logged and reported
            // as false.
            FileLogger.log(e);
            return false;
        }

        return true;
    }

}
