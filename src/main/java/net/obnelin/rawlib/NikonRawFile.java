/*
 * Reads Nikon raw files: the quick thumbnail is a block of uncompressed 8-bit RGB, and decode
 * turns the sensor data into a BayerRawImage. decode first walks the sub-IFD to update the raw
 * size, the compression and the raw-data offset. It then picks a per-model Bayer pattern, channel
 * multipliers and crop, and stores them all as parameters. Compressed data is read through a
 * Huffman tree built by makeDecoder, the shared getbits bit reader, per-colour predictors and a
 * lookup curve; uncompressed data is read as packed 12-bit samples. getbits(-1) must run after
 * each seek and before any other read, because the bit-buffer fields carry state between calls.
 */
package net.obnelin.rawlib;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.ByteBuffer;

class NikonRawFile extends RawFile {

  /**
   * Root of the Huffman tree for compressed data; it is rebuilt on each compressed decode.
   */
  private Decode firstDecode = null;
  private Decode secondDecode = null;
  /**
   * Next leaf-value index used by makeDecoder while it builds a tree; it is shared across the
   * recursion.
   */
  private int leaf = 0;

  protected NikonRawFile(FileIO file) {
    this.file = file;
  }

  public BufferedImage getThumbnail(int type) {
    switch (type) {
      case THUMBNAIL_QUICK:
        try {
          // The read position is restored on both normal exits, so a caller can keep reading where
          // it was.
          long save = file.getPosition();
          file.seek(((Integer) getParameter("image_offset")).intValue());
          int width = ((Integer) getParameter("tiff_width")).intValue();
          int height = ((Integer) getParameter("tiff_height")).intValue();

          // Rejects empty sizes and any block of width*height*3 bytes longer than what remains
          // after image_offset; the long product avoids int overflow, e.g. 640x480 needs 921600
          // bytes.
          if ((width <= 0) || (height <= 0) || ((long) width * height * 3 > file.getFileChannel().size() - file.getPosition())) {
            file.seek(save);
            return null;
          }

          BufferedImage buf = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
          byte[] byteBuf = new byte[width * height * 3];
          int o = 0;

          file.getStream().read(byteBuf);

          for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
              // Pixels are packed as R, G, B, one byte each, row by row; the mask turns signed
              // bytes into 0..255.
              int r = (byteBuf[o++]) & 255;
              int g = (byteBuf[o++]) & 255;
              int b = (byteBuf[o++]) & 255;

              buf.setRGB(x, y, (new Color(r, g, b)).getRGB());
            }
          }

          file.seek(save);
          return buf;
        } catch (IOException e) {
          e.printStackTrace();
          return null;
        }

      case THUMBNAIL_BIG:
        return super.getThumbnail(type);

      default:
        return null;
    }
  }

  public RawImage decode() {
    String model = (String) getParameter("model");
    int rawHeight = ((Integer) getParameter("raw_height")).intValue();
    int rawWidth = ((Integer) getParameter("raw_width")).intValue();
    int width = 0;
    int height = 0;
    int topMargin = 0;
    int leftMargin = 0;

    int filter = 0;
    int cameraMax = 16384;
    double cameraRed = 1.0;
    double cameraGreen = 1.0;
    double cameraBlue = 1.0;

    boolean corruptWB = false;

    try {
      file.seek(((Integer) getParameter("image_subifd_offset")).intValue());

      int tiffDataOffset = 0;

      // Each entry is 12 bytes: tag, type, count and a 4-byte value field; a type 3 (short) value
      // sits in the first two bytes, so the other two are read and dropped to stay aligned.
      int entries = file.get16();

      while (entries-- != 0) {
        int tag = file.get16();
        int type = file.get16();
        int len = file.get32();
        int val;

        if (type == 3) {
          val = file.get16();
          file.get16();
        } else {
          val = file.get32();
        }

        switch (tag) {
          case 0x100:
            rawWidth = val;
            break;

          case 0x101:
            rawHeight = val;
            break;

          case 0x103:
            setParameter("image_compression", new Integer(val));
            break;

          case 0x111:    // Strip offsets: should point to the raw data.
            // With one strip, the value is the data offset itself; with several, it points
            // (relative to image_subifd_base) to an array of offsets, and only the first is used.
            // Either way image_subifd_offset is overwritten, so later seeks to it land on the raw
            // data.
            if (len == 1) {
              setParameter("image_subifd_offset", new Integer(val));
            } else {
              // The entry loop continues from here, so the position is restored after the lookup.
              int save = (int) file.getPosition();
              file.seek(val + ((Integer) getParameter("image_subifd_base")).intValue());
              setParameter("image_subifd_offset", new Integer(file.get32()));
              file.seek(save);
            }
            break;
        }

      }

      setParameter("width", new Integer(rawWidth));
      setParameter("height", new Integer(rawHeight));

      // width and height are still zero here, so the visible area starts equal to the raw size and
      // the model cases below may change it.
      if (width == 0) {
        width = rawWidth;
      }

      if (height == 0) {
        height = rawHeight;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    // Called after the IFD loop because it reads the compression and data offset that the loop may
    // have set.
    boolean compressed = nikonIsCompressed();


    if ((model == null) || (model.length() == 0)) {
      return null;
    }

    // Bayer pattern used when no model case below matches.
    filter = 0x94949494;


    // Order matters: indexOf tests substrings, so D1H, D1X and D100 must be tested before plain
    // D1, which would also match them.
    if (model.indexOf("D1H") != -1) {        // D1H
      filter = 0x16161616;
      cameraRed = 1.347;
      cameraBlue = 3.279;
    } else if (model.indexOf("D1X") != -1) {  // D1X
      width = 4024;
      filter = 0x16161616;
      cameraRed = 1.91;
      cameraBlue = 1.22;
    } else if (model.indexOf("D100") != -1) {  // D100
      // For D100 data tagged 0x8799 but found uncompressed, width grows by 3 and rawWidth becomes
      // width plus 3, e.g. 3000 becomes 3003 visible and 3006 read per row.
      if (getParameter("image_compression") != null && (((Integer) getParameter("image_compression")).intValue() == 0x8799) && !compressed) {
        width += 3;
        rawWidth = width + 3;
      }

      filter = 0x61616161;
      cameraRed = 2.374;
      cameraBlue = 1.677;
      cameraMax = 15632;
    } else if ((new String(model)).indexOf("D1") != -1) {      // D1
      filter = 0x16161616;
      cameraRed = 0.838;
      cameraBlue = 1.095;
      corruptWB = true;
    } else if ((new String(model)).indexOf("D2H") != -1) {  // D2H
      width = 2482;
      leftMargin = 6;
      filter = 0x49494949;
      cameraRed = 2.8;
      cameraBlue = 1.2;
    } else if ((new String(model)).indexOf("D70") != -1) {  // D70
      filter = 0x16161616;
      cameraRed = 2.8;
      cameraBlue = 1.2;

      // A width under 1000 from the IFD makes the raw data start right after the big thumbnail, at
      // its offset plus its length.
      if ((width < 1000) && (getParameter("thumbnail_big_offset") != null)) {
        setParameter("image_subifd_offset", new Integer(((Integer) getParameter("thumbnail_big_offset")).intValue() + ((Integer) getParameter("thumbnail_big_length")).intValue()));
      }

      // D70 is always decoded as compressed, with a fixed 3040x2014 size whatever the IFD said.
      compressed = true;
      width = 3040;
      height = 2014;
      rawWidth = width;
      rawHeight = height;
    } else if (((new String(model)).indexOf("E8700") != -1)) { // E8700
      filter = 0x16161616;
      cameraRed = 2.131;
      cameraBlue = 1.3;
    }

    setParameter("bayer_filter", new Integer(filter));
    setParameter("camera_red", new Double(cameraRed));
    setParameter("camera_green", new Double(cameraGreen));
    setParameter("camera_blue", new Double(cameraBlue));
    setParameter("camera_max", new Integer(cameraMax));
    setParameter("image_width", new Integer(width));
    setParameter("image_height", new Integer(height));
    setParameter("image_left_margin", new Integer(leftMargin));
    setParameter("image_top_margin", new Integer(topMargin));

    setProgress("Decoding", 0);

    if (compressed) {
      // Compressed samples go through the curve, so the maximum becomes 4096 instead of the model
      // value.
      setParameter("camera_max", new Integer(4096));

      // The first 16 entries count the codes of each length from 1 to 16 bits: none of 1 bit, one
      // of 2, five of 3, one each of 4 through 9 and two of 10. Entries from 16 on are, in code
      // order, the bit length of the difference that follows each code.
      int[] treeData = new int[29];
      treeData[1] = 1;
      treeData[2] = 5;
      treeData[3] = 1;
      treeData[4] = 1;
      treeData[5] = 1;
      treeData[6] = 1;
      treeData[7] = 1;
      treeData[8] = 1;
      treeData[9] = 2;
      treeData[16] = 5;
      treeData[17] = 4;
      treeData[18] = 3;
      treeData[19] = 6;
      treeData[20] = 2;
      treeData[21] = 7;
      treeData[22] = 1;
      treeData[24] = 8;
      treeData[25] = 9;
      treeData[26] = 11;
      treeData[27] = 10;
      treeData[28] = 12;

      int[] nikonTree = treeData;

      BayerRawImage image = new BayerRawImage(this, rawWidth, rawHeight);
      // vpred keeps one running value per Bayer position (row parity by column parity); hpred
      // keeps the running value for even and odd columns within the current row.
      int[] vpred = new int[4];
      int[] hpred = new int[2];

      firstDecode = new Decode();
      makeDecoder(firstDecode, nikonTree, 0);

      try {
        // Layout at nikon_curve_offset: four 16-bit starting predictors, a 16-bit curve size, then
        // that many 16-bit curve entries.
        file.seek(((Integer) getParameter("nikon_curve_offset")).intValue());

        int i;

        for (i = 0; i < 4; i++) {
          vpred[i] = file.get16();
        }

        int csize = file.get16();
        System.out.println("Curve alloc : " + csize);
        int[] curve = new int[csize];

        for (i = 0; i < csize; i++) {
          curve[i] = file.get16();
        }

        // The tonal curve is 4098 single bytes starting 25 bytes past nikon_tonal_offset, and it
        // becomes the default curve.
        file.seek(((Integer) getParameter("nikon_tonal_offset")).intValue() + 25);

        int[] tonalCurve = new int[4098];

        for (i = 0; i < 4098; i++) {
          tonalCurve[i] = file.get8();
        }

        setDefaultCurve(new Curve(tonalCurve));

        file.seek(((Integer) getParameter("image_subifd_offset")).intValue());
        // Resets the bit reader and fills it from the start of the raw data; it must follow the
        // seek.
        getbits(-1);

        for (int row = 0; row < height; row++) {
          for (int col = 0; col < rawWidth; col++) {
            Decode dindex = firstDecode;

            // Walks the tree one bit at a time until it reaches a node with no zero branch; that
            // node's leaf is the bit length of the difference.
            while (dindex.branch[0] != null) {
              dindex = (Decode) dindex.branch[getbits(1)];
            }

            int len = dindex.leaf;
            int diff = getbits(len);

            // A difference whose top bit is clear is negative. For len 3, bits 010 give 2 - 7 =
            // -5, while 110 stays 6; for len 0, getbits returns 0 and the subtraction removes 0.
            if ((diff & (1 << (len - 1))) == 0) {
              diff -= (1 << len) - 1;
            }

            // The first two columns of each row continue from the value above in the same Bayer
            // position, e.g. row 1, column 0 uses vpred[2]. Later columns add to the last value of
            // the same column parity in that row.
            if (col < 2) {
              i = 2 * (row & 1) + (col & 1);
              vpred[i] += diff;
              hpred[col & 1] = vpred[i];
            } else {
              hpred[col & 1] += diff;
            }

            // Only columns within width of leftMargin are stored, but every column is decoded so
            // the bit stream stays in step.
            if (Math.abs(col - leftMargin) < width) {
              diff = hpred[col & 1];

              // The predicted value is clamped to 0..csize-1 before it indexes the curve.
              if (diff < 0) {
                diff = 0;
              }

              if (diff >= csize) {
                diff = csize - 1;
              }

              image.setXY(col, row, curve[diff]);
            }
          }

          // Progress is reported once every 128 rows.
          if ((row & 127) == 1) {
            setProgress("Decoding", (int) (100.0 * row / rawHeight));
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
        return null;  // TODO: Handle better.
      }

      setProgress("Decoding", 100);

      // Do pre-multiplication
      setProgress("Color conversion", 0);
      TransformUtils.performPreMultiply(image);
      setProgress("Color conversion", 100);
      return image;
    } else {
      // Not compressed.
      BayerRawImage image = new BayerRawImage(this, rawWidth, rawHeight);

      try {
        file.seek(((Integer) getParameter("image_subifd_offset")).intValue());
        getbits(-1);

        for (int irow = 0; irow < height; irow++) {
          int row = irow;

          if (model.startsWith("E")) { // Unscramble lines.
            // Stored lines hold the even rows first, then the odd ones: for height 4, irow 0, 1,
            // 2, 3 go to rows 0, 2, 1, 3.
            row = (irow * 2 % height) + (irow / (height / 2));
          }

          for (int col = 0; col < rawWidth; col++) {
            // Samples are 12 bits wide; the shift by 2 scales them to a 14-bit range.
            int i = getbits(12);

            if (Math.abs(col - leftMargin) < width) {
              image.setXY(col, row, i << 2);
            }

            if (((Integer) getParameter("image_compression")).intValue() == 0x8799) { // Skip a padding byte after every 10 pixels.
              // Ten 12-bit samples fill 15 bytes, so with the extra byte each group takes 16
              // bytes.
              if ((col % 10) == 9) {
                getbits(8);
              }
            }
          }

          if ((row & 127) == 1) {
            setProgress("Decoding", (int) (100.0 * row / rawHeight));
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
        return null;  // TODO: Handle better.
      }

      // If the stored WB is wrong, derive a WB factor from the embedded thumbnail.
      if (corruptWB) {
        double[] thumbCoeff = WhiteBalanceFactory.getCoeff(getThumbnail(THUMBNAIL_QUICK));
        double[] rawCoeff = WhiteBalanceFactory.getCoeff(image, this);
        // Each factor is the thumbnail coefficient divided by the raw coefficient; red uses index
        // 0 and blue index 1, and green is fixed at 1.
        double redBalance = 1.0 * thumbCoeff[0] / rawCoeff[0];
        double blueBalance = 1.0 * thumbCoeff[1] / rawCoeff[1];

        setParameter("camera_wb_red", new Double(redBalance));
        setParameter("camera_wb_green", new Double(1.0));
        setParameter("camera_wb_blue", new Double(blueBalance));
      }


      // Do pre-multiplication
      setProgress("Decoding", 100);

      setProgress("Color conversion", 0);
      TransformUtils.performPreMultiply(image);
      setProgress("Color conversion", 100);
      return image;
    }
  }

  /**
   * Any compression value other than 34713 (0x8799) means uncompressed. When compression is 34713
   * or absent, every model except D100 counts as compressed. For D100, the first 256 bytes at the
   * data offset are sampled at bytes 15, 31, ... 255: any nonzero byte means compressed, and all
   * 16 zero means the padded uncompressed layout. Any exception, such as a missing model, gives
   * false.
   */
  private boolean nikonIsCompressed() {
    try {
      ByteBuffer test = ByteBuffer.allocate(256);

      if ((getParameter("image_compression") != null) && (((Integer) getParameter("image_compression")).intValue() != 34713)) {
        return false;
      }

      if (((String) getParameter("model")).indexOf("D100") == -1) {
        return true;
      }

      file.seek(((Integer) getParameter("image_subifd_offset")).intValue());
      file.getFileChannel().read(test);

      for (int i = 15; i < 256; i += 16) {
        if ((test.get(i) & 255) > 0) {
          return true;
        }
      }

      return false;
    } catch (Exception e) {
      return false;
    }
  }

  private int bitbuf = 0;
  private int ret = 0;
  private int vbits = 0;
  private boolean debug = false;
  private int inbuf = 0;
  private int inpos = 0;
  private byte[] buf = new byte[65535];
  private int t = 0;

  /**
   * Bit reader over the file stream, most significant bit first. nbits -1 resets and primes the
   * buffer and returns 0, and 0 returns 0 without touching any state. Otherwise it returns the
   * next nbits from bitbuf, whose low vbits bits are unread, then refills one byte at a time until
   * at least 25 bits are buffered, so a request of up to 25 bits is always served. vbits never
   * exceeds 32, because refilling stops at 25 and adds 8 at a time.
   */
  private int getbits(int nbits) throws IOException {
    if (nbits == 0) {
      return 0;
    }

    if (nbits == -1) {
      inpos = 0;
      inbuf = 0;
      vbits = 0;
      bitbuf = 0;
      ret = 0;
    } else {
      // E.g. with vbits 28 and nbits 12, the left shift by 4 drops the bits already used, and the
      // unsigned shift by 20 keeps the top 12.
      ret = bitbuf << (32 - vbits) >>> (32 - nbits);
      vbits -= nbits;
    }

    while (vbits < 25) {
      // Refills buf in blocks of up to 65535 bytes; inbuf holds the count that was read.
      if ((inbuf - inpos) <= 0) {
        inbuf = file.getStream().read(buf);
        inpos = 0;
      }

      int c = (buf[inpos] & 255);
      inpos++;
      bitbuf = (bitbuf << 8) + c;
      vbits += 8;
    }

    return ret;
  }

  /**
   * Builds the Huffman tree depth first. At each node it sums code counts from source until they
   * exceed leaf, so next becomes the code length of the leaf-th code. A node shallower than that
   * gets two children, zero first, so codes are assigned in order; otherwise it becomes a leaf
   * taking source[16 + leaf], and leaf advances. Tree building must start at level 0, which resets
   * leaf.
   */
  private void makeDecoder(Decode dest, int[] source, int level) {
    if (level == 0) {
      Decode zeroBranch = dest;
      leaf = 0;
    }

    int next = 0;

    // The loop body is empty; all the work happens in the header.
    for (int i = 0; (i <= leaf) && (next < 16); i += source[next++]) {
    }

    if (level < next) {
      Decode zeroBranch = new Decode();
      dest.branch[0] = zeroBranch;
      makeDecoder(zeroBranch, source, (level + 1));
      Decode oneBranch = new Decode();
      dest.branch[1] = oneBranch;
      makeDecoder(oneBranch, source, (level + 1));
    } else {
      try {
        // The counts in the compressed-path tree describe 14 codes, but only 13 values follow, so
        // the last lookup runs past the array end and the empty catch leaves that node's leaf
        // unassigned.
        dest.leaf = source[16 + leaf++];
      } catch (Exception e) {
      }
    }
  }
}
