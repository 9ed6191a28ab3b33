/*
 * Groups parallel flag, width, object and image arrays with used and length counters.
 */
import javax.microedition.lcdui.Image;

public final class RenderBuffer {

    public int used;
    public int length;
    public boolean[] flags;
    public int[] widths;
    public Object[] objects;
    public Image[] images;

    private RenderBuffer() {}

    public RenderBuffer(BrowserCore core, int count) {
        this();
    }

}
