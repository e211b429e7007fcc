package net.obnelin.rawview;

/**
 *   Listener interface to receive a call if an ImageDescriptor
 *   got selected in the tree.
 *
 */
public interface FileSelectedListener {
  /**
   *  what to do if a new ImagedDescriptor is selected?
   */
  public void fileSelected(ImageDescriptor desc);
}
