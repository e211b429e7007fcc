/*
 * Runs one program instance through a chain of user actions on the Browser and Edit desktops, the
 * preview and tool windows, and the File and Help menus. The tests share state and rely on JUnit's
 * name-ascending order. a_ selects the added folder so later tests find its icons, d_ and e_ open
 * the preview windows that f_ through n_ use, and z_ exits the program, so it must sort last.
 * Setup writes two sample NEFs and a text file into a temporary folder, appends that folder to
 * roots.properties as an extra local root, and copies the default curve into curves/ before
 * starting; restore undoes each of these steps. Tests that switch the icon layout to 0 switch it
 * back to 1 in the same or the next test, because later tests expect the preview-over-strip
 * layout.
 */
package net.obnelin.rawview.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JSlider;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import net.obnelin.filesystem.local.LocalDirectoryResource;
import net.obnelin.filesystem.local.LocalResource;
import net.obnelin.rawlib.ExportSamples;
import net.obnelin.rawlib.QuickNoInterpolationTransformStrategy;
import net.obnelin.rawlib.RawSamples;
import net.obnelin.rawview.ImageDescriptor;
import net.obnelin.rawview.Parameter;

/**
 * The Browser and Edit desktops and the File and Help menus, run as a user runs them on one started
 * program, in name order: a folder of two NEFs, one with Exif tags, is added as a local root.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DesktopJobsTest {

    static final File ROOTS = new File("FSData/roots.properties");
    static final File CURVE = new File("curves/test.crv");
    /**
     * Holds the contents of roots.properties from before the extra root is appended; restore
     * writes them back.
     */
    static byte[] roots;
    /**
     * True only if setup created the curves folder, so restore removes the folder only in that
     * case and leaves a folder that existed before.
     */
    static boolean madeCurves;
    static File dir, nef, tagged;
    static Gui gui;

    @BeforeClass
    public static void start() throws Exception {
        dir = Files.createTempDirectory("desktop").toFile();
        nef = RawSamples.nef(dir);
        // g_ expects an f-number of 5.6 in the Exif table for this file only, and h_ expects its
        // Gamma slider to read 22 when it is pressed.
        tagged = ExportSamples.nef(dir, "tagged.nef", 1, 1, 250, 8);
        // A non-raw file in the same folder; a_ expects exactly two icons, so the browser must
        // leave this file out.
        new File(dir, "notes.txt").createNewFile();
        roots = Files.readAllBytes(ROOTS.toPath());
        // The leading newline makes the new key start a line of its own even if the file does not
        // end with one.
        Files.write(ROOTS.toPath(), ("\nlocal_2=" + dir + "\n").getBytes(), StandardOpenOption.APPEND);
        // mkdir returns false when the folder already exists, which keeps madeCurves false.
        madeCurves = CURVE.getParentFile().mkdir();
        // Files.copy throws FileAlreadyExistsException if a test.crv is still there, so setup
        // needs curves/test.crv to be absent.
        Files.copy(DesktopJobsTest.class.getResourceAsStream("/net/obnelin/rawlib/default.crv"), CURVE.toPath());
        gui = GuiTestSupport.startProgram();
    }

    @AfterClass
    public static void restore() throws Exception {
        Files.write(ROOTS.toPath(), roots);
        CURVE.delete();
        if (madeCurves) {
            CURVE.getParentFile().delete();
        }
        // Empties the folder first because File.delete does not remove a directory that still has
        // files, such as late.nef written by y_.
        for (File f : dir.listFiles()) {
            f.delete();
        }
        dir.delete();
    }

    /** Polls on the event thread until the condition holds, for at most 10 s. */
    static void waitFor(String what, BooleanSupplier c) throws Exception {
        // A one-element array, so the lambda run on the event thread can hand its result back to
        // this thread.
        boolean[] ok = {false};
        // 100 rounds with a 100 ms sleep make up the 10 s; the condition is evaluated on the event
        // thread, where the Swing state it reads is changed.
        for (int i = 0; i < 100 && !ok[0]; i++) {
            GuiTestSupport.onEdt(() -> ok[0] = c.getAsBoolean());
            if (!ok[0]) {
                Thread.sleep(100);
            }
        }
        assertTrue(what, ok[0]);
    }

    static <T> List<T> all(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Does not search inside a component that already matches, so components of the same type
        // nested in a match are not collected.
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            } else if (c instanceof Container) {
                found.addAll(all((Container) c, type));
            }
        }
        return found;
    }

    static GuiIconViewIcon icon(File f) {
        // get() throws if the icon view does not show an icon for f at this moment.
        return all(gui.guiFileBrowser.iconView.container, GuiIconViewIcon.class).stream()
            .filter(i -> i.getResource().getFileName().equals(f.getName())).findFirst().get();
    }

    static List<PreviewGuiWindow> previews() {
        return all(gui.guiDesktopEdit, PreviewGuiWindow.class);
    }

    static PreviewGuiWindow preview(File f) {
        // Matches windows by the descriptor's file name; get() throws when no preview of f is
        // open.
        return previews().stream().filter(w -> w.getImageDescriptor().getName().equals(f.getName())).findFirst().get();
    }

    static int[] pixels(ImageDescriptor d) {
        // Renders with the quick strategy on every call, so comparisons made before and after a
        // parameter change each see the settings current at that time.
        BufferedImage img = d.getPreview(new QuickNoInterpolationTransformStrategy());
        return img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
    }

    /** Clicks the browser's layout icon: 0 icons only, 1 preview over a strip. */
    static void layout(int i) throws Exception {
        GuiFileBrowser b = gui.guiFileBrowser;
        // The +3 moves the click inside the icon whose top-left corner the panel records in
        // toolImagesX/Y.
        GuiTestSupport.click(b.controlPanel, b.toolImagesX[i] + 3, b.toolImagesY[i] + 3, 1);
    }

    /** Clicks a preview window's tool icon: 1/2 rotate left/right, 4/5/6 zoom auto/100/50. */
    static void tool(PreviewGuiWindow w, int i) throws Exception {
        // Waits until no build is running, so the click acts on a finished preview.
        waitFor("preview built", () -> !w.previewPanel.building);
        GuiTestSupport.click(w.controlPanel, w.toolImagesX[i] + 3, w.toolImagesY[i] + 3, 1);
    }

    static void mouse(Component c, int id, int x, int y) throws Exception {
        // Builds a button 1 event with one click and dispatches it straight to the component on
        // the event thread.
        GuiTestSupport.onEdt(() -> c.dispatchEvent(new MouseEvent(c, id, 0, 0, x, y, 1, false, MouseEvent.BUTTON1)));
    }

    static void key(Component c, int code, int modifiers) throws Exception {
        // Sends only KEY_PRESSED with no character, so only shortcuts bound to the pressed key can
        // fire.
        GuiTestSupport.onEdt(() -> c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, 0, modifiers, code, KeyEvent.CHAR_UNDEFINED)));
    }

    /** Runs a menu item the way a click does, and returns the component of the given type in the dialog it opens. */
    static <T> T dialog(javax.swing.JMenuItem item, Class<T> type) throws Exception {
        // Not waited on, because doClick on an item that opens a modal dialog does not return
        // until the dialog closes.
        SwingUtilities.invokeLater(item::doClick);
        Object[] found = {null};
        waitFor("dialog", () -> {
            for (Window w : Window.getWindows()) {
                // Skips the main window, which holds the same component types, and takes the first
                // matching component of any other showing window.
                if (w.isShowing() && w != gui && !all(w, type).isEmpty()) {
                    found[0] = all(w, type).get(0);
                }
            }
            return found[0] != null;
        });
        return type.cast(found[0]);
    }

    /** The tree row of the added root. */
    static int row(JTree tree) {
        for (int i = 0; i < tree.getRowCount(); i++) {
            // The root's label is the folder's name, so the row is found by that name; -1 when no
            // row shows it.
            if (tree.getPathForRow(i).getLastPathComponent().toString().equals(dir.getName())) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void a_rootNodeHandedOutIsFoundByTheNextQuery() throws Exception {
        TreeModel m = gui.guiFileBrowser.getTreeView().tree.getModel();
        int row = row(gui.guiFileBrowser.getTreeView().tree);
        int[] index = {-1};
        GuiTestSupport.onEdt(() -> {
            Object node = m.getChild(m.getRoot(), row);
            // A second query between handing out the node and looking it up; the node from before
            // must still be found at the same index.
            m.getChildCount(m.getRoot());
            index[0] = m.getIndexOfChild(m.getRoot(), node);
        });
        assertEquals(row, index[0]);
    }

    @Test
    public void a_treeSelectionFillsIconsWithThumbnails() throws Exception {
        JTree tree = gui.guiFileBrowser.getTreeView().tree;
        Rectangle r = tree.getRowBounds(row(tree));
        // Clicks the middle of the row so that it is selected as a user's click selects it.
        GuiTestSupport.click(tree, r.x + r.width / 2, r.y + r.height / 2, 1);
        // Two icons for the two NEFs; notes.txt gets none.
        waitFor("an icon per raw file", () -> all(gui.guiFileBrowser.iconView.container, GuiIconViewIcon.class).size() == 2);
        waitFor("the NEF's thumbnail", () -> icon(nef).thumbnail != null);
    }

    @Test
    public void b_clickSelectsAndKeysSelectAllAndRate() throws Exception {
        GuiIconViewIcon a = icon(nef);
        // The Edit desktop's batch window lists the selected icons, so its item count follows the
        // selection.
        SelectedIconsGuiWindow batch = GuiTestSupport.find(gui.guiDesktopEdit, SelectedIconsGuiWindow.class);
        GuiTestSupport.click(a, 80, 80, 1);
        assertEquals(1, batch.iconView.getItemCount());
        // Key shortcuts go to the focused icon, so focus must reach it before Ctrl+A is sent.
        waitFor("focus on the clicked icon", a::isFocusOwner);
        key(a, KeyEvent.VK_A, InputEvent.CTRL_DOWN_MASK);
        assertEquals(2, batch.iconView.getItemCount());
        // Ctrl+U empties the selection that Ctrl+A filled.
        key(a, KeyEvent.VK_U, InputEvent.CTRL_DOWN_MASK);
        assertEquals(0, batch.iconView.getItemCount());
        // A plain digit key sets the rating of the focused icon: 3 gives a rating of 3.
        key(a, KeyEvent.VK_3, 0);
        assertEquals(3, a.getRating());
    }

    @Test
    public void c_changeViewAndLayoutIcons() throws Exception {
        GuiFileBrowser b = gui.guiFileBrowser;
        // Each click on the same spot toggles between the calendar and the tree.
        GuiTestSupport.click(b.changeCard, 5, 5, 1);
        assertTrue(b.calendarView.isVisible());
        assertFalse(b.treeView.isVisible());
        GuiTestSupport.click(b.changeCard, 5, 5, 1);
        assertTrue(b.treeView.isVisible());
        layout(0);
        // Layout 0 puts the icon view in the left-right split; layout 1 puts it in the top-bottom
        // split under the preview.
        assertSame(b.splitPaneLeftRight, b.iconView.getParent());
        layout(1);
        assertSame(b.splitPaneTopBottom, b.iconView.getParent());
    }

    @Test
    public void d_doubleClickOpensInBrowserPreviewOrOnEdit() throws Exception {
        GuiFileBrowser b = gui.guiFileBrowser;
        GuiTestSupport.click(icon(nef), 80, 80, 2);
        // The preview loads on another thread, so its descriptor is polled for.
        waitFor("browser preview", () -> b.imagePanel.getImageDescriptor() != null);
        GuiTestSupport.click(b.imagePanel, 50, 50, 2);
        // Double-clicking the browser preview brings the Edit desktop to the front and shows the
        // same descriptor object there, not a second one.
        assertSame(gui.guiDesktopEdit, gui.desktop.getComponent(0));
        assertSame(b.imagePanel.getImageDescriptor(), preview(nef).getImageDescriptor());
        // With icons only, a double-click opens the file straight on the Edit desktop as a second
        // preview window.
        layout(0);
        GuiTestSupport.click(icon(tagged), 80, 80, 2);
        waitFor("a preview window of the tagged NEF", () -> previews().size() == 2);
        // Throws if no window for the tagged file exists.
        preview(tagged);
    }

    @Test
    public void e_sameFileOpensOnceAndClosedFileLeaves() throws Exception {
        GuiIconViewIcon t = icon(tagged);
        GuiTestSupport.click(t, 80, 80, 2);
        Thread.sleep(1000); // the open runs on its own thread
        // Still two: a second double-click on a file that is already open adds no window.
        assertEquals(2, previews().size());
        gui.engine.openRawFile(new LocalResource(tagged)); // as File > Open file does
        Thread.sleep(1000);
        // Opening through the engine, as the menu does, must not add a window either.
        assertEquals(2, previews().size());
        PreviewGuiWindow w = preview(tagged);
        // The first JButton in the title panel is the button that closes the window.
        GuiTestSupport.onEdt(GuiTestSupport.find(w.titlePanel, JButton.class)::doClick);
        assertEquals(1, previews().size());
        // Closing the window also drops the engine's descriptor for that resource, so the next
        // double-click loads the file afresh.
        assertNull(gui.engine.getImageDescriptor(t.getResource()));
        GuiTestSupport.click(t, 80, 80, 2);
        waitFor("the tagged NEF open again", () -> previews().size() == 2);
        // Back to the preview-over-strip layout that d_ switched away from.
        layout(1);
    }

    @Test
    public void f_previewWindowRotatesZoomsMovesAndResizes() throws Exception {
        PreviewGuiWindow w = preview(nef);
        ImageDescriptor d = w.getImageDescriptor();
        // Kept by reference, so a rebuilt image is detected by identity rather than by its pixels.
        BufferedImage before = w.previewPanel.cachedImage;
        tool(w, 1);
        // One left turn makes the orientation read 3; the two right turns that follow bring it to
        // 1.
        assertEquals(3, d.getOrientation());
        waitFor("rotated image", () -> w.previewPanel.cachedImage != before);
        tool(w, 2);
        tool(w, 2);
        assertEquals(1, d.getOrientation());
        // The mode for each zoom tool is taken from the array at index i - 4: 5 gives
        // MODE_ORIGINAL, 6 MODE_HALFSIZE and 4 MODE_SCALED; 4 comes last, so the window is left in
        // the scaled mode.
        for (int i : new int[] {5, 6, 4}) {
            tool(w, i);
            waitFor("zoom " + i, () -> w.previewPanel.lastDrawn == new int[] {GuiImagePanel.MODE_SCALED, GuiImagePanel.MODE_ORIGINAL, GuiImagePanel.MODE_HALFSIZE}[i - 4]);
        }
        Point at = w.getLocation();
        Dimension size = w.getSize();
        // A press at (20, 5) near the top edge, dragged to (50, 35), must move the window by the
        // difference, 30 in each direction.
        mouse(w, MouseEvent.MOUSE_PRESSED, 20, 5);
        mouse(w, MouseEvent.MOUSE_DRAGGED, 50, 35);
        mouse(w, MouseEvent.MOUSE_RELEASED, 50, 35);
        assertEquals(new Point(at.x + 30, at.y + 30), w.getLocation());
        // A press 3 px inside the bottom-right corner, dragged to (width + 37, height + 17), must
        // set the size to the cursor position, not to the old size plus the 40 by 20 drag.
        mouse(w, MouseEvent.MOUSE_PRESSED, size.width - 3, size.height - 3);
        mouse(w, MouseEvent.MOUSE_DRAGGED, size.width + 37, size.height + 17);
        mouse(w, MouseEvent.MOUSE_RELEASED, size.width + 37, size.height + 17);
        assertEquals(new Dimension(size.width + 37, size.height + 17), w.getSize());
    }

    @Test
    public void g_pressedPreviewIsFollowedByToolWindows() throws Exception {
        HistogramGuiWindow h = GuiTestSupport.find(gui.guiDesktopEdit, HistogramGuiWindow.class);
        JTable exif = GuiTestSupport.find(GuiTestSupport.find(gui.guiDesktopEdit, ExifGuiWindow.class), JTable.class);
        for (File f : new File[] {nef, tagged}) {
            PreviewGuiWindow w = preview(f);
            // Pressing a preview makes the Exif, parameter and histogram windows follow that file.
            GuiTestSupport.click(w, 20, 5, 1);
            ImageDescriptor d = w.getImageDescriptor();
            // The table's height must equal its row count times the row height, so every row is
            // laid out.
            assertEquals("rows shown", exif.getRowCount() * exif.getRowHeight(), exif.getHeight());
            assertSame(d, ParameterGuiWindow.instance.getImageDescriptor());
            // The histogram's image must match a quick render of the pressed file pixel for pixel.
            assertTrue(Arrays.equals(pixels(d), h.image.getRGB(0, 0, h.image.getWidth(), h.image.getHeight(), null, 0, h.image.getWidth())));
            boolean fNumber = false;
            for (int i = 0; i < exif.getRowCount(); i++) {
                // Column 1 holds the values; any row containing 5.6 counts as the f-number.
                fNumber |= String.valueOf(exif.getValueAt(i, 1)).contains("5.6");
            }
            // Only the tagged file has the 5.6 entry.
            assertEquals(f == tagged, fNumber);
        }
    }

    @Test
    public void h_slidersCurveAndAutoLevelChangeThePreview() throws Exception {
        GuiTestSupport.click(preview(nef), 20, 5, 1);
        ImageDescriptor d = preview(nef).getImageDescriptor();
        // Each slider is moved to the middle of its range, 15 for a 0..30 slider, and must change
        // the render; it then goes back so the next slider starts from the file's own values.
        for (JSlider s : all(ParameterGuiWindow.instance, JSlider.class)) {
            int[] before = pixels(d);
            int value = s.getValue();
            GuiTestSupport.onEdt(() -> s.setValue((s.getMinimum() + s.getMaximum()) / 2));
            assertFalse("slider " + s.getMinimum() + ".." + s.getMaximum(), Arrays.equals(before, pixels(d)));
            GuiTestSupport.onEdt(() -> s.setValue(value));
        }
        int[] before = pixels(d);
        JComboBox<?> curve = GuiTestSupport.find(ParameterGuiWindow.instance, JComboBox.class);
        // Selecting the copied test.crv must change the render.
        GuiTestSupport.onEdt(() -> curve.setSelectedItem(CURVE.getName()));
        assertFalse("curve", Arrays.equals(before, pixels(d)));

        int[] curved = pixels(d);
        JButton auto = all(ParameterGuiWindow.instance, JButton.class).stream()
            .filter(x -> "Auto level".equals(x.getText())).findFirst().get();
        // Auto level is pressed on top of the curve and must change the render again.
        GuiTestSupport.onEdt(auto::doClick);
        assertFalse("auto level", Arrays.equals(curved, pixels(d)));

        // the Gamma slider and the curve show the values of the file pressed next
        JSlider gamma = all(ParameterGuiWindow.instance, JSlider.class).stream().filter(x -> x.getMaximum() == 30).findFirst().get();
        // 15 set on the NEF must not carry over: pressing the tagged file shows its own Gamma of
        // 22 and the first curve item.
        GuiTestSupport.onEdt(() -> gamma.setValue(15));
        GuiTestSupport.click(preview(tagged), 20, 5, 1);
        assertEquals(22, gamma.getValue());
        assertEquals(0, curve.getSelectedIndex());
    }

    @Test
    public void i_openFileOpensEachChosenFile() throws Exception {
        // The Open file item must sit in the File menu, not only exist as a field.
        assertTrue(Arrays.asList(gui.fileMenu.getMenuComponents()).contains(gui.openFileMenu));
        for (File f : new File[] {nef, tagged})
            GuiTestSupport.onEdt(GuiTestSupport.find(preview(f).titlePanel, JButton.class)::doClick);
        int open = previews().size();
        JFileChooser chooser = dialog(gui.openFileMenu, JFileChooser.class);
        GuiTestSupport.onEdt(() -> {
            // Both files are chosen in one go, and each must get its own window.
            chooser.setSelectedFiles(new File[] {nef, tagged});
            chooser.approveSelection();
        });
        waitFor("two more preview windows", () -> previews().size() == open + 2);
    }

    @Test
    public void j_aboutShowsTitleStatusTextAndLogo() throws Exception {
        JOptionPane about = dialog(gui.aboutHelpMenu, JOptionPane.class);
        assertEquals(Gui.TITLETEXT, ((javax.swing.JDialog) SwingUtilities.getWindowAncestor(about)).getTitle());
        assertEquals(Gui.STATUSBARTEXT, about.getMessage());
        assertSame(GuiIcons.logo, ((ImageIcon) about.getIcon()).getImage());
        // Disposes the About dialog so it is no longer among the showing windows that later dialog
        // lookups search.
        GuiTestSupport.onEdt(SwingUtilities.getWindowAncestor(about)::dispose);
    }

    @Test
    public void z_exitStoresGeometryAndExits() throws Exception {
        // A known width of 800, so the stored main_win_w can be checked after the exit.
        GuiTestSupport.onEdt(() -> gui.setBounds(new Rectangle(20, 30, 800, 600)));
        // runUntilExit returns true when the program exited while the Exit item ran.
        assertTrue(GuiTestSupport.runUntilExit(gui.exitFileMenu::doClick));
        Properties stored = new Properties();
        stored.load(new FileInputStream(GuiTestSupport.SETTINGS));
        assertEquals("800", stored.getProperty("main_win_w"));
    }

    @Test
    public void k_folderNodeHandedOutIsFoundAfterTheRefresh() throws Exception {
        File sub = new File(dir, "sub");
        sub.mkdir();
        // A node built directly on the folder, apart from the GUI tree, with sub as its only
        // child.
        FolderTreeNode n = new FolderTreeNode(null, new LocalDirectoryResource(dir));
        n.getChildCount();
        TreeNode held = n.getChildAt(0);
        // Puts more than 2 s between the first and second getChildCount.
        Thread.sleep(2100);
        n.getChildCount();
        // sub is deleted only after the second query, so the listing taken then still contains it.
        sub.delete();
        // The child handed out before the second query must still be found at index 0.
        assertEquals(0, n.getIndex(held));
    }

    @Test
    public void l_histogramShowsTheBrightestBins() throws Exception {
        HistogramGuiWindow h = GuiTestSupport.find(gui.guiDesktopEdit, HistogramGuiWindow.class);
        BufferedImage img = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
        // One pixel at 0xfa in all channels fills bin 250 of 256; the view is read at x = 250 *
        // width / 256, which is 250 for a width of 256, and y = 40, where that bin is drawn.
        img.setRGB(0, 0, 0xfafafa);
        int[] rgb = {0};
        GuiTestSupport.onEdt(() -> {
            h.update(img);
            // Painting into a throwaway image makes the panel build its viewImage without being
            // drawn on screen.
            h.content.paint(new BufferedImage(h.content.getWidth(), h.content.getHeight(), BufferedImage.TYPE_INT_RGB).getGraphics());
            rgb[0] = h.viewImage.getRGB(250 * h.content.getWidth() / 256, 40);
        });
        assertNotEquals(Gui.desktopWindowBackColor.getRGB(), rgb[0]);
    }

    @Test
    public void m_optionPanelTitleFoldsAndExpands() throws Exception {
        GuiOptionPanel p = GuiTestSupport.find(ParameterGuiWindow.instance, GuiOptionPanel.class);
        // A click on the title strip hides the panel's third component, and a second click shows
        // it again.
        GuiTestSupport.click(p.titlePanel, 5, 5, 1);
        assertFalse(p.getComponent(2).isVisible());
        GuiTestSupport.click(p.titlePanel, 5, 5, 1);
        assertTrue(p.getComponent(2).isVisible());
    }

    @Test
    public void n_newParameterWindowShowsTheFilesCurve() throws Exception {
        ImageDescriptor d = preview(nef).getImageDescriptor();
        Parameter curve = (Parameter) d.getParameterTable().get("Tonal curve");
        // Sets the curve parameter to test.crv through its index in the parameter's own value
        // list, before the new window is built.
        curve.setStringValue(Arrays.asList(curve.getStringValues()).indexOf(CURVE.getName()));
        ParameterGuiWindow shown = ParameterGuiWindow.instance;
        ParameterGuiWindow[] w = {null};
        GuiTestSupport.onEdt(() -> {
            w[0] = new ParameterGuiWindow("Basic parameters");
            w[0].setImageDescriptor(d);
        });
        // The saved instance is put back after the construction, so later tests keep using the
        // window on screen.
        ParameterGuiWindow.instance = shown;
        assertEquals(CURVE.getName(), GuiTestSupport.find(w[0], JComboBox.class).getSelectedItem());
    }

    @Test
    public void o_calendarOpensOnThisMonth() throws Exception {
        String[] label = {null};
        GuiTestSupport.onEdt(() -> label[0] = new GuiCalendarView().monthLabel.getText());
        // Compared with the current month and year formatted in English.
        assertEquals(new SimpleDateFormat("MMMM yyyy", Locale.ENGLISH).format(new Date()), label[0]);
    }

    @Test
    public void p_folderNamesAreNotBold() throws Exception {
        assertFalse(((DefaultTreeCellRenderer) gui.guiFileBrowser.getTreeView().tree.getCellRenderer()).getFont().isBold());
    }

    @Test
    public void y_fileThatFailsToLoadShowsNothingAndOpensOnceItLoads() throws Exception {
        GuiFileBrowser b = gui.guiFileBrowser;
        File late = new File(dir, "late.nef");
        // 2000 zero bytes under a raw file name, so the file does not load.
        Files.write(late.toPath(), new byte[2000]);
        JTree tree = b.getTreeView().tree;
        // Clearing the selection and selecting the row again on each round makes the browser query
        // the folder again, for up to 10 s.
        waitFor("an icon for the new file (the folder listing is kept 5 s)", () -> {
            tree.clearSelection();
            tree.setSelectionRow(row(tree));
            return all(b.iconView.container, GuiIconViewIcon.class).size() == 3;
        });
        GuiTestSupport.click(icon(late), 80, 80, 2);
        // The failed load leaves the browser preview empty.
        waitFor("no browser preview", () -> b.imagePanel.getImageDescriptor() == null);
        // A double-click on the empty preview still brings up the Edit desktop.
        GuiTestSupport.click(b.imagePanel, 50, 50, 2);
        assertSame(gui.guiDesktopEdit, gui.desktop.getComponent(0));
        layout(0);
        GuiTestSupport.click(icon(late), 80, 80, 2);
        Thread.sleep(1000); // the open runs on its own thread
        Files.copy(nef.toPath(), late.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // After the real NEF bytes replace the file, the same icon must open, so an earlier failed
        // open does not block the file.
        GuiTestSupport.click(icon(late), 80, 80, 2);
        waitFor("a preview window of the file", () -> previews().stream().anyMatch(w -> w.getImageDescriptor().getName().equals(late.getName())));
        layout(1);
    }

    @Test
    public void y_secondFileBrowserPaintsItsTools() throws Exception {
        GuiFileBrowser[] second = {null};
        GuiTestSupport.onEdt(() -> {
            // A second browser built from the engine's file system and painted off screen; a
            // positive x for tool 1 shows that the paint set its tool positions.
            second[0] = new GuiFileBrowser(gui.engine.getFs());
            second[0].controlPanel.setSize(200, 30);
            second[0].controlPanel.paint(new BufferedImage(200, 30, BufferedImage.TYPE_INT_RGB).getGraphics());
        });
        assertTrue(second[0].toolImagesX[1] > 0);
    }

    @Test
    public void y_singleImageModeClosesTheOpenFiles() throws Exception {
        javax.swing.JCheckBox multiple = GuiTestSupport.find(ParameterGuiWindow.instance, javax.swing.JCheckBox.class);
        // The first check box of the parameter window switches multiple-file mode; with it off,
        // opening the tagged file must close the other file.
        GuiTestSupport.onEdt(multiple::doClick);
        layout(0);
        GuiTestSupport.click(icon(tagged), 80, 80, 2);
        waitFor("only the tagged NEF open", () -> previews().size() == 1 && preview(tagged) != null);
        // The NEF's descriptor is dropped from the engine as well as its window.
        assertNull(gui.engine.getImageDescriptor(icon(nef).getResource()));
        // Multiple-file mode goes back on for the tests that follow.
        GuiTestSupport.onEdt(multiple::doClick);
        layout(1);
    }
}
