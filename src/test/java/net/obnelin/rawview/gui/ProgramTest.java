package net.obnelin.rawview.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.awt.event.WindowEvent;
import java.util.Properties;

import org.junit.Test;

import net.obnelin.rawview.PropertiesManager;

/** The program starts, its tabs are drawn and clickable, and closing it stores the geometry. */
public class ProgramTest {

    @Test
    public void startsWithClickableTabsAndStoresGeometry() throws Exception {
        Gui gui = GuiTestSupport.startProgram();
        assertTrue(gui.isShowing());
        // Default size when no settings file exists.
        assertEquals(1024, gui.getWidth());
        assertEquals(748, gui.getHeight());
        assertEquals(2, gui.getJMenuBar().getMenuCount());
        assertTrue(gui.guiFileBrowser.getTreeView().isShowing());

        // every tab was drawn, and a click on its picture shows its desktop
        for (int i = gui.desktops.length - 1; i >= 0; i--) {
            assertTrue(gui.desktopImages[i].getWidth(null) > 0);
            // The click lands inside the tab's picture, 50 right and 15 down from its origin.
            GuiTestSupport.click(gui.toolBar, gui.desktopImagesX[i] + 50, gui.desktopImagesY[i] + 15, 1);
            assertSame(gui.desktops[i], gui.desktop.getComponent(0));
        }

        GuiTestSupport.onEdt(() -> gui.setBounds(new Rectangle(30, 40, 900, 700)));
        // Closing stores the bounds set just before.
        assertTrue(GuiTestSupport.runUntilExit(() -> gui.dispatchEvent(new WindowEvent(gui, WindowEvent.WINDOW_CLOSING))));
        Properties stored = new Properties();
        stored.load(new java.io.FileInputStream(GuiTestSupport.SETTINGS));
        assertEquals("30", stored.getProperty("main_win_x"));
        assertEquals("700", stored.getProperty("main_win_h"));
        // the next start restores it
        assertEquals("900", new PropertiesManager().getProperty("main_win_w"));
    }
}
