/*
 * Item ids for the options menu and for the image context menu, all offset from Menu.FIRST so each
 * id is distinct.
 */
package com.zalmevo.thumbnailer.gui;

import android.view.Menu;

public abstract class MenuConst {

	public final static int MENU_ABOUT = Menu.FIRST;
	public final static int MENU_QUIT = Menu.FIRST + 1;
	public final static int MENU_PROPERTY = Menu.FIRST + 2;
	public final static int MENU_CLEARCACHE = Menu.FIRST + 3;
	public final static int MENU_MULTISELECT = Menu.FIRST + 4;
	public final static int MENU_STORINFO = Menu.FIRST + 5;

	/**
	 * Context items start at FIRST+15, past the options range; listing order differs from value
	 * order, as SEND is +17 and MAP +18.
	 */
	public final static int CNT_IMAGE_DELETE = Menu.FIRST + 15;
	public final static int CNT_IMAGE_SAVE = Menu.FIRST + 16;
	public final static int CNT_IMAGE_MAP = Menu.FIRST + 18;
	public final static int CNT_IMAGE_SEND = Menu.FIRST + 17;
	public final static int CNT_INVERT = Menu.FIRST + 19;
	public final static int CNT_IMAGE_SAVE_ORIG = Menu.FIRST + 20;
	
	
}
