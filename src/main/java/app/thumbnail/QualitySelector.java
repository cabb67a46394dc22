/*
 * Parses the JSON that yt-dlp prints with -J into one Candidate per video. Each Candidate holds
 * its ParsedFormat list sorted best first and the index the height preference selects. Format
 * building pairs video-only streams with an audio stream into DASH formats and merges duplicates
 * by label. The remaining methods turn a chosen format back into a download request: findFormat
 * finds it by stored label, and newRequest builds the request subclass its type needs and fills it
 * through applyFormat.
 */
package app.thumbnail;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import app.AppSettings;
import app.util.FileLogger;
import app.util.StringUtil;
import wdm.downloaders.Downloader.DashDownloadRequest;
import wdm.downloaders.Downloader.DownloadRequest;
import wdm.downloaders.Downloader.HlsDownloader;
import wdm.network.http.HttpHeaders;

/**
 * Turns yt-dlp's -J output into the videos and formats offered for download, and picks the format
 * the quality settings ask for.
 */
public class QualitySelector {
	/** Separate video and audio URLs, merged once both are fetched. */
	public static final int TYPE_DASH = 99;
	/** An HLS playlist, read by ffmpeg. */
	public static final int TYPE_HLS = 97;
	/** One URL holding the whole file. */
	public static final int TYPE_DIRECT = 0;

	/**
	 * One video of the page. formats is ordered best first; selectedIndex is the one the settings
	 * picked.
	 */
	public static class Candidate {
		public String title;
		public ArrayList<ParsedFormat> formats = new ArrayList<>();
		public int selectedIndex;
		/** Seconds, 0 when unknown. */
		public long duration;
		public String thumbnail;
		public String webpageUrl;
	}

	/**
	 * One way to download the video. For DASH, videoUrls/audioUrls hold the two parts and url the
	 * video part; headers and audioHeaders are never null.
	 */
	public static class ParsedFormat {
		public String url, extension;
		public int type = TYPE_DIRECT;
		public String[] videoUrls, audioUrls;
		public HttpHeaders headers = new HttpHeaders(), audioHeaders = new HttpHeaders();
		/** The quality label shown and stored with the request, e.g. "720p MP4". */
		public String label;
		/** 0 for audio only. */
		public int height;
		/** The yt-dlp format id, "video+audio" for DASH. */
		public String formatId;

		@Override
		public String toString() {
			return label;
		}
	}

	/**
	 * A playlist gives one candidate per entry. In express mode each candidate keeps only the format
	 * the settings pick; otherwise every format is kept and the picked one is selected. Videos with
	 * no usable format are left out. Unreadable JSON gives an empty list.
	 */
	public static Collection<Candidate> parseCandidates(InputStream in, boolean express) {
		ArrayList<Candidate> list = new ArrayList<>();
		try {
			// The stream is decoded as UTF-8 whatever the platform default; a top-level array or
			// plain value gives an empty list.
			Object parsed = new JSONParser().parse(new InputStreamReader(in, "UTF-8"));
			if (!(parsed instanceof JSONObject))
				return list;
			JSONObject root = (JSONObject) parsed;
			// A playlist is recognised by its _type or by an entries array; a playlist without
			// entries adds nothing.
			if ("playlist".equals(root.get("_type")) || root.get("entries") instanceof JSONArray) {
				JSONArray entries = (JSONArray) root.get("entries");
				if (entries != null) {
					for (Object e : entries) {
						if (e instanceof JSONObject)
							addCandidate(list, (JSONObject) e, express);
					}
				}
			} else {
				addCandidate(list, root, express);
			}
		} catch (Exception e) {
			FileLogger.writeLine("Lecture de la sortie yt-dlp impossible : " + e);
		}
		// After an error, the candidates added before it are still returned.
		return list;
	}

	private static void addCandidate(List<Candidate> list, JSONObject video, boolean express) {
		Candidate c = new Candidate();
		c.title = str(video.get("title"));
		if (StringUtil.isBlank(c.title))
			c.title = str(video.get("id"));
		// Fractional seconds are cut, e.g. 12.7 gives 12; a missing or non-numeric duration gives
		// 0.
		c.duration = (long) num(video.get("duration"));
		c.thumbnail = str(video.get("thumbnail"));
		// Each later entry with a URL overwrites c.thumbnail, so the last one is kept.
		if (c.thumbnail == null && video.get("thumbnails") instanceof JSONArray) {
			// yt-dlp lists the thumbnails worst first.
			for (Object t : (JSONArray) video.get("thumbnails")) {
				if (t instanceof JSONObject && str(((JSONObject) t).get("url")) != null)
					c.thumbnail = str(((JSONObject) t).get("url"));
			}
		}
		c.webpageUrl = str(video.get("webpage_url"));
		if (c.webpageUrl == null)
			c.webpageUrl = str(video.get("original_url"));

		JSONArray raw = video.get("formats") instanceof JSONArray ? (JSONArray) video.get("formats") : null;
		if (raw == null) {
			// A single-format video carries its url at the top level.
			raw = new JSONArray();
			if (str(video.get("url")) != null)
				raw.add(video);
		}
		c.formats = buildFormats(raw);
		// A video with no usable format is logged and not added, so a playlist can yield fewer
		// candidates than entries.
		if (c.formats.isEmpty()) {
			FileLogger.writeLine("Aucun format exploitable pour " + c.webpageUrl);
			return;
		}
		int pick = pickIndex(c.formats, AppSettings.getInstance().getFormatPreference());
		// Express mode keeps only the picked format, which then sits at index 0.
		if (express) {
			ParsedFormat f = c.formats.get(pick);
			c.formats.clear();
			c.formats.add(f);
			pick = 0;
		}
		c.selectedIndex = pick;
		list.add(c);
	}

	/**
	 * yt-dlp lists the formats worst first, so a later format with the same label replaces an earlier
	 * one. Each video-only format becomes a DASH format with the best audio of the same container
	 * (otherwise the best audio). The result is ordered by height, best first; at one height a single
	 * file comes before DASH, and DASH before HLS.
	 */
	private static ArrayList<ParsedFormat> buildFormats(JSONArray raw) {
		ArrayList<JSONObject> videoOnly = new ArrayList<>();
		JSONObject bestAudio = null;
		Map<String, JSONObject> bestAudioByExt = new LinkedHashMap<>();
		LinkedHashMap<String, ParsedFormat> byLabel = new LinkedHashMap<>();

		for (Object o : raw) {
			if (!(o instanceof JSONObject))
				continue;
			JSONObject f = (JSONObject) o;
			String url = str(f.get("url"));
			String protocol = str(f.get("protocol"));
			String ext = str(f.get("ext"));
			// Dropped here are formats without a URL, mhtml ones, and protocols that start with
			// neither http nor m3u8; https, m3u8_native and a missing protocol all pass.
			if (url == null || "mhtml".equals(ext) || (protocol != null && !protocol.startsWith("http")
					&& !protocol.startsWith("m3u8")))
				continue;
			boolean hls = protocol != null && protocol.startsWith("m3u8");
			// Only the literal "none" marks a missing codec, so a format with no vcodec key counts
			// as video.
			boolean video = !"none".equals(f.get("vcodec"));
			boolean audio = !"none".equals(f.get("acodec"));
			// Video-only formats are set aside until every audio format has been seen, so each one
			// can be paired with the best audio.
			if (!hls && video && !audio) {
				videoOnly.add(f);
				continue;
			}
			if (!hls && audio && !video) {
				// Later audio overwrites earlier audio, leaving the last, best one both overall
				// and per container.
				bestAudio = f;
				bestAudioByExt.put(ext, f);
			}
			ParsedFormat p = new ParsedFormat();
			p.type = hls ? TYPE_HLS : TYPE_DIRECT;
			p.url = url;
			p.extension = hls ? "mp4" : ext;
			// Audio-only formats get height 0, which labels them "Audio" and sorts them last.
			p.height = video ? (int) num(f.get("height")) : 0;
			p.formatId = str(f.get("format_id"));
			p.headers = headersOf(f);
			p.label = labelOf(p);
			// A later format with the same label overwrites the earlier one but keeps its position
			// in the map.
			byLabel.put(p.label, p);
		}

		for (JSONObject video : videoOnly) {
			String ext = str(video.get("ext"));
			// An mp4 video looks for m4a audio, and any other video looks for audio of its own
			// extension. For example, a webm video with only m4a audio falls back to bestAudio and
			// becomes an mkv.
			JSONObject audio = bestAudioByExt.get("mp4".equals(ext) ? "m4a" : ext);
			if (audio == null)
				audio = bestAudio;
			ParsedFormat p = new ParsedFormat();
			p.height = (int) num(video.get("height"));
			p.url = str(video.get("url"));
			p.videoUrls = new String[] {p.url};
			p.headers = headersOf(video);
			p.formatId = str(video.get("format_id"));
			if (audio == null) {
				// No audio anywhere: the video part alone is the file.
				p.type = TYPE_DIRECT;
				p.extension = ext;
			} else {
				String audioExt = str(audio.get("ext"));
				p.type = TYPE_DASH;
				p.audioUrls = new String[] {str(audio.get("url"))};
				p.audioHeaders = headersOf(audio);
				p.formatId = p.formatId + "+" + str(audio.get("format_id"));
				// ffmpeg copies the streams, so the container has to take both codecs.
				p.extension = "webm".equals(ext) && "webm".equals(audioExt) ? "webm"
						: "mp4".equals(ext) && "m4a".equals(audioExt) ? "mp4" : "mkv";
			}
			p.label = labelOf(p);
			byLabel.put(p.label, p);
		}

		ArrayList<ParsedFormat> list = new ArrayList<>(byLabel.values());
		// Sorted by height descending, then direct, DASH, HLS; List.sort is stable, so equal
		// entries keep map order. E.g. 720p MP4 comes before 720p MP4 DASH, and both come before
		// 480p.
		list.sort((x, y) -> x.height != y.height ? Integer.compare(y.height, x.height)
				: Integer.compare(rank(x.type), rank(y.type)));
		return list;
	}

	private static int rank(int type) {
		return type == TYPE_DIRECT ? 0 : type == TYPE_DASH ? 1 : 2;
	}

	private static String labelOf(ParsedFormat p) {
		// For example, height 720, extension mp4 and DASH give "720p MP4 DASH"; height 0 and m4a
		// give "Audio M4A".
		String label = (p.height > 0 ? p.height + "p " : "Audio ") + p.extension.toUpperCase();
		if (p.type == TYPE_DASH)
			label += " DASH";
		else if (p.type == TYPE_HLS)
			label += " HLS";
		return label;
	}

	/**
	 * The format preference is a height, 0 for the best. The first (best) video format not above the
	 * preferred height wins; when every one is above it, the lowest. Without video, the first format.
	 */
	public static int pickIndex(List<ParsedFormat> formats, int preferredHeight) {
		if (preferredHeight <= 0)
			return 0;
		// With heights 1080, 720, 480, 0 and a preference of 720 the result is 1. With 360 none
		// fits, so the lowest, 480 at index 2, is returned. Formats of height 0 are skipped.
		int lowest = -1;
		for (int i = 0; i < formats.size(); i++) {
			int h = formats.get(i).height;
			if (h <= 0)
				continue;
			if (h <= preferredHeight)
				return i;
			if (lowest < 0 || h < formats.get(lowest).height)
				lowest = i;
		}
		return lowest < 0 ? 0 : lowest;
	}

	private static HttpHeaders headersOf(JSONObject f) {
		HttpHeaders h = new HttpHeaders();
		Object o = f.get("http_headers");
		if (o instanceof JSONObject) {
			for (Object k : ((JSONObject) o).keySet()) {
				Object v = ((JSONObject) o).get(k);
				// Null values are dropped; other values, numbers included, are turned into text.
				if (v != null)
					h.add(String.valueOf(k), String.valueOf(v));
			}
		}
		return h;
	}

	private static String str(Object o) {
		// Uses toString, so a number in the JSON comes back as its text.
		return o == null ? null : o.toString();
	}

	private static double num(Object o) {
		// Anything that is not a Number gives 0, so a height given as the text "720" counts as 0.
		return o instanceof Number ? ((Number) o).doubleValue() : 0;
	}

	/**
	 * The format of this quality label (as stored with a request), or null when none is offered.
	 */
	public static ParsedFormat findFormat(List<ParsedFormat> formats, String quality) {
		if (formats == null || quality == null)
			return null;
		for (ParsedFormat f : formats) {
			// The match ignores case and returns the first format with that label.
			if (quality.equalsIgnoreCase(f.label))
				return f;
		}
		return null;
	}

	/**
	 * Puts the format's URLs and headers into the request; the audio part only goes into a DASH
	 * request.
	 */
	public static void applyFormat(DownloadRequest req, ParsedFormat f) {
		// The first video URL wins over url; for the formats built here both hold the same
		// address.
		req.setUrl(f.videoUrls != null && f.videoUrls.length > 0 ? f.videoUrls[0] : f.url);
		req.setHeaders(f.headers);
		// Only a DASH request gets the audio part; a plain or HLS request ignores audioUrls.
		if (req instanceof DashDownloadRequest) {
			DashDownloadRequest dash = (DashDownloadRequest) req;
			dash.setAudioUrl(f.audioUrls != null && f.audioUrls.length > 0 ? f.audioUrls[0] : null);
			dash.setAudioHeaders(f.audioHeaders);
		}
	}

	/** The yt-dlp format spec of the format ("137+140" for DASH). */
	public static String formatSpecOf(ParsedFormat f) {
		return f.formatId;
	}

	/** A request of the kind the format needs (DASH, HLS or plain), filled by applyFormat. */
	public static DownloadRequest newRequest(ParsedFormat f) {
		// The type alone picks the request class: DASH, HLS, or a plain DownloadRequest for any
		// other value.
		DownloadRequest req = f.type == TYPE_DASH ? new DashDownloadRequest()
				: f.type == TYPE_HLS ? new HlsDownloader() : new DownloadRequest();
		applyFormat(req, f);
		return req;
	}
}
