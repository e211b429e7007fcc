/*
 * Paints a frame from eight images loaded once when the class is initialized. The four corner
 * images are drawn unscaled in the component's corners, and the four edge images are stretched to
 * fill the gaps between them. The insets and the static interior rectangle both let content reach
 * 2 pixels into the 15-pixel frame.
 */
package net.obnelin.rawview.gui;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.border.AbstractBorder;
import javax.swing.border.Border;

/**
 * Nine-patch frame, 15 pixels wide, around panels inside windows and dialogs.
 */
public class GuiPanelBorder extends AbstractBorder implements Border {
  private static int borderWidth = 15;
    
  // border pieces: p1..p3 top row, p4/p6 sides, p7..p9 bottom row
  public static Image p1 = GuiIconLoader.loadIcon("guiimages/a1.png").getImage();
  public static Image p2 = GuiIconLoader.loadIcon("guiimages/a2.png").getImage();
  public static Image p3 = GuiIconLoader.loadIcon("guiimages/a3.png").getImage();
  public static Image p4 = GuiIconLoader.loadIcon("guiimages/a4.png").getImage();
  public static Image p6 = GuiIconLoader.loadIcon("guiimages/a6.png").getImage();
  public static Image p7 = GuiIconLoader.loadIcon("guiimages/a7.png").getImage();
  public static Image p8 = GuiIconLoader.loadIcon("guiimages/a8.png").getImage();
  public static Image p9 = GuiIconLoader.loadIcon("guiimages/a9.png").getImage();
  
  public void paintBorder(Component c, Graphics g, int x, int y,
                          int width, int height) {

    // Edges start 15 pixels in from each corner; with a width of 100 the top edge is stretched
    // over x 15 to 84, 70 pixels wide. The x and y arguments are not used, so all drawing is
    // relative to the graphics origin.
    g.drawImage(p2, 15, 0, width-30, borderWidth, null);
    g.drawImage(p4, 0, 15, borderWidth, height-30, null);
    g.drawImage(p6, width-borderWidth, 15, borderWidth, height-30, null);
    g.drawImage(p8, 15, height-borderWidth, width-30, borderWidth, null);
    // Corners are drawn after the edges, so they cover the ends of the stretched edges.
    g.drawImage(p1, 0, 0, null);
    g.drawImage(p3, width-borderWidth, 0, null);
    g.drawImage(p7, 0, height-borderWidth, null);
    g.drawImage(p9, width-borderWidth, height-borderWidth, null);
    
  }

  public Insets getBorderInsets(Component c) {
    return new Insets(borderWidth-2,borderWidth-2,borderWidth-2,borderWidth-2);
  }
  
  public static Rectangle getInteriorRectangle(Component c, Border b, 
                                               int x, int y, 
                                               int width, int height) {
    // For a 100 by 60 area at 0,0 this gives 13,13,74,34, the same interior that the 13-pixel
    // insets leave. The component and border arguments are not used.
    return new Rectangle(x + borderWidth-2, y + borderWidth-2, 
                         width - (borderWidth*2) + 4, 
                         height - (borderWidth*2) + 4);
  }
}
