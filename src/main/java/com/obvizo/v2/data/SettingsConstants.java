package com.obvizo.v2.data;

/**
 * Enums of the values that assets/settings.json holds as strings (each value is the enum constant's name).
 */
public class SettingsConstants {

	/** The screen a section is shown with. */
	public enum TemplateType {
		EVENTS_CLASSIC, // EventListClassic
		EVENTS_MAP, // EventListMapPagerFragment
		FACEBOOK_CLASSIC // FacebookListClassic
	}

	/** What a tap on a date group of an expandable list opens or closes. */
	public enum ExpandableMode {
		OPENING_ONE_OPENS_ONE, OPENING_ONE_OPENS_ALL, OPENING_ONE_CLOSE_OTHERS
	}

	/** Which date groups are open once the items arrive. */
	public enum StartExpandableMode {
		FIRST_OPENED, NONE_OPENED, ALL_OPENED
	}

	/** How a section's subsections are offered under the navbar. */
	public enum CategoryTemplate {
		NONE, CIRCLEBAND, PAGER
	}

	/** Line style of the separators. */
	public enum SeparatorType {
		NONE, SOLID, DOTTED, DASHED
	}
}
