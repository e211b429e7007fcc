/*
 * Reads Minolta raw files into a BayerRawImage and extracts their embedded JPEG thumbnails.
 * getThumbnail copies the JPEG bytes into a buffer, forces the first byte to 0xff and hands it to
 * ImageIO, falling back to the superclass when that fails. decode reads white balance, publishes
 * the colour parameters, then fills the image either from a packed 12-bit stream through getbits
 * or from big-endian 16-bit samples, and pre-multiplies the result. getbits keeps its state in
 * instance fields, so the file must be positioned before the getbits(-1) reset that starts each
 * decode.
 */
package net.obnelin.rawlib;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

class MinoltaRawFile extends RawFile
{
	FileIO file = null;
	
	
	// constructor
	protected MinoltaRawFile(FileIO file_) {
		file = file_;
		// default curve: 12 bits to 14 bits
		setDefaultCurve(CurveFactory.loadLibraryDefaultCurve());
	}
	
	
	// getThumbnail
	public BufferedImage getThumbnail(int type) {
		// Reads through the FileIO stored under "fileio", not the field set by the constructor.
		FileIO file = (FileIO)getParameter("fileio");
		
		int thumb_length=0;
		int thumb_offset=0;
		boolean oldMinolta = false;

		try {

		if(((String)getParameter("model")).indexOf("DYNAX")!=-1 || ((String)getParameter("model")).indexOf("MAXXUM")!=-1 ) {
			// DYNAX format
			
			if(type==THUMBNAIL_BIG) return null;


			// Byte 0 is forced to 0xff and the remaining 0xfffe bytes come from offset 65540
			// onward.
			byte buf[] = new byte[0xffff];
			buf[0]=(byte)0xff;
			file.seek(65540);
			for(int i=0;i<0xfffe;i++) {
				buf[i+1]=(byte)file.get8();
			}
			
			// ImageIO.read gives null if no reader accepts the bytes, so the caller may get null
			// here.
			return ImageIO.read(new ByteArrayInputStream(buf));			
		}
		
		file.seek(4);
		thumb_length = file.get32();

		file.seek(0x248);
			 
		if(((String)getParameter("model")).indexOf("DiMAGE A")!=-1) {
			file.seek(0x3ce);
			thumb_offset = file.get32()+0x31;
			// The header value read at offset 4 becomes the thumbnail length once the offset is
			// subtracted, e.g. 50000 minus 1000 leaves 49000 bytes.
			thumb_length-= thumb_offset;
		} else {
			// old fix
			thumb_offset = file.get32()+0x31;
			thumb_length-= thumb_offset;
			oldMinolta=true;
		}
			  

		if (thumb_length < 1) return super.getThumbnail(type);

		// Reads one byte early so the buffer has room for the 0xff placed at index 0.
		file.seek(thumb_offset-1);			

		byte buffer[] = new byte[thumb_length+1];
		file.getStream().read(buffer);
		buffer[0] = (byte)0xff;
		
		BufferedImage tmp = ImageIO.read(new ByteArrayInputStream(buffer));
		if(tmp!=null) return tmp;
		
		else return super.getThumbnail(type);


		} catch(Exception e) { e.printStackTrace(); }
		
		// Reached only when an exception was caught above.
		return null;
	}
	
	
	public RawImage decode() {

		int filter = -1802201964;
		int cameraMax = 16384;
		int leftMargin = 0;
		int topMargin = 0;
		int rawHeight = (Integer)getParameter("raw_height");
		int rawWidth = (Integer)getParameter("raw_width");
		int width = 0;
		int height = 0;
		double cameraRed = 1.00;
		double cameraGreen = 1.00;
		double cameraBlue = 1.00;
		boolean compressed=false;
		try {
		
		if(((String)getParameter("make")).indexOf("Minolta")!=-1) {
			leftMargin = 0;
			topMargin = 0;
			if(((String)getParameter("model")).indexOf("DiMAGE A")!=-1) compressed = true;
			cameraRed = 1.57;
			cameraBlue = 1.42;

			/* get Minolta WB */
			long poss = file.getPosition();
			file.seek(44);
			// Follows the pointer at offset 44 to four 16-bit values: red is v0/v1 and blue is
			// v3/v2, e.g. 512/256 gives 2.0. The saved position is restored afterwards.
			file.seek(file.get32()+0x3c);
			double redWb = file.get16();
			redWb = redWb / file.get16();
			double blueWb = file.get16();
			blueWb = file.get16() / blueWb;
			setParameter("camera_wb_red", new Double(redWb));
			setParameter("camera_wb_blue", new Double(blueWb));
			file.seek(poss);

			
		}
		
		// These models take the compressed path even without the DiMAGE A check, with a slightly
		// lower camera_max.
		if(((String)getParameter("model")).indexOf("DYNAX")!=-1 || ((String)getParameter("model")).indexOf("MAXXUM")!=-1) {
			cameraMax = 16364;
			compressed = true;
			filter = -1802201964;
		}

		
		// Because width is still 0, the widened rawWidth also becomes image_width.
		rawWidth+=8; // widen the raw area by 8 pixels

		if(width==0) width = rawWidth;
		if(height==0) height = rawHeight;

		setParameter("bayer_filter", new Integer(filter));
		setParameter("camera_red", new Double(cameraRed));
		setParameter("camera_green", new Double(cameraGreen));
		setParameter("camera_blue", new Double(cameraBlue));
		setParameter("camera_max", new Integer(cameraMax));

		setParameter("image_width", new Integer(width));
		setParameter("image_height", new Integer(height));
		setParameter("image_left_margin", new Integer(leftMargin));
		setParameter("image_top_margin", new Integer(topMargin));

		// inform the listeners about progress.
		setProgress("Decoding", 0);

		// construct a RawImage into which we write decoded 12bit values..
		BayerRawImage result = new BayerRawImage(this, rawWidth, rawHeight);

		if(compressed) {
			/* Compressed Minolta */
			file.seek(((Integer)getParameter("image_offset")).intValue());

			// loop trough all pixels in the raw imagedata
			try {
				// Must follow the seek: the reset fills the bit buffer from the stream's current
				// position.
				getbits(-1);
				// loop trough all rows
				for(int row=0;row<rawHeight;row++) {
					// loop trough this row
					for(int col=0;col<rawWidth;col++) {
						// The 12-bit sample is shifted up by two bits, so 4095 becomes 16380, just
						// under camera_max.
						result.setXY(col, row, getbits(12)<<2);
					}
					// no removal of color offset
					if((row&0x7f)==1) setProgress("Decoding", (int)(100.0*row/rawHeight));
				}
			} catch(Exception e) { e.printStackTrace(); return null; }

			setProgress("Decoding", 100);
			// notify the listeners about the colour processing step
			setProgress("Color conversion", 0);
			TransformUtils.performPreMultiply(result);
			// inform that the colour conversion has been done
			setProgress("Color conversion", 100);	
			
			return result;
			
		} else {
			/* Uncompressed Minolta*/

			byte buf[] = new byte[rawWidth*2];
			file.seek(((Integer)getParameter("image_offset")).intValue());
			
			for(int row=0;row<rawHeight;row++) {
				file.getStream().read(buf);
				for(int col=0;col<rawWidth;col++) {
					int hiByte=buf[col*2]&0xff;
					int loByte=buf[col*2+1]&0xff;
					// Samples are big-endian: bytes 0x0F, 0xA0 give 4000, stored as 16000.
					int t=(hiByte<<8)+loByte;
					result.setXY(col,row,t<<2);
				}

				if((row&0x7f)==1) setProgress("Decoding", (int)(100.0*row/rawHeight));
			}
			
			setProgress("Decoding", 100);
			// notify the listeners about the colour processing step
			setProgress("Color conversion", 0);
			
			// pre-multiply 
			TransformUtils.performPreMultiply(result);
			
			// inform that the colour conversion has been done
			setProgress("Color conversion", 100);

			return result;
			
		}
		} catch(Exception e) { e.printStackTrace(); return null; }
	}

	// for compressed minolta
	int bitbuf = 0;
	int ret = 0;
	/**
	 * vbits counts the unread low bits in bitbuf; inbuf and inpos track the bytes read into buf
	 * and the next one to use.
	 */
	int vbits = 0;
	boolean debug = false;
	int inbuf = 0;
	int inpos = 0;
	byte[] buf = new byte[0xffff];
	int t = 0;
	
	private int getbits(int nbits) throws IOException {

		if(nbits == 0) return 0;

		if(nbits == -1) {
			inbuf = inpos = 0;
			vbits=0;
			bitbuf=0;
			ret=0;
		} else {
			// Shifting left drops the bits already consumed; the unsigned right shift keeps the
			// next nbits, e.g. vbits 32 and nbits 12 return the top 12 bits.
			ret = bitbuf << (32-vbits) >>> (32-nbits);
			vbits -= nbits;
		}

		// Refills one byte at a time until at least 25 bits are buffered; vbits then ends between
		// 25 and 32, so no unread bit is shifted out of the int.
		while(vbits < 25) {
			if (inbuf-inpos <= 0) {
				inbuf = file.getStream().read(buf);
				inpos = 0;
			}

			int c = buf[inpos]&0xff;
			inpos++;

			bitbuf = (bitbuf << 8) + c;
			vbits += 8;
		}

		return ret;
	}
	
}
