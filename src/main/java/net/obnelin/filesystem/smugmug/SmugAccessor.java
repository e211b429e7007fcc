/*
 * Implements the filesystem Accessor on top of a SmugRPC client that the constructor builds with
 * fixed XML-RPC and upload URLs. SmugContainerResource.refresh hands itself to getImages, which
 * asks the client for the album's image ids and then requests the URLs of each id in turn.
 */
package net.obnelin.filesystem.smugmug;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import net.obnelin.filesystem.Accessor;
import net.obnelin.filesystem.Resource;
import net.obnelin.filesystem.TTLFS;
import net.obnelin.filesystem.smugmug.exception.InvalidLoginException;
import net.obnelin.filesystem.smugmug.exception.InvalidUserException;
import net.obnelin.filesystem.smugmug.exception.SystemErrorException;

public class SmugAccessor implements Accessor {
	private int id;
	private String type;
	private Resource root;
	private SmugRPC smug;

	/**
	 * Email and password start empty. If the upload URL fails to parse, the stack trace is printed
	 * and postURL is not assigned.
	 */
	public SmugAccessor() {
		smug = new SmugRPC("https://upload.smugmug.com/xmlrpc/");
		smug.email = "";
		smug.pass = "";
		try {
			smug.postURL = new URL("https://upload.smugmug.com/photos/xmladd.mg");
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		}
	}

	public void init(TTLFS fs, String type, String initString) {

	}

	public String getInitString() {
		return null;
	}

	public void setId(int id) {

	}

	public int getId() {
		return 0;
	}

	public String getType() {
		return null;
	}

	public Resource getRoot() {
		return null;
	}

	public boolean write(Resource toWrite) {
		return false;
	}

	protected void refresh(SmugResource resource) {

	}

	protected void refresh(SmugContainerResource resource) {

	}

	/**
	 * Service errors are printed rather than thrown, so the caller always gets a list back, even
	 * when the login, user or system call fails.
	 */
	public ArrayList getImages(SmugContainerResource resource) {
		ArrayList resources = new ArrayList();
		try {
			Collection images = smug.getImages(resource.getAlbumId());
			Integer imgId = null;
			for (Iterator i = images.iterator(); i.hasNext();) {
				imgId = ((Integer)i.next());
				smug.getImageURLs(imgId);
			}
		} catch (SystemErrorException e) {
			e.printStackTrace();
		} catch (InvalidLoginException e) {
			e.printStackTrace();
		} catch (InvalidUserException e) {
			e.printStackTrace();
		}
		return resources;
	}
}
