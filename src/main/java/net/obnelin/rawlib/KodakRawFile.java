package net.obnelin.rawlib;

import java.awt.image.BufferedImage;
import java.io.IOException;

/**
 * Preliminary Kodak RAW file support.
 *
 */

public class KodakRawFile extends RawFile {
	FileIO file = null;
	private int[] curve = new int[0x1000];
	private int curveOffset = -1;
	private int curveLength = -1;


	/**
	 * Constructs a KodakRawFile object
	 * @param file A FileIO object to work with
	 */
	protected KodakRawFile(FileIO file) {
		this.file = file;
		// default curve: 12 bits to 14 bits
		setDefaultCurve(CurveFactory.loadLibraryDefaultCurve());
	}


	// getThumbnail
	/**
	 * Returns a thumbnail as a Java BufferedImage.
	 * Type 1 decodes the embedded DCS Pro thumbnail, type 2 uses the default implementation.
	 * @return A thumbnail as a Java BufferedImage, or null if none is available
	 */
	public BufferedImage getThumbnail(int type) {

		switch(type) {
		case THUMBNAIL_QUICK:

			String model = ((String)getParameter("model")).toUpperCase(); 
			if (model.indexOf("DCS PRO") == -1) return null;

			// 14n thumbnail follows:
			BufferedImage buf = null;

			try {
				int[] blen = new int[384];
				int bits = 0;
				long bitbuf = 0;
				int li = 0;
				int i;
				int[] six = new int[6];
				int[] y = new int[4];
				int cb = 0; int cr = 0;
				int rgb[] = new int[3];

				file.seek(((Integer)getParameter("kodak_thumbnail_offset")).intValue());

				int width = (Integer)getParameter("kodak_thumbnail_width");
				int height = (Integer)getParameter("kodak_thumbnail_height");

				// Round both sizes up to even, e.g. 101 becomes 102, because each output pixel
				// covers a 2×2 block of the source.
				width = (width + 1) & -2;
				height = (height + 1) & -2;

				buf = new BufferedImage(width / 2, height / 2, BufferedImage.TYPE_INT_RGB);

				for (int row = 0; row < height; row+=2) {
					for (int col = 0; col < width; col+=2) {
						// A new length table starts every 128 columns. Its size is three codes per
						// column, rounded down to a multiple of 4 and capped at 384. For example,
						// 10 columns left gives (10+1)*3 = 33, so 32 codes.
						if ((col & 127) == 0) {
							int len = ((width - col + 1) * 3) & -4;
							if (len > 384) len = 384;
							// Each byte holds two 4-bit code lengths, low nibble first.
							for (i = 0; i < len; ) {
								int c = file.get8()&0xff;
								blen[i++] = c & 15;
								blen[i++] = c >> 4;
							}
							cb = cr = y[1] = y[3] = 0;
							bits = li = 0;
							bitbuf = 0;
							// When the table length leaves 4 modulo 8, two more bytes follow and
							// seed the bit buffer with 16 bits.
							if (len % 8 == 4) {
								bitbuf = (file.get8()&0xff) << 8;
								bitbuf += file.get8()&0xff;
								bits = 16;
							}
						}

						for (int si = 0; si < 6; si++) {
							int len = blen[li++];

							if (bits < len) {
								for (i = 0; i < 32; i += 8) {
									// i^8 gives shifts 8,0,24,16, so each 16-bit word is taken
									// high byte first, and words enter the buffer low half first.
									bitbuf += (long) file.get8() << (bits + (i ^ 8));
								}
								bits += 32;
							}

							// A length of 0 yields a difference of 0.
							int diff = (int)(bitbuf & (0xFFFF >> (16 - len)));
							bitbuf >>= len;
							bits -= len;

							// A code whose top bit is clear is negative. For example, len 3 with
							// bits 010 gives 2 - 7 = -5.
							if ((diff & (1 << (len - 1))) == 0) {
								diff -= (1 << len) - 1;
							}

							six[si] = diff;
						}

						// Each step yields four luma and two chroma differences. Luma is predicted
						// from the previous pair, chroma accumulates across the block, and only
						// y[0] is drawn.
						y[0] = six[0] + y[1];
						y[1] = six[1] + y[0];
						y[2] = six[2] + y[3];
						y[3] = six[3] + y[2];
						cb += six[4];
						cr += six[5];

						// 0.701 and 0.886 are half the usual 1.402 and 1.772, so chroma here is at
						// double scale.
						int red = (int)(y[0] + 0.7010 * cr);
						int green = (int)(y[0] - 0.17207 * cb - 0.35707 * cr);
						int blue = (int)(y[0] + 0.886 * cb);

						int color = 0;

						// Scale down by 3, then clamp each channel to 0..255.
						red /= 3; green /= 3; blue /= 3;
						
						if (red > 255) {
							red = 255;
						}
						if (red < 0) {
							red = 0;
						}

						if (green > 255) {
							green = 255;
						}
						if (green < 0) {
							green = 0;
						}

						if (blue > 255) {
							blue = 255;
						}
						if (blue < 0) {
							blue = 0;
						}

						color = red << 16;
						color += green << 8;
						color += blue;
	
						buf.setRGB(col / 2, row / 2, color);
					}
				}

				return buf;
			}
			catch (Exception e) {}

			// An exception mid-decode returns the partly filled image rather than null.
			return buf;
		case THUMBNAIL_BIG:
			return super.getThumbnail(type);
		}

		// Types other than quick and big give null.
		return null;
	}


	// decode
	/**
	 * Decodes the raw image data into a RawImage
	*/

	public RawImage decode() {

		double cameraRed = 1.00;
		double cameraGreen = 1.00;
		double cameraBlue = 1.00;
		
		// decoder for compressed Kodak raw files
		String model = ((String)getParameter("model")).toUpperCase();
		int rawHeight = (Integer)getParameter("raw_height");
		int rawWidth = (Integer)getParameter("raw_width");
		
		int filter = 1633771873;

		// "DCS PRO 14NX" also contains "DCS PRO 14N", so the NX model must be excluded here.
		if (model.indexOf("DCS PRO 14N") != -1 && model.indexOf("DCS PRO 14NX") == -1) {
			cameraRed = 1.0323;
			cameraBlue = 1.2580;
		} else if (model.indexOf("DCS PRO 14NX") != -1) {
			cameraRed = 1.3360;
			cameraBlue = 1.3155;
		} else if (model.indexOf("DCS PRO SLR/C") != -1) {
			cameraRed = 1.4250;
			cameraBlue = 1.2930;
		} else if (model.indexOf("DCS PRO SLR/N") != -1) {
			cameraRed = 1.3240;
			cameraBlue = 1.4830;
		} else if (model.toUpperCase().indexOf("DCS760C") != -1) {
			cameraRed = 1.0600;
			cameraBlue = 1.7200;
		} else if (model.toUpperCase().indexOf("PROBACK645") != -1) {
			cameraRed = 1.01755;
			cameraBlue = 1.54240;
		} else {
			// An unknown model prints its name and decodes nothing.
			System.out.println(model);
			return null; // unknown camera
		}

		try {
			file.seek(((Integer)getParameter("image_subifd_offset")).intValue());

			int tiff_data_offset = 0;

			// Entries are 12 bytes. For type 3 (SHORT) the value sits in the first 2 bytes of the
			// 4-byte field. Tags 256/257 override the stored dimensions, and 273 sets the
			// image_offset that kodakCurve seeks to.
			int entries = file.get16(); // num of directory entries

			while(entries-- != 0) { // go through current directory block

				int tag = file.get16();
				int type = file.get16();

				file.get32();
				int val = 0;

				if (type == 3) {
					val = file.get16();
					file.get16(); // skip 2
				} else {
					val = file.get32();
				}

				switch(tag) {
				case 256: // imagewidth
					rawWidth = val;
					break;
				case 257: // imageheight
					rawHeight = val;
					break;
				case 273: // image data offset
					setParameter("image_offset", new Integer(val)); 
					break;
				case 34665: // exif
					System.out.println("EXIF in kodak");
					break;
				case 0x123: // CURVE
					System.out.println("CURVE in kodak");
					break;
				}
			}
		} catch(Exception e) {
			// A failure here keeps the dimensions already in the parameters.
			e.printStackTrace();
		}

		// default dimensions..
		int width = rawWidth;
		int height = rawHeight;

		int row;
		int col;
		int len, pred[] = new int[2];
		long diff;
		int blen[] = new int[256];
		int raw[] = new int[6];
		long bitbuf=0;
		int bits = 0;
		int i, c;
		boolean israw=false;
		int gb=0;
		long value = 0;

		// set the curve
		kodakCurve();

		setParameter("bayer_filter", new Integer(filter));
		setParameter("camera_red", new Double(cameraRed));
		setParameter("camera_green", new Double(cameraGreen));
		setParameter("camera_blue", new Double(cameraBlue));
		setParameter("camera_max", new Integer(0x4000));

		setParameter("image_width", new Integer(width));
		setParameter("image_height", new Integer(height));
		setParameter("image_left_margin", new Integer(0));
		setParameter("image_top_margin", new Integer(0));


		// inform the listeners about progress.
		setProgress("Decoding", 0);

		// construct a RawImage into which we write decoded 12bit values..
		BayerRawImage result = new BayerRawImage(this, rawWidth, rawHeight);

		// loop trough all pixels in the raw imagedata
		try {

			// This reset must follow kodakCurve, which leaves the file at image_offset; the reader
			// then buffers ahead from there.
			getbits(-1);

			// loop trough all rows
			for (row=0; row<rawHeight; row++) {

				// loop trough this row
				for (col=0; col<rawWidth; col++) {

					// Every 256 columns a block begins with 256 4-bit lengths (128 bytes).
					// Prediction and the bit buffer restart.
					if ((col & (256 - 1)) == 0) {
						len = width - col;
						if (len > 256) len=256;

						if (israw) { // the last block was read straight from the file: restart the bit reader there
							inbuf = inpos = 0;
							getbits(-1);
						}
						// where the bit reader stands: the file position less what it has buffered ahead
						int save = (int) file.getPosition() - (inbuf - inpos) - vbits / 8;

						israw = false;
						for (i=0; i<len; i+=2) {
							c = getbits(8);
							blen[i+0] = c & 0xf;
							// Any length above 12 marks the whole block as stored raw. The file is
							// then sent back to where the length table began.
							if (blen[i+0] > 12)
								israw = true;
							blen[i+1] = c >>> 4;
							if (blen[i+1] > 12)
								israw = true;
						}
						pred[0] = pred[1] = 0;
						bits = 0; bitbuf = 0;
						if (len % 8 == 4) {
							bitbuf = getbits(8) << 8;
							bitbuf += getbits(8);
							bits = 16;
						}
						if (israw) {
							file.seek(save);
						}
					}

					if (israw) {
						// Raw blocks read six 16-bit words every 8 columns. Columns 2–7 take the
						// low 12 bits of raw[0..5]. Columns 0 and 1 join the top nibbles of three
						// words, e.g. 1,2,3 gives 0x123.
						switch (col & 7) {
						case 0:
							for (i=0; i<6; i++){
								raw[i] = file.get16();
							}
							value = (((raw[0]>>>12) << 8)
									| ((raw[2]>>>12) << 4)
									| (raw[4]>>>12));
							break;
						case 1:
							value = (((raw[1]>>>12) << 8)
									| ((raw[3]>>>12) << 4)
									| (raw[5]>>>12));
							break;
						default:
							value = raw[(col & 7)-2] & 0xfff;
							break;
						}
					} else {
						len = blen[col & 255];
						if (bits < len) {
							for (i=0; i < 32; i += 8) {
								gb = getbits(8);
								bitbuf += (long)gb << (bits+(i^8));
							}
							bits += 32;
						}
						diff = (bitbuf & (0xffff >>> (16-len)));
						bitbuf >>= len;
						bits -= len;
						if ((diff & (1 << (len-1))) == 0)
							diff -= (1 << len) - 1;
						// Even and odd columns keep separate running sums. The sum indexes curve
						// (0x1001 entries), and a value outside 0..4096 throws, ending decoding
						// with the rows done so far.
						value = (pred[col & 1] += diff);
					}

					// store the curve-mapped value
					result.setXY(col,row,curve[(int)value]<<2);
				}

				// notify the listeners..
				if ((row & 127) == 1)
					setProgress("Decoding", (int)(100.0*row/rawHeight));
			}

		} catch(Exception e) { e.printStackTrace(); }
		// Reached after a decoding failure too, with the image as filled so far.
		setProgress("Decoding", 100);
		
		// notify the listeners about the colour processing step
		setProgress("Color conversion", 0);
	
		// pre-multiply 
		TransformUtils.performPreMultiply(result);
		
		// inform that the colour conversion has been done
		setProgress("Color conversion", 100);
		
		return result;
	}


	// kodakCurve

	private void kodakCurve() { // Create 12-bit tone curve

		// Identity mapping for 0..4095; entry 4096 stays 0.
		curve = new int[0x1001];

		int i;
		for(i=0;i<0x1000;i++) {
			curve[i] = i;
		}

		try {

			// Tag 0x90d is searched in the directory at offset 12 only once. Its offset and count
			// are kept in fields for later calls.
			if(curveOffset == -1) {

				file.seek(12);
				int entries = file.get16(); // num of directory entries

				while(entries-- > 0) { // go through current directory block

					int tag = file.get16();
					@SuppressWarnings("unused")
					int type = file.get16();
					int len = file.get32();
					int val = file.get32();

					if(tag == 0x90d) {
						curveOffset = val;
						curveLength = len;
					}
				}
			}

			if(curveOffset != -1) {
				file.seek(curveOffset);
				// At most 4096 entries are read, and the rest repeat the last one read. For
				// example, length 3000 makes entries 3000..4095 equal curve[2999]. Math.max keeps
				// an empty curve from reading curve[-1].
				int count = Math.min(curveLength, 0x1000);
				for(i=0; i<count; i++)
					curve[i] = file.get16();
				for(i = Math.max(i, 1); i<4096;i++) // fill values
					curve[i] = curve[i-1];
				// Times 4, matching the <<2 applied to every stored sample.
				setParameter("camera_max", new Integer(curve[i-1]<<2));
			}
		
			// go to the image data
			file.seek(((Integer)getParameter("image_offset")).intValue());
			
		} catch(Exception e) {
			e.printStackTrace();
		}
	}


	private int bitbuf = 0;
	private int ret = 0;
	private int vbits = 0;
	@SuppressWarnings("unused")
	private boolean debug = false;
	private int inbuf = 0;
	private int inpos = 0;
	private byte[] buf = new byte[0xffff];
	@SuppressWarnings("unused")
	private int t = 0;

	/**
	 * -1 resets and fills the buffer. Other values return the next nbits bits, most significant
	 * first, then top up to 25..32 buffered bits, so up to 25 bits fit in one call.
	 */
	private int getbits(int nbits) throws IOException {

		if(nbits == 0) return 0;

		if(nbits == -1) {
			inbuf = inpos = 0;
			vbits=0;
			bitbuf=0;
			ret=0;
		} else {
			// The left shift drops consumed bits and >>> keeps the next nbits. For example, vbits
			// 30 and nbits 8 gives <<2 then >>>24.
			ret = bitbuf << (32-vbits) >>> (32-nbits);
			vbits -= nbits;
		}

		while(vbits < 25) {
			// A refill reads up to 0xffff bytes, and inbuf counts how many arrived.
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
