/*
 * An ASCII tag whose text is always stored after the entry table. getData returns the text bytes
 * plus a zero terminator, and getCount includes that terminator.
 */
package net.obnelin.rawview.exif;

/**
 * Stores a string of char
 * only ascii strings are implemented here
 *
 */
public class TiffTagString implements TiffTag
{
	int tag = 0;
	String text = null;
	
	public TiffTagString(int tag, String text)
	{
		this.tag = tag;
		this.text = text;
	}
	
	public int getType()
	{
		return 2; /* ASCII */
	}
	
	public int getValue()
	{
		return 0;
	}
	public int getTag()
	{
		return tag;
	}
	
	public byte[] getData()
	{
		byte buf[] = new byte[text.length()+1];
		
		byte chars[] = text.getBytes();
		for (int i = 0 ; i < text.length() ; i++) buf[i] = chars[i];
		
		return buf;
	}
	public boolean gotData()
	{
		return true;
	}
	
	public int getCount()
	{
		// For "abc" the count is 4.
		return text.length()+1;
	}
}
