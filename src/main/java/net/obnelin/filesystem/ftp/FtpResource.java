/*
 * Represents a plain file on an FTP server as a leaf resource. It is also the base class of the
 * FTP directory and root resources. The listing that creates it fills in the name, the remote
 * directory path that holds it, the size and an optional thumbnail name. newInstance uploads a
 * local file into that same remote directory through the accessor's shared FtpBean. write and
 * delete return false, and getFile and both child accessors return null.
 */
package net.obnelin.filesystem.ftp;

import ftp.FtpBean;
import ftp.FtpException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;
import java.util.List;

import net.obnelin.filesystem.Resource;

public class FtpResource implements Resource
{
    protected String file;
    protected Resource container;
    protected FtpFSAccessor accessor;
    /**
     * -1 until a listing calls setSize.
     */
    protected long size=-1;
    /**
     * Name of a sibling file in the same remote directory that serves as the thumbnail, or null.
     */
    protected String thumbFile;
    /**
     * For a plain file this is the directory that holds it, without the file name. For directory
     * resources it is the directory's own path ending in "/".
     */
    protected String path=null;

    public FtpResource(FtpFSAccessor accessor, String file,String path)
    {
        this.file = file;
        this.accessor = accessor;
        this.path=path;
    }


    public FtpFSAccessor getAccessor()
    {
        return accessor;
    }

    public Resource getContainer()
    {
        return container;
    }

    public Collection getChildren()
    {
        return null;
    }
    

    public List getChildrenList()
    {
        return null;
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
        return null;
    }

    /**
     * REMOTE marks FTP resources; local resources return LOCAL.
     */
    public int getLocality()
    {
        return REMOTE;
    }

    public boolean isRoot()
    {
        return false;
    }

    public boolean isContainer()
    {
        return false;
    }

    /**
     * Always true, because existence comes from the listing that created the resource and is not
     * checked again on the server.
     */
    public boolean exists()
    {
        return true;
    }

    public void refresh()
    {
    }

    public String getName()
    {
        return file;
    }
    
    public String getFileName()
    {
        return file;
    }    
    
    public void setThumbFile(String t)
    {
        thumbFile=t;
    }

    public String getThumbFile()
    {
        return thumbFile;
    }    

    public String getPath()
    {
        return path;
    }
    
    /**
     * Uploads file under name into path, the directory that holds this file, or the directory
     * itself for a directory resource. Failures are reported through the parent TTLFS and are not
     * thrown.
     */
    public void newInstance(File file,String name)
    {
        FtpBean ftpBean=accessor.getFtp();
        try
        {
            System.out.println("Set directory : "+path);
            // Must precede the upload so it lands in path; on a failure the user is told and
            // nothing is uploaded.
            ftpBean.setDirectory(path);
        }catch (java.io.IOException ex){
            accessor.getParent().fireErrorMessage("(FTP) Could not send the file",ex.getMessage());
            ex.printStackTrace();
            return;
        } catch (FtpException ex) {
            accessor.getParent().fireErrorMessage("(FTP) Could not send the file",ex.getMessage());
            ex.printStackTrace();
            return;
        }
            
        try
        {
            System.out.println(file.getAbsolutePath()+" -> "+name);
            // The source is the local absolute path. name is taken relative to the directory set
            // just above.
            ftpBean.putBinaryFile(file.getAbsolutePath(),name);
        }catch (java.io.IOException ex){
            accessor.getParent().fireErrorMessage("(FTP) Could not send the file",ex.getMessage());
            ex.printStackTrace();
        } catch (FtpException ex) {
            accessor.getParent().fireErrorMessage("(FTP) Could not send the file",ex.getMessage());
            ex.printStackTrace();
        }        
        
    }    
    
    public Resource newResource(File file) throws FileNotFoundException
    {
       return null;
    }    
    
    public Resource newContainer()
    {
        return null;
    }   
    
    public long size()
    {
        return size;
    }
    
    /**
     * Called by the listing with the size the server reported.
     */
    public void setSize(long size)
    {
        this.size=size;
    }
}
