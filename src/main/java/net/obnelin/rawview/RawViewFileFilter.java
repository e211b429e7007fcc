package net.obnelin.rawview;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Controls which file types can be read and thumbnailed.
 */
public class RawViewFileFilter extends FileFilter {

    /**
     * Space-separated list of lower-case extensions; entries must not contain spaces.
     */
    private static String types = "crw nef pef mrw orf raf cr2 tif tiff dng jpeg jpg";
    
    public boolean accept(File f) {
        if (f == null) return false;

        // Directories are accepted so the file chooser can browse into them.
        if (f.isDirectory()) return true;

        return supportedFileType(f.getName());
    }

    public static boolean supportedFileType(String name) {
        // A name without a dot yields the whole name as the extension.
        String ext = name.substring(name.lastIndexOf(".")+1).toLowerCase();
        
        // Match whole extensions only, not fragments of one
        if ((" " + types + " ").indexOf(" " + ext + " ") != -1) return true;
        
        return false;
    }
    
    public String getDescription() {
        return "Supported file formats";
    }
}
