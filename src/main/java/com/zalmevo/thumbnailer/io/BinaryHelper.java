/*
 * Decodes unsigned and signed 8-, 16- and 32-bit integers from a byte array at an offset in little
 * or big endian order, widened to long. Signed variants decode unsigned first, then fold values
 * with the top bit set into the negative range; a too-short array, or for 16 and 32 bits UNKNOWN
 * order, yields 0.
 */
package com.zalmevo.thumbnailer.io;

public class BinaryHelper {

	public static long Get_Int32(byte[] b, Endian e, int offset)
	{
		long lRet = 0;
		if (b.length >= (offset + 4))
		{
			// E.g. bytes 01 02 03 04 give 0x04030201 for LITTLE and 0x01020304 for BIG; the final
			// mask clears the sign extension when the int result is widened to long.
			if (e == Endian.LITTLE) 
				lRet = 	(((b[offset+0] & 0xFF)       ) |
					     ((b[offset+1] & 0xFF) << 8   ) |
					     ((b[offset+2] & 0xFF) << 16  ) |
					     ((b[offset+3] & 0xFF) << 24)) 
					     & 0xFFFFFFFFL;
			else if (e == Endian.BIG)
				lRet = 	(((b[offset+3] & 0xFF)       ) |
					     ((b[offset+2] & 0xFF) << 8   ) |
					     ((b[offset+1] & 0xFF) << 16  ) |
					     ((b[offset+0] & 0xFF) << 24)) 
					     & 0xFFFFFFFFL;
		}
		return lRet;
	}
	
	public static long Get_Int32(byte[] b, Endian e)
	{
		return Get_Int32(b, e, 0);
	}
	
	public static long Get_SInt32(byte[] b, Endian e, int offset)
	{
		long lRet = Get_Int32(b, e, offset);
		// E.g. 0xFFFFFFFF keeps low bits 0x7FFFFFFF, then -2147483647 + 2147483647 - 1 = -1;
		// 0x80000000 gives -2147483648.
		if ((lRet & 0xFFFFFFFF80000000L) > 0)
		{
			lRet = (lRet & 0x000000007FFFFFFFL);
			lRet = -2147483647L + lRet - 1;
		}
		return lRet;
	}
	
	public static long Get_SInt32(byte[] b, Endian e)
	{
		return Get_SInt32(b, e, 0);
	}
	
	public static long Get_Int16(byte[] b, Endian e, int offset)
	{
		long lRet = 0;
		
		if (b.length >= (offset + 2))
		{
			if (e == Endian.LITTLE) 
				lRet = 	( (b[offset+0] & 0xFF)       |
					      (b[offset+1] & 0xFF)<< 8  )  
					     & 0xFFFFL;
			else if (e == Endian.BIG)
				lRet = 	( (b[offset+1] & 0xFF)      |
					      (b[offset+0] & 0xFF)<< 8  )  
					     & 0xFFFFL;
		}
		return lRet;
	}
	
	public static long Get_Int16(byte[] b, Endian e)
	{
		return Get_Int16(b, e, 0);
	} 
	
	public static long Get_SInt16(byte[] b, Endian e, int offset)
	{
		long lRet = Get_Int16(b, e, offset);
		// E.g. 0x8000 gives -32767 + 0 - 1 = -32768, and 0xFFFF gives -1.
		if ((lRet & 0x8000L) > 0)
		{
			lRet = (lRet & 0x00007FFFL);
			lRet = -32767L + lRet - 1;
		}
		return lRet;
	}
	
	public static long Get_SInt16(byte[] b, Endian e)
	{
		return Get_SInt16(b, e, 0);
	}  
	
	
	public static long Get_Int8(byte[] b, Endian e, int offset)
	{
		long lRet = 0;
		
		if (b.length >= (offset + 1))
		{
			// The byte is read unsigned, so 0xFF yields 255; e is ignored for a single byte.
			lRet = 	b[offset+0] & 0xFF;
		}
		return lRet;
	}
	
	public static long Get_Int8(byte[] b, Endian e)
	{
		return Get_Int8(b, e, 0);
	} 
	
	public static long Get_SInt8(byte[] b, Endian e, int offset)
	{
		long lRet = Get_Int8(b, e, offset);
		if ((lRet & 0x80L) > 0)
		{
			lRet = (lRet & 0x0000007FL);
			lRet = -127L + lRet - 1;
		}
		return lRet;
	}
	
	public static long Get_SInt8(byte[] b, Endian e)
	{
		return Get_SInt8(b, e, 0);
	}  
	
	/**
	 * Assembles length bytes, lowest first, e.g. 34 12 with length 2 gives 0x1234; an array
	 * shorter than offset + length returns 0.
	 */
	public static long LittleEndian_Int(byte[] b, int offset, int length)
	{
		long lRet = 0;
		
		if (b.length >= (offset + length))
		{
			for(int i = 0; i < length; i++)
			{
				int shift = i*8;
				lRet |= ((b[offset+i] & 0xFFL) << shift) & (0xFFL << shift);
			}
		}
		return lRet;
	}

}
