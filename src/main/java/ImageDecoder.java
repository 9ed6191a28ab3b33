import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

/**
 * Decodes the image formats Image.createImage does not take, through javax.imageio.
 */
public final class ImageDecoder {

    /** The decoded ARGB pixels and their size. */
    public int[] pixels;
    public int width, height;
    /** The size of the image as stored. */
    public int headerWidth, headerHeight;

    /**
     * Size only: returns width << 16 | height. Otherwise fills pixels scaled down by 1 << shift and
     * returns 0. Data that cannot be read returns 1.
     */
    public int decode(byte[] bytes, int off, int len, int shift, boolean sizeOnly) {
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes, off, len));
            if (image == null) return 1;
            headerWidth = image.getWidth();
            headerHeight = image.getHeight();
            if (sizeOnly) return headerWidth << 16 | headerHeight;
            width = Math.max(1, headerWidth >> shift);
            height = Math.max(1, headerHeight >> shift);
            BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            scaled.createGraphics().drawImage(image, 0, 0, width, height, null);
            pixels = scaled.getRGB(0, 0, width, height, null, 0, width);
            return 0;
        } catch (Exception e) {
            return 1;
        }
    }
}
