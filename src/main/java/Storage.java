/*
 * Runs one page or image request as a Runnable and also reads and writes small record stores.
 * run() calls openRecord, which posts the path, screen size, query and any upload, checks the HTTP
 * status and the compressed stream's header, gives BrowserCore two fresh digests and returns a
 * ResourceReader. A version 2 reply goes to an ImageSource, which closes the request later through
 * release(); any other reply goes to Controller.readPage. Only the request that is still
 * controller.activeJob may show an error or clear the loading state. The static helpers use record
 * 1 of a store, and initStorage reads "s" in the same field order that saveState writes it.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;

/**
 * A request to the page server (run() loads a page or an image), and the record stores: "s" the
 * login state, "h1" the saved history, "r" the t-file.
 */
public final class Storage implements Runnable {

    /** The address saved in "h1" by the last exit, or null. */
    public static String history;

    /**
     * Set only when the server answers with a status other than 200 or the stream header reports
     * that the reply ended; run() does not read it.
     */
    public boolean failed;
    private BrowserCanvas canvas;
    private Controller controller;
    /** The address and query of the request; flags bit 1: POST. */
    public String url, query;
    public int flags;
    /**
     * When uploadData is non-null, the name and the bytes follow the query in the request body;
     * otherwise nothing follows the query.
     */
    private String uploadName;
    private byte[] uploadData;
    /**
     * Kept so that close() can shut them after openRecord has returned; input is still null if
     * openRecord failed before the reply stream was opened.
     */
    private HttpConnection connection;
    private InputStream input;

    public Storage(BrowserCanvas canvas, Controller controller, String url, String query, String uploadName, byte[] uploadData, int flags) {
        this.canvas = canvas;
        this.controller = controller;
        this.url = url;
        this.query = query;
        this.uploadName = uploadName;
        this.uploadData = uploadData;
        this.flags = flags;
    }

    public static void initStorage() {
        // The fields are read back as a byte, an int and a boolean, the order saveState writes
        // them. A short record ends the read early, so any field after the missing bytes keeps its
        // current value.
        byte[] state = readStore("s");
        if (state != null) {
            try {
                DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(state));
                BrowserCore.phase = in.readByte();
                BrowserCore.activeMask = in.readInt();
                BrowserCore.serverTest = in.readBoolean();
            } catch (IOException e) {
            }
        }
        // history stays null when "h1" cannot be read, and an empty record gives the empty string.
        byte[] saved = readStore("h1");
        if (saved != null) {
            try {
                history = new String(saved, "UTF-8");
            } catch (IOException e) {
            }
        }
    }

    public static void saveState() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeByte(BrowserCore.phase);
            out.writeInt(BrowserCore.activeMask);
            out.writeBoolean(BrowserCore.serverTest);
        } catch (IOException e) {
        }
        StoreTask.writeRecord(1, bytes.toByteArray(), "s");
    }

    /**
     * A null key is stored as an empty record, so a later readStore of this store returns an empty
     * array rather than null.
     */
    public static void saveHistory(String name, String key) {
        try {
            StoreTask.writeRecord(1, (key == null ? "" : key).getBytes("UTF-8"), name);
        } catch (IOException e) {
        }
    }

    /** Record 1 of store name, or null when there is none. */
    public static byte[] readStore(String name) {
        // A missing store gives null because it is opened with createIfNecessary false, and so
        // does a store without record 1; a record holding no data gives an empty array instead.
        // closeStore runs in finally even when rs is still null.
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, false);
            byte[] data = rs.getRecord(1);
            return data == null ? new byte[0] : data;
        } catch (Exception e) {
            return null;
        } finally {
            BrowserCore.closeStore(rs);
        }
    }

    public static int addRecord(RecordStore rs, byte[] data) throws Exception {
        return rs.addRecord(data, 0, data.length);
    }

    /**
     * An id at or past the next free ID is added rather than set, so it gets the next free ID. For
     * example, a new store has next ID 1, so id 1 creates record 1, while id 5 in a store whose
     * next ID is 2 becomes record 2.
     */
    public static void storeRecord(RecordStore rs, int id, byte[] data) throws Exception {
        if (rs.getNextRecordID() <= id) rs.addRecord(data, 0, data.length);
        else rs.setRecord(id, data, 0, data.length);
    }

    public static void deleteStore(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }

    /** Posts the request path to server and returns a reader over the reply's records. */
    public ResourceReader openRecord(String path, int width, int height, boolean post, String server) throws IOException {
        connection = (HttpConnection) Connector.open(server);
        connection.setRequestMethod(HttpConnection.POST);
        OutputStream os = connection.openOutputStream();
        DataOutputStream out = new DataOutputStream(os);
        // The request body is, in this order: the path, width and height, the post flag, the query
        // ("" when null), then the optional upload name, length and bytes.
        out.writeUTF(path);
        out.writeInt(width);
        out.writeInt(height);
        out.writeBoolean(post);
        out.writeUTF(query == null ? "" : query);
        if (uploadData != null) {
            out.writeUTF(uploadName);
            out.writeInt(uploadData.length);
            out.write(uploadData);
        }
        out.flush();
        // The server's status message becomes the exception text, which run() passes to showError.
        if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
            failed = true;
            throw new IOException(connection.getResponseMessage());
        }
        // Every reply starts from fresh digests, whatever a stopped reply left in them.
        BrowserCore.hashA = new Digest();
        BrowserCore.hashB = new Digest();
        // The inflater is given the reply's Content-Length. If readHeader returns true, the reply
        // ended before any records, and the reason in BrowserCore.endReason is thrown.
        input = new InflaterStream(new BufferedInput(connection.openInputStream()), (int) connection.getLength());
        if (((InflaterStream) input).readHeader()) {
            failed = true;
            throw new IOException(BrowserCore.endReason);
        }
        return new ResourceReader(input);
    }

    public void close() {
        // Input is closed before the connection, and a failure while closing it is ignored so that
        // the connection is still closed.
        try {
            if (input != null) input.close();
        } catch (Exception e) {
        }
        BrowserCore.closeConnection(connection);
    }

    /** Loads a page or an image from the first server. */
    public void run() {
        // Set once an ImageSource owns this request, so the finally block leaves the connection
        // open for it.
        boolean image = false;
        try {
            // Bit 1 of flags chooses POST, and the canvas size tells the server how large the
            // screen is.
            ResourceReader reader = openRecord("1/" + url, canvas.getWidth(), canvas.getHeight(), (flags & 1) != 0, BrowserCore.urls[0]);
            if (reader.version == 2) {
                // A newer request has replaced this one, so the reply is dropped. image is still
                // false here, which lets finally close the connection.
                if (controller.activeJob != this) return;
                image = true;
                canvas.source = new ImageSource(this, reader);
                canvas.timer.schedule(new StoreTask(canvas, 15), 0);
                return;
            }
            reader.readHeader();
            controller.readPage(this, reader);
        } catch (Exception e) {
            // A load that was stopped or replaced fails without showing anything.
            if (controller.activeJob == this) canvas.showError("load", e.getMessage(), BrowserCore.getString(38));
        } finally {
            if (!image) close();
            // Only the active request clears the job and the busy indicators, so an older request
            // that ends late cannot stop the indicators of a newer load.
            if (controller.activeJob == this) {
                controller.activeJob = null;
                controller.setLoading(false);
                canvas.stopWork();
            }
        }
    }
}
