import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the real Browser MIDlet on MicroEmulator's headless device, as the README does. */
public final class Emulator {

    public static Browser start() throws Exception {
        Headless.main(new String[] {"--appclassloader", "system", "Browser"});
        waitFor("the canvas", () -> BrowserCore.gameCanvas != null && BrowserCore.gameCanvas.display.getCurrent() == BrowserCore.gameCanvas);
        return (Browser) MIDletBridge.getCurrentMIDlet();
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void waitFor(String what, Condition condition) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; !condition.holds(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
        }
    }

    /** Paints the canvas as the device would, which lays the page out. */
    public static Image paint() {
        BrowserCanvas canvas = BrowserCore.gameCanvas;
        Image screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
        canvas.paint(screen.getGraphics());
        return screen;
    }

    /** Record 1 of store name, or null. */
    public static byte[] record(String name) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, false);
            byte[] data = rs.getRecord(1);
            rs.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }
}
