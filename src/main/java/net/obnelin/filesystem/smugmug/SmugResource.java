/*
 * Represents one local file as a leaf Resource inside a SmugContainerResource, which creates it
 * through newResource. Both its name and its filename come from the local file's name. exists
 * stays false until write() records the accessor's result. The child-creating methods throw, and
 * the child listings return null.
 */
package net.obnelin.filesystem.smugmug;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;

import net.obnelin.filesystem.Resource;

public class SmugResource implements Resource {
	private boolean exists;
	private SmugContainerResource container;
	private SmugAccessor accessor;
	private File localFile;
	private int localityStatus;
	private String name;
	private String filename;

	public SmugResource(SmugContainerResource parent, File localFile) {
		this.localFile = localFile;
		// Each new resource begins as not yet on the service, with locality CACHED.
		this.exists = false;
		this.localityStatus = CACHED;
		filename = localFile.getName();
		name = localFile.getName();
		container = parent;
	}

	public Resource getContainer() {
		return container;
	}

	public Collection getChildren() {
		// Returns null rather than an empty collection, so callers that walk a tree must check
		// isContainer() or test for null.
		return null;
	}

	public List getChildrenList() {
		return null;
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
		return false;
	}

	public boolean exists() {
		return exists;
	}

	public void refresh() {
		// Delegates to the accessor's refresh overload that takes a single SmugResource.
		accessor.refresh(this);
	}

	public String getName() {
		return name;
	}

	public String getFileName() {
		return filename;
	}

	public Resource newResource(File localFile) {
		throw new UnsupportedOperationException("Non-container resource cannot create new resources");
	}

	public Resource newContainer() {
		throw new UnsupportedOperationException("Non-container resource cannot create new resources");
	}

}
