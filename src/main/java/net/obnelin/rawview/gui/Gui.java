/*
 * Builds the application's main window: a toolbar of painted tabs that picks which of four
 * desktops fills the centre, a status bar with a text image and an animated busy indicator, and
 * menus for opening files, accounts, preferences, exit and about. The constructor works in a set
 * order: it registers for engine errors, creates the export transforms, lays out the frame from
 * saved geometry and shows it, then sizes the tool windows from the now laid-out browse desktop.
 * Opened files arrive through fileOpened, which moves to the event thread and cascades a preview
 * window on the edit desktop. Closing the window, directly or through Exit, saves its geometry to
 * the engine's properties and ends the process.
 */
package net.obnelin.rawview.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.obnelin.filesystem.Resource;
import net.obnelin.filesystem.local.LocalResource;
import net.obnelin.rawview.Engine;
import net.obnelin.rawview.FileOpenedListener;
import net.obnelin.rawview.GenericErrorListener;
import net.obnelin.rawview.ImageDescriptor;
import net.obnelin.rawview.RawViewFileFilter;
import net.obnelin.rawview.transformplugins.AutoOrientationPlugin;
import net.obnelin.rawview.transformplugins.BorderPlugin;
import net.obnelin.rawview.transformplugins.BufferedImageTransform;
import net.obnelin.rawview.transformplugins.ResizePlugin;
import net.obnelin.rawview.transformplugins.TextStampPlugin;
import net.obnelin.rawview.transformplugins.UnsharpMaskPlugin;

public class Gui extends JFrame implements FileOpenedListener, GenericErrorListener
{
	Engine engine = null;
	
	/**
	 * Set by the constructor and returned by getInstance; it is null until a Gui is built and
	 * holds the most recently built one.
	 */
	static Gui instance = null;
	
	public static String VERSIONTAG = "1.6.0";
	public static String STATUSBARTEXT = "RawView "+VERSIONTAG+" - http://www.imaging-site.example/";
	public static String TITLETEXT = "RawView "+VERSIONTAG;

	public static Color desktopGradientA = new Color(61,72,85);
	public static Color desktopGradientB = Color.BLACK;

	public static Color toolBarBackColor = new Color(118,138,164);
	public static Color desktopWindowBackColor = new Color(50,59,69);
	public static Color desktopWindowBackColorLight = new Color(65,77,90);
	
	/**
	 * Loaded when the class initializes; the tab image's width and height set the tab size both
	 * for painting and for click hit-testing.
	 */
	public static Image guiBitmapTab = GuiIconLoader.loadIcon("guiimages/tabsplace2.png").getImage();
	public static Image guiBitmapTabSelected = GuiIconLoader.loadIcon("guiimages/tabsplaceselected.png").getImage();
	public static Image guiBitmapBorder = GuiIconLoader.loadIcon("guiimages/tabsborder.png").getImage();
	
	/**
	 * Filled by the toolbar's paint: one text image per desktop plus the top-left corner of each
	 * tab, which the click handler reads, so hit-testing always uses the positions of the last
	 * paint.
	 */
	Image[] desktopImages = null;
	Image statusBarImage = null;
	int[] desktopImagesX = null;
	int[] desktopImagesY = null;
	
	/**
	 * Index into desktops of the tab drawn as selected; 0 matches the browse desktop the
	 * constructor shows first.
	 */
	int desktopSelectedTab = 0;	
	
	JMenuBar menuBar = new JMenuBar();
		JMenu fileMenu = new JMenu();
			JMenuItem openFileMenu = new JMenuItem();
			JMenuItem accountsFileMenu = new JMenuItem();
			JMenuItem exportFileMenu = new JMenuItem();
			JMenuItem exitFileMenu = new JMenuItem();
			JMenuItem preferencesFileMenu = new JMenuItem();			
		JMenu windowMenu = new JMenu();
		JMenu helpMenu = new JMenu();
			JMenuItem aboutHelpMenu = new JMenuItem();
			
	JPanel toolBar = new JPanel(new BorderLayout())
	{
		public void paint(Graphics g)
		{
			super.paint(g);
		
			g.drawImage(guiBitmapBorder, 0, toolBar.getHeight()-guiBitmapBorder.getHeight(null),
					toolBar.getWidth(),guiBitmapBorder.getHeight(null),null);
						
			// Tabs are laid out from the right edge leftwards, one tab width per desktop.
			int posx = toolBar.getWidth();
			
			// The name images are built on the first paint and reused afterwards, so renaming a
			// desktop later does not change its tab.
			if (desktopImages==null)
			{
				desktopImages = new Image[desktops.length];
				desktopImagesX = new int[desktops.length];
				desktopImagesY = new int[desktops.length];
				
				for (int i=0; i<desktops.length; i++)
					desktopImages[i] = TextFactory.makeLogo(desktops[i].getName(), GuiFonts.fontBold,desktopGradientA, Color.WHITE);
			}
			
			// Walking backwards puts the last desktop at the right edge. With toolbar width T and
			// tab width W, desktop 3 sits at T-W, then an extra 20 px gap is taken once (when i is
			// length-2), giving desktop 2 at T-2W-20, desktop 1 at T-3W-20 and desktop 0 at
			// T-4W-20.
			for (int i=desktops.length-1; i>=0; i--)
			{
				posx-=guiBitmapTab.getWidth(null);
				
				if (i==desktops.length-2)
					posx-=20;
				
				// Each tab image is aligned to the toolbar's bottom by its own height.
				if (desktopSelectedTab==i)
				{
					g.drawImage(guiBitmapTabSelected,posx,toolBar.getHeight()-guiBitmapTabSelected.getHeight(null),null);
										
					
				} else g.drawImage(guiBitmapTab,posx,toolBar.getHeight()-guiBitmapTab.getHeight(null),null);
				
					// Centres the name in the tab, leaving 6 px at the tab's right out of the
					// width and lifting it 1 px; a selected tab's label is lifted 2 px more.
					int px = (guiBitmapTab.getWidth(null)-6-desktopImages[i].getWidth(null))/2;
					int py = (guiBitmapTab.getHeight(null)-desktopImages[i].getHeight(null))/2-1;
					
					if (desktopSelectedTab==i)
						py-=2;
						
					g.drawImage(desktopImages[i],posx+px,py+toolBar.getHeight()-guiBitmapTab.getHeight(null),null);
				
				desktopImagesX[i] = posx;
				// The recorded Y always uses the unselected tab height, so the click area has the
				// same size for every tab.
				desktopImagesY[i] = toolBar.getHeight()-guiBitmapTab.getHeight(null);
			
			}
		}
	};
	
	JPanel desktop = new JPanel(new BorderLayout())
	{
		public void paint(Graphics g)
		{
						// Fills a vertical gradient from desktopGradientA at the top to
						// desktopGradientB at the bottom before the children paint; the
						// constructor makes this panel non-opaque so Swing does not cover the
						// gradient with the background colour.
						if (g instanceof Graphics2D)
			{
				Graphics2D gr = (Graphics2D) g;
				
				gr.setPaint(new GradientPaint(0,0,desktopGradientA, 0,desktop.getHeight(),desktopGradientB));
				
				gr.fillRect(0,0,desktop.getWidth(),desktop.getHeight());
			}		
						
			super.paint(g);
		}
	};
	
	

	
	JPanel statusBar = new JPanel(new BorderLayout())
	{
		public void paint(Graphics g)
		{
			// Created lazily with the default text; setInfo replaces it.
			if (statusBarImage==null)
				statusBarImage = TextFactory.makeLogo(STATUSBARTEXT, GuiFonts.fontBold,toolBarBackColor, Color.WHITE);

			super.paint(g);
			
			int px= 3;
			// Drawn 3 px from the left and centred vertically.
			int py= (statusBar.getHeight()-statusBarImage.getHeight(null))/2;
			g.drawImage(statusBarImage, px,py,null);
			
		}
	};		
	
	JPanel	busyBar = new JPanel()
	{
		// pos1 and pos2 are the two ends of the filled segment, in steps of 10; dir says whether
		// the sweep is moving back.
		int pos1 = 0;
		int pos2 = 0;
		boolean dir=false;
		
		public void paint(Graphics g)
		{
			super.paint(g);
			
			// When the status manager is idle nothing is drawn, and the sweep state is kept for
			// the next active period.
			if (!(engine.getStatusManager().isActive()))
				return;

			// With a percentage the segment runs from 0 to that value; otherwise it sweeps.
			// Starting at 0/0, pos1 climbs 10 per paint and pos2 starts following once pos1 passes
			// 30, so after ten paints pos1 is 100 and pos2 is 70; three more bring pos2 to 100 and
			// reverse the direction.
			if (engine.getStatusManager().gotPercentage())
			{				
				pos2 = 0;
				pos1 = Gui.this.engine.getStatusManager().getPercentage();
			} else
			{
				if (!dir)
				{				
					if (pos1<100) pos1+=10;
					if (pos1>30) pos2+=10;
					if (pos2>=100) dir=true;
				} else
				{
					if (pos2>0) pos2-=10;
					if (pos2<70) pos1-=10;
					if (pos1<=0) dir=false;
				}
			}
				
			int h = busyBar.getHeight();
											
			g.setColor(Color.WHITE);
			// The white box is 104 px wide, starting 114 px left of the bar's right edge; the
			// segment is inset 2 px inside it.
			int x = busyBar.getWidth()-150+36;
			int y = 4;
			
			g.fillRect(x,y,104,h-8);
			g.setColor(new Color(133,162,185));
			// The segment starts at the lower end pos2 and is as wide as the gap between the ends.
			g.fillRect(x+pos2+2,y+2,Math.abs(pos1-pos2),h-12);
		}
	};	
				
	/**
	 * The frame's content pane: toolbar north, desktop area centre, status bar south.
	 */
	JPanel	content = new JPanel(new BorderLayout() );
		GuiDesktop 	guiDesktopBrowse = new GuiDesktop("1. Browser");
		GuiDesktop	guiDesktopEdit = new GuiDesktop("2. Edit");
		GuiDesktop	guiDesktopStore = new GuiDesktop("3. Share",1024,-1);
		GuiDesktop	guiDesktopSlideshow = new GuiDesktop("Slideshow");
		/**
		 * Order here is tab order: selectTab and the toolbar's tab positions index this array.
		 */
		GuiDesktop [] desktops = {guiDesktopBrowse, guiDesktopEdit, guiDesktopStore, guiDesktopSlideshow};
		
		SelectionManager selectionManager = new SelectionManager();
		
		GuiFileBrowser guiFileBrowser = null;
		ExportWizardGuiWindow guiExport = null;
		
		/**
		 * Created in the constructor and handed to the export window in this order.
		 */
		BufferedImageTransform[] plugins = null;
		
	public Gui(Engine engine)
	{
		GuiFonts.init();
		
		new InfoStack();
				
		// Engine errors come back through errorOccured, which shows them in a dialog.
		engine.setErrorListener(this);
		
		plugins = new BufferedImageTransform[5];
		plugins[0] = new ResizePlugin();
		plugins[1] = new UnsharpMaskPlugin();
		plugins[2] = new AutoOrientationPlugin();
		plugins[3] = new BorderPlugin();
		plugins[4] = new TextStampPlugin();
		
		// Published before the rest of the window is built, so getInstance already returns this
		// frame during the remaining construction.
		instance = this;
		
			setContentPane(content);
						
			this.engine = engine;
			
	  	  	setTitle(TITLETEXT);
			
	  	  	content.add(toolBar,BorderLayout.NORTH);
	  	  	content.add(desktop,BorderLayout.CENTER);
	  	  	content.add(statusBar,BorderLayout.SOUTH);
			
			toolBar.setBackground(toolBarBackColor);
			statusBar.setBackground(toolBarBackColor);
			desktop.setBackground(desktopGradientA);
			// Non-opaque so the background colour is not filled over the gradient drawn in the
			// desktop's paint.
			desktop.setOpaque(false);
			
			statusBar.add(busyBar,BorderLayout.EAST);
			// Under BorderLayout only the width (120) of an east component and only the heights of
			// the north and south components below are used.
			busyBar.setPreferredSize(new Dimension(120,1));			
			busyBar.setOpaque(false);
			
			toolBar.setPreferredSize(new Dimension(1,48));
			statusBar.setPreferredSize(new Dimension(1,20));
						
			toolBar.addMouseListener(new MouseListener()
			{
				public void mouseClicked(MouseEvent arg0)
				{
					// The test uses strict bounds, so a click exactly on a tab's border selects
					// nothing; tabs do not overlap, so at most one tab matches.
					for (int i=0; i<desktops.length; i++)
						if (arg0.getX()>desktopImagesX[i] && arg0.getX()<desktopImagesX[i]+guiBitmapTab.getWidth(null) &&
							arg0.getY()>desktopImagesY[i] && arg0.getY()<desktopImagesY[i]+guiBitmapTab.getHeight(null))
							selectTab(i);
					
				}
				public void mousePressed(MouseEvent arg0) { }
				public void mouseReleased(MouseEvent arg0) { }
				public void mouseEntered(MouseEvent arg0) { }
				public void mouseExited(MouseEvent arg0) { }				
			});
			
			desktop.add(guiDesktopBrowse,BorderLayout.CENTER);
						
			menuBar.setBackground(toolBarBackColor);
			menuBar.setForeground(Color.WHITE);
			menuBar.setBorder(null);
			fileMenu.getPopupMenu().setBorder(BorderFactory.createLineBorder(desktopGradientA,1));
			
			// Menu labels are drawn as images by prepareItem rather than set as text.
			prepareItem(fileMenu,"File");
			
			prepareItem(openFileMenu,"Open file");				
			prepareItem(accountsFileMenu,"Account manager");
			prepareItem(exportFileMenu,"Export ...");
			prepareItem(preferencesFileMenu,"Preferences");
			prepareItem(exitFileMenu,"Exit");
			
			menuBar.add(fileMenu);
			fileMenu.add(accountsFileMenu);
			fileMenu.add(preferencesFileMenu);
			fileMenu.add(openFileMenu);
			
			prepareItem(windowMenu,"Windows");
			prepareItem(helpMenu,"Help");
			prepareItem(aboutHelpMenu,"About");
			menuBar.add(helpMenu);
			helpMenu.add(aboutHelpMenu);
			
			windowMenu.getPopupMenu().setBorder(BorderFactory.createLineBorder(desktopGradientA,1));
			helpMenu.getPopupMenu().setBorder(BorderFactory.createLineBorder(desktopGradientA,1));
			
			fileMenu.add(exitFileMenu);		
			
			setJMenuBar(menuBar);
			
			openFileMenu.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent arg0)
				{					
					// Several files may be chosen; each is wrapped as a LocalResource and handed
					// to the engine in selection order, and results come back later through
					// fileOpened.
					JFileChooser chooser = new JFileChooser(); 
					chooser.setMultiSelectionEnabled(true);
					chooser.setFileFilter(new RawViewFileFilter());
					int returnVal = chooser.showOpenDialog(Gui.this);
					if(returnVal == JFileChooser.APPROVE_OPTION)
					{
						File [] list = chooser.getSelectedFiles();
						if (list == null || list.length==0)
							return;
							
						for (int i=0; i<list.length; i++)
						{
							engine.openRawFile(new LocalResource(list[i]));
						}
					}
				}
				
			});

			accountsFileMenu.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent arg0)
				{
					// The account manager may change the file system setup, so the file system is
					// restarted right after it.
					fireAccountManager();
				}				
			});
			
			preferencesFileMenu.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent arg0)
				{
					new GuiPropertiesDialog();
				}				
			});
			
			exportFileMenu.addActionListener(new ExportActionListener());

			// Exit does what closing the window does.
			exitFileMenu.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent arg0)
				{
					processWindowEvent(new WindowEvent(Gui.this, WindowEvent.WINDOW_CLOSING));
				}				
			});
			
			aboutHelpMenu.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent arg0)
				{
					JOptionPane.showMessageDialog(Gui.this, STATUSBARTEXT, TITLETEXT, JOptionPane.INFORMATION_MESSAGE, new ImageIcon(GuiIcons.logo));
				}				
			});

			
			desktop.setBorder(BorderFactory.createEmptyBorder(0,4,4,4));
						
			// Saved width and height are used only when both are present; a stored -1 counts as
			// absent, and a non-numeric value throws NumberFormatException out of the constructor.
			int tx = -1;
			int ty = -1;
			if (engine.getPropertiesManager().getProperty("main_win_w")!=null)
				tx = new Integer(engine.getPropertiesManager().getProperty("main_win_w")).intValue();
			if (engine.getPropertiesManager().getProperty("main_win_h")!=null)
				ty = new Integer(engine.getPropertiesManager().getProperty("main_win_h")).intValue();
			
			if (tx != -1 && ty != -1) setSize(new Dimension(tx, ty)); else setSize(new Dimension(1024,748));			
			
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			Dimension frameSize = getSize();
			
			tx = -1;
			ty = -1;
			if (engine.getPropertiesManager().getProperty("main_win_x")!=null)
				tx = new Integer(engine.getPropertiesManager().getProperty("main_win_x")).intValue();
			if (engine.getPropertiesManager().getProperty("main_win_y")!=null)
				ty = new Integer(engine.getPropertiesManager().getProperty("main_win_y")).intValue();
			
			// Without a saved position the window is centred and lifted 10 px: on a 1920x1080
			// screen a 1024x748 frame goes to (448, 156).
			if (tx != -1 && ty != -1) this.setLocation(tx, ty); else this.setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2-10);

			// The frame is shown before the tool windows are made, because their sizes below come
			// from guiDesktopBrowse, the only desktop in the visible hierarchy and so the only one
			// with a real size yet.
			setVisible(true);
			
			guiFileBrowser = new GuiFileBrowser(engine.getFs());
			guiDesktopBrowse.add(guiFileBrowser,0);
			// The file browser fills the whole browse desktop.
			guiFileBrowser.setSize(new Dimension(guiDesktopBrowse.getWidth(),guiDesktopBrowse.getHeight()));
			guiFileBrowser.setLocation(0,0);
			guiFileBrowser.updateUI();
			
			// Tool windows go into layer 1 of the edit desktop, stacked along its right edge:
			// parameters at the top, histogram at the bottom.
			ParameterGuiWindow guiBasicParameters = new ParameterGuiWindow("Basic parameters");
			guiDesktopEdit.add(guiBasicParameters,new Integer(1));
			guiBasicParameters.setSize(new Dimension(200,330));
			guiBasicParameters.setLocation(guiDesktopBrowse.getWidth()-guiBasicParameters.getWidth(),0);

			HistogramGuiWindow guiHistogram = new HistogramGuiWindow();
			guiDesktopEdit.add(guiHistogram,new Integer(1));
			guiHistogram.setSize(new Dimension(200,100));
			guiHistogram.setLocation(guiDesktopBrowse.getWidth()-guiHistogram.getWidth(),guiDesktopBrowse.getHeight()-guiHistogram.getHeight());

			ExifGuiWindow guiExif = new ExifGuiWindow();
			guiDesktopEdit.add(guiExif,new Integer(1));
			// The EXIF window takes the height left between the two: with a 640 px desktop that is
			// 640-330-100 = 210 px.
			guiExif.setSize(new Dimension(200,guiDesktopBrowse.getHeight()
				- guiBasicParameters.getHeight() - guiHistogram.getHeight()));
			guiExif.setLocation(guiDesktopBrowse.getWidth()-guiHistogram.getWidth(),guiBasicParameters.getHeight());

			SelectedIconsGuiWindow guiSelected = new SelectedIconsGuiWindow();
			guiDesktopEdit.add(guiSelected,new Integer(1));
			guiSelected.setSize(new Dimension(700,130));
			// The selected-icons strip sits at the bottom-left, 700x130.
			guiSelected.setLocation(0,guiDesktopBrowse.getHeight()-guiSelected.getHeight());
			
			guiExport = new ExportWizardGuiWindow();
			guiDesktopStore.add(guiExport,0);
			guiExport.setSize(new Dimension(guiDesktopBrowse.getWidth(),guiDesktopBrowse.getHeight()));
			guiExport.setLocation(0,0);

			SlideshowPanelWindow guiSlideshow = new SlideshowPanelWindow();
			guiDesktopSlideshow.add(guiSlideshow,BorderLayout.CENTER);
			guiSlideshow.setSize(new Dimension(guiDesktopBrowse.getWidth(),guiDesktopBrowse.getHeight()));
			guiSlideshow.setLocation(0,0);

			guiExport.setPluginList(plugins);
						
			// register listeners
            engine.addFileOpenedListener(this);
			// These three windows follow the engine's file selection, which fileOpened triggers
			// for every new preview.
			engine.addFileSelectedListener(guiBasicParameters);
			engine.addFileSelectedListener(guiHistogram);
			engine.addFileSelectedListener(guiExif);
			
			// background thread that repaints the busy bar to animate it
			Thread t1 = new Thread()
			{
				public void run()
				{
					// repaint only queues a paint request, so calling it from this thread is
					// allowed; an interrupt is printed and the loop carries on, so the loop runs
					// until the process exits on window closing.
					while (true)
					{
						busyBar.repaint();
						try
						{
							Thread.sleep(30);
						} catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}
				}
			}; t1.start();
	}
	
	public GuiFileBrowser getFileBrowser()
	{
		return guiFileBrowser;
	}
	
	/**
	 * Swaps the single child of the desktop area; a tab index outside the desktops array throws
	 * ArrayIndexOutOfBoundsException after desktopSelectedTab was already set.
	 */
	public void selectTab(int tab)
	{
		desktopSelectedTab = tab;
		desktop.removeAll();
		desktop.add(desktops[tab]);
		// Both panels are refreshed so the new desktop is laid out and the toolbar repaints the
		// moved selection.
		desktop.updateUI();
		toolBar.updateUI();
	}	
	
	public static Gui getInstance()
	{
		return instance;
	} 
	
	public Engine getEngine()
	{
		return engine;
	}

	public void setInfo(String text)
	{
		// A null text restores the default status text; the image is rebuilt on every call.
		if (text==null)
		{
			statusBarImage = TextFactory.makeLogo(STATUSBARTEXT, GuiFonts.fontBold,toolBarBackColor, Color.WHITE);
		} else
		{
			statusBarImage = TextFactory.makeLogo(text, GuiFonts.fontBold,toolBarBackColor, Color.WHITE);
		}
		
		statusBar.repaint();
	}
	
	public Object[] getTransforms()
	{
		// Delegates to the export window, which the constructor creates.
		return guiExport.getTransforms();
	}

	public void fireAccountManager()
	{
		new GuiAccountManager(engine.getFs());
		restartFs();
	}

	public void fireNewDirectory(Object res)
	{
		// Only a FolderTreeNode whose resource is a container opens the dialog; any other
		// argument, including null, does nothing.
		if (res instanceof FolderTreeNode)
		{		 
			 Resource resource = ((FolderTreeNode) res).getResource();
			 if (resource.isContainer())
			 {
			 	JTextField nameField = new JTextField(30);
				Object [] ob = {
					new JLabel("Name for the new directory :"),
					nameField };
				JOptionPane.showConfirmDialog(null,ob,"New directory",JOptionPane.OK_CANCEL_OPTION);
			 }
		}
	}

	public void fireShowErrorMessage(String msg)
	{
		// With a null parent the dialog is centred on the screen rather than on the frame.
		JOptionPane.showMessageDialog(null,msg,"RawView - Error",JOptionPane.ERROR_MESSAGE);
	}
		
	public void prepareItem(AbstractButton obj, String text)
	{
		// The white image is the normal icon and the yellow one is shown when a selected item is
		// rolled over; no text is set.
		obj.setIcon(new ImageIcon(TextFactory.makeLogo(text, GuiFonts.fontBold,toolBarBackColor, Color.WHITE)));
		obj.setRolloverSelectedIcon(new ImageIcon(TextFactory.makeLogo(text, GuiFonts.fontBold,toolBarBackColor, Color.YELLOW)));
		// Focus ring, border and content fill are switched off so only the label image shows on
		// the toolbar colour.
		obj.setFocusPainted(false);
		obj.setBorderPainted(false);
		obj.setContentAreaFilled(false);
		obj.setBackground(toolBarBackColor);

	}
	
	protected void processWindowEvent(WindowEvent e)
	{
		// The superclass runs first so registered window listeners still see the event.
		super.processWindowEvent(e);

		if (e.getID() == WindowEvent.WINDOW_CLOSING)
		{
			// These keys are the ones the constructor reads back, stored as decimal strings.
			engine.getPropertiesManager().setProperty("main_win_x",new StringBuffer().append(getX()).toString());
			engine.getPropertiesManager().setProperty("main_win_y",new StringBuffer().append(getY()).toString());
			engine.getPropertiesManager().setProperty("main_win_w",new StringBuffer().append(getWidth()).toString());
			engine.getPropertiesManager().setProperty("main_win_h",new StringBuffer().append(getHeight()).toString());
			
			engine.getPropertiesManager().cleanup();			
			System.exit(0);
		}
	}	

	public void fileOpened(final ImageDescriptor desc)
	{
		// Engine calls this on the thread that opened the file; the window is built on the event
		// thread, one file at a time.
		if (!SwingUtilities.isEventDispatchThread())
		{
			try
			{
				// invokeAndWait blocks the opening thread until the preview is placed, so files
				// opened in a row are handled one after another; afterwards the method returns at
				// once so the body does not run a second time on this thread.
				SwingUtilities.invokeAndWait(new Runnable()
				{
					public void run()
					{
						fileOpened(desc);
					}
				});
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			return;
		}
		
		PreviewGuiWindow newFile = new PreviewGuiWindow(desc);
		
		// Selecting the new file updates the parameter, histogram and EXIF windows.
		engine.fireFileSelected(desc);
		
		int xp = 10;
		int yp = 10;
		
		// Layer 0 holds only previews, so tool windows are not counted in the cascade.
		Component [] c = guiDesktopEdit.getComponentsInLayer(0);
		
		int maxTry = 20;
		
		// cascade the new window past any window already at the same spot
		for (int i=0; i<c.length; i++)
		{
			// Each clash shifts the spot by 10 px and restarts the scan from the first window (i =
			// -1 becomes 0). Previews at (10,10) and (20,20) push a new one to (20,20), then
			// (30,30), where it is placed. After 20 restarts, setting i to 65535 ends the scan at
			// the current spot.
			if (c[i].getX()==xp && c[i].getY()==yp)
			{
				xp=xp+10;
				yp=yp+10;
				
				if (maxTry-->0)
					i = -1;
				else i=65535;
			}
		}
		
		// Previews go in layer 0, while the tool windows were added to layer 1, so the tools stay
		// above every preview.
		// Sized before it is added, because adding lays it out at once.
		newFile.setSize(new Dimension(500,400));
		guiDesktopEdit.add(newFile,new Integer(0));
		newFile.setLocation(xp,yp);
		guiDesktopEdit.moveToFront(newFile);
		newFile.updateUI();
	}
	
	public void restartFs()
	{
		// The engine builds a new file system first, then the browser and the export window are
		// handed that new one.
		engine.restartFs();		
		guiFileBrowser.updateFs(engine.getFs());		
		guiExport.updateFs(engine.getFs());		
	}

	public void errorOccured(String reason, String details)
	{
		// Reason and details are joined with " - " into one message.
		fireShowErrorMessage(reason+" - "+details);
	}
	
	public void resizeDesktops(int w, int h)
	{
		// Every desktop is told the new size, including those not currently shown.
		for (int i=0; i<desktops.length; i++)
			desktops[i].resized(w,h);
	}
}
