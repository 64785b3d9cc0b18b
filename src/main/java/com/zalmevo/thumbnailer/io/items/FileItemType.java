/*
 * Lists the kinds of list entry, each with a fixed number returned by customOrdinal (here 0 to 7
 * in declaration order).
 */
package com.zalmevo.thumbnailer.io.items;

public enum FileItemType {

	UNKNOWN(0), ROOT(1), DIRECTORY(2), GOTOPARENT(3), CR2(4), NEF(5), PagePrev(
			6), PageNext(7);

	private int customOrdinal;

	private FileItemType(int value) {
		this.customOrdinal = value;
	}

	public int customOrdinal() {
		return customOrdinal;
	}
}
