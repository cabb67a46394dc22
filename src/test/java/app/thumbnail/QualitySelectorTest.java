/*
 * Feeds a fixed yt-dlp -J document to QualitySelector.parseCandidates, with formatPreference=720
 * in the test home's settings, and checks the labelled format list and the picked format. The
 * parse helper wraps the JSON in a stream and requires exactly one candidate. Normal mode keeps
 * every usable format; express mode keeps only the selected one.
 */
package app.thumbnail;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import app.TestHome;
import app.thumbnail.QualitySelector.Candidate;
import app.thumbnail.QualitySelector.ParsedFormat;

/** yt-dlp -J output (worst format first, as yt-dlp prints it) read with formatPreference=720. */
class QualitySelectorTest {

	/**
	 * Eight formats: a storyboard (sb0, mhtml, no codecs), audio-only 140 (m4a) and 251 (webm), a
	 * muxed 360p, an HLS 480p, and video-only 720p mp4, 720p webm and 1080p mp4. Only 140 and 136
	 * carry http_headers.
	 */
	private static final String JSON = "{\"id\":\"abc\",\"title\":\"Clip\",\"duration\":12.5,"
			+ "\"thumbnail\":\"http://127.0.0.1/t.jpg\",\"webpage_url\":\"https://www.youtube.com/watch?v=abc\",\"formats\":["
			+ "{\"format_id\":\"sb0\",\"ext\":\"mhtml\",\"protocol\":\"mhtml\",\"url\":\"http://h/sb\",\"vcodec\":\"none\",\"acodec\":\"none\"},"
			+ "{\"format_id\":\"140\",\"ext\":\"m4a\",\"protocol\":\"https\",\"url\":\"http://h/140\",\"vcodec\":\"none\",\"acodec\":\"mp4a.40.2\",\"http_headers\":{\"User-Agent\":\"UA-audio\"}},"
			+ "{\"format_id\":\"251\",\"ext\":\"webm\",\"protocol\":\"https\",\"url\":\"http://h/251\",\"vcodec\":\"none\",\"acodec\":\"opus\"},"
			+ "{\"format_id\":\"18\",\"ext\":\"mp4\",\"protocol\":\"https\",\"url\":\"http://h/18\",\"height\":360,\"vcodec\":\"avc1\",\"acodec\":\"mp4a.40.2\"},"
			+ "{\"format_id\":\"hls-480\",\"ext\":\"mp4\",\"protocol\":\"m3u8_native\",\"url\":\"http://h/480.m3u8\",\"height\":480,\"vcodec\":\"avc1\",\"acodec\":\"mp4a.40.2\"},"
			+ "{\"format_id\":\"136\",\"ext\":\"mp4\",\"protocol\":\"https\",\"url\":\"http://h/136\",\"height\":720,\"vcodec\":\"avc1\",\"acodec\":\"none\",\"http_headers\":{\"User-Agent\":\"UA-video\"}},"
			+ "{\"format_id\":\"247\",\"ext\":\"webm\",\"protocol\":\"https\",\"url\":\"http://h/247\",\"height\":720,\"vcodec\":\"vp9\",\"acodec\":\"none\"},"
			+ "{\"format_id\":\"137\",\"ext\":\"mp4\",\"protocol\":\"https\",\"url\":\"http://h/137\",\"height\":1080,\"vcodec\":\"avc1\",\"acodec\":\"none\"}]}";


	@BeforeAll
	static void setUp() throws Exception {
		File home = TestHome.enter("wdm-quality");
		new File(home, ".wdm").mkdirs();
		// Written before any test runs, so 720 is the preference QualitySelector reads.
		Files.writeString(new File(home, ".wdm/settings.properties").toPath(), "formatPreference=720\n");
	}

	@AfterAll
	static void tearDown() throws Exception {
		TestHome.leave();
	}

	@Test
	void thePreferredFormatIsPicked() throws Exception {
		Candidate c = parse(false);
		assertEquals("Clip", c.title);
		List<String> labels = new ArrayList<>();
		for (ParsedFormat f : c.formats)
			labels.add(f.label);
		// The storyboard is dropped and the order is reversed from the input: highest video first,
		// audio last. Video-only formats get DASH, the m3u8_native one gets HLS, and the muxed
		// 360p has no suffix.
		assertEquals(List.of("1080p MP4 DASH", "720p MP4 DASH", "720p WEBM DASH", "480p MP4 HLS", "360p MP4", "Audio M4A",
				"Audio WEBM"), labels);

		// 720 is the preferred height: its MP4 video with the M4A audio.
		ParsedFormat dash = c.formats.get(c.selectedIndex);
		assertEquals("720p MP4 DASH", dash.label);
		assertEquals(QualitySelector.TYPE_DASH, dash.type);
		assertArrayEquals(new String[] {"http://h/136"}, dash.videoUrls);
		// The audio paired with 136 is 140 (M4A), not 251 (WEBM).
		assertArrayEquals(new String[] {"http://h/140"}, dash.audioUrls);

		// Express keeps only the picked format.
		Candidate express = parse(true);
		assertEquals(1, express.formats.size());
		assertEquals("720p MP4 DASH", express.formats.get(express.selectedIndex).label);
	}

	private static Candidate parse(boolean express) {
		List<Candidate> list = new ArrayList<>(QualitySelector.parseCandidates(
				new ByteArrayInputStream(JSON.getBytes(StandardCharsets.UTF_8)), express));
		// One video in the JSON gives one candidate. Any other count fails here, before the field
		// checks.
		assertEquals(1, list.size());
		return list.get(0);
	}

}
