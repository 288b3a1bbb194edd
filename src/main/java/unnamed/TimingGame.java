/*
 * Runs a two-round jump event: a countdown, an automatic run-up, a timed button hold for take-off,
 * steered flight, landing, and five random judge scores, with the result submitted after the
 * second round. update drives the state machine and catches up the simulation in fixed 100 ms
 * movement steps and 20 ms steering steps, using engine timers 2 and 3. The two timestamps
 * moveTimer and swingTimer track how far each simulation has run. Positions share one scale:
 * distance / 30000 gives the track index progress, and heightAt turns an index into a height and a
 * depth for projection. paint draws the scene back to front from that shared state, then the
 * character, then the HUD; drawScores also fills in the round totals that handleKey later submits.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// Pseudo-3D jump event: run-up, timed take-off, steered flight, landing and judges' scores.
public final class TimingGame extends GameEngine {

    /**
     * Steering hint arrow in the HUD; drawHud uses frame 0 on the left for positive swing and
     * frame 1 on the right for negative swing.
     */
    private AnimatedSprite arrowSprite = null;
    /**
     * Sprite drawn under the line figure at the horizon; drawSprite sets its frame from frameKind
     * for every pose it draws.
     */
    private AnimatedSprite scoreSprite = null;

    // Line segments {x1, y1, x2, y2} per pose; an entry holding a single negative
    // value refers to the pose that is drawn mirrored instead.
    private static final int[][][] spriteFrames = {
        {{11, 0, 11, 47}, {12, 0, 12, 47}},
        {{14, 0, 18, 46}, {15, 1, 19, 47}, {15, 1, 20, 46}},
        {{8, 1, 20, 46}, {9, 1, 21, 46}, {10, 1, 22, 46}},
        {{0, 3, 21, 45}, {1, 3, 22, 45}, {2, 3, 23, 45}},
        {{8, 3, 20, 44}, {8, 3, 21, 44}, {9, 3, 22, 44}},
        {{15, 3, 15, 20}, {16, 3, 16, 32}, {17, 15, 17, 44}, {18, 21, 18, 45}, {19, 33, 19, 46}, {20, 39, 20, 46}},
        {{17, 12, 17, 46}, {18, 3, 18, 46}, {19, 3, 19, 45}},
        {{-6}},
        {{-5}},
        {{-4}},
        {{-3}},
        {{-2}},
        {{-1}},
        {{8, 32, 8, 41}, {9, 31, 9, 42}, {10, 31, 10, 43}, {11, 31, 11, 42}},
        {{-13}},
    };

    // Character sprite frame for each pose
    public int[] frameKind = {0, 1, 1, 2, 2, 2, 3, 0, 4, 4, 4, 0, 0, 0};

    // Color tables
    public static final int[] skyColor = {224, 224, 240};
    /**
     * Index 1 fills the ground below the horizon, and index 0 fills the even landing tiles;
     * drawBackground picks one with (sy / 20) % 2.
     */
    public static final int[][] bgColors = {{218, 219, 233}, {255, 255, 255}};
    public static final int[] dangerColor = {216, 55, 63};
    public static final int[][] gridColors = {{34, 85, 153}, {102, 170, 221}};
    public static final int[][] lineColors = {{176, 192, 240}, {123, 140, 175}};
    /**
     * Shade lines join the tile rows at their outer edges.
     */
    public static final int[] shadeColor = {108, 108, 117};
    /**
     * Red is used for the line at index 175, the line at index 640, the ticks on even landing
     * tiles and the goal area's color set.
     */
    public static final int[] markerColor = {255, 0, 0};

    /**
     * Smallest screen y reached by the drawn run-up in this frame. It starts at twice the screen
     * height so that any drawn row lowers it, and it then clips the sky, tiles and goal behind the
     * ramp.
     */
    public int clipTop = 0;
    public int iconX = 0;
    /**
     * Screen x of the height readout; drawHud draws it at y 2.
     */
    public int hudRow = 5;
    /**
     * Seconds left in the pre-run countdown; state 1 shows it as a digit and decrements it once
     * per 1000 ms timer.
     */
    public int countdown = 3;
    /**
     * Flight intro step counter; starts at 4 each round and drops by one every 250 ms in flight,
     * choosing a fixed pose until it reaches 0.
     */
    public int hintLevel = 4;
    /**
     * Landing tolerance factor. Flight ends once scrollTarget comes within bonus * decay of the
     * ground, and landing lowers it by 1 per step down to 0.
     */
    public int decay = 10;
    /**
     * Movement steps spent in state 6; it drives the result fade, the pose animation and the early
     * finish.
     */
    public int idleTicks = 0;
    /**
     * Heights of the two flat stretches, equal to heightAt at indices 179 and 659, so each curve
     * meets its flat part without a step.
     */
    public int minY = 0, maxY = 0;

    /**
     * Screen-height factor for the tile-start estimate: 40960 / horizonY, e.g. 320 for a horizon
     * at 128.
     */
    private int scale;

    /**
     * Example: the starting distance 300000 gives progress 10. From 220 on, progress is raised by
     * 40 each time it is recomputed, so values 220..259 are skipped.
     */
    public int progress = 0;           // track position, distance / 30000
    public int distance = 300000;
    /**
     * Vertical camera target in height units times 10000; updateCamera divides it back by 10000.
     */
    public int scrollTarget = 0;
    /**
     * Sideways balance; steer moves it in 20 ms steps and drift moves it in 100 ms steps, and
     * every update clamps it to this range.
     */
    public int swing = 0;            // -200 .. 200
    public int speed = 0;
    public int bonus = 0;
    /**
     * nextInt() % 12 lies in -11..11, is drawn once per game, and is halved during landing.
     */
    public int drift = 0;              // random sideways push per tick
    public int drag = 0;
    public int boost = 0;
    public int steer = 0;            // steering input per step
    /**
     * Progress index when the take-off button went down; 0 means no press this round.
     */
    public int pressPos = 0;
    /**
     * Locked take-off score in 0..45; 0 means not yet locked. It is set from computeScore on
     * release, on pause, or when the button is still held past the edge.
     */
    public int stopDistance = 0;
    public boolean pressed = false;
    public int swingTimer = 0;
    public int moveTimer = 0;
    public boolean released = false;
    /**
     * Set at touchdown when |swing| >= 60 or the release was never made. It halves the per-judge
     * maximum, makes the slide slow faster, and allows the early finish.
     */
    public boolean perfect = false;
    public boolean finished = false;
    /**
     * Round total set by drawScores; resetRound moves it into targetOffset, so the second round
     * sees the first round's total there.
     */
    public int targetBase = 0;
    public int targetOffset = 0;
    /**
     * Displayed jump length; each 10000 of distance past 6,600,000 adds 1, starting from 42.
     */
    public int heightMeter = 0;
    public int prevHeight = 0;
    public int[] roundScores;
    /**
     * Five judges' scores, cleared on each round reset.
     */
    public int scoreSum = 0;
    public boolean scoresReady = false;
    /**
     * Sum and count of |swing| samples in flight and landing; drawScores turns their ratio into
     * the base judge score.
     */
    public int swingSum = 0;
    public int swingCount = 0;

    public int extra = 0;

    /**
     * Round number; the constructor's resetRound makes it 1, and state 6 allows one more reset
     * before submitting.
     */
    public int round = 0;

    /**
     * Screen tilt offset from the local track slope during run-up, 0 otherwise; it shifts the
     * horizon and the camera baseline.
     */
    public int lean = 0;

    /**
     * Camera height in whole units: scrollTarget / 10000 minus lean minus 20.
     */
    public int baseline = 0;

    /**
     * Holds the pause start time, then after resume the paused duration in ms.
     */
    public int lastTime = 0;

    /**
     * Ensures the end or cheer sound plays once per round; resetRound clears it.
     */
    private boolean resultShown = false;
    public int state = 0;
    // 0=title, 1=countdown, 2=run-up, 3=take-off, 4=flight, 5=landing, 6=result

    public TimingGame() {
        // Sets up the engine, then world data, then the first round, in that order, because
        // resetRound reads roundScores and the timer setup.
        initGame();
    }

    /**
     * initWorld must run before resetRound: resetRound writes into roundScores, which initWorld
     * allocates.
     */
    private void initGame() {
        GameEngine.initEngine();
        initWorld();
        resetRound();
    }

    private void initWorld() {
        roundScores = new int[5];
        // Java's remainder keeps the sign, so drift is in -11..11 and can push either way.
        drift = GameUtil.random.nextInt() % 12;
        initSprites();
        // Uses the same formula heightAt applies at index 179 (179 * 180 / 179 = 180), so the flat
        // stretch continues the run-up curve exactly.
        minY = 400 - cosine(180) * 400 / 10000;
        maxY = 1240 - cosine(180) * 400 / 10000;
        GameEngine.setViewDepth(40);
        viewMode = 4;
        // Integer division; horizonY must be nonzero.
        scale = 40960 / GameEngine.horizonY;
        // Used as the y coordinate for centered messages and arrows, just above half the horizon
        // height.
        iconX = GameEngine.horizonY / 2 - 5;
    }

    private void initSprites() {
        scoreSprite = new AnimatedSprite(8);
        scoreSprite.currentFrame = 0;
        arrowSprite = new AnimatedSprite(7);
    }

    /**
     * Mode 0 gives the track height at an index. Mode 1 gives a linear depth: 3 * (index + 1)
     * below 220 and 3 * (index - 179) from 220. Example: index 10 gives 33, index 219 gives 660
     * and index 220 gives 123.
     */
    private int heightAt(int index, int mode) {
        int col = 0;
        int height;
        if (mode == 0) {
            // Indices below 180 follow a cosine run-up curve ending at minY. Indices 180..219 are
            // flat, 220..659 follow a second curve to maxY, and anything beyond is flat. Negative
            // indices fall into the first branch.
            if (index < 180) {
                height = 400 - cosine(index * 180 / 179) * 400 / 10000;
            } else if (index < 220) {
                height = minY;
            } else if (index < 660) {
                height = 1240 - cosine((index - 220) * 180 / 439) * 400 / 10000;
            } else {
                height = maxY;
            }
        } else {
            // Each mode-1 value is a multiple of 3; the compact form (col << 1) + col equals col *
            // 3.
            col = index;
            if (index >= 220) {
                col -= 180;
            }
            col++;
            height = (col << 1) + col;
        }
        return height;
    }

    /**
     * Resets all per-round motion, timing and score state and moves to the title state. Order
     * matters: the previous heightMeter and targetBase are saved into prevHeight and targetOffset
     * before being cleared.
     */
    private void resetRound() {
        countdown = 3;
        distance = 300000;
        // Example: 300000 / 30000 = 10, so each round starts at index 10 with the camera on that
        // height.
        progress = distance / 30000;
        scrollTarget = heightAt(progress, 0) * 10000;
        swing = 0;
        speed = 0;
        bonus = 0;
        steer = 0;
        drag = 0;
        boost = 0;
        prevHeight = heightMeter;
        heightMeter = 0;
        pressPos = 0;
        stopDistance = 0;
        pressed = false;
        released = false;
        perfect = false;
        finished = false;
        swingTimer = 0;
        moveTimer = 0;
        state = 0;
        hintLevel = 4;
        idleTicks = 0;
        decay = 10;
        targetOffset = targetBase;
        targetBase = 0;
        roundScores[0] = 0;
        roundScores[1] = 0;
        roundScores[2] = 0;
        roundScores[3] = 0;
        roundScores[4] = 0;
        scoresReady = false;
        swingSum = 0;
        swingCount = 0;
        scoreSum = 0;
        // Counts rounds. The constructor's call makes the first round 1, and the result screen's
        // call makes it 2.
        round++;
        resultShown = false;
        // Timer 0 runs the 3000 ms fade-in that drawHud draws and that selects the round greeting
        // on the title.
        GameEngine.setTimer(0, 3000);
    }

    /**
     * Touch input goes to the engine's handler; this class keeps no touch state.
     */
    public final void onTouch(int x, int y) {
        handleTouch(x, y);
    }

    /**
     * Handles key presses by state and key releases for steering and take-off. On a press, the
     * menu key is checked first so it is never also treated as a game action; on the result screen
     * it is not checked, so any key there advances.
     */
    public final void handleKey(int key, boolean down) {
        if (down) {
            boolean handled = false;

            // Soft key opens the menu except on the result screen
            if (state != 6) {
                if (GameEngine.altSoftKeys) {
                    if (key == 4194304) { GameEngine.openMenu(true); handled = true; }
                } else {
                    if (key == 2097152) { GameEngine.openMenu(true); handled = true; }
                }
            }

            if (!handled) {
                switch (state) {
                    case 0: // Title -> start
                        // Either of the two action codes starts the countdown; timer 1 then ticks
                        // it once per second.
                        if (key == 512 || key == 65536) {
                            state = 1;
                            GameEngine.setTimer(1, 1000);
                            if (GameEngine.soundOn) {
                                GameEngine.playSound(GameEngine.startSound, false);
                            }
                        }
                        break;
                    case 1: // Countdown
                        break;
                    case 2: // Run-up
                        break;
                    case 3: // Take-off - holding the button starts the timing
                        switch (key) {
                            case 512: case 65536:
                                // Only the first press before the edge counts. A hold that locks a
                                // score of 0 leaves stopDistance at 0, so another press is
                                // accepted while progress is below 220.
                                if (!pressed && stopDistance == 0 && progress < 220) {
                                    pressed = true;
                                    pressPos = progress;
                                }
                                break;
                        }
                        break;
                    case 4: // Flight - steer
                        switch (key) {
                            case 256: steer = -6; break;
                            case 1024: steer = 6; break;
                        }
                        break;
                    case 5: // Landing - steer or release
                        switch (key) {
                            case 256: steer = -6; break;
                            case 1024: steer = 6; break;
                            case 512: case 65536:
                                // The landing release only registers when the take-off button is
                                // no longer held.
                                if (!pressed) {
                                    released = true;
                                }
                                break;
                        }
                        break;
                    case 6: // Result
                        // After the first finished round the round restarts. After the second, the
                        // sum of both round totals goes to the engine with points scaled from it
                        // and the screen changes. A press before finished does nothing.
                        if (finished && round < 2) {
                            resetRound();
                        } else if (finished && round >= 2) {
                            int jackpot = targetBase + targetOffset;
                            // Maps the total linearly onto points between 600 and 3000. Example:
                            // 1859 gives 600 + 1380 * 2400 / 2760 = 1800.
                            int pts = 600 + (jackpot - 479) * 2400 / (4723 - 1963);
                            if (pts > 3000) pts = 3000;
                            if (pts < 600) pts = 600;
                            GameEngine.submitResult(jackpot, pts);
                            GameEngine.changeScreen(0);
                        }
                        break;
                }
            }
        } else {
            // key release
            if (state == 5 || state == 4) {
                // Stop steering only when the released key is the one steering
                if (key == 0 || (key == 1024 && steer == 6) || (key == 256 && steer == -6)) {
                    steer = 0;
                }
            } else {
                steer = 0;
            }
            // Releasing the button locks the take-off timing
            if (pressed && pressPos > 0 && stopDistance == 0) {
                // The score comes from the press position and the current progress; see
                // computeScore. pressPos is at least 175 in take-off, so the pressPos > 0 test
                // only filters rounds with no press.
                stopDistance = computeScore();
            }
            pressed = false;
        }
    }

    /**
     * On pause it locks any held take-off like a key release and notes the time. On resume it
     * moves both simulation clocks forward by the paused time, so the catch-up loops do not replay
     * it. Example: a 2000 ms pause adds 2000 to moveTimer and swingTimer.
     */
    public final void trackPause(boolean pause) {
        if (pause) {
            steer = 0;
            if (pressed && pressPos > 0 && stopDistance == 0) {
                stopDistance = computeScore();
            }
            pressed = false;
            lastTime = GameEngine.currentTime();
        } else {
            lastTime = GameEngine.currentTime() - lastTime;
            moveTimer += lastTime;
            swingTimer += lastTime;
        }
    }

    /**
     * Advances the game once per engine frame and always returns true. The countdown is handled
     * here; states 2..6 go to advanceStates. The camera is updated after any state change.
     */
    public final boolean update() {
        switch (state) {
            case 0: // Title
                break;
            case 1: // Countdown
                // Each expiry of timer 1 removes one count. After three seconds the run-up starts,
                // timer 1 is re-armed for the run-up message, and moveTimer starts at the current
                // time so the first movement step has no backlog.
                if (GameEngine.isTimerDone(1)) {
                    countdown--;
                    if (countdown <= 0) {
                        GameEngine.setTimer(1, 1000);
                        state = 2;
                        GameEngine.setTimer(2, 100);
                        moveTimer = GameEngine.currentTime();
                    } else {
                        GameEngine.setTimer(1, 1000);
                    }
                }
                break;
            case 2: // Run-up
            case 3: // Take-off
            case 4: // Flight
            case 5: // Landing
            case 6: // Result
                advanceStates();
                break;
        }
        // Runs in every state so that the title and countdown frames also have a camera.
        updateCamera();
        return true;
    }

    public final void paint(Graphics g) {
        // Background first, then the character and HUD on top
        GameUtil.setClipRect(g, 0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
        drawBackground(g);
        drawCharacter(g);
        drawHud(g);
    }

    /**
     * Catches up the simulation to the current time in fixed steps. The state may change in the
     * middle of a loop, and the rest of that loop's steps then use the new state's branch.
     */
    private void advanceStates() {
        // Steering is applied in 20 ms steps
        if ((state == 4 || (state == 5 && !released)) && GameEngine.isTimerDone(3)) {
            int now = GameEngine.currentTime();
            // One steer increment per 20 ms elapsed, rounded up. Example: 50 ms since swingTimer
            // gives steps at 0, 20 and 40, so steer 6 moves swing by 18.
            for (int time = swingTimer; time < now; time += 20) {
                swing += steer;
                if (swing < -200) swing = -200;
                else if (swing > 200) swing = 200;
            }
            GameEngine.setTimer(3, 20);
            // The clock jumps to now, so the part of the elapsed time not covered by a full step
            // is not carried over.
            swingTimer = now;
        }

        // Movement is simulated in 100 ms steps
        if (GameEngine.isTimerDone(2)) {
            int now = GameEngine.currentTime();
            // Same catch-up scheme for movement: 250 ms elapsed runs 3 steps.
            for (int time = moveTimer; time < now; time += 100) {
                switch (state) {
                    case 2: // Run-up - accelerate
                        // Constant acceleration. After n steps speed is 900n and distance is
                        // 300000 + 450n(n+1), so progress reaches 175 (distance 5,250,000) at step
                        // 105, about 10.5 s, with speed 94500.
                        speed += 900;
                        distance += speed;
                        progress = distance / 30000;
                        scrollTarget = heightAt(progress, 0) * 10000;
                        if (progress >= 175) {
                            state = 3;
                        }
                        break;

                    case 3: // Take-off
                        // With no press by the edge, flight starts without any take-off bonus.
                        // Otherwise a released, locked score applies once the edge is reached, and
                        // a hold still active past index 265 is locked on the spot.
                        if (progress >= 220 && !pressed && stopDistance == 0) {
                            state = 4;
                        } else if (pressed || stopDistance != 0) {
                            if (!pressed && stopDistance > 0 && progress >= 220) {
                                // A negative bonus lifts the jumper, because scrollTarget then
                                // grows more slowly. Example: score 25 gives bonus -25000 and
                                // speed +7500.
                                bonus = -stopDistance * 1000;
                                speed += stopDistance * 300;
                                state = 4;
                            } else if (progress - 40 > 225 && pressed) {
                                // Still held past the edge, lock the timing now
                                stopDistance = computeScore();
                                bonus = -stopDistance * 1000;
                                speed += stopDistance * 300;
                                state = 4;
                            }
                        }
                        distance += speed;
                        progress = distance / 30000;
                        // Past the edge the camera height is pinned to the lip at index 219 plus
                        // the bonus, while progress gets the 40-index skip.
                        if (progress >= 220) {
                            progress += 40;
                            scrollTarget = heightAt(219, 0) * 10000 + bonus;
                        } else {
                            scrollTarget = heightAt(progress, 0) * 10000 + bonus;
                        }
                        if (progress >= 220) {
                            // Distance 6,600,000 corresponds to index 220, where the readout
                            // starts at 42.
                            heightMeter = (distance - 6600000) / 10000 + 42;
                        }
                        // Starts the 20 ms steering clock right when flight begins, so no steering
                        // backlog builds up from take-off.
                        if (state == 4) {
                            GameEngine.setTimer(3, 20);
                            swingTimer = GameEngine.currentTime();
                        }
                        break;

                    case 4: // Flight
                        // Samples are taken before drift is added, once per movement step.
                        swingSum += Math.abs(swing);
                        swingCount++;
                        swing += drift;
                        if (swing < -200) swing = -200;
                        else if (swing > 200) swing = 200;
                        // Drag grows with imbalance: 100 per step when level, up to 300 at |swing|
                        // 200. Speed never goes negative.
                        drag = -100 - Math.abs(swing);
                        speed += drag;
                        if (speed < 0) speed = 0;
                        distance += speed;
                        progress = distance / 30000;
                        if (progress >= 220) progress += 40;
                        // bonus rises by 1500 per step and is added to scrollTarget each step, so
                        // the descent speeds up over time.
                        boost = 1500;
                        bonus += boost;
                        scrollTarget += bonus;
                        heightMeter = (distance - 6600000) / 10000 + 42;
                        // Flight ends early by bonus * decay. Landing then closes this gap as
                        // decay counts down, so scrollTarget is set right to that threshold to
                        // avoid a jump.
                        if (scrollTarget >= heightAt(progress, 0) * 10000 - bonus * decay) {
                            state = 5;
                            scrollTarget = heightAt(progress, 0) * 10000 - bonus * decay;
                        }
                        // Index 820 is the end of travel in every moving state; reaching it goes
                        // straight to the result.
                        if (progress >= 820) {
                            progress = 820;
                            state = 6;
                        }
                        break;

                    case 5: // Landing
                        if (!released) {
                            // Drift acts at half strength during landing; after the release the
                            // swing is frozen and no longer sampled.
                            swing += drift >> 1;
                            if (swing < -200) swing = -200;
                            else if (swing > 200) swing = 200;
                            swingSum += Math.abs(swing);
                            swingCount++;
                        }
                        distance += speed;
                        progress = distance / 30000;
                        if (progress >= 220) progress += 40;
                        scrollTarget += bonus;
                        heightMeter = (distance - 6600000) / 10000 + 42;
                        // Touchdown snaps the camera onto the ground. perfect is set if the
                        // release never happened or the balance was off by 60 or more at that
                        // moment.
                        if (scrollTarget >= heightAt(progress, 0) * 10000) {
                            scrollTarget = heightAt(progress, 0) * 10000;
                            state = 6;
                            if (swing >= 60 || swing <= -60 || !released) {
                                perfect = true;
                            }
                        }
                        // Shrinks the flight threshold's leftover tolerance and also the landing
                        // pose spread in drawCharacter.
                        decay--;
                        if (decay < 0) decay = 0;
                        if (progress >= 820) {
                            progress = 820;
                            state = 6;
                        }
                        break;

                    case 6: // Result
                        idleTicks++;
                        if (!finished) {
                            // After touchdown the slide slows by 5% per step when perfect is set.
                            // Otherwise it slows by 2% per step only within 100 indices of the 820
                            // stop, and keeps its speed before that.
                            if (perfect) {
                                speed = speed * 95 / 100;
                            } else {
                                if (820 - progress < 100) {
                                    speed = speed * 98 / 100;
                                }
                            }
                            distance += speed;
                            progress = distance / 30000;
                            if (progress >= 220) progress += 40;
                            if (progress > 820) {
                                progress = 820;
                                finished = true;
                            }
                            scrollTarget = heightAt(progress, 0) * 10000;
                            // The round ends at index 820, when speed drops to 10000 or less, or
                            // after 50 steps when perfect is set.
                            if ((perfect && idleTicks > 50) || (speed <= 10000)) {
                                finished = true;
                            }
                        }
                        break;
                }
            }
            // Re-arms the step timer and sets the clock to now even when no step ran.
            GameEngine.setTimer(2, 100);
            moveTimer = now;
        }
    }

    /**
     * Sets the camera from the current height and, during the title, countdown and run-up, tilts
     * it by the local track slope; from take-off on the view is level.
     */
    private void updateCamera() {
        int elev = 0, range = 1;
        switch (state) {
            case 0: case 1: case 2:
                // Slope across 10 indices: the height difference over the depth difference. During
                // run-up both samples lie below 220, so range is 3 * 10 = 30.
                elev = heightAt(progress + 5, 0) - heightAt(progress - 5, 0);
                range = heightAt(progress + 5, 1) - heightAt(progress - 5, 1);
                // Example: elev -15 gives 20 * -15 * 10000 / 30 / 10000 = -10, made positive, so
                // lean is 10.
                lean = 20 * elev * 10000 / range / 10000;
                if (lean < 0) lean = -lean;
                break;
            case 3: case 4: case 5: case 6:
                elev = 0; range = 1;
                lean = 0;
                break;
        }
        // Places the camera 20 units plus the lean above the track height.
        baseline = scrollTarget / 10000 - lean - 20;
        setCamera(0, baseline, heightAt(progress, 1), 0, 1, elev, range);
    }
    /**
     * Draws the scene back to front from the projected track. Ground is filled first, then the
     * run-up rails from near to far, tracking clipTop, the highest screen row reached. Then come
     * the sky down to the nearest landing row, the goal area, the landing-area tiles from far to
     * near, and the line at index 640. Each drawn row joins to the previous one.
     */
    private void drawBackground(Graphics g) {
        int dist = 0, nextOff = 0, offset = 0;
        clipTop = GameEngine.screenHeight << 1;
        g.setColor(bgColors[1][0], bgColors[1][1], bgColors[1][2]);
        g.fillRect(0, GameEngine.horizonY - lean, GameEngine.screenWidth, GameEngine.screenHeight);
        // Starts just behind the camera on a multiple of 5. Example: progress 23 gives 13 / 5 * 5
        // = 10.
        int scanY = (progress - 10) / 5 * 5;
        // Slots 0..3 hold the outer and inner rail points at x -30, -25, 25 and 30; each point is
        // read back through projectedX and projectedY.
        projectPoint(0, -30, heightAt(scanY, 0), heightAt(scanY, 1));
        projectPoint(1, -25, heightAt(scanY, 0), heightAt(scanY, 1));
        projectPoint(2, 25, heightAt(scanY, 0), heightAt(scanY, 1));
        projectPoint(3, 30, heightAt(scanY, 0), heightAt(scanY, 1));
        int screenY = GameEngine.projectedY(0);
        int leftX = GameEngine.projectedX(0);
        int prevOff = GameEngine.projectedX(1);
        int prevDist = GameEngine.projectedX(2);
        int nextOff2 = GameEngine.projectedX(3);
        if (scanY < 220) {
            g.setColor(lineColors[0][0], lineColors[0][1], lineColors[0][2]);
            g.drawLine(leftX, screenY, prevOff, screenY);
            g.drawLine(prevDist, screenY, nextOff2, screenY);
        }
        int lastScreenY = GameEngine.screenHeight;
        boolean rightOpen = true;
        boolean leftOpen = true;
        int idx = scanY - 1; int nextScanY = scanY + 5 - 1;
        // The run-up is drawn at most 180 indices ahead and only up to the edge at 220.
        while (nextScanY < 220 && nextScanY - progress <= 180) {
            // Draws the line at index 175, where run-up turns into take-off, when a stride passes
            // it and it is on screen below the rails drawn so far.
            if (idx <= 175 && 175 <= nextScanY) {
                projectPoint(0, -30, heightAt(175, 0), heightAt(175, 1));
                if (GameEngine.projectedY(0) < GameEngine.screenHeight && progress < 220 && GameEngine.projectedY(0) <= clipTop) {
                    g.setColor(markerColor[0], markerColor[1], markerColor[2]);
                    g.drawLine(GameEngine.projectedX(0), GameEngine.projectedY(0), GameEngine.screenWidth - GameEngine.projectedX(0), GameEngine.projectedY(0));
                }
            }
            projectPoint(0, -30, heightAt(nextScanY, 0), heightAt(nextScanY, 1));
            int trackY = GameEngine.projectedY(0);
            int roadL = GameEngine.projectedX(0);
            // The right edge is the left edge mirrored about the screen center.
            int roadR = GameEngine.screenWidth - roadL;
            if (leftOpen || rightOpen) {
                // Inset of the inner rails from the outer ones, from the projected scale. Once a
                // flag closes, dist and nextOff keep their last values.
                offset = 5 * projectedScale(0) >> 7;
                dist = roadL + offset; nextOff = roadR - offset;
            }
            // A row higher on screen than the previous one is skipped; this hides track lying
            // behind a crest.
            if (trackY <= lastScreenY && trackY < GameEngine.screenHeight) {
                // Alternates the rail color every 5 indices.
                int n = (nextScanY / 5) % 2;
                g.setColor(lineColors[n][0], lineColors[n][1], lineColors[n][2]);
                g.drawLine(leftX, screenY, roadL, trackY);
                g.drawLine(nextOff2, screenY, roadR, trackY);
                // When the inset shrinks to 0 pixels both inner rails and crossbars stop; at 1
                // pixel only the crossbars stop. Neither flag reopens within a frame.
                if (leftOpen && dist - roadL <= 0) {
                    leftOpen = false;
                    rightOpen = false;
                }
                if (rightOpen && dist - roadL <= 1) {
                    rightOpen = false;
                }
                if (leftOpen) {
                    g.drawLine(prevOff, screenY, dist, trackY);
                    g.drawLine(prevDist, screenY, nextOff, trackY);
                }
                if (rightOpen) {
                    g.drawLine(roadL, trackY, dist, trackY);
                    g.drawLine(nextOff, trackY, roadR, trackY);
                }
                // Keeps the highest row drawn so far. Later rows must lie above it, and the tiles
                // and sky use it as their lower limit.
                lastScreenY = Math.min(trackY, screenY);
                if (lastScreenY < clipTop) {
                    clipTop = lastScreenY;
                }
            }
            leftX = roadL;
            prevOff = dist;
            prevDist = nextOff;
            nextOff2 = roadR;
            screenY = trackY;
            idx = nextScanY;
            // Stride grows with distance: 5 within 45 ahead, 20 from 46 to 135 ahead, 10 beyond
            // 135. A larger stride is used only if it keeps the row below 219.
            if (nextScanY - progress > 45 && nextScanY + 10 < 219) {
                if (nextScanY - progress <= 135 && nextScanY + 20 < 219) {
                    nextScanY += 20;
                } else {
                    nextScanY += 10;
                }
            } else {
                nextScanY += 5;
            }
        }
        // Closes the far end of the run-up with a crossbar if it is not hidden.
        if (scanY < 220 && screenY <= clipTop) {
            g.setColor(lineColors[0][0], lineColors[0][1], lineColors[0][2]);
            g.drawLine(leftX, screenY, nextOff2, screenY);
        }
        int clipStart = clipTop;
        g.setColor(bgColors[0][0], bgColors[0][1], bgColors[0][2]);
        // Estimates the first landing index in view from the camera height above the track, scaled
        // by the horizon factor, then moves it back 40 indices and rounds it to a multiple of 20.
        int tileY = progress + (scale * (heightAt(progress, 0) - baseline) >> 10) / 3;
        int tileStart = (tileY - 40) / 20 * 20;
        // Tiles never start before the landing area, and while the jumper is still before the edge
        // they always start at 220.
        if (tileStart < 220 || progress < 220) tileStart = 220;
        // Looks up to 220 indices past the tile start, capped at index 859.
        int farIndex = Math.min(859, 180 + tileStart + 40);
        projectPoint(0, -160, heightAt(farIndex, 0), heightAt(farIndex, 1));
        int tileScreenY = GameEngine.projectedY(0);
        int tileL = GameEngine.projectedX(0);
        int tileR = GameEngine.screenWidth - tileL;
        if (farIndex - 20 >= tileStart && tileScreenY < clipStart) clipStart = tileScreenY;
        int skyY = GameEngine.horizonY - lean;
        // The sky band from the horizon down to clipStart is split in half: the engine's sky fills
        // the upper part and skyColor the lower part.
        int skyMid = (clipStart - skyY) / 2;
        GameEngine.drawSky(g, 0, 0, GameEngine.screenWidth, skyY + skyMid);
        g.setColor(skyColor[0], skyColor[1], skyColor[2]);
        g.fillRect(0, skyY + skyMid, GameEngine.screenWidth, clipStart - skyY - skyMid);
        projectPoint(0, -160, heightAt(859, 0), heightAt(859, 1));
        projectPoint(1, 160, heightAt(859, 0), heightAt(859, 1));
        // The goal at index 859 is drawn once it is within 180 indices and not behind the ramp.
        // After finishing at 820 its red band spans the full screen width. Three banners sized
        // from the band height sit at center and a quarter of the band width either side.
        if (tileScreenY < clipTop && progress + 180 >= 859) {
            projectPoint(2, -480, heightAt(859, 0) - 30, heightAt(859, 1));
            projectPoint(3, 480, heightAt(859, 0) - 30, heightAt(859, 1));
            int goalW = GameEngine.projectedX(3) - GameEngine.projectedX(2);
            int goalH = GameEngine.projectedY(0) - GameEngine.projectedY(2);
            g.setColor(dangerColor[0], dangerColor[1], dangerColor[2]);
            if (finished && progress == 820) {
                g.fillRect(0, GameEngine.projectedY(2), GameEngine.screenWidth, goalH);
            } else {
                g.fillRect(GameEngine.centerX - goalW / 2, GameEngine.projectedY(2), goalW, goalH);
            }
            int bannerW = goalH << 1;
            GameEngine.drawBanner(g, GameEngine.centerX - bannerW / 2, GameEngine.projectedY(2), bannerW, goalH, true);
            int side = goalW >> 2;
            GameEngine.drawBanner(g, GameEngine.centerX - side - bannerW / 2, GameEngine.projectedY(2), bannerW, goalH, true);
            GameEngine.drawBanner(g, GameEngine.centerX + side - bannerW / 2, GameEngine.projectedY(2), bannerW, goalH, true);
        }
        int sy = farIndex - 20;
        // Walks from the far row toward the near rows in steps of 20, so nearer tiles paint over
        // farther ones. Each row is joined to the row drawn before it.
        while (sy >= tileStart - 1 && tileScreenY < GameEngine.screenHeight) {
            projectPoint(0, -160, heightAt(sy, 0), heightAt(sy, 1));
            int rowY = GameEngine.projectedY(0);
            int rowL = GameEngine.projectedX(0);
            int rowR = GameEngine.screenWidth - rowL;
            int checkB = (sy / 20) % 2;
            g.setColor(bgColors[checkB][0], bgColors[checkB][1], bgColors[checkB][2]);
            // Only even tiles are filled; odd tiles keep the ground color from the first fill.
            if (tileScreenY <= rowY && checkB == 0 && rowY < clipTop && tileScreenY < clipTop) {
                g.fillRect(0, tileScreenY, GameEngine.screenWidth, Math.min(rowY, GameEngine.screenHeight) - tileScreenY);
            }
            g.setColor(shadeColor[0], shadeColor[1], shadeColor[2]);
            if (tileScreenY <= rowY && tileScreenY <= clipTop && rowY <= clipTop) {
                g.drawLine(rowL, rowY, tileL, tileScreenY);
                g.drawLine(rowR, rowY, tileR, tileScreenY);
            }
            if ((sy / 20) % 2 == 0 && tileScreenY <= rowY && rowY < GameEngine.screenHeight && rowY <= clipTop) {
                g.setColor(markerColor[0], markerColor[1], markerColor[2]);
                // Tick length scales with projected size, 10 units at the point's scale.
                int len = 10 * projectedScale(0) >> 5;
                g.drawLine(rowL, rowY, rowL + len, rowY);
                g.drawLine(GameEngine.screenWidth - rowL - len, rowY, GameEngine.screenWidth - rowL, rowY);
            }
            tileL = rowL;
            tileR = rowR;
            tileScreenY = rowY;
            sy -= 20;
        }
        // Draws the marked line at index 640 whenever it lies within the visible tile range.
        if (640 <= farIndex && 640 >= tileStart) {
            projectPoint(0, -160, heightAt(640, 0), heightAt(640, 1));
            if (GameEngine.projectedY(0) < GameEngine.screenHeight) {
                g.setColor(markerColor[0], markerColor[1], markerColor[2]);
                g.drawLine(GameEngine.projectedX(0), GameEngine.projectedY(0), GameEngine.screenWidth - GameEngine.projectedX(0), GameEngine.projectedY(0));
            }
        }
    }
    /**
     * Chooses the figure halves and frame from the state: a standing pose before take-off, a
     * crouch sequence at the edge, an intro then swing-based lean in flight, a pose that narrows
     * with decay in landing, and result poses by outcome.
     */
    private void drawCharacter(Graphics g) {
        // Pose depends on the state and the sideways swing
        switch (state) {
            case 0: case 1: case 2:
                drawSprite(13, 14, 0, g);
                break;
            case 3:
                // Crouch steps at progress 190 and 205, 29 and 14 indices before the lip at 219.
                if (progress < 219 - 29) {
                    drawSprite(13, 14, 0, g);
                } else if (progress >= 219 - 29 && progress < 219 - 14) {
                    drawSprite(13, 14, 1, g);
                } else if (progress >= 219 - 14) {
                    drawSprite(13, 14, 2, g);
                }
                break;
            case 4: {
                // hintLevel counts 4 to 0 in 250 ms steps and plays four fixed poses before the
                // swing-driven pose takes over.
                switch (hintLevel) {
                    case 1: drawSprite(3, 10, 4, g); break;
                    case 2: drawSprite(2, 11, 3, g); break;
                    case 3: drawSprite(1, 12, 3, g); break;
                    case 4: drawSprite(0, 0, 2, g); break;
                    default: {
                        // Lean the pose towards the swing direction
                        int s1, s2;
                        if (swing >= 20) {
                            // Positive swing 20..200 gives (swing - 21) / 60 in 0..2, so s1 is
                            // pose 4..6 and the right half is mirrored pose 3. Example: swing 100
                            // gives 79 / 60 = 1, so s1 is 5.
                            int angle = swing - 20 - 1;
                            int idx = angle / 60;
                            s1 = 4 + idx;
                            s2 = 10;
                            drawSprite(s1, s2, 5, g);
                        } else if (swing <= -20) {
                            // Negative swing mirrors the positive case: Java division truncates
                            // toward zero, so -100 gives -79 / 60 = -1 and s2 = 8. That entry
                            // points to pose 5 mirrored, while s1 stays pose 3.
                            int angle = swing + 20 + 1;
                            int idx = angle / 60;
                            s1 = 3; s2 = 9 + idx;
                            drawSprite(s1, s2, 5, g);
                        } else {
                            drawSprite(3, 10, 4, g);
                        }
                        break;
                    }
                }
                // Timer 1 is re-armed after each step, so the four steps take about a second.
                if (GameEngine.isTimerDone(1) && hintLevel > 0) {
                    GameEngine.setTimer(1, 250);
                    hintLevel--;
                }
                break;
            }
            case 5: {
                // Once released, the landing uses the fixed pose with frame 7.
                if (released) {
                    drawSprite(13, 14, 7, g);
                    break;
                }
                int s1, s2;
                int frame = 3;
                if (swing >= 20) {
                    s1 = 4 + (swing - 20 - 1) / 60;
                    // (decay << 1) / 10 is 2 at decay 10, so the halves start as poses 3 and
                    // mirrored 3. At decay 0 they are poses 1 and mirrored 1. At decay 5 they are
                    // 2 and mirrored 2.
                    s2 = 12 - (decay << 1) / 10;
                    frame = 5;
                } else if (swing <= -20) {
                    s1 = 1 + (decay << 1) / 10;
                    s2 = 9 + (swing + 20 + 1) / 60;
                    frame = 5;
                } else {
                    s1 = 1 + (decay << 1) / 10;
                    s2 = 12 - (decay << 1) / 10;
                }
                drawSprite(s1, s2, frame, g);
                break;
            }
            case 6:
                // After a release without perfect set, the first 15 result steps show frame 6. A
                // finished round shows a cheer when the kept judge sum is at least 450 and the
                // height at least 1150, and the plain end pose otherwise.
                if (released && !perfect) {
                    if (idleTicks < 15) {
                        drawSprite(13, 14, 6, g);
                    } else if (finished) {
                        if (!scoresReady) {
                            drawSprite(13, 14, 11, g);
                        } else if (scoreSum >= 450 && heightMeter >= 1150) {
                            int f = idleTicks / 4;
                            int fi = f % 2;
                            drawSprite(13, 14, 12 + fi, g);
                            if (!resultShown && GameEngine.soundOn) {
                                GameEngine.playSound(GameEngine.cheerSound, false);
                                resultShown = true;
                            }
                        } else {
                            drawSprite(13, 14, 11, g);
                            if (!resultShown && GameEngine.soundOn) {
                                GameEngine.playSound(GameEngine.endSound, false);
                                resultShown = true;
                            }
                        }
                    } else {
                        drawSprite(13, 14, 7, g);
                    }
                } else {
                    // Frames 8..10 all have frameKind 4, which skips the line figure, so s1 and s2
                    // of -1 are never read. Before finishing, the three frames cycle every 6
                    // steps.
                    if (!finished) {
                        int f = idleTicks / 6;
                        int fi = f % 3;
                        drawSprite(-1, -1, 8 + fi, g);
                    } else {
                        drawSprite(-1, -1, 10, g);
                        if (!resultShown && GameEngine.soundOn) {
                            GameEngine.playSound(GameEngine.endSound, false);
                            resultShown = true;
                        }
                    }
                }
                break;
        }
    }

    /**
     * Draws a figure from two 24-pixel halves of line segments around the screen center at the
     * horizon, then the frame sprite. s1 is drawn as stored. s2 names an entry whose single
     * negative value selects the pose drawn mirrored; s2 of 0 draws pose 0 unmirrored.
     */
    private void drawSprite(int s1, int s2, int frame, Graphics g) {
        boolean showSub = true;
        int baseY = GameEngine.horizonY;
        int y2 = GameEngine.horizonY;
        int y3 = GameEngine.horizonY;
        int x1 = GameEngine.centerX - scoreSprite.width / 2;
        int x2 = GameEngine.centerX + scoreSprite.width / 2 - 24;
        // frameKind widens or narrows the gap between the halves, lowers the right half for kind
        // 3, and hides the lines for kind 4.
        switch (frameKind[frame]) {
            case 0:
                x1 += 5;
                x2 -= 4;
                break;
            case 1:
                x1 += 6;
                x2 -= 5;
                break;
            case 2:
                x1 -= 9;
                x2 += 10;
                break;
            case 3:
                x1 += 5;
                x2 -= 4;
                y3 += 5;
                break;
            case 4:
                showSub = false;
                break;
        }
        if (showSub) {
            g.setColor(0, 0, 0);
            for (int k = 0; k < spriteFrames[s1].length; k++) {
                g.drawLine(x1 + spriteFrames[s1][k][0], y2 + spriteFrames[s1][k][1],
                           x1 + spriteFrames[s1][k][2], y2 + spriteFrames[s1][k][3]);
            }
            if (s2 == 0) {
                for (int j = 0; j < spriteFrames[s1].length; j++) {
                    g.drawLine(x2 + spriteFrames[s2][j][0], y3 + spriteFrames[s2][j][1],
                               x2 + spriteFrames[s2][j][2], y3 + spriteFrames[s2][j][3]);
                }
            } else {
                // Second half is another pose drawn mirrored
                int cx = -spriteFrames[s2][0][0];
                for (int j = 0; j < spriteFrames[cx].length; j++) {
                    // Mirrors within the 24-pixel half: x becomes 23 - x from x2.
                    g.drawLine(x2 + 24 - 1 - spriteFrames[cx][j][0], y3 + spriteFrames[cx][j][1],
                               x2 + 24 - 1 - spriteFrames[cx][j][2], y3 + spriteFrames[cx][j][3]);
                }
            }
        }
        // The sprite is centered horizontally and placed at the horizon regardless of the offsets
        // above.
        scoreSprite.setPosition(GameEngine.centerX - (scoreSprite.width >> 1), baseY);
        scoreSprite.currentFrame = frameKind[frame];
        scoreSprite.paint(g);
    }

    /**
     * Draws the fade, the height readout, one state message, and the take-off gauge or steering
     * arrow. Text is written into the engine text buffer at resource addresses and drawn from
     * there.
     */
    private void drawHud(Graphics g) {
        // While timer 0 runs, the fade uses 3000 plus the remaining time against 3000. Once it
        // ends, the result fade starts only when idleTicks becomes nonzero.
        if (!GameEngine.isTimerDone(0)) {
            GameEngine.drawFadeBar(g, -1, true, 3000 + GameEngine.timerRemaining(0), 3000);
            GameEngine.drawFade(g, true, 3000 + GameEngine.timerRemaining(0), 3000);
        } else {
            GameEngine.drawFadeBar(g, -1, false, 1, 1);
            if (idleTicks == 0) {
                GameEngine.drawFade(g, false, 1, 1);
            } else {
                // Example: 5 result steps give 1000, and at 15 steps or more the value is 0.
                int alpha = (15 - idleTicks) * 100;
                if (alpha < 0) alpha = 0;
                GameEngine.drawFade(g, true, alpha, 3000);
            }
            GameUtil.setFont(0);
            if (heightMeter > 0) {
                GameEngine.formatNumber(197, 0, heightMeter, 0, true);
            } else {
                // With no height yet, a dash and a terminating zero byte are written in place of
                // the number.
                int a = GameUtil.getResourceAddress(42, 197);
                GameEngine.textBuffer[a] = '-'; GameEngine.textBuffer[a+1] = 0;
            }
            GameUtil.drawWrapped(g, GameEngine.textBuffer, GameUtil.getResourceAddress(42, 197), hudRow, 2, (9 << 1) + 2);
        }
        GameUtil.setFont(1);
        int msgId = -1;
        boolean showMeter = false, showArrow = false;
        switch (state) {
            case 0:
                if (!GameEngine.isTimerDone(0)) {
                    // While the start fade runs, the greeting depends on whether this is round 1.
                    if (round == 1) msgId = 197 + 60; else msgId = 197 + 61;
                } else {
                    msgId = 197 + 20;
                }
                break;
            case 1: {
                int addr = GameUtil.getResourceAddress(42, 197);
                // 0x30 plus the count is the ASCII digit for 1..3.
                GameEngine.textBuffer[addr] = (byte) (0x30 + countdown);
                GameEngine.textBuffer[addr+1] = 0;
                msgId = 197;
                break;
            }
            case 2:
                if (!GameEngine.isTimerDone(1)) msgId = 197 + 17;
                break;
            case 3:
                // During take-off the hint blinks: one message when the button is held within 4
                // indices of the lip, another while no press has been made yet.
                if (progress >= 219 - 4 && pressed) {
                    if (GameEngine.blinkOn) msgId = 197 + 56;
                } else if (!pressed && stopDistance == 0 && GameEngine.blinkOn) {
                    msgId = 197 + 54;
                }
                showMeter = true;
                break;
            case 4:
                showArrow = true;
                if (pressed && GameEngine.blinkOn) msgId = (197+56);
                break;
            case 5:
                if (!released) {
                    showArrow = true;
                    if (GameEngine.blinkOn) {
                        // The landing prompt blinks only while the balance is within 60 of level.
                        if (swing < 20 * 3 && swing > -20 * 3) msgId = (197+57);
                    }
                }
                break;
            case 6:
                if (finished) {
                    drawScores(g);
                    GameUtil.setFont(1);
                    int addr = GameUtil.getResourceAddress(42, 197+16);
                    GameUtil.drawWrapped(g, GameEngine.textBuffer, addr, 2, this.iconX, (9 << 1) + 2);
                }
                break;
        }
        if (msgId != -1) {
            GameUtil.setFont(1);
            int addr = GameUtil.getResourceAddress(42, msgId);
            GameUtil.drawWrapped(g, GameEngine.textBuffer, addr, GameEngine.centerX - (GameUtil.getStringWidth(addr)/2), this.iconX, (9<<1)+2);
        }
        if (showMeter) {
            int e = computeScore();
            // The take-off score 0..45 is shown as a percentage; a score of 27 fills 60%.
            GameEngine.drawGauge(g, GameEngine.screenWidth - 8 - 1, GameEngine.horizonY >> 1, 8, GameEngine.horizonY, e * 100 / 45);
        }
        if (showArrow && GameEngine.blinkOn) {
            // The threshold is 20 * 3 / 10 = 6 in integer arithmetic, so any swing beyond ±5 shows
            // an arrow.
            if (swing >= 20 * 3 / 10) {
                arrowSprite.currentFrame = 0;
                arrowSprite.setPosition(arrowSprite.width * 2, this.iconX);
                arrowSprite.paint(g);
            } else if (swing <= -(20 * 3 / 10)) {
                arrowSprite.currentFrame = 1;
                arrowSprite.setPosition(GameEngine.screenWidth - arrowSprite.width * 3, this.iconX);
                arrowSprite.paint(g);
            }
        }
    }

    /**
     * On first call per round, computes five judge scores and the round total, then draws the
     * score column and bottom bar every frame. The round total is computed once, since scoresReady
     * stays set until resetRound.
     */
    private void drawScores(Graphics g) {
        if (!scoresReady) {
            // Five judges' scores; the lowest and highest are dropped
            int height = 20 * 10;
            if (perfect) height -= 100;
            // Base score falls with mean imbalance. With maximum 200, mean |swing| 50 gives (40 -
            // 40 * 50 / 200) * 5 = 150. With perfect set the maximum is 100.
            int base = (height / 5 - swingSum * (height / 5) / (swingCount * (20 * 10))) * 5;
            int min = height;
            int minIdx = 0;
            int max = 0, maxIdx = 4;
            for (int i = 0; i < 5; i++) {
                // Each judge adds -10, -5, 0, 5 or 10, then the score is clamped to 0..maximum.
                roundScores[i] = base + GameUtil.random.nextInt() % 3 * 5;
                if (roundScores[i] > height) {
                    roundScores[i] = height;
                } else if (roundScores[i] < 0) {
                    roundScores[i] = 0;
                }
                // minIdx is the first strict minimum and maxIdx the last maximum, with defaults 0
                // and 4. With five entries these always differ, so exactly three scores are
                // summed.
                if (roundScores[i] < min) {
                    min = roundScores[i];
                    minIdx = i;
                }
                if (roundScores[i] >= max) {
                    max = roundScores[i];
                    maxIdx = i;
                }
            }
            // Length term: 600 at a height of 1150, changed by 1.3 per unit. Example: height 1200
            // and kept judges 450 give 600 + 65 + 450 = 1115.
            targetBase = 600 + (heightMeter - 1150) * 13 / 10;
            scoreSum = 0;
            for (int i = 0; i < 5; i++) {
                if (i == minIdx || i == maxIdx) continue;
                scoreSum += roundScores[i];
            }
            targetBase += scoreSum;
            scoresReady = true;
        }
        int rowH = GameUtil.getFontHeight(0) + 4;
        GameUtil.setFont(0);
        int lineH = Math.max(rowH, GameUtil.getFontHeight(0));
        int visibleRows = 5;
        // Top of the score column, chosen so that five rows plus two lines of the larger font fit
        // above the bottom edge.
        int x = GameEngine.screenHeight - (lineH * visibleRows) - GameUtil.getFontHeight(1) * 2 - 5;
        int width = GameEngine.screenWidth - 0 - 2;
        int boxH = rowH - 2;
        g.setColor(gridColors[0][0], gridColors[0][1], gridColors[0][2]);
        int y = x + 1;
        for (int i = 0; i < 5; i++) {
            g.fillRect(width - 32, y, 34, boxH);
            y += lineH;
        }
        for (int i = 0; i < visibleRows; i++) {
            int rx = width - 2;
            int idx = 0;
            GameEngine.formatNumber(197, idx, roundScores[i], 0, false);
            int offset = GameUtil.getStringWidth(GameUtil.getResourceAddress(42, 197)) - 1;
            GameUtil.drawWrapped(g, GameEngine.textBuffer, GameUtil.getResourceAddress(42, 197), rx - offset, x + 2, (9 << 1) + 2);
            x += lineH;
        }
        int h = GameEngine.screenHeight - GameUtil.getFontHeight(0) - GameUtil.getFontHeight(1) - 4;
        int yOffset = h + GameUtil.getFontHeight(0) + 2;
        g.setColor(gridColors[0][0], gridColors[0][1], gridColors[0][2]);
        g.fillRect(0, h, GameEngine.screenWidth, yOffset - h + 1);
        // Round 2 shows both lengths and adds the first round's total to this round's.
        int th = targetBase;
        if (round == 1) {
            GameEngine.formatNumber(197, 0, heightMeter, round, true);
        } else {
            th += targetOffset;
            int idx = 0;
            int offset = GameEngine.formatNumber(197, idx, prevHeight, 1, true);
            // Uses formatNumber's return as the first number's length and replaces the byte after
            // it with a space, so the second length follows on the same line.
            int addr = GameUtil.getResourceAddress(42, 197) + offset; GameEngine.textBuffer[addr] = ' ';
            idx += offset + 1;
            GameEngine.formatNumber(197, idx, heightMeter, 2, true);
        }
        GameUtil.setFont(1);
        int addr = GameUtil.getResourceAddress(42, 197);
        GameUtil.drawWrapped(g, GameEngine.textBuffer, addr, GameEngine.centerX - (GameUtil.getStringWidth(addr)/2), yOffset + 2, (9 << 1) + 2);
        GameUtil.setFont(0);
        GameEngine.formatNumber(197, 0, th, round, false);
        int offset = GameEngine.screenWidth - GameUtil.getStringWidth(GameUtil.getResourceAddress(42, 197)) - 1;
        GameUtil.drawWrapped(g, GameEngine.textBuffer, GameUtil.getResourceAddress(42, 197), offset, h + 2, (9 << 1) + 2);
        // Labels the bar with the rank name for the current difficulty, read from a 1-based index.
        GameEngine.formatLabel(GameEngine.rankLabels[GameEngine.difficulty - 1], 197);
        GameUtil.drawWrapped(g, GameEngine.textBuffer, GameUtil.getResourceAddress(42, 197), 6, h + 2, (9<<1)+2);
    }

    /**
     * Returns the take-off score in 0..45: the locked value if there is one, otherwise the live
     * value of an active hold, and 0 with no hold.
     */
    private int computeScore() {
        int score = 0;
        if (stopDistance > 0) {
            score = stopDistance;
        } else if (pressed) {
            int dist = progress;
            // Past the edge, progress includes the 40-index skip. The hold length to the edge is
            // reduced by each index travelled beyond it; pressing at 190 and holding to 270 gives
            // 30 - 10 = 20.
            if (dist > 220) {
                score = 220 - pressPos;
                score = score - (dist - 40 - 220);
            } else {
                // Before the edge the score is the hold length: pressed at 190 and now at 215
                // gives 25.
                score = dist - pressPos;
            }
            // Clamped so that late holds give 0 and long holds give at most 45.
            if (score < 0) score = 0;
            if (score > 45) score = 45;
        }
        return score;
    }
}
