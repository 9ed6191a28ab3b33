/*
 * Starts the Browser, checks the platform flags set from the snapshot-encodings property, and
 * checks that pausing and resuming keeps the same canvas. It then checks that the history key set
 * before Exit is saved to "h1" and restored after a restart, which builds a new canvas and reports
 * no snapshot support once the property is cleared.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class BrowserStartTest {

    @Test
    public void startPauseAndExit() throws Exception {
        System.setProperty("video.snapshot.encodings", "encoding=jpeg&width=640&height=480");
        Emulator.startProxy();
        Browser browser = Emulator.start();
        Emulator.waitForPage("Home");
        assertTrue(BrowserCore.snapshotSupported);
        assertTrue(BrowserCore.smsSupported);
        assertEquals(-1, BrowserCore.platformId);
        BrowserCanvas canvas = BrowserCore.canvas;
        browser.pauseApp();
        browser.startApp();
        assertSame(canvas, BrowserCore.canvas);
        // Any key set here is saved at Exit, with no page needed.
        canvas.controller.historyKey = "file:/tmp/x.html";
        Emulator.press("Exit");
        Emulator.waitFor("exit", () -> BrowserCore.needsInit);
        assertEquals("file:/tmp/x.html", new String(Storage.readStore("h1"), "UTF-8"));
        System.clearProperty("video.snapshot.encodings");
        Emulator.restart();
        assertNotSame(canvas, BrowserCore.canvas);
        assertFalse(BrowserCore.snapshotSupported);
        assertEquals("file:/tmp/x.html", BrowserCore.canvas.controller.historyKey);
    }
}
