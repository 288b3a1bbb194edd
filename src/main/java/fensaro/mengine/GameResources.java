/*
 * Static helpers for a MIDlet game that load resource files into byte blocks addressed by packed
 * pointers and read text, tables and image lists from them. They also measure and draw
 * zero-terminated byte text, build image groups from packed image files, step a screen-state
 * machine, count frames per second and parse key bindings from a text file. A pointer keeps a
 * block slot in bits 16–23 and a byte offset in the low 16 bits, so every pointer reader decodes
 * through resourceBlocks. setMidlet must be called before any load, because streams are opened
 * through the MIDlet's class. loadKeyBindings must run before setFont, which reads bindings 20 and
 * 21 on its first call. loadImageData must succeed before loadImageGroup, because that is where
 * imageCache is created.
 */
package fensaro.mengine;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * GameResources
 * 
 * Common utilities, input handling, math utils, resource loading and 
 * screen management functions.
 */

public final class GameResources {

	private static MIDlet midlet;

	public static final void setMidlet(MIDlet midlet) {
		// Only the first non-null MIDlet is stored; later calls are ignored.
		if(GameResources.midlet == null) GameResources.midlet = midlet;
	}

	public static final MIDlet getMidlet() {
		return midlet;
	}

	public static final String getAppProperty(String name, String defaultValue) {
		String str;
		// Falls back to defaultValue when the descriptor lacks the property; midlet must already
		// be set.
		if ((str = midlet.getAppProperty(name)) != null) {
			return str;
		} else {
			return defaultValue;
		}
	}

	/**
	 * Approximates the length of the vector (u, v) without a square root.
	 * @param u The x
	 * @param v The y
	 * @return Size of the distance
	 */
	public static final int scaledDistance(int u, int v) {
		// Takes absolute values and swaps so u is the larger part, then computes (246u + 102v) >>
		// 8 with shifts. For example, (3, 4) becomes u=4, v=3, giving (984 + 306) >> 8 = 5.
		if(u < 0) u = -u;
		if(v < 0) v = -v;

		if(u < v) {
			int t = u;
			u = v;
			v = t;
		}

		return ((u << 8) + (u << 3) - (u << 4) - (u << 1) + 
				(v << 7) - (v << 5) + (v << 3) - (v << 1)) >> 8;
	}

	/**
	 * Floor square root by recursion on i/4: with t = isqrt(i/4), the answer is 2t+1 when i >=
	 * (2t+1)^2 = 4t(t+1)+1, else 2t. For i=10, t=isqrt(2)=1, and 10 >= 9 gives 3. Expects i >= 0.
	 */
	public static final int isqrt(int i) {
		if (i == 0) return 0;
		int t = isqrt(i >> 2);
		if (i < ((t * (t+1)) << 2) + 1) {
			return(t << 1);
		} else {
			return((t << 1) + 1);
		}
	}

	/**
	 * Cached size of the last clip set by initScreenSize or setClipRect; clipWidth(g) and
	 * clipHeight(g) return these and ignore g, while clipX and clipY ask g.
	 */
	private static int clipWidth, clipHeight;  

	public static final void initScreenSize() {

		int sw = GameCanvas.getScreenWidth();
		int sh = GameCanvas.getScreenHeight();

		clipWidth  = sw; 
		clipHeight = sh;
	}

	public static final int clipX(Graphics g) {
		return g.getClipX();
	}
	public static final int clipY(Graphics g) {
		return g.getClipY();
	}

	public static final int clipWidth(Graphics g) { 
		return clipWidth;
	}
	public static final int clipHeight(Graphics g) {
		return clipHeight;
	}

	public static final void setClipRect(Graphics g, int x, int y, int width, int height) {
		// Negating the translation gives the screen's top-left corner in the current translated
		// coordinates.
		int gX = -g.getTranslateX();
		int gY = -g.getTranslateY();
		int gWidth  = gX + GameCanvas.getScreenWidth();
		int gHeight = gY + GameCanvas.getScreenHeight();

		// Intersects the request with the screen. With translate (10, 0), a 240-wide screen and
		// x=-20, width=100: gX=-10, clipX0=-10, clipX1=min(80, 230)=80, clipW=90.
		int clipX0 = Math.max(x, gX);
		int clipY0 = Math.max(y, gY);
		int clipX1 = Math.min(x + width, gWidth);
		int clipY1 = Math.min(y + height, gHeight);

		int clipW = clipX1 - clipX0;
		int clipH = clipY1 - clipY0;

		// An empty intersection becomes a zero-size clip at the screen corner, so nothing draws
		// and the cached size is 0.
		if(clipW <= 0 || clipH <= 0) {
			clipX0 = gX;
			clipY0 = gY;
			clipW = 0;
			clipH = 0;
		} 

		clipWidth  = clipW;
		clipHeight = clipH;

		g.setClip(clipX0, clipY0, clipW, clipH);
	}


	/**
	 * Sizes the font tables once at class load, so font indexes must stay below this value.
	 */
	public static int slotCount = 13;

	/**
	 * fontSpacing is the per-glyph gap used by measureText only while an image font is active;
	 * currentFont -1 means no index selected.
	 */
	private static int   fontSpacing = 1, currentFont = -1;
	private static Font  font;

	private static boolean imageFontActive;

	/**
	 * Per-index font entries; setFontIndex treats an Image entry as an image font and any other
	 * entry as a Font.
	 */
	private static Object[] fonts = new Object[slotCount];
	private static int[] fontGaps = new int[slotCount];
	// image fonts:
	private static byte[] fontImageData;
	private static int[] fontImageOffsets = new int[slotCount];

	/**
	 * Values above 0, taken from bindings 20 and 21, override the Font's height and character
	 * width in every measurement.
	 */
	private static int fixedFontHeight = -1, fixedCharWidth = -1;
	private static boolean fontsLoaded = false;

	public static final void setFont(int bodyStyle, int headStyle, int size, int nominalSize, int index) {
		// Reads the override bindings once; keyBindings must already be filled by loadKeyBindings.
		if(!fontsLoaded) {
			// binding 20: FONT_CHAR_WIDTH
			if(hasKeyBinding(20)) {
				fixedCharWidth = firstKeyBinding(20);
			}

			// binding 21: FONT_HEIGHT
			if(hasKeyBinding(21)) {
				fixedFontHeight = firstKeyBinding(21);
			}
			fontsLoaded = true;
		}
		fonts[index]    = Font.getFont(bodyStyle, headStyle, size);
		// setFontIndex later passes this stored value to setColor.
		fontGaps[index] = nominalSize;
		// Makes the new Font current for drawing without changing currentFont.
		font = (Font)fonts[index];
	}

	public static final int getFontIndex() {
		return currentFont;
	}

	public static final void setFontIndex(int index) {
		currentFont = index;
		// Index -1 keeps the previous font and its image-font flag.
		if(currentFont != -1) {
			imageFontActive = fonts[index] instanceof Image;
		}
		// Image-font slots leave font and color untouched.
		if(!imageFontActive && currentFont != -1) {
			font = (Font)fonts[index];
			setColor(fontGaps[index]);
		}
	}

	public static final int getFontHeight(int index) {
		// Checks imageFontActive, the current mode, not the type stored at index; the image-font
		// height is the first byte of that font's record.
		if(fixedFontHeight > 0) return fixedFontHeight;
		if(!imageFontActive) {
			return ((Font)fonts[index]).getHeight();
		} else {
			return fontImageData[fontImageOffsets[index] + 0];
		}
	}

	public static final int getCharWidth(byte c) {
		int len;
		if(fixedCharWidth > 0) {
			len = fixedCharWidth;
		} else {
			// Masking maps bytes above 127 to chars 128–255 instead of negative values.
			len = font.charWidth((char)(c & 0xff));
		}
		return len;
	}

	private static int color = 0xffffff;
	public static final void setColor(int c) {
		color = c;
	}

	public static final int stringLength(byte[] bytes, int i) {

		int len = 0;
		byte b = bytes[i];

		// Counts bytes up to the zero terminator, which must exist before the array ends; a zero
		// at i gives 0.
		while(b != 0) {
			++len;
			i++;
			b = bytes[i];
		}

		return len;
	}

	public static final int getStringLength(int s) {

		// Decodes the packed pointer: for 0x020010, block slot 2 and offset 16.
		byte[] r = resourceBlocks[(s & 0xff0000) >> 16];
		int offset = s & 0xffff;

		return stringLength(r, offset);
	}

	public static final int textWidth(byte[] bytes, int i) {
		int len = stringLength(bytes, i);
		int width = 0;
		try {
			// If no Font has been set, font is null and the catch returns width 0.
			if(fixedCharWidth > 0) {
				width = fixedCharWidth * len;
			} else {
				for(int c = 0; c < len; c++) {
					width += font.charWidth((char)(bytes[i + c] & 0xff));
				}
			}
		} catch (NullPointerException e) { } 

		return width;

	}

	public static final int getTextWidth(int s) {

		byte[] r = resourceBlocks[(s & 0xff0000) >> 16];
		int offset = s & 0xffff;

		return textWidth(r, offset);
	}

	/**
	 * dimensions[0] receives the widest line and dimensions[1] the total height; the array needs
	 * at least two entries.
	 */
	public static final void measureText(byte[] bytes, int index, int[] dimensions) {
		dimensions[0] = dimensions[1] = 0;

		int width = 0;
		int gap = imageFontActive ? fontSpacing : 0;

		byte b = bytes[index];
		while(b != 0) {
			// Each \n or \r adds one line height even on an empty line, so \r\n counts as two
			// lines; the gap after a line's last glyph is removed from its width.
			if(b == '\n' || b == '\r') {
				if(width > 0) {
					dimensions[0] = Math.max(dimensions[0], width - gap);
					width = 0;
				}
				dimensions[1] += getFontHeight(currentFont);
			} else {
				width += getCharWidth(b) + gap;
			}

			index++;
			b = bytes[index];
		}
		// Closes an unterminated last line. For "AB\nC" with width 6 and height 10, the result is
		// {12, 20}; empty text gives {0, 0}.
		if(width > 0) {
			dimensions[0] = Math.max(dimensions[0], width - gap);
			dimensions[1] += getFontHeight(currentFont);
		}

	}

	public static final void measureResourceText(int s, int[] dimensions) {

		byte[] r = resourceBlocks[(s & 0xff0000) >> 16];
		int offset = s & 0xffff;

		measureText(r, offset, dimensions);
	}

	public static final int drawText(Graphics g, byte[] bytes, int i, int x, int y, int anchor) {

		// Uses the cached clip height, so initScreenSize or setClipRect must have run.
		int b0 = clipY(g);
		int b1 = b0 + clipHeight(g);
		int x0 = x;
		int linesDrawn = 1;
		int fontHeight = getFontHeight(currentFont);

		int len = stringLength(bytes, i);

		g.setFont(font);
		g.setColor(color);

		int c = 0;
		// Stops once y passes the clip bottom, so the returned count is 1 plus the line breaks
		// reached before that point.
		while(c < len && y <= b1) {
			byte b = bytes[i + c];
			if(b == '\n' || b == '\r') {
				y += fontHeight;
				x  = x0;
				linesDrawn++;
				c++;
			} else {

				// Glyphs on rows that end above the clip top are skipped but still move x.
				if(y + fontHeight >= b0) {
					g.drawChar((char)(0xff & b), x, y, anchor);
				}

				// Advances by character width only, with no image-font gap, unlike measureText.
				x += getCharWidth(b);
				c++;
			}
		}

		return linesDrawn;
	}

	public static final int drawResourceText(Graphics g, int s, int x, int y, int anchor) {

		byte[] r = resourceBlocks[(s & 0xff0000) >> 16];
		int offset = s & 0xffff;

		return drawText(g, r, offset, x, y, anchor);
	}            

	// Resources ////////////////////////////////////////////////////////////

	// data/text/images separate resources

	static byte[][] resourceBlocks;

	public static final void initResourceTable(int rc) {
		// Allocates only once; loadResource grows the table as needed anyway.
		if(resourceBlocks == null) resourceBlocks = new byte[rc][];
	}

	private static byte[] readResourceFile(String filename, int blockLen) {

		byte[] r = null;
		InputStream is = getMidlet().getClass().getResourceAsStream(filename);

		DataInputStream dis = new DataInputStream(is);


		try {
			int data;
			int c = 0;
			try { 
				// With blockLen -1, a 4-byte big-endian length prefix is read first.
				// DataInputStream does not buffer, so is.read() continues right after the prefix.
				if(blockLen == -1) blockLen = dis.readInt();
				r = new byte[blockLen];

				c = 0;
				data = 0;

				while(data != -1) {
					data = is.read();
					if(data != -1) {
						r[c] = (byte)data;
					}
					c++;
				}
			} catch(IOException ex) {}

		} finally {
			try { 
				if(is != null) is.close();
			} catch(IOException ex) {}
		}

		return r;
	}

	public static final void loadResource(int slot, String path) {

		// Grows the table to slot+1 while keeping existing blocks; only slots up to 255 can be
		// reached by pointers.
		if(resourceBlocks == null || resourceBlocks.length <= slot) {
			byte[][] temp = resourceBlocks;
			resourceBlocks = new byte[slot + 1][];
			if(temp != null) {
				System.arraycopy(temp, 0, resourceBlocks, 0, temp.length);
			}

		}
		// A filled slot is never reloaded, so repeated calls cost nothing.
		if(resourceBlocks[slot] == null) {
			byte[] data = null;
			data = readResourceFile(path, -1);

			resourceBlocks[slot] = data;
		}
	}   

	public static final boolean hasResource(int slot) {
		// Requires that the table already exists.
		if(slot >= resourceBlocks.length || resourceBlocks[slot] == null) return false;
		else                                                             return true;
	}

	public static final byte[] getResource(int slot) {
		return resourceBlocks[slot];
	}

	public static final byte readByteAt(int pointer) {

		int slot  = (pointer & 0xff0000) >> 16;
		// The low 16 bits give the offset, so bytes past 65535 in a block cannot be addressed.
		int index =  pointer & 0x00ffff;

		return resourceBlocks[slot][index];
	}

	public static final int readUnsignedByteAt(int pointer) {

		int slot  = (pointer & 0xff0000) >> 16;
		int index =  pointer & 0x00ffff;

		return 0xff & resourceBlocks[slot][index];
	}

	public static final int readUnsignedShortAt(int pointer) {
		int slot = (pointer & 0xff0000) >> 16;
		int index = pointer & 0x00ffff;

		byte[] bs = resourceBlocks[slot];
		// Big-endian and unsigned: bytes 0xFF 0x10 give 65296, while readShortAt returns -240 for
		// the same bytes.
		return (bs[index] & 0xff) << 8 | (bs[index+1] & 0xff);
	}

	public static final short readShort(byte[] bytes, int index, int offset) {
		// Reads entry number offset of a 16-bit table that starts at index, that is, bytes
		// index+2*offset and the next one, signed.
		index += offset << 1;
		return (short)(((0xff & bytes[index]) << 8) + 
				(0xff & bytes[index + 1]));
	}

	public static final short readShortAt(int pointer) {
		int slot = (pointer & 0xff0000) >> 16;
		int index = pointer & 0x00ffff;

		byte[] bs = resourceBlocks[slot];
		return (short)(((bs[index] & 0xff) << 8) | (bs[index+1] & 0xff));
	}

	public static final String readString(int pointer) {
		byte[] data = resourceBlocks[(pointer & 0xff0000) >> 16];
		int index = pointer & 0x00ffff;

		// Decodes the bytes with the platform's default encoding.
		String rv = new String(data, index, stringLength(data, index));
		return rv;
	}

	// Reads a 16-bit offset from a table and returns it as a pointer into the same slot.
	public static final int readOffsetEntry(int base, int index) {

		int slot = (base & 0xff0000) >> 16;
		int pbase = base & 0xffff;

		byte[] data = resourceBlocks[slot];
		int entry = pbase + 2 * index;

		// Keeps base's slot and replaces the offset with the unsigned table value. For base
		// 0x010010, index 3 reads bytes 22–23 of block 1; a value of 0x0200 yields 0x010200.
		return (base & 0xff0000) + (((0xff & data[entry]) << 8) + 
				(0xff & data[entry+1]));
	}

	public static final int readInt(byte[] data, int index) {
		// Big-endian, so a first byte of 0x80 or more gives a negative result.
		return ((0xff & data[index])   << 24) | 
				((0xff & data[index+1]) << 16) | 
				((0xff & data[index+2]) <<  8) | 
				((0xff & data[index+3])      );
	}

	// IMAGES ////////////////////////////////////////////////////////////

	private static byte[][] imageData;
	/**
	 * Frames per image group, indexed by group id; created with 100 groups on the first successful
	 * loadImageData, so ids must stay below 100.
	 */
	private static Image[][] imageCache;

	public static final void loadImageData(int offset) {               

		// Grows the table to offset+1 while keeping loaded entries.
		if(imageData == null) {
			imageData = new byte[offset + 1][];
		} else if(imageData.length <= offset) {
			byte[][] b = new byte[offset + 1][];
			for(int i = 0; i < imageData.length; i++) b[i] = imageData[i];
			imageData = b;
			try {
				Thread.sleep(15);
			} catch (Exception e) { }
		}

		// A loaded source is never read again.
		if(imageData[offset] != null) {

		} else {
			InputStream is = getMidlet().getClass().getResourceAsStream("/res" + offset + ".ama");
			DataInputStream dis = new DataInputStream(is);
			try {

				// The 4-byte length prefix is not stored. The stored bytes start with a 4-byte
				// field, followed by the frame offset table that createFrameImage reads from byte
				// 4.
				int length = dis.readInt();
				imageData[offset] = new byte[length];

				if(is != null) { 
					int data = 0;
					int c = 0;
					while(data != -1) {
						data = is.read();
						if(data != -1) {
							imageData[offset][c] = (byte)data;
						}
						c++;
					}

					is.close();
					try {
						Thread.sleep(15);
					} catch (Exception e) { }
				}

				if(imageCache == null) imageCache = new Image[100][];
			} catch (IOException ex) {} 
		}
	}    

	public static final void loadImageGroup(int index) {      

		/* Image group table entry (at readOffsetEntry(636, index)):

             +0 (byte)  - Source data ID (imageData slot)

             +3 (short) - Index of the group's first frame in the source's offset table

             +5 (byte)  - Number of frames

             Each offset table entry is an int:
                  If the entry is positive: 
                    -> Create a new image object from this offset and the length of (offset to next) data block
                  If the entry is negative: 
                    -> (entry & 0x7fffffff) minus the first index refers to an already loaded frame of this group
		 */                  

		int sourceDataId = readUnsignedByteAt(readOffsetEntry(636, index) + 0);
		int offset = readUnsignedShortAt(readOffsetEntry(636, index) + 3);
		int c = readUnsignedByteAt(readOffsetEntry(636, index) + 5);

		// A group is built once. Frames are made in order so that a negative entry can reuse a
		// frame of this group that was already created. imageCache and the source data must be
		// loaded first.
		if(imageCache[index] == null) {
			imageCache[index] = new Image[c];

			for(int m = 0; m < c; m++) {
				loadImageFrame(sourceDataId, index, offset, m);
			}
		}   
	}

	private static void loadImageFrame(int sourceDataId, int id, int offset, int index) {
		if(imageCache[id][index] == null) imageCache[id][index] = createFrameImage(sourceDataId, id, offset, index);
	}

	private static Image createFrameImage(int sourceDataId, int id, int offset, int index) {
		byte[] b = imageData[sourceDataId];
		// Entry for frame index sits at stored byte 4 + 4*(offset + index); for example, offset 10
		// and index 2 give byte 52.
		int imageOffset = readInt(b, 4 + 4 * (offset + index));
		Image image = null;
		if(imageOffset < 0) {

			// Clearing the sign bit gives an absolute table index, and subtracting offset makes it
			// group-relative. For example, entry 0x8000000B with offset 10 reuses frame 1 as the
			// same Image object.
			imageOffset = Integer.MAX_VALUE & imageOffset;
			imageOffset -= offset;
			image = imageCache[id][imageOffset];
		} else {

			// A frame ends where the next distinct frame's data begins, so the table needs a
			// positive entry after each group's last frame. A frame that fails to decode stays
			// null.
			int imageLen = findFrameOffset(sourceDataId, offset, index + 1) - imageOffset;
			try {
				image = Image.createImage(imageData[sourceDataId], imageOffset, imageLen);
			} catch (Exception e) { }

		}
		return image;
	}

	private static int findFrameOffset(int sourceDataId, int offset, int index) {
		int next = offset + index;
		int nextOffset = readInt(imageData[sourceDataId], 4 + 4 * next);
		// Skips reuse entries, which own no data.
		while(nextOffset < 0) { // search for next positive offset:
			next++;
			nextOffset = readInt(imageData[sourceDataId], 4 + 4 * next);
		}
		return nextOffset; 
	}

	public static final Image getImage(int id) {
		// Returns the group's first frame; the group must be loaded.
		return imageCache[id][0];
	}

	public static final Image[] getImageGroup(int id) {
		return imageCache[id];
	}

	public static final void unloadImageGroup(int id) {
		// Only frames are dropped; imageData stays, so loadImageGroup can rebuild the group.
		imageCache[id] = null;
		try {
			Thread.sleep(5);
		} catch (Exception e) { }
	}

	// ID RESOURCE ASSIGN ///////////////////////////////////////

	public static final void restartImageList(int resourceId, int pos) {
		resetImageList(resourceId, pos);
	}
	/**
	 * Each call loads at most one group and returns true only when the list has ended.
	 */
	public static final boolean loadNextImageGroup(int resourceId, int pos) {
		int loadImageGroupId = nextImageListEntry(resourceId, pos);
		// A positive pointer's byte is the image group to load. nextImageListEntry only returns it when
		// that byte is non-negative, so the group id is 0..127.
		if(loadImageGroupId > 0) loadImageGroup(resourceBlocks[0][loadImageGroupId]);
		if(loadImageGroupId == -1) return true;
		else return false;
	} 

	public static final void resetImageList(int resourceId, int pos) {

		// The 16-bit entry at resourceId + 2*pos in block 0 holds the position of this list's
		// cursor byte; zeroing that byte in memory restarts the list.
		byte[] b = resourceBlocks[0];

		b[readShort(b, resourceId, pos)] = 0;               
	}                          

	public static final int nextImageListEntry(int resourceId, int pos) {
		byte[] b = resourceBlocks[0];
		short reference = readShort(b, resourceId, pos);

		// A zero cursor means the list has not started: the cursor moves to entry pos+1 and 0 is
		// returned, so the first call loads nothing.
		if(b[reference] == 0) { 

			b[reference] = (byte)(pos + 1);
			return 0;
		}
		// The cursor is a signed byte, so only entries up to 127 are reachable. A negative byte at
		// the entry's target ends the list with -1, and the cursor stays put.
		int ptr = readShort(b, resourceId, b[reference]);
		if(b[ptr] >= 0) { 
			b[reference]++;   
			return ptr;
		}
		return -1;          
	}                         

	public static final int countImageListEntries(int resourceId, int pos) {
		byte[] b = resourceBlocks[0];

		short basePtr = readShort(b, resourceId, pos);

		int c = b[basePtr];

		// Counts from the current cursor, or from pos+1 before the start, up to the first target
		// with a negative byte, without moving the cursor.
		if(c == 0) c = pos + 1;
		int ret = 0;

		byte ptr = b[readShort(b, resourceId, c)];

		while(ptr >= 0) {
			c++;
			ret++;
			ptr = b[readShort(b, resourceId, c)];
		}
		return ret;
	}

	// STATE /////////////////////////////////////////////////////////

	private static int currentState = Integer.MIN_VALUE, requestedState = currentState;
	/**
	 * requestState sets the timer to 2, and each advanceState lowers it. After a request, the
	 * first advance returns true and leaves 1 (entering); the next leaves 0 (idle), and later ones
	 * keep going below zero.
	 */
	private static int stateTransitionTimer = 0;

	public static final boolean isStateEntering() {
		if(stateTransitionTimer == 1) { 
			return true;
		} else return false;
	}

	public static final boolean isStateIdle() {
		if(stateTransitionTimer <= 0) {
			return true;
		} else return false;
	}

	public static final int getCurrentState() {
		return currentState;
	}

	public static final void requestState(int id) {
		System.out.println("trying to change state");
		// Requesting the current state changes nothing.
		if(id != currentState) {
			stateTransitionTimer = 2;
			requestedState = id;
		}
	}

	public static final boolean advanceState() {
		// True only on the call that switches to the requested state.
		boolean rv = currentState != requestedState;
		currentState = requestedState;
		stateTransitionTimer--;

		return rv;      
	}

	// FPS COUNTER //////////////////////////////////////////////////////////////

	private static int fpsValue;
	/**
	 * End time of the current one-second window.
	 */
	private static long fpsWindowEnd;
	public static int frameCount;
	private static boolean showFps = false;

	public static final void resetFpsCounter() {
		if(!showFps) return;

		long is = System.currentTimeMillis();

		frameCount = 0;
		fpsWindowEnd = is + 1000L;
	}

	public static final void tickFpsCounter() {
		if(!showFps) return;

		long currentMs = System.currentTimeMillis();

		// Rate equals frames times 1000 divided by the real time since reset. For example, 50
		// frames checked 1200 ms after reset gives 41; the tick that closes the window is not
		// counted.
		if(currentMs > fpsWindowEnd) {
			fpsValue = (int)((frameCount * 1000) / (currentMs - fpsWindowEnd + 1000L));
			resetFpsCounter();
		} else {
			frameCount++;
		}
	}

	public static final void drawFps(Graphics g, int x, int y, int anchor) {
		if(!showFps) return;

		int col = g.getColor();
		g.setColor(0xff00);
		g.drawString(Integer.toString(fpsValue), x, y, anchor);
		g.setColor(col);
	}

	public static final void toggleFps() {
		// Turning the counter on starts a new window.
		showFps = !showFps;
		resetFpsCounter();
	}

	// KEYBINDINGS //////////////////////////////////////////////////////////////                                        

	static {
		new StringBuffer(25);
	}

	/**
	 * A name's position is its binding index. Entries 20 to 22 are settings with no code or mask,
	 * so only the first 20 become keys.
	 */
	private static String[] keyNames = {

		"LEFT_SOFTKEY",
		"RIGHT_SOFTKEY",
		"CLR_SOFTKEY",
		"GAME_FIRE",
		"GAME_UP",	
		"GAME_DOWN",
		"GAME_LEFT",
		"GAME_RIGHT",

		"KEY_0",
		"KEY_1",	
		"KEY_2",
		"KEY_3",
		"KEY_4",
		"KEY_5",	
		"KEY_6",
		"KEY_7",
		"KEY_8",	
		"KEY_9",    

		"KEY_STAR",
		"KEY_POUND",

		"FONT_CHAR_WIDTH",
		"FONT_HEIGHT",

		"MAX_FPS"
	};

	// default key codes, in keyNames order
	private static final int[] keyCodes = new int[] {

		-6,	
		-7,
		-8,
		-5,			
		-1,
		-2,
		-3,
		-4,
		'0',
		'1',
		'2',    
		'3',
		'4',
		'5',    
		'6',
		'7',
		'8',    
		'9',     
		'*',
		'#'
	};   

	// key state masks, in keyNames order
	private static final int[] keyMasks = new int[] {

		2097152,	
		4194304,
		33554432,
		65536,			
		1,
		2,
		4,
		8,
		16,
		32,
		64,
		128,
		256,
		512,
		1024,
		2048,
		4096,
		8192,
		16384,
		32768
	};

	/**
	 * One Vector per name, created by loadKeyBindings. keyList and keyMaskList are parallel
	 * arrays: the code at position n uses the mask at n, and several codes may share one mask.
	 */
	private static Vector[] keyBindings = new Vector[keyNames.length];
	private static int[] keyList = null;
	private static int[] keyMaskList = null;
	private static int keyTotal = 0;

	public static final void loadKeyBindings(String file) {
		DataInputStream dis = null;
		int bindStart = 0, bindStop = -1;
		int index = 0;
		boolean comm = false;

		// Each line is NAME: value. Spaces are ignored, and // starts a comment that runs to the
		// end of the line. A missing file is read as empty, so the defaults apply.
		for(int i = 0; i < keyBindings.length; i++) keyBindings[i] = new Vector(1, 1);

		String key = "";
		String value = "";        

		byte latest = 0, b;
		InputStream is;
		try {
			is = getMidlet().getClass().getResourceAsStream(file);
			if(is == null) is = new ByteArrayInputStream(new byte[] { });
			dis = new DataInputStream(is);

			while(true) {
				b = dis.readByte();

				// Characters before the colon go to key, and characters after it go to value. A
				// line is added only if a colon came after its start.
				if(b == '/' && latest == '/') comm = true;
				else if(b == ':' && !comm) {   
					bindStop = index;

				} else if(b == '\n' || b == '\r') {

					if(bindStart < bindStop && !comm) addKeyBinding(key, value);
					comm = false;

					bindStart = index + 1;
					key = "";
					value = "";

				} else if(bindStart > bindStop && b != ' ' && !comm) {
					key += (char)b;

				} else if(b != ' ' && !comm) {
					value += (char)b;
				}
				index++;
				latest = b;
			}
		} catch(EOFException eofe) {
			// Adds the last line when the file does not end with a newline.
			if(bindStart < bindStop && !comm) addKeyBinding(key, value);
		} catch (IOException ex) {
		} finally { 
			try { if (dis != null) { dis.close(); }} catch (IOException ioe) { }
		}

		// key bindings:
		keyTotal = 0;
		for(int c = 0; c < keyCodes.length; c++) {
			// Counts bindings only for the 20 key names.
			if(keyBindings[c].size() > 0) keyTotal += keyBindings[c].size();
		}

		// Without any key binding, the 20 default codes and masks are copied.
		if(keyTotal == 0) {
			keyTotal = keyCodes.length;
			keyList = new int[keyTotal];
			keyMaskList = new int[keyTotal];
			for(int c = 0; c < keyTotal; c++) {
				keyList[c] = keyCodes[c];
				keyMaskList[c] = keyMasks[c];
			}
		} else {
			// Otherwise only bound names get entries, and unbound keys get none. For example,
			// GAME_FIRE bound to 53 and 35 gives keyList {53, 35} with masks {65536, 65536}.
			keyList = new int[keyTotal];
			keyMaskList = new int[keyTotal];
			int n = 0;

			for(int c = 0; n < keyTotal && c < keyCodes.length; c++) {

				int keyBindingCount = keyBindingCount(c);
				if(keyBindingCount > 0) {
					for(int i = 0; i < keyBindingCount; i++) {
						keyList[n] = getKeyBinding(c, i);
						keyMaskList[n] = keyMasks[c];
						n++;
					}
				}
			}
		}

	}

	private static void addKeyBinding(String key, String value) {
		if(key == "" || value == "") return;
		if(keyBindings.length < keyNames.length) return;

		int i = 0;
		// Names match case-insensitively. A repeated name appends its value in file order, and a
		// non-numeric value is ignored.
		key = key.toUpperCase();
		try {
			while(i < keyNames.length) {
				if(key.equals(keyNames[i])) {

					int valueInt = Integer.parseInt(value);

					keyBindings[i].addElement(new Integer(valueInt));
				}
				i++;
			}
		} catch (NumberFormatException n) {
		}
	}

	public static final boolean hasKeyBinding(int index) {
		// An out-of-range index gives false; keyBindings must have been filled by loadKeyBindings.
		if(index >= keyBindings.length || index < 0) return false;
		else {
			if(keyBindings[index].size() > 0) return true;
			else return false;
		}
	}

	public static final int keyBindingCount(int index) {
		if(index >= keyBindings.length || index < 0) return -1;
		else return keyBindings[index].size();
	}

	public static final int firstKeyBinding(int index) {
		// Returns 0 for an unknown index or an empty binding, so callers check hasKeyBinding
		// first, as setFont does.
		if(index >= keyBindings.length || index < 0) return 0;
		if(keyBindings[index].size() <= 0) return 0;
		else return ((Integer)keyBindings[index].elementAt(0)).intValue();
	}

	public static final int getKeyBinding(int index, int subindex) {
		if(index >= keyBindings.length || index < 0) return 0;
		if(subindex >= keyBindings[index].size() || subindex < 0) return 0;
		else return ((Integer)keyBindings[index].elementAt(subindex)).intValue();
	}

	/**
	 * One shared generator, seeded from the clock when the class loads.
	 */
	public static Random random = new Random(System.currentTimeMillis());

} // EOF
