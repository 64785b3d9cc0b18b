/*
 * Checks reading NEF files end to end and in parts. A generated NEF with orientation 6 must parse
 * into ImageInfo fields and give a rotated, scaled thumbnail. A file with a wrong TIFF mark must
 * be rejected. Rational64 text is fixed for plain, reducible and zero cases, and BinaryHelper is
 * checked for byte order and sign on fixed arrays. Each test writes its own input under the
 * temporary folder, so no test relies on another.
 */
package com.zalmevo.nefthumbnailerdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalmevo.thumbnailer.io.BinaryHelper;
import com.zalmevo.thumbnailer.io.Endian;
import com.zalmevo.thumbnailer.io.items.NEFItem_Reader;
import com.zalmevo.thumbnailer.raw.ImageInfo;
import com.zalmevo.thumbnailer.raw.Rational64;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

/** The rules the reading of NEF files rests on: the parse, the number formats, byte orders. */
public class ReaderTest extends AppTest {

    @Test
    public void readerParsesCaptureDataAndPreviewOffsets() throws Exception {
        File f = NefFile.write(tmp.getRoot(), "DSC_0001.NEF", 6, true);
        NEFItem_Reader r = new NEFItem_Reader(f.getPath(), tmp.newFolder("cache").getPath(), true);
        assertTrue(r.isValid());
        ImageInfo i = r.GetImageInfo();
        assertEquals("NIKON CORPORATION", i.CameraMaker);
        assertEquals("NIKON D90", i.CameraModel);
        assertEquals("2012:03:05 14:22:10", i.CaptureDate);
        assertEquals(6, i.Orientation);
        assertEquals(1, i.ExposureTime_Num);
        assertEquals(250, i.ExposureTime_Deno);
        assertEquals(56, i.FNumber_Num);
        assertEquals(10, i.FNumber_Deno);
        assertEquals(3, i.ExposureProgram);
        assertEquals(200, i.ISO);
        assertEquals(-2, i.ExposureBias_Num);
        assertEquals(3, i.ExposureBias_Deno);
        // Only the lowest bit is checked, which in EXIF flags whether the flash fired.
        assertEquals(1, i.Flash & 1);
        assertEquals(500, i.FocalLength_Num);
        assertEquals(4288, i.ImageWidth);
        assertEquals(2848, i.ImageHeight);
        // The padded text is kept with its trailing spaces, so trimming it on read would fail
        // these two checks.
        assertEquals("AUTO        ", i.Whitebalance_s);
        assertEquals("AF-S  ", i.FocusMode_s);
        assertTrue(i.Comment.endsWith("Holiday"));
        assertEquals(NefFile.MAKER + 10 + NefFile.SMALL_REL, i.JpegSmall_Offset);
        // The large preview must start on the byte where the small one ends.
        assertEquals(i.JpegSmall_Offset + i.JpegSmall_Length, i.JpegLarge_Offset);
        // orientation 6 turns the 320x240 preview upright, then it is scaled to 160 wide
        assertEquals(160, r.GetThumb().getWidth());
        // Turned upright the preview is 240x320, so at 160 wide the height is 320*160/240 =
        // 213.33, kept as 213.
        assertEquals(213, r.GetThumb().getHeight());
    }

    @Test
    public void aFileWithoutTiffMarkIsInvalidAndGetsNoThumbnail() throws Exception {
        File f = tmp.newFile("bad.nef");
        try (FileOutputStream o = new FileOutputStream(f)) {
            // The mark says big-endian, but the number after it reads 43 where TIFF expects 42.
            o.write(new byte[] {'M', 'M', 0, 43, 0, 0, 0, 8});
        }
        NEFItem_Reader r = new NEFItem_Reader(f.getPath(), tmp.getRoot().getPath(), true);
        assertFalse(r.isValid());
        // An invalid reader gives null, not an empty image.
        assertEquals(null, r.GetThumb());
    }

    @Test
    public void rationalsFormatShutterAndAperture() {
        // as the grid and the preview build them: denominator first
        assertEquals("1/250", new Rational64(250, 1).GetRational_s1());
        // With denominator 1 the value 2 prints as a whole number, and 40/10 below also reduces to
        // 4, while 10/3 stays a fraction.
        assertEquals("2", new Rational64(1, 2).GetRational_s1());
        assertEquals("4", new Rational64(10, 40).GetRational_s1());
        assertEquals("10/3", new Rational64(3, 10).GetRational_s1());
        assertEquals("", new Rational64(1, 0).GetRational_s1());
        // Here 56/10 gives one decimal, 40/20 drops the decimals, and -2/3 rounds to -0.7.
        assertEquals("5.6", new Rational64(10, 56).GetRational_s2());
        assertEquals("2", new Rational64(20, 40).GetRational_s2());
        assertEquals("-0.7", new Rational64(3, -2).GetRational_s2());
        assertEquals("-", new Rational64(1, 0).GetRational_s2());
        // a zero denominator in the file
        assertEquals("", new Rational64(0, 250).GetRational_s1());
        assertEquals("-", new Rational64(0, 56).GetRational_s2());
        assertEquals(0f, new Rational64(0, 250).GetRational(), 0f);
    }

    @Test
    public void binaryHelperReadsBothByteOrdersSignedAndUnsigned() {
        byte[] b = {1, 2, 3, 4};
        // The same four bytes read 0x04030201 little-endian and 0x01020304 big-endian.
        assertEquals(0x04030201L, BinaryHelper.Get_Int32(b, Endian.LITTLE));
        assertEquals(0x01020304L, BinaryHelper.Get_Int32(b, Endian.BIG));
        assertEquals(0x0304L, BinaryHelper.Get_Int16(b, Endian.BIG, 2));
        assertEquals(0x0403L, BinaryHelper.Get_Int16(b, Endian.LITTLE, 2));
        assertEquals(0, BinaryHelper.Get_Int32(b, Endian.UNKNOWN));
        // An unknown byte order gives 0, and so does an offset that leaves fewer than four bytes.
        assertEquals(0, BinaryHelper.Get_Int32(b, Endian.BIG, 1));

        byte[] m = {(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xfe};
        assertEquals(0xfffffffeL, BinaryHelper.Get_Int32(m, Endian.BIG));
        assertEquals(-2, BinaryHelper.Get_SInt32(m, Endian.BIG));
        // Little-endian the bytes are 0xfeffffff, which as a signed int is 4278190079 - 2^32 =
        // -16777217.
        assertEquals(-16777217L, BinaryHelper.Get_SInt32(m, Endian.LITTLE));
        assertEquals(0xfffeL, BinaryHelper.Get_Int16(m, Endian.BIG, 2));
        assertEquals(-2, BinaryHelper.Get_SInt16(m, Endian.BIG, 2));
        // 0x8000 must give the lowest 16-bit value, not a positive number.
        assertEquals(-32768, BinaryHelper.Get_SInt16(new byte[] {(byte) 0x80, 0}, Endian.BIG));
    }
}
