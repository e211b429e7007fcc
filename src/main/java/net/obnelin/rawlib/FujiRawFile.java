/*
 * Decodes Fuji raw data into a BayerRawImage. decode picks sensor geometry, Bayer pattern code,
 * white-balance multipliers and maximum from substrings of the upper-cased "model" parameter and
 * records them as parameters. It then reads 16-bit samples through the private getbits reader and
 * writes them into rotated coordinates. getbits reads from the FileIO's stream, whose position is
 * shared with the FileChannel that seek moves, so seek must come before the reset call
 * getbits(-1). The image then goes through TransformUtils.performPreMultiply.
 */
package net.obnelin.rawlib;

import java.io.IOException;

public class FujiRawFile extends RawFile
{
   FileIO file = null;

   protected FujiRawFile(FileIO file)
   {
      this.file = file;
      // set library default.
      setDefaultCurve(CurveFactory.loadLibraryDefaultCurve());
   }

   public RawImage decode()
   {
      double camera_red, camera_blue, camera_green;
      camera_red = camera_green = camera_blue = 1.0;
      // -1 means no black level; only the S2 Pro branch sets one, and only then is
      // camera_black_level recorded.
      int black_level = -1;
      int camera_max = 16384;
      int top_margin = 0;
      int left_margin = 0;
      String model = ((String)getParameter("model")).toUpperCase();
      BayerRawImage result = null;
      int width = -1;
      int height = -1;
      int raw = 0;

      int filter = 0x61616161;

      if ( model.toUpperCase().indexOf("FINEPIXS2PRO") != -1 )
      {
         height = 3582+2;
         width = 3582+1;
         filter = 0x61616161;
         raw = 1;
         black_level = 0x200;
         camera_red = 1.424;
         camera_blue = 1.718;
         setParameter("image_45deg", new Integer(1));
      } else if ( model.indexOf("FINEPIX S5000") != -1 )
      {
         height = 2498+1;
         width = 2499+1;
         filter = 0x49494949;
         raw = 2;
         camera_red = 1.639;
         camera_blue = 1.438;
         camera_max = 0xF7FF;
         setParameter("image_45deg", new Integer(1));
      } else if ( model.indexOf("FINEPIX S7000") != -1 )
      {
         height = 3586+1;
         width = 3587+1;
         filter = 0x49494949;
         raw = 3;
         camera_red = 1.81;
         camera_blue = 1.38;
         camera_max = 0xF7FF;
      }
      
      int raw_width = width;
      int raw_height = height;
      setParameter("bayer_filter", new Integer(filter));
      setParameter("camera_red", new Double(camera_red));
      setParameter("camera_green", new Double(camera_green));
      setParameter("camera_blue", new Double(camera_blue));
      setParameter("camera_max", new Integer(camera_max));
      if ( black_level != -1 ) setParameter("camera_black_level", new Integer(black_level));

      setParameter("image_width", new Integer(width));
      setParameter("image_height", new Integer(height));
      setParameter("image_left_margin", new Integer(left_margin));
      setParameter("image_top_margin", new Integer(top_margin));
      
      result = new BayerRawImage(this,raw_width,raw_height);

      int[] pixel = null;

      switch(raw)
      {
         case 1:
            pixel = new int[0xb80];
            setProgress("Decoding",0);
            try
            {
               file.seek(0x22900 + ((Integer)getParameter("image_offset")).intValue());
               getbits(-1);
               // Each of the 0x860 rows holds 0xb80 samples, of which the first 0xB40 are placed,
               // each multiplied by 4 through the shift.
               for(int row = 0; row < 0x860; row++)
               {
                  for(int i = 0; i < 0xb80; i++)
                  {
                     pixel[i] = getbits(16);
                  }
                  int r, c;
                  for(int col = 0; col < 0xB40; col++)
                  {
                     // Row 0 puts col 0 at (0x85f, 0) and col 1 at (0x85f, 1); each further pair
                     // of columns moves one right and one down, and each next row starts one left
                     // and one down.
                     r = row + ((col+1)>>1);
                     c = ((0x85f) - row) + (col>>1);
                     result.setXY(c, r, pixel[col]<<2);
                  }
                  // With raw_height 3584 the last row, 2143, reports about 95 percent before the
                  // explicit 100.
                  if((row&127)==1) setProgress("Decoding",(int)(160.0*row/raw_height));
               }
               setProgress("Decoding",100);
            } catch (Exception e)
            {
               setProgress("Decoding",100);
               return null;
            }
            break;

         case 2:
            // Not implemented
            break;

         case 3:
            int ncol=0x800;
            int icol = 0x7ff;
            int nrow = 0xC08;
            pixel = new int[ncol];
            try
            {
               file.setOrder(FileIO.ORDER_BIG_ENDIAN);
               file.seek(100);
               // The value at offset 100, read as big-endian 32 bits, is the position of the
               // sample data.
               file.seek(file.get32());
               System.out.println(file.getPosition());
               getbits(-1);
               for(int row = 0; row < nrow; row++)
               {
                  for(int i = 0; i < ncol; i++)
                  {
                     pixel[i] = getbits(16);
                  }
                  int r, c;
                  for(int col = 0; col <= icol; col++)
                  {
                     // Row 0 puts col 0 at (0, 0x7ff), and each higher col moves one right and one
                     // up.
                     r = (icol - col) + (row >> 1);
                     c = col + ((row+1)>>1);
                     result.setXY(c, r, pixel[col]<<2);
                  }
               }
            } catch (Exception e)
            {
               e.printStackTrace();
            }


         default:
      }
      setProgress("Color conversion",0);
      TransformUtils.performPreMultiply(result);      
      setProgress("Color conversion",100);
      return result;
   }

   /**
    * Bit reader state: bitbuf holds the most recent bytes with vbits of them still unused at its
    * low end, and buf, inbuf and inpos hold a block read from the stream and the next byte to
    * take.
    */
   private int bitbuf = 0;
   private int ret = 0;
   private int vbits = 0;
   private boolean debug = false;
   private int inbuf = 0;
   private int inpos = 0;
   private byte buf[] = new byte[0xffff];
   private int t = 0;

   /**
    * Consume n bits - returning the bits consumed.
    * @param nbits number of bits to consume, or -1 to reset the bit reader.
    * @return The bits consumed.
    */
   private int getbits(int nbits) throws IOException
   {
      if (nbits == 0)
         return 0;

      if (nbits == -1)
      {
         inpos = 0;
         inbuf = 0;
         vbits = 0;
         bitbuf = 0;
         ret = 0;
      } else
      {
         // Shifting left by 32 - vbits drops bits already consumed, and the unsigned shift right
         // keeps the top nbits. After a reset the loop loads four bytes (vbits 32), so getbits(16)
         // returns the first two bytes as one big-endian value and leaves vbits at 16 before
         // refilling.
         ret = bitbuf << (32-vbits) >>> (32-nbits);
         vbits -= nbits;
      }
      // Refilling a byte at a time to at least 25 bits keeps vbits at most 32, so the next call
      // can serve up to 25 bits.
      while (vbits < 25)
      {
         // need to read some more from the file.
         if ( (inbuf - inpos) <= 0 )
         {
            inbuf = file.getStream().read(buf);
            inpos = 0;
         }
         int c = buf[inpos] & 0xff;
         inpos++;
         bitbuf = (bitbuf << 8) + c;
         vbits += 8;
      }
      return ret;
   }
}
