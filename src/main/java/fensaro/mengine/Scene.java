package fensaro.mengine;

import javax.microedition.lcdui.Graphics;

/**
 * Contract between GameCanvas and a game scene. Each frame the canvas calls update and then
 * repaints; once update returns false the MIDlet is destroyed. Key events go only to the scene set
 * with setScene.
 */
public interface Scene {
    /**
     * Handles a generic action sent by the canvas; a released soft key
     * arrives as {@code (0, 0)}.
     *
     * @param actionType Action identifier.
     * @param value Action value.
     */
    public void onAction(int actionType, int value);

    /**
     * Advances per-frame scene logic.
     *
     * @return {@code true} to keep the game loop running, or {@code false}
     *         to request shutdown.
     */
    public boolean update();

    /**
     * Paints the current scene.
     *
     * @param graphics Graphics context to draw into.
     */
    public void paint(Graphics graphics);

    /**
     * Handles key events dispatched from the canvas.
     *
     * @param action Mapped key code.
     * @param value {@code true} when the key was pressed, {@code false} when released.
     */
    public void onKey(int action, boolean value);

    /**
     * Called after the canvas has been hidden.
     */
    public void onHide();

    /**
     * Called with {@code true} when the canvas is hidden and with
     * {@code false} when it is shown again.
     *
     * @param paused {@code true} to pause the scene, {@code false} to resume.
     */
    public void setPaused(boolean paused);
}
