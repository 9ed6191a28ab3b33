/*
 * Keeps the browser's process-wide state in static fields and provides the helpers the other
 * classes call. These cover the device flags and font set by initDevice, the login state, a cache
 * of decoded images and the strings resource read on first use. It also does URL encoding and
 * decoding, draws boxes and frames, reads the stored search-engine list and builds canonical
 * Huffman trees. Work runs on new threads: postTask starts one task at once. runInBackground
 * queues a Runnable and posts a mode 24 task, and runScheduled starts every queued Runnable and
 * empties the queue.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Shared state of the browser: device flags, server addresses, strings, the login state and the
 * helpers the other classes call.
 */
public final class BrowserCore {

    // Device detection (Browser.startApp).
    public static boolean needsInit = true;
    public static boolean isApplet, sagemDevice, limitedDevice, hasAlpha, is3220, useVideoFix;
    public static boolean sprintPcs, smsSupported, snapshotSupported, lowMemory, noTimers, noAnimation;
    public static boolean symbianLike, specialKeys, nokia6600, forceFullRepaint, series60, nokia6630;
    public static boolean nokiaSlowKeys, nokia9Series, nokiaE71, sonyS68, rimWireless, runInline;
    public static boolean copyImageData, nativeImages, iconsDisabled, isFastPath, exiting;
    public static String platform, operetteUa, appletUrl;
    public static int platformId, maxImageBytes, maxImageSide;
    /**
     * Period in milliseconds of the fling task, and the step time advance scales its speed by.
     */
    public static int pollIntervalMs = 100;
    /**
     * Delay after which Controller.request's watch task fires for a request.
     */
    public static int timeoutMs = 30000;

    /**
     * Filled from the server.0 and server.1 system properties; an entry stays null when its
     * property is missing.
     */
    public static String[] urls = new String[2];
    public static BrowserCanvas canvas;
    public static Command exitCommand, stopCommand;
    public static int defaultSize = Font.SIZE_SMALL;
    public static Font font;
    public static Image[] icons;
    public static byte[] iconData;
    /**
     * Index 2 holds the picture of the image view; BrowserCanvas is in that view only while it and
     * canvas.source are both set.
     */
    public static Image[] images = new Image[3];
    public static Digest hashA, hashB;
    public static int[] distBase, lenBase;

    // Login state (StoreTask 9 and 19, saved by Storage.saveState).
    public static boolean busy, serverTest;
    public static int phase, activeMask, currentSlot, pendingSlot = -1;
    public static long lastTick;
    public static final Object mutex = new Object();
    public static int[] slotStates = new int[2];
    public static boolean[] slotPending = new boolean[2];
    public static StoreTask currentTask;
    /** The reason of the last end record (handleEnd). */
    public static String endReason;

    /**
     * Loaded on the first getString call and non-null from then on, even if reading failed.
     */
    private static Hashtable strings;
    private static final Hashtable imageCache = new Hashtable();
    /**
     * Runnables waiting for runScheduled. Vector's methods lock the vector itself, the same lock
     * runScheduled takes, so adding cannot interleave with its start-and-clear loop.
     */
    private static final Vector scheduled = new Vector();

    public static String getSystemProperty(String name) {
        try {
            // Any failure, such as a SecurityException, yields null like a missing property.
            return System.getProperty(name);
        } catch (Throwable e) {
            return null;
        }
    }

    public static boolean classAvailable(String name) {
        try {
            // Loading the class is the test; any Throwable, including NoClassDefFoundError, counts
            // as absent.
            Class.forName(name);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    public static void initDevice() {
        urls[0] = getSystemProperty("server.0");
        urls[1] = getSystemProperty("server.1");
        // Also sets the default font, whose height sizes the canvas header and footer.
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, defaultSize);
        icons = new Image[4];
        hashA = new Digest();
        hashB = new Digest();
    }

    /** The text of string id from the resource "strings" (lines id=text), read once. */
    public static synchronized String getString(int id) {
        // The method is synchronized so two first callers cannot both read the resource.
        if (strings == null) {
            strings = new Hashtable();
            try {
                InputStream in = BrowserCore.class.getResourceAsStream("/strings");
                InputStreamReader reader = new InputStreamReader(in, "UTF-8");
                StringBuffer line = new StringBuffer();
                int c;
                do {
                    c = reader.read();
                    // A line ends at '\n' or at end of input, so the last line needs no newline;
                    // '\r' is dropped, and a line with no '=' after at least one character is
                    // ignored.
                    if (c == '\n' || c == -1) {
                        String s = line.toString();
                        int eq = s.indexOf('=');
                        if (eq > 0) strings.put(Integer.valueOf(s.substring(0, eq).trim()), s.substring(eq + 1));
                        line.setLength(0);
                    } else if (c != '\r') line.append((char) c);
                } while (c != -1);
                reader.close();
            } catch (Exception e) {
            }
        }
        // The table is not read again, so a failure keeps only the entries read before it. An
        // unknown id gives an empty string rather than null, and the Hashtable matches the Integer
        // key by value.
        String s = (String) strings.get(new Integer(id));
        return s == null ? "" : s;
    }

    public static String urlEncode(String s, boolean utf8, boolean plusForSpace) {
        StringBuffer out = new StringBuffer();
        byte[] bytes;
        try {
            // Falls back to the platform encoding when UTF-8 is not supported.
            bytes = utf8 ? s.getBytes("UTF-8") : s.getBytes();
        } catch (Exception e) {
            bytes = s.getBytes();
        }
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xFF;
            // Letters, digits and - _ . * pass unchanged, and each other byte becomes %XX in
            // upper-case hex. "a b" gives a+b or a%20b, and é in UTF-8 gives %C3%A9.
            if (b >= 'a' && b <= 'z' || b >= 'A' && b <= 'Z' || b >= '0' && b <= '9' || b == '-' || b == '_' || b == '.' || b == '*') {
                out.append((char) b);
            } else if (b == ' ' && plusForSpace) {
                out.append('+');
            } else {
                out.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
            }
        }
        return out.toString();
    }

    /** s with its %XX escapes decoded as UTF-8. */
    public static String urlDecode(String s) {
        try {
            byte[] bytes = s.getBytes("UTF-8");
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            for (int i = 0; i < bytes.length; i++) {
                // A '%' with two more bytes after it is decoded. An invalid hex digit makes the
                // combined value negative, since Character.digit returns -1, so the '%' is kept as
                // a plain byte. "a%20b" becomes "a b", and '+' is left as it is.
                int hex = bytes[i] == '%' && i + 2 < bytes.length ? Character.digit((char) bytes[i + 1], 16) << 4 | Character.digit((char) bytes[i + 2], 16) : -1;
                out.write(hex < 0 ? bytes[i] : hex);
                if (hex >= 0) i += 2;
            }
            // Bytes are collected first so an escaped multi-byte UTF-8 sequence decodes to one
            // character; any exception returns s unchanged.
            return new String(out.toByteArray(), "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    public static String formatSize(int bytes) {
        // Below 1024 the size is given in bytes, otherwise rounded to the nearest KB: 1023 gives
        // "1023 B" and 1536 gives "2 KB".
        return bytes < 1024 ? bytes + " B" : (bytes + 512) / 1024 + " KB";
    }

    /** A filled box with a border. */
    public static void fillBox(Graphics g, int x, int y, int w, int h) {
        g.setColor(0xE0E0E0);
        g.fillRect(x, y, w, h);
        g.setColor(0x888888);
        g.drawRect(x, y, w - 1, h - 1);
    }

    /** A filled bar. */
    public static void drawBar(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    /** A field frame filled with bgColor, with the image (if any) at its left. */
    public static void drawFrame(Graphics g, int bgColor, int x, int y, int w, int h, Image image) {
        g.setColor(bgColor);
        g.fillRect(x, y, w, h);
        g.setColor(0x888888);
        g.drawRect(x, y, w, h);
        // The image is placed 2 pixels in from the left edge and centred vertically in the frame.
        if (image != null) g.drawImage(image, x + 2, y + (h >> 1), Graphics.LEFT | Graphics.VCENTER);
    }

    /** Decodes and keeps data under key; without data returns the image kept under key. */
    public static Image loadImage(String key, byte[] data) {
        if (data != null) {
            Image image = StoreTask.decodeImage(data, 0, data.length);
            // Only a successful decode is cached; a failed one returns null and leaves any earlier
            // image under key in place.
            if (image != null) imageCache.put(key, image);
            return image;
        }
        return (Image) imageCache.get(key);
    }

    /** -2 while no t-file is stored, N when search engine N exists, else -1. */
    public static int findSearchIndex(String url) {
        if (Storage.readStore("r") == null) return -2;
        try {
            int id = Integer.parseInt(url.substring("search:///".length()));
            return getSearchValue(id, 1) != null ? id : -1;
        } catch (Exception e) {
            return -1;
        }
    }

    /** Field 1 (the name) or 2 (the icon bytes, null when none) of search engine id. */
    public static Object getSearchValue(int id, int field) {
        byte[] tfile = Storage.readStore("r");
        if (tfile == null) return null;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(tfile));
            // The stored list is a count byte, then for each engine a UTF name and an icon with an
            // unsigned-short length; entries before id are read fully to reach it.
            int count = in.readUnsignedByte();
            for (int i = 0; i < count; i++) {
                String name = in.readUTF();
                byte[] icon = new byte[in.readUnsignedShort()];
                in.readFully(icon);
                if (i == id) return field == 1 ? (Object) name : icon.length > 0 ? icon : null;
            }
        } catch (Exception e) {
        }
        // An id beyond the count, or a list that ends early, gives null.
        return null;
    }

    /**
     * Builds the canonical Huffman tree of count code lengths: node pairs where tree[i + bit] is the
     * next pair's index, or a leaf stored negative with the symbol in its low 12 bits.
     */
    public static void buildTree(byte[] lengths, int count, short[] tree) {
        // Counts the symbols of each length; lengths must be under 16 and tree must hold every
        // pair created.
        int[] lengthCount = new int[16];
        for (int i = 0; i < count; i++) lengthCount[lengths[i]]++;
        // Unused symbols (length 0) must not shift the first codes.
        lengthCount[0] = 0;
        int[] nextCode = new int[16];
        for (int len = 1, code = 0; len < 16; len++) {
            // The first code of each length is the previous length's first code plus its count,
            // shifted left; symbols of one length then get consecutive codes in symbol order.
            code = (code + lengthCount[len - 1]) << 1;
            nextCode[len] = code;
        }
        for (int i = 0; i < tree.length; i++) tree[i] = 0;
        // Pair 0 and 1 is the root, so 0 never appears as a child index and can mark an empty
        // slot.
        int free = 2;
        // Lengths {2, 1, 3, 3} give symbol 1 code 0, symbol 0 code 10, and symbols 2 and 3 codes
        // 110 and 111. The tree gets tree[0] leaf 1, tree[1] = 2, tree[2] leaf 0, tree[3] = 4,
        // tree[4] leaf 2 and tree[5] leaf 3.
        for (int symbol = 0; symbol < count; symbol++) {
            int len = lengths[symbol];
            if (len == 0) continue;
            int code = nextCode[len]++;
            int node = 0;
            // Every bit but the last walks down from the root, creating a child pair at the next
            // free index when the slot is empty; the last bit picks the slot in the final pair
            // that holds the leaf.
            for (int bit = len - 1; bit > 0; bit--) {
                int i = node + (code >> bit & 1);
                if (tree[i] == 0) {
                    tree[i] = (short) free;
                    free += 2;
                }
                node = tree[i];
            }
            // Setting 0x8000 makes the short negative, which tells a leaf from a child index.
            tree[node + (code & 1)] = (short) (0x8000 | symbol);
        }
    }

    public static void skipInput(InputStream in, long n) throws java.io.IOException {
        while (n-- > 0) in.read();
    }

    /** Reads the closing reason of an end record and logs it. */
    public static void handleEnd(DataInputStream in) throws java.io.IOException {
        endReason = in.readUTF();
        canvas.logError("Server: " + endReason);
    }

    public static void closeStore(RecordStore rs) {
        try {
            // Null is allowed and errors on close are ignored, so both close helpers can be called
            // in any cleanup path.
            if (rs != null) rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public static void closeConnection(Connection c) {
        try {
            if (c != null) c.close();
        } catch (Exception e) {
        }
    }

    /** Runs the task at once on a thread of its own. */
    public static void postTask(StoreTask task) {
        // The task gets a new thread instead of the shared timer, so it does not wait behind tasks
        // queued there.
        new Thread(task).start();
    }

    public static void runInBackground(Runnable r) {
        scheduled.addElement(r);
        // The Runnable is only queued here; a mode 24 task is started on a new thread.
        postTask(new StoreTask(canvas, 24));
    }

    public static void runScheduled() {
        synchronized (scheduled) {
            // Each queued Runnable gets its own thread, and the queue is emptied inside the same
            // lock so none is started twice.
            for (int i = 0; i < scheduled.size(); i++) new Thread((Runnable) scheduled.elementAt(i)).start();
            scheduled.removeAllElements();
        }
    }

    /** Reloads the page on screen, or the home page when there is none. */
    public static void reset() {
        Controller controller = canvas.controller;
        // A null historyKey requests the empty address; the request is a GET with no query or
        // upload.
        controller.request(controller.historyKey == null ? "" : controller.historyKey, null, false, null, null);
    }
}
