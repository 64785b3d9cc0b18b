/*
 * Wraps one NEF file in the list. Construction only records paths; ReadData runs NEFItem_Reader to
 * fill the ImageInfo and thumbnail and to name the temporary preview files. The other methods
 * expose or forward to that ImageInfo, or hold selection and scramble flags. Folder listing
 * returns null, so callers must check for it.
 */
package com.zalmevo.thumbnailer.io.items;

import android.content.Context;
import android.graphics.Bitmap;

import com.zalmevo.thumbnailer.raw.ImageInfo;

import java.io.File;
import java.util.List;

public class NEFItem extends FileItem {

	protected boolean wasRead = false;
	protected ImageInfo iInfo = new ImageInfo();

	protected String tmpPath; // absolute path to tmp directory
	protected String filepath; // absolute path to the NEF file

	protected boolean selected = false;

	public NEFItem(Context cnt, String abspath, String root) {
		super(cnt, abspath, FileItemType.NEF, root);
		filepath = abspath;

		LoadThumbnail();

		tmpPath = cnt.getExternalCacheDir().getAbsolutePath();
	}

	public void ReadData(boolean overwrite) {
		// Each call parses the file again with a new reader and replaces iInfo only when the
		// reader is valid.
		NEFItem_Reader nref = new NEFItem_Reader(filepath, tmpPath, overwrite);
		if (nref.isValid()) {
			iInfo = nref.GetImageInfo();

			File f = new File(iInfo.OrigFullFilename);
			if (f.exists()) {
				// Temp names come from the lowercased file name: DSC_0001.NEF gives dsc_0001.l.jp_
				// and dsc_0001.s.jp_ inside tmpPath.
				iInfo.TmpLargeFilename = tmpPath
						+ "/"
						+ f.getName().toLowerCase()
								.replace(".nef", ".l.jp_");
				iInfo.TmpSmallFilename = tmpPath
						+ "/"
						+ f.getName().toLowerCase()
								.replace(".nef", ".s.jp_");
			}
			thumbnail = nref.GetThumb();
		}
		// This is set even when the reader was invalid, so isRead means a read was attempted, not
		// that it succeeded.
		wasRead = true;
	}

	public boolean isRead() {
		return wasRead;
	}

	public boolean isScrambled() {
		// Any positive value counts as scrambled; SetScrambled only writes 1 or 0.
		return iInfo.isScrambled > 0;
	}

	public void SetScrambled(boolean scramble) {
		if (scramble)
			iInfo.isScrambled = 1;
		else
			iInfo.isScrambled = 0;
	}

	public void SetSelected(boolean sel) {
		selected = sel;
	}

	public boolean GetSelected() {
		return selected;
	}

	public ImageInfo GetImageInfo() {
		return iInfo;
	}

	public String GetLargePreviewImagePath() {
		return iInfo.GetLargeImagePath();
	}

	public boolean CreateLargePreviewImage(boolean overwrite) {
		return iInfo.CreateLargePreviewImage(overwrite);
	}

	public Bitmap GetLargePreviewImage(boolean overwrite) {
		return iInfo.GetLargePreviewImage(overwrite);
	}

	public int GetOrientation(){
		return iInfo.Orientation;
	}
	
	@Override
	protected void LoadThumbnail() {
	}

	@Override
	public List<String> GetDirectories() {
		return null;
	}

	@Override
	public List<String> GetFiles(FileItemType ft) {
		return null;
	}
}
