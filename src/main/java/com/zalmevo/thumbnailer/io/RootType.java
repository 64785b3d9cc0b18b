/*
 * Kinds of storage root a location can belong to.
 */
package com.zalmevo.thumbnailer.io;

public enum RootType {
	INTERNAL_SD, EXTERNAL_SD, USB_STORAGE, FOLDER;
}
