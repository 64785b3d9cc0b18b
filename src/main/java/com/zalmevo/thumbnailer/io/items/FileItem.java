/*
 * Base for entries in a file list. The constructor stores the path, root and type, takes the file
 * name when the path exists, then calls the subclass's LoadThumbnail. The listing helpers return
 * absolute paths of visible subfolders, or of files with a chosen raw extension.
 */
package com.zalmevo.thumbnailer.io.items;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class FileItem {

	protected Context mContext;
	protected String path;
	protected String rootpath;
	protected FileItemType type = FileItemType.UNKNOWN;
	protected String filenameonly;
	protected boolean isDirectory = false;
	protected boolean isRoot = false;
	protected Bitmap thumbnail;

	protected long filesize;
	protected Date creationdate;

	public FileItem(Context cnt, String abspath, FileItemType t, String root) {
		// mContext must be set before LoadThumbnail runs, because the overrides decode resources
		// through it. That call happens before any subclass constructor body runs.
		mContext = cnt;
		path = abspath;
		rootpath = root;
		type = t;

		if (path != null) {
			File f = new File(path);
			// filenameonly stays null for a null or missing path unless a subclass sets it.
			if (f.exists())
				filenameonly = f.getName();
		}

		LoadThumbnail();
	}

	protected abstract void LoadThumbnail();

	public Bitmap GetThumbnail() {
		return thumbnail;
	}

	public FileItemType GetType() {
		return type;
	}

	public String GetFilenameOnly() {
		return filenameonly;
	}

	public String GetRootpath() {
		return rootpath;
	}

	public String GetFilepath() {
		return path;
	}

	public String GetParentFilepath() {
		// ROOT and UNKNOWN have no parent; otherwise File.getParent decides.
		if (type == FileItemType.ROOT
				|| type == FileItemType.UNKNOWN)
			return null;

		File f = new File(path);
		return f.getParent();
	}

	public boolean isRoot() {
		return isRoot;
	}

	public List<String> GetDirectories() {
		List<String> dirs = new ArrayList<String>();
		File f = new File(path);
		File[] files = f.listFiles();
		// Returns an empty list when path is not a folder or cannot be listed; names starting with
		// a dot are skipped.
		if (f.isDirectory() && files != null) {
			for (File fi : files)
				if (fi.isDirectory())
					if (!fi.getName().startsWith("."))
						dirs.add(fi.getAbsolutePath());
		}
		return dirs;
	}

	public List<String> GetFiles(FileItemType ft) {
		// This local shadows the field. Types other than CR2 or NEF fall back to cr2, and matching
		// ignores case, so DSC_1.NEF matches nef.
		String type = "cr2";
		switch (ft) {
		case CR2:
			type = "cr2";
			break;

		case NEF:
			type = "nef";
			break;
		}

		List<String> raw = new ArrayList<String>();

		File f = new File(path);
		File[] files = f.listFiles();
		if (f.isDirectory() && files != null) {
			for (File fi : files)
				if (fi.isFile())
					if (fi.getName().toLowerCase().endsWith("." + type))
						raw.add(fi.getAbsolutePath());
		}

		return raw;
	}
}
