/*
 * A content pane for GuiBuildDialog that paints a 40 px header band in the toolbar colour over a
 * body in the window colour, then the child components, then the caption centred in the header to
 * the right of the 180 px preview column.
 */
package net.obnelin.rawview.gui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.LayoutManager;

import javax.swing.JPanel;

final class GuiBuildDialogContentPanel extends JPanel
{
	final GuiBuildDialog dialog;
	GuiBuildDialogContentPanel(GuiBuildDialog dialog, LayoutManager layout)
	{
		super(layout);
		this.dialog=dialog;
	}
	
	public void paint(Graphics g)
	{
		g.setColor(Gui.desktopWindowBackColor);
		g.fillRect(0, 40, dialog.content.getWidth(), dialog.content.getHeight()-40);
		
		g.setColor(Gui.toolBarBackColor);
		g.fillRect(0, 0, dialog.content.getWidth(), 40);
		// Children are painted after the background fills and before the caption, so the caption
		// lies on top.
		super.paint(g);
		
		if (dialog.statusImage==null) dialog.statusImage=TextFactory.makeLogo("Exporting images...", GuiFonts.fontBoldBig, Gui.toolBarBackColor, Color.WHITE);
		
		// For example, a content width of 500 and a 200×20 caption give x = 180+(500-180-200)/2 =
		// 240 and y = (40-20)/2 = 10.
		g.drawImage(dialog.statusImage, 180+(dialog.content.getWidth()-180-dialog.statusImage.getWidth(null))/2, (40-dialog.statusImage.getHeight(null))/2, null);
		
	}
}
