package net.obnelin.rawview.transformplugins;

import java.awt.image.BufferedImage;
import java.util.HashMap;

import javax.swing.JPanel;

import net.obnelin.rawview.ImageDescriptor;

/**
 * A single step in the image-processing chain, together with the option panel the GUI shows for
 * it.
 */
public interface BufferedImageTransform {

    // Get the public, visible name
    public String getName();

    // Apply the transformation. We also pass a descriptor, so the method has access to meta-information
    // (such as Exif data) if necessary/available.
    public BufferedImage apply(ImageDescriptor desc, BufferedImage source) throws OutOfMemoryError;

    // Get the dialog box for the GUI, if appropriate :
    public JPanel getPanel();

    // Ready? For instance if a necessary Exif tag is missing, it should disable this transformation.
    public boolean isReady();


    // Save/load parameters for session retention
    public void saveParameters(HashMap generalMap);

    public void loadParameters(HashMap generalMap);

}
