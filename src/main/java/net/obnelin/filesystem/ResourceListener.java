/*
 * Listener interface with one no-argument callback, kukkuluuruu, that returns nothing.
 */
package net.obnelin.filesystem;

public interface ResourceListener {
	
	public void kukkuluuruu();

}
