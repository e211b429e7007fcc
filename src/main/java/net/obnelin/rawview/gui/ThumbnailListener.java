/*
 * Callback that receives a thumbnail image after loading, possibly null.
 */
package net.obnelin.rawview.gui;

import java.awt.image.BufferedImage;

public interface ThumbnailListener
{
  public void loaded(BufferedImage thumbnail);
}
