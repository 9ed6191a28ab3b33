/*
 * Checks InflaterStream against raw (nowrap) java.util.zip.Deflater output at level 0 and level 9,
 * including short reads at the end, reads past the end and truncated input. It also checks that a
 * framed reply with its last byte altered ends in an IOException.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;
import java.util.zip.Deflater;

import org.junit.Test;

public class InflaterStreamTest {

    static void assertInflates(byte[] data, int level) throws Exception {
        Deflater deflater = new Deflater(level, true);
        deflater.setInput(data);
        deflater.finish();
        // 1024 spare bytes leave room for block overhead even at level 0, so one deflate call
        // holds the whole stream.
        byte[] compressed = new byte[data.length + 1024];
        int length = deflater.deflate(compressed);
        byte[] read = new byte[data.length];
        new DataInputStream(new InflaterStream(new ByteArrayInputStream(compressed, 0, length))).readFully(read);
        assertArrayEquals("level " + level, data, read);
        InflaterStream stream = new InflaterStream(new ByteArrayInputStream(compressed, 0, length));
        // Reading all but 5 bytes first leaves exactly 5 for the 10-byte read. That read must
        // return the short count 5, and both read forms must then give -1.
        new DataInputStream(stream).readFully(read, 0, data.length - 5);
        byte[] more = new byte[10];
        assertEquals(5, stream.read(more, 0, 10));
        assertEquals(-1, stream.read());
        assertEquals(-1, stream.read(more, 0, 10));
        try {
            // Half of the compressed bytes must end in EOFException, not a silent short result.
            new DataInputStream(new InflaterStream(new ByteArrayInputStream(compressed, 0, length / 2))).readFully(read);
            fail("level " + level + " truncated");
        } catch (java.io.EOFException e) {
        }
    }

    @Test
    public void storedFixedAndDynamicBlocks() throws Exception {
        Random random = new Random(1);
        StringBuilder text = new StringBuilder();
        while (text.length() < 40000) text.append("word").append(random.nextInt(500)).append(random.nextBoolean() ? ' ' : '\n');
        byte[] data = text.toString().getBytes("UTF-8");
        assertInflates(data, 0);
        assertInflates(data, 9);
        assertInflates("a short page, a short page".getBytes("UTF-8"), 9);
    }

    @Test
    public void damagedDataRecordIsAnError() throws Exception {
        byte[] reply = ProxyServer.frame("page".getBytes("UTF-8"));
        // Incrementing the last byte changes the SHA-256 that frame writes after the final data
        // record, so that record no longer matches its digest.
        reply[reply.length - 1]++;
        BrowserCore.hashA = new Digest();
        BrowserCore.hashB = new Digest();
        InflaterStream stream = new InflaterStream(new ByteArrayInputStream(reply), reply.length);
        // The test expects readHeader to return false for this reply, and the first read to throw
        // once the damaged record is checked.
        assertFalse(stream.readHeader());
        try {
            stream.read();
            fail();
        } catch (java.io.IOException e) {
        }
    }
}
