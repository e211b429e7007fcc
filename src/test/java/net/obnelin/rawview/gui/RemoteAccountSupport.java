package net.obnelin.rawview.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

import net.obnelin.filesystem.Resource;
import net.obnelin.filesystem.TTLFS;
import net.obnelin.rawview.Engine;
import net.obnelin.rawlib.RawSamples;

/**
 * For the FTP and SFTP account tests: the account in FSData/roots.properties, a user answering
 * the program's dialogs, and small sample files.
 */
public class RemoteAccountSupport {

    /**
     * A relative path, so it resolves against the directory the tests are run from.
     */
    static final Path ROOTS = new File("FSData/roots.properties").toPath();
    /**
     * Null until startWithAccount has read the file, so restoreRoots writes nothing when the start
     * failed before that.
     */
    static byte[] savedRoots;
    /** What the user types into a password dialog. */
    static volatile String password = "secret";
    /** Title and message of each dialog the user answered. */
    static final List<String> dialogs = Collections.synchronizedList(new ArrayList<>());

    /** Adds the account line to roots.properties (see restoreRoots), then starts the user and the program. */
    static Gui startWithAccount(String account) throws Exception {
        // The bytes are kept before the account line goes in, so restoreRoots can put the file
        // back exactly.
        savedRoots = Files.readAllBytes(ROOTS);
        Files.write(ROOTS, (new String(savedRoots) + "\n" + account + "\n").getBytes());
        // The user starts before the program so dialogs shown during start-up are answered as
        // well.
        Thread user = new Thread(RemoteAccountSupport::answerDialogs);
        // A daemon, so its endless loop does not keep the JVM alive after the tests.
        user.setDaemon(true);
        user.start();
        return GuiTestSupport.startProgram();
    }

    static void restoreRoots() throws Exception {
        if (savedRoots != null) {
            Files.write(ROOTS, savedRoots);
        }
    }

    /** Types the password where one is asked and presses the first button (OK, Yes) of every option pane. */
    static void answerDialogs() {
        // Polls every 100 ms and ends only when interrupted.
        while (true) {
            for (Window w : Window.getWindows()) {
                JOptionPane pane = w instanceof JDialog && w.isShowing() ? GuiTestSupport.find((JDialog) w, JOptionPane.class) : null;
                if (pane != null) {
                    try {
                        // The pane is read and its components driven on the event thread.
                        GuiTestSupport.onEdt(() -> {
                            Object m = pane.getMessage();
                            // An array message is taken to begin with a JLabel, the password
                            // prompt. The entry is "title: message", which asked matches by
                            // prefix.
                            dialogs.add(((JDialog) w).getTitle() + ": " + (m instanceof Object[] ? ((JLabel) ((Object[]) m)[0]).getText() : m));
                            JPasswordField field = GuiTestSupport.find(pane, JPasswordField.class);
                            // Without a password field the loop runs over no characters, so field
                            // is never used.
                            for (char c : (field == null ? "" : password).toCharArray()) {
                                // Sent as KEY_TYPED events, so the field's own key handling
                                // inserts each character.
                                field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, c));
                            }
                            GuiTestSupport.find(pane, JButton.class).doClick();
                        });
                    } catch (Exception e) {
                        // The dialog is still showing, so the next pass tries it again.
                        e.printStackTrace();
                    }
                }
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Lists the account's root in a new file system with a wrong password; true when the error dialog began with message. */
    static boolean refusedLoginReported(String rootName, String message) {
        // A file system of its own, apart from the one the Engine holds.
        TTLFS fs = new TTLFS("other");
        fs.setErrorListener(Engine.getInstance());
        password = "wrong";
        try {
            root(fs, rootName).getChildren();
        } finally {
            // Reset in finally, so later logins get the right password even when the listing
            // throws.
            password = "secret";
        }
        return asked("RawView - Error: " + message);
    }

    /** Whether a dialog beginning so was shown. */
    static boolean asked(String start) {
        return dialogs.stream().anyMatch(d -> d.startsWith(start));
    }

    /**
     * Gives up without failing after 200 × 100 ms = 20 s; callers assert afterwards.
     */
    static void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
    }

    static Resource root(TTLFS fs, String name) {
        return find(fs.getRoots(), name);
    }

    static Resource child(Resource container, String name) {
        return find(container.getChildrenList(), name);
    }

    /**
     * The first exact name match, or null when nothing matches.
     */
    private static Resource find(Collection resources, String name) {
        for (Object r : resources) {
            if (((Resource) r).getFileName().equals(name)) {
                return (Resource) r;
            }
        }
        return null;
    }

    static List<String> names(Resource container) {
        List<String> names = new ArrayList<>();
        for (Object r : container.getChildrenList()) {
            names.add(((Resource) r).getFileName());
        }
        // Sorted so results can be compared whatever order the listing used.
        Collections.sort(names);
        return names;
    }

    /** The thumbnail ThumbnailManager loads for the resource, or null. */
    static BufferedImage thumbnail(Resource r) throws Exception {
        // Capacity 1: a second offer is refused, so the first image delivered is kept.
        BlockingQueue<BufferedImage> loaded = new ArrayBlockingQueue<>(1);
        ThumbnailManager.getInstance().acquire(r, loaded::offer);
        // Null when no image arrives within 20 s.
        return loaded.poll(20, TimeUnit.SECONDS);
    }

    /**
     * A copy of two.nef, not yet cached, made by withThumb with a thumb file: one whose thumb file
     * is missing on the server gets no thumbnail, not the last one downloaded.
     */
    static void missingThumbFileGivesNone(Function<String, Resource> withThumb) throws Exception {
        // 10 is the width of the 10×6 JPEG the tests store as two.thm.
        assertEquals(10, thumbnail(withThumb.apply("two.thm")).getWidth());
        Resource gone = withThumb.apply("gone.thm");
        // The load is started and not waited for; the next line checks that a good load after it
        // still gives the right image.
        ThumbnailManager.getInstance().acquire(gone, image -> { });
        assertEquals(10, thumbnail(withThumb.apply("two.thm")).getWidth());
        assertFalse(ThumbnailManager.getInstance().isLoaded(gone));
    }

    /** Writes RawSamples' NEF into the folder under the name. */
    static void nef(Path dir, String name) throws Exception {
        Files.move(RawSamples.nef(dir.toFile()).toPath(), dir.resolve(name));
    }
}
