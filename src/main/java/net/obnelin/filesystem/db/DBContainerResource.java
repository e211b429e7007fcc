/*
 * Root container for a database-backed tree. It reports itself as an existing local root with no
 * parent and answers null for its children. Write and delete return false, and getFile,
 * newResource and newContainer throw.
 */
package net.obnelin.filesystem.db;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;
import java.util.List;

import net.obnelin.filesystem.Resource;

public class DBContainerResource implements Resource {
	
	private String name = "";
	
	public Resource getContainer() {
		return null;
	}
	
    /**
     * Callers must handle null here, not an empty collection.
     */
    public Collection getChildren() {
		return null;
    }

    public List getChildrenList() {
		return null;
    }
    
	public boolean write() throws IOException {
		return false;
	}
	
    public boolean delete() throws IOException {
		return false;
    }
    
    public java.io.File getFile() {
		throw new UnsupportedOperationException(
				"Database container resource cannot be represented " +
				"as a File object.");
    }
    
    public int getLocality() {
		return LOCAL;
    }
    
    public boolean isRoot() {
    	return true;
    }
    
	public boolean isContainer() {
		return true;
	}

	public boolean exists() {
		return true;
	}

	public void refresh() {
		return;
	}
        
    public String getName() {
		// Never returns null, which the name comparison in getRoots relies on.
		return name == null ? "" : name;
    }
    
    /**
     * The name, so getRoots can sort this root among the others.
     */
    public String getFileName() {
		return getName();
    }

    public Resource newContainer() {
		// Thrown as an Error, so a catch of Exception will not intercept it.
		throw new Error("Database container resource does not implement newContainer().");
    }

    public Resource newResource(File file) throws FileNotFoundException {
		throw new Error("Database container resource does not implement newResource(File).");
    }

}
