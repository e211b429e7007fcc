package net.obnelin.filesystem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;
import java.util.List;

public interface Resource {
	
	/**
	 * Locality codes returned by getLocality.
	 */
	public final int LOCAL = 0;
	public final int CACHED = 1;
	public final int REMOTE = 2;
	
	public Resource getContainer();
	
	public Collection getChildren();
	
	public List getChildrenList();
	
	/**
	 * Persists all changes made to this resource.
	 * 
	 * @throws IOException If such occurs.
	 */
	public boolean write() throws IOException;
	
	/**
	 * Removes the resource.
	 * 
	 * @throws IOException If such occurs.
	 */
	public boolean delete() throws IOException;
	
	public File getFile();

	public int getLocality();
	
	public boolean isRoot();
	
	/**
	 * Only containers may be passed as parent to TTLFS.newResource or newContainerResource.
	 */
	public boolean isContainer();
	
	public boolean exists();
	
	public void refresh();
	
	public String getName();
	
	public String getFileName();
	
	/**
	 * Return new, empty resource (not yet persisted.)
	 */
	public Resource newResource(File f) throws FileNotFoundException;
	
	/**
	 * Return new, empty container resource (not yet persisted.)
	 */
	public Resource newContainer();
	
}
