/*
 * A checked exception with no members, caught around the upload call in SmugTest.
 */
package net.obnelin.filesystem.smugmug.exception;

public class InvalidAlbumException extends Exception{
}
