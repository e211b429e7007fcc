/*
 * Runs an in-process SSH server with an SFTP subsystem over a temporary folder tree, then starts
 * the program with one SFTP account on that server and checks browsing, thumbnails, opening,
 * uploads, error dialogs and the host-key question. The static fields are set once in start and
 * shared by every test, so each test relies on the server and program still running; stop undoes
 * the account setup and shuts the server down. The tests read and write the same remote files in
 * any order, so the listing checks use containsAll and tolerate the up.jpg files that
 * uploadsUnderItsName adds.
 */
package net.obnelin.rawview.gui;

import static net.obnelin.rawview.gui.RemoteAccountSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.List;

import javax.swing.JTree;

import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.cipher.BuiltinCiphers;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.common.mac.BuiltinMacs;
import org.apache.sshd.common.signature.BuiltinSignatures;
import org.apache.sshd.server.ServerBuilder;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.sftp.server.SftpSubsystem;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import net.obnelin.filesystem.Resource;
import net.obnelin.filesystem.TTLFS;
import net.obnelin.filesystem.sftp.SftpFSAccessor;
import net.obnelin.filesystem.sftp.SftpResource;
import net.obnelin.rawlib.RawSamples;
import net.obnelin.rawview.Engine;

/**
 * An SFTP account (bob@127.0.0.1, an in-process server on port 22 speaking the old algorithms of
 * the JSch in the build; bob's home is /home/bob) browsed, opened and written to.
 */
public class SftpAccountTest {

    /**
     * The server-side home folder, read directly by the tests to compare against what the program
     * downloaded or uploaded.
     */
    static Path home;
    static SshServer sshd;
    static Gui gui;
    /**
     * The account's root resource, found in the engine's file system by its display label; tests
     * reach remote files from it with child.
     */
    static Resource root;

    @BeforeClass
    public static void start() throws Exception {
        // This temporary folder becomes the root of the server's virtual file system (see
        // setFileSystemFactory), so the remote path /home/bob maps to top/home/bob.
        Path top = Files.createTempDirectory("sftp");
        home = Files.createDirectories(top.resolve("home/bob"));
        nef(home, "root.nef");
        nef(Files.createDirectory(home.resolve("pics")), "two.nef");
        // The .thm is a 10-pixel-wide JPEG beside two.nef; that width is what the thumbnail check
        // for two.nef expects.
        Files.write(home.resolve("pics/two.thm"), RawSamples.jpeg(10, 6, false));
        // The content is irrelevant; only the folder and file names, both with spaces, are
        // checked.
        Files.write(Files.createDirectory(home.resolve("my pics")).resolve("a b.txt"), new byte[1]);
        sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(22);
        // A new host key is made on every run, so the key is always unknown to the client and the
        // host-key question is asked.
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(2048);
        sshd.setKeyPairProvider(KeyPairProvider.wrap(rsa.generateKeyPair()));
        // Only one key exchange, cipher, MAC and signature are offered, so a client that lacks any
        // of them fails negotiation.
        sshd.setKeyExchangeFactories(NamedFactory.setUpTransformedFactories(false, List.of(BuiltinDHFactories.dhg1), ServerBuilder.DH2KEX));
        sshd.setCipherFactories(List.of(BuiltinCiphers.tripledescbc));
        sshd.setMacFactories(List.of(BuiltinMacs.hmacsha1));
        sshd.setSignatureFactories(List.of(BuiltinSignatures.rsa));
        // Only this one user and password pair is accepted; any other login is refused, which
        // refusedPasswordIsReported relies on.
        sshd.setPasswordAuthenticator((user, pw, session) -> "bob".equals(user) && "secret".equals(pw));
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(top));
        sshd.setSubsystemFactories(List.of(new SftpSubsystemFactory() {
            public Command createSubsystem(ChannelSession channel) {
                return new SftpSubsystem(channel, this) {
                    public void setFileSystem(FileSystem fs) {
                        super.setFileSystem(fs);
                        // The default directory is set after the file system is in place, so
                        // relative paths such as "up.jpg" or "pics/" resolve under the user's home
                        // rather than the virtual root.
                        defaultDir = fs.getPath("/home/bob");
                    }
                };
            }
        }));
        // The server must be listening before the program starts with the account.
        sshd.start();
        gui = startWithAccount("sftp_8=bob@127.0.0.1");
        // The label must match exactly the text the program shows for this account, or no root is
        // found.
        root = root(Engine.getInstance().getFs(), "SFTP host : 127.0.0.1 user : bob");
    }

    @AfterClass
    public static void stop() throws Exception {
        restoreRoots();
        sshd.stop();
    }

    @Test
    public void listsBothLevelsOpensAndThumbnails() throws Exception {
        // selecting the account in the tree shows the root's raw file
        JTree tree = gui.guiFileBrowser.getTreeView().tree;
        // The selection is made on the event thread; resources are compared by identity, so only
        // the node holding this exact root object is selected.
        GuiTestSupport.onEdt(() -> {
            for (int row = 0; row < tree.getRowCount(); row++) {
                if (((FolderTreeNode) tree.getPathForRow(row).getLastPathComponent()).getResource() == root) {
                    tree.setSelectionRow(row);
                }
            }
        });
        // Selecting the root makes the first connection, which asks for the unknown host key and
        // then the login; on failure the recorded dialogs are printed.
        assertTrue(dialogs.toString(), asked("SFTP host key: ") && asked("SFTP login: "));
        GuiIconViewIcon icon = GuiTestSupport.find(gui.guiFileBrowser.iconView.container, GuiIconViewIcon.class);
        assertEquals("root.nef", icon.resource.getFileName());
        assertTrue(names(root).containsAll(Arrays.asList("pics", "root.nef")));
        assertTrue(names(child(root, "pics")).containsAll(Arrays.asList("two.nef", "two.thm")));

        // the root file's own thumbnail, the folder file's .thm
        waitFor(() -> icon.thumbnail != null);
        assertEquals(4, icon.thumbnail.getWidth());
        // Width 10 equals the .thm written in start, which shows that the sibling .thm file is
        // used for two.nef.
        assertEquals(10, thumbnail(child(child(root, "pics"), "two.nef")).getWidth());

        // A double click opens the file. The byte-for-byte comparison then checks that the
        // download to the local tmp folder copied the server file exactly.
        GuiTestSupport.click(icon, 5, 5, 2);
        waitFor(() -> gui.guiFileBrowser.previewDesc != null);
        assertNotNull(gui.guiFileBrowser.previewDesc);
        assertArrayEquals(Files.readAllBytes(home.resolve("root.nef")), Files.readAllBytes(new File("tmp/root.nef").toPath()));
    }

    @Test
    public void uploadsUnderItsName() throws Exception {
        File local = File.createTempFile("export", ".jpg");
        // Each upload sends the local file into the resource's own folder under the given name,
        // which is checked on the server side in both folders.
        Files.write(local.toPath(), "exported".getBytes());
        ((SftpResource) root).newInstance(local, "up.jpg");
        ((SftpResource) child(root, "pics")).newInstance(local, "up.jpg");
        assertArrayEquals("exported".getBytes(), Files.readAllBytes(home.resolve("up.jpg")));
        assertArrayEquals("exported".getBytes(), Files.readAllBytes(home.resolve("pics/up.jpg")));
    }

    @Test
    public void refusedPasswordIsReported() throws Exception {
        assertTrue(dialogs.toString(), refusedLoginReported(root.getFileName(), "Could not connect to server - Auth "));
    }

    @Test
    public void namesWithSpacesAreKept() throws Exception {
        // The comparison is exact: one entry, with its space kept.
        assertEquals(List.of("a b.txt"), names(child(root, "my pics")));
    }

    @Test
    public void failedRootUploadIsReported() throws Exception {
        ((SftpResource) root).newInstance(File.createTempFile("export", ".jpg"), "none/up.jpg");
        assertTrue(dialogs.toString(), asked("RawView - Error: Could not send the file"));
    }

    @Test(timeout = 20000)
    public void questionDialogAsksForTheHostKey() throws Exception {
        // This is a separate JSch session with GuiQuestionDialog as its user info; because the
        // host key is unknown, JSch puts its question through that dialog. The timeout stops the
        // test if the dialog never gets an answer.
        Session session = new JSch().getSession("bob", "127.0.0.1", 22);
        session.setPassword("secret");
        session.setUserInfo(new GuiQuestionDialog());
        session.connect();
        session.disconnect();
        assertTrue(dialogs.toString(), asked("RawView - Account manager: "));
    }

    /** A copy of the listed file, not yet cached, with the given thumb file. */
    static SftpResource fresh(SftpResource r, String thumb) {
        // The copy shares r's accessor, so it uses the same account connection.
        SftpResource f = new SftpResource(r.getAccessor(), r.getFileName(), r.getPath());
        f.setThumbFile(thumb);
        return f;
    }

    @Test
    public void thumbnailsLoadOnAfterAnUnreachableHostAndAMissingThumbFile() throws Exception {
        // This accessor targets a loopback address the server is not bound to, so the thumbnail
        // request fails. The empty callback ignores the result; the request only has to go through
        // the thumbnail manager before the check that follows.
        SftpFSAccessor down = new SftpFSAccessor();
        down.init(new TTLFS("down"), "sftp", "bob@127.0.0.2");
        ThumbnailManager.getInstance().acquire(new SftpResource(down, "two.nef", "pics/"), image -> { });
        SftpResource two = (SftpResource) child(child(root, "pics"), "two.nef");
        missingThumbFileGivesNone(thumb -> fresh(two, thumb));
    }
}
