/*
 * Exif IFD pointer tag: a LONG with count 1 that reports gotData but has no data, so
 * ExifBuilder.build writes only the current data offset.
 */
package net.obnelin.rawview.exif;

import net.obnelin.rawlib.RawFactory;

public class TiffTagExif implements TiffTag
{
	public int getType()
	{
		return 4; /* LONG */
	}
	
	public int getValue()
	{
		return 0;
	}
	public int getTag()
	{
		return RawFactory.TIFF_EXIF; /* Exif IFD pointer */
	}
	public int getCount()
	{
		return 1;
	}
	public byte[] getData()
	{
		return null;
	}
	public boolean gotData()
	{
		return true;
	}
}
