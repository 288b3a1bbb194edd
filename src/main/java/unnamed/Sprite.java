package unnamed;

/** A base sprite object, with bare minimum features. */
public abstract class Sprite {
  /** True once setSize(int,int) has been called. */
  public boolean sized;

  /** The height of the sprite. */
  public int height;

  /** The width of the sprite. */
  public int width;

  /** The current x location of the sprite. */
  public int posX;

  /** The current y location of the sprite. */
  public int posY;

  /**
   * Set the size of the sprite and mark it as sized.
   * @param width  new width
   * @param height new height
   */
  public void setSize(int width, int height) {
    this.width = width;
    this.height = height;
    // Once set, sized is never cleared here; width and height are stored as given, without range
    // checks.
    this.sized = true;
  }

  /**
   * Move the sprite to the given coordinates.
   * @param x new x location
   * @param y new y location
   */
  public final void setPosition(int x, int y) {
    posX = x;
    posY = y;
  }

}
