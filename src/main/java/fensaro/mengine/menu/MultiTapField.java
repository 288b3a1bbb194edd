/*
 * Builds and drives a short text field typed with phone-style key presses. createField puts a row,
 * a padded spacer row and a text widget under a node of type 6, and points the text widget at a
 * byte buffer in resource 0. handleKey edits that zero-terminated buffer in place. It keeps the
 * pending key, the time of the last edit and a case toggle in the node's int slots.
 * paintWithCursor reads the same slots to place an underline after the text.
 */
package fensaro.mengine.menu;

import fensaro.mengine.GameCanvas;
import fensaro.mengine.GameResources;

import javax.microedition.lcdui.Graphics;

public final class MultiTapField extends Widget {
   // Makes the widget factory instantiate this class instead of the base class.
   static {
      try {
         // If the lookup fails, widgetClass is null and Widget.allocate catches the resulting
         // exception and returns null for every node.
         Widget.widgetClass = Class.forName("fensaro.mengine.menu.MultiTapField");
      } catch (Exception e) {
         Widget.widgetClass = null;
      }

   }

   /**
    * Widget.paint sends nodes of subclass types here. Only the type-6 node made by createField
    * draws its tree plus the cursor; other types draw nothing.
    */
   protected final void paintChildren(Graphics g) {
      switch (this.getType()) {
         case 6:
            this.paintWithCursor(g);
         default:
      }
   }

   public static final Widget createField(Widget parent) {
      // Passing type 6 stores 14 internally, so layout goes to Widget.applyLayout and painting to
      // paintChildren. The node reserves 4 int slots and 1 object slot.
      Widget root = Widget.createNode(6, parent, 4, 1);
      Widget row = Widget.createRow(root);
      Widget spacer = Widget.createRow(row);
      spacer.setPadding(0, 0, GameResources.getFontHeight(0), 0);
      // Object slot 0 keeps the text widget, so setFieldFont and paintWithCursor can reach it
      // without walking the tree.
      root.setObjSlot(0, Widget.createText(row, 211));
      root.setPadding(0, 5, 0, 0);
      // A zero byte at the start of the buffer empties the field; handleKey writes the same
      // terminator after each character.
      GameResources.getResource(0)[GameResources.readOffsetEntry(102, 211)] = 0;
      return root;
   }

   public final void setFieldFont(int fontIndex) {
      Widget w = (Widget)this.getObjSlot(0);
      w.setTextFont(fontIndex);
   }

   // Multi-tap text entry: repeated presses of the same key within 1500 ms cycle through its characters.
   public final void handleKey(int keyCode) {
      // Int slot 0 packs 100 times the character index plus the key number, with 99 as the key
      // when nothing is pending. Slot 1 is the time of the last edit and slot 2 the case toggle.
      // Example: 203 means key 3 is pending on its second character.
      int previousKey = this.getIntSlot(0);
      int lastInput = this.getIntSlot(1);
      int direction = this.getIntSlot(2);
      byte[] strings = GameResources.getResource(0);
      int selPos = previousKey % 100;
      int curChar = previousKey / 100;
      boolean select = selPos == 99;
      // createRoot zeroes all slots, so a zero time means no key has been pressed since the field
      // was built.
      if (lastInput == 0) {
         select = true;
         selPos = 99;
         curChar = 0;
      }

      // Elapsed milliseconds since the last edit.
      int keyCodeInt = (int)GameCanvas.lastFrameTime - lastInput;
      // After 1500 ms the pending character is committed, so the next press appends rather than
      // replaces.
      if (keyCodeInt > 1500 && curChar != 0) {
         select = true;
         selPos = 99;
         curChar = 0;
      }

      int offset = GameResources.readOffsetEntry(102, 211);
      int len = GameResources.getStringLength(offset);
      // 16384 deletes the last character by moving the terminator one byte back. On an empty field
      // nothing changes.
      if (keyCode == 16384) {
         if (len > 0) {
            strings[offset + len - 1] = 0;
            selPos = 99;
            curChar = 0;
            this.setIntSlot(1, (int)GameCanvas.lastFrameTime);
            this.markDirty();
         }
      } else if (keyCode == 32768) {
         // 32768 flips the case toggle. From its starting value of 0, the first press makes it 1,
         // which turns upper case on.
         direction = direction > 0 ? -1 : 1;
      } else if (16 <= keyCode && keyCode <= 8192) {
         // Key codes are single bits, from 16 for key 0 up to 8192 for key 9.
         int selKey = 99;
         switch (keyCode) {
            case 16:
               selKey = 0;
               break;
            case 32:
               selKey = 1;
               break;
            case 64:
               selKey = 2;
               break;
            case 128:
               selKey = 3;
               break;
            case 256:
               selKey = 4;
               break;
            case 512:
               selKey = 5;
               break;
            case 1024:
               selKey = 6;
               break;
            case 2048:
               selKey = 7;
               break;
            case 4096:
               selKey = 8;
               break;
            case 8192:
               selKey = 9;
         }

         // Pressing the pending key again advances its character index from 1 to 5 and back to 1;
         // a different key starts at index 1 and appends. Example: key 2 pressed twice within 1500
         // ms first writes its first character at the end, then overwrites it with the second.
         if (keyCodeInt <= 1500 || curChar == 0) {
            if (selPos == selKey) {
               curChar = curChar % 5 + 1;
            } else {
               selPos = selKey;
               curChar = 1;
               select = true;
            }
         }

         int charOffset = GameResources.readOffsetEntry(102, 212);

         int baseIndex;
         // The character table has 5 bytes per key, at 5 * key + index - 1. Spaces are skipped by
         // advancing the index, 5 wrapping to 1, which is stored for the next press.
         for(baseIndex = strings[charOffset + 5 * selKey + curChar - 1]; baseIndex == 32; baseIndex = strings[charOffset + 5 * selKey + curChar - 1]) {
            curChar = curChar % 5 + 1;
         }

         // The write index is len when appending and len - 1 when replacing. A character written
         // at index 0, or with the toggle on, is upper-cased.
         if (len + (select ? 0 : -1) == 0 || direction > 0) {
            baseIndex = String.valueOf((char)baseIndex).toUpperCase().charAt(0);
         }

         // Capping at 7 keeps the text at 8 bytes plus the terminator. Once the field is full,
         // each new key overwrites the last character.
         int indexCapped = Math.min(len + (select ? 0 : -1), 7);
         strings[offset + indexCapped] = (byte)baseIndex;
         strings[offset + indexCapped + 1] = 0;
         this.markDirty();
         this.setIntSlot(1, (int)GameCanvas.lastFrameTime);
      }

      // Re-pack the pending key and character index for the next call.
      this.setIntSlot(0, 100 * curChar + selPos);
      this.setIntSlot(2, direction);
   }

   private final void paintWithCursor(Graphics g) {
      this.getFirstChild().paint(g);
      // The underline is drawn only while int slot 3 is not negative; createRoot leaves it at 0.
      if (this.getIntSlot(3) >= 0) {
         Widget child = (Widget)this.getObjSlot(0);
         int cursorX = child.getX() + child.getWidth();
         int cursorY = child.getY() + child.getHeight() + 1;
         // While a character is still pending (within 1500 ms), the 5-pixel underline moves left
         // so that it sits under that character instead of after the text.
         int delta = (int)GameCanvas.lastFrameTime - this.getIntSlot(1);
         int previousIndex = this.getIntSlot(0) / 100;
         if (delta <= 1500 && previousIndex != 0) {
            cursorX -= 5;
         }

         g.setColor(0);
         g.drawLine(cursorX, cursorY, cursorX + 5, cursorY);
      }
   }
}
