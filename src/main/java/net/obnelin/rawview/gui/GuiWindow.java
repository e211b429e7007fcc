/*
 * Lightweight internal window drawn inside a desktop panel: a bordered JPanel with a painted title
 * bar and close button at the top and a caller-supplied content panel in the centre. Mouse events
 * that land on the window itself are re-sent to the parent's listeners in parent coordinates, so
 * the parent handles them as if they had hit it directly. Closing calls the flush hook, removes
 * the window from a GuiDesktop parent and hides it. The title image is built lazily on paint and
 * rebuilt after setTitle.
 */
package net.obnelin.rawview.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;

public class GuiWindow extends JPanel
{
	Image titleImage = null;
	
	private static Image xBitmap = GuiIconLoader.loadIcon("guiimages/guix.png").getImage();

	private JPanel window = null;
	private JPanel content = null;
	private int cx = -1;
	private int cy = -1;
	/**
	 * All windows share the one static close bitmap.
	 */
	private JButton closeButton = new JButton(new ImageIcon(xBitmap));

	JPanel titlePanel = new JPanel(new BorderLayout())
	{
		public void paint(Graphics g)
		{
			// Builds the title image on the first paint, or after setTitle has cleared it, and
			// sizes the bar to the image height plus 3 pixels.
			if (titleImage == null)
			{
				titleImage = TextFactory.makeLogo(title, GuiFonts.fontBoldSmall, Gui.desktopWindowBackColor, Color.WHITE);
				
				setPreferredSize(new Dimension(1, titleImage.getHeight(null) + 3));
				
				updateUI();
			}
			
			super.paint(g);
			
			g.drawImage(titleImage, 0, 0, null);
			
			g.setColor(new Color(255, 255, 255, 192));
			// Draws a translucent white rule (alpha 192) two pixels below the title image.
			g.drawLine(0, titleImage.getHeight(null) + 2, titlePanel.getWidth(), titleImage.getHeight(null) + 2);
		}
	};
	
	private static final int MOVE = 0;
	private static final int RESIZE = 1;
	
	private static final int SNAPWIDTH = 8;
	
	String title = null;
	GuiDesktop desktop = null;
	
	public GuiWindow(String title)
	{
		this.title = title;
		
		window = new JPanel();
		
		setLayout(new BorderLayout());
		setBorder(new GuiWindowBorder());
		
		add(titlePanel, BorderLayout.NORTH);

		titlePanel.setOpaque(true);
		titlePanel.setBackground(Gui.desktopWindowBackColor);
		
		closeButton.setOpaque(true);
		closeButton.setBackground(Gui.desktopWindowBackColor);
		closeButton.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 2));
		closeButton.setFocusPainted(false);

		closeButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				closeWindow();
			}
		});
		
		titlePanel.add(closeButton, BorderLayout.EAST);
		
		addMouseListener(new MouseListener()
		{
			public void mouseClicked(MouseEvent event)
			{
				// Each handler marks the event as coming from this window and shifts its point by
				// the window's position. A click at (10, 5) in a window at (120, 80) therefore
				// reaches the parent's listeners at (130, 85).
				event.setSource(GuiWindow.this);

				event.translatePoint(GuiWindow.this.getX(), GuiWindow.this.getY());
				
				MouseListener[] l = GuiWindow.this.getParent().getMouseListeners();
				for (int i = 0; i < l.length; i ++)
				{
					l[i].mouseClicked(event);
				}
			}

			public void mousePressed(MouseEvent event)
			{
				event.setSource(GuiWindow.this);

				event.translatePoint(GuiWindow.this.getX(), GuiWindow.this.getY());

				MouseListener[] l = GuiWindow.this.getParent().getMouseListeners();
				for (int i = 0; i < l.length; i ++)
				{
					l[i].mousePressed(event);
				}
			}

			public void mouseReleased(MouseEvent event)
			{
				event.setSource(GuiWindow.this);
				
				event.translatePoint(GuiWindow.this.getX(), GuiWindow.this.getY());
				
				MouseListener[] l = GuiWindow.this.getParent().getMouseListeners();
				for (int i = 0; i < l.length; i ++)
				{
					l[i].mouseReleased(event);
				}
			}

			public void mouseEntered(MouseEvent event)
			{
				event.setSource(GuiWindow.this);
				
				event.translatePoint(GuiWindow.this.getX(), GuiWindow.this.getY());
				
				MouseListener[] l = GuiWindow.this.getParent().getMouseListeners();
				for (int i = 0; i < l.length; i ++)
				{
					l[i].mouseEntered(event);
				}
			}

			public void mouseExited(MouseEvent event)
			{
				event.setSource(GuiWindow.this);
				
				event.translatePoint(GuiWindow.this.getX(), GuiWindow.this.getY());
				
				MouseListener[] l = GuiWindow.this.getParent().getMouseListeners();
				for (int i = 0; i < l.length; i ++)
				{
					l[i].mouseExited(event);
				}
			}
		});
		
		addMouseMotionListener(new MouseMotionListener()
		{
			public void mouseDragged(MouseEvent event)
			{
				// Drag and move events are shifted in the same way but keep their original source.
				event.translatePoint(GuiWindow.this.getX(), GuiWindow.this.getY());				

				MouseMotionListener[] l = GuiWindow.this.getParent().getMouseMotionListeners();
				for (int i = 0; i < l.length; i ++)
				{
					l[i].mouseDragged(event);
				}
			}

			public void mouseMoved(MouseEvent event)
			{
				event.translatePoint(GuiWindow.this.getX(), GuiWindow.this.getY());				

				MouseMotionListener[] l = GuiWindow.this.getParent().getMouseMotionListeners();
				for (int i = 0; i < l.length; i ++)
				{
					l[i].mouseMoved(event);
				}
			}
		});
	}
	
	public void setContentPane(JPanel content)
	{
		// Keeps the panel so that getContentPane can return it, and gives it the window background
		// colour.
		this.content = content;
		
		add(content, BorderLayout.CENTER);
		
		content.setBackground(Gui.desktopWindowBackColor);
		content.setOpaque(true);
	}

	public void setTitle(String title)
	{
		this.title = title;
		
		// Clearing the image makes the next title-bar paint rebuild it from the new title.
		titleImage = null;
	}

	public JPanel getContentPane()
	{
		return content;
	}
	
	/**
	 * Empty here; closeWindow calls it first, so a subclass override runs before the window is
	 * removed.
	 */
	public void flush()
	{
	}
	
	public void closeWindow()
	{
		flush();
		
		Object obj = getParent();
		
		// Only a GuiDesktop parent is detached and repainted; under any other parent the window is
		// only hidden.
		if (obj instanceof GuiDesktop)
		{
			((GuiDesktop) obj).remove(this);
			((GuiDesktop) obj).repaint();
		}
		
		setVisible(false);
	}
}
