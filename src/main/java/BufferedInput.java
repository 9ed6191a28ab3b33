import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream wrapper that buffers single-byte reads and counts the bytes
 * read from the source stream.
 * Bulk reads first use any buffered bytes, then read the rest directly from the source.
 */
public final class BufferedInput extends InputStream {

	/** Read buffer */
	public byte[] buffer = new byte[512];
	
	/** Stream to buffer */
	public InputStream stream;
	
	/** Offset into buffer that hasn't been used yet */
	public int index;
	
	/** Number of bytes available in the buffer */
	public int size;
	
	/** Total number of bytes read from the source stream */
	public int totalRead;
	
	/**
	 * Initializes
	 */
	public BufferedInput(InputStream stream) {
		this.stream = stream;
	}
	
	/**
	 * Reads one byte, filling the buffer if necessary.
	 */
	public final int read() throws IOException {
		if (this.size < 1) {
			this.index = 0;
			// size is -1 while the source read runs, so if it throws, the next read() tries to
			// refill again.
			this.size = -1;
			this.size = this.stream.read(this.buffer, 0, this.buffer.length);
			if (this.size > 0) {
				this.totalRead += this.size;
			}
			if (this.size < 0) {
				return -1;
			}
		}
		this.size--;
		return this.buffer[this.index++] & 0xFF;
	}

	/**
	 * Reads up to len bytes, first from the buffer, then directly from the stream.
	 * 
	 * @param data array to place read bytes into
	 * @param start offset in 'data' to start storing read bytes
	 * @param len number of bytes to read (or fewer if necessary)
	 * @return -1 if no more bytes can be read, otherwise it is the number of bytes
	 * 		read.
	 */
	public final int read(byte[] data, int start, int len) throws IOException {
		int offset = 0;
		// Buffered bytes are used first; a len of 0 returns 0.
		if (this.size > 0) {
			offset = Math.min(this.size, len);
			System.arraycopy(this.buffer, this.index, data, start, offset);
			this.size -= offset;
			this.index += offset;
			start += offset;
			len -= offset;
		}
		// The loop blocks until len bytes arrive or the source ends.
		while (len > 0) {
			int read = this.stream.read(data, start, len);
			if (read < 0) {
				// On end of stream, the bytes already copied are returned; -1 only when none were.
				return (offset == 0) ? -1 : offset;
			}
			// totalRead counts bytes taken from the source, not bytes handed to the caller;
			// buffered bytes were counted when the buffer was filled.
			this.totalRead += read;
			offset += read;
			start += read;
			len -= read;
		}
		return offset;
	}
	
	/**
	 * Closes the stream.
	 */
	public final void close() throws IOException {
		this.stream.close();
	}

}
