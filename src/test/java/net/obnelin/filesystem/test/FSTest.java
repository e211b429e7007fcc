package net.obnelin.filesystem.test;

import java.util.Collection;
import java.util.Iterator;

import junit.framework.Assert;
import junit.framework.TestCase;

import net.obnelin.filesystem.Resource;
import net.obnelin.filesystem.TTLFS;

public class FSTest extends TestCase {
	public final void testGeneral() {

		TTLFS fs = new TTLFS("testing");
		// A filesystem named "testing" has to expose exactly one root.
		Assert.assertTrue(fs.getRoots().size() == 1);

		for (Iterator i = fs.getRoots().iterator(); i.hasNext();) {
			Resource r = (Resource) i.next();
			Assert.assertTrue(r.isRoot());
			// A root has no container, and its children must be readable.
			Assert.assertTrue(r.getContainer() == null);
			Collection children = r.getChildren();
			children.size();
		}
	}
}
