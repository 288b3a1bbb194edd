/*
 * Multi-tap name entry for a score list: layoutPhase turns keypad bits into letters written into a
 * zero-terminated byte string in resource 0, and paintChild draws the first child plus a cursor
 * line. Widget ints carry the state between calls: int 0 packs letter*100 + key position (99 means
 * no key), int 1 holds the time of the last edit, int 2 the case toggle, and int 3 gates the
 * cursor. createPanel builds the widget tree and empties the string before any key arrives.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/** Score entry panel: multi-tap entry of a name into a resource string. */
public final class NameEntryField extends Widget {
	static {
		try {
			// The class handle is kept in the inherited poolClass field, which is left null if the
			// lookup fails.
			poolClass = Class.forName("unnamed.NameEntryField");
		} catch (Exception e) {
			poolClass = null;
		}
	}

	public final void paintAll(Graphics g) {
		switch (getKind()) {
		case 6:
			paintChild(g);
			break;
		default:
			break;
		}
	}

	public static Widget createPanel(Widget parent) {
		Widget top = null;
		Widget left = null;
		Widget inner = null;
		top = create(6, parent, Graphics.LEFT, 1);
		left = createColumn(top);
		inner = createColumn(left);
		inner.setMargins(0, 0, GameUtil.getFontHeight(0), 0);
		// Ref 0 keeps this child so that setFocus and paintChild can reach it later.
		top.setRef(0, createSized(left, 211));
		top.setMargins(0, 5, 0, 0);
		byte[] p = GameUtil.getResourceBytes(0);
		int ptr = GameUtil.getResourceAddress(42, 211);
		// A zero first byte leaves the name empty.
		p[ptr] = 0;
		return top;
	}

	public final void setFocus(int aFocus) {
		Widget left;
		left = (Widget) getRef(0);
		left.setHeight(aFocus);
	}

	public final void layoutPhase(int phase) {
		// Common Scorelist vars
		int scoreData = getInt(0);
		int lastTime  = getInt(1);
		int lastDir   = getInt(2);
		byte[] p = GameUtil.getResourceBytes(0);
		// Example: 302 unpacks to key position 2 and letter 3.
		int position = scoreData % 100;
		int letter   = scoreData / 100;
		boolean newEntry    = position == 99;
		if (lastTime == 0) {
			newEntry = true;
			letter   = 0;
			position = 99;
		}
		int tempInt = (int) ScreenInfo.lastTime;
		int I = tempInt - lastTime;
		// A pause of more than 1500 ms ends the current letter, so the next key starts a new
		// character instead of cycling the old one.
		if ( (I > 1500) && (letter != 0)) {
			newEntry = true;
			letter   = 0;
			position = 99;
		}
		int ptr = GameUtil.getResourceAddress(42, 211);
		int ch = GameUtil.getStringLength(ptr);
		int arrowDir = lastDir;
		if (phase == 16384) {
			// Clear: delete the last character
			if (ch > 0) {
				p[ptr + ch - 1] = (byte) 0;
				letter   = 0;
				position = 99;

				setInt(1, (int) ScreenInfo.lastTime);
				markRootDirty();
			}
		}
		else if (phase == 32768) {
			// Toggle upper case
			arrowDir = (arrowDir > 0) ? ( -1) : 1;
		}
		else if (16 <= phase && phase <= 8192) {
			// Keypad digits 0-9 arrive as single bits 16..8192
			int i = 99;
			switch (phase) {
			case 16: {
					i = 0;
				}
				break;
			case 32: {
					i = 1;
				}
				break;
			case 64: {
					i = 2;
				}
				break;
			case 128: {
					i = 3;
				}
				break;
			case 256: {
					i = 4;
				}
				break;
			case 512: {
					i = 5;
				}
				break;
			case 1024: {
					i = 6;
				}
				break;
			case 2048: {
					i = 7;
				}
				break;
			case 4096: {
					i = 8;
				}
				break;
			case 8192: {
					i = 9;
				}
				break;
			default:
				break;
			}
			if ( (I <= 1500) || (letter == 0)) {
				if (position == i) {
					// Pressing the same key again cycles the letter, so 4 becomes 5 and 5 wraps to
					// 1.
					letter = (letter % 5) + 1;
				}
				else {
					// A different key starts a new character with that key's first letter.
					position = i;
					letter   = 1;
					newEntry = true;
				}
			}
			int base = GameUtil.getResourceAddress(42, 212);
			int code;
			tempInt = base + (5 * i) + (letter - 1);
			code = p[tempInt];
			// Skip blank slots in the key's letter table; 5 wraps to 1
			while (code == 32) {
				letter = (letter % 5) + 1;
				tempInt = base + (5 * i) + (letter - 1);
				code = p[tempInt];
			}
			// A new entry appends after the existing text; otherwise the last character is
			// overwritten. The offset is capped at 7 below, so the terminator lands at offset 8 at
			// most.
			int length = ch + (newEntry ? 0 : ( -1));
			if (length == 0 || (arrowDir > 0)) {
				// The first character is upper case, and so is every character while int 2 is
				// positive.
				code = String.valueOf((char) code).toUpperCase().charAt(0);
			}
			tempInt = ptr + Math.min(length, 7);
			p[tempInt] = (byte) code;
			p[tempInt + 1] = 0;
			markRootDirty();
			setInt(1, (int) ScreenInfo.lastTime);
		}
		setInt(0, (100 * letter) + position);
		setInt(2, arrowDir);
	}

	private final void paintChild(Graphics g) {
		firstChild.paint(g);
		int scoreIndex = getInt(3);
		if (scoreIndex >= 0) {
			Widget left = null;
			left = (Widget) getRef(0);
			int position   = left.x + left.getTotalWidth();
			int Y        = left.y + 1 + left.getTotalHeight();
			// Milliseconds since the last edit; together with the letter count this decides the
			// cursor offset.
			int d        = (int) ScreenInfo.lastTime - getInt(1);
			int n        = getInt(0) / 100;
			// Cursor sits under the letter still being cycled
			position = ( (d > 1500) || (n == 0)) ? position : (position - 5);
			g.setColor(0);
			g.drawLine(position, Y, position + 5, Y);
		}
	}

}
