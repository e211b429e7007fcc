package net.obnelin.rawlib;

/**
 * setId is package-private, so only classes in this package can change the id.
 */
public class ExifTag {
	private int id;
	/**
	 * Set EXIF ID
	 * @param id The EXIF ID
	 */
	void setId(int id) {
		this.id=id;
	}
	/**
	 * Get Exif Tag id
	 * @return The EXIF ID (as An integer)
	 */
	public int getId() { 
		return id;
	}
}
