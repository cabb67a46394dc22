/*
 * Builds the monitoring settings JSON from AppSettings and the browser list of
 * BrowserMonitorDialog, then overwrites the file in the data folder. One shared instance serves
 * all callers, and regenerate is synchronized so two rewrites never interleave.
 */
package app.manifest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import app.AppSettings;
import app.ui.files.BrowserMonitorDialog;
import app.util.FileLogger;

/**
 * Writes the capture settings the browser side reads, ~/.wdm/monitoring.json: the master switch,
 * each browser's switch and disabled sites, and the site rules. Called after every change made in
 * the browser monitor.
 */
public final class StringEscaper {

    private static final StringEscaper INSTANCE = new StringEscaper();

    private StringEscaper() {
    }

    public static StringEscaper instance() {
        return INSTANCE;
    }

    /**
     * A new File is built on each call, so a data folder changed in the settings is picked up on
     * the next write.
     */
    public File getFile() {
        return new File(AppSettings.getInstance().getDataDir(), "monitoring.json");
    }

    /**
     * Rewrites the file from the current settings, for example
     * {"enabled":true,"browsers":{"chrome":{"enabled":true,"disabledSites":["example.com"]},...},"siteRules":[...]}.
     */
    @SuppressWarnings("unchecked")
    public synchronized void regenerate() {
        AppSettings settings = AppSettings.getInstance();
        JSONObject browsers = new JSONObject();
        // Every browser of the dialog's list gets an entry, even when it is switched off, so the
        // reader sees all of them.
        for (BrowserMonitorDialog.BrowserInfo browser : BrowserMonitorDialog.BROWSERS) {
            JSONObject entry = new JSONObject();
            entry.put("enabled", settings.isBrowserMonitoringEnabled(browser.id));
            JSONArray sites = new JSONArray();
            sites.addAll(settings.getDisabledSites(browser.id));
            entry.put("disabledSites", sites);
            browsers.put(browser.id, entry);
        }
        // The rules are already JSON text, so they are put in as they are, not as a string.
        String json = "{\"enabled\":" + settings.isMasterMonitoringEnabled()
                + ",\"browsers\":" + browsers.toJSONString()
                + ",\"siteRules\":" + SiteRules.toJson(false) + "}";

        try {
            // Files.write creates or truncates the file and replaces its whole content; a missing
            // data folder makes it throw.
            Files.write(getFile().toPath(), json.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            // The caller is not told of a failed write.
            FileLogger.log(e);
        }
    }
}
