/*
 * Sharpens an image by convolving it with a kernel sized by the strength chosen in a combo box.
 * The constructor wraps the combo in an option panel that getPanel returns. Each apply call reads
 * the current selection, builds a Gaussian blur kernel, then turns it into a sharpening kernel
 * whose weights sum to one.
 */
package net.obnelin.rawview.transformplugins;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JPanel;

import net.obnelin.rawview.ImageDescriptor;
import net.obnelin.rawview.gui.GuiFonts;
import net.obnelin.rawview.gui.GuiOptionPanel;

/**
 * This transform sharpens the image. Various intensities are available.
 */
public class UnsharpMaskPlugin implements BufferedImageTransform {

    /**
     * The index of each label is its strength level, and level 0 returns the source untouched.
     */
    String[] strength = {"None", "Slight", "Normal", "Excessive"};
    JPanel content = null;
    JComboBox strengthCombo = new JComboBox(strength);
   

    public UnsharpMaskPlugin() {
        
        JPanel holder = new JPanel(new BorderLayout());
        holder.setOpaque(false);
        holder.add(strengthCombo, BorderLayout.CENTER);
        strengthCombo.setOpaque(false);
        strengthCombo.setFont(GuiFonts.fontBoldSmall);
        strengthCombo.setForeground(Color.BLACK);
        holder.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        content = new GuiOptionPanel("Strength", holder, true);
        // The default is level 2, which gives a 5x5 kernel.
        strengthCombo.setSelectedIndex(2);
    }

    public String getName() {
        return "Unsharp mask";
    }

    public BufferedImage apply(ImageDescriptor desc, BufferedImage source) throws OutOfMemoryError {

        if (strengthCombo.getSelectedIndex() == 0) {
            return source;
        }

        // create a normalized kernel
        int strengthLevel = strengthCombo.getSelectedIndex();
        // The kernel side grows with the level: 1 gives 3, 2 gives 5, and 3 gives 7.
        int size = strengthLevel * 2 + 1;
        float standard_deviation = 0.5f;
        double div = 2f * standard_deviation * standard_deviation;
        float[] values = new float[size * size];
        int center = (size - 1) / 2;
        int limit = size-1;
        float sum = 0f;
        float value = 0f;
        // Distances are divided by this value, so higher levels spread the Gaussian wider. At
        // level 2, mult is 1.6, so a pixel two steps from the centre gets xx = 1.25.
        double mult = 0.8 * strengthLevel;

        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {

                double xx = 1.0 * (center - x) / mult;
                double yy = 1.0 * (center - y) / mult;
                value = (float) Math.exp(-(xx * xx + yy * yy) / div);
                values[y * size + x] = value;
                sum += value;
            }
        }

        // norm the values to 1
        for (int i = 0; i < values.length; i++) {
            values[i] /= sum;
        }

        // center weight
        center = (size * size - 1) / 2;
        // The centre of the flattened square is index 12 for 5x5. It is zeroed so the next loop
        // sums only the neighbour weights.
        values[center] = 0f;

        // sharpen kernel
        sum = 0;
        for (int i = 0; i < values.length; i++) {
            sum += values[i];
            values[i] = -values[i];
        }

        // The neighbours are now negative and the centre is one plus their total, so the kernel
        // sums to one and flat areas keep their brightness.
        values[center] = sum + 1f;

        Kernel kernel = new Kernel(size, size, values);
        // Border pixels where the kernel does not fit are copied unchanged.
        ConvolveOp op = new ConvolveOp(kernel, ConvolveOp.EDGE_NO_OP, null);

        BufferedImage filtered = op.filter(source, null);
        if (filtered == null) {
            return source;
        }
        return filtered;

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
