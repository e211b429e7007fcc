package net.obnelin.filesystem.sftp;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.SftpException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;
import java.util.List;

import net.obnelin.filesystem.Resource;

/**
 * A single remote file; read-only, and write, delete and new-resource calls report failure or
 * return null.
 */
public class SftpResource implements Resource {

	protected String file;
	protected String thumbFile;
	protected Resource container;
	protected SftpFSAccessor accessor;
	protected String path = null;

	public SftpResource(SftpFSAccessor accessor, String file, String path) {
		this.file = file;
		this.accessor = accessor;
		this.path = path;
		// Thumbnail defaults to the file itself until a directory refresh finds a .thm or .THM
		// sibling.
		this.thumbFile = file;
	}

	public Resource getContainer() {
		return container;
	}

	protected void setContainer(Resource container) {
		this.container = container;		
	}
	
	public void setThumbFile(String t){
		this.thumbFile=t;
	}
	public String getThumbFile(){
		return thumbFile;
	}

	/**
	 * Never returns a value other than null because we're a file not a folder
	 * @see net.obnelin.filesystem.Resource#getChildren()
	 */
	public Collection getChildren() {
		return null;
	}

	/**
	 * Never returns a value other than null because we're a file not a folder
	 * @see net.obnelin.filesystem.Resource#getChildrenList()
	 */
	public List getChildrenList() {
		return null;
	}

	/**
	 * @see net.obnelin.filesystem.Resource#write()
	 */
	public boolean write() throws IOException {
		return false;
	}

	/**
	 * @see net.obnelin.filesystem.Resource#delete()
	 */
	public boolean delete() throws IOException {
		return false;
	}

	/**
	 * We don't have one so we return null.
	 * @see net.obnelin.filesystem.Resource#getFile()
	 */
	public File getFile() {
		return null;
	}

	/**
	 * We're remote.
	 * @see net.obnelin.filesystem.Resource#getLocality()
	 */
	public int getLocality() {
		return REMOTE;
	}

	/**
	 * We never return true for this because we're a file and not a folder
	 * @see net.obnelin.filesystem.Resource#isRoot()
	 */
	public boolean isRoot() {
		return false;
	}

	/**
	 * Same as root!
	 * @see net.obnelin.filesystem.Resource#isContainer()
	 */
	public boolean isContainer() {
		return false;
	}

	/**
	 * If we get this far then we DO exist!!
	 * @see net.obnelin.filesystem.Resource#exists()
	 */
	public boolean exists() {
		return true;
	}

	/**
	 * If we're a file there's nothing to refresh!
	 * @see net.obnelin.filesystem.Resource#refresh()
	 */
	public void refresh() {
	}

	public String getName() {
		return file;
	}

	public String getFileName() {
		return file;
	}

	public String getPath(){
		return path;	
	}
	
	public SftpFSAccessor getAccessor(){
		return accessor;
	}

	/* (non-Javadoc)
	 * @see net.obnelin.filesystem.Resource#newInstance(java.io.File, java.lang.String)
	 */
	public void newInstance(File inputNode, String name) {
		// Uploads the local file into this resource's path through its own short-lived channel,
		// leaving the accessor's shared channel untouched.
		accessor.refreshConnection();
		
		if(!accessor.isConnected()){
			System.out.println("STILL NOT CONNECTED AFTER REFRESH!!");
			return;
		}
		
		String localFilePath = inputNode.getAbsolutePath();
		
		try {
			Channel channel = 
				accessor.getSession().openChannel("sftp");
	        channel.connect();
	        ChannelSftp sftpChannel = (ChannelSftp)channel;
	        // Target is path + name, so path must end with "/" to land inside the directory.
	        sftpChannel.put(localFilePath, path + name);
	        // Skipped when put throws, so the channel stays open after a failed upload.
	        channel.disconnect();
			
		} catch (JSchException ex) {
			getAccessor().getParent().fireErrorMessage("Could not send the file", ex.getMessage());
			ex.printStackTrace();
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
