/*
 * Integer codes for the GUI: dialog result values in the 2000 range and dialog identifiers from
 * 2100 up, each value distinct so a result is never mistaken for a dialog id.
 */
package com.zalmevo.thumbnailer.gui;

public abstract class ExtraConst {

	public final static int DIALOGRESULT_OK = 2000;
	public final static int DIALOGRESULT_CANCEL = 2001;
	
	public final static int DIALOG_SORTING = 2100;
	public final static int DIALOG_PROGRESS = 2101;
	public final static int DIALOG_PREFERENCES = 2102;
	public final static int DIALOG_IMPORT = 2103;
	public final static int DIALOG_FILTER_DISTANCE_OPTION = 2104;
	public final static int DIALOG_FILTER_DISTANCE = 2105;
	public final static int DIALOG_VIEWMODE = 2106;
	public final static int DIALOG_FILTER_NAME_OPTION = 2107;
	
}
