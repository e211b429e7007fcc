package net.obnelin.rawlib;

/**
 * Interface for file metadata.
 */
public interface Metadata {

	/**
	 * Returns the name/description of this metadata.
	 * @return The name of the metadata.
	 */
	public String getName();

	/**
	 * Returns the value of this metadata.
	 * @return The value of the metadata.
	 */
	public String getValue();

	/**
	 * Returns the value of this metadata. A description instead of the value,
	 * if one is available.
	 * @return The semantic value of the metadata.
	 */
	public String getSemanticValue();

	/**
	 * Returns the identifier of this metadata.
	 * @return The identifier of the metadata.
	 */
	public int getId();

	
	// toString
	/**
	 * Returns this Metadata object as a String
	 * @return The current Metadata object as a string
	 */
	public String toString();
}
