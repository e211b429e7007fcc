/*
 * Builds a framed or desaturated version of the image, chosen by the style combo index on each
 * apply call. In the frame path, an oversized canvas is filled with the background colour and a
 * shadow rectangle is drawn on it. The canvas is blurred with a normalized size-by-size kernel,
 * its centre is cropped into the result, and then a white rim and the source are drawn over it. In
 * the halftone path, a copy of the source is made, and each pixel's HSB saturation is scaled by a
 * cosine mask. Load and save do nothing, so settings last only while this instance does.
 */
package net.obnelin.rawview.transformplugins;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.obnelin.rawview.ImageDescriptor;
import net.obnelin.rawview.gui.Gui;
import net.obnelin.rawview.gui.GuiFonts;
import net.obnelin.rawview.gui.GuiOptionPanel;
import net.obnelin.rawview.gui.TextFactory;

/**
 * Adds either a white rim with a blurred drop shadow around the image, or a saturation halftone
 * drawn on a copy of it.
 */
public class BorderPlugin implements BufferedImageTransform {


    /**
     * Stacks the Style, Size and Colors option panels; getPanel returns it.
     */
    JPanel content = new JPanel(new BorderLayout());
    JLabel depthLabel = new JLabel(new ImageIcon(TextFactory.makeLogo("Shadow depth in pixels : ", GuiFonts.fontBoldSmall, new Color(0, 0, 0, 0),Color.WHITE)));
    /**
     * Parsed as an int on each white-rim apply; non-numeric text throws NumberFormatException
     * there.
     */
    JTextField depthField = new JTextField("10");
    JLabel backColorLabel = new JLabel(new ImageIcon(TextFactory.makeLogo("Background color : ", GuiFonts.fontBoldSmall, new Color(0, 0, 0, 0),Color.WHITE)));
    JLabel shadowColorLabel = new JLabel(new ImageIcon(TextFactory.makeLogo("Shadow color : ", GuiFonts.fontBoldSmall, new Color(0, 0, 0, 0),Color.WHITE)));
    JPanel backColorPanel = new JPanel();
    JPanel shadowColorPanel = new JPanel();
    /**
     * Nothing in this class assigns either colour after this, so the frame always uses white and
     * black unless another class sets these fields.
     */
    Color backColor = Color.WHITE;
    Color shadowColor = Color.BLACK;
    /**
     * The order of these entries must match METHOD_WHITERIMDROP and METHOD_BWHALFTONE, because
     * apply compares the selected index with them.
     */
    String methods[] = {"White rim with drop shadow", "B&W color halftones"};

    public final static int METHOD_WHITERIMDROP = 0;
    public final static int METHOD_BWHALFTONE = 1;


    // Define supported methods :
    JComboBox methodCombo = new JComboBox(methods);


    public BorderPlugin() {

        JPanel holder1 = new JPanel(new BorderLayout());
        holder1.setOpaque(false);
        JPanel holder2 = new JPanel(new BorderLayout());
        holder2.setOpaque(false);
        JPanel holder3 = new JPanel(new BorderLayout());
        holder3.setOpaque(false);
        JPanel holder3a = new JPanel(new BorderLayout());
        holder3a.setOpaque(false);
        JPanel holder3b = new JPanel(new BorderLayout());
        holder3b.setOpaque(false);

        holder1.add(methodCombo, BorderLayout.CENTER);
        methodCombo.setOpaque(false);
        methodCombo.setFont(GuiFonts.fontBoldSmall);
        methodCombo.setForeground(Color.WHITE);
        holder1.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));

        holder2.add(depthLabel, BorderLayout.WEST);
        holder2.add(depthField, BorderLayout.CENTER);
        depthLabel.setOpaque(false);
        depthLabel.setFont(GuiFonts.fontBoldSmall);
        depthLabel.setForeground(Color.WHITE);
        depthField.setOpaque(false);
        depthField.setFont(GuiFonts.fontBoldSmall);
        depthField.setForeground(Color.WHITE);
        holder2.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));


        holder3.add(holder3a, BorderLayout.NORTH);
        holder3.add(holder3b, BorderLayout.SOUTH);
        backColorLabel.setOpaque(false);
        backColorLabel.setFont(GuiFonts.fontBoldSmall);
        backColorLabel.setForeground(Color.WHITE);
        shadowColorLabel.setOpaque(false);
        shadowColorLabel.setFont(GuiFonts.fontBoldSmall);
        shadowColorLabel.setForeground(Color.WHITE);
        backColorPanel.setBorder(BorderFactory.createLineBorder(Gui.toolBarBackColor, 1));
        shadowColorPanel.setBorder(BorderFactory.createLineBorder(Gui.toolBarBackColor, 1));

        holder3a.add(backColorLabel, BorderLayout.CENTER);
        holder3a.add(backColorPanel, BorderLayout.EAST);
        holder3b.add(shadowColorLabel, BorderLayout.CENTER);
        holder3b.add(shadowColorPanel, BorderLayout.EAST);

        backColorLabel.setHorizontalAlignment(JLabel.LEFT);
        shadowColorLabel.setHorizontalAlignment(JLabel.LEFT);
        backColorPanel.setPreferredSize(new Dimension(20, 10));
        shadowColorPanel.setPreferredSize(new Dimension(20, 10));
        holder3.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));


        JPanel c1 = new GuiOptionPanel("Style", holder1, true);
        JPanel c2 = new GuiOptionPanel("Size", holder2, true);
        JPanel c3 = new GuiOptionPanel("Colors", holder3, true);

        content.add(c1, BorderLayout.NORTH);
        content.add(c2, BorderLayout.CENTER);
        content.add(c3, BorderLayout.SOUTH);

        // Paints the two swatches with the current colour fields.
        update();

        // Set last, so the combo ends with a black foreground even though the earlier call set it
        // to white.
        methodCombo.setForeground(Color.BLACK);
    }


    public String getName() {
        return "Border factory";
    }


    public BufferedImage apply(ImageDescriptor desc, BufferedImage source) throws OutOfMemoryError {


        if (methodCombo.getSelectedIndex() == METHOD_WHITERIMDROP) {

            BufferedImage result = null;


            // Width in pixels of the white rim between the shadow area and the picture.
            int whiteBorder = 5;
            // With depth 10 and a 100x80 source, the result is 100+20+10 = 130 wide and 80+20+10 =
            // 110 high.
            int size = new Integer(depthField.getText()).intValue();


            //Result creation and initialisation
            result = new BufferedImage(source.getWidth() + 2 * size + whiteBorder * 2, source.getHeight() + 2 * size + whiteBorder * 2, BufferedImage.TYPE_INT_RGB);


            // The work canvas is wider than result by 2*size on each axis, so the blur has room to
            // spread before the centre is cropped out. With size 10 and a 100x80 source, result is
            // 130x110 and canvas is 150x130.
            BufferedImage canvas = new BufferedImage(source.getWidth() + 4 * size + whiteBorder * 2, source.getHeight() + 4 * size + whiteBorder * 2, BufferedImage.TYPE_INT_RGB);

            Graphics g = canvas.createGraphics();

            g.setColor(backColor);
            // The whole canvas starts as background colour, so the blur mixes the shadow only with
            // this colour.
            g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());

            g.setColor(shadowColor);
            // The shadow starts at 2*size+1 and is as large as result minus 2*size. With size 10
            // on a 150x130 canvas, it is 110x90 at (21,21).
            g.fillRect(size * 2 + 1, size * 2 + 1, canvas.getWidth() - 4 * size, canvas.getHeight() - 4 * size);


            // Normalized gaussian-like kernel used to blur the shadow
            float[] matrix = new float[size * size];
            float val = 0f;
            float sum = 0f;
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    // Offsets are normalized to -1 at the first row or column. For size 10 the
                    // corner weight is exp(-(1+1)/0.5) = exp(-4) ≈ 0.018, and the centre cell
                    // (5,5) gets exp(0) = 1.
                    val = (float) Math.exp(-(Math.pow((x - size / 2f) / (size / 2f), 2) + Math.pow((y - size / 2f) / (size / 2f), 2)) / 0.5);
                    if (val < 0f) val = 0f;
                    matrix[y * size + x] = val;
                    sum = sum + val;
                }
            }

            // Dividing by the sum makes the weights total 1, so flat areas of a single colour keep
            // their brightness after the blur.
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    matrix[y * size + x] = 1f * matrix[y * size + x] / sum;
                }
            }


            // The side is sqrt(size*size) = size, so the kernel is size by size.
            Kernel kernel = new Kernel((int) Math.sqrt(matrix.length), (int) Math.sqrt(matrix.length), matrix);
            // EDGE_NO_OP leaves about size/2 pixels at each canvas edge unblurred. That band lies
            // in the size-wide margin that the crop below discards.
            BufferedImageOp op = new ConvolveOp(kernel, ConvolveOp.EDGE_NO_OP, null);
            BufferedImage blurred = op.filter(canvas, null);

            Graphics gr = result.createGraphics();
            // Copies canvas pixels from (size,size) to (size+w, size+h) at one-to-one scale,
            // dropping a size-wide strip on every side. The shadow then sits at (size+1, size+1)
            // in result.
            gr.drawImage(blurred, 0, 0, result.getWidth(), result.getHeight(), size, size, result.getWidth() + size, result.getHeight() + size, null);

            gr.setColor(Color.WHITE);
            // Covers the same box as the shadow, shifted one pixel up and left, so only the
            // blurred spread and a one-pixel right and bottom edge show in the margin.
            gr.fillRect(size, size, result.getWidth() - 2 * size, result.getHeight() - 2 * size);
            // Placed whiteBorder pixels inside the white box, leaving a 5-pixel rim on all four
            // sides.
            gr.drawImage(source, size + whiteBorder, size + whiteBorder, null);

            // Drops references to the large work images; System.gc only requests a collection
            // before the result is returned.
            gr = null;
            g = null;
            kernel = null;
            op = null;
            canvas = null;
            blurred = null;


            System.gc();


            return result;

        } else if (methodCombo.getSelectedIndex() == METHOD_BWHALFTONE) {

            // The halftone goes on a copy: with Resize off the source is the descriptor's cached
            // preview.
            BufferedImage copy = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_RGB);
            copy.createGraphics().drawImage(source, 0, 0, null);
            // From here on, source refers to the copy, so the setRGB calls below never touch the
            // caller's image.
            source = copy;

            // The mask is centred here; at x = 0 or y = 0 the cosine term below is cos(-π/2) = 0.
            int midx = source.getWidth() / 2;
            int midy = source.getHeight() / 2;

            double xs = 0, ys = 0;
            // For a 1200x800 source, halftoneParam is 100, hw is 400 and hh is 266 (400 *
            // 800/1200, truncated).
            int halftoneParam = source.getWidth() / 12;
            int hw = halftoneParam * 4;
            int hh = (int) (hw * (1.0 * source.getHeight() / source.getWidth()));

            double mix = 0;
            int c = 0;
            float[] hsb = new float[3];

            // Writes the horizontal angle step to standard output on each halftone run.
            System.out.println((Math.PI / 2f) / midx);

            for (int x = 0; x < source.getWidth(); x++) {
                for (int y = 0; y < source.getHeight(); y++) {

                    // Maps the distance from the centre to radians, so that half the width or
                    // height spans π/2.
                    xs = (Math.PI / 2f) / midx;
                    ys = (Math.PI / 2f) / midy;

                    // Saturation mask: cosine falloff from the center modulated by a cosine grid
                    mix = Math.cos((1.0 * x - midx) * xs);
                    // The factor 2 + cos ranges from 1 to 3, so the grid ripple brightens or dims
                    // the centre falloff without ever making it negative.
                    mix = mix * (2.0 + (1.0 * Math.cos((1.0 * x - midx) * xs * hw)));
                    mix = mix * (Math.cos((1.0 * y - midy) * ys) * (2.0 + (1.0 * Math.cos((1.0 * y - midy) * ys * hh))));
                    // The product can reach 9 near the centre, so most of the middle clamps to 1,
                    // which is full saturation.
                    if (mix >= 1f) mix = 1;
                    int r = (int) (mix * 255);

                    // Bounds r to 0..255 for the saturation scale below.
                    if (r > 255) r = 255;
                    if (r < 0) r = 0;
                    c = source.getRGB(x, y);
                    Color.RGBtoHSB((c >>> 16) & 0xff, (c >>> 8) & 0xff, c & 0xff, hsb);
                    // Only saturation is scaled by r/255; hue and brightness keep their values, so
                    // where r is 0 the pixel turns grey.
                    hsb[1] = (float) (hsb[1] * (r / 255.0));
                    c = Color.HSBtoRGB(hsb[0], hsb[1], hsb[2]);
                    source.setRGB(x, y, c);

                }
            }


            return source;

        }

        // Any other combo index returns the source unchanged.
        return source;
    }


    public JPanel getPanel() {
        return content;
    }


    /**
     * Empty, so the method, depth and colours are not restored between sessions.
     */
    public void loadParameters(HashMap generalMap) {

    }

    public void saveParameters(HashMap generalMap) {
    }

    public boolean isReady() {
        return true;
    }

    /**
     * Must be called after a colour field changes, or the swatches keep showing the old colour.
     */
    public void update() {


        backColorPanel.setBackground(backColor);
        shadowColorPanel.setBackground(shadowColor);

    }


}
