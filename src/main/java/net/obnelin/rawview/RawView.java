package net.obnelin.rawview;

import net.obnelin.rawview.gui.Gui;

/**
 * The program starts here, we simply instantiate the engine and the gui! The
 * engine will do all the work!
 */
public class RawView {
    /**
     * The engine is created first and handed to the Gui.
     */
    public static void main(String[] argv) {
        Engine e = new Engine(null);
        new Gui(e);
    }
}
