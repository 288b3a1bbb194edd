/*
 * Runs the game loop and draws each frame. The run loop holds the canvas monitor: each pass may
 * switch to the pending gotoScreen, measures the time since the last pass, feeds queued key events
 * to the input screen, updates the current screen and requests a repaint, then waits. The
 * synchronized paint draws the frame and calls notify, so updates and paints take turns. Key
 * callbacks only add to a fixed-size queue, which the loop drains. The state field is 1 while
 * running and 2 while paused, with bits 0x20 and 0x40 recording the pause source; it becomes 4
 * when the game stops.
 */
package unnamed;

import fensaro.WinterGames;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The main canvas.
 */

public final class GameCanvas extends Canvas implements Runnable {

	/**
	 * After translation, a non-directional keysym that shares no bit with this mask is dropped by
	 * processKeys instead of reaching setKey.
	 */
	public int keyMask = 0x03E1FFFF;

	private Screen inputScreen;
	private int keyState;
	private int dirX, dirY;
	private int maxKeyQueue = 30;
	/**
	 * Each entry has the high bit set for a press and clear for a release, with the keysym in the
	 * low 31 bits. Events that arrive while the queue already holds maxKeyQueue entries are lost.
	 */
	private int[] keyQueue;
	private int keyCount;
	private boolean running = true;
	private Graphics bufferGraphics;
	private Image bufferImage;
	public static int frameCount = 0;
	private static int screenWidth;
	private static int screenHeight;
	private Screen currentScreen;
	public Screen gotoScreen;
	private int state = 0;
	public int frameAdjust;

	public static int secondsSinceLastFrame;
	public static long lastTime; // used for delta gameplay speed
	public static int frameNumber;
	public Thread gameThread;


	public GameCanvas() {
		initScreen();

		if (gameThread == null) {
			Clock gameClock = new Clock(this);
			gameThread = new Thread(gameClock);
			gameThread.start();
		}
	}

	private void initScreen() {

		state = 1;

		initKeyQueue();

		this.setFullScreenMode(true);

		// A parameter that parses as an integer overrides the canvas width. A missing or
		// unparsable value falls back to getWidth().
		String forcedScreenWidth = GameData.getParam("FORCEDSCREENWIDTH", null);
		if (forcedScreenWidth != null) {
			try {
				screenWidth = Integer.parseInt(forcedScreenWidth);
			} catch (NumberFormatException nfe) {
				screenWidth = this.getWidth();
			}
		} else {
			screenWidth = this.getWidth();
		}

		String forcedScreenHeight = GameData.getParam("FORCEDSCREENHEIGHT", null);
		if (forcedScreenHeight != null) {
			try {
				screenHeight = Integer.parseInt(forcedScreenHeight);
			} catch (NumberFormatException nfe) {
				screenHeight = this.getHeight();
			}
		} else {
			screenHeight = this.getHeight();
		}
		GameData.initPlatform();
		lastTime = Clock.now();

		// Without platform double buffering, paint draws into this off-screen image and then
		// copies it to the display in one call.
		if (!this.isDoubleBuffered()) {
			bufferImage = Image.createImage(screenWidth, screenHeight);
			bufferGraphics = bufferImage.getGraphics();
		}
		GameData.loadResources();
	}

	public final void showNotify() {
	}

	public final void hideNotify() {
		try {
			if (currentScreen != null) {
				currentScreen.release();
			}
		} catch (Throwable x) {
		}
	}

	private void initKeyQueue() {
		keyQueue = new int[maxKeyQueue];
	}

	public final void setFocus(boolean set, boolean event) {
		try {
			if (set) {
				// State 2 marks the pause, as pause() sets it. Bits 0x40 and 0x20 record whether
				// it came from an event; -65 and -33 clear them again.
				if ((state & 2) == 0) {
					resetKeys();
					state = 2;
					if (currentScreen != null) {
						currentScreen.pauseScreen(true);
					}
				}
				state |= event ? 0x40 : 0x20;
			} else if ((state & 2) != 0) {
				resetKeys();
				state &= event ? -65 : -33;
				// The game resumes only when both pause sources are cleared. For example, after a
				// paused event and a pause() call, resume() clears only 0x20, so 0x40 keeps the
				// game paused.
				if ((state & 0x60) == 0) {
					state = 1;
					if (currentScreen != null) {
						currentScreen.pauseScreen(false);
					}
				}
			}
		} catch (Throwable x) {
		}
	}

	public final void keyPressed(int keyCode) {
		try {
			int keysym = GameData.mapKey(keyCode);
			if (keyCount < maxKeyQueue) {
				keyQueue[keyCount++] = 0x80000000 | keysym;
			}
		} catch (Throwable x) {
		}
	}

	public final void keyReleased(int keyCode) {
		try {
			int keysym = GameData.mapKey(keyCode);
			if (keyCount < maxKeyQueue) {
				keyQueue[keyCount++] = 0x00000000 | keysym;
			}
		} catch (Throwable x) {
		}
	}

	private int translateKey(int keysym) {
		if (currentScreen != null) {
			return currentScreen.translate(keysym);
		} else {
			return keysym;
		}
	}

	private void processKeys() {
		for (int i = 0; i < keyCount; i++) {
			int keysym = keyQueue[i] & 0x7fffffff;
			boolean pressed = (keyQueue[i] & 0x80000000) != 0;

			if (keysym != 0) {
				keysym = translateKey(keysym);

				if (pressed) {
					keyState |= keysym;
				} else {
					keyState &= ~keysym;
				}

				// The low four bits are directions: 1 and 2 set dirY to -1 and 1, and 4 and 8 set
				// dirX to -1 and 1. A keysym with two of these bits matches no case and leaves the
				// direction unchanged.
				if ((keysym & 15) != 0) {
					// the key is a directional
					if (pressed) {
						switch (keysym & 15) {
							case 1:
								dirY = -1;
								break;

							case 2:
								dirY = 1;
								break;

							case 4:
								dirX = -1;
								break;

							case 8:
								dirX = 1;
								break;
						}
					} else {
						// clear the direction unless the opposite key is still held
						switch (keysym & 15) {
							case 1:
								if ((keyState & 2) == 0) {
									dirY = 0;
								}
								break;

							case 2:
								if ((keyState & 1) == 0) {
									dirY = 0;
								}
								break;

							case 4:
								if ((keyState & 8) == 0) {
									dirX = 0;
								}
								break;

							case 8:
								if ((keyState & 4) == 0) {
									dirX = 0;
								}
								break;
						}
					}

					inputScreen.setDirection(dirX, dirY);
				} else if ((keysym & keyMask) != 0) {
					// the key is a regular button.
					inputScreen.setKey(keysym, pressed);
				}
			}
		}

		// Events are drained only on running frames. While paused they pile up until resetKeys
		// discards them.
		keyCount = 0;
	}

	private void resetKeys() {
		keyCount = 0;
		keyState = 0;
		dirX = 0;
		dirY = 0;
	}

	public final void run() {

		synchronized (this) {
			while (true) {
				try {
					if (state == 1) {
						if (GameData.shouldReset()) {
							resetKeys();
						}
					}

					// The switch is deferred while bit 0x10 is set. Otherwise the old screen is
					// dropped and gc runs before gotoScreen becomes both the current and the input
					// screen.
					if (currentScreen != gotoScreen) {
						if ((state & 0x10) == 0) {
							if (currentScreen != null) {
								currentScreen = null;
							}
							System.gc();
							try {
								Thread.sleep(50);
							} catch (Exception ex) {
							}
							currentScreen = gotoScreen;
							inputScreen = currentScreen;
						}
					}

					long lastTimeNew = Clock.now();
					// The elapsed Clock time since the previous pass is clamped at 0, so a clock
					// that steps backwards gives no negative delta.
					secondsSinceLastFrame = (int) (lastTimeNew - lastTime);
					secondsSinceLastFrame = Math.max(secondsSinceLastFrame, 0);
					lastTime = lastTimeNew;
					frameNumber++;

					if ((state == 1) && (currentScreen != null)) {
						processKeys();
						try {
							Thread.sleep(50);
						} catch (Exception exc) {
						}
						running = currentScreen.update();
					}

					// When update returns false, the loop marks the stopped state, destroys the
					// MIDlet and leaves the loop.
					if (!running) {
						state = 4;
						GameData.getMidlet().notifyDestroyed();
						WinterGames.game = null;
						System.gc();
						try {
							Thread.sleep(50);
						} catch (Exception exc) {
						}
						break;
					}

					this.repaint();

					// Example: a delta of 8 times a rate of 100 gives a frameTime of 800, which is
					// below 900, so frameAdjust grows by 200 * 100 = 20000. Above 1050 it drops by
					// 5000, from 900 to 999 it grows by 5000, and from 1000 to 1050 it stays
					// unchanged.
					if (GameData.isKeyHeld(22)) {
						int frameTime = secondsSinceLastFrame * GameData.getKeyRate(22);
						if (frameTime > 1050) {
							this.frameAdjust -= 5000;
						} else if (frameTime < 900) {
							this.frameAdjust += (1000 - frameTime) * 100;
						} else if (frameTime < 1000) {
							this.frameAdjust += 5000;
						}
					}
				} catch (Throwable exc) {
				}

				// wait until paint() has drawn the frame
				try {
					// wait releases the monitor so that paint can run. The notify at the end of
					// paint wakes the loop for its next pass.
					this.wait();
				} catch (InterruptedException e) {
				}

			}

			try {
				this.wait();
			} catch (InterruptedException e) {
			}

		}
	}

	public final synchronized void paint(Graphics g) {
		Graphics screenGraphics = null;
		if (bufferGraphics != null) {
			screenGraphics = g;
			g = bufferGraphics;
		}
		try {
			if (currentScreen != null) {
				GameData.updateInput();

				// Screen content is drawn only while running, but the overlay is drawn even while
				// paused.
				if ((state == 1) && (currentScreen != null)) {
					currentScreen.paint(g);
				}

				GameData.drawOverlay(g, screenWidth - 2, screenHeight - 2, 40);
			}
		} catch (Throwable exc) {
		}

		if (bufferGraphics != null) {
			// Anchor 20 is TOP | LEFT in MIDP Graphics.
			screenGraphics.drawImage(bufferImage, 0, 0, 20);
		}
		this.notify();
	}

	public static int getScreenWidth() {
		return screenWidth;
	}

	public static int getScreenHeight() {
		return screenHeight;
	}

	public final void resume() {
		setFocus(false, false);
	}

	public final void pause() {
		setFocus(true, false);
	}

	public final long getFrameDelay() {
		return 2000L;
	}
}
