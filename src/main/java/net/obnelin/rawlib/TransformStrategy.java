package net.obnelin.rawlib;

import java.awt.image.BufferedImage;
import java.util.Collection;

/**
 * The interface for all strategies that require the transformation of the raw
 * image data into a BufferedImage
 */

public interface TransformStrategy {
	/**
	 * Retrieve the list of parameters names that this strategy uses
	 * 
	 * @return a Collection of the parameter names (Strings)
	 */
	public Collection getParameterNames();

	/**
	 * Get the current value a transform parameter
	 * 
	 * @return current parameter value
	 * @param key
	 *            name of the parameter
	 */
	public int getParameter(String key);

	/**
	 * Set a parameter
	 * 
	 * @param key
	 *            parameter name
	 * @param value
	 *            new value for the parameter
	 */
	public void setParameter(String key, int value);

	/**
	 * Get the maximum value for a parameter
	 * 
	 * @return the max this can go to
	 * @param key
	 *            name of parameter
	 */
	public int getMax(String key);

	/**
	 * Get the minimum value for a parameter
	 * 
	 * @return the min this can go to
	 * @param key
	 *            name of parameter
	 */
	public int getMin(String key);

	/**
	 * Transform the raw image data into a BufferedImage
	 * 
	 * @return converted buffered image
	 * @param image
	 *            actual raw data
	 */
	public BufferedImage transform(RawImage image) throws OutOfMemoryError;
}
