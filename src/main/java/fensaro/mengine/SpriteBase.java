package fensaro.mengine;

/**
 * Position and size in pixels plus a visibility flag. The flag is package-private, so code outside
 * this package changes it only through setVisible or setSize.
 */
public abstract class SpriteBase {
    public int x;
    public int y;
    public int width;
    public int height;
    boolean visible;

    /**
     * Sets the size of the object and makes it visible.
     *
     * @param width The new width of the object.
     * @param height The new height of the object.
     */
    public void setSize(int width, int height)
    {
        this.width = width;
        this.height = height;
        
        this.visible = true;
    }

    /**
     * Sets the visibility of the object.
     *
     * @param visible Visibility flag.
     */
    public final void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    /**
     * Sets the position of the object.
     *
     * @param x The new x coordinate.
     * @param y The new y coordinate.
     */
    public final void setPosition(int x, int y)
    {
        this.x = x;
        this.y = y;
    }
}
