import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.CommonInterface;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** Starts the real Browser MIDlet on MicroEmulator's headless device, as the README does. */
public final class Emulator {

    public static HttpServer proxy;

    /** Starts ProxyServer with the search engines given and points both servers at it. */
    public static void startProxy(String... engines) throws Exception {
        proxy = ProxyServer.start(0, engines);
        System.setProperty("server.0", "http://127.0.0.1:" + proxy.getAddress().getPort() + "/");
        System.setProperty("server.1", System.getProperty("server.0"));
    }

    public static Browser start() throws Exception {
        Headless.main(new String[] {"--appclassloader", "system", "Browser"});
        waitFor("the canvas", () -> BrowserCore.canvas != null && BrowserCore.phase > 0);
        return (Browser) MIDletBridge.getCurrentMIDlet();
    }

    /** After Exit: starts the Browser again, as MicroEmulator's launcher does. */
    public static void restart() throws Exception {
        waitFor("the launcher", () -> BrowserCore.needsInit && !(MIDletBridge.getCurrentMIDlet() instanceof Browser));
        BrowserCore.canvas = null;
        ((CommonInterface) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitFor("the canvas", () -> BrowserCore.canvas != null && BrowserCore.phase > 0);
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    static boolean sleep() throws Exception {
        Thread.sleep(150);
        return true;
    }

    public static void waitFor(String what, Condition condition) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; !condition.holds(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
        }
    }

    /** Waits for the login and the page with this title. */
    public static void waitForPage(String title) throws Exception {
        waitFor("page " + title, () -> BrowserCore.phase == 2 && title.equals(BrowserCore.canvas.controller.title)
                && BrowserCore.canvas.controller.isIdle());
        paint();
    }

    /** Paints the canvas as the device would, which lays the page out. */
    public static Image paint() {
        BrowserCanvas canvas = BrowserCore.canvas;
        Image screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
        canvas.paint(screen.getGraphics());
        return screen;
    }

    /** Waits until the screen shown is of this type (and stays so while StoreTask 17 runs), and returns it. */
    public static Displayable current(Class<?> type) throws Exception {
        Condition shown = () -> type.isInstance(BrowserCore.canvas.display.getCurrent());
        waitFor(type.getName(), () -> shown.holds() && sleep() && shown.holds());
        return BrowserCore.canvas.display.getCurrent();
    }

    /** Presses the soft key labelled label on the screen shown. */
    public static void press(String label) throws Exception {
        Displayable screen = current(Displayable.class);
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (Vector) commands.invoke(screen)) {
            if (((Command) c).getLabel().equals(label)) {
                BrowserCore.canvas.commandAction((Command) c, screen);
                if (screen != BrowserCore.canvas) waitFor("screen closed", () -> current(Displayable.class) != screen);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + screen);
    }

    /** Index of the first element of the page that is this text or a FormItem of this kind and name. */
    public static int find(Object text, int kind, String name) {
        Vector items = BrowserCore.canvas.controller.items;
        for (int i = 0; i < items.size(); i++) {
            Object e = items.elementAt(i);
            if (e.equals(text) || e instanceof FormItem && ((FormItem) e).kind == kind && name.equals(((FormItem) e).name)) return i;
        }
        throw new AssertionError("not on the page: " + text + " " + name);
    }

    /** A server on this machine whose handler answers every request; its address. */
    public static String server(HttpHandler handler) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public interface Site {
        String page(HttpExchange exchange, byte[] body) throws IOException;
    }

    /** A web site on this machine that answers with the HTML page site returns; its address. */
    public static String site(Site site) throws Exception {
        return server(exchange -> {
            byte[] page = site.page(exchange, exchange.getRequestBody().readAllBytes()).getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
    }

    public static File file(String name, String content) throws Exception {
        File dir = new File("target/site");
        dir.mkdirs();
        File f = new File(dir, name);
        Files.write(f.toPath(), content.getBytes("UTF-8"));
        return f.getAbsoluteFile();
    }
}
