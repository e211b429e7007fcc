/*
 * Holds the connection for one remote account. init splits the init string into user and host and
 * creates the root resource. refreshConnection opens an SSH session on port 22 and an sftp channel
 * when none is connected, and records the channel's starting directory as the root path. The
 * resources call refreshConnection and isConnected before each listing or upload, then use the
 * channel or session exposed here.
 */
package net.obnelin.filesystem.sftp;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UserInfo;

import net.obnelin.filesystem.Accessor;
import net.obnelin.filesystem.Resource;
import net.obnelin.filesystem.TTLFS;

public class SftpFSAccessor implements Accessor {
	
	private int id;
	private String type;
	private Resource root;
	
	private String server = null;
	private String user = null;
	private JSch jsch = null;
	private Session session = null;
	private Channel channel = null;
	private ChannelSftp sftpChannel = null;
	private String path = ".";
	private String rootPath = null;

	private UserInfo ui = null;
	
	private TTLFS parent = null;

	/**
	 * Milliseconds, so 10 s: a resource relists its directory only when more than this has passed
	 * since its last refresh.
	 */
	public static final int REFRESH_TIME = 10000;

	public void init(TTLFS parent, String type, String initString) {

		//Initialise some resources
		this.parent = parent;
		// Splits at the last '@', so "a@b@host" gives user "a@b" and server "host".
		user = initString.substring(0, initString.lastIndexOf('@'));
		server = initString.substring(initString.lastIndexOf('@') + 1);

		jsch = new JSch();
		// No connection exists yet, so rootPath is still null here; the root resource fills its
		// path from getRootPath during refresh.
		root = new SftpRootResource(this);
	}

	public String getInitString() {
		return null;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	public Resource getRoot() {
		return root;
	}

	public boolean write(Resource toWrite) {
		//Writing is not handled here
		return false;
	}

	public String getHost() {
		return server;
	}

	public String getUser() {
		return user;
	}

	/**
	 * False until refreshConnection first creates a session.
	 */
	public boolean isConnected(){
		if(session==null) return false;
		return session.isConnected();
	}
	
	public void refreshConnection(){
		if(!isConnected()){
			try {
				path = ".";
				session= jsch.getSession(user, server, 22);
		        if(ui==null) ui=new MyUserInfo();
		        session.setUserInfo(ui);
       	        session.connect();   
   	        } catch (JSchException e) {
				parent.fireErrorMessage("Could not connect to server", e.getMessage());
				e.printStackTrace();
			}
			// sftpChannel and rootPath are replaced only when this block succeeds; on failure the
			// previous values stay.
			try {
				
				channel = session.openChannel("sftp");
	 	        channel.connect();
	 	        sftpChannel = (ChannelSftp)channel;
	 	        rootPath = sftpChannel.pwd();
	 	        System.out.println(rootPath);
	        } catch (JSchException e) {
				parent.fireErrorMessage("Could not open a channel to server", e.getMessage());
				e.printStackTrace();
			}
		}
	}
	
	public ChannelSftp getSftpChannel(){
		return sftpChannel;
	}
	
	public Session getSession(){
		return session;
	}
	
	public String getRootPath(){
		return rootPath;
	}
	
	public TTLFS getParent(){
		return parent;
	}
	
}
