import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SnapshotTest {

    static byte[] upload;
    static String target;

    @Test
    public void captureAndSubmitPicture() throws Exception {
        File picture = new File("target/site/camera.png");
        picture.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(100, 80, BufferedImage.TYPE_INT_RGB), "png", picture);
        System.setProperty("camera.image", picture.getPath());
        System.setProperty("video.snapshot.encodings", "encoding=jpeg&width=320&height=240 encoding=jpeg&width=800&height=600 encoding=jpeg&width=640&height=480");
        target = Emulator.site((exchange, body) -> {
            String text = new String(body, "ISO-8859-1");
            // The pic part's data starts after the blank line that follows name="pic" and ends
            // before the next boundary line. ISO-8859-1 maps each byte to one char, so these
            // string indexes are also byte offsets into body.
            int start = text.indexOf("\r\n\r\n", text.indexOf("name=\"pic\"")) + 4;
            if (exchange.getRequestMethod().equals("POST")) upload = java.util.Arrays.copyOfRange(body, start, text.indexOf("\r\n--", start));
            return "<title>" + exchange.getRequestMethod() + "</title><form action=\"/up\" method=\"post\">"
                    + "<input type=\"file\" name=\"pic\"><input type=\"submit\" name=\"go\" value=\"Send\"></form>";
        });
        Emulator.startProxy();
        Emulator.start();
        Emulator.waitForPage("Home");
        Controller page = BrowserCore.canvas.controller;
        page.request(target, null, false, null, null);
        Emulator.waitForPage("GET");

        // 0x55 is the record byte ProxyServer writes for a file input, so this finds and activates
        // the pic field.
        page.activate(Emulator.find(null, 0x55, "pic"));
        SnapshotCanvas camera = (SnapshotCanvas) Emulator.current(SnapshotCanvas.class);
        // Of the three listed encodings, the third, 640x480, is the one expected to be chosen.
        assertEquals("encoding=jpeg&width=640&height=480", BrowserCanvas.encodings[BrowserCanvas.encodingIndex]);
        // After this key the page canvas is expected back, and the field should receive the
        // picture asynchronously.
        camera.keyPressed(-7);
        Emulator.current(Canvas.class);
        FormItem field = (FormItem) page.items.elementAt(Emulator.find(null, 0x55, "pic"));
        Emulator.waitFor("the picture", () -> field.data != null);
        assertEquals(BrowserCore.getString(131), field.text);
        Emulator.paint();
        // 0x62 is the record byte ProxyServer writes for submit, hidden and image inputs. Here it
        // finds the go button.
        page.activate(Emulator.find(null, 0x62, "go"));
        Emulator.waitForPage("POST");
        BufferedImage sent = ImageIO.read(new ByteArrayInputStream(upload));
        // The uploaded JPEG must have the chosen 640x480 size, not the 100x80 size of the camera
        // image file.
        assertEquals(640, sent.getWidth());
        assertEquals(480, sent.getHeight());
    }

    @Test
    public void defaultEncodingRetryAndNoCamera() throws Exception {
        // With only a jpeg2000 encoding listed, the snapshot is still expected to come out 640
        // pixels wide.
        System.setProperty("video.snapshot.encodings", "encoding=jpeg2000&width=320&height=240");
        SnapshotCanvas camera = new SnapshotCanvas(BrowserCore.canvas, null);
        camera.startPreview();
        camera.captureSnapshot();
        camera.stopPreview();
        assertEquals(640, ImageIO.read(new ByteArrayInputStream(camera.snapshot)).getWidth());

        Controller page = BrowserCore.canvas.controller;
        page.request(target, null, false, null, null);
        Emulator.waitForPage("GET");
        // Points the camera image at the target directory, which cannot be read as an image.
        // Taking a picture must then give the alert checked below.
        System.setProperty("camera.image", "target");
        page.activate(Emulator.find(null, 0x55, "pic"));
        ((SnapshotCanvas) Emulator.current(SnapshotCanvas.class)).keyPressed(-7);
        assertEquals(BrowserCore.getString(38), Emulator.current(javax.microedition.lcdui.Alert.class).getTitle());

        BrowserCore.canvas.display.setCurrent(BrowserCore.canvas);
        // With snapshots turned off, activating the file field must leave the page canvas current.
        // The sleep gives any other screen time to appear first.
        BrowserCore.snapshotSupported = false;
        page.activate(Emulator.find(null, 0x55, "pic"));
        Thread.sleep(300);
        assertSame(BrowserCore.canvas, Emulator.current(Canvas.class));
    }
}
