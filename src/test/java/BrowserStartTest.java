import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class BrowserStartTest {

    @Test
    public void startPauseAndExit() throws Exception {
        System.setProperty("video.snapshot.encodings", "encoding=jpeg&width=640&height=480");
        Browser browser = Emulator.start();
        assertTrue(BrowserCore.snapshotSupported);
        assertTrue(BrowserCore.smsSupported);
        BrowserCanvas canvas = BrowserCore.gameCanvas;
        assertSame(canvas, browser.display.getCurrent());
        Emulator.paint();
        System.out.println("tops " + canvas.headerHeight);
        browser.pauseApp();
        browser.startApp();
        assertSame(canvas, BrowserCore.gameCanvas);
        canvas.controller.historyKey = "file:/tmp/x.html";
        canvas.commandAction(BrowserCore.exitCommand, canvas);
        Emulator.waitFor("exit", () -> BrowserCore.needsInit);
        assertEquals("file:/tmp/x.html", new String(Emulator.record("h1"), "UTF-8"));
    }
}
