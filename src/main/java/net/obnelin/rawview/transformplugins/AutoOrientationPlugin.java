/*
 * Rotates each image by the orientation its descriptor reports, unless the checkbox in the option
 * panel is cleared. The checkbox is read on every apply call, so a change takes effect on the next
 * run. Load and save do nothing, so a new instance always starts ticked.
 */
package net.obnelin.rawview.transformplugins;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

import net.obnelin.rawview.ImageDescriptor;
import net.obnelin.rawview.gui.GuiFonts;
import net.obnelin.rawview.gui.GuiOptionPanel;
import net.obnelin.rawview.gui.ImageUtils;

public class AutoOrientationPlugin implements BufferedImageTransform {


    JPanel content = null;
    /**
     * Starts ticked, so rotation is on by default.
     */
    JCheckBox enabledBox = new JCheckBox("Rotate image if orientation known", true);

    public AutoOrientationPlugin() {

        JPanel holder = new JPanel(new BorderLayout());
        holder.setOpaque(false);
        holder.add(enabledBox, BorderLayout.CENTER);
        enabledBox.setOpaque(false);
        enabledBox.setFont(GuiFonts.fontBoldSmall);
        enabledBox.setForeground(Color.WHITE);
        holder.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));

        // Wraps the checkbox holder in a titled option panel; getPanel returns this same instance.
        content = new GuiOptionPanel("Options", holder, true);

    }

    public String getName() {
        return "Auto-orientation";
    }


    /**
     * Rotates only while the box is ticked.
     */
    public BufferedImage apply(ImageDescriptor desc, BufferedImage source) throws OutOfMemoryError {

        // When unticked, the very same source object is returned, with no copy and no rotation.
        if (!enabledBox.isSelected()) return source;
        return ImageUtils.rotateImage(source, desc.getOrientation());
    }


    public JPanel getPanel() {
        return content;
    }

    public void loadParameters(HashMap generalMap) {
    }

    public void saveParameters(HashMap generalMap) {
    }

    public boolean isReady() {
        return true;
    }

}
