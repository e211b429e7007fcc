/*
 * Represents one FTP directory as a container whose children are listed lazily and cached for ten
 * seconds. getChildren calls refresh when the cache is older than that. refresh connects through
 * the accessor, moves the accessor's shared FtpBean into path, and reads the listing twice. The
 * first pass gathers plain file names, so that the second pass can pair each plain file with a
 * .thm or .THM sibling of the same base name as its thumbnail while it builds an
 * FtpDirectoryResource or FtpResource per entry. Since the FtpBean is shared, its directory change
 * and listings must run in that order.
 */
package net.obnelin.filesystem.ftp;

import ftp.FtpBean;
import ftp.FtpException;
import ftp.FtpListResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.obnelin.filesystem.Resource;

public class FtpDirectoryResource extends FtpResource implements Resource
{
    /**
     * Cleared and refilled in place by refresh, so unmodifiable views handed out earlier show
     * later refreshes.
     */
    private Collection children = new ArrayList();
    /**
     * End time in milliseconds of the last completed refresh; 0 makes the first getChildren list
     * the directory.
     */
    private long refreshTime = 0;

    /**
     * path is this directory's own remote path ending in "/", since refresh appends child names
     * straight onto it.
     */
    public FtpDirectoryResource(FtpFSAccessor accessor, String file,String path)
    {
        super(accessor, file,path);
        System.out.println("P : "+path);
    }

    public boolean isContainer()
    {
        return true;
    }

    public Collection getChildren()
    {
        // 1000 * 10 is ten seconds; a younger listing is returned without contacting the server.
        if (System.currentTimeMillis() - refreshTime > 1000 * 10)
            refresh();      
        
        return Collections.unmodifiableCollection(children);
    }

    
    public List getChildrenList()
    {
        // Copies into a new list to give callers an indexable snapshot; each call may trigger a
        // refresh through getChildren.
        return Collections.unmodifiableList(new ArrayList(getChildren()));
    }    
    
    public void refresh()
    {
        // Repeats the age check so that a direct call within ten seconds of the last refresh does
        // nothing.
        if (System.currentTimeMillis() - refreshTime <= 1000 * 10)
            return;
        
        // Cleared before connecting, so each early return below leaves no children and leaves
        // refreshTime unchanged, letting the next call retry.
        children.clear();

        accessor.refreshConnection();

        
        FtpBean ftpBean=accessor.getFtp();
        FtpListResult result=null;

        try
        {
            // A failed change of directory leaves the list empty, rather than listing whatever
            // directory the shared FtpBean was left in.
            ftpBean.setDirectory(path);
        }catch (java.io.IOException ex){
            ex.printStackTrace();
            return;
        } catch (FtpException ex) {
            ex.printStackTrace();
            return;
        }
        
        // First pass: collect the plain file names, used to find thumbnails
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
            // The loop above consumed the first result, so the listing is fetched again to build
            // the children.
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
            
            // Entry types other than 1 and 2 get no resource and are skipped.
            switch (type)
            {
                case 1: // directory
                    // For path "/pics/" and entry "2004", the child path is "/pics/2004/".
                    r = new FtpDirectoryResource(accessor, result.getName(),path+result.getName()+"/");
                    break;
                case 2: // plain file
                    r = new FtpResource(accessor, result.getName(),path);
                    r.setSize(result.getSize());
                    
                    String p=null;      
                    
                    // Names without a dot get no thumbnail. For "img.jpg" the base is "img". If
                    // the first pass saw "img.thm", that name is used; otherwise "img.THM" is used
                    // if it was seen; otherwise there is none. For "a.b.jpg" the base is "a.b".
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
                    
                    // Only a matched thumbnail name reaches setThumbFile; otherwise thumbFile
                    // keeps its earlier value, which is null for a new resource.
                    if(p!=null && p.toLowerCase().endsWith(".thm"))                    
                        r.setThumbFile(p);
                    
                    break;
            }
            if (r != null)
            {
                children.add(r);
            }
        }

        // Stamped only after a full listing, so a failed refresh is retried on the next call.
        refreshTime = System.currentTimeMillis();
    }
}
