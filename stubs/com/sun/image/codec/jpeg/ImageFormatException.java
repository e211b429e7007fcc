/*
 * Stand-in for the old JDK JPEG encoder API (com.sun.image.codec.jpeg), removed from JDKs and
 * served by no registry: the image cannot be written as JPEG.
 */
package com.sun.image.codec.jpeg;

public class ImageFormatException extends RuntimeException {

    public ImageFormatException(String message) {
        super(message);
    }
}
