/*
 * Represents a storage root as a file item and loads its thumbnail bitmap from app drawables by
 * its RootType. The constructor and SetRootType both store the type before calling LoadThumbnail,
 * so the icon follows the latest type.
 */
package com.zalmevo.thumbnailer.io.items;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.zalmevo.nefthumbnailerdemo.R;
import com.zalmevo.thumbnailer.io.RootType;

public class RootItem  extends FileItem
{
	protected RootType roottype = RootType.FOLDER;
	
	public RootItem(Context cnt,String abspath,RootType rt)
	{
		super(cnt,abspath,FileItemType.ROOT,abspath);
		
		isRoot = true;
		roottype = rt;
		rootpath = abspath;
		
		LoadThumbnail();
	}
	
	public void SetRootType(RootType rt)
	{
		roottype = rt;
		
		LoadThumbnail();
	}
	
	@Override
	protected void LoadThumbnail()
	{
		// Checked first because a switch on a null enum reference throws NullPointerException.
		if(roottype == null)
		{
			thumbnail = BitmapFactory.decodeResource(mContext.getResources() , R.drawable.unknown);
			return;
		}
		
		// A RootType value with no case here leaves the current thumbnail as it was.
		switch(roottype)
		{
		   case FOLDER:	 thumbnail = BitmapFactory.decodeResource(mContext.getResources() , R.drawable.folder2);
			             break;
			case INTERNAL_SD:   thumbnail = BitmapFactory.decodeResource(mContext.getResources() , R.drawable.memory);
			                   break;
			case EXTERNAL_SD:   thumbnail = BitmapFactory.decodeResource(mContext.getResources() , R.drawable.sd);
			                   break;
			case USB_STORAGE:   thumbnail = BitmapFactory.decodeResource(mContext.getResources() , R.drawable.usb);
			                   break;
		}	 
}
}
