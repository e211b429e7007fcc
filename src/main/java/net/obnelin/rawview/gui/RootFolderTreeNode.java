/*
 * Tree root whose children are one FolderTreeNode per root reported by the TTLFS. The node takes
 * its name from the filesystem.
 */
package net.obnelin.rawview.gui;

import java.util.Collection;
import java.util.Iterator;

import javax.swing.tree.TreeNode;

import net.obnelin.filesystem.Resource;
import net.obnelin.filesystem.TTLFS;

public class RootFolderTreeNode extends FolderTreeNode implements TreeNode {

	/**
	 * Starting at 0 makes the rebuild in the constructor always run.
	 */
	private long timestamp=0;
	private TTLFS fs;
	
	public RootFolderTreeNode(TTLFS fs) {
		super();
		this.fs=fs;
		name=fs.getName();		
		updateChildren();
	}

	/**
	 * Rebuilds the children at most once every 2 seconds.
	 */
	protected synchronized void updateChildren() {
		// rebuild the children from the filesystem roots
		if (System.currentTimeMillis()-timestamp <= 2000) return;
		// Clearing and refilling happen under the children lock, so readers that lock the same
		// list never see it half built.
		synchronized (children) {
			children.clear();
			Collection c=fs.getRoots();
			Iterator i=c.iterator();
			while (i.hasNext()) {
				FolderTreeNode newNode=new FolderTreeNode(this,(Resource)i.next());
				children.add(newNode);
			}
		}
		// The time is recorded only after a rebuild, so calls within 2000 ms of it are skipped.
		timestamp = System.currentTimeMillis();
	}
	
	public boolean isLeaf() {
		return false;
	}

}
