/*
 * Identifies a camera image file from its leading bytes, reads its TIFF, CIFF or block-structured
 * metadata, and builds the matching RawFile subclass. OpenFile creates a fresh factory whose
 * identify method opens the file through FileIO and picks a parser from the first header bytes.
 * parseTiffHeader, parseTiffIFD1, parseTiffIFDn, parseTiffSubIFDQuick and parseCiffHeader then
 * fill two shared maps: tiffParameters, with string keys for geometry, offsets, thumbnails and
 * white balance, and exifParameters, with integer keys for display tags. The camera make found in
 * those maps selects the RawFile class, and both maps are handed to it. The IFD and heap parsers
 * recurse into chained and nested structures, and callers seek back to their saved entry position
 * after each nested parse.
 */
package net.obnelin.rawlib;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Holds state for one file only: the maps and visited sets are filled while identify runs and are
 * then handed to the RawFile.
 */
public class RawFactory {

    /**
     * Tag numbers of TIFF image file directory entries that the parsers below dispatch on; tag
     * numbers above 50000 are instead handed to DNGRawFile.parseDNGTag.
     */
    public static final int TIFF_IMAGEWIDTH        = 0x0100;
    public static final int TIFF_IMAGEHEIGHT       = 0x0101;
    public static final int TIFF_EXIF              = 0x8769;
    public static final int TIFF_MAKE              = 0x010F;
    public static final int TIFF_MODEL             = 0x0110;
    public static final int TIFF_IMAGEDATALOCATION = 0x0111;
    public static final int TIFF_SUBIFD            = 0x014A;
    public static final int TIFF_JPEGOFFSET        = 0x0201;
    public static final int TIFF_JPEGLENGTH        = 0x0202;
    public static final int TIFF_ORIENTATION       = 0x0112;
    public static final int TIFF_STRIPLENGTH       = 0x0117;
    public static final int TIFF_COMPRESSION       = 0x0259;

    /**
     * Results keyed by strings such as raw_width, image_offset or thumbnail_big_offset. Later
     * writes to a key overwrite earlier ones, so the order in which headers and IFDs are parsed
     * decides which value survives.
     */
    private HashMap tiffParameters = new HashMap();
    /**
     * Display tags keyed by Integer tag numbers with ExifTagString values; ExifParser.parseExif
     * and the Minolta companion-file branch replace the whole map rather than adding to it.
     */
    private HashMap exifParameters = new HashMap();

    // offsets of IFDs and CIFF heaps already parsed, so that no structure is read twice
    private HashSet visitedIFDs = new HashSet();
    private HashSet visitedCiffHeaps = new HashSet();

    /**
     * Absolute file position of IFD0's entry count, recorded by parseTiffHeader; the Kodak branch
     * of identify reparses EXIF from here with base 0.
     */
    private long mainIFD=0;

    /**
     * Prefixed to the messages of exceptions thrown by identify.
     */
    public static final String LIB_IDENT = "Java rhoo : Raw file library / www.rawlib.example";

    /**
     * Instances are made only by OpenFile, one per file, so the maps and visited sets start empty
     * for every file, including a .thm companion opened recursively.
     */
    private RawFactory() {

    }

    // parses tiff sub ifd for thumb
    private void parseTiffSubIFDQuick(FileIO file, int base) {
        int oldOrder = file.getOrder();
        int tag, off = 0;
        int num, type, value, len = 0;
        try {
            // Reads the directory at the current stream position, so the caller must seek to the
            // sub-IFD first. The base argument is not applied, and the JPEG offset and length are
            // stored exactly as read.
            int nrEntries = file.get16();
            value = 0;
            tag   = 0;
            for (int i = 0; i < nrEntries; i++) {
                tag  = file.get16();
                type = file.get16();
                num  = file.get32();
                // The value field of each 12-byte entry is always 4 bytes. BYTE reads one byte and
                // skips three, SHORT reads one short and skips two, and other types keep the raw
                // 4-byte field, which is an offset when the data doesn't fit. This way the stream
                // ends every entry at the start of the next.
                switch (type) {
                case 1: // byte
                    value = file.get8();
                    file.get8();
                    file.get16();
                    break;
                case 3: // short
                    value = file.get16();
                    file.get16();
                    break;
                case 4: // long
                    value = file.get32();
                    break;
                default:
                    value = file.get32();
                }
                switch(tag) {

                // The caller can parse two sub-IFDs into the same unsuffixed keys, so the last one
                // read that carries these tags wins.
                case TIFF_JPEGOFFSET: // jpeg offset
                    tiffParameters.put("thumbnail_big_offset", new Integer(value));
                    break;
                case TIFF_JPEGLENGTH: // jpeg length
                    tiffParameters.put("thumbnail_big_length", new Integer(value));
                    break;
                default:

                }
            }
            file.setOrder(oldOrder);
        } catch (IOException e) {
            // Errors are only printed; whatever was stored before the failure stays in the map.
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //
    // parses tiff header
    //
    private void parseTiffHeader(FileIO file, int offset) {
        int oldOrder = file.getOrder();
        int tag, off = 0;
        int num, type, value, len = 0;
        // Marks that a TIFF structure was found; identify checks this key to decide whether Canon
        // and Minolta files need a .thm companion for EXIF.
        tiffParameters.put("tiff", "parsed");
        try {
            // offset is where the TIFF header starts: 0 for a plain TIFF, or a later position
            // inside a JPEG APP1 segment, a Minolta block or a Fuji header. Every pointer in the
            // directory is relative to it, hence the +offset on each seek.
            file.seek(offset);
            // The first two header bytes select the byte order for every following read; the next
            // two are skipped, and the 4-byte field after them locates IFD0.
            file.setOrder(file.get16());
            int notouch = file.get16();
            file.seek(file.get32()+offset);
            mainIFD = file.getPosition();
            int nrEntries = file.get16();

            String cameraMake = "";
            value = 0;
            tag   = 0;
            // Kept from IFD0 for the Olympus keys written after the loop.
            int numW = 0,numH=0,jpgOff=0;
            for (int i = 0; i < nrEntries; i++) {
                tag  = file.get16();
                type = file.get16();
                num  = file.get32();
                switch (type) {
                case 1: // byte
                    value = file.get8();
                    file.get8();
                    file.get16();
                    break;
                case 3: // short
                    value = file.get16();
                    file.get16();
                    break;
                case 4: // long
                    value = file.get32();
                    break;
                default:
                    value = file.get32();
                }
                // Start of the next 12-byte entry; any case may move the stream, and the seek at
                // the end of the loop returns here.
                long pos = file.getPosition();

                // For types above SHORT the field is treated as a pointer, and the stream is moved
                // to the data in advance, so the EXIF and single sub-IFD cases read from the
                // current position.
                if (value+offset>=0&&type>3)
                    file.seek(value+offset);



                // Tags above 50000 go to DNGRawFile.parseDNGTag, which receives the map and the
                // strip length seen so far in len, 0 if that tag hasn't appeared yet.
                if (tag>50000) { // handle DNG IFDs

                    DNGRawFile.parseDNGTag(file,offset,tag,type,len,value,tiffParameters);

                } else

                    switch (tag) {

                    case 17:
                        System.out.println("BOING");
                        break;
                    // Width and height are stored under three keys each and kept in numW and numH
                    // for the Olympus keys set after the loop.
                    case TIFF_IMAGEWIDTH: // raw width
                        tiffParameters.put("raw_width", new Integer(value));
                        tiffParameters.put("tiff_width", new Integer(value));
                        numW = value;
                        tiffParameters.put("kodak_thumbnail_width", new Integer(value));
                        break;
                    case TIFF_IMAGEHEIGHT: // raw height
                        tiffParameters.put("raw_height", new Integer(value));
                        tiffParameters.put("tiff_height",new Integer(value));
                        numH = value;
                        tiffParameters.put("kodak_thumbnail_height", new Integer(value));
                        break;
                    // ASCII data is not pre-seeked, so this case seeks itself; num counts the
                    // terminating NUL, hence num-1 chars.
                    case TIFF_MAKE: // camera make
                        file.seek(value+offset);
                        char ch[] = file.getChars(num-1);
                        if(new String(ch).startsWith("Minolta")) {
                            // Skips the byte after the make text and reads the next 20 chars as a
                            // model name, kept only when it begins with Di and cut at the first
                            // NUL. If no NUL falls inside those 20 chars, the String constructor
                            // throws and the catch below ends this IFD parse.
                            file.get8();
                            char mod[] = file.getChars(20);
                            if(new String(mod).startsWith("Di")) // Minolta "Di" models override the model name
                                tiffParameters.put("model", new String(mod,0,new String(mod).indexOf("\0")));
                        }
                        tiffParameters.put("make", new String(ch));
                        // Local copy used by the sub-IFD case to choose key suffixes.
                        cameraMake = new String(ch);
                        file.seek(pos+offset);
                        break;
                    case TIFF_MODEL: // camera model
                        file.seek(value+offset);
                        char ch1[] = file.getChars(num-1);
                        tiffParameters.put("model", new String(ch1));
                        file.seek(pos+offset);
                        break;
                    case TIFF_IMAGEDATALOCATION: // image data
                        long posl = file.getPosition();
                        // A single strip stores its offset inline; with several strips value
                        // points to an array and only the first strip offset is kept. The stored
                        // offset is not adjusted by the header offset.
                        if (num==1) {
                            tiffParameters.put("image_offset", new Integer(value));
                            off = value;
                        } else {
                            file.seek(value+offset);
                            int toff = file.get32();
                            tiffParameters.put("image_offset", new Integer(toff));
                            file.seek(pos);
                            value=toff;
                        }
                        // posl is the stream position when the case began, which for LONG-typed
                        // entries is value+offset after the seek above the switch, so jpgOff is
                        // the 4 bytes found there; it feeds olympus_offset.
                        file.seek(posl);
                        jpgOff=file.get32();
                        break;
                    case TIFF_STRIPLENGTH: // stripe length
                        // Remembered for the 1D Mark II thumbnail and passed to DNG tag parsing.
                        len = value;
                        break;
                    case TIFF_ORIENTATION:
                        // The numeric value is always kept; values 1 to 8 also get a readable EXIF
                        // entry, and any other value gets none.
                        tiffParameters.put("orientation", new Integer(value));
                        switch (value) {
                        case 1:
                            exifParameters.put(new Integer(TIFF_ORIENTATION), new ExifTagString("Orientation", "top, left side"));
                            break;
                        case 2:
                            exifParameters.put(new Integer(TIFF_ORIENTATION), new ExifTagString("Orientation", "top, right side"));
                            break;
                        case 3:
                            exifParameters.put(new Integer(TIFF_ORIENTATION), new ExifTagString("Orientation", "bottom, right side"));
                            break;
                        case 4:
                            exifParameters.put(new Integer(TIFF_ORIENTATION), new ExifTagString("Orientation", "bottom, left side"));
                            break;
                        case 5:
                            exifParameters.put(new Integer(TIFF_ORIENTATION), new ExifTagString("Orientation", "left side, top"));
                            break;
                        case 6:
                            exifParameters.put(new Integer(TIFF_ORIENTATION), new ExifTagString("Orientation", "right side, top"));
                            break;
                        case 7:
                            exifParameters.put(new Integer(TIFF_ORIENTATION), new ExifTagString("Orientation", "right size, bottom"));
                            break;
                        case 8:
                            exifParameters.put(new Integer(TIFF_ORIENTATION), new ExifTagString("Orientation", "left side, bottom"));
                            break;
                        }
                        break;
                    case TIFF_SUBIFD: // sub ifd
                        String add = "";
                        if (num>2) // at most two sub ifds are read
                            num=2;
                        // With two sub-IFDs, value points to an array of 4-byte offsets, and each
                        // pass reads the next one as value grows by 4. The second gets keys ending
                        // in _2, except for Nikon makes, where both use the plain keys and the
                        // second overwrites the first. For example, a Nikon IFD0 listing sub-IFDs
                        // at 1000 and 5000 ends with image_subifd_offset at 5000+offset.
                        if (num>1) {
                            for (int j=0;j<num;j++) {
                                file.seek(value+offset);
                                file.seek(file.get32()+offset);
                                if (j>0&&!cameraMake.toLowerCase().startsWith("nikon"))
                                    add="_"+(j+1);

                                tiffParameters.put("image_subifd_offset"+add, new Integer((int)file.getPosition()));
                                tiffParameters.put("image_subifd_base"+add, new Integer(offset));
                                parseTiffSubIFDQuick(file,offset);
                                value+=4;
                            }
                        }else {
                            // A single sub-IFD's offset is inline; for LONG-typed entries the seek
                            // above the switch has already put the stream there.
                            tiffParameters.put("image_subifd_offset", new Integer((int)file.getPosition()));
                            tiffParameters.put("image_subifd_base", new Integer(offset));
                            parseTiffSubIFDQuick(file,offset);
                        }
                        file.seek(pos);
                        break;
                    case TIFF_EXIF: // exif also starts here
                        // parseExif gets the absolute EXIF directory position and the header
                        // offset for its own pointers, and its returned map replaces
                        // exifParameters.
                        exifParameters = ExifParser.parseExif(file, tiffParameters, exifParameters, value+offset, offset);
                        file.seek(pos);
                        break;

                    }

                file.seek(pos);

            }
            // The stream now stands on IFD0's 4-byte next-IFD pointer.
            long pos = file.getPosition();
            // For Olympus makes, the IFD0 width, height and jpgOff are published under olympus_
            // keys.
            if ((tiffParameters.get("make")!=null)&&(((String)tiffParameters.get("make")).toUpperCase().indexOf("OLYMPUS")!=-1))
                {
                    tiffParameters.put("olympus_width", new Integer(numW));
                    tiffParameters.put("olympus_height", new Integer(numH));
                    tiffParameters.put("olympus_offset", new Integer(jpgOff));
                }
            // On a 1D Mark II the IFD0 strip becomes the large thumbnail; off is set only when a
            // single strip was listed, otherwise it stays 0.
            if ((tiffParameters.get("model")!=null)&&(((String)tiffParameters.get("model")).indexOf("1D Mark II")!=-1)) {
                tiffParameters.put("thumbnail_big_offset", new Integer(off));
                tiffParameters.put("thumbnail_big_length", new Integer(len));
            }
            // A non-zero pointer leads to IFD1, parsed with the same base as the quick thumbnail
            // directory.
            int nextIFD = file.get32();
            if (nextIFD!=0)
                parseTiffIFD1(file, nextIFD+offset, offset);
            file.seek(pos);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // parse second IFD
    private void parseTiffIFD1(FileIO file, int offset, int base) {

        // offset is already absolute (pointer plus base); zero or negative means there is no IFD1.
        if (offset<=0) return;

        int tag, off = 0;
        int num, type, value, len = 0;


        try {
            file.seek(offset);
            int nrEntries = file.get16();

            value = 0;
            tag   = 0;
            for (int i = 0; i < nrEntries; i++) {
                tag  = file.get16();
                type = file.get16();
                num  = file.get32();
                switch (type) {
                case 1: // byte
                    value = file.get8();
                    file.get8();
                    file.get16();
                    break;
                case 3: // short
                    value = file.get16();
                    file.get16();
                    break;
                case 4: // long
                    value = file.get32();
                    break;
                default:
                    value = file.get32();
                }
                long pos = file.getPosition();
                // IFD1 describes the quick thumbnail: dimensions, format value, strip or JPEG
                // location and length. Locations get base added, so unlike image_offset these keys
                // hold absolute file positions.
                switch(tag) {

                case TIFF_IMAGEWIDTH: // image width
                    tiffParameters.put("thumbnail_quick_width", new Integer(value));
                    break;
                case TIFF_IMAGEHEIGHT: // image height
                    tiffParameters.put("thumbnail_quick_height", new Integer(value));
                    break;
                case 0x103: //image format
                    tiffParameters.put("thumbnail_quick_format", new Integer(value));
                    break;
                case TIFF_IMAGEDATALOCATION: // image offset
                    tiffParameters.put("thumbnail_quick_offset", new Integer(value+base));
                    break;
                case TIFF_STRIPLENGTH: // stripe length
                    tiffParameters.put("thumbnail_quick_length", new Integer(value));
                    break;
                case TIFF_JPEGOFFSET: // image offset (jpeg)
                    tiffParameters.put("thumbnail_quick_jpeg_offset",new Integer(value+base));
                    break;
                case TIFF_JPEGLENGTH: // stripe length (jpeg)
                    tiffParameters.put("thumbnail_quick_jpeg_length", new Integer(value));
                    break;

                }
                file.seek(pos);
            }
            long pos = file.getPosition();
            // Every further IFD in the chain is handled by parseTiffIFDn.
            int nextIFD = file.get32();
            if (nextIFD!=0)
                parseTiffIFDn(file, nextIFD+base, base);
            file.seek(pos);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks the rest of the IFD chain recursively, updating image_offset from each IFD's strip
     * offsets and offering a large embedded JPEG as the big thumbnail.
     */
    private void parseTiffIFDn(FileIO file, int offset, int base) {

        if (offset==0) return;
        // The set stops loops: an IFD whose absolute offset was already parsed, for example a next
        // pointer leading back to itself, ends the recursion.
        if (!visitedIFDs.add(new Integer(offset))) return;

        int tag, off = 0;
        int num, type, value, len = 0;

        try {
            if (offset<0||offset>file.getSize()) return;
            file.seek(offset);
            int nrEntries = file.get16();

            value = 0;
            tag   = 0;
            for (int i = 0; i < nrEntries; i++) {
                tag  = file.get16();
                type = file.get16();
                num  = file.get32();
                switch (type) {
                case 1: // byte
                    value = file.get8();
                    file.get8();
                    file.get16();
                    break;
                case 3: // short
                    value = file.get16();
                    file.get16();
                    break;
                case 4: // long
                    value = file.get32();
                    break;
                default:
                    value = file.get32();
                }

                long pos = file.getPosition();
                switch(tag) {

                case TIFF_IMAGEDATALOCATION:  // image offset
                    // Same strip rule as in IFD0, with the array pointer made absolute by base and
                    // checked against the file size. Each IFD with this tag overwrites
                    // image_offset before recursing, so the last IFD in the chain wins.
                    if (num==1)
                        tiffParameters.put("image_offset", new Integer(value));
                    else if (value+base>0&&(value+base)<file.getSize()) {
                        file.seek(value+base);
                        tiffParameters.put("image_offset", new Integer(file.get32()));
                        file.seek(pos);
                    }
                    break;
                case TIFF_JPEGOFFSET:
                    off = value;
                    break;
                case TIFF_JPEGLENGTH:
                    len = value;
                default:
                }
                file.seek(pos);
            }
            long pos = file.getPosition();
            // pos is just after the entries, where the next-IFD pointer lies; the recursion
            // happens before this IFD's thumbnail check below.
            if (pos!=0)
                parseTiffIFDn(file,file.get32()+base,base);
            file.seek(pos);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs after the deeper IFDs have returned, and also after a caught error. The deepest IFD
        // with a JPEG over 100000 bytes therefore claims thumbnail_big first, and shallower ones
        // leave it alone. A 90000-byte JPEG never qualifies; a 150000-byte one does if nothing,
        // including parseTiffSubIFDQuick, set the key before.
        if (len>100000&&(tiffParameters.get("thumbnail_big_offset")==null)) {
            tiffParameters.put("thumbnail_big_offset", new Integer(off));
            tiffParameters.put("thumbnail_big_length", new Integer(len));
        }
    }

    // parses canon ciff heap
    private void parseCiffHeader(FileIO file, int offset, long length) {

        // offset is the absolute start of a heap of length bytes; each heap start is parsed once.
        if (!visitedCiffHeaps.add(new Integer(offset))) return;

        // Maps a ccdBase value from 0 to 5 to a count of 8-byte steps for the S45 white balance
        // position.
        int ccdRedD60[]={1,2,3,4,5,1};

        int ccdTypesFirstRed[] = new int[10];
        ccdTypesFirstRed[1]=1;
        ccdTypesFirstRed[2]=3;
        ccdTypesFirstRed[3]=4;
        ccdTypesFirstRed[4]=5;
        ccdTypesFirstRed[5]=6;
        ccdTypesFirstRed[8]=2;
        ccdTypesFirstRed[9]=8;

        try {

            int base = offset;
            // The last 4 bytes of the heap give the position of its record table relative to the
            // heap start; the table begins with a 16-bit record count.
            file.seek(offset+length-4);
            int off2 = file.get32();
            file.seek(offset+off2);
            int nrEntries = file.get16();
            // white balance index, read from tag 0x102a
            int ccdBase = 0;
            // Keys for the camera setting entries start above the 16-bit tag range and count up.
            // The counter is local to each call, so a nested heap restarts at 0x10000 and can
            // overwrite entries written by another heap.
            int exCount = 0x10000;
            // Each record is 10 bytes: a 16-bit tag, a 32-bit value in fileoff that is used as the
            // data length, and a 32-bit data offset from the heap start in propoff. pos marks the
            // next record for the seek at the bottom.
            for (int i=0; i<nrEntries;i++) {
                int tag = file.get16();
                int fileoff = file.get32();
                int propoff = file.get32();
                long pos = file.getPosition();
                // Make and model are two NUL-terminated strings in one 256-char block; the model
                // runs from the first NUL to the next one.
                if (tag == 0x080a) {
                    file.seek(base+propoff);
                    char ch[] = file.getChars(256);
                    int brk = new String(ch).indexOf("\0");
                    String model = new String(ch,brk+1,ch.length-brk-1);
                    tiffParameters.put("make", new String(ch,0,brk));
                    tiffParameters.put("model", new String(model.toCharArray(),0,model.indexOf("\0")));
                }

                if (tag==0x1031) {
                    file.seek(base+propoff+2);
                    // Width and height are the 16-bit values 2 and 4 bytes into the record data.
                    tiffParameters.put("raw_width", new Integer(file.get16()));
                    tiffParameters.put("raw_height", new Integer(file.get16()));
                }

                if (tag==0x1835) {

                    file.seek(base+propoff);
                    tiffParameters.put("decoder_table", new Integer(file.get32()));
                }

                // Canon thumbnail
                if (tag== 0x2007) {
                    // Stores an absolute offset, unlike the TIFF paths, with the record size as
                    // length.
                    tiffParameters.put("thumbnail_big_offset",new Integer(base+propoff));
                    tiffParameters.put("thumbnail_big_length",new Integer(fileoff));
                }

                // shot info: ISO, aperture, exposure time
                if (tag==0x102a) {
                    // ccdBase is the short at byte 14, which is also array[7]. It stays 0 unless
                    // this record comes before the white balance records that use it, and it is
                    // local to this heap, so nested heaps start again at 0.
                    file.seek(base+propoff+14);
                    ccdBase = file.get16();
                    file.seek(base+propoff);
                    // The array holds 33 ints, but only the first 32 shorts are read; the last
                    // slot stays 0.
                    int[] array = new int[33];
                    for (int j=0; j<array.length-1;j++) {
                        array[j] = file.get16();
                    }
                    int ent = array[2];
                    // canonEv's result is used as a base-2 exponent: ISO is 2^ev scaled by 100/32,
                    // so an ev of 5 gives 32*100/32 = 100.
                    exifParameters.put(new Integer(ExifParser.EXIF_ISOSPEEDRATINGS), new ExifTagString("ISO Speed",""+(int)Math.round(Math.exp(CanonRawFile.canonEv(ent)*Math.log(2.0))*100.0/32.0)));
                    ent = array[21];
                    // The F-number is 2^(ev/2) rounded to one decimal; for example, ev 3 gives
                    // 2.828, shown as 2.8.
                    exifParameters.put(new Integer(ExifParser.EXIF_FNUMBER), new ExifTagString("F-Number", ""+
                                                                                    ((double)Math.round(10 * Math.exp(CanonRawFile.canonEv(ent)*Math.log(2.0) / 2)) / 10)));

                    ent = array[22];
                    // Exposure time in seconds is 2^-ev. Times up to about a quarter second are
                    // shown as 1/N, with N rounded to the nearest ten above 100: ev 7 gives 1/128,
                    // so N is 128, shown as 1/130, and ev 2 gives 1/4. Longer times are shown with
                    // one decimal, so ev -1 gives 2.0.
                    double val = Math.exp(-CanonRawFile.canonEv(ent)*Math.log(2.0));
                    if (val<0.25001&&val>0.0) {
                        ent = (int)(0.5 + 1/val);
                        if (ent>100) ent=(int)(10*Math.round((double)ent/10));
                        exifParameters.put(new Integer(ExifParser.EXIF_EXPOSURETIME), new ExifTagString("Exposure Time", "1/"+ent));
                    } else
                        exifParameters.put(new Integer(ExifParser.EXIF_EXPOSURETIME), new ExifTagString("Exposure Time", ""+((double)Math.round(10*val)/10)));

                }

                // white balance
                if (tag==0x102c) {
                    // Reads four shorts at a model-dependent position, 116 bytes in for G1 models
                    // and 100 otherwise. Red is the second over the first and blue the third over
                    // the fourth, so 1000, 2000, 1500, 1000 give red 2.0 and blue 1.5. The
                    // division is in doubles, so a zero divisor yields infinity or NaN instead of
                    // throwing; NaN and non-positive ratios are dropped by the check below.
                    double min = -1;
                    double max = -1;
                    if (((String)tiffParameters.get("model")).indexOf("G1")!=-1) {
                        file.seek(base+propoff+116);
                        min  =  file.get16();
                        max  =  file.get16();
                        max /= min;
                        min  =  file.get16();
                        min /=  file.get16();
                    } else {
                        file.seek(base+propoff+100);
                        min  =  file.get16();
                        max  =  file.get16();
                        max /= min;
                        min  =  file.get16();
                        min /=  file.get16();
                    }
                    if (min>0&&max>0) {
                        tiffParameters.put("camera_wb_red", new Double(max));
                        tiffParameters.put("camera_wb_blue", new Double(min));
                    }
                }

                if (tag==0x102d) {
                    // Camera settings: short 1 is the macro mode, 7 the focus mode, 17 the
                    // metering mode, and 23 to 25 the lens focal lengths and unit. Codes outside
                    // the listed cases add no entry, but the three lens entries are always added.
                    int ent = 0;
                    file.seek(base+propoff);
                    int[] array = new int[33];
                    for (int j=0; j<array.length-1;j++) {
                        array[j] = file.get16();
                    }
                    ent = array[1];
                    String str = null;
                    switch (ent) {
                    case 1: str = "Macro"; break;
                    case 2: str = "Normal"; break;
                    }
                    if (str!=null)
                        exifParameters.put(new Integer(exCount++), new ExifTagString("Macro Mode", str));
                    str = null;
                    ent = array[7];
                    switch (ent) {
                    case 0: str="One-shot AF";break;
                    case 1: str ="AI Servo AF"; break;
                    case 2: str ="AI Focus AF";break;
                    case 3: str ="Manual Focus";break;
                    case 4: str = "Single";break;
                    case 5: str ="Continuous";break;
                    case 6: str = "Manual Focus";break;
                    }
                    if (str!=null)
                        exifParameters.put(new Integer(exCount++), new ExifTagString("Focus Mode", str));

                    str = null;
                    ent = array[17];
                    switch (ent) {
                    case 0: str="Default";break;
                    case 1: str="Spot";break;
                    case 3: str="Evaluative";break;
                    case 4: str="Partial";break;
                    case 5: str="Center-weighted averaging";break;
                    }

                    if (str!=null)
                        exifParameters.put(new Integer(exCount++), new ExifTagString("Metering Mode", str));

                    ent = array[23];
                    exifParameters.put(new Integer(exCount++), new ExifTagString("Lens maximum focal length", ""+ ent+" mm"));
                    ent = array[24];
                    exifParameters.put(new Integer(exCount++), new ExifTagString("Lens minimum focal length", ""+ ent+" mm"));
                    ent = array[25];
                    exifParameters.put(new Integer(exCount++), new ExifTagString("Focal length unit", ""+ ent));
                }

                if (tag==0x0032) {

                    // The D30 reads its white balance at byte 72 with the same layout as record
                    // 0x102c; of all models, only those matching D30 or S45 use this record.
                    if (((String)tiffParameters.get("model")).indexOf("Canon EOS D30")!=-1) {

                        double min = -1;
                        double max = -1;

                        file.seek(base+propoff+72);
                        min  =  file.get16();
                        max  =  file.get16();
                        max /= min;
                        min  =  file.get16();
                        min /=  file.get16();

                        if (min>0&&max>0) {
                            tiffParameters.put("camera_wb_red", new Double(max));
                            tiffParameters.put("camera_wb_blue", new Double(min));
                        }

                    }
                    //S45
                    else if (((String)tiffParameters.get("model")).indexOf("S45")!=-1) {
                        // The S45 position moves 8 bytes per ccdRedD60 step: ccdBase 2 maps to 3,
                        // so the data is read at 80+24 = 104, while ccdBase 6 or more reads at 80.
                        file.seek(base+propoff+80+(ccdBase < 6 ? 8*ccdRedD60[ccdBase] : 0));
                        double max = -1;
                        double min = -1;
                        min  =  file.get16();
                        max  =  file.get16();
                        max /= min;
                        min  =  file.get16();
                        min /=  file.get16();
                        if (min>0&&max>0) {
                            tiffParameters.put("camera_wb_red", new Double(max));
                            tiffParameters.put("camera_wb_blue", new Double(min));
                        }
                    }
                }

                if (tag == 0x10a9) {

                    double min = -1;
                    double max = -1;
                    // Ratios start 2 + 8*ccdBase bytes in, so ccdBase 1 reads from byte 10. Red is
                    // the first over the second and blue the fourth over the third. Whichever
                    // white balance record comes later in the table overwrites the keys.
                    file.seek(base+propoff+2+8*ccdBase);
                    max = file.get16();
                    max /= file.get16();
                    min = file.get16();
                    min = file.get16() / min;

                    if (min>0&&max>0) {
                        tiffParameters.put("camera_wb_red", new Double(max));
                        tiffParameters.put("camera_wb_blue", new Double(min));
                    }
                }
                // Records whose high tag byte is 0x30 or 0x28 hold nested heaps, parsed with their
                // absolute start and record size; the seek afterwards returns to this table.
                if (tag>>8==0x30||tag>>8==0x28)
                    parseCiffHeader(file, propoff+base, fileoff);

                file.seek(pos);

            }


        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    //
    // load single .raw file
    //
    private RawFile identify(String name) throws FileNotFoundException, IOException {
        // open file for reading
        FileIO file = null;
        // A missing file is printed and then reported below as a FileNotFoundException carrying
        // LIB_IDENT; other IOExceptions from opening pass straight out.
        try {
            file = new FileIO(name);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if (file==null) {

            throw new FileNotFoundException(LIB_IDENT + " : File "+name+" could not be found!");
        }
        // The open FileIO and the path reach the RawFile inside the parameter map.
        tiffParameters.put("fileio", file);
        tiffParameters.put("filename", name);

        RawFile raw = null;
        try {

            // parse initial header
            long off = 0;
            file.seek(0);
            // The first two bytes are tested as a JPEG start marker and also set the byte order as
            // a TIFF marker; bytes 2 to 5, read as startData, serve as the heap start for CIFF
            // files.
            int magic = file.get16();
            file.setOrder(magic);
            int startData = file.get32();
            file.seek(0);
            // The first 32 bytes as chars are searched for format signatures below.
            char ch[] = file.getChars(32);
            long size=file.getSize();

            boolean jpeg=false;
            String make = null;
            // A JPEG start marker in either byte order. The loop steps one byte at a time through
            // the first bytes looking for an APP1 marker; if it is found with i below 46, 8 bytes
            // past the marker are skipped and the TIFF header that follows is parsed with that
            // position as base.
            if (magic == 0xffd8||magic==0xd8ff) { // jpeg
                tiffParameters.put("make", "jpeg");
                file.seek(2);
                int tag = 0;
                int i=2;
                while((tag = file.get16())!=0xffe1&&tag!=0xe1ff&&i<48){
                    file.seek(i);
                    i++;
                }
                if (i<46) {
                    int val=file.get32();
                    int siz=file.get32();
                    parseTiffHeader(file,(int)file.getPosition());
                }
                jpeg = true;
            } else if (file.getOrder() == FileIO.ORDER_BIG_ENDIAN ||
                file.getOrder() == FileIO.ORDER_LITTLE_ENDIAN) // tiff
            {
                // A TIFF-ordered file whose first 32 bytes contain HEAPCCDR is a CIFF heap running
                // from startData to the end of the file. Any other is parsed as TIFF from offset 0
                // and always gets canon_jpeg_compressed set.
                if (new String(ch).indexOf("HEAPCCDR")!=-1) {
                    parseCiffHeader(file,startData,size-startData);
                } else {
                    tiffParameters.put("canon_jpeg_compressed", "yes");
                    parseTiffHeader(file,0);
                }
            } else {
                // In the Minolta layout, the 32-bit value at byte 4 plus 8 is where image data
                // starts. The bytes before it are blocks made of a 32-bit tag, a 32-bit length and
                // length bytes of data.
                if (new String(ch).indexOf("\0MRM")!=-1) {

                    tiffParameters.put("make", "Minolta");
                    file.seek(4);
                    off = file.get32()+8;
                    tiffParameters.put("image_offset", new Integer((int)off));
                    long save;
                    // save is each block's start; seeking to save+len+8 after the switch skips to
                    // the next block whatever the case read, so unknown tags are passed over.
                    while ((save=file.getPosition())<off) {
                        int tag = file.get32();
                        int len = file.get32();

                        switch (tag) {
                        case 0x505244:
                            file.get32(); file.get32(); // skip
                            int height = file.get16();
                            int width  = file.get16();
                            tiffParameters.put("raw_width", new Integer(width));
                            tiffParameters.put("raw_height", new Integer(height));
                            break;

                        case 0x545457:
                            // An embedded TIFF header, whose position becomes the base for its
                            // pointers.
                            parseTiffHeader(file,(int)file.getPosition());
                            break;
                        case 0x574247:
                            // After a skipped 32-bit value, four shorts give red as the first over
                            // the second and blue as the fourth over the third.
                            file.get32();
                            double min,max;
                            min = file.get16();
                            min /= file.get16();
                            max = file.get16();
                            max = file.get16()/max;
                            tiffParameters.put("camera_wb_red", new Double(min));
                            tiffParameters.put("camera_wb_blue", new Double(max));

                            break;
                        }
                        file.seek(save+len+8);
                    }
                } else if (new String(ch).indexOf("FUJIFILM")!=-1) {
                    // For Fuji, the 32-bit value at 0x54 plus 12 locates the TIFF header.
                    // Afterwards the order is set by 0x4d4d, the TIFF big-endian marker, for
                    // reading image_offset at 0x64.
                    file.seek(0x54);
                    parseTiffHeader(file,file.get32()+12);
                    file.setOrder(0x4d4d);
                    file.seek(0x64);
                    tiffParameters.put("image_offset", new Integer(file.get32()));
                }
            }

            // The make from any header decides the class; with no make the file is not recognised
            // and null is returned.
            if (make==null) make = (String) tiffParameters.get("make");
            if (make==null)
                return null;
            String model= (String) tiffParameters.get("model");
            int filter = 0;
            // A .dng extension chooses DNGRawFile regardless of make. Otherwise the make checks
            // run in sequence and each match replaces raw, so a later match wins.
            if (name.toLowerCase().endsWith(".dng"))
                raw = new DNGRawFile(file);
            else {
                if (make.toLowerCase().indexOf("canon")!=-1) {
                    raw = new CanonRawFile(file);
                    // No TIFF structure means a CIFF file, so EXIF is taken from a companion .thm
                    // or .THM file with the same base name, opened through OpenFile with its own
                    // factory and merged into this map. If neither exists, the extensionless name
                    // itself is tried.
                    if (tiffParameters.get("tiff")==null) {
                        String thmfile = name.substring(0,name.lastIndexOf("."));
                        if (new File(thmfile+".thm").exists())
                            thmfile+=".thm";
                        else if (new File(thmfile+".THM").exists())
                            thmfile+=".THM";
                        if (new File(thmfile).exists()) {
                            tiffParameters.put("thumbnail_file", thmfile);
                            RawFile rawfile = OpenFile(new File(thmfile));
                            if (rawfile!=null) {
                                HashMap hash = rawfile.getExifHashMap();

                                if (hash!=null) {
                                    exifParameters.putAll(hash);

                                }
                            }
                        }

                    } else if (model.indexOf("1D")!=-1&&model.indexOf("Mark II")==-1) {
                        // Other 1D models, without Mark II, use the raw image itself as the quick
                        // thumbnail: format 1, raw dimensions, the image offset and three bytes
                        // per pixel, so 3000 by 2000 gives 18000000 bytes.
                        tiffParameters.put("thumbnail_quick_format",new Integer(1));
                        int w=((Integer)tiffParameters.get("raw_width")).intValue();
                        int h=((Integer)tiffParameters.get("raw_height")).intValue();
                        tiffParameters.put("thumbnail_quick_width",tiffParameters.get("raw_width"));
                        tiffParameters.put("thumbnail_quick_height",tiffParameters.get("raw_height"));
                        tiffParameters.put("thumbnail_quick_offset",tiffParameters.get("image_offset"));
                        tiffParameters.put("thumbnail_quick_length",new Integer(w*h*3));
                    }
                }

                if (make.toLowerCase().indexOf("nikon")!=-1){
                    raw = new NikonRawFile(file);
                    // Model names containing d1x in any letter case get a vertical scale of 2.
                    if (model.toLowerCase().indexOf("d1x")!=-1)
                        tiffParameters.put("scale_y", new Integer(2));

                }
                if (make.toLowerCase().indexOf("minolta")!=-1) {
                    raw = new MinoltaRawFile(file);

                    // Same companion-file lookup as for Canon, but the .thm EXIF map replaces this
                    // file's map instead of being merged into it.
                    if (tiffParameters.get("tiff")==null) {
                        String thmfile = name.substring(0,name.lastIndexOf("."));
                        if (new File(thmfile+".thm").exists())
                            thmfile+=".thm";
                        else if (new File(thmfile+".THM").exists())
                            thmfile+=".THM";
                        if (new File(thmfile).exists()) {
                            tiffParameters.put("thumbnail_file", thmfile);
                            RawFile rawfile = OpenFile(new File(thmfile));
                            if (rawfile!=null) {
                                HashMap hash = rawfile.getExifHashMap();

                                if (hash!=null) {
                                    exifParameters = hash;

                                }
                            }
                        }
                    }
                }

                if (make.toLowerCase().indexOf("pentax")!=-1)
                    raw = new PentaxRawFile(file);

                if (make.toLowerCase().indexOf("kodak")!=-1) {

                    // Kodak files reparse EXIF starting at IFD0 with base 0 and reuse the IFD0
                    // strip offset as the thumbnail offset.
                    file.seek(mainIFD);
                    exifParameters = ExifParser.parseExif(file, tiffParameters, exifParameters, mainIFD, 0L);
                    tiffParameters.put("kodak_thumbnail_offset", tiffParameters.get("image_offset"));
                    raw = new KodakRawFile(file);
                }
                if (make.toLowerCase().indexOf("olympus")!=-1)
                    raw = new OlympusRawFile(file);
                if (make.toLowerCase().indexOf("fuji")!=-1)
                    raw = new FujiRawFile(file);
                // jpeg forces JpegRawFile even when the embedded TIFF wrote a camera make over the
                // jpeg make.
                if (jpeg)
                    raw = new JpegRawFile(file);
            }
        } catch (IOException e) {
            // Read failures become an IOException with a generic message; other exceptions are
            // printed and raw is returned as far as it got, possibly null.
            throw new IOException(LIB_IDENT + " : File could not be read or identified properly!");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Both maps are handed over only when a class was chosen.
        if (raw!=null) {
            raw.setImageParameters(tiffParameters);
            raw.setExifParameters(exifParameters);
        }
        return raw;
    }

    // opens a file and identifies its raw type
    public static RawFile OpenFile(File f) throws IOException, FileNotFoundException {
        // Each call uses a new factory, so no parsing state carries over between files.
        RawFactory factory = new RawFactory();
        return factory.identify(f.getAbsolutePath());
    }
}
