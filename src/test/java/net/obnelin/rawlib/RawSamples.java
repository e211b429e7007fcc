package net.obnelin.rawlib;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * Writes small synthetic camera files in the byte layouts RawFactory and the decoders read. Every
 * image carries the same Bayer pattern: the top half reddish, the bottom half bluish.
 */
public final class RawSamples {

    /**
     * Each byte holds four 2-bit colours. For example, the low byte of RGGB, 0x94, reads 0, 1, 1,
     * 2 from its low bits.
     */
    static final int RGGB = 0x94949494, GRBG = 0x61616161, BGGR = 0x16161616, GBRG = 0x49494949;

    /** Colour of a site in a filter word: 0 red, 1 green, 2 blue. */
    static int colour(int filter, int x, int y) {
        // The site (x & 1, y & 1) picks one of the four 2-bit fields, so only the low byte of the
        // filter word is read.
        return filter >> ((y & 1) * 2 + (x & 1)) * 2 & 3;
    }

    /** 12-bit sample of the pattern at (x, y) in an image h rows high. */
    static int value(int filter, int x, int y, int h) {
        int c = colour(filter, x, y);
        // Green is 1200. Red in the top half or blue in the bottom half is 3000, and any other
        // site is 400. A 0..15 ripple is added, so the maximum is 3015, which fits in 12 bits.
        return (c == 1 ? 1200 : (c == 0) == (y < h / 2) ? 3000 : 400) + (x * 7 + y * 3) % 16;
    }

    /** Big-endian values of len bytes each. */
    static byte[] be(int len, long... v) {
        byte[] b = new byte[len * v.length];
        // Byte i comes from value i / len, most significant byte first.
        for (int i = 0; i < b.length; i++) b[i] = (byte) (v[i / len] >> 8 * (len - 1 - i % len));
        return b;
    }

    /** Rows y0, y0+step, ... of the pattern, packed big-endian at bits (12 or 16) a sample. */
    static byte[] samples(int filter, int w, int h, int y0, int step, int bits) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        long acc = 0;
        int n = 0;
        for (int y = y0; y < h; y += step)
            for (int x = 0; x < w; x++) {
                // The low n bits of acc are the only ones still to be written. Any trailing bits
                // short of a byte are never written.
                acc = acc << bits | value(filter, x, y, h);
                for (n += bits; n >= 8; ) o.write((int) (acc >> (n -= 8)));
            }
        return o.toByteArray();
    }

    /** Room for the decoders' bit readers, which read a few bytes ahead. */
    static byte[] pad(byte[] d) {
        return Arrays.copyOf(d, d.length + 64);
    }

    /** Big-endian TIFF; offsets count from its first byte, and bytes 8..15 stay zero. */
    static final class Tiff {
        byte[] b = new byte[1 << 16];
        int n = 16;

        Tiff() {
            b[0] = b[1] = 'M';
            b[3] = 42;
        }

        int add(byte[] d) {
            // Data starts on an even offset, as TIFF offsets require.
            n += n & 1;
            System.arraycopy(d, 0, b, n, d.length);
            n += d.length;
            return n - d.length;
        }

        int[] ascii(int tag, String s) {
            byte[] d = (s + "\0").getBytes(StandardCharsets.ISO_8859_1);
            return new int[] {tag, 2, d.length, add(d)};
        }

        /** An IFD of {tag, type, count, value} entries; a SHORT value fills the first two bytes. */
        int ifd(int next, int[]... e) {
            n += n & 1;
            int at = n;
            add(be(2, e.length));
            for (int[] x : e) {
                add(be(2, x[0], x[1]));
                // A SHORT is shifted so it fills the first two bytes. Any other type fills all
                // four.
                add(be(4, x[2], x[1] == 3 ? (long) x[3] << 16 : x[3]));
            }
            add(be(4, next));
            return at;
        }

        byte[] bytes(int ifd0) {
            // IFD0 is built last, after everything it points to, so its offset is patched into
            // bytes 4..7 here.
            System.arraycopy(be(4, ifd0), 0, b, 4, 4);
            return Arrays.copyOf(b, n);
        }
    }

    static int[] e(int tag, int type, int count, int value) {
        return new int[] {tag, type, count, value};
    }

    static int[] s(int tag, int value) {
        return e(tag, 3, 1, value);
    }

    static int[] l(int tag, int value) {
        return e(tag, 4, 1, value);
    }

    static File write(File dir, String name, byte[]... parts) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] p : parts) o.write(p);
        File f = new File(dir, name);
        Files.write(f.toPath(), o.toByteArray());
        return f;
    }

    /** A w x h JPEG, the top half red and the bottom half blue, or grey. */
    public static byte[] jpeg(int w, int h, boolean grey) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                img.setRGB(x, y, grey ? 0x808080 : y < h / 2 ? 0xd02010 : 0x1020d0);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", o);
        return o.toByteArray();
    }

    /** JPEG with an Exif APP1 after its JFIF APP0: F-number 5.6, ISO 200. */
    static File jpg(File dir) throws IOException {
        return jpg(dir, new Tiff());
    }

    /** The same with further Exif entries, whose values t holds. */
    static File jpg(File dir, Tiff t, int[]... more) throws IOException {
        byte[] j = jpeg(16, 16, false);
        int fn = t.add(be(4, 56, 10));
        int[][] entries = Arrays.copyOf(new int[][] {e(0x829D, 5, 1, fn), s(0x8827, 200)}, 2 + more.length);
        System.arraycopy(more, 0, entries, 2, more.length);
        int exif = t.ifd(0, entries);
        byte[] tiff = t.bytes(t.ifd(0, t.ascii(0x10F, "Synth"), l(0x8769, exif)));
        // The APP0 length at bytes 4..5 counts its own two bytes. Adding 4 (SOI and marker) puts
        // `at` just past APP0.
        int at = 4 + ((j[4] & 255) << 8 | j[5] & 255);
        // The APP1 length is the TIFF plus 2 length bytes plus the 6 bytes of "Exif\0\0".
        return write(dir, "exif.jpg", Arrays.copyOf(j, at), be(2, 0xFFE1, tiff.length + 8), "Exif\0\0".getBytes(StandardCharsets.ISO_8859_1), tiff,
                Arrays.copyOfRange(j, at, j.length));
    }

    /** NEF: 16x16 12-bit packed raw in a SubIFD; a 4x4 RGB thumbnail whose two strips the third IFD lists. */
    public static File nef(File dir) throws IOException {
        return nef(dir, "NIKON SYNTH");
    }

    static File nef(File dir, String model) throws IOException {
        Tiff t = new Tiff();
        int data = t.add(pad(samples(RGGB, 16, 16, 0, 1, 12)));
        int sub = t.ifd(0, s(0x100, 16), s(0x101, 16), s(0x103, 1), l(0x111, data));
        byte[] thumb = new byte[48];
        // Pixels 0..7 (rows 0 and 1) are reddish and pixels 8..15 are bluish, at 3 bytes each.
        for (int i = 0; i < 16; i++) System.arraycopy(i < 8 ? be(3, 0xc85030) : be(3, 0x3050c8), 0, thumb, 3 * i, 3);
        int th = t.add(thumb);
        // There are two strips of 24 bytes. Their offsets count from the TIFF start.
        int strips = t.add(be(4, th, th + 24));
        // IFD0 points to ifd1, which has no entries, and ifd1 points to the third IFD, which lists
        // the strips.
        int ifd1 = t.ifd(t.ifd(0, e(0x111, 4, 2, strips)));
        return write(dir, "synth.nef", t.bytes(t.ifd(ifd1, s(0x100, 4), s(0x101, 4), t.ascii(0x10F, "NIKON CORPORATION"),
                t.ascii(0x110, model), l(0x14A, sub))));
    }

    /** DCR: 16x8 raw in a SubIFD; row 1 stored as plain 12-bit samples, the others compressed. */
    public static File kodak(File dir) throws IOException {
        int w = 16, h = 8;
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            int[] v = new int[w];
            for (int x = 0; x < w; x++) v[x] = value(GRBG, x, y, h);
            if (y == 1) { // six shorts per 8 samples: the low 12 bits hold samples 2..7, the top nibbles samples 0 and 1
                for (int g = 0; g < w; g += 8)
                    for (int k = 0; k < 6; k++) o.write(be(2, (v[g + (k & 1)] >> 8 - 4 * (k >> 1) & 15) << 12 | v[g + k + 2]));
                continue;
            }
            // bit lengths two to a byte, then the differences to the last sample of the same parity,
            // low bits first in 32-bit chunks stored as the bytes 1, 0, 3, 2
            int[] len = new int[w];
            long[] code = new long[w];
            for (int x = 0; x < w; x++) {
                // The first two samples are differenced against 0.
                int d = v[x] - (x < 2 ? 0 : v[x - 2]);
                len[x] = 32 - Integer.numberOfLeadingZeros(Math.abs(d));
                code[x] = d < 0 ? d + (1 << len[x]) - 1 : d;
            }
            // Each byte holds the even sample's length in the low nibble and the odd sample's in
            // the high nibble. A 12-bit value's length never exceeds 15.
            for (int x = 0; x < w; x += 2) o.write(len[x] | len[x + 1] << 4);
            long acc = 0;
            int bits = 0;
            for (int x = 0; x < w; x++) {
                acc |= code[x] << bits;
                bits += len[x];
                // The buffer is flushed on each full 32 bits and at the row end. Bits past 32 are
                // carried into the next chunk.
                if (bits >= 32 || x == w - 1 && bits > 0) {
                    // be(1, ...) keeps the low byte of each value, giving the word's bytes in the
                    // order 1, 0, 3, 2.
                    o.write(be(1, acc >> 8, acc, acc >> 24, acc >> 16));
                    acc >>>= 32;
                    bits = Math.max(bits - 32, 0);
                }
            }
        }
        Tiff t = new Tiff();
        int sub = t.ifd(0, s(256, w), s(257, h), l(273, t.add(pad(o.toByteArray()))));
        return write(dir, "synth.dcr", t.bytes(t.ifd(0, s(0x100, w), s(0x101, h), t.ascii(0x10F, "EASTMAN KODAK COMPANY"),
                t.ascii(0x110, "DCS Pro 14N"), l(0x14A, sub))));
    }

    /** ORF (C8080WZ): a grey JPEG thumbnail, then 16x16 12-bit packed even rows and, 2048-aligned, odd rows. */
    static File orf(File dir) throws IOException {
        int w = 16, h = 16;
        Tiff t = new Tiff();
        t.add(jpeg(8, 8, true));
        int even = t.add(samples(BGGR, w, h, 0, 2, 12));
        // Here -(16 × 17 × 3 / 4) = -204, and -204 & ~0x7ff = -2048, so the odd rows start 2048
        // bytes after the even rows. That is past the 192 bytes of even rows.
        t.n = even - ((-w * (h + 1) * 3 / 4) & ~0x7ff);
        int odd = t.add(pad(samples(BGGR, w, h, 1, 2, 12)));
        int strips = t.add(be(4, even, odd));
        return write(dir, "synth.orf", t.bytes(t.ifd(0, s(0x100, w), s(0x101, h), e(0x111, 4, 2, strips),
                t.ascii(0x10F, "OLYMPUS OPTICAL CO.,LTD"), t.ascii(0x110, "C8080WZ"))));
    }

    /** MRW: PRD (16 rows of 16), TTW (make, model) and WBG blocks, then rows of 16+8 16-bit samples. */
    static File mrw(File dir) throws IOException {
        return mrw(dir, "DiMAGE 7", 16);
    }

    /** The same for the model given, with samples of 16 bits or, packed, of 12. */
    static File mrw(File dir, String model, int bits) throws IOException {
        Tiff t = new Tiff();
        byte[] ttw = t.bytes(t.ifd(0, t.ascii(0x10F, "Minolta Co., Ltd."), t.ascii(0x110, model)));
        // This is the MRM length, covering the PRD, TTW and WBG blocks with their 8-byte headers.
        // The raw data follows it.
        int blocks = 8 + 24 + 8 + ttw.length + 8 + 12;
        return write(dir, "synth.mrw", be(4, 0x004D524D, blocks), be(4, 0x00505244, 24), new byte[8], be(2, 16, 16), new byte[12],
                be(4, 0x00545457, ttw.length), ttw, be(4, 0x00574247, 12), new byte[4], be(2, 157, 100, 100, 142),
                pad(samples(RGGB, 24, 16, 0, 1, bits)));
    }

    /** ORF (E-10): at 16384 the 2256x1684 16-bit samples of the model, all 0x1010. */
    static File orfE10(File dir) throws IOException {
        Tiff t = new Tiff();
        byte[] tiff = t.bytes(t.ifd(0, s(0x100, 2256), s(0x101, 1684), t.ascii(0x10F, "OLYMPUS OPTICAL CO.,LTD"), t.ascii(0x110, "E-10")));
        byte[] d = new byte[2256 * 1684 * 2 + 64];
        Arrays.fill(d, (byte) 0x10);
        // The TIFF is zero-filled to 16384 so the samples start there.
        return write(dir, "e10.orf", Arrays.copyOf(tiff, 16384), d);
    }

    /** RAF (FinePix S7000): header pointers to the Exif TIFF and to 0xC08 rows of 0x800 16-bit samples laid diagonally. */
    static File raf(File dir) throws IOException {
        int h = 3587, data = 0x1000;
        Tiff t = new Tiff();
        byte[] tiff = t.bytes(t.ifd(0, t.ascii(0x10F, "FUJIFILM"), t.ascii(0x110, "FinePix S7000")));
        byte[] f = new byte[data + 0xC08 * 0x800 * 2 + 64];
        System.arraycopy("FUJIFILMCCD-RAW ".getBytes(StandardCharsets.ISO_8859_1), 0, f, 0, 16);
        // This is the word the TIFF placement below depends on.
        System.arraycopy(be(4, 0x80), 0, f, 0x54, 4);
        System.arraycopy(be(4, data), 0, f, 0x64, 4);
        // The TIFF goes 12 bytes past 0x80.
        System.arraycopy(tiff, 0, f, 0x80 + 12, tiff.length);
        for (int row = 0; row < 0xC08; row++)
            for (int col = 0; col < 0x800; col++) {
                // Stored row r and column c hold image pixel (c + (r + 1) / 2, 0x7ff - c + r / 2).
                // For example, (0, 0) holds pixel (0, 2047).
                int v = value(GBRG, col + (row + 1 >> 1), 0x7ff - col + (row >> 1), h), p = data + (row * 0x800 + col) * 2;
                f[p] = (byte) (v >> 8);
                f[p + 1] = (byte) v;
            }
        return write(dir, "synth.raf", f);
    }

    /** PEF (*ist D): a grey 4x4 RGB thumbnail in IFD1, 3040x2024 16-bit samples at 65536. */
    static File pef(File dir) throws IOException {
        Tiff t = new Tiff();
        byte[] grey = new byte[48];
        Arrays.fill(grey, (byte) 128);
        int ifd1 = t.ifd(0, s(0x100, 4), s(0x101, 4), s(0x103, 1), l(0x111, t.add(grey)), l(0x117, 48));
        byte[] tiff = t.bytes(t.ifd(ifd1, s(0x100, 3040), s(0x101, 2024), t.ascii(0x10F, "PENTAX Corporation"),
                t.ascii(0x110, "PENTAX *ist D")));
        // The TIFF is zero-filled to 65536 so the samples start there.
        return write(dir, "synth.pef", Arrays.copyOf(tiff, 65536), samples(RGGB, 3040, 2024, 0, 1, 16));
    }

    /** Asserts the top half of img reddish and the bottom half bluish at column x. */
    public static void assertRedOverBlue(BufferedImage img, int x, int top, int bottom) {
        Color t = new Color(img.getRGB(x, top)), b = new Color(img.getRGB(x, bottom));
        // Both comparisons are strict, so a grey pixel fails.
        org.junit.Assert.assertTrue(t + " / " + b, t.getRed() > t.getBlue() && b.getBlue() > b.getRed());
    }
}
