package net.obnelin.filesystem.sftp;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import net.obnelin.filesystem.Resource;

/**
 * Lists one remote directory and caches its children for SftpFSAccessor.REFRESH_TIME milliseconds;
 * the cache is built from the session channel held by the accessor.
 */
public class SftpDirectoryResource extends SftpResource implements Resource {

	private Collection children = new ArrayList();
	
	private long refreshTime = 0;
	
	public SftpDirectoryResource(SftpFSAccessor accessor, String file,
			String path) {
		super(accessor, file, path);
	}

	public boolean isContainer() {
		return true;
	}

	public Collection getChildren() {
		// refreshTime starts at 0, so the first call always lists the directory; later calls
		// within 10000 ms return the cached children.
		if((System.currentTimeMillis() - refreshTime) > SftpFSAccessor.REFRESH_TIME){
			refresh();
		}
		return Collections.unmodifiableCollection(children);
	}

	public List getChildrenList() {
		// Copies into a new list so the returned view does not change when a later refresh edits
		// children.
		return Collections.unmodifiableList(new ArrayList(getChildren()));

	}

	/* (non-Javadoc)
	 * @see net.obnelin.filesystem.sftp.SftpResource#refresh()
	 */
	@Override
	public void refresh() {
		// Repeats the age check so direct callers also get at most one listing per REFRESH_TIME.
		if((System.currentTimeMillis() - refreshTime) <= SftpFSAccessor.REFRESH_TIME){
			return;
		}
		
		accessor.refreshConnection();
		
		// On failure refreshTime is left unchanged, so the next call tries to connect again.
		if(!accessor.isConnected()){
			System.out.println("STILL NOT CONNECTED AFTER REFRESH!!");
			return;
		}
		
		ChannelSftp channel = accessor.getSftpChannel();
		
		try{

			Vector list = channel.ls(path);

			if(list!=null){
				//Grab a list of the file names
				ArrayList allFiles = new ArrayList();
				// First pass collects every name in the listing so children that vanished can be
				// removed and thumbnails can be matched.
				for(int i=0; i<list.size(); i++) {
					Object o = list.elementAt(i);
					if(o instanceof String){
						//Split the string on \s
						String[] token = ((String)o).split("\\s");
						//Re-Construct the array without any spaces
						String[] result = new String[64];
						// Tokens are packed with the empty ones from repeated whitespace dropped,
						// so pos counts the fields of an ls -l style line; the name is the rest of
						// the line after the eighth, spaces included.
						int pos = 0;
						for(int x=0; x < token.length; x++){
							if(token[x].length()>0 && token[x].compareTo(" ")!=0){
								result[pos]=token[x];
								pos++;
							}
						}
						//Get the file name part
						String file = pos > 8 ? ((String)o).replaceFirst("^\\s*(\\S+\\s+){8}", "") : null;
						//Add the file name to the list
						allFiles.add(file);
					}
				}

				//Remove any children which no longer exist.
				Iterator it = children.iterator();
				// Maps names of surviving children so the second pass adds only files not already
				// held.
				Hashtable ht = new Hashtable();
				while(it.hasNext()){
					SftpResource r = (SftpResource)it.next();
					if(allFiles.indexOf(r.getFileName())==-1){
						it.remove();
					}else{
						ht.put(r.getFileName(), r);
					}
				}

				// For each file in list
				for(int i=0; i<list.size(); i++) {
					Object o = list.elementAt(i);
					SftpResource r = null;

					// For some unknown reason jSch has two different ways of 
					// returning a directory list! So we'll check both here!
					if(o instanceof ChannelSftp.Ssh_exp_name){
						String name = ((ChannelSftp.Ssh_exp_name)o).getFilename();
						SftpATTRS attrs = ((ChannelSftp.Ssh_exp_name)o).getAttrs();
						// Entries of this type are added without the duplicate, dot-file and
						// thumbnail checks of the String branch.
						if(attrs.isDir()){
							// The current and parent directory entries are not children.
							if(!name.equals(".") && !name.equals("..")) r = new SftpDirectoryResource(accessor, name, path + name + "/");
						} else {
							r = new SftpResource(accessor,name, path);
						}
					
					} else if (o instanceof java.lang.String) {
						//Split the string on \s
						String[] token = ((String)o).split("\\s");
						//Re-Construct the array without any spaces
						String[] result = new String[64];
						int pos = 0;
						for(int x=0; x < token.length; x++){
							if(token[x].length()>0 && token[x].compareTo(" ")!=0){
								result[pos]=token[x];
								pos++;
							}
						}
						//Determine whether we're saving a file or a container
						boolean isDir = result[0].toLowerCase().startsWith("d");
						//Get the file name part
						String file = pos > 8 ? ((String)o).replaceFirst("^\\s*(\\S+\\s+){8}", "") : null;
						
						// Make sure that the current path ends with a "/" so that
						// we can append the new file or directory name.
						if(path==null) path = accessor.getRootPath();
						// path is filled from the root path when null, then given a trailing "/"
						// so child directory paths can be built by appending.
						String newPath = path;
						if(!newPath.endsWith("/")) newPath = newPath + "/";
						
						//Check if we already know about this file
						// Don't add any 'system' files to our resoucres
						if(file!=null && ht.containsKey(file)==false && file.startsWith(".")==false){				
							if(isDir){
								r = new SftpDirectoryResource(accessor, file, newPath + file + "/");
							} else {
								//Check if there is a thumbnail present
								String p = null;
								// For "img.jpg", p is "img"; it becomes "img.thm" or "img.THM" if
								// either is listed, otherwise null and the thumb stays the file
								// itself.
								if(file.indexOf(".")!=-1){
									p = file.substring(0, file.lastIndexOf("."));
									System.out.print(p + " - ");
									if(allFiles.indexOf(p+".thm")!=-1){
										p = p + ".thm";
									}else if(allFiles.indexOf(p+".THM")!=-1){
										p = p + ".THM";
									} else {
										p = null;
									}
								}

								// Files keep this directory's path; only directories get newPath +
								// name + "/".
								r = new SftpResource(accessor, file,path);
								if(p!=null)r.setThumbFile(p);
							}
						}
					}
					if(r!=null){
						children.add(r);
					}
				} 
				
				
			}
			
		} catch (SftpException e) {
			getAccessor().getParent().fireErrorMessage("Could not retrieve a file list", e.getMessage());
			e.printStackTrace();
		}
		// Also set after an SftpException, so a failed listing is not retried until REFRESH_TIME
		// has passed.
		refreshTime = System.currentTimeMillis();
	}

}
