/*
 * Builds the root resource of a local file tree from an init string. "allRoots" gives a
 * LocalRootResource over every file-system root, "userDir" gives a folder at the default folder
 * Swing's file chooser uses, and any other value gives a folder at that path.
 */
package net.obnelin.filesystem.local;

import java.io.File;

import net.obnelin.filesystem.Accessor;
import net.obnelin.filesystem.Resource;
import net.obnelin.filesystem.TTLFS;

import sun.awt.shell.ShellFolder;

public class LocalFSAccessor implements Accessor
{
    private int id;
    private String type;
    private Resource root;

    public final static String INIT_ALLROOTS = "allRoots";
    public final static String INIT_USERDIR = "userDir";

    public void init(TTLFS parent,String type, String initString)
    {
        this.type = type;
        if (INIT_ALLROOTS.equals(initString))
            root = new LocalRootResource(this);
        else if (INIT_USERDIR.equals(initString))
            root = new LocalDirectoryResource((File)ShellFolder.get("fileChooserDefaultFolder"));
        else
            root = new LocalDirectoryResource(new File(initString));
    }

    public String getInitString()
    {
        return "DummyInitString";
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public String getType()
    {
        return type;
    }

    public Resource getRoot()
    {
        return root;
    }

    public int getId()
    {
        return id;
    }
   
    public boolean write(Resource toWrite)
    {
            return false;
    }    
    
}
