/*
 * Shows red, green, blue and luminance histograms of an image's preview in a window. Selecting a
 * file leads to update, which samples the preview and fills four 256-bin arrays scaled to about 80
 * pixels high. It then sets needRefresh and repaints. The panel's paint redraws the cached
 * viewImage only when viewImage is absent or needRefresh is set; otherwise it copies the cached
 * drawing to the screen.
 */
package net.obnelin.rawview.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

import net.obnelin.rawlib.QuickNoInterpolationTransformStrategy;
import net.obnelin.rawview.FileSelectedListener;
import net.obnelin.rawview.ImageDescriptor;

public class HistogramGuiWindow extends GuiWindow implements FileSelectedListener {

  /**
   * Each colour channel is drawn as a translucent vertical bar per bin, rising from the baseline
   * at y = MAX, plus an opaque line joining the tops of the bars. Luminance is drawn last, as bars
   * only.
   */
  JPanel content = new JPanel(new BorderLayout()) {  
    public void paint(Graphics g) {
      super.paint(g);
      
      int pos=0, h=0, oldh=-1, oldpos=-1;
      
      // Nothing is drawn until update has filled the arrays.
      if (hist==null)
        return;
      
      if ((viewImage==null) || (needRefresh)) {
        viewImage = new BufferedImage(content.getWidth(), content.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D gr = viewImage.createGraphics();
        gr.setColor(Gui.desktopWindowBackColor);
        gr.fillRect(0,0,content.getWidth(),content.getHeight());
        
        int w = content.getWidth();
        
        gr.setColor(Color.RED);
        for(int i=0; i<HIST; i++) {
          // Maps bin i to the column i/HIST*w, so the bins span the panel's width.
          pos = (int)(((double)i/HIST*w));
          h = histR[i];
          // Bin 0 and the top two bins are left out of the scaling maximum, so they can exceed MAX
          // and are clipped here.
          if (h>MAX) h=MAX;
          gr.setColor(new Color(255,0,0,48));
          gr.drawLine(pos, MAX, pos, MAX-h);
          gr.setColor(Color.RED);
          // An oldh of -1 marks the first bin, which has no earlier point to join; it is reset to
          // -1 before each channel.
          if (oldh!=-1)
            gr.drawLine(oldpos,MAX-oldh,pos,MAX-h);
          oldh=h;
          oldpos=pos;
        }
        oldh=-1;
        
        gr.setColor(Color.GREEN);
        for(int i=0; i<HIST; i++) {
          pos = (int)(((double)i/HIST*w));
          h = histG[i];
          if (h>MAX) h=MAX;
          gr.setColor(new Color(0,255,0,32));
          gr.drawLine(pos, MAX, pos, MAX-h);
          gr.setColor(Color.GREEN);
          if (oldh!=-1)
            gr.drawLine(oldpos,MAX-oldh,pos,MAX-h);
          oldh=h;
          oldpos=pos;
        }
        oldh=-1;
        
        gr.setColor(Color.BLUE);
        for(int i=0; i<HIST; i++) {
          pos = (int)(((double)i/HIST*w));
          h = histB[i];
          if (h>MAX) h=MAX;
          gr.setColor(new Color(0,0,255,24));
          gr.drawLine(pos, MAX, pos, MAX-h);
          gr.setColor(Color.BLUE);
          if (oldh!=-1)
            gr.drawLine(oldpos,MAX-oldh,pos,MAX-h);
          oldh=h;
          oldpos=pos;
        }
        oldh=-1;
        
        gr.setColor(Gui.desktopWindowBackColorLight);
        for(int i=0; i<HIST; i++) {
          pos = (int)(((double)i/HIST*w));
          h = hist[i];
          if (h>MAX) h=MAX;
          gr.drawLine(pos, MAX, pos, MAX-h);
        }
        
        needRefresh=false;  
      }
      
      
      g.drawImage(viewImage, 0, 0, null);
    }
  };
  private ImageDescriptor desc = null;
  
  boolean needRefresh = true;
  
  BufferedImage viewImage = null;
  
  BufferedImage image = null;
  boolean open = true;
  
  int HIST = 256;
  int MAX = 80;
  
  // current histogram
  int[] hist = null;
  int[] histR = null;
  int[] histG = null;
  int[] histB = null;
  
  public HistogramGuiWindow() {
    super("Histogram");
    setContentPane(content);
  }
  
  /**
   * The histogram is built from the descriptor's preview, rendered with the quick
   * non-interpolating strategy.
   */
  public void setImageDescriptor(ImageDescriptor desc) {
    this.desc = desc;
    update(desc.getPreview(new QuickNoInterpolationTransformStrategy()));  
  }
  
  public void update(BufferedImage img) {
    // needRefresh must be set before the repaint, so that paint rebuilds viewImage from the new
    // arrays instead of reusing the old drawing.
    needRefresh = true;
    
    image = img;
    hist = new int[HIST];
    histR = new int[HIST];
    histG = new int[HIST];
    histB = new int[HIST];
    
    // build the histogram, sampling every 10th pixel in both directions
    for(int y=0; y<image.getHeight(); y+=10) {
      // For a 100 by 50 image this visits x 0,10..90 and y 0,10..40, which is 50 samples.
      for(int x=0; x<image.getWidth(); x+=10) {
        int c = image.getRGB(x,y);
        int r = (c>>>16)&255;
        int g = (c>>>8)&255;
        int b = (c)&255;
        // The luminance weights are 0.299, 0.587 and 0.114; the clamp keeps the result a valid bin
        // index.
        c = (int)(r*0.299+g*0.587+b*0.114);
        if (c>255) c=255;
        histR[r]++;
        histG[g]++;
        histB[b]++;
        hist[c]++;
      }
    }
    
    int r=0,g=0,b=0,c=0;
    
    // find the maximum for scaling, ignoring the outermost bins
    for(int i=1; i<HIST-2; i++) {
      // The range 1 to HIST-3 skips bin 0 and bins 254 and 255.
      r=Math.max(r, histR[i]);
      g=Math.max(g, histG[i]);
      b=Math.max(b, histB[i]);
      c=Math.max(c, hist[i]);
    }
    
    // scale histogram to maximum height
    for(int i=0; i<HIST; i++) {
      // Example: a bin count of 30 with a channel maximum of 60 becomes 30/60*80 = 40 pixels.
      histR[i] = (int)(1.0*histR[i]/r*MAX);
      histG[i] = (int)(1.0*histG[i]/g*MAX);
      histB[i] = (int)(1.0*histB[i]/b*MAX);
      hist[i] = (int)(1.0*hist[i]/c*MAX);
    }
    
    content.repaint();
  }
  
  public void fileSelected(ImageDescriptor desc) {
    System.out.println("A");
    setImageDescriptor(desc);
  }

}
