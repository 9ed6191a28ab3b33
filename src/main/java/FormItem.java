/*
 * Holds the state of one form control (a kind code, name, text, URL, image and, for kind 0x73,
 * parallel option arrays) and lets a canvas size, draw and submit it. The constructors derive a
 * hint, an icon and the usable width from the URL. itemHeight and itemWidth compute the box from
 * the kind, BrowserCore.font and maxWidth, and paint draws inside that box. buildQuery turns the
 * current text or selected options into URL-encoded name=value pairs.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FormItem {
	public int kind = 0;
	public String name = null;
	public String text = null;
	public String url = null;
	public int index = 0;

	// select list
	public int order = 0;
	public String[] paramNames = null, paramValues = null;
	public boolean multiSelect = false;
	public boolean[] selections = null;
	/**
	 * Keeps the state first passed to addParam for each slot; clearSelections resets only
	 * selections and leaves this array untouched.
	 */
	public boolean[] initialSelected = null;
	private int capacity;
	public boolean failed = false;
	public int focusIndex = -1;
	public int textLength = 0;
	public Image image = null;
	public int paramCount = 0;
	public int fixedWidth = 0, fixedHeight = 0;
	/**
	 * Upper bound that itemWidth clamps to; for a search URL the constructor shrinks it by one
	 * item height plus one pixel.
	 */
	private int maxWidth = 0;
	public int spacing = 0;
	/**
	 * How many widths of an "x" glyph a kind 0x73 box is sized for; addParam sets it back to 13.
	 */
	public int charWidth = 13;
	/**
	 * Drawn in grey by paint in place of the text whenever the text is null or empty.
	 */
	private String hint = null;
	public String altText = null;
	public boolean checked = false;
	public int extraValue = 0;
	public boolean wrapping = false;
	public boolean readOnly = false;
	/**
	 * The label wrapped to the width seen at first paint; it is not recomputed while non-null, so
	 * code that changes text or selections must clear it for the change to show.
	 */
	public String cachedLabel = null;
	public byte[] data = null;
	/**
	 * Vertical offset that paint computes for kind 0x63, kept for callers after drawing.
	 */
	public int yOffset = 0;

	public final void clearSelections() {
		if (selections != null)
			for (int i = 0; i < selections.length; i++)
				selections[i] = false;
	}

	/**
	 * Falls back to string 44 when no search entry or other branch has set altText.
	 */
	public final String getAltText() {
		if (altText != null)
			return altText;
		return (BrowserCore.getString(44));
	}

	/**
	 * Takes at most one of the URL branches; the kind 0x55 hint below is applied regardless of the
	 * URL.
	 */
	public FormItem(int kind, String name, String text, String url, int index,
			int maxWidth, int spacing) {
		this.kind = kind;
		this.name = name;
		this.text = text;
		this.url = url;
		this.index = index;
		this.maxWidth = maxWidth;
		this.spacing = spacing;
		if (url != null) {
			if (url.equals("goto:///")) {
				image = BrowserCore.loadImage(url, null);
				hint = "www.";
			} else if (url.startsWith("search:///") && kind == 0x78) {
				// A result of -1 sets placeholder hint and alt strings and keeps the full width;
				// -2 marks the item failed, so paint draws its frame in the disabled colour; any
				// other value is an index whose entries 1 and 2 give the hint text and optional
				// icon bytes.
				int id = BrowserCore.findSearchIndex(url);
				if (id == -1) {
					hint = BrowserCore.getString(96);
					altText = BrowserCore.getString(51);
				} else {
					if (id == -2) {
						failed = true;
					} else {
						hint = (String) BrowserCore.getSearchValue(id, 1);
						altText = hint;
						byte[] icon = (byte[]) BrowserCore.getSearchValue(id, 2);
						if (icon != null)
							image = BrowserCore.loadImage("setsrh:///" + id, icon);
					}
					// This runs after image is set, so for kind 0x78 itemHeight already includes
					// the icon height and the box gives up a square of that size plus one pixel.
					this.maxWidth -= itemHeight() + 1;
				}
			} else if (url.equals(BrowserCore.getString(101)) && name.equals("t") && BrowserCore.iconData != null && BrowserCore.iconData.length > 0)
				image = Image.createImage(BrowserCore.iconData, 0, BrowserCore.iconData.length);
		}
		if (kind == 0x55)
			hint = (BrowserCore.getString(130));
	}

	/**
	 * Chains to the main constructor with order passed in the index slot and spacing 0, then
	 * records the checked state and extra value.
	 */
	public FormItem(int kind, String name, String label, String value,
			boolean checked, int order, int maxWidth, int extra) {
		this(kind, name, label, value, order, maxWidth, 0);
		this.checked = checked;
		extraValue = extra;
	}

	/**
	 * Allocates four parallel arrays of cap slots; addParam fills them in order and drops options
	 * once cap is reached.
	 */
	public FormItem(int kind, String name, String label, String value,
			int order, int maxWidth, boolean multiple, int cap) {
		this(kind, name, label, value, order, maxWidth, 0);
		multiSelect = multiple;
		capacity = cap;
		paramNames = new String[capacity];
		paramValues = new String[capacity];
		selections = new boolean[capacity];
		initialSelected = new boolean[capacity];
	}

	/**
	 * Returns null for other kinds or when icons are disabled, and callers then fall back to drawn
	 * shapes sized from the line height.
	 */
	private Image getIcon() {
		if (kind == 0x63 && !BrowserCore.iconsDisabled)
			if (!checked)
				return (BrowserCore.icons[0]);
			else
				return (BrowserCore.icons[1]);
		else if (kind == 0x72 && !BrowserCore.iconsDisabled)
			if (!checked)
				return (BrowserCore.icons[2]);
			else
				return (BrowserCore.icons[3]);
		else
			return null;
	}

	/**
	 * Example: with a line height of 14 a text kind gets 14 + 8 = 22; kind 0x25 first raises the
	 * line height to at least 12, and kind 0x78 to at least its image height.
	 */
	public final int itemHeight() {
		int height;

		if (kind == 0x68)
			return 0;
		else if (kind == 0x69)
			return fixedHeight;
		else if (kind == 0x63 || kind == 0x72) {
			Image icon = getIcon();
			if (icon != null)
				return icon.getHeight() + 2;
			else
				return BrowserCanvas.lineHeight(BrowserCore.font, false);
		} else {
			height = BrowserCanvas.lineHeight(BrowserCore.font, false);

			if (kind == 0x78)
				if (image != null)
					height = Math.max(image.getHeight(), height);
			if (kind == 0x25)
				height = Math.max(12, height);
			height += 8;
		}
		// The short cast wraps values above 32767 to negative numbers.
		return (short) (height);
	}

	/**
	 * isDrawn picks 1 or 5 pixels of padding after a checkbox or radio icon; kind 0x25 is square,
	 * so its width is its height.
	 */
	public final int itemWidth(boolean isDrawn) {
		int width;
		String hstr;

		if (kind == 0x68)
			return 0;
		else if (kind == 0x69)
			return fixedWidth;
		else if (kind == 0x25)
			return itemHeight();

		if (kind == 0x78 || kind == 0x70 || kind == 0x61)
			width = maxWidth;
		else if (kind == 0x63 || kind == 0x72) {
			Image icon = getIcon();
			if (icon != null)
				width = icon.getWidth() + (isDrawn ? 1 : 5);
			else
				width = BrowserCanvas.lineHeight(BrowserCore.font, false);
		} else {
			// Kind 0x73 measures one "x" and multiplies by charWidth. Example: an "x" 6 pixels
			// wide gives 78, plus a 22-pixel box gives 100, plus 9 gives 109, then clamped to
			// maxWidth.
			if (kind == 0x55)
				hstr = BrowserCore.getString(131) + ", XXX KB";
			else
				hstr = (kind == 0x73) ? "x" : text;
			width = BrowserCanvas.textWidth(BrowserCore.font, hstr, false);
			if (kind == 0x73)
				width *= charWidth;
			if (kind == 0x55 || kind == 0x73)
				width += itemHeight();
			width += 9;
			width = Math.min(width, maxWidth);
		}
		return (width);
	}

	public final void paint(Graphics g, int x, int y, int width) {
		if (kind == 0x68 || kind == 0x69) {
			return;
		}
		// The box is inset one pixel on the top and left, and width and height shrink so the
		// outline stays inside itemWidth and itemHeight.
		int w = itemWidth(false) - 1;
		int h = itemHeight() - 1;
		x++;
		y++;
		w -= 2;
		h -= 2;

		int bgColor = 0xF8F8F8;
		int fontColor = 0x222222;
		int disabledColor = 0xCCCCCC;
		int fgColor = 0;
		if (kind == 0x62 || kind == 0x75 || kind == 0x65)
			bgColor = 0xFFFFFF;
		if (kind == 0x73 || kind == 0x25 || kind == 0x55)
			fgColor = 0x555555;

		if (kind == 0x63) {
			// Here width is treated as the row height to centre in. Example: 30 and an item height
			// of 22 give an offset of 4; kind 0x72 is not centred this way.
			yOffset = (width - itemHeight()) >> 1;
			y += yOffset;
			Image icon = getIcon();
			if (icon != null) {
				g.drawImage(icon, x, y, Graphics.TOP | Graphics.LEFT);
				return;
			}
			BrowserCore.drawFrame(g, bgColor, x, y, w, h, image);
			if (checked) {
				x += 2;
				y += 2;
				w -= 4;
				h -= 4;
				g.setColor(fontColor);
				g.drawLine(x, y, x + w, y + h);
				g.drawLine(x + w, y, x, y + h);
			}
			return;
		} else if (kind == 0x72) {
			Image icon = getIcon();
			if (icon != null) {
				g.drawImage(icon, x, y, Graphics.TOP | Graphics.LEFT);
				return;
			}
			int d = 4;
			// Subtraction binds before the shift, so this is (w - 8) >> 1. Example: w = 17 gives p
			// = 4, centring an 8-pixel circle; the same p is used vertically.
			int p = (w - (d << 1) >> 1);
			g.setColor(bgColor);
			g.fillArc(x + p, y + p, d << 1, d << 1, 0, 360);
			g.setColor(fgColor);
			g.drawArc(x + p, y + p, (d << 1), (d << 1), 0, 360);
			if (checked) {
				g.setColor(fontColor);
				g.fillArc(x + p + 1, y + p + 1, (d << 1) - 2, (d << 1) - 2, 0, 360);
			}
			return;
		}
		String str = text;
		if (hint != null) {
			// Empty text shows the hint in grey; non-empty text switches the colour to black only
			// when a hint exists.
			if (str == null || str.length() == 0) {
				str = hint;
				fontColor = 0x888888;
			} else
				fontColor = 0;
		}

		if (kind == 0x70) {
			// One asterisk per character of text, so text must be non-null for kind 0x70.
			str = "";
			for (int i = 0; i < text.length(); i++)
				str += "*";
		}
		if (kind == 0x78 || kind == 0x70 || kind == 0x61 || kind == 0x73 || kind == 0x25 || kind == 0x55) {
			if (kind != 0x25)
				BrowserCore.drawFrame(g, (failed) ? disabledColor : bgColor, x, y, w, h, image);
			// These kinds reserve an h-by-h box on the right, and w is reduced by h afterwards so
			// the label never runs under it.
			if (kind == 0x73 || kind == 0x25 || kind == 0x55) {
				if (kind == 0x73)
					BrowserCore.fillBox(g, x + w - h + 1, y, h, h);
				else
					BrowserCore.fillBox(g, x + w - h, y, h + 1, h);
				g.setColor(0);
				if (kind == 0x55) {
					if (text != null && data != null)
						str += ", " + BrowserCore.formatSize(data.length);
					// The bar sizes scale with h. Example: h = 16 gives d1 = 13, d2 = 9 and d3 =
					// 5.
					int d1 = h + 1 - ((h >> 3) << 1);
					int d2 = h + 1 - ((h >> 2) << 1);
					int d3 = h + 1 - ((h >> 3) + (h >> 2) << 1);
					BrowserCore.drawBar(g, x + w - h + (h >> 3), y + (h >> 2), d1, d2, 0);
					BrowserCore.drawBar(g, x + w - h + (h >> 3) + (h >> 2), y + (h >> 3) , d3, (h >> 2), 0);
					g.setColor(0xFFFFFF);
					g.fillRoundRect(x + w - h + (h >> 3) + (h >> 2), y + (h >> 2) + (h >> 3), d3, d3, d3, d3);
				} else {
					// drop-down arrow
					int arrowX = x + w - (h >> 1) - 3;
					int arrowY = y + (h >> 1) - 1;
					// Draws rows 7, 5, 3 and 1 pixels long, each one pixel lower and one further
					// right, forming a downward triangle.
					for (int k = 6; k >= 0; k -= 2) {
						g.drawLine(arrowX, arrowY, arrowX + k, arrowY);
						arrowX++;
						arrowY++;
					}
				}
				w -= h;
			}
			// Three pixels of inner padding on each side keep the label off the frame.
			x += 3;
			y += 3;
			w -= 6;
			h -= 6;
		}

		if (kind == 0x62 || kind == 0x75 || kind == 0x65) {
			BrowserCore.fillBox(g, x, y, w + 1, h);
			x += 3;
			y += 3;
			w -= 6;
			h -= 6;
		}

		g.setColor(fontColor);
		// The clip is saved and then narrowed with clipRect, so the label cannot spill outside the
		// box; setClip below restores it for later drawing.
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		g.clipRect(x, y, w + 1, h + 1);

		if (kind == 0x73 && selections != null && paramNames != null) {
			// Shows the first selected option's name, or "..." once a second selected option is
			// found; with none selected the text or hint stays.
			int found = 0;
			for (int i = 0; i < selections.length; i++)
				if (selections[i] && paramNames[i] != null)
					if (found++ != 0) {
						str = "...";
						break;
					} else
						str = paramNames[i];
		}

		if (str != null) {
			if (cachedLabel == null)
				cachedLabel = BrowserCanvas.wrapText(BrowserCore.font, str, w, false);
			// When an image is present the label starts 3 pixels to the right of the image.
			BrowserCanvas.drawText(g, BrowserCore.font, cachedLabel, (image != null) ? x + image.getWidth() + 3 : x, y, Graphics.TOP | Graphics.LEFT, bgColor, false);
		}

		g.setClip(cx, cy, cw, ch);
	}

	/**
	 * For kind 0x73 each selected option among the first paramCount slots adds name=value joined
	 * by "&". Example: two selected give "n=a&n=b", and none give an empty string.
	 */
	public final String buildQuery() {
		if (kind == 0x73) {
			String str = "";
			boolean first = true;
			for (int i = 0; i < paramCount; i++) {
				String param = paramValues[i];
				if (selections[i]) {
					if (!first)
						str += "&";
					first = false;
					str += BrowserCore.urlEncode(name, true, true) + "=" + BrowserCore.urlEncode(param, true, true);
				}
			}
			return str;
		} else if (name == null || text == null || kind == 0x6F || kind == 0x55)
			return "";
		else
			return BrowserCore.urlEncode(name, true, true) + "=" + BrowserCore.urlEncode(text, true, true);
	}

	/**
	 * Null labels or values are ignored, and so are calls on other kinds or once capacity is
	 * reached; options are appended in call order.
	 */
	public final void addParam(String label, String value, boolean state) {
		if (label == null || value == null) {
			return;
		}
		if (kind == 0x73 && paramNames != null && paramValues != null && selections != null && paramCount < capacity) {
			paramNames[paramCount] = label;
			paramValues[paramCount] = value;
			selections[paramCount] = state;
			initialSelected[paramCount] = state;
			// Grows by twice the label length for each added option.
			textLength += label.length() << 1;
			paramCount++;
			charWidth = 13;
		}
	}
}
