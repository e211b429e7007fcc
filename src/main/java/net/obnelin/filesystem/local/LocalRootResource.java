/*
 * Represents the virtual top of the local tree: a container with one LocalDirectoryResource per
 * file-system root from File.listRoots. That is, for example, a single "/" on Unix-like systems or
 * one root per drive on Windows. The list is cached for five seconds like folder listings. The
 * root has no container and no file, and it has a fixed display name.
 */
package net.obnelin.filesystem.local;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.obnelin.filesystem.Resource;

/**
 * A logical file for Local filesystems
 */

public class LocalRootResource implements Resource
{
    private Collection children = new ArrayList();
    private long refreshTime = 0;
    /**
     * Handed to each root folder, and from there to every folder below it.
     */
    private LocalFSAccessor accessor;

    /**
     * Protected, so that the accessor in this package creates it.
     */
    protected LocalRootResource(LocalFSAccessor accessor)
    {
        this.accessor = accessor;
    }

    public Resource getContainer()
    {
        return null;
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
        throw new UnsupportedOperationException("Cannot getFile() on a root Resource!");
    }

    public int getLocality()
    {
        return LOCAL;
    }

    public Collection getChildren()
    {
        // Five-second cache; refresh repeats the test.
        if(System.currentTimeMillis() - refreshTime > 1000*5 )
            refresh();
        return Collections.unmodifiableCollection(children);
    }

    public boolean isRoot()
    {
        return true;
    }

    public boolean isContainer()
    {
        return true;
    }

    public boolean exists()
    {
        return true;
    }

    /**
     * Synchronized so that concurrent refreshes cannot interleave clear and add.
     */
    public synchronized void refresh()
    {
        if (System.currentTimeMillis() - refreshTime <= 1000 * 5)
            return;
        children.clear();
        File[] files = File.listRoots();
        for (int i = 0; i < files.length; i++)
        {
            File f = files[i];

                LocalDirectoryResource ldr = new LocalDirectoryResource(f);

                ldr.setAccessor(getAccessor());
                // Each root folder points back here, so walking getContainer up from any listed
                // folder ends at this root, whose container is null.
                ldr.setContainer(this);

                children.add(ldr);
        }
        // Stamped after every pass, even when no roots were listed.
        refreshTime = System.currentTimeMillis();
    }

    public String getName()
    {
        return "Local filesystem";
    }

    
    public String getFileName()
    {
        return "Local filesystem";
    }    
    
    
    
    public List getChildrenList()
    {
        return Collections.unmodifiableList(new ArrayList(getChildren()));
    }
    
    /**
     * Returns null: nothing lies above this root.
     */
    public Resource getParent()
    {
        return null;
    }

    public Resource newResource(File file)
    {
        return null;
    }

    public Resource newContainer()
    {
       return null;
    }    
    
}
