package net.obnelin.rawview.exif;

/**
 * Represents a 'rational' type in tiff exif packets metadata
 *
 */
public class TiffTagRational implements TiffTag
{
	int tag = 0;
	int numerator;
	int denominator;
	int type = 5; /* RATIONAL */
	
	public TiffTagRational(int tag, int numerator, int denominator)
	{
		this.tag = tag;
		this.numerator = numerator;
		this.denominator = denominator;
	}
	
	/**
	 * 
	 * @param tag
	 * @param numerator
	 * @param denominator
	 * @param type Type of data, either SRATIONAL or RATIONAL
	 */
	public TiffTagRational(int tag, int numerator, int denominator, int type)
	{
		this.tag = tag;
		this.numerator = numerator;
		this.denominator = denominator;
		this.type = type;
	}
	
	
	public int getType()
	{
		return type;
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
	/**
	 * Numerator then denominator, each little-endian; 1/250 gives 01 00 00 00 FA 00 00 00.
	 */
	public byte[] getData()
	{
		byte buf[] = new byte[8];
		buf[0] = (byte)((numerator)&0xFF);
		buf[1] = (byte)((numerator>>>8)&0xFF);
		buf[2] = (byte)((numerator>>>16)&0xFF);
		buf[3] = (byte)((numerator>>>24)&0xFF);
		
		buf[4] = (byte)((denominator)&0xFF);
		buf[5] = (byte)((denominator>>>8)&0xFF);
		buf[6] = (byte)((denominator>>>16)&0xFF);
		buf[7] = (byte)((denominator>>>24)&0xFF);
		
		return buf;
	}
	public boolean gotData()
	{
		return true;
	}
}
