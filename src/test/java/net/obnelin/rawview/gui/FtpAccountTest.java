/*
 * Serves two folders of sample files from an in-process FTP server and checks that the program's
 * FTP account lists, downloads, thumbnails and uploads them. The class setup builds the folders,
 * starts the server for user bob, adds the account to the program's roots and starts the program.
 * A helper thread answers each dialog, typing the password and pressing OK, and records it. Each
 * test then reaches the server through the account's root resource, or through a new TTLFS when it
 * needs a separate login.
 */
package net.obnelin.rawview.gui;

import static net.obnelin.rawview.gui.RemoteAccountSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import net.obnelin.filesystem.Resource;
import net.obnelin.filesystem.TTLFS;
import net.obnelin.filesystem.ftp.FtpResource;
import net.obnelin.rawlib.RawSamples;
import net.obnelin.rawview.Engine;

/** An FTP account (bob@127.0.0.1, an in-process server on port 21) browsed, opened and written to. */
public class FtpAccountTest {

    /**
     * Temporary directory that the server uses as bob's home; tests check uploads by reading files
     * under it.
     */
    static Path top;
    static FtpServer server;
    /**
     * Account root in the Engine's file system, shared by all tests.
     */
    static Resource root;

    @BeforeClass
    public static void start() throws Exception {
        top = Files.createTempDirectory("ftp");
        // Each entry is folder, base name and thumbnail width: {"a","one","8"} gives a/one.nef and
        // a/one.thm, an 8-pixel-wide JPEG that is 6 pixels high.
        for (String[] f : new String[][] {{"a", "one", "8"}, {"b", "two", "10"}}) {
            Path dir = Files.createDirectory(top.resolve(f[0]));
            nef(dir, f[1] + ".nef");
            Files.write(dir.resolve(f[1] + ".thm"), RawSamples.jpeg(Integer.parseInt(f[2]), 6, false));
        }
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(21);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("bob");
        user.setPassword("secret");
        user.setHomeDirectory(top.toString());
        // WritePermission lets the upload tests create files in bob's home.
        user.setAuthorities(List.of(new WritePermission()));
        factory.getUserManager().save(user);
        server = factory.createServer();
        server.start();
        // The account line is added to roots.properties and the dialog-answering thread is started
        // before the program reads its roots.
        startWithAccount("ftp_7=bob@127.0.0.1");
        root = root(Engine.getInstance().getFs(), "FTP host : 127.0.0.1 user : bob");
    }

    @AfterClass
    public static void stop() throws Exception {
        // Puts roots.properties back as it was before the account line was added.
        restoreRoots();
        server.stop();
    }

    @Test
    public void listsOpensAndThumbnailsAfterListingAnotherFolder() throws Exception {
        assertEquals(Arrays.asList("a", "b"), names(root));
        Resource one = child(child(root, "a"), "one.nef");
        assertTrue(names(child(root, "b")).containsAll(Arrays.asList("two.nef", "two.thm")));
        // Listing the root made the program ask for the password, which the helper thread answered
        // with "secret".
        assertTrue(dialogs.toString(), asked("FTP login: "));

        new File("tmp/sftpcach.thm").delete();
        // 8 is the width given for one.thm in the setup.
        assertEquals(8, thumbnail(one).getWidth());
        assertNotNull(Engine.getInstance().createImageDescriptor(one));
        // Opening the image leaves tmp/one.nef, which must match the served file byte for byte.
        assertArrayEquals(Files.readAllBytes(top.resolve("a/one.nef")), Files.readAllBytes(new File("tmp/one.nef").toPath()));
    }

    @Test
    public void uploadsIntoTheFolder() throws Exception {
        File local = File.createTempFile("export", ".jpg");
        Files.write(local.toPath(), "exported".getBytes());
        ((FtpResource) child(root, "b")).newInstance(local, "one.jpg");
        assertArrayEquals("exported".getBytes(), Files.readAllBytes(top.resolve("b/one.jpg")));
    }

    @Test
    public void refusedLoginIsReported() throws Exception {
        // A login with the wrong password must raise an error dialog carrying FTP reply 530 (not
        // logged in).
        assertTrue(dialogs.toString(), refusedLoginReported(root.getFileName(), "(FTP) Error while trying connect - 530"));
    }

    @Test
    public void passwordIsAskedAgainAfterARefusedLogin() throws Exception {
        // A new TTLFS makes its own login instead of reusing the main file system's.
        Resource other = root(new TTLFS("other"), root.getFileName());
        password = "wrong";
        try {
            other.getChildren();
        } finally {
            // Restored in finally so later dialogs get the right password even if the listing
            // throws.
            password = "secret";
        }
        // Listing again succeeds, so the password was asked again and "secret" accepted.
        assertTrue(names(other).contains("a"));
    }

    @Test
    public void failedUploadsAreReportedAndAGoneFolderListsNothing() throws Exception {
        File local = File.createTempFile("export", ".jpg");
        ((FtpResource) child(root, "b")).newInstance(local, "none/up.jpg");
        // The folder "none" does not exist, so the upload fails and an error dialog is shown.
        assertTrue(dialogs.toString(), asked("RawView - Error: (FTP) Could not send the file"));

        Files.createDirectory(top.resolve("c"));
        // Looked up through a new TTLFS, after c was created on disk.
        Resource c = child(root(new TTLFS("other"), root.getFileName()), "c");
        Files.delete(top.resolve("c"));
        // c is gone on the server, so its listing is empty instead of failing.
        assertEquals(List.of(), names(c));
        ((FtpResource) c).newInstance(local, "lost.jpg");
        // The upload into the deleted folder must not land in bob's home instead.
        assertFalse(Files.exists(top.resolve("lost.jpg")));
    }

    /** A copy of the listed file, not yet cached, with the given thumb file. */
    static FtpResource fresh(FtpResource r, String thumb) {
        // A separate FtpResource for the same accessor, name and path, with its own thumb file.
        FtpResource f = new FtpResource(r.getAccessor(), r.getFileName(), r.getPath());
        f.setThumbFile(thumb);
        return f;
    }

    @Test
    public void aMissingThumbFileIsNotReadFromTheLastDownload() throws Exception {
        FtpResource two = (FtpResource) child(child(root, "b"), "two.nef");
        // two.thm gives width 10; a copy pointing at gone.thm must not get two.thm's image.
        missingThumbFileGivesNone(thumb -> fresh(two, thumb));
    }
}
