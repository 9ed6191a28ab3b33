/*
 * Builds a font and an alignment from style flag bits, and provides a standalone UTF-8 to char
 * decoder that stops at the first byte sequence it cannot handle.
 */
import javax.microedition.lcdui.Font;

public final class TextStyle { // A set including font with styles.

    public Font font = null;
    public int size = 0;
    public int alignment = 0;

    /**
     * Bit 2 adds bold. Bit 16 gives alignment 1, and bit 32 gives 2 only when bit 16 is absent.
     * The font size always comes from BrowserCore.defaultSize; size is only stored.
     */
    public TextStyle(int flags, int size) {
        this.size = size;
        int style = 0;
        if ((flags & 2) != 0) style |= Font.STYLE_BOLD;
        alignment = 0;
        if ((flags & 16) != 0) alignment = 1;
        else if ((flags & 32) != 0) alignment = 2;
        font = Font.getFont(Font.FACE_PROPORTIONAL, style, BrowserCore.defaultSize);
    }

    // UTF-8 decoder; returns the number of chars written to dest.
    public static int decodeUtf8(byte[] src, int start, int len, char[] dest, int offset) {
        int destStart = offset;
        int srcEnd = start + len;
        int destEnd = dest.length;
        // Stops when either the source range or dest runs out. The result counts the chars written
        // from offset onward.
        while (start < srcEnd && offset < destEnd) {
            byte a = src[start];
            // The high nibble of the lead byte picks the sequence length.
            switch ((a & 0xFF) >> 4) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    // 0xxxxxxx
                    start++;
                    dest[offset++] = (char)(a & 0xFF);
                    continue;
                case 12:
                case 13:
                    // 110x xxxx   10xx xxxx
                    start += 2;
                    // A sequence cut off by the end of the range ends decoding without being
                    // written.
                    if (start > srcEnd) return offset - destStart;
                    byte b = src[start - 1];
                    if ((b & 0xC0) != 0x80) return offset - destStart;
                    // Example: bytes 0xC3 0xA9 give (0x03 << 6) | 0x29 = 0xE9.
                    dest[offset++] = (char)(((a & 0x1F) << 6) | (b & 0x3F));
                    continue;
                case 14:
                    // 1110 xxxx  10xx xxxx  10xx xxxx
                    start += 3;
                    if (start > srcEnd) return offset - destStart;
                    b = src[start - 2];
                    byte c = src[start - 1];
                    if ((b & 0xC0) != 0x80 || (c & 0xC0) != 0x80) return offset - destStart;
                    dest[offset++] = (char)(((a & 0x0F) << 12) | ((b & 0x3F) << 6) | (c & 0x3F));
                    continue;
                // Stray continuation bytes and four-byte lead bytes also end decoding.
                default:
                    // 10xx xxxx, 1111 xxxx.
                    return offset - destStart;
            }
        }
        return offset - destStart;
    }

}
