/*
 * Demosaics a Bayer raw image into RGB. Each raw sample is first mapped through a per-colour table
 * from TransformUtils. Each missing colour is then estimated with a 5x5 kernel run over a ring
 * buffer that slides one column per pixel. Output either fills a new TYPE_INT_RGB image, followed
 * by an optional saturation pass and then an optional vertical doubling or 45 degree rotation, or
 * goes row by row to a stream as 16-bit RGB, in which case null is returned. The cropped transform
 * passes its window through crop parameters on the RawFile and sets the suppress flag to mute
 * guarded progress reports during the nested call.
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
 * AnotherHighQualityTransformStrategy is used to transform the data into an array of RGB ints. Missing colours are interpolated with 5x5
 * kernels over the Bayer pattern.
 *
 */
public class AnotherHighQualityTransformStrategy implements TransformStrategy {
    /**
     * Each constant equals the matching entry of names, so it can be passed to getParameter and
     * the other lookups; the transform itself looks values up by the same literal strings.
     */
    public static final String PARAM_GAMMA = "Gamma";
    public static final String PARAM_CONTRAST = "Contrast";
    public static final String PARAM_BRIGHTNESS = "Brightness";
    public static final String PARAM_SATURATION = "Saturation";
    public static final String PARAM_WBKELVIN = "White Balance temperature";
    public static final String PARAM_MINCLIP = "Clip low";
    public static final String PARAM_MAXCLIP = "Clip high";

    private RawFile rawfile = null;
    /**
     * Set only while the cropped transform runs, so the nested full transform skips its guarded
     * progress updates.
     */
    private boolean supress = false;
    /**
     * For image output this is the raster's backing int array, so writes land directly in the
     * returned BufferedImage; pixels are filled in row order through a running index.
     */
    private int[] dbuff = null;          // data storage for image.

    /**
     * The collection of the names
     */
    private Collection namesCollection;
    /**
     * The parameters names.
     */
    private String[] names = {"Gamma", "Contrast", "Brightness", "Saturation", "White Balance temperature", "Clip low", "Clip high"};
    /**
     * The parameters minimums
     */
    private int[] mins = {10, -30, -49, 0, 0, 0, 512};
    /**
     * The parameters maximums
     */
    private int[] maxs = {40, 30, 200, 50, 20000, 511, 4096};

    /**
     * The parameters values
     */
    private int[] values = {22, 0, 0, 0, 0, 0, 4095};
    /**
     * Each 5x5 kernel is stored row by row, and its weights sum to 16 to match the division in
     * multiple, so a flat area keeps its level: for GatR, 8 + 4*4 - 2*4 = 16. The same array
     * serves for green at blue.
     */
    public static int[] GatR = new int[]{ // green at red or blue
            0, 0, -2, 0, 0, // 0
            0, 0, 4, 0, 0, // 1
            -2, 4, 8, 4, -2, // 2
            0, 0, 4, 0, 0, // 3
            0, 0, -2, 0, 0 // 4
    }, GatB = GatR;

    /**
     * These also sum to 16, e.g. same row: 10 + 8*2 + 1*2 - 2*4 - 2*2 = 16. The same-row kernel
     * weights the horizontal neighbours (8 at row 2, columns 1 and 3), the same-column kernel the
     * vertical ones, and the last kernel the four diagonals.
     */
    public static int[] RorBatGsameRow = new int[]{ // red or blue at green, same row
            0, 0, 1, 0, 0,
            0, -2, 0, -2, 0,
            -2, 8, 10, 8, -2,
            0, -2, 0, -2, 0,
            0, 0, 1, 0, 0
    },
            RorBatGsameCol = new int[]{ // red or blue at green, same column
                    0, 0, -2, 0, 0,
                    0, -2, 8, -2, 0,
                    1, 0, 10, 0, 1,
                    0, -2, 8, -2, 0,
                    0, 0, -2, 0, 0
            },
            RorBatBorR = new int[]{ // red or blue at blue or red
                    0, 0, -3, 0, 0, // 0
                    0, 4, 0, 4, 0, // 1
                    -3, 0, 12, 0, -3, // 2
                    0, 4, 0, 4, 0, // 3
                    0, 0, -3, 0, 0 // 4
            };

    public AnotherHighQualityTransformStrategy() {

        // The list order must match mins, maxs and values, since getIndex uses a name's position
        // here as the index into those arrays.
        namesCollection = new ArrayList();

        for (int i = 0; i < names.length; i++) {
            namesCollection.add(names[i]);
        }

    }

    public Collection getParameterNames() {
        return namesCollection;
    }

    public int getParameter(String name) {

        // -- get the index
        int index = getIndex(name);

        // An unknown name gives index -1, so this access throws ArrayIndexOutOfBoundsException;
        // the setter and the limit getters behave the same way.
        return values[index];
    }

    /**
     * The value is stored as given; mins and maxs are only reported through getMin and getMax and
     * are not applied here.
     */
    public void setParameter(String name, int value) {

        // -- get the index
        int index = getIndex(name);

        // -- set the value
        values[index] = value;
    }

    public int getMax(String name) {

        // -- get the index
        int index = getIndex(name);

        return maxs[index];
    }

    public int getMin(String name) {

        // -- get the index
        int index = getIndex(name);

        return mins[index];
    }

    /**
     * Lookup uses equals on the exact string, so names are case sensitive.
     */
    private int getIndex(String name) {

        // -- get the index
        return ((ArrayList) namesCollection).indexOf(name);
    }

    /**
     * Transform into a Bufferedimage
     *
     * @param image RawImage
     * @param x arg1
     * @param y arg2
     * @param w arg3
     * @param h arg4
     *
     * @return BufferedImage
     *
     * @throws OutOfMemoryError
     */
    public BufferedImage transform(RawImage image, int x, int y, int w, int h) throws OutOfMemoryError {
        rawfile = image.getRawFile();
        // Area size and margins come from the uncropped parameters, and the crop window is
        // computed in raw-array coordinates offset by the margins.
        int oldHeight = ((Integer) rawfile.getParameter("image_height")).intValue();
        int oldWidth = ((Integer) rawfile.getParameter("image_width")).intValue();
        int oldLeftMargin = ((Integer) rawfile.getParameter("image_left_margin")).intValue();
        int oldTopMargin = ((Integer) rawfile.getParameter("image_top_margin")).intValue();

        // default plus offset within image
        int nx = x + oldLeftMargin;
        int ny = y + oldTopMargin;

        // stay in bounds
        int nw = w;
        int nh = h;

        // Negative offsets are clamped to the image area's top-left corner.
        if (nx < oldLeftMargin) {
            nx = oldLeftMargin;
        }

        if (ny < oldTopMargin) {
            ny = oldTopMargin;
        }

        // The crop origin is rounded down to an even column and row, the start of a 2x2 Bayer
        // cell; for example, 7 becomes 6. The end clamp below, against the image area's right and
        // bottom edges past its margins, can move it again.
        nx = (nx / 2) * 2;
        ny = (ny / 2) * 2;

        // Example: width 100, left margin 0, w 20 and x 90 give nx 80, so the window ends on the
        // right edge.
        if (nx + nw > oldWidth + oldLeftMargin) {
            nx = oldWidth + oldLeftMargin - nw;
        }

        if (ny + nh > oldHeight + oldTopMargin) {
            ny = oldHeight + oldTopMargin - nh;
        }

        // the crop is passed to the full transform through the file's parameters
        rawfile.setParameter("image_crop_width", new Integer(nw));
        rawfile.setParameter("image_crop_height", new Integer(nh));
        rawfile.setParameter("image_crop_left_margin", new Integer(nx));
        rawfile.setParameter("image_crop_top_margin", new Integer(ny));
        // The nested call reads the crop parameters in place of the full area and reports no
        // guarded progress.
        supress = true;

        BufferedImage img = transform(image, null);
        supress = false;
        // Crop parameters are set back to null so that later full transforms cover the whole image
        // again.
        rawfile.setParameter("image_crop_width", null);
        rawfile.setParameter("image_crop_height", null);
        rawfile.setParameter("image_crop_left_margin", null);
        rawfile.setParameter("image_crop_top_margin", null);

        return img;
    }

    /**
     * Transform into a Bufferedimage
     *
     * @param image RawImage
     *
     * @return BufferedImage
     *
     * @throws OutOfMemoryError
     */
    public BufferedImage transform(RawImage image) throws OutOfMemoryError {

        return transform(image, null);
    }

    /**
     * Transform into a buffered image
     *
     * @param image RawImage
     * @param out OutputStream
     *
     * @return BufferedImage
     *
     * @throws OutOfMemoryError
     */
    public BufferedImage transform(RawImage image, OutputStream out) throws OutOfMemoryError {

        this.rawfile = image.getRawFile();
        rawfile.setProgress("Transform stage", 0);

        int imageHeight = ((Integer) rawfile.getParameter("image_height")).intValue();
        int imageWidth = ((Integer) rawfile.getParameter("image_width")).intValue();
        int leftMargin = ((Integer) rawfile.getParameter("image_left_margin")).intValue();
        int topMargin = ((Integer) rawfile.getParameter("image_top_margin")).intValue();
        int max = ((Integer) rawfile.getParameter("camera_max")).intValue();
        boolean doSat;
        // Saturation scales the YIQ chroma by crmul = 1 + saturation / 20. A zero value skips the
        // separate saturation pass for image output.
        double saturation = getParameter("Saturation");
        doSat = (getParameter("Saturation") != 0);

        // Crop parameters, when present, replace the area size and margins, so the loops below
        // walk only the crop window.
        if (rawfile.getParameter("image_crop_height") != null) {
            imageHeight = ((Integer) rawfile.getParameter("image_crop_height")).intValue();
        }

        if (rawfile.getParameter("image_crop_width") != null) {
            imageWidth = ((Integer) rawfile.getParameter("image_crop_width")).intValue();
        }

        if (rawfile.getParameter("image_crop_left_margin") != null) {
            leftMargin = ((Integer) rawfile.getParameter("image_crop_left_margin")).intValue();
        }

        if (rawfile.getParameter("image_crop_top_margin") != null) {
            topMargin = ((Integer) rawfile.getParameter("image_crop_top_margin")).intValue();
        }

        BufferedImage result = null;

        // ExceptionHandler for Out of Memory
        try {

            // image must smaller then (-4) because 2 left and 2 right edges are not
            // transformed
            if (out == null) {
                result = new BufferedImage((imageWidth - 4), (imageHeight - 4), BufferedImage.TYPE_INT_RGB);
            }
        } catch (OutOfMemoryError err1) {
            // The error is reported on standard output, and a new OutOfMemoryError with no message
            // is thrown in its place.
            System.out.println("Out of Memory while aquiring BufferedImage!");

            throw new OutOfMemoryError();
        }

        // ExceptionHandler for Out of Memory
        try {
            if (out == null) {
                // Only the image path has a raster. For stream output, result stays null.
                dbuff = ((DataBufferInt) result.getRaster().getDataBuffer()).getData();
            }
        } catch (OutOfMemoryError err2) {
            System.out.println("Out of Memory while aquiring data array!");

            throw new OutOfMemoryError();
        }

        // Returns one lookup table per colour, indexed by raw sample value and built from the
        // contrast, brightness, gamma, clip and white balance settings.
        int[][] t = TransformUtils.getColorMatrices(image, getParameter("Contrast"), getParameter("Brightness"), getParameter("Gamma"),
                getParameter("Clip low"), getParameter("Clip high"), getParameter("White Balance temperature"));

        int[] redTable = t[0];
        int[] greenTable = t[1];
        int[] blueTable = t[2];

        // find the positions of red, green and blue in the 2x2 Bayer cell
        int rx = 0;
        int ry = 0;
        int bx = 0;
        int by = 0;
        int gx = 0;
        int gy = 0;

        // The filter holds a 2-bit colour code per 2x2 cell position at bit offset 2 * (2 * y +
        // x): code 0 marks red, 1 green, 2 blue. For example, x 1 and y 1 read bits 6 and 7. If a
        // code occurs twice, the later cell in scan order wins.
        int filter = ((Integer) rawfile.getParameter("bayer_filter")).intValue();

        for (int y = 0; y < 2; y++) {

            for (int x = 0; x < 2; x++) {

                if (((filter >> ((((y << 1) & 14) + (x & 1)) << 1)) & 3) == 0) {
                    rx = x;
                    ry = y;
                }

                if (((filter >> ((((y << 1) & 14) + (x & 1)) << 1)) & 3) == 1) {
                    gx = x;
                    gy = y;
                }

                if (((filter >> ((((y << 1) & 14) + (x & 1)) << 1)) & 3) == 2) {
                    bx = x;
                    by = y;
                }
            }
        }

        int gree = 0, blu = 0, re = 0;
        double crmul = (1d + saturation / 20d);
        float[] hsb = new float[3];
        int dne, dse, dnw, dsw;

        dne = dse = dnw = dsw = 0;

        double k1 = 1.5d;
        double k2 = .5d;
        double k3 = 5.3d;

        boolean[] di = new boolean[8];
        int dx[] = new int[8], dy[] = new int[8];
        int dpos = 0, loc = 0;

        int[] rgb = new int[3];
        int oldy = -1;
        int testmin = 0, testmax = 0;
        double temptres = 0d;

        // transform stuff
        int wc = 0, hc = 0;
        int stages = 1;
        // 5 rows of an 8 column ring buffer holding the 5x5 neighbourhood
        int[] data = new int[8 * 5];
        int xshift = 0;
        // One output row for the stream: 6 bytes per pixel, the red, green and blue 16-bit values
        // each low byte first.
        byte buf[] = new byte[(imageWidth - 4) * 6];

        // Both loops skip 2 samples on every side, which the 5x5 window needs, giving (width - 4)
        // x (height - 4) pixels.
        for (int y = topMargin + 2; y < (imageHeight - 2 + topMargin); y++) {

            // Reset to -1 so the first pixel of each row, which reloads the whole window, runs
            // with xshift 0.
            xshift = -1;

            for (int x = leftMargin + 2; x < (imageWidth - 2 + leftMargin); x++) {

                xshift++;

                if (x == leftMargin + 2) {

                    // reload all data and process
                    for (int y1 = -2; y1 < 3; y1++) {

                        for (int x1 = -2; x1 < 3; x1++) {

                            // A sample counts as red or blue when both coordinate parities match
                            // that colour's cell position; every other sample goes through the
                            // green table.
                            if ((((x + x1) & 1) == rx) && (((y + y1) & 1) == ry)) {
                                data[(y1 + 2) * 8 + (x1 + 2)] = redTable[image.getXY(x + x1, y + y1)];
                            } else if ((((x + x1) & 1) == bx) && (((y + y1) & 1) == by)) {
                                data[(y1 + 2) * 8 + (x1 + 2)] = blueTable[image.getXY(x + x1, y + y1)];
                            } else {
                                data[(y1 + 2) * 8 + (x1 + 2)] = greenTable[image.getXY(x + x1, y + y1)];
                            }
                        }
                    }
                } else {

                    // only the new right-hand column is loaded
                    for (int y1 = -2; y1 < 3; y1++) {

                        // The incoming column x + 2 goes to ring column (4 + xshift) & 7, and the
                        // window spans columns xshift to xshift + 4 modulo 8: xshift 5 uses 5, 6,
                        // 7, 0, 1. A ring of 8 lets the index wrap with & 7.
                        for (int x1 = 2; x1 < 3; x1++) {

                            if ((((x + x1) & 1) == rx) && (((y + y1) & 1) == ry)) {
                                data[(y1 + 2) * 8 + (x1 + 2 + xshift & 7)] = redTable[image.getXY(x + x1, y + y1)];
                            } else if ((((x + x1) & 1) == bx) && (((y + y1) & 1) == by)) {
                                data[(y1 + 2) * 8 + (x1 + 2 + xshift & 7)] = blueTable[image.getXY(x + x1, y + y1)];
                            } else {
                                data[(y1 + 2) * 8 + (x1 + 2 + xshift & 7)] = greenTable[image.getXY(x + x1, y + y1)];
                            }
                        }
                    }
                }

                // pick the kernels by the colour at this position
                int[] mask;

                // At a red site, red is the mapped sample itself and green and blue are
                // interpolated; a blue site works the same way.
                if (((((x + 0) & 1) == rx) && (((y + 0) & 1) == ry))) {
                    mask = GatR;
                    gree = multiple(mask, data, xshift);
                    mask = RorBatBorR;
                    blu = multiple(mask, data, xshift);
                    re = redTable[image.getXY(x + 0, y + 0)];
                } else if (((((x + 0) & 1) == bx) && (((y + 0) & 1) == by))) {
                    mask = GatB;
                    gree = multiple(mask, data, xshift);
                    mask = RorBatBorR;
                    re = multiple(mask, data, xshift);
                    blu = blueTable[image.getXY(x + 0, y + 0)];
                } else {
                    // At a green site on red's row, the red neighbours are left and right, so the
                    // same-row kernel applies; otherwise red lies above and below. Blue's kernel
                    // is chosen the same way from its own row.
                    if (((y + 0) & 1) == ry) {
                        mask = RorBatGsameRow;
                    }
                    else {
                        mask = RorBatGsameCol;
                    }

                    re = multiple(mask, data, xshift);

                    if (((y + 0) & 1) == by) {
                        mask = RorBatGsameRow;
                    }
                    else {
                        mask = RorBatGsameCol;
                    }

                    blu = multiple(mask, data, xshift);
                    gree = greenTable[image.getXY(x + 0, y + 0)];
                }

                // limit check
                if (gree < 0) gree = 0;

                if (blu < 0) blu = 0;

                if (re < 0) re = 0;

                if (gree > 255) gree = 255;

                if (blu > 255) blu = 255;

                if (re > 255) re = 255;

                // setup for one pass processing
                int s = (re << 16) + (gree << 8) + (blu);

                if (out == null) {
                    // Each row fills exactly width - 4 entries, so loc runs on across rows without
                    // being reset.
                    dbuff[loc++] = s;
                } else {
                    double yy = 0.299 * re + 0.587 * gree + 0.114 * blu;
                    double i = 0.596 * re - 0.274 * gree - 0.322 * blu;
                    double q = 0.212 * re - 0.523 * gree + 0.311 * blu;

                    i *= crmul;
                    q *= crmul;

                    re = (int) (yy + 0.956 * i + 0.621 * q);
                    gree = (int) (yy - 0.272 * i - 0.647 * q);
                    blu = (int) (yy - 1.105 * i + 1.702 * q);

                    // limit check
                    if (re < 0) re = 0;

                    if (blu < 0) blu = 0;

                    if (gree < 0) gree = 0;

                    if (re > 65535) re = 65535;

                    if (blu > 65535) blu = 65535;

                    if (gree > 65535) gree = 65535;

                    // Bytes go to the pixel's column within the row, so buf is overwritten row
                    // after row without clearing.
                    buf[((x - (2 + leftMargin)) * 6) + 0] = (byte) (re & 255);
                    buf[((x - (2 + leftMargin)) * 6) + 1] = (byte) (re >>> 8 & 255);
                    buf[((x - (2 + leftMargin)) * 6) + 2] = (byte) (gree & 255);
                    buf[((x - (2 + leftMargin)) * 6) + 3] = (byte) (gree >>> 8 & 255);
                    buf[((x - (2 + leftMargin)) * 6) + 4] = (byte) (blu & 255);
                    buf[((x - (2 + leftMargin)) * 6) + 5] = (byte) (blu >>> 8 & 255);
                }
            }

            // Each finished row is written as one block before the next row starts.
            if (out != null) {

                try {
                    // On a write failure the trace is printed and an UncheckedIOException thrown.
                    // The stream may by then hold part of the image.
                    out.write(buf);
                } catch (IOException e) {
                    e.printStackTrace();

                    throw new UncheckedIOException(e);
                }
            }

            // A percentage, y over the area height, is reported on every 64th row, where y mod 64
            // is 1.
            if ((y & 63) == 1)
                if (stages == 1) {
                    if (!supress) rawfile.setProgress("Transform stage", 100 * y / imageHeight);
                } else {
                    if (!supress) rawfile.setProgress("Transform stage", 80 * y / imageHeight);
                }
        }

        // end of loop, here saturation
        if (doSat && out == null) {

            // This is the same YIQ step as the stream path, applied to the finished image and
            // clamped to 8 bits. Progress moves from 80 toward 100 every 131072 pixels.
            for (int a = 0; a < dbuff.length; a++) {
                int s = dbuff[a];

                re = (s >>> 16) & 0xff;
                gree = (s >>> 8) & 0xff;
                blu = s & 0xff;

                double yy = 0.299 * re + 0.587 * gree + 0.114 * blu;
                double i = 0.596 * re - 0.274 * gree - 0.322 * blu;
                double q = 0.212 * re - 0.523 * gree + 0.311 * blu;

                i *= crmul;
                q *= crmul;

                re = (int) (yy + 0.956 * i + 0.621 * q);
                gree = (int) (yy - 0.272 * i - 0.647 * q);
                blu = (int) (yy - 1.105 * i + 1.702 * q);

                // limit check
                if (re < 0) re = 0;

                if (blu < 0) blu = 0;

                if (gree < 0) gree = 0;

                if (re > 255) re = 255;

                if (blu > 255) blu = 255;

                if (gree > 255) gree = 255;

                s = (re << 16) + (gree << 8) + blu;
                dbuff[a] = s;

                if (((a & 131071) == 1) && (supress == false)) rawfile.setProgress("Transform stage", 80 + 20 * a / dbuff.length);
            }
        }

        if (supress == false) rawfile.setProgress("Transform stage", 100);

        // end of loop, here optional scale and rotation of the image; a stream holds the rows as
        // they are
        if (out == null && rawfile.getParameter("scale_y") != null) {
            // Odd rows are interpolated: even rows copy row y / 2, and odd rows average rows y / 2
            // and y / 2 + 1 per channel. With ys 2 and 100 source rows, 199 rows result, and row
            // 198 copies row 99. Column 0 and the last column are not written and stay black.
            int ys = ((Integer) rawfile.getParameter("scale_y")).intValue();

            BufferedImage newResult = new BufferedImage(result.getWidth(), (result.getHeight() * ys) - 1, BufferedImage.TYPE_INT_RGB);

            for (int y = 0; y < newResult.getHeight(); y++) {

                for (int x = 1; x < newResult.getWidth() - 1; x++) {

                    if ((y & 1) == 0) {
                        newResult.setRGB(x, y, result.getRGB(x, (y / 2)));
                    } else {
                        int s2 = result.getRGB(x, (y / 2));
                        int s5 = result.getRGB(x, (y / 2) + 1);

                        int r = (((s2 >>> 16) & 0xff) + ((s5 >>> 16) & 0xff)) >>> 1;
                        int g = (((s2 >>> 8) & 0xff) + ((s5 >>> 8) & 0xff)) >>> 1;
                        int b = ((s2 & 0xff) + (s5 & 0xff)) >>> 1;

                        newResult.setRGB(x, y, (r << 16) + (g << 8) + b);
                    }
                }
            }

            result = null;

            // The scaled image is returned in place of the demosaiced one, and no rotation is
            // applied in this case.
            return newResult;
        } else if (out == null && rawfile.getParameter("image_45deg") != null) {
            rawfile.setProgress("45 Degree rotate", 0);

            int iwide = result.getWidth();
            int ihigh = result.getHeight();
            int i = iwide;
            int[] in = new int[iwide]; // input (half) row

            for (i = 0; (i < iwide) && (result.getRGB(i, 0) == 0); i++) { /* Find first valid image column */
            }
            ;

            int o_high = ((iwide - 2143) << 1) - 4;             // height of the rotated image
            i = iwide;

            while (--i > 0 && (result.getRGB(i, 0) == 0)) {
            } // find last valid image columm

            int o_wide = 2143;

            int rr = 0;
            int pix = 0;
            // Holds the rotated samples at half the horizontal output resolution; cells that no
            // input reaches stay 0.
            int mid[] = new int[o_high * o_wide];

            for (int irow = 0; irow < ihigh; irow++) {

                for (int icol = 0; icol < iwide; icol++) {
                    // orow grows with irow + icol, and ocol with half of icol - irow, so each
                    // input pixel lands on a diagonal grid. Only targets strictly between 0 and
                    // the buffer limits are kept; the others are dropped.
                    int orow = irow + icol - o_wide + 5;
                    int ocol = ((icol - irow) + o_wide - 1) / 2;

                    if ((orow < o_high) && (ocol < o_wide) && (orow > 0) && (ocol > 0)) {
                        mid[orow * o_wide + ocol] = result.getRGB(icol, rr);
                    }
                }

                rr++;
            }

            // fill the output, averaging the neighbours for the gaps between diagonal samples
            BufferedImage newResult = new BufferedImage((o_wide) * 2, o_high, BufferedImage.TYPE_INT_RGB);
            // rr counts output rows from 0 while orow starts at 1, so output row rr takes mid row
            // rr + 1; the last output row and column 0 are left black.
            int midd = 0;
            rr = 0;

            for (int orow = 1; orow < o_high; orow++) {

                for (int ocol = 1; ocol < (2 * o_wide); ocol++) {
                    // Each mid column feeds two output columns. Where orow + ocol is even, the
                    // stored sample is copied. Where it is odd, four neighbours are averaged per
                    // channel by summing and shifting right by 2: above, below, and the cells at
                    // offsets -(orow & 1) and 1 - (orow & 1).
                    pix = orow * o_wide + (ocol / 2);

                    if (((orow + ocol) & 1) == 1) {

                        // The bound check keeps pix + o_wide inside mid on the last rows; points
                        // that fail it stay black.
                        if ((orow - 1) < o_high - 2 && (ocol - 1 < 2 * (o_wide) - 2)) {
                            int r = (((mid[pix + (-o_wide)] & 0xff0000) >>> 16) + ((mid[pix + (0 - (orow & 1))] & 0xff0000) >>> 16)
                                    + ((mid[pix + (o_wide)] & 0xff0000) >>> 16) + ((mid[pix + (1 - (orow & 1))] & 0xff0000) >>> 16)) >>> 2;
                            int g = (((mid[pix + (-o_wide)] & 0xff00) >>> 8) + ((mid[pix + (0 - (orow & 1))] & 0xff00) >>> 8)
                                    + ((mid[pix + (o_wide)] & 0xff00) >>> 8) + ((mid[pix + (1 - (orow & 1))] & 0xff00) >>> 8)) >>> 2;
                            int b = ((mid[pix + (-o_wide)] & 0xff) + (mid[pix + (0 - (orow & 1))] & 0xff) + (mid[pix + (o_wide)] & 0xff)
                                    + (mid[pix + (1 - (orow & 1))] & 0xff)) >>> 2;

                            newResult.setRGB(ocol, rr, (r << 16) + (g << 8) + b);
                        }
                    } else {
                        newResult.setRGB(ocol, rr, mid[pix]);
                    }
                }

                rr++;
            }

            if (!supress) rawfile.setProgress("45 Degree rotate", 100);

            return newResult;
        }

        // Null for stream output, since no image was made.
        return result;
    }

    /**
     * Applies a 5x5 kernel to the ring buffer and divides the sum by 16.
     *
     * @param a the kernel
     * @param b the ring buffer
     * @param xshift the column offset in the ring buffer
     *
     * @return the filtered value
     */
    public int multiple(int[] a, int[] b, int xshift) {
        // The sum is kept in a long. Kernel row x1 pairs with ring row x1 and ring column (y1 +
        // xshift) & 7, since + binds tighter than &. Division by 16 truncates toward zero, and the
        // caller clamps the result to 0..255.
        long val = 0;

        for (int x1 = 0; x1 < 5; x1++) {

            for (int y1 = 0; y1 < 5; y1++)
                val += (a[x1 * 5 + y1] * b[(x1 * 8) + (y1 + xshift & 7)]);
        }

        val = val / 16L;

        return (int) val;
    }

}
