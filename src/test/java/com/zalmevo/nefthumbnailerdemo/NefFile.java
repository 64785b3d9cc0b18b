/*
 * Builds a small NEF-shaped file in memory and writes it to a folder for the tests. write lays the
 * TIFF structures out at fixed offsets in one big-endian ByteBuffer and places the two JPEGs after
 * them, while ifd and text fill in directory entries and strings at given offsets. Orientation and
 * flash are the only per-file choices; every other value is fixed and matches what the tests
 * expect, such as 1/250 @ f/5.6, ISO 200.
 */
package com.zalmevo.nefthumbnailerdemo;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import javax.imageio.ImageIO;

/**
 * Writes a NEF-shaped file as NEFItem_Reader expects it: big-endian TIFF, IFD0 with SubIFDs and
 * the Exif offset, the large JPEG in the first SubIFD, the size in the second, the Exif IFD with
 * a "Nikon" maker note that holds its own TIFF header and a preview IFD with the small JPEG.
 */
final class NefFile {

    /**
     * Sizes of the two solid-colour JPEGs; the large one shows in the preview at half size and
     * turned for orientation 6, so as 200x300.
     */
    static final int LARGE_W = 600, LARGE_H = 400, SMALL_W = 320, SMALL_H = 240;
    /** Where the small JPEG lies, from the maker note's TIFF header at offset 710. */
    static final int MAKER = 700, SMALL_REL = 200;

    static File write(File dir, String name, int orientation, boolean flash) throws IOException {
        byte[] small = jpeg(SMALL_W, SMALL_H, Color.BLUE);
        byte[] large = jpeg(LARGE_W, LARGE_H, Color.ORANGE);
        // All fixed structures end before offset 910 (700 + 10 + 200), where the small JPEG
        // starts, and the large one follows right after it, so the buffer is exactly as long as
        // the data.
        int smallAt = MAKER + 10 + SMALL_REL, largeAt = smallAt + small.length;
        ByteBuffer b = ByteBuffer.allocate(largeAt + large.length);

        b.put("MM".getBytes()).putShort((short) 42).putInt(8);
        // Entries are tag, type, count, value. A SHORT value sits in the upper half of the
        // big-endian 4-byte field, so orientation 6 becomes 0x00060000. The two SubIFD offsets do
        // not fit in 4 bytes, so that entry points to offset 100 instead.
        ifd(b, 8, new int[][] {
                {0x010f, 2, 18, 400}, {0x0110, 2, 10, 440}, {0x0112, 3, 1, orientation << 16},
                {0x014a, 4, 2, 100}, {0x8769, 4, 1, 200}, {0x9003, 2, 20, 460}});
        b.position(100); b.putInt(110).putInt(150);
        ifd(b, 110, new int[][] {{0x0201, 4, 1, largeAt}, {0x0202, 4, 1, large.length}});
        ifd(b, 150, new int[][] {{0x0100, 4, 1, 4288}, {0x0101, 4, 1, 2848}});
        // In the Exif IFD the rational values point into the table at 500, the maker note entry
        // counts from 700 up to the start of the large JPEG, and exposure program 3 and ISO 200
        // are stored inline.
        ifd(b, 200, new int[][] {
                {0x829a, 5, 1, 500}, {0x829d, 5, 1, 508}, {0x8822, 3, 1, 3 << 16},
                {0x8827, 3, 1, 200 << 16}, {0x9204, 10, 1, 516}, {0x9209, 3, 1, (flash ? 0x0f : 0x10) << 16},
                {0x920a, 5, 1, 524}, {0x927c, 7, SMALL_REL + 10 + small.length, MAKER}, {0x9286, 7, 16, 600}});
        text(b, 400, "NIKON CORPORATION\0");
        text(b, 440, "NIKON D90\0");
        text(b, 460, "2012:03:05 14:22:10\0");
        b.position(500);
        // Numerator and denominator pairs: 1/250 s at 500, 56/10 = f/5.6 at 508, -2/3 at 516
        // (signed, shown as -0.7) and 500/10 = 50 mm at 524.
        b.putInt(1).putInt(250).putInt(56).putInt(10).putInt(-2).putInt(3).putInt(500).putInt(10);
        text(b, 600, "ASCII\0\0\0Holiday\0");

        text(b, MAKER, "Nikon\0");
        // After the 'Nikon' name come four bytes and a second TIFF header at 710; offsets inside
        // the maker note count from there, so SMALL_REL 200 points to 910.
        b.put(new byte[] {2, 16, 0, 0}).put("MM".getBytes()).putShort((short) 42).putInt(8);
        int base = MAKER + 10;
        // The entry with tag 0x0011 points to the preview IFD at base + 100, which gives the small
        // JPEG's offset and length.
        ifd(b, base + 8, new int[][] {{0x0005, 2, 13, 60}, {0x0007, 2, 7, 80}, {0x0011, 4, 1, 100}});
        text(b, base + 60, "AUTO        \0");
        text(b, base + 80, "AF-S  \0");
        ifd(b, base + 100, new int[][] {{0x0201, 4, 1, SMALL_REL}, {0x0202, 4, 1, small.length}});
        b.position(smallAt); b.put(small).put(large);

        File f = new File(dir, name);
        try (FileOutputStream o = new FileOutputStream(f)) {
            o.write(b.array());
        }
        return f;
    }

    /**
     * Writes the entry count, one 12-byte entry for each row and a zero link to the next IFD, so
     * each directory ends the chain.
     */
    private static void ifd(ByteBuffer b, int at, int[][] entries) {
        b.position(at);
        b.putShort((short) entries.length);
        for (int[] e : entries)
            b.putShort((short) e[0]).putShort((short) e[1]).putInt(e[2]).putInt(e[3]);
        b.putInt(0);
    }

    /**
     * The strings carry their own NUL terminators, and ISO-8859-1 writes one byte for each
     * character.
     */
    private static void text(ByteBuffer b, int at, String s) {
        b.position(at);
        b.put(s.getBytes(StandardCharsets.ISO_8859_1));
    }

    /**
     * Fills the whole image with one colour and encodes it with ImageIO's default JPEG settings.
     */
    static byte[] jpeg(int w, int h, Color c) throws IOException {
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        g.setColor(c);
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(im, "jpg", o);
        return o.toByteArray();
    }
}
