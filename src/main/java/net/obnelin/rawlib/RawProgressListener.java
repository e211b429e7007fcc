package net.obnelin.rawlib;

/**
 * Called synchronously from RawFile.setProgress with a stage name and a percentage from 0 to 100.
 */
public interface RawProgressListener {
	/** Progress callback function that wants to be called */
	public void notifyProgress(String s, int n);
}
