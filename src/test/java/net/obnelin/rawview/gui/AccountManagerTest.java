/*
 * Drives the account manager dialog on a started program and checks that the accounts it keeps
 * become the top-level nodes of both the file browser tree and the export window's local tree. The
 * class reads roots.properties before the program starts and writes those bytes back after all
 * tests, because each test saves accounts into that file through the dialog. Each test opens the
 * dialog from the first File menu item and feeds it clicks and Enter-ended fields on the event
 * thread. It then waits briefly and reads the root names back from the trees.
 */
package net.obnelin.rawview.gui;

import static net.obnelin.rawview.gui.GuiTestSupport.idle;
import static net.obnelin.rawview.gui.GuiTestSupport.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeModel;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** File > Account manager: the accounts kept become the roots of the browser and export trees. */
public class AccountManagerTest {

    static final File ROOTS = new File("FSData/roots.properties");
    static byte[] original;
    static Gui gui;

    @BeforeClass
    public static void start() throws Exception {
        // Taken before the program starts, so the contents from before the tests survive whatever
        // accounts the tests save.
        original = Files.readAllBytes(ROOTS.toPath());
        gui = GuiTestSupport.startProgram();
    }

    @AfterClass
    public static void restore() throws Exception {
        // Puts the saved bytes back so that accounts added here do not stay as roots for later
        // runs.
        Files.write(ROOTS.toPath(), original);
    }

    /** Clicks File > item (the modal dialog blocks that event) and returns the dialog once it shows. */
    static <T extends Window> T open(int item, Class<T> type) throws Exception {
        // Queued without waiting, so the test thread stays free to find and drive the dialog while
        // the click is still inside its modal loop.
        SwingUtilities.invokeLater(() -> Gui.getInstance().getJMenuBar().getMenu(0).getItem(item).doClick());
        return showing(type);
    }

    static <T extends Window> T showing(Class<T> type) throws Exception {
        // Polls 100 times with a 100 ms sleep, about 10 s in all, before failing; the sleep sits
        // in the update clause, so it runs only after a round that found nothing.
        for (int i = 0; i < 100; i++, Thread.sleep(100)) {
            for (Window w : Window.getWindows()) {
                // isShowing leaves out dialogs of the same type from earlier tests that
                // Window.getWindows() still lists after they were closed.
                if (type.isInstance(w) && w.isShowing()) {
                    return type.cast(w);
                }
            }
        }
        throw new AssertionError(type.getSimpleName() + " does not show");
    }

    static List<String> roots(GuiTreeView view) {
        TreeModel m = view.tree.getModel();
        List<String> names = new ArrayList<>();
        // Reads only the root's direct children, which are the accounts, and takes each name from
        // the node's toString.
        for (int i = 0; i < m.getChildCount(m.getRoot()); i++) {
            names.add(m.getChild(m.getRoot(), i).toString());
        }
        return names;
    }

    /** Add, pick the type, type the address and user name, each ended with Enter. */
    static void add(GuiAccountManager d, int type, String address, String user) {
        // New comes first, so the type and the fields set next land on a fresh account rather than
        // on the one selected.
        d.newButton.doClick();
        d.typeCombo.setSelectedIndex(type);
        enter(d.addressField, address);
        // Local accounts, type 0 in these tests, are added with no user, so the user field is left
        // untouched.
        if (user != null) {
            enter(d.userField, user);
        }
    }

    static void enter(JTextField field, String text) {
        field.setText(text);
        // postActionEvent fires the field's ActionListeners as pressing Enter does, so the value
        // is committed the way a user's Enter commits it.
        field.postActionEvent();
    }

    @Test
    public void accountsAddedEditedAndDeletedBecomeTheRoots() throws Exception {
        // A real folder, because the root of a local account is named after its folder, as the
        // dir.getName() checks below expect.
        File dir = Files.createTempDirectory("account").toFile();
        dir.deleteOnExit();
        GuiAccountManager d = open(0, GuiAccountManager.class);
        onEdt(() -> {
            add(d, 0, dir.getPath(), null);
            add(d, 1, "127.0.0.1", "me");
            add(d, 2, "127.0.0.1", "you");
            d.okButton.doClick();
        });
        // Gives the rebuild after OK time to finish before the roots are read.
        idle(300);
        String ftp = "FTP host : 127.0.0.1 user : me";
        List<String> roots = roots(gui.guiFileBrowser.getTreeView());
        assertTrue(roots.toString(), roots.contains(dir.getName()) && roots.contains(ftp)
                && roots.contains("SFTP host : 127.0.0.1 user : you"));
        // The export tree must list the same roots as the browser, in the same order.
        assertEquals(roots, roots(gui.guiExport.settingsLocal.treeView));

        GuiAccountManager d2 = open(0, GuiAccountManager.class);
        onEdt(() -> {
            // Combo items are labelled by type and host, so the FTP and SFTP accounts on the same
            // host stay separate items.
            d2.accountCombo.setSelectedItem("ftp - 127.0.0.1");
            d2.deleteButton.doClick();
            d2.accountCombo.setSelectedItem("sftp - 127.0.0.1");
            enter(d2.userField, "them");
            d2.okButton.doClick();
        });
        idle(300);
        roots = roots(gui.guiFileBrowser.getTreeView());
        assertFalse(roots.toString(), roots.contains(ftp));
        assertTrue(roots.toString(), roots.contains("SFTP host : 127.0.0.1 user : them") && roots.contains(dir.getName()));
        assertEquals(roots, roots(gui.guiExport.settingsLocal.treeView));
    }

    @Test
    public void closingWithTheWindowsXKeepsTheEdits() throws Exception {
        File dir = Files.createTempDirectory("closed").toFile();
        dir.deleteOnExit();
        GuiAccountManager d = open(0, GuiAccountManager.class);
        onEdt(() -> {
            add(d, 0, dir.getPath(), null);
            // A WINDOW_CLOSING event is what the title bar's close button sends; the test expects
            // it to save the way OK does.
            d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING));
        });
        idle(300);
        // Checks the saved file as well as the tree, so closing must both store the account and
        // refresh the roots.
        assertTrue(new String(Files.readAllBytes(ROOTS.toPath())).contains(dir.getName()));
        assertTrue(roots(gui.guiFileBrowser.getTreeView()).contains(dir.getName()));
    }

    /** Types each character at the caret and releases its key. */
    static void type(JTextField field, String text) {
        for (char c : text.toCharArray()) {
            // KEY_TYPED inserts the character at the caret; the KEY_RELEASED that follows carries
            // the real key code for listeners that react on release.
            field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c));
            field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.getExtendedKeyCodeForChar(c), c));
        }
    }

    @Test
    public void withNoAccountsDeleteTypingAndTheTypeChoiceWaitForAdd() throws Exception {
        GuiAccountManager d = open(0, GuiAccountManager.class);
        onEdt(() -> {
            // Empties the list, so the Delete, the typing and the type choice below all happen
            // with no account selected.
            while (d.accountCombo.getItemCount() > 0) {
                d.deleteButton.doClick();
            }
            // One more Delete on an empty list must do no harm.
            d.deleteButton.doClick();
            type(d.addressField, "x");
            d.typeCombo.setSelectedIndex(2);
            d.newButton.doClick();
            enter(d.addressField, "127.0.0.2");
            d.okButton.doClick();
        });
        idle(300);
        // Only the account made after New survives: the stray x typed earlier does not become an
        // account, and the SFTP type chosen before New still applies to it; the user part is empty
        // because no user was entered.
        assertEquals(List.of("SFTP host : 127.0.0.2 user : "), roots(gui.guiFileBrowser.getTreeView()));
    }

    @Test
    public void typingInsideAFieldKeepsTheCaret() throws Exception {
        GuiAccountManager d = open(0, GuiAccountManager.class);
        onEdt(() -> {
            add(d, 1, "7.0.0.3", "me");
            d.addressField.setCaretPosition(0);
            type(d.addressField, "12");
            d.okButton.doClick();
        });
        idle(300);
        assertEquals("127.0.0.3", d.addressField.getText());
    }
}
