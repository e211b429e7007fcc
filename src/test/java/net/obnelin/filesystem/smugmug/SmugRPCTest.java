/*
 * Drives SmugRPC against a local PhotoService over real HTTP. Every test gets a fresh service and
 * client with credentials already stored. The tests cover login, automatic re-login after logout,
 * album creation and listing, single and POST uploads, the mapping of fault codes to exception
 * classes, and an unreachable service. Uploaded images are JPEGs written to a temporary folder.
 */
package net.obnelin.filesystem.smugmug;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Vector;

import javax.imageio.ImageIO;

import net.obnelin.filesystem.smugmug.exception.InvalidAlbumException;
import net.obnelin.filesystem.smugmug.exception.InvalidLoginException;
import net.obnelin.filesystem.smugmug.exception.InvalidSortMethodException;
import net.obnelin.filesystem.smugmug.exception.InvalidTitleException;
import net.obnelin.filesystem.smugmug.exception.InvalidUserException;
import net.obnelin.filesystem.smugmug.exception.SystemErrorException;
import net.obnelin.filesystem.smugmug.exception.WrongFormatException;
import net.obnelin.photostub.PhotoService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * SmugRPC against the service stand-in, started on a free port of 127.0.0.1.
 */
public class SmugRPCTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();
	private PhotoService service;
	private SmugRPC rpc;

	@Before
	public void start() throws Exception {
		// Port 0 lets the service choose a free port, so tests can run side by side.
		service = new PhotoService(0, "ann@example.com:secret", "category=1:Travel");
		rpc = new SmugRPC(service.getRpcURL());
		// Uploads through uploadPOST go to the local service's post URL.
		rpc.postURL = new URL(service.getPostURL());
		rpc.email = "ann@example.com";
		// expiredSessionLogsInAgain relies on these being set, because after logout the client
		// must open a new session on its own.
		rpc.pass = "secret";
	}

	@After
	public void stop() {
		// Stopping after each test frees the port and drops all albums and images.
		service.stop();
	}

	private File jpeg(String name, int width) throws IOException {
		File f = dir.newFile(name);
		// The width varies the file size, so the Size checks can tell the files apart.
		ImageIO.write(new BufferedImage(width, 6, BufferedImage.TYPE_INT_RGB), "jpg", f);
		return f;
	}

	@Test
	public void loginAndWrongPassword() throws Exception {
		rpc.loginWithPassword("ann@example.com", "secret");
		assertNotNull(rpc.sessionId);
		assertEquals(Integer.valueOf(1), rpc.userId);
		// A fresh client is used so the session just opened above plays no part.
		assertThrows(InvalidLoginException.class, () -> new SmugRPC(service.getRpcURL()).loginWithPassword("ann@example.com", "wrong"));
	}

	/**
	 * The time limit fails the test instead of hanging if re-login never completes.
	 */
	@Test(timeout = 20000)
	public void expiredSessionLogsInAgain() throws Exception {
		int album = rpc.createAlbum("Trip", 1, new Hashtable());
		String old = rpc.sessionId;
		rpc.logout();
		// The call must succeed after logout, and the list still holds the album made before it.
		assertEquals(1, rpc.getAlbums().size());
		assertNotEquals(old, rpc.sessionId);
		assertEquals("Trip", rpc.getAlbumInfo(album).get("Title"));
	}

	@Test
	public void createAndListAlbums() throws Exception {
		int trip = rpc.createAlbum("Trip", 1, new Hashtable());
		int home = rpc.createAlbum("Home", 1, new Hashtable());
		Vector albums = rpc.getAlbums();
		assertEquals(2, albums.size());
		// Albums are listed in creation order, and AlbumID compares equal to the boxed int.
		assertEquals(trip, ((Hashtable) albums.get(0)).get("AlbumID"));
		assertEquals("Home", ((Hashtable) albums.get(1)).get("Title"));
		assertEquals(home, rpc.getAlbumInfo(home).get("AlbumID"));
	}

	@Test
	public void uploadAndUploadPOSTThenListImages() throws Exception {
		int album = rpc.createAlbum("Trip", 1, new Hashtable());
		File one = jpeg("one.jpg", 8), two = jpeg("two.jpg", 40), three = jpeg("three.jpg", 80);
		int id = rpc.upload(album, "first", one);
		// uploadPOST returns how many files it sent.
		assertEquals(2, rpc.uploadPOST(album, new File[] { two, three }));
		Vector ids = rpc.getImages(album);
		assertEquals(3, ids.size());
		// Images are listed in upload order, so the single upload comes first.
		assertEquals(id, ids.get(0));
		File[] files = { one, two, three };
		for (int i = 0; i < 3; i++) {
			Hashtable info = rpc.getImageInfo((Integer) ids.get(i));
			assertEquals(files[i].getName(), info.get("FileName"));
			assertEquals((int) files[i].length(), info.get("Size"));
		}
		assertEquals("first", rpc.getImageInfo(id).get("Caption"));
		// The stored original must be byte for byte the uploaded file.
		byte[] stored = new URL((String) rpc.getImageURLs(id).get("OriginalURL")).openStream().readAllBytes();
		assertArrayEquals(Files.readAllBytes(one.toPath()), stored);
	}

	@Test
	public void faultCodesMapToExceptions() throws Exception {
		int album = rpc.createAlbum("Trip", 1, new Hashtable());
		File text = dir.newFile("notes.jpg");
		Files.write(text.toPath(), "not an image".getBytes());
		// 999 is not a created album; both upload paths map the fault to the same exception.
		assertThrows(InvalidAlbumException.class, () -> rpc.upload(999, "", jpeg("a.jpg", 8)));
		assertThrows(InvalidAlbumException.class, () -> rpc.uploadPOST(999, new File[] { jpeg("b.jpg", 8) }));
		// A text file named .jpg is rejected by content, not by name.
		assertThrows(WrongFormatException.class, () -> rpc.upload(album, "", text));
		assertThrows(WrongFormatException.class, () -> rpc.uploadPOST(album, new File[] { text }));
		assertThrows(InvalidTitleException.class, () -> rpc.createAlbum(" ", 1, new Hashtable()));
		// An unknown image id maps to InvalidUserException.
		assertThrows(InvalidUserException.class, () -> rpc.getImageInfo(999));
		assertThrows(InvalidSortMethodException.class, () -> rpc.reSortAlbum(album, "Size", rpc.SORT_DIR_ASCENDING));
	}

	@Test
	public void unreachableServiceIsASystemError() {
		// Nothing listens on port 1 of the loopback address, so the failed connection surfaces as
		// SystemErrorException.
		assertThrows(SystemErrorException.class, () -> new SmugRPC("http://127.0.0.1:1/xmlrpc/").loginWithPassword("ann@example.com", "secret"));
	}
}
