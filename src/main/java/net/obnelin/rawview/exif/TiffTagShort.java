/*
 * Holds a SHORT tag, or a LONG tag with the three-argument constructor, as either one value or an
 * array of 16-bit values. ExifBuilder.build writes a single value inside the entry. An array is
 * written after the entry table, and the entry holds its offset.
 */
package net.obnelin.rawview.exif;

public class TiffTagShort implements TiffTag
{
	int tag = 0;
	int value = 0;
	int values[] = null;
	int type = 3; /* SHORT */
	
	public TiffTagShort(int tag, int value)
	{
		this.tag = tag;
		this.value = value;
	}
	
	public TiffTagShort(int tag, int values[])
	{
		this.tag = tag;
		this.values = values;
	}
	
	/**
	 * Constructor for longs
	 * @param tag
	 * @param value
	 * @param lon
	 */
	public TiffTagShort(int tag, int value, boolean lon)
	{
		this.tag = tag;
		this.value = value;
		this.type = 4; /* LONG */
	}
	
	public int getType()
	{
		return type;
	}
	
	public int getValue()
	{
		return value;
	}
	public int getTag()
	{
		return tag;
	}
	public int getCount()
	{
		// For values {1, 2, 3} the count is 3, and getData returns 6 bytes.
		if (values == null) return 1;
		else return values.length;
	}
	public byte[] getData()
	{
		if (values != null)
		{
			byte buf[] = new byte[values.length*2];
			for (int i = 0 ; i < values.length ; i++)
			{
				// Only the low 16 bits of each value are kept, low byte first.
				buf[(i*2)] = (byte)((values[i])&0xFF);
				buf[(i*2)+1] = (byte)((values[i]>>>8)&0xFF);
			}
			
			return buf;
		}
		else
		{
			return null;
		}
	}
	public boolean gotData()
	{
		if (values != null) return true;
		else return false;
	}
}
