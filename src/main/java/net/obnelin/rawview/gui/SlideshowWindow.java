/*
 * Shows a list of resources as a full-screen slideshow in a borderless window. A Swing timer ticks
 * every second, and while active is set it calls advance after five ticks. advance clears the
 * flag, loads the next image on a new thread, scales and rotates it into currentImage, repaints,
 * and sets the flag again. Until startSlideshow supplies the list, active stays false and the
 * ticks do nothing.
 */
package net.obnelin.rawview.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.Timer;

import net.obnelin.filesystem.Resource;
import net.obnelin.filesystem.local.LocalResource;
import net.obnelin.rawlib.QuickNoInterpolationTransformStrategy;
import net.obnelin.rawview.ImageDescriptor;

/**
 * Ein Fenster, das ein Slideshow in Vollbild starten kann.
 */
public class SlideshowWindow extends JWindow
{
  /**
   * Written by the loader thread and read by the panel's paint. It is null until the first image
   * loads, which leaves the screen black.
   */
  BufferedImage currentImage = null;
  /**
   * speichert den StartTimer des Slideshow.
   */
  Timer theTimer = null;
  
  int delay = 1000;
  /**
   * With delay at 1000 ms and treshold at 5, each image stays up about five seconds after it has
   * finished loading.
   */
  int treshold = 5;
  int time = 0;
  boolean active = false;
  
  ArrayList list = null;
  int index = 0;
  
  /**
   * erzeugt ein flaches Basic Fenster ohne Dekorationen. 
   */
  public SlideshowWindow()
  { 
    // content is set by a field initializer, and those run before the constructor body, so it is
    // already built here even though it is declared below.
    setContentPane(content);
    content.setBackground(Color.BLACK);
    
    // erzeugt den StartTimer
    ActionListener taskPerformer = new ActionListener()
    {
      public void actionPerformed(ActionEvent evt)
      {
        if(!active)
          return;
          
        time++;
        if(time == treshold)
        { 
          advance();
          time = 0;
        }
      }
    };
    
    theTimer = new Timer(delay, taskPerformer); 
    theTimer.start();
    
    // positioniert das Fenster bildschirmfüllend
    setLocation(0, 0);
    setSize((int)Toolkit.getDefaultToolkit().getScreenSize().getWidth(),
            (int)Toolkit.getDefaultToolkit().getScreenSize().getHeight());
    
    setVisible(true);
    
    // ein Mausklick beendet die Slideshow
    content.addMouseListener(new MouseAdapter()
    {
      public void mouseClicked(MouseEvent evt)
      {
        theTimer.stop();
        dispose();
      }
    });
  }
  
  public void startSlideshow(ArrayList list)
  { 
    this.list = list;
    // Starts at -1 so that the increment in advance shows element 0 first.
    index = -1;
    advance();
  }
  
  public void advance()
  { 
    // Stops the tick count while the next image loads, so loading time does not cut into its
    // display time.
    active = false;
    index++;
    // Wraps to the first image after the last one. With an empty list the index stays 0, and the
    // get on the thread throws into the catch before active is set again.
    if(index >= list.size())
      index = 0;
    
    // Lade Bildvorschau
    (new Thread()
    {
      public void run()
      {
        try
        {
          Resource res = (Resource)list.get(index);
          // Only local resources are loaded. For any other resource the previous image stays on
          // screen and the next five ticks move on.
          if(res instanceof LocalResource)
          {
            // Lesen des Bildes in Vorschau über quicktransform
            ImageDescriptor desc = Gui.getInstance().getEngine().createImageDescriptor(res);
            currentImage = desc.getPreview(new QuickNoInterpolationTransformStrategy());
            BufferedImage cachedImage = null;
            
            // Skalieren des Bildes
            int orientation = desc.getOrientation();
            // Orientations 0 and 2 use the screen's width and height as the scale bounds. Other
            // orientations swap them, so the image fits the screen after it is turned.
            if(orientation == 0
               || orientation == 2)
            { 
            cachedImage = ImageUtils.scale(currentImage,
                getWidth(),
                getHeight(),
                false);
            }
          else
          { 
        	  cachedImage = ImageUtils.scale(currentImage,
                 getHeight(),
                 getWidth(),
                 false);
          }
            
            // Rotiere das Bild
            if(orientation != 0)
            { 
            	// Bild rotieren und Cache freigeben
            	currentImage = ImageUtils.rotateImage(cachedImage, orientation);
            	cachedImage = null;
            }
            else
              currentImage = cachedImage;
            
            System.gc();
            repaint();
          }
        }
        catch (Exception e)
        { 
          
        }
        
        active = true;
      }
    }).start();
  }
  
  /**
   * Das Flache Slideshowwindow kann die Vollbildanzeige übernehmen.
   */
  JPanel content = new JPanel(new BorderLayout())
    {
      public void paint(Graphics g)
      { 
        super.paint(g);
        
        if(currentImage == null)
          return;
        
        // Centers the image. A 1280-wide image on a 1920-wide panel is drawn at x = (1920 -
        // 1280)/2 = 320.
        g.drawImage(currentImage,
          (getWidth() - currentImage.getWidth())/2,
          (getHeight() - currentImage.getHeight())/2,
          null);
      }
    };
}
