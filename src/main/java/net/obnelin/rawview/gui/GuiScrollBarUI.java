/*
 * Gives Swing scroll bars a custom look. The thumb is drawn from three images: a top cap, a
 * stretched middle and a bottom cap. Vertical bars use one image set and horizontal bars use a
 * second set. The track is filled with the window background colour, and the arrow buttons are
 * borderless image buttons. BasicScrollBarUI calls these methods while installing and painting the
 * bar; the six thumb images are loaded once for each UI instance, when it is created.
 */
package net.obnelin.rawview.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicScrollBarUI;

public class GuiScrollBarUI extends BasicScrollBarUI
{
	Color back = Gui.desktopWindowBackColor;

	Image slidertop = GuiIconLoader.loadIcon("guiimages/slidertop.png").getImage();
	Image slidermiddle = GuiIconLoader.loadIcon("guiimages/slidermiddle.png").getImage();
	Image sliderbottom = GuiIconLoader.loadIcon("guiimages/sliderbottom.png").getImage();
	
	Image slidertop2 = GuiIconLoader.loadIcon("guiimages/slidertop2.png").getImage();
	Image slidermiddle2 = GuiIconLoader.loadIcon("guiimages/slidermiddle2.png").getImage();
	Image sliderbottom2 = GuiIconLoader.loadIcon("guiimages/sliderbottom2.png").getImage();

	protected void paintThumb(Graphics g, JComponent c, Rectangle thumbBounds)
	{
		// A thumb taller than it is wide is drawn as vertical; otherwise it is drawn as
		// horizontal.
		if (thumbBounds.width < thumbBounds.height)
		{
			// Centres the cap images across the thumb's width.
			int x = (thumbBounds.width - slidertop.getWidth(null)) / 2;
			
			g.drawImage(slidertop, x, thumbBounds.y, null);
			// The middle fills the space the caps leave: a 100-pixel thumb with 6-pixel caps gets
			// an 88-pixel middle that starts 6 pixels below the thumb's top.
			g.drawImage(slidermiddle, x, slidertop.getHeight(null) + thumbBounds.y, slidertop.getWidth(null),thumbBounds.height - slidertop.getHeight(null) - sliderbottom.getHeight(null), null);
			g.drawImage(sliderbottom, 	x, thumbBounds.y + thumbBounds.height - sliderbottom.getHeight(null), null);
		}
		else
		{
			int y = (thumbBounds.height - slidertop.getHeight(null)) / 2 - 2;
			
			g.drawImage(slidertop2, thumbBounds.x, y, null);
			// For horizontal bars, the middle is stretched in width between the left and right
			// caps and keeps its own height.
			g.drawImage(slidermiddle2, slidertop2.getWidth(null) + thumbBounds.x, y + thumbBounds.y, thumbBounds.width - slidertop2.getWidth(null) - sliderbottom2.getWidth(null), slidermiddle2.getHeight(null), null);
			g.drawImage(sliderbottom2, thumbBounds.x + thumbBounds.width - sliderbottom2.getWidth(null), y, null);
		}
	}

	protected void paintTrack(Graphics g, JComponent c, Rectangle trackBounds)
	{
		g.setColor(back);
		g.fillRect(trackBounds.x, trackBounds.y, trackBounds.width, trackBounds.height);
	}

	protected JButton createDecreaseButton(int orientation)
	{
		// NORTH means a vertical bar, so it gets the up-arrow image at 15 wide by 17 high; any
		// other orientation gets the horizontal image at 17 by 15.
		if (orientation == SwingConstants.NORTH)
		{	
			Image arrowup = GuiIconLoader.loadIcon("guiimages/scrollup.png").getImage();			
			JButton but = new JButton(new ImageIcon(arrowup));
			but.setBackground(back);
			but.setOpaque(true);
			but.setBorder(BorderFactory.createEmptyBorder());
			but.setPreferredSize(new Dimension(15, 17));
			return but;
		}
		else
		{	
			Image arrowup = GuiIconLoader.loadIcon("guiimages/scrollup2.png").getImage();			
			JButton but = new JButton(new ImageIcon(arrowup));
			but.setBackground(back);
			but.setOpaque(true);
			but.setBorder(BorderFactory.createEmptyBorder());
			but.setPreferredSize(new Dimension(17, 15));
			return but;
		}
	}

	protected JButton createIncreaseButton(int orientation)
	{
		// SOUTH likewise selects the vertical down-arrow image; any other orientation gets the
		// horizontal one.
		if (orientation == SwingConstants.SOUTH)
		{	
			Image arrowdown = GuiIconLoader.loadIcon("guiimages/scrolldown.png").getImage();			
			JButton but = new JButton(new ImageIcon(arrowdown));
			but.setBackground(back);
			but.setOpaque(true);
			but.setBorder(BorderFactory.createEmptyBorder());
			but.setPreferredSize(new Dimension(15, 17));
			return but;
		}
		else
		{	
			Image arrowdown = GuiIconLoader.loadIcon("guiimages/scrolldown2.png").getImage();			
			JButton but = new JButton(new ImageIcon(arrowdown));
			but.setBackground(back);
			but.setOpaque(true);
			but.setBorder(BorderFactory.createEmptyBorder());
			but.setPreferredSize(new Dimension(17, 15));
			return but;
		}
	}
}
