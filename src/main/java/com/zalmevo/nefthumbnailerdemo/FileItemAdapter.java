/*
 * Backs a list view with file, directory, parent-link and NEF raw-image items held in one list.
 * Each item becomes a row with a name, an optional capture date and capture info, and a thumbnail.
 * The list is the shared state: RemoveItem swaps in a filtered copy, and InvertSelection flips
 * selection flags on NEF items in place. Both then notify the view, so getView redraws rows from
 * the current list. Display options and a fallback bitmap are fixed at construction, and getView
 * reads them for every row.
 */
package com.zalmevo.nefthumbnailerdemo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalmevo.thumbnailer.io.items.FileItem;
import com.zalmevo.thumbnailer.io.items.FileItemType;
import com.zalmevo.thumbnailer.io.items.GotoParentItem;
import com.zalmevo.thumbnailer.io.items.NEFItem;
import com.zalmevo.thumbnailer.raw.ImageInfo;
import com.zalmevo.thumbnailer.raw.Rational64;

import java.util.ArrayList;
import java.util.List;

public class FileItemAdapter extends BaseAdapter
{

 	/*
 	 * invalidates the view if the list holds any item
 	 */
 	public boolean SetItem(FileItem f)
 	{
 		f.GetFilepath();
 		
 		// The loop body runs at most once: a non-empty list triggers invalidation and returns true
 		// on its first element, while an empty list falls through to false.
 		for (FileItem fi : fileitemlist)
 		{
 			notifyDataSetInvalidated();
 			return true;
 		}
 		
 		return false;
 	}
 	
	public boolean RemoveItem(FileItem f)
	{
		
		// Builds a new list of every item whose path differs from f's, ignoring case, so all
		// case-insensitive matches of f are dropped, not just the first.
		List<FileItem> fTemp = new ArrayList<FileItem>();
		for (FileItem fi : fileitemlist) 
		{
			if (!fi.GetFilepath().toLowerCase().equals(f.GetFilepath().toLowerCase())) 
 			{
 				fTemp.add(fi);
 			}
		}
		
		// The field now points at a fresh list, so a list obtained earlier from ItemList no longer
		// reflects later removals.
		fileitemlist = fTemp; // now the new list
		
		notifyDataSetChanged();
		
		// Returns true even when no item matched.
		return true;
	}
	
	public int GetItemPos(FileItem e)
	{
		int pos = -1;
		for (int i = 0; i < fileitemlist.size(); i++)
		{
			FileItem fi = fileitemlist.get(i);
			
			// Paths are compared ignoring case; the first match wins, and -1 is returned when none
			// matches or the list is empty.
			if (fi.GetFilepath().toLowerCase().equals(e.GetFilepath().toLowerCase())) 
				return i; // RETURN
 		}
		
		return pos;
	}
	
 	/*
 	 * returns the List<FileItem> all FileItems
 	 */
 	public List<FileItem> ItemList()
 	{
 		// Hands out the adapter's own list rather than a copy, so changes made through it show up
 		// on the next redraw.
 		return this.fileitemlist;
 	}
 	
 	@Override
	public int getCount()
	{
		return fileitemlist.size();
	}
 	

 	
	/**
	 * inverts all selections in the folder
	 */
 	public List<FileItem> InvertSelection()
 	{
 		// Collects only items that go from unselected to selected; items that get deselected are
 		// not reported.
 		List<FileItem> mlist = new ArrayList<FileItem>();
 		for (FileItem e : fileitemlist)
		{
 			// NEF?
 			if (e.GetType().equals(FileItemType.NEF))
 			{
 				// An item of type NEF is taken to be an NEFItem; unread NEF items and items of
 				// every other type keep their selection.
 				NEFItem nef = (NEFItem)e;
 				
 				// only if RAW file was/is already loaded
 				if (nef.isRead())
 				{
 					// revert selection
 					if (nef.GetSelected())
 					{
 						nef.SetSelected(false);
 					}
 					else
 					{
 						nef.SetSelected(true);
 						mlist.add(nef);
 					}
 				}
 			}
		}
 		
 		// update listview
 		notifyDataSetInvalidated();
 		
 		return mlist; // return marked filenames
 	}
 	
 	/**
 	 * the data itself: the file and directory items
 	 */
 	protected List<FileItem> fileitemlist;
 	
 	/**
 	 * returns the GotoParent directory as a FileItem type. Null, if undefined
 	 */
 	public GotoParentItem GetParentItem()
 	{
 		for (FileItem f : fileitemlist)
		{
 			// go to parent item
 			if (f.GetType().equals(FileItemType.GOTOPARENT))
 				return (GotoParentItem)f;
		}
 		
 		return null;
 	}
 	
 	private final Context mContext;
 	private final LayoutInflater inflater;
 	
 	/**
 	 * the constructor
 	 * @param fileitems the items. any types
 	 * @param context the context of the main activity
 	 */
 	public FileItemAdapter(Context context, List<FileItem> fileitems, boolean itemsize, boolean showDates, boolean showCaptureInfos)
 	{
 		mContext = context;

 		// Decoded once here and reused by getView for every row whose thumbnail is null.
 		bmpUnknown = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.unknown);

		// When itemsize is true, getView uses the small row layout.
		smallthumbs = itemsize;
		showDate = showDates;
		showCaptureInfo = showCaptureInfos;
 		
 		inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
 		
 		// Kept by reference, so the caller's list and the adapter's list are the same object until
 		// RemoveItem replaces it.
 		fileitemlist = fileitems;
 	}
 	
 	/*
 	 * used if small thumbs is active
 	 */
 	private boolean smallthumbs = false;
 	
 	/*
 	 * used if the capture date is shown
 	 */
 	private boolean showDate = false;

 	/*
 	 * used if the capture info is shown
 	 */
 	private boolean showCaptureInfo = false;
 	
	public Object getItem(int position) 
	{
		return fileitemlist.get(position);
	}

	public long getItemId(int position) 
	{
	    // Ids are plain positions, so they shift when items are removed.
	    return position;
	}

	private Bitmap bmpUnknown;
	
	public View getView(int position, View convertView, ViewGroup parent)
	{
		LinearLayout lin; 
	    // A recycled row already holds the inflated layout; only a new row needs inflating, with
	    // the layout chosen by the small-thumbs flag.
	    if (convertView == null)
	    { 
	    	lin = new LinearLayout(mContext);
	    	
	    	// is small thumbs active?
	    	if (smallthumbs)
			{
	    		// small thumbs
	    		inflater.inflate(R.layout.fileitem_s, lin);
			}
	    	else
	    	{
	    		// medium / big thumbs
	    		inflater.inflate(R.layout.fileitem, lin);
	    	}
			
	    }
	    else
	    {
	    	lin = (LinearLayout)convertView;
	    }
	    
	    // set filename
	    TextView txtName = (TextView)lin.findViewById(R.id.txtFileItem_med_Name);
		// Colours and the image background are reset on every call because a recycled row may
		// still carry the red selection marking of an item shown before.
		txtName.setTextColor(Color.LTGRAY);
		
		// set date
		TextView txtDate = (TextView)lin.findViewById(R.id.txtFileItem_med_Date);
		txtDate.setTextColor(Color.LTGRAY);
		if (showDate) 
		{
			txtDate.setVisibility(TextView.VISIBLE);
		}
		else
		{
			txtDate.setVisibility(TextView.GONE);
		}
		
		TextView txtInfo = (TextView)lin.findViewById(R.id.txtFileItem_med_Info);
		txtInfo.setTextColor(Color.LTGRAY);

		// set capture info
		if (showCaptureInfo) 
		{
			txtInfo.setVisibility(TextView.VISIBLE);
		}
		else
		{
			txtInfo.setVisibility(TextView.GONE);
		}
		
		ImageView img = (ImageView)lin.findViewById(R.id.imgFileItem_med_Image);
    	img.setScaleType(ImageView.ScaleType.FIT_CENTER);
    	final int borderpixel = 8;
    	img.setPadding(borderpixel, borderpixel, borderpixel, borderpixel );
    	img.setBackgroundColor(Color.TRANSPARENT);

	    // The empty defaults make non-NEF rows clear any date and info text left over from a
	    // recycled row.
	    String txtN = "";
		String txtD = "";
		String txtI = "";
	    
	    FileItem fItem = fileitemlist.get(position);
	    switch (fItem.GetType()) 
	    {
			case ROOT:
				txtN = fItem.GetFilenameOnly();
				break;
				
			case DIRECTORY:
				txtN = fItem.GetFilenameOnly();
				break;
				
			case GOTOPARENT:
				txtN = fItem.GetFilenameOnly();
				break;
				
			case NEF: 
			{
				txtN = fItem.GetFilenameOnly();
				
				ImageInfo iI = ((NEFItem)fItem).GetImageInfo();
				
				// reformat capture date as dd.MM.yyyy followed by the time
				String dt = iI.CaptureDate;
				// Only a 19-character string is split: characters 0-3 become the year, 5-6 the
				// month, 8-9 the day and everything from 11 the time, giving day.month.year time.
				// Any other length is shown unchanged, with no capture info.
				if (dt.length() == 19)
				{
					txtD = 
							dt.substring(8, 10) + "." + // day
							dt.substring(5, 7) + "." + // month
							dt.substring(0, 4) + " " + // year
							dt.substring(11); // time
					
					// shutter speed
					txtI = new Rational64(iI.ExposureTime_Deno, iI.ExposureTime_Num).GetRational_s1();
					
					// aperture
					txtI = txtI + " @ f/" + new Rational64(iI.FNumber_Deno, iI.FNumber_Num).GetRational_s2();
					
					// iso
					txtI = txtI + ", ISO " + String.valueOf(iI.ISO);
				}
				else
				{
					txtD = dt; 
				}

				// Selected NEF rows are drawn red in their text and image background; unselected
				// ones keep the grey reset above.
				if (txtName != null)
					if (((NEFItem)fItem).GetSelected())
						txtName.setTextColor(Color.RED);
					
				if (txtDate != null)
					if (((NEFItem)fItem).GetSelected())
						txtDate.setTextColor(Color.RED);

				if (txtInfo != null)
					if (((NEFItem)fItem).GetSelected())
						txtInfo.setTextColor(Color.RED);

				if (img != null)
					if (((NEFItem)fItem).GetSelected())
						img.setBackgroundColor(Color.RED);
				
				break;
			}
				
			default:
				break;
		}
	    
	    if (txtName != null)
	    	txtName.setText(txtN);

	    if (txtDate != null)
	    	txtDate.setText(txtD);
	    
	    if (txtInfo != null)
	    	txtInfo.setText(txtI);
	    
		if (img != null)
		{
			// Falls back to the shared unknown bitmap, so a recycled row never keeps another
			// item's thumbnail.
			if (fItem.GetThumbnail() != null) 
				img.setImageBitmap(fItem.GetThumbnail());
			else
				img.setImageBitmap(bmpUnknown);
		}

		return lin; 
	}
	

}
