package com.zalmevo.thumbnailer.io;

// Enumeration erbt automatisch von Enum, deshalb nicht extends
public enum Endian {
	/**
	 * With UNKNOWN the BinaryHelper readers return 0.
	 */
	LITTLE (0), BIG (1), UNKNOWN (2);
	
	private int customOrdinal;
	
	Endian(int value) {
		customOrdinal = value;
	}
	
	public int customOrdinal() {
		return customOrdinal;
	}
}
