package net.obnelin.rawview.gui;

import javax.swing.ImageIcon;

/**
   This is just a ImageIcon factory.
   It loads the icon from the class path and falls back to the given file path.
*/
public class GuiIconLoader {
    public static ImageIcon loadIcon(String filename) {
        ClassLoader cl = ClassLoader.getSystemClassLoader();

        try {
            // getResource returns null when the file is not on the class path. The exception that
            // follows leads to the file path fallback.
            return new ImageIcon(cl.getResource(filename));
        } catch (Exception e) {
            return new ImageIcon(filename);
        }
    }
}
