package net.obnelin.rawlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DNGSingleTileTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void singleTwelveBitTileWithInlineOffsetDecodes() throws Exception {
    int w = 8, h = 4;
    int[] samples = new int[w * h];
    for (int i = 0; i < samples.length; i++) samples[i] = (i % w * 300 + i / w * 700 + 5) % 4096;
    ByteBuffer b = ByteBuffer.allocate(1024);
    b.put("MM".getBytes()).putShort((short) 42).putInt(8);
    LosslessSamples.ifd(b, 0, 0x10f, 2, 10, 200, 0x110, 2, 8, 220, 0x14a, 4, 1, 100);
    b.position(100);
    LosslessSamples.ifd(b, 0, 256, 4, 1, w, 257, 4, 1, h, 259, 3, 1, 7, 324, 4, 1, 300,
        33422, 1, 4, 0x00010102, 50717, 3, 1, 4095);
    b.position(200).put("Synthetic\0".getBytes());
    b.position(220).put("SynthDN\0".getBytes());
    b.position(300).put(LosslessSamples.ljpeg(samples, w, 12));
    File f = tmp.newFile("tile.dng");
    Files.write(f.toPath(), Arrays.copyOf(b.array(), b.position()));

    RawImage image = RawFactory.OpenFile(f).decode();
    assertNotNull(image);
    for (int i = 0; i < samples.length; i++)
      assertEquals(samples[i], image.getXY(i % w, i / w));
  }
}
