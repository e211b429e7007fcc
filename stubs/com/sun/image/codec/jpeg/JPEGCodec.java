/*
 * Stand-in for the old JDK JPEG encoder API (com.sun.image.codec.jpeg), removed from JDKs and
 * served by no registry: hands out encoders bound to a stream.
 */
package com.sun.image.codec.jpeg;

import java.io.OutputStream;

public class JPEGCodec {

    public static JPEGImageEncoder createJPEGEncoder(OutputStream out) {
        return new JPEGImageEncoder(out);
    }
}
