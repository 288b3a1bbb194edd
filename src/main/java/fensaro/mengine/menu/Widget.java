/*
 * Provides a tree of layout widgets for menus. Nodes are taken from a fixed pool and share two
 * static arrays for their int and object slots. createRoot clears those arrays and makes the
 * single root, and the create methods append children to a parent in creation order. markDirty
 * flags the root; painting the root runs validate, which repeats three layout passes: pass 1
 * measures bottom-up, pass 2 hands target sizes and spare space top-down, and pass 3 sets
 * positions. Type codes 0 to 7 select built-in layout and paint code; any other code goes to
 * applyLayout and the overridable paintChildren.
 */
package fensaro.mengine.menu;

import fensaro.mengine.AnimatedSprite;
import fensaro.mengine.GameResources;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Widget {
   /**
    * The class that allocate and initPool instantiate. While it is Widget itself, allocate hands
    * out pooled nodes instead of creating new ones.
    */
   protected static Class widgetClass;
   protected static int poolSize;
   /**
    * Index of the next unused pool entry. Entries are not returned one by one; reset rewinds to
    * the start.
    */
   protected static int poolIndex;
   protected static Widget[] pool;
   /**
    * The single tree root. createRoot refuses to make a second one until reset clears this.
    */
   protected static Widget root;
   /**
    * Internal type code: 0 to 7 are built-in kinds, and createNode stores 8 plus the caller's
    * code.
    */
   private int type;
   private Widget parent;
   /**
    * init sets head to the node itself, and each new child links to its parent's head.
    */
   private Widget head;
   private Widget firstChild;
   private Widget nextSibling;
   private boolean dirty;
   private short x;
   private short y;
   /**
    * Size without padding; getWidth and getHeight add the padding.
    */
   private short contentWidth;
   private short contentHeight;
   /**
    * Either 0 or 1. When 1, a group fills its target on both axes, and a column or row fills its
    * target on its cross axis.
    */
   private short stretch;
   /**
    * Flex weights set in pass 1. A positive value lets the parent assign a target size in pass 2.
    */
   private short widthFlex;
   private short heightFlex;
   /**
    * Sizes handed down by the parent in pass 2; only flexible nodes read them.
    */
   private short targetWidth;
   private short targetHeight;
   private short padLeft;
   private short padRight;
   private short padTop;
   private short padBottom;
   /**
    * Bit flags: 4 left, 1 centre and 8 right horizontally; 16 top, 2 centre and 32 bottom
    * vertically.
    */
   private int alignment;
   private boolean visible;
   /**
    * Next free index in intSlots and in objSlots respectively. createRoot resets both to 0.
    */
   private static short poolCursorX;
   private static short poolCursorY;
   private static short intCapacity;
   private static short objCapacity;
   /**
    * Shared slot storage. Each node owns a run of entries starting at its intBase and objBase.
    */
   private static int[] intSlots;
   private static Object[] objSlots;
   boolean enabled = true;
   private short intBase;
   private short objBase;
   /**
    * Screen rectangle of the root, as given to createRoot. Only layoutSingle reads it.
    */
   private short anchorX;
   private short anchorY;
   private short anchorW;
   private short anchorH;
   private Image image;
   /**
    * Receives the width and height written by measureResourceText.
    */
   private static int[] scratch;
   private AnimatedSprite painter;

   static {
      try {
         widgetClass = Class.forName("fensaro.mengine.menu.Widget");
      } catch (Exception e) {
         widgetClass = null;
      }

      // The default pool array starts with empty entries. initPool must fill it before pooled
      // allocation can succeed.
      poolSize = 100;
      poolIndex = 0;
      pool = new Widget[100];
      root = null;
      intCapacity = 4096;
      objCapacity = 128;
      intSlots = new int[intCapacity];
      objSlots = new Object[objCapacity];
      scratch = new int[2];
   }

   protected static final Widget createNode(int type, Widget parent, int intCount, int objCount) {
      // The offset of 8 keeps caller types clear of the built-in codes, so runLayout and paint
      // route them to the default branches.
      return allocate(8 + type, parent, intCount, objCount);
   }

   // Base widgets come from the preallocated pool; subclasses are instantiated on demand.
   private static Widget allocate(int type, Widget parent, int intCount, int objCount) {
      Widget w = null;

      try {
         // MultiTapField's static initializer replaces widgetClass. From then on every node is a new
         // instance of MultiTapField rather than a pooled one.
         if (widgetClass.getName().equals("fensaro.mengine.menu.Widget")) {
            w = pool[poolIndex];
            ++poolIndex;
         } else {
            w = (Widget)widgetClass.newInstance();
         }

         // Pooled objects keep old state, so init must run on every allocation.
         w.init(type, parent, (short)intCount, (short)objCount);
      } catch (Exception e) {
         w = null;
      }

      return w;
   }

   public static final void initPool(int size) {
      // Replaces the pool and drops the root. If creating an instance throws, filling stops and
      // the remaining entries stay null.
      poolSize = size;
      pool = new Widget[poolSize];
      root = null;

      try {
         for(int i = 0; i < poolSize; ++i) {
            pool[i] = (Widget)widgetClass.newInstance();
         }
      } catch (Exception e) {
      }

      try {
         Thread.sleep(15L);
      } catch (Exception e) {
      }

   }

   public static final void reset() {
      // Lets the next createRoot rebuild the tree from the first pooled node. The slot arrays are
      // cleared by createRoot, not here.
      root = null;
      poolIndex = 0;
   }

   protected final Widget getFirstChild() {
      return this.firstChild;
   }

   public final int getType() {
      // Undoes the offset that createNode adds, so built-in types give negative values.
      return this.type - 8;
   }

   public final int getX() {
      return this.x;
   }

   public final int getY() {
      return this.y;
   }

   public final int getWidth() {
      // Outer width: content plus left and right padding, cut to a short.
      return (short)(this.contentWidth + this.padLeft + this.padRight);
   }

   public final int getHeight() {
      return (short)(this.contentHeight + this.padTop + this.padBottom);
   }

   public final void setStretch(int f) {
      if (f == 0 || f == 1) {
         this.stretch = (short)f;
      }

   }

   /**
    * Places the node inside the parent's content box, starting at wX. With none of the three bits
    * set, x is left unchanged. Example: parent content width 100 and padLeft 2, child width 40, wX
    * 10, centred: x = 10 + 30 + 2 = 42.
    */
   private final void alignX(short wX) {
      if ((this.alignment & 4) != 0) {
         this.x = (short)(wX + this.parent.padLeft);
      } else if ((this.alignment & 1) != 0) {
         this.x = (short)(wX + (this.parent.contentWidth - this.getWidth()) / 2 + this.parent.padLeft);
      } else if ((this.alignment & 8) != 0) {
         this.x = (short)(wX + (this.parent.contentWidth - this.getWidth()) + this.parent.padLeft);
      }

   }

   /**
    * Same as alignX on the vertical axis, using the parent's top padding and content height.
    */
   private final void alignY(short wY) {
      if ((this.alignment & 16) != 0) {
         this.y = (short)(wY + this.parent.padTop);
      } else if ((this.alignment & 2) != 0) {
         this.y = (short)(wY + (this.parent.contentHeight - this.getHeight()) / 2 + this.parent.padTop);
      } else if ((this.alignment & 32) != 0) {
         this.y = (short)(wY + (this.parent.contentHeight - this.getHeight()) + this.parent.padTop);
      }

   }

   public final void setPadding(int l, int r, int u, int d) {
      this.padLeft = (short)l;
      this.padRight = (short)r;
      this.padTop = (short)u;
      this.padBottom = (short)d;
   }

   /**
    * In a column (type 3) the vertical part is forced to top, because the column stacks its
    * children itself, and only horizontal bits 1, 4 and 8 are kept. In a row (type 4) the
    * horizontal part is forced to left, and only vertical bits 2, 16 and 32 are kept. Example:
    * flags 3 in a column become 17.
    */
   public final void setAlignment(int flags) {
      if (this.parent != null) {
         switch (this.parent.type) {
            case 3:
               flags = 16 | flags & 13;
               break;
            case 4:
               flags = 4 | flags & 50;
         }
      }

      this.alignment = flags;
   }

   public final void markDirty() {
      // Only the root's flag is read, by validate, so the flag is set on the top of the tree.
      Widget root;
      for(root = this; root.parent != null; root = root.parent) {
      }

      root.dirty = true;
   }

   public final boolean isVisible() {
      return this.visible;
   }

   public final void setVisible(boolean v) {
      this.visible = v;
   }

   protected final void runLayout(int pass) {
      // Pass 1 clears measured and target sizes before the type-specific code rebuilds them;
      // passes 2 and 3 keep them.
      if (pass == 1) {
         this.contentWidth = 0;
         this.contentHeight = 0;
         this.widthFlex = 0;
         this.heightFlex = 0;
         this.targetWidth = 0;
         this.targetHeight = 0;
      }

      switch (this.type) {
         case 0:
            this.layoutSingle(pass);
            break;
         case 1:
            this.layoutStack(pass);
            break;
         case 2:
            this.layoutPassThrough(pass);
            break;
         case 3:
            this.layoutColumn(pass);
            break;
         case 4:
            this.layoutRow(pass);
            break;
         case 5:
            this.measureImage(pass);
            break;
         case 6:
            this.measureText(pass);
            break;
         case 7:
            this.layoutCustom(pass);
            break;
         default:
            this.applyLayout(pass, 0);
      }

   }

   public final void validate() {
      // Only the root does layout. If a round marks the tree dirty again, one more full round
      // runs, capped at two rounds per call.
      if (this.parent == null) {
         int i = 0;

         while(this.dirty && i < 2) {
            this.dirty = false;
            this.runLayout(1);
            this.runLayout(2);
            this.runLayout(3);
            ++i;
         }
      }
   }

   public final void paint(Graphics g) {
      // Every node calls validate, but it does nothing below the root, so layout runs at most once
      // per paint of the root.
      this.validate();
      if (this.visible) {
         switch (this.type) {
            case 0:
               this.paintOnlyChild(g);
               break;
            case 1:
               this.paintStack(g);
               break;
            case 2:
               this.paintFirstChild(g);
               break;
            case 3:
               this.paintColumn(g);
               break;
            case 4:
               this.paintRow(g);
               break;
            case 5:
               this.paintImage(g);
               break;
            case 6:
               // Disabled text is not drawn, but it still takes up its measured space.
               if (this.enabled) {
                  this.paintText(g);
               }
               break;
            case 7:
               this.paintCustom(g);
               break;
            default:
               this.paintChildren(g);
         }
      }

   }

   /**
    * Pooled nodes are reused, so links, geometry, image, painter and flags are reset here.
    */
   private void init(int type, Widget parent, short intCount, short objCount) {
      // Links, geometry, flags and image are reset here because pooled nodes are reused.
      this.parent = null;
      this.firstChild = null;
      this.nextSibling = null;
      this.dirty = true;
      this.x = 0;
      this.y = 0;
      this.contentWidth = 0;
      this.contentHeight = 0;
      this.stretch = 0;
      this.widthFlex = 0;
      this.heightFlex = 0;
      this.targetWidth = 0;
      this.targetHeight = 0;
      this.padLeft = 0;
      this.padRight = 0;
      this.padTop = 0;
      this.padBottom = 0;
      this.anchorX = 0;
      this.anchorY = 0;
      this.anchorW = 0;
      this.anchorH = 0;
      this.image = null;
      this.painter = null;
      this.type = type;
      this.head = this;
      // Children are appended at the end of the sibling list, so layout and paint follow creation
      // order.
      if (parent != null) {
         this.parent = parent.head;
         if (this.parent.firstChild == null) {
            this.parent.firstChild = this;
         } else {
            Widget w;
            for(w = this.parent.firstChild; w.nextSibling != null; w = w.nextSibling) {
            }

            w.nextSibling = this;
         }
      }

      // Centre on both axes, adjusted to the parent's type; this must come after parent is linked
      // for the adjustment to apply.
      this.setAlignment(3);
      this.visible = true;
      this.enabled = true;
      // Slot bases stay invalid when the shared slot arrays are full.
      this.intBase = -32768;
      this.objBase = -32768;
      // Slots are handed out in order from the shared arrays and reclaimed only when createRoot
      // resets the cursors. Example: after the root (0 slots), a row (1 int slot) gets intBase 0
      // and a text widget (3) gets intBase 1, leaving the cursor at 4.
      if (poolCursorX + intCount < intCapacity && poolCursorY + objCount < objCapacity) {
         this.intBase = poolCursorX;
         this.objBase = poolCursorY;
         poolCursorX = (short)(poolCursorX + intCount);
         poolCursorY = (short)(poolCursorY + objCount);
      }

   }

   protected final int getIntSlot(int index) {
      // The index is relative to this node's base and should stay below the count given at
      // creation.
      return intSlots[this.intBase + index];
   }

   protected final Object getObjSlot(int index) {
      return objSlots[this.objBase + index];
   }

   protected final void setIntSlot(int index, int value) {
      intSlots[this.intBase + index] = value;
   }

   protected final void setObjSlot(int index, Object value) {
      objSlots[this.objBase + index] = value;
   }

   public final void setEnabled(boolean v) {
      this.enabled = v;
   }

   protected final void addIntSlot(int index, int value) {
      intSlots[this.intBase + index] += value;
   }

   public static final Widget createRoot(int x, int y, int width, int height) {
      // Returns null while a root exists. Zeroing both arrays means every new node starts with
      // zeroed slots.
      if (root != null) {
         return null;
      } else {
         poolCursorX = 0;
         poolCursorY = 0;

         for(int i = 0; i < intCapacity; ++i) {
            intSlots[i] = 0;
         }

         for(int i = 0; i < objCapacity; ++i) {
            objSlots[i] = null;
         }

         Widget w;
         (w = allocate(0, null, 0, 0)).setAnchor(x, y, width, height);
         root = w;
         return w;
      }
   }

   private void setAnchor(int x, int y, int width, int height) {
      this.anchorX = (short)x;
      this.anchorY = (short)y;
      this.anchorW = (short)width;
      this.anchorH = (short)height;
      // Marks only this node. For the root, that is the flag validate checks.
      this.dirty = true;
   }

   private void layoutSingle(int pass) {
      switch (pass) {
         case 1:
            // Content is the anchor rectangle minus padding. A flexible child is later stretched
            // to fill it.
            this.contentWidth = (short)(this.anchorW - this.padLeft - this.padRight);
            this.contentHeight = (short)(this.anchorH - this.padTop - this.padBottom);
            if (this.firstChild != null) {
               this.firstChild.runLayout(1);
            }
            break;
         case 2:
            if (this.firstChild != null) {
               if (this.firstChild.heightFlex > 0) {
                  this.firstChild.targetHeight = this.contentHeight;
               }

               if (this.firstChild.widthFlex > 0) {
                  this.firstChild.targetWidth = this.contentWidth;
               }

               this.firstChild.runLayout(2);
            }
            break;
         case 3:
            // Only a parentless node takes its position from the anchor; any other node was placed
            // by its parent's alignX and alignY.
            if (this.parent == null) {
               this.x = this.anchorX;
               this.y = this.anchorY;
            }

            if (this.firstChild != null) {
               this.firstChild.alignX(this.x);
               this.firstChild.alignY(this.y);
               this.firstChild.runLayout(3);
            }
      }

   }

   private void paintOnlyChild(Graphics g) {
      if (this.firstChild != null) {
         this.firstChild.paint(g);
      }

   }

   public static final Widget createGroup(Widget parent) {
      Widget root;
      (root = allocate(1, parent, 0, 0)).resetFillMode();
      return root;
   }

   private void resetFillMode() {
      this.stretch = 0;
   }

   /**
    * Without stretch, the group is as large as its largest child. With stretch it reports flex 1
    * on both axes, skips measuring its children, and in pass 2 takes the target size from its
    * parent.
    */
   private void layoutStack(int pass) {
      Widget w;
      switch (pass) {
         case 1:
            this.widthFlex = this.stretch;
            this.heightFlex = this.stretch;

            for(w = this.firstChild; w != null; w = w.nextSibling) {
               w.runLayout(1);
               if (this.stretch == 0) {
                  this.contentWidth = (short)Math.max(this.contentWidth, w.getWidth());
                  this.contentHeight = (short)Math.max(this.contentHeight, w.getHeight());
               }
            }
            break;
         case 2:
            if (this.stretch > 0) {
               this.contentWidth = this.targetWidth;
               this.contentHeight = this.targetHeight;
            }

            for(w = this.firstChild; w != null; w = w.nextSibling) {
               if (w.widthFlex > 0) {
                  w.targetWidth = this.contentWidth;
               }

               if (w.heightFlex > 0) {
                  w.targetHeight = this.contentHeight;
               }

               w.runLayout(2);
            }
            break;
         case 3:
            for(w = this.firstChild; w != null; w = w.nextSibling) {
               w.alignX(this.x);
               w.alignY(this.y);
               w.runLayout(3);
            }
      }

   }

   private void paintStack(Graphics g) {
      for(Widget w = this.firstChild; w != null; w = w.nextSibling) {
         w.paint(g);
      }

   }

   public static final Widget createStack(Widget parent) {
      Widget root;
      // Type 2, laid out by layoutPassThrough.
      return (root = allocate(2, parent, 0, 0));
   }

   /**
    * Always flexible on both axes and sized only by the parent's target. It never measures its
    * child, so inside a parent that sets no target it stays 0 by 0.
    */
   private void layoutPassThrough(int pass) {
      switch (pass) {
         case 1:
            this.widthFlex = 1;
            this.heightFlex = 1;
            if (this.firstChild != null) {
               this.firstChild.runLayout(1);
            }
            break;
         case 2:
            this.contentWidth = this.targetWidth;
            this.contentHeight = this.targetHeight;
            if (this.firstChild != null) {
               if (this.firstChild.widthFlex > 0) {
                  this.firstChild.targetWidth = this.contentWidth;
               }

               if (this.firstChild.heightFlex > 0) {
                  this.firstChild.targetHeight = this.contentHeight;
               }

               this.firstChild.runLayout(2);
            }
            break;
         case 3:
            if (this.firstChild != null) {
               this.firstChild.alignX(this.x);
               this.firstChild.alignY(this.y);
               this.firstChild.runLayout(3);
            }
      }

   }

   private void paintFirstChild(Graphics g) {
      Widget firstChild;
      if ((firstChild = this.firstChild) != null) {
         firstChild.paint(g);
      }

   }

   public static final Widget createColumn(Widget parent) {
      Widget root;
      (root = allocate(3, parent, 1, 0)).resetFillModeColumn();
      return root;
   }

   private void resetFillModeColumn() {
      this.stretch = 0;
   }

   // Int slot 0 holds the sum of the children's height flex weights.
   private void layoutColumn(int pass) {
      Widget w;
      int y;
      switch (pass) {
         case 1:
            this.setIntSlot(0, 0);
            this.widthFlex = this.stretch;

            // Heights add up; width is the widest child unless stretch makes the column take its
            // target width. Any flexible child makes the column itself vertically flexible.
            for(w = this.firstChild; w != null; w = w.nextSibling) {
               w.runLayout(1);
               if (w.heightFlex > 0) {
                  this.heightFlex = 1;
                  this.addIntSlot(0, w.heightFlex);
               }

               if (this.widthFlex == 0) {
                  this.contentWidth = (short)Math.max(this.contentWidth, w.getWidth());
               }

               this.contentHeight = (short)(this.contentHeight + w.getHeight());
            }
            break;
         case 2:
            int plus = 0;
            y = 0;
            if (this.widthFlex > 0) {
               this.contentWidth = this.targetWidth;
            }

            // Spare height is shared by weight, and the remainder goes to the first flexible
            // children one pixel each. Example: target 100, content 70, weights 1 and 3 give free
            // space 30, share 7, remainder 2: the children get 8 and 22 extra pixels.
            if (this.getIntSlot(0) > 0) {
               int freeSpace = Math.max(0, this.targetHeight - this.contentHeight);
               plus = freeSpace / this.getIntSlot(0);
               y += freeSpace % this.getIntSlot(0);
               this.contentHeight = (short)Math.max(this.contentHeight, (int)this.targetHeight);
            }

            for(w = this.firstChild; w != null; w = w.nextSibling) {
               if (w.widthFlex > 0) {
                  w.targetWidth = this.contentWidth;
               }

               if (w.heightFlex > 0) {
                  // Each flexible child gets weight times the share on top of its measured height,
                  // plus one extra pixel while y, holding the remainder, is still positive.
                  w.targetHeight = (short)(w.contentHeight + (int)w.heightFlex * plus + (y > 0 ? 1 : 0));
                  --y;
               }

               w.runLayout(2);
            }
            break;
         case 3:
            // Children are stacked downward from the column's y; each sits at the running total of
            // the heights above it.
            y = this.y;

            for(w = this.firstChild; w != null; w = w.nextSibling) {
               w.alignX(this.x);
               w.alignY((short)y);
               y = (short)(y + w.getHeight());
               w.runLayout(3);
            }
      }

   }

   private void paintColumn(Graphics g) {
      for(Widget w = this.firstChild; w != null; w = w.nextSibling) {
         w.paint(g);
      }

   }

   public static final Widget createRow(Widget parent) {
      Widget root;
      (root = allocate(4, parent, 1, 0)).resetFillModeRow();
      return root;
   }

   private void resetFillModeRow() {
      this.stretch = 0;
   }

   // Int slot 0 holds the sum of the children's width flex weights.
   private void layoutRow(int pass) {
      int y;
      switch (pass) {
         case 1:
            this.setIntSlot(0, 0);
            this.heightFlex = this.stretch;

            // Widths add up; height is the tallest child unless stretch makes the row take its
            // target height. Any flexible child makes the row itself horizontally flexible.
            for(Widget w = this.firstChild; w != null; w = w.nextSibling) {
               w.runLayout(1);
               if (w.widthFlex > 0) {
                  this.widthFlex = 1;
                  this.addIntSlot(0, w.widthFlex);
               }

               this.contentWidth = (short)(this.contentWidth + w.getWidth());
               if (this.heightFlex == 0) {
                  this.contentHeight = (short)Math.max(this.contentHeight, w.getHeight());
               }
            }
            break;
         case 2:
            y = 0;
            if (this.heightFlex > 0) {
               this.contentHeight = this.targetHeight;
            }

            // Here y holds the whole share per weight unit, and the remainder is not handed out.
            // Example: target 100, content 70, weights 1 and 3 give a share of 7: the children
            // grow by 7 and 21, and the last 2 pixels stay after the last child.
            if (this.getIntSlot(0) > 0) {
               int freeSpace = Math.max(0, this.targetWidth - this.contentWidth);
               y = freeSpace / this.getIntSlot(0);
               this.contentWidth = (short)Math.max(this.contentWidth, (int)this.targetWidth);
            }

            for(Widget w = this.firstChild; w != null; w = w.nextSibling) {
               if (w.widthFlex > 0) {
                  w.targetWidth = (short)(w.contentWidth + (int)w.widthFlex * y);
               }

               if (w.heightFlex > 0) {
                  w.targetHeight = this.contentHeight;
               }

               w.runLayout(2);
            }
            break;
         case 3:
            // Children run left to right from the row's x; each sits at the running total of the
            // widths before it.
            int x = this.x;

            for(Widget w = this.firstChild; w != null; w = w.nextSibling) {
               w.alignX((short)x);
               w.alignY(this.y);
               x = (short)(x + w.getWidth());
               w.runLayout(3);
            }
      }

   }

   private void paintRow(Graphics g) {
      for(Widget w = this.firstChild; w != null; w = w.nextSibling) {
         w.paint(g);
      }

   }

   public static final Widget createImage(Widget parent, int resIndex) {
      Widget root;
      (root = allocate(5, parent, 0, 0)).loadImage(resIndex);
      return root;
   }

   private void loadImage(int index) {
      this.image = GameResources.getImage(index);
   }

   private void measureImage(int pass) {
      switch (pass) {
         case 1:
            // Only pass 1 sets the size, since an image never flexes.
            this.contentWidth = (short)this.image.getWidth();
            this.contentHeight = (short)this.image.getHeight();
         default:
      }
   }

   private void paintImage(Graphics g) {
      g.drawImage(this.image, this.x + this.padLeft, this.y + this.padTop, 0);
   }

   public static final Widget createText(Widget parent, int textIndex) {
      Widget root;
      (root = allocate(6, parent, 3, 0)).setItemText(102, textIndex);
      root.setTextFont(1);
      return root;
   }

   public final void setTextPointer(int index) {
      this.setIntSlot(1, index);
   }

   public final void setItemText(int tableIndex, int strIndex) {
      // Resolves the table entry to an offset once and stores it, so painting does no lookup.
      this.setTextPointer(GameResources.readOffsetEntry(tableIndex, strIndex));
   }

   public final void setLabelFont(int fontIndex) {
      this.setTextFont(fontIndex);
   }

   public final void setTextFont(int fontIndex) {
      this.setIntSlot(2, fontIndex);
   }

   private void measureText(int pass) {
      switch (pass) {
         case 1:
            // The font index is global in GameResources, so it is switched for measuring and then
            // restored, leaving other text unaffected.
            int oldType = GameResources.getFontIndex();
            GameResources.setFontIndex(this.getIntSlot(2));
            GameResources.measureResourceText(this.getIntSlot(1), scratch);
            this.contentWidth = (short)scratch[0];
            this.contentHeight = (short)scratch[1];
            GameResources.setFontIndex(oldType);
         default:
      }
   }

   private void paintText(Graphics g) {
      // Same switch and restore of the global font as in measureText, so painting uses the
      // widget's own font.
      int oldType = GameResources.getFontIndex();
      GameResources.setFontIndex(this.getIntSlot(2));
      GameResources.drawResourceText(g, this.getIntSlot(1), this.x + this.padLeft, this.y + this.padTop, 0);
      GameResources.setFontIndex(oldType);
   }

   public static final Widget createCustom(Widget parent, AnimatedSprite sprite) {
      Widget root;
      (root = allocate(7, parent, 0, 0)).painter = sprite;
      return root;
   }

   public final AnimatedSprite getPainter() {
      return this.painter;
   }

   private void layoutCustom(int pass) {
      switch (pass) {
         case 1:
            this.contentWidth = (short)this.painter.width;
            this.contentHeight = (short)this.painter.height;
            break;
         case 3:
            this.painter.setPosition(this.x + this.padLeft, this.y + this.padTop);
      }

   }

   private void paintCustom(Graphics g) {
      this.painter.drawSprite(g);
   }

   /**
    * Layout for subclass types: the node wraps its first child. Pass 1 takes the child's outer
    * size and flexibility, pass 2 grows to any larger target and passes it on, and pass 3
    * positions the child.
    */
   private final void applyLayout(int pass, int extra) {
      switch (pass) {
         case 1:
            if (this.firstChild != null) {
               this.firstChild.runLayout(1);
               if (this.firstChild.widthFlex > 0) {
                  this.widthFlex = 1;
               }

               if (this.firstChild.heightFlex > 0) {
                  this.heightFlex = 1;
               }

               this.contentWidth = (short)this.firstChild.getWidth();
               this.contentHeight = (short)this.firstChild.getHeight();
            }
            break;
         case 2:
            if (this.widthFlex != 0) {
               this.contentWidth = (short)Math.max(this.contentWidth, this.targetWidth);
            }

            if (this.heightFlex != 0) {
               this.contentHeight = (short)Math.max(this.contentHeight, this.targetHeight);
            }

            if (this.firstChild != null) {
               if (this.firstChild.widthFlex > 0) {
                  this.firstChild.targetWidth = this.contentWidth;
               }

               if (this.firstChild.heightFlex > 0) {
                  this.firstChild.targetHeight = this.contentHeight;
               }

               this.firstChild.runLayout(2);
            }

            return;
         case 3:
            if (this.firstChild != null) {
               this.firstChild.alignX(this.x);
               this.firstChild.alignY(this.y);
               this.firstChild.runLayout(3);
            }
            break;
         default:
      }

   }

   /**
    * Default paint for subclass types draws only the first child; later siblings are not drawn.
    * MultiTapField overrides this.
    */
   protected void paintChildren(Graphics g) {
      Widget firstChild;
      if ((firstChild = this.firstChild) != null) {
         firstChild.paint(g);
      }

   }
}
