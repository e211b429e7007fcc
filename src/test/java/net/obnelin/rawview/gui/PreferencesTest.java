/*
 * Checks that a value typed into the Preferences table survives a restart, and that the dialog has
 * the right title. The program is started once with no stored settings. After the edit, the dialog
 * is closed and then the main window, whose exit is refused so the JVM stays. A new
 * PropertiesManager then reads the stored value.
 */
package net.obnelin.rawview.gui;

import static net.obnelin.rawview.gui.GuiTestSupport.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.WindowEvent;

import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.Test;

import net.obnelin.rawview.PropertiesManager;

/** File > Preferences: values typed in the table are kept across a restart. */
public class PreferencesTest {

    static Gui gui;

    @BeforeClass
    public static void start() throws Exception {
        // Deletes any stored settings first, so the edit is the only stored value.
        gui = GuiTestSupport.startProgram();
    }

    static GuiPropertiesDialog open() throws Exception {
        // Opens the dialog through AccountManagerTest's helper with index 1.
        return AccountManagerTest.open(1, GuiPropertiesDialog.class);
    }

    static void close(GuiPropertiesDialog d) throws Exception {
        // Sent on the event thread as if the user closed the window.
        onEdt(() -> d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING)));
    }

    @Test
    public void typedPreferenceIsThereAfterARestart() throws Exception {
        GuiPropertiesDialog d = open();
        JTable table = d.propertiesTable;
        onEdt(() -> {
            table.editCellAt(3, 1);
            ((JTextField) table.getEditorComponent()).setText("smtp.localhost");
            // Stopping the edit commits the typed text to the table model; without it the value
            // would stay in the editor.
            table.getCellEditor().stopCellEditing();
        });
        close(d);
        // Closing the main window must reach System.exit, on the path that stores the settings.
        assertTrue(GuiTestSupport.runUntilExit(() -> gui.dispatchEvent(new WindowEvent(gui, WindowEvent.WINDOW_CLOSING))));
        // A new PropertiesManager reads the settings as at the next start; row 3 must hold the
        // typed host.
        assertEquals("smtp.localhost", new PropertiesManager().getValue(3));
    }

    @Test
    public void titleShowsWhileOpen() throws Exception {
        GuiPropertiesDialog d = open();
        assertEquals("RawView - Properties", d.getTitle());
        close(d);
    }
}
