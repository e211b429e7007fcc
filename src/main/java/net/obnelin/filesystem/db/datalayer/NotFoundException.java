package net.obnelin.filesystem.db.datalayer;

/**
 * Checked exception for a lookup that finds no row.
 */
public class NotFoundException extends java.lang.Exception {
	
	/** Creates a new exception with the specified detail message.
	 *	@param msg the detail message.
	 */
	public NotFoundException(String msg)
	{
		super(msg);
	}
}
