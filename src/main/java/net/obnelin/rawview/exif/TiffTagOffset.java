/*
 * Works like the Exif pointer tag but for any tag number: ExifBuilder.build writes the current
 * data offset into the entry and adds no data bytes.
 */
package net.obnelin.rawview.exif;

/**
 * Data is an empty dword
 *
 */
public class TiffTagOffset implements TiffTag
{
	int tag = 0;
	
	public TiffTagOffset(int tag)
	{
		this.tag = tag;
	}
	
	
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
		return tag;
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
