package net.obnelin.rawlib;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import javax.imageio.ImageIO;

/**
 * Base class for decoded raw files
 */

public abstract class RawFile {
	/** Parameters for the file */
	private HashMap imageParameters = null;
	/** Exif parameters for the image */
	private HashMap exifParameters = null;
	/** Listeners for this raw */
	private Collection listeners = new ArrayList();
	/** Cache for raw exif data */
	private byte[] exifRaw = null;
	/** Quick thumbnail type */
	public static final int THUMBNAIL_QUICK = 1;
	/** Bigger thumbnail type */
	public static final int THUMBNAIL_BIG = 2;

	/** Files data curve */
	private Curve curve = null;

	/** Files default curve */
	private Curve defaultCurve = null;

	/** Main file IO */
	protected FileIO file = null;

	/** Last used curve data */
	private int[] lastUsedCurve = null;

	/**
	 * Whether the pre-multiplication has already been done.
	 */
	protected boolean isPreMulDone = false;

	/**
	 * Get the FileIO object being used to read the decoded file
	 * 
	 * @return the FileIO
	 */
	public FileIO getFileIO() {
		// getThumbnail reads through the "fileio" parameter, not this field.
		return file;
	}

	/**
	 * Get the default curve for this file
	 * 
	 * @return the default curve
	 */
	protected Curve getDefaultCurve() {
		return defaultCurve;
	}

	/**
	 * Store the raw exif data byte array to cache it
	 * 
	 * @param exifRawData
	 *            the in-memory cached exif raw
	 */
	protected void setExifRawData(byte[] exifRawData) {
		exifRaw = exifRawData;
	}

	/**
	 * Get the curve data used for the last transform. This will be null until
	 * it has been set.
	 * 
	 * @return the last used curve
	 * 
	 */
	public int[] getLastUsedCurve() {
		return lastUsedCurve;
	}

	/**
	 * Set the curve data used for the last transform.
	 * 
	 * @param luc
	 *            the last used curve
	 * 
	 */
	protected void setLastUsedCurve(int[] luc) {
		lastUsedCurve = luc;
	}

	/**
	 * Set a curve to be used for these files
	 * 
	 * @param c
	 *            the curve
	 */
	public void setCurve(Curve c) {
		curve = c;
	}

	/**
	 * Set a curve as this files default
	 * 
	 * @param c
	 *            the curve
	 */
	protected void setDefaultCurve(Curve c) {
		defaultCurve = c;
	}

	/**
	 * Determine if this file has a default curve or not.
	 * 
	 * @return if the file has a default curve
	 */
	public boolean hasDefaultCurve() {
		if (getDefaultCurve() == null)
			return false;
		return true;
	}

	/**
	 * Get the active curve for this file
	 * 
	 * @return the curve
	 */
	public Curve getCurve() {
		// A set curve overrides the default; resetCurve clears it so the default applies again.
		return (curve == null ? defaultCurve : curve);
	}

	/**
	 * Reset the curve to the default
	 */
	public void resetCurve() {
		curve = null;
	}

	/**
	 * Get the original embedded raw exif data as a byte array
	 * 
	 * @return a byte array of the original exif data
	 */
	public byte[] getExifRawArray() {
		return exifRaw;
	}

	/**
	 * Get the exif record by id
	 * 
	 * @param id
	 *            id to retrieve
	 * @return the exif record, null if not found
	 */
	public Metadata getExif(int id) {
		if (exifParameters != null) {
			// Returns null until setExifParameters has supplied a map; keys are boxed Integer ids.
			return (Metadata) (getExifHashMap().get(new Integer(id)));
		}
		return null;
	}

	/**
	 * Get an iterator for the exif records embedded
	 * 
	 * @return an iterator
	 */
	public Iterator getExifIterator() {
		// Unlike getExif, there is no null check: calling this before setExifParameters throws
		// NullPointerException.
		return exifParameters.entrySet().iterator();
	}

	/**
	 * Get an collection of all exif records
	 * 
	 * @return a collection
	 */
	public Collection getExifCollection() {
		return exifParameters.values();
	}

	/**
	 * Return the raw format exif hash map
	 * 
	 * @return a HashMap keyed by exif id
	 */
	public HashMap getExifHashMap() {
		return exifParameters;
	}

	/**
	 * Allow a key=value parameter to be stored for any reason
	 * 
	 * @param key
	 *            key
	 * @param value
	 *            value
	 */
	public void setParameter(String key, Object value) {
		// setImageParameters must have supplied a map first. Transform strategies read keys such
		// as "image_width" from it, and some keys act as flags by presence alone.
		imageParameters.put(key, value);
	}

	/**
	 * Retrieve a parameter
	 * 
	 * @param key
	 *            key
	 * @return value
	 */
	public Object getParameter(String key) {
		return imageParameters.get(key);
	}

	/**
	 * Set the image parameters
	 * 
	 * @param p
	 *            the parameters
	 */
	protected void setImageParameters(HashMap p) {
		imageParameters = p;
	}

	/**
	 * Set the image exif parameters
	 * 
	 * @param p
	 *            the exif parameters
	 */
	protected void setExifParameters(HashMap p) {
		exifParameters = p;
	}

	/**
	 * Get a thumbnail image from the raw file
	 * 
	 * @param t
	 *            type of thumbnail
	 * @return a BufferedImage thumbnail, or null if there was not one
	 */
	public BufferedImage getThumbnail(int t) {
		BufferedImage result = null;
		FileIO file = (FileIO) getParameter("fileio");
		switch (t) {

		case THUMBNAIL_QUICK:
			if (getParameter("thumbnail_quick_format") == null)
				return null;

			// Format 1 is uncompressed and 6 is JPEG; any other value leaves the switch and
			// returns null.
			int compression = ((Integer) getParameter("thumbnail_quick_format")).intValue();

			switch (compression) {
			case 1:
				// uncompressed
				try {
					int width = ((Integer) getParameter("thumbnail_quick_width")).intValue();
					int height = ((Integer) getParameter("thumbnail_quick_height")).intValue();
					file.seek(((Integer) getParameter("thumbnail_quick_offset")).intValue());
					int len = width * height * 3;
					// This gives bytes per channel. For a 160x120 thumbnail, 57600 bytes gives 1
					// and 115200 gives 2; any other quotient returns null.
					int value = ((Integer) getParameter("thumbnail_quick_length")).intValue() / len;
					BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
					switch (value) {
					case 1: // 8 bit
						for (int y = 0; y < height; y++) {
							for (int x = 0; x < width; x++) {
								// Java evaluates operands left to right, so the bytes are consumed
								// as red, green, blue.
								image.setRGB(x, y, (file.get8() << 16) + (file.get8() << 8) + file.get8());
							}
						}
						return image;
					case 2: // 16 bit
					{
						double wbR = 1.0;
						double wbB = 1.0;
						String model = (String) getParameter("model");
						// "EOS-1DS" is tested first because "EOS-1D" is a substring of it. A
						// missing model throws, and the catch returns null.
						if (new String(model).indexOf("EOS-1DS") != -1)
						{
							wbR = 1.66;
							wbB = 1.13;
						}
						else if (new String(model).indexOf("EOS-1D") != -1)
						{
							wbR = 1.976;
							wbB = 1.282;
						}
						// Two passes are used: the first finds the peak, the second normalises
						// against it.
						int[][] raw = new int[width * height][3];
						int r, g, b;
						int max = 0;
						for (int y = 0; y < height; y++) {
							for (int x = 0; x < width; x++) {
								r = (int) (file.get16() * wbR);
								raw[y * width + x][0] = r;
								g = file.get16();
								raw[y * width + x][1] = g;
								b = (int) (file.get16() * wbB);
								raw[y * width + x][2] = b;
								if (r > max) {
									max = r;
								}
								if (g > max) {
									max = g;
								}
								if (b > max) {
									max = b;
								}
							}
						}
						// Values above 70% of the peak saturate. With a peak of 4000, max becomes
						// 2800, and a sample of 700 maps to 255 * 0.25^(1/2.2), which is 135.
						max = (int) (0.7 * max);
						System.out.println(max);
						for (int y = 0; y < height; y++) {
							for (int x = 0; x < width; x++) {
								r = raw[y * width + x][0];
								g = raw[y * width + x][1];
								b = raw[y * width + x][2];
								r = (int) (255.0 * Math.pow(1.0 * r / (max), (1.0 / 2.2)));
								g = (int) (255.0 * Math.pow(1.0 * g / (max), (1.0 / 2.2)));
								b = (int) (255.0 * Math.pow(1.0 * b / (max), (1.0 / 2.2)));
								r = (r < 255 ? r : 255);
								g = (g < 255 ? g : 255);
								b = (b < 255 ? b : 255);
								image.setRGB(x, y, ((r & 0xff) << 16) + ((g & 0xff) << 8) + (b & 0xff));
							}
						}
						return image;
					}
					}
				}
				catch (Exception e) {
					// Any failure while reading the uncompressed thumbnail yields null.
					return null;
				}
				break;

			case 6:
				// JPEG
				try {
					file.seek(((Integer) getParameter("thumbnail_quick_jpeg_offset")).intValue());
					byte[] buffer = new byte[((Integer) getParameter("thumbnail_quick_jpeg_length")).intValue()];
					file.getStream().read(buffer);
					// ImageIO.read returns null when no reader recognises the bytes.
					result = ImageIO.read(new ByteArrayInputStream(buffer));
					return result;
				}
				catch (Exception e)

				{
					e.printStackTrace();
					return null;
				}
			}
			break;
		// If IOException is caught, control falls through into default and returns null.
		case THUMBNAIL_BIG:
			if (getParameter("thumbnail_big_offset") != null) {
				try {
					file.seek(((Integer) getParameter("thumbnail_big_offset")).intValue());
					byte[] buffer = new byte[((Integer) getParameter("thumbnail_big_length")).intValue()];
					file.getStream().read(buffer);
					result = ImageIO.read(new ByteArrayInputStream(buffer));
					return result;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
			else
				return null;
		default:
			result = null;
			break;
		}
		return result;
	}

	/**
	 * Implemented by the decoder, this function is called by the client to
	 * decode a file into a RawImage.
	 * 
	 * @return the RawImage
	 */
	public abstract RawImage decode();

	/**
	 * Add a progress listener
	 * 
	 * @param l
	 *            listener
	 */
	public void addProgressListener(RawProgressListener l) {
		// Listeners are notified in the order they were added.
		listeners.add(l);
	}

	/**
	 * Set the progress
	 * 
	 * @param s
	 *            string describing operation
	 * @param n
	 *            percentage 0..100
	 */
	public void setProgress(String s, int n) {
		// Listeners are called synchronously on the caller's thread; the cast relies on listeners
		// being an ArrayList.
		for (int i = 0; i < listeners.size(); i++) {
			((RawProgressListener) (((ArrayList) listeners).get(i))).notifyProgress(s, n);
		}
	}

	/**
	 * Set the WB
	 * 
	 * @param wb
	 *            red and blue
	 */
	public void setCustomWhiteBalance(double[] wb) {
		// wb must hold at least two entries: red first, then blue.
		imageParameters.put("camera_custom_wb_red", new Double(wb[0]));
		imageParameters.put("camera_custom_wb_blue", new Double(wb[1]));
	}

	/**
	 * Remove a custom white balance if any
	 */
	public void clearCustomWB() {
		imageParameters.remove("camera_custom_wb_red");
		imageParameters.remove("camera_custom_wb_blue");
	}
}
