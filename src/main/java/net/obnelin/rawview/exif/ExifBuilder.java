package net.obnelin.rawview.exif;

import java.util.ArrayList;

/**
 * Builds one TIFF IFD: entry count, twelve-byte entries, next-IFD offset, then out-of-line tag
 * data.
 */
public class ExifBuilder
{
	private byte buffer[] = null;
	private int length = 0;
	private int zero = 0;
	
	public byte[] getExifBlock()
	{
		byte buf[] = new byte[length];
		for (int i = 0 ; i < length ; i++) buf[i] = buffer[i];
		
		return buf;
	}
	
	ArrayList tags = null;
	
	public ExifBuilder(boolean header, int offset)
	{
		buffer = new byte[65535];
		
		/*
		 * Initialize the tags list.
		 */
		tags = new ArrayList();
		
		/*
		 * Build the exif block.
		 */
		if (header)
		{
			addByte(0x45); /* E */
			addByte(0x78); /* x */
			addByte(0x69); /* i */
			addByte(0x66); /* f */
			addByte(0x00); 
			addByte(0x00); 
			// Offsets inside the block count from the "II" byte order mark, six bytes after the
			// start; zero is 14, the IFD at 8 plus its count word and next-IFD field.
			zero = length+8;
			addByte(0x49); /* I */
			addByte(0x49); /* I */
			addByte(0x2A);
			addByte(0x00);
			// First IFD offset 8 points just past this eight-byte TIFF header.
			addByte(0x08);
			addByte(0x00);
			addByte(0x00);
			addByte(0x00);
		}
		else
		{
			// Without a header, the caller supplies the same base: the IFD's offset plus 6.
			this.zero = offset;
		}
	}
	
	public void addTag(TiffTag tag)
	{
		tags.add(tag);
	}
	
	public void addByte(int in)
	{
		buffer[length] = (byte)in;
		length++;
	}
	
	public void addWord(int in)
	{
		buffer[length] = (byte)((in)&0xFF);
		length++;
		buffer[length] = (byte)((in>>>8)&0xFF);
		length++;
	}
	
	public void addDWord(int in)
	{
		buffer[length] = (byte)((in)&0xFF);
		length++;
		buffer[length] = (byte)((in>>>8)&0xFF);
		length++;
		buffer[length] = (byte)((in>>>16)&0xFF);
		length++;
		buffer[length] = (byte)((in>>>24)&0xFF);
		length++;
	}
	
	public void addBytes(byte buf[])
	{
		for (int i = 0 ; i < buf.length ; i++) addByte(buf[i]);
	}
	
	/**
	 * Current write position expressed relative to zero, the value offsets in the block are
	 * measured against.
	 */
	public int getOffset()
	{
		return length-zero;
	}
	
	/**
	 * 
	 * @param next The next block offset
	 */
	public void build(int next)
	{
		// Tags are written in the order added; TIFF readers expect ascending tag numbers, so
		// callers must add them sorted.
		addWord(tags.size());
		// Data offsets are computed from zero plus the entries alone, without the count word or
		// the next-IFD dword.
		int dataoff = zero + tags.size()*12;
		for (int i = 0 ; i < tags.size() ; i++)
		{
			TiffTag tag = (TiffTag)tags.get(i);
			addWord(tag.getTag());
			addWord(tag.getType());
			addDWord(tag.getCount());
			
			if (tag.gotData())
			{
				addDWord(dataoff);
				// A tag with gotData true but null data still gets an offset, yet consumes no
				// space, so the next tag shares it.
				if (tag.getData() != null) dataoff += tag.getData().length;
			}
			else
			{
				switch(tag.getType())
				{
				case 3: /* SHORT */
					// A SHORT sits in the low two bytes of the four-byte value field, padded with
					// zero.
					addWord(tag.getValue());
					addWord(0);
					break;
				case 4: /* LONG */
					addDWord(tag.getValue());
					break;
				default:
					addDWord(tag.getValue());
				}
			}
		}
		// Zero here marks the last IFD in the chain.
		addDWord(next);
		
		for (int i = 0 ; i < tags.size() ; i++)
		{
			TiffTag tag = (TiffTag)tags.get(i);
			if (tag.gotData() && (tag.getData() != null)) addBytes(tag.getData());
		}
	}
}
