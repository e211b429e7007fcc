/*
 * Renders a text string into an image as a label with a dark halo behind the letters, in two
 * variants. Each one measures the text on a scratch image and fills a padded buffer with the
 * background color. It draws the text in black, spreads that black copy into a halo, crops the
 * padding and draws the text again in the front color on top. The first variant spreads the copy
 * with a 5x5 averaging convolution. The second uses a 3x3 minimum filter and a bold, larger font,
 * then shrinks the label to 65% and stacks it under a given image.
 */
package net.obnelin.rawview.gui;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;

public class TextFactory
{
  public static Image makeLogo(String text,
                               Font font,
                               Color back,
                               Color front)
  {
    BufferedImage logoBuf = null;
    
    // radius is still 0 when filling is computed, so this variant adds no padding around the text.
    // radius becomes 2 only later, where it sets the kernel size.
    int radius = 0;
    final int amount = 300;
    
    // some calcs to prevent transparent border pixels
    final int filling = radius * 2;
    font.getName();
    
    // The scratch image is used only to get font metrics and a render context for measuring the
    // text.
    BufferedImage measureBuf = new BufferedImage(30, 30, BufferedImage.TYPE_INT_ARGB);
    Graphics2D gr = measureBuf.createGraphics();
    gr.setFont(font);
    
    FontMetrics fontm = gr.getFontMetrics();
    
    FontRenderContext frc = gr.getFontRenderContext();
    TextLayout layout = new TextLayout(text, font, frc);
    
    layout.getBounds();
    final int w = fontm.stringWidth(text) + 6;
    final int h = (int)(layout.getAscent() + layout.getDescent() + 4.0f);
            
    final int x = radius + 2;
    final int y = (int)(layout.getAscent() + 2.0f) + radius - 1;
    
    BufferedImage tempBuf = new BufferedImage(w + 2*filling, h + 2*filling, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = tempBuf.createGraphics();
    
    g.setColor(back);
    g.fillRect(0, 0, tempBuf.getWidth(), tempBuf.getHeight());
    
    // Quality and antialiasing hints are set only when the java.version property does not start
    // with 1.3. or 1.4.
    if(!System.getProperty("java.version").startsWith("1.4.") &&
       !System.getProperty("java.version").startsWith("1.3."))
    {
      RenderingHints hints = new RenderingHints(RenderingHints.KEY_RENDERING,
                                                RenderingHints.VALUE_RENDER_QUALITY);
      hints.put(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      g.setRenderingHints(hints);
    }
    
    g.setFont(font);
    
    g.setColor(new Color(0, 0, 0));
    
    // This black copy of the text is what the convolution below blurs into the shadow.
    g.drawString(text, x + 1, y + 1);
    
    radius = 2;
    final int size = radius * 2 + 1;
    float standard_deviation = amount / 20.0f;
    double div = 2 * standard_deviation * standard_deviation;
    
    float[] values = new float[size*size];
    final int center = (size-1)/2;
    
    float sum = 0.0f;
    float value = 0.0f; 
    
    for (int yyy=0; yyy < size; yyy++)
    {
      for (int xxx=0; xxx < size; xxx++)
      {
        int xx = center - xxx;
        int yy = center - yyy;
        // This is a Gaussian weight with standard deviation 300/20 = 15, so div = 450. At the
        // corner offset (2,2) the weight is exp(-8/450), about 0.98.
        value = (float) Math.exp (-( xx*xx + yy*yy ) / div);

        // kernel is symetric so transpose values as we go
        values[yyy*size+xxx] = value;
        sum += value;
      }
    }   
    
    for (int i=0; i < values.length; i++)
      values[i] /= sum;
    
    // Each of the 25 weights is replaced by 1/25, so the filter applied is a plain 5x5 average.
    for ( int i=0; i < values.length; i++ )
      values[i] = 1.0f / values.length;
      
    Kernel kernel = new Kernel((int)Math.sqrt(values.length),
                               (int)Math.sqrt(values.length),
                               values);
    // EDGE_NO_OP copies the outer two-pixel rim unchanged, because the 5x5 kernel cannot be
    // centered there.
    BufferedImageOp op = new ConvolveOp(kernel, ConvolveOp.EDGE_NO_OP, null);
    
    BufferedImage shadowBuf = op.filter(tempBuf, null);
    
    // With filling at 0 this keeps the whole w by h buffer. getSubimage shares the raster, so
    // drawing on logoBuf also draws into shadowBuf.
    logoBuf = shadowBuf.getSubimage(filling, filling, w, h);
    
    g = logoBuf.createGraphics();
    
    if(!System.getProperty("java.version").startsWith("1.4.") &&
       !System.getProperty("java.version").startsWith("1.3."))
    {
      RenderingHints hints = new RenderingHints(RenderingHints.KEY_RENDERING,
                                                RenderingHints.VALUE_RENDER_QUALITY);
      hints.put(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      g.setRenderingHints(hints);
    }
    
    g.setFont(font);
    
    g.setColor(front);
    
    // The front-colored text lands on the same spot as the black copy, so the blurred dark copy
    // shows around its edges.
    g.drawString(text, x + 1, y + 1);
    
    return logoBuf;
  }
  
  public static Image makeLogo(String text,
                               Font font,
                               Color back,
                               Color front,
                               Image in)
  {
    BufferedImage logoBuf = null;
    
    final int radius = 2;
    final int amount = 300;
    
    // some calcs to prevent transparent border pixels
    final int filling = radius * 2;
    
    // TODO move font acquire to top class
    String fontName = font.getName();
    if(Font.getFont("Verdana") != null)
      fontName = Font.getFont("Verdana").getName();
    
    // The label font is bold and five points larger than the given font. Width is measured with
    // it, while the layout below takes ascent and descent from the given font.
    Font font2 = new Font(fontName,
                          Font.BOLD,
                          font.getSize() + 5);
    
    BufferedImage measureBuf = new BufferedImage(30, 30, BufferedImage.TYPE_INT_ARGB);
    Graphics2D gr = measureBuf.createGraphics();
    gr.setFont(font2);
    
    FontMetrics fontm = gr.getFontMetrics();
    
    FontRenderContext frc = gr.getFontRenderContext();
    TextLayout layout = new TextLayout(text, font, frc);
    
    layout.getBounds();
    final int w = fontm.stringWidth(text) + 6;
    final int h = (int)(layout.getAscent() + layout.getDescent() + 6.0f);
            
    // With radius 2, x is 5 and y is ascent + 7, and the buffer is padded by filling = 4 on each
    // side.
    final int x = 3 + radius;
    final int y = (int)(layout.getAscent() + 5.0f) + radius;
    
    BufferedImage tempBuf = new BufferedImage(w + 2*filling, h + 2*filling, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = tempBuf.createGraphics();
    
    g.setColor(back);
    g.fillRect(0, 0, tempBuf.getWidth(), tempBuf.getHeight());
    
    RenderingHints hints = new RenderingHints(RenderingHints.KEY_RENDERING,
                                              RenderingHints.VALUE_RENDER_QUALITY);
    hints.put(RenderingHints.KEY_TEXT_ANTIALIASING,
              RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    g.setRenderingHints(hints);
    
    g.setFont(font2);
    
    g.setColor(new Color(0, 0, 0));
    
    g.drawString(text, x + 1, y + 1);
    
    final int size = radius * 2 + 1;
    float standard_deviation = amount / 20.0f;
    double div = 2 * standard_deviation * standard_deviation;
    
    float[] values = new float[size*size];
    final int center = (size-1)/2;
    
    float sum = 0.0f;
    float value = 0.0f; 
    
    for (int yyy=0; yyy < size; yyy++)
    {
      for (int xxx=0; xxx < size; xxx++)
      {
        int xx = center - xxx;
        int yy = center - yyy;
        value = (float) Math.exp (-( xx*xx + yy*yy ) / div);

        // kernel is symetric so transpose values as we go
        values[yyy*size+xxx] = value;
        sum += value;
      }
    }   
    
    for (int i=0; i < values.length; i++)
      values[i] /= sum;
    
    for ( int i=0; i < values.length; i++ )
      values[i] = 1.0f / values.length;
      
    Kernel kernel = new Kernel((int)Math.sqrt(values.length),
                               (int)Math.sqrt(values.length),
                               values);
    BufferedImageOp op = new ConvolveOp(kernel, ConvolveOp.EDGE_NO_OP, null);
    BufferedImage shadowBuf = null;
    
    // hand coded 3x3 minimum filter
    shadowBuf = new BufferedImage(tempBuf.getWidth(),
                           tempBuf.getHeight(),
                           BufferedImage.TYPE_INT_RGB);
    // The loop skips row and column 0 and the last two rows and columns. The crop at offset 4
    // removes them: for width w + 8, columns w + 6 and w + 7 are not filtered, and the crop keeps
    // columns 4 to w + 3.
    for(int yy = 1; yy < shadowBuf.getHeight() - 2; yy++)
    {
      for(int xx = 1; xx < shadowBuf.getWidth() - 2; xx++)
      { 
        int rr = 255;
        int gg = 255;
        int bb = 255;
        
        // Each channel takes the minimum over the 3x3 neighborhood, so dark text pixels spread one
        // pixel outward into an outline. The write after each neighbor leaves the full minimum
        // once the last neighbor has been read.
        for(int yyy = -1; yyy < 2; yyy++)
        {
          for(int xxx = -1; xxx < 2; xxx++)
          {
            int c = tempBuf.getRGB(xx + xxx, yy + yyy);
            int rrr = (c>>>16)&0xff;
            int ggg = (c>>>8)&0xff;
            int bbb = c&0xff;
            
            rr = Math.min(rr, rrr);
            gg = Math.min(gg, ggg);
            bb = Math.min(bb, bbb);
            
            shadowBuf.setRGB(xx, yy, (rr<<16)+(gg<<8)+bb);
          }
        }
      }
    }

    logoBuf = shadowBuf.getSubimage(filling, filling, w, h);
    
    g = logoBuf.createGraphics();
    
    hints = new RenderingHints(RenderingHints.KEY_RENDERING,
                               RenderingHints.VALUE_RENDER_QUALITY);
    hints.put(RenderingHints.KEY_TEXT_ANTIALIASING,
              RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    g.setRenderingHints(hints);
    
    g.setFont(font2);
    
    g.setColor(front);
    
    // logoBuf starts 4 pixels into shadowBuf, so x - 3 + 4 = x + 1 and y - 3 + 4 = y + 1, and the
    // front text lands exactly on the black copy.
    g.drawString(text, x - 3, y - 3);
    
    // TODO remove this or make theme a parameter
    Image result = logoBuf.getScaledInstance((int)(0.65 * logoBuf.getWidth()),
                                             (int)(0.65 * logoBuf.getHeight()),
                                             Image.SCALE_SMOOTH);
    
    // The output is as wide as the wider image and as tall as both together. A 200x40 label scales
    // to 130x26, so with a 100x100 image the output is 130 wide and 126 tall.
    final int wd = Math.max(result.getWidth(null), in.getWidth(null));
    BufferedImage out = new BufferedImage(wd,
                                          in.getHeight(null) + result.getHeight(null),
                                          BufferedImage.TYPE_INT_RGB);
    
    Graphics2D go = out.createGraphics();
    
    go.setColor(back);
    go.fillRect(0, 0, out.getWidth(), out.getHeight());
    
    // Both images are centered horizontally, with the given image at the top and the label
    // directly below it.
    go.drawImage(in,
                 (out.getWidth() - in.getWidth(null))/2,
                 0,
                 null);
    
    go.drawImage(result,
                 (out.getWidth() - result.getWidth(null))/2,
                 in.getHeight(null),
                 null);
    
    return out;
  }
}
