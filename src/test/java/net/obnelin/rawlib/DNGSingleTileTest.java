/*
 * Builds small big-endian DNG files in memory, decodes them through RawFactory and checks the
 * samples that come back. Every file has the same layout. The IFD at 8 holds the make at 200, the
 * model at 220 and the SubIFD pointer at 100. The SubIFD carries width, height, compression 7,
 * tile or strip offsets, the CFA pattern and white level 4095. The raw data is 12-bit lossless
 * JPEG from LosslessSamples. The first test writes a single tile by hand, and dng writes any
 * number of 8x4 tiles, so later tests vary only the offsets tag and the extra entries.
 */
package net.obnelin.rawlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.stream.IntStream;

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
    // The same pattern as sample, kept below 4096 for 12 bits; for example, i = 9 is (1, 1), which
    // gives 300 + 700 + 5 = 1005.
    for (int i = 0; i < samples.length; i++) samples[i] = (i % w * 300 + i / w * 700 + 5) % 4096;
    ByteBuffer b = ByteBuffer.allocate(1024);
    b.put("MM".getBytes()).putShort((short) 42).putInt(8);
    // The ASCII counts 10 and 8 are the lengths of the make and model strings written below, each
    // including its NUL.
    LosslessSamples.ifd(b, 0, 0x10f, 2, 10, 200, 0x110, 2, 8, 220, 0x14a, 4, 1, 100);
    b.position(100);
    // With one LONG offset, the count of 1 makes 300 the tile's own offset, not a pointer to an
    // array; the CFA bytes 0, 1, 1, 2 sit inline in the value.
    LosslessSamples.ifd(b, 0, 256, 4, 1, w, 257, 4, 1, h, 259, 3, 1, 7, 324, 4, 1, 300,
        33422, 1, 4, 0x00010102, 50717, 3, 1, 4095);
    b.position(200).put("Synthetic\0".getBytes());
    b.position(220).put("SynthDN\0".getBytes());
    // ljpeg codes two components, so the 8 sample columns become a frame 4 wide and 4 high.
    b.position(300).put(LosslessSamples.ljpeg(samples, w, 12));
    File f = tmp.newFile("tile.dng");
    // The file ends where the tile data ends.
    Files.write(f.toPath(), Arrays.copyOf(b.array(), b.position()));

    RawImage image = RawFactory.OpenFile(f).decode();
    assertNotNull(image);
    for (int i = 0; i < samples.length; i++)
      assertEquals(samples[i], image.getXY(i % w, i / w));
  }

  static int sample(int x, int y) {
    return (x * 300 + y * 700 + 5) % 4096;
  }

  /** A w x h DNG whose SubIFD lists its 8x4 tiles (from 400 on) at 300 under offsetsTag, and the more entries. */
  File dng(int w, int h, int offsetsTag, int[] more, int[]... tiles) throws Exception {
    // Each tile gets a 400-byte slot, and the first 400 bytes are left for the header, the IFDs
    // and the offset array.
    ByteBuffer b = ByteBuffer.allocate(400 * tiles.length + 400);
    b.put("MM".getBytes()).putShort((short) 42).putInt(8);
    LosslessSamples.ifd(b, 0, 0x10f, 2, 10, 200, 0x110, 2, 8, 220, 0x14a, 4, 1, 100);
    b.position(100);
    // The extra entries go after the fixed ones; with several tiles, 300 is where the array of
    // their offsets starts.
    LosslessSamples.ifd(b, 0, IntStream.concat(IntStream.of(256, 4, 1, w, 257, 4, 1, h, 259, 3, 1, 7,
        offsetsTag, 4, tiles.length, 300, 33422, 1, 4, 0x00010102, 50717, 3, 1, 4095), IntStream.of(more)).toArray());
    b.position(200).put("Synthetic\0".getBytes());
    b.position(220).put("SynthDN\0".getBytes());
    for (int i = 0; i < tiles.length; i++)
      b.putInt(300 + 4 * i, 400 * (i + 1)).position(400 * (i + 1)).put(LosslessSamples.ljpeg(tiles[i], 8, 12));
    File f = tmp.newFile("tiles.dng");
    Files.write(f.toPath(), Arrays.copyOf(b.array(), b.position()));
    return f;
  }

  /** The right tile reaches past the image's 12 columns; its padding is no part of the next row. */
  @Test
  public void edgeTilePaddingIsDropped() throws Exception {
    // The right tile's columns 4 to 7 lie past the image's 12 columns, so they get 4000, which the
    // pattern would not give there.
    int[] left = new int[32], right = new int[32];
    for (int i = 0; i < 32; i++) {
      left[i] = sample(i % 8, i / 8);
      right[i] = i % 8 < 4 ? sample(8 + i % 8, i / 8) : 4000;
    }
    // Two 8-wide tiles give 16 columns for a 12-column image, so the check would fail if the
    // filler of a row spilled into the next one.
    RawImage image = RawFactory.OpenFile(dng(12, 4, 324, new int[0], left, right)).decode();
    for (int y = 0; y < 4; y++)
      for (int x = 0; x < 12; x++)
        assertEquals(sample(x, y), image.getXY(x, y));
  }

  @Test
  public void shortBlackLevelIsSubtracted() throws Exception {
    int[] tile = new int[32];
    // Tag 50714 adds 100 to every sample, so after subtraction sample(3, 2) = 900 + 1400 + 5 =
    // 2305 comes back from a stored 2405.
    for (int i = 0; i < 32; i++) tile[i] = 100 + sample(i % 8, i / 8);
    RawImage image = RawFactory.OpenFile(dng(16, 4, 324, new int[] {50714, 3, 1, 100}, tile, tile)).decode();
    assertEquals(sample(3, 2), image.getXY(3, 2));
  }

  /** Strips are not read: no image rather than a blank one. */
  @Test
  public void stripsAreNotDecodedAsABlankImage() throws Exception {
    // The same data is listed under StripOffsets instead of TileOffsets.
    RawFile strips = RawFactory.OpenFile(dng(8, 4, 273, new int[0], new int[32]));
    assertNull(strips.decode());
    assertNull(strips.getThumbnail(1));
  }

  /** A second SubIFD whose strip is no image gives no thumbnail, and no exception. */
  @Test
  public void undecodableThumbnailStripGivesNull() throws Exception {
    ByteBuffer b = ByteBuffer.allocate(400);
    b.put("MM".getBytes()).putShort((short) 42).putInt(8);
    // The two SubIFD offsets do not fit inline, so they are stored at 90.
    LosslessSamples.ifd(b, 0, 0x10f, 2, 10, 200, 0x110, 2, 8, 220, 0x14a, 4, 2, 90);
    b.position(90).putInt(100).putInt(150);
    // The first SubIFD has only a size; the second has a 16-byte strip at 300 and nothing that
    // describes it.
    LosslessSamples.ifd(b.position(100), 0, 256, 4, 1, 8, 257, 4, 1, 4);
    LosslessSamples.ifd(b.position(150), 0, 273, 4, 1, 300, 279, 4, 1, 16);
    b.position(200).put("Synthetic\0".getBytes());
    b.position(220).put("SynthDN\0".getBytes());
    File f = tmp.newFile("thumb.dng");
    // The file is cut at 316, so the zero strip from 300 to 315 is present but is all the file
    // holds.
    Files.write(f.toPath(), Arrays.copyOf(b.array(), 316));
    assertNull(RawFactory.OpenFile(f).getThumbnail(RawFile.THUMBNAIL_BIG));
  }

  /** The four shorts of the linearization table lie at the offset the entry holds in full. */
  @Test
  public void linearizationTableAtItsOffset() throws Exception {
    int[] tile = new int[32];
    for (int i = 0; i < 32; i++) tile[i] = i % 4;
    // Four SHORTs take 8 bytes, more than fit inline, so 290 is the table's offset; bytes 290 to
    // 297 lie clear of the strings and of the offsets at 300.
    File f = dng(16, 4, 324, new int[] {50712, 3, 4, 290}, tile, tile);
    byte[] b = Files.readAllBytes(f.toPath());
    ByteBuffer.wrap(b).putShort(290, (short) 0).putShort(292, (short) 10).putShort(294, (short) 20).putShort(296, (short) 4000);
    Files.write(f.toPath(), b);
    RawImage image = RawFactory.OpenFile(f).decode();
    // The tiles are 8 wide, so a sample's value is x % 4; x = 2 selects table entry 20, and x = 3
    // selects 4000.
    assertEquals(20, image.getXY(2, 1));
    assertEquals(4000, image.getXY(3, 3));
  }
}
