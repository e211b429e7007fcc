/*
 * Adds a temporary folder holding two raw samples as a local account by appending a line to the
 * accounts roots file, starts the program, and plays that folder or a single selected icon from
 * the Slideshow tab. The original roots file bytes are saved in AccountManagerTest.original before
 * the append and written back by AccountManagerTest.restore after all tests. The helpers run in
 * the order selectFolder, play, shown, then closeWithAClick. shown polls until the window shows a
 * new image, and closing is checked through both the window and its timer.
 */
package net.obnelin.rawview.gui;

import static net.obnelin.rawview.gui.GuiTestSupport.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import net.obnelin.rawlib.RawSamples;

/** The Slideshow tab plays the folder selected in the browser tree, or the selection, full screen. */
public class SlideshowTest {

    static File dir;
    static Gui gui;

    @BeforeClass
    public static void start() throws Exception {
        // This must happen before the roots file is rewritten, because restore writes these saved
        // bytes back.
        AccountManagerTest.original = Files.readAllBytes(AccountManagerTest.ROOTS.toPath());
        dir = Files.createTempDirectory("slides").toFile();
        dir.deleteOnExit();
        // Both samples are needed: the folder test expects a list of exactly two.
        RawSamples.nef(dir).deleteOnExit();
        RawSamples.kodak(dir).deleteOnExit();
        Files.write(AccountManagerTest.ROOTS.toPath(),
                (new String(AccountManagerTest.original) + "\nlocal_99=" + dir.getPath() + "\n").getBytes());
        // The program starts only after the roots file lists the folder, so the folder appears in
        // the tree.
        gui = GuiTestSupport.startProgram();
    }

    @AfterClass
    public static void restore() throws Exception {
        AccountManagerTest.restore();
    }

    /** Selects the sample folder in the browser tree with a click on its row. */
    static void selectFolder() throws Exception {
        javax.swing.JTree tree = gui.guiFileBrowser.getTreeView().tree;
        for (int row = 0; row < tree.getRowCount(); row++) {
            // Rows are matched by the node's text; each matching row gets a single click inside
            // its bounds.
            if (tree.getPathForRow(row).getLastPathComponent().toString().equals(dir.getName())) {
                Rectangle r = tree.getRowBounds(row);
                click(tree, r.x + 5, r.y + 5, 1);
            }
        }
    }

    /** Clicks the Slideshow tab, then its upper (folder) or lower (selection) picture. */
    static SlideshowWindow play(boolean folder) throws Exception {
        // Desktop index 3 is the Slideshow tab; its image position on the toolbar is the click
        // target, and the panel is then searched for in the same desktop.
        click(gui.toolBar, gui.desktopImagesX[3] + 50, gui.desktopImagesY[3] + 15, 1);
        SlideshowPanelWindow p = GuiTestSupport.find(gui.desktops[3], SlideshowPanelWindow.class);
        // The folder picture plays the tree's selected folder; the selection picture plays the
        // selected icons.
        click(p, (folder ? p.folderX : p.selectX) + 5, (folder ? p.folderY : p.selectY) + 5, 1);
        return AccountManagerTest.showing(SlideshowWindow.class);
    }

    /**
     * The loop polls every 100 ms for at most 100 rounds, about 10 seconds, until an image appears
     * that is not the same object as before. Passing the previous image therefore waits for the
     * next slide, and passing null waits for the first.
     */
    static BufferedImage shown(SlideshowWindow w, BufferedImage before) throws Exception {
        for (int i = 0; i < 100 && (w.currentImage == null || w.currentImage == before); i++) {
            Thread.sleep(100);
        }
        assertNotNull(w.currentImage);
        return w.currentImage;
    }

    static void closeWithAClick(SlideshowWindow w) throws Exception {
        click(w.content, 5, 5, 1);
        // These are checked right after the click, so the click alone must dispose the window and
        // stop its timer.
        assertFalse(w.isDisplayable());
        assertFalse(w.theTimer.isRunning());
    }

    @Test
    public void folderPlaysFullScreenAdvancingByItself() throws Exception {
        selectFolder();
        SlideshowWindow w = play(true);
        // Full screen is checked as the window size equalling the screen size.
        assertEquals(java.awt.Toolkit.getDefaultToolkit().getScreenSize(), w.getSize());
        assertEquals(2, w.list.size());
        // This waits for the first image and then for a different one, so the timer advanced
        // without any input; with two files the index is then 1.
        shown(w, shown(w, null));
        assertEquals(1, w.index);
        closeWithAClick(w);
    }

    @Test
    public void selectionPlays() throws Exception {
        selectFolder();
        GuiIconViewIcon icon = null;
        // Every icon-view component is cast to GuiIconViewIcon; if several match, the last one is
        // kept.
        for (java.awt.Component c : gui.guiFileBrowser.iconView.container.getComponents()) {
            if (((GuiIconViewIcon) c).getResource().getFileName().equals("synth.nef")) {
                icon = (GuiIconViewIcon) c;
            }
        }
        // A single click selects the icon, so the selection slideshow holds only that resource.
        click(icon, 5, 5, 1);
        SlideshowWindow w = play(false);
        assertEquals(icon.getResource(), w.list.get(0));
        BufferedImage image = shown(w, null);
        assertEquals(1, w.list.size());
        // Colours are sampled in the centre column at a quarter and three quarters of the height.
        RawSamples.assertRedOverBlue(image, image.getWidth() / 2, image.getHeight() / 4, image.getHeight() * 3 / 4);
        closeWithAClick(w);
    }
}
