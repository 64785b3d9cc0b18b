/*
 * Represents a folder entry whose thumbnail is a fixed folder icon. It is marked root when its
 * path equals the root path, ignoring case.
 */
package com.zalmevo.thumbnailer.io.items;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.zalmevo.nefthumbnailerdemo.R;

public class DirectoryItem extends FileItem {

	public DirectoryItem(Context cnt, String abspath, String root) {
		super(cnt, abspath, FileItemType.DIRECTORY, root);
        isDirectory = true;
        // The comparison ignores case, so /SDCARD/DCIM matches /sdcard/dcim; root must be
        // non-null.
        isRoot = abspath.toLowerCase().equals(root.toLowerCase());
	}

	protected void LoadThumbnail() {
		thumbnail = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.folder2);
	}
}
