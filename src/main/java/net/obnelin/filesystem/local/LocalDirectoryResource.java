/*
 * Represents a local folder as a container whose children are read from disk and cached for five
 * seconds. refresh wraps each entry from File.listFiles in a LocalDirectoryResource or a
 * LocalResource. Each child shares this folder's accessor and points back to this folder as its
 * container. delete asks each freshly listed child to delete itself before deleting the folder.
 */
package net.obnelin.filesystem.local;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import net.obnelin.filesystem.Resource;

public class LocalDirectoryResource extends LocalResource implements Resource
{
    private Collection children = new ArrayList();
    private long refreshTime = 0;

    public LocalDirectoryResource(File file)
    {
        super(file);
    }

    public Collection getChildren()
    {
        // 1000 * 5 is five seconds; a younger listing is returned as it is.
        if (System.currentTimeMillis() - refreshTime > 1000 * 5)
            refresh();

        return Collections.unmodifiableCollection(children);
    }

    
    public List getChildrenList()
    {
        return Collections.unmodifiableList(new ArrayList(getChildren()));
    }
    
    public boolean write() throws IOException
    {
        // Creates only this folder, not missing parents. Returns true when the folder already
        // exists.
        if (!file.exists())
            return file.mkdir();
        return true;
    }

    public boolean delete() throws IOException
    {
        // Lists the folder afresh, so children never listed or added since are deleted too.
        refreshTime = 0;
        for (Iterator i = getChildren().iterator(); i.hasNext(); )
        {
            Resource r = (Resource) i.next();
            r.delete();
        }
        // File.delete returns false for a folder that still holds entries, so the result depends
        // on the children being gone.
        return file.delete();
    }

    public File getFile()
    {
        return file;
    }

    public int getLocality()
    {
        return LOCAL;
    }

    public boolean isRoot()
    {
        return false;
    }

    public boolean isContainer()
    {
        return true;
    }

    /**
     * Synchronized so that two callers cannot clear and fill children at the same time.
     */
    public synchronized void refresh()
    {
        if (System.currentTimeMillis() - refreshTime <= 1000 * 5)
            return;

        children.clear();

        File[] files = null;

        // listFiles returns null when the path is not a readable directory or an I/O error occurs;
        // the children then stay empty, but refreshTime is still set.
        files = file.listFiles();
        if (files != null)
        {
            for (int i = 0; i < files.length; i++)
            {
                File f = files[i];

                if (f.isDirectory())
                {
                    LocalDirectoryResource ldr = new LocalDirectoryResource(f);

                    // Passes the accessor and container down so that every descendant shares this
                    // folder's accessor and can walk back up.
                    ldr.setAccessor(getAccessor());
                    ldr.setContainer(this);

                    children.add(ldr);
                }
                else
                {
                    LocalResource lr = new LocalResource(f);

                    lr.setAccessor(getAccessor());
                    lr.setContainer(this);

                    children.add(lr);
                }
            }
        }
        refreshTime = System.currentTimeMillis();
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
