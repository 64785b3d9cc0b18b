/*
 * Holds one 12-byte TIFF IFD entry decoded from a byte array in the given byte order: a 16-bit tag
 * id at offset 0, a 16-bit type at 2, a 32-bit count at 4 and a 32-bit value or pointer at 8.
 */
package com.zalmevo.thumbnailer.raw;

import com.zalmevo.thumbnailer.io.BinaryHelper;
import com.zalmevo.thumbnailer.io.Endian;

public class IFDEntry 
{
    private int   tagid        = 0;
    private int   tagtype      = 0;
	private long  numVal       = 0;	
	private long  ptrVal       = 0;	

    public IFDEntry()
    {
    }
    
    /**
     * The array must begin at the entry itself, because every field is read at a fixed offset from
     * index 0.
     */
    public IFDEntry(byte[] data,Endian endian)
    {
        this.tagid = (int)BinaryHelper.Get_Int16(data,endian,0);
        this.tagtype = (int)BinaryHelper.Get_Int16(data,endian,2);
        this.numVal =   BinaryHelper.Get_Int32(data,endian,4);
        this.ptrVal =   BinaryHelper.Get_Int32(data,endian,8);
    }
    
    public int GetTagID() { return tagid; }
    public int GetTagType() { return tagtype; }
    public long GetPointer() { return ptrVal; }
    public long GetDataLength() { return numVal; }
}
