/*
 * Stand-in for the old JDK JPEG encoder API (com.sun.image.codec.jpeg), removed from JDKs and
 * served by no registry. Encodes with javax.imageio, then puts the parameter's markers after the
 * JFIF APP0 marker; the stream is left open.
 */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public class JPEGImageEncoder {

    private final OutputStream out;

    JPEGImageEncoder(OutputStream out) {
        this.out = out;
    }

    /**
     * The image is ignored here; the JDK class fitted the default parameters to the image's colour
     * type.
     */
    public JPEGEncodeParam getDefaultJPEGEncodeParam(BufferedImage image) {
        return new JPEGEncodeParam();
    }

    public void encode(BufferedImage image, JPEGEncodeParam param) throws IOException, ImageFormatException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam writeParam = writer.getDefaultWriteParam();
        writeParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        writeParam.setCompressionQuality(param.quality);

        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        ImageOutputStream ios = ImageIO.createImageOutputStream(encoded);
        try {
            writer.setOutput(ios);
            writer.write(null, new IIOImage(image, null, null), writeParam);
        } catch (IOException e) {
            throw new ImageFormatException(e.getMessage());
        } finally {
            ios.close();
            writer.dispose();
        }

        byte[] jpeg = encoded.toByteArray();
        // after SOI, and after the APP0 (JFIF) marker when there is one
        int split = 2;
        if ((jpeg[2] & 0xFF) == 0xFF && (jpeg[3] & 0xFF) == 0xE0) {
            split = 4 + ((jpeg[4] & 0xFF) << 8 | (jpeg[5] & 0xFF));
        }
        out.write(jpeg, 0, split);
        param.markers.writeTo(out);
        out.write(jpeg, split, jpeg.length - split);
    }
}
