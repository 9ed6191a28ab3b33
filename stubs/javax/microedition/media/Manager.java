/*
 * Stand-in for MicroEmulator's javax.microedition.media.Manager, whose createPlayer(String)
 * returns null: capture:// locators give the camera stand-in (CameraPlayer); others throw.
 */
package javax.microedition.media;

public final class Manager {

    public static Player createPlayer(String locator) throws MediaException {
        if (locator.startsWith("capture://")) return new CameraPlayer();
        throw new MediaException("No player for " + locator);
    }
}
