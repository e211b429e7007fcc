package net.obnelin.rawview;

/**
 *   Listener interface to receive a call if an ImageDescriptor
 *   got opened.
 *
 */
public interface FileOpenedListener {
  /**
   *  what to do if a new ImagedDescriptor is created?
   */
  public void fileOpened(ImageDescriptor desc);
}
