package net.obnelin.rawlib;

import java.io.IOException;
import java.util.HashMap;

/**
 * A parser for Exif subdata blocks.<br> 
 */
public class ExifParser {
	
	//exif
    /**
	* Get Exif Tag Version (Exif Version)
	*/
    public static final int EXIF_EXIFVERSION=0x9000;
    /**
	* Get Exif Tag FlashpixVersion (Flashpix Version)
	*/
    public static final int EXIF_FLASHPIXVERSION=0xA000;
    /**
	* Get Exif Tag ColorSpace (Color Space)
	*/
    public static final int EXIF_COLORSPACE=0xA001;
    /**
	* Get Exif Tag ComponentsConfiguration (Colors-Components Configuration)
	*/
    public static final int EXIF_COMPONENTSCONFIGURATION=0x9101;
    /**
	* Get Exif Tag CompressedBitsPerPixel (Compressed Bits per Pixel)
	*/
    public static final int EXIF_COMPRESSEDBITSPERPIXEL=0x9102;
    /**
	 * Get Exif Tag PixelXDimension (Pixel image width)
	 */
    public static final int EXIF_PIXELXDIMENSION=0xA002;
    /**
	 * Get Exif Tag PixelYDimension (Pixel image height)
	 */
    public static final int EXIF_PIXELYDIMENSION=0xA003;
    /**
	 * Get Exif Tag MakerNote (Maker Note)
	 */
    public static final int EXIF_MAKERNOTE=0x927C;
    /**
	* Get Exif Tag UserComment (User Comment)
	*/
    public static final int EXIF_USERCOMMENT=0x9286;
    /**
	* Get Exif Tag RelatedSoundFile (Related Sound File)
	*/
    public static final int EXIF_RELATEDSOUNDFILE=0xA004;
    /**
	* Get Exif Tag DateTimeOriginal (Date Time Original)
	*/
    public static final int EXIF_DATETIMEORIGINAL=0x9003;
    /**
	* Get Exif Tag DateTimeDigitized (Date Time Digitized)
	*/
    public static final int EXIF_DATETIMEDIGITIZED=0x9004;
    /**
	*Get Exif Tag SubSecTime
	*/
    public static final int EXIF_SUBSECTIME=0x9290;
    /**
	*Get Exif Tag SubSecTimeOriginal
	*/
    public static final int EXIF_SUBSECTIMEORIGINAL=0x9291;
    /**
	*Get Exif Tag SubSecTimeDigitized
	*/
    public static final int EXIF_SUBSECTIMEDIGITIZED=0x9292;
    /**
	* Get Exif Tag ExposureTime (Exposure Time)
	*/
    public static final int EXIF_EXPOSURETIME=0x829A;
    /**
	* Get Exif Tag FNumber (F-Number)
	*/
    public static final int EXIF_FNUMBER=0x829D;
    /**
	* Get Exif Tag ExposureProgram (Exposure Program)
	*/
    public static final int EXIF_EXPOSUREPROGRAM=0x8822;
    /**
	* Get Exif Tag SpectralSensitivity (Spectral Sensitivity)
	*/
    public static final int EXIF_SPECTRALSENSITIVITY=0x8824;
    /**
	* Get Exif Tag ISOSpeedRatings (ISO Speed Ratings)
	*/
    public static final int EXIF_ISOSPEEDRATINGS=0x8827;
    /**
	* Get Exif Tag OptoElectricConversionFactor (Opto-Electric Conversion Factor)
	*/
    public static final int EXIF_OECF=0x8828;
    /**
	* Get Exif Tag ShutterSpeedValue (Shutter Speed Value)
	*/
    public static final int EXIF_SHUTTERSPEEDVALUE=0x9201;
    /**
	* Get Exif Tag ApertureValue (Aperture Value)
	*/
    public static final int EXIF_APERTUREVALUE=0x9202;
    /**
	* Get Exif Tag BrightnessValue (Brightness Value)
	*/
    public static final int EXIF_BRIGHTNESSVALUE=0x9203;
    /**
	* Get Exif Tag ExposureBias (Exposure Bias (EV))
	*/
    public static final int EXIF_EXPOSUREBIASVALUE=0x9204;
    /**
	* Get Exif Tag MaxApertureValue (max Aperture Value)
	*/
    public static final int EXIF_MAXAPERTUREVALUE=0x9205;
    /**
	* Get Exif Tag subjectDistance (Subject Distance)
	*/
    public static final int EXIF_SUBJECTDISTANCE=0x9206;
    /**
	* Get Exif Tag MeteringMode (Metering Mode)
	*/
    public static final int EXIF_METERINGMODE=0x9207;
    /**
	* Get Exif Tag LightSource (Light Source)
	*/
    public static final int EXIF_LIGHTSOURCE=0x9208;
    /**
	* Get Exif Tag Flash (Flash)
	*/
    public static final int EXIF_FLASH=0x9209;
    /**
	* Get Exif Tag FocalLength (Focal Length)
	*/
    public static final int EXIF_FOCALLENGTH=0x920A;
    /**
	* Get Exif Tag SubjectArea (SubjectArea)
	*/
    public static final int EXIF_SUBJECTAREA=0x9214;
    /**
	 * Get Exif Tag FlashEnergy (Flash energy)
	 */
	public static final int EXIF_FLASHENERGY=0xA20B;
	/**
	 * Get Exif Tag SpatialFrequencyResponse (Spatial Frequency Response)
	 */
	public static final int EXIF_SPATIALFREQUENCYRESPONSE=0xA20C;
	/**
	 * Get Exif Tag FocalPlaneXResolution (Focal Plane X-Resolution)
	 */
	public static final int EXIF_FOCALPLANEXRESOLUTION=0xA20E;
	/**
	 * Get Exif Tag FocalPlaneYResolution (Focal Plane Y-Resolution)
	 */
	public static final int EXIF_FOCALPLANEYRESOLUTION=0xA20F;
	/**
	 * Get Exif Tag FocalPlaneResolutionUnit (Focal Plane Resolution Unit)
	 */
	public static final int EXIF_FOCALPLANERESOLUTIONUNIT=0xA210;
	/**
	 * Get Exif Tag SubjectLocation (Subject Location)
	 */
	public static final int EXIF_SUBJECTLOCATION=0xA214;
	/**
	 * Get Exif Tag ExposureIndex (Exposure Index)
	 */
	public static final int EXIF_EXPOSUREINDEX=0xA215;
	/**
	 * Get Exif Tag SensingMethod (Sensing Method)
	 */
	public static final int EXIF_SENSINGMETHOD=0xA217;
	/**
	 * Get Exif Tag FileSource (File Source)
	 */
	public static final int EXIF_FILESOURCE=0xA300;
	/**
	 * Get Exif Tag SceneType (Scene Type)
	 */
	public static final int EXIF_SCENETYPE=0xA301;	
	/**
	 * Get Exif Tag CFAPattern (CFA Pattern)
	 */
	public static final int EXIF_CFAPATTERN=0xA302;
	/**
	 * Get Exif Tag CustomRendered (Custom Rendered)
	 */
	public static final int EXIF_CUSTOMRENDERED=0xA401;
	/**
	 * Get Exif Tag ExposureMode (Exposure Mode)
	 */
	public static final int EXIF_EXPOSUREMODE=0xA402;
	/**
	 * Get Exif Tag WhiteBalance (White Balance)
	 */
	public static final int EXIF_WHITEBALANCE=0xA403;
	/**
	 * Get Exif Tag DigitalZoomRatio (Digital Zoom Ratio)
	 */
	public static final int EXIF_DIGITALZOOMRATIO=0xA404;
	/**
	 * Get Exif Tag FocalLengthIn35mmFilm (Focal Length In 35mm Film)
	 */
	public static final int EXIF_FOCALLENGTHIN35MMFILM=0xA405;
	/**
	 * Get Exif Tag SceneCaptureType (Scene Capture Type)
	 */
	public static final int EXIF_SCENECAPTURETYPE=0xA406;
	/**
	 * Get Exif Tag GainControl (Gain Control)
	 */
	public static final int EXIF_GAINCONTROL=0xA407;
	/**
	 * Get Exif Tag Contrast (Contrast)
	 */
	public static final int EXIF_CONTRAST=0xA408;
	/**
	 * Get Exif Tag Saturation (Saturation)
	 */
	public static final int EXIF_SATURATION=0xA409;
	/**
	 * Get Exif Tag Sharpness (Sharpness)
	 */
	public static final int EXIF_SHARPNESS=0xA40A;
	/**
	 * Get Exif Tag DeviceSettingDescription (Device Setting Description)
	 */
	public static final int EXIF_DEVICESETTINGDESCRIPTION=0xA40B;
	/**
	 * Get Exif Tag SubjectDistanceRange (Subject Distance Range)
	 */
	public static final int EXIF_SUBJECTDISTANCERANGE=0xA40C;
	/**
	 * Get Exif Tag ImageUniqueID (Image Unique ID)
	 */
	public static final int EXIF_IMAGEUNIQUEID=0xA420;
	
			
	
	//-------------------------------------
	// internal constants
	//-------------------------------------
	
	private static final int EXIFTYPE_BYTE=1;
	private static final int EXIFTYPE_ASCII=2;
	private static final int EXIFTYPE_SHORT=3;
	private static final int EXIFTYPE_LONG=4;
	private static final int EXIFTYPE_RATIONAL=5;
	private static final int EXIFTYPE_UNDEFINED=6;
	private static final int EXIFTYPE_SLONG=7;
	private static final int EXIFTYPE_SRATIONAL=8;
	
	//-------------------------------------
	// methods
	//-------------------------------------
	
	static HashMap parseExif(FileIO file, HashMap tiffParameters, HashMap tags, long offset, long base) {
		
		// Reads the IFD at offset and puts one tag object per recognised tag into tags, keyed by
		// tag number. Offsets stored in entries are relative to base. Shutter speed parts also go
		// into tiffParameters, and the maker-note parsers may add white balance and Nikon curve
		// offsets there. The same tags map is returned in every case.
		try {
			file.seek(offset);
			
			// The IFD starts with a 16-bit entry count. A count of 0 skips the loop and returns
			// tags unchanged.
			int numEntries=file.get16();
			
			for (int count=0;count<numEntries;count++) {
				// Each entry is 12 bytes: tag 2, type 2, count 4, value-or-offset 4.
				int tag=file.get16();
				int type=file.get16();
				int num=file.get32();
				int value;
				
				// Every branch consumes exactly the 4-byte value field, so the file is then at the
				// next entry. BYTE and SHORT keep only the leading byte or short of the field and
				// skip the rest. For other types the 4 bytes are either the data itself or its
				// offset from base.
				switch (type){
					case EXIFTYPE_ASCII:
						value=file.get32();
						break;
					case EXIFTYPE_BYTE:
						value=file.get8();
						file.get8();
						file.get16();
						break;
					case EXIFTYPE_LONG:
						value=file.get32();
						break;
					case EXIFTYPE_RATIONAL:
						value=file.get32();
						break;
					case EXIFTYPE_SHORT:
						value=file.get16();
						file.get16();
						break;
					default:
						value=file.get32();
						break;
				}
				//position before new tag
				long position=file.getPosition();
				
				// position is where the next entry starts; position-4 is this entry's value field,
				// used when the data sits inline.
				switch (tag){
				
					case EXIF_SUBJECTAREA:
						break;
					case EXIF_FOCALLENGTH:
						// The data lies outside the IFD at value+base; the two get32 reads are
						// numerator then denominator.
						file.seek(value+base);
						
						tags.put(new Integer(tag), new ExifTagRationalToDecimal(Messages.getString("ExifParser.Focal_length_31"), file.get32(), file.get32(), "mm", tag)); //$NON-NLS-1$ //$NON-NLS-2$
						break;					
					
					case EXIF_EXPOSURETIME: //Exposure time
						file.seek(value+base);
						tags.put(new Integer(tag), new ExifTagRational("Exposure Time", file.get32(), file.get32(), tag)); //$NON-NLS-1$
						break;
					case EXIF_FNUMBER: //F-number
						file.seek(value+base);
						tags.put(new Integer(tag), new ExifTagRationalToDecimal(Messages.getString("ExifParser.F-number_14"), file.get32(), file.get32(), tag)); //$NON-NLS-1$
						break;
					case EXIF_EXPOSUREPROGRAM:
						tags.put(new Integer(tag), new ExifTagExposureProgram(Messages.getString("ExifParser.Exposure_program_15"), value, tag)); //$NON-NLS-1$
						break;
					
					case EXIF_SPECTRALSENSITIVITY:
						file.seek(value+base);
						tags.put(new Integer(tag), new ExifTagString(Messages.getString("ExifParser.Spectral_sensitivity_16"), file.getChars(num) , tag)); //$NON-NLS-1$
						break;
					
					case EXIF_EXIFVERSION:
						// Version strings are stored inline as 4 characters in the value field
						// itself.
						file.seek(position-4);
						tags.put(new Integer(tag), new ExifTagString(Messages.getString("ExifParser.Exif_version_1"), file.getChars(4) , false, tag)); //$NON-NLS-1$
						break;
					case EXIF_FLASHPIXVERSION:
						file.seek(position-4);
						tags.put(new Integer(tag), new ExifTagString(Messages.getString("ExifParser.Flashpix_version_2"), file.getChars(4) , false, tag)); //$NON-NLS-1$
						break;
					case EXIF_COMPONENTSCONFIGURATION:
						file.seek(position-4);
						tags.put(new Integer(tag), new ExifTagComponentsConfiguration(Messages.getString("ExifParser.Color_components_configuration_4"), file.getChars(num) , false, tag)); //$NON-NLS-1$
						break;
					
					case EXIF_COMPRESSEDBITSPERPIXEL: //Compressed bits per pixel
						file.seek(value+base);
						tags.put(new Integer(tag), new ExifTagRational(Messages.getString("ExifParser.Compressed_bits_per_pixel_5"), file.get32(), file.get32(), tag)); //$NON-NLS-1$
						break;
					case EXIF_SHUTTERSPEEDVALUE: //shutter speed
									
						file.seek(value+base);
						// The value is in APEX units, so the exposure time is 2^-(a/b) seconds.
						int a=file.get32();
						int b=file.get32();
						// The raw numerator and denominator are kept before any rounding.
						tiffParameters.put("exif_shutterspeedvalue_numerator",new Integer(a)); //$NON-NLS-1$
						tiffParameters.put("exif_shutterspeedvalue_denominator",new Integer(b)); //$NON-NLS-1$
						double temp=1.0/(Math.exp((1.0*a/b)*Math.log(2.0)));
						
							// Times up to about 1/4 s are shown as 1/n, with n above 100 rounded
							// to the nearest ten. For a/b = 8, 1/256 s gives n = 256, which
							// becomes 1/260. For a/b = 6 the result stays 1/64.
							if(temp< 0.25001 && temp > 0.0) {
								double ent=(int)(0.5 + 1/temp);
								if (ent>100) ent=((int)(10*(Math.round(ent/10.0))));
								tags.put(new Integer(tag),new ExifTagRational(Messages.getString("ExifParser.Shutter_speed_21"),1,(int)ent, tag)); //$NON-NLS-1$
							} else {
								// Longer times are shown in tenths: a/b = 1 gives 0.5 s, stored as
								// 5/10.
								double ent=(Math.round(temp*10)/10.0);
								tags.put(new Integer(tag),new ExifTagRationalToDecimal(Messages.getString("ExifParser.Shutter_speed_21"),Math.round(ent*10),10, tag)); //$NON-NLS-1$
							}
						break;
					
					case EXIF_APERTUREVALUE: //Aperture value
						file.seek(value+base);
						tags.put(new Integer(tag), new ExifTagRationalToDecimal(Messages.getString("ExifParser.Aperture_value_22"), file.get32(), file.get32(), tag)); //$NON-NLS-1$
						break;
									
					case EXIF_BRIGHTNESSVALUE: //Brightness
						file.seek(value+base);
						long numerator=file.get32();
						// The literal is the int -1, so it matches a read with all 32 bits set,
						// which Exif uses for an unknown brightness. That case is stored as 0/0
						// and the denominator is not read.
						if (numerator==0x0FFFFFFFF){
							tags.put(new Integer(tag),new ExifTagRational(Messages.getString("ExifParser.Brightness_value_23"),0,0, tag)); //$NON-NLS-1$
						} else {
							tags.put(new Integer(tag),new ExifTagRational(Messages.getString("ExifParser.Brightness_value_23"),numerator,file.get32(), tag)); //$NON-NLS-1$
						}
						break;
					case EXIF_EXPOSUREBIASVALUE: //Exposure bias
						file.seek(value+base);
						tags.put(new Integer(tag),new ExifTagRationalToDecimal(Messages.getString("ExifParser.Exposure_bias_25"),file.get32(),file.get32(), tag)); //$NON-NLS-1$
						break;
					case EXIF_MAXAPERTUREVALUE: //Max aperture value
						file.seek(value+base);
						tags.put(new Integer(tag),new ExifTagRationalToDecimal(Messages.getString("ExifParser.Max_aperture_value_26"),file.get32(),file.get32(), tag)); //$NON-NLS-1$
						break;
					case EXIF_SUBJECTDISTANCE:
					{
						file.seek(value+base);
						tags.put(new Integer(tag),new ExifTagRational(Messages.getString("ExifParser.Subject_distance_27"),file.get32(),file.get32(), tag)); //$NON-NLS-1$
					}
					break;
					
					case EXIF_METERINGMODE:
						tags.put(new Integer(tag),new ExifTagMeteringMode(Messages.getString("ExifParser.Metering_mode_28"),value, tag)); //$NON-NLS-1$
						break;
					
					case EXIF_LIGHTSOURCE:
						tags.put(new Integer(tag),new ExifTagLightSource(Messages.getString("ExifParser.Light_source_29"),value, tag)); //$NON-NLS-1$
						break;
					case EXIF_FLASH:
						tags.put(new Integer(tag),new ExifTagFlash(Messages.getString("ExifParser.Flash_30"), value, tag)); //$NON-NLS-1$
						break;
					case EXIF_MAKERNOTE: //maker notes
						//todo enter here all interesting maker Notes (Canon/Nikon/Minolta/Casio/Olympus/Fuji/etc)
						if (((String)tiffParameters.get("make")).toUpperCase().indexOf("NIKON")!=-1) {  //$NON-NLS-1$ //$NON-NLS-2$
							parseNikonMakerNote(file, tags, tiffParameters, base+value);
						} else if (((String)tiffParameters.get("make")).toUpperCase().indexOf("CANON")!=-1) { //$NON-NLS-1$ //$NON-NLS-2$
							parseCanonMakerNote(file, tags, tiffParameters, base+value);
						} else if (((String)tiffParameters.get("make")).toUpperCase().indexOf("MINOLTA")!=-1) { //$NON-NLS-1$ //$NON-NLS-2$
							
						} else if (((String)tiffParameters.get("make")).toUpperCase().indexOf("OLYM")!=-1) { //$NON-NLS-1$ //$NON-NLS-2$
							parseOlympusMakerNote(file, tags, tiffParameters, base+value);
						}
						
						break;
					case EXIF_USERCOMMENT:
						file.seek(value+base);
						// The first 8 bytes of a user comment identify its character code and are
						// skipped, leaving num-8 characters.
						file.get32();
						file.get32();
						char[] chars = file.getChars(num-8);
						tags.put(new Integer(tag),new ExifTagString(Messages.getString("ExifParser.User_comment_8"),chars, tag)); //$NON-NLS-1$
			
						break;
					case EXIF_SUBSECTIMEORIGINAL:
					{
						char[] subsec;
						// Counts below 4 are read from the entry's own value field.
						if (num>=4){
							file.seek(value+base);
							subsec=file.getChars(num);
						} else {
							file.seek(position-4);
							subsec=file.getChars(num);
						}
						tags.put(new Integer(tag),new ExifTagString(Messages.getString("ExifParser.Second_fractions_for_original_data_generation_time_13"),subsec,true, tag)); //$NON-NLS-1$
						break;
					}
					case EXIF_SUBSECTIMEDIGITIZED:
					{
						char[] subsec;
						if (num>=4){
							file.seek(value+base);
							subsec=file.getChars(num);
						} else {
							file.seek(position-4);
							subsec=file.getChars(num);
						}
						tags.put(new Integer(tag),new ExifTagString(Messages.getString("ExifParser.Second_fractions_for_digital_data_generation_time_12"),subsec,true, tag)); //$NON-NLS-1$
						break;
					}
					case EXIF_DATETIMEORIGINAL:
					{
						file.seek(value+base);
						char[] bs=file.getChars(num);
						tags.put(new Integer(tag),new ExifTagString(Messages.getString("ExifParser.Date_and_time_of_original_data_generation_11"),bs,true, tag)); //$NON-NLS-1$
						break;
					}
					case EXIF_DATETIMEDIGITIZED:
					{
						file.seek(value+base);
						char[] bs=file.getChars(num);
						tags.put(new Integer(tag),new ExifTagString(Messages.getString("ExifParser.Date_and_time_of_digital_data_generation_10"),bs,true, tag)); //$NON-NLS-1$
						break;
					}	
					case EXIF_ISOSPEEDRATINGS:
						// Up to two SHORT values fit inline. Only the first value is kept in
						// either branch.
						if (num<3){
							file.seek(position-4);
							tags.put(new Integer(tag),new ExifTagNumber(Messages.getString("ExifParser.ISO_Speed_rating_17"),file.get16(), tag)); //$NON-NLS-1$
						} else {
							file.seek(value+base);
							tags.put(new Integer(tag),new ExifTagNumber(Messages.getString("ExifParser.ISO_Speed_rating_17"),file.get16(), tag)); //$NON-NLS-1$
						}
						break;
					case EXIF_OECF:
						// Data of up to 4 bytes sits inline. In that case exactly 4 characters are
						// read, even when num is smaller.
						if (num<=4) {
							file.seek(position-4);
							tags.put(new Integer(tag),new ExifTagString(Messages.getString("ExifParser.Opto-electric_conversion_function_19"),file.getChars(4), tag)); //$NON-NLS-1$
						} else {
							file.seek(base+value);
							tags.put(new Integer(tag),new ExifTagString(Messages.getString("ExifParser.Opto-electric_conversion_function_19"),file.getChars(num), tag)); //$NON-NLS-1$
						}
						
						break;
					case EXIF_PIXELXDIMENSION:
						tags.put(new Integer(tag), new ExifTagNumber(Messages.getString("ExifParser.Image_width_6"), value, tag)); //$NON-NLS-1$
						break;
					case EXIF_PIXELYDIMENSION:
						tags.put(new Integer(tag), new ExifTagNumber(Messages.getString("ExifParser.Image_height_7"), value, tag)); //$NON-NLS-1$
						break;
					case EXIF_COLORSPACE:
					{
						tags.put(new Integer(tag), new ExifTagNumber(Messages.getString("ExifParser.Color_space_3"), value, tag)); //$NON-NLS-1$
						break;
					}
					case EXIF_RELATEDSOUNDFILE:
						file.seek(value+base);
						// Exactly 13 characters are read, the size of the Exif related sound file
						// name (an 8.3 name plus a terminating NUL).
						tags.put(new Integer(tag),new ExifTagString(Messages.getString("ExifParser.Related_sound_file_9"),file.getChars(13),true, tag)); //$NON-NLS-1$
						break;
					case EXIF_FLASHENERGY:
						file.seek(base+value);
						tags.put(new Integer(tag),new ExifTagRationalToDecimal(Messages.getString("ExifParser.Flash_energy_33"),file.get32(), file.get32(), "BCPS", tag)); //$NON-NLS-1$
						break;

					case EXIF_SPATIALFREQUENCYRESPONSE:
					case EXIF_FOCALPLANEXRESOLUTION:
					case EXIF_FOCALPLANEYRESOLUTION:
					case EXIF_SUBJECTLOCATION:
					case EXIF_EXPOSUREINDEX:
						break;
					case EXIF_FOCALPLANERESOLUTIONUNIT:
						tags.put(new Integer(tag), new ExifTagNumber("Focal plane resolution unit", value, tag)); //$NON-NLS-1$
						break;
					case EXIF_EXPOSUREMODE:
						file.seek(base+value);
						tags.put(new Integer(tag),
								new ExifTagExposureMode(Messages.getString("ExifParser.Exposure_mode_35"),value, tag)); //$NON-NLS-1$
						break;
					case EXIF_WHITEBALANCE:
						file.seek(base+value);
						tags.put(new Integer(tag),
								new ExifTagWhiteBalance(Messages.getString("ExifParser.White_balance_36"),value, tag)); //$NON-NLS-1$
						break;
					case EXIF_DIGITALZOOMRATIO:
						file.seek(base+value);
						tags.put(new Integer(tag), new ExifTagRational(Messages.getString("ExifParser.Digital_zoom_ratio_37"),file.get32(), file.get32(), tag)); //$NON-NLS-1$
						break;
					case EXIF_FOCALLENGTHIN35MMFILM:
						tags.put(new Integer(tag), new ExifTagNumber(Messages.getString("ExifParser.Focal_length_(35mm_eqv)_38"),value, "mm", tag)); //$NON-NLS-1$
						break;
					case EXIF_GAINCONTROL:
						break;
					case EXIF_CONTRAST:
						tags.put(new Integer(tag), new ExifTagProcessing(Messages.getString("ExifParser.Contrast_40"), value, tag)); //$NON-NLS-1$
						break;
					case EXIF_SATURATION:
						tags.put(new Integer(tag), new ExifTagProcessing(Messages.getString("ExifParser.Saturation_41"), value, tag)); //$NON-NLS-1$
						break;
					case EXIF_SHARPNESS:
						tags.put(new Integer(tag), new ExifTagProcessing(Messages.getString("ExifParser.Sharpness_42"), value, tag)); //$NON-NLS-1$
						
				}
				
				// This seek is required because data reads and maker-note parsing moved the file
				// pointer. Without it, the next entry would be read from the wrong place.
				file.seek(position);
			}	
			
			
				
			long position=file.getPosition();
			file.seek(position);
		
			return tags;
				
		} catch (IOException e) {
			// Any exception is printed, and the tags collected up to that point are returned.
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return tags;
		
	}
	
	private static void parseNikonMakerNote(FileIO file, HashMap exifParameters, HashMap tiffParameters, long offset) { 
		// Reads white balance multipliers and curve offsets from a Nikon maker note at offset into
		// tiffParameters. The file byte order is switched for the note and set back after the
		// loop.
		try {
			file.seek(offset);
			long base=0;
			String model=(String)tiffParameters.get("model"); //$NON-NLS-1$
			int order=file.getOrder(); //save default byte order
			
			// A note with a 10-byte header containing "Nikon" carries its own TIFF header. base is
			// that header's start, and later offsets are relative to it. Without the header, the
			// file is rewound and read as a bare IFD with absolute offsets (base 0).
			char[] buf = file.getChars(10);
			if (new String(buf).indexOf("Nikon")!=-1) { //$NON-NLS-1$
				base=file.getPosition();
				// The byte order mark of the embedded header sets the order for the rest of the
				// note.
				file.setOrder(file.get16());
				file.get16();
				long off=file.get32();
				// off counts from base, and 8 header bytes have already been read, so this lands
				// at base+off. For example, off = 8 lands directly after the header.
				file.seek(file.getPosition()+off-8);
			} else {
				file.seek(file.getPosition()-10);
			}
			int numEntries=file.get16();
			
			double red=-1.0;
			double blue=-1.0;
			
			for (int count=0;count<numEntries;count++) {
				int tag=file.get16();
				int type=file.get16();
				int num=file.get32();
				// The value is always read as 4 bytes, so entries stay 12 bytes apart whatever
				// their type.
				int value=file.get32();

				//position before new tag
				long position=file.getPosition();
				
				
			
				// When both 0x000c and 0x0097 set red and blue, the entry that comes later wins.
				switch (tag){
			
					case 0x000c:
						// Models containing "NIKON D70", which also covers names such as D70s,
						// take their values from 0x0097 instead.
						if (model.toUpperCase().indexOf("NIKON D70") == -1) { //$NON-NLS-1$
							// Two rationals are read: red first, then blue.
							file.seek(base+value);
							red=file.get32();
							red=red/file.get32();
							blue=file.get32();
							blue=blue/file.get32();
						}
						break;
					case 0x008c:
						// Stored as an absolute file offset and cast to int.
						tiffParameters.put("nikon_tonal_offset", new Integer((int)(base+value))); //$NON-NLS-1$
						break;
					case 0x0096:
						tiffParameters.put("nikon_curve_offset", new Integer((int)(base+value+2))); //$NON-NLS-1$
						break;
					case 0x0097:
						if (model.toUpperCase().indexOf("NIKON D100") != -1) { //$NON-NLS-1$
							// Two 16-bit values in 1/256 units: 512 gives 2.0.
							file.seek(base+value+72);
							red=file.get16()/256.0;
							blue=file.get16()/256.0;
						} else if (model.toUpperCase().indexOf("NIKON D2H") != -1) { //$NON-NLS-1$
							// Red is the first value over the second, but blue is the second value
							// over the first.
							file.seek(base+value+10);
							red=file.get16();
							red = red / file.get16();
							blue=file.get16();
							blue = file.get16() / blue;
						} else if (model.toUpperCase().indexOf("NIKON D70") != -1) { //$NON-NLS-1$
							file.seek(base+value+20);
							red=file.get16();
							red=red/file.get16();
							blue=file.get16();
							blue=blue/file.get16();
						}
						break;
				}
				
				
				
				file.seek(position);
			}	
			
			// The order must be set back because the caller continues reading its IFD in the
			// original byte order.
			file.setOrder(order); //restore default byte order
			
			// The starting value of -1 means "not found", so both red and blue must be positive to
			// be stored.
			if(red>0 && blue>0) { // only store values that were found
				tiffParameters.put("camera_wb_red", new Double(red) ); //$NON-NLS-1$
				tiffParameters.put("camera_wb_blue", new Double(blue) ); //$NON-NLS-1$
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	
	private static void parseOlympusMakerNote(FileIO file, HashMap exifParameters, HashMap tiffParameters, long offset) { 
		// Reads red and blue balance from an Olympus maker note into tiffParameters. The two get32
		// reads skip an 8-byte header that comes before the IFD.
		try {
			file.seek(offset);
			long base=0;
			String model=(String)tiffParameters.get("model"); //$NON-NLS-1$
			long magic=file.get32();
			magic=file.get32();
			int numEntries=file.get16();
			
			double red=-1.0;
			double blue=-1.0;
			
			for (int count=0;count<numEntries;count++) {
				int tag=file.get16();
				int type=file.get16();
				int num=file.get32();
				int value;
				
				// Uses the same 12-byte entry layout as parseExif.
				switch (type){
					case EXIFTYPE_ASCII:
						value=file.get32();
						break;
					case EXIFTYPE_BYTE:
						value=file.get8();
						file.get8();
						file.get16();
						break;
					case EXIFTYPE_LONG:
						value=file.get32();
						break;
					case EXIFTYPE_RATIONAL:
						value=file.get32();
						break;
					case EXIFTYPE_SHORT:
						value=file.get16();
						file.get16();
						break;
					default:
						value=file.get32();
						break;
				}
				//position before new tag
				long position=file.getPosition();
				
				
			
				switch (tag){
				
					case 0x1017:  //red balance
						// Applies only to models whose name contains "E-", matched
						// case-sensitively. The value is inline in 1/256 units: 384 gives 1.5.
						if (model.indexOf("E-")!=-1){ //E series //$NON-NLS-1$
							red = value*1.0/256.0;
						}
						break;
					case 0x1018:  //blue balance
						if (model.indexOf("E-")!=-1){ //E series //$NON-NLS-1$
							blue = value*1.0/256.0;
						}
						break;
				}
				
				file.seek(position);
			}	
			
			if(red>0 && blue>0) { // only store values that were found
				tiffParameters.put("camera_wb_red", new Double(red) ); //$NON-NLS-1$
				tiffParameters.put("camera_wb_blue", new Double(blue) ); //$NON-NLS-1$
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void parseCanonMakerNote(FileIO file, HashMap exifParameters, HashMap tiffParameters, long offset) {

		// Reads white balance only for models containing "20d" in any case. It takes four 16-bit
		// values at a fixed offset of 1848 bytes from the maker note start.
		try {
			file.seek(offset);
			long base=0;
			String model=(String)tiffParameters.get("model"); //$NON-NLS-1$
			
			double r=-1.0;
			double b=-1.0;
			
			//white balance levels are read from a fixed offset in the maker notes
				file.seek(offset+1848);
	
				if(model.toLowerCase().indexOf("20d")!=-1) { //$NON-NLS-1$
					// Red is the first value over the second; blue is the fourth value over the
					// third.
					r=file.get16();
					r=r/file.get16();
					b=file.get16();
					b=file.get16()/b;
				}
			if(r>0 && b>0) { // only store values that were found
				tiffParameters.put("camera_wb_red", new Double(r) ); //$NON-NLS-1$
				tiffParameters.put("camera_wb_blue", new Double(b) ); //$NON-NLS-1$
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
		
}
