/*
 * Entry for moving up one folder, with a fixed icon and the label "...". It counts as root when no
 * path is given or when the path equals the root, ignoring case.
 */
package com.zalmevo.thumbnailer.io.items;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.zalmevo.nefthumbnailerdemo.R;

public class GotoParentItem extends FileItem {

	public GotoParentItem(Context cnt, String abspath, String root) {
		super(cnt, abspath, FileItemType.GOTOPARENT, root);
		filenameonly = "...";
		type = FileItemType.GOTOPARENT;
		if (abspath == null)
			isRoot = true;
		else
			isRoot = abspath.toLowerCase().equals(root.toLowerCase());
	}

	protected void LoadThumbnail() {
		thumbnail = BitmapFactory.decodeResource(mContext.getResources(),
				R.drawable.gotoparent);
	}

}
