/*
 * Parses a NEF file as TIFF. The header gives the byte order and the first folder offset. Each
 * directory is then read into its own entry list and parsed to fill an ImageInfo. Offsets found in
 * one directory locate the next, so the order in Read is fixed. Maker-note offsets count from an
 * embedded header ten bytes into the maker note, and the small embedded JPEG becomes the
 * thumbnail. Every step swallows its own exceptions, so a partly read file keeps whatever fields
 * were set.
 */
package com.zalmevo.thumbnailer.io.items;

import android.graphics.Bitmap;

import com.zalmevo.thumbnailer.io.BinaryFile;
import com.zalmevo.thumbnailer.io.Endian;
import com.zalmevo.thumbnailer.raw.IFDEntry;
import com.zalmevo.thumbnailer.raw.ImageInfo;
import com.zalmevo.thumbnailer.raw.Rational64;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class NEFItem_Reader extends BinaryFile {

	protected ImageInfo iInfo = new ImageInfo();

	protected boolean valid = false;
	protected Bitmap thumb = null;

	/**
	 * Raw entries per directory, filled by ReadIFD or ReadIFDMAKER before the matching Parse
	 * method reads them.
	 */
	public List<IFDEntry> lst_ifd0 = new ArrayList<IFDEntry>();
	public List<IFDEntry> lst_ifdsub0 = new ArrayList<IFDEntry>();
	public List<IFDEntry> lst_ifdsub1 = new ArrayList<IFDEntry>();
	public List<IFDEntry> lst_ifdexif = new ArrayList<IFDEntry>();
	public List<IFDEntry> lst_ifdmaker = new ArrayList<IFDEntry>();
	public List<IFDEntry> lst_ifdpreview = new ArrayList<IFDEntry>();

	protected String tmpPath;

	/**
	 * All reading happens here. For a missing file only the name fields are set and valid stays
	 * false.
	 */
	public NEFItem_Reader(String file, String tmp, boolean overwrite) {
		super(file);

		tmpPath = tmp;

		iInfo.ItemType = FileItemType.NEF;
		iInfo.TmpPath = tmpPath;
		iInfo.OrigFullFilename = file;

		File f = new File(iInfo.OrigFullFilename);
		if (f.exists()) {
			iInfo.OrigFilename = f.getName();
			Read(overwrite);
		}
	}

	private void Read(boolean overwrite) {
		RandomAccessFile rd = null;
		try {
			// the large JPEG preview is referenced by SubIFD tags 0x0201 - 0x0202
			rd = new RandomAccessFile(iInfo.OrigFullFilename,
					"r");
			// ParseIFD0 supplies the SubIFD and Exif offsets, and ParseIFDExif the maker-note
			// offset. ReadIFDMAKER sets the maker-note byte order, and ParseIFDMaker the preview
			// offset, so the steps below cannot be reordered.
			if (ReadTIFFHeader(rd)) {

				ReadIFD(rd, iInfo.Offset_IFD0, lst_ifd0, iInfo.Endian_Main);
				ParseIFD0(rd);

				ReadIFD(rd, iInfo.Offset_IFDSUB0, lst_ifdsub0,
						iInfo.Endian_Main);
				ParseIFDSub0(rd);

				// optional
				if (iInfo.Offset_IFDSUB1 > 0) {
					// Skipped when the second SubIFD offset is zero or less, so this reader sets
					// no image size.
					ReadIFD(rd, iInfo.Offset_IFDSUB1, lst_ifdsub1,
							iInfo.Endian_Main);
					ParseIFDSub1(rd);
				}

				ReadIFD(rd, iInfo.Offset_IFDEXIF, lst_ifdexif,
						iInfo.Endian_Main);
				ParseIFDExif(rd);

				ReadIFDMAKER(rd, iInfo.Offset_IFDMAKER, lst_ifdmaker,
						iInfo.Endian_Main);
				ParseIFDMaker(rd);

				// The preview directory lies inside the maker note, so it uses the maker-note byte
				// order.
				ReadIFD(rd, iInfo.Offset_IFDPREVIEW, lst_ifdpreview,
						iInfo.Endian_Makernotes);
				ParseIFDPreview(rd);

				// thumb stays null unless a bitmap comes back.
				Bitmap bmp = iInfo.GetSmallPreviewImage(rd, overwrite);
				if (bmp != null)
					thumb = bmp;

				// valid is reached only after an accepted header and no exception escaping the
				// steps above.
				valid = true;
			}

		} catch (Exception ex) {
		} finally {
			if (rd != null) {
				try {
					rd.close();
				} catch (Exception ex) {
				}
			}
		}
	}

	public Bitmap GetThumb() {
		return thumb;
	}

	public ImageInfo GetImageInfo() {
		return iInfo;
	}

	public boolean isValid() {
		return valid;
	}

	private boolean ReadTIFFHeader(RandomAccessFile rd) {
		try {
			// The first two bytes are read as text: "II" selects little-endian, anything else
			// big-endian.
			String endian = Read_String(rd, 2, Endian.LITTLE);
			iInfo.Endian_Main = ((endian.equals("II")) ? Endian.LITTLE
					: Endian.BIG);

			if (iInfo.Endian_Main.equals(Endian.UNKNOWN)) {
				rd.close();
				return false;
			}

			// The next 16-bit value must be 42 or the file is rejected.
			if (Read_Int16(rd, iInfo.Endian_Main) != 42) // tag always 42
			{
				rd.close();
				return false;
			}

			iInfo.Offset_IFD0 = Read_Int32(rd, iInfo.Endian_Main);

			return true;
		} catch (Exception ex) {
		}
		return false;
	}

	/**
	 * Reads the 16-bit entry count at offset, then that many 12-byte entries in sequence. An
	 * exception stops the loop but keeps the entries already added.
	 */
	private void ReadIFD(RandomAccessFile rd, long offset, List<IFDEntry> list,
			Endian e) {

		try {
			// seek to IFD pos
			rd.seek(offset);

			// read 2b - num entries
			int numEntries = (int) Read_Int16(rd, e);

			// read the 12 bytes of each entry
			// entries are the TAGs
			for (int i = 0; i < numEntries; i++)
				list.add(Read_IFDEntry(rd, e));

		} catch (Exception ex) {
		}
	}

	/**
	 * Unlike ReadIFD, this skips the maker-note prefix: the byte order sits at offset + 10, after
	 * the six-byte name and four more bytes. Entries are read straight after the 8-byte embedded
	 * header; the first-IFD offset in it is read but not used for seeking.
	 */
	private void ReadIFDMAKER(RandomAccessFile rd, long offset,
			List<IFDEntry> list, Endian e) {
		try {
			rd.seek(offset);

			// makernote header
			// 4E 69 6B 6F 6E 00 01 00 - "Nikon"
			Read_String(rd, 6, e); // "Nikon\0"

			// 4D 4D 00 2A - "MM",42
			rd.seek(offset + 6 + 4);
			String endian = Read_String(rd, 2, e);
			iInfo.Endian_Makernotes = ((endian.equals("II")) ? Endian.LITTLE
					: Endian.BIG);
			if (iInfo.Endian_Main.equals(Endian.UNKNOWN)) {
				rd.close();
				return;
			}

			Read_Int16(rd, iInfo.Endian_Makernotes); // 00 2A
			Read_Int32(rd, iInfo.Endian_Makernotes); // offset of the first IFD

			int numEntries = (int) Read_Int16(rd, iInfo.Endian_Makernotes);

			// read the 12 bytes of each entry
			// entries are the TAGs
			for (int i = 0; i < numEntries; i++)
				list.add(Read_IFDEntry(rd, iInfo.Endian_Makernotes));

		} catch (Exception ex) {
		}
	}

	private void ParseIFD0(RandomAccessFile rd) {
		try {
			for (int i = 0; i < lst_ifd0.size(); i++) {
				IFDEntry ifdE = lst_ifd0.get(i);

				switch (ifdE.GetTagID()) {

				// Maker
				case 0x010f:
					// For string tags the pointer is an absolute file offset and the data length
					// is the byte count to read.
					long Make_pointer = ifdE.GetPointer();
					long Make_bytecount = ifdE.GetDataLength();
					rd.seek(Make_pointer);
					iInfo.CameraMaker = Read_String(rd, (int) Make_bytecount,
							iInfo.Endian_Main);
					break;

				// Model
				case 0x0110:
					long Model_pointer = ifdE.GetPointer();
					long Model_bytecount = ifdE.GetDataLength();
					rd.seek(Model_pointer);
					iInfo.CameraModel = Read_String(rd, (int) Model_bytecount,
							iInfo.Endian_Main);
					break;

				// IFD0_Orientation
				case 0x0112:
					// The cast binds before the shift, so this keeps the upper 16 bits of the
					// number: 0x00060000 gives 6.
					iInfo.Orientation = (int) ifdE.GetPointer() >> 16;
					break;

				// SubIFDs
				case 0x014A:
					// the entry points to the offsets of the sub IFDs
					rd.seek(ifdE.GetPointer());

					// The entry points at a list of sub-directory offsets; the first two 32-bit
					// values are read in order as SUB0 and SUB1.
					iInfo.Offset_IFDSUB0 = 
							Read_Int32(rd, iInfo.Endian_Main);
					iInfo.Offset_IFDSUB1 =
							Read_Int32(rd, iInfo.Endian_Main);
					break;

				// ExifOffset
				case 0x8769:
					iInfo.Offset_IFDEXIF = ifdE.GetPointer();
					break;

				// IFD0_Datetime
				case 0x9003:
					long IFD0_Datetime_pointer = ifdE.GetPointer();
					long IFD0_Datetime_bytecount = ifdE.GetDataLength();
					rd.seek(IFD0_Datetime_pointer);
					iInfo.CaptureDate = Read_String(rd,
							(int) IFD0_Datetime_bytecount, iInfo.Endian_Main);
					break;
				}
			}

		} catch (Exception ex) {
		}
	}

	private void ParseIFDSub0(RandomAccessFile rd) {
		try {
			for (int i = 0; i < lst_ifdsub0.size(); i++) {
				IFDEntry ifdE = lst_ifdsub0.get(i);
				switch (ifdE.GetTagID()) {

				// JpegIFOffset
				case 0x0201:
					// The large JPEG offset and length are taken straight from the entries, with
					// no seek.
					iInfo.JpegLarge_Offset = ifdE.GetPointer();
					break;

				// JpegIFByteCount
				case 0x0202:
					iInfo.JpegLarge_Length = ifdE.GetPointer();
					break;
				}
			}
		} catch (Exception ex) {
		}
	}

	private void ParseIFDSub1(RandomAccessFile rd) {
		try {
			for (int i = 0; i < lst_ifdsub1.size(); i++) {
				IFDEntry ifdE = lst_ifdsub1.get(i);
				switch (ifdE.GetTagID()) {
				case 0x0100:
					iInfo.ImageWidth = (int) ifdE.GetPointer();
					break;
				case 0x0101:
					iInfo.ImageHeight = (int) ifdE.GetPointer();
					break;
				}
			}
		} catch (Exception ex) {
		}
	}

	private void ParseIFDExif(RandomAccessFile rd) {
		try {
			for (int i = 0; i < lst_ifdexif.size(); i++) {
				IFDEntry ifdE = lst_ifdexif.get(i);
				switch (ifdE.GetTagID()) {

				// ExposureTime
				case 0x829a:
					// Rationals are read at the pointed-to offset and kept as a separate numerator
					// and denominator, so 1/250 s is kept as Num 1, Deno 250.
					rd.seek(ifdE.GetPointer());
					Rational64 exp = Read_Rational64(rd, iInfo.Endian_Main);
					iInfo.ExposureTime_Deno = exp.GetDeno();
					iInfo.ExposureTime_Num = exp.GetNum();
					break;

				// F-Number
				case 0x829d:
					rd.seek(ifdE.GetPointer());
					Rational64 fnum = Read_Rational64(rd, iInfo.Endian_Main);
					iInfo.FNumber_Deno = fnum.GetDeno();
					iInfo.FNumber_Num = fnum.GetNum();
					break;

				// ExposureProgram
				case 0x8822:
					iInfo.ExposureProgram = (int) ifdE.GetPointer() >> 16;
					break;

				// ISOSpeedRatings
				case 0x8827:
					// Same upper-16-bit step as Orientation: 0x00640000 gives ISO 100.
					iInfo.ISO = (int) ifdE.GetPointer() >> 16;
					break;

				// ExposureBiasValue
				case 0x9204:
					rd.seek(ifdE.GetPointer());
					// Read as signed, since exposure bias can be negative, for example -1/3.
					Rational64 expB = Read_SRational64(rd, iInfo.Endian_Main);
					iInfo.ExposureBias_Deno = expB.GetDeno();
					iInfo.ExposureBias_Num = expB.GetNum();
					break;

				// Flash
				case 0x9209:
					iInfo.Flash = (int) ifdE.GetPointer() >> 16;
					break;

				// FocalLength
				case 0x920a:
					rd.seek(ifdE.GetPointer());
					Rational64 focL = Read_SRational64(rd, iInfo.Endian_Main);
					iInfo.FocalLength_Deno = focL.GetDeno();
					iInfo.FocalLength_Num = focL.GetNum();
					break;

				// MakerNote
				case 0x927c:
					// Only the offset is kept; Read later hands it to ReadIFDMAKER.
					iInfo.Offset_IFDMAKER = ifdE.GetPointer();
					break;

				// UserComment
				case 0x9286:
					rd.seek(ifdE.GetPointer());
					iInfo.Comment = Read_String(rd, (int) ifdE.GetDataLength(),
							iInfo.Endian_Main);
					// Removes the ASCII character-code text that Exif places before the comment.
					iInfo.Comment = iInfo.Comment.replace("ASCII", "");
					break;
				}
			}
		} catch (Exception ex) {
		}
	}

	private void ParseIFDMaker(RandomAccessFile rd) {
		try {
			for (int i = 0; i < lst_ifdmaker.size(); i++) {
				IFDEntry ifdE = lst_ifdmaker.get(i);
				// Maker-note pointers count from the embedded header at Offset_IFDMAKER + 10, so a
				// pointer of 8 with the maker note at 1000 means file offset 1018.
				switch (ifdE.GetTagID()) {

				// WhiteBalance
				case 0x0005:
					// looks to be a string
					rd.seek(ifdE.GetPointer() + iInfo.Offset_IFDMAKER + 10);
					iInfo.Whitebalance_s = Read_String(rd, (int) ifdE.GetDataLength(), iInfo.Endian_Makernotes);
					break;

				// Focus Mode
				case 0x0007:
					// looks to be a string
					rd.seek(ifdE.GetPointer() + iInfo.Offset_IFDMAKER + 10);
					iInfo.FocusMode_s = Read_String(rd, (int) ifdE.GetDataLength(), iInfo.Endian_Makernotes);
					break;
					
				// Preview IFD
				case 0x0011:
					// Stored as an absolute offset so that Read can pass it straight to ReadIFD.
					iInfo.Offset_IFDPREVIEW = ifdE.GetPointer()
							+ iInfo.Offset_IFDMAKER + 10;
					break;
					
				}
			}
		} catch (Exception ex) {
		}
	}

	private void ParseIFDPreview(RandomAccessFile rd) {
		try {
			for (int i = 0; i < lst_ifdpreview.size(); i++) {
				IFDEntry ifdE = lst_ifdpreview.get(i);
				switch (ifdE.GetTagID()) {

				// JpegIFOffset
				case 0x0201:
					// The small JPEG offset is made absolute the same way; its length needs no
					// adjustment.
					iInfo.JpegSmall_Offset = ifdE.GetPointer()
							+ iInfo.Offset_IFDMAKER + 10;
					break;

				// JpegIFByteCount
				case 0x0202:
					iInfo.JpegSmall_Length = ifdE.GetPointer();
					break;
				}
			}
		} catch (Exception ex) {
		}
	}
}
