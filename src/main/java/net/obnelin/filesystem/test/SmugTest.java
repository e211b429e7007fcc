/*
 * Manual check that uploads three local JPEG files to one fixed album through SmugRPC.uploadPOST
 * and then calls logout. The rpc.url and post.url system properties override the default
 * endpoints.
 */
package net.obnelin.filesystem.test;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import net.obnelin.filesystem.smugmug.SmugRPC;
import net.obnelin.filesystem.smugmug.exception.InvalidAlbumException;
import net.obnelin.filesystem.smugmug.exception.InvalidLoginException;
import net.obnelin.filesystem.smugmug.exception.InvalidUserException;
import net.obnelin.filesystem.smugmug.exception.SystemErrorException;
import net.obnelin.filesystem.smugmug.exception.WrongFormatException;

public class SmugTest {
	public static void main(String args[]) {
		SmugRPC smug = new SmugRPC(System.getProperty("rpc.url", "https://upload.smugmug.com/xmlrpc/"));
		smug.email = "user@example.com";
		smug.pass = "PASSWORD";
		try {
			// A malformed post.url only prints a trace, and the upload is still attempted without
			// postURL being assigned.
			smug.postURL = new URL(System.getProperty("post.url", "https://upload.smugmug.com/photos/xmladd.mg"));
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		}
		int album = 389803;
		File files[] = new File[3];
		// These files have to exist in the working directory.
		files[0] = new File("smugtest.jpg");
		files[1] = new File("smugtest2.jpg");
		files[2] = new File("smugtest3.jpg");
		try {
			smug.uploadPOST(album, files);
			// Runs only if uploadPOST returns normally. Any caught exception skips the logout.
			smug.logout();
		} catch (InvalidLoginException e) {
			e.printStackTrace();
		} catch (SystemErrorException e) {
			e.printStackTrace();
		} catch (WrongFormatException e) {
			e.printStackTrace();
		} catch (InvalidAlbumException e) {
			e.printStackTrace();
		} catch (InvalidUserException e) {
			e.printStackTrace();
		}
	}
}
