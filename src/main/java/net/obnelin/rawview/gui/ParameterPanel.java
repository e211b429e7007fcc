/*
 * Wraps a transform's own settings panel under a 17-pixel title bar that shows the transform's
 * name and an on/off icon. Clicking the icon flips the active flag and writes "yes" or "no" under
 * "transform_active_" plus the title to the engine's properties. The constructor reads that same
 * key back when the panel is created. The title text and icons are built lazily on the first paint
 * of the bar.
 */
package net.obnelin.rawview.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

import net.obnelin.rawview.Engine;
import net.obnelin.rawview.transformplugins.BufferedImageTransform;

public class ParameterPanel extends JPanel {

	Image titleImage=null;
	Image activeImage=null;
	Image disabledImage=null;
	
	String title=null;
	boolean active=true;
	private JPanel content=null;
	private BufferedImageTransform transform=null;
	
	JPanel titlePanel=new JPanel() {
		public void paint(Graphics g) {
			// The images are built on the first paint, after the constructor has set the title.
			// The click handler also relies on activeImage being loaded.
			if (titleImage==null) {
				titleImage=TextFactory.makeLogo(title,GuiFonts.fontBoldSmall,new Color(0,0,0,0),Color.WHITE);
				activeImage=GuiIconLoader.loadIcon("guiimages/ison.png").getImage();
				disabledImage=GuiIconLoader.loadIcon("guiimages/isoff.png").getImage();
			}
			super.paint(g);
			if (g instanceof Graphics2D){
				Graphics2D gr=(Graphics2D)g;
				// The gradient is painted after super.paint and fills the whole bar, so the bar's
				// own background never shows.
				gr.setPaint(
					new GradientPaint(
						0,0, new Color(82,99,119),
						titlePanel.getWidth(),0,new Color(65,77,90)
					)
				);
				gr.fillRect(0,0,titlePanel.getWidth(),titlePanel.getHeight());
			}

			// The name is drawn one pixel to the right of the toggle icon's width and vertically
			// centred, then raised one pixel.
			g.drawImage(titleImage,activeImage.getWidth(null)+1,(titlePanel.getHeight()-titleImage.getHeight(null))/2-1,null);

			if (active)
				g.drawImage(activeImage,0,(titlePanel.getHeight()-activeImage.getHeight(null))/2,null);
			else
				g.drawImage(disabledImage,0,(titlePanel.getHeight()-disabledImage.getHeight(null))/2,null);
			
			
		}
		public Dimension getPreferredSize() {
			// A width of 1 is enough because BorderLayout.NORTH stretches the bar to the panel
			// width, and only the height of 17 matters.
			return new Dimension(1,17);
		}
	};

	public ParameterPanel(BufferedImageTransform t) {		
		transform=t;
		content=t.getPanel();		
		title=t.getName();
		
		setLayout(new BorderLayout());
		add(titlePanel,BorderLayout.NORTH);
		add(content,BorderLayout.CENTER);		
		
		setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createMatteBorder(0,0,3,0,Gui.desktopWindowBackColor),
			new GuiWindowBorder()
		));
		
		// set active from properties
		String act=Engine.getInstance().getPropertiesManager().getProperty("transform_active_"+getTitle());
		// Only the exact value "no" disables the panel, so a missing key or any other value leaves
		// it active.
		if (act!=null && act.compareTo("no")==0) setActive(false);
		
		content.setBorder(
			BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(1,0,0,0,new Color(255,255,255,192)),
				BorderFactory.createEmptyBorder(3,3,3,3)
			)
		);
		content.setOpaque(true);
		content.setBackground(Gui.desktopWindowBackColor);
		
		titlePanel.addMouseListener(new MouseListener() {
			public void mouseClicked(MouseEvent arg0) {				
				// Only clicks whose x falls within the icon's width at the left edge toggle the
				// flag, but every click repaints the bar.
				if (arg0.getX()<activeImage.getWidth(null)) {
					active=!active;	
					Engine.getInstance().getPropertiesManager().setProperty("transform_active_"+getTitle(),active?"yes":"no");
				}				
				titlePanel.updateUI();
			}
			public void mousePressed(MouseEvent arg0) {}
			public void mouseReleased(MouseEvent arg0) {}
			public void mouseEntered(MouseEvent arg0) {}
			public void mouseExited(MouseEvent arg0) {}
			
		});
		

	}
	
	public Dimension getPreferredSize() {
		// The height is the content's preferred height plus the 17-pixel bar plus 10; for example,
		// content of 100 gives 127.
		return new Dimension(1,(int)(content.getPreferredSize().getHeight()+titlePanel.getPreferredSize().getHeight())+10);
	}

	public Dimension getMaximumSize() {
		// The height matches the preferred height so the panel is never stretched vertically, and
		// the width is capped at 1000.
		return new Dimension(1000,(int)(content.getPreferredSize().getHeight()+titlePanel.getPreferredSize().getHeight())+10);
	}
	
	public boolean isActive() {
		return active;
	}
		
	/**
	 * This changes only the flag; it neither stores the property nor repaints the bar.
	 */
	public void setActive(boolean active) {
		this.active=active;
	}
	
	public BufferedImageTransform getTransform() {
		return transform;
	}
	
	public String getTitle() {
		return title;
	}

}
