package net.obnelin.rawlib;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.ArrayList;
import java.util.Collection;

/**
 * A Quick no-interpolation transform strategy.
 * 
 * Doesn't do any filtering so output will not be particularly smooth. 2x2
 * blocks for each pixel.
 * 
 */
public class QuickNoInterpolationTransformStrategy implements TransformStrategy {
	/** The raw file we are servicing */
	private RawFile rawfile = null;

	/** The gamma adjustment */
	public static final String PARAM_GAMMA = "Gamma";
	/** The contrast adjustment */
	public static final String PARAM_CONTRAST = "Contrast";
	/** The brightness adjustment */
	public static final String PARAM_BRIGHTNESS = "Brightness";
	/** The saturation adjustment */
	public static final String PARAM_SATURATION = "Saturation";
	/** White Balance Temperature */
	public static final String PARAM_WBKELVIN = "White Balance temperature";
	/** The minimum intensity clip level adjustment */
	public static final String PARAM_MINCLIP = "Clip low";
	/** The maximum intensity clip level adjustment */
	public static final String PARAM_MAXCLIP = "Clip high";

	/** The list of parameter names */
	private String[] names = { PARAM_GAMMA, PARAM_CONTRAST, PARAM_BRIGHTNESS, PARAM_SATURATION, PARAM_WBKELVIN, PARAM_MINCLIP, PARAM_MAXCLIP };

	/** The minimum values for the parameters */
	private int[] mins = { 10, -30, -49, 0, 0, 0, 512 };

	/** The maximum values for the parameters */
	private int[] maxs = { 40, 30, 200, 50, 20000, 511, 4096 };

	/**
	 * Our current values for each of the parameters above.
	 */
	private int[] values = { 22, 0, 0, 0, 0, 0, 4095 };

	/** Current progress */
	private double progress = 0.0;

	/** List of parameter names */
	private Collection namesCollection = null;

	/** Construct and initialise the parameters */
	public QuickNoInterpolationTransformStrategy() {
		// The order of names fixes each parameter's index, so mins, maxs and values must stay in
		// the same order as this array.
		namesCollection = new ArrayList();
		for (int i = 0; i < names.length; i++) {
			namesCollection.add(names[i]);
		}
	}

	/**
	 * Retrieve the list of parameters names that this strategy uses
	 * 
	 * @return a Collection of the parameter names (Strings)
	 */
	public Collection getParameterNames() {
		return namesCollection;
	}

	/**
	 * Get the current value a transform parameter
	 * 
	 * @return current parameter value
	 * @param key
	 *            name of the parameter
	 */
	public int getParameter(String key) {
		// An unknown key gives index -1, so this throws ArrayIndexOutOfBoundsException.
		return values[getIndex(key)];
	}

	/**
	 * Set a parameter
	 * 
	 * @param key
	 *            parameter name
	 * @param value
	 *            new value for the parameter
	 */
	public void setParameter(String key, int value) {
		// The value is stored as given; getMin and getMax report the range, but nothing here holds
		// the value to it.
		values[getIndex(key)] = value;
	}

	/**
	 * Get the maximum value for a parameter
	 * 
	 * @return the max this can go to
	 * @param key
	 *            name of parameter
	 */
	public int getMax(String key) {
		return maxs[getIndex(key)];
	}

	/**
	 * Get the minimum value for a parameter
	 * 
	 * @return the min this can go to
	 * @param key
	 *            name of parameter
	 */
	public int getMin(String key) {
		return mins[getIndex(key)];
	}

	/**
	 * Private function to find the index of a particular parameter
	 * 
	 * @return the index of the parameter
	 * @param key
	 *            the name of the paramter
	 */
	private int getIndex(String key) {
		// indexOf matches by equals and returns -1 when absent; the cast holds because the
		// constructor always builds an ArrayList.
		return ((ArrayList) namesCollection).indexOf(key);
	}

	/**
	 * Transform the raw image data into a BufferedImage
	 * 
	 * @return converted buffered image
	 * @param image
	 *            actual raw data
	 */
	public BufferedImage transform(RawImage image) throws OutOfMemoryError {
		rawfile = image.getRawFile();

		rawfile.setProgress("Transform stage", 0);

		int imageHeight = ((Integer) rawfile.getParameter("image_height")).intValue();
		int imageWidth = ((Integer) rawfile.getParameter("image_width")).intValue();
		int leftMargin = ((Integer) rawfile.getParameter("image_left_margin")).intValue();
		int topMargin = ((Integer) rawfile.getParameter("image_top_margin")).intValue();

		int max = ((Integer) rawfile.getParameter("camera_max")).intValue();
		double saturation = getParameter(QuickNoInterpolationTransformStrategy.PARAM_SATURATION);

		// faster loop if we don't do saturation
		boolean doSat = false;
		if (getParameter(QuickNoInterpolationTransformStrategy.PARAM_SATURATION) != 0) {
			doSat = true;
		}

		// optionally reduce size
		int mx = 2, my = 2;
		// Only the presence of this key matters. It reads one 2x2 cell per 16x16 block, so a width
		// of 3000 gives 187 columns instead of 1500.
		if (rawfile.getParameter("doreallyreallyquick") != null) {
			mx = 16;
			my = 16;
		}

		// create the image
		BufferedImage result = new BufferedImage(imageWidth / mx, imageHeight / my, BufferedImage.TYPE_INT_RGB);
		// TYPE_INT_RGB is backed by a DataBufferInt, so pixels are written straight into the
		// raster as 0xRRGGBB at index y * width + x.
		int[] dbuff = ((java.awt.image.DataBufferInt) result.getRaster().getDataBuffer()).getData();

		// Setup tables for enhancements.
		int t[][] = TransformUtils.getColorMatrices(image, getParameter(QuickNoInterpolationTransformStrategy.PARAM_CONTRAST), getParameter(QuickNoInterpolationTransformStrategy.PARAM_BRIGHTNESS),
				getParameter(QuickNoInterpolationTransformStrategy.PARAM_GAMMA), getParameter(QuickNoInterpolationTransformStrategy.PARAM_MINCLIP), getParameter(QuickNoInterpolationTransformStrategy.PARAM_MAXCLIP),
				getParameter(QuickNoInterpolationTransformStrategy.PARAM_WBKELVIN));
		// Tables are indexed by raw sample value. The fast path packs entries without clamping, so
		// they must lie in 0..255.
		int[] redTable = t[0];
		int[] greenTable = t[1];
		int[] blueTable = t[2];

		// find the screen filter arrangement
		int rx = 0, ry = 0, bx = 0, by = 0, gx = 0, gy = 0;
		// Two bits per site of the first 2x2 cell, shifted by 0, 2, 4 and 6 for (0,0), (0,1),
		// (1,0) and (1,1); 0 is red, 1 green, 2 blue. With two green sites, the later one in row
		// order wins.
		int filter = ((Integer) rawfile.getParameter("bayer_filter")).intValue();
		for (int y = 0; y < 2; y++) {
			for (int x = 0; x < 2; x++) {
				if ((filter >> (((y << 1 & 14) + (x & 1)) << 1) & 3) == 0) {
					rx = x;
					ry = y;
				}
				if ((filter >> (((y << 1 & 14) + (x & 1)) << 1) & 3) == 1) {
					gx = x;
					gy = y;
				}
				if ((filter >> (((y << 1 & 14) + (x & 1)) << 1) & 3) == 2) {
					bx = x;
					by = y;
				}
			}
		}

		// actually generate the colour buffered image
		int gree = 0, blu = 0, re = 0;

		// Integer division drops a trailing odd row or column.
		int nW = imageWidth / mx;
		int nH = imageHeight / my;
		// Saturation 0..50 gives 1.0..3.5; for example, 10 gives 1.5.
		double crmul = (1.0 + saturation / 20.0); // saturation multiplier

		float[] hsb = new float[3];

		// Each output pixel takes one red, one green and one blue sample from its cell, with no
		// averaging.
		for (int y = 0; y < nH; y++) {
			for (int x = 0; x < nW; x++) {

				// 2x2
				re = (redTable[image.getXY(x * mx + leftMargin + rx, y * my + topMargin + ry)]);
				gree = (greenTable[image.getXY(x * mx + leftMargin + gx, y * my + topMargin + gy)]);
				blu = (blueTable[image.getXY(x * mx + leftMargin + bx, y * my + topMargin + by)]);

				if (!doSat) {
					// faster path for no enhancements
					int s = (re << 16) + (gree << 8) + blu;
					dbuff[y * nW + x] = s;
				}
				else {
					// saturation via YIQ
					double yy = 0.299 * re + 0.587 * gree + 0.114 * blu;
					double i = 0.596 * re - 0.274 * gree - 0.322 * blu;
					double q = 0.212 * re - 0.523 * gree + 0.311 * blu;
					i *= crmul;
					q *= crmul;
					re = (int) (yy + 0.956 * i + 0.621 * q);
					gree = (int) (yy - 0.272 * i - 0.647 * q);
					blu = (int) (yy - 1.105 * i + 1.702 * q);
					// The inverse can leave 0..255. Without clamping, a channel would spill into
					// its neighbour's bits when packed.
					if (re < 0) {
						re = 0;
					}
					if (blu < 0) {
						blu = 0;
					}
					if (gree < 0) {
						gree = 0;
					}
					if (re > 255) {
						re = 255;
					}
					if (blu > 255) {
						blu = 255;
					}
					if (gree > 255) {
						gree = 255;
					}
					int s = (re << 16) + (gree << 8) + blu;
					dbuff[y * nW + x] = s;
				}
			}
			// Reports on rows 1, 65, 129 and so on, which limits listener calls.
			if ((y & 63) == 1) {
				progress = 100.0 * y / nH;
				rawfile.setProgress("Transform stage", (int) progress);
			}
		}

		rawfile.setProgress("Transform stage", 100);

		// vertical stretch, interpolating the in-between rows
		if (rawfile.getParameter("scale_y") != null) {
			// Rows are addressed as y / 2. With ys of 2, a height of 100 gives 199 rows, and the
			// last row copies source row 99.
			int ys = ((Integer) rawfile.getParameter("scale_y")).intValue();
			BufferedImage newResult = new BufferedImage(result.getWidth(), result.getHeight() * (ys) - 1, BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < newResult.getHeight(); y++) {
				// Starting at 1 and stopping before the last column keeps x - 1 and x + 1 in
				// range; the two edge columns stay black.
				for (int x = 1; x < newResult.getWidth() - 1; x++) {
					if (y % 2 == 0) { // copy
						newResult.setRGB(x, y, result.getRGB(x, y / 2));
					}
					else { // interpolate
						int s1 = result.getRGB(x - 1, y / 2);
						int s2 = result.getRGB(x, y / 2);
						int s3 = result.getRGB(x + 1, y / 2);
						int s4 = result.getRGB(x - 1, y / 2 + 1);
						int s5 = result.getRGB(x, y / 2 + 1);
						int s6 = result.getRGB(x + 1, y / 2 + 1);

						// Six 8-bit values sum to at most 1530, so dividing by 6 stays within
						// 0..255.
						int r = (((s1 >>> 16) & 0xff) + ((s2 >>> 16) & 0xff) + ((s3 >>> 16) & 0xff) + ((s4 >>> 16) & 0xff) + ((s5 >>> 16) & 0xff) + ((s6 >>> 16) & 0xff)) / 6;
						int g = (((s1 >>> 8) & 0xff) + ((s2 >>> 8) & 0xff) + ((s3 >>> 8) & 0xff) + ((s4 >>> 8) & 0xff) + ((s5 >>> 8) & 0xff) + ((s6 >>> 8) & 0xff)) / 6;
						int b = ((s1 & 0xff) + (s2 & 0xff) + (s3 & 0xff) + (s4 & 0xff) + (s5 & 0xff) + (s6 & 0xff)) / 6;
						newResult.setRGB(x, y, (r << 16) + (g << 8) + b);
					}
				}
			}
			result = null;
			// Returning here means image_45deg is never applied when scale_y is set.
			return newResult;
		}

		// sensors laid out at 45 degrees: rotate the image back
		if (rawfile.getParameter("image_45deg") != null) {
			rawfile.setProgress("45 Degree rotate", 0);
			int iwide = result.getWidth(), ihigh = result.getHeight(), ii;
			int in[] = new int[iwide];

			// first find the black level in row 1, max 2x image size
			for (ii = 0; ii < iwide * 2 && image.getXY(ii, 1) == 0; ii++) {
			}
			// These scans read raw row 1, which is twice the result width because mx is 2. If the
			// first non-zero sample is at 400 with iwide 1000, ohigh is (1000 - 200) * 2 - 4 =
			// 1596.
			int ohigh = (iwide - ii / 2) * 2 - 4;

			for (ii = iwide * 2 - 1; ii > 0 && image.getXY(ii, 1) == 0; ii--) {
			}
			int owide = ii / 2;

			// allocate rotated image plus border
			int mid[] = new int[ohigh * owide];
			int orow, ocol, icol, rr = 0, pix;

			// read the image in rotated
			for (int irow = 0; irow < ihigh; irow++) {
				for (icol = 0; icol < iwide; icol++) {
					// rotate
					orow = irow + icol - owide + 5;
					ocol = (icol - irow + owide - 1) / 2;
					// Row 0 and column 0 of mid are never written, so they stay zero.
					if (orow < ohigh && ocol < owide && orow > 0 && ocol > 0) {
						mid[orow * owide + ocol] = result.getRGB(icol, rr);
					}
				}
				rr++;
			}

			// Each mid pixel yields two output columns; pix = orow * owide + ocol / 2.
			BufferedImage newResult = new BufferedImage(owide * 2, ohigh, BufferedImage.TYPE_INT_RGB);
			int r, g, b, midd = 0;
			rr = 0;

			// de-interlace read scan lines
			for (orow = 1; orow < ohigh; orow++) {
				// orow starts at 1 while rr starts at 0, so only ohigh - 1 rows are filled and the
				// last output row stays black.
				for (ocol = 0; ocol < owide * 2; ocol++) {
					pix = orow * owide + ocol / 2;

					// Addition binds before &, so this tests the parity of orow + ocol.
					if ((orow + ocol & 1) == 1) {

						// interpolate from the four neighbours
						if (orow - 1 < ohigh - 2 && ocol - 1 < owide * 2 - 2) {

							// The guard keeps orow + 1 and the right neighbour inside mid. The
							// four terms are above, below and the two horizontal neighbours, and
							// >>> 2 averages their sum.
							r = ((mid[-owide + pix] & 0xff0000) >>> 16) + ((mid[0 - (orow & 1) + pix] & 0xff0000) >>> 16) + ((mid[owide + pix] & 0xff0000) >>> 16)
									+ ((mid[1 - (orow & 1) + pix] & 0xff0000) >>> 16) >>> 2;
							g = ((mid[-owide + pix] & 0xff00) >>> 8) + ((mid[0 - (orow & 1) + pix] & 0xff00) >>> 8) + ((mid[owide + pix] & 0xff00) >>> 8)
									+ ((mid[1 - (orow & 1) + pix] & 0xff00) >>> 8) >>> 2;
							b = (mid[-owide + pix] & 0xff) + (mid[0 - (orow & 1) + pix] & 0xff) + (mid[owide + pix] & 0xff) + (mid[1 - (orow & 1) + pix] & 0xff) >>> 2;
							newResult.setRGB(ocol, rr, (r << 16) + (g << 8) + b);
						}
					}
					else {
						// copy
						newResult.setRGB(ocol, rr, (mid[pix]));
					}
				}
				rr++;
			}
			rawfile.setProgress("45 Degree rotate", 100);
			return newResult;
		}

		return result;
	}
}
