/*
 * Stand-in for the old JDK JPEG encoder API (com.sun.image.codec.jpeg), removed from JDKs and
 * served by no registry: the quality and the extra APPn markers of one encoding.
 */
package com.sun.image.codec.jpeg;

import java.io.ByteArrayOutputStream;

public class JPEGEncodeParam {

    float quality = 0.75f;
    /** the extra markers, each written as FF, type, length, payload */
    ByteArrayOutputStream markers = new ByteArrayOutputStream();

    JPEGEncodeParam() {
    }

    /**
     * Adds one marker of the given type carrying data; a null data adds nothing.
     */
    public void addMarkerData(int marker, byte[] data) {
        if (data == null) {
            return;
        }
        int length = data.length + 2;
        markers.write(0xFF);
        markers.write(marker);
        markers.write(length >> 8);
        markers.write(length);
        markers.write(data, 0, data.length);
    }

    /**
     * Unlike the JDK class, which could limit the tables to baseline, this stub ignores
     * forceBaseline.
     */
    public void setQuality(float quality, boolean forceBaseline) {
        this.quality = quality;
    }
}
