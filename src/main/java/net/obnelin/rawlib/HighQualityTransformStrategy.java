/*
 * Turns a raw Bayer-mosaic sensor image into RGB, either as an 8-bit packed BufferedImage or as a
 * stream of 16-bit little-endian RGB rows. Seven named integer parameters (gamma, contrast,
 * brightness, saturation, white balance, clip limits) live in parallel arrays looked up by name,
 * and feed the per-channel tables built by TransformUtils.getColorMatrices. The main transform
 * reads geometry and the Bayer layout from the image's RawFile. It fills each pixel's two missing
 * colors from the low-gradient directions of a 5x5 neighborhood, maps all three through the
 * tables, and then applies YIQ saturation scaling and an optional row doubling or 45-degree
 * rotation. The crop overload stores a window as RawFile parameters, runs the main transform with
 * most progress reports switched off, and then removes them, so calls on one instance share the
 * rawfile, supress and dbuff fields.
 */
package net.obnelin.rawlib;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Transform strategy with direction-adaptive Bayer interpolation.
 */
public class HighQualityTransformStrategy implements TransformStrategy
{
  /**
   * Replaced at the start of every transform call; the crop overload and the inner transform it
   * calls work on the same RawFile through this field.
   */
  private RawFile rawfile = null;
  /**
   * True only while the crop overload's inner transform runs; it silences the per-row, saturation
   * and final progress reports, though the 0% report at the start still goes out.
   */
  private boolean supress = false;
  /**
   * Backing array of the result image, one 0xRRGGBB int per pixel in row order, so writes land
   * directly in the image; it is assigned only when no output stream is given.
   */
  private int dbuff[] = null;

  public static final String PARAM_GAMMA = "Gamma";
  public static final String PARAM_CONTRAST = "Contrast";
  public static final String PARAM_BRIGHTNESS = "Brightness";
  public static final String PARAM_SATURATION = "Saturation";
  public static final String PARAM_WBKELVIN = "White Balance temperature";
  public static final String PARAM_MINCLIP = "Clip low";
  public static final String PARAM_MAXCLIP = "Clip high";

  /**
   * names, mins, maxs and values are parallel: index i in each describes the same parameter, so an
   * entry added or moved in one array must be added or moved in all four.
   */
  private String[] names = {PARAM_GAMMA, PARAM_CONTRAST, PARAM_BRIGHTNESS, PARAM_SATURATION,
                            PARAM_WBKELVIN, PARAM_MINCLIP, PARAM_MAXCLIP};
  private int[] mins = {10, -30, -49, 0, 0, 0, 512};
  private int[] maxs = {40, 30, 200, 50, 20000, 511, 4096};
  private int[] values = {22, 0, 0, 0, 0, 0, 4095};

  private Collection namesCollection = null;
  public HighQualityTransformStrategy()
  {
    // Built in array order so that indexOf on this list yields the index into mins, maxs and
    // values.
    namesCollection=new ArrayList();
    for(int i=0;i<names.length;i++)
      namesCollection.add(names[i]);
  }

  public Collection getParameterNames()
  {
    // Returns the very list getIndex searches, so adding, removing or reordering entries through
    // it changes which array slot every key maps to.
    return namesCollection;
  }

  public int getParameter(String key)
  {
    return values[getIndex(key)];
  }

  public void setParameter(String key, int value)
  {
    // The value is stored as given; mins and maxs are only reported and never enforced here.
    values[getIndex(key)] = value;
  }

  public int getMax(String key)
  {
    return maxs[getIndex(key)];
  }

  public int getMin(String key)
  {
    return mins[getIndex(key)];
  }

  private int getIndex(String key)
  {
    // An unknown key gives -1, which makes the array access in every caller throw
    // ArrayIndexOutOfBoundsException.
    return ((ArrayList) namesCollection).indexOf(key);
  }

  /**
   * x and y are relative to the visible image, and the result is (w-4) by (h-4) because the main
   * transform drops two pixels on each side.
   */
  public BufferedImage transform(RawImage image, int x, int y, int w, int h) throws OutOfMemoryError
  {
    rawfile = image.getRawFile();
    int oldHeight = ((Integer)rawfile.getParameter("image_height")).intValue();
    int oldWidth =  ((Integer)rawfile.getParameter("image_width")).intValue();
    int oldLeftMargin = ((Integer)rawfile.getParameter("image_left_margin")).intValue();
    int oldTopMargin = ((Integer)rawfile.getParameter("image_top_margin")).intValue();

    // The window is moved into sensor coordinates by adding the margins; a negative x or y is
    // pulled back to the margin.
    int nx = x + oldLeftMargin;
    int ny = y + oldTopMargin;
    int nw = w;
    int nh = h;

    if (nx < oldLeftMargin)
    {
      nx = oldLeftMargin;
    }

    if (ny < oldTopMargin)
    {
      ny = oldTopMargin;
    }

    // Rounds the origin down to an even sensor column and row, moving it by at most one pixel; for
    // example x=5 with left margin 2 gives 7, then 6.
    nx = (nx / 2) * 2;
    ny = (ny / 2) * 2;

    // Clamping against the right and bottom edges of the image area, past its margins, keeps the
    // window inside the sensor data. The check happens after rounding, so nx may end up odd again
    // here. A crop wider than the image gives an origin left of the margin.
    if (nx + nw > oldWidth + oldLeftMargin)
    {
      nx = oldWidth + oldLeftMargin - nw;
    }

    if (ny + nh > oldHeight + oldTopMargin)
    {
      ny = oldHeight + oldTopMargin - nh;
    }

    // The main transform has no crop arguments, so the window is handed over through these RawFile
    // parameters, which it reads and uses in place of the full size and margins.
    rawfile.setParameter("image_crop_width", new Integer(nw));
    rawfile.setParameter("image_crop_height", new Integer(nh));
    rawfile.setParameter("image_crop_left_margin", new Integer(nx));
    rawfile.setParameter("image_crop_top_margin", new Integer(ny));
    supress = true;

    BufferedImage img = transform(image, null);
    supress = false;

    // Removing the crop keys lets a later full transform on the same RawFile use the whole image
    // again; this runs only if the inner call returns normally.
    rawfile.setParameter("image_crop_width", null);
    rawfile.setParameter("image_crop_height", null);
    rawfile.setParameter("image_crop_left_margin", null);
    rawfile.setParameter("image_crop_top_margin", null);
    return img;
  }

  public BufferedImage transform(RawImage image) throws OutOfMemoryError
  {
    // Same as passing a null stream, so the result is the BufferedImage.
    return transform(image, null);
  }

  /**
     * Do the image Transform
     *
     * @param image The parsed Raw Image to process.
     * @param out Stream for 16-bit RGB output, or null to build a BufferedImage.
     */
  public BufferedImage transform(RawImage image, OutputStream out) throws OutOfMemoryError
  {
    rawfile = image.getRawFile();
    rawfile.setProgress("Transform stage", 0);
    int imageHeight = ((Integer)rawfile.getParameter("image_height")).intValue();
    int imageWidth = ((Integer)rawfile.getParameter("image_width")).intValue();
    int leftMargin = ((Integer)rawfile.getParameter("image_left_margin")).intValue();
    int topMargin = ((Integer)rawfile.getParameter("image_top_margin")).intValue();
    int cmax = ((Integer)rawfile.getParameter("camera_max")).intValue();
    // Kept as a double for the chroma multiplier; doSat only decides whether the in-image
    // saturation pass runs, while the stream path scales chroma on every pixel.
    double saturation = getParameter(PARAM_SATURATION);
    boolean doSat = false;

    if (getParameter(PARAM_SATURATION) != 0)
    {
      doSat = true;
    }

    // Each crop key present overrides the full-image value independently of the other three.
    if (rawfile.getParameter("image_crop_height") != null)
    {
      imageHeight = ((Integer)rawfile.getParameter("image_crop_height")).intValue();
    }

    if (rawfile.getParameter("image_crop_width") != null)
    {
      imageWidth = ((Integer)rawfile.getParameter("image_crop_width")).intValue();
    }

    if (rawfile.getParameter("image_crop_left_margin") != null)
    {
      leftMargin = ((Integer)rawfile.getParameter("image_crop_left_margin")).intValue();
    }

    if (rawfile.getParameter("image_crop_top_margin") != null)
    {
      topMargin = ((Integer)rawfile.getParameter("image_crop_top_margin")).intValue();
    }

    BufferedImage result = null;

    if (out == null)
    {
      try
      {
        // Four smaller in each dimension because the loop skips two border pixels per side, where
        // the 5x5 neighborhood would not fit; a 4000x3000 area gives 3996x2996.
        result = new BufferedImage(imageWidth - 4, imageHeight -  4, BufferedImage.TYPE_INT_RGB);
      }
      catch (OutOfMemoryError err)
      {
        // The original error is replaced by a fresh OutOfMemoryError after the message is printed.
        System.out.println("Out of Memory while aquiring BufferedImage!");
        throw new OutOfMemoryError();
      }

      try
      {
        dbuff = ((DataBufferInt)result.getRaster().getDataBuffer()).getData();
      }
      catch (OutOfMemoryError err)
      {
        System.out.println("Out of Memory while aquiring data array!");
        throw new OutOfMemoryError();
      }
    }

    // Rows 0, 1 and 2 are lookup tables for red, green and blue, indexed by the interpolated raw
    // value and giving the output value.
    int[][] t = TransformUtils.getColorMatrices(image, getParameter(PARAM_CONTRAST), getParameter(PARAM_BRIGHTNESS), getParameter(PARAM_GAMMA),getParameter(PARAM_MINCLIP), getParameter(PARAM_MAXCLIP), getParameter(PARAM_WBKELVIN));

    int[] redTable = t[0];
    int[] greenTable = t[1];
    int[] blueTable = t[2];
    //Vars
    //Bayer filter pos
    int rx = 0;
    int ry = 0;
    int bx = 0;
    int by = 0;
    int gx = 0;
    int gy = 0;
    // Two bits per 2x2 cell give its color, 0 red, 1 green, 2 blue, at shift 2*(2*y+x); for filter
    // 0x94 red is at (0,0), blue at (1,1), and gx,gy end on the last green found, (0,1).
    int filter = ((Integer) rawfile.getParameter("bayer_filter")).intValue();

    for (int y = 0; y < 2; y++)
    {
      for (int x = 0; x < 2; x++)
      {
        if (((filter >> (((y << 1) & 14) + (x & 1)) * 2) & 3) == 0)
        {
          rx = x;
          ry = y;
        }

        if (((filter >> (((y << 1) & 14) + (x & 1)) * 2) & 3) == 1)
        {
          gx = x;
          gy = y;
        }

        if (((filter >> (((y << 1) & 14) + (x & 1)) * 2) & 3) == 2)
        {
          bx = x;
          by = y;
        }
      }
    }

    //Color pixels
    int gree = 0;
    int blu = 0;
    int re = 0;
    // Chroma multiplier for the YIQ step; saturation 10 gives 1.5 and the default 0 gives 1.
    double crmul = 1 + saturation / 20;
    //Main pixels
    int m1 = 0;
    int m2 = 0;
    int m3 = 0;
    int m4 = 0;
    int m5 = 0;
    int m6 = 0;
    int m7 = 0;
    int m8 = 0;
    int m9 = 0;
    //HSB Array
    float[] hsb = new float[3];
    //Weight deltas
    int dne = 0;
    int dse = 0;
    int dnw = 0;
    int dsw = 0;
    //Multiply deltas
    double k1 = 1.5;
    double k2 = 0.5;
    //Intrapolation Multipliers
    double k3 = 5.3;
    //Allowed directions
    boolean[] di = new boolean[8];
    //Direction coordinates
    int[] dx = new int[8];
    int[] dy = new int[8];
    int dpos = 0;
    int loc = 0;
    int[] rgb = new int[3];
    int oldy = -1;
    int testmin = 0;
    int testmax = 0;
    double temptres = 0;
    //Variables for refining
    int wc = 0;
    int hc = 0;
    int stages = 1;
    // One output row for the stream path, six bytes per pixel: red, green and blue, each low byte
    // first.
    byte[] buf = new byte[(imageWidth-4)*6];

    // Both loops stop two pixels short of the window's edges, so every getXY offset of up to two
    // stays inside the crop or image area.
    for (int y = topMargin + 2; y < (imageHeight - 2 + topMargin); y++)
    {
      for (int x = leftMargin + 2; x < (imageWidth - 2 + leftMargin); x++)
      {
        //Basic Algorithm pass1
        //Smooth Hue Interpolation
        if (y == oldy)
        {
          // Same row as the previous pixel: shift the window one column left and fetch only the
          // new right column, three reads instead of nine.
          m1 = m2;
          m2 = m3;
          m4 = m5;
          m5 = m6;
          m7 = m8;
          m8 = m9;
          m3 = image.getXY(x + 1, y + 1);
          m6 = image.getXY(x + 1, y);
          m9 = image.getXY(x + 1, y - 1);
        }
        else
        {
          // First pixel of a row, where nothing can be reused, so all nine values are read.
          m1 = image.getXY(x - 1, y + 1);
          m2 = image.getXY(x, y + 1);
          m3 = image.getXY(x + 1, y + 1);
          m4 = image.getXY(x - 1, y);
          m5 = image.getXY(x, y);
          m6 = image.getXY(x + 1, y);
          m7 = image.getXY(x - 1, y - 1);
          m8 = image.getXY(x, y - 1);
          m9 = image.getXY(x + 1, y - 1);
        }

        // Starts at -1 so the very first pixel always takes the full read.
        oldy = y;

        //This is red POINT
        if (((x & 1) == rx) && ((y & 1) == ry))
        {
          //Compute horizontal/vertical differences
          wc = Math2.abs(m8 - m2) + Math2.abs(m7 - m1) / 2 + Math2.abs(m9 - m3) / 2;
          // wc adds up vertical differences (center column fully, side columns at half weight) and
          // hc the horizontal ones; the direction weights below add the step to the same-color
          // pixel two away.
          hc = Math2.abs(m6 - m4) + Math2.abs(m9 - m7) / 2 + Math2.abs(m3 - m1) / 2;
          //Compute direction weights
          int dn = wc + Math2.abs(image.getXY(x, y - 2) - m5) + Math2.abs(image.getXY(x - 1, y - 2) - m4) / 2 + Math2.abs(image.getXY(x + 1, y - 2) - m6) / 2;
          int de = hc + Math2.abs(image.getXY(x + 2, y) - m5) + Math2.abs(image.getXY(x + 2, y - 1) - m8) / 2 + Math2.abs(image.getXY(x + 2, y + 1) - m2) / 2;
          int ds = wc + Math2.abs(image.getXY(x, y + 2) - m5) + Math2.abs(image.getXY(x + 1, y + 2) - m6) / 2 + Math2.abs(image.getXY(x - 1, y + 2) - m4) / 2;
          int dw = hc + Math2.abs(image.getXY(x - 2, y) - m5) + Math2.abs(image.getXY(x - 2, y + 1) - m2) / 2 + Math2.abs(image.getXY(x - 2, y - 1) - m8) / 2;
          // Diagonal weights mix the corner-to-corner difference, the same-color step of two, and
          // half-weighted cross differences.
          dne = Math2.abs(m9 - m1) + Math2.abs(image.getXY(x + 2, y - 2) - m5) + Math2.abs(m8 - m4) / 2 + Math2.abs(m6 - m2) / 2 + Math2.abs(image.getXY(x + 1, y - 2) - m8) / 2 + Math2.abs(image.getXY(x + 2, y - 1) - m6) / 2;
          dse = Math2.abs(m3 - m7) + Math2.abs(image.getXY(x + 2, y + 2) - m5) + Math2.abs(m6 - m8) / 2 + Math2.abs(m2 - m4) / 2 + Math2.abs(image.getXY(x + 2, y + 1) - m6) / 2 + Math2.abs(image.getXY(x + 1, y + 2) - m2) / 2;
          dnw = Math2.abs(m7 - m3) + Math2.abs(image.getXY(x - 2, y - 2) - m5) + Math2.abs(m4 - m2) / 2 + Math2.abs(m8 - m6) / 2 + Math2.abs(image.getXY(x - 2, y - 1) - m4) / 2 + Math2.abs(image.getXY(x - 1, y - 2) - m8) / 2;
          dsw = Math2.abs(m1 - m9) + Math2.abs(image.getXY(x - 2, y + 2) - m5) + Math2.abs(m2 - m6) / 2 + Math2.abs(m4 - m8) / 2 + Math2.abs(image.getXY(x - 1, y + 2) - m2) / 2 + Math2.abs(image.getXY(x - 2, y + 1) - m4) / 2;
          //Compute adaptive treshold
          double min = Math2.min(dn, Math2.min(de, Math2.min(ds, Math2.min(dw, Math2.min(dne, Math2.min(dse, Math2.min(dnw, dsw)))))));
          double mx = Math2.max(dn, Math2.max(de, Math2.max(ds, Math2.max(dw, Math2.max(dne, Math2.max(dse, Math2.max(dnw, dsw)))))));
          // The threshold sits between the best and worst directions; min 10 and max 50 give
          // 1.5*10 + 0.5*40 = 35, so every direction weighing under 35 is used.
          double tres = k1 * min + k2 * (mx - min);
          //Advanced interpolation
          dpos = 0;
          double rsum = 0;
          double bsum = 0;
          double gsum = 0;

          //Check allowed directions
          if (dn < tres)
          {
            // Each chosen direction adds an estimate of all three colors along it; the integer
            // halving truncates before the sum moves to double.
            rsum += (m5 + image.getXY(x, y - 2)) / 2;
            gsum += m8;
            bsum += (m7 + m9) / 2;
            dpos++;
          }

          if (de < tres)
          {
            rsum += (m5 + image.getXY(x + 2, y)) / 2;
            gsum += m6;
            bsum += (m9 + m3) / 2;
            dpos++;
          }

          if (ds < tres)
          {
            rsum += (m5 + image.getXY(x, y + 2)) / 2;
            gsum += m2;
            bsum += (m1 + m3) / 2;
            dpos++;
          }

          if (dw < tres)
          {
            rsum += (m5 + image.getXY(x - 2, y)) / 2;
            gsum += m4;
            bsum += (m7 + m1) / 2;
            dpos++;
          }

          if (dne < tres)
          {
            rsum += (m5 + image.getXY(x + 2, y - 2)) / 2;
            gsum += (m6 + image.getXY(x + 2, y - 1) + m8 + image.getXY(x + 1, y - 2)) / 4;
            bsum += m9;
            dpos++;
          }

          if (dse < tres)
          {
            rsum += (m5 + image.getXY(x + 2, y + 2)) / 2;
            gsum += (m6 + image.getXY(x + 2, y + 1) + m2 + image.getXY(x + 1, y + 2)) / 4;
            bsum += m3;
            dpos++;
          }

          if (dnw < tres)
          {
            rsum += (m5 + image.getXY(x - 2, y - 2)) / 2;
            gsum += (m4 + image.getXY(x - 2, y - 1) + m8 + image.getXY(x - 1, y - 2)) / 4;
            bsum += m7;
            dpos++;
          }

          if (dsw < tres)
          {
            rsum += (m5 + image.getXY(x - 2, y + 2)) / 2;
            gsum += (m4 + image.getXY(x - 2, y + 1) + m2 + image.getXY(x - 1, y + 2)) / 4;
            bsum += m1;
            dpos++;
          }

          //Compute center pixels:
          rsum /= dpos;
          // With no direction chosen these divisions give NaN rather than an exception, and the
          // branch below then avoids using the sums.
          gsum /= dpos;
          bsum /= dpos;

          // dpos stays 0 when every weight equals the threshold, for example a flat area where all
          // weights are 0; the colors are then taken from the green and blue sites of this pixel's
          // 2x2 cell, whose even corner is found by masking with 65534, which clears bit 0 and all
          // bits from 16 up.
          if (dpos == 0)
          {
            gree = image.getXY((x & 65534) + gx, (y & 65534) + gy);
            blu = image.getXY((x & 65534) + bx, (y & 65534) + by);
          }
          else
          {
            // Keeps the measured red and adds the average color difference; m5=1000 with average
            // red 980 and average green 1500 gives green 1520.
            gree = (int) (m5 + (gsum - rsum));
            blu = (int) (m5 + (bsum - rsum));
          }

          re = m5;
        }
        else if (((x & 1) == bx) && ((y & 1) == by))
        {
          //Compute horizontal/vertical differences
          wc = Math2.abs(m8 - m2) + Math2.abs(m7 - m1) / 2 + Math2.abs(m9 - m3) / 2;
          // Mirror of the red case with red and blue roles swapped: blue is measured at m5 and red
          // sits on the diagonals.
          hc = Math2.abs(m6 - m4) + Math2.abs(m9 - m7) / 2 + Math2.abs(m3 - m1) / 2;
          //Compute direction weights
          int dn = wc + Math2.abs(image.getXY(x, y - 2) - m5) + Math2.abs(image.getXY(x - 1, y - 2) - m4) / 2 + Math2.abs(image.getXY(x + 1, y - 2) - m6) / 2;
          int de = hc + Math2.abs(image.getXY(x + 2, y) - m5) + Math2.abs(image.getXY(x + 2, y - 1) - m8) / 2 + Math2.abs(image.getXY(x + 2, y + 1) - m2) / 2;
          int ds = wc + Math2.abs(image.getXY(x, y + 2) - m5) + Math2.abs(image.getXY(x + 1, y + 2) - m6) / 2 + Math2.abs(image.getXY(x - 1, y + 2) - m4) / 2;
          int dw = hc + Math2.abs(image.getXY(x - 2, y) - m5) + Math2.abs(image.getXY(x - 2, y + 1) - m2) / 2 + Math2.abs(image.getXY(x - 2, y - 1) - m8) / 2;
          dne = Math2.abs(m9 - m1) + Math2.abs(image.getXY(x + 2, y - 2) - m5) + Math2.abs(m8 - m4) / 2 + Math2.abs(m6 - m2) / 2 + Math2.abs(image.getXY(x + 1, y - 2) - m8) / 2 + Math2.abs(image.getXY(x + 2, y - 1) - m6) / 2;
          dse = Math2.abs(m3 - m7) + Math2.abs(image.getXY(x + 2, y + 2) - m5) + Math2.abs(m6 - m8) / 2 + Math2.abs(m2 - m4) / 2 + Math2.abs(image.getXY(x + 2, y + 1) - m6) / 2 + Math2.abs(image.getXY(x + 1, y + 2) - m2) / 2;
          dnw = Math2.abs(m7 - m3) + Math2.abs(image.getXY(x - 2, y - 2) - m5) + Math2.abs(m4 - m2) / 2 + Math2.abs(m8 - m6) / 2 + Math2.abs(image.getXY(x - 2, y - 1) - m4) / 2 + Math2.abs(image.getXY(x - 1, y - 2) - m8) / 2;
          dsw = Math2.abs(m1 - m9) + Math2.abs(image.getXY(x - 2, y + 2) - m5) + Math2.abs(m2 - m6) / 2 + Math2.abs(m4 - m8) / 2 + Math2.abs(image.getXY(x - 1, y + 2) - m2) / 2 + Math2.abs(image.getXY(x - 2, y + 1) - m4) / 2;
          //Compute adaptive treshold
          double min = Math.min(dn, Math.min(de, Math.min(ds, Math.min(dw, Math.min(dne, Math.min(dse, Math.min(dnw, dsw)))))));
          double mx = Math.max(dn, Math.max(de, Math.max(ds, Math.max(dw, Math.max(dne, Math.max(dse, Math.max(dnw, dsw)))))));
          double tres = k1 * min + k2 * (mx - min);
          //Advanced interpolation
          dpos = 0;
          double rsum = 0;
          double bsum = 0;
          double gsum = 0;

          //Check allowed directions
          if (dn < tres)
          {
            bsum += (m5 + image.getXY(x, y - 2)) / 2;
            gsum += m8;
            rsum += (m7 + m9) / 2;
            dpos++;
          }

          if (de < tres)
          {
            bsum += (m5 + image.getXY(x + 2, y)) / 2;
            gsum += m6;
            rsum += (m9 + m3) / 2;
            dpos++;
          }

          if (ds < tres)
          {
            bsum += (m5 + image.getXY(x, y + 2)) / 2;
            gsum += m2;
            rsum += (m1 + m3) / 2;
            dpos++;
          }

          if (dw < tres)
          {
            bsum += (m5 + image.getXY(x - 2, y)) / 2;
            gsum += m4;
            rsum += (m7 + m1) / 2;
            dpos++;
          }

          if (dne < tres)
          {
            bsum += (m5 + image.getXY(x + 2, y - 2)) / 2;
            gsum += (m6 + image.getXY(x + 2, y - 1) + m8 + image.getXY(x + 1, y - 2)) / 4;
            rsum += m9;
            dpos++;
          }

          if (dse < tres)
          {
            bsum += (m5 + image.getXY(x + 2, y + 2)) / 2;
            gsum += (m6 + image.getXY(x + 2, y + 1) + m2 + image.getXY(x + 1, y + 2)) / 4;
            rsum += m3;
            dpos++;
          }

          if (dnw < tres)
          {
            bsum += (m5 + image.getXY(x - 2, y - 2)) / 2;
            gsum += (m4 + image.getXY(x - 2, y - 1) + m8 + image.getXY(x - 1, y - 2)) / 4;
            rsum += m7;
            dpos++;
          }

          if (dsw < tres)
          {
            bsum += (m5 + image.getXY(x - 2, y + 2)) / 2;
            gsum += (m4 + image.getXY(x - 2, y + 1) + m2 + image.getXY(x - 1, y + 2)) / 4;
            rsum += m1;
            dpos++;
          }

          //Compute center pixels:
          rsum /= dpos;
          gsum /= dpos;
          bsum /= dpos;

          if (dpos == 0)
          {
            gree = image.getXY((x & 65534) + gx, (y & 65534) + gy);
            re = image.getXY((x & 65534) + rx, (y & 65534) + ry);
          }
          else
          {
            // Adds the averaged green-minus-blue and red-minus-blue differences to the measured
            // blue.
            gree = (int) (m5 + (gsum - bsum));
            re = (int) (m5 + (rsum - bsum));
          }

          blu = m5;
        }
        else
        {
          //This is green point
          wc = Math2.abs(m8 - m2) + Math2.abs(m7 - m1) / 2 + Math2.abs(m9 - m3) / 2;
          hc = Math2.abs(m6 - m4) + Math2.abs(m9 - m7) / 2 + Math2.abs(m3 - m1) / 2;
          //Compute direction weights
          int dn = wc + Math2.abs(image.getXY(x, y - 2) - m5) + Math2.abs(image.getXY(x - 1, y - 2) - m4) / 2 + Math2.abs(image.getXY(x + 1, y - 2) - m6) / 2;
          int de = hc + Math2.abs(image.getXY(x + 2, y) - m5) + Math2.abs(image.getXY(x + 2, y - 1) - m8) / 2 + Math2.abs(image.getXY(x + 2, y + 1) - m2) / 2;
          int ds = wc + Math2.abs(image.getXY(x, y + 2) - m5) + Math2.abs(image.getXY(x + 1, y + 2) - m6) / 2 + Math2.abs(image.getXY(x - 1, y + 2) - m4) / 2;
          int dw = hc + Math2.abs(image.getXY(x - 2, y) - m5) + Math2.abs(image.getXY(x - 2, y + 1) - m2) / 2 + Math2.abs(image.getXY(x - 2, y - 1) - m8) / 2;
          // Green sites use different diagonal weights: the corner-to-corner difference plus the
          // same-color step of two and full-weight differences between nearby red and blue
          // samples.
          dne = Math2.abs(m9 - m1) + Math2.abs(image.getXY(x + 2, y - 2) - m5) + Math2.abs(image.getXY(x + 1, y - 2) - m4) + Math2.abs(image.getXY(x + 2, y - 1) - m2);
          dse = Math2.abs(m3 - m7) + Math2.abs(image.getXY(x + 2, y + 2) - m5) + Math2.abs(image.getXY(x + 2, y + 1) - m8) + Math2.abs(image.getXY(x + 1, y + 2) - m4);
          dnw = Math2.abs(m7 - m3) + Math2.abs(image.getXY(x - 2, y - 2) - m5) + Math2.abs(image.getXY(x - 2, y - 1) - m2) + Math2.abs(image.getXY(x - 1, y - 2) - m6);
          dsw = Math2.abs(m1 - m9) + Math2.abs(image.getXY(x - 2, y + 2) - m5) + Math2.abs(image.getXY(x - 1, y + 2) - m6) + Math2.abs(image.getXY(x - 2, y + 1) - m8);
          //Compute adaptive treshold
          double min = Math.min(dn, Math.min(de, Math.min(ds, Math.min(dw, Math.min(dne, Math.min(dse, Math.min(dnw, dsw)))))));
          double mx = Math.max(dn, Math.max(de, Math.max(ds, Math.max(dw, Math.max(dne, Math.max(dse, Math.max(dnw, dsw)))))));
          double tres = k1 * min + k2 * (mx - min);
          //Advanced interpolation
          dpos = 0;
          double rsum = 0;
          double bsum = 0;
          double gsum = 0;

          // The row's parity tells whether the horizontal neighbors m4 and m6 are red or blue; the
          // vertical ones m8 and m2 then hold the other color.
          if ((y & 1) == ry)
          {
            //RED is on same row
            if (dn < tres)
            {
              // Along north and south the opposite color is read directly from m8 or m2, while the
              // row's own color is averaged from four samples around that line.
              gsum += (m5 + image.getXY(x, y - 2)) / 2;
              bsum += m8;
              rsum += (image.getXY(x - 1, y - 2) + image.getXY(x + 1, y - 2) + m4 + m6) / 4;
              dpos++;
            }

            if (de < tres)
            {
              gsum += (m5 + image.getXY(x + 2, y)) / 2;
              rsum += m6;
              bsum += (m8 + m2 + image.getXY(x + 2, y - 1) + image.getXY(x + 2, y + 1)) / 4;
              dpos++;
            }

            if (ds < tres)
            {
              gsum += (m5 + image.getXY(x, y + 2)) / 2;
              bsum += m2;
              rsum += (m4 + m6 + image.getXY(x - 1, y + 2) + image.getXY(x + 1, y + 2)) / 4;
              dpos++;
            }

            if (dw < tres)
            {
              gsum += (m5 + image.getXY(x - 2, y)) / 2;
              rsum += m4;
              bsum += (image.getXY(x - 2, y - 1) + m8 + image.getXY(x - 2, y + 1) + m2) / 4;
              dpos++;
            }

            //We have RED/BLUE on diagonals
            if (dne < tres)
            {
              // Diagonal corners are green, so each diagonal adds its corner green plus red and
              // blue averaged from the pair flanking that corner.
              rsum += (image.getXY(x + 1, y - 2) + m6) / 2;
              bsum += (m8 + image.getXY(x + 2, y - 1)) / 2;
              gsum += m9;
              dpos++;
            }

            if (dse < tres)
            {
              rsum += (m6 + image.getXY(x + 1, y + 2)) / 2;
              bsum += (m2 + image.getXY(x + 2, y + 1)) / 2;
              gsum += m3;
              dpos++;
            }

            if (dnw < tres)
            {
              rsum += (m4 + image.getXY(x - 1, y - 2)) / 2;
              bsum += (image.getXY(x - 2, y - 1) + m8) / 2;
              gsum += m7;
              dpos++;
            }

            if (dsw < tres)
            {
              rsum += (m4 + image.getXY(x - 1, y + 2)) / 2;
              bsum += (image.getXY(x - 2, y + 1) + m2) / 2;
              gsum += m1;
              dpos++;
            }
          }
          else
          {
            //BLUE is on same row
            if (dn < tres)
            {
              gsum += (m5 + image.getXY(x, y - 2)) / 2;
              rsum += m8;
              bsum += (image.getXY(x - 1, y - 2) + image.getXY(x + 1, y - 2) + m4 + m6) / 4;
              dpos++;
            }

            if (de < tres)
            {
              gsum += (m5 + image.getXY(x + 2, y)) / 2;
              bsum += m6;
              rsum += (m8 + m2 + image.getXY(x + 2, y - 1) + image.getXY(x + 2, y + 1)) / 4;
              dpos++;
            }

            if (ds < tres)
            {
              gsum += (m5 + image.getXY(x, y + 2)) / 2;
              rsum += m2;
              bsum += (m4 + m6 + image.getXY(x - 1, y + 2) + image.getXY(x + 1, y + 2)) / 4;
              dpos++;
            }

            if (dw < tres)
            {
              gsum += (m5 + image.getXY(x - 2, y)) / 2;
              bsum += m4;
              rsum += (image.getXY(x - 2, y - 1) + m8 + image.getXY(x - 2, y + 1) + m2) / 4;
              dpos++;
            }

            //We have RED/BLUE on diagonals
            if (dne < tres)
            {
              bsum += (image.getXY(x + 1, y - 2) + m6) / 2;
              rsum += (m8 + image.getXY(x + 2, y - 1)) / 2;
              gsum += m9;
              dpos++;
            }

            if (dse < tres)
            {
              bsum += (m6 + image.getXY(x + 1, y + 2)) / 2;
              rsum += (m2 + image.getXY(x + 2, y + 1)) / 2;
              gsum += m3;
              dpos++;
            }

            if (dnw < tres)
            {
              bsum += (m4 + image.getXY(x - 1, y - 2)) / 2;
              rsum += (image.getXY(x - 2, y - 1) + m8) / 2;
              gsum += m7;
              dpos++;
            }

            if (dsw < tres)
            {
              bsum += (m4 + image.getXY(x - 1, y + 2)) / 2;
              rsum += (image.getXY(x - 2, y + 1) + m2) / 2;
              gsum += m1;
              dpos++;
            }
          }

          //Compute center pixels:
          rsum /= dpos;
          gsum /= dpos;
          bsum /= dpos;

          // Same cell fallback as at red and blue sites, here taking red and blue from this
          // pixel's 2x2 cell.
          if (dpos == 0)
          {
            re = image.getXY((x & 65534) + rx, (y & 65534) + ry);
            blu = image.getXY((x & 65534) + bx, (y & 65534) + by);
          }
          else
          {
            // Measured green plus the averaged red-minus-green and blue-minus-green differences.
            re = (int) (m5 + (rsum - gsum));
            blu = (int) (m5 + (bsum - gsum));
          }

          gree = m5;
        }

        //Constrain
        if (gree < 0) gree=0;
        // Color differences can go below zero, so each channel is floored at 0 before it is used
        // as a table index; only the lower end is clamped here.
        if (blu < 0) blu=0;
        if (re < 0) re=0;

        //Gamma Correction
        gree = greenTable[gree];
        // Table lookup applies the gamma, contrast, brightness, clip and white balance settings in
        // one step per channel.
        re = redTable[re];
        blu = blueTable[blu];

        // This packed value is only stored on the image path; the stream path works on the three
        // channel values separately.
        int s = (re << 16) + (gree << 8) + blu;

        //Copy to image
        if (out == null)
          dbuff[loc++] = s;
        else
        {
          // Chroma scaling through YIQ runs here for every streamed pixel; a gray pixel r=g=b=100
          // has i=0 and q=0, so it comes out unchanged at any saturation.
          double yy = 0.299 * re + 0.587 * gree + 0.114 * blu;
          double i = 0.596 * re - 0.274 * gree - 0.322 * blu;
          double q = 0.212 * re - 0.523 * gree + 0.311 * blu;
          //Scale chroma for saturation
          i *= crmul;
          q *= crmul;
          re = (int) (yy + 0.956 * i + 0.621 * q);
          gree = (int) (yy - 0.272 * i - 0.647 * q);
          blu = (int) (yy - 1.105 * i + 1.702 * q);

          if (re < 0) re=0;
          if (blu < 0) blu=0;
          if (gree < 0) gree=0;
          // The stream carries 16 bits per channel, so results are held within 0 to 65535.
          if (re > 65535) re=65535;
          if (blu > 65535) blu=65535;
          if (gree > 65535) gree=65535;

          // The slot is the pixel's column from the start of the output row; red 1000 (0x3E8) is
          // written as bytes 232 then 3.
          buf[((x-(2 + leftMargin))*6)+0] = (byte)(re & 255);
          buf[((x-(2 + leftMargin))*6)+1] = (byte)((re >>> 8) & 255);
          buf[((x-(2 + leftMargin))*6)+2] = (byte)(gree & 255);
          buf[((x-(2 + leftMargin))*6)+3] = (byte)((gree >>> 8) & 255);
          buf[((x-(2 + leftMargin))*6)+4] = (byte)(blu & 255);
          buf[((x-(2 + leftMargin))*6)+5] = (byte)((blu >>> 8) & 255);
        }
      }

      if (out != null)
      {
          try
          {
            // One row is written after each source row. An IOException is thrown on as an
            // UncheckedIOException, leaving part of the output written.
            out.write(buf);
          }
          catch (IOException ex)
          {
           ex.printStackTrace();
           throw new UncheckedIOException(ex);
          }

      }

      // Reports progress once every 64 rows, when y mod 64 is 1; y includes the top margin.
      if ((y & 63) == 1)
      {
        if (stages == 1)
        {
          if (!supress){
            rawfile.setProgress("Transform stage", (int) (100.0 * y / imageHeight));
          }
        }
        else
        {
          if (!supress){
            rawfile.setProgress("Transform stage", (int) (80.0 * y / imageHeight));
          }

        }
      }
    }

    //Perform the saturation adjustment
    if ((doSat) && (out == null))
    {
      for (int aa = 0; aa < dbuff.length; aa++)
      {
        int s = dbuff[aa];
        re = (s >>> 16) & 0xff;
        gree = (s >>> 8) & 0xff;
        blu = s & 0xff;
        //Get YIQ values
        double yy = 0.299 * re + 0.587 * gree + 0.114 * blu;
        double i = 0.596 * re - 0.274 * gree - 0.322 * blu;
        double q = 0.212 * re - 0.523 * gree + 0.311 * blu;
        //Scale chroma for saturation
        i *= crmul;
        q *= crmul;
        re = (int) (yy + 0.956 * i + 0.621 * q);
        gree = (int) (yy - 0.272 * i - 0.647 * q);
        blu = (int) (yy - 1.105 * i + 1.702 * q);

        if (re < 0) re=0;

        if (blu < 0) blu=0;

        if (gree < 0) gree=0;

        if (re > 255) re=255;

        if (blu > 255) blu=255;

        if (gree > 255) gree=255;

        s = (re << 16) + (gree << 8) + blu;
        dbuff[aa] = s;

        // Reports every 131072 pixels, mapping the pass onto 80 to 100 percent.
        if (((aa & 131071) == 1) && (!supress))
          rawfile.setProgress("Transform stage", (int) (80.0 + 20.0 * aa / dbuff.length));
      }
    }

    // Final 100% report, skipped during a crop call.
    if (!supress)
      rawfile.setProgress("Transform stage", 100);

    // This path needs result, so it only runs when out is null; a stream holds the rows unscaled.
    if ((out == null) && (rawfile.getParameter("scale_y") != null))
    {
      //If image has pixel ratios different than 0.5, scale
      int ys = ((Integer)rawfile.getParameter("scale_y")).intValue();
      // Rows are doubled whatever scale_y holds: output row y reads source row y/2, so a 100-row
      // result gives 199 rows.
      BufferedImage newResult = new BufferedImage(result.getWidth(), (result.getHeight() * ys) - 1, BufferedImage.TYPE_INT_RGB);

      for (int y = 0; y < newResult.getHeight(); y++)
      {
        // Columns 0 and width-1 are never written and stay black.
        for (int x = 1; x < (newResult.getWidth() - 1); x++)
        {
          if ((y & 1) == 0)
            newResult.setRGB(x, y, result.getRGB(x, (y / 2)));
          else
          {
            int s2 = result.getRGB(x, y / 2);
            int s5 = result.getRGB(x, (y / 2) + 1);
            //Simple blending
            int r = ((s2 >>> 16) & 255) + ((s5 >>> 16) & 255) >>> 1;
            int g = ((s2 >>> 8) & 255) + ((s5 >>> 8) & 255) >>> 1;
            int b = (s2 & 255) + (s5 & 255) >>> 1;
            newResult.setRGB(x, y, (r << 16) + (g << 8) + b);
          }
        }
      }

      result = null;
      return newResult;
    }

    // Reached only without scale_y, since that branch returns first, so at most one of the two
    // reshapes runs.
    if ((out == null) && (rawfile.getParameter("image_45deg") != null))
    {
      rawfile.setProgress("45 Degree rotate", 0);
      //Rotate manually 45deg
      int iwide = result.getWidth();
      int ihigh = result.getHeight();
      int in[] = new int[iwide];

      int ii = 0;

      while ((ii < iwide) && (result.getRGB(ii, 0) == 0))
        ii++;

      int ohigh = ((iwide - 2143) * 2) - 4;
      ii = iwide;

      while ((--ii > 0) && (result.getRGB(ii, 0) == 0))
        ;

      int owide = 2143;
      int mid[] = new int[ohigh * owide];
      int rr = 0;

      for (int irow = 0; irow < ihigh; irow++)
      {
        for (int icol = 0; icol < iwide; icol++)
        {
          // Each input pixel goes to a diagonal position, orow from irow+icol and ocol from half
          // of icol-irow; pixels landing in row 0, column 0 or beyond the limits are dropped.
          int orow = irow + icol - owide + 5;
          int ocol = ((icol - irow) + (owide - 1)) / 2;

          if ((orow < ohigh) && (ocol < owide) && (orow > 0) && (ocol > 0))
            mid[(orow * owide) + ocol] = result.getRGB(icol, rr);
        }

        rr++;
      }

      // Output is twice the half width: each mid column covers two output columns.
      BufferedImage newResult = new BufferedImage(owide * 2, ohigh, BufferedImage.TYPE_INT_RGB);
      int midd = 0;
      rr = 0;

      for (int orow = 1; orow < ohigh; orow++)
      {
        for (int ocol = 1; ocol < owide * 2; ocol++)
        {
          //Half picture width with doubled column count is same as full picture width
          int pix = (orow * owide) + (ocol / 2);

          // Positions where orow+ocol is even copy a mid pixel; odd positions get the average of
          // the mid pixels above and below and the two beside, which sit left or right depending
          // on row parity.
          if (((orow + ocol) & 1) == 1)
          {
            if (((orow - 1) < (ohigh - 2)) && ((ocol - 1) < ((owide * 2) - 2)))
            {
              // The masks strip the alpha byte getRGB adds before the four channel values are
              // summed and shifted down by two.
              int r = (((mid[pix - owide]) & 16711680) >>> 16) + (((mid[pix - (orow & 1)]) & 16711680) >>> 16) + (((mid[pix + owide]) & 16711680) >>> 16) + (((mid[pix + 1 - (orow & 1)]) & 16711680) >>> 16) >>> 2;
              int g = (((mid[pix - owide]) & 65280) >>> 8) + (((mid[pix - (orow & 1)]) & 65280) >>> 8) + (((mid[pix + owide]) & 65280) >>> 8) + (((mid[pix + 1 - (orow & 1)]) & 65280) >>> 8) >>> 2;
              int b = ((mid[pix - owide]) & 255) + ((mid[pix - (orow & 1)]) & 255) + ((mid[pix + owide]) & 255) + ((mid[pix + 1 - (orow & 1)]) & 255) >>> 2;
              newResult.setRGB(ocol, rr, (r << 16) + (g << 8) + b);
            }
          }
          else
            newResult.setRGB(ocol, rr, mid[pix]);
        }

        // Output row rr trails orow by one, since orow starts at 1, so the last output row is
        // never written.
        rr++;
      }

      if (!supress)
        rawfile.setProgress("45 Degree rotate", 100);

      // Unless a crop call suppressed it, progress for the rotation has just been reported as
      // done.
      return newResult;
    }
    else
      return result;
  }
}
