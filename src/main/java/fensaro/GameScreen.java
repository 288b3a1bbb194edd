/*
 * Runs one downhill race through gates as a state machine. An info screen waits for a start key, a
 * three-step countdown follows, and then each updateScene tick advances the race through
 * updateTrack. The race ends when the player passes the last segment or elapsed exceeds 599999,
 * and a finish state slows the player to a stop and shows a result pose. updateTrack turns
 * steering into a tilt level, tilt into an angle, and angle into forward distance and sideways
 * sway, applying gate penalties and checkpoint times as segments are crossed. The paint methods
 * read that shared state and project the segments table around the camera that resetView places,
 * while numbered superclass timers carry all timing.
 */
package fensaro;

import fensaro.mengine.AnimatedSprite;
import fensaro.mengine.GameCanvas;
import fensaro.mengine.GameResources;

import javax.microedition.lcdui.Graphics;

public final class GameScreen extends Game {

    /**
     * The code moves between these states with state++ from info screen to countdown to race, so
     * 0, 1 and 2 must stay consecutive. The finish state is only ever assigned directly.
     */
    private final int state_showInfoScreen1 = 0;
    private final int state_showCountdown = 1;
    private final int state_processingGame = 2;
    private final int state_finishDisplay = 4;

    private int state = state_showInfoScreen1;

    /**
     * Sideways position, kept within -500..500 by updateTrack. This is the same x range as the
     * drawn track edges and the gate-pole clamping.
     */
    int sway = 0;
    /**
     * Camera height: trackY plus the part of the current segment's height change already covered,
     * recomputed on each updateTrack call.
     */
    int cameraY2 = 0;

    /**
     * Forward position. The segment index is distance / 80, so the 153 segments end at 12240.
     */
    int distance = 1;
    int segmentIndex = 0;
    /**
     * Height at the start of the current segment. It changes by -(5 - seg[3]) * 40 for each
     * crossed segment, so a seg[3] of 5 leaves it unchanged.
     */
    int trackY = 0;
    private boolean countdownShown;
    static final int labelX = centerY * 3 / 4;
    /**
     * Equals the midpoint of scoreSprite.height and labelX minus the font height, since (labelX -
     * h - f) / 2 + h = (labelX - f + h) / 2.
     */
    static final int timerX = (labelX - scoreSprite.height - GameResources.getFontHeight(0)) / 2 + scoreSprite.height;
    /**
     * Counts 3, 2, 1 on expiries of timer 2; paintHud writes it into text slot 197.
     */
    int countdown;
    /**
     * Kept within 500..2000 by updateTrack, and set to 0 only in the finish state.
     */
    int speed;
    /**
     * Half of speed plus a sinDeg(angle) term; it feeds only speedDisplay.
     */
    int targetSpeed;
    /**
     * Shown speed as a percentage 0..100 of 2000.
     */
    int speedDisplay;
    /**
     * The tilt actually applied after slope damping; the field angle is derived from it.
     */
    int lastTilt;
    /**
     * Steering level 0..8, with 4 as the middle that it drifts back to; the player frame is 8 -
     * tiltLevel.
     */
    int tiltLevel;
    /**
     * Set to 180 * lastTilt / 8, so tilts 0, 4 and 8 give 0, 90 and 180.
     */
    int angle;

    /**
     * -1, 0 or +1 from the two steering keys. It is cleared by pauseScene and by the matching key
     * release.
     */
    int steerDir;

    /**
     * Best values loaded in setup; the split display subtracts them from the checkpoint times.
     */
    int startTimeA;
    int startTimeB;
    /**
     * Elapsed at crossing segment segmentCount and segment checkpointCount. These stay 0 until
     * reached, which paintHud uses to pick the split to show.
     */
    int checkpointTimeA;
    int checkpointTimeB;
    /**
     * Race time: grows by deltaTime each race tick, plus 5000 for each missed gate.
     */
    int elapsed;
    /**
     * Set on first contact with a side edge so speed halves once per contact. It is cleared when
     * sway and steerDir share a sign.
     */
    boolean bounced;

    private AnimatedSprite player;
    /**
     * Toggled on timer 0 every 200 ms; picks between result frames 11 and 10.
     */
    boolean blinkOn;
    /**
     * Limits the result sound to a single play.
     */
    boolean warned;

    boolean skipNextTick;

    /**
     * Fields are set before setup() because setup projects the player from sway, cameraY2 and
     * distance.
     */
    public GameScreen() {
        skipNextTick = false;
        player = null;
        blinkOn = true;
        elapsed = 0;
        angle = 90;
        tiltLevel = 4;
        lastTilt = 4;
        speedDisplay = 0;
        targetSpeed = 500;
        speed = 1000;

        countdown = 3;
        trackY = 0;
        segmentIndex = 0;
        distance = 1;

        startTimeB = -1;
        startTimeA = -1;

        steerDir = 0;

        setup();
    }

    private void setup() {
        Game.sleepBriefly();
        setFocalLength(30);
        resetView();

        createPlayer();

        // The stored bests are the baselines for the checkpoint split display in paintHud.
        this.startTimeA = getBestTime();
        this.startTimeB = getBestScore();

        // Timer 3 drives the opening meter animation in paintMeters.
        setTimerOffset(3, 3000);
    }


    private void createPlayer() {
        player = new AnimatedSprite(15);
        player.setCurrentFrame(4);

        // Projects the player's track point, then anchors the sprite's bottom center on it;
        // updateTrack repeats this every call.
        projectVertex(0, sway, cameraY2, distance);
        player.setPosition(getProjX(0) - player.width / 2, getProjY(0) - player.height);

        new AnimatedSprite(25);
    }

    private void resetView() {
        // The camera follows the player, offset by -100 in y and placed 30 behind in z.
        // paintPrevSegment's distance - 30 test matches this offset.
        setupAxesSimple(sway, cameraY2 - 100, distance - 30, 0, 0, 30);
    }

    public final void handleDirection(int x, int y) {
        handleDpad(x, y);
    }

    public final void handleKey(int key, boolean pressed) {
        int keyCode = this.mapSoftKeyAlt(key);
        if (pressed) {
            switch (state) {
                case state_showInfoScreen1:
                    // Only key codes 512 and 65536 leave the info screen. Arming timer 2 here
                    // gives the first countdown step one second.
                    if (keyCode == 512 || keyCode == 65536) {
                        state++;
                        if (soundAvailable) {
                            this.playSoundOn(themeSoundId, false);
                        }
                        this.setTimerOffset(2, 1000);
                    }
                    break;
                // Steering keys are accepted during the countdown too; steerDir is simply held
                // until updateTrack starts running in the race.
                case state_showCountdown:
                case state_processingGame:
                    if (keyCode == 1024) {
                        this.steerDir = -1;
                    } else if (keyCode == 256) {
                        this.steerDir = 1;
                    }
                    break;

                case state_finishDisplay:
                    // Any pressed key ends the result screen: it saves both checkpoint times,
                    // passes elapsed and a timeout to setLevelScore, and switches to scene 0.
                    this.updateBest(this.checkpointTimeA, this.checkpointTimeB);
                    final int[] checkpointTimesA = {202220, 186120};
                    final int duration = 3000, space = 600;
                    int timeout;
                    // The timeout is 600 at or above 202220, 3000 at or below 186120, and linear
                    // in between. For example, elapsed 194170 gives 600 + 8050 * 2400 / 16100 =
                    // 1800.
                    if (elapsed >= checkpointTimesA[0])
                        timeout = space/* 600 */;
                    else if (elapsed <= checkpointTimesA[1])
                        timeout = 3000;
                    else
                        timeout = space + (checkpointTimesA[0] - elapsed) * (duration - space) / (checkpointTimesA[0] - checkpointTimesA[1]);


                    this.setLevelScore(elapsed, timeout);
                    changeScene(0);
                    System.gc();
                    try {
                        // Sleeps 1000 / 66 = 15 ms.
                        java.lang.Thread.sleep(1000 / 66);
                    } catch (Exception e) {
                    }
                    break;
            }
            // Also applies right after this call moved state from 0 to 1. The focus key code is -4
            // when swapSoftKeys is set and -1 otherwise.
            if (state <= state_processingGame) {
                if (this.swapSoftKeys) {
                    if (keyCode == -4) {
                        this.onFocusChange(true);
                    }
                } else {
                    if (keyCode == -1) {
                        this.onFocusChange(true);
                    }
                }
            }

        } else {
            if (state == state_showCountdown || state == state_processingGame) {
                // Releasing left clears only a left steer, and releasing right only a right steer.
                // So letting go of the old key after pressing the new direction keeps the new
                // steer; key code 0 clears either.
                if (keyCode == 0 || (keyCode == 1024 && this.steerDir == -1) || (keyCode == 256 && this.steerDir == 1)) {
                    this.steerDir = 0;
                }
            }
        }
    }

    public final boolean updateScene() {
        // After pauseScene, one tick is dropped so the first update after a focus change does not
        // advance the game.
        if (skipNextTick) {
            skipNextTick = false;
            return true;
        }

        switch (state) {
            case state_showInfoScreen1:
                break;

            case state_showCountdown:
                // Each expiry of timer 2 counts down by one. At 0 the race starts, and timer 2 is
                // re-armed once more, which paintHud uses to show label 214 for the first second.
                if (checkTimer(2)) {
                    countdown--;

                    if (countdown <= 0) {
                        state++;
                        this.startTimer(1);
                    }
                    setTimerOffset(2, 1000);
                }
                break;

            case state_processingGame:
                // The penalty in updateTrack adds to this same counter, so the 599999 limit
                // includes penalties.
                elapsed += GameCanvas.deltaTime;
                // A timeout ends the race mid-track, and updateTrack still runs for this tick.
                if (elapsed > 599999) {
                    this.state = this.state_finishDisplay;
                }
                updateTrack();

                break;
            // The finish has three phases: slowing to a stop, frame 9 while timer 4 runs, and then
            // the result pose.
            case state_finishDisplay:

                // This branch runs when the finish came from passing the last segment. Distance is
                // then at least 153 * 80, so the formula gives at most 500; for example, distance
                // 12280 gives 1500 * -40 / 80 + 500 = -250. updateTrack lifts it to 500, and the
                // check below sets it to 0.
                if (speed > 0 && elapsed < 599999) {
                    speed = (2000 - 500) * (segments.length * 80 - distance) / (80) + 500;

                    updateTrack();
                    if (speed <= 500) {
                        speed = 0;
                        speedDisplay = 0;
                    }
                    // Re-arming timer 4 on each moving tick means its 2000 ms wait starts only
                    // once speed reaches 0.
                    setTimerOffset(4, 2000);
                } else if (speed > 0) {
                    speed /= 2;
                    updateTrack();
                    if (speed <= 500) {
                        speed = 0;
                        speedDisplay = 0;
                    }
                    setTimerOffset(4, 2000);
                } else if (!checkTimer(4)) {
                    player.setCurrentFrame(9);
                } else {
                    int tryFrame = 12;

                    // Below 186120 the pose alternates between frames 11 and 10 with blinkOn and
                    // happySoundId plays; otherwise frame 12 shows and sadSoundId plays. warned
                    // limits each sound to one play.
                    if (elapsed < 186120) {
                        // blinkOn true gives frame 11, false gives frame 10.
                        tryFrame = 12 - (blinkOn ? 1 : 2);

                        if (!warned && soundAvailable) {
                            warned = true;
                            playSoundOn(happySoundId, false);
                        }
                    } else {
                        if (!warned && soundAvailable) {
                            warned = true;
                            playSoundOn(sadSoundId, false);
                        }

                    }
                    player.setCurrentFrame(tryFrame);
                }

                break;
        }

        // updateTrack also re-arms timer 0, with its tilt delay, so during the race both uses
        // share one timer.
        if (checkTimer(0)) {
            blinkOn = !blinkOn;
            setTimerOffset(0, 200);
        }
        return true;
    }

    int frameCounter = 0;

    public final void paintScene(final Graphics graphics) {
        // every third frame is skipped
        frameCounter++;
        // Counts 1, 2, then the third call resets to 0 and returns without painting.
        if (frameCounter > 2) {
            frameCounter = 0;
            return;
        }

        // Order matters: the gate of the segment just passed is drawn after the player so it
        // overlaps the sprite, and the meters and HUD go on top.
        paintTrack(graphics);
        player.drawSprite(graphics);
        paintPrevSegment(graphics);
        paintMeters(graphics);
        paintHud(graphics);
    }

    public final void pauseScene(final boolean paused) {
        // The paused flag is not read: every focus change clears steering and drops the next
        // update tick.
        steerDir = 0;
        skipNextTick = true;
    }

    private void updateTrack() {
        final int index = segmentIndex;

        int[] seg = segmentAt(index);

        // A tilt step happens when timer 0 expires, or on every call while pauseRequested is set.
        if (pauseRequested || checkTimer(0)) {
            int tiltWait;

            {
                int tiltForce = steerDir;

                // without steering input the tilt drifts back to the middle
                if (tiltForce == 0 && state == state_processingGame) {
                    if (this.tiltLevel < 4 && state <= state_processingGame)
                        tiltForce = 1;
                    else if (this.tiltLevel > 4 && state <= state_processingGame)
                        tiltForce = -1;
                }


                // Moves one level per step and is clamped to 0..8.
                tiltLevel += tiltForce;

                if (tiltLevel < 0)
                    tiltLevel = 0;
                else if (tiltLevel > 8)
                    tiltLevel = 8;

                // The delay grows away from the middle: level 4 waits 50 ms and levels 0 or 8 wait
                // 250 ms. Segments with seg[3] of 9 or more triple it, up to 750.
                tiltWait = (50 * (Math.abs(tiltLevel - 4) + 1));
            }

            if (seg != null)
                if (seg[3] >= 9)
                    tiltWait *= 3;

            setTimerOffset(0, tiltWait);
        }
        player.setCurrentFrame(8 - tiltLevel);

        int tilt = tiltLevel;

        if (seg != null) {
            // Every seg[3] in the table is at least 4, so for positive deltaTime this only adds
            // speed. For example, seg[3] 5 with deltaTime 50 adds 3 * 15 * 50 / 200 = 11.
            speed += (seg[3] - 2) * 15 * GameCanvas.deltaTime / 200;

            // This local angle hides the field. A seg[3] of 6..8 moves the applied tilt halfway
            // toward tiltLevel, 9 or more freezes it at lastTilt, and 5 or less applies tiltLevel
            // directly. For example, lastTilt 2, tiltLevel 6 and seg[3] 7 give 2 - (2 - 6) / 2 =
            // 4.
            int angle = 10 - seg[3];
            if (angle < 5 && angle > 1) {
                tilt = lastTilt - (lastTilt - tiltLevel) / 2;

            } else if (angle <= 1)
                tilt = lastTilt;

        }
        if (tilt < 0
                ) tilt = 0;
        else if (tilt >= 9
                ) tilt = 8;


        // The field angle is only recomputed when the applied tilt changes.
        if (this.lastTilt != tilt) {
            this.lastTilt = tilt;
            this.angle = 180 * this.lastTilt / 8;
        }


        // Speed leaves here within 500..2000. After the finish, updateScene() relies on the lower clamp
        // to bring speed to exactly 500 and then stop.
        if (speed > 2000) {
            speed = 2000;
        } else if (speed < 500) {
            {
                speed = 500;
            }
        }


        // Computed after the clamp above, so it uses the final speed of this call.
        targetSpeed = (speed * sinDeg(angle)) / 20000 + speed / 2;


        {
            // For example, targetSpeed 1200 gives 60. The display closes a third of the gap per
            // call, so 30 becomes 40; integer division leaves it short when the gap is under 3,
            // and above 95 it snaps to 100.
            int newSpeedDisplay = 100 * targetSpeed / 2000;
            speedDisplay += (newSpeedDisplay - speedDisplay) / 3;
            if (speedDisplay < 0) {
                speedDisplay = 0;
            }

            if (speedDisplay > 95) {
                speedDisplay = 100;
            }
        }


        // This tick's travel budget from speed and deltaTime; it is multiplied by 10 while
        // pauseRequested is set.
        int speedScaled = speed * GameCanvas.deltaTime / 200;


        if (pauseRequested) {
            speedScaled *= 10;
        }

        // Uses the same form as targetSpeed. The division by 100 drops remainders, so a
        // newDistance under 100 adds nothing.
        int newDistance = (speedScaled * sinDeg(angle)) / 20000 + speedScaled / 2;


        distance += newDistance / 100;

        // The sideways step comes from cosDeg(angle) on the same travel budget, doubled and then
        // divided by 1000000.
        int swayForce = (speedScaled * cosDeg(angle)) * 2 / 1000000;


        // A step past either edge pins sway to that edge. On first contact only, speed is halved
        // with a floor of 500, so 1800 becomes 900.
        if (swayForce + sway > 500 || swayForce + sway < -500) {
            if (!bounced) {
                speed = Math.max(speed / 2, 500);
                bounced = true;
            }
            if (swayForce < 0)
                sway = -500;
            else
                sway = 500;
        } else {
            sway += swayForce;
            if (sway * steerDir > 0)
                bounced = false;
        }

        {
            // Each segment passed in this step is handled in turn, so a step across several
            // segments still checks every gate and applies every height change.
            final int newIndex = distance / 80;
            if (this.segmentIndex != newIndex) {
                for (int j = this.segmentIndex; j < newIndex; j++) {
                    final int[] seg2 = segmentAt(j);
                    if (seg2 != null) {


                        // A gate is missed when sway falls outside seg[1]..seg[0] on a segment
                        // with a nonzero color; rows with color 0 are never penalized. A miss adds
                        // 5000 to elapsed, arms timer 1 so paintHud shows label 219, and vibrates.
                        if (sway > seg2[0] || sway < seg2[1]) {
                            if (seg2[2] != 0) {
                                elapsed += 5000;
                                this.setTimerOffset(1, 1000);
                                this.vibrate(100, 500);
                            }
                        }
                        trackY -= ((5 - seg2[3]) * 40);
                    }
                }
                // Checkpoints are at index 51 (segmentCount) and 102 (checkpointCount). Each is
                // recorded once, because the test needs the old index below the checkpoint and the
                // new one at or above it; timer 4 then shows the split for 2000 ms.
                if (this.segmentIndex < segmentCount) {
                    if (newIndex >= segmentCount) {
                        this.checkpointTimeA = this.elapsed;
                        this.setTimerOffset(4, 2000);
                    }
                }
                if (this.segmentIndex < checkpointCount) {
                    if (newIndex >= checkpointCount) {
                        this.checkpointTimeB = this.elapsed;
                        this.setTimerOffset(4, 2000);
                    }

                }
                // Passing index 152 starts the finish, but only from a race state, so later calls
                // in the finish state do not re-arm timer 3.
                if (newIndex >= segments.length) {
                    if (state <= state_processingGame) {
                        this.state = this.state_finishDisplay;
                        this.setTimerOffset(3, 3000);
                    }
                }
                this.segmentIndex = newIndex;
                // seg is refreshed so that the camera interpolation below uses the segment now
                // entered.
                seg = segmentAt(this.segmentIndex);
            }
        }
        // For example, with seg[3] 7 and distance % 80 = 40: 40 * -2 * 40 / 80 = -40, so cameraY2
        // = trackY + 40, halfway through that segment's +80 change.
        cameraY2 = trackY;
        if (seg != null)
            if (seg[3] != 5)
                cameraY2 -= (distance % 80) * (5 - seg[3]) * 40 / 80;

        // The camera is reset from the new sway, cameraY2 and distance before the player is
        // projected again.
        resetView();

        projectVertex(0, sway, cameraY2, distance);
        player.setPosition(getProjX(0) - player.width / 2, getProjY(0) - player.height);
    }


    private void paintHud(Graphics graphics) {
        int inte = -1;
        int info = -1;
        int bottom = 1;
        switch (state) {
            case state_showInfoScreen1: {
                inte = 217;
                break;
            }
            case state_showCountdown: {
                countdownShown = true;
                writeString(String.valueOf(countdown), 197);
                inte = 197;
                break;
            }
            case state_processingGame: {
                if (this.countdownShown) {
                    this.countdownShown = false;
                }
                // Timer 1 is checked only after timer 2's first second has expired. Label 219 then
                // shows while a gate penalty's second runs, with bottom 0.
                if (checkTimer(2) == false) {
                    inte = 214;
                } else {
                    if (checkTimer(1) == false) {
                        inte = 219;
                        bottom = 0;
                    }
                }
                break;
            }
            case state_finishDisplay: {
                inte = 224;
                info = 213;
                break;
            }
        }
        if (inte != -1) {
            if (info != -1) {
                drawLabel(graphics, centerX, labelX, inte, info, bottom);
            } else {
                drawLabel(graphics, centerX, labelX, inte, 0, bottom);
            }
        }
        // For 2000 ms after a checkpoint, shows the split against the stored best: the second
        // checkpoint once reached, otherwise the first. The 50 or 49 written two slots before
        // offset entry (102, 226) differs by that choice.
        if (state == state_processingGame && checkTimer(4) == false) {
            final int loc = GameResources.readOffsetEntry(102, 226) - 2;
            if (this.checkpointTimeB != 0) {
                textBuffer[loc] = 50;
                writeTime(checkpointTimeB - this.startTimeB, 198, true);
            } else {
                textBuffer[loc] = 49;
                writeTime(checkpointTimeA - this.startTimeA, 198, true);
            }
            drawLabel(graphics, centerX, timerX, 225, 198, 1);
        }
    }

    private void paintMeters(Graphics graphics) {
        final int distanceToGoal = 3000;
        // Before timer 3 expires in the pre-finish states, both meters get 3000 + getTimerDelta(3)
        // out of 3000. After the finish, timer 3 is re-armed in updateTrack, and progress gets the
        // negated delta, floored at 0.
        if (checkTimer(3) || state > state_processingGame) {
            drawHud(graphics, elapsed, speedDisplay, false, 1, 1);
            if (state <= state_processingGame) {
                drawProgress(graphics, false, 1, 1);
            } else {
                drawProgress(graphics, true, Math.max(0, -getTimerDelta(3)), 3000);
            }
        } else {
            drawHud(graphics, elapsed, speedDisplay, true, distanceToGoal + getTimerDelta(3), 3000);
            drawProgress(graphics, true, distanceToGoal + getTimerDelta(3), 3000);
        }
    }

    private void paintTrack(final Graphics graphics) {

        // Walks the 7 segments ahead to find the height at the far end of the view.
        int lastY = trackY;
        for (int k = segmentIndex; k < segmentIndex + 7; k++) {
            final int[] seg = segmentAt(k);
            if (seg != null)
                lastY -= ((5 - seg[3]) * 40);

        }
        // The far edge is one segment past those seven, at (segmentIndex + 8) * 80.
        final int lastZ = (segmentIndex + 7 + 1) * 80;
        projectVertex(0, -500, lastY, lastZ);
        int lastX0 = getProjX(0);
        int lastY0 = getProjY(0);
        projectVertex(1, 500, lastY, lastZ);
        int lastX1 = getProjX(1);
        int lastY1 = getProjY(1);

        // farther points give the horizon line
        projectVertex(0, -500, lastY, lastZ + 800);
        projectVertex(1, 500, lastY, lastZ + 800);


        // Sky gradient down to the horizon y, with white snow below it.
        drawGradient(graphics, 0, 0, screenWidth, getProjY(0));
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, getProjY(0), screenWidth, screenHeight - getProjY(0));

        graphics.setColor(0x6C6C75);
        graphics.drawLine(getProjX(0), getProjY(0), lastX0, lastY0);
        graphics.drawLine(getProjX(1), getProjY(1), lastX1, lastY1);

        // Draws back to front, from segmentIndex + 6 down to segmentIndex - 1, so nearer bands
        // cover farther ones. lastY is moved back by each segment's change after drawing it,
        // reaching trackY at z = segmentIndex * 80, where paintPrevSegment draws.
        for (int i = segmentIndex + 7 - 1; i > segmentIndex - 2; i--) {
            {
                int[] seg = segmentAt(i);

                final int z = (i + 1) * 80;
                projectVertex(0, -500, lastY, z);
                if (lastY0 < getProjY(0)) {
                    // Band colors alternate by the parity of i. A band is filled only when the
                    // nearer edge projects lower than the previous one, which skips hidden
                    // stretches.
                    graphics.setColor(i % 2 == 0 ? 0xDADBE9 : 0xffffff);

                    graphics.fillRect(0, lastY0, screenWidth, getProjY(0));
                }
                projectVertex(1, 500, lastY, z);

                if (getProjY(0) > lastY0) {
                    graphics.setColor(0x6C6C75);
                    graphics.drawLine(getProjX(0), getProjY(0), lastX0, lastY0);
                    graphics.drawLine(getProjX(1), getProjY(1), lastX1, lastY1);
                }
                lastX0 = getProjX(0);
                lastY0 = getProjY(0);
                lastX1 = getProjX(1);
                lastY1 = getProjY(1);

                // Banners mark the end of the last segment and of segments segmentCount - 1 and
                // checkpointCount - 1. They are drawn only when their top-left corner, 200 up,
                // projects below y 0.
                if (i == segments.length - 1 || i == segmentCount - 1 || i == checkpointCount - 1) {
                    projectVertex(1, -500, lastY - 200, z);
                    if (this.getProjY(1) > 0) {
                        projectVertex(2, 500, lastY, z);
                        projectVertex(3, 505, lastY, z);

                        // The finish gets black posts 300 high with a striped banner between
                        // heights 300 and 200. Checkpoints get posts 250 high with a solid banner.
                        if (i == segments.length - 1) {
                            projectVertex(0, -505, lastY - 300, z);

                            graphics.setColor(0);
                            graphics.drawLine(getProjX(2), getProjY(0), getProjX(2), getProjY(2));
                            graphics.drawLine(getProjX(0), getProjY(0), getProjX(0), getProjY(2));

                            drawStripes(graphics, getProjX(1), getProjY(0), getProjX(2) - getProjX(1), getProjY(1) - getProjY(0));
                        } else {
                            projectVertex(0, -505, lastY - 250, z);

                            graphics.setColor(0xD0A300);
                            graphics.drawLine(getProjX(2), getProjY(0), getProjX(2), getProjY(2));
                            graphics.drawLine(getProjX(0), getProjY(0), getProjX(0), getProjY(2));

                            graphics.fillRect(getProjX(1), getProjY(0), getProjX(2) - getProjX(1), getProjY(1) - getProjY(0));

                        }
                    }
                }
                if (seg != null) {
                    // Only gates at or ahead of the current index are drawn here; the gate just
                    // passed is drawn by paintPrevSegment.
                    if (i >= segmentIndex) {

                        if (seg[2] != 0) {
                            graphics.setColor(seg[2]);

                            for (int s = 0; s < 2; s++) {

                                // Each pole is 16 wide and shifts 8 inward when it would cross
                                // ±500, so seg[s] 500 becomes 484..500.
                                int left = seg[s] - 8;
                                int right = seg[s] + 8;

                                if (left < -500) {
                                    left += 8;
                                    right += 8;
                                } else if (right > 500) {
                                    left -= 8;
                                    right -= 8;
                                }

                                projectVertex(0, left, lastY, z);
                                projectVertex(1, right, lastY - 100, z);

                                // The flag starts a quarter of the pole height below its top and
                                // is a third of that height tall.
                                final int height = getProjY(0) - getProjY(1);
                                graphics.fillRect(getProjX(0), getProjY(1) + (height) / 4, getProjX(1) - getProjX(0), height / 3);


                                graphics.drawLine(getProjX(0), getProjY(0), getProjX(0), getProjY(1));
                                graphics.drawLine(getProjX(1), getProjY(0), getProjX(1), getProjY(1));
                            }
                        }
                    }

                    lastY += ((5 - seg[3]) * 40);
                }
            }

        }

    }


    private void paintPrevSegment(final Graphics graphics) {
        // Draws the passed gate's flags at z = segmentIndex * 80 and height trackY, while that z
        // is still ahead of distance - 30, the camera z from resetView. With segmentIndex 0 the
        // index is -1 and nothing is drawn.
        final int[] seg = segmentAt(segmentIndex - 1);

        if (seg != null)
            if (seg[2] != 0)
                if (segmentIndex * 80 > distance - 30) {
                    graphics.setColor(seg[2]);
                    for (int s = 0; s < 2; s++) {

                        int left = seg[s] - 8;
                        int right = seg[s] + 8;

                        if (left < -500) {
                            left += 8;
                            right += 8;
                        } else if (right > 500) {
                            left -= 8;
                            right -= 8;
                        }

                        projectVertex(0, left, trackY, segmentIndex * 80);
                        projectVertex(1, right, trackY - 100, segmentIndex * 80);

                        graphics.fillRect(getProjX(0), getProjY(1) + (getProjY(0) - getProjY(1)) / 4, getProjX(1) - getProjX(0), (getProjY(0) - getProjY(1)) / 3);

                    }
                }
    }


    private int[] segmentAt(final int index) {
        // Returns null outside 0..152. Every caller checks for null, which covers segmentIndex - 1
        // at the start and indices past the end in the look-ahead and finish.
        if (index < segments.length && index >= 0) {
            return segments[index];
        }
        return null;
    }


    /**
     * Each row is {upper sway bound, lower sway bound, gate color, slope}. A color of 0 means no
     * gate. A slope of 5 leaves the height unchanged, and larger slopes add more speed per tick.
     */
    static final int[][] segments = {
            {0, 0, 0, 5},
            {0, 0, 0, 6},
            {50, -50, 0x13266A, 7},
            {0, 0, 0, 6},
            {275, 125, 0xC00003, 7},
            {0, 0, 0, 6},
            {500, 350, 0x13266A, 5},
            {0, 0, 0, 5},
            {0, 0, 0, 5},
            {100, -100, 0xC00003, 5},
            {0, 0, 0, 5},
            {0, 0, 0, 9},
            {0, 0, 0, 7},
            {-250, -400, 0x13266A, 6},
            {0, 0, 0, 6},
            {100, -100, 0xC00003, 6},
            {0, 0, 0, 5},
            {-250, -400, 0x13266A, 5},
            {0, 0, 0, 5},
            {0, 0, 0, 5},
            {0, 0, 0, 5},
            {500, 350, 0xC00003, 6},
            {0, 0, 0, 6},
            {150, -50, 0x13266A, 7},
            {0, 0, 0, 6},
            {-100, -250, 0xC00003, 7},
            {0, 0, 0, 6},
            {0, 0, 0, 10},
            {0, 0, 0, 5},
            {-350, -500, 0x13266A, 5},
            {0, 0, 0, 5},
            {-100, -250, 0xC00003, 7},
            {0, 0, 0, 7},
            {-350, -500, 0x13266A, 7},
            {0, 0, 0, 7},
            {-100, -250, 0xC00003, 5},
            {0, 0, 0, 8},
            {0, 0, 0, 9},
            {0, 0, 0, 5},
            {-100, -250, 0x13266A, 6},
            {0, 0, 0, 6},
            {100, -50, 0xC00003, 7},
            {0, 0, 0, 7},
            {-100, -250, 0x13266A, 6},
            {0, 0, 0, 5},
            {100, -50, 0xC00003, 5},
            {0, 0, 0, 5},
            {300, 150, 0x13266A, 7},
            {0, 0, 0, 9},
            {0, 0, 0, 7},
            {350, 200, 0xC00003, 5},
            {200, 50, 0x13266A, 4},
            {350, 200, 0xC00003, 5},
            {0, 0, 0, 7},
            {0, 0, 0, 9},
            {0, 0, 0, 10},
            {0, 0, 0, 10},
            {0, 0, 0, 9},
            {0, 0, 0, 8},
            {100, -50, 0x13266A, 7},
            {0, 0, 0, 6},
            {300, 150, 0xC00003, 7},
            {0, 0, 0, 6},
            {0, 0, 0, 10},
            {100, -50, 0x13266A, 5},
            {0, 0, 0, 5},
            {300, 150, 0xC00003, 5},
            {0, 0, 0, 7},
            {100, 0, 0x13266A, 7},
            {0, -100, 0xC00003, 7},
            {100, 0, 0x13266A, 7},
            {0, 0, 0, 5},
            {300, 200, 0xC00003, 8},
            {0, 0, 0, 9},
            {200, 100, 0x13266A, 6},
            {0, 0, 0, 6},
            {50, -100, 0xC00003, 8},
            {0, 0, 0, 10},
            {0, 0, 0, 10},
            {0, 0, 0, 8},
            {0, 0, 0, 6},
            {-200, -350, 0x13266A, 7},
            {0, 0, 0, 6},
            {50, -100, 0xC00003, 5},
            {0, 0, 0, 7},
            {0, 0, 0, 7},
            {350, 200, 0x13266A, 5},
            {0, 0, 0, 9},
            {0, 0, 0, 7},
            {100, 0, 0xC00003, 6},
            {0, 0, 0, 6},
            {300, 200, 0x13266A, 6},
            {0, 0, 0, 5},
            {100, 0, 0xC00003, 5},
            {0, 0, 0, 5},
            {300, 200, 0x13266A, 5},
            {0, 0, 0, 6},
            {100, 0, 0xC00003, 7},
            {0, 0, 0, 6},
            {300, 200, 0x13266A, 7},
            {0, 0, 0, 6},
            {0, 0, 0, 10},
            {0, 0, 0, 5},
            {0, -100, 0xC00003, 5},
            {0, 0, 0, 5},
            {-200, -300, 0x13266A, 7},
            {0, 0, 0, 7},
            {0, -100, 0xC00003, 7},
            {0, 0, 0, 7},
            {0, 0, 0, 5},
            {-200, -300, 0x13266A, 8},
            {0, 0, 0, 9},
            {0, 0, 0, 5},
            {-100, -250, 0xC00003, 6},
            {0, 0, 0, 6},
            {0, 0, 0, 6},
            {250, 100, 0x13266A, 7},
            {0, 0, 0, 6},
            {0, 0, 0, 7},
            {-100, -250, 0xC00003, 6},
            {0, 0, 0, 6},
            {0, 0, 0, 5},
            {250, 100, 0x13266A, 5},
            {0, 0, 0, 6},
            {0, 0, 0, 5},
            {-100, -250, 0xC00003, 6},
            {0, 0, 0, 7},
            {0, 0, 0, 9},
            {0, 0, 0, 7},
            {100, 0, 0x13266A, 6},
            {0, 0, 0, 6},
            {300, 200, 0xC00003, 6},
            {0, 0, 0, 5},
            {0, 0, 0, 5},
            {0, 0, 0, 5},
            {0, 0, 0, 5},
            {-300, -500, 0x13266A, 6},
            {0, 0, 0, 8},
            {0, 0, 0, 10},
            {0, 0, 0, 10},
            {0, 0, 0, 7},
            {100, -100, 0xC00003, 8},
            {0, 0, 0, 10},
            {0, 0, 0, 7},
            {300, 200, 0x13266A, 5},
            {0, 0, 0, 5},
            {100, 0, 0xC00003, 7},
            {0, 0, 0, 7},
            {-50, -200, 0x13266A, 7},
            {0, 0, 0, 7},
            {50, -50, 0xC00003, 5},
            {0, 0, 0, 5},
            {0, 0, 0, 6},
    };


    /**
     * 153 / 3 = 51, so the checkpoints sit a third and two thirds of the way down the track.
     */
    static final int segmentCount = segments.length / 3;
    static final int checkpointCount = segmentCount * 2;

}
