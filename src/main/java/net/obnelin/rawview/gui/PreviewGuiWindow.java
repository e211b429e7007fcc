/*
 * Shows one image descriptor in a GuiImagePanel above a thin toolbar of icons. The toolbar records
 * each icon's position while it paints. A click is tested against those positions and runs the
 * ActionListener at the same index. The rotate tools step the descriptor's orientation through 0
 * to 3 and refresh the preview, and the zoom tools switch the image panel's display mode. flush
 * closes the raw file through the engine and drops the window's references.
 */
package net.obnelin.rawview.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

import net.obnelin.rawview.Engine;
import net.obnelin.rawview.ImageDescriptor;

public class PreviewGuiWindow extends GuiWindow {
	
	ImageDescriptor desc=null;
	/**
	 * toolImages, toolImagesX, toolImagesY and toolActions are parallel arrays indexed alike. Slot
	 * 0 is skipped by both the paint loop and the click loop, even though it holds an export
	 * listener.
	 */
	Image[] toolImages=null;
	
	static Image rotateLeftImage=GuiIconLoader.loadIcon("guiimages/guirotl.png").getImage();
	static Image rotateRightImage=GuiIconLoader.loadIcon("guiimages/guirotr.png").getImage();
	static Image cropImage=GuiIconLoader.loadIcon("guiimages/guicrop.png").getImage();
	
	static Image zoom100Image=GuiIconLoader.loadIcon("guiimages/gui100.png").getImage();	
	static Image zoom50Image=GuiIconLoader.loadIcon("guiimages/gui50.png").getImage();
	static Image zoomAutoImage=GuiIconLoader.loadIcon("guiimages/guiauto.png").getImage();

	int[] toolImagesX=null;
	int[] toolImagesY=null;
	
	ActionListener[] toolActions=null;
	
	JPanel content=new JPanel(new BorderLayout());
	
	JPanel controlPanel=new JPanel() {
		public void paint(Graphics g) {
			super.paint(g);
			// The arrays are filled on the first paint, so positions exist only after the bar has
			// been drawn once.
			if (toolImages==null) {
				toolImages=new Image[7];
				toolImagesX=new int[7];
				toolImagesY=new int[7];
				toolImages[0]=null;
				toolImages[1]=rotateLeftImage;
				toolImages[2]=rotateRightImage;
				toolImages[3]=cropImage;
				toolImages[4]=zoomAutoImage;
				toolImages[5]=zoom100Image;
				toolImages[6]=zoom50Image;
				setPreferredSize(new Dimension(1,14));
			}			
			int posx=controlPanel.getWidth();
			// Icons are laid out left to right from x=0, each starting at the previous one's right
			// edge. With 20-pixel icons, slots 1 to 6 get x = 0, 20, 40, 60, 80, 100.
			for (int i=1;i<toolImages.length;i++) {
				if (i<1) 
					posx-=toolImages[i].getWidth(null);
				else if (i==1) 
					posx=0;
				else
					posx+=toolImages[i-1].getWidth(null);
				toolImagesX[i]=posx;
				// Each icon is centred in the height below the 1-pixel top matte border, then
				// shifted down one pixel past it.
				toolImagesY[i]=(controlPanel.getHeight()-1-toolImages[i].getHeight(null))/2+1;
				g.drawImage(toolImages[i],toolImagesX[i],toolImagesY[i],null);
			}
		}
	};
	GuiImagePanel previewPanel=null;
	
	public PreviewGuiWindow(ImageDescriptor desc) {		
		super("Preview - "+desc.getName());
		setContentPane(content);
		
		this.desc=desc;
		// The descriptor is linked back to this window before the image panel is built from it.
		desc.setActiveWindow(this);
		previewPanel=new GuiImagePanel(this.desc);
		
		controlPanel.setBackground(Gui.desktopWindowBackColorLight);
		controlPanel.setOpaque(true);
		controlPanel.setBorder(BorderFactory.createMatteBorder(1,0,0,0,new Color(255,255,255,192)));
		content.add(previewPanel,BorderLayout.CENTER);
		content.add(controlPanel,BorderLayout.SOUTH);
		previewPanel.setOpaque(false);
		
		toolActions=new ActionListener[7];
		toolActions[0]=new ExportActionListener();
		toolActions[1]=new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				if (PreviewGuiWindow.this.desc==null) return;				
				// Rotating left wraps around: orientation 0 becomes -1, and adding 4 gives 3.
				int i=PreviewGuiWindow.this.desc.getOrientation()-1;
				if (i<0) i+=4;
				PreviewGuiWindow.this.desc.setOrientation(i);
				imageChanged();
			}
		};
		toolActions[2]=new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				if (PreviewGuiWindow.this.desc==null) return;				
				// Rotating right wraps around: orientation 3 becomes 4, and subtracting 4 gives 0.
				int i=PreviewGuiWindow.this.desc.getOrientation()+1;
				if (i>3) i-=4;
				PreviewGuiWindow.this.desc.setOrientation(i);
				imageChanged();
			}
		};
		toolActions[3]=new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
			}
		};
		toolActions[4]=new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				// Auto is the scaled mode, 100 the original size and 50 the half size.
				previewPanel.setMode(GuiImagePanel.MODE_SCALED);
				previewPanel.repaint();
			}
		};
		toolActions[5]=new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				previewPanel.setMode(GuiImagePanel.MODE_ORIGINAL);
				previewPanel.repaint();
			}
		};
		toolActions[6]=new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				previewPanel.setMode(GuiImagePanel.MODE_HALFSIZE);
				previewPanel.repaint();
			}
		};
		
		controlPanel.addMouseListener(
			new MouseAdapter() {

				public void mouseClicked(MouseEvent arg0) {
					for (int i=1;i<toolImages.length;i++) {
						// The bounds tests are strict, so clicks on an icon's edge pixels miss it.
						// The listener receives a null event.
						if (arg0.getX()>toolImagesX[i] && arg0.getX()<toolImagesX[i]+toolImages[i].getWidth(null) && arg0.getY()>toolImagesY[i] && arg0.getY()<toolImagesY[i]+toolImages[i].getHeight(null) && toolActions[i]!=null) toolActions[i].actionPerformed(null);					
					}
				}
			}
		);
	}
	public ImageDescriptor getImageDescriptor() {
		return desc;
	}
	
	public void imageChanged() {
		// Hands the current descriptor to the preview panel again after an orientation change.
		previewPanel.setImageDescriptor(desc);
	}
	
	/**
	 * After this call desc is null, so the rotate listeners return early.
	 */
	public void flush() {
		System.out.println("Closing : "+desc);
		Engine.getInstance().closeRawFile(desc);
		previewPanel=null;		
		desc=null;		
		System.gc();
	}
	
	
	
}
