package net.obnelin.rawlib;

import static net.obnelin.rawlib.RawSamples.*;
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Each format opens as the program opens it: RawFactory.OpenFile, decode, a transform strategy. */
public class RawFormatsTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private static RawFile open(File f) throws IOException {
        RawFile raw = RawFactory.OpenFile(f);
        assertNotNull(raw);
        return raw;
    }

    /**
     * Decodes a w x h image: its green samples in [x0,x1) x [y0,y1) must be the pattern in 14 bits less
     * the black level, and the quick preview shows the region's top reddish and its bottom bluish.
     */
    private static void check(RawFile raw, int filter, int w, int h, int black, int x0, int y0, int x1, int y1) {
        RawImage image = raw.decode();
        for (int y = y0; y < y1; y++)
            for (int x = x0; x < x1; x++)
                if (colour(filter, x, y) == 1)
                    assertEquals("(" + x + "," + y + ")", (value(filter, x, y, h) << 2) - black, image.getXY(x, y));
        BufferedImage img = new QuickNoInterpolationTransformStrategy().transform(image);
        // The quick strategy gives one pixel per 2x2 block.
        assertEquals(w / 2, img.getWidth());
        assertEquals(h / 2, img.getHeight());
        // These coordinates are the region's middle column and its first and last rows at half
        // scale.
        assertRedOverBlue(img, (x0 + x1) / 4, y0 / 2, (y1 - 1) / 2);
    }

    @Test
    public void nefUncompressed() throws IOException {
        check(open(nef(dir.getRoot())), RGGB, 16, 16, 0, 0, 0, 16, 16);
    }

    /** The plain row sits between compressed ones, so both must be found where the bit reader stands. */
    @Test
    public void kodakPlainRowAmongCompressedRows() throws IOException {
        check(open(kodak(dir.getRoot())), GRBG, 16, 8, 0, 0, 0, 16, 8);
    }

    @Test
    public void orfWithThumbnailWhiteBalance() throws IOException {
        check(open(orf(dir.getRoot())), BGGR, 16, 16, 32, 0, 0, 16, 16);
    }

    @Test
    public void mrwWithLibraryDefaultCurve() throws IOException {
        RawFile raw = open(mrw(dir.getRoot()));
        assertTrue(raw.hasDefaultCurve());
        check(raw, RGGB, 24, 16, 0, 0, 0, 24, 16);
    }

    @Test
    public void rafFinePixS7000() throws IOException {
        check(open(raf(dir.getRoot())), GBRG, 3588, 3587, 0, 1780, 1784, 1800, 1800);
    }

    @Test
    public void pefIstD() throws IOException {
        check(open(pef(dir.getRoot())), RGGB, 3040, 2024, 600, 0, 0, 3040, 2024);
    }

    /** As in the program, a JPEG is not decoded but shown whole. */
    @Test
    public void jpegShownWhole() throws IOException {
        RawFile raw = open(jpg(dir.getRoot()));
        assertNull(raw.decode());
        BufferedImage img = raw.getThumbnail(RawFile.THUMBNAIL_BIG);
        assertEquals(16, img.getWidth());
        assertRedOverBlue(img, 8, 2, 13);
    }

    @Test
    public void exifLabelsAndValues() throws IOException {
        Map<String, String> exif = new HashMap<>();
        for (Object m : open(jpg(dir.getRoot())).getExifCollection())
            exif.put(((Metadata) m).getName(), ((Metadata) m).getSemanticValue());
        assertEquals("5.6", exif.get("F-number"));
        // This ISO value comes from the entry jpg writes, 200.
        assertEquals("200", exif.get("ISO Speed rating"));
    }

    /** The thumbnail's two strips are listed by the third IFD, whose StripOffsets points from the TIFF start. */
    @Test
    public void stripOffsetsOfLaterIfd() throws IOException {
        BufferedImage thumb = open(nef(dir.getRoot())).getThumbnail(RawFile.THUMBNAIL_QUICK);
        assertEquals(4, thumb.getWidth());
        // The 4x4 thumbnail's first 8 pixels (rows 0 and 1) are reddish, and its last 8 are
        // bluish.
        assertRedOverBlue(thumb, 1, 0, 3);
    }

    /** Half a second, the subject area, the focal plane and the gain control keep their own meaning. */
    @Test
    public void exifHalfSecondAndTagsOfTheirOwn() throws IOException {
        Tiff t = new Tiff();
        // A SRATIONAL shutter speed value of 1/1 means 2^-1 s, shown as 0.5.
        RawFile raw = open(jpg(dir.getRoot(), t, e(0x9201, 10, 1, t.add(be(4, 1, 1))), e(0x9214, 3, 2, 100),
                e(0xA20E, 5, 1, t.add(be(4, 3000, 1))), s(0xA210, 2), s(0xA407, 1)));
        assertEquals("0.5", raw.getExif(0x9201).getSemanticValue());
        // These three tags are expected not to be reported under another tag's meaning.
        assertNull(raw.getExif(0x9214));
        assertNull(raw.getExif(0xA20E));
        assertNull(raw.getExif(0xA407));
        assertEquals("Focal plane resolution unit", raw.getExif(0xA210).getName());
    }

    /** The E-10 is not an E-1: its black level is capped at 512. */
    @Test
    public void orfE10BlackLevel() throws IOException {
        RawFile raw = open(orfE10(dir.getRoot()));
        raw.decode();
        assertEquals(512, raw.getParameter("camera_black_level"));
    }

    /** The D2H's left margin is left to the strategies, as for its compressed files. */
    @Test
    public void nefD2HKeepsItsMarginColumns() throws IOException {
        RawImage image = open(nef(dir.getRoot(), "NIKON D2H")).decode();
        for (int x = 1; x < 16; x += 2) // the green samples of row 1 under the D2H filter
            assertEquals(value(RGGB, x, 1, 16) << 2, image.getXY(x, 1));
    }

    /** A second decode reads the image again, not the bytes the bit reader held from the first. */
    @Test
    public void secondDecodeReadsTheImageAgain() throws IOException {
        RawFile kodak = open(kodak(dir.getRoot()));
        // The first decode's result is dropped. Only the second decode is checked.
        kodak.decode();
        check(kodak, GRBG, 16, 8, 0, 0, 0, 16, 8);
        RawFile mrw = open(mrw(dir.getRoot(), "DiMAGE A1", 12));
        mrw.decode();
        check(mrw, RGGB, 24, 16, 0, 0, 0, 24, 16);
    }
}
