import java.io.IOException;

/**
 * An image reply: readImage() reads its bytes, width and height are set once it is decoded.
 */
public final class ImageSource {

    public byte[] bytes;
    public int width, height;
    private Storage job;
    private ResourceReader reader;

    public ImageSource(Storage job, ResourceReader reader) {
        this.job = job;
        this.reader = reader;
    }

    /** Reads the image reply: 5 reply-header bytes, the length and the image bytes. */
    public void readImage() throws IOException {
        reader.input.readFully(new byte[5]);
        byte[] data = new byte[reader.input.readInt()];
        reader.input.readFully(data);
        bytes = data;
    }

    public void release() {
        job.close();
    }
}
