/*
 * Static helpers for a MIDP game. They cover screen and clip size, font slots, and drawing of
 * zero-terminated byte strings held in resource blocks. They also load resource and image blocks
 * from the jar into a per-set image cache, keep per-slot progress bytes in block 0, track key
 * state and a frame counter, and parse a key-binding file into key-code-to-mask pairs. Packed int
 * addresses carry a block index in bits 16-23 and an offset in the low 16 bits. setMidlet must
 * come first. loadKeyBindings must run before createFont, hasBinding or getMaskForKey, since those
 * read the binding vectors it creates.
 */
package unnamed;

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

public final class GameUtil {

   private static MIDlet midlet;
   private static int screenWidth;
   private static int screenHeight;
   private static int fontColor = 0xFFFFFF;
   /**
    * Sizes the fonts, fontColors and imageOffsets arrays, so valid slot numbers are 0 to 12.
    */
   public static int fontSlots = 13;
   private static int currentFontIndex = -1;
   private static boolean imageMode;
   private static Font currentFont;
   private static int letterSpacing = 1;
   /**
    * Each slot holds either a Font or an Image; setFont picks the mode from the runtime type.
    */
   private static Object[] fonts = new Object[fontSlots];
   private static int[] fontColors = new int[fontSlots];
   private static byte[] imageBytes;
   private static int[] imageOffsets = new int[fontSlots];
   /**
    * -1 means unset; a positive value from the FONT_HEIGHT binding overrides every font's height.
    */
   private static int fixedFontHeight = -1;
   /**
    * -1 means unset; a positive value from the FONT_CHAR_WIDTH binding replaces per-character
    * widths.
    */
   private static int fixedCharWidth = -1;
   private static boolean initialized = false;
   public static byte[][] resourceBlocks;
   private static byte[][] imageBlocks;
   private static Image[][] imageCache;
   private static int keyCurrent;
   private static int keyNext;
   private static int keyHoldCount;
   private static int fpsValue;
   private static long fpsWindowEnd;
   public static int frameCount;
   private static boolean showFps;
   private static String[] keyNames;
   /**
    * Parallel to keyMasks and to the first 20 entries of keyNames, so index i pairs one name, its
    * default key code and its mask.
    */
   private static final int[] keyCodes = {
      -6, -7, 0, -5, -1, -2, -3, -4,
      48, 49, 50, 51, 52, 53, 54, 55,
      56, 57, 42, 35
   };
   private static final int[] keyMasks = {
      0x200000, 0x400000, 0x2000000, 0x10000, 1, 2, 4, 8,
      0x10, 0x20, 0x40, 0x80, 0x100, 0x200, 0x400, 0x800,
      0x1000, 0x2000, 0x4000, 0x8000
   };
   /**
    * One Vector of Integer values per keyNames entry, created by loadKeyBindings; indices 20 to 22
    * hold settings rather than keys.
    */
   private static Vector[] keyBindings;
   /**
    * Built by loadKeyBindings: boundKeys[i] and boundMasks[i] form one pair, and boundCount counts
    * the valid pairs.
    */
   private static int[] boundKeys;
   private static int[] boundMasks;
   private static int boundCount;
   public static Random random;
   public static int smallFontHeight;

   static {
      // Integer.MIN_VALUE stands for "no key" in both the current and the pending key.
      keyCurrent = Integer.MIN_VALUE;
      keyNext = Integer.MIN_VALUE;
      keyHoldCount = 0;
      showFps = false;
      keyNames = new String[]{"LEFT_SOFTKEY", "RIGHT_SOFTKEY", "CLR_SOFTKEY", "GAME_FIRE", "GAME_UP", "GAME_DOWN", "GAME_LEFT", "GAME_RIGHT", "KEY_0", "KEY_1", "KEY_2", "KEY_3", "KEY_4", "KEY_5", "KEY_6", "KEY_7", "KEY_8", "KEY_9", "KEY_STAR", "KEY_POUND", "FONT_CHAR_WIDTH", "FONT_HEIGHT", "MAX_FPS"};
      keyBindings = new Vector[keyNames.length];
      boundKeys = null;
      boundMasks = null;
      boundCount = 0;
      random = new Random(System.currentTimeMillis());
      new StringBuffer(25);
      smallFontHeight = 9;
   }

   public static void setMidlet(MIDlet midletInstance) {
      // Only the first non-null instance is kept; later calls are ignored.
      if(midlet == null) {
         midlet = midletInstance;
      }

   }

   public static MIDlet getMidlet() {
      return midlet;
   }

   public static String getAppPropertyOr(String key, String fallback) {
      String value = null;
      // Needs setMidlet to have run, otherwise midlet is null here.
      if((value = midlet.getAppProperty(key)) != null) {
         return value;
      } else {
         return fallback;
      }
   }

   /**
    * Finds the root of n>>2 recursively, doubles it, then adds 1 when n reaches (2r+1)^2 =
    * 4r(r+1)+1. Example: n=10 gives n>>2=2 and isqrt(2)=1; 9 <= 10, so the result is 3. n must be
    * non-negative, since an arithmetic shift keeps a negative n at -1 and the recursion never
    * reaches 0.
    */
   public static int isqrt(int n) {
      if(n == 0) {
         return 0;
      } else {
         int root = isqrt(n >> 2);
         return n < (root * (root + 1) << 2) + 1?root << 1:(root << 1) + 1;
      }
   }

   /**
    * Restores screenWidth and screenHeight to the full canvas after setClipRect has narrowed them
    * to a clip.
    */
   public static void updateScreenSize() {
      screenWidth = GameCanvas.getCanvasWidth();
      screenHeight = GameCanvas.getCanvasHeight();
   }

   public static int getClipX(Graphics g) {
      return g.getClipX();
   }

   public static int getClipY(Graphics g) {
      return g.getClipY();
   }

   public static int getScreenWidth() {
      return screenWidth;
   }

   public static int getScreenHeight() {
      return screenHeight;
   }

   public static void setClipRect(Graphics g, int cx, int cy, int cw, int ch) {
      // The canvas area in untranslated coordinates starts at minus the translation.
      int originX = -g.getTranslateX();
      int originY = -g.getTranslateY();
      int maxX = originX + GameCanvas.getCanvasWidth();
      int maxY = originY + GameCanvas.getCanvasHeight();
      // Intersects the requested rectangle with the canvas. Example: no translation, canvas
      // 240x320, request (-10,300,50,40) gives clip (0,300,40,20).
      int clipX = Math.max(cx, originX);
      int clipY = Math.max(cy, originY);
      int clipW = Math.min(cx + cw, maxX) - clipX;
      int clipH = Math.min(cy + ch, maxY) - clipY;
      // An empty intersection becomes a zero-size clip at the origin, so nothing draws.
      if(clipW <= 0 || clipH <= 0) {
         clipX = originX;
         clipY = originY;
         clipW = 0;
         clipH = 0;
      }

      // screenHeight now holds the clip height, which drawWrapped adds to the clip top to find
      // where to stop drawing.
      screenWidth = clipW;
      screenHeight = clipH;
      g.setClip(clipX, clipY, clipW, clipH);
   }

   public static void createFont(int face, int style, int size, int color, int slot) {
      // The FONT_CHAR_WIDTH (20) and FONT_HEIGHT (21) overrides are read on the first call only,
      // so bindings loaded later have no effect.
      if(!initialized) {
         if(hasBinding(20)) {
            fixedCharWidth = getBinding(20);
         }

         if(hasBinding(21)) {
            fixedFontHeight = getBinding(21);
         }

         initialized = true;
      }

      fonts[slot] = Font.getFont(face, style, size);
      fontColors[slot] = color;
      // Makes the new font current but leaves currentFontIndex and fontColor unchanged until
      // setFont is called.
      currentFont = (Font)fonts[slot];
   }

   public static int getCurrentFontIndex() {
      return currentFontIndex;
   }

   /**
    * With index -1 the previous font and its image mode are kept.
    */
   public static void setFont(int fontIndex) {
      currentFontIndex = fontIndex;
      if(currentFontIndex != -1) {
         // The mode follows the slot's content; only a Font slot also loads its stored color.
         imageMode = fonts[fontIndex] instanceof Image;
      }

      if(!imageMode && currentFontIndex != -1) {
         currentFont = (Font)fonts[fontIndex];
         setFontColor(fontColors[fontIndex]);
      }

   }

   public static int getFontHeight(int fontIndex) {
      // Precedence: the fixed height from bindings, then smallFontHeight for SIZE_SMALL fonts,
      // then Font.getHeight. In image mode the first byte at the slot's image offset is used
      // instead.
      return fixedFontHeight > 0?fixedFontHeight:(!imageMode?(((Font)fonts[fontIndex]).getSize() == Font.SIZE_SMALL?smallFontHeight:((Font)fonts[fontIndex]).getHeight()):imageBytes[imageOffsets[fontIndex] + 0]);
   }

   private static int charWidth(byte c) {
      // Masking with 255 maps bytes above 127 to chars 128-255 instead of negative values.
      return fixedCharWidth > 0?fixedCharWidth:currentFont.charWidth((char)(c & 255));
   }

   private static void setFontColor(int color) {
      fontColor = color;
   }

   // Length of a zero-terminated byte string.
   private static int stringLength(byte[] table, int index) {
      // There is no bounds check, so the table must hold a 0 at or after index.
      int pos = index;
      int length = 0;
      byte ch = table[pos];

      while(ch != 0) {
         ++length;
         ++pos;
         ch = table[pos];
      }

      return length;
   }

   // Addresses hold the block index in bits 16-23 and the offset in the low 16 bits.
   public static int getStringLength(int addr) {
      // Example: addr 0x0301A4 reads block 3 at offset 420.
      byte[] table = resourceBlocks[(addr & 16711680) >> 16];
      return stringLength(table, addr & '\uffff');
   }

   private static int measureString(byte[] table, int index) {
      int start = index;
      int length = stringLength(table, index);
      int width = 0;

      try {
         // A fixed width needs no font, so the total is width times the byte count.
         if(fixedCharWidth > 0) {
            width = fixedCharWidth * length;
         } else {
            for(int i = 0; i < length; ++i) {
               width += currentFont.charWidth((char)(table[start + i] & 255));
            }
         }
      } catch (NullPointerException e) {
         // With no current font, charWidth throws on the first byte and the width returned is 0.
         ;
      }

      return width;
   }

   public static int getStringWidth(int addr) {
      byte[] table = resourceBlocks[(addr & 16711680) >> 16];
      return measureString(table, addr & '\uffff');
   }

   // Fills result with the widest line width and the total height.
   private static void measureLines(byte[] table, int index, int[] result) {
      int pos = index;
      result[0] = 0;
      result[1] = 0;
      int lineWidth = 0;
      // In image mode letterSpacing follows every character and is taken off once at each line's
      // end.
      int spacing = imageMode?letterSpacing:0;
      byte ch = table[pos];

      while(ch != 0) {
         // Either CR or LF ends a line. Each one adds a line height even when the line is empty,
         // so "ab\r\n" counts two lines. Example with width 6 and height 10: "ab\ncd" gives {12,
         // 20}.
         if(ch != 10 && ch != 13) {
            lineWidth += charWidth(ch) + spacing;
         } else {
            if(lineWidth > 0) {
               result[0] = Math.max(result[0], lineWidth - spacing);
               lineWidth = 0;
            }

            result[1] += getFontHeight(currentFontIndex);
         }

         ++pos;
         ch = table[pos];
      }

      // A last line without a trailing break still counts toward both width and height.
      if(lineWidth > 0) {
         result[0] = Math.max(result[0], lineWidth - spacing);
         result[1] += getFontHeight(currentFontIndex);
      }

   }

   public static void measureText(int addr, int[] result) {
      byte[] table = getResourceBytes((addr & 16711680) >> 16);
      measureLines(table, addr & '\uffff', result);
   }

   /**
    * Breaks lines only at CR or LF bytes; there is no width-based wrapping. Returns the number of
    * lines passed, starting at 1, up to where drawing stopped.
    */
   public static int drawWrapped(Graphics g, byte[] table, int index, int x, int y, int anchor) {
      int clipTop = getClipY(g);
      // Relies on screenHeight holding the clip height set by setClipRect, or the canvas height
      // after updateScreenSize.
      int clipBottom = clipTop + getScreenHeight();
      int penX = x;
      int penY = y;
      int lines = 1;
      int lineHeight = getFontHeight(currentFontIndex);
      int length = stringLength(table, index);
      g.setFont(currentFont);
      int charAnchor = anchor;
      g.setColor(fontColor);
      int i = 0;

      // Drawing stops once the pen moves below the clip bottom, so text past it is not even
      // measured.
      while(i < length && penY <= clipBottom) {
         byte ch;
         if((ch = table[index + i]) != 10 && ch != 13) {
            // Characters on lines that end above the clip top are skipped but still advance the
            // pen.
            if(penY + lineHeight >= clipTop) {
               g.drawChar((char)(255 & ch), penX, penY, charAnchor);
            }

            // The pen moves by the advance width whatever the anchor is, so characters sit side by
            // side from x.
            penX += charWidth(ch);
         } else {
            penY += lineHeight;
            penX = x;
            ++lines;
         }

         ++i;
      }

      return lines;
   }

   public static int drawString(Graphics g, int addr, int x, int y, int anchor) {
      byte[] table = resourceBlocks[(addr & 16711680) >> 16];
      return drawWrapped(g, table, addr & '\uffff', x, y, anchor);
   }

   public static void initResourceTable(int size) {
      // Does nothing once a table exists; loadResource grows it when needed instead.
      if(resourceBlocks == null) {
         resourceBlocks = new byte[size][];
      }

   }

   // A length of -1 means the length is read as an int from the start of the resource.
   private static byte[] readResource(String path, int len) {
      byte[] data = null;
      Class cls = path.getClass();
      InputStream in = cls.getResourceAsStream(path);
      DataInputStream dataIn = new DataInputStream(in);

      try {
         int length = len;
         if(len == -1) {
            // The length header is consumed here and is not part of the returned bytes.
            length = dataIn.readInt();
         }

         data = new byte[length];
         int pos = 0;
         int value = 0;

         // Copies one byte at a time until the stream ends; on an IOException the array is
         // returned partly filled.
         while(value != -1) {
            value = in.read();
            if(value != -1) {
               data[pos] = (byte)value;
            }

            ++pos;
         }
      } catch (IOException e) {
         ;
      } finally {
         try {
            if(in != null) {
               in.close();
            }
         } catch (IOException e) {
            ;
         }

      }

      return data;
   }

   public static void loadResource(int id, String path) {
      // Grows the table to id+1 entries and keeps the blocks already loaded.
      if(resourceBlocks == null || resourceBlocks.length <= id) {
         byte[][] oldBlocks = resourceBlocks;
         resourceBlocks = new byte[id + 1][];
         if(oldBlocks != null) {
            System.arraycopy(oldBlocks, 0, resourceBlocks, 0, oldBlocks.length);
         }
      }

      // A block is read only once; later calls with the same id do nothing.
      if(resourceBlocks[id] == null) {
         resourceBlocks[id] = readResource(path, -1);
      }

   }

   public static boolean hasResource(int id) {
      // Needs resourceBlocks to exist, through initResourceTable or loadResource.
      if(id >= resourceBlocks.length) {
         return false;
      } else {
         return resourceBlocks[id] != null;
      }
   }

   public static final byte[] getResourceBytes(int id) {
      return resourceBlocks[id];
   }

   public static final byte getResourceByte(int addr) {
      int block = (addr & 16711680) >> 16;
      int offset = addr & '\uffff';
      return resourceBlocks[block][offset];
   }

   public static final int getResourceUnsignedByte(int addr) {
      int block = (addr & 16711680) >> 16;
      int offset = addr & '\uffff';
      return 255 & resourceBlocks[block][offset];
   }

   private static int getResourceChar(int addr) {
      int block = (addr & 16711680) >> 16;
      int offset = addr & '\uffff';
      byte[] table = resourceBlocks[block];
      // Unsigned big-endian 16-bit value. Example: bytes 0x01,0x2C give 300.
      return (255 & table[offset]) << 8 | 255 & table[offset + 1];
   }

   private static short readShortAt(byte[] table, int start, int index) {
      // Reads the index-th 16-bit big-endian entry after start; the short cast makes values from
      // 0x8000 up negative.
      int pos = start + 2 * index;
      int high = (255 & table[pos]) << 8;
      int low = 255 & table[pos + 1];
      return (short)(high + low);
   }

   public static final short getResourceShort(int addr) {
      int block = (addr & 16711680) >> 16;
      int offset = addr & '\uffff';
      byte[] table = resourceBlocks[block];
      // Same bytes as getResourceChar, but signed.
      return (short)((255 & table[offset]) << 8 | 255 & table[offset + 1]);
   }

   public static final String getResourceString(int addr) {
      int block = (addr & 16711680) >> 16;
      byte[] table = resourceBlocks[block];
      int offset = addr & '\uffff';
      int length = stringLength(table, offset);
      // The bytes are decoded with the platform's default character encoding.
      return new String(table, offset, length);
   }

   // Reads a 16-bit offset from a table and returns it as an address in the same block.
   public static final int getResourceAddress(int addr, int offset) {
      // The high and low bytes sum to at most 0xFFFF, so adding them never carries into the block
      // bits. Example: addr 0x020100 with offset 3 reads bytes 0x106 and 0x107; with 0x00,0x40 the
      // result is 0x020040.
      int blockBase = addr & 16711680;
      int block = blockBase >> 16;
      int start = addr & '\uffff';
      byte[] table = resourceBlocks[block];
      int high = (255 & table[start + 2 * offset]) << 8;
      int low = 255 & table[start + 1 + 2 * offset];
      return blockBase + (high + low);
   }

   private static int readIntAt(byte[] table, int index) {
      // Big-endian 32-bit read; the top bit set gives a negative int, which decodeImage treats as
      // a shared-image marker.
      return (255 & table[index]) << 24 | (255 & table[index + 1]) << 16 | (255 & table[index + 2]) << 8 | 255 & table[index + 3];
   }

   public static void loadImageBlock(int id) {
      // The block array grows to id+1 and keeps existing blocks; the gc call and short sleep
      // follow each growth and each load.
      if(imageBlocks == null) {
         imageBlocks = new byte[id + 1][];
      } else if(imageBlocks.length <= id) {
         byte[][] newBlocks = new byte[id + 1][];

         for(int i = 0; i < imageBlocks.length; ++i) {
            newBlocks[i] = imageBlocks[i];
         }

         imageBlocks = newBlocks;
         System.gc();

         try {
            Thread.sleep(50L);
         } catch (Exception e) {
            ;
         }
      }

      if(imageBlocks[id] == null) {
         Class cls = getMidlet().getClass();
         // Reads "/res<id>.ama"; its leading int gives the data length and is not stored, so
         // stored positions count from just after that header.
         InputStream in = cls.getResourceAsStream((new StringBuffer()).append("/res").append(id).append(".ama").toString());
         DataInputStream dataIn = new DataInputStream(in);

         try {
            int length = dataIn.readInt();
            imageBlocks[id] = new byte[length];
            if(in != null) {
               int value = 0;
               int pos = 0;

               while(value != -1) {
                  value = in.read();
                  if(value != -1) {
                     imageBlocks[id][pos] = (byte)value;
                  }

                  ++pos;
               }

               in.close();
               System.gc();

               try {
                  Thread.sleep(50L);
               } catch (Exception e) {
                  ;
               }
            }

            // The image cache is created on the first load with room for 100 sets, so set ids must
            // stay below 100.
            if(imageCache == null) {
               imageCache = new Image[100][];
            }
         } catch (IOException e) {
            ;
         }
      }

   }

   public static void unloadImageBlock(int id) {
      // Images already decoded from this block stay in imageCache until unloadImages drops them.
      imageBlocks[id] = null;
      System.gc();

      try {
         Thread.sleep(50L);
      } catch (Exception e) {
         ;
      }

   }

   private static void loadImageSet(int id) {
      // The set descriptor comes from a 16-bit offset table at offset 572 of block 0. Byte 0 names
      // the image block, bytes 3-4 the first global image index and byte 5 the image count.
      int entry = getResourceAddress(572, id);
      int blockIdx = getResourceUnsignedByte(entry + 0);
      int firstIdx = getResourceChar(entry + 3);
      int count = getResourceUnsignedByte(entry + 5);
      // Needs imageCache to be allocated and the image block loaded by loadImageBlock; a set
      // already cached is not decoded again.
      if(imageCache[id] == null) {
         imageCache[id] = new Image[count];

         // Images are decoded in order, so a shared reference to an earlier image of the set finds
         // it already cached.
         for(int i = 0; i < count; ++i) {
            loadImage(blockIdx, id, firstIdx, i);
         }
      }

   }

   private static void loadImage(int blockIdx, int setId, int firstIdx, int imgIdx) {
      if(imageCache[setId][imgIdx] == null) {
         imageCache[setId][imgIdx] = decodeImage(blockIdx, setId, firstIdx, imgIdx);
      }

   }

   // A negative offset entry refers to an already decoded image of the same set.
   private static Image decodeImage(int blockIdx, int setId, int firstIdx, int imgIdx) {
      byte[] block = imageBlocks[blockIdx];
      // Offset entries are 4-byte ints starting at byte 4 of the block, one for each global image
      // index.
      int entryPos = 4 + 4 * (firstIdx + imgIdx);
      int offset = readIntAt(block, entryPos);
      Image image = null;
      if(offset < 0) {
         // The low 31 bits give the global index of the shared image; subtracting firstIdx turns
         // it into an index within this set.
         int sharedIdx = offset & 2147483647;
         image = imageCache[setId][sharedIdx - firstIdx];
      } else {
         // An image ends where the next non-shared entry begins. Example with firstIdx 10: entries
         // 200, a negative entry, then 500 give image 0 a length of 300, and image 1 reuses image
         // 0.
         int length = findImageEnd(blockIdx, firstIdx, imgIdx + 1) - offset;

         try {
            image = Image.createImage(imageBlocks[blockIdx], offset, length);
         } catch (Exception e) {
            // A failed decode leaves this image null in the cache.
            ;
         }
      }

      return image;
   }

   private static int findImageEnd(int blockIdx, int firstIdx, int nextIdx) {
      // Skips negative shared entries; the last image of a set needs a later non-negative entry to
      // mark its end.
      int index = firstIdx + nextIdx;
      int offset;

      for(offset = readIntAt(imageBlocks[blockIdx], 4 + 4 * index); offset < 0; offset = readIntAt(imageBlocks[blockIdx], 4 + 4 * index)) {
         ++index;
      }

      return offset;
   }

   public static Image[] getImages(int setId) {
      // Returns null when the set has not been loaded or was unloaded.
      return imageCache[setId];
   }

   public static void unloadImages(int setId) {
      imageCache[setId] = null;
      System.gc();

      try {
         Thread.sleep(50L);
      } catch (Exception e) {
         ;
      }

   }

   public static void clearFlag(int tableAddr, int id) {
      clearEntry(tableAddr, id);
   }

   public static boolean reserveEntry(int tableAddr, int id) {
      int entry = findEntry(tableAddr, id);
      if(entry > 0) {
         // The byte at the returned offset is taken as the id of the image set to load. Returns
         // true only when findEntry reports the list exhausted; a first call returns 0 and loads
         // nothing.
         loadImageSet(resourceBlocks[0][entry]);
      }

      return entry == -1?true:false;
   }

   public static void clearEntry(int tableAddr, int id) {
      // Resets the id's slot byte to 0, so the next findEntry starts that walk over at entry id+1.
      byte[] table = resourceBlocks[0];
      short slot = readShortAt(table, tableAddr, id);
      table[slot] = 0;
   }

   /**
    * tableAddr is a plain offset into block 0 pointing to 16-bit slot offsets. Each slot byte
    * stores the next entry index to visit, and a negative byte marks the end. Example for id 2: a
    * zero slot becomes 3 and 0 is returned; the next call reads entry 3, raises the slot to 4 and
    * returns that entry's offset.
    */
   public static int findEntry(int tableAddr, int id) {
      byte[] table = resourceBlocks[0];
      short slot = readShortAt(table, tableAddr, id);
      byte current;
      if((current = table[slot]) == 0) {
         // This writes into the loaded block 0, so the state lasts only as long as that block
         // stays loaded.
         table[slot] = (byte)(id + 1);
         return 0;
      } else {
         short next = readShortAt(table, tableAddr, current);
         byte nextValue;
         if((nextValue = table[next]) >= 0) {
            table[slot]++;
            return next;
         } else {
            return -1;
         }
      }
   }

   public static int countEntries(int tableAddr, int id) {
      byte[] table = resourceBlocks[0];
      short slot = readShortAt(table, tableAddr, id);
      int index;
      // Counts the remaining entries from the stored position, or from id+1 when the walk has not
      // started, up to the first negative byte.
      if((index = table[slot]) == 0) {
         index = id + 1;
      }

      int count = 0;

      while(table[readShortAt(table, tableAddr, index)] >= 0) {
         ++index;
         ++count;
      }

      return count;
   }

   public static boolean isKeyPressedOnce() {
      // True for exactly one consumeKey after a change, because setKey sets the counter to 2 and
      // each consumeKey lowers it by 1.
      return keyHoldCount == 1?true:false;
   }

   public static boolean isKeyIdle() {
      // The counter keeps falling below zero on each consumeKey, hence <= rather than ==.
      return keyHoldCount <= 0?true:false;
   }

   public static int getKey() {
      return keyCurrent;
   }

   public static void setKey(int key) {
      // Compares against the current key, not the pending one, so setting back the current key
      // before consumeKey leaves the other pending key in place.
      if(key != keyCurrent) {
         keyHoldCount = 2;
         keyNext = key;
      }

   }

   public static boolean consumeKey() {
      // Promotes the pending key and reports whether it differed from the previous current key.
      boolean changed = keyCurrent != keyNext;
      keyCurrent = keyNext;
      --keyHoldCount;
      return changed;
   }

   public static void resetFps() {
      if(showFps) {
         long now = System.currentTimeMillis();
         frameCount = 0;
         // Starts a one-second counting window; does nothing while the display is off.
         fpsWindowEnd = now + 1000L;
      }

   }

   public static void updateFps() {
      if(showFps) {
         long now;
         if((now = System.currentTimeMillis()) <= fpsWindowEnd) {
            ++frameCount;
         } else {
            // now - fpsWindowEnd + 1000 is the time since the window started. Example: 45 frames
            // with 1200 ms elapsed gives 45000/1200 = 37.
            fpsValue = (int)((long)(frameCount * 1000) / (now - fpsWindowEnd + 1000L));
            resetFps();
         }
      }

   }

   public static void drawFps(Graphics g, int x, int y, int anchor) {
      if(showFps) {
         int oldColor = g.getColor();
         // Draws in green and then restores the caller's color.
         g.setColor(65280);
         g.drawString(Integer.toString(fpsValue), x, y, anchor);
         g.setColor(oldColor);
      }

   }

   public static void toggleFps() {
      showFps = !showFps;
      resetFps();
   }

   // Parses "NAME: value" lines; "//" starts a comment up to the end of the line.
   public static void loadKeyBindings(String path) {
      // Every binding list is replaced, including the font and MAX_FPS settings, before the file
      // is read.
      for(int i = 0; i < keyBindings.length; ++i) {
         keyBindings[i] = new Vector(1, 1);
      }

      String name = "";
      String value = "";
      int lineStart = 0;
      int colonPos = -1;
      int pos = 0;
      boolean inComment = false;
      byte prev = 0;
      DataInputStream in = null;

      try {
         Class cls = getMidlet().getClass();
         InputStream stream = cls.getResourceAsStream(path);
         in = new DataInputStream(stream);

         while(true) {
            byte ch;
            if((ch = in.readByte()) == 47 && prev == 47) {
               inComment = true;
            } else if(ch == 58 && !inComment) {
               colonPos = pos;
            } else if(ch != 13 && ch != 10) {
               // Before the line's colon, characters feed the name; after it, they feed the value.
               // Spaces are dropped in both.
               if(lineStart > colonPos && ch != 32 && !inComment) {
                  name = (new StringBuffer()).append(name).append(String.valueOf((char)ch)).toString();
               } else if(ch != 32 && !inComment) {
                  value = (new StringBuffer()).append(value).append(String.valueOf((char)ch)).toString();
               }
            } else {
               // A line is stored only if a colon appeared on it after its first character.
               if(lineStart < colonPos && !inComment) {
                  addKeyBinding(name, value);
               }

               inComment = false;
               lineStart = pos + 1;
               name = "";
               value = "";
            }

            prev = ch;
            ++pos;
         }
      } catch (EOFException e) {
         // The file ends by EOFException, so the last line is stored here if it has no trailing
         // newline.
         if(lineStart < colonPos && !inComment) {
            addKeyBinding(name, value);
         }
      } catch (IOException e) {
         ;
      } finally {
         try {
            if(in != null) {
               in.close();
            }
         } catch (IOException e) {
            ;
         }

      }

      boundCount = 0;

      // Only the first 20 names, the real keys, count toward the bound pairs; the settings at 20
      // to 22 are left out.
      for(int i = 0; i < keyCodes.length; ++i) {
         if(keyBindings[i].size() > 0) {
            boundCount += keyBindings[i].size();
         }
      }

      // With no key bindings in the file, the built-in codes and masks are used unchanged.
      if(boundCount == 0) {
         int count = keyCodes.length;
         boundCount = count;
         boundKeys = new int[count];
         boundMasks = new int[count];

         for(int i = 0; i < boundCount; ++i) {
            boundKeys[i] = keyCodes[i];
            boundMasks[i] = keyMasks[i];
         }
      } else {
         boundKeys = new int[boundCount];
         boundMasks = new int[boundCount];
         int target = 0;

         // Each value bound to a name becomes its own key code sharing that name's mask. Example:
         // two GAME_FIRE lines with -5 and 53 map both codes to 0x10000.
         for(int keyIndex = 0; target < boundCount && keyIndex < keyCodes.length; ++keyIndex) {
            int count;
            if((count = countBindings(keyIndex)) > 0) {
               for(int i = 0; i < count; ++i) {
                  boundKeys[target] = getBindingValue(keyIndex, i);
                  boundMasks[target] = keyMasks[keyIndex];
                  ++target;
               }
            }
         }
      }

   }

   private static void addKeyBinding(String key, String value) {
      // Skips the pair while the name or value still is the literal "" set at each line start.
      if(key != "" && value != "" && keyBindings.length >= keyNames.length) {
         String upperKey = key.toUpperCase();

         try {
            for(int i = 0; i < keyNames.length; ++i) {
               // Names match case-insensitively; repeated names add more values, and a value that
               // is not an integer is dropped.
               if(upperKey.equals(keyNames[i])) {
                  int parsed = Integer.parseInt(value);
                  keyBindings[i].addElement(new Integer(parsed));
               }
            }

         } catch (NumberFormatException e) {
            ;
         }
      }
   }

   public static boolean hasBinding(int keyIndex) {
      return keyIndex < keyBindings.length && keyIndex >= 0?(keyBindings[keyIndex].size() > 0?true:false):false;
   }

   private static int countBindings(int keyIndex) {
      // Returns -1, not 0, for an index outside keyNames.
      return keyIndex < keyBindings.length && keyIndex >= 0?keyBindings[keyIndex].size():-1;
   }

   public static int getBinding(int keyIndex) {
      // Returns the first value bound to the name, or 0 when there is none or the index is out of
      // range.
      return keyIndex < keyBindings.length && keyIndex >= 0 && keyBindings[keyIndex].size() > 0?((Integer)keyBindings[keyIndex].elementAt(0)).intValue():0;
   }

   private static int getBindingValue(int keyIndex, int bindingIdx) {
      return keyIndex < keyBindings.length && keyIndex >= 0 && bindingIdx < keyBindings[keyIndex].size() && bindingIdx >= 0?((Integer)keyBindings[keyIndex].elementAt(bindingIdx)).intValue():0;
   }

   public static int getMaskForKey(int keyCode) {

      // Linear search where the first matching pair wins; an unbound code gives mask 0. Example:
      // with the defaults, -5 gives 0x10000.
      for(int i = 0; i < boundCount; ++i) {
         if(boundKeys[i] == keyCode) {
            return boundMasks[i];
         }
      }

      return 0;
   }
}
