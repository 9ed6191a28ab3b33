import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/**
* A canvas that takes snapshots with the camera.
*/
public final class SnapshotCanvas extends Canvas {

	public byte snapshot[];
	public int bestSize;
	public int pendingCount;
	private VideoControl videoControl;
	private Player player;
	public FormItem formItem;

	/**
	* Prepares the camera for taking snapshots.
	* Only JPEG encodings listed in the video.snapshot.encodings
	* system property are considered.
	* Encodings with a given width are kept only if neither side exceeds 640.
	* Among those, the one with the largest side is preferred;
	* on a tie, the first such encoding found is kept.
	*
	* @param canvas the active browser window
	*/
	public SnapshotCanvas(BrowserCanvas canvas, FormItem item) {
		BrowserCanvas.instance = canvas;
		formItem = item;

		int bestResolutionFound = 0;
		int i, w, h;
		String es = System.getProperty("video.snapshot.encodings");
		// the found image encodings that are acceptable
		Vector encodings = new Vector();
                
		// The property is a space-separated list.
		while (es != null) {
			i = es.indexOf(' ');
			String enc;
			if (i != -1) {
				enc = es.substring(0, i);
				es = es.substring(i+1);
			} else {
				enc = es;
				es = null;
			}
			String lowerCase = enc.toLowerCase();
			if (lowerCase.indexOf("jpg") != -1 || lowerCase.indexOf("jpeg") != -1) {
				String v = BrowserCanvas.getParameter(enc, "width");
				// Encodings without a width are accepted but never become the preferred one.
				if (v == null) {
					encodings.addElement(enc);
					continue;
				}
				w = Integer.parseInt(v);

				v = BrowserCanvas.getParameter(enc, "height");
				h = ( v == null ? -1 : Integer.parseInt(v) );

				// A missing height becomes -1, so only the width limits and ranks that encoding.
				if (h > 640 || w > 640) continue;

				encodings.addElement(enc);
				int size = Math.max(h, w);
				if (size > bestResolutionFound) {
						bestResolutionFound = size;
						// The index points at the entry just added, the last element of the
						// vector.
						BrowserCanvas.encodingIndex = (byte)(encodings.size() - 1);
				}

			}

		}
		if (encodings.size() > 0) {
			BrowserCanvas.encodings = new String[encodings.size()];
			encodings.copyInto(BrowserCanvas.encodings);
		} else {
			// The single entry stays null, so getSnapshot is asked for the device's default
			// encoding.
			BrowserCanvas.encodings = new String[1];
		}

		super.setFullScreenMode(!BrowserCanvas.fullScreen);
		this.setCommandListener(canvas);
	}

	/**
	* Starts the camera preview and gives the photographer a chance to position the subject.
	*
	*/
	public final void startPreview() throws Exception {
		// Any earlier player is closed first, so repeated calls do not leave a capture device
		// open.
		stopPreview();
		try {
			// try to get the capture devices
			player = Manager.createPlayer("capture://image");
		} catch (Exception e) {
			// Devices without the image locator are tried with the video one.
			player = Manager.createPlayer("capture://video");
		}
		player.realize();

        if ((videoControl = (VideoControl)player.getControl("javax.microedition.media.control.VideoControl")) != null) {
            if (BrowserCanvas.swapDisplay) {
                videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
            } else {
                videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, BrowserCanvas.instance);
            }
        }

		int w = videoControl.getDisplayWidth();
		int h = videoControl.getDisplayHeight();
		int canvasWidth = BrowserCanvas.instance.getWidth();
		int canvasHeight = BrowserCanvas.instance.getHeight() - BrowserCanvas.instance.headerHeight - (BrowserCanvas.instance.hasFooter ? BrowserCanvas.instance.footerHeight : 0);
		if (!BrowserCanvas.fixedSize) {
			// Zero sizes fall back to 640x480 so the aspect ratio below never divides by zero.
			if (w == 0) w = 640;
			if (h == 0) h = 480;

			// Fit to the width when the scaled height fits, else fit to the height. For example, a
			// 240x260 area and 640x480 video give 240x180.
			if (canvasWidth * h / w <= canvasHeight) {
				videoControl.setDisplaySize(canvasWidth, canvasWidth * h / w);
			} else {
				videoControl.setDisplaySize(canvasHeight * w / h, canvasHeight);
			}
			// The sizes are read back because the device may adjust the requested display size.
			w = videoControl.getDisplayWidth();
			h = videoControl.getDisplayHeight();
		}
		videoControl.setDisplayLocation((canvasWidth - w) >> 1, BrowserCanvas.instance.headerHeight + ((canvasHeight - h) >> 1));

		player.start();

		videoControl.setVisible(true);
		if (BrowserCanvas.swapDisplay) {
			BrowserCanvas.instance.display.setCurrent(this);
		}
	}
	
	/**
	* Takes a snapshot and saves it so that it can be later retrieved.
	*/
	public final void captureSnapshot() throws Exception {
		byte data[] = null;
		if (BrowserCanvas.swapDisplay) {
			BrowserCanvas.instance.display.setCurrent(BrowserCanvas.instance);
		}
		BrowserCanvas.instance.repaint();
		try {
			data = videoControl.getSnapshot(BrowserCanvas.encodings[BrowserCanvas.encodingIndex]);
		} catch (MediaException m) {
			// An encoding the device rejects is retried with its default encoding.
			data = videoControl.getSnapshot(null);
		}
		snapshot = data;
	}
	
	/**
	* Stops the preview and prepares the package for re-use.
	*/
	public final void stopPreview() {
		if (videoControl != null) {
			videoControl.setVisible(false);
		}
		if (player != null) {
			player.close();
		}
		videoControl = null;
		player = null;
		if (BrowserCanvas.swapDisplay) {
			BrowserCanvas.instance.display.setCurrent(BrowserCanvas.instance);
		}
	}

	/**
	 * Painting and input are forwarded so this canvas looks and behaves like the browser while
	 * shown.
	 */
	public final void paint(Graphics g) {
		BrowserCanvas.instance.paint(g);
	}

	public final void keyPressed(int keyCode) {
		BrowserCanvas.instance.keyPressed(keyCode);
	}

	public final void keyReleased(int keyCode) {
		BrowserCanvas.instance.keyReleased(keyCode);
	}

	public final void keyRepeated(int keyCode) {
		BrowserCanvas.instance.keyRepeated(keyCode);
	}

	public final void pointerPressed(int x, int y) {
		BrowserCanvas.instance.pointerPressed(x, y);
	}

	public final void pointerDragged(int x, int y) {
		BrowserCanvas.instance.pointerDragged(x, y);
	}

	public final void pointerReleased(int x, int y) {
		BrowserCanvas.instance.pointerReleased(x, y);
	}

}
