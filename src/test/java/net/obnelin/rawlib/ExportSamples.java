package net.obnelin.rawlib;

import static net.obnelin.rawlib.RawSamples.*;

import java.io.File;
import java.io.IOException;

/** NEF files for the export tests, built with RawSamples: a 200x150 raw, orientation and an Exif IFD. */
public final class ExportSamples {

    /**
     * Exposure time expNum/expDen s, shutter speed value apex (APEX: 8 is about 1/250 s, -1 is 2 s),
     * F-number 5.6, ISO 400, taken 2024:05:06 07:08:09.
     */
    public static File nef(File dir, String name, int orientation, int expNum, int expDen, int apex) throws IOException {
        Tiff t = new Tiff();
        // The raw data is padded because the bit readers read a few bytes past the end.
        int data = t.add(pad(samples(RGGB, 200, 150, 0, 1, 12)));
        int sub = t.ifd(0, s(0x100, 200), s(0x101, 150), s(0x103, 1), l(0x111, data));
        // These are three rationals of 8 bytes each: exposure at r, F-number 56/10 at r + 8, and
        // apex/1 at r + 16. A negative apex is stored in two's complement.
        int r = t.add(be(4, expNum, expDen, 56, 10, apex, 1));
        // Type 10 marks the shutter speed value as signed.
        int exif = t.ifd(0, e(0x829A, 5, 1, r), e(0x829D, 5, 1, r + 8), s(0x8827, 400), t.ascii(0x9003, "2024:05:06 07:08:09"),
                e(0x9201, 10, 1, r + 16));
        // IFD0 itself is a 4x4 image of 48 zero bytes (3 bytes a pixel). Its SubIFD holds the raw,
        // and its Exif pointer holds the capture data.
        return write(dir, name, t.bytes(t.ifd(0, s(0x100, 4), s(0x101, 4), l(0x111, t.add(new byte[48])),
                t.ascii(0x10F, "NIKON CORPORATION"), t.ascii(0x110, "SYNTH TEST"), s(0x112, orientation), l(0x14A, sub), l(0x8769, exif))));
    }

    /** A DNG whose raw sits in a strip, which the decoder does not read. */
    public static File stripDng(File dir, String name) throws IOException {
        Tiff t = new Tiff();
        // Compression 7 and the CFA and white level entries are as for a tiled DNG, but the data
        // is given by StripOffsets.
        int sub = t.ifd(0, s(0x100, 8), s(0x101, 4), s(0x103, 7), l(0x111, t.add(new byte[64])), l(33422, 0x00010102), s(50717, 4095));
        return write(dir, name, t.bytes(t.ifd(0, t.ascii(0x10F, "Synthetic"), t.ascii(0x110, "SynthDN"), l(0x14A, sub))));
    }
}
