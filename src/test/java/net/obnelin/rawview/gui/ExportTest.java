/*
 * Drives the export window of one started program against a temporary folder added as an extra
 * local root, holding three sample NEFs, a file with a raw name but no raw data, and a DNG that
 * does not decode. Setup selects that folder in the browser tree and its out subfolder in the
 * export tree. Each test then selects images through their icons, sets transform widgets or engine
 * properties, and either presses Export batch and inspects what lands in out, or calls
 * Engine.buildImage directly through build. The tests share the transform panels, their widgets,
 * the engine's properties and the out folder, so some restore the values they change and several
 * empty out before counting files.
 */
package net.obnelin.rawview.gui;

import static net.obnelin.rawview.gui.GuiTestSupport.*;
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.tree.TreePath;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.BodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;
import net.obnelin.filesystem.local.LocalResource;
import net.obnelin.rawlib.AnotherHighQualityTransformStrategy;
import net.obnelin.rawlib.ExportSamples;
import net.obnelin.rawlib.RawFactory;
import net.obnelin.rawlib.RawFile;
import net.obnelin.rawview.ImageDescriptor;
import net.obnelin.rawview.PropertiesManager;
import net.obnelin.rawview.transformplugins.BufferedImageTransform;

/**
 * 3. Share: the batch export to a folder and by e-mail, as the export window runs it, and the rules of
 * the transforms it applies (Engine.buildImage with Gui.getTransforms()).
 */
public class ExportTest {

    static final Path ROOTS = Paths.get("FSData/roots.properties");
    /**
     * Contents of roots.properties from before the extra root is added; restore writes them back.
     */
    static byte[] roots;
    static File dir, out;
    static Gui gui;
    static ExportWizardGuiWindow w;

    @BeforeClass
    public static void start() throws Exception {
        dir = Files.createTempDirectory("rvexport").toFile();
        out = new File(dir, "out");
        out.mkdir();
        ExportSamples.nef(dir, "a.nef", 1, 1, 250, 8);
        ExportSamples.nef(dir, "b.nef", 6, 1, 250, 8); // right side, top
        ExportSamples.nef(dir, "c.nef", 1, 2, 1, -1); // 2 s
        Files.write(new File(dir, "d.nef").toPath(), new byte[2000]); // no raw file
        ExportSamples.stripDng(dir, "e.dng"); // a raw file that does not decode
        roots = Files.readAllBytes(ROOTS);
        // Appends the temporary folder as local_2 to the saved contents before the program reads
        // the file.
        Files.write(ROOTS, (new String(roots) + "\nlocal_2=" + dir + "\n").getBytes());
        gui = startProgram();
        w = gui.guiExport;
        onEdt(() -> {
            // Tab 2 is the export window, and radioLocal sends the batch to a folder.
            gui.selectTab(2);
            w.radioLocal.doClick();
            // Selecting the folder in the browser tree fills the icon view that select() clicks
            // in.
            gui.guiFileBrowser.getTreeView().tree.setSelectionPath(path(gui.guiFileBrowser.getTreeView(), dir));
            // The export tree's path runs from the root through dir to out, so exported files land
            // in out.
            w.settingsLocal.treeView.tree.setSelectionPath(path(w.settingsLocal.treeView, dir, out));
        });
        idle(300);
    }

    @AfterClass
    public static void restore() throws Exception {
        Files.write(ROOTS, roots);
    }

    /** The tree path of a root folder and its subfolders. */
    static TreePath path(GuiTreeView view, File... folders) {
        // Starts from the model root and, for each folder, appends the child whose label is that
        // folder's name; a name that matches no child leaves the path as it was.
        TreePath p = new TreePath(view.tree.getModel().getRoot());
        for (File f : folders) {
            FolderTreeNode n = (FolderTreeNode) p.getLastPathComponent();
            for (int i = 0; i < n.getChildCount(); i++)
                if (f.getName().equals(n.getChildAt(i).toString())) p = p.pathByAddingChild(n.getChildAt(i));
        }
        return p;
    }

    static <T> List<T> all(Container c, Class<T> type, List<T> found) {
        for (Component k : c.getComponents()) {
            // Collects a match and also searches inside it, so every nested component of the type
            // is found, in depth-first order.
            if (type.isInstance(k)) found.add(type.cast(k));
            if (k instanceof Container) all((Container) k, type, found);
        }
        return found;
    }

    static ParameterPanel panel(String title) {
        // The first panel with that title, or null, on which widget() then fails.
        for (ParameterPanel p : all(w.exportSettingsPanel, ParameterPanel.class, new ArrayList<>()))
            if (p.getTitle().equals(title)) return p;
        return null;
    }

    static <T> T widget(String title, Class<T> type, int i) {
        // The i-th component of the type inside the transform's own panel, counted depth-first;
        // the Resize tests use text fields 0 and 1 as the box and 2 as the percent.
        return all(panel(title).getTransform().getPanel(), type, new ArrayList<>()).get(i);
    }

    /** Selects the named images in the browser, as clicks on their icons do. */
    static void select(String... names) throws Exception {
        // Copies the selection list first, so deselecting icons, which can change that list, does
        // not disturb the loop.
        onEdt(() -> new ArrayList<Object>(SelectionManager.getInstance().getList()).forEach(i -> ((GuiIconViewIcon) i).setSelected(false)));
        for (GuiIconViewIcon i : all(gui.guiFileBrowser.iconView.container, GuiIconViewIcon.class, new ArrayList<>()))
            if (Arrays.asList(names).contains(i.getResource().getName())) click(i, 5, 5, 1);
    }

    /** Presses "Export batch" and waits until the progress dialog is gone. */
    static void exportBatch() throws Exception {
        onEdt(() -> w.exportButton.doClick());
        // Waits while any progress dialog is still displayable, polling 300 times at 100 ms, about
        // 30 s.
        for (int t = 0; t < 300 && Arrays.stream(Window.getWindows()).anyMatch(x -> x instanceof GuiBuildDialog && x.isDisplayable()); t++)
            Thread.sleep(100);
    }

    static ImageDescriptor desc(String name) {
        // Returns null for a file that does not decode, as aFileThatCannotBeOpenedIsSkipped
        // expects for e.dng.
        return gui.getEngine().createImageDescriptor(new LocalResource(new File(dir, name)));
    }

    static BufferedImage preview(ImageDescriptor d) {
        // The untransformed image that each transform's result is compared with.
        return d.getPreview(new AnotherHighQualityTransformStrategy());
    }

    /** Switches on the named transforms only. */
    static void only(String... active) {
        for (ParameterPanel p : all(w.exportSettingsPanel, ParameterPanel.class, new ArrayList<>()))
            p.setActive(Arrays.asList(active).contains(p.getTitle()));
    }

    /** Engine.buildImage with Gui.getTransforms(), the named transforms switched on. */
    static BufferedImage build(ImageDescriptor d, String... active) {
        only(active);
        // Uses the transform list that the export applies, so each check covers what a batch would
        // do with the same settings.
        return gui.getEngine().buildImage(d, gui.getTransforms());
    }

    static int[] pixels(BufferedImage i) {
        return i.getRGB(0, 0, i.getWidth(), i.getHeight(), null, 0, i.getWidth());
    }

    @Test
    public void exportsSelectedImagesToTheFolderWithExif() throws Exception {
        // a click on its on/off icon switches each transform off
        for (ParameterPanel p : all(w.exportSettingsPanel, ParameterPanel.class, new ArrayList<>())) {
            // Switched on first, so the click on the on/off icon at (3, 8) always turns it off;
            // scrolled into view so the title strip can be clicked.
            p.setActive(true);
            onEdt(() -> p.scrollRectToVisible(new Rectangle(p.getSize())));
            idle(100);
            click(p.titlePanel, 3, 8, 1);
            assertFalse(p.isActive());
        }
        // The off state is stored in the engine's properties as no, under a key made from the
        // transform's name.
        assertEquals("no", gui.getEngine().getPropertiesManager().getProperty("transform_active_Resize"));
        select("a.nef", "b.nef");
        // Index 4 is the lowest quality and 0 the highest, so the second a.jpg must be larger than
        // the first.
        onEdt(() -> w.settingsLocal.compressionCombo.setSelectedIndex(4));
        exportBatch();
        long awful = new File(out, "a.jpg").length();
        assertEquals("4", gui.getEngine().getPropertiesManager().getProperty("export_fs_quality"));
        onEdt(() -> w.settingsLocal.compressionCombo.setSelectedIndex(0));
        exportBatch();
        assertTrue(new File(out, "a.jpg").length() > awful);
        // With every transform off, each exported image keeps the preview's size.
        BufferedImage p = preview(desc("a.nef"));
        for (String n : new String[] {"a", "b"}) {
            File f = new File(out, n + ".jpg");
            BufferedImage img = ImageIO.read(f);
            assertEquals(p.getWidth(), img.getWidth());
            assertEquals(p.getHeight(), img.getHeight());
            // Opens the JPEG with the raw library to read back the Exif entries copied from the
            // source file.
            RawFile r = RawFactory.OpenFile(f);
            assertEquals("NIKON CORPORATION", r.getParameter("make"));
            assertEquals("SYNTH TEST", r.getParameter("model"));
            assertEquals("1/250", r.getExif(0x829A).getValue());
            assertEquals("5.6", r.getExif(0x829D).getSemanticValue());
            assertEquals("400", r.getExif(0x8827).getValue());
            byte[] b = Files.readAllBytes(f.toPath());
            // The embedded thumbnail is cut out of the file bytes at the offset and length the
            // reader reports, then decoded; it must be 160 pixels wide.
            int at = (Integer) r.getParameter("thumbnail_quick_jpeg_offset");
            BufferedImage thumb = ImageIO.read(new ByteArrayInputStream(b, at, (Integer) r.getParameter("thumbnail_quick_jpeg_length")));
            assertEquals(160, thumb.getWidth());
        }
    }

    @Test
    public void longExposureKeepsItsShutterSpeed() throws Exception {
        only();
        select("c.nef");
        exportBatch();
        RawFile r = RawFactory.OpenFile(new File(out, "c.jpg"));
        // The entry read from the source file must survive unchanged, and the exposure entry reads
        // 2/1 for the 2 s sample.
        assertEquals(desc("c.nef").getRawFile().getExif(0x9201).getSemanticValue(), r.getExif(0x9201).getSemanticValue());
        assertEquals("2/1", r.getExif(0x829A).getValue());
    }

    @Test
    public void cancelStopsTheBatchAfterTheCurrentImage() throws Exception {
        // a transform that presses Cancel while the first image is being built
        BufferedImageTransform press = new BufferedImageTransform() {
            public String getName() { return "Press cancel"; }
            public BufferedImage apply(ImageDescriptor d, BufferedImage s) {
                try {
                    // Runs while an image is being built and clicks Cancel on every open progress
                    // dialog through the event thread.
                    onEdt(() -> Arrays.stream(Window.getWindows()).filter(x -> x instanceof GuiBuildDialog).forEach(x -> ((GuiBuildDialog) x).cancel.doClick()));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                return s;
            }
            public JPanel getPanel() { return new JPanel(); }
            public boolean isReady() { return true; }
            public void saveParameters(HashMap m) { }
            public void loadParameters(HashMap m) { }
        };
        only();
        // Adds a panel for this single transform; the panel is removed after the batch so that
        // later builds do not run it.
        w.setPluginList(new BufferedImageTransform[] {press});
        // Empties out, so the count below holds only this batch's files.
        for (File f : out.listFiles()) f.delete();
        select("a.nef", "b.nef", "c.nef");
        exportBatch();
        w.exportSettingsPanel.remove(panel("Press cancel"));
        // Three images are selected but one file is written: the image being built when Cancel was
        // pressed still finishes and the rest are skipped; the flag is cleared afterwards, so the
        // next export runs in full.
        assertEquals(1, out.list().length);
        assertFalse(w.shouldCancel);
    }

    @Test
    public void resizeFitsTheBoxOrScalesByPercent() {
        ImageDescriptor d = desc("a.nef");
        BufferedImage p = preview(d);
        widget("Resize", JTextField.class, 0).setText("40");
        widget("Resize", JTextField.class, 1).setText("40");
        widget("Resize", JTextField.class, 2).setText("");
        // A 40 by 40 box with no percent gives width 40 and a height scaled by the same ratio; for
        // a 300 by 200 preview that is 40 * 200 / 300 = 26.
        BufferedImage r = build(d, "Resize");
        assertEquals(40, r.getWidth());
        assertEquals(40 * p.getHeight() / p.getWidth(), r.getHeight());
        widget("Resize", JTextField.class, 2).setText("50");
        // Percent 50 set beside the 40 box wins and halves the preview's height, by integer
        // division.
        assertEquals(p.getHeight() / 2, build(d, "Resize").getHeight());
    }

    @Test
    public void unsharpMaskSharpensUnlessNone() {
        ImageDescriptor d = desc("a.nef");
        BufferedImage p = preview(d);
        // The default setting sharpens, so the pixels differ from the preview's.
        assertFalse(Arrays.equals(pixels(p), pixels(build(d, "Unsharp mask"))));
        widget("Unsharp mask", JComboBox.class, 0).setSelectedIndex(0);
        // With index 0 the transform returns the very same image object, not a copy; index 2 is
        // put back after.
        assertSame(p, build(d, "Unsharp mask"));
        widget("Unsharp mask", JComboBox.class, 0).setSelectedIndex(2);
    }

    @Test
    public void autoOrientationTurnsByTheExifOrientationWhenTicked() {
        ImageDescriptor d = desc("b.nef");
        BufferedImage p = preview(d), r = build(d, "Auto-orientation");
        // The width equals the preview's height, so the image is turned a quarter.
        assertEquals(p.getHeight(), r.getWidth());
        // turned clockwise: the red top is now on the right
        assertTrue(new Color(r.getRGB(r.getWidth() - 2, 5)).getRed() > new Color(r.getRGB(1, 5)).getRed());
        widget("Auto-orientation", JCheckBox.class, 0).setSelected(false);
        // Unticked, the transform returns the same object it was given.
        assertSame(p, build(d, "Auto-orientation"));
        widget("Auto-orientation", JCheckBox.class, 0).setSelected(true);
    }

    @Test
    public void borderFramesOrHalftonesACopy() {
        ImageDescriptor d = desc("a.nef");
        BufferedImage p = preview(d);
        int[] before = pixels(p);
        widget("Border factory", JTextField.class, 0).setText("10");
        BufferedImage r = build(d, "Border factory");
        // With 10 typed, the preview's (5, 5) reads at (20, 20), so the image sits 15 px in, and
        // the width grows by 30, 15 px of frame on each side, with (12, 12) inside the white
        // frame.
        assertEquals(p.getWidth() + 30, r.getWidth());
        assertEquals(Color.WHITE.getRGB(), r.getRGB(12, 12));
        assertEquals(p.getRGB(5, 5), r.getRGB(20, 20));
        // Style 1 makes the edge gray: the pixel at (0, 10) has equal red, green and blue.
        widget("Border factory", JComboBox.class, 0).setSelectedIndex(1);
        r = build(d, "Border factory");
        widget("Border factory", JComboBox.class, 0).setSelectedIndex(0);
        Color edge = new Color(r.getRGB(0, 10));
        assertTrue(edge.getRed() == edge.getGreen() && edge.getGreen() == edge.getBlue());
        // Both the preview and a newly rendered preview are unchanged, so the border is drawn on a
        // copy.
        assertArrayEquals(before, pixels(p));
        assertArrayEquals(before, pixels(preview(d)));
    }

    /** The preview with text stamped at its top-left corner, as the stamper draws it. */
    static int[] stamped(BufferedImage p, String text) {
        // Draws onto a TYPE_INT_RGB copy, then the text with a transparent background and white
        // letters at (0, 0), so the result can be compared pixel for pixel.
        BufferedImage s = new BufferedImage(p.getWidth(), p.getHeight(), BufferedImage.TYPE_INT_RGB);
        s.createGraphics().drawImage(p, 0, 0, null);
        s.createGraphics().drawImage(TextFactory.makeLogo(text, GuiFonts.fontBoldSmall, new Color(0, 0, 0, 0), Color.WHITE), 0, 0, null);
        return pixels(s);
    }

    @Test
    public void textStamperStampsWhatIsChosenOnACopy() {
        ImageDescriptor d = desc("a.nef");
        BufferedImage p = preview(d);
        int[] before = pixels(p);
        JComboBox what = widget("Text stamper", JComboBox.class, 0);
        // Combo 1 at index 0 is the placement that matches the stamped() reference at the top-left
        // corner.
        widget("Text stamper", JComboBox.class, 1).setSelectedIndex(0);
        widget("Text stamper", JTextField.class, 0).setText("RAW");
        assertArrayEquals(stamped(p, "RAW"), pixels(build(d, "Text stamper")));
        what.setSelectedIndex(1);
        // Index 1 stamps the sample's capture date and time, and index 2 the exposure line that
        // follows.
        assertArrayEquals(stamped(p, "2024:05:06 07:08:09"), pixels(build(d, "Text stamper")));
        what.setSelectedIndex(2);
        assertArrayEquals(stamped(p, "1/250 s f/5.6"), pixels(build(d, "Text stamper")));
        what.setSelectedIndex(0);
        // The preview is unchanged after all three builds, so the text is stamped on a copy.
        assertArrayEquals(before, pixels(p));
        assertArrayEquals(before, pixels(preview(d)));
    }

    @Test
    public void emailShowsNotConfiguredUntilTheRowsAreSet() throws Exception {
        PropertiesManager pm = gui.getEngine().getPropertiesManager();
        // Rows 1 to 3 hold the sender name, the sender address and the SMTP host, as mailAccount
        // sets them.
        for (int i = 1; i <= 3; i++) pm.setValue(i, "");
        // With only the name set, the account still counts as not configured.
        pm.setValue(1, "Ann");
        w.settingsMail.update();
        assertFalse(w.settingsMail.isConfigured());
        assertEquals("No account configured", w.settingsMail.configureLabel.getText());
    }

    /** Ann's mail account, sending through the SMTP port given, and no transform on. */
    static void mailAccount(int port) {
        // The SMTP port goes in as the mail.smtp.port system property.
        System.setProperty("mail.smtp.port", "" + port);
        PropertiesManager pm = gui.getEngine().getPropertiesManager();
        pm.setValue(1, "Ann Sender");
        pm.setValue(2, "ann@example.org");
        pm.setValue(3, "127.0.0.1");
        only();
    }

    @Test
    public void emailsTheBatchAsOneMessage() throws Exception {
        // Port 0 with dynamicPort lets GreenMail bind a free port, read back below.
        GreenMail mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
        mail.start();
        try {
            mailAccount(mail.getSmtp().getPort());
            onEdt(() -> {
                w.settingsMail.update();
                w.radioMedia.doClick();
                w.settingsMail.addressField.setText("bob@example.org");
                w.settingsMail.subjectField.setText("Two photos");
                w.settingsMail.messageArea.setText("Here they are.");
            });
            assertEquals("Account : Ann Sender", w.settingsMail.configureLabel.getText());
            select("a.nef", "b.nef");
            exportBatch();
            // Back to folder export before the asserts, so a failure does not leave later tests
            // sending mail.
            onEdt(() -> w.radioLocal.doClick());
            // Waits up to 20 s for exactly one message.
            assertTrue(mail.waitForIncomingEmail(20000, 1));
            MimeMessage m = mail.getReceivedMessages()[0];
            assertEquals("Two photos", m.getSubject());
            // The sender is formatted as name followed by the address in angle brackets.
            assertEquals("Ann Sender <ann@example.org>", m.getFrom()[0].toString());
            assertEquals("bob@example.org", m.getAllRecipients()[0].toString());
            // parsed from its stream: javax.mail's handlers on the class path do not fit jakarta.mail
            MimeMultipart mp = new MimeMultipart(new ByteArrayDataSource(m.getInputStream(), m.getContentType()));
            // Three parts: the message text first, then one JPEG per selected image.
            assertEquals(3, mp.getCount());
            assertEquals("Here they are.", new String(mp.getBodyPart(0).getInputStream().readAllBytes()));
            for (int i = 1; i < 3; i++) {
                BodyPart b = mp.getBodyPart(i);
                assertTrue(b.getContentType(), b.isMimeType("image/jpeg"));
                assertNotNull(ImageIO.read(b.getInputStream()));
            }
        } finally {
            mail.stop();
        }
    }

    @Test
    public void resizeByPercentNeedsNoBoxAndKeepsAPixel() {
        ImageDescriptor d = desc("a.nef");
        BufferedImage p = preview(d);
        widget("Resize", JTextField.class, 0).setText("");
        widget("Resize", JTextField.class, 2).setText("50");
        // With the box empty, 50 percent still halves the width, so the percent works on its own.
        assertEquals(p.getWidth() / 2, build(d, "Resize").getWidth());
        widget("Resize", JTextField.class, 2).setText("0");
        // 0 percent would give 0 pixels; the result keeps a height of at least 1.
        assertEquals(1, build(d, "Resize").getHeight());
        // Restores an 800 box and an empty percent for later builds.
        widget("Resize", JTextField.class, 0).setText("800");
        widget("Resize", JTextField.class, 2).setText("");
    }

    @Test
    public void tiffChosenIsWrittenAsTiff() throws Exception {
        only();
        select("a.nef");
        // Index 1 writes TIFF with a .tif name; index 0 is put back right after the batch.
        onEdt(() -> w.settingsLocal.formatCombo.setSelectedIndex(1));
        exportBatch();
        onEdt(() -> w.settingsLocal.formatCombo.setSelectedIndex(0));
        BufferedImage img = ImageIO.read(new File(out, "a.tif"));
        assertEquals(preview(desc("a.nef")).getWidth(), img.getWidth());
    }

    @Test
    public void noFolderChosenIsNotReportedAsWritten() throws Exception {
        TreePath p = w.settingsLocal.treeView.tree.getSelectionPath();
        onEdt(() -> w.settingsLocal.treeView.tree.clearSelection());
        // sendFile is called directly with no export folder selected and must report false; the
        // selection is put back after.
        boolean sent = w.settingsLocal.sendFile(desc("a.nef"));
        onEdt(() -> w.settingsLocal.treeView.tree.setSelectionPath(p));
        assertFalse(sent);
    }

    @Test
    public void emailThatCannotBeSentIsReported() throws Exception {
        // A port taken and released at once, so connecting to it is refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        mailAccount(closed.getLocalPort());
        onEdt(() -> {
            w.radioMedia.doClick();
            w.settingsMail.addressField.setText("bob@example.org");
        });
        select("a.nef");
        exportBatch();
        onEdt(() -> w.radioLocal.doClick());
        String[] shown = {null};
        // Polls up to 10 s for the error dialog, reads its message and presses its button to close
        // it.
        for (int t = 0; t < 100 && shown[0] == null; t++, Thread.sleep(100))
            for (Window x : Window.getWindows())
                if (x instanceof JDialog && x.isShowing() && "RawView - Error".equals(((JDialog) x).getTitle()))
                    onEdt(() -> {
                        shown[0] = "" + find((JDialog) x, JOptionPane.class).getMessage();
                        find((JDialog) x, JButton.class).doClick();
                    });
        assertTrue(shown[0], shown[0] != null && shown[0].startsWith("Could not send the e-mail - "));
    }

    @Test
    public void aFileThatCannotBeOpenedIsSkipped() throws Exception {
        only();
        for (File f : out.listFiles()) f.delete();
        // The DNG yields no descriptor, so the batch cannot build it.
        assertNull(desc("e.dng"));
        select("a.nef", "d.nef", "e.dng");
        exportBatch();
        // No progress dialog is left open after the two failures.
        assertFalse(Arrays.stream(Window.getWindows()).anyMatch(x -> x instanceof GuiBuildDialog && x.isDisplayable()));
        // Only a.jpg is written: d.nef and e.dng are skipped without stopping the batch.
        assertEquals(List.of("a.jpg"), List.of(out.list()));
    }
}
