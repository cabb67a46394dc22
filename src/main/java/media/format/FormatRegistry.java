package media.format;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;

import app.util.StringUtil;
import wdm.ui.style.Messages;

/**
 * Holds the process-wide profile list, which is loaded once when the class initializes. Index 0
 * starts as an empty profile meaning the source format, and file entries follow in file order.
 */
public class FormatRegistry {
	private static FormatProfile[] formats;

	static {
		ArrayList<FormatProfile> definedFormats = new ArrayList<FormatProfile>();
		definedFormats.add(new FormatProfile());

		InputStream in = null;
		try {
			// Looks on the classpath first, then falls back to a path relative to the working
			// directory.
			in = FormatRegistry.class.getResourceAsStream("/formats/list.txt");
			if (in == null) { in = new FileInputStream("formats/list.txt"); }
			InputStreamReader reader = new InputStreamReader(in, Charset.forName("utf-8"));
			BufferedReader lineReader = new BufferedReader(reader, 1024);

			String line;
			while ((line = lineReader.readLine()) != null) {
				if (line.startsWith("#")) {
					continue;
				}
				// split drops trailing empty strings. A line whose last columns are blank
				// therefore yields fewer than 12 parts and is skipped.
				String[] data = line.split("\\|");
				if (data.length != 12) {
					continue;
				}
				FormatProfile fp = new FormatProfile();
				String container = nullIfBlank(data[0]);
				String resolution = nullIfBlank(data[1]);
				String videoCodec = nullIfBlank(data[2]);
				String videoExtraArgs = nullIfBlank(data[3]);
				String videoBitrate = nullIfBlank(data[4]);
				String videoFilter = nullIfBlank(data[5]);
				String audioCodec = nullIfBlank(data[6]);
				String audioBitrate = nullIfBlank(data[7]);
				String audioChannels = nullIfBlank(data[8]);
				String audioExtraArgs = nullIfBlank(data[9]);
				String label = nullIfBlank(data[10]);
				String disabledColumn = nullIfBlank(data[11]);

				fp.setContainer(container);
				fp.setResolution(resolution);
				fp.setVideoCodec(videoCodec);
				fp.setVideoExtraArgs(videoExtraArgs);
				fp.setVideoBitrate(videoBitrate);
				fp.setVideoFilter(videoFilter);
				fp.setAudioCodec(audioCodec);
				fp.setAudioBitrate(audioBitrate);
				fp.setAudioChannels(audioChannels);
				fp.setAudioExtraArgs(audioExtraArgs);
				fp.setLabel(label);
				// Only the exact text "1" disables a profile. Any other value, including a blank
				// column, leaves it enabled.
				fp.setDisabled("1".equals(disabledColumn));

				definedFormats.add(fp);
			}

		}
		catch (RuntimeException | IOException ex) {
			// Keep the formats read so far
		}
		finally {
			try { if (in != null) in.close(); } catch (IOException ignored) {}
		}
		formats = new FormatProfile[definedFormats.size()];
		formats = definedFormats.toArray(formats);
	}

	static String nullIfBlank(String s) {
		// Blank columns become null, which the rest of this class treats as unset.
		return (!StringUtil.isBlank(s)) ? s : null;
	}

	public static final FormatProfile[] getFormats()
	{
		return formats;
	}

	/**
	 * Replaces the whole list, so indices handed out earlier refer to the old contents.
	 */
	public static final void setFormats(FormatProfile[] value)
	{
		formats = value;
	}

	/**
	 * Retourne la liste des presets de qualité disponibles.
	 */
	public static QualityPreset[] getQualityPresets()
	{
		// Builds a new array on every call. The first entry has no resolution, which
		// resolveFormatIndex reads as keeping the source size.
		return new QualityPreset[]{
				new QualityPreset(null,        Messages.get("LBL_QUALITY_ORIG", "Originale (Source)"), "orig"),
				new QualityPreset("3840x2160", "4K - 2160p (Ultra HD)",                               "4k"),
				new QualityPreset("2560x1440", "2K - 1440p (Quad HD)",                                "2k"),
				new QualityPreset("1920x1080", "1080p (Full HD)",                                    "1080p"),
				new QualityPreset("1280x720",  "720p (HD)",                                          "720p"),
				new QualityPreset("854x480",   "480p (SD)",                                          "480p"),
				new QualityPreset("640x360",   "360p (Standard)",                                    "360p"),
				new QualityPreset("426x240",   "240p (Bas débit)",                                   "240p"),
				new QualityPreset("256x144",   "144p (Éco Data)",                                    "144p")
		};
	}

	/**
	 * Résout dynamiquement le bon FormatProfile pour un codec donné (baseIndex)
	 * à la résolution demandée (preset). Si le format dans le bon codec à la
	 * bonne résolution existe déjà dans la liste, son index est retourné.
	 * Sinon, une nouvelle entrée est créée dynamiquement, ajoutée à la liste
	 * statique, et son index est retourné.
	 *
	 * @param baseIndex L'index actuel de FormatProfile dans la liste (son codec)
	 * @param preset Le preset de résolution choisi par l'utilisateur
	 * @return L'index à utiliser pour l'encodage
	 */
	public static synchronized int resolveFormatIndex(int baseIndex, QualityPreset preset)
	{
		// Synchronized so two concurrent appends cannot lose an entry. A null preset or resolution
		// returns the base index unchanged.
		if (preset == null || preset.getResolution() == null)
		{
			return baseIndex; // Garder la résolution de la source
		}

		String targetRes = preset.getResolution();
		// An index of 0 or out of range uses the first loaded profile, or the source entry when
		// nothing loaded. The early exits still return the given baseIndex.
		FormatProfile baseFp = (baseIndex > 0 && baseIndex < formats.length) ? formats[baseIndex] : (formats.length > 1 ? formats[1] : formats[0]);

		if (baseFp == null || baseFp.isDisabled())
			return baseIndex;

		// 1. La résolution correspond déjà au profil de base
		if (targetRes.equalsIgnoreCase(baseFp.getResolution()))
			return baseIndex;

		// 2. Chercher dans la liste un autre format avec ce même codec à la bonne résolution
		String targetCont = baseFp.getContainer();
		String targetVcodec = baseFp.getVideoCodec();

		// The scan starts at 0, so the earliest match wins. Matching ignores case, and a null
		// container or codec only matches null.
		for (int i = 0; i < formats.length; i++)
		{
			FormatProfile fp = formats[i];
			if (fp == null) continue;
			if (targetRes.equalsIgnoreCase(fp.getResolution()))
			{
				boolean matchCont = (targetCont == null && fp.getContainer() == null) || (targetCont != null && targetCont.equalsIgnoreCase(fp.getContainer()));
				boolean matchVcodec = (targetVcodec == null && fp.getVideoCodec() == null) || (targetVcodec != null && targetVcodec.equalsIgnoreCase(fp.getVideoCodec()));
				if (matchCont && matchVcodec)
				{
					return i;
				}
			}
		}

		// 3. Créer dynamiquement le nouveau profil
		FormatProfile newFp = new FormatProfile();
		// Null base fields get defaults here, so the new profile always names a container and
		// codecs.
		newFp.setContainer(baseFp.getContainer() != null ? baseFp.getContainer() : "MP4");
		newFp.setVideoCodec(baseFp.getVideoCodec() != null ? baseFp.getVideoCodec() : "h264");
		newFp.setResolution(targetRes);
		newFp.setVideoExtraArgs(baseFp.getVideoExtraArgs());
		newFp.setVideoBitrate(baseFp.getVideoBitrate());
		newFp.setVideoFilter(baseFp.getVideoFilter());
		newFp.setAudioCodec(baseFp.getAudioCodec() != null ? baseFp.getAudioCodec() : "aac");
		newFp.setAudioBitrate(baseFp.getAudioBitrate() != null ? baseFp.getAudioBitrate() : "192k");
		newFp.setAudioChannels(baseFp.getAudioChannels());
		newFp.setAudioExtraArgs(baseFp.getAudioExtraArgs() != null ? baseFp.getAudioExtraArgs() : "-ac 2");
		newFp.setDisabled(false);
		// For example, base label "H264" with preset key "720p" gives "H264 (720p)".
		// A base without a label gives the preset key alone, e.g. "720p".
		newFp.setLabel(baseFp.getLabel() != null ? baseFp.getLabel() + " (" + preset.getKey() + ")" : preset.getKey());

		// Ajouter dynamiquement à la liste statique
		FormatProfile[] newFormats = Arrays.copyOf(formats, formats.length + 1);
		newFormats[formats.length] = newFp;
		formats = newFormats;

		return formats.length - 1;
	}

	public static class QualityPreset
	{
		private final String resolution;
		private final String label;
		private final String key;

		public QualityPreset(String resolution, String label, String key)
		{
			this.resolution = resolution;
			this.label = label;
			this.key = key;
		}

		public String getResolution() { return resolution; }
		public String getLabel() { return label; }
		public String getKey() { return key; }

		@Override
		public String toString() { return label; }
	}
}
