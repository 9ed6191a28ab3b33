/*
 * Stand-in for a phone camera: a Player that is also its VideoControl. getSnapshot encodes a frame
 * with javax.imageio at the encoding's width and height (default 640x480) in its format (jpeg or
 * png): the picture file named by -Dcamera.image, scaled, or a plain grey frame.
 */
package javax.microedition.media;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.imageio.ImageIO;
import javax.microedition.media.control.VideoControl;

public final class CameraPlayer implements Player, VideoControl {

    private int state = UNREALIZED;
    private int displayWidth, displayHeight;

    public byte[] getSnapshot(String encoding) throws MediaException {
        String format = "jpeg";
        int width = 640, height = 480;
        if (encoding != null) {
            for (String pair : encoding.split("&")) {
                String[] nameValue = pair.split("=", 2);
                if (nameValue.length < 2) continue;
                if (nameValue[0].equals("encoding")) format = nameValue[1].toLowerCase();
                if (nameValue[0].equals("width")) width = Integer.parseInt(nameValue[1]);
                if (nameValue[0].equals("height")) height = Integer.parseInt(nameValue[1]);
            }
        }
        if (format.equals("jpg")) format = "jpeg";
        if (!format.equals("jpeg") && !format.equals("png")) throw new MediaException("Unsupported encoding " + format);
        try {
            BufferedImage frame = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = frame.createGraphics();
            String picture = System.getProperty("camera.image");
            BufferedImage source = picture == null ? null : ImageIO.read(new File(picture));
            if (source != null) {
                g.drawImage(source, 0, 0, width, height, null);
            } else {
                g.setColor(Color.GRAY);
                g.fillRect(0, 0, width, height);
            }
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(frame, format, out);
            return out.toByteArray();
        } catch (Exception e) {
            throw new MediaException(e.toString());
        }
    }

    public Object initDisplayMode(int mode, Object arg) {
        return null;
    }

    public void setDisplayLocation(int x, int y) {
    }

    public void setDisplaySize(int width, int height) {
        displayWidth = width;
        displayHeight = height;
    }

    public int getDisplayWidth() {
        return displayWidth;
    }

    public int getDisplayHeight() {
        return displayHeight;
    }

    public void setVisible(boolean visible) {
    }

    public void realize() {
        state = REALIZED;
    }

    public void prefetch() {
        state = PREFETCHED;
    }

    public void start() {
        state = STARTED;
    }

    /**
     * Goes to PREFETCHED from any state, even UNREALIZED or CLOSED, unlike JSR-135, where stop on
     * a Player that is not started does nothing.
     */
    public void stop() {
        state = PREFETCHED;
    }

    /**
     * Keeps the state as it is, unlike JSR-135, where deallocate takes a prefetched Player back to
     * REALIZED.
     */
    public void deallocate() {
    }

    public void close() {
        state = CLOSED;
    }

    public long setMediaTime(long time) {
        return 0;
    }

    public long getMediaTime() {
        return TIME_UNKNOWN;
    }

    public int getState() {
        return state;
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    public String getContentType() {
        return "video/raw";
    }

    public void setLoopCount(int count) {
    }

    /**
     * The listener is dropped, so no events are ever sent, unlike JSR-135, which reports state
     * changes to each PlayerListener.
     */
    public void addPlayerListener(PlayerListener listener) {
    }

    public void removePlayerListener(PlayerListener listener) {
    }

    public Control[] getControls() {
        return new Control[] {this};
    }

    public Control getControl(String type) {
        return type.endsWith("VideoControl") ? this : null;
    }
}
