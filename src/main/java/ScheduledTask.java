import java.util.TimerTask;
import java.util.Vector;

/**
 * Stores information about a TimerTask event.
 */
public final class ScheduledTask extends TimerTask {

	/** Parent MainCanvas */
	private MainCanvas canvas;
	
	/** Kind of task to perform when {@link #run} is called */
	private int kind;
	
	/** Phone number box handled by tasks of kind 4 and 5 */
	public PhoneNumberBox phoneBox;

	/** Items passed to AppConfig.process by tasks of kind 20 */
	public Vector pending;
	
	/**
	 * Creates a task.
	 * 
	 * @param canvas parent MainCanvas
	 * @param kind kind of event
	 */
	public ScheduledTask(MainCanvas canvas, int kind) {
		this.canvas = canvas;
		this.kind = kind;
		// Only kind 20 gets a pending vector; for all other kinds it is null.
		if (kind == 20) {
			this.pending = new Vector(3);
		}
	}
	
	/**
	 * Performs the work selected by the task's kind.
	 */
	public void run() {
		// Every Throwable is swallowed, because an uncaught exception would end the Timer thread
		// and every task scheduled on it.
		try {
		switch (this.kind) {
			case 0: // refresh the main page or dismiss
				if (!AppConfig.busy && !this.canvas.form.isOnline()) {
					this.canvas.refresh();
					break;
				}
				this.canvas.dismiss();
				break;
			case 4: // back from the phone number box
				this.canvas.display.setCurrent(this.canvas);
				// The form update is not done here; a separate kind-5 task does it 50 ms later.
				this.kind = 5;
				ScheduledTask task = new ScheduledTask(this.canvas, 5);
				task.phoneBox = this.phoneBox;
				this.canvas.timer.schedule(task, 50);
				break;
			case 5: // apply the phone number box to the form
				this.canvas.form.update(this.phoneBox.item, this.canvas.form.index);
				break;
			case 6: // show the pending message
				this.canvas.show(AppConfig.message);
				break;
			case 2: { // scrolling
				long currentTime = System.currentTimeMillis();
				if (this.canvas.scrolling) {
					if (this.canvas.display.getCurrent() != this.canvas) {
						this.canvas.scrolling = false;
					} else {
						// While dragging, nothing is updated until scrollDelay ms have passed
						// since lastTime.
						if (this.canvas.dragging && this.canvas.lastTime >= currentTime - AppConfig.scrollDelay) {
							break;
						}
						this.canvas.dragging = false;
						if (!this.canvas.pressed && currentTime - this.canvas.pressTime > 50) {
							this.canvas.updateItem(this.canvas.activeItem, (int) (currentTime - this.canvas.downTime));
						}
						this.canvas.lastTime = currentTime;
					}
				} else {
					// When not scrolling, the task cancels itself after 20 s without activity.
					if (this.canvas.lastTime < currentTime - 20000) {
						this.canvas.pendingTask = null;
						this.cancel();
					}
				}
			} break;
			case 9: // log in all slots
				// Slot states are rebuilt from busyMask only when this pass runs with phase
				// already 1.
				if (AppConfig.phase == 1) {
					// each slot starts as busy (5) or idle (0) from the saved busy mask
					for (int i = 0; i < 1; i++) {
						int busy = (AppConfig.busyMask & (1 << i));
						// (x | -x) >>> 31 maps any nonzero x to 1 and 0 to 0; for x = 4, -4 has
						// the sign bit set, giving 1.
						busy = (busy | (-busy)) >>> 31;
						AppConfig.slotState[i] = (busy != 0) ? 5 : 0;
					}
				}
				AppConfig.phase = 1;
				if (this.canvas == null || this.canvas.form == null) {
					break;
				}
				AppConfig.busy = true;
				this.canvas.redraw = true;
				this.canvas.show(AppConfig.text(80));
				this.canvas.reset();
				for (int i = 0; i < 1; i++) {
					AppConfig.currentSlot = i;
					String slotName = AppConfig.slotNames[i];
					// Slots restored as busy (5) are not logged in again.
					if (AppConfig.slotState[i] != 5) {
						AppConfig.slotState[i] = 4;
						AppConfig.slotBusy[i] = true;
						// The bit is persisted before the login starts; if the application ends
						// without destroyApp clearing it, the slot comes back as 5 and is skipped.
						AppConfig.busyMask |= (1 << i);
						MainCanvas.persist();
						this.canvas.redraw = true;
						this.canvas.form.start();
						task = new ScheduledTask(this.canvas, 19);
						task.slot = i;
						Connection.schedule(task);
						int result;
						synchronized (AppConfig.lock) {
							try {
								// The wait is at most 40 s; on timeout, result is still the
								// kind-19 task's initial 0 and maps to state 2.
								if (AppConfig.slotBusy[i]) AppConfig.lock.wait(40000L);
							} catch (InterruptedException e) {
							}
							// done is set under the lock so a kind-19 task that finishes late does
							// not notify.
							task.done = true;
							result = task.result;
							AppConfig.busyMask &= ~(1 << i);
							switch (result) {
								case 0:
								case 2:
									AppConfig.slotState[i] = 2;
									break;
								case 1:
									AppConfig.slotState[i] = 1;
									break;
								case 3:
									AppConfig.slotState[i] = 6;
									break;
							}
							// Phase 3 stops the loop over the remaining slots.
							if (AppConfig.phase == 3) {
								break;
							}
						}
					}
				}
				this.canvas.refresh();
				AppConfig.startTime = 0;
				AppConfig.pendingSlot = -1;
				AppConfig.currentSlot = 0;
				AppConfig.busy = false;
				this.canvas.redraw = true;
				if (AppConfig.phase != 3) {
					AppConfig.phase = 2;
					this.canvas.redraw = true;
					this.canvas.form.start();
				} else {
					this.canvas.show(AppConfig.text(72));
				}
				MainCanvas.persist();
				break;
			case 19: // log in one slot
				loginConnection = new Connection(this.canvas, this.canvas.form, null, null, null, null);
				this.canvas.form.connection = loginConnection;
				result = KEEP_ALIVE_LOGIN(loginConnection, slot);
				AppConfig.slotBusy[slot] = false;
				synchronized (AppConfig.lock) {
					// The result is written before this notify, and the waiter reads it under the
					// same lock.
					if (!done) AppConfig.lock.notify();
				}
				break;
			case 20: // process pending items
				for (int i = 0; i < this.pending.size(); i++) {
					AppConfig.process(this.pending.elementAt(i));
				}
				break;
			case 17: // show the current screen again
				this.canvas.display.setCurrent(this.canvas.display.getCurrent());
				break;
			case 11: // cancel the connection
				// The task cancels itself first so it fires only once; the form is cancelled only
				// while it still uses this task's connection.
				this.cancel();
				if (this.canvas.form != null && this.canvas.form.connection == this.connection) {
					this.canvas.form.cancel(true);
				}
				this.connection = null;
				break;
		}
		} catch (Throwable e) {
		}
	}
	
	/** Connection object associated with this ScheduledTask */
	public Connection connection;
	
	/** Connection opened by a slot login task */
	private Connection loginConnection;
	
	/** Result of the request (valid when 'done' is true) */
	private int result;
	
	/** Whether the task has been processed or not */
	public boolean done;
	
	/** Active slot */
	private int slot;

	/**
	 * Performs a synchronous login for a slot and closes the connection afterwards.
	 * 
	 * @param connection existing connection to perform request upon
	 * @param slot used to look up slotNames[slot]
	 * @return 0 if there is no connection or slot name or opening fails, 3 once opened,
	 * 1 if the test reply was received, 2 if the connection reports a failure
	 */
	private int KEEP_ALIVE_LOGIN(Connection connection, int slot) {
		String s = AppConfig.slotNames[slot];
		if (connection == null || s == null) return 0;
		int status = 0;
		try {
			AppConfig stream = connection.open(AppConfig.testMode ? "0/server:test" : "0/server:t0",
					0, 0, false, s);
			// Once open succeeds, status is 3 even if the reads below throw.
			status = 3;
			byte[] code = new byte[5];
			// Up to five bytes are read and discarded; read(byte[]) may return fewer.
			stream.in.read(code);

			if (AppConfig.testMode) {
				String my_response_string = stream.in.readUTF();
				if (my_response_string.equals("server:test")) {
					status = 1;
				}
			}

			// A failure flag overrides a successful test reply.
			if (connection.failed) {
				status = 2;
			}
		} catch (Throwable e) {
		}
		if (connection != null) {
			connection.close();
		}
		return status;
	}

}
