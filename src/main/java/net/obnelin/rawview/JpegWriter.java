/*
 * Writes an image as a JPEG file whose APP1 segment carries Exif data assembled byte by byte in a
 * BufferTool. writeJpeg lays out a little-endian TIFF header and an IFD0 holding make, model and
 * an Exif pointer. It follows these with an IFD1 describing a small JPEG thumbnail from
 * createThumbnail, then an Exif sub-IFD that ExifBuilder fills from the RawFile's parsed tags.
 * Fields whose targets are not yet known are written as zero placeholders and their positions
 * remembered, so each is patched once its target is appended. The full image is then encoded at a
 * quality given as a percentage.
 */
package net.obnelin.rawview;

import com.sun.image.codec.jpeg.ImageFormatException;
import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;

import net.obnelin.rawlib.ExifParser;
import net.obnelin.rawlib.ExifTagNumber;
import net.obnelin.rawlib.ExifTagRational;
import net.obnelin.rawlib.ExifTagString;
import net.obnelin.rawlib.Metadata;
import net.obnelin.rawlib.RawFactory;
import net.obnelin.rawlib.RawFile;
import net.obnelin.rawview.exif.BufferTool;
import net.obnelin.rawview.exif.ExifBuilder;
import net.obnelin.rawview.exif.TiffTagRational;
import net.obnelin.rawview.exif.TiffTagShort;
import net.obnelin.rawview.exif.TiffTagString;
import net.obnelin.rawview.gui.ImageUtils;

public class JpegWriter {

    /**
     * Returns without writing if the target cannot be opened; encode and close failures are only
     * printed.
     */
    public static void writeJpeg(File target, RawFile image, BufferedImage bimg, int quality) {
        FileOutputStream fos =null;
        
        try {
            fos = new FileOutputStream(target);
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            return;
        }
        JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(fos);
        JPEGEncodeParam param = encoder.getDefaultJPEGEncodeParam(bimg);
        
        // IFD1 records the width and height read back from t, so whatever size ImageUtils.scale
        // returns is what gets stored.
        BufferedImage t = ImageUtils.scale(bimg, 160, 120, false);
        byte[] thumb = createThumbnail(t);
        
        BufferTool buf = new BufferTool();
        
        int pos = 0;
        // Offsets are relative to the TIFF header, which follows the 6-byte Exif identifier
        int off = 6;
        
        // The six-byte Exif identifier, "Exif" plus two zero bytes, opens the APP1 payload.
        buf.addByte('E');
        buf.addByte('x');
        buf.addByte('i');
        buf.addByte('f');
        
        buf.addByte(0);
        buf.addByte(0);
        
        // "II" declares little-endian byte order and 42 is the TIFF magic number, so readers take
        // every following word and dword as little-endian.
        buf.addByte('I');
        buf.addByte('I');
        buf.addByte(42);
        buf.addByte(0);
        
        
        
        // Offset of IFD0 from the TIFF header: 8 points to buffer byte 14, right after these eight
        // header bytes.
        buf.addByte(8);
        buf.addByte(0);
        buf.addByte(0);
        buf.addByte(0);
        
        int nofExifTags = 3; // Make + model + exif offset - currently only writes tag 271, 272 and 34665
        
        String make = "Unknown make";
        if (image.getParameter("make") != null) make = (String) image.getParameter("make");
        // Each IFD entry is tag, TIFF type, count and a four-byte value or offset, 12 bytes in
        // all; type 2 is ASCII, and the count adds one byte for the string terminator.
        buf.addWord(nofExifTags);
        buf.addWord(RawFactory.TIFF_MAKE);
        buf.addWord(2);
        buf.addDWord(make.length()+1);
        // Remembers where the offset field sits so it can be overwritten once the string's
        // position is known.
        int makePosOffsetPos = buf.getPos();
        buf.addDWord(0);  // Pos offset added later
        
        String model = "Unknown model";
        if (image.getParameter("model") != null) model = (String) image.getParameter("model");
        
        int modelPosOffsetPos = 0;
        buf.addWord(RawFactory.TIFF_MODEL);
        buf.addWord(2);
        buf.addDWord(model.length()+1);
        modelPosOffsetPos = buf.getPos();
        buf.addDWord(0);  // Pos offset added later
        
        
        // EXIF tag here
        buf.addWord(RawFactory.TIFF_EXIF);
        // Type 4 is LONG with a count of one; the value is the Exif sub-IFD offset, patched after
        // the thumbnail is written.
        buf.addWord(4);
        buf.addDWord(1);
        
        int exifTagPosOffsetPos = buf.getPos();
        buf.addDWord(0);  // Pos offset added later
        
        // IFD1 offset here
        int ifd1PosOffsetPos = buf.getPos();
        // Next-IFD link of IFD0, later patched to point at IFD1.
        buf.addDWord(0);
        
        // Backpatch pattern: save the write position, jump to the placeholder, store the position
        // minus off, then jump back before appending. With three entries the make text starts at
        // buffer byte 56, so 50 is stored.
        pos = buf.getPos();
        buf.setPos(makePosOffsetPos);
        buf.addDWord(pos-off);
        buf.setPos(pos);
        buf.addText(make);
        
        pos = buf.getPos();
        buf.setPos(modelPosOffsetPos);
        buf.addDWord(pos-off);
        buf.setPos(pos);
        buf.addText(model);
        
        pos = buf.getPos();
        buf.setPos(ifd1PosOffsetPos);
        buf.addDWord(pos-off);
        buf.setPos(pos);
        
        // IFD1 with 5 entries; Tag ImageWidth = 256
        buf.addWord(5);
        buf.addWord(RawFactory.TIFF_IMAGEWIDTH);
        buf.addWord(3);
        buf.addDWord(1);
        buf.addWord(t.getWidth());
        buf.addWord(0);
        
        // Tag NOF Lines = 257
        buf.addWord(RawFactory.TIFF_IMAGEHEIGHT);
        buf.addWord(3);
        buf.addDWord(1);
        buf.addWord(t.getHeight());
        buf.addWord(0);

        // Compression = Jpeg Compressed - 6
        buf.addWord(259);
        buf.addWord(3);
        buf.addDWord(1);
        buf.addWord(6);
        buf.addWord(0);
        
        // Contains offset to JFIF SOI marker - offset pos added later
        buf.addWord(RawFactory.TIFF_JPEGOFFSET);
        buf.addWord(4);
        buf.addDWord(1);
        int imgPosOffset = buf.getPos();
        buf.addDWord(0);  // Offset pos added later
        
        
        // Size of thumbnail image
        buf.addWord(RawFactory.TIFF_JPEGLENGTH);   
        buf.addWord(4);
        buf.addDWord(1);
        buf.addDWord(thumb.length);
        
        // End of IFD entry for contents of image 
        buf.addDWord(0);
        
        pos = buf.getPos();
        buf.setPos(imgPosOffset);
        buf.addDWord(pos-off);
        buf.setPos(pos);
        
        // The thumbnail bytes follow IFD1 directly, so the JPEGOFFSET entry points here and
        // JPEGLENGTH already holds their count.
        buf.addBytes(thumb);
        
        int exifTagPos = buf.getPos();
        buf.setPos(exifTagPosOffsetPos);
        buf.addDWord(exifTagPos-off);
        buf.setPos(exifTagPos);
        
        // Since off is 6, the second argument equals exifTagPos, the buffer position where the
        // Exif block is appended.
        ExifBuilder eb = new ExifBuilder(false, exifTagPos - off + 6);
        // These give the full image's size from bimg, not the thumbnail's.
        eb.addTag(new TiffTagShort(ExifParser.EXIF_PIXELXDIMENSION, bimg.getWidth()));
        eb.addTag(new TiffTagShort(ExifParser.EXIF_PIXELYDIMENSION, bimg.getHeight()));
        
        // Only listed tags are copied; each cast assumes the Metadata subclass ExifParser makes for
        // the tag.
        Iterator it = image.getExifCollection().iterator();
        // Tags without a case label are dropped, as are the maker note and file source.
        while (it.hasNext()) {
            Metadata m = (Metadata) it.next();
            switch (m.getId()) {
                case ExifParser.EXIF_MAKERNOTE :       //makerNote = model specific binary data - skip
                    break;
                case ExifParser.EXIF_FILESOURCE :
                    break; 
                case ExifParser.EXIF_EXPOSURETIME :
                case ExifParser.EXIF_FNUMBER :
                case ExifParser.EXIF_COMPRESSEDBITSPERPIXEL :
                case ExifParser.EXIF_APERTUREVALUE :
                case ExifParser.EXIF_BRIGHTNESSVALUE :
                case ExifParser.EXIF_EXPOSUREBIASVALUE :
                case ExifParser.EXIF_MAXAPERTUREVALUE :
                case ExifParser.EXIF_SUBJECTDISTANCE :
                case ExifParser.EXIF_FOCALLENGTH :
                case ExifParser.EXIF_FLASHENERGY :
                case ExifParser.EXIF_DIGITALZOOMRATIO :
                    eb.addTag(new TiffTagRational(m.getId(),((ExifTagRational) m).getNumerator(),((ExifTagRational) m).getDenominator()));
                    break;
                case ExifParser.EXIF_SHUTTERSPEEDVALUE :
                    // The camera's own APEX value: ExifParser turns the tag into a rational, or a
                    // number for 1/4 s and longer, and keeps the original fraction.
                    eb.addTag(new TiffTagRational(m.getId(),((Integer) image.getParameter("exif_shutterspeedvalue_numerator")).intValue(),((Integer) image.getParameter("exif_shutterspeedvalue_denominator")).intValue(),10));
                    break;
                case ExifParser.EXIF_EXPOSUREPROGRAM :
                    // The exposure program arrives as a string and is parsed to a number; a
                    // non-numeric value throws NumberFormatException out of writeJpeg.
                    eb.addTag(new TiffTagShort(m.getId(),new Integer(((ExifTagString) m).getValue()).intValue()));
                    break;
                case ExifParser.EXIF_ISOSPEEDRATINGS :
                case ExifParser.EXIF_METERINGMODE :
                case ExifParser.EXIF_LIGHTSOURCE :
                case ExifParser.EXIF_FLASH :
                case ExifParser.EXIF_COLORSPACE :
                case ExifParser.EXIF_FOCALPLANERESOLUTIONUNIT :
                case ExifParser.EXIF_SENSINGMETHOD :
                case ExifParser.EXIF_SUBJECTDISTANCERANGE :
                    eb.addTag(new TiffTagShort(m.getId(),((ExifTagNumber) m).getNumericalValue()));
                    break;
                case ExifParser.EXIF_DATETIMEORIGINAL :
                case ExifParser.EXIF_DATETIMEDIGITIZED :
                    eb.addTag(new TiffTagString(m.getId(),((ExifTagString) m).getValue()));
                    break;
            }

        }
        eb.build(0);
        // Appending the Exif block here puts it at exifTagPos, matching the offset already patched
        // into the Exif pointer.
        buf.addBytes(eb.getExifBlock());
        param.addMarkerData(0xE0,null);
        // 0xE1 is the APP1 marker, where Exif data belongs; the whole buffer becomes its payload.
        param.addMarkerData(0xE1,buf.getRealBuffer());
        
        // Converts percent to the 0.0 to 1.0 scale, so 85 becomes 0.85; true forces
        // baseline-compatible quantization tables.
        param.setQuality(1.0f*quality/100.0f, true);
        try {
            encoder.encode(bimg, param);
        } catch (ImageFormatException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Runs whether or not encoding succeeded.
        try {
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Encodes to JPEG bytes in memory at a fixed quality of 0.6; on an encoding failure the trace
     * is printed and whatever bytes were written are returned.
     */
    static public byte[] createThumbnail(BufferedImage image) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(os);
        JPEGEncodeParam param = encoder.getDefaultJPEGEncodeParam(image);
        param.setQuality(.6f, true);
        try {
            encoder.encode(image, param);
        } catch (ImageFormatException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            os.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // ByteArrayOutputStream.close has no effect, so the bytes remain readable after it.
        return os.toByteArray();
    }
}
