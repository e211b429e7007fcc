/*
 * Draws a frame of 4-pixel edges around each GuiWindow from eight images. The four edge images are
 * stretched along the sides, then the four corner images are drawn over their ends at natural
 * size. getBorderInsets reserves the same 4 pixels on every side so content starts inside the
 * frame, and getInteriorRectangle returns that inner area for a given box.
 */
package net.obnelin.rawview.gui;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.border.AbstractBorder;
import javax.swing.border.Border;

public class GuiWindowBorder extends AbstractBorder implements Border
{
	private static int borderWidth = 4;

	public static Image p1 = GuiIconLoader.loadIcon("guiimages/gwb1.png").getImage();
	public static Image p2 = GuiIconLoader.loadIcon("guiimages/gwb2.png").getImage();
	public static Image p3 = GuiIconLoader.loadIcon("guiimages/gwb3.png").getImage();
	
	public static Image p4 = GuiIconLoader.loadIcon("guiimages/gwb4.png").getImage();
	public static Image p6 = GuiIconLoader.loadIcon("guiimages/gwb6.png").getImage();

	public static Image p7 = GuiIconLoader.loadIcon("guiimages/gwb7.png").getImage();
	public static Image p8 = GuiIconLoader.loadIcon("guiimages/gwb8.png").getImage();
	public static Image p9 = GuiIconLoader.loadIcon("guiimages/gwb9.png").getImage();
	
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
	{
		g.drawImage(p2, 0, 0, width, borderWidth, null);
		g.drawImage(p4, 0, 0, borderWidth, height, null);
		g.drawImage(p6, width - borderWidth, 0, borderWidth, height, null);
		g.drawImage(p8, 0, height - borderWidth, width, borderWidth, null);
	
		// Corners are drawn last so they cover the ends of the stretched edges.
		g.drawImage(p1, 0, 0, null);
		g.drawImage(p3, width - borderWidth, 0, null);
		g.drawImage(p7, 0, height - borderWidth, null);
		g.drawImage(p9, width - borderWidth, height - borderWidth, null);
	}
	
	public Insets getBorderInsets(Component c)
	{
		return new Insets(borderWidth, borderWidth, borderWidth, borderWidth);		
	}
	
	public static Rectangle getInteriorRectangle(Component c, Border b, int x, int y, int width, int height)
	{
		// A 200x100 box at (0, 0) gives the interior (4, 4, 192, 92).
		return new Rectangle(x + borderWidth, y + borderWidth, width - borderWidth * 2, height - borderWidth * 2);
	}
}
