package net.obnelin.rawlib;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;

/**
 * Provides a simple input model for a file.
 * Can read in single bytes, or little or big-endian 16 and 32 bit integers.
 */

public class FileIO
{
   public static int ORDER_LITTLE_ENDIAN = 1;
   public static int ORDER_BIG_ENDIAN = 2;
   private FileInputStream stream = null;
   private FileChannel channel = null;
   /**
    * 0 until a byte-order mark is recognised. get16 and get32 treat any value other than
    * ORDER_LITTLE_ENDIAN as big-endian.
    */
   private int order = 0;

   /**
    * Create a FileIO object given a filename.  Positioning within the file is
    * done via its FileChannel.
    * @param filename the name of the file to open.
    * @throws FileNotFoundException if the file cannot be opened.
    */
   public FileIO(String filename) throws FileNotFoundException
   {
      stream = new FileInputStream(filename);
      channel = stream.getChannel();
      try
      {
         // The first two bytes are read as a TIFF byte-order mark. Both marks read the same in
         // either byte order, so the unset order is harmless here. An unrecognised mark or a read
         // error leaves order at 0.
         int order = get16();
         if ( order == 0x4949 )
         {
            this.order = ORDER_LITTLE_ENDIAN;
         } else if ( order == 0x4D4D )
         {
            this.order = ORDER_BIG_ENDIAN;
         }
         seek(0);
      } catch (IOException ioe)
      {
         // can ignore
      }
   }

   /**
    * The stream must be a FileInputStream; any other type fails the cast with ClassCastException.
    */
   public FileIO(InputStream stream) throws FileNotFoundException
   {
      this.stream = (FileInputStream)stream;
      channel = this.stream.getChannel();
      try
      {
         int order = get16();
         if ( order == 0x4949 )
         {
            this.order = ORDER_LITTLE_ENDIAN;
         } else if ( order == 0x4D4D )
         {
            this.order = ORDER_BIG_ENDIAN;
         }
         seek(0);
      } catch (IOException ioe)
      {
         // can ignore
      }
   }

   /**
    * get an 8 bit int.
    * @return the 8 bit integer as a 32 bit int.
    * @throws IOException if the next byte couldn't be read.
    */
   public int get8() throws IOException
   {
      // Returns -1 at end of file rather than throwing.
      return stream.read();
   }

   /**
    * get a 16 bit int.
    * @return the 16 bit integer as a 32 bit int.
    * @throws IOException if the next two bytes couldn't be read.
    */
   public int get16() throws IOException
   {
      // There is no end-of-file check: each -1 from read() is summed into the result.
      if ( order == ORDER_LITTLE_ENDIAN)
         return stream.read() + (stream.read() << 8);
      else
         return (stream.read() << 8) + stream.read();
   }

   /**
    * get a 32 bit int.
    * @return the next 4 bytes as a 32 bit integer.
    * @throws IOException if the next four bytes couldn't be read.    
    */
   public int get32() throws IOException
   {
      // A top byte of 0x80 or more makes the result negative.
      if ( order == ORDER_LITTLE_ENDIAN )
         return stream.read() + (stream.read() << 8) + (stream.read() <<16)
                 + (stream.read() <<24);
      else
         return (stream.read() << 24) + (stream.read() << 16) +
                 (stream.read() << 8) + stream.read();
   }

   /**
    * return a character array of 'amount' characters, right now no encoding
    * is done.
    * @param amount of characters to read
    * @return array of characters
    * @throws Exception if the characters couldn't be read.
    */
   public char[] getChars(int amount) throws Exception
   {
      // Each byte maps to the char of the same value 0..255; at end of file the byte reads as 255.
      char[] buf = new char[amount];
      int r = 0;
      for(int c = 0; c < amount; c++)
      {
         r = stream.read() & 0xff;
         buf[c] = (char)r;
      }
      return buf;
   }

   public long getPosition() throws IOException
   {
      return channel.position();
   }
   
   /**
    * The channel shares its position with the stream, so a seek also moves where get8, get16 and
    * get32 read next.
    */
   public void seek(long position) throws IOException
   {
      channel.position(position);
   }

   public long getSize() throws IOException
   {
      return channel.size();
   }

   public FileChannel getFileChannel()
   {
      return channel;
   }

   public FileInputStream getStream()
   {
      return stream;
   }

   public void setOrder(int order)
   {
      // Accepts either order constant or a raw mark 0x4949/0x4D4D. Any other value leaves the
      // order unchanged.
      if (order == ORDER_LITTLE_ENDIAN || order == ORDER_BIG_ENDIAN)
         this.order = order;
      else
      {
         if ( order == 0x4949 )
         {
            this.order = ORDER_LITTLE_ENDIAN;
         } else if ( order == 0x4D4D )
         {
            this.order = ORDER_BIG_ENDIAN;
         }
      }
   }

   public int getOrder()
   {
      return order;
   }
}
