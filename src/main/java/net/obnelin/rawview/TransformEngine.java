package net.obnelin.rawview;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import net.obnelin.rawlib.TransformStrategy;

/**
 * An implementation of this class will actually do the final transformation of the image,
 * converting and enhancing the raw data to an Image object.
 */
public class TransformEngine {
    
    public TransformEngine() {
        
    }
    
    public BufferedImage buildImage(ImageDescriptor des, TransformStrategy s) {
        return buildImage(des, s, null);
    }

    /**
     * This base implementation returns null; subclasses supply the actual conversion.
     */
    public BufferedImage buildImage(ImageDescriptor des, TransformStrategy s, Rectangle cropArea) {
        return null;
    }

}
