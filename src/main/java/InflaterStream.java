/*
 * Wraps an input stream in one of two modes chosen by the constructor. Mode 1 reads
 * length-prefixed records through dataIn and checks each one against a 32-byte value computed with
 * BrowserCore.hashA and hashB. Mode -1 decompresses a raw deflate stream through a 32 KB circular
 * window. read, close and markSupported dispatch on mode. Several fields mean different things in
 * each mode: bufferPos and available are a record cursor or a bit buffer, sequence is a record
 * counter or the final-block flag, and copyLength counts consumed record bytes or pending match
 * and stored bytes.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class InflaterStream extends InputStream {
	private InputStream input;
	public int mode;
	/**
	 * Deflate state: 0 and 3 are a stored block, 1 and 4 fixed codes, 2 and 5 dynamic codes, and 7
	 * finished. State 6 matches no case, so the first inflate call goes straight to reading a
	 * block header.
	 */
	private int state;
	public DataInputStream dataIn;
	public byte[] buf;
	private byte[] window, codeLengths;
	private short[] literalTree, distanceTree;
	public int bufferPos;
	/**
	 * windowPos is the next write position; windowEnd is where the current inflate call stops, and
	 * it never exceeds 0x8000.
	 */
	private int windowPos, windowEnd;
	private int windowReadPos;
	public int sequence, available, copyLength;

	// Record-based mode: data is read in checked records from dataIn
	public InflaterStream(InputStream is, int bytesAvailable) {
		mode = 1;
		// 0x840 is 2112 bytes: a payload of at most 2048, its 32 received check bytes, and room
		// for the 32 computed bytes compared against them.
		buf = new byte[0x840];
		dataIn = new DataInputStream(is);
	}

	public final boolean canMark() {
		return false;
	}

	public int getCopyLength() {
		return copyLength;
	}

	// Raw deflate mode: decompresses the given stream through a 32 KB window
	public InflaterStream(InputStream is) {
		mode = -1;
		state = 6;
		window = new byte[0x8000];
		codeLengths = new byte[288];
		buf = new byte[1];
		input = is;
		// Builds the distance bases 1, 2, 3, 4, 5, 7, 9, and so on; for example, i = 4 gives 4 + 1
		// + 2 = 7 at index 5. decodeBlock adds (d >> 1) - 1 extra bits for codes above 3.
		BrowserCore.distBase = new int[30];
		BrowserCore.distBase[0] = 1;
		BrowserCore.distBase[1] = 2;
		for (int i = 1; i < 29; i++)
			BrowserCore.distBase[i + 1] = (1 << (i >> 1)) + 1 + (1 << (i - 1 >> 1));
		BrowserCore.lenBase = new int[29];
		// Length bases start at 3 and step by 1 through index 8 (value 11), then by 2, 4, 8 and 16
		// every four codes, so index 9 is 13; code 28 is fixed at 258.
		for (int i = 3, j = 0; j < 28; j++) {
			BrowserCore.lenBase[j] = i;
			i = i + (j < 8 ? 1 : 1 << (j - 4 >> 2));
		}
		BrowserCore.lenBase[28] = 258;
		literalTree = new short[574];
		distanceTree = new short[62];
	}

	public final int readStored(byte[] b, int off, int len) throws IOException {
		if (available < 1) {
			fillBuffer();
			if (available < 0)
				return -1;
		}
		// A zero-length record leaves available at 0, so this call returns 0 rather than -1.
		len = Math.min(available, len);
		System.arraycopy(buf, bufferPos, b, off, len);
		available -= len;
		bufferPos += len;
		return len;
	}

	public final int readStoredByte() throws IOException {
		if (available < 1) {
			fillBuffer();
			if (available < 0)
				return -1;
		}
		available--;
		return buf[bufferPos++] & 0xFF;
	}

	/**
	 * Walks the tree one bit at a time: tree[i] and tree[i + 1] are the next entries for bits 0
	 * and 1, and a negative entry ends the walk with the symbol in its low 12 bits.
	 */
	private int decodeSymbol(short[] tree) throws IOException {
		int i = 0;
		while (i >= 0) {
			if (available == 0) {
				if ((bufferPos = input.read()) < 0)
					throw new EOFException();
				available = 8;
			}
			i = tree[i + (bufferPos & 1)];
			bufferPos >>>= 1;
			available--;
		}
		return i & 0xFFF;
	}

	/**
	 * Bits are taken least significant first, so readBits(16) right after a reset reads two bytes
	 * as a little-endian value.
	 */
	private final int readBits(int bitCount) throws IOException {
		int v = 0;
		for (int i = 0; i < bitCount; i++) {
			if (available == 0) {
				if ((bufferPos = input.read()) < 0)
					throw new EOFException();
				available = 8;
			}
			v |= (bufferPos & 1) << i;
			bufferPos >>>= 1;
			available--;
		}
		return v;
	}

	private byte[] readCodeLengths(short[] tree, int count) throws IOException {
		byte[] b = new byte[count];
		for (int i = 0; i < count;) {
			int d;
			if ((d = decodeSymbol(tree)) < 16)
				b[i++] = (byte) d;
			else {
				// Symbol 16 repeats the previous length 3 to 6 times, 17 writes 3 to 10 zeros, and
				// 18 writes 11 to 138 zeros.
				int repeat = readBits(d == 18 ? 7 : d - 14) + 3;
				if (d == 18)
					repeat += 8;
				// Fails on a repeat with no previous length to copy, or on one that would run past
				// count.
				if ((d == 16 && i == 0) || repeat > count - i)
					throw new IOException();
				byte v = d > 16 ? 0 : b[i - 1];
				while (repeat-- > 0)
					b[i++] = v;
			}
		}
		return b;
	}

	/**
	 * Copies one byte at a time so that an overlapping match repeats freshly written bytes; for
	 * example, distance 1 and length 4 writes the last byte four more times. It returns true when
	 * the output target is reached, leaving the rest of the match in copyLength.
	 */
	private boolean copyFromWindow() {
		while (copyLength-- > 0) {
			window[windowPos++] = window[windowReadPos++];
			if (windowReadPos == 0x8000)
				windowReadPos = 0;
			if (windowEnd == windowPos)
				return true;
		}
		return false;
	}

	public int readInflatedByte() throws IOException {
		if (read(buf, 0, 1) < 1)
			return -1;
		return buf[0] & 0xFF;
	}

	private boolean decodeBlock() throws IOException {
		// Finishes a match that filled the previous call's output before any new symbols are
		// decoded.
		if (copyLength > 0 && copyFromWindow())
			return true;
		int d;
		while ((d = decodeSymbol(literalTree)) != 256) {
			if (d > 256) {
				d -= 257;
				if (d >= BrowserCore.lenBase.length)
					throw new IOException();
				copyLength = BrowserCore.lenBase[d];
				if (d > 7 && d != 28)
					copyLength += readBits((d >> 2) - 1);
				d = decodeSymbol(distanceTree);
				if (d >= BrowserCore.distBase.length)
					throw new IOException();
				int distance = BrowserCore.distBase[d];
				if (d > 3)
					distance += readBits((d >> 1) - 1);
				// A distance that reaches before index 0 wraps to the end of the 32 KB window.
				if ((windowReadPos = windowPos - distance) < 0)
					windowReadPos = 0x8000 + windowReadPos;
				if (copyFromWindow())
					return true;
			} else
				window[windowPos++] = (byte) d;
			if (windowEnd == windowPos)
				return true;
		}
		return false;
	}

	public int inflate(byte[] b, int off, int len) throws IOException {
		int windowLen;
		loop: {
			if (windowPos == 0x8000)
				windowPos = 0;
			// Output is capped at the room left before the window end so that it stays contiguous;
			// for example, with windowPos at 0x7F00, a 1000-byte request yields at most 256 bytes.
			windowLen = 0x8000 - windowPos;
			len = (len < windowLen) ? len : windowLen;

			windowEnd = windowPos + len;
			while (windowEnd != windowPos) {
				switch (state) {
				case 0:
					// Dropping the leftover bits aligns the input to a byte; the 16-bit stored
					// length is read and the following two bytes are skipped.
					bufferPos = 0;
					available = 0;
					copyLength = readBits(16);
					BrowserCore.skipInput(input, 2L);
					state = 3;
				case 3:
					while (copyLength > 0) {
						copyLength--;
						int c = input.read();
						if (c < 0)
							throw new EOFException();
						window[windowPos++] = (byte) c;
						if (windowEnd == windowPos)
							break loop;
					}
					break;
				case 1:
					int i;
					for (i = 0; i < 144; i++)
						codeLengths[i] = 8;
					for (; i < 256; i++)
						codeLengths[i] = 9;
					for (; i < 280; i++)
						codeLengths[i] = 7;
					for (; i < 288; i++)
						codeLengths[i] = 8;
					// The fixed trees are rebuilt for every fixed block, reusing codeLengths as
					// scratch space.
					BrowserCore.buildTree(codeLengths, 288, literalTree);
					for (i = 0; i < 32; i++)
						codeLengths[i] = 5;
					BrowserCore.buildTree(codeLengths, 32, distanceTree);
					state = 4;
				case 4:
					if (decodeBlock())
						break loop;
					break;
				case 2:
					int litCount = readBits(5) + 257;
					int distCount = readBits(5) + 1;
					int codeCount = readBits(4) + 4;
					// Code-length lengths arrive in the permuted order 16, 17, 18, 0, 8, 7, 9, 6,
					// 10 and so on; entries past codeCount are zero.
					for (i = 0; i < 19; i++) {
						int j;
						if (i < 3)
							j = i + 16;
						else if (i == 3)
							j = 0;
						else if ((i & 1) == 1)
							j = 7 - (i - 5 >>> 1);
						else
							j = 8 + (i - 4 >>> 1);
						codeLengths[j] = (i < codeCount) ? (byte) readBits(3) : 0;
					}
					short[] codeTree = new short[36];
					BrowserCore.buildTree(codeLengths, 19, codeTree);
					BrowserCore.buildTree(readCodeLengths(codeTree, litCount), litCount, literalTree);
					BrowserCore.buildTree(readCodeLengths(codeTree, distCount), distCount, distanceTree);
					state = 5;
				case 5:
					if (decodeBlock())
						break loop;
					break;
				case 7:
					return -1;
				}
				// after the final block, stop and return what it gave; otherwise read the next block header
				if (sequence == 1) {
					state = 7;
					// Shrinking len by the unfilled room makes the arraycopy below return only the
					// bytes this call wrote.
					if ((len -= windowEnd - windowPos) == 0)
						return -1;
					break;
				}
				// sequence now holds the final-block flag, and state holds the block type.
				sequence = readBits(1);
				state = readBits(2);
			}
		}
		System.arraycopy(window, windowPos - len, b, off, len);
		return len;
	}

	public void closeInput() throws IOException {
		input.close();
	}

	// Returns true in fast-path mode or for record type 2, false once the trailing 32-byte check value matches
	public boolean readHeader() throws IOException {
		if (BrowserCore.isFastPath)
			return true;
		switch (dataIn.read()) {
		case 2:
			BrowserCore.handleEnd(dataIn);
			return true;
		case 3:
			dataIn.readFully(buf, 0, 32);
			BrowserCore.hashA.update(buf, 0, 32);
			BrowserCore.hashB.finish(buf, 32);
			for (int i = 0; i < 32; i++) {
				if (buf[i] != buf[i + 32])
					throw new IOException();
			}
			return false;
		}
		throw new IOException();
	}

	public void fillBuffer() throws IOException {
		bufferPos = 0;
		available = -1;
		if (BrowserCore.isFastPath) {
			// The fast path skips all record checks; available becomes -1 at end of stream, which
			// readStored reports as -1.
			available = dataIn.read(buf, 0, buf.length);
			if (available > 0)
				copyLength += available;
			return;
		}
		// The record counter is placed big-endian ahead of the 3-byte header so that hashB covers
		// both; the counter itself is never read from the stream.
		buf[0] = (byte) (sequence >> 24);
		buf[1] = (byte) (sequence >> 16);
		buf[2] = (byte) (sequence >> 8);
		buf[3] = (byte) sequence;
		sequence++;
		dataIn.readFully(buf, 4, 3);
		BrowserCore.hashA.update(buf, 4, 3);
		BrowserCore.hashB.update(buf, 0, 7);
		// The header is a type byte, which must be 4, followed by a big-endian payload length of
		// at most 2048.
		int len = (buf[5] & 0xFF) << 8 | (buf[6] & 0xFF);
		if (buf[4] != 4 || len > 2048)
			throw new IOException("Invalid DATA record.");
		// The payload and its check value overwrite the header at buf[0]; hashB.finish is given
		// offset len + 32, where the loop below expects the computed value.
		dataIn.readFully(buf, 0, len + 32);
		BrowserCore.hashA.update(buf, 0, len + 32);
		BrowserCore.hashB.update(buf, 0, len);
		BrowserCore.hashB.finish(buf, len + 32);
		// Counts raw bytes consumed: 3 for the header, len for the payload and 32 for the check
		// value, so a 100-byte record adds 135.
		copyLength += len + 35;
		for (int i = 0; i < 32; i++)
			if (buf[i + len] != buf[i + len + 32])
				throw new IOException("Invalid DATA record.");
		available = len;
	}

	public int read() throws IOException {
		if (mode != 1)
			return readInflatedByte();
		return readStoredByte();
	}

	public int read(byte[] b, int off, int len) throws IOException {
		if (mode != 1)
			return inflate(b, off, len);
		return readStored(b, off, len);
	}

	public final void closeDataInput() throws IOException {
		dataIn.close();
	}

	public void close() throws IOException {
		if (mode != 1)
			closeInput();
		else
			closeDataInput();
	}

	public boolean markSupported() {
		// Both modes report false, from canMark or from InputStream's default.
		if (mode != 1)
			return canMark();
		return super.markSupported();
	}
}
