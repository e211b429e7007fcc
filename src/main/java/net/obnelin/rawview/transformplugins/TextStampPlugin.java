/*
 * Picks a text from the chosen source, renders it as a white image on a transparent background,
 * and draws it in the chosen corner of an RGB copy. Both combo indexes are read on every apply
 * call. The order of "what" must match the checks for 1 and 2, and the order of "where" must match
 * the switch cases. Load and save do nothing.
 */
package net.obnelin.rawview.transformplugins;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.obnelin.rawlib.ExifParser;
import net.obnelin.rawlib.RawFile;
import net.obnelin.rawview.ImageDescriptor;
import net.obnelin.rawview.gui.GuiFonts;
import net.obnelin.rawview.gui.GuiOptionPanel;
import net.obnelin.rawview.gui.TextFactory;

/**
 * Draws the given text, the EXIF date / time, or the EXIF exposure time and F-number onto a
 * chosen corner of a copy of the image.
 */
public class TextStampPlugin implements BufferedImageTransform {


    /**
     * Index 0 keeps the typed text; indexes 1 and 2 are tested by number in apply.
     */
    String what[] = { "Given text", "Exif date / time", "Exif shutterspeed & aperture"};
    /**
     * Indexes 0 to 3 match the switch cases in apply.
     */
    String where[] = { "Top-left", "Top-right", "Bottom-left", "Bottom-right"};

    JPanel content = new JPanel(new BorderLayout());
    JComboBox whatCombo = new JComboBox(what);
    JComboBox locationCombo = new JComboBox(where);
    /**
     * Starts empty, so with "Given text" selected nothing is stamped until text is entered.
     */
    JTextField textField = new JTextField();

    public TextStampPlugin() {
        JPanel holder = new JPanel(new BorderLayout());
                holder.setOpaque(false);
        holder.add(whatCombo, BorderLayout.CENTER);
        holder.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        JPanel holder2 = new JPanel(new BorderLayout());
                holder2.setOpaque(false);
        holder2.add(textField, BorderLayout.CENTER);
        holder2.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        JPanel holder3 = new JPanel(new BorderLayout());
                holder3.setOpaque(false);
        holder3.add(locationCombo, BorderLayout.CENTER);
        holder3.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));

        holder.setOpaque(false);
        holder2.setOpaque(false);
        holder3.setOpaque(false);
        whatCombo.setOpaque(false);
        locationCombo.setOpaque(false);
        textField.setOpaque(false);
        whatCombo.setFont(GuiFonts.fontBoldSmall);
        locationCombo.setFont(GuiFonts.fontBoldSmall);
        textField.setFont(GuiFonts.fontBoldSmall);

        whatCombo.setForeground(Color.BLACK);
        locationCombo.setForeground(Color.BLACK);
        textField.setForeground(Color.WHITE);

        JPanel c1 = new GuiOptionPanel("Options", holder, true);
        JPanel c2 = new GuiOptionPanel("Text", holder2, true);
        JPanel c3 = new GuiOptionPanel("Where", holder3, true);
        content.add(c1, BorderLayout.NORTH);
        content.add(c2, BorderLayout.CENTER);
        content.add(c3, BorderLayout.SOUTH);

    }


    public String getName() {
        return "Text stamper";
    }


    public BufferedImage apply(ImageDescriptor desc, BufferedImage source) throws OutOfMemoryError {


        // The what choice picks the text: the given text, the EXIF date / time (0x9003), or the
        // exposure time and F-number (0x829A, 0x829D). An empty text or a missing tag stamps nothing.
        String text = textField.getText();
        // Fetched on every call, even when the typed text is used.
        RawFile raw = desc.getRawFile();
        if (whatCombo.getSelectedIndex() == 1)
            text = raw.getExif(ExifParser.EXIF_DATETIMEORIGINAL) == null ? "" : raw.getExif(ExifParser.EXIF_DATETIMEORIGINAL).getSemanticValue();
        if (whatCombo.getSelectedIndex() == 2)
            text = raw.getExif(ExifParser.EXIF_EXPOSURETIME) == null || raw.getExif(ExifParser.EXIF_FNUMBER) == null ? "" : raw.getExif(ExifParser.EXIF_EXPOSURETIME).getSemanticValue() + " s f/" + raw.getExif(ExifParser.EXIF_FNUMBER).getSemanticValue();
        if (text.length()==0) return source;


        // The transparent background means only the glyphs cover the picture.
        Image stamp = TextFactory.makeLogo(text, GuiFonts.fontBoldSmall, new Color(0, 0, 0, 0),Color.WHITE);

        // The stamp goes on a copy: with Resize off the source is the descriptor's cached preview.
        BufferedImage copy = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_RGB);
        copy.createGraphics().drawImage(source, 0, 0, null);
        source = copy;


        // Any other index draws nothing and returns the unchanged copy.
        switch(locationCombo.getSelectedIndex()) {
            case 0 :
                source.createGraphics().drawImage(stamp, 0, 0, null);
                break;
            case 1 :
                // Right-aligned at the image width minus the stamp width; a stamp wider than the
                // image starts at a negative x and loses its left part.
                source.createGraphics().drawImage(stamp, source.getWidth(null)-stamp.getWidth(null), 0, null);
                break;
            case 2 :
                // Bottom-aligned at the image height minus the stamp height.
                source.createGraphics().drawImage(stamp, 0, source.getHeight(null)-stamp.getHeight(null), null);
                break;
            case 3 :
                // Both offsets apply, so the stamp's bottom-right corner meets the image's
                // bottom-right corner.
                source.createGraphics().drawImage(stamp, source.getWidth(null)-stamp.getWidth(null), source.getHeight(null)-stamp.getHeight(null), null);
                break;

        }


        return source;
    }


    public JPanel getPanel() {
        return content;
    }

    /**
     * Empty, so the chosen text and positions are not kept between sessions.
     */
    public void loadParameters(HashMap generalMap) {
    }

    public void saveParameters(HashMap generalMap) {
    }

    public boolean isReady() {
        return true;
    }

}
