/*
 * Builds small CRW and CR2 files byte by byte, opens them through RawFactory and checks every
 * decoded pixel, camera_max, shot values and the output of a transform strategy. The CRW builder
 * runs the decoder's prediction and Huffman scheme in reverse, with decoder table 1. The CR2
 * builder lays out a TIFF IFD chain with a slice tag and a 12-bit lossless JPEG strip.
 */
package net.obnelin.rawlib;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CanonRawFileTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private static final int W = 48;
  /**
   * At 48 columns, a band of 8 rows is 6 blocks; 44 rows leave a last band of 4 rows and 3 blocks,
   * so the partial band is also decoded.
   */
  private static final int H = 44;

  /** 10-bit part of each pixel: a flat top with a spike, noise below. */
  private static int high(int x, int y) {
    // The flat rows give long zero runs for the 16-zero symbol and the end-of-block symbol. % 1024
    // keeps the noise within 10 bits.
    return y < 16 ? (x == 20 ? 612 : 512) : (x * 131 + y * y * 17) % 1024;
  }

  /** Low bits: all ones in the lower half, so the low-bits block is recognised. */
  private static int low(int x, int y) {
    // The decoder samples the byte at offset 514 of the low block (pixel 2056, row 42), which is
    // 0xFF followed by another 0xFF.
    return y < H / 2 ? x & 3 : 3;
  }

  private File write(String name, ByteBuffer b) throws Exception {
    File f = tmp.newFile(name);
    // Only the written bytes are kept, so the directory pointer is the file's last four bytes.
    Files.write(f.toPath(), Arrays.copyOf(b.array(), b.position()));
    return f;
  }

  /** CRW: compressed raw data (decoder table 1) with low bits, sensor size, make, shot info. */
  private File crw(int iso, int fnumber, int exposure) throws Exception {
    int[] first = LosslessSamples.codes(CanonRawFile.FIRST_TREE[1]);
    // Table 1 matches the value stored in the table record below.
    int[] second = LosslessSamples.codes(CanonRawFile.SECOND_TREE[1]);
    LosslessSamples.Bits bits = new LosslessSamples.Bits();
    int[] base = new int[2];
    int carry = 0;
    for (int row = 0; row < H; row += 8) {
      for (int block = 0; block < Math.min(8, H - row) * W / 64; block++) {
        int[] d = new int[64];
        for (int i = 0; i < 64; i++) {
          int pos = row * W + block * 64 + i;
          if (pos % W == 0) base[0] = base[1] = 512;
          d[i] = high(pos % W, pos / W) - base[i & 1];
          // Mirrors the decoder's predictors, per row and per parity, to get the differences it
          // expects.
          base[i & 1] += d[i];
        }
        // The first difference is written relative to the previous block's, undoing the decoder's
        // carry.
        bits.value(first, 0, d[0] - carry);
        carry = d[0];
        int last = 63;
        while (last > 0 && d[last] == 0) last--;
        for (int i = 1, j; i <= last; ) {
          // Stops at d[last] at the latest, since i <= last and d[last] is not 0.
          for (j = i; d[j] == 0; j++);
          if (j - i >= 16) {
            // Symbol 0xF0 makes the decoder skip 16 zeros with no value bits.
            bits.put(second[0xf0] >> 8, second[0xf0] & 0xff);
            i += 16;
          } else {
            bits.value(second, j - i, d[j]);
            i = j + 1;
          }
        }
        // The end-of-block symbol is written only when trailing zeros remain; a block whose last
        // value is non-zero ends at 64 positions.
        if (last < 63) bits.value(second, 0, 0);
      }
    }
    ByteBuffer b = ByteBuffer.allocate(8192).order(ByteOrder.LITTLE_ENDIAN);
    // A 26-byte header whose second field, 26, is the heap start.
    b.put("II".getBytes()).putInt(26).put("HEAPCCDR".getBytes()).putInt(0x10002).putLong(0);
    for (int pos = 0; pos < W * H; pos += 4) {
      int c = 0;
      // Pixel k of each group of four goes into bits 2k, as the decoder unpacks them.
      for (int k = 0; k < 4; k++) c |= low((pos + k) % W, (pos + k) / W) << (2 * k);
      b.put((byte) c);
    }
    // The stream starts at 26 + 528 + 514, where the decoder seeks when low bits are present.
    b.position(b.position() + 514).put(bits.bytes());
    int raw = b.position() - 26;
    int make = b.position();
    b.put("Canon\0Canon PowerShot TEST\0".getBytes());
    int sensor = b.position();
    b.putShort((short) 0).putShort((short) W).putShort((short) H);
    int table = b.position();
    b.putInt(1);
    int shot = b.position();
    short[] info = new short[32];
    info[2] = (short) iso;
    info[21] = (short) fnumber;
    info[22] = (short) exposure;
    for (short s : info) b.putShort(s);
    int dir = b.position();
    // Each row is a tag, a length and an absolute position; 0 stands for the heap start itself.
    int[][] records = {{0x2005, raw, 0}, {0x080a, 28, make}, {0x1031, 6, sensor}, {0x1835, 4, table}, {0x102a, 64, shot}};
    b.putShort((short) records.length);
    // Positions are stored relative to the heap, which starts at 26.
    for (int[] r : records) b.putShort((short) r[0]).putInt(r[1]).putInt(r[2] == 0 ? 0 : r[2] - 26);
    b.putInt(dir - 26);
    return write("test.crw", b);
  }

  @Test
  public void crwDecodesThroughAStrategy() throws Exception {
    RawFile raw = RawFactory.OpenFile(crw(160, 96, 224));
    RawImage image = raw.decode();
    for (int y = 0; y < H; y++)
      for (int x = 0; x < W; x++)
        assertEquals(x + "," + y, high(x, y) * 4 + low(x, y), image.getXY(x, y));
    // Detection of low bits gives 0xFFF.
    assertEquals(4095, raw.getParameter("camera_max"));
    BufferedImage img = new QuickNoInterpolationTransformStrategy().transform(image);
    assertEquals(W / 2, img.getWidth());
  }

  @Test
  public void crwShotInfoUsesCanonEv() throws Exception {
    // 160 = 5 EV; 0x14 and 0x0C are two and one thirds; 0xFFD4 is -44, a long exposure
    RawFile raw = RawFactory.OpenFile(crw(160, 160 + 0x14, 0xFFD4));
    assertEquals("100", raw.getExif(34855).getValue());
    assertEquals("7.1", raw.getExif(33437).getValue());
    assertEquals("2.5", raw.getExif(33434).getValue());
  }

  @Test
  public void cr2DecodesSlicesThroughAStrategy() throws Exception {
    int w = 24, h = 6;   // slices of 16 and 8 columns
    int[] stream = new int[w * h];
    for (int i = 0; i < stream.length; i++) {
      // The stream holds all 96 samples of the 16-column slice, row by row, before the 8-column
      // slice.
      int x = i < 16 * h ? i % 16 : 16 + (i - 16 * h) % 8;
      int y = i < 16 * h ? i / 16 : (i - 16 * h) / 8;
      stream[i] = (x * 211 + y * 97 + x * y * 13) % 4096;
    }
    ByteBuffer b = ByteBuffer.allocate(2048).order(ByteOrder.LITTLE_ENDIAN);
    // Little-endian TIFF header with its first IFD at offset 8.
    b.put("II".getBytes()).putShort((short) 42).putInt(8);
    LosslessSamples.ifd(b, 60, 0x10f, 2, 6, 200, 0x110, 2, 15, 220);
    b.position(60);
    // The chain runs 8, 60, 80, then ends; the empty IFD at 60 checks that it is walked through.
    LosslessSamples.ifd(b, 80);
    b.position(80);
    LosslessSamples.ifd(b, 0, 0x111, 4, 1, 300, 0xc640, 3, 3, 240);
    b.position(200).put("Canon\0".getBytes());
    b.position(220).put("Canon EOS TEST\0".getBytes());
    // The slice values are {1, 16, 8}: one slice of 16 columns, then a last slice of 8.
    b.position(240).putShort((short) 1).putShort((short) 16).putShort((short) 8);
    // 12-bit samples, which lead to camera_max 4095.
    b.position(300).put(LosslessSamples.ljpeg(stream, w, 12));
    RawFile raw = RawFactory.OpenFile(write("test.cr2", b));
    RawImage image = raw.decode();
    for (int y = 0; y < h; y++)
      for (int x = 0; x < w; x++)
        assertEquals(x + "," + y, (x * 211 + y * 97 + x * y * 13) % 4096, image.getXY(x, y));
    assertEquals(4095, raw.getParameter("camera_max"));
    BufferedImage img = new QuickNoInterpolationTransformStrategy().transform(image);
    assertEquals(w / 2, img.getWidth());
  }
}
