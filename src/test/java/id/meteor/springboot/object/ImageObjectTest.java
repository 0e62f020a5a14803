/*
 * Checks that ImageObject accepts one PNG as a data URI, as bare Base64 and as raw bytes, and that
 * each form reports its format, gives decodable bytes, renders a data URI and writes to a stream.
 * It also checks JPEG detection and the error raised for non-image bytes.
 */
package id.meteor.springboot.object;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.apache.commons.codec.binary.Base64;
import org.junit.jupiter.api.Test;

class ImageObjectTest {

	/**
	 * ImageIO.read returns null for data it cannot decode, so unreadable bytes fail here with a
	 * NullPointerException rather than a failed assertion.
	 */
	private static void assertImage(byte[] bytes, int width, int height) throws IOException {
		BufferedImage read = ImageIO.read(new ByteArrayInputStream(bytes));
		assertEquals(width, read.getWidth());
		assertEquals(height, read.getHeight());
	}

	@Test
	void readsAndWritesImages() throws IOException {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A blank 7x3 image has unequal sides, so swapped width and height would be caught.
		ImageIO.write(new BufferedImage(7, 3, BufferedImage.TYPE_INT_RGB), "png", png);
		String base64 = Base64.encodeBase64String(png.toByteArray());

		for (ImageObject image : new ImageObject[] { ImageObject.of("data:image/png;base64," + base64), ImageObject.of(base64), ImageObject.of(png.toByteArray()) }) {
			assertEquals("png", image.getFormat());
			assertImage(image.getBytes(), 7, 3);
			String text = image.toBase64String();
			assertTrue(text.startsWith("data:image/png;base64,"));
			// The prefix "data:image/png;base64," is 22 characters long, so this substring is the
			// Base64 payload alone.
			assertImage(Base64.decodeBase64(text.substring(22)), 7, 3);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			image.writeTo(out);
			assertImage(out.toByteArray(), 7, 3);
		}

		ByteArrayOutputStream jpg = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(4, 5, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
		// The writer was given "jpg", yet the expected format name is "jpeg".
		assertEquals("jpeg", ImageObject.of(jpg.toByteArray()).getFormat());

		// Plain text bytes must be rejected with exactly this message instead of producing an
		// object.
		IOException e = assertThrows(IOException.class, () -> ImageObject.of("not an image".getBytes()));
		assertEquals("Unknown image format", e.getMessage());
	}
}
