/*
 * Contract for a pluggable source of one root resource, which TTLFS creates by reflection and
 * initializes.
 */
package net.obnelin.filesystem;

public interface Accessor {
	
	public void init(TTLFS fs, String type, String initString);
	public String getInitString();
	
	public void setId(int id);
	public int getId();
	
	public String getType();
	
	public Resource getRoot();
	
	public boolean write(Resource res);

}
