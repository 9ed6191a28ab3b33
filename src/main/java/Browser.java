/*
 * Runs the MIDlet lifecycle. The first startApp reads system properties, application properties
 * and class availability to fill BrowserCore's static device flags, limits and platform id. It
 * then sets up Storage, creates the BrowserCanvas and hands it off to run. A startApp after
 * pauseApp only refreshes the display and clears the paused flag, and the needsInit guard keeps
 * detection to one pass until destroyApp sets it again. destroyApp saves the controller's history
 * key and cancels the canvas timer; while BrowserCore is busy, it also removes the current slot
 * from the active mask before saving state.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Browser extends MIDlet {

    /**
     * Set by pauseApp so that the next startApp resumes without running detection again.
     */
    public boolean paused;

    public Display display;

    public void pauseApp() {
        paused = true;
    }

    public void startApp() {
        // The display is fetched on every start, a resume included, before the early returns
        // below.
        display = Display.getDisplay(this);
        if (paused) {
            paused = false;
            return;
        }
        // needsInit is cleared here and set back to true by destroyApp, so a second startApp
        // without a pause still skips detection.
        if (!BrowserCore.needsInit) return;
        BrowserCore.needsInit = false;
        BrowserCore.isApplet = getAppProperty("applet") != null;
        BrowserCore.initDevice();
        // Область определения платформы.
        String platform = BrowserCore.getSystemProperty("microedition.platform");
        // Lower-cased, with null mapped to empty text, so the startsWith and indexOf tests below
        // need no null checks.
        BrowserCore.platform = platform == null ? "" : platform.toLowerCase();
        BrowserCore.operetteUa = getAppProperty("Operette-UA");
        BrowserCore.platformId = -1;
        // The platform id starts at -1. sagemDevice stays true even if the chain below replaces id
        // 5.
        if (BrowserCore.operetteUa != null && BrowserCore.operetteUa.toLowerCase().indexOf("sagem") != -1) {
            BrowserCore.platformId = 5; // Sagem.
            BrowserCore.sagemDevice = true;
        }
        // Id 8 is set before the else-if chain, so any matching branch there overwrites it. Only
        // the first matching branch of the chain takes effect.
        if (BrowserCore.platform.startsWith("vs")) BrowserCore.platformId = 8;
        if (BrowserCore.platform.startsWith("rim wireless")) {
            BrowserCore.platformId = 7; // Blackberry.
            BrowserCore.limitedDevice = true;
        } else if (BrowserCore.platform.indexOf("nokia") != -1 || BrowserCore.platform.equals("siemens_sx1") || BrowserCore.platform.equals("sendo x") || BrowserCore.platform.equals("panasonic x700")) {
            BrowserCore.platformId = 0; // Nokia.
        } else if (BrowserCore.platform.indexOf("palm") != -1) {
            BrowserCore.platformId = 6; // Palm.
        } else if (BrowserCore.classAvailable("com.siemens.mp.lcdui.Image")) {
            BrowserCore.platformId = 2; // Siemens.
        } else if (BrowserCore.platform.indexOf("sonyericsson") != -1 || BrowserCore.platform.equals("symbian os") || BrowserCore.getSystemProperty("com.sonyericsson.IMEI") != null || BrowserCore.getSystemProperty("com.sonyericsson.imei") != null) {
            BrowserCore.platformId = 3; // Sony Ericsson.
        } else if (BrowserCore.classAvailable("com.motorola.phonebook.PhoneBookRecord") || BrowserCore.classAvailable("com.motorola.Dialer") || BrowserCore.classAvailable("com.motorola.phone.Dialer") || BrowserCore.classAvailable("com.motorola.graphics.j3d.Light") || BrowserCore.classAvailable("com.motorola.lwt.ComponentScreen") || BrowserCore.classAvailable("com.motorola.game.GameScreen") || BrowserCore.classAvailable("com.motorola.funlight.FunLight") || BrowserCore.classAvailable("com.motorola.multimedia.Lighting") || BrowserCore.classAvailable("com.motorola.io.ConnectorEvent") || BrowserCore.classAvailable("com.motorola.extensions.ScalableJPGImage") || BrowserCore.getSystemProperty("batterylevel") != null || BrowserCore.getSystemProperty("BatteryLevel") != null) { // Motorola.
            BrowserCore.platformId = 1;
        } else if (BrowserCore.classAvailable("com.samsung.util.AudioClip") || BrowserCore.classAvailable("com.samsung.util.LCDLight") || BrowserCore.classAvailable("com.samsung.util.SM") || BrowserCore.classAvailable("com.samsung.util.SMS") || BrowserCore.classAvailable("com.samsung.util.Vibration")) {
            BrowserCore.platformId = 4; // Samsung.
        }
        // More than two alpha levels means pixels can be blended, not only drawn opaque or fully
        // transparent.
        BrowserCore.hasAlpha = Display.getDisplay(this).numAlphaLevels() > 2;
        // && binds tighter than ||, so this reads as (id 0 with 3220 in the platform) or any id 6
        // device.
        if (BrowserCore.platformId == 0 && BrowserCore.platform.indexOf("3220") != -1 || BrowserCore.platformId == 6) {
            BrowserCore.is3220 = true;
        }
        if (BrowserCore.isApplet) {
            // An applet launch points appletUrl at the second entry of urls.
            BrowserCore.appletUrl = BrowserCore.urls[1];
        }
        if (BrowserCore.platformId == 1) {
            BrowserCore.maxImageBytes = 1024;
            BrowserCore.maxImageSide = 290;
        }
        if (BrowserCore.platformId == 1 || (BrowserCore.platformId == 8 && BrowserCore.platform.startsWith("vs"))) {
            BrowserCore.useVideoFix = true;
        }
        String profiles = BrowserCore.getSystemProperty("microedition.profiles");
        // && binds first, so the profile test applies only when profiles is non-null.
        if (BrowserCore.classAvailable("com.sprintpcs.util.System") || profiles != null && profiles.indexOf("SPRINTPCS-1.0") != -1) {
            BrowserCore.sprintPcs = true;
            BrowserCore.limitedDevice = true;
        }
        // Limited devices keep smsSupported at its prior value; other devices need both messaging
        // classes.
        if (!BrowserCore.limitedDevice) {
            BrowserCore.smsSupported = BrowserCore.classAvailable("javax.wireless.messaging.MessageConnection") && BrowserCore.classAvailable("javax.wireless.messaging.TextMessage");
        }
        BrowserCore.snapshotSupported = BrowserCore.classAvailable("javax.microedition.media.control.VideoControl") && System.getProperty("video.snapshot.encodings") != null && !BrowserCore.sprintPcs && !BrowserCore.platform.startsWith("sonyericssonj300") && !BrowserCore.platform.startsWith("nokia9300") && !BrowserCore.platform.startsWith("sk6");
        if (BrowserCore.platformId == 6) {
            BrowserCore.lowMemory = true;
            BrowserCore.noTimers = true;
            BrowserCore.noAnimation = true;
        }
        if (BrowserCore.platform.startsWith("windows ce")) BrowserCore.lowMemory = true;
        if (BrowserCore.platform.startsWith("sonyericssonp910")) {
            BrowserCore.symbianLike = true;
            BrowserCore.specialKeys = true;
        }
        if (BrowserCore.platformId == 6) {
            // For id 6 the poll interval becomes 1000 ms and the timeout 2000 ms.
            BrowserCore.pollIntervalMs = 1000;
            BrowserCore.timeoutMs = 2000;
        }
        if (BrowserCore.platform.startsWith("nokia6600/")) {
            BrowserCore.nokia6600 = true;
            BrowserCore.forceFullRepaint = true;
        }
        if (BrowserCore.platform.startsWith("nokia6600/") || BrowserCore.platform.startsWith("nokia7610/") || BrowserCore.platform.startsWith("nokia3230/")) {
            BrowserCore.series60 = true;
        }
        if (BrowserCore.platform.startsWith("nokia6630/")) {
            BrowserCore.nokia6630 = true;
        }
        if (BrowserCore.platform.startsWith("nokia6630/") || BrowserCore.platform.startsWith("nokia6280/")) {
            BrowserCore.nokiaSlowKeys = true;
        }
        if (BrowserCore.platform.startsWith("nokia9")) {
            BrowserCore.nokia9Series = true;
        }
        if (BrowserCore.platformId == 2 && (BrowserCore.platform.indexOf("el71") != -1 || BrowserCore.platform.indexOf("e71") != -1)) {
            BrowserCore.nokiaE71 = true;
            BrowserCore.forceFullRepaint = true;
        }
        if (BrowserCore.platformId == 2 && BrowserCore.platform.indexOf("s68") != -1) {
            BrowserCore.sonyS68 = true;
        }
        if (BrowserCore.platform.equals("symbian os")) BrowserCore.specialKeys = true;
        if (BrowserCore.platformId == 7) BrowserCore.rimWireless = true;

        Storage.initStorage();
        BrowserCore.canvas = new BrowserCanvas(this);
        BrowserCore.canvas.repaint();
        // serviceRepaints blocks until the queued repaint has been painted.
        if (BrowserCore.nokia9Series) BrowserCore.canvas.serviceRepaints();
        if (BrowserCore.runInline) {
            // Calling run() directly executes the canvas on this thread. Otherwise callSerially
            // queues it on the display event thread after pending repaints.
            new Thread(BrowserCore.canvas).run();
        } else display.callSerially(BrowserCore.canvas);
    }

    public void destroyApp(boolean unconditional) {
        if (BrowserCore.canvas != null) {
            if (BrowserCore.canvas.controller != null) {
                // History is saved under key h1 before the timer is cancelled.
                Storage.saveHistory("h1", BrowserCore.canvas.controller.historyKey);
            }
            if (BrowserCore.canvas.timer != null) {
                BrowserCore.canvas.timer.cancel();
            }
        }
        if (BrowserCore.busy) {
            // Example: activeMask 3 with currentSlot 1 becomes 1, so the interrupted slot is not
            // saved as active.
            BrowserCore.activeMask &= ~(1 << BrowserCore.currentSlot);
            Storage.saveState();
        }
        BrowserCore.exiting = true;
        // Lets a later startApp run the full detection again.
        BrowserCore.needsInit = true;
    }
}
