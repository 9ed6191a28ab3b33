/*
 * Draws the browser screen and turns keys, pointer drags and commands into work for the Controller
 * and for StoreTask jobs run on one shared Timer. paint reads the Controller's item, style and
 * link vectors under the Controller's lock. Whenever relayout is set, it first lays them out again
 * into the parallel tops, heights and lines arrays, then draws the page scrolled by scrollY
 * between a header bar and an optional footer. Keys and taps move or use controller.focus, and a
 * drag sets a fling speed that advance decays to zero. Edit screens and the camera send their
 * commands back to commandAction, which copies the result into the page and shows this canvas
 * again.
 */
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;

/**
 * The browser's screen: a header with the page title, the page, and a footer with the status
 * message. Keys and pointer move over the page; its commands and the edit screens come back here.
 */
public final class BrowserCanvas extends Canvas implements Runnable, CommandListener {

    /**
     * The most recently constructed canvas; the constructor sets it before anything else.
     */
    public static BrowserCanvas instance;
    public static String[] encodings;
    public static byte encodingIndex;
    public static boolean swapDisplay, fullScreen, fixedSize;

    public Browser midlet;
    public Display display;
    public Controller controller;
    public Timer timer;
    public TimerTask timerTask;
    public ImageSource source;
    public String pendingUrl;
    /**
     * Both are the font height plus 4, set by prepare, so header and footer text drawn at y + 2
     * gets 2 pixels above and below.
     */
    public int headerHeight, footerHeight;
    /**
     * relayout makes the next paint call layout first. repaintPending lets setLoading post at most
     * one task 13 while it stays set. hasFooter decides whether viewHeight leaves room for the
     * footer.
     */
    public boolean hasFooter, relayout, layoutDirty, repaintPending, exitRequested;
    // Kinetic scrolling.
    public boolean animating, frameRequested, pressed;
    /**
     * lastTouchTime and flingSpeed come from drags; flingSpeed is in pixels per second and is
     * positive when the finger moves up. startTime marks the release that starts a fling.
     */
    public long lastTouchTime, lastFrameTime, startTime;
    public int flingSpeed;
    /**
     * Vertical offset of the page under the header, kept between 0 and contentHeight minus
     * viewHeight by scrollBy.
     */
    public int scrollY;

    private Command okCommand, backCommand, captureCommand;
    public String status;
    private StoreTask busyTask;
    /**
     * Counts advanceFrame calls; paint moves the progress bar 6 pixels per frame, wrapping at the
     * screen width.
     */
    private int frame;
    /**
     * Parallel to controller.items: each element's top and height in page pixels and, for text,
     * its wrapped lines; layout replaces all three together so their lengths match.
     */
    private int[] tops = new int[0], heights = new int[0];
    private String[] lines = new String[0];
    /**
     * contentHeight is the page height found by layout; pressY is where the current touch began
     * and lastY its latest drag position.
     */
    private int contentHeight, pressY, lastY;
    /**
     * moved marks a touch that went past the drag threshold; shownAgain flips on every showNotify.
     */
    private boolean moved, shownAgain;

    public BrowserCanvas(Browser midlet) {
        instance = this;
        this.midlet = midlet;
        display = midlet.display;
        timer = new Timer();
        // Exit and stop live in BrowserCore so commandAction and handleCommand can compare them by
        // identity.
        BrowserCore.exitCommand = new Command(BrowserCore.getString(140), Command.EXIT, 1);
        BrowserCore.stopCommand = new Command(BrowserCore.getString(141), Command.STOP, 2);
        okCommand = new Command(BrowserCore.getString(142), Command.OK, 1);
        backCommand = new Command(BrowserCore.getString(143), Command.BACK, 2);
        captureCommand = new Command(BrowserCore.getString(144), Command.OK, 1);
        addCommand(BrowserCore.exitCommand);
        addCommand(BrowserCore.stopCommand);
        setCommandListener(this);
        controller = new Controller(this);
        prepare();
    }

    /** Value of name in an encoding such as "encoding=jpeg&width=640&height=480", or null. */
    public static String getParameter(String encoding, String name) {
        // Prefixing '&' lets the first pair match like the others, and the index found in the
        // prefixed string is where name starts in encoding itself. For "encoding=jpeg&width=640"
        // and width, i is 14, the value starts at 14 + 5 + 1 = 20 and, with no later '&', runs to
        // the end: "640".
        int i = ("&" + encoding).indexOf("&" + name + "=");
        if (i < 0) return null;
        // Searching from i finds the '&' after this value, not one before it.
        int end = encoding.indexOf('&', i);
        return encoding.substring(i + name.length() + 1, end < 0 ? encoding.length() : end);
    }

    // Text helpers; underlined text gets one more pixel of line height for its line.
    public static int lineHeight(Font font, boolean underlined) {
        return font.getHeight() + (underlined ? 1 : 0);
    }

    public static int textWidth(Font font, String s, boolean underlined) {
        return font.stringWidth(s);
    }

    /** s broken with '\n' into lines no wider than width, at spaces where it can. */
    public static String wrapText(Font font, String s, int width, boolean underlined) {
        StringBuffer out = new StringBuffer();
        int start = 0;
        while (start < s.length()) {
            int end = start, lastSpace = -1;
            // The first character of a line is always taken, even when wider than width, so each
            // pass advances; the scan stops at a newline or at the first character that would
            // overflow.
            while (end < s.length() && s.charAt(end) != '\n' && (end == start || font.substringWidth(s, start, end + 1 - start) <= width)) {
                if (s.charAt(end) == ' ') lastSpace = end;
                end++;
            }
            // When the line was cut inside the text and a space was seen after its first
            // character, the break moves to just after that space so the word goes to the next
            // line; otherwise a long word is split where it overflowed.
            if (end < s.length() && s.charAt(end) != '\n' && lastSpace > start) end = lastSpace + 1;
            if (out.length() > 0) out.append('\n');
            // Trimming drops the space left at the break and any leading spaces.
            out.append(s.substring(start, end).trim());
            // A newline ends the line and is skipped, so "a\nb" gives the lines a and b.
            start = end < s.length() && s.charAt(end) == '\n' ? end + 1 : end;
        }
        return out.toString();
    }

    public static void drawText(Graphics g, Font font, String text, int x, int y, int anchor, int bgColor, boolean underlined) {
        g.setFont(font);
        int start = 0;
        // The <= lets the text after the last newline be drawn even when empty, so text ending in
        // a newline draws a blank last line.
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) end = text.length();
            String line = text.substring(start, end);
            g.drawString(line, x, y, anchor);
            if (underlined) {
                int w = textWidth(font, line, true);
                // The underline starts where the anchor puts the line: centred text starts half
                // its width left of x, right-aligned text its whole width left of x.
                int left = (anchor & Graphics.HCENTER) != 0 ? x - w / 2 : (anchor & Graphics.RIGHT) != 0 ? x - w : x;
                // Drawn on the last pixel row of the font height; lineHeight then adds one row
                // between underlined lines.
                g.drawLine(left, y + font.getHeight() - 1, left + w, y + font.getHeight() - 1);
            }
            y += lineHeight(font, underlined);
            start = end + 1;
        }
    }

    public void post(int mode) {
        try {
            // With delay 0 the task runs on the timer's single thread once the tasks before it are
            // done, so posted tasks run one at a time and in order.
            timer.schedule(new StoreTask(this, mode), 0);
        } catch (IllegalStateException e) {
            // The timer is cancelled once the MIDlet is destroyed.
        }
    }

    /** Shows the canvas and starts the layout and the login. */
    public void run() {
        display.setCurrent(this);
        // The two follow-up tasks are handed over in the first task's pendingTasks; postTask runs
        // that task on a new thread rather than on the timer.
        StoreTask start = new StoreTask(this, 20);
        start.pendingTasks.addElement(new StoreTask(this, 3));
        start.pendingTasks.addElement(new StoreTask(this, 9));
        BrowserCore.postTask(start);
    }

    public void beginWork() {
        // Only one repeating busy task exists at a time. stopWork cancels it and clears the field,
        // so a later beginWork creates a fresh one, since a cancelled TimerTask cannot be
        // scheduled again.
        if (busyTask == null) {
            busyTask = new StoreTask(this, 16);
            timer.scheduleAtFixedRate(busyTask, 0, 200);
        }
    }

    public void advanceFrame() {
        frame++;
    }

    public void stopWork() {
        // A running request is closed and cleared before the busy task is cancelled.
        if (!controller.isIdle()) controller.close(true);
        if (busyTask != null) busyTask.cancel();
        busyTask = null;
        repaint();
    }

    public void finishWork() {
        status = null;
        hasFooter = false;
        repaint();
    }

    public void prepare() {
        headerHeight = footerHeight = BrowserCore.font.getHeight() + 4;
        relayout = true;
    }

    public void drawScreen() {
        relayout = true;
        repaint();
    }

    public void refresh(boolean full) {
        // exitRequested leaves the image view: with source and images[2] cleared, imageView is
        // false and paint draws the page again.
        if (exitRequested) {
            exitRequested = false;
            source = null;
            BrowserCore.images[2] = null;
        }
        if (full) relayout = true;
        repaint();
    }

    private boolean imageView() {
        return source != null && BrowserCore.images[2] != null;
    }

    private int viewHeight() {
        // The header always counts and the footer only while hasFooter; a 320-pixel screen with
        // both 16 high leaves 288.
        return getHeight() - headerHeight - (hasFooter ? footerHeight : 0);
    }

    private void layout() {
        // Runs inside paint under the Controller's lock, so the vectors cannot be replaced midway.
        Vector items = controller.items;
        int n = items.size(), y = 0;
        tops = new int[n];
        heights = new int[n];
        lines = new String[n];
        for (int i = 0; i < n; i++) {
            Object element = items.elementAt(i);
            int h;
            if (element instanceof FormItem) {
                h = ((FormItem) element).itemHeight();
                // A form item of nonzero height gets 2 pixels of spacing; a zero-height item takes
                // no room, and focusable skips it.
                if (h > 0) h += 2;
            } else {
                Font font = ((TextStyle) controller.styles.elementAt(i)).font;
                boolean link = controller.links.elementAt(i) != null;
                // Text is wrapped to the width less 2 pixels on each side, matching the x of 2
                // that paint uses for left-aligned text; links count as underlined.
                lines[i] = wrapText(font, (String) element, getWidth() - 4, link);
                int count = 1;
                for (int j = lines[i].indexOf('\n'); j >= 0; j = lines[i].indexOf('\n', j + 1)) count++;
                // Lines are counted by their newlines: three lines of a 12-pixel font make 36, or
                // 39 for a link.
                h = count * lineHeight(font, link);
            }
            tops[i] = y;
            heights[i] = h;
            y += h;
        }
        contentHeight = y;
        relayout = false;
    }

    private boolean focusable(int i) {
        Object element = controller.items.elementAt(i);
        return element instanceof FormItem ? ((FormItem) element).itemHeight() > 0 : controller.links.elementAt(i) != null;
    }

    private void scrollBy(int dy) {
        // Clamped to the page. When the page is shorter than the view the upper bound is negative,
        // so the lower bound 0 wins and the page stays at the top.
        scrollY = Math.max(0, Math.min(scrollY + dy, contentHeight - viewHeight()));
        repaint();
    }

    public void paint(Graphics g) {
        // Cleared at each paint; advance sets it again after each scroll step.
        frameRequested = false;
        int width = getWidth();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, width, getHeight());
        String header;
        // The Controller's lock keeps readPage from swapping the vectors while they are laid out
        // and drawn.
        synchronized (controller) {
            if (relayout) layout();
            ImageSource image = source;
            Image picture = BrowserCore.images[2];
            if (image != null && picture != null) {
                g.drawImage(picture, 0, headerHeight, Graphics.TOP | Graphics.LEFT);
                // In the image view the header shows the image size, such as 640x480, instead of
                // the title.
                header = image.width + "x" + image.height;
            } else {
                header = controller.title;
                // Shifting the origin lets items be drawn at their page coordinates; the reverse
                // translate below restores it before the header and footer are drawn.
                g.translate(0, headerHeight - scrollY);
                for (int i = 0; i < tops.length; i++) {
                    // Items wholly above the scroll position or starting below the screen are
                    // skipped.
                    if (tops[i] + heights[i] < scrollY || tops[i] > scrollY + getHeight()) continue;
                    Object element = controller.items.elementAt(i);
                    if (element instanceof FormItem) {
                        ((FormItem) element).paint(g, 2, tops[i], heights[i]);
                    } else {
                        TextStyle style = (TextStyle) controller.styles.elementAt(i);
                        int anchor = style.alignment == 1 ? Graphics.HCENTER : style.alignment == 2 ? Graphics.RIGHT : Graphics.LEFT;
                        int x = style.alignment == 1 ? width / 2 : style.alignment == 2 ? width - 2 : 2;
                        g.setColor(controller.links.elementAt(i) != null ? 0x0000CC : 0);
                        drawText(g, style.font, lines[i], x, tops[i], Graphics.TOP | anchor, 0xFFFFFF, controller.links.elementAt(i) != null);
                    }
                    // The focused element gets a frame round its whole row.
                    if (i == controller.focus) {
                        g.setColor(0x3366FF);
                        g.drawRect(0, tops[i], width - 1, heights[i] - 1);
                    }
                }
                g.translate(0, scrollY - headerHeight);
            }
        }
        // Header and footer are painted after the page so text scrolled under them is covered.
        g.setColor(0xDDDDEE);
        g.fillRect(0, 0, width, headerHeight);
        g.setColor(0);
        g.setFont(BrowserCore.font);
        g.drawString(header == null ? "" : header, 2, 2, Graphics.TOP | Graphics.LEFT);
        // The moving bar shows while a page loads or the busy task runs; frame 10 on a 240-pixel
        // screen puts it at x 60.
        if (controller.loading || busyTask != null) {
            g.setColor(0x3366FF);
            g.fillRect(frame * 6 % width, headerHeight - 3, 12, 3);
        }
        // Read once into a local so a concurrent showStatus or finishWork cannot change it between
        // the null check and the draw.
        String message = status;
        if (message != null) {
            g.setColor(0xDDDDEE);
            g.fillRect(0, getHeight() - footerHeight, width, footerHeight);
            g.setColor(0);
            g.drawString(message, 2, getHeight() - footerHeight + 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Moves the focus to the next link or form item in direction dir, scrolling as needed. */
    private void moveFocus(int dir) {
        synchronized (controller) {
            int view = viewHeight();
            int i = controller.focus + dir;
            while (i >= 0 && i < tops.length && !focusable(i)) i += dir;
            // A target is taken only when it lies no more than one view beyond the visible area. A
            // farther target, or none, makes the key scroll half a view instead, so long text
            // between links can still be read.
            if (i >= 0 && i < tops.length && (dir > 0 ? tops[i] < scrollY + 2 * view : tops[i] + heights[i] > scrollY - view)) {
                controller.focus = i;
                if (tops[i] < scrollY) scrollY = tops[i];
                // Scrolls just far enough to show the bottom, but never past the item's top: with
                // a view of 200, scrollY 200 and an item at 350 of height 80, scrollY becomes
                // min(350, 230) = 230.
                if (tops[i] + heights[i] > scrollY + view) scrollY = Math.min(tops[i], tops[i] + heights[i] - view);
                repaint();
            } else {
                scrollBy(dir * view / 2);
            }
        }
    }

    public void keyPressed(int keyCode) {
        // In the image view any key posts task 12 and nothing else happens.
        if (imageView()) {
            post(12);
            return;
        }
        int action = 0;
        try {
            // getGameAction throws IllegalArgumentException for a code that is not a valid key,
            // which leaves action at 0.
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
        }
        Displayable shown = display.getCurrent();
        if (shown instanceof SnapshotCanvas) {
            // The camera is full screen, so its commands come as keys: the left soft key is Back,
            // the right one and FIRE Capture.
            if (keyCode == -6 || keyCode == -7 || action == FIRE) commandAction(keyCode == -6 ? backCommand : captureCommand, shown);
            return;
        }
        if (action == UP || action == DOWN) {
            moveFocus(action == UP ? -1 : 1);
        } else if (action == FIRE && controller.focus >= 0) {
            // FIRE does nothing while no element has focus (focus is -1).
            controller.activate(controller.focus);
        }
    }

    public void keyRepeated(int keyCode) {
        // Repeats are ignored in the image view so holding a key posts task 12 only once.
        if (!imageView()) keyPressed(keyCode);
    }

    public void keyReleased(int keyCode) {
    }

    public void pointerPressed(int x, int y) {
        // A new press stops any fling and forgets the last speed.
        pressed = true;
        animating = false;
        moved = false;
        pressY = lastY = y;
        flingSpeed = 0;
        lastTouchTime = System.currentTimeMillis();
    }

    public void pointerDragged(int x, int y) {
        // Movement of 4 pixels or less from the press still counts as a tap.
        if (Math.abs(y - pressY) > 4) moved = true;
        if (!moved) return;
        long now = System.currentTimeMillis();
        // The speed is that of the last step in pixels per second: 30 pixels in 50 ms gives 600.
        // The time check avoids dividing by zero when two events share a millisecond.
        if (now > lastTouchTime) flingSpeed = (int) ((lastY - y) * 1000 / (now - lastTouchTime));
        // Moving the finger up gives a positive step and scrolls the page down.
        scrollBy(lastY - y);
        lastY = y;
        lastTouchTime = now;
    }

    public void pointerReleased(int x, int y) {
        pressed = false;
        if (imageView()) {
            post(12);
        } else if (!moved) {
            // Converts screen y to page y: below a 16-pixel header with scrollY 100, a tap at 50
            // hits page y 134.
            int pageY = y - headerHeight + scrollY;
            for (int i = 0; i < tops.length; i++) {
                // The first focusable element under the tap gets focus and is activated; a tap
                // anywhere else does nothing.
                if (pageY >= tops[i] && pageY < tops[i] + heights[i] && focusable(i)) {
                    controller.focus = i;
                    repaint();
                    controller.activate(i);
                    return;
                }
            }
        } else {
            animating = true;
            startTime = lastTouchTime = System.currentTimeMillis();
            // The repeating fling task is created once and kept; later releases only set animating
            // and the start time again.
            if (timerTask == null) {
                timerTask = new StoreTask(this, 2);
                timer.schedule(timerTask, 0, BrowserCore.pollIntervalMs);
            }
        }
    }

    /** One kinetic-scroll step: the fling speed falls to nothing in a second. */
    public void advance(int speed, int elapsed) {
        // Linear fall-off: speed 600 at 500 ms gives 300 pixels per second, and with a 100 ms poll
        // interval a step of 30 pixels. Multiplying before dividing keeps integer division from
        // losing the fraction early.
        int v = speed - speed * elapsed / 1000;
        // At one second, or once the speed has reached 0, the fling stops.
        if (elapsed >= 1000 || v == 0) {
            animating = false;
            return;
        }
        scrollBy(v * BrowserCore.pollIntervalMs / 1000);
        frameRequested = true;
    }

    protected void showNotify() {
        // StoreTask 17 shows the canvas again, and that showNotify posts nothing. It runs after
        // the event that shows the canvas, once getCurrent() returns it.
        shownAgain = !shownAgain;
        if (shownAgain) display.callSerially(new StoreTask(this, 17));
    }

    protected void sizeChanged(int w, int h) {
        // Posts the same mode 3 task that run queues at start.
        post(3);
    }

    /** Shows an edit screen (a PhoneNumberBox or a List) with OK and Back. */
    public void edit(Screen screen) {
        // OK and Back on the screen come back to commandAction, whose last branch handles both.
        screen.addCommand(okCommand);
        screen.addCommand(backCommand);
        screen.setCommandListener(this);
        display.setCurrent(screen);
    }

    /** Opens the camera for an upload field. */
    public void takeSnapshot(FormItem item) {
        SnapshotCanvas camera = new SnapshotCanvas(this, item);
        camera.addCommand(captureCommand);
        camera.addCommand(backCommand);
        display.setCurrent(camera);
        try {
            // If the preview cannot start, the camera is stopped and an error alert is shown that
            // returns to this canvas when dismissed.
            camera.startPreview();
        } catch (Exception e) {
            camera.stopPreview();
            showError("camera", e.getMessage(), BrowserCore.getString(38));
        }
    }

    public void commandAction(Command c, Displayable d) {
        // Exit and stop are checked first, by identity, whatever screen sent the command.
        if (c == BrowserCore.exitCommand) {
            post(6);
        } else if (c == BrowserCore.stopCommand) {
            // Stop turns phase 1 into 3 before posting task 0; other phases are left as they are.
            if (BrowserCore.phase == 1) BrowserCore.phase = 3;
            post(0);
        } else if (d instanceof SnapshotCanvas) {
            SnapshotCanvas camera = (SnapshotCanvas) d;
            try {
                if (c == captureCommand) {
                    // Capture stops the preview and hands the snapshot bytes to task 4 on the
                    // timer; this branch returns without showing the canvas again.
                    camera.captureSnapshot();
                    camera.stopPreview();
                    StoreTask task = new StoreTask(this, 4);
                    task.payload = new Payload();
                    task.payload.data = camera.snapshot;
                    timer.schedule(task, 0);
                    return;
                }
            } catch (Exception e) {
                camera.stopPreview();
                showError("camera", e.getMessage(), BrowserCore.getString(38));
                return;
            }
            // Back from the camera stops the preview and returns to the page.
            camera.stopPreview();
            display.setCurrent(this);
        } else {
            if (c == okCommand) {
                if (d instanceof PhoneNumberBox) {
                    FormItem item = ((PhoneNumberBox) d).item;
                    // OK copies the edited text into its field and drops the cached label, or
                    // copies a List back through Controller.select; either way task 22 is posted,
                    // while Back only returns to the page.
                    item.text = ((PhoneNumberBox) d).getString();
                    item.cachedLabel = null;
                } else {
                    controller.select((List) d);
                }
                post(22);
            }
            display.setCurrent(this);
        }
    }

    /** The exit command ends the MIDlet. */
    public void handleCommand(Command c) {
        if (c == BrowserCore.exitCommand) {
            // destroyApp comes before notifyDestroyed, the order MIDP expects when a MIDlet ends
            // itself.
            midlet.destroyApp(true);
            midlet.notifyDestroyed();
        }
    }

    /** Shows text as the status message in the footer. */
    public void showStatus(String text) {
        status = text;
        // hasFooter also makes viewHeight leave room for the footer; finishWork clears both.
        hasFooter = true;
        repaint();
    }

    public void showError(String code, String message, String title) {
        // The error is written to standard output before the alert is shown.
        logError(code + ": " + message);
        showResult(title, message, null);
    }

    public void showResult(String title, String text, String type) {
        // A null type gives an error alert, any other an information alert. With a FOREVER timeout
        // it stays until dismissed, and then this canvas is shown.
        Alert alert = new Alert(title, text, null, type == null ? AlertType.ERROR : AlertType.INFO);
        alert.setTimeout(Alert.FOREVER);
        display.setCurrent(alert, this);
    }

    public void logError(String text) {
        System.out.println(text);
    }
}
