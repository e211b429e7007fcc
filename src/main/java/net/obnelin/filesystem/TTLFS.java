/*
 * Loads root resources at construction from two property files and keeps them keyed by integer id.
 * Each roots entry, keyed type_id, gives an init string, and the accessors file maps the type to
 * an Accessor class. That class is instantiated by reflection, initialized, given the id and asked
 * for its root. Later calls list or fetch these roots, create resources through a container, and
 * pass errors to one optional listener.
 */
package net.obnelin.filesystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class TTLFS {
	
    /**
     * Accessor instances keyed by Integer id, filled only in the constructor, under the same ids
     * as roots.
     */
    private Hashtable accessors = new Hashtable();
    private Hashtable roots = new Hashtable();
    private String name;
	
	/*
	 * Fixed location for various files storing the needed data.
	 */
	private static final String dataDir = "FSData";
	private static final String rootsFile = "roots.properties";
	private static final String accessorsFile = "accessors.properties"; 
	
	private ErrorListener errorListener = null;

	public TTLFS(String _name) {
		
		name = _name;
		
		/*
		 * Get root files data and initialize the root resources.
		 */
		ClassLoader loader = ClassLoader.getSystemClassLoader();
		Properties rootData = new Properties();
		Map rootsMap = new HashMap();
		try {
			// The path is relative to the working directory, so the FSData folder must be
			// reachable from there when the object is built.
			File file = new File(dataDir + "/" + rootsFile);
			FileInputStream fis = new FileInputStream(file);
			Properties accessorsData = new Properties();
			rootData.load(fis);
			fis.close();
			
			file = new File(dataDir + "/" + accessorsFile);
			fis = new FileInputStream(file);
			accessorsData.load(fis);
			fis.close();
			
			Collection rootCol = rootData.entrySet();
			Iterator i = rootCol.iterator();
			while(i.hasNext()) {
				Map.Entry entry = (Map.Entry) i.next();
				String accessorKey = (String) entry.getKey();
				String initString = (String) entry.getValue();
				
				// Splits at the last underscore, so key my_db_3 gives type my_db and id 3. A key
				// with no underscore makes substring throw, which aborts construction.
				String accessorType = accessorKey.substring(0, accessorKey.lastIndexOf('_'));
				int id = Integer.parseInt(accessorKey.substring(accessorKey.lastIndexOf('_') + 1));
				
				// A type missing from the accessors file gives null here, and Class.forName then
				// fails.
				String className = (String) accessorsData.get(accessorType);
				Accessor accessor = (Accessor) Class.forName(className).newInstance();
				accessor.init(this, accessorType, initString);
				accessor.setId(id);
				// Entries that share an id replace earlier ones, and property iteration order is
				// unspecified, so which one survives is not fixed.
				this.accessors.put(new Integer(id), accessor);
				
				this.roots.put(new Integer(id), accessor.getRoot());
			}			
		} catch (Exception e) {
			// Any failure, including one inside an accessor's init or getRoot, ends up here as an
			// unchecked exception that carries only the cause's message.
			throw new IllegalStateException("Could not initialize file system: " + e.getMessage());
		}
		
	}
	
	public Collection getRoots() {
		List rootList = new ArrayList(roots.values());
		
		// Sorts by getFileName; a root returning null there makes compareTo throw.
		Collections.sort(rootList, new Comparator() {
			public int compare(Object o1, Object o2) {
				if (o1 == o2) {
					return 0;
				} else {
					if (o1 instanceof Resource) {
						String name1 = ((Resource) o1).getFileName();
						String name2 = ((Resource) o2).getFileName();
						return name1.compareTo(name2);
					} else {
						return 0;
					}
				}
			}
		});
		
		return rootList;
	}
	
	public Resource getRoot(int id) {
		return (Resource) this.roots.get(new Integer(id));
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String s) {
		name = s;
	}
	
    /**
     * Checks that the parent is a container before delegating to it. A null container throws
     * NullPointerException at isContainer.
     */
    public Resource newResource(Resource container, File localFile) throws FileNotFoundException {
		if (!container.isContainer()) {
			throw new IllegalArgumentException("Parent resource not a container");
		}
		return container.newResource(localFile);
    }
    
    public Resource newContainerResource(Resource container) {
		if (!container.isContainer()) {
			throw new IllegalArgumentException("Parent resource not a container");
		}
		return container.newContainer();
    }
    
    public void setErrorListener(ErrorListener e) {
    	errorListener = e;
    }

    /**
     * Does nothing when no listener is set. setErrorListener replaces the listener rather than
     * adding one, so at most one listener is told.
     */
    public void fireErrorMessage(String source, String msg) {
        if (errorListener != null) {
            errorListener.errorOccured(source, msg);
        }
    }
    
}
