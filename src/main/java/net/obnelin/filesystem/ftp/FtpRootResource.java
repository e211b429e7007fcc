/*
 * Represents the top of an FTP account's tree: a container at the path the accessor gives,
 * displayed by host and user. Like a directory resource, it caches its listing for ten seconds.
 * refresh connects, moves the shared FtpBean into path, reads the listing once to collect plain
 * file names, and reads it again to build one child per entry, pairing files with .thm or .THM
 * thumbnails of the same base name. It sets the thumbnail on every plain file, so a file with no
 * match gets null.
 */
package net.obnelin.filesystem.ftp;

import ftp.FtpBean;
import ftp.FtpException;
import ftp.FtpListResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;



public class FtpRootResource extends FtpResource

{

    /**
     * Cleared and refilled in place by refresh; callers see it only through unmodifiable views.
     */
    private Collection children = new ArrayList();
    /**
     * 0 forces a listing on the first getChildren.
     */
    private long refreshTime = 0;

    public FtpRootResource(FtpFSAccessor accessor, String path)

    {
        // The file name is empty because getName and getFileName are overridden. The accessor
        // passes "/" as path.
        super(accessor, "",path);
    }

    public FtpFSAccessor getAccessor()
    {
        return accessor;
    }

    public Collection getChildren()
    {
        // Ten-second cache; refresh repeats this test itself.
        if(System.currentTimeMillis() - refreshTime > 1000*10 )
            refresh();
        return Collections.unmodifiableCollection(children);
    }
    
    public List getChildrenList()
    {
        // A fresh indexable copy, taken after any refresh that getChildren triggers.
        return Collections.unmodifiableList(new ArrayList(getChildren()));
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

    public void refresh()
    {
        // Makes direct calls within ten seconds of the last refresh do nothing.
        if (System.currentTimeMillis() - refreshTime <= 1000 * 10)
            return;
                    // Cleared first, so every early return below leaves the root without children
                    // and without a new refreshTime, and the next call tries again.
                    children.clear();
                    
                    // May open a password dialog on the first call; after a failed connect the
                    // change of directory below fails and the root stays empty.
                    accessor.refreshConnection();
                    FtpBean ftpBean=accessor.getFtp();
      
                    FtpListResult result=null;
                    
                    
                    try
                    {
                        // All listings below read the current directory of the shared FtpBean, so
                        // this change must succeed first; on failure the root stays empty.
                        ftpBean.setDirectory(path);
                    }catch (java.io.IOException ex){
                        ex.printStackTrace();
                        return;
                    } catch (FtpException ex) {
                        ex.printStackTrace();
                        return;
                    }
        
                    // Plain file names from the first pass, searched below for thumbnails.
                    ArrayList fList=new ArrayList();                    
                    
                    try
                    {
                        result =ftpBean.getDirectoryContent();

                        while (result.next())
                        {
                            // 2 : plain file
                            if(result.getType()==2)
                                fList.add(result.getName());
                        }
                        // The first result was consumed by the loop above, so a fresh one is
                        // fetched to build the children.
                        result =ftpBean.getDirectoryContent();
                    }catch (java.io.IOException ex){
                        ex.printStackTrace();
                    } catch (FtpException ex) {
                        ex.printStackTrace();
                    }   
                    
                    
                    // Null only when the first listing threw.
                    if(result==null)
                        return;
                    
                    while (result.next())
                    {
                        int type = result.getType();

                        FtpResource r = null;

                        switch (type)
                        {
                            case 1: // directory
                                // For path "/" and entry "docs", the child path is "/docs/".
                                r = new FtpDirectoryResource(accessor, result.getName(),path+result.getName()+"/");
                                break;
                            case 2: // plain file
                                r = new FtpResource(accessor, result.getName(),path);
                                r.setSize(result.getSize());
                                
                                String p=null;                                
                                
                                // For "a.jpg" the base is "a". If the first pass held "a.THM" but
                                // not "a.thm", p becomes "a.THM". With neither, or with no dot in
                                // the name, p is null.
                                if(result.getName().indexOf(".")!=-1)
                                {
                                    p=result.getName().substring(0,result.getName().lastIndexOf("."));
                                    System.out.print(p+" - ");
                                    
                                    if(fList.indexOf(p+".thm")!=-1)                                        
                                        p=p+".thm";
                                    else
                                    if(fList.indexOf(p+".THM")!=-1)                                        
                                        p=p+".THM";    
                                    else
                                        p=null;                                
                                }
                                // Called for every plain file, so a file without a match has its
                                // thumbnail set to null.
                                r.setThumbFile(p);
                                
                                break;
                        }
                        if (r != null)
                        {
                            children.add(r);
                        }
                    }

                    // Set only after a complete listing.
                    refreshTime = System.currentTimeMillis();
    }    
    
    
    public String getName()
    {
        // Rebuilt from the accessor on every call, from the host and user that init split from the
        // init string.
        return "FTP host : "+accessor.getHost()+" user : "+accessor.getUser();
    }

    
    public String getFileName()
    {
            // The root has no real file name, so the display name is used.
            return getName();
    }       
}
