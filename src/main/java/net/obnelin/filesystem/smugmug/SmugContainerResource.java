/*
 * Models one album as a container Resource. Its children are loaded by refresh() through the
 * accessor's getImages, which looks the album up by the id stored with setAlbumId. Files added
 * with newResource go into a separate newChildren list and are not part of getChildren. write()
 * stores the accessor's result as the exists flag.
 */
package net.obnelin.filesystem.smugmug;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.obnelin.filesystem.Resource;

public class SmugContainerResource implements Resource {
	private boolean exists;
	/**
	 * Empty until refresh() runs.
	 */
	private ArrayList children = new ArrayList();
	private ArrayList newChildren = new ArrayList();
	private SmugAccessor accessor;
	private File localFile;
	private int localityStatus;
	private String name;
	private String filename;
	private int albumId;

	public SmugContainerResource() {

	}

	public Resource getContainer() {
		return null;
	}

	public Collection getChildren() {
		// The read-only view wraps the list held at call time. refresh() swaps in a new list, so a
		// view taken before a refresh keeps showing the old children.
		return Collections.unmodifiableCollection(children);
	}

	public List getChildrenList() {
		return Collections.unmodifiableList(children);
	}

	public boolean write() throws IOException {
		return exists = accessor.write(this);
	}

	public boolean delete() throws IOException {
		throw new UnsupportedOperationException("Delete not implemented for Smugmug");
	}

	public File getFile() {
		return localFile;
	}

	public int getLocality() {
		return localityStatus;
	}

	public boolean isRoot() {
		return false;
	}

	public boolean isContainer() {
		return true;
	}

	public boolean exists() {
		return exists;
	}

	public void refresh() {
		children = accessor.getImages(this);
	}

	public String getName() {
		return name;
	}

	public String getFileName() {
		return filename;
	}

	public Resource newResource(File localFile) throws FileNotFoundException {
		// A missing file is rejected before anything is added, so newChildren only gains resources
		// whose file existed when they were created.
		if(!localFile.exists()) {
			throw new FileNotFoundException(localFile.getPath());
		}
		SmugResource newRes = new SmugResource(this,localFile);
		newChildren.add(newRes);
		return newRes;
	}


	public Resource newContainer() {
		return null;
	}

	/**
	 * Returns the live list, not a copy. Callers can add to it or remove from it.
	 */
	protected List getNewChildren() {
		return newChildren;
	}

	protected int getAlbumId() {
		return albumId;
	}

	protected void setAlbumId(int albumId) {
		this.albumId = albumId;
	}
}
