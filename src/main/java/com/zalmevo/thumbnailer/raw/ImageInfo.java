/*
 * Holds metadata about a raw image file, including the byte offsets and lengths of its embedded
 * large and small JPEG previews, and passes it between Android components as a Parcelable. The
 * preview methods copy those byte ranges out of the source file into TmpPath, under names built
 * from the lowercased file name, and then decode them into bitmaps. The small preview is also
 * rotated by Orientation, capped at 160 pixels wide and optionally scrambled. The Parcel
 * constructor and writeToParcel must handle the fields in exactly the same order and with the same
 * types.
 */
package com.zalmevo.thumbnailer.raw;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import com.zalmevo.thumbnailer.io.Endian;
import com.zalmevo.thumbnailer.io.items.FileItemType;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

public class ImageInfo implements Parcelable
{
	/**
	 * Full path of the raw source file; the large preview methods return null or false when it
	 * does not exist.
	 */
	public String OrigFullFilename = "";
	public String OrigFilename = "";
	public String TmpLargeFilename = "";
	public String TmpSmallFilename = "";
	/**
	 * Cache directory for the extracted JPEGs; it is joined to file names with "/".
	 */
	public String TmpPath = "";
	public String CaptureDate = "";
	/**
	 * NEF selects the ".nef" extension for cache names, and every other value uses ".cr2".
	 */
	public FileItemType ItemType = FileItemType.UNKNOWN;
	public Endian Endian_Main = Endian.UNKNOWN;
	public Endian Endian_Makernotes = Endian.UNKNOWN;
	public long Offset_IFD0 = 0;
	public long Offset_IFD1 = 0;
	public long Offset_IFDSUB0 = 0;
	public long Offset_IFDSUB1 = 0;
	public long Offset_IFDEXIF = 0;
	public long Offset_IFDMAKER = 0;
	public long Offset_IFDPREVIEW = 0;
	public String Version_Raw = "";
	public String CameraMaker = "";
	public String CameraModel = "";
	/**
	 * Only 6 and 8 have an effect: the small preview is rotated by 90 and -90 degrees, and all
	 * other values leave it as it is.
	 */
	public int Orientation = 0;
	/**
	 * Start of the large JPEG in the source file and its byte count; the copy loops read at most
	 * this many bytes from here.
	 */
	public long JpegLarge_Offset = 0;
	public long JpegLarge_Length = 0;
	public long JpegSmall_Offset = 0;
	public long JpegSmall_Length = 0;
	public int ExposureStops = 0;
	public int WhiteBalance = 0;
	public int ImageSize = 0;
	public int ImageQuality = 0;
	public int ImageStabilisation = 0;
	public int EasyMode = 0;
	public int LongFocal = 0;
	public int ShortFocal = 0;
	public int FocusDistanceUpper = 0;
	public int FocusDistanceLower = 0;
	public int FocusMode = 0;
	public int MeteringMode = 0;
	public int AFPoint = 0;
	public int CanonExposureMode = 0;
	public int CameraTemperature = 0;
	public String Owner = "";
	public String Comment = "";
	public String GPS_Latitude = "";
	public String GPS_Longitude = "";
	public int ImageWidth = 0;		
	public int ImageHeight = 0;		
	public long ExposureTime_Num = 0;			
	public long ExposureTime_Deno = 0;			
	public long FNumber_Num = 0;				
	public long FNumber_Deno = 0;				
	public long ISO = 0;							
	public long ExposureBias_Num = 0;		
	public long ExposureBias_Deno = 0;	
	public long FocalLength_Num = 0;			
	public long FocalLength_Deno = 0;			
	public long Flash = 0;							
	public long ExposureProgram = 0;		
	public String Whitebalance_s = "";	
	public String FocusMode_s = "";
	/**
	 * Any positive value makes GetSmallPreviewImage pass its result through Scramble.
	 */
	public int isScrambled = 0;
	
	
	public ImageInfo()
	{}
	
	/**
	 * Reads in the same order writeToParcel writes. Enums come back by ordinal, so both sides need
	 * the same enum declaration order.
	 */
	public ImageInfo(Parcel in)
	{
		OrigFullFilename = in.readString();
		OrigFilename = in.readString();
		TmpLargeFilename = in.readString();
		TmpSmallFilename = in.readString();
		TmpPath = in.readString();
		CaptureDate = in.readString();		
		// An ordinal outside the enum's range throws ArrayIndexOutOfBoundsException.
		ItemType = FileItemType.values()[in.readInt()];
		Endian_Main = Endian.values()[in.readInt()];
		Endian_Makernotes = Endian.values()[in.readInt()];
		Offset_IFD0 = in.readLong();
		Offset_IFD1 = in.readLong();
		Offset_IFDSUB0 = in.readLong();
		Offset_IFDSUB1 = in.readLong();
		Offset_IFDEXIF = in.readLong();
		Offset_IFDMAKER = in.readLong();
		Offset_IFDPREVIEW = in.readLong();
		Version_Raw = in.readString();
		CameraMaker = in.readString();
		CameraModel = in.readString();
		Orientation = in.readInt();
		JpegLarge_Offset = in.readLong();
		JpegLarge_Length = in.readLong();
		JpegSmall_Offset = in.readLong();
		JpegSmall_Length = in.readLong();
		ExposureStops = in.readInt();
		WhiteBalance = in.readInt();
		ImageSize = in.readInt();
		ImageQuality = in.readInt();
		ImageStabilisation = in.readInt();
		EasyMode = in.readInt();
		LongFocal = in.readInt();
		ShortFocal = in.readInt();
		FocusDistanceUpper = in.readInt();
		FocusDistanceLower = in.readInt();
		FocusMode = in.readInt();
		MeteringMode = in.readInt();
		AFPoint = in.readInt();
		CanonExposureMode = in.readInt();
		CameraTemperature = in.readInt();
		Owner = in.readString();
		Comment = in.readString();
		GPS_Latitude = in.readString();
		GPS_Longitude = in.readString();
		ImageWidth = in.readInt();		
		ImageHeight = in.readInt();		
		// The denominator comes before the numerator, as in writeToParcel.
		ExposureTime_Deno = in.readLong();			
		ExposureTime_Num = in.readLong();			
		FNumber_Deno = in.readLong();				
		FNumber_Num = in.readLong();				
		ISO = in.readLong();							
		ExposureBias_Deno = in.readLong();		
		ExposureBias_Num = in.readLong();	
		FocalLength_Deno = in.readLong();			
		FocalLength_Num = in.readLong();			
		Flash = in.readLong();							
		ExposureProgram = in.readLong();		
		Whitebalance_s = in.readString();	
		FocusMode_s = in.readString();
		isScrambled = in.readInt();
	}
	
	/**
	 * Gives only the path; the cached file exists only after CreateLargePreviewImage or
	 * GetLargePreviewImage has run. For example, "IMG_1.CR2" with a non-NEF type maps to TmpPath +
	 * "/img_1.l.jp_".
	 */
	public String GetLargeImagePath()
	{
		String pre = ".cr2";
		if(ItemType == FileItemType.NEF) pre = ".nef";
		
		File f = new File(OrigFullFilename);
		if(!f.exists()) return null;
		
		String fileonly = f.getName();
		
		// Builds the cache name as CreateLargePreviewImage does, by replacing the item type's
		// extension in the lowercased file name. Returns null when the source file is gone.
		String newFilePath = TmpPath + "/" + fileonly.toLowerCase().replace(pre, ".l.jp_");
		return newFilePath;
	}
	
	/**
	 * Returns true when the copy finishes or is skipped because the cache file exists. Returns
	 * false when the source is missing or an exception is thrown. Reaching end of file early still
	 * returns true, with a shorter file.
	 */
	public boolean CreateLargePreviewImage(boolean overwrite)
	{
		boolean bret = false;
		String pre = ".cr2";
		if(ItemType == FileItemType.NEF) pre = ".nef";
		
		File f = new File(OrigFullFilename);
		if(!f.exists()) return false;
		
		String fileonly = f.getName();
		RandomAccessFile rd = null;
		try
		{			
			rd = new RandomAccessFile(OrigFullFilename,"r");
						
			String newFilePath = TmpPath + "/" + fileonly.toLowerCase().replace(pre, ".l.jp_");
			
			File exists = new File(newFilePath);
			// An existing cache file is reused unless overwrite is set.
			if(!exists.exists() || overwrite)
			{			
				byte[] bBuff = new byte[8192];
				rd.seek(JpegLarge_Offset);			
				
				int nCurrentPos = 0;															
				BufferedOutputStream wr = new BufferedOutputStream(new FileOutputStream(newFilePath));					
				// Copies in chunks of up to 8192 bytes. For example, a length of 20000 reads 8192,
				// 8192 and then 3616 bytes.
				while(nCurrentPos < JpegLarge_Length)
				{								
					int toread = bBuff.length;							
					// The cast cannot overflow, because the remainder here is below 8192.
					if(JpegLarge_Length - nCurrentPos < toread) toread = (int)(JpegLarge_Length - nCurrentPos);							
					int bytesRead = rd.read(bBuff,0,toread);											
					// read returns -1 at end of file, which ends the copy before the full length.
					if(bytesRead < 0) break;
					nCurrentPos += bytesRead;
					wr.write(bBuff, 0, bytesRead);									
				}	
				wr.close();
			}
			rd.close();
			bret = true;						
		}
		catch(Exception ex)	{}
		
		return bret;
	}
	
	/**
	 * Writes the same cache file as CreateLargePreviewImage and then decodes it at full size.
	 * Returns null when the source is missing, the decode fails or any exception is thrown.
	 */
	public Bitmap GetLargePreviewImage(boolean overwrite)
	{
		Bitmap bmp = null;
		String pre = ".cr2";
		if(ItemType == FileItemType.NEF) pre = ".nef";
		
		File f = new File(OrigFullFilename);
		if(!f.exists()) return null;
		
		String fileonly = f.getName();
		RandomAccessFile rd = null;
		try
		{			
			byte[] bBuff = new byte[8192];
			rd = new RandomAccessFile(OrigFullFilename,"r");
			
			String newFilePath = TmpPath + "/" + fileonly.toLowerCase().replace(pre, ".l.jp_");
			
			File exists = new File(newFilePath);
			if(!exists.exists() || overwrite)
			{			
				rd.seek(JpegLarge_Offset);							
				int nCurrentPos = 0;															
				BufferedOutputStream wr = new BufferedOutputStream(new FileOutputStream(newFilePath));					
				while(nCurrentPos < JpegLarge_Length)
				{								
					int toread = bBuff.length;							
					if(JpegLarge_Length - nCurrentPos < toread) toread = (int)(JpegLarge_Length - nCurrentPos);							
					int bytesRead = rd.read(bBuff,0,toread);											
					if(bytesRead < 0) break;
					nCurrentPos += bytesRead;
					wr.write(bBuff, 0, bytesRead);									
				}	
				wr.close();
			}
			rd.close();
			
			BitmapFactory.Options bfOptions = new BitmapFactory.Options();						  
			bfOptions.inDither = false;  //Disable Dithering mode
			bfOptions.inPurgeable = true;  //Tell to gc that whether it needs free memory, the Bitmap can be cleared
			bfOptions.inInputShareable = true;  //Which kind of reference will be used to recover the Bitmap data after being clear, when it will be used in the future
			// A 32 KB scratch buffer for the decoder.
			bfOptions.inTempStorage = new byte[32 * 1024];
			
			bmp = BitmapFactory.decodeFile(newFilePath,bfOptions);
		}
		catch(Exception ex)	{}
		
		return bmp;
	}
	
	/**
	 * The caller passes an already open reader over the raw source, and the reader is not closed
	 * here. The cache name comes from OrigFilename rather than the name in OrigFullFilename, and
	 * ends in ".s.jp_".
	 */
	public Bitmap GetSmallPreviewImage(RandomAccessFile rd,boolean overwrite)
	{
		String pre = ".cr2";
		try
		{
			if(ItemType == FileItemType.NEF) pre = ".nef";
						
			File exists = new File(TmpPath + "/" + OrigFilename.toLowerCase().replace(pre, ".s.jp_"));
			if(!exists.exists() || overwrite)
			{
				byte[] bBuff = new byte[8192];
				rd.seek(JpegSmall_Offset);
				
				int nCurrentPos = 0;							
				BufferedOutputStream wr = new BufferedOutputStream(new FileOutputStream(TmpPath + "/" + OrigFilename.toLowerCase().replace(pre, ".s.jp_")));					
				while(nCurrentPos < JpegSmall_Length)
				{								
					int toread = bBuff.length;							
					if(JpegSmall_Length - nCurrentPos < toread) toread = (int)(JpegSmall_Length - nCurrentPos);							
					int bytesRead = rd.read(bBuff,0,toread);											
					if(bytesRead < 0) break;
					nCurrentPos += bytesRead;
					wr.write(bBuff, 0, bytesRead);									
				}	
				wr.close();
			}
					
			BitmapFactory.Options bfOptions = GetOptions();
					
			Bitmap bmp = null;
			// The rotation is done before scaling, so the 160-pixel cap applies to the width of
			// the rotated image.
			if(Orientation == 6 || Orientation == 8)
			{
				Matrix mat = new Matrix();
				if(Orientation == 6) mat.postRotate(90);
				if(Orientation == 8) mat.postRotate(-90);
				
				bmp = BitmapFactory.decodeFile(TmpPath + "/" + OrigFilename.toLowerCase().replace(pre, ".s.jp_"),bfOptions);
				// Builds a new bitmap through the rotation matrix, with filtering turned on.
				bmp = Bitmap.createBitmap(bmp,0,0,bmp.getWidth(),bmp.getHeight(),mat,true);
	
				// Keeps the aspect ratio. For example, 320x213 becomes 160 x (int)(213 * 0.5) =
				// 160x106. A 160x120 image with orientation 6 becomes 120x160 and is not scaled.
				if(bmp.getWidth() > 160)
				{									
					bmp = Bitmap.createScaledBitmap(bmp, 160, (int)(bmp.getHeight() * (160f / bmp.getWidth())), false);
				}
				// Scrambling runs on the already scaled bitmap.
				if(isScrambled > 0)	bmp = Scramble(bmp);
				return bmp;
			}
			else
			{
				// decodeFile returns null when decoding fails, and the getWidth call below then
				// throws, which the catch turns into a null result.
				bmp = BitmapFactory.decodeFile(TmpPath + "/" + OrigFilename.toLowerCase().replace(pre, ".s.jp_"),bfOptions);
				if(bmp.getWidth() > 160)
				{														
					bmp = Bitmap.createScaledBitmap(bmp, 160, (int)(bmp.getHeight() * (160f / bmp.getWidth())), false);						
				}
				if(isScrambled > 0)	bmp = Scramble(bmp);
				return bmp;						
			}						
		}
		catch(Exception ex)	{}
		
		// Reached only after an exception, including a failed decode.
		return null;
	}
	
	/**
	 * Draws the whole image, shrunk, into every cell of a 4x4 grid starting at the top-left of a
	 * mutable copy. The cells are 40x30 for landscape and 30x40 otherwise, covering 160x120 or
	 * 120x160. The input bitmap is recycled, so the caller must use only the returned copy.
	 */
	private static Bitmap Scramble(Bitmap bmp)
	{				
		Bitmap bmp2 = bmp.copy(bmp.getConfig(), true);			
		Canvas c = new Canvas(bmp2);					

		boolean bIsLandscape = false;
		// A square image counts as portrait, because the comparison is strict.
		if(bmp2.getHeight() < bmp2.getWidth()) bIsLandscape = true;
					
		for(int i = 0;i < 4;i++)
			for(int j = 0;j < 4;j++)
			{
				// The source rect covers the whole image, so each draw scales the full picture
				// into one cell.
				if(bIsLandscape) c.drawBitmap(bmp, new Rect(0,0,bmp.getWidth(),bmp.getHeight()),new Rect(i * 40, j * 30, (i+1) * 40, (j+1) * 30), null);		
				else c.drawBitmap(bmp, new Rect(0,0,bmp.getWidth(),bmp.getHeight()),new Rect(i * 30, j * 40, (i+1) * 30, (j+1) * 40), null);
			}		
		
		bmp.recycle();		
		return bmp2;
	}
	
	/**
	 * RGB_565 uses 2 bytes per pixel, half the size of ARGB_8888, and inSampleSize 1 decodes at
	 * full resolution.
	 */
	private static BitmapFactory.Options GetOptions()
	{
		BitmapFactory.Options bfOptions = new BitmapFactory.Options();						  
		bfOptions.inSampleSize = 1;  //How many times smaller should be my Bitmap
		bfOptions.inDither = false;  //Disable Dithering mode
		bfOptions.inPurgeable = true;  //Tell to gc that whether it needs free memory, the Bitmap can be cleared
		bfOptions.inInputShareable = true;  //Which kind of reference will be used to recover the Bitmap data after being clear, when it will be used in the future
		bfOptions.inTempStorage = new byte[8192];
		bfOptions.inPreferredConfig = Bitmap.Config.RGB_565; 
		
		return bfOptions;
	}

	/**
	 * Android needs this static CREATOR to rebuild ImageInfo objects and arrays from a Parcel.
	 */
	public final static Creator CREATOR = new Creator() {
		@Override
		public ImageInfo createFromParcel(Parcel in) {
			return new ImageInfo(in);
		}

		@Override
		public ImageInfo[] newArray(int size) {
			return new ImageInfo[size];
		}
	};

	@Override
	public int describeContents() {
		// 0 because no file descriptors are written to the parcel.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		dest.writeString(OrigFullFilename);
		dest.writeString(OrigFilename);
		dest.writeString(TmpLargeFilename);
		dest.writeString(TmpSmallFilename);
		dest.writeString(TmpPath);
		dest.writeString(CaptureDate);		
		// Enums are stored by ordinal, and a null enum field throws NullPointerException here.
		dest.writeInt(ItemType.ordinal());
		dest.writeInt(Endian_Main.ordinal());
		dest.writeInt(Endian_Makernotes.ordinal());
		dest.writeLong(Offset_IFD0);
		dest.writeLong(Offset_IFD1);
		dest.writeLong(Offset_IFDSUB0);
		dest.writeLong(Offset_IFDSUB1);
		dest.writeLong(Offset_IFDEXIF);
		dest.writeLong(Offset_IFDMAKER);
		dest.writeLong(Offset_IFDPREVIEW);
		dest.writeString(Version_Raw);
		dest.writeString(CameraMaker);
		dest.writeString(CameraModel);
		dest.writeInt(Orientation);
		dest.writeLong(JpegLarge_Offset);
		dest.writeLong(JpegLarge_Length);
		dest.writeLong(JpegSmall_Offset);
		dest.writeLong(JpegSmall_Length);
		dest.writeInt(ExposureStops);
		dest.writeInt(WhiteBalance);
		dest.writeInt(ImageSize);
		dest.writeInt(ImageQuality);
		dest.writeInt(ImageStabilisation);
		dest.writeInt(EasyMode);
		dest.writeInt(LongFocal);
		dest.writeInt(ShortFocal);
		dest.writeInt(FocusDistanceUpper);
		dest.writeInt(FocusDistanceLower);
		dest.writeInt(FocusMode);
		dest.writeInt(MeteringMode);
		dest.writeInt(AFPoint);
		dest.writeInt(CanonExposureMode);
		dest.writeInt(CameraTemperature);
		dest.writeString(Owner);
		dest.writeString(Comment);
		dest.writeString(GPS_Latitude);
		dest.writeString(GPS_Longitude);
		dest.writeInt(ImageWidth);		
		dest.writeInt(ImageHeight);		
		dest.writeLong(ExposureTime_Deno);			
		dest.writeLong(ExposureTime_Num);			
		dest.writeLong(FNumber_Deno);				
		dest.writeLong(FNumber_Num);				
		dest.writeLong(ISO);							
		dest.writeLong(ExposureBias_Deno);		
		dest.writeLong(ExposureBias_Num);	
		dest.writeLong(FocalLength_Deno);			
		dest.writeLong(FocalLength_Num);			
		dest.writeLong(Flash);							
		dest.writeLong(ExposureProgram);		
		dest.writeString(Whitebalance_s);	
		dest.writeString(FocusMode_s);
		dest.writeInt(isScrambled);		
	}
}
