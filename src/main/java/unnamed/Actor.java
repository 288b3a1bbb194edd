/*
 * Holds an integer position and an optional target point; setTarget stores the point and sets
 * hasTarget, which nothing here clears.
 */
package unnamed;

public abstract class Actor 
{
  public int x;
  public int y;

  public int targetX;
  public int targetY;
  public boolean hasTarget;

  public void setTarget(final int targetX, final int targetY)
  {
    this.targetX = targetX;
    this.targetY = targetY;
    this.hasTarget = true;
  }

  public final void setPosition(int x, int y)
  {
    this.x = x;
    this.y = y;
  }
}
