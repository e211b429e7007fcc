/*
 * Decodes Olympus raw files for a few models into a BayerRawImage. decode picks a per-model size,
 * data offset, Bayer pattern, multipliers and sample format, and stores them as parameters. It
 * then reads either packed 12-bit samples through getbits (C8080WZ) or 16-bit samples, sets the
 * black level from the smallest sample, estimates white balance from the quick thumbnail when none
 * is stored, and pre-multiplies. For the C8080WZ, the quick thumbnail is a JPEG found by scanning
 * the start of the file.
 */
package net.obnelin.rawlib;

import java.awt.Graphics2D;
import java.awt.MediaTracker;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.swing.ImageIcon;

class OlympusRawFile extends RawFile {

  FileIO file = null;

  protected OlympusRawFile(FileIO file) {
    this.file = file;

    setDefaultCurve(CurveFactory.loadLibraryDefaultCurve());
  }


  public BufferedImage getThumbnail(int type) {
    switch (type) {
      case THUMBNAIL_QUICK:
        if (((String) getParameter("model")).indexOf("C8080WZ") != -1) {
          try {
            file.seek(0);
            int i = 0;
            int current = -1;
            int previous = -1;

            for (i = 0; i < 16 * 1024; i++) // Assume thumbnails will start no more than 16k into the file.
            {
              current = file.get8() & 0xff;

              // Stops at the JPEG start-of-image pair 0xFF 0xD8; i reaches 16384 only when no pair
              // is found.
              if ((current != -1) && (previous != -1) && (previous == 0xff) && (current == 0xd8)) {
                break;
              }

              previous = current;
            }

            if (i == 16 * 1024) {
              return null; // No JPEG start marker found.
            }

            file.seek(file.getPosition() - 2); // Step back to the start of the JPEG marker.
            byte[] buf = new byte[20000];
            file.getStream().read(buf);
            ImageIcon imageIcon = new ImageIcon(buf);

            // Wait until the image is loaded.
            while (imageIcon.getImageLoadStatus() == MediaTracker.LOADING) {
            }

            if ((imageIcon.getImage() == null) || (imageIcon.getIconWidth() <= 0)) // failed to load
            {
              return super.getThumbnail(type);
            }

            // Copies the decoded image into an RGB BufferedImage of the same size.
            BufferedImage result = new BufferedImage(imageIcon.getIconWidth(), imageIcon.getIconHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = result.createGraphics();
            graphics.drawImage(imageIcon.getImage(), 0, 0, null);

            return result;
          } catch (Exception e) {
            return super.getThumbnail(type);
          }
        }

        // Continue into the next case.
      case THUMBNAIL_BIG:
        return super.getThumbnail(type);
      default:
        return null;
    }
  }

  public RawImage decode() {
    int filter = 0x94949494;
    int cameraMax = 16384;
    int leftMargin = 0;
    int topMargin = 0;

    int rawHeight = ((Integer) getParameter("raw_height")).intValue();
    int rawWidth = ((Integer) getParameter("raw_width")).intValue();
    System.out.println(rawWidth + " " + rawHeight);

    int width = 0;
    int height = 0;

    double cameraRed = 1.0;
    double cameraGreen = 1.0;
    double cameraBlue = 1.0;


    boolean left = false;
    boolean cbit = false;

    try {
      // E-10 is tested before E-1 because indexOf would also find E-1 inside E-10.
      if (((String) getParameter("model")).indexOf("E-10") != -1) {
        height = 1684;
        rawHeight = height;

        width = 2256;
        rawWidth = width;

        setParameter("image_offset", new Integer(16384));

        cameraRed = 1.43;
        cameraBlue = 1.77;
      } else if (((String) getParameter("model")).indexOf("E-20") != -1) // E-20
      {
        height = 1924;
        rawHeight = height;

        width = 2576;
        rawWidth = width;

        setParameter("image_offset", new Integer(16384));

        cameraRed = 1.43;
        cameraBlue = 1.77;
      } else if (((String) getParameter("model")).indexOf("E-1") != -1) { // E-1
        height = 1966;
        rawHeight = height;

        width = 2624;
        rawWidth = width;

        filter = 0x61616161; // 97

        setParameter("image_offset", new Integer(344064));

        cameraRed = 1.57;
        cameraBlue = 1.48;

        // E-1 stores 16-bit samples little-endian; the other 16-bit models here are read
        // big-endian.
        left = true;
      } else if (((String) getParameter("model")).indexOf("C8080WZ") != -1) { // C8080WZ
        filter = 0x16161616;
        cameraRed = 2.335;
        cameraBlue = 1.323;

        // C8080WZ keeps the size read from the file and uses the packed 12-bit reader.
        cbit = true;
        width = rawWidth;
        height = rawHeight;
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

      file.seek(((Integer) getParameter("image_offset")).intValue());

      BayerRawImage result = new BayerRawImage(this, rawWidth, rawHeight);
      byte[] buf = new byte[rawWidth * 2];

      setProgress("Decoding", 0);

      int min = 0xffff;
      int val = 0;

      if (cbit) {
        int row = 0;

        // Rows are stored as two fields, all even rows then all odd rows: for height 4, irow 0 to
        // 3 fill rows 0, 2, 1, 3.
        for (int irow = 0; irow < height; irow++) {
          if (row < 2) {
            // At row 0 this seeks to olympus_offset. At row 1 it adds the even field's
            // width*(height+1)*3/4 bytes rounded up to a multiple of 2048, because the bracketed
            // value is negative and the mask rounds it down. E.g. width 4, height 3 gives -12,
            // which masks to -2048, so the odd field starts 2048 bytes later.
            file.seek(((Integer) getParameter("olympus_offset")).intValue() - row * (((-width * (height + 1) * 3 / 4) & (~0x7ff))));
            getbits(-1);
          }

          for (int col = 0; col < width; col++) {
            val = getbits(12) << 2;

            result.setXY(col, row, val);

            min = Math.min(min, val);
          }

          row += 2;

          if ((row >= height) && ((row % 2) == 0)) {
            row = 1;
          }

          if ((irow & 127) == 1) {
            setProgress("Decoding", (int) (100.0 * row / rawHeight));
          }
        }

        // The black level is the smallest sample, capped at 32.
        if (min > 32) {
          min = 32;
        }

        setParameter("camera_black_level", new Integer(min));
      } else {
        for (int row = 0; row < rawHeight; row++) {
          file.getStream().read(buf);

          for (int col = 0; col < rawWidth; col++) {
            int a = (buf[col * 2] & 0xff);
            int b = (buf[(col * 2) + 1] & 0xff);

            int temp;

            if (!left) {
              temp = (a << 8) + b;
            } else {
              temp = a + (b << 8);
            }

            // Since temp fits in 16 bits, this equals temp >>> 2 and drops the two low bits, e.g.
            // 0x1234 (4660) becomes 1165.
            val = (temp << 8) >>> 10;

            result.setXY(col, row, val);
            min = Math.min(min, val);
          }

          if ((row & 127) == 1) {
            setProgress("Decoding", (int) (100.0 * row / rawHeight));
          }
        }

        // The black level is the smallest sample, capped at 256 for E-1 (not E-10) and at 512 for
        // the others.
        if (((String) getParameter("model")).indexOf("E-1") != -1 && ((String) getParameter("model")).indexOf("E-10") == -1) {
          if (min > 256) {
            min = 256;
          }
        } else {
          if (min > 512) {
            min = 512;
          }
        }

        setParameter("camera_black_level", new Integer(min));
      }


      // Do pre-multiplication
      setProgress("Decoding", 100);

      // With no stored white balance, each factor is the thumbnail coefficient over the raw
      // coefficient; red uses index 0 and blue index 1, and green is fixed at 1.
      if (getParameter("camera_wb_red") == null) {
        double[] thumbCoeff = WhiteBalanceFactory.getCoeff(getThumbnail(THUMBNAIL_QUICK));
        double[] rawCoeff = WhiteBalanceFactory.getCoeff(result, this);
        double redBalance = 1.0 * thumbCoeff[0] / rawCoeff[0];
        double blueBalance = 1.0 * thumbCoeff[1] / rawCoeff[1];

        setParameter("camera_wb_red", new Double(redBalance));
        setParameter("camera_wb_green", new Double(1.0));
        setParameter("camera_wb_blue", new Double(blueBalance));
      }

      setProgress("Color conversion", 0);
      TransformUtils.performPreMultiply(result);
      setProgress("Color conversion", 100);
      return result;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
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
   * Same bit reader as in NikonRawFile: -1 resets and primes the buffer, and other counts return
   * the next nbits, most significant bit first, then refill to at least 25 buffered bits.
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
      ret = bitbuf << (32 - vbits) >>> (32 - nbits);
      vbits -= nbits;
    }

    while (vbits < 25) {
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
}
