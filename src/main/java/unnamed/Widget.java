/*
 * Builds, lays out and paints a tree of pooled widgets for a Java ME screen. Widgets come from a
 * static preallocated pool and link through parent, first-child and next-sibling fields, while
 * each widget's extra ints and objects live in static stores handed out by cursor. The root's
 * validate runs three passes over the tree: pass 1 measures sizes bottom-up and records which
 * nodes stretch, pass 2 pushes minimum sizes down to stretching children, and pass 3 places each
 * child from its parent's origin and its alignment flags. Call order is preallocate, then
 * createRoot, then the create methods on that root or its descendants, and reset before building a
 * new tree.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Widget {
	public static Class poolClass;
	public static int poolSize;
	public static int poolNext;
	public static Widget[] pool;
	public static Widget currentRoot;
	/**
	 * Internal kinds 0-7 pick the root, stack, fill, flow, column, image, sized item and drawable
	 * routines; kinds made by create are 8 or more and fall through to layoutSingle and paintAll.
	 */
	private int kind;
	private Widget parent;
	/**
	 * Set to this in init and never changed, so parentWidget.root in init is the parent widget
	 * itself.
	 */
	private Widget root;
	public Widget firstChild;
	private Widget nextSibling;
	private boolean dirty; // Global dirty flag (only root)
	public short x;
	public short y;
	private short width;
	private short height;
	private short expandMode; // 1 - full size, 0 - from content (block) 
	/**
	 * Nonzero after pass 1 when the node stretches horizontally; flow and column parents also use
	 * the value as a weight.
	 */
	private short hasWidthWeight;
	private short hasHeightWeight;
	/**
	 * Target size a parent hands down in pass 2 to a child that stretches.
	 */
	private short minWidth;
	private short minHeight;
	/**
	 * Horizontal extent adds marginLeft and marginTop with content x offset marginLeft; vertical
	 * extent adds marginRight and marginBottom with content y offset marginRight.
	 */
	private short marginLeft;
	private short marginTop;
	private short marginRight;
	private short marginBottom;
	/**
	 * Bits 0x04 left, 0x01 centre, 0x08 right, 0x10 top, 0x02 middle, 0x20 bottom; each axis takes
	 * the first set bit in that order, and with none set the position is left unchanged.
	 */
	private int layoutFlags;

	public boolean visible;
	/**
	 * Bump-allocation cursors into intStore and refStore; only createRoot rewinds them.
	 */
	private static short intCursor;
	private static short refCursor;
	private static short intPoolSize;
	private static short refPoolSize;
	private static int[] intStore;
	private static Object[] refStore;
	/**
	 * Start of this widget's slice in the stores, or -0x8000 when allocation failed, so any access
	 * then throws ArrayIndexOutOfBoundsException.
	 */
	private short intBase;
	private short refBase;
	private short reqX, reqY, reqWidth, reqHeight; // for root only
	
	private Image image;
	/**
	 * Shared out buffer receiving a measured width and height.
	 */
	private static int[] scratchInts;
	
	// The drawable
	private AnimatedSprite drawable;
	
	static {
		// If the class lookup fails, poolClass stays null and every createInstance call catches
		// the resulting exception and returns null.
		try {
			poolClass = Class.forName("unnamed.Widget");
		} catch (Exception e) {
			poolClass = null;
		}
		poolNext = 0;
		poolSize = 100;
		pool = new Widget[poolSize];
		currentRoot = null;
		// 4096 int slots and 128 reference slots shared by all widgets of the current tree.
		intPoolSize = 4096;
		refPoolSize = 128;
		intStore = new int[intPoolSize];
		refStore = new Object[refPoolSize];
		scratchInts = new int[2];
	}
	
	public static Widget create(int kind, Widget parentWidget, int intSize, int refSize) {
		// Public kinds are shifted by 8 so they never hit the internal kinds; getKind undoes the
		// shift, e.g. create(2, ...) stores 10 and getKind returns 2.
		return createInstance(8 + kind, parentWidget, intSize, refSize);
	}
	
	private static Widget createInstance(int kind, Widget parentWidget, int intSize, int refSize) {
		Widget widget = null;
		try {
			// When the pool class resolves as Widget, widgets are taken from the preallocated array in
			// order. The array slots must have been filled by preallocate first, and poolNext is
			// only rewound by reset.
			if (poolClass.getName().equals("unnamed.Widget")) {
				// Running past the array end or reading an empty slot throws, and the catch below
				// turns either into a null result.
				widget = pool[poolNext];
				poolNext++;
			} else {
				widget = (Widget)poolClass.newInstance();
			}
			
			widget.init(kind, parentWidget, (short)intSize, (short)refSize);
		} catch (Exception e) {
			widget = null;
		}
		return widget;
	}
	
	public static void preallocate(int size) {
		poolSize = size;
		pool = new Widget[poolSize];
		currentRoot = null;

		try {
			// If newInstance throws, filling stops and the remaining slots stay null.
			for (int i = 0; i < poolSize; i++) {
				pool[i] = (Widget)poolClass.newInstance();
			}
		} catch (Exception e) { }

		// Requests a collection and pauses 50 ms; poolNext is left as it was.
		System.gc();
		try { Thread.sleep(50); } catch (Exception e) { }
	}
	
	public static void reset() {
		// Clearing currentRoot lets createRoot build a new tree; pooled widgets are reinitialised
		// by init and the stores are cleared by createRoot.
		currentRoot = null;
		poolNext = 0;
	}
	
	public final int getKind() {
		return kind - 8;
	}
	
	public final int getTotalWidth() {
		// Example: width 40, marginLeft 2, marginTop 3 gives 45; the short cast wraps past 32767.
		return (short)(width + marginLeft + marginTop);
	}
	
	public final int getTotalHeight() {
		return (short)(height + marginRight + marginBottom);
	}
	
	public final void setExpandMode(int mode) {
		// Any other value is ignored and the current mode kept.
		if (mode == 0 || mode == 1) {
			expandMode = (short)mode;
		}
	}
	
	private final void alignX(short x) {
		// The x argument is the parent's origin or a running cursor; centre example: x 10,
		// parent.width 100, total width 40, parent.marginLeft 2 gives 10 + 30 + 2 = 42, with odd
		// gaps truncated by the division.
		if ((layoutFlags & 0x04) != 0) { // left
			this.x = (short)(x + parent.marginLeft);
		} else if ((layoutFlags & 0x01) != 0) { // center
			this.x = (short)(x + (parent.width - getTotalWidth()) / 2 + parent.marginLeft);
		} else if ((layoutFlags & 0x08) != 0) { // right
			this.x = (short)(x + (parent.width - getTotalWidth()) + parent.marginLeft);
		}
	}
	
	private final void alignY(short y) {
		// Vertical counterpart of alignX, offsetting by parent.marginRight.
		if ((layoutFlags & 0x10) != 0) { // top
			this.y = (short)(y + parent.marginRight);
		} else if ((layoutFlags & 0x02) != 0) { // middle
			this.y = (short)(y + (parent.height - getTotalHeight()) / 2 + parent.marginRight);
		} else if ((layoutFlags & 0x20) != 0) { // bottom
			this.y = (short)(y + (parent.height - getTotalHeight()) + parent.marginRight);
		}
	}	
	
	public final void setMargins(int left, int top, int right, int bottom) {
		marginLeft = (short)left;
		marginTop = (short)top;
		marginRight = (short)right;
		marginBottom = (short)bottom;
	}
	
	public final void setLayoutFlags(int flags) {
		// Under a flow (internal kind 3) the horizontal bits stay and top is forced; under a
		// column (kind 4) the vertical bits stay and left is forced, e.g. flags 3 becomes 0x11 or
		// 0x06.
		if (parent != null) {
			switch (parent.kind) {
			case 3:
				flags = (flags & (0x01 | 0x04 | 0x08)) | 0x10;
				break;
			case 4:
				flags = (flags & (0x02 | 0x20 | 0x10)) | 0x04;
				break;
			}
		}
		layoutFlags = flags;
	}
	
	public final void markRootDirty() {
		// Find root
		Widget widget = this;
		// validate acts only on the node with no parent, so the flag must be set there for a
		// change in a child to take effect.
		while (widget.parent != null) {
			widget = widget.parent;
		}
		widget.dirty = true;
	}
	
	private void layoutPass(int layoutPass) {
		// Measured sizes and stretch state restart each validate; margins and flags persist.
		if (layoutPass == 1) {
			width = 0;
			height = 0;
			hasWidthWeight = 0;
			hasHeightWeight = 0;
			minWidth = 0;
			minHeight = 0;
		}
		
		switch (kind) {
		default:
			layoutSingle(layoutPass);
			break;

		case 0:
			layoutPhase(layoutPass);
			break;
		case 1:
			layoutOverlay(layoutPass);
			break;
		case 2:
			layoutFill(layoutPass);
			break;
		case 3:
			layoutFlow(layoutPass);
			break;
		case 4:
			layoutColumn(layoutPass);
			break;
		case 5:
			layoutImage(layoutPass);
			break;
		case 6:
			layoutCanvasItem(layoutPass);
			break;
		case 7:
			layoutDrawable(layoutPass);
			break;
		}
	}
	
	public final void validate() {
		if (parent == null) {
			int numPasses = 0;
			// dirty is cleared before the passes, so a markRootDirty during them causes one more
			// run; after two runs the flag stays set for the next validate.
			while (dirty && numPasses < 2) {
				dirty = false;
				layoutPass(1);
				layoutPass(2);
				layoutPass(3);
				numPasses++;
			}
		}
	}
	
	public final void paint(Graphics g) {
		// Children reach validate through recursive paint, but only the root acts there.
		validate();
		// An invisible widget skips its whole subtree.
		if (!visible) {
			return;
		}
		
		switch (kind) {
		default:
			paintAll(g);
			break;
			
		case 0:
			paintChild(g);
			break;
		case 1:
			paintChildren(g);
			break;
		case 2:
			paintFirstChild(g);
			break;
		case 3:
			paintFlow(g);
			break;
		case 4:
			paintColumn(g);
			break;
		case 5:
			paintImage(g);
			break;
		case 6:
			paintCanvasItem(g);
			break;
		case 7:
			paintDrawable(g);
			break;
		}
	}
	
	private void init(int kind, Widget parentWidget, short intSize, short refSize) {
		// Every field is reset because widgets are reused from the pool.
		parent = null;
		firstChild = null;
		nextSibling = null;
		dirty = true;
		x = 0;
		y = 0;
		width = 0;
		height = 0;
		expandMode = 0;
		hasWidthWeight = 0;
		hasHeightWeight = 0;
		minWidth = 0;
		minHeight = 0;
		marginLeft = 0;
		marginTop = 0;
		marginRight = 0;
		marginBottom = 0;
		reqX = 0;
		reqY = 0;
		reqWidth = 0;
		reqHeight = 0;
		image = null;
		drawable = null;
		this.kind = kind;
		root = this;
		
		if (parentWidget != null) {
			parent = parentWidget.root;
			// New children are appended at the end of the sibling list, so layout and paint follow
			// creation order.
			if (parent.firstChild == null) {
				parent.firstChild = this;
			} else {
				Widget widget = parent.firstChild;
				while (widget.nextSibling != null) {
					widget = widget.nextSibling;
				}		
				widget.nextSibling = this;
			}
		}
		
		// Runs after the parent is linked so the flow and column rewrite applies; 3 means centre
		// plus middle.
		setLayoutFlags(3);
		visible = true;
		
		// Try allocating stores
		intBase = -0x8000;
		refBase = -0x8000;
		// The strict comparison rejects a request ending exactly at the pool end, e.g. cursor 4090
		// plus 6 gives 4096, which fails; on failure neither cursor moves.
		if (intCursor + intSize < intPoolSize && refCursor + refSize < refPoolSize) {
			intBase = intCursor;
			refBase = refCursor;
			intCursor += intSize;
			refCursor += refSize;
		}
	}
	
	public final int getInt(int index) {
		return intStore[intBase + index];
	}
	
	public final Object getRef(int index) {
		return refStore[refBase + index];
	}
	
	public final void setInt(int index, int value) {
		intStore[intBase + index] = value;
	}
	
	public final void setRef(int index, Object value) {
		refStore[refBase + index] = value;
	}
	
	private void addInt(int index, int value) {
		intStore[intBase + index] += value;
	}
	
	// ROOT routines
	public static Widget createRoot(int x, int y, int width, int height) {
		// Check if there is root
		if (currentRoot != null) {
			return null;
		}
		
		// reset stores too
		intCursor = 0;
		refCursor = 0;
		// Zeroing gives every new slice 0 and null starting values.
		for (int j = 0; j < intPoolSize; j++) {
			intStore[j] = 0;
		}
		for (int j = 0; j < refPoolSize; j++) {
			refStore[j] = null;
		}		
		
		// Create root and layout params
		Widget root = createInstance(0, null, 0, 0);
		root.setRequestedBounds(x, y, width, height);
		currentRoot = root;
		return root;
	}
	
	private void setRequestedBounds(int rx, int ry, int rwidth, int rheight) {
		reqX = (short)rx;
		reqY = (short)ry;
		reqWidth = (short)rwidth;
		reqHeight = (short)rheight;
		// Makes the next validate use the new bounds.
		dirty = true;
	}
	
	private void layoutPhase(int pass) {
		switch (pass) {
		case 1:
			// Root content size is the request minus margins, e.g. reqWidth 240 with marginLeft 4
			// and marginTop 4 gives 232.
			width = (short)(reqWidth - marginLeft - marginTop);
			height = (short)(reqHeight - marginRight - marginBottom);
			if (firstChild != null) {
				firstChild.layoutPass(1);
			}
			break;

		case 2:
			if (firstChild != null) {
				if (firstChild.hasHeightWeight > 0) firstChild.minHeight = height;
				if (firstChild.hasWidthWeight > 0) firstChild.minWidth = width;
				firstChild.layoutPass(2);
			}
			break;

		case 3:
			// Kind 0 is only made by createRoot with no parent, so this places the root before its
			// child is aligned.
			if (parent == null) {
				// Apply bounds (root)
				x = (short)reqX;
				y = (short)reqY;
			}
			if (firstChild != null) {
				firstChild.alignX(x);
				firstChild.alignY(y);
				firstChild.layoutPass(3);
			}
			break;
		}
	}
	
	private void paintChild(Graphics g) {
		if (firstChild != null) {
			firstChild.paint(g);
		}
	}
	
	// Overlay routines
	public static Widget createStack(Widget parentWidget) {
		// Children share the stack's origin and are aligned one by one.
		Widget widget = createInstance(1, parentWidget, 0, 0);
		widget.clearExpandMode();
		return widget;
	}
	
	private void clearExpandMode() {
		expandMode = 0;
	}

	private void layoutOverlay(int pass) {
		switch (pass) {
		case 1:
			// With expandMode 1 the stack stretches both ways and ignores child sizes; with 0 it
			// takes the largest child extents, e.g. 30x10 and 20x25 give 30x25.
			hasWidthWeight = expandMode;
			hasHeightWeight = expandMode;
			Widget widget = firstChild;
			while (widget != null) {
				widget.layoutPass(1);
				if (expandMode == 0) {
					width = (short)Math.max(width, widget.getTotalWidth());
					height = (short)Math.max(height, widget.getTotalHeight());
				}
				widget = widget.nextSibling;
			}
			break;
				
		case 2: 
			// A stretching stack takes the size its parent handed down in minWidth and minHeight.
			if (expandMode > 0) {
				width = minWidth;
				height = minHeight;
			}
			widget = firstChild;
			while (widget != null) {
				if (widget.hasWidthWeight > 0) widget.minWidth = width;
				if (widget.hasHeightWeight > 0) widget.minHeight = height;
				widget.layoutPass(2);
				widget = widget.nextSibling;
			}
			break;
				
		case 3:
			widget = firstChild;
			while (widget != null) {
				widget.alignX(x);
				widget.alignY(y);
				widget.layoutPass(3);
				widget = widget.nextSibling;
			}
			break;
		}
	}
	
	private void paintChildren(Graphics g) {
		Widget widget = firstChild;
		while (widget != null) {
			widget.paint(g);
			widget = widget.nextSibling; 
		}
	}
	
	// Fill routines
	public static Widget createFill(Widget parentWidget) {
		return createInstance(2, parentWidget, 0, 0);
	}	
	
	private void layoutFill(int pass) {
		switch (pass) {
		case 1:
			// A fill always stretches both ways; its width stays 0 from pass 1 until pass 2
			// assigns the minimum size.
			hasWidthWeight = 1;
			hasHeightWeight = 1;
			if (firstChild != null) {
				firstChild.layoutPass(1);
			}
			break;
				
		case 2: 
			width = minWidth;
			height = minHeight;
			if (firstChild != null) {
				if (firstChild.hasWidthWeight > 0) firstChild.minWidth = width;
				if (firstChild.hasHeightWeight > 0) firstChild.minHeight = height;
				firstChild.layoutPass(2);
			}
			break;
				
		case 3:
			if (firstChild != null) {
				firstChild.alignX(x);
				firstChild.alignY(y);
				firstChild.layoutPass(3);
			}
			break;
		}
	}
	
	private void paintFirstChild(Graphics g) {
		Widget widget = firstChild;
		if (widget != null) {
			widget.paint(g);
		}
	}
	
	
	// Flow model
	public static Widget createFlow(Widget parentWidget) {
		// One int slot holds the sum of child height weights.
		Widget widget = createInstance(3, parentWidget, 1, 0);
		widget.clearWidthWeight();
		return widget;
	}
	
	private void clearWidthWeight() {
		// With expandMode 0 the flow takes its width from its widest child until setExpandMode(1)
		// is called.
		expandMode = 0;
	}

	private void layoutFlow(int pass) {
		switch (pass) {
		case 1:
			// initializing
			setInt(0, 0);
			hasWidthWeight = expandMode;
			
			Widget widget = firstChild;
			while (widget != null) {
				widget.layoutPass(1);
				// Any weighted child makes the flow itself stretch vertically.
				if (widget.hasHeightWeight > 0) {
					hasHeightWeight = 1;
					addInt(0, widget.hasHeightWeight);
				}
				
				if (hasWidthWeight == 0) {
					width = (short)Math.max(width, widget.getTotalWidth());
				}				
				// Children stack vertically, so height is the sum of their total heights.
				height += widget.getTotalHeight();
				widget = widget.nextSibling;
			}
			break;
				
		case 2: 
			if (hasWidthWeight > 0) {
				width = minWidth;
			}
			
			int share = 0;
			int reminder = 0;
			// Example: minHeight 101, height 70, two children of weight 1: gap 31, reminder 1,
			// share 15, so the first gets 16 extra and the second 15.
			if (getInt(0) > 0) {
				share = Math.max(0, minHeight - height);
				reminder = share % getInt(0);
				share /= getInt(0);
				height = (short)Math.max(height, minHeight);
			}
			
			widget = firstChild;
			while (widget != null) {
				if (widget.hasWidthWeight > 0) widget.minWidth = width;
				if (widget.hasHeightWeight > 0) {
					// reminder drops by one per weighted child regardless of weight, so only the
					// first weighted children receive the extra pixel.
					widget.minHeight = (short)(widget.height + widget.hasHeightWeight * share + (reminder > 0 ? 1 : 0));
					reminder--;
				}
				widget.layoutPass(2);
				widget = widget.nextSibling;
			}
			break;
				
		case 3:
			widget = firstChild;
			// The cursor advances by each child's total height so the next child starts below it.
			short cx = x;
			short cy = y;
			while (widget != null) {
				widget.alignX(cx);
				widget.alignY(cy);
				cy += widget.getTotalHeight();
				widget.layoutPass(3);
				widget = widget.nextSibling;
			}
			break;
		}
	}
	
	private void paintFlow(Graphics g) {
		Widget widget = firstChild;
		while (widget != null) {
			widget.paint(g);
			widget = widget.nextSibling;
		}
	}
	
	// Column model
	public static Widget createColumn(Widget parentWidget) {
		// Horizontal counterpart of flow; slot 0 sums child width weights.
		Widget widget = createInstance(4, parentWidget, 1, 0);
		widget.clearHeightWeight();
		return widget;
	}
	
	private void clearHeightWeight() {
		// With expandMode 0 the column takes its height from its tallest child.
		expandMode = 0;
	}

	private void layoutColumn(int pass) {
		switch (pass) {
		case 1:
			// initializing
			setInt(0, 0);
			hasHeightWeight = expandMode;
			
			Widget widget = firstChild;
			while (widget != null) {
				widget.layoutPass(1);
				if (widget.hasWidthWeight > 0) {
					hasWidthWeight = 1;
					addInt(0, widget.hasWidthWeight);
				}
				width += widget.getTotalWidth();
				if (hasHeightWeight == 0) {
					height = (short)Math.max(height, widget.getTotalHeight());
				}
				widget = widget.nextSibling;
			}
			break;
				
		case 2: 
			if (hasHeightWeight > 0) {
				height = minHeight;
			}
			
			int share = 0;
			// No remainder is handed out, e.g. gap 30 with weight sum 4 gives share 7 and leaves 2
			// pixels unassigned.
			if (getInt(0) > 0) {
				share = Math.max(0, minWidth - width);
				share /= getInt(0);
				width = (short)Math.max(width, minWidth);
			}
			
			widget = firstChild;
			while (widget != null) {
				if (widget.hasWidthWeight > 0) widget.minWidth = (short)(widget.width + widget.hasWidthWeight * share);
				if (widget.hasHeightWeight > 0) widget.minHeight = height;
				widget.layoutPass(2);
				widget = widget.nextSibling;
			}
			break;
				
		case 3:
			widget = firstChild;
			// Children are placed left to right from the column's origin.
			short cx = this.x;
			while (widget != null) {
				widget.alignX(cx);
				widget.alignY(this.y);
				cx += widget.getTotalWidth();
				widget.layoutPass(3);
				widget = widget.nextSibling;
			}
			break;
		}
	}
	
	private void paintColumn(Graphics g) {
		Widget widget = firstChild;
		while (widget != null) {
			widget.paint(g);
			widget = widget.nextSibling;
		}
	}	
	
	
	// Image model
	private void layoutImage(int pass) {
		switch (pass) {
		case 1:
			// Size is the image's own size; other passes change nothing, so an image widget never
			// stretches.
			width = (short)image.getWidth();
			height = (short)image.getHeight();
			break;
		}
	}
	
	private void paintImage(Graphics g) {
		// Drawn at the content origin with anchor 0.
		g.drawImage(image, x + marginLeft, y + marginRight, 0);
	}
	
	// Sized model
	public static Widget createSized(Widget parentWidget, int width) {
		// Slot 1 receives setWidth or setSize and is passed to measureText and drawString; slot 2
		// receives setHeight and is passed to setFont; slot 0 is not read by this kind.
		Widget widget = createInstance(6, parentWidget, 3, 0);
		widget.setSize(42, width);
		widget.setHeight(1);
		return widget;
	}
	
	public final void setWidth(int width) {
		setInt(1, width);
	}
	
	public final void setSize(int type, int size) {
		setWidth(GameUtil.getResourceAddress(type, size));
	}
	
	public final void setHeight(int height) {
		setInt(2, height);
	}
	
	private void layoutCanvasItem(int pass) {
		switch (pass) {
		case 1:
			// Measure the text size with the item's font
			int oldFont = GameUtil.getCurrentFontIndex();
			GameUtil.setFont(getInt(2));
			// The measured width and height come back in scratchInts[0] and scratchInts[1].
			GameUtil.measureText(getInt(1), scratchInts);
			width = (short)scratchInts[0];
			height = (short)scratchInts[1];
			GameUtil.setFont(oldFont);
			break;
		}
	}	
	
	private void paintCanvasItem(Graphics g) {
		int oldFont = GameUtil.getCurrentFontIndex();
		GameUtil.setFont(getInt(2));
		GameUtil.drawString(g, getInt(1), x + marginLeft, y + marginRight, 0);
		GameUtil.setFont(oldFont);
	}
	
	// A model just for a drawable
	public static Widget createDrawable(Widget parentWidget, AnimatedSprite drawable) {
		Widget widget = createInstance(7, parentWidget, 0, 0);
		widget.drawable = drawable;
		return widget;
	}
	
	private void layoutDrawable(int pass) {
		switch (pass) {
		case 1:
			// drawable must be non-null here; its frame size becomes the widget size.
			this.width = (short)drawable.frameWidth;
			this.height = (short)drawable.frameHeight;			
			break;
		case 3:
			// Pass 3 hands the content origin to the sprite, so paintDrawable needs no
			// coordinates.
			drawable.moveTo(x + this.marginLeft, y + this.marginRight);
			break;
		}
	}
	
	private void paintDrawable(Graphics g) {
		drawable.paint(g);
	}
	
	// Default layout: takes its size from the first child
	private final void layoutSingle(int layoutPass) {
		// Wraps only the first child, passing its stretch flags up and taking its total size;
		// other children are ignored.
		switch (layoutPass) {
		case 1:
			if (firstChild != null) {
				firstChild.layoutPass(1);
				if (firstChild.hasWidthWeight > 0) {
					hasWidthWeight = 1;
				}
				if (firstChild.hasHeightWeight > 0) {
					hasHeightWeight = 1;
				}
				width = (short)firstChild.getTotalWidth();
				height = (short)firstChild.getTotalHeight();
			}
			break;
				
		case 2: 
			if (hasWidthWeight != 0) {
				// Grows to the handed-down minimum but never below the measured size.
				width = (short)Math.max(width, minWidth);
			}
			if (hasHeightWeight != 0) {
				height = (short)Math.max(height, minHeight);
			}
			if (firstChild != null) {
				if (firstChild.hasWidthWeight > 0) firstChild.minWidth = width;
				if (firstChild.hasHeightWeight > 0) firstChild.minHeight = height;
				firstChild.layoutPass(2);
			}
			break;
				
		case 3:
			if (firstChild != null) {
				firstChild.alignX(x);
				firstChild.alignY(y);
				firstChild.layoutPass(3);
			}
			break;
		}
	}
	
	/**
	 * Paints only the first child, matching layoutSingle.
	 */
	public void paintAll(Graphics g) {
		Widget widget = firstChild;
		if (widget != null) {
			widget.paint(g);
		}		
	}	
}
