package net.obnelin.rawview.exif;

/**
 * Interface that represents a Tiff tag as seen from an ExifBuilder
 * It's up to the tag implementation how data will be stored in the Tiff block.
 * Data is stored either in the tag entry at the appropriate field,
 * or at any later offset (ie: after the tags blocks).
 * 
 * If you have a data size > 4 bytes, or a count > 1, its not acceptable to store
 * the data into the tag entry directly. Therefore, count, type and data format
 * must be carefully checked in order to match with the tiff specs.
 * 
 * Basically, when a Tag data is ready to be added to a Tiff block, at commit, it
 * must check if the data type allows a direct data storage relative to the count.
 * If not, the data must be written and $gotData() must return true, so that
 * the ExifBuilder knows it must call $getData to have the data that it's not
 * possible to store directly into the tag field.
 * 
 * 
 * 
 *
 */
public interface TiffTag
{
	/**
	 * Returns the Tiff type code of the tag.
	 */
	public int getType();
	
	/**
	 * Returns the Tiff tag value
	 */
	public int getValue();
	
	/**
	 * Returns the Tiff tag number
	 */
	public int getTag();
	
	/**
	 * Returns the count
	 */
	public int getCount();
	
	/**
	 * Tells if the tag field holds an offset instead of the value itself.
	 * If true, $getData may still return null, in which case only the offset is written.
	 */
	public boolean gotData();
	
	/**
	 * If $gotData returned true, and this method returns a non-null buffer
	 * the data in this buffer is written in the target tiff block.
	 * The ExifBuilder then writes the offset of this data into the tag field.
	 */
	public byte[] getData();
}
