/*
 * Tests the browser's image viewer and its image decoder. a_viewImages serves a page with a large
 * JPEG, a small PNG and a text file named broken.jpg, then follows each image link. It checks that
 * the viewer opens, that FIRE or a tap closes it, and that the broken image shows an alert while
 * the page stays. b_decodeImagePaths calls StoreTask.decodeImage directly on PNG, JPEG and
 * non-image bytes.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ImageTest {

    /**
     * Returns a blank image of the given size encoded by ImageIO, so the decoders get real PNG or
     * JPEG bytes.
     */
    static byte[] encode(int width, int height, String format) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), format, out);
        return out.toByteArray();
    }

    static void follow(String text) throws Exception {
        Emulator.current(BrowserCanvas.class);
        BrowserCore.canvas.controller.activate(Emulator.find(text, 0, ""));
    }

    @Test
    public void a_viewImages() throws Exception {
        File dir = Emulator.file("images.html", "<title>Images</title><img src=\"big.jpg\" alt=\"photo\"><img src=\"small.png\" alt=\"logo\">"
                + "<img src=\"broken.jpg\" alt=\"broken\">").getParentFile();
        java.nio.file.Files.write(new File(dir, "big.jpg").toPath(), encode(1000, 700, "jpeg"));
        java.nio.file.Files.write(new File(dir, "small.png").toPath(), encode(40, 30, "png"));
        // Written as plain text under a .jpg name, so decoding must fail.
        Emulator.file("broken.jpg", "not an image");
        Emulator.startProxy();
        Emulator.start();
        Emulator.waitForPage("Home");
        BrowserCanvas canvas = BrowserCore.canvas;
        canvas.controller.request(new File(dir, "images.html").toURI().toString(), null, false, null, null);
        Emulator.waitForPage("Images");

        follow("[photo]");
        // Polled rather than asserted, since the image only arrives some time after the link is
        // activated.
        Emulator.waitFor("the photo", () -> BrowserCore.images[2] != null);
        // The 1000x700 photo must be scaled to fit the screen width, while source keeps its
        // original size.
        assertTrue(BrowserCore.images[2].getWidth() <= canvas.getWidth());
        assertEquals(1000, canvas.source.width);
        assertEquals(700, canvas.source.height);
        canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
        Emulator.waitFor("the page", () -> canvas.source == null && BrowserCore.images[2] == null);

        follow("[logo]");
        Emulator.waitFor("the logo", () -> BrowserCore.images[2] != null);
        assertEquals(40, BrowserCore.images[2].getWidth());
        // A press and release at (10, 100) must close the viewer just as FIRE did.
        canvas.pointerPressed(10, 100);
        canvas.pointerReleased(10, 100);
        Emulator.waitFor("the page", () -> canvas.source == null);

        follow("[broken]");
        // The broken image gives an alert, and the page stays as it was: no source and the same
        // title.
        assertEquals(BrowserCore.getString(132), ((Alert) Emulator.current(Alert.class)).getString());
        assertNull(canvas.source);
        assertEquals("Images", canvas.controller.title);
    }

    @Test
    public void b_decodeImagePaths() throws Exception {
        Image png = StoreTask.decodeImage(encode(20, 10, "png"), 0, encode(20, 10, "png").length);
        assertEquals(20, png.getWidth());
        byte[] jpeg = encode(30, 15, "jpeg");
        assertEquals(15, StoreTask.decodeImage(jpeg, 0, jpeg.length).getHeight());
        // 12 is the byte length of "not an image". Undecodable bytes must give null rather than
        // throw.
        assertNull(StoreTask.decodeImage("not an image".getBytes(), 0, 12));
    }
}
