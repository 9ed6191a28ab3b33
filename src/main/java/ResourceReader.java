/*
 * Reads a tagged binary record stream. The constructor consumes a leading version byte, readHeader
 * reads a fixed block of numeric fields ending in a UTF string, and readRecord is then called once
 * per record. Each call sets tagValue plus whichever of argA–argC, intValue, the string fields,
 * boolFlag, style or resolvedIndex that tag carries, and leaves the rest from earlier records. Tag
 * 0x32 replaces both source and input, so all later reads pass through the wrapping stream.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ResourceReader {
	public int magic = 0;
	public int minorVersion = 0;
	public int constantCount = 0;
	public int superIndex = 0;
	public int interfaceCount = 0;
	public int flags = 0;
	public int codeLength = 0;
	public int maxStack = 0;
	public int maxLocals = 0;
	public int nameIndex = 0;
	public int descIndex = 0;
	public int attrCount = 0;
	public int tableSize = 0;
	public int tag;
	public int extraFlags = 0;
	public int ordinal = 0;
	public String text = null;

	public DataInputStream input = null;
	private InputStream source = null;
	/**
	 * Staging area for readUtf; strings longer than 1536 bytes are rejected.
	 */
	private byte[] byteBuffer = new byte[1536];
	public char[] charBuffer = null;

	public int version = 0;
	/**
	 * Set to false on end of input or on tag 0x51; this class never sets it back to true.
	 */
	public boolean valid = true, skipFlag = false;
	public int tagValue = 0;
	public int argA = 0, argB = 0, argC = 0;
	public int intValue = 0;
	public int resolvedIndex = 0;
	public TextStyle style = null;
	public String stringValue = null, stringValue2 = null;
	public boolean boolFlag = false, pendingFlag = false;

	/**
	 * Only the two flags and two strings are reset on each call, so callers should read only the
	 * fields the current tag sets.
	 */
	public final void readRecord() throws IOException {
		pendingFlag = false;
		skipFlag = false;

		stringValue = null;
		stringValue2 = null;

		try {
			tagValue = input.readUnsignedByte();
		} catch (IOException e) {
			tagValue = 0;
			valid = false;
			return;
		}
		switch (tagValue) {
		case 0x43:
			// Prefix tags read the following record first and set their flag afterwards, because
			// the nested call clears both flags at its start. Example: 0x43 then 0x2B leaves both
			// flags true.
			readRecord();
			skipFlag = true;
			break;
		case 0x2B:
			readRecord();
			pendingFlag = true;
			break;
		default:
			break;
		case 0x44:
		case 0x52:
			argA = input.readInt();
			break;
		case 0x4B:
			argA = input.readUnsignedShort();
			argB = input.readUnsignedShort();
			argC = input.readUnsignedShort();
			break;
		case 0x4D:
			stringValue2 = input.readUTF();
			stringValue = input.readUTF();
			break;
		case 0x54:
		case 0x5E:
		case 0x6D:
			resolvedIndex = readUtf(charBuffer);
			break;
		case 0x32:
			intValue = input.readInt();
			// The remaining bytes are read through an InflaterStream wrapped around the old
			// source.
			source = new InflaterStream(source);
			input = new DataInputStream(source);
			break;
		case 0x33:
			intValue = input.readInt();
			break;
		case 0x40:
			argA = input.readUnsignedByte();
			argB = input.readUnsignedByte();
			stringValue = input.readUTF();
			break;
		case 0x41:
			stringValue2 = input.readUTF();
			break;
		case 0x5A:
			resolvedIndex = readUtf(charBuffer);
			break;
		case 0x50:
			resolvedIndex = readUtf(charBuffer);
			break;
		case 0x24:
		case 0x28:
		case 0x29:
		case 0x42:
		case 0x45:
		case 0x56:
			break;
		case 0x46:
			stringValue = input.readUTF();
			argA = input.readUnsignedByte();
			input.readUTF();
			break;
		case 0x49:
			argA = input.readUnsignedShort();
			argB = input.readUnsignedShort();
			argC = input.readUnsignedShort();
			resolvedIndex = readUtf(charBuffer);
			break;
		case 0x57:
			resolvedIndex = readUtf(charBuffer);
			break;
		case 0x6B:
			argA = input.readUnsignedByte();
			stringValue = input.readUTF();
			break;
		case 0x66:
			break;
		case 0x58:
			argA = input.readUnsignedByte();
			argB = input.readUnsignedByte();
			argC = input.readUnsignedShort();
			break;
		case 0x59:
			argC = input.readUnsignedByte();
			break;
		case 0x30:
			argA = input.readUnsignedByte();
			break;
		case 0x76:
			break;
		case 0x4C:
			resolvedIndex = readUtf(charBuffer);
			break;
		case 0x7B:
			break;
		case 0x78:
			// The cast to char turns the signed byte into an unsigned 16-bit value, so 0xFF reads
			// as 65535 rather than -1.
			argA = (char) input.readByte();
			stringValue = input.readUTF();
			stringValue2 = input.readUTF();
			break;
		case 0x55:
			stringValue = input.readUTF();
			break;
		case 0x63:
		case 0x72:
			// The extra short is present only when the header text was empty, so readHeader must
			// run before records of these tags.
			if (text.length() == 0)
				argA = input.readShort();
			stringValue = input.readUTF();
			stringValue2 = input.readUTF();
			boolFlag = (input.readByte() != 0);
			break;
		case 0x6F:
			stringValue = input.readUTF();
			stringValue2 = input.readUTF();
			boolFlag = (input.readByte() != 0);
			break;
		case 0x73:
			stringValue = input.readUTF();
			boolFlag = (input.readByte() != 0);
			argA = input.readShort();
			break;
		case 0x51:
			valid = false;
			// When the source is an InflaterStream in mode -1, one more byte is consumed after
			// this tag.
			boolean zipped = (source instanceof InflaterStream) && ((InflaterStream) source).mode == -1;
			if (zipped)
				input.readByte();
			break;
		case 0x4E:
			stringValue = input.readUTF();
			break;
		case 0x79:
			argC = input.readUnsignedShort();
			break;
		case 0x7A:
			argA = input.readUnsignedShort();
			break;
		case 0x4A:
			argA = input.readUnsignedShort();
			argB = input.readUnsignedShort();
			break;
		case 0x25:
		case 0x61:
		case 0x62:
		case 0x65:
		case 0x68:
		case 0x69:
		case 0x70:
		case 0x75:
			stringValue = input.readUTF();
			stringValue2 = input.readUTF();
			break;
		case 0x53:
			// The byte after the style's int is read and discarded.
			style = new TextStyle(input.readByte(), input.readInt());
			input.readByte();
			break;
		}
		return;
	}

	public final void readHeader() throws IOException {
		magic = input.readInt();
		minorVersion = input.readUnsignedShort();
		constantCount = input.readUnsignedShort();
		superIndex = input.readUnsignedShort();
		interfaceCount = input.readUnsignedShort();
		flags = input.readUnsignedShort();
		codeLength = input.readInt();
		maxStack = input.readUnsignedShort();
		maxLocals = input.readUnsignedShort();
		nameIndex = input.readUnsignedShort();
		descIndex = input.readUnsignedShort();
		attrCount = input.readUnsignedShort();
		tableSize = input.readUnsignedShort();
		tag = input.readByte();
		extraFlags = input.readUnsignedShort();
		ordinal = input.readUnsignedShort();
		text = input.readUTF();
	}

	/**
	 * The first byte of the stream is taken as the version, so the stream must be positioned at
	 * that byte; charBuffer gets 128 << 2 = 512 chars.
	 */
	public ResourceReader(InputStream stream) throws IOException {
		source = stream;
		input = new DataInputStream(stream);
		version = input.readUnsignedByte();
		charBuffer = new char[128 << 2];
	}

	/**
	 * Reads a 16-bit length, then that many bytes, and decodes them into buffer; it returns
	 * whatever count TextStyle.decodeUtf8 produces, and throws when the length exceeds byteBuffer.
	 */
	private int readUtf(char[] buffer) throws IOException {
		int length = input.readUnsignedShort();
		if (length > byteBuffer.length)
			throw new IOException();
		input.readFully(byteBuffer, 0, length);
		return (TextStyle.decodeUtf8(byteBuffer, 0, length, buffer, 0));
	}
}
