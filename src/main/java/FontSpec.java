import javax.microedition.lcdui.Font;

/**
 * Proportional system font; flags bit 0x2 selects bold, and style comes from 0x10 before 0x20.
 */
public final class FontSpec
{
  public Font font = null;
  public int size  = 0;
  public int style = 0;
  
  public FontSpec(int flags, int size)
  {
    this.size = size;
    int fontStyle = ((flags & 0x2) != 0) ? Font.STYLE_BOLD : Font.STYLE_PLAIN;
    this.style = ((flags & 0x10) != 0) ? 1 : ((flags & 0x20) != 0) ? 2 : 0;
    // The size argument is only stored; the font itself always uses BrowserCore.defaultSize.
    this.font = Font.getFont(Font.FACE_PROPORTIONAL, fontStyle, BrowserCore.defaultSize);
  }
}
