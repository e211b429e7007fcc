package net.obnelin.filesystem;

/**
 * Resource that has a container resource but also possibly has children
 * is a composite resource.
 */
public interface CompositeResource {

}
