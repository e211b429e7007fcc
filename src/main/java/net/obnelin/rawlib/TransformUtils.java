/*
 * Removes the sensor black level from Bayer raw data, applies per-channel white-balance
 * multipliers, and builds per-channel tone lookup tables. performPreMultiply reads the 2x2 colour
 * layout from the file's bayer_filter parameter and gets the black level from getBlackLevel, which
 * stores its result in the file's parameters. It then rewrites every pixel in place, and a flag on
 * the RawFile stops a second pass. getColorMatrices picks white-balance factors and fits a tone
 * curve between the clip points. It saves that curve on the file and maps every input level
 * through it, once per channel.
 */
package net.obnelin.rawlib;

public class TransformUtils {

    /**
     * Pre-multiply raw image by adjusting white balance.
     */
    protected static void performPreMultiply(RawImage image) {
        RawFile file = image.getRawFile();
        // The scaling rewrites pixels in place, so running it again would multiply values that
        // have already been scaled.
        if (file.isPreMulDone) {
            return;
        }
        int filters;
        int x, y;
        int val;
        // A colour whose code never appears in the filter word keeps position 0,0. If a code
        // appears in two cells, the later cell in the row-major scan wins.
        int rCol = 0, rRow = 0, bCol = 0, bRow = 0, gCol =0, gRow=0;
        filters = (Integer)file.getParameter("bayer_filter");
        // locate the red, green and blue cells of the 2x2 bayer pattern
        for (y = 0; y < 2; y++) {
            for (x = 0; x < 2; x++) {
                // (y << 1 & 14) is 0 or 2, adding x & 1 gives 0 to 3, and doubling gives a bit
                // offset of 0, 2, 4 or 6. The two-bit field there holds 0 for red, 1 for green and
                // 2 for blue; for example, x=1, y=1 reads bits 6 and 7.
                if ((filters >> (((y << 1 & 14) + (x & 1)) << 1) & 3) == 0) {
                    rCol = x; rRow = y;
                }
                if ((filters >> (((y << 1 & 14) + (x & 1)) << 1) & 3) == 1) {
                    gCol = x; gRow = y;
                }
                if ((filters >> (((y << 1 & 14) + (x & 1)) << 1) & 3) == 2) {
                    bCol = x; bRow = y;
                }
            }
        }
        /// premultiply
        double rMul = (Double)file.getParameter("camera_red");
        double gMul = (Double)file.getParameter("camera_green");
        double bMul = (Double)file.getParameter("camera_blue");
        // May sample the left border and cache the result on the file before any pixel is changed.
        int blackLevel = getBlackLevel(image);
        // The image must be a BayerRawImage, otherwise the cast throws ClassCastException.
        BayerRawImage bayerImage = (BayerRawImage)image;
        for (y = 0; y < bayerImage.getHeight(); y++) {
            for (x = 0; x < bayerImage.getWidth(); x++) {
                // Example: a raw value of 600 with black level 100 and rMul 2.0 becomes 500, then
                // 1000. A raw value of 80 clamps to 0.
                val = bayerImage.getXY(x, y) - blackLevel;
                if (val < 0) { val = 0; }
                if ((x & 1) == rCol && (y & 1) == rRow) {
                    bayerImage.setXY(x, y, (int)(1.0 * val * rMul));
                } else if ((x & 1) == bCol && (y & 1) == bRow) {
                    bayerImage.setXY(x, y, (int)(1.0 * val * bMul));
                } else {
                    bayerImage.setXY(x, y, (int)(1.0 * val * gMul));

                }
            }
        }
        // The flag is set only after every pixel has been scaled.
        file.isPreMulDone = true;
    }

    /**
     * Returns a measured black level.
     */
    protected static int getBlackLevel(RawImage image) {
        RawFile file = image.getRawFile();
        // A preset or earlier measured value skips the border scan. The measurement below is saved
        // under the same key, so later calls return at once.
        if (file.getParameter("camera_black_level") != null) {
            return (Integer)file.getParameter("camera_black_level");
        }
        int blackLevel = 0;
        int count = 0;
        int temp = 0;
	/* find the average left black border */
        int imageHeight = (Integer)file.getParameter("image_height");
        int imageWidth = (Integer)file.getParameter("image_width");
        int imageLeftMargin = (Integer)file.getParameter("image_left_margin");
        int imageTopMargin = (Integer)file.getParameter("image_top_margin");
        int x, y;
        // Samples rows 0 to height-2 and columns 0 to leftMargin-2. A left margin of 0 or 1
        // samples nothing and yields 0.
        for (y = 0; y < imageHeight - 1; y++) {
            for (x = 0; x < imageLeftMargin - 1; x++) {
                temp = image.getXY(x, y);
                // Zero pixels are left out of both the sum and the count. If every sampled pixel
                // is zero, count stays 0 and the level stays 0.
                if (temp > 0) {
                    blackLevel += temp;
                    count++;
                }
            }
        }
        if (count != 0) {
            // Integer division truncates: a sum of 1000 over 3 pixels gives 333.
            blackLevel /= count;
        }
	/* hack. is there a better way? */
        if ((((String)file.getParameter("model")).indexOf("D2H")) != -1) {
            blackLevel = 0;
        }
        // Zero is cached as well, so the border scan runs at most once per file.
        file.setParameter("camera_black_level", new Integer(blackLevel));
        return blackLevel;
    }

    /**
     * Builds the red, green and blue lookup tables (65535 entries each)
     * from the tone curve, the clipping points and the white balance.
     */
    protected static int[][] getColorMatrices(RawImage image,
                                              int contrast,
                                              int brightness,
                                              int gamma,
                                              int minclip,
                                              int maxclip,
                                              int wbkelvin) {
        RawFile file = image.getRawFile();
        int rgbMax = (Integer)file.getParameter("camera_max");
        int max = rgbMax;
        // Brightness lowers the curve ceiling: 50 halves camera_max, 0 leaves it as is, and 100
        // divides it by 3.
        max = (int)(max * 1 / (1.0*brightness/50 + 1));
        // Each table covers input levels 0 to 65534. Entries past the curve's length keep the 255
        // fill set below.
        int[] rMat = new int[65535];
        int[] gMat = new int[65535];
        int[] bMat = new int[65535];
        double rFactor = 1.0;
        double gFactor = 1.0;
        double bFactor = 1.0;
        // Uses the ratio of as-shot to premultiply gains, which needs camera_red to be present as
        // well.
        if (file.getParameter("camera_wb_red") != null) {
            rFactor = (Double)file.getParameter("camera_wb_red") /
              (Double)file.getParameter("camera_red");
        }
        if (file.getParameter("camera_wb_green") != null) {
            gFactor = (Double)file.getParameter("camera_wb_green") /
              (Double)file.getParameter("camera_green");
        }
        if (file.getParameter("camera_wb_blue") != null) {
            bFactor = (Double)file.getParameter("camera_wb_blue") /
              (Double)file.getParameter("camera_blue");
        }
  /* interpolate the white balance factors from the temperature table */
  	if ( wbkelvin >= WhiteBalanceFactory.WB_MIN ) {
            String[] arr = WhiteBalanceFactory.getWBTemperatureList();
            int kelvin = wbkelvin;
            int lindex = -1;
            int rindex = -1;
            // The table is ascending, so lindex ends at the last temperature not above kelvin.
            // WB_MIN being the first row keeps it from staying -1.
            for (int i = 0; i < arr.length; i++) {
            	if (new Integer(arr[i]).intValue() <= kelvin) {
                    lindex = i;
                }
            	if (new Integer(arr[i]).intValue() >= kelvin) {
                    rindex = i;
            	}
            }
            // The else branch runs only when kelvin is at or above the last row.
            if (lindex < arr.length - 1) {
                double[] lfact = WhiteBalanceFactory.getWBTemperature(arr[lindex]);
                double[] rfact = WhiteBalanceFactory.getWBTemperature(arr[lindex + 1]);
                // Example: for 5600 K, the neighbours are 5500 and 5750, with lprop 100, rprop 150
                // and span 250. The red factor is 0.6*0.921 + 0.4*0.941 = 0.929. An exact match
                // gives lprop 0 and uses that row unchanged.
                double lprop = kelvin - new Integer(arr[lindex]).intValue();
                double rprop = new Integer(arr[lindex + 1]).intValue() - kelvin;
                double span = 1.0 * lprop + rprop;
                rFactor = 1.0 * rprop / span * lfact[0] + 1.0 * lprop / span * rfact[0];
                gFactor = 1.0 * rprop / span * lfact[1] + 1.0 * lprop / span * rfact[1];
                bFactor = 1.0 * rprop / span * lfact[2] + 1.0 * lprop / span * rfact[2];
            } else {
                // Any kelvin above 20000 uses the 20000 row without extrapolating.
                double[] fact = WhiteBalanceFactory.getWBTemperature(arr[lindex]);
                rFactor = fact[0];
                gFactor = fact[1];
                bFactor = fact[2];
            }
        }
        // The check for "yes" ignores case. Each channel is replaced only when its own custom
        // value is set.
        if (file.getParameter("camera_custom_wb") != null &&
            ((String)file.getParameter("camera_custom_wb")).toLowerCase().equals("yes")) {
            if (file.getParameter("camera_cwb_red") != null) {
                rFactor = (Double)file.getParameter("camera_cwb_red");
            }
            if (file.getParameter("camera_cwb_green") != null) {
                gFactor = (Double)file.getParameter("camera_cwb_green");
            }
            if (file.getParameter("camera_cwb_blue") != null) {
                bFactor = (Double)file.getParameter("camera_cwb_blue");
            }
        }
        // A curve supplied by the file is rescaled to the brightness-adjusted max. Without one, a
        // gamma curve is generated.
        if (file.getCurve() != null) {
            int[] curve = null;
            curve = CurveFactory.createCurve(file.getCurve().getScaledInstance(max), contrast, 0.0).getCurve();
            int tVal = 0;
            int idx = 0;
            int i;
            // Pre-filling with 255 gives every input at or past the curve's length the value 255.
            for (i = 0; i < rMat.length; i++) {
  	    	rMat[i] = 255;
  	    	gMat[i] = 255;
            bMat[i] = 255;
            }
            int[] curveX = new int[curve.length];
            // Slots that the stretched copy never reaches get a value based on their half: below
            // the midpoint they read 0, from it on the curve's top value.
            for (i = 0; i < curve.length / 2; i++) { curveX[i] = 0; }
            for (i = curve.length / 2; i < curve.length; i++) { curveX[i] = curve[curve.length - 1]; }
            // Shift and stretch the curve between the clip points
            int originXCoord = (int)(1.0 * minclip / 4096 * curve.length);
            double newLength = (1.0 * curve.length - ((minclip + 4096.0 - maxclip) / 4096) * 1 * curve.length);
            double lengthRatio = 1.0 * newLength / curve.length;
            for (i = 0; i < curve.length; i++) {
                // The target index stays inside curveX only while 0 <= minclip <= maxclip <= 4096.
                // With a ratio below 1, several entries share a slot and the last write wins.
                curveX[originXCoord + (int)(1.0 * i * lengthRatio)] = curve[i];
            }
            curve = curveX;
            int[] storeTmp = new int[curve.length];
            for (i = 0; i < storeTmp.length; i++) { storeTmp[i] = curve[i]; }
            // A separate copy of the remapped curve is stored on the file.
            file.setLastUsedCurve(storeTmp);
            for (i = 0; i < curve.length; i++) {
	    	        idx = i;
	    	        // Each input level is scaled by the channel factor to pick a curve entry. For
	    	        // example, factor 1.2 at level 1000 reads entry 1200.
	    	        tVal = (int)(rFactor * idx);
	    	        if (tVal < 0) { tVal = 0; }
	    	        // Any index above length-2 jumps to the last entry. With 4096 entries, level
	    	        // 3500 times 1.2 gives 4200, which becomes 4095.
	    	        if (tVal > curve.length - 2) { tVal = curve.length - 1; }
	    	        // Curves longer than the tables would otherwise write past index 65534.
	    	        if (i < 65535) { rMat[i] = curve[tVal]; }
	    	        idx = i;
	    	        tVal = (int)(gFactor * idx);
	    	        if (tVal < 0) { tVal = 0; }
	    	        if (tVal > curve.length - 2) { tVal = curve.length - 1; }
	    	        if (i < 65535) { gMat[i] = curve[tVal]; }
	    	        idx = i;
	    	        tVal = (int)(bFactor * idx);
	    	        if (tVal < 0) { tVal = 0; }
	    	        if (tVal > curve.length - 2) { tVal = curve.length - 1; }
	    	        if (i < 65535) { bMat[i] = curve[tVal]; }
            }
        } else {
            int[] curve = null;
            // The gamma argument is tenths: 22 produces a 2.2 curve, capped at the
            // brightness-adjusted max.
            curve = CurveFactory.createCurve(1.0 * gamma / 10, contrast, 0.0, max).getCurve();
            int tVal = 0;
            int idx = 0;
            int i;
            for (i = 0; i < rMat.length; i++) {
  	    	rMat[i] = 255;
  	    	gMat[i] = 255;
            bMat[i] = 255;
            }
            // The clip remapping, curve storage and per-channel lookup below repeat the steps of
            // the file-curve branch.
            int[] curveX = new int[curve.length];
            for (i = 0; i < curve.length / 2; i++) { curveX[i] = 0; }
            for (i = curve.length / 2; i < curve.length; i++) { curveX[i] = curve[curve.length - 1]; }
            // Shift and stretch the curve between the clip points
            int originXCoord = (int)(1.0 * minclip / 4096 * curve.length);
            double newLength = (1.0 * curve.length - ((minclip + 4096.0 - maxclip) / 4096) * 1 * curve.length);
            double lengthRatio = 1.0 * newLength / curve.length;
            for (i = 0; i < curve.length; i++) {
                curveX[originXCoord + (int)(1.0 * i * lengthRatio)] = curve[i];
            }
            curve = curveX;
            int[] storeTmp = new int[curve.length];
            for (i = 0; i < storeTmp.length; i++) { storeTmp[i] = curve[i]; }
            file.setLastUsedCurve(storeTmp);
            for (i = 0; i < curve.length; i++) {
	    	        idx = i;
	    	        tVal = (int)(rFactor * idx);
	    	        if (tVal < 0) { tVal = 0; }
	    	        if (tVal > curve.length - 2) { tVal = curve.length - 1; }
	    	        if (i < 65535) { rMat[i] = curve[tVal]; }
	    	        idx = i;
	    	        tVal = (int)(gFactor * idx);
	    	        if (tVal < 0) { tVal = 0; }
	    	        if (tVal > curve.length - 2) { tVal = curve.length - 1; }
	    	        if (i < 65535) { gMat[i] = curve[tVal]; }
	    	        idx = i;
	    	        tVal = (int)(bFactor * idx);
	    	        if (tVal < 0) { tVal = 0; }
	    	        if (tVal > curve.length - 2) { tVal = curve.length - 1; }
	    	        if (i < 65535) { bMat[i] = curve[tVal]; }
            }
        }
    	// The tables are returned in red, green, blue order.
    	return new int[][] { rMat, gMat, bMat };
    }

}
