/*
 * Follows sms:, tel: and .jad links on a served page and checks how each is handled. At first, an
 * sms: link must write a recipient-tab-body line to the file named by sms.outbox and show an
 * alert, and an sms: link with no recipient must give a different alert and write nothing. Once
 * smsSupported is cleared, sms: and tel: links become the canvas's pendingUrl without ending the
 * browser for tel:, and the .jad link makes the browser exit.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

public class SmsTest {

    static void follow(String text) throws Exception {
        // Puts the browser canvas back on screen first, since the previous link may have left an
        // alert current.
        BrowserCore.canvas.display.setCurrent(BrowserCore.canvas);
        Emulator.current(BrowserCanvas.class);
        BrowserCore.canvas.controller.activate(Emulator.find(text, 0, ""));
    }

    @Test
    public void smsLinksAndPlatformRequests() throws Exception {
        File outbox = new File("target/outbox.txt");
        outbox.delete();
        System.setProperty("sms.outbox", outbox.getPath());
        File page = Emulator.file("sms.html", "<title>Links</title><a href=\"sms:+1 555-0100?body=Hello%20there%21\">Text</a>"
                + "<a href=\"sms:?body=Hi\">Nobody</a><a href=\"tel:5550100\">Call</a><a href=\"app.jad\">Get</a>");
        Emulator.startProxy();
        Emulator.start();
        Emulator.waitForPage("Home");
        BrowserCore.canvas.controller.request(page.toURI().toString(), null, false, null, null);
        Emulator.waitForPage("Links");

        follow("Text");
        assertEquals(BrowserCore.getString(75), ((Alert) Emulator.current(Alert.class)).getString());
        // The recipient loses its space and dash and the body is URL-decoded: "+1
        // 555-0100?body=Hello%20there%21" becomes "+15550100", a tab, then "Hello there!".
        assertEquals("+15550100\tHello there!\n", new String(Files.readAllBytes(outbox.toPath()), "UTF-8"));

        follow("Nobody");
        Emulator.waitFor("failed alert", () -> BrowserCore.getString(76).equals(((Alert) Emulator.current(Alert.class)).getString()));
        // The outbox still holds only the first line, so the message with no recipient was not
        // written.
        assertEquals("+15550100\tHello there!\n", new String(Files.readAllBytes(outbox.toPath()), "UTF-8"));

        BrowserCore.smsSupported = false;
        follow("Text");
        Emulator.waitFor("platform request", () -> "sms:+1 555-0100?body=Hello%20there%21".equals(BrowserCore.canvas.pendingUrl));
        follow("Call");
        Emulator.waitFor("platform request", () -> "tel:5550100".equals(BrowserCore.canvas.pendingUrl));
        // Gives an exit time to happen before checking that the tel: request did not end the
        // browser.
        Thread.sleep(200);
        assertFalse(BrowserCore.needsInit);
        follow("Get");
        Emulator.waitFor("exit for a .jad", () -> BrowserCore.needsInit);
        assertTrue(BrowserCore.canvas.pendingUrl.endsWith("/app.jad"));
    }
}
