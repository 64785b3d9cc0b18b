/*
 * Paging entry with a fixed next-page icon and the label ">>". It is never a folder or root, and
 * Page returns the page number given at construction, unchanged.
 */
package com.zalmevo.thumbnailer.io.items;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.zalmevo.nefthumbnailerdemo.R;

public class PageNextItem extends FileItem {

	protected int pageno = 0;

	public PageNextItem(Context cnt, String abspath, String root, int oldpage) {
		super(cnt, abspath, FileItemType.PageNext, root);
		isDirectory = false;
		isRoot = false;
		filenameonly = ">>";

		pageno = oldpage;
	}

	protected void LoadThumbnail() {
		thumbnail = BitmapFactory.decodeResource(mContext.getResources(),
				R.drawable.page_next);
	}

	public int Page() {
		return pageno;
	}

}
