/*
 * A checked exception type that adds no fields, messages or constructors.
 */
package net.obnelin.filesystem.smugmug.exception;

public class InvalidSortMethodException extends Exception {
}
