/*
 * Decodes Pentax *ist D raw files into a BayerRawImage; any other model gives null. decode fixes
 * the size, data offset, Bayer pattern and multipliers as parameters, then reads big-endian 16-bit
 * samples row by row. It sets the black level from the smallest sample, estimates white balance
 * from the quick thumbnail when none is stored, then pre-multiplies.
 */
package net.obnelin.rawlib;

class PentaxRawFile extends RawFile {

  FileIO file = null;

  protected PentaxRawFile(FileIO file) {
    this.file = file;

    setDefaultCurve(CurveFactory.loadLibraryDefaultCurve());
  }

  public RawImage decode() {
    String model = (String) getParameter("model");
    int rawHeight = ((Integer) getParameter("raw_height")).intValue();
    int rawWidth = ((Integer) getParameter("raw_width")).intValue();

    int width = 0;
    int height = 0;

    double cameraRed = 1.0;
    double cameraGreen = 1.0;
    double cameraBlue = 1.0;

    // Substring match, so any model name containing *ist D takes this size and offset.
    if ((new String(model)).indexOf("*ist D") != -1) {
      height = 2024;
      rawHeight = height;
      width = 3040;
      rawWidth = width;

      setParameter("image_offset", new Integer(65536));

      cameraRed = 1.76;
      cameraBlue = 1.07;
    } else {
      return null;  // Unknown model.
    }

    setParameter("bayer_filter", new Integer(0x94949494));
    setParameter("camera_red", new Double(cameraRed));
    setParameter("camera_green", new Double(cameraGreen));
    setParameter("camera_blue", new Double(cameraBlue));
    setParameter("camera_max", new Integer(16384));
    setParameter("image_width", new Integer(width));
    setParameter("image_height", new Integer(height));
    setParameter("image_left_margin", new Integer(0));
    setParameter("image_top_margin", new Integer(0));

    BayerRawImage result = new BayerRawImage(this, rawWidth, rawHeight);
    // Two bytes per sample, so each read fills exactly one row.
    byte[] buf = new byte[rawWidth * 2];

    setProgress("Decoding", 0);

    int min = 0xffff;

    try {
      file.seek(((Integer) getParameter("image_offset")).intValue());

      for (int row = 0; row < rawHeight; row++) {
        file.getStream().read(buf);

        for (int col = 0; col < rawWidth; col++) {
          int a = (buf[col * 2] & 0xff);
          int b = (buf[(col * 2) + 1] & 0xff);

          // Big-endian sample, stored times 4, e.g. bytes 0x01 0x00 give 256, which is stored as
          // 1024.
          int temp = (a << 8) + b;

          result.setXY(col, row, (temp << 2));
          min = Math.min(((temp << 2)), min);
        }

        if ((row & 127) == 1) {
          setProgress("Decoding", (int) (100.0 * row / rawHeight));
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }

    // The black level is the smallest stored value, but never above 600.
    if (min > 600) {
      min = 600; // Some of the first lines are corrupt.
    }

    setParameter("camera_black_level", new Integer(min));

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
  }
}
