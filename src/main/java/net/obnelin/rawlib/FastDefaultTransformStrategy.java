/*
 * Turns a Bayer-mosaic RawImage into an RGB BufferedImage, using seven integer settings kept in
 * parallel arrays and read by name. transform first asks TransformUtils.getColorMatrices for red,
 * green and blue lookup tables built from those settings. It then fills green for each output
 * pixel from the raw mosaic. On a frame one pixel in from each edge, it adds red and blue from raw
 * neighbours corrected by that green, optionally scaling chroma in YIQ space. If the RawFile
 * carries "scale_y", the result is stretched vertically by inserting averaged rows.
 */
package net.obnelin.rawlib;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.ArrayList;
import java.util.Collection;

public class FastDefaultTransformStrategy implements TransformStrategy
{

   /**
    * Set from the image at the start of each transform call and used afterwards for geometry
    * parameters and progress reports.
    */
   private RawFile rawfile = null;
   
   public static final String PARAM_GAMMA    = "Gamma";
   public static final String PARAM_CONTRAST = "Contrast";
   public static final String PARAM_BRIGHTNESS ="Brightness";
   public static final String PARAM_SATURATION = "Saturation";
   public static final String PARAM_WBKELVIN = "White Balance temperature";
   public static final String PARAM_MINCLIP = "Clip low";
   public static final String PARAM_MAXCLIP = "Clip high";
   
   /**
    * names, mins, maxs and values are parallel: entry k of each belongs to the same setting, found
    * by its position in namesCollection, which the constructor fills in this same order. For
    * example Gamma is index 0, with range 10 to 40 and default 22.
    */
   private String[] names = {PARAM_GAMMA, PARAM_CONTRAST, PARAM_BRIGHTNESS, PARAM_SATURATION, PARAM_WBKELVIN, PARAM_MINCLIP, PARAM_MAXCLIP};
   private int[] mins = {10, -30, -49, 0, 0, 0, 512};
   private int[] maxs = {40, 30, 200, 50, 20000, 511, 4096};
   private int[] values = {22, 0, 0, 0, 0, 0, 4095};
   private Collection namesCollection = null;

   
   public FastDefaultTransformStrategy()
   {
      // Copying names into a list gives getIndex an indexOf lookup; the list order must stay that
      // of names for the arrays to line up.
      namesCollection = new ArrayList();
      for(int i = 0; i < names.length; i++)
      {
         namesCollection.add(names[i]);
      }
   }

   /**
    * Hands out the list itself, the same one getIndex searches.
    */
   public Collection getParameterNames()
   {
      return namesCollection;
   }

   /**
    * A key not in the list gives index -1, so the array access throws
    * ArrayIndexOutOfBoundsException; the same holds for the setter and the min and max getters.
    */
   public int getParameter(String key)
   {
      return values[getIndex(key)];
   }

   /**
    * The value is stored as given; it is not checked against getMin or getMax.
    */
   public void setParameter(String key, int value)
   {
      values[getIndex(key)] = value;
   }

   public int getMax(String key)
   {
      return maxs[getIndex(key)];
   }

   public int getMin(String key)
   {
      return mins[getIndex(key)];
   }
   
   private int getIndex(String key)
   {
      return ((ArrayList)namesCollection).indexOf(key);
   }

   public BufferedImage transform(RawImage image) throws OutOfMemoryError
   {
      
      rawfile = image.getRawFile();
      rawfile.setProgress("Transform stage",0);
      
      // The output is 4 narrower and 4 shorter than the image area, as in HighQualityTransformStrategy.
      int image_height = ((Integer)rawfile.getParameter("image_height")).intValue() - 4;
      // The margins give the raw position of output pixel (0,0), which sits at raw (left + 2, top
      // + 2); the loops below add 2 so that reads up to two pixels away in each direction fall
      // inside the image area.
      int image_width = ((Integer)rawfile.getParameter("image_width")).intValue() - 4;
      int image_left_margin = ((Integer)rawfile.getParameter("image_left_margin")).intValue();
      int image_top_margin = ((Integer)rawfile.getParameter("image_top_margin")).intValue();
      ((Integer)rawfile.getParameter("camera_max")).intValue();
      double saturation = getParameter(PARAM_SATURATION);
      boolean doSat = false;
      // Zero saturation skips the YIQ step and the copy of the green pass below.
      if ( getParameter(PARAM_SATURATION) != 0 ) doSat = true;
      
      
      int mx = 2;
      int my = 2;
      
      if ( rawfile.getParameter("doreallyreallyquick") != null )
      {
         mx = 16;
         my = 16;
      }

      // Each table maps a raw sample value to an output level for its channel; the code below
      // indexes them with raw values or averages of raw values and clamps the result to 0..255.
      int[][] t = TransformUtils.getColorMatrices(image,getParameter(PARAM_CONTRAST),getParameter(PARAM_BRIGHTNESS),getParameter(PARAM_GAMMA),getParameter(PARAM_MINCLIP),getParameter(PARAM_MAXCLIP),getParameter(PARAM_WBKELVIN));
      int[] redTable = t[0];
      int[] greenTable = t[1];
      int[] blueTable = t[2];

      // Setup temporary image
      BufferedImage result = new BufferedImage(image_width,image_height,BufferedImage.TYPE_INT_RGB);
      int[] dbuff = ((DataBufferInt)result.getRaster().getDataBuffer()).getData();
      
      int gree, blue, re;
      gree=blue=re=0;
      int rx, ry, bx, by, gx, gy;
      rx=ry=bx=by=gx=gy=0;
      // bayer_filter packs a 2-bit colour code (0 red, 1 green, 2 blue) for each cell of the 2x2
      // pattern.
      int filter = ((Integer)rawfile.getParameter("bayer_filter")).intValue();

      // For cell (x, y) the shift is (2y + x) * 2 bits. With a low byte of 0x61, cell (0,0) gives
      // 1 (green), (1,0) gives 0 (red), (0,1) gives 2 (blue) and (1,1) gives 1 (green). Both
      // greens match code 1, so gx, gy end at the last one scanned, (1,1); a code that never
      // occurs leaves its pair at 0.
      for (int y=0 ; y < 2; y++)
         for (int x=0; x < 2; x++)
         {
            if ((filter >> ((y<<1 & 14) + (x & 1) << 1) & 3) == 0) {rx=x; ry=y;}
            if ((filter >> ((y<<1 & 14) + (x & 1) << 1) & 3) == 1) {gx=x; gy=y;}
            if ((filter >> ((y<<1 & 14) + (x & 1) << 1) & 3) == 2) {bx=x; by=y;}
         }
      
      int s;
      int m0, m1, m2, m3, m4, m5, m6, m7, m8, m9, i, dn, ds, de, dw, min;
      // Chroma scale factor: saturation 0 gives 1.0, 20 gives 2.0, and the maximum 50 gives 3.5.
      double crmul = 1.0 + saturation / 20.0;
      float[] hsb = new float[3];
      int[] rgb = new int[3];

      // First pass: one output pixel per raw pixel of the cropped area, writing only the green
      // byte.
      for (int y = 2 + image_top_margin; y < image_height+2+image_top_margin; y++)
      {
         for (int x = 2+image_left_margin; x < image_width+2+image_left_margin; x++)
         {
            // At a red site green is estimated along the direction with the smallest gradient.
            // Each gradient doubles the step to the same-colour sample two away and adds the
            // difference between the two greens across the centre, using the vertical pair for
            // north and south and the horizontal pair for east and west.
            if (((x&1)==rx) && ((y&1)==ry))
            {
               m0=image.getXY(x, y);
               m1=image.getXY(x, y - 1);
               m2=image.getXY(x, y + 1);
               m3=image.getXY(x - 1, y);
               m4=image.getXY(x + 1, y);
               
               dn = (Math2.abs(image.getXY(x, y - 2) - m0) << 1) + Math2.abs(m1 - m2);
               de = (Math2.abs(m0 - image.getXY(x + 2, y)) << 1) + Math2.abs(m3 - m4);
               dw = (Math2.abs(image.getXY(x - 2, y) - m0) << 1) + Math2.abs(m3 - m4);
               ds = (Math2.abs(m0 - image.getXY(x, y + 2)) << 1) + Math2.abs(m1 - m2);
               // Ties go to the first match in the order north, east, west, south. The estimate
               // takes three times the nearest green plus the centre and the far green, less the
               // same-colour sample two away, over four; for example 3*80 + 100 + 90 - 104 = 326
               // gives 81.
               min = Math2.min(de, Math2.min(dw, Math2.min(dn, ds)));
               
               // 3/4 gradient for quality/factor of 2 for speed
               if(dn==min) gree = (m1*3 + m0 + m2 - image.getXY(x,y-2))/4;
               else if (de==min) gree = (m4*3 + m0 + m3 - image.getXY(x+2,y))/4;
               else if (dw==min) gree = (m3*3 + m0 + m4 - image.getXY(x-2,y))/4;
               else if (ds==min) gree = (m2*3 + m0 + m1 - image.getXY(x,y+2))/4;

               // The estimate goes negative when the two-away sample is large, so it is floored
               // before being used as a table index.
               if ( gree < 0 ) gree = 0;
               
               gree = greenTable[gree];
               
            } else if ((x&1)==bx && (y&1)==by)
            {
               m0=image.getXY(x, y);
               m1=image.getXY(x, y - 1);
               m2=image.getXY(x, y + 1);
               m3=image.getXY(x - 1, y);
               m4=image.getXY(x + 1, y);
               
               dn = (Math2.abs(image.getXY(x, y - 2) - m0) << 1) + Math2.abs(m1 - m2);
               de = (Math2.abs(m0 - image.getXY(x + 2, y)) << 1) + Math2.abs(m3 - m4);
               dw = (Math2.abs(image.getXY(x - 2, y) - m0) << 1) + Math2.abs(m3 - m4);
               ds = (Math2.abs(m0 - image.getXY(x, y + 2)) << 1) + Math2.abs(m1 - m2);
               min = Math2.min(de, Math2.min(dw, Math2.min(dn, ds)));
               
               // 3/4 gradient for quality/factor of 2 for speed
               if(dn==min) gree = (m1*3 + m0 + m2 - image.getXY(x,y-2))>>2;
               else if (de==min) gree = (m4*3 + m0 + m3 - image.getXY(x+2,y))>>2;
               else if (dw==min) gree = (m3*3 + m0 + m4 - image.getXY(x-2,y))>>2;
               else if (ds==min) gree = (m2*3 + m0 + m1 - image.getXY(x,y+2))>>2;

               // The blue site repeats the red-site estimate with a right shift in place of
               // division; the two differ only for negative sums, which this floor turns into 0
               // either way.
               if ( gree < 0 ) gree = 0;

               gree = greenTable[gree];

            } else
            {
               // Green sites need no estimate: their raw value goes straight through the green
               // table.
               gree = greenTable[image.getXY(x,y)];
            }
            // Clamping keeps the level within one byte so the shift into bits 8..15 cannot spill
            // into the red byte.
            if ( gree > 255 ) gree = 255;
            if ( gree < 0 ) gree = 0;
            s = (gree<<8);
            // Raw (x, y) maps to column x - left - 2 and row y - top - 2 of the result.
            dbuff[(y-image_top_margin-2)*image_width+(x-image_left_margin-2)] = s;
         }
         // Progress is reported once every 64 rows, when the low six bits of y equal 1.
         if((y&63)==1) rawfile.setProgress("Transform stage",(int)(100.0*y/image_height));
      }

      // Decode lower quality R and B planes
      // Saturation rewrites green too, so the neighbours already done are read from a copy of the
      // green pass.
      int[] greens = doSat ? dbuff.clone() : dbuff;
      // The second pass covers output rows and columns 1 through size minus 2, so every 3x3
      // neighbourhood in the green plane exists; the outermost ring of the result keeps green
      // only.
      for (int y = 3 + image_top_margin; y < image_height+1+image_top_margin; y++)
      {
         for (int x = 3+image_left_margin; x < image_width+1+image_left_margin; x++)
         {

            // m7 m8 m9 are the greens of the row above (left, centre, right), m4 m5 m6 those of
            // the current row, and m1 m2 m3 those of the row below. Neighbours above and to the
            // left already hold this pass's packed RGB, so they come from greens, and the shift
            // and mask keep only their green byte.
            i = (y-image_top_margin-2)*image_width+(x-image_left_margin-2);
            
            // gree and m5 both read the current pixel's green; m5 serves as the centre of the
            // neighbourhood.
            gree = dbuff[i];
            gree = (gree >>> 8) & 255;

            i = (y-image_top_margin-2-1)*image_width+(x-image_left_margin-2);
            m8 = greens[i];
            m8 = (m8 >>> 8) & 255;

            i = (y-image_top_margin-2)*image_width+(x-image_left_margin-2-1);
            m4 = greens[i];
            m4 = (m4 >>> 8) & 255;

            i = (y-image_top_margin-2)*image_width+(x-image_left_margin-2);
            m5 = dbuff[i];
            m5 = (m5 >>> 8) & 255;

            i = (y-image_top_margin-2)*image_width+(x-image_left_margin-2+1);
            m6 = dbuff[i];
            m6 = (m6 >>> 8) & 255;

            i = (y-image_top_margin-2+1)*image_width+(x-image_left_margin-2);
            m2 = dbuff[i];
            m2 = (m2 >>> 8) & 255;

            i = (y-image_top_margin-2+1)*image_width+(x-image_left_margin-2-1);
            m1 = dbuff[i];
            m1 = (m1 >>> 8) & 255;

            i = (y-image_top_margin-2+1)*image_width+(x-image_left_margin-2+1);
            m3 = dbuff[i];
            m3 = (m3 >>> 8) & 255;

            i = (y-image_top_margin-2-1)*image_width+(x-image_left_margin-2-1);
            m7 = greens[i];
            m7 = (m7 >>> 8) & 255;

            i = (y-image_top_margin-2-1)*image_width+(x-image_left_margin-2+1);
            m9 = greens[i];
            m9 = (m9 >>> 8) & 255;
            
            // dn measures change along the top-left to bottom-right diagonal and ds along the
            // other, each as a green second difference plus the raw difference between the two
            // diagonal samples, which in a Bayer pattern are the other colour at red and blue
            // sites.
            dn = Math.abs(2 * m5 - m7 - m3) + Math.abs(image.getXY(x-1,y-1)-image.getXY(x+1, y+1));
            ds = Math.abs(2 * m5 - m1 - m9) + Math.abs(image.getXY(x+1,y-1)-image.getXY(x-1, y+1));
           
            if (((x&1)==rx) && ((y&1)==ry))
            {
               re = redTable[image.getXY(x,y)];
               // The missing colour is interpolated along the flatter diagonal: the table is
               // applied to the raw average, then half the green second difference along that
               // diagonal is added. A tie averages all four corners and uses the four-way green
               // correction. With m5 100, m7 90 and m3 94 the correction is (200 - 184) / 2 = 8.
               if (dn < ds)
                  blue = blueTable[(image.getXY(x - 1,y - 1) + image.getXY(x + 1,y + 1)) / 2]
                          + (2 * m5 - m7 - m3)/2;
               else if (dn > ds)
                    blue = blueTable[(image.getXY(x + 1,y - 1) + image.getXY(x - 1,y + 1)) / 2] + (2 * m5 - m9 - m1)/2;
               else
                    blue = blueTable[(image.getXY(x - 1,y - 1) + image.getXY(x + 1,y - 1) +
                                         image.getXY(x - 1,y + 1) + image.getXY(x + 1,y + 1)) / 4]
                              + (4 * m5 - m1 - m3 - m7 - m9) / 4;
            } else if (((x&1)==bx) && ((y&1)==by)) // b site
            {
               // This mirrors the red site, producing red from the diagonal neighbours.
               blue = blueTable[image.getXY(x,y)];
               if (dn < ds)
                    re = redTable[(image.getXY(x - 1,y - 1) + image.getXY(x + 1,y + 1)) / 2]
                          +(2 * m5 - m7 - m3)/2;
               else if (dn > ds)
                    re = redTable[(image.getXY(x + 1,y - 1) + image.getXY(x-1,y + 1)) / 2]
                          +(2 * m5 - m9 - m1)/2;
               else
                    re = redTable[(image.getXY(x - 1,y - 1) + image.getXY(x + 1,y - 1) +
                                     image.getXY(x - 1,y + 1) + image.getXY(x + 1,y + 1)) / 4]
                          + (4 * m5 - m1 - m3 - m7 - m9) / 4;
            } else // g site
            {
               // At a green site, rows whose parity matches the red row have red neighbours left
               // and right, otherwise above and below; the correction uses the green second
               // difference in the same direction (m4 and m6 horizontally, m2 and m8 vertically).
               if (((y&1)==ry))
               {
                  re = redTable[(image.getXY(x - 1,y) + image.getXY(x + 1,y)) >>> 1];
                  re += (2 * m5 - m4 - m6) / 2;
               } else
               {
                  re = redTable[(image.getXY(x,y - 1) + image.getXY(x, y + 1)) >>> 1];
                  re += (2 * m5 - m2 - m8) / 2;
               }

               // Blue makes the same choice using the blue row parity.
               if (((y&1)==by))
               {
                  blue = blueTable[(image.getXY(x - 1,y) + image.getXY(x + 1,y)) >>> 1];
                  blue += (2 * m5 - m4 - m6) / 2;
               } else
               {
                  blue = blueTable[(image.getXY(x,y - 1) + image.getXY(x, y + 1)) >>> 1];
                  blue += (2 * m5 - m2 - m8) / 2;
               }
            }

            // Corrections can push a level outside one byte, so each is clamped before packing.
            if ( re < 0 ) re = 0;
            if ( re > 255 ) re = 255;
            if ( blue < 0 ) blue = 0;
            if ( blue > 255 ) blue = 255;

            // Without saturation the pixel is packed as 0xRRGGBB.
            if ( !doSat )
            {
               s = (re<<16) + (gree<<8) + blue;
               dbuff[(y-image_top_margin-2)*image_width+(x-image_left_margin-2)] = s;
            } else
            {
               // Convert to YIQ, scale the chroma and convert back
               double yy = 0.299*re + 0.587*gree + 0.114*blue;
               double i2 = 0.596*re - 0.274*gree - 0.322*blue;
               double q = 0.212*re - 0.523*gree + 0.311*blue;
               i2*=crmul;
               q*=crmul;
               re = (int) (yy + 0.956 * i2 + 0.621 * q);
               gree = (int) (yy - 0.272 * i2 - 0.647 * q);
               blue = (int) (yy - 1.105 * i2 + 1.702 * q);
               if (re < 0) re = 0;
               if (blue < 0) blue = 0;
               if (gree < 0) gree = 0;
               if (re > 255) re = 255;
               if (blue > 255) blue = 255;
               if (gree > 255) gree = 255;
               s = (re<<16) + (gree<<8) + blue;
               dbuff[(y-image_top_margin-2)*image_width+(x-image_left_margin-2)] = s;               
            }
         }
         if((y&63)==1) rawfile.setProgress("Transform stage",(int)(100.0*y/image_height));
      }
      // Only the local reference is dropped, since result still owns the raster; System.gc is a
      // request to the runtime.
      dbuff = null;
      System.gc();
      rawfile.setProgress("Transform stage",100);
      if ( rawfile.getParameter("scale_y") != null )
      {
         int ys = ((Integer)rawfile.getParameter("scale_y")).intValue();
         // With a factor of 2 and 1000 source rows the new image has 1999 rows. Even row y copies
         // source row y/2, and odd row y averages rows y/2 and y/2 + 1, so the last odd row, 1997,
         // still reads row 999. Columns 0 and width - 1 are skipped by the loop and keep the new
         // image's initial zero.
         BufferedImage newResult = new BufferedImage(result.getWidth(), result.getHeight() * ys - 1, BufferedImage.TYPE_INT_RGB);
         int r,g,b,s2,s5;
         for (int y=0; y<newResult.getHeight(); y++ )
            for (int x=1; x<newResult.getWidth()-1; x++ )
            {
               if ( y % 2 == 0 )
               {
                  newResult.setRGB(x,y,result.getRGB(x,y/2));
               } else
               {
                  s2 = result.getRGB(x,y/2);
                  s5 = result.getRGB(x,y/2+1);
                  // Each channel of the two packed pixels is extracted, added and halved; red
                  // values of 100 and 51 give 75.
                  r = (((s2>>>16) & 0xFF) + ((s5>>>16) & 0xFF)) >>> 1;
                  g = (((s2>>>8) & 0xFF) + ((s5>>>8) & 0xFF)) >>> 1;
                  b = ((s2 & 0xFF) + (s5 & 0xFF)) >>> 1;
                  newResult.setRGB(x,y,(r<<16) + (g<<8) + b);
               }
            }
         result = null;
         return newResult;
      } else return result;
   }
}
