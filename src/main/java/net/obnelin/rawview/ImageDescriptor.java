/*
 * Holds one opened raw image: its resource, RawFile, decoded RawImage, an EXIF-derived orientation
 * and a table of named Parameter objects. getPreview renders the RawImage through a
 * TransformStrategy using the current parameters and tonal curve, and caches the result until
 * parameterChanged is called or a strategy of another class is used. doAutoLevel samples the raw
 * data into a histogram and sets the clip parameters from its tails. Construction needs
 * Gui.getInstance() for the parameter table, rendering needs Engine.getInstance(), and the
 * constructor decodes the whole image synchronously.
 */
package net.obnelin.rawview;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Hashtable;

import net.obnelin.filesystem.Resource;
import net.obnelin.rawlib.Curve;
import net.obnelin.rawlib.JpegRawFile;
import net.obnelin.rawlib.QuickNoInterpolationTransformStrategy;
import net.obnelin.rawlib.RawFactory;
import net.obnelin.rawlib.RawFile;
import net.obnelin.rawlib.RawImage;
import net.obnelin.rawlib.TransformStrategy;
import net.obnelin.rawview.gui.Gui;
import net.obnelin.rawview.gui.PreviewGuiWindow;

/**
 *  Descriptor for a single *raw image.
 */
public class ImageDescriptor {
  /**
   *  Abstract internal handle for files.
   */
  private Resource resource   = null;
  /**
   *  Internal handle to access RawFile data.
   */
  private RawFile rawFile     = null;
  /**
   *  Representation of the raw image data.
   */
  private RawImage rawImage   = null;
  /**
   *  Current (active) preview image
   */
  private BufferedImage preview;
  private Rectangle previewBounds = null;

  private PreviewGuiWindow activeWindow = null;
  /**
   * Becomes true once a preview is built and is cleared by parameterChanged.
   */
  private boolean previewValid = false;

  /**
   * 0 by default; the constructor sets 1, 2 or 3 from the EXIF orientation text.
   */
  private int orientation = 0;

  private Hashtable parameterTable = null;

  /**
   * These names are the keys of parameterTable; getPreview and doAutoLevel look up the same
   * strings as literals, so renaming one here requires changing them there.
   */
  public static final String PARAMETER_CURVE       = "Tonal curve";
  public static final String PARAMETER_GAMMA       = "Gamma";
  public static final String PARAMETER_CONTRAST    = "Contrast";
  public static final String PARAMETER_BRIGHTNESS  = "Brightness";
  public static final String PARAMETER_SATURATION  = "Saturation";
  public static final String PARAMETER_SHADOWDEPTH = "Shadow depth";
  public static final String PARAMETER_SHADOWBOOST = "Shadow boost";
  public static final String PARAMETER_WHITEBALANCE = "White balance (Kelvin)";
  public static final String PARAMETER_CLIPLOW = "Clip low";
  public static final String PARAMETER_CLIPHIGH = "Clip high";

  /**
   * Class of the strategy that produced the cached preview; a strategy of another class forces a
   * new rendering.
   */
  private Class lastTransform = null;

  /**
   *   Constructor to create a new ImageDescriptor
   *   @param rawFile RawFile to the represented *raw file.
   */
  public ImageDescriptor(Resource res, RawFile rawFile) {
    this.resource = res;
    this.rawFile  = rawFile;

    String orientation = null;
    if (rawFile.getExif(RawFactory.TIFF_ORIENTATION) != null) {
      orientation = rawFile.getExif(RawFactory.TIFF_ORIENTATION).getSemanticValue();
    }

    if (orientation != null) {
      // Any orientation text other than these three leaves orientation at 0.
      if (orientation.compareTo("right side, top") == 0) {
        this.orientation = 1;
      }
      if (orientation.compareTo("bottom, right side") == 0) {
        this.orientation = 2;
      }
      if (orientation.compareTo("left side, bottom") == 0) {
        this.orientation = 3;
      }
    }

    //start decoding raw image
    rawImage  = rawFile.decode();
    // Built after decoding, so the constructor returns only once both are done.
    parameterTable = buildEmptyParameterTable();
  }

  public Resource getResource() {
    return resource;
  }

  public RawImage getRawImage() {
    return rawImage;
  }

  public RawFile getRawFile() {
    return rawFile;
  }

  public int getOrientation() {
    return orientation;
  }

  public void setOrientation(int orientation) {
    this.orientation = orientation;
  }

  /**
   *   Returns the image name
   */
  public String getName() {
    // Uses the last path component of the RawFile's "filename" parameter; for downloaded files
    // that is the copy in the temporary directory.
    return new File((String)rawFile.getParameter("filename")).getName();
  }

  /**
   *   Sets the active window
   */
  public void setActiveWindow(PreviewGuiWindow win) {
    activeWindow = win;
  }

  /**
   *   Gets the active window
   */
  public PreviewGuiWindow getActiveWindow() {
    return activeWindow;
  }

  /**
   *   Assures that preview is set. If not, process rawImage
   *   and obtain a BufferedImage thru the given transform strategy.
   */
  public BufferedImage getPreview(TransformStrategy transform) {
    // Returns null on any failure; an OutOfMemoryError is also reported through the Gui.
    try {
      return getPreview(transform, null);
    } catch (OutOfMemoryError e) {
      Gui.getInstance().errorOccured("Out of memory", "Could not open a new file.");
    } catch (Throwable t) {
      t.printStackTrace();
    }
    return null;
  }

  /**
   *   Calculates the preview image with the given arguments for the given area.
   *   If this area is null, return the whole image.
   */
  public BufferedImage getPreview(TransformStrategy transform, Rectangle crop) throws Throwable {
    //is preview cached?
    if ((preview != null) && (lastTransform == transform.getClass()) && previewValid) {
      // The cache is reused only while a preview exists, the strategy class matches and no
      // parameter has changed since it was built.
      return preview;
    }
    lastTransform = transform.getClass();

    // JPEG files show their big thumbnail; the parameters and curve are not applied.
    if (rawFile instanceof JpegRawFile) {
      preview = rawFile.getThumbnail(RawFile.THUMBNAIL_BIG);

      previewValid = true;
      return preview;
    }

    // Each value is read as an int and passed to the strategy; the white balance parameter is
    // handed over under the strategy's own name, "White Balance temperature".
    transform.setParameter("Clip low",  ((Parameter)getParameterTable().get("Clip low")).getIntValue());
    transform.setParameter("Clip high", ((Parameter)getParameterTable().get("Clip high")).getIntValue());
    transform.setParameter("Gamma", ((Parameter)getParameterTable().get("Gamma")).getIntValue());
    transform.setParameter("Saturation", ((Parameter)getParameterTable().get("Saturation")).getIntValue());
    transform.setParameter("Contrast", ((Parameter)getParameterTable().get("Contrast")).getIntValue());
    transform.setParameter("Brightness", ((Parameter)getParameterTable().get("Brightness")).getIntValue());
    transform.setParameter("White Balance temperature", ((Parameter)getParameterTable().get("White balance (Kelvin)")).getIntValue());

    //get the tonal curve
    rawFile.setCurve(null);
    // The curve parameter holds an index into its option names; "Default curve" makes CurveManager
    // return null, so the file's own getCurve result is used instead.
    Curve curve = Engine.getInstance().getCurveManager().getCurve(((Parameter)getParameterTable().get("Tonal curve")).getStringValues()[((Parameter)getParameterTable().get("Tonal curve")).getStringValue()]);
    if (curve == null) { curve = rawFile.getCurve(); }
    rawFile.setCurve(curve);

    // With a crop rectangle the method returns null and leaves the cached preview unchanged.
    if (crop == null) {
      //no crop size given
      preview = transform.transform(rawImage);

      previewValid = true;
      return preview;
    } else {
      return null;
    }
  }

  public Hashtable buildEmptyParameterTable() {
    // Curve index 0 selects "Default curve", since CurveManager refresh always adds it first.
    Hashtable hashTable = new Hashtable();
                  
    hashTable.put(PARAMETER_CURVE, new Parameter(PARAMETER_CURVE, this,
        Gui.getInstance().getEngine().getCurveManager().getCurves(),
        0));
                          
    hashTable.put(PARAMETER_CONTRAST, new Parameter(PARAMETER_CONTRAST, this, -40, 40, 5));
    hashTable.put(PARAMETER_BRIGHTNESS, new Parameter(PARAMETER_BRIGHTNESS, this, -40, 200, 0));
    hashTable.put(PARAMETER_CLIPLOW,  new Parameter(PARAMETER_CLIPLOW,  this, 0, 511, 0));
    hashTable.put(PARAMETER_CLIPHIGH, new Parameter(PARAMETER_CLIPHIGH, this, 512, 4096, 4096));

    hashTable.put(PARAMETER_SATURATION, new Parameter(PARAMETER_SATURATION, this, -50, 50, 10));
    hashTable.put(PARAMETER_WHITEBALANCE, new Parameter(PARAMETER_WHITEBALANCE, this, 0, 20000, 0));
    hashTable.put(PARAMETER_GAMMA, new Parameter(PARAMETER_GAMMA, this, 1.0, 3.0, 2.2));

    return hashTable;
  }

  public Hashtable getParameterTable() {
    return parameterTable;
  }

  /**
   * Forces the next getPreview call to render again even when the strategy is unchanged.
   */
  public void parameterChanged() {
    previewValid = false;
  }

  /**
   * Clip low and clip high are reset and a quick preview is rendered first; the histogram below is
   * built from the raw samples, not from that preview.
   */
  public void doAutoLevel() {
    ((Parameter)parameterTable.get("Clip low")).setValue(0);
    ((Parameter)parameterTable.get("Clip high")).setValue(100);
    getPreview(new QuickNoInterpolationTransformStrategy());

    int IMAGE_HEIGHT = (Integer)rawFile.getParameter("image_height");
    int IMAGE_WIDTH  = (Integer)rawFile.getParameter("image_width");
    int IMAGE_LEFT   = (Integer)rawFile.getParameter("image_left_margin");
    int IMAGE_TOP    = (Integer)rawFile.getParameter("image_top_margin");
    int BLACK_VALUE  = 0;
    if (rawFile.getParameter("camera_black_level") != null) {
      BLACK_VALUE = (Integer)rawFile.getParameter("camera_black_level");
    }
    // One bin for each raw level above black: camera_max 4095 with black 128 gives 3967 bins.
    int HIST         = (Integer)rawFile.getParameter("camera_max");
    HIST -= BLACK_VALUE;
    int[] hist = new int[HIST];

    int x, y;
    int rx = 0;
    int ry = 0;
    int bx = 0;
    int by = 0;
    int gx = 0;
    int gy = 0;

    // Two bits per pattern cell; cell (x, y) sits at shift ((y<<1 & 14) + (x & 1)) << 1, so y=1,
    // x=0 reads bits 4 and 5. When a colour value occurs in more than one cell, the last cell
    // found wins.
    int filter = (Integer)rawFile.getParameter("bayer_filter");

    //locate the red, green and blue positions of the bayer pattern
    for (y=0; y<2; y++)
      for (x=0; x<2; x++) {
        if ((filter >> ((y << 1 & 14) + (x & 1) << 1) & 3) == 0) {
          rx = x;
          ry = y;
        }
        if ((filter >> ((y << 1 & 14) + (x & 1) << 1) & 3) == 1) {
          gx = x;
          gy = y;
        }
        if ((filter >> ((y << 1 & 14) + (x & 1) << 1) & 3) == 2) {
          bx = x;
          by = y;
        }
      }

    double red   = (Double)rawFile.getParameter("camera_red");
    double green = (Double)rawFile.getParameter("camera_green");
    double blue  = (Double)rawFile.getParameter("camera_blue");

    int count = 0;
    // Takes every 9th pixel in both directions from the margins: a 2000x1500 area starting at 0,0
    // gives 223 x 167 = 37241 samples. Values above the top bin are counted in the top bin.
    for (y = IMAGE_TOP; y < IMAGE_HEIGHT; y+=9) {
      for (x = IMAGE_LEFT; x < IMAGE_WIDTH; x+=9) {
        int c = rawImage.getXY(x, y);
        if (c > HIST - 1) {
          c = HIST - 1;
        }
        hist[c]++;
        count++;
      }
    }

    double lc = 0.005;
    double hc = 0.001;
    int ll = 0;
    int hl = HIST -1;
    int sum = 0;
    // Walks up from the darkest bin until at least 0.5% of the samples are covered; with 10000
    // samples it stops once the sum reaches 50, leaving ll one past that bin.
    while ((sum * 1.0 / count) < lc) {
      sum += hist[ll];
      ll++;
    }

    sum = 0;
    // The same walk from the brightest bin down, stopping at 0.1% of the samples.
    while ((sum * 1.0 / count) < hc) {
      sum += hist[hl];
      hl--;
    }

    int lr = ll;
    // The high clip moves 70% of the way from HIST down to hl: HIST 4000 with hl 3000 gives 3300.
    // Both levels are then rescaled to the 4096 range, for example 200 * 4096 / 4095 = 200.
    int hr = (int)(HIST - (HIST - hl) * 0.7);

    //set clip high and clip low of preview image, whose scale is 4096 for camera_max
    ((Parameter)parameterTable.get("Clip low")).setValue(lr * 4096 / (HIST + BLACK_VALUE));
    ((Parameter)parameterTable.get("Clip high")).setValue(hr * 4096 / (HIST + BLACK_VALUE));

    // Only a descriptor shown in a window is asked to refresh its display.
    if (getActiveWindow() != null) {
      getActiveWindow().imageChanged();
    }
  }

  /**
   * Runs only when the garbage collector reclaims the descriptor, at no fixed time.
   */
  protected void finalize() throws Throwable {
    System.out.println("Image descriptor actually closed");
  }
}
