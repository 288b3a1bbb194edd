package unnamed;

import javax.microedition.lcdui.Graphics;

/* racing level */
public final class RaceScreen extends GameEngine {
	/* level geometry */
	/** y-coordinate of the messages and the marker */
	public static final int baseY = viewHeight * 3/4;
	/** descriptions for the track segments: each one is represented by 4 numbers,
	 * specifying the upper and lower x-bound of the gate, the gate color (0 = no gate), and the slope value (5 is flat) */
	public static final int[][] segments = {
		{0, 0, 0, 5}, {0, 0, 0, 6}, {50, -50, 0x13266A, 7}, {0, 0, 0, 6},
		{275, 125, 0xC00003, 7}, {0, 0, 0, 6}, {500, 350, 0x13266A, 5}, {0, 0, 0, 5}, {0, 0, 0, 5},
		{100, -100, 0xC00003, 5}, {0, 0, 0, 5}, {0, 0, 0, 9}, {0, 0, 0, 7}, {-250, -400, 0x13266A, 6}, {0, 0, 0, 6},
		{100, -100, 0xC00003, 6}, {0, 0, 0, 5}, {-250, -400, 0x13266A, 5}, {0, 0, 0, 5}, {0, 0, 0, 5}, {0, 0, 0, 5},
		{500, 350, 0xC00003, 6}, {0, 0, 0, 6}, {150, -50, 0x13266A, 7}, {0, 0, 0, 6}, {-100, -250, 0xC00003, 7},
		{0, 0, 0, 6}, {0, 0, 0, 10}, {0, 0, 0, 5}, {-350, -500, 0x13266A, 5}, {0, 0, 0, 5},
		{-100, -250, 0xC00003, 7}, {0, 0, 0, 7}, {-350, -500, 0x13266A, 7}, {0, 0, 0, 7}, {-100, -250, 0xC00003, 5},
		{0, 0, 0, 8}, {0, 0, 0, 9}, {0, 0, 0, 5}, {-100, -250, 0x13266A, 6}, {0, 0, 0, 6}, {100, -50, 0xC00003, 7},
		{0, 0, 0, 7}, {-100, -250, 0x13266A, 6}, {0, 0, 0, 5}, {100, -50, 0xC00003, 5}, {0, 0, 0, 5},
		{300, 150, 0x13266A, 7}, {0, 0, 0, 9}, {0, 0, 0, 7}, {350, 200, 0xC00003, 5}, {200, 50, 0x13266A, 4},
		{350, 200, 0xC00003, 5}, {0, 0, 0, 7}, {0, 0, 0, 9}, {0, 0, 0, 10}, {0, 0, 0, 10}, {0, 0, 0, 9}, 
		{0, 0, 0, 8}, {100, -50, 0x13266A, 7}, {0, 0, 0, 6}, {300, 150, 0xC00003, 7}, {0, 0, 0, 6}, {0, 0, 0, 10},
		{100, -50, 0x13266A, 5}, {0, 0, 0, 5}, {300, 150, 0xC00003, 5}, {0, 0, 0, 7}, {100, 0, 0x13266A, 7},
		{0, -100, 0xC00003, 7}, {100, 0, 0x13266A, 7}, {0, 0, 0, 5}, {300, 200, 0xC00003, 8}, {0, 0, 0, 9},
		{200, 100, 0x13266A, 6}, {0, 0, 0, 6}, {50, -100, 0xC00003, 8}, {0, 0, 0, 10}, {0, 0, 0, 10}, {0, 0, 0, 8},
		{0, 0, 0, 6}, {-200, -350, 0x13266A, 7}, {0, 0, 0, 6}, {50, -100, 0xC00003, 5}, {0, 0, 0, 7}, {0, 0, 0, 7},
		{350, 200, 0x13266A, 5}, {0, 0, 0, 9}, {0, 0, 0, 7}, {100, 0, 0xC00003, 6}, {0, 0, 0, 6},
		{300, 200, 0x13266A, 6}, {0, 0, 0, 5}, {100, 0, 0xC00003, 5}, {0, 0, 0, 5}, {300, 200, 0x13266A, 5},
		{0, 0, 0, 6}, {100, 0, 0xC00003, 7}, {0, 0, 0, 6}, {300, 200, 0x13266A, 7}, {0, 0, 0, 6}, {0, 0, 0, 10},
		{0, 0, 0, 5}, {0, -100, 0xC00003, 5}, {0, 0, 0, 5}, {-200, -300, 0x13266A, 7}, {0, 0, 0, 7},
		{0, -100, 0xC00003, 7}, {0, 0, 0, 7}, {0, 0, 0, 5}, {-200, -300, 0x13266A, 8}, {0, 0, 0, 9}, {0, 0, 0, 5},
		{-100, -250, 0xC00003, 6}, {0, 0, 0, 6}, {0, 0, 0, 6}, {250, 100, 0x13266A, 7}, {0, 0, 0, 6}, {0, 0, 0, 7},
		{-100, -250, 0xC00003, 6}, {0, 0, 0, 6}, {0, 0, 0, 5}, {250, 100, 0x13266A, 5}, {0, 0, 0, 6}, {0, 0, 0, 5},
		{-100, -250, 0xC00003, 6}, {0, 0, 0, 7}, {0, 0, 0, 9}, {0, 0, 0, 7}, {100, 0, 0x13266A, 6}, {0, 0, 0, 6},
		{300, 200, 0xC00003, 6}, {0, 0, 0, 5}, {0, 0, 0, 5}, {0, 0, 0, 5}, {0, 0, 0, 5}, {-300, -500, 0x13266A, 6},
		{0, 0, 0, 8}, {0, 0, 0, 10}, {0, 0, 0, 10}, {0, 0, 0, 7}, {100, -100, 0xC00003, 8}, {0, 0, 0, 10},
		{0, 0, 0, 7}, {300, 200, 0x13266A, 5}, {0, 0, 0, 5}, {100, 0, 0xC00003, 7}, {0, 0, 0, 7},
		{-50, -200, 0x13266A, 7}, {0, 0, 0, 7}, {50, -50, 0xC00003, 5}, {0, 0, 0, 5}, {0, 0, 0, 6},
	};
	/** positions of the checkpoints */
	public static final int checkpoint1 = segments.length / 3, checkpoint2 = checkpoint1 * 2;
	
	/* global variables */
	/** level state */
	private int state = 0;
				// 0 - waiting for the start
				// 1 - waiting for the starting signal (countdown)
				// 2 - moving
				// 4 - finished
	/** position of the ball relative to the road center (x-axis), 0 = center */
	public int offsetX = 0;
	/** current height of the ball */
	public int cameraY = 0;
	/** distance from the starting point */
	public int distance = 1;
	/** index of the current track segment */
	public int segmentIndex = 0;
	/** height of the track at the start of the current segment */
	public int trackHeight = 0;
	/** starting timer */
	public int countdown = 3;
	/** movement speed */
	public int speed = 1000;
	/** cleared when the car stops after the finish */
	public int coastTimer = 0;
	/** last tilt step (0..6) */
	public int lastTilt = 3;
	/** steering position (0..6, 3 = straight) */
	public int gear = 3;
	/** current tilt angle */
	public int angle = 90;
	/** movement direction
	 * -1 - left
	 * +1 - right */
	public int inputDir = 0;
	/** reference time for the first checkpoint */
	public int baseScore = -1;
	/** reference time for the second checkpoint */
	public int baseTime = -1;
	/** race time at the first checkpoint */
	public int checkpointScore1 = 0;
	/** race time at the second checkpoint */
	public int checkpointScore2 = 0;
	/** time spent during this race */
	public int time = 0;
	/** the "just been bounced" flag */
	public boolean bounced = false;

	/** race car */
	private AnimatedSprite ball = null;
	/** marker */
	public AnimatedSprite marker;
	/** whether the finish sound has been played */
	public boolean musicPlayed;
	/** skip the next update after onResume() */
	public boolean skipUpdate = false;
 

	public RaceScreen() {
		initGame();
	}

	private void initGame() {
		resetState();
		prepareLevel(25);
		resetPosition();

		createSprites();

		// These stored times are subtracted from the checkpoint times shown in the HUD.
		baseScore = loadCheckpoint1();
		baseTime = loadCheckpoint2();
		startTimer(3, 3000);
	}

	private void createSprites() {
		ball = new AnimatedSprite(5);
		ball.currentFrame = 3;
		projectPoint(0, offsetX, cameraY, distance);
		ball.setPosition(projectedX(0) - ball.width / 2, projectedY(0) - ball.height);
		marker = new AnimatedSprite(6);
		marker.setPosition(centerX - marker.width / 2, baseY);
	}
	
	/** Place the camera behind and above the ball. */
	private void resetPosition() {
		setCamera(offsetX, cameraY - 130, distance - 50, 0, 0, 50);
	}

	public final void onTouch(int x, int y) {
		handleTouch(x, y);
	}

	public final void onKey(int key, boolean pressed) {
		if(pressed) {
			switch (state) {
				case 0: { // STATE_START
					if (key == 512 || key == 65536) {
						state = 1; // STATE_COUNTDOWN
						if(soundEnabled) playSound(NextLoopId, false);
						startTimer(2, 1000);
					}
					break;
				}
				case 1: // STATE_COUNTDOWN
				case 2: { // STATE_RACE
					if (key == 1024)
						inputDir = -1;
					else if (key == 256)
						inputDir = +1;
					break;
				}
				case 4: { // STATE_END
					// save the checkpoints
					saveCheckpoints(checkpointScore1, checkpointScore2);
					// rate the race time
					int goldTime = 202220, silverTime = 186120, medals;
					// The result is 600 at or above 202220 and 3000 at or below 186120, linear
					// between them. For example, time 194170 gives 600 + 8050*2400/16100 = 1800.
					// The product stays below 16100*2400, which fits in an int.
					if (time >= goldTime)
						medals = 600;
					else if (time <= silverTime)
						medals = 3000;
					else
						medals = 600 + (goldTime - time) * 2400 / (goldTime - silverTime);
					submitResult(time, medals);
					switchScreen(0);
					break;
				}
			}
			
			// The menu is only reachable before the finish. In state 4 any key press has already
			// submitted the result and switched screens.
			if(state <= 2) {
				if(useSoftKeys) {
					if(key == 4194304) {
						openMenu(true);
						return;
					}
				}
				else {
					if(key == 2097152) {
						openMenu(true);
						return;
					}
				}
			}				
		}
		else {
			// key released: clear the direction if it was the held one
			if((state == 1 || state == 2) &&
					((key == 0) || (key == 1024 && inputDir == -1) || (key == 256 && inputDir == +1)))
				inputDir = 0;
		}
	}
	  	
	public final boolean tick() {
		// After a resume, one tick runs no timers, countdown or physics.
		if(skipUpdate)
			skipUpdate = false;
		else {
			switch(state) {
				case 1: // STATE_COUNTDOWN
					// The countdown drops by one per second. When it reaches zero the race starts,
					// and timer 2 is reused for the start message.
					if(timerExpired(2)) {
						--countdown;
						if (countdown <= 0) {
							state = 2; // STATE_RACE
							startPhase(1);
						}
						startTimer(2, 1000);
					}
					break;
				case 2: // STATE_RACE
					time += ScreenInfo.frameTime;
					if (time > 599999) {
						state = 4;
					}
					updatePhysics();
					break;
				case 4: // STATE_END
					if (speed > 0 && time < 599999) {
						// Once the last segment is passed, distance is at least
						// segments.length*80, so this yields 500 or less. updatePhysics then
						// raises speed back to 500, and the test below stops the car.
						speed = 500 + (segments.length * 80 - distance) * 1500 / 80;
						updatePhysics();
						if (speed <= 500) {
							speed = 0;
							coastTimer = 0;
						}
					}
					else if (speed > 0) {
						speed /= 2;
						updatePhysics();
						// updatePhysics never leaves speed below 500, so reaching 500 is what ends
						// the slowdown.
						if (speed <= 500) {
							speed = 0;
							coastTimer = 0;
						}
					}
					// announce the time
					else if (time < 216720 - 30600) {
						if(!musicPlayed && soundEnabled) {
							musicPlayed = true;
							playSound(FastFinishId, false);
						}
					}
					else {
						if(!musicPlayed && soundEnabled) {
							musicPlayed = true;
							playSound(SlowFinishId, false);
						}
					}
					break;
			}
		}
		
		return true;
	}

	public final void drawFrame(Graphics g) {
		drawTrack(g);
		drawBall(g);
		ball.paint(g);
		// The passed gate is drawn after the ball so it appears in front of it.
		drawPreviousSegment(g);
		drawSky(g);
		drawHud(g);
	}

	public final void onResume(boolean paused) {
	    /* drop the held direction and skip the next update */
	    inputDir = 0;
	    skipUpdate = true;
	}

	/** Update the movement speed depending on the gravity. Accept input, etc... */
	private void updatePhysics() {
		/* get the current segment */
		int[] segment = segmentAt(segmentIndex);

		/* steer back to the center while racing without input */
		int gearDelta = inputDir;
		// The ball re-centres by one step per tick only while racing, so a direction set during
		// the countdown stays.
		if (gearDelta == 0 && state == 2) // STATE_RACE
			if (gear < 3 && state <= 2)
				gearDelta = 1;
			else if (gear > 3 && state <= 2)
				gearDelta = -1;
		gear += gearDelta;
		if (gear < 0)
			gear = 0;
		else if (gear > 6)
			gear = 6;
		// Frame order is the reverse of gear: gear 0 shows frame 6. The initial frame 3 matches
		// gear 3.
		ball.currentFrame = 6 - gear;

		/* update the tilt angle (from 0 to 180 deg) */
		int angleNew = gear;
		if (segment != null) {
			// update the movement speed
			speed += (segment[3] - 2) * 15 * ScreenInfo.frameTime / 200;
			// Slopes 6..8 give a factor of 2..4 (half-way tilt), and slopes 9..10 give 1..0 (tilt
			// held). Slope 5 or less follows the steering fully.
			int slopeFactor = 10 - segment[3];
			if (slopeFactor < 5 && slopeFactor > 1) {
				// steep slopes let the tilt follow the steering only halfway
				angleNew = lastTilt - (lastTilt - gear) / 2;
			} else if (slopeFactor <= 1) {
				// on the steepest slopes the tilt stays
				angleNew = lastTilt;
			}
		}
		angleNew = angleNew < 0 ? 0 : (angleNew < 7 ? angleNew : 6);
		if (lastTilt != angleNew) {
			lastTilt = angleNew;
			// Tilt steps 0..6 map to 0, 30, ..., 180; gear 3 gives 90.
			angle = 180 * lastTilt / 6;
		}

		/* limit speed */
		if (speed > 2000)
			speed = 2000;
		else if (speed < 500)
			speed = 500;

		sinScaled(angle);
		/* current displacement along the track */
		int step = speed * ScreenInfo.frameTime / 200;
		if (fastMode)
			step *= 10;
		// The step/2 term keeps the ball advancing whatever the angle adds.
		int offsetAdd = (step * sinScaled(angle)) / 20000 + step / 2;
		/* advance along the track */
		distance += offsetAdd / 100;
			
		/* lateral movement from the angle */
		int offsetAddNew = cosScaled(angle) * 2 * step / 1000000;
		// The road spans -500..500 around the centre. The ball is held at the edge instead of
		// passing it.
		if (offsetAddNew + offsetX > 500 || offsetAddNew + offsetX < -500) {
			/* the road edge has been reached - stop there */
			if (!bounced) {
				/* lose some speed */
				speed = Math.max(speed / 2, 500);
				bounced = true;
			}
			if (offsetAddNew < 0)
				offsetX = -500;
			else
				offsetX = 500;
		} else {
			offsetX += offsetAddNew;
			// The bounce flag clears only when the offset and the held direction point to the same
			// side.
			if (offsetX * inputDir > 0)
				bounced = false;
		}

		/* find the current segment */
		int segmentIndexNew = distance / 80;
		if (segmentIndex != segmentIndexNew) {
			// process the passed segments
			for (int i = segmentIndex; i < segmentIndexNew; i++) {
				int[] scene = segmentAt(i);
				if (scene == null)
					continue;
					
				// passing outside a gate adds a time penalty
				if (offsetX > scene[0] || offsetX < scene[1]) {
					if (scene[2] != 0) {
						time += 5000;
						startTimer(1, 1000);
						if(soundEnabled) playSound(PenaltyId, false);
					}
				}

				// the slope changes the height
				trackHeight -= (5 - scene[3]) * 40;				
			}

			// check the game checkpoints
			if (segmentIndex < checkpoint1 && segmentIndexNew >= checkpoint1) {
				// mark the first checkpoint
				if(soundEnabled) playSound(CheckpointId, false);
				checkpointScore1 = time;
				startTimer(4, 2000);
			}
			if (segmentIndex < checkpoint2 && segmentIndexNew >= checkpoint2) {
				// mark the second checkpoint
				if(soundEnabled) playSound(CheckpointId, false);
				checkpointScore2 = time;
				startTimer(4, 2000);
			}

			// The state <= 2 guard keeps a race already ended by the time limit from restarting
			// timer 3.
			if (segmentIndexNew >= segments.length && state <= 2) {
				// race finished
				state = 4;
				startTimer(3, 3000);
			}

			// The index may only change after the loop and checkpoint tests, which rely on the old
			// value.
			segmentIndex = segmentIndexNew;
			segment = segmentAt(segmentIndex);
		}
		cameraY = trackHeight;
		if (segment != null) {
			// move along the slope
			if (segment[3] != 5)
				cameraY -= (distance % 80) * (5 - segment[3]) * 40 / 80;
		}

		// update the ball coordinates
		resetPosition();
		projectPoint(0, offsetX, cameraY, distance);
		ball.setPosition(projectedX(0) - ball.width / 2, projectedY(0) - ball.height);		
	}

	/** draw the ball shadow */
	private void drawBall(Graphics g) {
		int shadowWidth = ball.width / 3;
		int shadowPosX = ball.posX + shadowWidth;
		int shadowHeight = ball.height / 8;
		int shadowPosY = ball.getCenterY() + shadowHeight * 2;
		
		// add some shadow displacement and size changes
		if (ball.currentFrame < 7) {
			// Only frames below 3 shift the shadow left. Frame 0 moves it by a full shadow width
			// and doubles its width.
			shadowPosX += shadowWidth * Math.min(0, ball.currentFrame - 3) / 3;
			shadowWidth += shadowWidth * Math.abs(ball.currentFrame - 3) / 3;
		}
		
		// blend the slopes of the current and the next segment
		int blende = distance - (segmentIndex * 80 + 40);
		// get the current slope
		int[] scene = segmentAt(segmentIndex);
		int currentSlope = scene != null ? scene[3] : 5;
		// get the slope of the next segment
		scene = segmentAt(segmentIndex + 1);
		int slopeOffset = scene != null ? scene[3] : 5;
		int slopeBlend = currentSlope;
		// interpolate
		if(currentSlope != slopeOffset && blende > 0) {
			// The blend is computed in tenths and rounded half up below. Slopes 5 and 9 at blende
			// 20 give 25 + 45 = 70, so 7.
			slopeBlend = (currentSlope * 10 * (40 - blende) / 40 + slopeOffset * 10 * (blende) / 40);
			slopeBlend = ((slopeBlend % 10) >= 5) ? ((slopeBlend / 10) + 1) : (slopeBlend / 10);
		}
		// Slopes of 5 or less draw like flat track. Slope 9 maps to 1, moving the shadow 8 pixels
		// lower and flattening it.
		if (slopeBlend < 5)
			slopeBlend = 5;
		else
			slopeBlend = 10 - slopeBlend;
		// make some ball/shadow separation
		if(slopeBlend != 5) {
			shadowPosY += 2 * (5 - slopeBlend);
			shadowHeight = 1 + shadowHeight * slopeBlend / 5;
		}
		
		g.setColor(0xA2A2BE);
		
		g.fillArc(shadowPosX, shadowPosY, shadowWidth, shadowHeight, 0, 360);
	}
		
	/** draw the info HUD */
	private void drawHud(Graphics g) {
		int textIndex = -1, textIndex2 = -1;
		switch(state) {
			case 0: // STATE_START
				textIndex = 217;
				break;
			case 1: // STATE_COUNTDOWN
				setText(String.valueOf(countdown), 197);
				textIndex = 197;
				break;
			case 2: // STATE_RACE
				// Timer 2 is restarted when the countdown reaches zero, so text 214 shows during
				// the first second of the race.
				if (!timerExpired(2)) {
					textIndex = 214;
					break;
				}
				// Timer 1 runs for a second after each gate penalty, and the marker shows while it
				// runs.
				if (!timerExpired(1))
					marker.paint(g);
				break;
			case 4: // STATE_END
				textIndex = 224;
				textIndex2 = 213;
				break;
		}
		if (textIndex != -1) {
			// render the text
			int address = GameUtil.getResourceAddress(42, textIndex);
			GameUtil.setFont(1);
			if(textIndex2 != -1) {
				GameUtil.drawWrapped(g, headerHeap, address, centerX - GameUtil.getStringWidth(address) / 2, baseY, 20);

				// draw the second line below the first one
				address = GameUtil.getResourceAddress(42, textIndex2);
				GameUtil.drawWrapped(g, headerHeap, address, centerX - GameUtil.getStringWidth(address) / 2, baseY + GameUtil.getFontHeight(1) + 2, 20);
			}
			else {
				GameUtil.drawWrapped(g, headerHeap, address, centerX - GameUtil.getStringWidth(address) / 2, baseY, 20);
			}
		}

		if(state == 2 && !timerExpired(4)) {
			// draw the time of the last checkpoint
			int index = GameUtil.getResourceAddress(42, 226) - 2;
			if(checkpointScore2 != 0) {
				// previous checkpoint was the second
				headerHeap[index] = 50; // character "2"
				setTimeText(checkpointScore2 - baseTime, 198, true);
			} else {
				// default is the first checkpoint
				headerHeap[index] = 49; // character "1"
				setTimeText(checkpointScore1 - baseScore, 198, true);
			}
			GameUtil.setFont(0);
			if(labelWidth == 0)
				labelWidth = GameUtil.getStringWidth(GameUtil.getResourceAddress(42, 198));
			GameUtil.drawWrapped(g, headerHeap, GameUtil.getResourceAddress(42, 198), screenWidth - 2 - labelWidth, 2, 20);
		}
		else
			labelWidth = 0;		
	}

	/** cached width of the checkpoint label */
	public static int labelWidth = 0;

	/** draw the time display and the panel */
	private void drawSky(Graphics g) {
		if (!timerExpired(3) && state <= 2) {
			drawTime(g, time, true, 3000 + timerValue(3), 3000);
			drawPanel(g, true, 3000 + timerValue(3), 3000);
			return;
		} else {
			drawTime(g, time, false, 1, 1);
			if (state <= 2) {
				drawPanel(g, false, 1, 1);
				return;
			}
		}

		// the track has been finished
		drawPanel(g, true, Math.max(0, -timerValue(3)), 3000);
	}

	/** draw the track, respecting the current height */
	private void drawTrack(Graphics g) {
		int calculatedHeight = trackHeight;
		// This adds up the height changes of the next five segments to find the height at the far
		// end. The drawing loop below adds them back while walking toward the ball.
		for(int i = segmentIndex; i < segmentIndex + 5; ++i) {
			int[] scene = segmentAt(i);
			if(scene == null)
				continue;
			
			// update the current height according to the slope
			calculatedHeight -= (5 - scene[3]) * 40;
		}
		
		// init the prev. coordinates of the left side
		int prevXLeft = 0, prevNewYLeft = 0;
		// init the prev. coordinates of the right side
		int prevXRight = 0, prevNewYRight = 0;
		int offset = 5;
		int finishOffset = (segmentIndex + offset + 1) * 80;
		// the far end of the visible road
		projectPoint(0, -500, calculatedHeight, finishOffset);
		prevXLeft = projectedX(0);
		prevNewYLeft = projectedY(0);

		projectPoint(1, 500, calculatedHeight, finishOffset);
		prevXRight = projectedX(1);
		prevNewYRight = projectedY(1);
		// The road beyond the far end is projected 10 segments further at the same height to place
		// the horizon.
		projectPoint(0, -500, calculatedHeight, finishOffset + 800); // + 10 segments ahead
		projectPoint(1, 500, calculatedHeight, finishOffset + 800);
		
		// the background above the horizon
		drawBackground(g, 0, 0, screenWidth, projectedY(0));
		g.setColor(255, 255, 255);		
		g.fillRect(0, projectedY(0), screenWidth, screenHeight - projectedY(0));
		// the road edges up to the horizon
		g.setColor(0x6C6C75);
		g.drawLine(projectedX(0), projectedY(0), prevXLeft, prevNewYLeft);
		g.drawLine(projectedX(1), projectedY(1), prevXRight, prevNewYRight);
		
		// Segments are drawn from far to near so nearer stripes and gates cover farther ones. The
		// segment just passed (segmentIndex - 1) is included.
		for (int j = segmentIndex + offset - 1; j > segmentIndex - 2; --j) {
			int[] scene = segmentAt(j);
			
			finishOffset = (j + 1) * 80;
			projectPoint(0, -500, calculatedHeight, finishOffset);
			int newYLeft = projectedY(0);

			if (prevNewYLeft < newYLeft) {
				g.setColor(j % 2 == 0 ? 0xDADBE9 : 0xFFFFFF);
				g.fillRect(0, prevNewYLeft, screenWidth, newYLeft);
			}

			// make lines
			projectPoint(1, 500, calculatedHeight, finishOffset);
			int newYRight = projectedY(0);
			if (newYRight > prevNewYLeft) {
				g.setColor(0x6C6C75);
				
				// line on the left
				g.drawLine(projectedX(0), projectedY(0), prevXLeft, prevNewYLeft);
				// line on the right
				g.drawLine(projectedX(1), projectedY(1), prevXRight, prevNewYRight);
			}

			prevXLeft = projectedX(0);
			prevNewYLeft = projectedY(0);
			prevXRight = projectedX(1);
			prevNewYRight = projectedY(1);

			// draw finishing poles
			if (j == segments.length - 1 || j == checkpoint1 - 1 || j == checkpoint2 - 1) {
				projectPoint(1, -500, calculatedHeight - 200, finishOffset);
				// Poles are drawn only when their top projects below the top of the screen.
				if (projectedY(1) > 0) {
					projectPoint(2, 500, calculatedHeight, finishOffset);
					
					if (j == segments.length - 1) {
						projectPoint(0, -500, calculatedHeight - 300, finishOffset);
						g.setColor(0);
						// draw the left and right edges
						g.drawLine(projectedX(2), projectedY(0), projectedX(2), projectedY(2));
						g.drawLine(projectedX(0), projectedY(0), projectedX(0), projectedY(2));
						// draw the finish line
						drawCheckered(g, projectedX(1), projectedY(0), projectedX(2) - projectedX(1), projectedY(1)
								- projectedY(0));
					} else {
						projectPoint(0, -500, calculatedHeight - 250, finishOffset);
						g.setColor(0xD0A300);
						// draw the left and right edges
						g.drawLine(projectedX(2), projectedY(0), projectedX(2), projectedY(2));
						g.drawLine(projectedX(0), projectedY(0), projectedX(0), projectedY(2));
						// draw the checkpoint line
						g.fillRect(projectedX(1), projectedY(0), projectedX(2)
								- projectedX(1), projectedY(1) - projectedY(0));
					}
				}
			}

			if (scene != null) {
				// draw the sidepieces
				if (j >= segmentIndex && scene[2] != 0) {
					g.setColor(scene[2]);

					// draw both sidepiece cubes
					for (int i = 0; i < 2; ++i) {
						// Each post is 16 units wide and centred on the bound. A post crossing a
						// road edge is shifted inward; a bound of -500 gives -500..-484.
						int margin = 8;
						int dx1 = scene[i], dx2 = scene[i];
						dx1 -= margin;
						dx2 += margin;

						// use correction when going beyond the road borders
						if (dx1 < -500) {
							dx1 += margin;
							dx2 += margin;
						} else if (dx2 > 500) {
							dx1 -= margin;
							dx2 -= margin;
						}

						projectPoint(0, dx1, calculatedHeight, finishOffset);
						projectPoint(1, dx2, calculatedHeight - 100, finishOffset);

						int segmentHeight = projectedY(0) - projectedY(1);
						g.fillRect(projectedX(0), projectedY(1) + segmentHeight / 4, projectedX(1)
								- projectedX(0), segmentHeight / 3);

						// draw the side edges
						g.drawLine(projectedX(0), projectedY(0), projectedX(0), projectedY(1));
						g.drawLine(projectedX(1), projectedY(0), projectedX(1), projectedY(1));
					}
				}
				// restore the height of the nearer segment
				calculatedHeight += (5 - scene[3]) * 40;
			}
		}
	}

	/** draw the gate of the segment just passed while the ball is still close to it */
	private void drawPreviousSegment(Graphics g) {
		int offset = -1;
		int[] scene = segmentAt(segmentIndex + offset);
		// The passed gate stays visible only while the ball is less than 50 units beyond it.
		// trackHeight is the height at that gate.
		if (scene == null || scene[2] == 0 || segmentIndex * 80 <= distance - 50)
			return;

		g.setColor(scene[2]);
		for (int i = 0; i < 2; ++i) {
			int margin = 8;
			int dx1 = scene[i], dx2 = scene[i];
			dx1 -= margin;
			dx2 += margin;

			// use correction when going beyond the road borders
			if (dx1 < -500) {
				dx1 += margin;
				dx2 += margin;
			} else if (dx2 > 500) {
				dx1 -= margin;
				dx2 -= margin;
			}
			
			// update the segment coordinates
			projectPoint(0, dx1, trackHeight, segmentIndex * 80);
			projectPoint(1, dx2, trackHeight - 100, segmentIndex * 80);
			// draw the solid sidepiece
			g.fillRect(projectedX(0), projectedY(1) + (projectedY(0) - projectedY(1)) / 4, projectedX(1)
					- projectedX(0), (projectedY(0) - projectedY(1)) / 3);

			// draw the side edges
			g.drawLine(projectedX(1), projectedY(0), projectedX(1), projectedY(1));
			g.drawLine(projectedX(0), projectedY(0), projectedX(0), projectedY(1));
		}
	}

	/* return the given segment of the race track, or null outside of it */
	private static int[] segmentAt(int index) {
		// Callers treat null as flat track without a gate.
		if (index >= segments.length || index < 0)
			return null;
		return segments[index];
	}
}
