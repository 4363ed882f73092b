package com.obvizo.v2.utils;

import android.content.Context;
import android.media.AudioManager;

import com.obvizo.v2.GBApplication;

public class Utils {

	/**
	 * @return true when the string holds something other than blanks
	 */
	public static boolean isStringValid(String s) {
		return s != null && s.trim().length() > 0;
	}

	/**
	 * CSS declarations of a font: family (when set), size in px, colour and alignment.
	 */
	public static String fontCss(String fontName, int size, int color, String align) {
		StringBuilder css = new StringBuilder();
		if (isStringValid(fontName))
			css.append("font-family:'").append(fontName).append("';");
		css.append("font-size:").append(size).append("px;");
		css.append("color:").append(UiUtils.colorForCss(color)).append(";");
		css.append("text-align:").append(align).append(";");
		return css.toString();
	}

	/**
	 * An @font-face rule loading the font from its URL, or an empty string when the name or the
	 * URL is missing (the page then uses its default font).
	 */
	public static String fontFaceCss(String fontName, String url) {
		if (!isStringValid(fontName) || !isStringValid(url))
			return "";
		return "@font-face { font-family:'" + fontName + "'; src:url('" + url + "'); }";
	}

	/**
	 * Stops the music or sound playing, by taking the audio focus for good: players that
	 * follow the audio focus rules stop on losing it.
	 */
	public static void stopMediaPlayer() {
		AudioManager am = (AudioManager) GBApplication.getAppContext().getSystemService(Context.AUDIO_SERVICE);
		am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
	}
}
