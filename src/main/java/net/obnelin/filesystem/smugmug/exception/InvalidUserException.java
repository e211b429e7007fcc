/*
 * A checked exception with no members, caught around the SmugRPC image and upload calls.
 */
package net.obnelin.filesystem.smugmug.exception;

public class InvalidUserException extends Exception {
}
