/*
 * Presents a Resource as a tree node whose children are its sub-containers, fetched lazily.
 * getChildCount reloads the list at most once every 2000 ms. A reload keeps the existing node for
 * any folder name seen before, so nodes the tree already holds stay valid. getChildAt, getIndex
 * and children read the current list without reloading. isLeaf is always false, so every folder
 * shows as expandable even when empty.
 */
package net.obnelin.rawview.gui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;

import javax.swing.tree.TreeNode;

import net.obnelin.filesystem.Resource;

public class FolderTreeNode implements TreeNode
{
	/**
	 * Guarded by its own monitor during reloads and enumeration; holds only container nodes.
	 */
	List children = new ArrayList();
	private Resource res = null;
	private FolderTreeNode parent = null;
	/**
	 * Starts at 0, so the first getChildCount always loads.
	 */
	private long timestamp = 0;
	String name;

	public FolderTreeNode(FolderTreeNode parent, Resource res)
	{
		this.parent = parent;
		this.res = res;
		name = res.getFileName();
	}

	/**
	 * For subclasses; res and name stay null here.
	 */
	protected FolderTreeNode()
	{
	}

	public int getChildCount()
	{
		updateChildren();
		return children.size();
	}

	public boolean getAllowsChildren()
	{
		return true;
	}

	public boolean isLeaf()
	{
		return false;
	}

	public Enumeration children()
	{
		// Walks the live list with an index, taking the lock for each step; it never triggers a
		// reload.
		return new Enumeration()
		{
			int count = 0;

			public boolean hasMoreElements()
			{
				synchronized(children)
				{
					return count < children.size();
				}
			}

			public Object nextElement()
			{
				synchronized(children)
				{
					if (count < children.size())
					{
						return children.get(count++);
					}
				}
				throw new NoSuchElementException("FolderTreeNode Enumeration");
			}
		};
	}

	/** return the parent node */
	public TreeNode getParent()
	{
		return parent;
	}

	/** return child at the specified child index */
	public TreeNode getChildAt(int childIndex)
	{
		return (TreeNode)children.get(childIndex);
	}

	/** return the index of a given child */
	public int getIndex(TreeNode node)
	{
		return children.indexOf(node);
	}

	/** Load the children and fill the children list */
	protected synchronized void updateChildren()
	{
		FolderTreeNode newNode;
		Resource r;
		Iterator i;

		// With calls at t and t+1500 ms, the second reuses the list; at t+2500 ms it reloads.
		if (System.currentTimeMillis() - timestamp > 2000)
		{
			synchronized(children)
			{
				// A folder listed before keeps its node, so nodes held from before still match by
				// indexOf.
				List old = new ArrayList(children);
				children.clear();
				Collection resChildren = res.getChildren();
				// A null or empty listing leaves the node with no children.
				if (resChildren != null && resChildren.size() > 0)
				{
					i = resChildren.iterator();
					while (i.hasNext())
					{
						r = (Resource)i.next();
						if (r.isContainer())
						{
							newNode = new FolderTreeNode(this, r);
							for (int k = 0; k < old.size(); k++)
							{
								// Match by name; when several old nodes share a name, the last one
								// wins. A reused node keeps its own children and timestamp.
								if (Objects.equals(((FolderTreeNode)old.get(k)).name, newNode.name))
								{
									newNode = (FolderTreeNode)old.get(k);
									newNode.res = r;
								}
							}
							children.add(newNode);
						}
					}
				}
			}
			// Set after the reload, so the 2000 ms window counts from when the listing finished.
			timestamp = System.currentTimeMillis();
		}
	}

	public String toString()
	{
		return name;
	}

	public Resource getResource()
	{
		return this.res;
	}
}
