/*
 * Draws two start images, centred and stacked, with the folder image above the selection image.
 * The folder image starts a slideshow of the tree view's selected folder's children. The selection
 * image starts one of the resources of the current selection. paint records each image's bounds,
 * and the mouse handler tests clicks against them.
 */
package net.obnelin.rawview.gui;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JPanel;

import net.obnelin.filesystem.Resource;

public class SlideshowPanelWindow extends JPanel {
	
	Image startImageFolder=null;
	Image startImageSelected=null;
	
	/**
	 * All bounds start at zero, and the strict tests need a width above zero, so clicks before the
	 * first paint match nothing.
	 */
	int selectX=0,selectY=0,selectW=0,selectH=0;
	int folderX=0,folderY=0,folderW=0,folderH=0;
	
	public SlideshowPanelWindow() {
		setLayout(new BorderLayout());
		startImageFolder=GuiIconLoader.loadIcon("guiimages/slideshow_03.png").getImage();
		startImageSelected=GuiIconLoader.loadIcon("guiimages/slideshow_05.png").getImage();
		setOpaque(false);
		
		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent arg0) {
				if (arg0.getX()>selectX && arg0.getX()<selectX+selectW && arg0.getY()>selectY && arg0.getY()<selectY+selectH) {
					
					SlideshowWindow win=new SlideshowWindow();
					
					ArrayList tempList=SelectionManager.getInstance().getList();
					ArrayList list=new ArrayList();
					for (int i=0;i<tempList.size();i++) {
						// Each selection entry is cast to GuiIconViewIcon, and its resource is
						// copied into a new list for the slideshow.
						list.add(((GuiIconViewIcon)tempList.get(i)).getResource());
					}
					win.startSlideshow(list);
					
				} else if (arg0.getX()>folderX && arg0.getX()<folderX+folderW && arg0.getY()>folderY && arg0.getY()<folderY+folderH) {		
					SlideshowWindow win=new SlideshowWindow();									
					ArrayList list=null;
					Resource res=Gui.getInstance().getFileBrowser().getTreeView().getSelectedFolder();					
					// The children are copied into a new list before being handed to the
					// slideshow.
					list=new ArrayList(res.getChildrenList());
					win.startSlideshow(list);
				}
			}
			
		});
	}
	public void paint(Graphics g) {
		super.paint(g);
		
		// The start y subtracts both image heights plus 40 from the panel height and halves the
		// result. For example, a 400-pixel panel with two 100-pixel images gives y=80: the folder
		// image spans 80 to 180, and the selection image starts at 190 after the 10-pixel gap.
		int y=(getHeight()-startImageFolder.getHeight(null)-startImageSelected.getHeight(null)-40)/2;
		
		folderX=(getWidth()-startImageFolder.getWidth(null))/2;
		folderY=y;
		folderW=startImageFolder.getWidth(null);
		folderH=startImageFolder.getHeight(null);
		g.drawImage(startImageFolder,folderX,folderY,null);		
		y+=startImageFolder.getHeight(null);
		
		y+=10;

		selectX=(getWidth()-startImageSelected.getWidth(null))/2;
		selectY=y;
		selectW=startImageSelected.getWidth(null);
		selectH=startImageSelected.getHeight(null);
		g.drawImage(startImageSelected,selectX,selectY,null);						
		y+=startImageSelected.getHeight(null);

		
	}
}
