/*
 * Game canvas that runs the main loop. paint() always ends by scheduling run() with callSerially,
 * and run() calls repaint(), so each frame drives the next until update() returns false. Key
 * callbacks only append to a fixed queue, with the top bit marking a press; run() drains the queue
 * through processKeys into the current screen. run() also installs nextScreen, measures frameTime
 * and tunes speedAdjust. paint() draws through a back buffer when the platform does not double
 * buffer.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import fensaro.WinterGames;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game canvas: queues key events, runs the game loop through
 * callSerially and paints through an optional back buffer.
 */
public final class ScreenInfo extends FullCanvas implements Runnable {
	/**
	 * Bit mask of the key bits passed on to onKey; any other non-direction bits are dropped.
	 */
	public int flags = 65142783;
	private GameEngine currentScreen;
	private int keyState;
	private int dirX;
	private int dirY;
	/**
	 * Queue capacity: events beyond 30 between two frames are dropped.
	 */
	private int maxKeys = 30;
	private int[] keyQueue;
	private int queueSize;
	private Graphics backBufferGraphics;
	private Image    backBuffer;
	public static int debugFlags = 0;

	private static int screenWidth;
	private static int screenHeight;

	private GameEngine activeScreen;
	public GameEngine nextScreen;
	/** Loop state: 1 active, 2 paused (with 32/64 pause sources), 4 exiting; bit 16 defers screen switches. */
	private int state = 0;

	public ScreenInfo() {
				init();
	}

	private void init() {
		state = 1;
		allocKeys();
		// A numeric FORCEDSCREENWIDTH property overrides the canvas width; a missing or
		// non-numeric value falls back to getWidth().
		String phase = GameUtil.getAppPropertyOr("FORCEDSCREENWIDTH", null);
		if (phase != null) {
			try {
				screenWidth = Integer.parseInt(phase);
			} catch (NumberFormatException e) {
				screenWidth = this.getWidth();
			}
		}
		else
			screenWidth = this.getWidth();

		phase = GameUtil.getAppPropertyOr("FORCEDSCREENHEIGHT", null);
		if (phase != null) {
			try {
				screenHeight = Integer.parseInt(phase);
			} catch (NumberFormatException e) {
				screenHeight = this.getHeight();
			}
		}
		else
			screenHeight = this.getHeight();
		GameUtil.updateScreenSize();
		lastTime = System.currentTimeMillis();

		// Without platform double buffering, frames are drawn into this image, and paint() copies
		// it to the screen in one draw.
		if (!isDoubleBuffered()) {
			backBuffer = Image.createImage(screenWidth, screenHeight);
			backBufferGraphics = backBuffer.getGraphics();
		}
		GameUtil.resetFps();
	}

	public static boolean inKP = false;
	public static boolean atPause = false;

	public final void resume() {
		try{
			// The pause is cleared only while GameEngine.pauseLocked is false, but inKP is cleared
			// either way.
			if (atPause || inKP) {
				inKP = false;
				if (!GameEngine.pauseLocked) {
					atPause = false;
					setPaused(false, true);
				}
			}
		}catch (Throwable E){}
	}

	public final void showNotify() {
		resume();
	}

	public final void pause() {
		try{
			inKP = false;
			if (!atPause && !GameEngine.pauseLocked) {
				atPause = true;
				setPaused(true, true);
			}
		}catch(Throwable E){}
	}

	public final void hideNotify() {
		inKP = false;
		pause();
	}

	public int speedAdjust;
	public static int frameTime;
	public static long lastTime;

	public static int frameCount;

	private void allocKeys() {
		keyQueue = new int[maxKeys];
	}

	private void setPaused(boolean paused, boolean fromNotify) {
		try{
			if (paused) {
				if ( (state & 2) == 0) {
					resetKeys();
					state = 2;
					if (activeScreen != null) {
						activeScreen.setPaused(true);
					}
				}
				// Bit 64 records a pause from pause() or resume() (fromNotify true) and bit 32 a
				// pause from other callers, so two sources can hold the pause at once.
				state |= fromNotify ? 64 : 32;
			}
			else {
				if ( (state & 2) != 0) {
					resetKeys();
					// Only this caller's source bit is cleared. Example: when both sources hold
					// the pause, state is 2|32|64 = 98. Resuming clears 64 and leaves 34, so the
					// game stays paused. Only when the other source also clears, leaving 2, does
					// the loop return to state 1.
					state &= fromNotify ? ( -65) : ( -33);
					if ( (state & 0x60) == 0) {
						state = 1;
						if (activeScreen != null) {
							activeScreen.setPaused(false);
						}
					}
				}
			}
		}catch(Throwable E){}
	}

		public final void keyPressed(int keyCode) {
			try{
				int off = GameUtil.getMaskForKey(keyCode);
				if (queueSize < maxKeys) {
					// The top bit marks a press and the low bits hold the key mask; when the queue
					// is full, the event is dropped.
					keyQueue[queueSize++] = 0x80000000 | off;
				}
			}catch(Throwable E){}
		}

		public final void keyReleased(int keyCode) {
			try{
				int off = GameUtil.getMaskForKey(keyCode);
				if (queueSize < maxKeys) {
					keyQueue[queueSize++] = 0 | off;
				}
			}catch(Throwable E){}
		}

		private int translateKey(int k) {
			if (activeScreen != null) {
				return activeScreen.mapKey(k);
			}
			return k;
		}

		private void processKeys() {
			for (int i = 0; i < queueSize; ++i) {
				int k = keyQueue[i] & 0x7fffffff;
				boolean pressed = (keyQueue[i] & 0x80000000) != 0;
				if (k != 0) {
					int bit = translateKey(k);
					if (pressed)
						keyState |= bit;
					else
						keyState &= ~bit;
					// Bits 1 and 2 set dirY to -1 and 1, and bits 4 and 8 set dirX to -1 and 1.
					if ( (bit & (1 | 2 | 4 | 8)) != 0) {
						if (pressed) {
							switch (bit & (1 | 2 | 4 | 8)) {
							case 1:
								dirY = -1;
								break;
							case (1 << 1):
								dirY = 1;
								break;
							case (1 << 2):
								dirX = -1;
								break;
							case (1 << 3):
								dirX = 1;
								break;
							}
						}
						else {
							switch (bit & (1 | 2 | 4 | 8)) {
							case (1):
								// A release zeroes the axis only if the opposite key is not still
								// held; otherwise the axis keeps its last value.
								if ( (keyState & (1 << 1)) == 0)
									dirY = 0;
								break;
							case (1 << 1):
								if ( (keyState & (1)) == 0)
									dirY = 0;
								break;
							case (1 << 2):
								if ( (keyState & (1 << 3)) == 0)
									dirX = 0;
								break;
							case (1 << 3):
								if ( (keyState & (1 << 2)) == 0)
									dirX = 0;
								break;
							}
						}
						currentScreen.onDirection(dirX, dirY);
					}
					else if ( (bit & flags) != 0) {
						currentScreen.onKey(bit, pressed);
					}
				}
			}
			// Every queued event is consumed here, so no event is replayed in the next frame.
			queueSize = 0;
		}

		private void resetKeys() {
			queueSize = 0;
			keyState = 0;
			dirX = 0;
			dirY = 0;
		}

	private boolean running = true;

	public final void run() {
		if (state == 1 && GameUtil.consumeKey()) {
			resetKeys();
		}

		// Switch to the requested screen unless switching is deferred
		if (activeScreen != nextScreen && (state & 16) == 0) {
			if (activeScreen != null) {
				activeScreen = null;
			}
			// The old screen is dropped and garbage-collected, with a short sleep, before the new
			// one is installed.
			System.gc();
			try { Thread.sleep(50); } catch (Exception err1) {}
			activeScreen = nextScreen;
			currentScreen = activeScreen;
		}

		long oldLastTime = lastTime;
		lastTime = System.currentTimeMillis();

		frameTime = (int) (lastTime - oldLastTime);
		// The clamp keeps a backward clock step from giving a negative frame time.
		frameTime = Math.max(frameTime, 0);
		frameCount++;

		if (state == 1 && activeScreen != null) {
			processKeys();
			try {
				Thread.sleep(50);
			} catch (Exception err) {}

			running = activeScreen.update();
		}

		if (running == false) {
			// Returning here skips repaint, so paint never schedules another run and the loop
			// ends.
			state = 4;
			GameUtil.getMidlet().notifyDestroyed();
			WinterGames.gameCanvas = null;
			System.gc();
			try { Thread.sleep(50); } catch (Exception err1) {}

			return;
		}

		this.repaint();

		if (GameUtil.hasBinding(22)) {
			// Example: frameTime 50 and binding 15 give 750, which is below 900, so speedAdjust
			// grows by (1000-750)*100 = 25000. A frameTime of 60 gives 900 and adds 5000. Any
			// value from 1000 to 1050 changes nothing.
			int delta = frameTime * GameUtil.getBinding(22);

			if (delta > 1050) {
				speedAdjust -= 5000;
			} else if (delta < 900) {
				speedAdjust += (1000 - delta) * 100;
			} else if (delta < 1000) {
				speedAdjust += 5000;
			}
		}
	}

			/** Invoked by the system to request a new frame. */
		public synchronized final void paint(Graphics g0) {
			Graphics g;
			if (backBufferGraphics != null) {
				g = g0;
				// Drawing goes to the back buffer, while g keeps the screen Graphics for the final
				// copy.
				g0 = backBufferGraphics;
			}
			else
				g = null;

			try {
				if (activeScreen == null) {
					// With nothing to draw yet, the loop is kept alive so that run can install
					// nextScreen.
					Display.getDisplay(GameUtil.getMidlet()).callSerially(this);
					return;
				} else {
					GameUtil.updateFps();

					if (state == 1 && activeScreen != null) {
						activeScreen.paint(g0);
					}

					GameUtil.drawFps(g0, screenWidth - 2, screenHeight - 2,
									Graphics.BOTTOM | Graphics.RIGHT);

				}
			} catch (Throwable e) {
			} finally {
				// Anchor 20 is TOP|LEFT. This finally block also reschedules run, so the loop
				// keeps going even if drawing throws.
				if (backBufferGraphics != null)
					g.drawImage(backBuffer, 0, 0, 20);
				Display.getDisplay(GameUtil.getMidlet()).callSerially(this);
			}
		}

	public static int getScreenWidth() {
		return screenWidth;
	}

	public static int getScreenHeight() {
		return screenHeight;
	}
}
