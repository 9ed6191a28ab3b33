/*
 * Drives the real Browser end to end in the emulator, serving local HTML files through the proxy
 * with one search engine named Files that has a 12-pixel icon. The tests run in name order and
 * share static state: the canvas, the files a and b, and the stall flag. Each test starts from the
 * screen the previous one left. home() returns to the home page and submits one of its fields, and
 * most tests open their page that way. g and h exit and restart the MIDlet and then point canvas
 * at the new one.
 */
import static org.junit.Assert.*;

import java.io.File;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name order matters: h restarts the Browser and expects Page B back, which is the page g saved as
 * history when it exited.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BrowseTest {

    static File a, b;
    static BrowserCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        b = Emulator.file("b.html", "<title>Page B</title><p>This is B</p>");
        a = Emulator.file("a.html", "<html><head><title>Page A</title></head><body><h1>Welcome</h1><p>Some &amp; text</p><a href=\"b.html\">Go to B</a></body></html>");
        File icon = new File(a.getParent(), "icon.png");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(12, 12, 1), "png", icon);
        // Each engine is a name, an address pattern whose %s receives the query, and an icon file,
        // all joined with "|". A search for "b" therefore opens b.html.
        Emulator.startProxy("Files|file:" + a.getParent() + "/%s.html|" + icon);
        Emulator.start();
        Emulator.waitForPage("Home");
        canvas = BrowserCore.canvas;
    }

    /** Types text into the field named field of the home page and submits its form. */
    static void home(String field, String text) throws Exception {
        // An empty address loads the home page.
        canvas.controller.request("", null, false, null, null);
        Emulator.waitForPage("Home");
        // The field is found by kind and name. The item right after it is activated to submit, so
        // the home page must place each field's submit item directly after the field.
        int i = Emulator.find(null, 0x78, field);
        canvas.controller.activate(i);
        ((TextBox) Emulator.current(TextBox.class)).setString(text);
        Emulator.press("OK");
        // Waits until the text box has closed and the canvas is shown again before submitting.
        Emulator.current(Canvas.class);
        canvas.controller.activate(i + 1);
    }

    @Test
    public void a_openPageAndFollowLink() throws Exception {
        canvas.keyPressed(canvas.getKeyCode(Canvas.DOWN));
        canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
        ((TextBox) Emulator.current(TextBox.class)).setString(a.toURI().toString());
        Emulator.press("OK");
        canvas.keyPressed(canvas.getKeyCode(Canvas.DOWN));
        canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
        Emulator.waitForPage("Page A");
        // The title is not an item, and &amp; arrives decoded.
        assertEquals("[Welcome, Some & text, Go to B]", canvas.controller.items.toString());
        assertTrue(((TextStyle) canvas.controller.styles.elementAt(0)).font.isBold());
        assertEquals(b.toURI().toString().replace("file:///", "file:/"), canvas.controller.links.elementAt(2));
        canvas.keyPressed(canvas.getKeyCode(Canvas.DOWN));
        canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
        Emulator.waitForPage("Page B");
    }

    @Test
    public void b_longPageArrivesCompressed() throws Exception {
        StringBuilder text = new StringBuilder();
        int lines = 2000;
        for (int i = 0; i < lines; i++) text.append("<p>Line ").append(i).append(" of a long page</p>");
        home("u", Emulator.file("long.html", "<title>Long</title>" + text).toURI().toString());
        Emulator.waitForPage("Long");
        // 2000 paragraphs give exactly 2000 items, and the last one shows that the whole
        // compressed reply was read.
        assertEquals(lines, canvas.controller.items.size());
        assertEquals("Line 1999 of a long page", canvas.controller.items.lastElement());
    }

    @Test
    public void c_missingPageShowsErrorAndKeepsPage() throws Exception {
        home("u", "file:/no/such/page.html");
        Alert alert = (Alert) Emulator.current(Alert.class);
        assertTrue(alert.getString().contains("page.html"));
        assertEquals("Home", canvas.controller.title);
        // The alert is dismissed by showing the canvas again, so later tests find the canvas
        // current.
        canvas.display.setCurrent(canvas);
    }

    @Test
    public void d_searchSendsQueryToEngine() throws Exception {
        home("q", "b");
        Emulator.waitForPage("Page B");
    }

    @Test
    public void e_searchFieldCases() throws Exception {
        FormItem engine = new FormItem(0x78, "q", "", "search:///0", 0, 100, 0);
        assertEquals("Files", engine.altText);
        assertEquals(12, engine.image.getWidth());
        FormItem unknown = new FormItem(0x78, "q", "", "search:///7", 0, 100, 0);
        assertEquals(BrowserCore.getString(51), unknown.altText);
        assertFalse(unknown.failed);
        byte[] tfile = Storage.readStore("r");
        // Without the "r" store, the engine item fails. The record is written back so that later
        // tests still have it.
        Storage.deleteStore("r");
        assertTrue(new FormItem(0x78, "q", "", "search:///0", 0, 100, 0).failed);
        StoreTask.writeRecord(1, tfile, "r");
    }

    @Test
    public void f_metaRefreshReloads() throws Exception {
        // The refresh content of 1 makes the page reload by itself. Rewriting the file is the only
        // change, so the title After shows that the reload happened.
        File page = Emulator.file("refresh.html", "<title>Before</title><meta http-equiv=\"refresh\" content=\"1\">");
        home("u", page.toURI().toString());
        Emulator.waitForPage("Before");
        Emulator.file("refresh.html", "<title>After</title>");
        Emulator.waitForPage("After");
    }

    @Test
    public void g_exitKeepsPage() throws Exception {
        home("q", "b");
        Emulator.waitForPage("Page B");
        Emulator.press("Exit");
        // needsInit turning true marks that the exit has finished.
        Emulator.waitFor("exit", () -> BrowserCore.needsInit);
        Emulator.restart();
        canvas = BrowserCore.canvas;
        Emulator.waitForPage("Page B");
    }

    /**
     * volatile because the HTTP server's thread reads it while the test thread sets it.
     */
    static volatile boolean stall;

    /** The bar in the header moves while this holds. */
    static boolean busy() throws Exception {
        // busyTask is private to BrowserCanvas, so it is read through reflection.
        java.lang.reflect.Field task = BrowserCanvas.class.getDeclaredField("busyTask");
        task.setAccessible(true);
        return canvas.controller.loading || task.get(canvas) != null;
    }

    /** Loads a page whose reply stalls after part of its records, then ends the load. */
    static void stallAndEnd(boolean stop) throws Exception {
        stall = true;
        canvas.controller.request(a.toURI().toString(), null, false, null, null);
        // One second lets the partial reply arrive and the load stall before Stop is pressed.
        Thread.sleep(1000);
        if (stop) Emulator.press("Stop");
        Emulator.waitFor("the load ended", () -> canvas.controller.isIdle() && !busy());
        assertSame(canvas, Emulator.current(javax.microedition.lcdui.Displayable.class));
        // The stalled page never replaces the one shown before it. The request that follows with
        // stall off shows that the browser still loads pages afterwards.
        assertEquals("Page B", canvas.controller.title);
        stall = false;
        canvas.controller.request(b.toURI().toString(), null, false, null, null);
        Emulator.waitForPage("Page B");
        assertSame(canvas, Emulator.current(javax.microedition.lcdui.Displayable.class));
    }

    @Test
    public void h_stopAndTimeoutEndAStalledLoad() throws Exception {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 300; i++) text.append("<p>Line ").append(i).append("</p>");
        java.io.ByteArrayOutputStream page = new java.io.ByteArrayOutputStream();
        // The reply is framed once, and every stalled request is sent its first bytes.
        ProxyServer.records("<title>Stalls</title>" + text, "file:/", new java.io.DataOutputStream(page));
        byte[] reply = ProxyServer.frame(page.toByteArray());
        ProxyServer proxy = new ProxyServer(new String[] {"Files|file:" + a.getParent() + "/%s.html"});
        System.setProperty("server.0", Emulator.server(exchange -> {
            if (!stall) {
                proxy.handle(exchange);
                return;
            }
            exchange.sendResponseHeaders(200, reply.length);
            // The opening record, the first DATA record and the next one's header.
            exchange.getResponseBody().write(reply, 0, 33 + 2083 + 3);
            exchange.getResponseBody().flush();
            // The handler holds the connection open without sending more until stall is cleared.
            try {
                while (stall) Thread.sleep(20);
            } catch (InterruptedException e) {
            }
        }));
        // The Browser is restarted while server.0 points at the stalling server. Page B comes back
        // from the history saved by the previous exit.
        Emulator.press("Exit");
        Emulator.restart();
        canvas = BrowserCore.canvas;
        Emulator.waitForPage("Page B");

        stallAndEnd(true);
        // The second run presses no Stop, so only the 1000 ms timeout can end the load.
        BrowserCore.timeoutMs = 1000;
        stallAndEnd(false);
    }
}
