/*
 * JUnit 3 tests for the filesystem. The first checks that a TTLFS built with a name exposes
 * exactly one root, which reports isRoot and has no container. The second checks that deleting a
 * freshly built local directory resource also removes nested subfolders.
 */
package net.obnelin.filesystem.test;

import java.io.File;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Iterator;

import junit.framework.Assert;
import junit.framework.TestCase;

import net.obnelin.filesystem.Resource;
import net.obnelin.filesystem.TTLFS;
import net.obnelin.filesystem.local.LocalDirectoryResource;

public class FSTest extends TestCase {
	public final void testGeneral() {

		TTLFS fs = new TTLFS("testing");
		Assert.assertTrue(fs.getRoots().size() == 1);

		for (Iterator i = fs.getRoots().iterator(); i.hasNext();) {
			Resource r = (Resource) i.next();
			Assert.assertTrue(r.isRoot());
			Assert.assertTrue(r.getContainer() == null);
			Collection children = r.getChildren();
			// The size is not used. The call only makes the test fail if getChildren returned
			// null.
			children.size();
		}
	}

	public final void testDeleteNeverListedFolder() throws Exception {
		File dir = Files.createTempDirectory("del").toFile();
		// Nesting a/b forces delete to remove a subfolder the resource never listed.
		new File(dir, "a/b").mkdirs();
		Assert.assertTrue(new LocalDirectoryResource(dir).delete());
		Assert.assertFalse(dir.exists());
	}
}
