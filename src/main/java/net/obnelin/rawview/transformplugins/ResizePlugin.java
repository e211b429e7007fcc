/*
 * Scales an image either by a percentage or to fit inside a width by height box while keeping its
 * aspect ratio. The scaled AWT Image is then drawn into a new RGB BufferedImage, which apply
 * returns. The percent field is tried first, and only when it fails to parse are the width and
 * height fields read. The panel shows a grid for the dimensions, an "or" label, the percent field
 * and a method combo. Load and save do nothing.
 */
package net.obnelin.rawview.transformplugins;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.image.BufferedImage;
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

public class ResizePlugin implements BufferedImageTransform {

    /**
     * Built in the constructor as a 2x3 grid, with a label, a field and a unit label in each row.
     */
    JPanel dimPanel = null;
    JPanel middlePanel = new JPanel(new FlowLayout());
    JPanel percentPanel = new JPanel(new FlowLayout());
    JPanel content = new JPanel(new BorderLayout());
    JPanel holder = new JPanel(new BorderLayout());
    JLabel widthLabel = new JLabel(new ImageIcon(TextFactory.makeLogo("Width : ", GuiFonts.fontBoldSmall, new Color(0, 0, 0, 0),Color.WHITE)));
    JLabel heightLabel = new JLabel(new ImageIcon(TextFactory.makeLogo("Height : ", GuiFonts.fontBoldSmall, new Color(0, 0, 0, 0),Color.WHITE)));
    /**
     * The default 800x600 box is used whenever the percent field is blank.
     */
    JTextField widthField = new JTextField("800");
    JTextField heightField = new JTextField("600");
    JLabel widthLabel2 = new JLabel(new ImageIcon(TextFactory.makeLogo("pixels.", GuiFonts.fontBoldSmall, new Color(0, 0, 0, 0),Color.WHITE)));
    JLabel heightLabel2 = new JLabel(new ImageIcon(TextFactory.makeLogo("pixels:", GuiFonts.fontBoldSmall, new Color(0, 0, 0, 0),Color.WHITE)));
    /**
     * Starts empty, so by default apply uses the width and height box.
     */
    JTextField percentField = new JTextField("");
    JLabel percentLabel = new JLabel(new ImageIcon(TextFactory.makeLogo("Percent : ", GuiFonts.fontBoldSmall, new Color(0, 0, 0, 0),Color.WHITE)));

    JLabel methodLabel = new JLabel(new ImageIcon(TextFactory.makeLogo("Resize method : ", GuiFonts.fontBoldSmall, new Color(0, 0, 0, 0),Color.WHITE)));
    JComboBox methodCombo = new JComboBox();
    JPanel methodPanel = new JPanel(new BorderLayout(4, 4));


    public ResizePlugin () {

        dimPanel = new JPanel(new GridLayout(2, 3, 4, 4));
        dimPanel.add(widthLabel);
        dimPanel.add(widthField);
        dimPanel.add(widthLabel2);
        dimPanel.add(heightLabel);
        dimPanel.add(heightField);

        dimPanel.add(heightLabel2);

        widthField.setForeground(Color.WHITE);
        heightField.setForeground(Color.WHITE);
        widthField.setFont(GuiFonts.fontBoldSmall);
        heightField.setFont(GuiFonts.fontBoldSmall);

        holder.add(dimPanel, BorderLayout.WEST);
        holder.add(middlePanel, BorderLayout.CENTER);
        holder.add(percentPanel, BorderLayout.EAST);


        Image orImage = TextFactory.makeLogo("or", GuiFonts.fontBoldSmall, new Color(0, 0, 0, 0),Color.WHITE);
        JLabel orLabel = new JLabel(new ImageIcon(orImage));
        orLabel.setOpaque(false);

        orLabel.setHorizontalAlignment(JLabel.CENTER);
        orLabel.setVerticalAlignment(JLabel.CENTER);
        middlePanel.add(orLabel);

        middlePanel.setOpaque(false);
        dimPanel.setOpaque(false);
        percentPanel.setOpaque(false);

        percentPanel.add(percentLabel);
        percentPanel.add(percentField);
        // Fixes the field at 80 pixels wide while keeping its natural height.
        percentField.setPreferredSize(new Dimension(80,(int)percentField.getPreferredSize().getHeight()));
        percentField.setFont(GuiFonts.fontBoldSmall);
        percentField.setForeground(Color.BLACK);
        widthField.setForeground(Color.BLACK);
        heightField.setForeground(Color.BLACK);

        percentLabel.setOpaque(false);


        methodPanel.add(methodLabel, BorderLayout.WEST);
        methodPanel.add(methodCombo, BorderLayout.CENTER);

        methodPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        methodPanel.setOpaque(false);
        methodLabel.setOpaque(false);
        methodCombo.setOpaque(false);
        methodCombo.setFont(GuiFonts.fontBoldSmall);


        holder.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        holder.setOpaque(false);
        holder.setBackground(Gui.desktopWindowBackColorLight);


        JPanel holder1 = new GuiOptionPanel("Dimensions", holder, true);
        content.add(holder1, BorderLayout.NORTH);

        JPanel holder2 = new GuiOptionPanel("Options", methodPanel, true);
        content.add(holder2, BorderLayout.CENTER);


        // The combo's only entry; apply never reads the combo.
        methodCombo.addItem("Normal, high quality");

    }


    public String getName() {
        return "Resize";
    }


	public BufferedImage apply(ImageDescriptor desc, BufferedImage source) throws OutOfMemoryError {

			// Source aspect ratio, compared below with the box's ratio to pick which side governs.
			double ia = 1.0 * source.getWidth()/source.getHeight();
			Image scaled = null;

            // A valid percentage takes precedence over the fixed dimensions
            int perc = -1;
            try {
                // Any parse failure, including empty text, leaves perc at -1. An explicit -1 also
                // falls through to box mode.
                perc = new Integer(percentField.getText()).intValue();
            } catch (Exception e) {
                perc = -1;
            }
			// For example, 50 on a 1000x750 source gives 500x375.
			if (perc!=-1) {
                // A side that rounds to zero is kept at one pixel.
                scaled = source.getScaledInstance(Math.max(1, (int)(1.0*perc/100.0*source.getWidth())),  Math.max(1, (int)(1.0*perc/100.0*source.getHeight())), Image.SCALE_SMOOTH);
            }

			else {
			// Aspect ratio of the target box. Empty or non-numeric width or height text throws
			// here.
			double da = 1.0 * new Integer(widthField.getText()).intValue() / new Integer(heightField.getText()).intValue();
			// A source wider in ratio than the box is fitted by width, with -1 letting the height
			// follow the aspect. A 1600x900 source in an 800x600 box becomes 800x450. A 900x1600
			// source is fitted by height instead: 600 high, with the width following.
			if (ia > da)
				scaled = source.getScaledInstance(new Integer(widthField.getText()),-1, Image.SCALE_SMOOTH);
			else
				scaled = source.getScaledInstance(-1, new Integer(heightField.getText()), Image.SCALE_SMOOTH);
			}

			// The final size comes from the scaled image, since one side was requested as -1.
			int  width = scaled.getWidth(null), height = scaled.getHeight(null);


			BufferedImage result = null;
				// TYPE_INT_RGB has no alpha channel, so any transparency in the scaled image is
				// lost.
				result = new BufferedImage(width,height, BufferedImage.TYPE_INT_RGB);
				Graphics2D gr = result.createGraphics();
				gr.drawImage(scaled,0,0, null);

		if (result!=null)
			return result;
		else return source;
	}


    public JPanel getPanel() {
        return content;
    }

    /**
     * Empty, so the fields go back to their defaults in each new instance.
     */
    public void loadParameters(HashMap generalMap) {
    }

    public void saveParameters(HashMap generalMap) {
    }

    public boolean isReady() {
        return true;
    }


}
