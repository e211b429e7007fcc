/*
 * Wraps one local file as a leaf resource; LocalDirectoryResource extends it for folders. The
 * folder or root that lists it sets its container and accessor. Names come straight from the File.
 * Two resources are equal when they are of the same class and wrap equal File objects.
 */
package net.obnelin.filesystem.local;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import net.obnelin.filesystem.Resource;

/**
 * A file linked to the filesystem
*/
public class LocalResource implements Resource
{
    protected File file;
    /**
     * Set by the listing folder or root; null for a resource built directly.
     */
    protected Resource container;
    private LocalFSAccessor accessor;

    public LocalResource(File file)
    {
        this.file = file;
    }

    public Resource getContainer()
    {
        return container;
    }

    protected void setContainer(Resource container)
    {
        this.container = container;
    }

    protected void setAccessor(LocalFSAccessor accessor)
    {
        this.accessor = accessor;
    }

    protected LocalFSAccessor getAccessor()
    {
        return accessor;
    }

    public boolean write() throws IOException
    {
        return false;
    }

    public boolean delete() throws IOException
    {
        return false;
    }

    public File getFile()
    {
        return file;
    }

    public int getLocality()
    {
        return LOCAL;
    }

    public Collection getChildren()
    {
        return null;
    }

    public boolean isRoot()
    {
        return false;
    }

    public boolean isContainer()
    {
        return false;
    }

    public boolean exists()
    {
        return file.exists();
    }

    public void refresh()
    {
    }

    public String getName()
    {
        // Empty for a null file.
        return (file == null) ? "" : file.getName();
    }
    
    
    public String getFileName()
    {
        if(file==null)
            return null;

        // A root such as "/" has an empty getName, so the absolute path is shown for it instead.
        return ("".equals(file.getName())) ? (file.getAbsolutePath()) : (file.getName());
    }    

    
    public List getChildrenList()
    {
        return null;
    }    
    
    
    
    public Resource newResource(File file) 
    {
        // A leaf cannot hold children, so creating one throws.
        throw new UnsupportedOperationException("Non-container resource cannot create new resources");
    }    
    
    public Resource newContainer()
    {
        throw new UnsupportedOperationException("Non-container resource cannot create new resources");
    }       

    /**
     * The same file is the same resource, so a file opened again, or listed anew, is found open.
     */
    public boolean equals(Object o)
    {
        // The getClass test keeps a LocalDirectoryResource from equaling a LocalResource over the
        // same File. File equality compares abstract path names, not resolved files.
        return o != null && o.getClass() == getClass() && Objects.equals(file, ((LocalResource)o).file);
    }

    public int hashCode()
    {
        // Hashes the same File that equals compares, which keeps the two consistent.
        return Objects.hashCode(file);
    }
}
