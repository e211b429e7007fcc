package net.obnelin.rawview.gui;

import java.awt.Font;

import javax.swing.JLabel;

/**
 * This class provides static access to a set of predefined styles of java Fonts.
 */
public class GuiFonts {
    private static JLabel fontLabel = new JLabel();

    // The Font objects, set up by the static init() method.
    public static Font fontPlain      = null;
    public static Font fontPlainSmall = null;
    public static Font fontBold       = null;
    public static Font fontBoldSmall  = null;
    public static Font fontBoldBig    = null;
    public static Font fontBoldBig2   = null;

    /**
     * Initializes the different sizes and styles
     * for the different appearance parts.
     */
    public static void init() {
        // Any exception here is ignored, and the fonts that were not yet set stay null.
        try {
            Font bold = Font.decode("Tahoma Negreta");
            Font plain = Font.decode("Tahoma");
            int size = 12;

            // Sizes are relative to 12: 11 for plain and bold, 10 for the small fonts, 14 for the
            // big ones.
            fontPlain       = plain.deriveFont(Font.PLAIN, size - 1);
            fontPlainSmall  = plain.deriveFont(Font.PLAIN, size - 2);
            fontBold        = bold.deriveFont(Font.BOLD, size - 1);
            fontBoldSmall   = bold.deriveFont(Font.BOLD, size - 2);
            fontBoldBig     = bold.deriveFont(Font.BOLD, size + 2);
            fontBoldBig2    = bold.deriveFont(Font.BOLD, size + 2);
        } catch (Exception e) {}
    }
}
