/*
 * Holds the preference key for the version the user has viewed.
 */
package com.zalmevo.thumbnailer.gui;

public abstract class PrefConst {

	public static String PREF_VERSION_VIEWED = "pref_version_viewed";
	
	
}
