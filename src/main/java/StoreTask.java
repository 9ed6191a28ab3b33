import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// TimerTask -> BrowserCanvas.timer
// Asynchronous rendering and events.
// Storage asynchronous calls.
public final class StoreTask extends TimerTask {

    private BrowserCanvas canvas;
    private int mode;
    private Storage recordJob;
    private int result;
    public Storage job;
    public int counter;
    public Payload payload;
    private int slot;
    public Vector pendingTasks;
    public boolean abandoned;
    /**
     * -1 means no deadline; mode 18 never resets then.
     */
    public long deadline = -1; // Watch timeout time, ms.

    /**
     * Only mode 20 allocates pendingTasks; in every other mode it stays null.
     */
    public StoreTask(BrowserCanvas canvas, int mode) {
        this.canvas = canvas;
        this.mode = mode;
        if (mode == 20) {
            pendingTasks = new Vector(3);
        }
    }

    // Returns -1 when the store cannot be used.
    public static int writeRecord(int index, byte[] data, String name) {
        // Index -1 adds data via Storage.addRecord and returns its record id; otherwise data is
        // stored at index and index is returned. Any Throwable yields -1, and the store is closed
        // on every path.
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, true); 
            if (index == -1) return Storage.addRecord(rs, data);
            Storage.storeRecord(rs, index, data);
        } catch (Throwable ex) {
            index = -1;
        } finally { BrowserCore.closeStore(rs); }
        return index;
    }

    public final void run() {
        // Every Throwable is caught because an uncaught exception in a TimerTask ends the Timer
        // thread and all later tasks on it.
        try {
            switch (mode) {
                case 0: // Finish or stop the current work.
                    if (!BrowserCore.busy && !canvas.controller.isIdle()) {
                        canvas.stopWork();
                        return;
                    }
                    canvas.finishWork();
                    return;
                case 1: // Draw the screen.
                    canvas.drawScreen();
                    return;
                case 2: // Animate.
                    long time = System.currentTimeMillis();
                    if (canvas.animating) {
                        if (canvas.display.getCurrent() != canvas) {
                            canvas.animating = false;
                            return;
                        }
                        // Skip while a requested frame is still recent.
                        if (canvas.frameRequested && canvas.lastFrameTime >= time - BrowserCore.pollIntervalMs) {
                            return;
                        }
                        canvas.frameRequested = false;
                        // Advance the animation.
                        if (!canvas.pressed && time - canvas.lastTouchTime > 50) {
                            canvas.advance(canvas.flingSpeed, (int)(time - canvas.startTime));
                        }
                        canvas.lastFrameTime = time;
                        return;
                    }
                    // When idle for over 20 s, the task cancels itself and clears
                    // canvas.timerTask, so a new task must be scheduled.
                    if (canvas.lastFrameTime < time - 20000) { // 20 seconds have passed.
                        canvas.timerTask = null;
                        cancel();
                        return;
                    }
                    return;
                case 22: // Clear the layout flag and refresh.
                    canvas.layoutDirty = false;
                    canvas.refresh(true);
                    return;
                case 3: // Run prepare screen.
                    canvas.prepare();
                    canvas.finishWork();
                    return;
                case 4: { // Show the canvas, then load the payload in a follow-up task.
                    canvas.display.setCurrent(canvas);
                    // If this task runs again, it takes the load path too. The separate load task
                    // runs 50 ms after setCurrent.
                    mode = 5;
                    StoreTask task = new StoreTask(canvas, 5);
                    task.payload = payload;
                    canvas.timer.schedule(task, 50);
                    return;
                }
                case 5: // Load the payload into the controller.
                    canvas.controller.load(payload.data, canvas.controller.loadTarget);
                    return;
                // Application termination.
                case 6: canvas.handleCommand(BrowserCore.exitCommand);
                    return;
                // Request current phone to navigate to a remote URL.
                case 7:
				try {
                    // platformRequest returns true when the MIDlet must exit before the request is
                    // served. Both exceptions are swallowed and the application keeps running.
                    boolean handled = canvas.midlet.platformRequest(canvas.pendingUrl);
                    if (handled || canvas.pendingUrl.indexOf(".jad") != -1 || canvas.pendingUrl.indexOf(".jar") != -1) {
                        // Exit when the request was accepted or points to an application package.
                        canvas.midlet.destroyApp(true);
                        canvas.midlet.notifyDestroyed();
                    }
                }
                catch (ConnectionNotFoundException e) {
                } catch (SecurityException e) {
                }
                return;
                case 11: // Cancel the watched job.
                    // Cancel first so this watch never fires again. The controller closes only if
                    // the watched job is still active, so a newer job is untouched.
                    cancel();
                    if (canvas.controller != null && canvas.controller.activeJob == job) {
                        canvas.stopWork();
                    }
                    job = null;
                    return;
                case 15: // Read the image; report a failure as an error.
                    try {
                        canvas.source.readImage();
                    } catch (Exception ex) { // Reader error.
                        canvas.showError("ecma", ex.getMessage(), BrowserCore.getString(38));
                        canvas.controller.setLoading(false);
                        return;
                    } finally {
                        // release runs on success and failure; refreshView runs only on success.
                        canvas.source.release();
                    }
                    canvas.controller.refreshView();
                    return;
                case 16: // Advance a frame and repaint.
                    canvas.advanceFrame();
                    canvas.repaint();
                    return;
                case 17: // Set the current displayable again.
                    canvas.display.setCurrent(canvas.display.getCurrent());
                    return;
                case 20: // Post all queued tasks.
                    // Tasks are posted in queue order.
                    for (int i = 0; i < pendingTasks.size(); ++i) BrowserCore.postTask((StoreTask)pendingTasks.elementAt(i));
                    return;
                case 18: // Reset when the deadline has passed.
                    // A task that is no longer BrowserCore.currentTask cancels itself but still
                    // checks its deadline this once.
                    if (BrowserCore.currentTask != this) {
                        cancel();
                    }
                    // Reset is skipped while busy.
                    if (deadline < System.currentTimeMillis() && deadline != -1 && !BrowserCore.busy) {
                        BrowserCore.reset();
                        cancel();
                    }
                    return;
                case 19: // Log in to the server of one slot and wake the waiting login loop.
                    recordJob = new Storage(canvas, canvas.controller, null, null, null, null, 0);
                    canvas.controller.activeJob = recordJob;
                    result = probeServer(recordJob, slot);
                    // slotPending is cleared before the notify. The waiter sets abandoned after
                    // its wait ends, so a probe that finishes late does not notify.
                    BrowserCore.slotPending[slot] = false;
                    synchronized (BrowserCore.mutex) {
                        if (!abandoned) BrowserCore.mutex.notify();
                    }
                    return;
                case 13: // Repaint.
                    canvas.repaintPending = false;
                    canvas.repaint();
                    return;
                case 9: // Log in to the servers slot by slot.
                    if (BrowserCore.phase == 1) {
                        for (int i = 0; i < 2; ++i) {
                            // Example: activeMask 2 gives slot 0 state 0 and slot 1 state 5. This
                            // only happens when phase was already 1.
                            BrowserCore.slotStates[i] = (BrowserCore.activeMask & 1 << i) != 0 ? 5 : 0;
                        }
                    }
                    BrowserCore.phase = 1;
                    if (canvas == null) return;
                    if (canvas.controller == null) {
                        return;
                    }
                    BrowserCore.busy = true;
                    canvas.relayout = true;
                    canvas.showStatus(BrowserCore.getString(80));
                    canvas.beginWork();
                    StoreTask task;
                    for (int i = 0; i < 2; ++i) {
                        BrowserCore.currentSlot = i;
                        // Slots marked 5 are skipped.
                        if (BrowserCore.slotStates[i] == 5) continue;
                        BrowserCore.slotStates[i] = 4; BrowserCore.slotPending[i] = true;
                        BrowserCore.activeMask |= 1 << i;
                        // The slot bit is saved before probing, so it persists if the application
                        // stops mid-probe.
                        Storage.saveState();
                        canvas.relayout = true;
                        canvas.controller.refreshView();
                        task = new StoreTask(canvas, 19);
                        task.slot = i;
                        BrowserCore.postTask(task);
                        synchronized (BrowserCore.mutex) {
                            // Wait until the probe task notifies or the wait times out; a probe that
                            // has already cleared slotPending has notified before this wait.
                            try {if (BrowserCore.slotPending[i]) BrowserCore.mutex.wait(40000L);} catch (InterruptedException e) {}
                            // Setting abandoned stops a late probe from notifying or rewriting
                            // store "r". After a timeout, result is usually still 0 and maps to
                            // state 2.
                            task.abandoned = true;
                            BrowserCore.activeMask &= ~(1 << i);
                            // Probe results: 0 means nothing read and 2 means the job failed, both
                            // giving state 2. Result 3 (read but not confirmed) gives 6, and 1
                            // (confirmed) gives 1.
                            switch (task.result) {
                            case 0:
                            case 2:
                                BrowserCore.slotStates[i] = 2; break;
                            case 3:
                                BrowserCore.slotStates[i] = 6; break;
                            case 1:
                                BrowserCore.slotStates[i] = 1; break;
                            }
                            // This break leaves the slot loop, so phase 3 stops after the current
                            // slot.
                            if (BrowserCore.phase == 3) break;
                        }
                    }
                    canvas.stopWork();
                    BrowserCore.lastTick = 0;
                    BrowserCore.pendingSlot = -1;
                    BrowserCore.currentSlot = 0;
                    BrowserCore.reset();
                    BrowserCore.busy = false;
                    canvas.relayout = true;
                    // Phase 3 shows status 72 instead of entering phase 2.
                    if (BrowserCore.phase != 3) {
                        BrowserCore.phase = 2;
                        canvas.relayout = true;
                        canvas.controller.refreshView();
                    } else canvas.showStatus(BrowserCore.getString(72));
                    Storage.saveState();
                    return;
                case 12: // Request exit and refresh.
                    canvas.exitRequested = true;
                    canvas.refresh(true);
                    return;
                case 23: // Decode a wide image, scaled down to the canvas width.
                    ImageDecoder decoder = new ImageDecoder(); // Decompressor.
                    Image image = null; // Result.
                    canvas.beginWork();
                    int prescaleFactor = 0; // Right shift of the source width until it fits the canvas width.
                    try {
                        // Get image dimensions to estimate prescale factor.
                        int sizeInfo = decoder.decode(canvas.source.bytes, 0, canvas.source.bytes.length, 0, true);
                        // The size-only decode packs the width into the upper 16 bits and the
                        // height into the lower 16.
                        canvas.source.width = sizeInfo >> 16;
                        canvas.source.height = sizeInfo & 0xFFFF;
                        if (canvas.source.width > canvas.getWidth()) {
                            while ((canvas.source.width >> prescaleFactor) > canvas.getWidth()) ++prescaleFactor;
                        }
                        decoder.decode(canvas.source.bytes, 0, canvas.source.bytes.length, prescaleFactor, false);
                        image = Image.createRGBImage(decoder.pixels, decoder.width, decoder.height, false);
                    } catch (Exception e) { // Decoder error.
                    }
                    // On a decoder error images[2] becomes null.
                    BrowserCore.images[2] = image;
                    canvas.stopWork();
                    canvas.controller.refreshView();
                    return;
                case 24:
                    BrowserCore.runScheduled();
                    return;
            }
        } catch (Throwable ex) {
            // Errors of a timer task are ignored.
        }
    }

    /**
     * Returns 0 if the server address or job is missing or the open fails, and 3 once a record is
     * opened. It returns 1 when the marker is confirmed or the data was saved, and 2 when the job
     * reports failure; 2 overrides 1 and 3. Any Throwable keeps the value reached so far and skips
     * the failure check. The job is always closed.
     */
    private int probeServer(Storage recordJob, int slot) {
        String server = BrowserCore.urls[slot];
        if (recordJob == null || server == null) {
            return 0;
        }
        int outcome = 0;
        try {
            // Send the login request (path 0) through the job.
            String path = BrowserCore.serverTest ? "0/server:test" : "0/server:t0";
            ResourceReader reader = recordJob.openRecord(path, 0, 0, false, server);
            outcome = 3;
            reader.input.read(new byte[5]);
            if (BrowserCore.serverTest) {
                if (reader.input.readUTF().equals("server:test")) outcome = 1;
            } else {
                // The body is an unsigned 16-bit length (0 to 65535) followed by that many bytes.
                byte[] data = new byte[reader.input.readUnsignedShort()];
                reader.input.readFully(data);
                // Nothing is written once the waiting loop has given up.
                if (!abandoned) {
                    Storage.deleteStore("r");
                    if (writeRecord(-1, data, "r") == 1) {
                        BrowserCore.serverTest = true;
                        outcome = 1;
                        Storage.saveState(); // to rms.
                    } else {
                        // Все равно не сохранилось. Извлекаем информацию для диагностики в сообщении об ошибке.
                        int available = 0; // ...available space on card.
                        String errorInfo = "";
                        try {
                            RecordStore rs = RecordStore.openRecordStore("r", true);
                            available = rs.getSizeAvailable();
                            BrowserCore.closeStore(rs);
                        } catch (RecordStoreException error) {
                            errorInfo = "Exception: " + error;
                        }
                        BrowserCore.canvas.logError("t-file not saved in rms. Available space: " + available + ". " + errorInfo);
                    }
                }
            }
            if (recordJob.failed) outcome = 2;
        } catch (Throwable ex) {
        }
        if (recordJob != null) recordJob.close();
        return outcome;
    }

    public static Image decodeImage(byte[] data, int offset, int dataLen) {
        Image image = null;
        // With offset 0 the original array is used without copying.
        if (BrowserCore.copyImageData && offset != 0) {
            // Decode from a copy that starts at index 0.
            byte[] newData = new byte[dataLen];
            System.arraycopy(data, offset, newData, 0, dataLen);
            data = newData; offset = 0;
        }
        // 137 (0x89) is the first byte of the PNG signature. When nativeImages is set, all data
        // goes to Image.createImage.
        if (!BrowserCore.nativeImages && data[offset] != (byte)137) { // Data other than PNG goes through ImageDecoder.
            ImageDecoder decoder = new ImageDecoder();
            // A nonzero decode result or a header size of zero or less leaves image null.
            boolean imageIsUseless = decoder.decode(data, offset, dataLen, 0, false) != 0 || decoder == null || decoder.headerWidth <= 0 || decoder.headerHeight <= 0;
            if (!imageIsUseless) image = Image.createRGBImage(decoder.pixels, decoder.width, decoder.height, false);
        } else {
            try {
                // IllegalArgumentException yields null; other exceptions reach the caller.
                image = Image.createImage(data, offset, dataLen);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        return image;
    }
}
