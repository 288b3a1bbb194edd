/*
 * Drives the game as a loop that keeps itself going on a MIDP canvas: paint asks the display to
 * call run serially, and run updates the current scene and calls repaint, which leads to paint
 * again. A static loadPhase keeps heavy setup out of the first paint. In phase 0, paint shows a
 * loading message and moves to phase 1. The next run then loads resources, sizes the screen, calls
 * Game.changeScene(0) and moves to phase 2. A scene set through setNextScene is applied at the top
 * of a later run, and key events become bit flags passed to the scene that receives input. Frame
 * timing is published through the static lastFrameTime, deltaTime and frameIndex, and the loop
 * ends when the scene's update returns false.
 */
package fensaro.mengine;

import fensaro.Game;
import fensaro.WinterGames;
import fensaro.mengine.menu.Widget;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Set by showNotify and cleared by hideNotify; run returns at once while it is false.
     */
    private boolean visible;
    private long startTime;
    /**
     * Holds the last result of Scene.update; once it is false, run shuts the MIDlet down instead
     * of repainting.
     */
    private boolean running;
    /**
     * Receives key events; run points it at currentScene whenever it applies a scene switch.
     */
    private Scene scene;
    private int targetFps = 30;

    /**
     * Counts scene switches and updated frames; when a switch finds it above 5, the loop sleeps 15
     * ms and restarts the count.
     */
    int frameCount = 0;
    private Scene currentScene;
    private Scene nextScene;

    public static int tickCount = 0;

    private Image bufferImage;
    private Graphics bufferGraphics;
    /**
     * 0 before initDisplay, 1 while the game runs and 4 after shutdown; run and paint only update
     * and draw the scene in stage 1.
     */
    private int stage = 0;
    public static long lastFrameTime;

    /**
     * Milliseconds between the two most recent runs, never negative; AnimatedSprite.drawSprite
     * passes it to updateAnimation.
     */
    public static int deltaTime;
    /**
     * Starts at 0 and can go negative, in which case run does not sleep at all.
     */
    protected int speed;
    public static int frameIndex;

    private static int screenWidth;
    private static int screenHeight;
    private static MIDlet midlet;
    /**
     * 0 until the first paint, 1 until run has loaded resources, then 2; because it is static, the
     * constructor resets it.
     */
    private static int loadPhase = 0;


    public GameCanvas() {
        this.visible = false;
        this.running = true;

        this.startTime = System.currentTimeMillis();
        GameCanvas.loadPhase = 0;
    }

    /**
     * Moves the canvas to stage 1 and fixes the logical screen size. A FORCEDSCREENWIDTH or
     * FORCEDSCREENHEIGHT property that parses as an integer wins, and a missing or malformed one
     * falls back to 132 by 176. This must happen before paint uses the size for clipping.
     */
    private void initDisplay() {
        this.stage = 1;

        String property;
        if ((property = GameResources.getAppProperty("FORCEDSCREENWIDTH", null)) != null) {
            try {
                GameCanvas.screenWidth = Integer.parseInt(property);
            }
            catch (NumberFormatException nfe) {
                GameCanvas.screenWidth = 132;
            }
        }
        else {
            GameCanvas.screenWidth = 132;
        }
        if ((property = GameResources.getAppProperty("FORCEDSCREENHEIGHT", null)) != null) {
            try {
                GameCanvas.screenHeight = Integer.parseInt(property);
            }
            catch (NumberFormatException nfe) {
                GameCanvas.screenHeight = 176;
            }
        }
        else {
            GameCanvas.screenHeight = 176;
        }

        GameResources.initScreenSize();
        // Seeds the frame clock so the first deltaTime counts from setup rather than from zero.
        GameCanvas.lastFrameTime = System.currentTimeMillis();


        // Without platform double buffering, paint draws into this screen-sized image and copies
        // it to the screen with one drawImage.
        if (!this.isDoubleBuffered()) {
            this.bufferImage = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
            this.bufferGraphics = this.bufferImage.getGraphics();
        }

        GameResources.resetFpsCounter();
    }

    /**
     * Called when the canvas becomes visible.
     */
    protected final void showNotify() {
        System.out.println("showNotify");
        // Resumes the current scene, if any, then asks for garbage collection and sleeps 20 ms;
        // any Throwable is ignored.
        try {
            this.visible = true;
            if (this.currentScene != null) {
                this.currentScene.setPaused(false);
            }

            System.gc();
            try {
                Thread.sleep(20L);
            }
            catch (Exception ex) {}
        }
        catch (Throwable t) {}
    }

    /**
     * Called when the canvas is hidden and pauses gameplay updates.
     */
    protected final void hideNotify() {
        try {
            this.visible = false;
            // The scene is paused before onHide is called.
            if (this.currentScene != null) {
                this.currentScene.setPaused(true);
            }
            if (this.currentScene != null) {
                this.currentScene.onHide();
            }
        }
        catch (Throwable t) {}
    }

    /**
     * Sets the scene that receives key input.
     *
     * @param scene The scene to receive key events.
     */
    public final void setScene(final Scene scene) {
        this.scene = scene;
    }


    /**
     * Turns key codes into one-bit flags. Digits 1 to 9 give 32 shifted left by the digit minus
     * one, so 7 gives 2048. 0 gives 16, star gives 16384 and pound gives 32768. The codes -1 and
     * -4 pass through unchanged, and any other code gives 0.
     */
    private final int mapKey(final int keyCode) {
        switch (keyCode) {

            case -1: {
                return -1;
            }
            case -4: {
                return -4;
            }
            case 55: {
                return 2048;
            }
            case 49: {
                return 32;
            }
            case 50: {
                return 64;
            }
            case 51: {
                return 128;
            }
            case 52: {
                return 256;
            }
            case 53: {
                return 512;
            }
            case 54: {
                return 1024;
            }
            case 56: {
                return 4096;
            }
            case 57: {
                return 8192;
            }
            case 42: {
                return 16384;
            }
            case 35: {
                return 32768;
            }
            case 48: {
                return 16;
            }
            default: {
                return 0;
            }
        }
    }

    protected final void keyPressed(int keyCode) {
        System.out.println(new StringBuffer().append("key pressed").append(keyCode).toString());
        // -26 becomes 53, digit 5, except in state 15. There it is first set to -4, and the swap
        // below then turns it into -1. Elsewhere, -1 and -4 trade places.
        if (keyCode == -26 && GameResources.getCurrentState() == 15) {
            keyCode = -4;
        }
        if (keyCode == -26) {
            keyCode = 53;
        }
        else if (keyCode == -1) {
            keyCode = -4;
        }
        else if (keyCode == -4) {
            keyCode = -1;
        }

        // Codes -59 to -62 are dropped in state 15 and otherwise become digits 2, 8, 4 and 6,
        // which mapKey turns into 64, 4096, 256 and 1024.
        if (keyCode <= -59 && keyCode >= -62) {
            if (GameResources.getCurrentState() == 15) {
                return;
            }
            switch (keyCode) {
                case -59: {
                    keyCode = 50;
                    break;
                }
                case -60: {
                    keyCode = 56;
                    break;
                }
                case -61: {
                    keyCode = 52;
                    break;
                }
                case -62: {
                    keyCode = 54;
                    break;
                }
            }
        }

            System.out.println(new StringBuffer().append("after altering").append(keyCode).toString());

        // Keys pressed before the first scene is set are dropped.
        if (this.scene == null) {
            return;
        }
        final int mappedKey = this.mapKey(keyCode);
        this.scene.onKey(mappedKey, true);
    }

    protected final void keyReleased(int keyCode) {
        // Releases apply the same -1/-4 swap as presses, so these two keys give the same flag both
        // ways.
        if (keyCode == -1) {
            keyCode = -4;
        }
        else if (keyCode == -4) {
            keyCode = -1;
        }
        System.out.println(new StringBuffer().append("key pressed ").append(keyCode).toString());
        if (this.scene == null) {
            return;
        }
        // Releasing any code from -59 to -62 is reported as onAction(0, 0) instead of a key
        // release.
        if (keyCode <= -59 && keyCode >= -62) {
            this.scene.onAction(0, 0);
            return;
        }

        final int mappedKey = this.mapKey(keyCode);
        this.scene.onKey(mappedKey, false);
    }

    /**
     * Stores the scene that should replace the current one on the next loop.
     *
     * @param nextScene Scene to switch to.
     */
    public final void setNextScene(final Scene nextScene) {
        this.nextScene = nextScene;
    }

    /**
     * Advances the canvas loop by one frame.
     */
    public final void run() {
        // Nothing happens while the canvas is hidden or before the first paint has moved loadPhase
        // to 1.
        if (!this.visible || GameCanvas.loadPhase <= 0) {
            return;
        }

        // One-time setup on the first run that gets this far; setMidlet must already have stored
        // the MIDlet, and initDisplay moves stage to 1.
        if (GameCanvas.loadPhase == 1) {
            GameResources.setMidlet(midlet);
            GameResources.loadKeyBindings("/olympics2006.ini");
            this.initDisplay();

            Widget.initPool(140);
            Game.changeScene(0);
            ++GameCanvas.loadPhase;
        }

        if (this.stage == 1) {
            GameResources.advanceState();
        }

        // A pending scene switch is applied only while bit 0x10 of stage is clear.
        if (this.currentScene != this.nextScene && (this.stage & 0x10) == 0x0) {
            if (this.currentScene != null) {
                this.currentScene = null;

            }

            if (this.frameCount > 5) {
                this.frameCount = 0;
                try {
                    Thread.sleep(15L);
                }
                catch (Exception ex) {}
            }
            ++this.frameCount;
            this.currentScene = this.nextScene;
            this.setScene(this.currentScene);

        }

        final long lastFrameTime = GameCanvas.lastFrameTime;
        GameCanvas.lastFrameTime = System.currentTimeMillis();
        // Clamped at 0 so a clock that steps backwards cannot give a negative delta.
        GameCanvas.deltaTime = Math.max((int) (GameCanvas.lastFrameTime - lastFrameTime), 0);
        ++GameCanvas.frameIndex;
        if (this.stage == 1 && this.currentScene != null) {
            ++this.frameCount;
            this.running = this.currentScene.update();
        }

        // Shutdown returns before repaint, so no paint follows to request another run and the loop
        // ends.
        if (!this.running) {
            this.stage = 4;
            GameResources.getMidlet().notifyDestroyed();
            WinterGames.canvas = null;
            try {
                Thread.sleep(50L);
            } catch (Exception ex) {
            }
            return;
        }

        this.repaint();
        // frameCost is deltaTime times the first binding of key 22. Example: 800 adds 20000 to
        // speed, 950 adds 5000, 1000 to 1050 leaves it and above 1050 subtracts 5000. speed is the
        // wait in microseconds that holds the loop to MAX_FPS frames a second.
        if (GameResources.hasKeyBinding(22)) {
            // Tune the speed value from the measured frame time
            final int frameCost = GameCanvas.deltaTime * GameResources.firstKeyBinding(22);
            if (frameCost > 1050) {
                this.speed -= 5000;
            } else if (frameCost < 900) {
                this.speed += (1000 - frameCost) * 100;
            } else if (frameCost < 1000) {
                this.speed += 5000;
            }
            // Thread.sleep takes milliseconds, so speed is divided by 1000: 23000 sleeps 23 ms,
            // and anything from 1 to 999 sleeps 0.
            if (this.speed > 0) {
                try {
                    Thread.sleep(this.speed / 1000);
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * The callSerially in finally requests the next run even when drawing throws, so a failing
     * frame does not stop the loop.
     */
    protected final synchronized void paint(Graphics g) {
        Graphics realGraphics = null;
        if (bufferGraphics != null) {
            realGraphics = g;
            g = bufferGraphics;
        }

        // The first paint draws a centred loading message in black on white and moves loadPhase to
        // 1, which lets the next run start loading.
        if (GameCanvas.loadPhase == 0) {
            g.setColor(255, 255, 255);
            g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
            g.setFont(Font.getDefaultFont());
            g.setColor(0, 0, 0);
            g.drawString("Loading...", (g.getClipX() + g.getClipWidth() / 2), (g.getClipY() + g.getClipHeight() / 2), Graphics.HCENTER | Graphics.TOP);
            ++GameCanvas.loadPhase;
        }

        try {
            g.setClip(0, 0, GameCanvas.screenWidth + 20, GameCanvas.screenHeight + 20);
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

            // Until loading finishes, a white 20 by 30 box is painted at the top-left corner,
            // here, after the scene, and again in finally.
            if (GameCanvas.loadPhase <= 1) {
                g.setClip(0, 0, 20, 30);
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, 20, 30);
            }

            // With no scene yet, nothing is drawn but a run is requested; finally still runs on
            // this return and copies the buffer out.
            if (currentScene == null) {
                Display.getDisplay(GameResources.getMidlet()).callSerially(this);
                return;
            }

            GameResources.tickFpsCounter();

            if (this.stage == 1 && this.currentScene != null) {
                this.currentScene.paint(g);
            }

            // Drawn after the scene so the scene does not cover it.
            GameResources.drawFps(g, GameCanvas.screenWidth - 2, GameCanvas.screenHeight - 2, 40);

            if (GameCanvas.loadPhase <= 1) {
                g.setClip(0, 0, 20, 30);
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, 20, 30);
            }
        }
        catch (Throwable t) {
            // Drawing errors are ignored; the next frame is still scheduled below
        } finally {
            if (GameCanvas.loadPhase <= 1) {
                g.setClip(0, 0, 20, 30);
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, 20, 30);
            }

            if (this.bufferGraphics != null) {
                // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the off-screen image is placed at
                // the screen origin.
                realGraphics.drawImage(this.bufferImage, 0, 0, 20);
            }

            Display.getDisplay(GameResources.getMidlet()).callSerially(this);
        }


        if (GameCanvas.loadPhase == 0) {
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, 50, 30);
        }
    }

    /**
     * Returns the logical screen width used by the canvas.
     *
     * @return Screen width in pixels.
     */
    public static final int getScreenWidth() {
        return GameCanvas.screenWidth;
    }

    /**
     * Returns the logical screen height used by the canvas.
     *
     * @return Screen height in pixels.
     */
    public static final int getScreenHeight() {
        return GameCanvas.screenHeight;
    }

    /**
     * Registers the MIDlet instance used by the canvas.
     *
     * @param midletInstance MIDlet instance to store.
     */
    public static final void setMidlet(final MIDlet midletInstance) {
        // Only the first MIDlet passed in is kept; later calls are ignored.
        if (GameCanvas.midlet == null) {
            GameCanvas.midlet = midletInstance;
        }
    }
}
