package net.obnelin.filesystem.smugmug;

/**
 * Settings for creating an album; the defaults below are what an album gets when a field is left
 * untouched.
 */
public class AlbumInfo {

	int subCategoryId = 0;
	int communityId = 0;

	String description; // description of album
	String keywords;	// keywords for album(Auto assign new images)
	String password; // password for album

	int position = 1; // Position placement in parent container

	String sortMethod = "Position"; // sorting method for parent container
	/**
	 * Only two directions exist, so false means ascending and true means descending.
	 */
	boolean SortDirection = false; // sort direction (false=ascending,true=descending)

	boolean isPublic = true; // is album public?
	boolean filenames = false; // show filenames?
	boolean comments = true; // can visitors leave comments?
	boolean external = true; // visitors can link to photos this album
	boolean exif = true; // show exif info
	boolean share = true; // visitors can share album
	boolean printable = true; // album is printable
	boolean originals = true; // allow originals to be pro viewable
	boolean header = false; // display header with publish date, title and count
	/**
	 * Zero applies no template.
	 */
	int templateId = 0; // template id to apply (see cmod.templates.getAll)
	boolean larges = false; // allow visitors to view larges
	boolean clean = false; // clean gallery display (no watermarks,no info on image pages, no next/prev links)
	boolean protectedImages = false; // protect images
	boolean watermark = false; // apply watermark
}
