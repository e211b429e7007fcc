package net.obnelin.filesystem.sftp;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import net.obnelin.filesystem.Resource;

/**
 * Top of the remote tree; children come from a listing of the channel's current directory.
 */
public class SftpRootResource extends SftpResource {

	private Collection children = new ArrayList();
	
	private long refreshTime = 0;
	
	protected SftpRootResource(SftpFSAccessor accessor) {
		// rootPath is still null while the accessor runs init, so path starts null and the String
		// branch of refresh fills it.
		super(accessor, "", accessor.getRootPath());
		this.accessor = accessor;
		path = accessor.getRootPath();
	}
	
	public SftpFSAccessor getAccessor(){
		return accessor;
	}

	public Resource getContainer() {
		return null;
	}

	public Collection getChildren() {
		if((System.currentTimeMillis() - refreshTime) > SftpFSAccessor.REFRESH_TIME){
			refresh();
		}
		return Collections.unmodifiableCollection(children);
	}

	public List getChildrenList() {
		return Collections.unmodifiableList(new ArrayList(getChildren()));
	}

	/**
	 * Shouldn't need to write!
	 * @see net.obnelin.filesystem.Resource#write()
	 */
	public boolean write() throws IOException {
		return false;
	}

	/**
	 * If we are called to delete then something has gone wrong!
	 * @see net.obnelin.filesystem.Resource#delete()
	 */
	public boolean delete() throws IOException {
		return false;
	}

	/**
	 * We never return a File object for these guys
	 * @see net.obnelin.filesystem.Resource#getFile()
	 */
	public File getFile() {
		return null;
	}

	/**
	 * We're remote.
	 */
	public int getLocality() {
		return REMOTE;
	}

	/**
	 * Always true, this is the root of the remote file system.
	 */
	public boolean isRoot() {
		return true;
	}

	public boolean isContainer() {
		return true;
	}

	public boolean exists() {
		//If we've got this far the client must already know we exist
		return true;
	}

	public void refresh() {
		if((System.currentTimeMillis() - refreshTime) <= SftpFSAccessor.REFRESH_TIME){
			return;
		}
		
		// Unlike a directory refresh, the root rebuilds its children from scratch every time; if
		// the connection fails the list stays empty until the next attempt.
		children.clear();
		
		accessor.refreshConnection();
		
		if(!accessor.isConnected()){
			System.out.println("STILL NOT CONNECTED AFTER REFRESH!!");
			return;
		}
		
		ChannelSftp channel = accessor.getSftpChannel();
		
		try{
			// Lists "." relative to the channel, which is the server's starting directory after
			// each reconnect.
			Vector list = channel.ls(".");

			if(list!=null){
				
				// For each file in list
				for(int i=0; i<list.size(); i++) {
					Object o = list.elementAt(i);
					SftpResource r = null;

					// For some unknown reason jSch has two different ways of 
					// returning a directory list! So we'll check both here!
					if(o instanceof ChannelSftp.Ssh_exp_name){
						String name = ((ChannelSftp.Ssh_exp_name)o).getFilename();
						SftpATTRS attrs = ((ChannelSftp.Ssh_exp_name)o).getAttrs();
						// Paths are built as in the String branch below.
						if(path==null) path = accessor.getRootPath();
						String newPath = path.endsWith("/") ? path : path + "/";
						if(attrs.isDir()){
							// The current and parent directory entries are not children.
							if(!name.equals(".") && !name.equals("..")) r = new SftpDirectoryResource(accessor, name, newPath + name + "/");
						} else {
							r = new SftpResource(accessor,name, newPath);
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
						//Get the file name part: the rest of the line after the eighth field, spaces
						//included; null for a line with fewer fields
						String file = pos > 8 ? ((String)o).replaceFirst("^\\s*(\\S+\\s+){8}", "") : null;
						
						// Make sure that the current path ends with a "/" so that
						// we can append the new file or directory name.
						if(path==null) path = accessor.getRootPath();
						String newPath = path;
						if(!newPath.endsWith("/")) newPath = newPath + "/";
						
						// Don't add any 'system' files to our resoucres
						if(file!=null && file.startsWith(".")==false){				
							if(isDir){
								r = new SftpDirectoryResource(accessor, file, newPath + file + "/");
							} else {
								r = new SftpResource(accessor, file,newPath);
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
		refreshTime = System.currentTimeMillis();
	}

	public String getName() {
		// Used as both name and file name, so the root shows up as the connection rather than a
		// directory.
		return "SFTP host : " + accessor.getHost() + " user : " + accessor.getUser();
	}

	/* (non-Javadoc)
	 * @see net.obnelin.filesystem.Resource#getFileName()
	 */
	public String getFileName() {
		return getName();
	}

	/* (non-Javadoc)
	 * @see net.obnelin.filesystem.Resource#newInstance(java.io.File, java.lang.String)
	 */
	public void newInstance(File inputNode, String name) {
		accessor.refreshConnection();
		
		if(!accessor.isConnected()){
			System.out.println("STILL NOT CONNECTED AFTER REFRESH!!");
			return;
		}
		
		String localFilePath = inputNode.getAbsolutePath();
		
		ChannelSftp channel = accessor.getSftpChannel();
		
		try {			
			// A name relative to the shared channel's directory, the root path.
			channel.put(localFilePath, name);		
		} catch (SftpException e) {
			getAccessor().getParent().fireErrorMessage("Could not send the file", e.getMessage());
			e.printStackTrace();
		}
		
	}

	/* (non-Javadoc)
	 * @see net.obnelin.filesystem.Resource#newResource()
	 */
	public Resource newResource(File inputNode) throws FileNotFoundException {
		//do nothing   		
		return null;
	}

	public Resource newContainer() {
		//do nothing
		return null;
	}	
}
