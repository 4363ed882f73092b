/*
 * Loads the gbsettings object of assets/settings.json on first use and answers each getter from
 * that one parsed tree. root() parses the file and indexes the sections by id under the class
 * lock. section() and every lookup built on it call root() first, so the index exists before it is
 * read. Lookups go down through a section, its detail, a detail font or a subsection, and each
 * step gives an empty JSONObject for a missing key, so a missing branch ends in the leaf's default
 * instead of a null. Small helpers then turn the leaf into a colour int, a string or null, a dp or
 * pixel count, or an enum constant.
 */
package com.obvizo.v2.data;

import android.graphics.Color;

import com.obvizo.v2.GBApplication;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/**
 * The app's settings, read once from assets/settings.json. Each getter's name spells its path in that file:
 * getGbsettingsSectionsMarginLeft(id) is gbsettings.sections[the one whose "id" is id].marginLeft,
 * getGbsettingsSectionDetailTitlefontColor(id) is that section's detail.titlefont.color.
 * Colours are "#RRGGBB" or "#AARRGGBB" strings (absent: 0); margins are in dp.
 */
public class Settings {

	/**
	 * Null until root() parses the file; a failed read leaves it null, so the next call reads the
	 * file again and fails again.
	 */
	private static JSONObject sRoot;
	/**
	 * Each section object keyed by its "id"; when two sections share an id, the later one in the
	 * array is the one kept here.
	 */
	private static Map<String, JSONObject> sSections;

	/**
	 * Synchronized so that two first calls on different threads parse the file only once; later
	 * calls just return the cached tree.
	 */
	private static synchronized JSONObject root() {
		if (sRoot == null) {
			try {
				InputStream in = GBApplication.getAppContext().getAssets().open("settings.json");
				// The \A delimiter matches only at the start of the input, so next() returns the
				// whole file as one token; an empty file gives no token and falls back to "{}".
				Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A");
				// An empty file, or one without a gbsettings object, makes getJSONObject throw,
				// and that ends in the RuntimeException below.
				sRoot = new JSONObject(s.hasNext() ? s.next() : "{}").getJSONObject("gbsettings");
				in.close();
			} catch (Exception e) {
				throw new RuntimeException("assets/settings.json unreadable", e);
			}
			// Built after sRoot is set but still inside the lock; section() reads it only after
			// its own call to root().
			sSections = new HashMap<String, JSONObject>();
			JSONArray sections = sRoot.optJSONArray("sections");
			for (int i = 0; sections != null && i < sections.length(); i++)
				sSections.put(sections.optJSONObject(i).optString("id"), sections.optJSONObject(i));
		}
		return sRoot;
	}

	/** The section whose "id" is sectionId; an unknown id gives an empty object. */
	static JSONObject section(String sectionId) {
		// Called only so that sSections is built before the lookup below.
		root();
		JSONObject s = sSections.get(sectionId);
		return s != null ? s : new JSONObject();
	}

	/**
	 * These helpers return an empty object for a missing branch, so a chain like detailFont(id,
	 * "titlefont") never yields null and the leaf getter returns its default.
	 */
	static JSONObject detail(String sectionId) {
		JSONObject d = section(sectionId).optJSONObject("detail");
		return d != null ? d : new JSONObject();
	}

	static JSONObject detailFont(String sectionId, String font) {
		JSONObject f = detail(sectionId).optJSONObject(font);
		return f != null ? f : new JSONObject();
	}

	/**
	 * A missing subsections array or an index past its end both give an empty object, so the title
	 * reads "" and the contentUrl null.
	 */
	static JSONObject subsection(String sectionId, int index) {
		JSONArray subs = section(sectionId).optJSONArray("subsections");
		JSONObject s = subs != null ? subs.optJSONObject(index) : null;
		return s != null ? s : new JSONObject();
	}

	/**
	 * Absent or empty gives 0; otherwise Color.parseColor, e.g. "#FF0000" becomes 0xFFFF0000 with
	 * alpha FF added. A malformed string throws IllegalArgumentException.
	 */
	static int color(JSONObject o, String key) {
		String c = o.optString(key);
		return c.length() == 0 ? 0 : Color.parseColor(c);
	}

	/** A string value, or null when the key is absent. */
	static String string(JSONObject o, String key) {
		return o.has(key) ? o.optString(key) : null;
	}

	/**
	 * optInt gives 0 for an absent key. With toPixels the value is scaled by the screen density
	 * and rounded, e.g. 5 dp at density 1.5 is 7.5, rounded to 8 px.
	 */
	static int dp(JSONObject o, String key, boolean toPixels) {
		int dp = o.optInt(key);
		return toPixels ? Math.round(dp * GBApplication.getAppResources().getDisplayMetrics().density) : dp;
	}

	/**
	 * Only an absent or empty value takes the fallback; any other string must match a constant's
	 * name exactly, or Enum.valueOf throws IllegalArgumentException.
	 */
	static <E extends Enum<E>> E enumValue(JSONObject o, String key, Class<E> type, E fallback) {
		String v = o.optString(key);
		return v.length() == 0 ? fallback : Enum.valueOf(type, v);
	}

	/** gbsettings.contentserver.url: the base URL relative content URLs are resolved against. */
	public static String getGbsettingsContentserverUrl() {
		return root().optJSONObject("contentserver").optString("url");
	}

	/** The sections' ids, in the order of gbsettings.sections. */
	public static List<String> getGbsettingsSectionsIds() {
		// Read from the array rather than from sSections, because the HashMap keeps no order and
		// holds only one section per id.
		root();
		List<String> ids = new ArrayList<String>();
		JSONArray sections = sRoot.optJSONArray("sections");
		for (int i = 0; sections != null && i < sections.length(); i++)
			ids.add(sections.optJSONObject(i).optString("id"));
		return ids;
	}

	public static SettingsConstants.TemplateType getGbsettingsSectionsTemplate(String sectionId) {
		// No fallback here: a section without a template gives null.
		return enumValue(section(sectionId), "template", SettingsConstants.TemplateType.class, null);
	}

	public static String getGbsettingsSectionsTitle(String sectionId) {
		return section(sectionId).optString("title");
	}

	public static String getGbsettingsSectionsContentUrl(String sectionId) {
		// Null when absent, whereas the title is "" then.
		return string(section(sectionId), "contentUrl");
	}

	public static boolean getGbsettingsSectionsIsrtl(String sectionId) {
		// An absent flag reads as false, as it also does for displaylist and displaylistfirst
		// below.
		return section(sectionId).optBoolean("isrtl");
	}

	public static int getGbsettingsSectionsMarginLeft(String sectionId, boolean toPixels) {
		return dp(section(sectionId), "marginLeft", toPixels);
	}

	public static int getGbsettingsSectionsMarginTop(String sectionId, boolean toPixels) {
		return dp(section(sectionId), "marginTop", toPixels);
	}

	public static int getGbsettingsSectionsMarginRight(String sectionId, boolean toPixels) {
		return dp(section(sectionId), "marginRight", toPixels);
	}

	public static int getGbsettingsSectionsMarginBottom(String sectionId, boolean toPixels) {
		return dp(section(sectionId), "marginBottom", toPixels);
	}

	public static SettingsConstants.CategoryTemplate getGbsettingsSectionsCategorytemplate(String sectionId) {
		// An absent value falls back to NONE here, and to OPENING_ONE_OPENS_ONE and FIRST_OPENED
		// for the two expandable modes below.
		return enumValue(section(sectionId), "categorytemplate", SettingsConstants.CategoryTemplate.class, SettingsConstants.CategoryTemplate.NONE);
	}

	public static SettingsConstants.ExpandableMode getGbsettingsSectionsExpandablemode(String sectionId) {
		return enumValue(section(sectionId), "expandablemode", SettingsConstants.ExpandableMode.class, SettingsConstants.ExpandableMode.OPENING_ONE_OPENS_ONE);
	}

	public static SettingsConstants.StartExpandableMode getGbsettingsSectionsStartexpandablemode(String sectionId) {
		return enumValue(section(sectionId), "startexpandablemode", SettingsConstants.StartExpandableMode.class, SettingsConstants.StartExpandableMode.FIRST_OPENED);
	}

	public static int getGbsettingsSectionsSeparatorcolor(String sectionId) {
		return color(section(sectionId), "separatorcolor");
	}

	public static SettingsConstants.SeparatorType getGbsettingsSectionsSeparatortype(String sectionId) {
		return enumValue(section(sectionId), "separatortype", SettingsConstants.SeparatorType.class, SettingsConstants.SeparatorType.NONE);
	}

	public static boolean getGbsettingsSectionsDisplaylist(String sectionId) {
		return section(sectionId).optBoolean("displaylist");
	}

	public static boolean getGbsettingsSectionsDisplaylistfirst(String sectionId) {
		return section(sectionId).optBoolean("displaylistfirst");
	}

	/** Extra CSS of the detail page, or null. */
	public static String getGbsettingsSectionsCustomcss(String sectionId) {
		return string(section(sectionId), "customcss");
	}

	public static int getGbsettingsSectionsSubsectionsCount(String sectionId) {
		JSONArray subs = section(sectionId).optJSONArray("subsections");
		// Zero for an unknown id or a section without a subsections array.
		return subs == null ? 0 : subs.length();
	}

	public static String getGbsettingsSectionsSubsectionsTitle(String sectionId, int index) {
		return subsection(sectionId, index).optString("title");
	}

	public static String getGbsettingsSectionsSubsectionsContentUrl(String sectionId, int index) {
		return string(subsection(sectionId, index), "contentUrl");
	}

	public static int getGbsettingsSectionDetailTitlefontColor(String sectionId) {
		return color(detailFont(sectionId, "titlefont"), "color");
	}

	public static int getGbsettingsSectionDetailTitlefontSize(String sectionId) {
		// An absent size reads as 0, and so do the subtitle and text sizes.
		return detailFont(sectionId, "titlefont").optInt("size");
	}

	public static String getGbsettingsSectionDetailTitlefontFonttype(String sectionId) {
		return detailFont(sectionId, "titlefont").optString("fonttype");
	}

	/** URL of the title's font file; empty for the default typeface. */
	public static String getGbsettingsSectionDetailTitlefontUrl(String sectionId) {
		return detailFont(sectionId, "titlefont").optString("url");
	}

	public static int getGbsettingsSectionDetailSubtitlefontColor(String sectionId) {
		return color(detailFont(sectionId, "subtitlefont"), "color");
	}

	public static int getGbsettingsSectionDetailSubtitlefontSize(String sectionId) {
		return detailFont(sectionId, "subtitlefont").optInt("size");
	}

	public static String getGbsettingsSectionDetailSubtitlefontFonttype(String sectionId) {
		return detailFont(sectionId, "subtitlefont").optString("fonttype");
	}

	public static String getGbsettingsSectionDetailSubtitlefontUrl(String sectionId) {
		return detailFont(sectionId, "subtitlefont").optString("url");
	}

	public static int getGbsettingsSectionDetailTextfontColor(String sectionId) {
		return color(detailFont(sectionId, "textfont"), "color");
	}

	public static int getGbsettingsSectionDetailTextfontSize(String sectionId) {
		return detailFont(sectionId, "textfont").optInt("size");
	}

	public static String getGbsettingsSectionDetailTextfontFonttype(String sectionId) {
		return detailFont(sectionId, "textfont").optString("fonttype");
	}

	public static String getGbsettingsSectionDetailTextfontUrl(String sectionId) {
		return detailFont(sectionId, "textfont").optString("url");
	}

	public static int getGbsettingsSectionDetailLinkcolor(String sectionId) {
		return color(detail(sectionId), "linkcolor");
	}

	public static int getGbsettingsSectionDetailBordercolor(String sectionId) {
		return color(detail(sectionId), "bordercolor");
	}

	public static int getGbsettingsSectionDetailButtonbackgroundcolor(String sectionId) {
		return color(detail(sectionId), "buttonbackgroundcolor");
	}

	/** URL of the map button's texture image; empty for none. */
	public static String getGbsettingsSectionDetailButtonbackgroundtextureImageurl(String sectionId) {
		// A section without the texture object gives "", the same as a texture that has no
		// imageurl.
		JSONObject t = detail(sectionId).optJSONObject("buttonbackgroundtexture");
		return t == null ? "" : t.optString("imageurl");
	}
}
