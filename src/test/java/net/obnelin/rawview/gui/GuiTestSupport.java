package net.obnelin.rawview.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.io.File;
import java.security.Permission;

import javax.swing.SwingUtilities;

import net.obnelin.rawview.RawView;

/**
 * Starts the program as RawView.main does, under the test's X display, and drives it as a user
 * would. Each test class runs in its own JVM (see the surefire settings), so the singletons start
 * fresh.
 */
public class GuiTestSupport {

    public static final File SETTINGS = new File("FSData/rawview.properties");

    /** Starts Engine and Gui with no stored preferences, and lets the window paint. */
    public static Gui startProgram() throws Exception {
        // No settings file means the program starts with default preferences and window size.
        SETTINGS.delete();
        RawView.main(new String[0]);
        idle(500);
        return Gui.getInstance();
    }

    /**
     * Runs an action that ends with System.exit (closing the window, File > Exit) on the event
     * thread, with the exit refused so the test's JVM stays; returns whether exit was called.
     */
    @SuppressWarnings("removal")
    public static boolean runUntilExit(Runnable action) throws Exception {
        boolean[] exited = {false};
        // Every permission is allowed except exit, which is recorded and refused.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission perm) {
            }

            // The exception ends the action on the event thread and reaches invokeAndWait wrapped.
            public void checkExit(int status) {
                exited[0] = true;
                throw new SecurityException("exit " + status);
            }
        });
        try {
            onEdt(action);
        } catch (Exception refused) {
            // the refused exit
        } finally {
            // Removed in finally, so a failing action never leaves exit blocked.
            System.setSecurityManager(null);
        }
        return exited[0];
    }

    /** Runs on the event thread and waits. */
    public static void onEdt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    /** Lets queued events and repaints run. */
    public static void idle(long millis) throws Exception {
        // The empty run before and after the sleep flushes events queued before and during it.
        onEdt(() -> { });
        Thread.sleep(millis);
        onEdt(() -> { });
    }

    /** A press, release and click at x,y; clickCount 2 for a double click. */
    public static void click(Component c, int x, int y, int clickCount) throws Exception {
        onEdt(() -> {
            long now = System.currentTimeMillis();
            for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED}) {
                // All three events, so both press and click listeners see a click; they are
                // delivered synchronously on the event thread.
                c.dispatchEvent(new MouseEvent(c, id, now, 0, x, y, clickCount, false, MouseEvent.BUTTON1));
            }
        });
        idle(100);
    }

    /** The first component of the given type under root, depth first, or null. */
    public static <T> T find(Container root, Class<T> type) {
        for (Component c : root.getComponents()) {
            // A matching container is returned before its own children are searched.
            if (type.isInstance(c)) {
                return type.cast(c);
            }
            if (c instanceof Container) {
                T found = find((Container) c, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
