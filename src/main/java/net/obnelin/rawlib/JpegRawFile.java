/*
 * Wraps a JPEG as a RawFile: decode returns null, and getThumbnail passes the quick thumbnail to
 * RawFile but builds the big one by reading the whole file named by "filename" with ImageIO.
 */
package net.obnelin.rawlib;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class JpegRawFile extends RawFile
{

   private FileIO file = null;

   protected JpegRawFile(FileIO file)
   {
      this.file = file;
   }

   public RawImage decode()
   {
      return null;
   }

   public BufferedImage getThumbnail(int q)
   {
      switch(q)
      {
         case THUMBNAIL_QUICK:
            return super.getThumbnail(q);

         case THUMBNAIL_BIG:
            try
            {
               return ImageIO.read(new File((String)getParameter("filename")));
            } catch (IOException e)
            {
               e.printStackTrace();
               return null;
            }                                                
      }
      // Any other quality value yields null.
      return null;
   }
}
