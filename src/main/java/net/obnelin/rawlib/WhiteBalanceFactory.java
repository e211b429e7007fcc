/*
 * Supplies white-balance factors from two sources. A fixed table gives red, green and blue
 * multipliers per colour temperature, and rows are looked up by their exact temperature string.
 * The class can also measure red-to-green and blue-to-green ratios from image data, either from a
 * Bayer raw image using the file's filter layout or from any AWT Image.
 * TransformUtils.getColorMatrices uses the temperature list and the row lookup to interpolate
 * between neighbouring rows.
 */
package net.obnelin.rawlib;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;

public class WhiteBalanceFactory {
    /**
     * These bounds equal the first and last table rows. getColorMatrices treats a kelvin below
     * WB_MIN as no temperature request.
     */
    public static final int WB_MIN = 1500;
    public static final int WB_MAX = 20000;

    /**
     * Several presets share a temperature, for example 2500 and 3000, so they resolve to the same
     * table row.
     */
    public static final int WB_PRESET_LOW_TUNGSTEN = 2500;      // Low tungsten
    public static final int WB_PRESET_LIGHT_BULB = 2500;        // Light bulb
    public static final int WB_PRESET_HIGH_TUNGSTEN = 3000;     // High tungsten
    public static final int WB_PRESET_FLOOD_LIGHT = 3000;       // Flood light
    public static final int WB_PRESET_FLUORESCENT = 4000;       // Fluorescent
    public static final int WB_PRESET_ELECTRONIC_FLASH = 5000;  // Electronic flash
    public static final int WB_PRESET_SUNNY = 5500;             // Sunny
    public static final int WB_PRESET_BRIGHT_SUNNY = 6000;      // Sunny but bright
    public static final int WB_PRESET_SLIGHTLY_OVERCAST = 7000; // Slightly overcast
    public static final int WB_PRESET_HEAVY_OVERCAST = 10000;   // Heavy overcast

    /**
     * Each row holds the temperature as a string, then the red, green and blue multipliers. Green
     * is 1.000 in every row, so red and blue are relative to green. Rows must stay in ascending
     * order, because interpolation pairs a row with the next one.
     */
    static Object[][] kelvinList = {
            { "1500", new Double(0.286), new Double(1.000), new Double(36.500) },
            { "1750", new Double(0.356), new Double(1.000), new Double(15.160) },
            { "2000", new Double(0.419), new Double(1.000), new Double(8.230) },
            { "2250", new Double(0.474), new Double(1.000), new Double(5.761) },
            { "2500", new Double(0.529), new Double(1.000), new Double(4.218) },
            { "2750", new Double(0.576), new Double(1.000), new Double(3.418) },
            { "3000", new Double(0.623), new Double(1.000), new Double(2.839) },
            { "3250", new Double(0.662), new Double(1.000), new Double(2.414) },
            { "3500", new Double(0.701), new Double(1.000), new Double(2.130) },
            { "3750", new Double(0.737), new Double(1.000), new Double(1.918) },
            { "4000", new Double(0.768), new Double(1.000), new Double(1.734) },
            { "4250", new Double(0.800), new Double(1.000), new Double(1.593) },
            { "4500", new Double(0.827), new Double(1.000), new Double(1.475) },
            { "4750", new Double(0.854), new Double(1.000), new Double(1.388) },
            { "5000", new Double(0.878), new Double(1.000), new Double(1.309) },
            { "5250", new Double(0.901), new Double(1.000), new Double(1.243) },
            { "5500", new Double(0.921), new Double(1.000), new Double(1.180) },
            { "5750", new Double(0.941), new Double(1.000), new Double(1.126) },
            { "6000", new Double(0.960), new Double(1.000), new Double(1.084) },
            { "6500", new Double(0.992), new Double(1.000), new Double(1.012) },
            { "7000", new Double(1.021), new Double(1.000), new Double(0.952) },
            { "7500", new Double(1.050), new Double(1.000), new Double(0.905) },
            { "8000", new Double(1.072), new Double(1.000), new Double(0.866) },
            { "8500", new Double(1.092), new Double(1.000), new Double(0.835) },
            { "9000", new Double(1.113), new Double(1.000), new Double(0.807) },
            { "9500", new Double(1.129), new Double(1.000), new Double(0.784) },
            { "10000", new Double(1.147), new Double(1.000), new Double(0.764) },
            { "10500", new Double(1.151), new Double(1.000), new Double(0.745) },
            { "11000", new Double(1.169), new Double(1.000), new Double(0.729) },
            { "11500", new Double(1.180), new Double(1.000), new Double(0.717) },
            { "12000", new Double(1.192), new Double(1.000), new Double(0.705) },
            { "12500", new Double(1.204), new Double(1.000), new Double(0.694) },
            { "13000", new Double(1.208), new Double(1.000), new Double(0.682) },
            { "13500", new Double(1.219), new Double(1.000), new Double(0.674) },
            { "14000", new Double(1.223), new Double(1.000), new Double(0.666) },
            { "15000", new Double(1.238), new Double(1.000), new Double(0.650) },
            { "16000", new Double(1.244), new Double(1.000), new Double(0.639) },
            { "17000", new Double(1.267), new Double(1.000), new Double(0.631) },
            { "18000", new Double(1.272), new Double(1.000), new Double(0.623) },
            { "20000", new Double(1.291), new Double(1.000), new Double(0.607) }
    };

    /**
     * Returns white balance coefficients based
     * on a bayer-filtered image.
     */
    public static double[] getCoeff(BayerRawImage source, RawFile file) {
        // The 2x2 pattern is decoded exactly as in TransformUtils.performPreMultiply: two bits per
        // cell, with 0 for red, 1 for green and 2 for blue.
        int filters = (Integer)file.getParameter("bayer_filter");
        // figure out which filter is which
        int x, y;
        int rCol = 0, rRow = 0, gCol =0, gRow=0, bCol = 0, bRow = 0;
        for (y = 0; y < 2; y++) {
            for (x = 0; x < 2; x++) {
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
        // Long sums keep many large sensor values from overflowing.
        long rSum = 0; long gSum = 0; long bSum = 0;
        // Only the top-left 2x2 of each 4x4 block is sampled, and the last block row and column
        // are skipped. For a 4000x3000 image, w is 1000 and h is 750, which gives 999*749 samples
        // per channel.
        int h = source.getHeight() / 4;
        int w = source.getWidth() / 4;
        for (y = 0; y < h - 1; y++) {
            for (x = 0; x < w - 1; x++) {
                rSum += source.getXY(x * 4 + rCol, y * 4 + rRow);
                gSum += source.getXY(x * 4 + gCol, y * 4 + gRow);
                bSum += source.getXY(x * 4 + bCol, y * 4 + bRow);
            }
        }
        double[] r = new double[2];
        // Both values are ratios to green. A green sum of zero gives Infinity or NaN rather than
        // an exception.
        r[0] = 1.0 * rSum / gSum;
        r[1] = 1.0 * bSum / gSum;
        return r;
    }

    /**
     * Returns white balance coefficients based on an Image.
     */
    public static double[] getCoeff(Image source) {
        // Copy data to a BufferedImage so we can sample
        // it.
        BufferedImage bi = new BufferedImage(source.getWidth(null), source.getHeight(null),
            BufferedImage.TYPE_INT_RGB);
        // Drawing into a TYPE_INT_RGB buffer turns any source format into packed 8-bit RGB ints
        // that getRGB can read.
        Graphics g = bi.createGraphics();
        g.drawImage(source, 0, 0, null);
        // Compute WB scalars
        long rSum = 0; long gSum = 0; long bSum = 0;
        int x, y, pixel;
        for (y = 0; y < bi.getHeight(); y++) {
            for (x = 0; x < bi.getWidth(); x++) {
                pixel = bi.getRGB(x, y);
                // The unsigned shift and mask extract each channel. For example, 0x00FF8000 gives
                // red 255, green 128 and blue 0.
                rSum += (pixel >>> 16) & 255;
                gSum += (pixel >>> 8) & 255;
                bSum += pixel & 255;
            }
        }
        double[] q = new double[2];
        // The ratios come from display values in the 0 to 255 range, not from raw sensor levels.
        q[0] = 1.0 * rSum / gSum;
        q[1] = 1.0 * bSum / gSum;
        return q;
    }

    /**
     * Returns the list of known temperatures in kelvin.
     */
    public static String[] getWBTemperatureList() {
        // Returns the temperature strings in table order, which is ascending, in a new array on
        // each call.
        String[] r = new String[kelvinList.length];
        int i;
        for (i = 0; i < r.length; i++) {
            r[i] = (String)kelvinList[i][0];
        }
        return r;
    }

    /**
     * Returns the red, green and blue coefficients for the given
     * temperature, or null if it is not listed.
     */
    public static double[] getWBTemperature(String temp) {
        int i;
        for (i = 0; i < kelvinList.length; i++) {
            // The match is an exact string comparison, so "5500" matches but "5500.0" does not.
            if (((String)kelvinList[i][0]).compareTo(temp) == 0) {
                // A fresh array is returned, so callers cannot change the table through it.
                double[] val = new double[3];
                val[0] = ((Double)kelvinList[i][1]).doubleValue();
                val[1] = ((Double)kelvinList[i][2]).doubleValue();
                val[2] = ((Double)kelvinList[i][3]).doubleValue();
                return val;
            }
        }
        // Returns null for an unlisted temperature. getColorMatrices passes only strings taken
        // from getWBTemperatureList.
        return null;
    }
    
}
