/*
 * Wraps a decoded BufferedImage together with the format name used to write it back out. Instances
 * come only from the static of factories: from a base64 string that may carry a data URI header,
 * from raw bytes, or from an existing image and format. The decoding constructors take the format
 * from the first ImageIO reader that recognises the bytes. getBytes, writeTo and toBase64String
 * all encode the image again in the stored format.
 */
package id.meteor.springboot.object;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.apache.commons.codec.binary.Base64;

public class ImageObject {

    private final BufferedImage image;

    private final String format;

    /**
     * Example: "data:image/png;base64,AAAA" splits at the first semicolon into the header
     * "data:image/png", which is cut after "data:image/" to "png", and the body "base64,AAAA",
     * which is cut after "base64," to "AAAA". A header of "image/png" alone also yields "png". A
     * string with no semicolon and no base64 prefix is decoded whole.
     */
    private ImageObject(String base64Image) throws IOException {
        String imageStr = base64Image;
        String format = null;
        
        int idx = imageStr.indexOf(";");
        if (idx != -1) {
            format = imageStr.substring(0, idx).toLowerCase();
            imageStr = imageStr.substring(idx + 1);

            idx = format.indexOf("data:image/");
            if (idx != -1) {
                format = format.substring(idx + 11);
            } else {
                idx = format.indexOf("image/");
                if (idx != -1) {
                    format = format.substring(idx + 6);
                }
            }
        }
        idx = imageStr.indexOf("base64,");
        if (idx != -1) {
            imageStr = imageStr.substring(idx + 7);
        }

        byte[] imageBytes = Base64.decodeBase64(imageStr);

        InputStream inputStream = new ByteArrayInputStream(imageBytes);
        ImageInputStream iis = ImageIO.createImageInputStream(inputStream);
        Iterator<ImageReader> imageReaders = ImageIO.getImageReaders(iis);
        // A format detected from the bytes replaces any format taken from the header; the header
        // value is used only when no reader matches.
        if (imageReaders.hasNext()) {
            ImageReader reader = imageReaders.next();
            format = reader.getFormatName().toLowerCase();
        }
        // With no header format and no matching reader, the bytes cannot be identified, so
        // construction fails.
        if (format == null) {
            throw new IOException("Unknown image format");
        }
        image = ImageIO.read(iis);
        this.format = format.toLowerCase();
    }

    private ImageObject(byte[] imageBytes) throws IOException {

        InputStream inputStream = new ByteArrayInputStream(imageBytes);
        ImageInputStream iis = ImageIO.createImageInputStream(inputStream);

        Iterator<ImageReader> imageReaders = ImageIO.getImageReaders(iis);
        String format = null;
        if (imageReaders.hasNext()) {
            ImageReader reader = imageReaders.next();
            format = reader.getFormatName();
        }
        if (format == null) {
            throw new IOException("Unknown image format");
        }
        image = ImageIO.read(iis);
        this.format = format.toLowerCase();
    }

    /**
     * Takes the format exactly as given, without lowercasing it or checking it against the image.
     */
    private ImageObject(BufferedImage image, String format) {
        this.image = image;
        this.format = format;
    }

    public BufferedImage getImage() {
        return image;
    }

    public String getFormat() {
        return format;
    }

    public byte[] getBytes() throws IOException {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        ImageIO.write(image, this.format, baos);

        return baos.toByteArray();
    }

    public void writeTo(File file) throws IOException {
        ImageIO.write(image, this.format, file);
    }

    public void writeTo(OutputStream outputStream) throws IOException {
        ImageIO.write(image, this.format, outputStream);
    }

    public String toBase64String() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        ImageIO.write(image, this.format, out);
        byte[] bytes = out.toByteArray();
        String base64 = Base64.encodeBase64String(bytes);
        // The data URI prefix is rebuilt from the stored format, so of(String) can parse this
        // output again.
        return "data:image/" + this.format + ";base64," + base64;
    }

    public static ImageObject of(String base64Image) throws IOException {
        return new ImageObject(base64Image);
    }

    public static ImageObject of(byte[] imageBytes) throws IOException {
        return new ImageObject(imageBytes);
    }

    public static ImageObject of(BufferedImage image, String format) throws IOException {
        return new ImageObject(image, format);
    }
}
