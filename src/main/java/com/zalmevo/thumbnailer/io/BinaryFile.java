/*
 * Reads fixed-size integers, rationals, strings and 12-byte IFD entries from a RandomAccessFile in
 * a caller-chosen byte order. Each reader fills a scratch buffer, decodes it through BinaryHelper
 * and swallows IOException, returning zero or an empty value, so callers position the stream and
 * read sequentially.
 */
package com.zalmevo.thumbnailer.io;

import com.zalmevo.thumbnailer.raw.IFDEntry;
import com.zalmevo.thumbnailer.raw.Rational64;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class BinaryFile {

	protected String filename;
	/**
	 * Set only when the file exists at construction time; otherwise it stays null.
	 */
	protected String fileonly;
	
	/**
	 * Scratch buffers reused by every read, so each call overwrites the bytes of the previous one.
	 */
	protected byte[] bInt32 = new byte[4];
	protected byte[] bInt16 = new byte[2];
	protected byte[] bInt8 = new byte[1];
	
	public BinaryFile(String file) {
		filename = file;
		File f = new File(filename);
		if (f.exists())
			fileonly = f.getName();
	}
	
	/**
	 * Numerator then denominator, each an unsigned 32-bit value; if the second read fails the
	 * numerator is kept and the denominator stays 0.
	 */
	protected Rational64 Read_Rational64(RandomAccessFile st, Endian e)
	{
		Rational64 rRet = new Rational64(0L,0L);
		try {
			st.readFully(bInt32,0,bInt32.length);
			rRet.SetNum(BinaryHelper.Get_Int32(bInt32, e));
			st.readFully(bInt32,0,bInt32.length);
			rRet.SetDeno(BinaryHelper.Get_Int32(bInt32, e));
		} catch (IOException ex) { }
		return rRet;
	}
	
	protected Rational64 Read_SRational64(RandomAccessFile st, Endian e)
	{
		Rational64 rRet = new Rational64(0L,0L);
		try {
			st.readFully(bInt32,0,bInt32.length);
			rRet.SetNum(BinaryHelper.Get_SInt32(bInt32, e));
			st.readFully(bInt32,0,bInt32.length);
			rRet.SetDeno(BinaryHelper.Get_SInt32(bInt32, e));
		} catch (IOException ex) { }
		return rRet;
	}
	
	/**
	 * On a failed read the result is 0, indistinguishable from a stored zero.
	 */
	protected long Read_Int32(RandomAccessFile st, Endian e)
	{
		long lRet = 0;
		try {
			st.readFully(bInt32,0,bInt32.length);
			lRet = BinaryHelper.Get_Int32(bInt32, e);
		} catch (IOException ex) { }
		return lRet;
	}

	protected long Read_SInt32(RandomAccessFile st, Endian e)
	{
		long lRet = 0;
		try {
			st.readFully(bInt32,0,bInt32.length);
			lRet = BinaryHelper.Get_SInt32(bInt32, e);
		} catch (IOException ex) { }
		return lRet;
	}
	
	protected long Read_Int16(RandomAccessFile st, Endian e)
	{
		long lRet = 0;
		try {
			st.readFully(bInt16,0,bInt16.length);
			lRet = BinaryHelper.Get_Int16(bInt16, e);
		} catch (IOException ex) { }
		return lRet;
	}

	protected long Read_SInt16(RandomAccessFile st, Endian e)
	{
		long lRet = 0;
		try {
			st.readFully(bInt16,0,bInt16.length);
			lRet = BinaryHelper.Get_SInt16(bInt16, e);
		} catch (IOException ex) { }
		return lRet;
	}

	protected long Read_Int8(RandomAccessFile st, Endian e)
	{
		long lRet = 0;
		try {
			st.readFully(bInt8,0,bInt8.length);
			lRet = BinaryHelper.Get_Int8(bInt8, e);
		} catch (IOException ex) { }
		return lRet;
	}
	

	protected String Read_String(RandomAccessFile rd, int length, Endian e)
	{
		String sRet = "";
		try {
			byte[] bChar = new byte[length];
			// read may return fewer bytes than asked; unfilled slots stay 0 and become NUL chars,
			// apart from a final one dropped below.
			rd.read(bChar,0,bChar.length);
			int endpos = bChar.length;
			
			// drop a trailing zero terminator
			if (endpos > 0 && bChar[endpos-1] == 0)
				endpos--;
			
			// Bytes map one to one onto chars without a charset; e.g. length 4 holding A, B, C, 0
			// yields "ABC".
			char[] bChar2 = new char[endpos];
			for(int i = 0; i< endpos; i++)
				bChar2[i] = (char)bChar[i];
		
			sRet = String.valueOf(bChar2);
		} catch (IOException ex) { }
		return sRet;
	}
	
	/**
	 * Reads the 12 raw bytes of an IFD entry and lets IFDEntry decode them; an IOException yields
	 * a default-constructed entry.
	 */
	protected IFDEntry Read_IFDEntry(RandomAccessFile rd, Endian e)
	{
		IFDEntry entry;
		try {
			byte[] bEntry = new byte[12];
			rd.read(bEntry,0,bEntry.length);
			entry = new IFDEntry(bEntry,e);
		} catch (IOException ex) { 
			entry = new IFDEntry();
		}
		return entry;
	}
	
	
	
}
