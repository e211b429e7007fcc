/*
 * Static helpers that resize and rotate BufferedImages, returning either a new TYPE_INT_RGB image
 * or the input unchanged. scale fits an image inside a box while keeping its aspect ratio, and
 * returns the original when the fitted size would be larger in both directions. rotateImage and
 * rotateImageFailSafe turn an image by quarter turns chosen by orient. rotateImage copies the raw
 * int pixel arrays; rotateImageFailSafe goes through getRGB and setRGB, which accepts any image
 * type but is slower.
 */
package net.obnelin.rawview.gui;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

public class ImageUtils {
    
    /**
     * Resizes a BufferedImage to fit into the given measures. The resulting image
     * keeps it's ratio. Returns null if width or height is 0.
     */
    public static BufferedImage scale(BufferedImage image, int width, int height, boolean quick) throws OutOfMemoryError {
        // The fit is chosen by comparing aspect ratios: a box that is wider than the image fixes
        // the height, otherwise the box width is used.
        int w = width;
        int h = height;
        
        if ((width==0)||(height==0))
            return null;
        
        if (image==null)
            return null;
        
            // scaling
            double aspect_target = 1.0*w/h;
            double aspect_image = 1.0*image.getWidth(null)/image.getHeight(null);
            int dw, dh;
            
            // Example: an 800x200 image (aspect 4) in a 200x100 box (aspect 2) gives 200x50; a
            // 400x400 image in the same box gives 100x100.
            if (aspect_target<aspect_image) {
                dw=w;
                dh=(int)(1.0*w/aspect_image);
            } else {
                dw=(int)(1.0*h*aspect_image);
                dh=h;
            }
            
            // don't scale up!
            if ((dw>image.getWidth(null))&&(dh>image.getHeight(null)))
                return image;
            
            // Reached only when the fit is not larger in both directions. For example, a 50x25
            // image in a 200x100 box fits to 200x100, so the original was already returned above.
            BufferedImage t = new BufferedImage(dw, dh, BufferedImage.TYPE_INT_RGB);
            
            Graphics2D g = t.createGraphics();
            
            // very fast resize
            if (quick) {
                // Nearest neighbour without antialiasing favours speed; the other branch uses
                // bilinear filtering for quality.
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            } else {
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            }
            // Draws the whole source rectangle into the whole target, so the resize happens in
            // this one call.
            g.drawImage(image, 0, 0, dw, dh, 0, 0, image.getWidth(null), image.getHeight(null), null);
            image = null; // give gc a chance to remove unneeded picture
            
            return t;
        
    }
    
    /**
     * Rotates by orient in quarter turns: 1 or -3 turns clockwise, -1 or 3 counterclockwise, 2 or
     * -2 half a turn, and 0 returns the source itself. The pixel arrays are read directly, so the
     * source must be backed by an int buffer. Otherwise the cast throws, and the exception is
     * caught and printed and null is returned.
     */
    public static BufferedImage rotateImage(BufferedImage source, int orient) throws OutOfMemoryError {
        if (source==null)     // pass null on
            return null;
        
        if (orient==0)   // if 0 just return the source
            return source;
        
        try {
                BufferedImage result = null;
                
                // target with has height as width and vice versa
                if ((Math.abs(orient)!=1)&&(Math.abs(orient)!=3)) {
                    // Quarter turns swap width and height. Half turns, and any nonzero orient
                    // outside -3..3, keep the source size; an orient outside that range matches no
                    // branch below and returns the blank result.
                    result = new BufferedImage(source.getWidth(null), source.getHeight(null), BufferedImage.TYPE_INT_RGB);
                } else {
                    result = new BufferedImage(source.getHeight(null), source.getWidth(null), BufferedImage.TYPE_INT_RGB);
                }
                
                // get pixel buffers from images
                int[] dbuff = ((DataBufferInt) result.getRaster().getDataBuffer()).getData();
                // Indexing as y*width+x treats the int array as rows stored back to back from
                // index 0.
                int[] sbuff = ((DataBufferInt) source.getRaster().getDataBuffer()).getData();
                
                
                int w = result.getWidth();
                int ws = source.getWidth();
                
                // rotate pixel by pixel
                if ((orient==-1)||(orient==3)) {
                    // Pixel x,y lands at column y, row width-x-1. In a 4x2 source, the top-left
                    // pixel goes to column 0, row 3 of the 2x4 result, which is its bottom-left
                    // corner.
                    for(int x=0; x<source.getWidth(); x++) {
                        for(int y=0; y<source.getHeight(); y++) {
                            dbuff[y+w*(source.getWidth()-x-1)] = sbuff[y*ws+x];
                        }
                    }
                }
                
                // Pixel x,y lands at column height-y-1, row x. In a 4x2 source, the top-left pixel
                // goes to column 1, row 0 of the 2x4 result, which is its top-right corner.
                if ((orient==-3)||(orient==1)) {
                    for(int x=0; x<source.getWidth(); x++) {
                        for(int y=0; y<source.getHeight(); y++) {
                            dbuff[((source.getHeight()-y-1)+x*w)] = sbuff[y*ws+x];
                        }
                    }
                }
                
                // Both coordinates are mirrored; the result keeps the source width, so w is the
                // row stride on both sides.
                if (Math.abs(orient)==2) {
                    // do 180°
                    for(int x=0; x<source.getWidth(); x++) {
                        for(int y=0; y<source.getHeight(); y++) {
                            dbuff[(source.getHeight()-y-1)*w + source.getWidth()-x-1] = sbuff[y*ws+x];
                        }
                    }
                    return result;
                }
                return result;
        } catch (OutOfMemoryError e) {
            // Out-of-memory is rethrown as a new error so that callers still see it. Any other
            // exception is printed and turned into a null result.
            throw new OutOfMemoryError();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Takes the same orient values and gives the same mapping as rotateImage, but copies pixel by
     * pixel through getRGB and setRGB, so any image type works. A width reported as -1 is handled
     * like a null image.
     */
    public static BufferedImage rotateImageFailSafe(BufferedImage source, int orient) throws OutOfMemoryError {
        if ((source==null)||(source.getWidth(null)==-1)) {    // pass null on
            return null;
        }
        
        if (orient==0)   // if 0 just return the source
            return source;
        
        try {
                BufferedImage result = null;
                
                // target with has height as width and vice versa
                if ((Math.abs(orient)!=1)&&(Math.abs(orient)!=3)) {
                    result = new BufferedImage(source.getWidth(null), source.getHeight(null), BufferedImage.TYPE_INT_RGB);
                } else {
                    result = new BufferedImage(source.getHeight(null), source.getWidth(null), BufferedImage.TYPE_INT_RGB);
                }
                
                int w = result.getWidth();
                int ws = source.getWidth();
                
                // rotate pixel by pixel
                if ((orient==-1)||(orient==3)) {
                    for(int x=0; x<source.getWidth(); x++) {
                        for(int y=0; y<source.getHeight(); y++) {
                            result.setRGB(y,source.getWidth()-x-1,source.getRGB(x,y));
                        }
                    }
                }
                
                if ((orient==-3)||(orient==1)) {
                    for(int x=0; x<source.getWidth(); x++) {
                        for(int y=0; y<source.getHeight(); y++) {
                            result.setRGB(source.getHeight()-y-1,x,source.getRGB(x,y));
                        }
                    }
                }
                
                if (Math.abs(orient)==2) {
                    // do 180°
                    for(int x=0; x<source.getWidth(); x++) {
                        for(int y=0; y<source.getHeight(); y++) {
                            result.setRGB(source.getWidth()-x-1,source.getHeight()-y-1,source.getRGB(x,y));
                        }
                    }
                    return result;
                }
                return result;
            
        } catch (OutOfMemoryError e) {
            // Failures are handled as in rotateImage.
            throw new OutOfMemoryError();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
