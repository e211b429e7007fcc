/*
 * Decodes Canon raw files into a BayerRawImage. decode reads the byte order, then takes the CRW
 * path when no "tiff" parameter is set and the CR2/TIF path otherwise, then sets fixed Bayer and
 * colour parameters and premultiplies. The CRW path walks the CIFF heap directory to the
 * compressed record, checks for a low-bit block, Huffman-decodes blocks of 64 differences with the
 * two tree tables, and merges in the low bits. The CR2 path reads the slice layout from the IFD
 * chain, decodes the lossless JPEG through DNGRawFile and places the samples slice by slice.
 * raw_width, raw_height, decoder_table and image_offset are read as parameters and must be set
 * before decode.
 */
package net.obnelin.rawlib;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * Canon raw files: CRW (CIFF heap, Canon's compressed data) and CR2 / 1D TIF
 * (lossless JPEG strip).
 */
class CanonRawFile extends RawFile {

  /**
   * Huffman tables of the compressed CRW data, chosen by the decoder table
   * (CIFF record 0x1835): counts of the codes of each length 1..16, then the
   * symbols. The first tree codes the first value of each 64 pixel block, the
   * second the others.
   */
  static final int[][] FIRST_TREE = {
    {
      0, 1, 4, 2, 3, 1, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0,
      0x04, 0x03, 0x05, 0x06, 0x02, 0x07, 0x01, 0x08, 0x09, 0x00, 0x0a, 0x0b, 0xff
    },
    {
      0, 2, 2, 3, 1, 1, 1, 1, 2, 0, 0, 0, 0, 0, 0, 0,
      0x03, 0x02, 0x04, 0x01, 0x05, 0x00, 0x06, 0x07, 0x09, 0x08, 0x0a, 0x0b, 0xff
    },
    {
      0, 0, 6, 3, 1, 1, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0,
      0x06, 0x05, 0x07, 0x04, 0x08, 0x03, 0x09, 0x02, 0x00, 0x0a, 0x01, 0x0b, 0xff
    }
  };
  /**
   * Indexed by the same decoder table as FIRST_TREE. In decodeCrw, each symbol's high nibble is a
   * count of zero differences to skip, and its low nibble is the number of value bits that follow.
   */
  static final int[][] SECOND_TREE = {
    {
      0, 2, 2, 2, 1, 4, 2, 1, 2, 5, 1, 1, 0, 0, 0, 139,
      0x03, 0x04, 0x02, 0x05, 0x01, 0x06, 0x07, 0x08, 0x12, 0x13, 0x11, 0x14, 0x09, 0x15, 0x22, 0x00,
      0x21, 0x16, 0x0a, 0xf0, 0x23, 0x17, 0x24, 0x31, 0x32, 0x18, 0x19, 0x33, 0x25, 0x41, 0x34, 0x42,
      0x35, 0x51, 0x36, 0x37, 0x38, 0x29, 0x79, 0x26, 0x1a, 0x39, 0x56, 0x57, 0x28, 0x27, 0x52, 0x55,
      0x58, 0x43, 0x76, 0x59, 0x77, 0x54, 0x61, 0xf9, 0x71, 0x78, 0x75, 0x96, 0x97, 0x49, 0xb7, 0x53,
      0xd7, 0x74, 0xb6, 0x98, 0x47, 0x48, 0x95, 0x69, 0x99, 0x91, 0xfa, 0xb8, 0x68, 0xb5, 0xb9, 0xd6,
      0xf7, 0xd8, 0x67, 0x46, 0x45, 0x94, 0x89, 0xf8, 0x81, 0xd5, 0xf6, 0xb4, 0x88, 0xb1, 0x2a, 0x44,
      0x72, 0xd9, 0x87, 0x66, 0xd4, 0xf5, 0x3a, 0xa7, 0x73, 0xa9, 0xa8, 0x86, 0x62, 0xc7, 0x65, 0xc8,
      0xc9, 0xa1, 0xf4, 0xd1, 0xe9, 0x5a, 0x92, 0x85, 0xa6, 0xe7, 0x93, 0xe8, 0xc1, 0xc6, 0x7a, 0x64,
      0xe1, 0x4a, 0x6a, 0xe6, 0xb3, 0xf1, 0xd3, 0xa5, 0x8a, 0xb2, 0x9a, 0xba, 0x84, 0xa4, 0x63, 0xe5,
      0xc5, 0xf3, 0xd2, 0xc4, 0x82, 0xaa, 0xda, 0xe4, 0xf2, 0xca, 0x83, 0xa3, 0xa2, 0xc3, 0xea, 0xc2,
      0xe2, 0xe3
    },
    {
      0, 2, 2, 1, 4, 1, 4, 1, 3, 3, 1, 0, 0, 0, 0, 140,
      0x02, 0x03, 0x01, 0x04, 0x05, 0x12, 0x11, 0x06, 0x13, 0x07, 0x08, 0x14, 0x22, 0x09, 0x21, 0x00,
      0x23, 0x15, 0x31, 0x32, 0x0a, 0x16, 0xf0, 0x24, 0x33, 0x41, 0x42, 0x19, 0x17, 0x25, 0x18, 0x51,
      0x34, 0x43, 0x52, 0x29, 0x35, 0x61, 0x39, 0x71, 0x62, 0x36, 0x53, 0x26, 0x38, 0x1a, 0x37, 0x81,
      0x27, 0x91, 0x79, 0x55, 0x45, 0x28, 0x72, 0x59, 0xa1, 0xb1, 0x44, 0x69, 0x54, 0x58, 0xd1, 0xfa,
      0x57, 0xe1, 0xf1, 0xb9, 0x49, 0x47, 0x63, 0x6a, 0xf9, 0x56, 0x46, 0xa8, 0x2a, 0x4a, 0x78, 0x99,
      0x3a, 0x75, 0x74, 0x86, 0x65, 0xc1, 0x76, 0xb6, 0x96, 0xd6, 0x89, 0x85, 0xc9, 0xf5, 0x95, 0xb4,
      0xc7, 0xf7, 0x8a, 0x97, 0xb8, 0x73, 0xb7, 0xd8, 0xd9, 0x87, 0xa7, 0x7a, 0x48, 0x82, 0x84, 0xea,
      0xf4, 0xa6, 0xc5, 0x5a, 0x94, 0xa4, 0xc6, 0x92, 0xc3, 0x68, 0xb5, 0xc8, 0xe4, 0xe5, 0xe6, 0xe9,
      0xa2, 0xa3, 0xe3, 0xc2, 0x66, 0x67, 0x93, 0xaa, 0xd4, 0xd5, 0xe7, 0xf8, 0x88, 0x9a, 0xd7, 0x77,
      0xc4, 0x64, 0xe2, 0x98, 0xa5, 0xca, 0xda, 0xe8, 0xf3, 0xf6, 0xa9, 0xb2, 0xb3, 0xf2, 0xd2, 0x83,
      0xba, 0xd3
    },
    {
      0, 0, 6, 2, 1, 3, 3, 2, 5, 1, 2, 2, 8, 10, 0, 117,
      0x04, 0x05, 0x03, 0x06, 0x02, 0x07, 0x01, 0x08, 0x09, 0x12, 0x13, 0x14, 0x11, 0x15, 0x0a, 0x16,
      0x17, 0xf0, 0x00, 0x22, 0x21, 0x18, 0x23, 0x19, 0x24, 0x32, 0x31, 0x25, 0x33, 0x38, 0x37, 0x34,
      0x35, 0x36, 0x39, 0x79, 0x57, 0x58, 0x59, 0x28, 0x56, 0x78, 0x27, 0x41, 0x29, 0x77, 0x26, 0x42,
      0x76, 0x99, 0x1a, 0x55, 0x98, 0x97, 0xf9, 0x48, 0x54, 0x96, 0x89, 0x47, 0xb7, 0x49, 0xfa, 0x75,
      0x68, 0xb6, 0x67, 0x69, 0xb9, 0xb8, 0xd8, 0x52, 0xd7, 0x88, 0xb5, 0x74, 0x51, 0x46, 0xd9, 0xf8,
      0x3a, 0xd6, 0x87, 0x45, 0x7a, 0x95, 0xd5, 0xf6, 0x86, 0xb4, 0xa9, 0x94, 0x53, 0x2a, 0xa8, 0x43,
      0xf5, 0xf7, 0xd4, 0x66, 0xa7, 0x5a, 0x44, 0x8a, 0xc9, 0xe8, 0xc8, 0xe7, 0x9a, 0x6a, 0x73, 0x4a,
      0x61, 0xc7, 0xf4, 0xc6, 0x65, 0xe9, 0x72, 0xe6, 0x71, 0x91, 0x93, 0xa6, 0xda, 0x92, 0x85, 0x62,
      0xf3, 0xc5, 0xb2, 0xa4, 0x84, 0xba, 0x64, 0xa5, 0xb3, 0xd2, 0x81, 0xe5, 0xd3, 0xaa, 0xc4, 0xca,
      0xf2, 0xb1, 0xe4, 0xd1, 0x83, 0x63, 0xea, 0xc3, 0xe2, 0x82, 0xf1, 0xa3, 0xc2, 0xa1, 0xc1, 0xe3,
      0xa2, 0xe1
    }
  };

  /**
   * Only stores the reader; sizes, offsets and the tiff flag are read as parameters at decode
   * time.
   */
  CanonRawFile(FileIO file) {
    this.file = file;
  }

  /**
   * Canon stores exposure values in 1/32 EV as a signed short; the fractions
   * 0x0C and 0x14 stand for a third and two thirds of a stop.
   *
   * @param ev the value as read
   * @return the value in EV
   */
  static double canonEv(int ev) {
    // Keeps the low 16 bits with their sign, so 0xFFD4 becomes -44.
    ev = (short) ev;
    int sign = ev < 0 ? -1 : 1;
    // The fraction is taken from the magnitude: for -44, ev becomes 44 and frac becomes 12 (0x0C).
    ev *= sign;
    int frac = ev & 0x1f;
    double fraction = frac;

    // Any other fraction is used as is, in 1/32 steps.
    if (frac == 0x0c) {
      fraction = 32.0 / 3;
    } else if (frac == 0x14) {
      fraction = 64.0 / 3;
    }

    // For 44: (44 - 12 + 32/3) / 32 = 1.333, so the result is -1.333 EV. For 180: frac is 20
    // (0x14), giving (160 + 21.333) / 32 = 5.667 EV.
    return sign * (ev - frac + fraction) / 32;
  }

  public BufferedImage getThumbnail(int type) {
    if (getParameter("tiff") != null) {
      // CR2 and TIF use the base class thumbnail of the requested type.
      return super.getThumbnail(type);
    }

    // CRW: the sibling THM, else the JPEG of CIFF record 0x2007
    if (getParameter("thumbnail_file") != null) {
      try {
        // ImageIO.read returns null when no reader accepts the file, and that null is returned
        // without the fallback below.
        return ImageIO.read(new File((String) getParameter("thumbnail_file")));
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    // The fallback uses the big thumbnail whatever type was asked for.
    return super.getThumbnail(THUMBNAIL_BIG);
  }

  public RawImage decode() {
    BayerRawImage image;

    setProgress("Decoding", 0);

    try {
      file.seek(0);
      // The first two bytes are the byte-order mark. They are handed to setOrder before any
      // multi-byte read, so the get32 that follows reads offset 2.
      file.setOrder(file.get16());
      // Any exception in either path, including a missing parameter, makes decode return null.
      image = (getParameter("tiff") == null) ? decodeCrw() : decodeCr2();
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }

    if (image == null) {
      return null;
    }

    // Set only after a successful decode: unit multipliers, zero black level, no margins, and an
    // image size equal to the decoded size.
    setParameter("bayer_filter", Integer.valueOf(0x94949494));   // RGGB
    setParameter("camera_red", Double.valueOf(1.0));
    setParameter("camera_green", Double.valueOf(1.0));
    setParameter("camera_blue", Double.valueOf(1.0));
    setParameter("camera_black_level", Integer.valueOf(0));
    setParameter("image_width", Integer.valueOf(image.getWidth()));
    setParameter("image_height", Integer.valueOf(image.getHeight()));
    setParameter("image_left_margin", Integer.valueOf(0));
    setParameter("image_top_margin", Integer.valueOf(0));

    setProgress("Decoding", 100);

    setProgress("Color conversion", 0);
    // Runs on the finished image, after its parameters are set.
    TransformUtils.performPreMultiply(image);
    setProgress("Color conversion", 100);
    return image;
  }

  /**
   * CRW: record 0x2005 of the CIFF heap holds 10-bit values in blocks of 64
   * pixels, and before them, on most models, the two low bits of each pixel.
   */
  private BayerRawImage decodeCrw() throws IOException {
    int rawWidth = ((Integer) getParameter("raw_width")).intValue();
    int rawHeight = ((Integer) getParameter("raw_height")).intValue();
    // Values above 2 use the third table.
    int table = Math.min(((Integer) getParameter("decoder_table")).intValue(), 2);
    Decode[] huff = {new Decode(), new Decode()};

    DNGRawFile.makeDecoderOffset(huff[0], FIRST_TREE[table], 0);
    DNGRawFile.makeDecoderOffset(huff[1], SECOND_TREE[table], 0);

    // The heap follows the header; its last four bytes point to its directory.
    int heap = file.get32();
    int data = 0;

    file.seek(file.getSize() - 4);
    // The last four bytes hold the directory offset from the heap start.
    file.seek(heap + file.get32());

    // Each entry is 10 bytes: a tag, a skipped 32-bit length and a heap-relative offset. A later
    // 0x2005 entry overrides an earlier one, and without one, data stays 0.
    for (int entries = file.get16(); entries > 0; entries--) {
      int tag = file.get16();
      file.get32();
      int offset = file.get32();

      if (tag == 0x2005) {
        data = heap + offset;
      }
    }

    // The compressed data follows 514 bytes on; in it every 0xFF is followed by 0.
    byte[] test = new byte[0x4000 - 540];
    boolean lowbits = true;

    // With low bits present, data + 514 falls inside the low-bit block, whose bytes are not
    // stuffed. There, an 0xFF followed by a non-zero byte marks low bits.
    file.seek(data + 514);
    file.getStream().read(test);

    // The first 0xFF with a non-zero successor settles on low bits. Each 0xFF followed by 0 clears
    // the flag, and a sample with no 0xFF at all keeps it set. A short read leaves zeros at the
    // end of the buffer.
    for (int i = 0; i < test.length - 1; i++) {
      if (test[i] == (byte) 0xff) {
        lowbits = (test[i + 1] != 0);

        if (lowbits) {
          break;
        }
      }
    }

    // 12-bit samples with low bits, 10-bit without.
    setParameter("camera_max", Integer.valueOf(lowbits ? 0xfff : 0x3ff));

    BayerRawImage image = new BayerRawImage(this, rawWidth, rawHeight);
    int[] diffbuf = new int[64];
    int[] base = new int[2];
    int carry = 0;

    // The low-bit block takes one byte for every four pixels: a 48 x 44 image uses 528 bytes
    // before the stream.
    file.seek(data + 514 + (lowbits ? rawHeight * rawWidth / 4 : 0));
    DNGRawFile.BitReader bits = new DNGRawFile.BitReader(file);

    for (int row = 0; row < rawHeight; row += 8) {
      // The product is shifted, not the width alone. At width 48, a full band of 8 rows gives 384
      // >> 6 = 6 blocks, and a last band of 4 rows gives 3.
      int nblocks = Math.min(8, rawHeight - row) * rawWidth >> 6;

      for (int block = 0; block < nblocks; block++) {
        Arrays.fill(diffbuf, 0);

        for (int i = 0; i < 64; i++) {
          // Position 0 of a block uses the first tree; all later positions use the second.
          int leaf = bits.huff(huff[i > 0 ? 1 : 0]);

          // The rest of the block stays 0 from the fill above.
          if ((leaf == 0) && (i > 0)) {
            break;      // the rest of the block is 0
          }

          if (leaf == 0xff) {
            continue;
          }

          // For symbol 0xF0, i grows by 15 and len is 0, so the loop's own i++ skips 16 positions
          // in all.
          i += leaf >> 4;     // zeros skipped
          int len = leaf & 15;

          if (len == 0) {
            continue;
          }

          int diff = bits.getbits(len);

          // Uses a JPEG-style sign rule: with len 3, bits 010 (2) become 2 - 7 = -5, while bits
          // 101 stay 5.
          if ((diff & (1 << (len - 1))) == 0) {
            diff -= (1 << len) - 1;
          }

          // A skip can carry i past 63; such a value is dropped.
          if (i < 64) {
            diffbuf[i] = diff;
          }
        }

        // The first value of a block carries on from the block before.
        diffbuf[0] += carry;
        carry = diffbuf[0];

        for (int i = 0; i < 64; i++) {
          // Blocks run row-major through the 8-row band, so one block can span two rows.
          int pos = row * rawWidth + (block << 6) + i;

          if (pos % rawWidth == 0) {
            // Both predictors restart at 512 at the start of every row.
            base[0] = base[1] = 512;
          }

          // Even and odd positions keep separate running sums.
          base[i & 1] += diffbuf[i];
          image.setXY(pos % rawWidth, pos / rawWidth, base[i & 1]);
        }
      }

      // Reports progress every 16 bands, at rows 0, 128, 256 and so on.
      if ((row & 127) == 0) {
        setProgress("Decoding", (int) (100.0 * row / rawHeight));
      }
    }

    if (lowbits) {
      byte[] low = new byte[rawWidth * rawHeight / 4];

      file.seek(data);
      file.getStream().read(low);

      for (int pos = 0; pos < rawWidth * rawHeight; pos++) {
        int x = pos % rawWidth;
        int y = pos / rawWidth;

        // Pixel pos takes bits 2*(pos & 3) of byte pos >> 2; for pos 5, that is bits 2 and 3 of
        // low[1]. The & 3 removes any sign extension of the byte, and the result is high * 4 +
        // low.
        image.setXY(x, y, (image.getXY(x, y) << 2) + ((low[pos >> 2] >> ((pos & 3) << 1)) & 3));
      }
    }

    return image;
  }

  /**
   * CR2 and 1D TIF: the raw strip is a lossless JPEG whose rows fill the
   * slices given by tag 0xC640 (their count, their width, the width of the
   * last one) one after the other.
   */
  private BayerRawImage decodeCr2() throws IOException {
    int[] slices = new int[3];

    file.seek(4);
    // The TIFF header holds the first IFD offset at byte 4.
    int ifd = file.get32();

    // Follows at most 16 IFDs, and stops at a next offset of 0.
    for (int n = 0; (ifd > 0) && (n < 16); n++) {
      file.seek(ifd);

      for (int entries = file.get16(); entries > 0; entries--) {
        int tag = file.get16();
        file.get16();
        file.get32();
        // Entries are 12 bytes; type and count are skipped. For 0xC640, the value is the offset of
        // three 16-bit numbers.
        int value = file.get32();

        if (tag == 0xc640) {
          // The position is saved and restored so the remaining entries are still read in order.
          long save = file.getPosition();
          file.seek(value);

          for (int i = 0; i < 3; i++) {
            slices[i] = file.get16();
          }

          file.seek(save);
        }
      }

      // The next-IFD offset follows the last entry.
      ifd = file.get32();
    }

    file.seek(((Integer) getParameter("image_offset")).intValue());
    int[] size = new int[3];
    // The decoder fills size: size[1] is used as the width of a single slice and size[2] as the
    // sample bit depth.
    int[] pixels = DNGRawFile.decodeLosslessJpeg(file, size);

    if (pixels == null) {
      return null;
    }

    // No 0xC640 tag leaves all three values 0, so the width becomes size[1].
    if (slices[2] == 0) {   // one slice
      slices[2] = size[1];
    }

    // For slices {1, 16, 8} the width is 24, and 144 samples give a height of 6.
    int width = slices[0] * slices[1] + slices[2];
    int height = pixels.length / width;
    BayerRawImage image = new BayerRawImage(this, width, height);
    int i = 0;

    // Inclusive bound: slices[0] slices of width slices[1], then one last slice of width
    // slices[2].
    for (int slice = 0; slice <= slices[0]; slice++) {
      int sliceWidth = (slice < slices[0]) ? slices[1] : slices[2];

      for (int row = 0; row < height; row++) {
        for (int col = 0; col < sliceWidth; col++) {
          // Each slice takes all rows before the next slice begins, at column offset slice *
          // slices[1].
          image.setXY(slice * slices[1] + col, row, pixels[i++]);
        }
      }
    }

    // At 12 bits this is 4095.
    setParameter("camera_max", Integer.valueOf((1 << size[2]) - 1));
    return image;
  }
}
