/*
 * Wraps a remote photo-album XML-RPC API covering login and logout, categories, albums, images and
 * uploads, with one client object per endpoint. Each data method first calls initialize when
 * sessionId is null, then builds a positional Vector of parameters with the session id as element
 * 0 and sends it through execute. execute turns numeric fault codes into typed exceptions and, on
 * an expired session, logs in again and replays the call. The public credential fields (email,
 * pass, userId, passHash) must be set before the first data call, and sessionId is shared by every
 * call. Exceptions a method does not declare are printed and swallowed, leaving its result null,
 * while uploadPOST posts over HTTP to postURL and handles faults on its own.
 */
package net.obnelin.filesystem.smugmug;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import lombok.SneakyThrows;

import net.obnelin.filesystem.smugmug.exception.AncientVersionException;
import net.obnelin.filesystem.smugmug.exception.AnonymousNotPermittedException;
import net.obnelin.filesystem.smugmug.exception.InvalidAlbumException;
import net.obnelin.filesystem.smugmug.exception.InvalidCategoryException;
import net.obnelin.filesystem.smugmug.exception.InvalidLoginException;
import net.obnelin.filesystem.smugmug.exception.InvalidSortDirectionException;
import net.obnelin.filesystem.smugmug.exception.InvalidSortMethodException;
import net.obnelin.filesystem.smugmug.exception.InvalidTitleException;
import net.obnelin.filesystem.smugmug.exception.InvalidUserException;
import net.obnelin.filesystem.smugmug.exception.SystemErrorException;
import net.obnelin.filesystem.smugmug.exception.WrongFormatException;

import org.apache.xmlrpc.XmlRpcClient;
import org.apache.xmlrpc.XmlRpcException;

public class SmugRPC {
	/**
	 * Built by either constructor, and every RPC in execute goes through it; if the URL was
	 * malformed it stays null.
	 */
	private XmlRpcClient smugmug;
	/**
	 * Sent as the last parameter of the three login calls and of upload, and as the Version field
	 * of uploadPOST.
	 */
	private final String SMUG_API_VERSION = "1.0";
	private URL url = null;
	/**
	 * Target of uploadPOST only; neither constructor assigns it, so a caller must set it before
	 * uploading that way.
	 */
	public URL postURL = null;
	/**
	 * Null means no session, and every data method then calls initialize first. It is set by the
	 * three login methods and left unchanged by logout.
	 */
	public String sessionId = null;
	/**
	 * Filled from the loginWithPassword reply and sent by loginWithHash together with passHash.
	 */
	public Integer userId = null;
	/**
	 * initialize tries this before email and password; it is cleared when a hash login is
	 * rejected, so the next attempt falls back to the password.
	 */
	public String passHash = null;
	public String nickname = null;
	/**
	 * Used by initialize, together with pass, only when passHash is null.
	 */
	public String email = null;
	/**
	 * Cleared after a successful password login and after a rejected one, so a later re-login
	 * depends on passHash.
	 */
	public String pass = null;

	/**
	 * Accepted values for the sortBy argument of reSortAlbum.
	 */
	public final String SORT_BY_FILENAME = "FileName";
	public final String SORT_BY_CAPTION = "Caption";
	public final String SORT_BY_DATETIME = "DateTime";

	/**
	 * Accepted values for the direction argument of reSortAlbum.
	 */
	public final String SORT_DIR_ASCENDING = "ASC";
	public final String SORT_DIR_DESCENDING = "DESC";

	/**
	 * Reads the endpoint from the "url" property and builds only the client, leaving the url field
	 * null. A malformed URL is printed, and smugmug then stays null.
	 */
	public SmugRPC(Properties props) {
		try {
			smugmug = new XmlRpcClient(props.getProperty("url"));
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The client is built first, so a malformed url throws before this.url is assigned, and both
	 * fields then stay null.
	 */
	public SmugRPC(String url) {
		try {
			smugmug = new XmlRpcClient(url);
			this.url = new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @throws InvalidLoginException
	 * 
	 */
	private void initialize() throws InvalidLoginException {
		// A stored hash wins over email and password. Clearing the credential that failed before
		// rethrowing means the next call tries the other path, for example a rejected hash
		// followed by a password login if pass is still set. SystemError and AncientVersion faults
		// are printed and swallowed, so sessionId can still be null on return; with no credentials
		// at all nothing is sent.
		if (passHash != null) {
			try {
				loginWithHash();
			} catch (InvalidLoginException e) {
				passHash = null;
				throw e;
			} catch (SystemErrorException e) {
				e.printStackTrace();
			} catch (AncientVersionException e) {
				e.printStackTrace();
			}
		} else if ((email != null) && (pass != null)) {
			try {
				loginWithPassword(email, pass);
			} catch (InvalidLoginException e) {
				pass = null;
				throw e;
			} catch (SystemErrorException e) {
				e.printStackTrace();
			} catch (AncientVersionException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Login to the SmugRPC object using an email and password.
	 * 
	 * @throws InvalidLoginException
	 * @throws SystemErrorException
	 * @throws AncientVersionException
	 */
	public void loginWithPassword(String email, String pass) throws InvalidLoginException, SystemErrorException, AncientVersionException {
		// The server reads parameters by position, so the order email, password, version must be
		// kept.
		Vector params = new Vector();
		params.add(email);
		params.add(pass);
		params.add(SMUG_API_VERSION);

		Hashtable result = null;
		try {
			// Faults matching a declared exception propagate from execute before any field
			// changes; the others are printed and leave result null.
			result = (Hashtable) execute("loginWithPassword", params);
		} catch (InvalidTitleException e) {
			e.printStackTrace();
		} catch (InvalidUserException e) {
			e.printStackTrace();
		} catch (WrongFormatException e) {
			e.printStackTrace();
		} catch (AnonymousNotPermittedException e) {
			e.printStackTrace();
		} catch (InvalidCategoryException e) {
			e.printStackTrace();
		} catch (InvalidAlbumException e) {
			e.printStackTrace();
		} catch (InvalidSortMethodException e) {
			e.printStackTrace();
		} catch (InvalidSortDirectionException e) {
			e.printStackTrace();
		}
		// at this point, we have successfully logged in, get the login return
		// values
		sessionId = (String) result.get("SessionID");
		userId = (Integer) result.get("UserID");
		// Keeping the hash lets initialize log in again through loginWithHash after pass is
		// cleared below.
		passHash = (String) result.get("PasswordHash");
		// set the password to null in order to prevent from accidentally
		// sending it with any other methods
		this.pass = null;

	}

	/**
	 * Needs userId and passHash from an earlier password login or set directly. Only sessionId is
	 * taken from the reply; the user id and hash stay as they were.
	 */
	public void loginWithHash() throws InvalidLoginException, SystemErrorException, AncientVersionException {
		Vector params = new Vector();
		params.add(userId);
		params.add(passHash);
		params.add(SMUG_API_VERSION);

		Hashtable result = null;
		try {
			result = (Hashtable) execute("loginWithHash", params);
		} catch (InvalidTitleException e) {
			e.printStackTrace();
		} catch (InvalidUserException e) {
			e.printStackTrace();
		} catch (WrongFormatException e) {
			e.printStackTrace();
		} catch (AnonymousNotPermittedException e) {
			e.printStackTrace();
		} catch (InvalidCategoryException e) {
			e.printStackTrace();
		} catch (InvalidAlbumException e) {
			e.printStackTrace();
		} catch (InvalidSortMethodException e) {
			e.printStackTrace();
		} catch (InvalidSortDirectionException e) {
			e.printStackTrace();
		}
		// at this point, we have successfully loggedin the user, get the login
		// return values
		sessionId = (String) result.get("SessionID");
	}

	/**
	 * Sends only the API version. The returned session replaces sessionId, while userId and
	 * passHash keep their values, so a later re-login through initialize would use them if set.
	 */
	public void loginAnonymously() throws AnonymousNotPermittedException, SystemErrorException, AncientVersionException {
		Vector params = new Vector();
		params.add(SMUG_API_VERSION);
		Hashtable result = null;
		try {
			result = (Hashtable) execute("loginAnonymously", params);
		} catch (InvalidTitleException e) {
			e.printStackTrace();
		} catch (InvalidLoginException e) {
			e.printStackTrace();
		} catch (InvalidUserException e) {
			e.printStackTrace();
		} catch (WrongFormatException e) {
			e.printStackTrace();
		} catch (InvalidCategoryException e) {
			e.printStackTrace();
		} catch (InvalidAlbumException e) {
			e.printStackTrace();
		} catch (InvalidSortMethodException e) {
			e.printStackTrace();
		} catch (InvalidSortDirectionException e) {
			e.printStackTrace();
		}
		// at this point, we have successfully loggedin anonymously, get the
		// login return values
		sessionId = (String) result.get("SessionID");
	}

	/**
	 * sessionId keeps its value after this call, so later data calls skip initialize and send the
	 * ended id until the server answers with fault code 3.
	 */
	public void logout() throws SystemErrorException, InvalidUserException {
		if (sessionId == null) {
			return; // no session to destroy
		}

		// resume with the logout process
		Vector params = new Vector();
		params.add(sessionId);

		try {
			execute("logout", params);
		} catch (InvalidTitleException e) {
			e.printStackTrace();
		} catch (InvalidLoginException e) {
			e.printStackTrace();
		} catch (AncientVersionException e) {
			e.printStackTrace();
		} catch (WrongFormatException e) {
			e.printStackTrace();
		} catch (AnonymousNotPermittedException e) {
			e.printStackTrace();
		} catch (InvalidCategoryException e) {
			e.printStackTrace();
		} catch (InvalidAlbumException e) {
			e.printStackTrace();
		} catch (InvalidSortMethodException e) {
			e.printStackTrace();
		} catch (InvalidSortDirectionException e) {
			e.printStackTrace();
		}
	}

	/*****************************************************************************
	 * Categories methods
	 *****************************************************************************/
	public Vector getCategories() throws InvalidUserException, SystemErrorException, InvalidLoginException {
		// Lazy login: runs on the first call and after any failed login left sessionId null. If
		// initialize gets no session, null is what goes into params.
		if (sessionId == null) {
			initialize();
		}

		// The session id must stay at element 0, because execute overwrites that slot with the new
		// id when it replays after an expired session.
		Vector params = new Vector();
		params.add(sessionId);

		Vector result = null;
		try {
			// The reply is cast straight to Vector. A fault outside the three declared exceptions
			// is printed, and the method returns null.
			result = (Vector) execute("getCategories", params);
		} catch (InvalidTitleException e) {
			e.printStackTrace();
		} catch (AncientVersionException e) {
			e.printStackTrace();
		} catch (WrongFormatException e) {
			e.printStackTrace();
		} catch (AnonymousNotPermittedException e) {
			e.printStackTrace();
		} catch (InvalidCategoryException e) {
			e.printStackTrace();
		} catch (InvalidAlbumException e) {
			e.printStackTrace();
		} catch (InvalidSortMethodException e) {
			e.printStackTrace();
		} catch (InvalidSortDirectionException e) {
			e.printStackTrace();
		}
		return result;
	}

	public Vector getSubCategories(int categoryId) throws InvalidUserException, SystemErrorException, InvalidLoginException {
		if (sessionId == null) {
			initialize();
		}

		Vector params = new Vector();
		params.add(sessionId);
		// The id is boxed because the params Vector holds objects, and execute passes them to the
		// client as they are.
		params.add(new Integer(categoryId));

		Vector result = null;
		try {
			result = (Vector) execute("getSubCategories", params);
		} catch (InvalidTitleException e) {
			e.printStackTrace();
		} catch (AncientVersionException e) {
			e.printStackTrace();
		} catch (WrongFormatException e) {
			e.printStackTrace();
		} catch (AnonymousNotPermittedException e) {
			e.printStackTrace();
		} catch (InvalidCategoryException e) {
			e.printStackTrace();
		} catch (InvalidAlbumException e) {
			e.printStackTrace();
		} catch (InvalidSortMethodException e) {
			e.printStackTrace();
		} catch (InvalidSortDirectionException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Same request shape as getCategories (session id only) under a different remote method name.
	 */
	public Vector getAllSubCategories() throws InvalidUserException, SystemErrorException, InvalidLoginException {
		if (sessionId == null) {
			initialize();
		}

		Vector params = new Vector();
		params.add(sessionId);

		Vector result = null;
		try {
			result = (Vector) execute("getAllSubCategories", params);
		} catch (InvalidTitleException e) {
			e.printStackTrace();
		} catch (AncientVersionException e) {
			e.printStackTrace();
		} catch (WrongFormatException e) {
			e.printStackTrace();
		} catch (AnonymousNotPermittedException e) {
			e.printStackTrace();
		} catch (InvalidCategoryException e) {
			e.printStackTrace();
		} catch (InvalidAlbumException e) {
			e.printStackTrace();
		} catch (InvalidSortMethodException e) {
			e.printStackTrace();
		} catch (InvalidSortDirectionException e) {
			e.printStackTrace();
		}
		return result;
	}

	/*****************************************************************************
	 * Albums methods
	 *****************************************************************************/

	public Vector getAlbums() throws InvalidLoginException, InvalidUserException, SystemErrorException {
		if (sessionId == null) {
			initialize();
		}

		Vector params = new Vector();
		params.add(sessionId);

		Vector result = null;
		try {
			result = (Vector) execute("getAlbums", params);
		} catch (InvalidTitleException e) {
			e.printStackTrace();
		} catch (AncientVersionException e) {
			e.printStackTrace();
		} catch (WrongFormatException e) {
			e.printStackTrace();
		} catch (AnonymousNotPermittedException e) {
			e.printStackTrace();
		} catch (InvalidCategoryException e) {
			e.printStackTrace();
		} catch (InvalidAlbumException e) {
			e.printStackTrace();
		} catch (InvalidSortMethodException e) {
			e.printStackTrace();
		} catch (InvalidSortDirectionException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns the reply struct as a Hashtable keyed by the server's field names.
	 */
	public Hashtable getAlbumInfo(int albumId) throws InvalidLoginException, InvalidUserException, SystemErrorException {
		if (sessionId == null) {
			initialize();
		}

		Vector params = new Vector();
		params.add(sessionId);
		params.add(new Integer(albumId));

		Hashtable result = null;
		try {
			result = (Hashtable) execute("getAlbumInfo", params);
		} catch (InvalidTitleException e) {
			e.printStackTrace();
		} catch (AncientVersionException e) {
			e.printStackTrace();
		} catch (WrongFormatException e) {
			e.printStackTrace();
		} catch (AnonymousNotPermittedException e) {
			e.printStackTrace();
		} catch (InvalidCategoryException e) {
			e.printStackTrace();
		} catch (InvalidAlbumException e) {
			e.printStackTrace();
		} catch (InvalidSortMethodException e) {
			e.printStackTrace();
		} catch (InvalidSortDirectionException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * InvalidTitleException is the album-specific fault passed to the caller. An invalid category
	 * or album fault is printed instead, and the later unboxing then has no value to read.
	 */
	public int createAlbum(String title, int categoryId, Hashtable albumInfo) throws InvalidLoginException, SystemErrorException, InvalidTitleException {
		if (sessionId == null) {
			initialize();
		}

		Vector params = new Vector();
		params.add(sessionId);
		params.add(title);
		params.add(new Integer(categoryId));
		// albumInfo travels as one struct after the title and the boxed category id.
		params.add(albumInfo);

		Integer result = null;
		try {
			result = (Integer) execute("createAlbum", params);
		} catch (InvalidUserException e) {
			e.printStackTrace();
		} catch (AncientVersionException e) {
			e.printStackTrace();
		} catch (WrongFormatException e) {
			e.printStackTrace();
		} catch (AnonymousNotPermittedException e) {
			e.printStackTrace();
		} catch (InvalidCategoryException e) {
			e.printStackTrace();
		} catch (InvalidAlbumException e) {
			e.printStackTrace();
		} catch (InvalidSortMethodException e) {
			e.printStackTrace();
		} catch (InvalidSortDirectionException e) {
			e.printStackTrace();
		}
		// Returns the integer the server replied with.
		return result.intValue();
	}

	public int changeAlbumSettings(int albumId, Hashtable albumInfo) throws InvalidTitleException, SystemErrorException, InvalidLoginException {
		if (sessionId == null) {
			initialize();
		}

		Vector params = new Vector();
		params.add(sessionId);
		params.add(new Integer(albumId));
		// Unlike createAlbum, no title is sent here; the struct alone carries the new settings.
		params.add(albumInfo);
		Integer result = null;
		try {
			result = (Integer) execute("changeAlbumSettings", params);
		} catch (InvalidUserException e) {
			e.printStackTrace();
		} catch (AncientVersionException e) {
			e.printStackTrace();
		} catch (WrongFormatException e) {
			e.printStackTrace();
		} catch (AnonymousNotPermittedException e) {
			e.printStackTrace();
		} catch (InvalidCategoryException e) {
			e.printStackTrace();
		} catch (InvalidAlbumException e) {
			e.printStackTrace();
		} catch (InvalidSortMethodException e) {
			e.printStackTrace();
		} catch (InvalidSortDirectionException e) {
			e.printStackTrace();
		}
		return result.intValue();
	}

	/**
	 * sortBy and direction are sent as given, so they should come from the SORT_BY_ and SORT_DIR_
	 * constants. A value the server rejects returns as one of the two sort exceptions, which are
	 * the only album faults this method lets through.
	 */
	public boolean reSortAlbum(int albumId, String sortBy, String direction) throws SystemErrorException, InvalidLoginException, InvalidSortMethodException,
			InvalidSortDirectionException {
		if (sessionId == null) {
			initialize();
		}

		Vector params = new Vector();
		params.add(sessionId);
		params.add(new Integer(albumId));
		params.add(sortBy);
		params.add(direction);
		Boolean result = null;
		try {
			result = (Boolean) execute("reSortAlbum", params);
		} catch (InvalidTitleException e) {
			e.printStackTrace();
		} catch (InvalidUserException e) {
			e.printStackTrace();
		} catch (AncientVersionException e) {
			e.printStackTrace();
		} catch (WrongFormatException e) {
			e.printStackTrace();
		} catch (AnonymousNotPermittedException e) {
			e.printStackTrace();
		} catch (InvalidCategoryException e) {
			e.printStackTrace();
		} catch (InvalidAlbumException e) {
			e.printStackTrace();
		}
		return result.booleanValue();
	}

	/*****************************************************************************
	 * Images methods
	 *****************************************************************************/
	public Vector getImages(int albumId) throws SystemErrorException, InvalidLoginException, InvalidUserException {
		// getImages, getImageURLs, getImageInfo and getImageEXIF share one shape: session id plus
		// one boxed id, with the reply cast to the expected collection type.
		if (sessionId == null) {
			initialize();
		}

		Vector params = new Vector();
		params.add(sessionId);
		params.add(new Integer(albumId));

		Vector result = null;
		try {
			result = (Vector) execute("getImages", params);
		} catch (InvalidTitleException e) {
			e.printStackTrace();
		} catch (AncientVersionException e) {
			e.printStackTrace();
		} catch (WrongFormatException e) {
			e.printStackTrace();
		} catch (AnonymousNotPermittedException e) {
			e.printStackTrace();
		} catch (InvalidCategoryException e) {
			e.printStackTrace();
		} catch (InvalidAlbumException e) {
			e.printStackTrace();
		} catch (InvalidSortMethodException e) {
			e.printStackTrace();
		} catch (InvalidSortDirectionException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * The reply struct holds the image URLs under keys the server chooses; it is returned without
	 * being read.
	 */
	public Hashtable getImageURLs(int imageId) throws SystemErrorException, InvalidLoginException, InvalidUserException {
		if (sessionId == null) {
			initialize();
		}

		Vector params = new Vector();
		params.add(sessionId);
		params.add(new Integer(imageId));

		Hashtable result = null;
		try {
			result = (Hashtable) execute("getImageURLs", params);
		} catch (InvalidTitleException e) {
			e.printStackTrace();
		} catch (AncientVersionException e) {
			e.printStackTrace();
		} catch (WrongFormatException e) {
			e.printStackTrace();
		} catch (AnonymousNotPermittedException e) {
			e.printStackTrace();
		} catch (InvalidCategoryException e) {
			e.printStackTrace();
		} catch (InvalidAlbumException e) {
			e.printStackTrace();
		} catch (InvalidSortMethodException e) {
			e.printStackTrace();
		} catch (InvalidSortDirectionException e) {
			e.printStackTrace();
		}
		return result;
	}

	public Hashtable getImageInfo(int imageId) throws SystemErrorException, InvalidLoginException, InvalidUserException {
		if (sessionId == null) {
			initialize();
		}

		Vector params = new Vector();
		params.add(sessionId);
		params.add(new Integer(imageId));

		Hashtable result = null;
		try {
			result = (Hashtable) execute("getImageInfo", params);
		} catch (InvalidTitleException e) {
			e.printStackTrace();
		} catch (AncientVersionException e) {
			e.printStackTrace();
		} catch (WrongFormatException e) {
			e.printStackTrace();
		} catch (AnonymousNotPermittedException e) {
			e.printStackTrace();
		} catch (InvalidCategoryException e) {
			e.printStackTrace();
		} catch (InvalidAlbumException e) {
			e.printStackTrace();
		} catch (InvalidSortMethodException e) {
			e.printStackTrace();
		} catch (InvalidSortDirectionException e) {
			e.printStackTrace();
		}
		return result;
	}

	public Hashtable getImageEXIF(int imageId) throws SystemErrorException, InvalidLoginException, InvalidUserException {
		if (sessionId == null) {
			initialize();
		}

		Vector params = new Vector();
		params.add(sessionId);
		params.add(new Integer(imageId));

		Hashtable result = null;
		try {
			result = (Hashtable) execute("getImageEXIF", params);
		} catch (InvalidTitleException e) {
			e.printStackTrace();
		} catch (AncientVersionException e) {
			e.printStackTrace();
		} catch (WrongFormatException e) {
			e.printStackTrace();
		} catch (AnonymousNotPermittedException e) {
			e.printStackTrace();
		} catch (InvalidCategoryException e) {
			e.printStackTrace();
		} catch (InvalidAlbumException e) {
			e.printStackTrace();
		} catch (InvalidSortMethodException e) {
			e.printStackTrace();
		} catch (InvalidSortDirectionException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * settings travels as one struct, and the Boolean reply is unboxed into the return value.
	 */
	public boolean changeImageSettings(int imageId, Hashtable settings) throws SystemErrorException, InvalidLoginException, InvalidUserException {
		if (sessionId == null) {
			initialize();
		}

		Vector params = new Vector();
		params.add(sessionId);
		params.add(new Integer(imageId));
		params.add(settings);

		Boolean result = null;
		try {
			result = (Boolean) execute("changeImageSettings", params);
		} catch (InvalidTitleException e) {
			e.printStackTrace();
		} catch (AncientVersionException e) {
			e.printStackTrace();
		} catch (WrongFormatException e) {
			e.printStackTrace();
		} catch (AnonymousNotPermittedException e) {
			e.printStackTrace();
		} catch (InvalidCategoryException e) {
			e.printStackTrace();
		} catch (InvalidAlbumException e) {
			e.printStackTrace();
		} catch (InvalidSortMethodException e) {
			e.printStackTrace();
		} catch (InvalidSortDirectionException e) {
			e.printStackTrace();
		}
		return result.booleanValue();
	}

	/**
	 * position is sent as a plain integer after the image id; the server interprets it.
	 */
	public boolean changeImagePosition(int imageId, int position) throws SystemErrorException, InvalidLoginException, InvalidUserException {
		if (sessionId == null) {
			initialize();
		}

		Vector params = new Vector();
		params.add(sessionId);
		params.add(new Integer(imageId));
		params.add(new Integer(position));

		Boolean result = null;
		try {
			result = (Boolean) execute("changeImagePosition", params);
		} catch (InvalidTitleException e) {
			e.printStackTrace();
		} catch (AncientVersionException e) {
			e.printStackTrace();
		} catch (WrongFormatException e) {
			e.printStackTrace();
		} catch (AnonymousNotPermittedException e) {
			e.printStackTrace();
		} catch (InvalidCategoryException e) {
			e.printStackTrace();
		} catch (InvalidAlbumException e) {
			e.printStackTrace();
		} catch (InvalidSortMethodException e) {
			e.printStackTrace();
		} catch (InvalidSortDirectionException e) {
			e.printStackTrace();
		}
		return result.booleanValue();
	}

	public int upload(int albumId, String caption, File file) throws IOException, SystemErrorException, InvalidLoginException, WrongFormatException,
			InvalidAlbumException {

		// Checked before initialize, so a missing file fails without contacting the server.
		if (!file.exists()) {
			throw new FileNotFoundException();
		}

		if (sessionId == null) {
			initialize();
		}

		FileInputStream fis = new FileInputStream(file);
		BufferedInputStream bis = new BufferedInputStream(fis);
		// The buffer is sized from file.length() cast to int, so the whole file is held in memory
		// and sent inline in the XML-RPC call.
		byte[] data = new byte[(int) file.length()];
		try {
			bis.read(data);
		} finally {
			// Closing the buffered stream also closes the FileInputStream beneath it, even when
			// read throws.
			bis.close();
		}

		// Eight positional parameters follow: session, album, caption, file name, bytes, byte
		// count, MD5 hex of the bytes, and the API version, which no other data call sends.
		Vector params = new Vector();
		params.add(sessionId);
		params.add(new Integer(albumId));
		params.add(caption);
		params.add(file.getName());
		params.add(data);
		params.add(new Integer((int) file.length()));
		// The digest is taken over the same bytes that are sent, so it matches the data parameter.
		params.add(new String(md5String(data)));
		params.add(SMUG_API_VERSION);

		Vector result = null;
		try {
			result = (Vector) execute("upload", params);
		} catch (InvalidTitleException e) {
			e.printStackTrace();
		} catch (InvalidUserException e) {
			e.printStackTrace();
		} catch (AncientVersionException e) {
			e.printStackTrace();
		} catch (AnonymousNotPermittedException e) {
			e.printStackTrace();
		} catch (InvalidCategoryException e) {
			e.printStackTrace();
		} catch (InvalidSortMethodException e) {
			e.printStackTrace();
		} catch (InvalidSortDirectionException e) {
			e.printStackTrace();
		}
		// The reply is a Vector, and only its first element, read as an Integer, is returned.
		return ((Integer) result.get(0)).intValue();
	}

	/**
	 * Lombok's SneakyThrows lets checked exceptions raised in the body leave without being listed
	 * in the throws clause.
	 */
	@SneakyThrows
	public int uploadPOST(int albumId, File[] files) throws InvalidLoginException, SystemErrorException, WrongFormatException, InvalidAlbumException {
		if (sessionId == null) {
			initialize();
		}

		ClientHttpRequest request = null;
		// -1 is returned when the request cannot be built or posted, or when the reply is a fault
		// code not handled below.
		int result = -1;
		try {
			request = new ClientHttpRequest(postURL);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		try {
			request.setParameter("SessionID", sessionId);
			request.setParameter("AlbumID", new Integer(albumId));
			request.setParameter("Version", SMUG_API_VERSION);
			// Files become parameters file0, file1 and so on in array order; an empty array posts
			// the three fields alone.
			for (int i = 0; i < files.length; i++) {
				request.setParameter("file" + i, files[i]);
			}

			XMLResponseParser parser = new XMLResponseParser();
			InputStream is = request.post();
			// parseRPC yields either a Hashtable, read here as a fault with an Integer faultCode,
			// or the Integer reply returned on success.
			Object tempResult = parser.parseRPC(is);
			if (tempResult instanceof Hashtable) {
				switch (((Integer) ((Hashtable) tempResult).get("faultCode")).intValue()) {
				case 1: // InvalidLoginException
					throw new InvalidLoginException();
				case 3: // InvalidSessionException
					// Expired session: initialize logs in again whatever sessionId holds, then the
					// whole upload is retried recursively, reading the new sessionId and posting
					// every file again.
					initialize();
					result = uploadPOST(albumId, files);
					break;
				case 5: // SystemErrorException
					throw new SystemErrorException();
				case 6: // WrongFormatException
					throw new WrongFormatException();
				case 9: // InvalidAlbumException
					throw new InvalidAlbumException();
				// Any other fault code leaves result at -1 without an exception.
				default:
				}
			} else {
				// On success the Integer reply is unboxed and returned.
				result = ((Integer) tempResult).intValue();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Central call path for every XML-RPC method: maps the server's numeric fault codes to typed
	 * exceptions so callers can catch only the ones their method declares. Code 3 (expired
	 * session) is not thrown; it re-logs in through initialize() and replays the same method with
	 * the same params, whose element 0 then holds the new session id.
	 */
	private Object execute(String methodName, Vector params) throws InvalidTitleException, SystemErrorException, InvalidLoginException, InvalidUserException,
			AncientVersionException, WrongFormatException, AnonymousNotPermittedException, InvalidCategoryException, InvalidAlbumException,
			InvalidSortMethodException, InvalidSortDirectionException {
		Object result = null;
		try {
			// Returns the decoded XML-RPC value, which each caller casts to Vector, Hashtable,
			// Integer or Boolean for its own method.
			result = smugmug.execute(methodName, params);
		} catch (XmlRpcException e) {
			// Fault codes not listed here, and code 2, fall out of the switch and return null;
			// every caller that unboxes or casts the result then fails with a NullPointerException.
			switch (e.code) {
			case 1: // InvalidLoginException
				throw new InvalidLoginException();
			case 3: // InvalidSessionException
				// initialize may reach execute again through a login call, so a rejected re-login
				// surfaces here as InvalidLoginException.
				initialize();
				params.set(0, sessionId);
				// The replay is recursive with no counter, so each further code 3 repeats the
				// re-login and the call.
				result = execute(methodName, params);
				break;
			case 4: // InvalidUserException
				throw new InvalidUserException();
			case 5: // SystemErrorException
				throw new SystemErrorException();
			case 6: // WrongFormatException
				throw new WrongFormatException();
			case 7: // AnonymousNotPermittedException
				throw new AnonymousNotPermittedException();
			case 8: // InvalidCategoryException
				throw new InvalidCategoryException();
			case 9: // InvalidAlbumException
				throw new InvalidAlbumException();
			case 10: // InvalidTitleException
				throw new InvalidTitleException();
			case 11: // AncientVersionException
				throw new AncientVersionException();
			case 12: // InvalidSortMethodException
				throw new InvalidSortMethodException();
			case 13: // InvalidSortDirectionException
				throw new InvalidSortDirectionException();
			}
		} catch (IOException e) {
			// A network failure is reported as an error of the service.
			throw (SystemErrorException) new SystemErrorException().initCause(e);
		}
		return result;
	}

	private String md5String(byte[] data) {
		String toReturn = null;
		try {
			// On NoSuchAlgorithmException the trace is printed and null is returned.
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.reset();
			md5.update(data);
			byte[] digest = md5.digest();

			StringBuffer hexString = new StringBuffer();
			// Builds the hex text of the 16-byte digest one byte at a time.
			for (int i = 0; i < digest.length; i++) {
				// Masking with 0xFF maps a negative byte into 0 to 255, so (byte)0xF0, which is
				// -16, gives "f0" instead of "fffffff0".
				String toAppend = Integer.toHexString(0xFF & digest[i]);
				// Single-digit values are padded: 10 gives "a" and then "0a". Each byte therefore
				// yields exactly two characters, and the result is 32 lowercase hex characters.
				if (toAppend.length() == 1) {
					toAppend = "0" + toAppend;
				}
				hexString.append(toAppend);
			}
			toReturn = hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return toReturn;
	}
}
