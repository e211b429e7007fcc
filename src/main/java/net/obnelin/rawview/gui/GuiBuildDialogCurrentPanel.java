/*
 * Preview panel for GuiBuildDialog: it paints its children, then centres the dialog's current
 * image within its own bounds.
 */
package net.obnelin.rawview.gui;

import java.awt.Graphics;
import java.awt.LayoutManager;

import javax.swing.JPanel;

final class GuiBuildDialogCurrentPanel extends JPanel
{
	final GuiBuildDialog dialog;
	
	GuiBuildDialogCurrentPanel(GuiBuildDialog dialog, LayoutManager layout)
	{
		super(layout);
		this.dialog=dialog;
	}
	
	public void paint(Graphics g)
	{
		super.paint(g);
		// For example, a 180×180 panel and a 120×90 image give (30, 45). An image larger than the
		// panel gets negative offsets.
		if (dialog.currentImage!=null) g.drawImage(dialog.currentImage, (dialog.currentPanel.getWidth()-dialog.currentImage.getWidth(null))/2, (dialog.currentPanel.getHeight()-dialog.currentImage.getHeight(null))/2, null);
	}
}
