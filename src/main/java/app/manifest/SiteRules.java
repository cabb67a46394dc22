/*
 * Holds a fixed table of per-site matching and title-cleanup rules, built once in a static block,
 * and turns it into a JSON array string on request. Each rule is a map from key to a regex string,
 * a list of strings or a Boolean. The output keeps both the rule order and the key order, so the
 * array index matches the order of rules.add calls.
 */
package app.manifest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONValue;

/**
 * @description:
 * Embedded per-site rules: host match, stream-CDN patterns, preview
 * selectors, id regexes and title scrubbing, serialized as a JSON array.
 */
public final class SiteRules {

    /**
     * Filled only by the static initializer; toJson reads it and nothing here changes it
     * afterwards.
     */
    private static final List<Map<String, Object>> rules = new ArrayList<>();

    static {
        // LinkedHashMap keeps insertion order, so keys come out in toJson in the order they are
        // put here.
        Map<String, Object> yt = new LinkedHashMap<>();
        yt.put("host", "(^|\\.)youtube\\.com$");
        yt.put("site", "youtube\\.com|youtu\\.be");
        yt.put("cdn", "googlevideo\\.com");
        yt.put("pages", "youtube\\.com/(watch|shorts/)|youtu\\.be/");
        yt.put("watch", List.of("/watch", "/shorts/", "/embed/"));
        // Each pattern has a single capture group; for the watch and shorts forms, the group is
        // the 11-character id.
        yt.put("id", List.of("/shorts/([a-zA-Z0-9_-]{11})", "[?&]v=([a-zA-Z0-9_-]{11})",
                "/(?:shorts|embed)/([a-zA-Z0-9_-]{11})"));
        yt.put("preview", "#inline-preview-player, ytd-thumbnail, .ytd-thumbnail, ytd-video-preview, #preview");
        yt.put("titlePath", "/shorts/");
        yt.put("titleCss", "ytd-reel-video-renderer[is-active] #title, "
                + "ytd-reel-video-renderer[is-active] h2.title, "
                + "ytd-reel-video-renderer[is-active] yt-formatted-string.title, "
                + "ytd-reel-video-renderer[is-active] #overlay yt-formatted-string");
        yt.put("events", List.of("yt-navigate-finish", "yt-page-data-updated"));
        yt.put("stream", "googlevideo\\.com/videoplayback|youtube\\.com/videoplayback");
        yt.put("ownMedia", "(^|\\.)youtube(-nocookie)?\\.com$");
        yt.put("titleTail", "\\s*-\\s*YouTube\\s*$");
        yt.put("genericTitle", "^youtube(\\s+video)?$");
        yt.put("bareTitle", "youtube\\.com/shorts/");
        // Stored as a Boolean, not a String, so toJson writes a bare true instead of a quoted
        // "true".
        yt.put("allFormats", Boolean.TRUE);
        rules.add(yt);

        // This rule has only title-cleanup keys, with no host, site or cdn pattern.
        Map<String, Object> dm = new LinkedHashMap<>();
        dm.put("titleTail", "\\s*[-–—|]\\s*(?:vid[eé]o\\s+dailymotion|dailymotion(?:\\s+video)?).*$");
        dm.put("genericTitle",
                "^(?:dailymotion(?:\\s+video(?:\\s+player)?)?(?:\\s*[-–—|]\\s*[^-–—]{0,60})?|dmads\\b.*)$");
        rules.add(dm);

        Map<String, Object> tt = new LinkedHashMap<>();
        tt.put("site", "tiktok\\.com");
        tt.put("cdn", "tiktokcdn\\.com|tiktok\\.com|byteoversea\\.com|ibytedtos\\.com");
        tt.put("id", List.of("/video/(\\d+)", "(tiktok\\.com)"));
        rules.add(tt);
    }

    private SiteRules() {
    }

    /**
     * Serialize the rules array as compact JSON; the flag is not used.
     */
    public static String toJson(boolean pretty) {
        // The JSON is built by hand: a comma goes before every element except the first, at both
        // the rule level and the key level.
        StringBuilder sb = new StringBuilder("[");
        for (int r = 0; r < rules.size(); r++) {
            if (r > 0) sb.append(',');
            sb.append('{');
            int n = 0;
            for (Map.Entry<String, Object> e : rules.get(r).entrySet()) {
                if (n++ > 0) sb.append(',');
                sb.append('"').append(e.getKey()).append("\":");
                Object v = e.getValue();
                // Every list item is passed through String.valueOf and quoted, so a non-string
                // item would come out as a JSON string.
                if (v instanceof List) {
                    sb.append('[');
                    int k = 0;
                    for (Object item : (List) v) {
                        if (k++ > 0) sb.append(',');
                        sb.append('"').append(JSONValue.escape(String.valueOf(item))).append('"');
                    }
                    sb.append(']');
                } else if (v instanceof Boolean) {
                    sb.append(v);
                } else {
                    // The escape step doubles backslashes, so the Java literal "\\." (the regex
                    // \.) is written as \\. in the JSON and parses back to \.
                    sb.append('"').append(JSONValue.escape(String.valueOf(v))).append('"');
                }
            }
            sb.append('}');
        }
        sb.append(']');
        return sb.toString();
    }
}
