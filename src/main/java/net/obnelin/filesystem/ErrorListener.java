/*
 * Receives the error reports that TTLFS.fireErrorMessage passes on, tagged with a source string.
 */
package net.obnelin.filesystem;

public interface ErrorListener {
	
	public void errorOccured(String source, String msg);

}
