/*
 * Writes single bytes, 16-bit words and 32-bit words in little-endian order into a fixed
 * 64535-byte array at a shared write position, pos. Each add advances pos, setPos can move it, and
 * getRealBuffer copies out what was written.
 */
package net.obnelin.rawview.exif;

public class BufferTool 
{
	public byte buffer[] = new byte[64535];
	public int pos = 0;
	
	
	public void addByte(int in)
	{
		buffer[pos] = (byte)in;
		pos++;
	}
	
	public void addWord(int in)
	{
		// Low byte first: 0x1234 is written as 0x34, then 0x12.
		buffer[pos] = (byte)((in)&0xFF);
		pos++;
		buffer[pos] = (byte)((in>>>8)&0xFF);
		pos++;
	}
	
	public void addDWord(int in)
	{
		buffer[pos] = (byte)((in)&0xFF);
		pos++;
		buffer[pos] = (byte)((in>>>8)&0xFF);
		pos++;
		buffer[pos] = (byte)((in>>>16)&0xFF);
		pos++;
		buffer[pos] = (byte)((in>>>24)&0xFF);
		pos++;
	}
	
	public void addBytes(byte buf[])
	{
		for (int i = 0 ; i < buf.length ; i++) addByte(buf[i]);
	}
	
	public void addText(String text)
	{
		// The array is one byte longer than the text, so its last byte stays zero and ends the
		// string with a NUL.
		byte buf[] = new byte[text.length()+1];
		
		byte chars[] = text.getBytes();
		for (int i = 0 ; i < text.length() ; i++) buf[i] = chars[i];
		
		addBytes(buf);
	}
	
	public int getPos()
	{
		return pos;
	}
	
	public void setPos(int position)
	{
		pos = position;
	}
	
	public byte[] getRealBuffer()
	{
		// Copies pos bytes plus 16 more, so the result runs 16 bytes past the last write.
		byte real[] = new byte[pos+16];
		for (int i = 0 ; i < real.length ; i++)
			real[i] = buffer[i];
		
		return real;
	}
}
