/*
 * Reads a DNG raw file through a FileIO into a BayerRawImage, using parameters an earlier parse
 * stored with setParameter, such as "image_subifd_offset" and the DNGAsShotNeutral values. decode
 * walks the raw sub-IFD's entries to collect size, CFA pattern, linearization table, black and
 * white levels and tile offsets. It then decodes each tile's lossless JPEG with
 * decodeLosslessJpeg, which builds Huffman trees with makeDecoderOffset and pulls entropy-coded
 * bits through BitReader. getThumbnail either copies raw RGB bytes or hands an embedded strip to
 * ImageIO, and parseDNGTag fills a map with DNG color tags. The FileIO position is shared state,
 * so each tag reader that jumps to an out-of-line value seeks back before the next entry is read.
 */
package net.obnelin.rawlib;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;

import javax.imageio.ImageIO;

public class DNGRawFile extends RawFile {
	
	private Decode firstDecode=null;
	private Decode secondDecode=null;
	/**
	 * Reader whose position both decode and getThumbnail move; neither restores it afterwards.
	 */
	private FileIO file=null;
	
	protected DNGRawFile(FileIO file) {
		super();
		this.file=file;

		//setup default curve
		setDefaultCurve(CurveFactory.loadLibraryDefaultCurve());
	}

	/**
	 * Returns null for an unknown type, when the needed offset parameter is absent, or when
	 * reading fails.
	 */
	public BufferedImage getThumbnail(int type) {
		BufferedImage img=null;
		
		switch (type) {
		case THUMBNAIL_QUICK:		//uncompressed RGB thumbnail
			if (getParameter("image_offset")==null) break;		//none in this file
			String camera=(String)getParameter("model");
			
			int height=((Integer)getParameter("raw_height")).intValue();
			int width=((Integer)getParameter("raw_width")).intValue();
			
			try {
				//move towards thumbnail
				file.getPosition();
				file.seek(((Integer)getParameter("image_offset")).intValue());
				
				img=new BufferedImage(width,height,BufferedImage.TYPE_INT_RGB);
				// Three bytes per pixel, packed row by row as R, G, B; a 160x120 thumbnail needs
				// 57600 bytes.
				byte[] buf=new byte[width*height*3];
				int off=0;
				
				file.getStream().read(buf);
				for (int y=0;y<height;y++) {
					for (int x=0;x<width;x++) {
						// Masking turns the signed byte into 0..255.
						int r=buf[off++]&0xFF,
						g=buf[off++]&0xFF,
						b=buf[off++]&0xFF;

						img.setRGB(x,y,new Color(r,g,b).getRGB());
					
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				img=null;
			}
			
			break;
		case THUMBNAIL_BIG:		//embedded encoded thumbnail
			//decode the thumbnail strip with ImageIO
			if (getParameter("image_subifd_offset_2")!=null) {
				try {
					int xoff=0;
					int len=0;
					
					System.out.println("MOI");
					
					try {
						// Each IFD entry is tag, type, count and a four-byte value field; a short
						// (type 3) sits in the field's first two bytes and the second read skips
						// the rest, so the next entry stays aligned.
						file.seek(((Integer)getParameter("image_subifd_offset_2")).intValue());
						
						int tag,ftype,vint;
						
						int tiff_data_offset;
						
						int elems=0;
						
						tiff_data_offset=0;
						
						elems=file.get16();
						while (elems-->0) {
							tag=file.get16();
							ftype=file.get16();
							
							file.get32();
							
							if (ftype==3) {
								vint=file.get16();
								file.get16();
							} else {
								vint=(file.get32());
							}
							
							switch (tag) {
							case 273:		//strip offset
								xoff=vint;
								break;
							case 279:		//strip byte count
								len=vint;
								break;
							default:
								break;
							}
						}
						
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					// Without strip offset and byte count tags, xoff and len stay 0.
					file.seek(xoff);
					
					byte[] data=new byte[len];
					
					file.getStream().read(data);
					
					// ImageIO picks a decoder from the data itself and returns null when no
					// registered reader recognizes it.
					img=ImageIO.read(new ByteArrayInputStream(data));
					
					if (img!=null) System.out.println(img.getWidth());
					
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			break;
		}
		
		return img;
	}

	/**
	 * Returns null when the sub-IFD cannot be parsed, a tile is not lossless JPEG, or reading
	 * throws; on success it also publishes size, margins, levels, balance and filter as
	 * parameters.
	 */
	public RawImage decode() {
		
		setProgress("Decoding",0);
		
		String camera=(String)getParameter("model");
		
		int width=0;
		int height=0;
		int rheight=0;
		int rawwidth=0;
		int rawheight=0;
		// These defaults stand whenever the matching tag is absent.
		int filter=0x94949494;
		int maximum=0x1000;// Set saturation level
		int cfaLayout=1;
		double cam_red=1.0;
		double cam_green=1.0;
		double cam_blue=1.0;
		int left_margin=0;
		int top_margin=0;
		
		// The balance multipliers are reciprocals of the as-shot neutral values, so a neutral of
		// 0.5 gives cam_red 2.0.
		if (getParameter("DNGAsShotNeutral_1")!=null) cam_red=1.0/(Double)getParameter("DNGAsShotNeutral_1");
		if (getParameter("DNGAsShotNeutral_2")!=null) cam_green=1.0/(Double)getParameter("DNGAsShotNeutral_2");
		if (getParameter("DNGAsShotNeutral_3")!=null) cam_blue=1.0/(Double)getParameter("DNGAsShotNeutral_3");
		
		double black=0;
		int samplesPerPixel=1;
		
		int[] curve=null;
		int[] offsets=null;
		try {
			//move towards the raw image directory
			file.seek(((Integer)getParameter("image_subifd_offset")).intValue());
			
			int tag,type,vint;
			int to;
			
			int tiff_data_offset;
			
			int elems=0;
			
			tiff_data_offset=0;
			
			elems=file.get16();
			while (elems-->0) {
				tag=file.get16();
				type=file.get16();
				
				// The count tells how many values an array tag has, which decides whether they fit
				// inline.
				int cnt=file.get32();
				
				if (type==3) {
					vint=file.get16();
					file.get16();
				} else {
					vint=(file.get32());
				}
				
				switch (tag) {
				case 256:		//width
					rawwidth=vint;
					break;
				case 257:		//height
					rheight=rawheight=vint;
					break;
				case 259:		//compression
					setParameter("image_compression",new Integer(vint));
					break;
				case 277:		//samples per pixel
					samplesPerPixel=vint;
					break;
				case 324:		//tile offsets, inline when there is one
					// After the entry has been read the position is past its value field, so to-4
					// points back at the field; with one tile the field holds the offset itself.
					to=(int)file.getPosition();
					file.seek(cnt==1?to-4:vint);
					offsets=new int[cnt];
					for (int k=0;k<cnt;k++) {
						offsets[k]=file.get32();
					}
					file.seek(to);
					break;
				case 33422:		//CFA pattern, stored inline in the value field
					to=(int)file.getPosition();
					file.seek(to-4);
					int rr=file.get8();
					int gg=file.get8();
					int bb=file.get8();
					int ii=file.get8();
					
					// Only the first four CFA pattern bytes are compared; other patterns keep the
					// default filter.
					if (rr==0 && gg==1 && bb==1 && ii==2) {
						filter=0x94949494;
					} else if (rr==2 && gg==1 && bb==1 && ii==0) {
						filter=0x16161616;
					} else if (rr==1 && gg==0 && bb==2 && ii==1) {
						filter=0x61616161;
					} else if (rr==1 && gg==2 && bb==0 && ii==1) {
						filter=0x49494949;
					} else if (rr==4 && gg==3 && bb==5 && ii==4) {
						filter=0x61616161;
					}
					
					file.seek(to);
					break;
				case 50711 :		//CFA layout
					cfaLayout=vint;
					break;
				case 50712 :		//linearization table, inline when it has at most two values
					to=(int)file.getPosition();
					file.seek(to-4);
					// Values are 16-bit, so up to two fit in the four-byte field; three or more
					// means the field holds an offset.
					if (cnt>2) file.seek(file.get32());
					curve=new int[cnt];
					for (int k=0;k<cnt;k++) {
						curve[k]=file.get16();
					}
					file.seek(to);
					break;
				case 50714 :		//black level
					to=(int)file.getPosition();
					file.seek(vint);
					// Rational black levels are numerator and denominator pairs, averaged over the
					// count; 256/1 and 258/1 give 257.
					if (type==5) {
						black=0;
						
						for (int i=0;i<cnt;i++) {
							black+=(1.0*file.get32())/(file.get32());
						}
						
						black/=(1.0*cnt);
					} else {
						//short or long values, inline when they fit in four bytes
						file.seek(to-4);
						// Four shorts take 8 bytes and so are reached through an offset, while one
						// long fits inline.
						if (cnt*(type==3?2:4)>4) file.seek(file.get32());
						for (int i=0;i<cnt;i++) {
							black+=(type==3?file.get16():file.get32());
						}
						
						black/=(1.0*cnt);
					}
					file.seek(to);
					break;
				case 50717 :		//white level
					maximum=vint;
					break;
				case 50719:	//crop x0,y0
					// The crop origin is two rationals, each truncated to an int.
					if (type==5 && cnt==2) {
						to=(int)file.getPosition();
						file.seek(vint);
						left_margin=(int)(1.0*file.get32()/file.get32());
						top_margin=(int)(1.0*file.get32()/file.get32());
						file.seek(to);
					}
					break;
				case 50720:	//crop size
					if (type==5 && cnt==2) {
						to=(int)file.getPosition();
						file.seek(vint);
						width=(int)(1.0*file.get32()/file.get32());
						height=(int)(1.0*file.get32()/file.get32());
						file.seek(to);
					}
					break;
				default:
					break;
				}
			}
			
			// Without a crop size tag the output size is the raw size.
			if ((width==0)) width=rawwidth;
			if ((height==0)) height=rawheight;
			
			// A layout above 1 makes the output a square of side w/√2 + h/√2; a 1000x1000 sensor
			// gives 707 + 707 = 1414.
			if ((cfaLayout>1)) {
				width=(int)(Math.sqrt(Math.pow(width,2)/2)+
						Math.sqrt(Math.pow(height,2)/2));
				height=width;
				filter=0x61616161;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		// Odd margins are rounded down to even, 7 becoming 6, which keeps crops aligned to whole
		// 2x2 filter cells.
		if (left_margin!=0) {
			if ((left_margin%2)!=0) {
				left_margin=(left_margin/2)*2;
			}
		}
		if (top_margin!=0) {
			if ((top_margin%2)!=0) {
				top_margin=(top_margin/2)*2;
			}
		}
		
		setParameter("bayer_filter",new Integer(filter));
		
		setParameter("camera_red",new Double(cam_red));
		setParameter("camera_green",new Double(cam_green));
		setParameter("camera_blue",new Double(cam_blue));
		setParameter("camera_max",new Integer(maximum));
		// The averaged black level is truncated to an int.
		setParameter("camera_black_level",new Integer((int)(black)));
		setParameter("image_width",new Integer(width));
		setParameter("image_height",new Integer(height));
		setParameter("width",new Integer(rawwidth));
		setParameter("height",new Integer(rawheight));
		setParameter("image_left_margin",new Integer(left_margin));
		setParameter("image_top_margin",new Integer(top_margin));
		
		boolean usetable=false;
		
		
		BayerRawImage image=null;
		// The rotated image gets 100 extra pixels in each dimension around the computed square.
		if (cfaLayout>1) {
			int dim=(int)(Math.sqrt(Math.pow(rawwidth,2)/2)+
					Math.sqrt(Math.pow(rawheight,2)/2));
			image=new BayerRawImage(this,dim+100,dim+100);
			setParameter("image_45deg",new Integer(1));
		} else {
			image=new BayerRawImage(this,rawwidth,rawheight);
		}

		int jhigh=0,jwide=0;
		
		file.setOrder(19789);
		
		System.out.println(rawwidth+" "+rawheight);
		try {
			int pad=0;
			int jrow=0;
			
			// If no tile offsets tag was found, offsets is null and the resulting exception makes
			// decode return null.
			for (int itable=0;itable<offsets.length;itable++) {
				
				file.seek(offsets[itable]);
				
				int[] size=new int[3];
				// size receives rows, samples per row and precision of this tile.
				int[] pixels=decodeLosslessJpeg(file,size);
				
				if (pixels==null) {
					return null;
				}
				jhigh=size[0];
				jwide=size[1];
				
				for (int i3=0;i3<jhigh;i3++) {
					for (int j2=0;j2<jwide;j2++) {
						
						// Samples beyond the raw size belong to edge tiles padded past the image
						// and are dropped.
						if ((pad+j2)>=rawwidth || (jrow+i3)>=rawheight) continue;		//padding of the edge tiles
						int diff=pixels[i3*jwide+j2];
						// Samples are clamped to 0..0xfffe before use.
						if ((diff<0)) diff=0;
						if ((diff>0xfffe)) diff=0xfffe;
						
						if (cfaLayout==1) {
							if (curve==null) {
								image.setXY((pad+j2),(jrow+i3),diff);
							} else {
								// Values beyond the linearization table map to its last entry.
								if (diff>=curve.length) {
									image.setXY((pad+j2),(jrow+i3),curve[curve.length-1]);
								} else {
									image.setXY((pad+j2),(jrow+i3),curve[diff]);
								}
							}
						} else {
							//rotate the 45 degree layout into the image
							int ry=jrow+i3+((pad+j2+1)>>1);
							// At row 0, column 0 this gives rx = rheight-1 and ry = 0; each step
							// right adds half a pixel to both coordinates, each step down moves rx
							// left and ry down.
							int rx=rheight-1-(i3+jrow)+((j2+pad)>>1);
							image.setXY(rx,ry,diff);
						}
					}
				}
				
				// Tiles fill left to right; once pad reaches the raw width the next tile row
				// starts. A 4000-wide image with 256-wide tiles wraps after 16 tiles, since 4096 ≥
				// 4000.
				pad+=jwide;
				if ((pad>=rawwidth)) {
					jrow+=jhigh;
					pad=0;
				}
				
				// Progress is reported every ten tiles.
				if (itable%10==0) {
					setProgress("Decoding",(int)(100.0*itable/offsets.length));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		
		setProgress("Decoding",100);
		
		setProgress("Color conversion",0);
		TransformUtils.performPreMultiply(image);
		setProgress("Color conversion",100);
		return image;
	}

	/**
	 * Decodes the lossless JPEG (SOF3, predictor 1) that starts at the file's
	 * position; size receives the rows, the samples per row and the precision.
	 * Also used for Canon's raw strips.
	 * 
	 * @return the samples row by row, or null if no lossless JPEG starts there
	 */
	static int[] decodeLosslessJpeg(FileIO file, int[] size) throws IOException {
		// The caller's byte order is saved and restored in finally, even on the early null
		// returns.
		int order=file.getOrder();
		file.setOrder(19789);
		try {
			// The data must open with the JPEG start-of-image marker, otherwise there is no
			// lossless JPEG here.
			if (file.get16()!=0xFFD8) {
				return null;
			}
			int[] data=new int[256];
			Decode[] tables=new Decode[4];
			Decode[] decode=new Decode[4];
			int jhigh=0,jwide=0,ncomp=0,precision=0;
			
			//read markers up to the start of scan
			while (true) {
				
				int tag=file.get16();
				// The length field counts its own two bytes.
				int len=file.get16()-2;
				
				// A tag at or below 0xFF00 is not a marker, and payloads over 255 bytes would
				// overflow data, so both end decoding with null.
				if (((tag<=0xFF00)||(len>255))) {
					return null;
				}
				
				for (int k=0;k<len;k++) {
					data[k]=file.get8();
				}
				
				switch(tag) {
				case 0xffc3:
					// The frame header holds precision, then height and width as 16-bit big-endian
					// values, then the component count.
					precision=data[0];
					jhigh=(data[1]<<8)+data[2];
					jwide=(data[3]<<8)+data[4];
					ncomp=data[5];
					break;
					
				case 0xFFC4:		//DHT, one or more tables
					// One segment may hold several tables; each starts with a byte whose low two
					// bits pick the slot, and makeDecoderOffset returns where the next table
					// begins.
					for (int p=0;p<len;) {
						tables[data[p]&3]=new Decode();
						p=makeDecoderOffset(tables[data[p]&3],data,p+1);
					}
					break;
					
				case 0xFFDA:		//the table of each component
					// The scan header gives the component count, then a selector and table byte
					// per component; the high nibble picks the table.
					for (int c=0;c<data[0]&&c<4;c++) {
						decode[c]=tables[(data[2+2*c]>>4)&3];
					}
					break;
				}
				
				if (tag==0xFFDA) {
					break;
				}
			}
			
			// Components interleave within a row, so two components of width 1000 give 2000
			// samples per row.
			jwide*=ncomp;
			size[0]=jhigh;
			size[1]=jwide;
			size[2]=precision;
			
			//the predictor starts at half the range of the precision
			int[] vpred=new int[ncomp];
			int[] hpred=new int[ncomp];
			// Precision 14 starts every column predictor at 8192.
			java.util.Arrays.fill(vpred,1<<(precision-1));
			
			int[] pixels=new int[jhigh*jwide];
			BitReader bits=new BitReader(file);
			
			for (int i3=0;i3<jhigh;i3++) {
				for (int j2=0;j2<jwide;j2++) {
					int c=j2%ncomp;
					int len=bits.huff(decode[c]);
					
					// The Huffman symbol is the bit length of the difference that follows.
					int diff=bits.getbits(len);
					
					// A clear top bit marks a negative difference: with len 3, bits 010 give 2 - 7
					// = -5; len 0 gives 0.
					if (((diff&(1<<(len-1)))==0)) {
						diff-=(1<<len)-1;
					}
					// A row's first sample of each component predicts from the first one of the
					// row above; the others predict from their left neighbour.
					if (j2<ncomp) {
						vpred[c]+=diff;
						hpred[c]=vpred[c];
					} else {
						hpred[c]+=diff;
					}
					pixels[i3*jwide+j2]=hpred[c];
				}
			}
			return pixels;
		} finally {
			file.setOrder(order);
		}
	}

	/**
	 * Builds a huffman decode tree from the 16 code length counts at offset
	 * and the symbols after them, as in a DHT segment
	 * 
	 * @return the offset after the symbols
	 */
	static int makeDecoderOffset(Decode dest, int[] source, int offset) {
		// The end offset skips the 16 length counts and one byte per symbol; counts summing to 12
		// give offset+28.
		makeDecoderOffset(dest,source,0,offset,new int[1]);
		int end=offset+16;
		for (int h=0;h<16;h++) {
			end+=source[offset+h];
		}
		return end;
	}

	/**
	 * leaf[0] counts symbols handed out; h is the shortest code length whose cumulative count
	 * exceeds it, so nodes above depth h split into two children and a node at depth h takes the
	 * next symbol. Counts of one length-1 and one length-2 code give 0 → symbol 0, 10 → symbol 1,
	 * while 11 ends with no children and leaf 0.
	 */
	private static int makeDecoderOffset(Decode dest, int[] source, int level, int offset, int[] leaf) {
		int h=0,i=0;
		
		i=0;
		for (h=i;h<16;) {
			i+=source[offset+h++];
			if (i>leaf[0]) break;
		}
		if (!(i>leaf[0])) return h;
		if (level<h) {
			Decode left=new Decode();
			dest.branch[0]=left;
			makeDecoderOffset(left,source,level+1,offset,leaf);
			Decode right=new Decode();
			dest.branch[1]=right;
			makeDecoderOffset(right,source,level+1,offset,leaf);
		} else
		try {
			// An out-of-range symbol index leaves this leaf at 0.
			dest.leaf=source[offset+16+leaf[0]];
			leaf[0]++;
		} catch (Exception p) {}
		return h;
	}
	
	/**
	 * Reads bits from the file's position on, skipping the byte stuffed
	 * after each 0xFF. Also used for Canon's compressed raw data.
	 */
	static class BitReader {
		
		private FileIO file=null;
		/**
		 * bitbuf holds buffered bits in its low vbits positions; result is the last value
		 * returned.
		 */
		private int bitbuf=0,result=0,vbits=0;
		private int inbuf=0,inpos=0;
		/**
		 * buf is a chunk read from the stream, inbuf its fill count and inpos the next byte.
		 */
		private byte[] buf=null;
		
		BitReader(FileIO file) throws IOException {
			this.file=file;
			// Resets all state and preloads at least 25 bits, reading ahead so the file position
			// ends past the bits consumed.
			getbits(-1);
		}
		
		/**
		 * Returns the next nbits as an unsigned value, then refills so at least 25 bits stay
		 * valid; one call can therefore take up to 25 bits.
		 */
		int getbits(int nbits) throws IOException {
			
			if ((nbits==0)) return 0;
			
			if ((nbits==-1)) {
				vbits=bitbuf=result=inbuf=inpos=0;
				buf=new byte[0xFFFF];
			} else {
				// Shifting left drops bits already consumed and the unsigned right shift keeps the
				// top nbits; with 30 valid bits and nbits 3 it returns the oldest three.
				result=(bitbuf<<(32-vbits))>>>(32-nbits);
				vbits-=nbits;
			}
			
			int c=0;
			while (vbits<25) {
				if ((inbuf-inpos)<=0) {
					inbuf=file.getStream().read(buf);
					inpos=0;
				}
				
				c=buf[inpos]&0xFF;
				inpos++;
				
				bitbuf=(bitbuf<<8)+c;
				// The stuffed byte after 0xFF is dropped; if 0xFF ended the buffer it is read
				// straight from the file and the buffer is marked empty.
				if (c==0xFF) {
					//skip the byte stuffed after 0xFF
					if (((inbuf-inpos)==0)) {
						file.get8();
						inbuf=0;
						inpos=0;
						
					} else {
						inpos++;
					}
				}
				vbits+=8;
			}
			
			return result;
		}
		
		/**
		 * Follows the huffman tree from its root by one bit a step
		 * 
		 * @return the symbol of the leaf reached
		 */
		int huff(Decode dindex) throws IOException {
			// The tree builder creates children in pairs, so checking branch[0] alone tells inner
			// nodes from leaves.
			while (dindex.branch[0]!=null) {
				dindex=(Decode)dindex.branch[getbits(1)];
			}
			return dindex.leaf;
		}
	}
	
	/**
	 * Stores values of known DNG tags into l under fixed names and ignores the rest; rationals are
	 * read at offset+vint as numerator and denominator pairs.
	 */
	public static void parseDNGTag(FileIO file,int offset,int tag,int type,int cnt,int vint,HashMap l) throws IOException {

		int colorplanes=3;
		
		switch (tag) {
		case 0xc612:		//DNG version, stored inline
			file.seek(file.getPosition()-4);
			// The four version bytes become dotted text, so 1, 4, 0, 0 gives "1.4.0.0.".
			l.put("DNGVersion",file.get8()+"."+file.get8()+"."+file.get8()+"."+file.get8()+".");
			break;
			
		case 0xc613:		//DNG backward version, stored inline
			file.seek(file.getPosition()-4);
			l.put("DNGBackwardVersion",file.get8()+"."+file.get8()+"."+file.get8()+"."+file.get8()+".");
			break;
			
		case 0xc621:
			file.seek(offset+vint);
			
			// Nine rationals are read in file order; the key's second index advances first.
			l.put("DNGColorMatrix1_1_1",new Double(1.0*file.get32()/file.get32()));
			l.put("DNGColorMatrix1_2_1",new Double(1.0*file.get32()/file.get32()));
			l.put("DNGColorMatrix1_3_1",new Double(1.0*file.get32()/file.get32()));
			l.put("DNGColorMatrix1_1_2",new Double(1.0*file.get32()/file.get32()));
			l.put("DNGColorMatrix1_2_2",new Double(1.0*file.get32()/file.get32()));
			l.put("DNGColorMatrix1_3_2",new Double(1.0*file.get32()/file.get32()));
			l.put("DNGColorMatrix1_1_3",new Double(1.0*file.get32()/file.get32()));
			l.put("DNGColorMatrix1_2_3",new Double(1.0*file.get32()/file.get32()));
			l.put("DNGColorMatrix1_3_3",new Double(1.0*file.get32()/file.get32()));
			break;
			
		case 0xc622:
			file.seek(offset+vint);
			
			// Only three rationals are read for this tag.
			l.put("DNGColorMatrix2_1",new Double(1.0*file.get32()/file.get32()));
			l.put("DNGColorMatrix2_2",new Double(1.0*file.get32()/file.get32()));
			l.put("DNGColorMatrix2_3",new Double(1.0*file.get32()/file.get32()));
			break;
			
		case 0xc627:
			file.seek(offset+vint);
			
			l.put("DNGAnalogBalance_1",new Double(1.0*file.get32()/file.get32()));
			l.put("DNGAnalogBalance_2",new Double(1.0*file.get32()/file.get32()));
			l.put("DNGAnalogBalance_3",new Double(1.0*file.get32()/file.get32()));
			break;
			
		case 0xc628:
			file.seek(offset+vint);
			
			l.put("DNGAsShotNeutral_1",new Double(1.0*file.get32()/file.get32()));
			l.put("DNGAsShotNeutral_2",new Double(1.0*file.get32()/file.get32()));
			l.put("DNGAsShotNeutral_3",new Double(1.0*file.get32()/file.get32()));
			break;
			
		default:
			break;
		}
		
	}
}
