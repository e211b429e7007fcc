/*
 * Decodes the 16x16 NEF from RawSamples and runs it through each transform strategy. The checks
 * cover the output size and the red-over-blue pattern under fixed preview settings. Further tests
 * cover a region at the right edge under a left margin, and streamed output when the
 * vertical-scale or 45-degree parameter is set. They also cover a failing output stream and the
 * per-pixel saturation of the fast default strategy.
 */
package net.obnelin.rawlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Each strategy turns a decoded 16x16 NEF into an image, with the settings the program's preview starts from. */
public class TransformStrategiesTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * The quick strategy gives 8 pixels, half the 16 raw columns, and the others give 12; the
     * colour is sampled at the middle column, one row in from the top and from the bottom.
     */
    private void check(TransformStrategy s, int size) throws IOException {
        RawImage image = RawFactory.OpenFile(RawSamples.nef(dir.getRoot())).decode();
        String[] keys = {"Clip low", "Clip high", "Gamma", "Saturation", "Contrast", "Brightness", "White Balance temperature"};
        int[] values = {0, 4096, 22, 10, 5, 0, 0};
        for (int i = 0; i < keys.length; i++) s.setParameter(keys[i], values[i]);
        BufferedImage img = s.transform(image);
        assertEquals(size, img.getWidth());
        assertEquals(size, img.getHeight());
        RawSamples.assertRedOverBlue(img, size / 2, 1, size - 2);
    }

    @Test
    public void quick() throws IOException {
        check(new QuickNoInterpolationTransformStrategy(), 8);
    }

    @Test
    public void highQuality() throws IOException {
        check(new HighQualityTransformStrategy(), 12);
    }

    @Test
    public void anotherHighQuality() throws IOException {
        check(new AnotherHighQualityTransformStrategy(), 12);
    }

    @Test
    public void fastDefault() throws IOException {
        check(new FastDefaultTransformStrategy(), 12);
    }

    /**
     * The file is opened again each time, so parameters set on one test's raw file do not reach
     * another test.
     */
    private RawImage decoded() throws IOException {
        return RawFactory.OpenFile(RawSamples.nef(dir.getRoot())).decode();
    }

    @Test
    public void regionAtTheRightEdgeOfAFileWithALeftMargin() throws IOException {
        RawImage image = decoded();
        // The left margin and width are set after decoding, on the raw file the image refers to,
        // so the strategies read them at transform time.
        image.getRawFile().setParameter("image_left_margin", 4);
        image.getRawFile().setParameter("image_width", 12);
        BufferedImage full = new HighQualityTransformStrategy().transform(image);
        // columns 6 and 7 of the 8 the full frame gives
        int[] right = full.getRGB(6, 0, 2, 12, null, 0, 2);
        // The region call must give the same two right-hand columns, over 12 rows, as the full
        // frame does.
        assertArrayEquals(right, new HighQualityTransformStrategy().transform(image, 6, 0, 6, 16).getRGB(0, 0, 2, 12, null, 0, 2));
        full = new AnotherHighQualityTransformStrategy().transform(image);
        right = full.getRGB(6, 0, 2, 12, null, 0, 2);
        assertArrayEquals(right, new AnotherHighQualityTransformStrategy().transform(image, 6, 0, 6, 16).getRGB(0, 0, 2, 12, null, 0, 2));
    }

    @Test
    public void streamsFilesWithVerticalScaleOr45Degrees() throws IOException {
        RawImage image = decoded();
        for (String key : new String[] {"scale_y", "image_45deg"}) {
            image.getRawFile().setParameter(key, 2);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The streaming form returns null, and both strategies write into the same stream.
            assertNull(new HighQualityTransformStrategy().transform(image, out));
            assertNull(new AnotherHighQualityTransformStrategy().transform(image, out));
            // Two images of 12x12 pixels at 6 bytes a pixel.
            assertEquals(2 * 12 * 12 * 6, out.size());
            // The key is cleared so that the next key is tested on its own.
            image.getRawFile().setParameter(key, null);
        }
    }

    @Test
    public void aFailedStreamWriteIsNotANormalReturn() throws IOException {
        RawImage image = decoded();
        OutputStream full = new OutputStream() {
            public void write(int b) throws IOException { throw new IOException("disk full"); }
        };
        // The write failure must come out as an UncheckedIOException instead of a normal null
        // return.
        assertThrows(UncheckedIOException.class, () -> new HighQualityTransformStrategy().transform(image, full));
        assertThrows(UncheckedIOException.class, () -> new AnotherHighQualityTransformStrategy().transform(image, full));
    }

    @Test
    public void fastDefaultSaturatesEachPixelFromItsOwnColour() throws IOException {
        RawImage image = decoded();
        FastDefaultTransformStrategy s = new FastDefaultTransformStrategy();
        BufferedImage plain = s.transform(image);
        s.setParameter("Saturation", 10);
        BufferedImage sat = s.transform(image);
        for (int y = 1; y < 11; y++)
            for (int x = 1; x < 11; x++) {
                int p = plain.getRGB(x, y), r = p >> 16 & 255, g = p >> 8 & 255, b = p & 255;
                double yy = 0.299 * r + 0.587 * g + 0.114 * b, i = (0.596 * r - 0.274 * g - 0.322 * b) * 1.5, q = (0.212 * r - 0.523 * g + 0.311 * b) * 1.5;
                int[] c = {(int) (yy + 0.956 * i + 0.621 * q), (int) (yy - 0.272 * i - 0.647 * q), (int) (yy - 1.105 * i + 1.702 * q)};
                // The int casts truncate before the clamp to 0..255, so the expected value rounds
                // the way the assertion requires.
                for (int k = 0; k < 3; k++) c[k] = Math.max(0, Math.min(255, c[k]));
                assertEquals(x + "," + y, c[0] << 16 | c[1] << 8 | c[2], sat.getRGB(x, y) & 0xffffff);
            }
    }
}
