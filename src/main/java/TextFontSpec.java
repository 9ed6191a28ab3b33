import javax.microedition.lcdui.Font;

/**
 * Font specification with style flags and a size level.
 */
public final class TextFontSpec {

	/** Font to use */
	public Font font = null;
	
	/** Optional style flags */
	public int flags = 0;
	
	/** Size level of this font (0, 1 or 2) */
	public int sizeLevel = 0;
	
	/**
	 * Creates a font specification.
	 * Bit 0x02 selects bold; bits 0x10 and 0x20 select size levels 1 and 2.
	 */
	public TextFontSpec(int styleBits, int flags) {
		this.flags = flags;
		int style = Font.STYLE_PLAIN;
		// Bold comes from the styleBits, not from flags; if both size bits are set, 0x10 wins
		// and sizeLevel is 1.
		if ((styleBits & 0x02) != 0) {
			style |= Font.STYLE_BOLD;  
		}

		this.sizeLevel = 0;
		if ((styleBits & 0x10) != 0) {
			this.sizeLevel = 1;
		} else if ((styleBits & 0x20) != 0) {
			this.sizeLevel = 2;
		}
		// The font size always comes from BrowserCore.defaultSize; sizeLevel is recorded but not used
		// here.
		this.font = Font.getFont(Font.FACE_PROPORTIONAL, style, BrowserCore.defaultSize);
	}
	
}
