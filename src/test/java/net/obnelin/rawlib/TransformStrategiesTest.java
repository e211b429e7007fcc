package net.obnelin.rawlib;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Each strategy turns a decoded 16x16 NEF into an image, with the settings the program's preview starts from. */
public class TransformStrategiesTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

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
}
