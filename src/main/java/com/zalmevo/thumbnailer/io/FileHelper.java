/*
 * Small file utilities: a timestamp string for naming files, the external storage root path,
 * folder creation, and human-readable byte sizes.
 */
package com.zalmevo.thumbnailer.io;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileHelper {

	public static String GetFileNameByDate()
	{
		SimpleDateFormat sdfToDate = new SimpleDateFormat("yyyyMMdd-HHmmss");
		Date now = new Date();
		return sdfToDate.format(now);
	}
	
	public static String GetExternalDirectory(Context cont)
	{
		// mkdir on the already existing storage root does nothing; the path is returned with a
		// trailing slash either way.
		String strFolder = Environment.getExternalStorageDirectory()+"/";
		
		File folder = new File(strFolder);
		folder.mkdir();
		return strFolder;
	}
	

	public static boolean CreateTmpFolder(String folder)
	{
		File f = new File(folder);
		if (!f.exists())
			f.mkdir();
		else if (f.isFile())
			f.mkdir();
		return f.exists();
	}
	
	public static String GetFormatedFileSize(long si)
	{
		String sRet;
		// Thresholds are strict, so 1024 prints "1024 Byte" while 1536 prints "1.5 kByte", rounded
		// to one decimal.
		if (si > 1024L*1024)
		{
			float fRet = (float)si / (1024*1024);
			sRet = String.valueOf(Math.round(fRet*10)/10f)+" MByte";
		}
		else if (si > 1024L)
		{
			float fRet = (float)si / 1024;
			sRet = String.valueOf(Math.round(fRet*10)/10f)+" kByte";
		}			
		else
		{
			sRet = String.valueOf(si)+" Byte";
		}
		
		return sRet;
	}
}
