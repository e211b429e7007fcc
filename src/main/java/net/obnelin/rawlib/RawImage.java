package net.obnelin.rawlib;

/**
 * The interface that the decoder sends to the transform strategy.
 */

public interface RawImage {
	/**
	 * Read a value from the image
	 * 
	 * @param x
	 *            x pixel location
	 * @param y
	 *            y pixel location
	 * @return the value at that location
	 */
	int getXY(int x, int y);

	/**
	 * Write an int value to the raw image
	 * 
	 * @param x
	 *            x pixel location
	 * @param y
	 *            y pixel location
	 * @param value
	 *            the value to be stored
	 */
	void setXY(int x, int y, int value);

	/**
	 * Allow access to the raw file that created this image object
	 * 
	 * @return the associated rawfile object
	 */
	RawFile getRawFile();
}
