/*
 * Holds the settings of one media output format as mutable text fields: container, resolution,
 * video and audio codec, bitrates, filter, channel count, extra arguments, presets, a label and a
 * disabled flag. Each field starts as null or false and changes only through its setter, which
 * stores the value without parsing or checking it. toString turns the profile into display text
 * and uses a null container to show a localized message instead of container and label.
 */
package media.format;

import wdm.ui.style.Messages;

public class FormatProfile {
	private String resolution;
	private String videoCodec;
	private String videoExtraArgs;
	private String videoBitrate;
	private String videoFilter;
	private String audioCodec;
	private String audioBitrate;
	private String audioChannels;
	private String audioExtraArgs;
	private String videoPreset;
	private String audioPreset;
	/**
	 * A null container is what makes toString return the localized message rather than container
	 * plus label.
	 */
	private String container;
	private String label;
	/**
	 * Starts false; the flag is only stored here and has no effect on what toString returns.
	 */
	private boolean disabled;

	public final String getContainer()
	{
		return this.container;
	}

	public final void setContainer(String value) {
		this.container = value;
	}

	public final String getLabel() {
		return this.label;
	}

	public final void setLabel(String value) {
		this.label = value;
	}

	@Override
	public String toString() {
		// For example, container "MP4" with label "H264" gives "MP4 H264".
		if (this.container == null)
			return Messages.get("VID_FMT_ORIG");
		return this.container + " " + this.label;
	}

	public final boolean isDisabled() {
		return this.disabled;
	}

	public final void setDisabled(boolean value) {
		this.disabled = value;
	}

	public String getResolution() { return resolution; }
	public void setResolution(String resolution) { this.resolution = resolution; }

	public String getVideoCodec() { return videoCodec; }
	public void setVideoCodec(String videoCodec) { this.videoCodec = videoCodec; }

	public String getVideoExtraArgs() { return videoExtraArgs; }
	public void setVideoExtraArgs(String videoExtraArgs) { this.videoExtraArgs = videoExtraArgs; }

	public String getVideoBitrate() { return videoBitrate; }
	public void setVideoBitrate(String videoBitrate) { this.videoBitrate = videoBitrate; }

	public String getVideoFilter() { return videoFilter; }
	public void setVideoFilter(String videoFilter) { this.videoFilter = videoFilter; }

	public String getAudioCodec() { return audioCodec; }
	public void setAudioCodec(String audioCodec) { this.audioCodec = audioCodec; }

	public String getAudioBitrate() { return audioBitrate; }
	public void setAudioBitrate(String audioBitrate) { this.audioBitrate = audioBitrate; }

	public String getAudioChannels() { return audioChannels; }
	public void setAudioChannels(String audioChannels) { this.audioChannels = audioChannels; }

	public String getAudioExtraArgs() { return audioExtraArgs; }
	public void setAudioExtraArgs(String audioExtraArgs) { this.audioExtraArgs = audioExtraArgs; }

	public String getVideoPreset() {
		return videoPreset;
	}

	public void setVideoPreset(String videoPreset) {
		this.videoPreset = videoPreset;
	}

	public String getAudioPreset() {
		return audioPreset;
	}

	public void setAudioPreset(String audioPreset) {
		this.audioPreset = audioPreset;
	}
}
