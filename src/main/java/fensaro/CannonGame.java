/*
 * Runs a two-round throwing match between the player and the computer as a state machine:
 * handleKey and updateScene move the state field through advanceState, which both picks the next
 * state and runs that state's entry setup, and paintScene draws whatever the current state shows.
 * Each round has eight bodies in one shared table of rows [x, y, vx, vy, status, spin], with
 * positions and speeds in fixed point with 10 fractional bits, and the two sides own the even and
 * odd rows. A throw goes through aiming, then the scripted arc in updateLaunchArc, then
 * frame-stepped sliding with friction, drift and pairwise collisions in runPhysics until
 * everything stops or leaves. On its turn the computer simulates one candidate angle per painted
 * frame on a scratch copy of the table and keeps the best-scoring shot. After the eighth throw,
 * the bodies of one side lying nearest the point (0, 502) give the round score, and after round 1
 * the totals are reported and the scene is closed.
 */
package fensaro;

import fensaro.mengine.GameResources;

import javax.microedition.lcdui.Graphics;

public final class CannonGame extends Game {
    /**
     * Largest per-axis gap, in whole units, at which resolveCollision still measures the true
     * distance between two bodies; any larger gap skips the pair at once.
     */
    private static final int RADIUS_LIMIT = 5;

    /**
     * State codes. Their numeric order matters: paintBody, paintHud and handleKey test ranges such
     * as state > ST_PRE_THROW && state <= ST_PRE_LAUNCH or state > ST_INTRO, so a new state must
     * be numbered to fall inside the right ranges.
     */
    private static final int ST_LOGO = 0;
    private static final int ST_INTRO = 1;
    private static final int ST_PRE_THROW = 9;
    private static final int ST_ANGLE = 10;
    private static final int ST_SPIN = 11;
    private static final int ST_AIMING = 12;
    private static final int ST_PRE_LAUNCH = 13;
    private static final int ST_LAUNCHING = 20;
    private static final int ST_BOUNCING = 21;
    private static final int ST_THROW_DONE = 22;
    private static final int ST_AI_AIMING = 28;
    private static final int ST_AI_LAUNCH = 30;
    private static final int ST_AI_FLYING = 31;
    private static final int ST_AI_DONE = 32;

    private static final int ST_PAUSE = 40;
    private static final int ST_RESULTS = 41;
    /**
     * Physics tick in milliseconds: runPhysics advances lastTickTime by this much per stepBodies
     * call, and stepBodies scales both friction and displacement by it.
     */
    private static int frameStep = 10;
    /**
     * Score box size, set once in initGame from the font height.
     */
    private static int barWidth;
    private static int barHeight;
    private static int panelX = 200;
    private static int panelTop = 45;
    private static int panelRightX = 436;
    /**
     * Screen row of the playfield edge for the current view: 109 in the near view, and the screen
     * height minus the background sprite height in the far view. The background fill and the
     * overview clip are measured from it.
     */
    private static int panelY;
    private static int margin = 5;
    private static int barPercent = 150;
    private static int quitScore = 2;
    private static int quitPenalty = 1;
    private static int quitTimeDelta = 1950;
    /**
     * Every slider range derives from this value: angle and spin run from -20 to 20, and power
     * from 20 to 60.
     */
    private static int minAngle = -20;
    private static int scrollStep = 16;
    /**
     * Cap on vy when a key speeds the body up during ST_BOUNCING.
     */
    private static int maxPower = 45000;
    /**
     * A sideways nudge is 1 << 6 = 64 fixed-point steps, which is a sixteenth of a unit.
     */
    private static int nudgeShift = 6;
    /**
     * maxHeight * oneMeterLevel / 100 + horizonY = 42 * 286 / 100 + 126 = 246; the camera switches
     * to the far view once the shot's y passes 246.
     */
    private static int maxHeight = 42;
    private static int oneMeterLevel = 286;
    /**
     * The scripted arc ends, and launchBall places the shot, on this line (126 << 10 in fixed
     * point).
     */
    private static int horizonY = 126;
    private static int skyColor = 0x515151;
    private static int groundColor = 0x802F2E;
    private static int activeColor = 0xFF0000;
    private static int inactiveColor = 0x880000;
    private static int inactiveBorderColor = 0x2222FF;
    private static int activeBorderColor = 0x88;
    private static int panelColor = 0x15317B;
    private static int hudColor = 0x777777;
    private static int labelOffset = 11;
    private static int positiveArcColor = 0xFF0000;
    private static int negativeArcColor = 0xFF;
    /**
     * The target point in the overview map sits 42/102 of the map sprite's height below its top.
     */
    private static int ballScale = 42;
    private static int ballDivisor = 102;
    /**
     * Number of fractional bits in every body position and speed; shifting right by it gives whole
     * units.
     */
    private static int fixedShift2 = 10;
    private static int sliderX = 3;
    private static int sliderY = 5;
    private static int sliderGap = 2;
    private static int spinSliderX = 149;
    /**
     * The time reported at the end is 1800 + 150 * (player total - computer total).
     */
    private static int endTime = 1800;
    private static int endFactor = 150;

    private fensaro.mengine.AnimatedSprite backgroundSprite = null;
    private fensaro.mengine.AnimatedSprite aimIndicator = null;
    private fensaro.mengine.AnimatedSprite ballSprite = null;
    private fensaro.mengine.AnimatedSprite arrowSprite = null;
    private fensaro.mengine.AnimatedSprite angleBarSprite = null;
    private fensaro.mengine.AnimatedSprite labelSprite = null;
    private fensaro.mengine.AnimatedSprite powerBarSprite = null;
    private fensaro.mengine.AnimatedSprite powerKnobSprite = null;
    private fensaro.mengine.AnimatedSprite aimSprite = null;
    private fensaro.mengine.AnimatedSprite spinSprite = null;
    private fensaro.mengine.AnimatedSprite pointerSprite = null;
    private fensaro.mengine.AnimatedSprite titleSprite = null;

    private int state = ST_LOGO;
    /**
     * State to go back to when ST_PAUSE is left.
     */
    private int stateBeforePause;
    /**
     * Row of the body being thrown, 0 to 7. Rows above it are not yet in play, and the physics
     * loops skip them.
     */
    private int shotIndex;
    /**
     * Round number, 0 or 1. The player's bodies are the rows whose index has the parity turn % 2,
     * so the player throws first in round 0 and the computer throws first in round 1.
     */
    private int turn;
    /**
     * Aim, spin and power as set by the sliders; the computer's launch writes its own best angle
     * and power here.
     */
    private int angle;
    private int power;
    private int spin;
    /**
     * Points at initialBodies during play, or at savedBodies while the computer tries a shot, so
     * every physics method works on whichever table is current. Row layout: [0] x, [1] y, [2] vx,
     * [3] vy, all with 10 fractional bits; [4] status (0 not thrown, 1 in play, 2 out); [5] spin.
     */
    private int[][] bodies;
    private int[][] initialBodies = new int[8][6];
    /**
     * Scratch table for the computer's trial shots, refilled from initialBodies before each trial.
     */
    private int[][] savedBodies = new int[8][6];
    /**
     * Body rows ordered by ascending y, re-sorted after each runPhysics; the painters walk it
     * forwards or backwards depending on the view.
     */
    private int[] sortedOrder = new int[8];
    /**
     * Scratch arrays for countLeadingBodies: squared distance per row, and rows in order of
     * distance.
     */
    private int[] distances = new int[8];
    private int[] rankOrder = new int[8];
    /**
     * Projected scales at the two ends of the playfield; paintBody places the body's scale between
     * them to pick a size frame.
     */
    private int leftBound;
    private int rightBound;
    /**
     * Projected scales at depths 9 and 126; they size the arrow in paintAimer and paintFlight.
     */
    private int leftTarget;
    private int rightTarget;
    /**
     * Simulation clock in elapsed milliseconds; runPhysics steps until this clock catches up with
     * elapsedTime().
     */
    private int lastTickTime;
    /**
     * Time the current state began, or the current phase of updateLaunchArc.
     */
    private int stateStartTime;
    /**
     * How far into the launch arc the pause began, so the arc resumes at the same point.
     */
    private int pausedElapsed;
    /**
     * Set once the far-view switch has happened for this throw, so the switch happens only once.
     */
    private boolean powerLimitReached;
    /**
     * true for the near view and false for the far view; initialBodies is mirrored in x whenever
     * this flips.
     */
    private boolean facingLeft;
    /**
     * For each pair (i < j), whether their contact has already been answered; the flag is cleared
     * once they separate.
     */
    private boolean[][] collided = new boolean[8][8];
    /**
     * Lead after the latest completed throw, as returned by countLeadingBodies: positive when the
     * player's bodies lead, negative when the computer's do.
     */
    private int scoreDelta;
    /**
     * scores[round][0] is the player's score and [1] the computer's. 1000 marks a round not yet
     * played: such cells stay blank in the table, and % 1000 drops them from the totals.
     */
    private int[][] scores = new int[2][2];
    private boolean trajectoryDirty;
    /**
     * Which aim angles from -60 to 60 the search tries, at index angle + 60.
     */
    private boolean[] angleValid = new boolean[121];
    /**
     * Next angle to try in the computer's search; it moves up by one per painted frame.
     */
    private int searchAngle;
    private int bestAngle;
    private int bestPower;
    private int bestTrialScore;
    /**
     * Acceleration term of the scripted arc, set by computeFlightParams.
     */
    private int flightCoef;
    private int launchVx;
    private int launchVy;
    /**
     * Current phase of updateLaunchArc, 0 to 3.
     */
    private int phase;
    private int phaseOffset;
    /**
     * Fixed-point point where the scripted arc handed the body to physics; paintFlight draws the
     * arrow from here.
     */
    private int arcStartX;
    private int arcStartY;
    /**
     * In ST_AI_FLYING, makes runPhysics play the throw to its end in one call; the skip key sets
     * it.
     */
    private boolean fired;
    /**
     * Set on the first collision of a throw; after that, steering and the flight display stop.
     */
    private boolean bounced;
    /**
     * Positions of the two pointers in the power panel, in fixed point, with their speeds and
     * directions (+1 or -1).
     */
    private int pointerX;
    private int stepX;
    private int pointerXDir;
    private int pointerY;
    private int stepY;
    private int pointerYDir;
    private int animFrame;
    private int pausedTime;
    private int pauseStart;
    private int searchCounter = 0;
    /**
     * Raw key code being auto-repeated, or 0 when none; holdStartTime is when it was first
     * pressed.
     */
    private int heldKey;
    private int holdStartTime;

    public CannonGame() {
        initGame();
    }

    private void initGame() {
        sleepBriefly();
        createSprites();
        // The score box is the font height plus 5 pixels high and 150% of that wide; a 12-pixel
        // font gives 17 by 25.
        barHeight = GameResources.getFontHeight(0) + margin;
        barWidth = (barHeight * barPercent) / 100;
        // Starts as the identity order; runPhysics sorts it by y later.
        for (int i = 0; i < 8; i++) {
            sortedOrder[i] = i;
        }
        // Every round starts as the unplayed marker 1000.
        scores[0][0] = 1000;
        scores[0][1] = 1000;
        scores[1][0] = 1000;
        scores[1][1] = 1000;
        // facingLeft is already true, so setFacing(true) only sets up the near camera and does not
        // mirror the table.
        bodies = initialBodies;
        facingLeft = true;
        setFacing(facingLeft);
    }

    private void createSprites() {
        backgroundSprite = new fensaro.mengine.AnimatedSprite(10);
        aimIndicator = new fensaro.mengine.AnimatedSprite(11);
        ballSprite = new fensaro.mengine.AnimatedSprite(13);
        arrowSprite = new fensaro.mengine.AnimatedSprite(8);
        angleBarSprite = new fensaro.mengine.AnimatedSprite(9);
        powerBarSprite = new fensaro.mengine.AnimatedSprite(7);
        powerKnobSprite = new fensaro.mengine.AnimatedSprite(6);
        aimSprite = new fensaro.mengine.AnimatedSprite(30);
        spinSprite = new fensaro.mengine.AnimatedSprite(14);
        pointerSprite = new fensaro.mengine.AnimatedSprite(5);
        titleSprite = new fensaro.mengine.AnimatedSprite(12);
        if (labelSprite == null) {
            labelSprite = new fensaro.mengine.AnimatedSprite(3);
        }
        labelSprite.setCurrentFrame(Game.bestScore);
    }

    /**
     * Configures the camera for the near view (true) or the far view (false) and records the
     * projected scales that paintBody and the arrow painters compare against.
     */
    private void setFacing(boolean side) {
        int index = 0;
        if (side) {
            panelY = 109;
            setupCamera(panelX, panelTop, panelY, panelRightX, panelY + 165, 96, 538, 96, 0);
            // Projected scales at depths 0 and 538 bound the size range used by paintBody; depths
            // 9 and 126 bound the arrow sizes.
            projectVertex(index++, 0, 0, 0);
            projectVertex(index++, 0, 0, 538);
            leftBound = getProjScale(0);
            rightBound = getProjScale(1);
            index = 0;
            projectVertex(index++, 0, 0, 9);
            projectVertex(index++, 0, 0, 126);
            leftTarget = getProjScale(0);
            rightTarget = getProjScale(1);
        } else {
            // The far view reverses the camera's depth ends and keeps the earlier leftTarget and
            // rightTarget.
            panelY = Game.screenHeight - backgroundSprite.height;
            setupCamera(panelX, panelTop, panelY, panelRightX, panelY + 165, 96, 0, 96, 538);
            projectVertex(index++, 0, 0, 538);
            projectVertex(index++, 0, 0, 0);
            leftBound = getProjScale(0);
            rightBound = getProjScale(1);
        }
        // Mirroring happens only on a change, so repeated calls with the same side leave the table
        // alone. It negates x, vx and spin of initialBodies only, never savedBodies.
        if (this.facingLeft != side) {
            mirrorBodies();
        }
        this.facingLeft = side;
    }

    public final void handleDirection(int dx, int dy) {
        handleDpad(dx, dy);
    }

    /**
     * Handles key presses and releases. A press first arms key repeat, then checks the soft key
     * and pause, and then runs the action of the current state; a release stops the repeat.
     */
    public final void handleKey(int keyCode, boolean pressed) {
        if (pressed) {
            // While paused, key 2048 leaves at once, reporting quitScore, quitPenalty and
            // quitTimeDelta (2, 1, 1950).
            if (pauseRequested && keyCode == 2048) {
                setLevelScoreAndTime(quitScore, quitPenalty, quitTimeDelta);
                changeScene(0);
                System.gc();
                try {
                    Thread.sleep(15L);
                } catch (Exception e) {
                }
                return;
            }
            // keyCode is stored as heldKey so repeats replay the raw code; localArg is the mapped
            // code that the switches test.
            int systemArg = keyCode;
            int localArg = mapSoftKeyAlt(keyCode);
            // Only the first held key gets repeat. In the aiming states the first repeat comes
            // after 166 ms and updateScene then shortens the interval; while sliding, the key
            // repeats every 50 ms.
            if (heldKey == 0) {
                if (state == ST_AIMING || state == ST_ANGLE || state == ST_SPIN) {
                    if (localArg == 0x40 || localArg == 0x1000 || localArg == 0x100 || localArg == 0x400) {
                        setTimerOffset(1, 166);
                        heldKey = systemArg;
                        holdStartTime = elapsedTime();
                    }
                } else if (state == ST_BOUNCING && (localArg == 0x40 || localArg == 0x1000 || localArg == 0x100 || localArg == 0x400)) {
                    setTimerOffset(1, 50);
                    heldKey = systemArg;
                    holdStartTime = elapsedTime();
                }
            }
            // The soft key that does not launch leaves focus, except on the two throw-done
            // screens, where any key advances instead.
            if (state != ST_THROW_DONE && state != ST_AI_DONE) {
                if (swapSoftKeys) {
                    if (localArg == -4) {
                        onFocusChange(true);
                        return;
                    }
                } else {
                    if (localArg == -1) {
                        onFocusChange(true);
                        return;
                    }
                }
            }
            // Pause is not offered on the logo, the intro or the results.
            if (state > ST_INTRO && localArg == 16 && state != ST_RESULTS) {
                togglePause();
                return;
            }
            if (localArg == 0x4000) {
                countLeadingBodies();
            }
            switch (state) {
                // Any key ends the round's opening banner early.
                case ST_PRE_THROW: {
                    advanceState();
                    break;
                }
                case ST_ANGLE: {
                    switch (localArg) {
                        case 0x100:   //LEFT
                            // Angle steps by 1 and stays within -20..20; spin below works the same
                            // way.
                            angle = Math.max(angle - 1, minAngle);
                            break;
                        case 0x200:   //fire
                        case 0x10000: //fire
                            advanceState();
                            break;
                        case 0x400:   //RIGHT
                            angle = Math.min(angle + 1, -minAngle);
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case ST_SPIN: {
                    switch (localArg) {
                        case 0x100:   //LEFT
                            spin = Math.max(spin - 1, minAngle);
                            break;
                        case 0x200:   //fire
                        case 0x10000: //fire
                            advanceState();
                            break;
                        case 0x400:   //RIGHT
                            spin = Math.min(spin + 1, -minAngle);
                            break;
                        case 0x2000:
                        case 0x2000000:  //BACK
                            state = ST_ANGLE;
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case ST_AIMING: {
                    switch (localArg) {
                        case 0x40:    //power up
                            // Power steps by 1 and stays within 20..60.
                            power = Math.min(power + 1, -minAngle * 3);
                            break;
                        case 0x200:   //fire
                        case 0x10000: //fire
                            advanceState();
                            break;
                        case 0x1000:  //power down
                            power = Math.max(power - 1, -minAngle);
                            break;
                        case 0x2000:
                        case 0x2000000:  //BACK
                            state = ST_SPIN;
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case ST_PRE_LAUNCH:
                    switch (localArg) {
                        case 0x200:   //fire
                        case 0x10000: //fire
                            advanceState();
                            break;
                        case 0x2000:
                        case 0x2000000:  //BACK
                            state = ST_AIMING;
                            break;
                        default:
                            break;
                    }
                    break;
                case ST_BOUNCING: {
                    // Steering works only in the far view and only until the first collision.
                    if (!bounced && !facingLeft) {
                        switch (localArg) {
                            case 0x100: {
                                // Moves the body 64 fixed-point steps sideways. The pointer speeds
                                // give feedback: left makes the first pointer move at 48 and the
                                // second at 16, and releasing the key resets both to 16.
                                bodies[shotIndex][0] += -1 << nudgeShift;
                                stepX = 48;
                                stepY = 16;
                                break;
                            }
                            case 0x400: {
                                bodies[shotIndex][0] += 1 << nudgeShift;
                                stepX = 16;
                                stepY = 48;
                                break;
                            }
                            case 0x1000: {
                                // Raises vy by 3%, so 30000 becomes 30900, capped at maxPower.
                                bodies[shotIndex][3] = (103 * bodies[shotIndex][3]) / 100;
                                stepX = 48;
                                stepY = 48;
                                if (bodies[shotIndex][3] > maxPower) {
                                    bodies[shotIndex][3] = maxPower;
                                }
                                break;
                            }
                            case 0x40: {
                                // Lowers vy by 3% with no floor; both pointers nearly stop while
                                // the key is held.
                                bodies[shotIndex][3] = (97 * bodies[shotIndex][3]) / 100;
                                stepX = 1;
                                stepY = 1;
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    break;
                }
                case ST_THROW_DONE: {
                    advanceState();
                    break;
                }
                case ST_PAUSE: {
                    if (localArg == 0x200 || localArg == 0x10000) {
                        togglePause();
                    }
                    break;
                }
                // The launch soft key skips the scripted arc. The velocity ST_AI_LAUNCH set up is
                // rebuilt from angle and power, and launchBall places the body, advances to
                // ST_AI_FLYING and runs the body forward to the far-view switch.
                case ST_AI_LAUNCH: {
                    if (swapSoftKeys) {
                        if (localArg == -1 || localArg == 0x10000) {
                            bodies[shotIndex][3] = power * projectPointOffset(angle) / 10000;
                            bodies[shotIndex][2] = power * projectPoint(angle) / 10000;
                            launchBall(true);
                            fired = true;
                        }
                    } else {
                        if (localArg == -4) {
                            bodies[shotIndex][3] = power * projectPointOffset(angle) / 10000;
                            bodies[shotIndex][2] = power * projectPoint(angle) / 10000;
                            launchBall(true);
                            fired = true;
                        }
                    }
                    break;
                }
                case ST_AI_FLYING: {
                    if (swapSoftKeys) {
                        if (localArg == -1 || localArg == 0x10000) {
                            // With fired set, the next runPhysics finishes the whole throw, and
                            // paintScene draws nothing for this state.
                            fired = true;
                        }
                    } else {
                        if (localArg == -4) {
                            fired = true;
                        }
                    }
                    break;
                }
                case ST_AI_DONE: {
                    advanceState();
                    break;
                }
                case ST_RESULTS: {
                    advanceState();
                    break;
                }
                default:
                    break;
            }
        } else {
            // Releasing any key restores the default pointer speeds while sliding and stops the
            // repeat.
            if (state == ST_BOUNCING) {
                stepX = scrollStep;
                stepY = scrollStep;
            }
            startTimer(1);
            heldKey = 0;
        }
    }

    /**
     * pausedTime accumulates the span from pauseScene(true) to the next pauseScene(false), and
     * elapsedTime subtracts it.
     */
    public final void pauseScene(boolean paused) {
        if (paused) {
            stepY = stepX = scrollStep;
            pauseStart = currentTimeMs();
        } else {
            pausedTime += currentTimeMs() - pauseStart;
        }
    }

    public final boolean updateScene() {
        switch (state) {
            case ST_LOGO: {
                // Timer 0 times one second of intro; paintIntro advances when it fires.
                setTimerOffset(0, 1000);
                advanceState();
                break;
            }
            // The round banner lasts the 2 s set on entry to ST_PRE_THROW.
            case ST_PRE_THROW: {
                if (checkTimer(0)) {
                    advanceState();
                }
                break;
            }
            case ST_ANGLE:
            case ST_SPIN:
            case ST_AIMING: {
                if (checkTimer(1) && heldKey != 0) {
                    // key repeat speeds up the longer the key is held
                    int timeOut = 1000 / (6 + (elapsedTime() - holdStartTime) / 25);
                    handleKey(heldKey, true);
                    // Example: a key held for 250 ms repeats every 1000 / (6 + 10) = 62 ms, and
                    // one held for 1 s every 1000 / 46 = 21 ms.
                    setTimerOffset(1, timeOut);
                }
                break;
            }
            case ST_LAUNCHING: {
                updateLaunchArc();
                break;
            }
            case ST_BOUNCING: {
                if (checkTimer(1) && heldKey != 0) {
                    handleKey(heldKey, true);
                    setTimerOffset(1, 50);
                }
                // Physics runs first, so the height test below sees the position after this
                // frame's ticks.
                runPhysics();
                movePointers();
                // The first time the shot passes y = 246, the view flips to the far side, which
                // mirrors the table.
                int height = maxHeight * oneMeterLevel / 100 + horizonY;
                if (!powerLimitReached && (bodies[shotIndex][1] >> fixedShift2) > height) {
                    setFacing(false);
                    powerLimitReached = true;
                }
                break;
            }
            case ST_AI_LAUNCH: {
                updateLaunchArc();
                break;
            }
            case ST_AI_FLYING: {
                runPhysics();
                int height = maxHeight * oneMeterLevel / 100 + horizonY;
                if (!powerLimitReached && (bodies[shotIndex][1] >> fixedShift2) > height) {
                    setFacing(false);
                    powerLimitReached = true;
                }
                break;
            }
            default:
                break;
        }
        return true;
    }

    public final void paintScene(Graphics g) {
        switch (state) {
            case ST_INTRO: {
                paintIntro(g);
                break;
            }
            case ST_PRE_THROW: {
                paintBackground(g);
                paintHud(g);
                // Writes '1' + turn into character 6 of text 246, so the text shows 1 or 2.
                int i = GameResources.readOffsetEntry(102, 246);
                byte a = (byte) ('1' + turn);
                textBuffer[i + 6] = a;
                drawLabel(g, Game.centerX, Game.centerY, 246, 0, 1);
                break;
            }
            case ST_ANGLE:
            case ST_SPIN:
            case ST_AIMING: {
                paintBackground(g);
                paintHud(g);
                paintPowerGauge(g);
                break;
            }
            case ST_PRE_LAUNCH: {
                paintBackground(g);
                paintHud(g);
                drawLabel(g, Game.centerX, 121, 231, 233, 1);
                break;
            }
            case ST_LAUNCHING: {
                paintBackground(g);
                paintHud(g);
                paintAimer(g);
                break;
            }
            case ST_BOUNCING: {
                paintBackground(g);
                paintHud(g);
                if (!bounced) {
                    if (facingLeft) {
                        paintFlight(g);
                    } else {
                        paintPowerPanel(g);
                        if (Game.hintsOn) {
                            // Shifts centerX by 15 for the first hint line only and then restores
                            // it, since paintLabel centres on Game.centerX.
                            int p2 = GameResources.getFontHeight(1);
                            int x = Game.centerX;
                            Game.centerX += 15;
                            paintLabel(g, 1, 82, 241);
                            Game.centerX = x;
                            paintLabel(g, 1, 82 + p2, 242);
                        }
                    }
                }
                break;
            }
            case ST_THROW_DONE: {
                paintBackground(g);
                paintHud(g);
                drawLabel(g, Game.centerX, 82, 213, 0, 1);
                break;
            }
            case ST_AI_AIMING: {
                // Painting always starts from the live table; computeAiShot swaps in the scratch
                // table only while it simulates.
                bodies = initialBodies;
                paintBackground(g);
                paintHud(g);
                // One candidate angle is simulated per painted frame, so the search spreads over
                // many frames while the label cycles through texts 247 to 250.
                computeAiShot(g);
                paintLabel(g, 1, 82, 247 + animFrame);
                animFrame = (animFrame + 1) % 4;
                break;
            }
            case ST_AI_LAUNCH: {
                paintBackground(g);
                paintHud(g);
                paintAimer(g);
                // Puts the skip hint in the bottom corner of the soft key that launches.
                if (!Game.swapSoftKeys) {
                    aimSprite.setPosition(0, Game.screenHeight - aimSprite.height);
                } else {
                    aimSprite.setPosition(Game.screenWidth - aimSprite.width, Game.screenHeight - aimSprite.height);
                }
                aimSprite.drawSprite(g);
                break;
            }
            case ST_AI_FLYING: {
                if (!fired) {
                    paintBackground(g);
                    paintHud(g);
                    if (facingLeft) {
                        paintFlight(g);
                    }
                    if (!Game.swapSoftKeys) {
                        aimSprite.setPosition(0, Game.screenHeight - aimSprite.height);
                    } else {
                        aimSprite.setPosition(Game.screenWidth - aimSprite.width, Game.screenHeight - aimSprite.height);
                    }
                    aimSprite.drawSprite(g);
                }
                break;
            }
            case ST_AI_DONE: {
                paintBackground(g);
                paintHud(g);
                drawLabel(g, Game.centerX, 82, 213, 0, 1);
                break;
            }
            case ST_PAUSE:
            case ST_RESULTS: {
                paintBackground(g);
                paintHud(g);
                paintResults(g);
                break;
            }
            default:
                break;
        }
        if (state != ST_THROW_DONE) {
            int a = 1000 + getTimerDelta(0);
            int b = 1000;
            drawProgress(g, state == ST_INTRO, a, b);
        }
    }

    private void runPhysics() {
        int time = elapsedTime();
        // Catches up with the elapsed clock in fixed 10 ms ticks, so the simulation speed does not
        // depend on the frame rate. With fired set, the condition stays true until the throw ends.
        while (lastTickTime < time || fired) {
            boolean result = stepBodies();
            // Only rows 0..shotIndex are in play, and each pair is tested once with i < j.
            for (int i = 0; i < shotIndex; i++) {
                for (int j = i + 1; j <= shotIndex; j++) {
                    if (bodies[i][4] == 1 && bodies[j][4] == 1) {
                        resolveCollision(i, j);
                    }
                }
                deactivateIfOutside(i);
            }
            deactivateIfOutside(shotIndex);
            // When motion ends, the state advances at once, and lastTickTime is not advanced for
            // that last tick.
            if (result) {
                advanceState();
                break;
            }
            lastTickTime += frameStep;
        }
        // Exchange sort of sortedOrder by ascending y, used by the painters.
        for (int i = 0; i < 7; i++) {
            for (int j = i + 1; j < 8; j++) {
                swapOrder(i, j);
            }
        }
    }

    private void resolveCollision(int i, int j) {
        // Coarse check in whole units before the exact distance.
        int dx = Math.abs(bodies[i][0] - bodies[j][0]) >> fixedShift2;
        int dy = Math.abs(bodies[i][1] - bodies[j][1]) >> fixedShift2;
        if (dx > RADIUS_LIMIT || dy > RADIUS_LIMIT) {
            return;
        }
        // A distance of 5 or more means the pair are apart; clearing the flag lets their next
        // contact respond again.
        if (GameResources.scaledDistance(dx, dy) >= 5) {
            collided[i][j] = false;
            return;
        }
        // While the pair still overlap after a response, nothing happens, so one contact is not
        // answered on every tick.
        if (collided[i][j]) {
            return;
        }
        collided[i][j] = true;
        // Speeds are shifted down 5 bits so their squares fit in an int, and shifted back up when
        // stored.
        int vx1 = bodies[i][2] >> 5;
        int vy1 = bodies[i][3] >> 5;
        int mag1 = GameResources.isqrt(vx1 * vx1 + vy1 * vy1);
        int dir1 = atanDeg(0, 0, vx1, -vy1);

        int vx2 = bodies[j][2] >> 5;
        int vy2 = bodies[j][3] >> 5;
        int mag2 = GameResources.isqrt(vx2 * vx2 + vy2 * vy2);
        int dir2 = atanDeg(0, 0, vx2, -vy2);

        // Direction from body i to body j, with y negated as for the velocity directions.
        int connect = atanDeg(bodies[i][0] >> fixedShift2, -bodies[i][1] >> fixedShift2, bodies[j][0] >> fixedShift2, -bodies[j][1] >> fixedShift2);
        int rel1 = dir1 - connect;
        int rel2 = dir2 - connect;

        // Each velocity is split against the line of centres: the cosine part lies along the line
        // and the sine part across it.
        int newParal1 = mag1 * sinDeg(rel1) / 10000;
        int newPerp1 = mag1 * cosDeg(rel1) / 10000;
        int newParal2 = mag2 * sinDeg(rel2) / 10000;
        int newPerp2 = mag2 * cosDeg(rel2) / 10000;

        // the bodies exchange their velocity components along the line of contact
        int finalPerp2 = newPerp2;
        // Body i keeps its sine part and takes j's cosine part, and j does the reverse, which is
        // an elastic exchange for equal bodies. Example: i moving straight at a resting j along
        // the line ends at speed 0, and j takes i's full speed.
        int newMag1 = GameResources.isqrt(newParal1 * newParal1 + finalPerp2 * finalPerp2);
        int newMag2 = GameResources.isqrt(newParal2 * newParal2 + newPerp1 * newPerp1);

        int newDir1 = atanDeg(0, 0, finalPerp2, -newParal1);
        int newDir2 = atanDeg(0, 0, newPerp1, -newParal2);

        // The relative directions are turned back into absolute ones and wrapped into -180..180.
        int absDir1 = wrapValue(newDir1 + connect, -180, 360);
        int absDir2 = wrapValue(newDir2 + connect, -180, 360);

        bodies[i][2] = (newMag1 * cosDeg(absDir1) / 10000) << 5;
        bodies[i][3] = (newMag1 * sinDeg(absDir1) / 10000) << 5;
        bodies[j][2] = (newMag2 * cosDeg(absDir2) / 10000) << 5;
        bodies[j][3] = (newMag2 * sinDeg(absDir2) / 10000) << 5;
        // The sound plays only for real throws, not during the computer's search or a
        // fast-forwarded flight.
        if (soundAvailable && state != ST_AI_AIMING && !fired) {
            playSoundOn(curlHitSoundId, false);
        }
        bounced = true;
    }

    /**
     * Advances every in-play moving body by one tick and returns true when the motion is over.
     */
    private boolean stepBodies() {
        int allStopped = 1;
        int allGone = 1;
        for (int i = 0; i <= shotIndex; i++) {
            if (bodies[i][4] == 1 && (bodies[i][2] != 0 || bodies[i][3] != 0)) {
                // Halving vx and vy keeps the squares in range, so speed and frictionSpeed are
                // both in half units.
                int speed = GameResources.isqrt((bodies[i][2] >> 1) * (bodies[i][2] >> 1) + (bodies[i][3] >> 1) * (bodies[i][3] >> 1));
                // (1500 * 10 / 1000) >> 1 = 7 half units of friction per tick.
                int frictionSpeed = ((1500 * frameStep) / 1000) >> 1;
                if (speed > frictionSpeed) {
                    allStopped = 0;
                    // Both components are scaled by remaining / speed, which keeps the direction:
                    // a speed of 1000 becomes 993.
                    int remaining = speed - frictionSpeed;
                    int oldDy = bodies[i][3];
                    bodies[i][2] = remaining * bodies[i][2] / speed;
                    bodies[i][3] = remaining * bodies[i][3] / speed;
                    // Once vy is positive, it is not allowed to turn negative by this scaling.
                    if (bodies[i][3] < 0 && oldDy > 0) {
                        bodies[i][3] = oldDy;
                    }
                    // Spin drift shrinks as 2 * speed moves away from the spin value. Example:
                    // speed 2000 and spin 10 give curlDiff = 3990 >> 10 = 3 and curlForce = (40000
                    // >> 10) * 1000 / 40 = 975; a spin of 0 gives no drift.
                    int curlDiff = Math.abs((speed << 1) - bodies[i][5]) >> fixedShift2;
                    int curlForce = (((speed << 1) * bodies[i][5]) >> fixedShift2) * 1000 / ((1 + curlDiff) * 10);
                    // The drift moves x only and does not change the stored vx.
                    bodies[i][0] += ((bodies[i][2] + curlForce) * frameStep) / 1000;
                    bodies[i][1] += (bodies[i][3] * frameStep) / 1000;
                    // A body counts as still on the field inside x -48..48 and y 0..564, in whole
                    // units.
                    if (bodies[i][0] > (-48 << fixedShift2) && bodies[i][0] < (48 << fixedShift2) && bodies[i][1] > (0 << fixedShift2) && bodies[i][1] < (564 << fixedShift2)) {
                        allGone = 0;
                    }
                } else {
                    bodies[i][2] = 0;
                    bodies[i][3] = 0;
                }
            }
        }
        // Returns true if no body moved faster than friction this tick, or if every moving body
        // left the field.
        if (allStopped == 1 || allGone == 1) {
            return true;
        }
        return false;
    }

    /**
     * Takes a body out of play (status 2) when it leaves the field box.
     */
    private void deactivateIfOutside(int i) {
        if (bodies[i][4] == 1) {
            if (bodies[i][0] < (-48 << fixedShift2) || bodies[i][0] > (48 << fixedShift2)
                    || bodies[i][1] < (0 << fixedShift2) || bodies[i][1] > (564 << fixedShift2)) {
                bodies[i][4] = 2;
            }
            if (bodies[i][3] == 0 && bodies[i][1] < (412 << fixedShift2)) {
                bodies[i][4] = 2;
            }
        }
    }

    /**
     * Swaps two slots of sortedOrder if their rows are out of ascending y order.
     */
    private void swapOrder(int i, int j) {
        int ii = sortedOrder[i];
        int jj = sortedOrder[j];
        if (bodies[ii][1] > bodies[jj][1]) {
            sortedOrder[i] = jj;
            sortedOrder[j] = ii;
        }
    }

    /**
     * Negates x, vx and spin of all eight live rows, which flips the layout left to right between
     * the two views.
     */
    private void mirrorBodies() {
        for (int i = 0; i < 8; i++) {
            initialBodies[i][0] = -initialBodies[i][0];
            initialBodies[i][2] = -initialBodies[i][2];
            initialBodies[i][5] = -initialBodies[i][5];
        }
    }

    /**
     * Advances from the paint path when timer 0 fires, so the intro ends on the first frame drawn
     * after one second.
     */
    private void paintIntro(Graphics g) {
        paintBackground(g);
        paintHud(g);
        if (checkTimer(0)) {
            advanceState();
        }
    }

    /**
     * Fills the sky down to 15 pixels above the playfield edge and a 15-pixel ground band, draws
     * the background sprite, and then draws the bodies in sortedOrder; the near view walks that
     * order from the largest y down.
     */
    private void paintBackground(Graphics g) {
        int y = toScreenY(panelY);
        if (!facingLeft) {
            // The far view draws the edge 2 pixels lower.
            y += 2;
        }
        g.setColor(skyColor);
        g.fillRect(0, 0, Game.screenWidth, y - 15);
        g.setColor(groundColor);
        g.fillRect(0, y - 15, Game.screenWidth, 15);
        backgroundSprite.setPosition(0, 71);
        backgroundSprite.drawSprite(g);
        for (int i = 0; i < 8; i++) {
            int index;
            if (facingLeft) {
                index = sortedOrder[8 - i - 1];
            } else {
                index = sortedOrder[i];
            }
            if (bodies[index][4] == 1) {
                paintBody(g, index);
            }
        }
    }

    private void launchBall(boolean status) {
        // Puts the shot on line y = 126, on its launch direction: x = 126 * vx / vy, so vy must
        // not be 0.
        int y = (horizonY << fixedShift2);
        int x = (horizonY << fixedShift2) * bodies[shotIndex][2] / bodies[shotIndex][3];
        bodies[shotIndex][0] = x;
        bodies[shotIndex][1] = y;
        bodies[shotIndex][4] = 1;
        // For a real launch this moves ST_AI_LAUNCH on to ST_AI_FLYING before running the body
        // forward.
        if (status) {
            advanceState();
        }
        int height = maxHeight * oneMeterLevel / 100 + horizonY;
        // A real launch (status true) runs the body until it passes y = 246 and then switches to
        // the far view. A computer trial stops at y = 407, where the trial's own tick loop takes
        // over.
        while (true) {
            stepBodies();
            if (status) {
                if ((bodies[shotIndex][1] >> fixedShift2) > height) {
                    setFacing(false);
                    powerLimitReached = true;
                    return;
                }
                continue;
            }
            if (bodies[shotIndex][1] >= (407 << fixedShift2)) {
                return;
            }
        }
    }

    private void paintBody(Graphics g, int index) {
        projectVertex(0, bodies[index][0] >> fixedShift2, 0, bodies[index][1] >> fixedShift2);
        int adjust = 0;
        // In the near view, during aiming, launch and flight, an in-play body with vy <= 0 is
        // drawn 33 pixels higher.
        if ((state > ST_PRE_THROW && state <= ST_PRE_LAUNCH || state == ST_LAUNCHING || state == ST_BOUNCING || state == ST_AI_LAUNCH || state == ST_AI_FLYING)
                && facingLeft && bodies[index][4] == 1 && bodies[index][3] <= 0) {
            adjust -= 33;
        }
        int xx = toScreenX(getProjX(0)) - aimIndicator.width / 2;
        System.out.println("current " + xx);
        // squeeze the horizontal position around x = 57
        xx = 57 + (xx - 57) * 132 / 178;
        System.out.println("diff = " + (xx - (toScreenX(getProjX(0)) - aimIndicator.width / 2)));
        // Example: xx = 157 becomes 57 + 100 * 132 / 178 = 131. The vertical position is scaled by
        // 176 / 220.
        aimIndicator.setPosition(xx, (toScreenY(getProjY(0)) * 176 - aimIndicator.height) / 220 + adjust);
        int size = Math.abs(leftBound - rightBound) + 1;

        // Size frame 0..7, from where the body's projected scale falls between the two bounds, in
        // 8 steps clamped at both ends.
        int scale = Math.max(Math.min(((Math.max(leftBound, rightBound) - getProjScale(0)) * 8) / size, 7), 0);
        // The player's bodies use frames 0..7 and the computer's use 8..15.
        int frame = turn % 2 == 0 ?
                (index % 2 == 0 ? scale : scale + 8) :
                (index % 2 == 0 ? scale + 8 : scale);
        aimIndicator.setCurrentFrame(frame);
        aimIndicator.drawSprite(g);
    }

    /**
     * The pointers bounce between 9..18 and 16..24 units. Starting from 0, the first call clamps
     * them and sets direction 1, so they never stay at direction 0. Speed is stepX or stepY times
     * the frame time (GameCanvas.deltaTime).
     */
    private void movePointers() {
        if (pointerX < (9 << fixedShift2)) {
            pointerX = 9 << fixedShift2;
            pointerXDir = 1;
        }
        if (pointerX > (18 << fixedShift2)) {
            pointerX = 18 << fixedShift2;
            pointerXDir = -1;
        }
        if (pointerY < (16 << fixedShift2)) {
            pointerY = 16 << fixedShift2;
            pointerYDir = 1;
        }
        if (pointerY > (24 << fixedShift2)) {
            pointerY = 24 << fixedShift2;
            pointerYDir = -1;
        }
        pointerX += pointerXDir * stepX * fensaro.mengine.GameCanvas.deltaTime;
        pointerY += pointerYDir * stepY * fensaro.mengine.GameCanvas.deltaTime;
    }

    private void paintPowerPanel(Graphics g) {
        int elemHeight1 = titleSprite.height;
        int elemHeight2 = pointerSprite.height;
        // The inner panel is 43 pixels high; what the title and two pointers leave is split into
        // three equal gaps.
        int leftoverMar = 43 - elemHeight1 - elemHeight2 * 2 - 1;
        int localMar = leftoverMar / 3;

        g.setColor(panelColor);
        g.fillRect(0, 74, 34, 47);
        // Drawing is clipped to the white inner area, and the full screen clip is restored at the
        // end.
        GameResources.setClipRect(g, 2, 76, 30, 43);
        g.setColor(Game.colorWhite);
        g.fillRect(2, 76, 30, 43);

        titleSprite.setPosition(0 + (34 - titleSprite.width) / 2, 76 + localMar);
        titleSprite.drawSprite(g);
        int ptrYY = 119 - localMar - elemHeight2;
        pointerSprite.setCurrentFrame(0);
        // The first pointer's right edge tracks pointerX and the second pointer's left edge tracks
        // pointerY.
        pointerSprite.setPosition((pointerX >> fixedShift2) - pointerSprite.width, ptrYY);
        pointerSprite.drawSprite(g);
        ptrYY = 119 - localMar * 2 - elemHeight2 * 2;
        pointerSprite.setCurrentFrame(1);
        pointerSprite.setPosition(pointerY >> fixedShift2, ptrYY);
        pointerSprite.drawSprite(g);
        GameResources.setClipRect(g, 0, 0, Game.screenWidth, Game.screenHeight);
    }

    /**
     * Draws a score table of three rows (header, player, computer) by four columns (names, round
     * 1, round 2, total), centred on the screen.
     */
    private void paintResults(Graphics g) {
        int aScore = 0, bScore = 0;
        aScore += scores[0][0];
        bScore += scores[0][1];
        aScore += scores[1][0];
        bScore += scores[1][1];

        // % 1000 removes the unplayed marker: round 0 at 2 plus round 1 still at 1000 is 1002,
        // shown as 2.
        aScore = aScore % 1000;
        bScore = bScore % 1000;

        GameResources.setFontIndex(0);
        int fontHeight = GameResources.getFontHeight(0);
        // Each row is as tall as the larger of the font and the label sprite, plus 1.
        int row = Math.max(fontHeight, labelSprite.height) + 1;

        int offset1 = GameResources.readOffsetEntry(102, 229);
        int offset4 = GameResources.readOffsetEntry(102, 230);
        // the widest two-digit number sizes the per-turn columns
        int offsetBuffer = formatNumber(88);
        int width1 = GameResources.getTextWidth(offset1);
        int w4 = GameResources.getTextWidth(offset4);
        int labelWidth = Math.max(width1, labelSprite.width) + 3;
        int bufferWidth = GameResources.getTextWidth(offsetBuffer) + 2;
        int totalWidth = w4 + 2;

        // The column widths plus 16 pixels for the gaps between cells.
        int tableWidth = labelWidth + bufferWidth * 2 + totalWidth + 16;
        int tableHeight = row * 3;

        int cPanelX = Game.centerX - tableWidth / 2;
        int cPanelY = Game.centerY - tableHeight / 2 - 10;
        g.setColor(hudColor);
        g.fillRect(cPanelX, cPanelY, tableWidth, tableHeight + 1);
        g.setColor(Game.colorBlack);
        int ht = row - 1;
        cPanelX++;
        cPanelY++;
        // First column: header text 229, then the player's HUD sprite, then labelSprite for the
        // computer.
        int xx = cPanelX;
        int yy = cPanelY;
        int wd = labelWidth - 2 + 4;
        g.fillRect(xx, yy, wd, ht);
        GameResources.drawResourceText(g, offset1, xx + (wd - width1) / 2, yy + (ht - fontHeight) / 2 + 2, 0x14);
        g.setColor(Game.colorBlack);
        yy += row;
        g.fillRect(xx, yy, wd, ht);
        int strImageX = xx + (wd - Game.currentHudSprite().width) / 2;
        int strImageY = yy + (ht - Game.currentHudSprite().height) / 2;
        Game.currentHudSprite().setPosition(strImageX, strImageY);
        Game.currentHudSprite().drawSprite(g);

        yy += row;
        g.fillRect(xx, yy, wd, ht);
        strImageX = xx + (wd - labelSprite.width) / 2;
        strImageY = yy + (ht - labelSprite.height) / 2;
        labelSprite.setPosition(strImageX, strImageY);
        labelSprite.drawSprite(g);

        // Round 1 column: header "1", then each side's score; a cell stays blank while its score
        // is still 1000.
        xx = cPanelX + (labelWidth - 1 + 4);
        yy = cPanelY;
        wd = bufferWidth - 1 + 4;
        g.fillRect(xx, yy, wd, ht);
        offsetBuffer = formatNumber(1);
        strImageX = xx + (wd - GameResources.getTextWidth(offsetBuffer)) / 2;
        strImageY = yy + (ht - fontHeight) / 2 + 2;
        GameResources.drawResourceText(g, offsetBuffer, strImageX, strImageY, 0x14);
        g.setColor(Game.colorBlack);
        yy += row;
        g.fillRect(xx, yy, wd, ht);
        if (scores[0][0] != 1000) {
            offsetBuffer = formatNumber(scores[0][0]);
            strImageX = xx + (wd - GameResources.getTextWidth(offsetBuffer)) / 2;
            strImageY = yy + (ht - fontHeight) / 2 + 2;
            GameResources.drawResourceText(g, offsetBuffer, strImageX, strImageY, 0x14);
            g.setColor(Game.colorBlack);
        }
        yy += row;
        g.fillRect(xx, yy, wd, ht);
        if (scores[0][1] != 1000) {
            offsetBuffer = formatNumber(scores[0][1]);
            strImageX = xx + (wd - GameResources.getTextWidth(offsetBuffer)) / 2;
            strImageY = yy + (ht - fontHeight) / 2 + 2;
            GameResources.drawResourceText(g, offsetBuffer, strImageX, strImageY, 0x14);
            g.setColor(Game.colorBlack);
        }

        xx += bufferWidth + 4;
        yy = cPanelY;
        g.fillRect(xx, yy, wd, ht);
        offsetBuffer = formatNumber(2);
        strImageX = xx + (wd - GameResources.getTextWidth(offsetBuffer)) / 2;
        strImageY = yy + (ht - fontHeight) / 2 + 2;
        GameResources.drawResourceText(g, offsetBuffer, strImageX, strImageY, 0x14);
        g.setColor(Game.colorBlack);

        yy += row;
        g.fillRect(xx, yy, wd, ht);
        if (scores[1][0] != 1000) {
            offsetBuffer = formatNumber(scores[1][0]);
            strImageX = xx + (wd - GameResources.getTextWidth(offsetBuffer)) / 2;
            strImageY = yy + (ht - fontHeight) / 2 + 2;
            GameResources.drawResourceText(g, offsetBuffer, strImageX, strImageY, 0x14);
            g.setColor(Game.colorBlack);
        }

        yy += row;
        g.fillRect(xx, yy, wd, ht);
        if (scores[1][1] != 1000) {
            offsetBuffer = formatNumber(scores[1][1]);
            strImageX = xx + (wd - GameResources.getTextWidth(offsetBuffer)) / 2;
            strImageY = yy + (ht - fontHeight) / 2 + 2;
            GameResources.drawResourceText(g, offsetBuffer, strImageX, strImageY, 0x14);
            g.setColor(Game.colorBlack);
        }

        // Totals column: header text 230, then the two % 1000 sums.
        xx += bufferWidth + 4;
        yy = cPanelY;
        wd = totalWidth - 1 + 4;
        g.fillRect(xx, yy, wd, ht);
        GameResources.drawResourceText(g, offset4, xx + (wd - w4) / 2, yy + (ht - fontHeight) / 2 + 2, 0x14);
        g.setColor(Game.colorBlack);

        yy += row;
        g.fillRect(xx, yy, wd, ht);
        offsetBuffer = formatNumber(aScore);
        strImageX = xx + (wd - GameResources.getTextWidth(offsetBuffer)) / 2;
        strImageY = yy + (ht - fontHeight) / 2 + 2;
        GameResources.drawResourceText(g, offsetBuffer, strImageX, strImageY, 0x14);
        g.setColor(Game.colorBlack);

        yy += row;
        g.fillRect(xx, yy, wd, ht);
        offsetBuffer = formatNumber(bScore);
        strImageX = xx + (wd - GameResources.getTextWidth(offsetBuffer)) / 2;
        strImageY = yy + (ht - fontHeight) / 2 + 2;
        GameResources.drawResourceText(g, offsetBuffer, strImageX, strImageY, 0x14);

        // Only the results screen adds the prompt under the table, not the pause screen.
        if (state == ST_RESULTS) {
            drawLabel(g, Game.centerX, yy + row + labelOffset, 213, 0, 1);
        }
    }

    /**
     * Writes n (0..99) as two digits into text buffer entry 216 and returns the offset to draw
     * from. Below 10 the offset skips the leading zero, so 7 is drawn as "7".
     */
    private int formatNumber(int n) {
        int offset = GameResources.readOffsetEntry(102, 216);
        textBuffer[offset + 0] = (byte) ('0' + n / 10);
        textBuffer[offset + 1] = (byte) ('0' + n % 10);
        textBuffer[offset + 2] = 0;
        if (n < 10) {
            offset += 1;
        }
        return offset;
    }

    private void togglePause() {
        if (state == ST_PAUSE) {
            state = stateBeforePause;
            if (state == ST_LAUNCHING || state == ST_AI_LAUNCH) {
                // The scripted arc resumes where it was, because its start time is moved forward
                // by the paused span.
                stateStartTime = elapsedTime() - pausedElapsed;
            } else if (state == ST_BOUNCING || state == ST_AI_FLYING) {
                // The physics clock restarts at the current time, so time spent paused is dropped
                // instead of caught up.
                lastTickTime = elapsedTime();
            }
        } else {
            if (state == ST_LAUNCHING || state == ST_AI_LAUNCH) {
                pausedElapsed = elapsedTime() - stateStartTime;
            }
            stateBeforePause = state;
            state = ST_PAUSE;
        }
    }

    /**
     * Returns how many bodies of the leading side lie nearest the target before the first opposing
     * body: positive when the player leads, negative when the computer does, and 0 when no body is
     * in play.
     */
    private int countLeadingBodies() {
        int target = turn % 2;
        boolean hasPiece = false;
        for (int i = 0; i < 8; i++) {
            // Bodies out of play get distance 100000, so they sort last and end the count.
            int dist = 100000;
            if (bodies[i][4] == 1) {
                int x = bodies[i][0] >> fixedShift2;
                // Squared distance in whole units from the target point (0, 502).
                int y = (bodies[i][1] >> fixedShift2) - 502;
                dist = x * x + y * y;
                hasPiece = true;
            }
            distances[i] = dist;
            rankOrder[i] = i;
        }
        if (!hasPiece) {
            return 0;
        }
        // Exchange sort by distance; on a tie, the player's body moves ahead.
        for (int i = 0; i < 7; i++) {
            for (int j = i + 1; j < 8; j++) {
                int ii = rankOrder[i];
                int jj = rankOrder[j];
                if (distances[ii] > distances[jj]) {
                    rankOrder[i] = jj;
                    rankOrder[j] = ii;
                } else if (distances[ii] == distances[jj] && jj % 2 == target) {
                    rankOrder[i] = jj;
                    rankOrder[j] = ii;
                }
            }
        }
        int first = rankOrder[0];
        int firstParity = first % 2;
        int count = 0;
        for (int i = 0; i < 8; i++) {
            int idx = rankOrder[i];
            // The count stops at the first opposing body, or at a body farther than 38 units (1444
            // is 38 squared).
            if (idx % 2 != firstParity || distances[idx] > 1444) {
                break;
            }
            count++;
        }
        // Example: two player bodies ahead of the nearest computer body give 2; the same layout
        // with the sides swapped gives -2.
        if (firstParity == target) {
            return count;
        }
        return -count;
    }

    private void paintBodyMarkers(Graphics g) {
        // The overview map sits at the top centre, clipped to above the playfield edge.
        angleBarSprite.setPosition(Game.centerX - angleBarSprite.width / 2, -1);
        GameResources.setClipRect(g, angleBarSprite.x, 0, angleBarSprite.width, toScreenY(panelY) - 1);
        angleBarSprite.drawSprite(g);
        for (int i = 0; i < 8; i++) {
            int index = sortedOrder[8 - i - 1];
            if (bodies[index][4] == 1) {
                // Offsets from the target are scaled by 55 / 72. x is negated in the far view, so
                // the map keeps one orientation in both views.
                int dy = 502 - (bodies[index][1] >> fixedShift2);
                dy = dy * 55 / 72;
                int dx = (facingLeft ? bodies[index][0] : -bodies[index][0]) >> fixedShift2;
                dx = dx * 55 / 72;

                // Frame 0 marks the player's bodies and frame 1 the computer's.
                int bodyType = turn % 2 == 0 ?
                        (index % 2 == 0 ? 0 : 1) :
                        (index % 2 == 0 ? 1 : 0);

                ballSprite.setCurrentFrame(bodyType);
                int xx = (angleBarSprite.x + angleBarSprite.width / 2) + dx - ballSprite.width / 2;
                int yy = angleBarSprite.y + angleBarSprite.height * ballScale / ballDivisor + dy - ballSprite.height / 2;
                ballSprite.setPosition(xx, yy);

                // A marker is drawn only while its top is above row 65.
                if (yy < 65) {
                    ballSprite.drawSprite(g);
                }

                // A body whose marker lies wholly above the top of the screen is taken out of
                // play, so this painter also changes the table.
                if (yy + ballSprite.height < 0) {
                    bodies[index][4] = 2;
                }
            }
        }
        GameResources.setClipRect(g, 0, 0, Game.screenWidth, Game.screenHeight);
    }

    private void paintPowerGauge(Graphics g) {
        if (Game.hintsOn) {
            int i;
            if (state == ST_SPIN) {
                i = 239;
            } else if (state == ST_AIMING) {
                i = 237;
            } else {
                i = 235;
            }
            // The hint text matches the slider being set.
            drawLabel(g, Game.centerX, 103, i, 244, 1);
        }
        GameResources.getFontHeight(0);
        // The cases fall through on purpose: aiming draws the power bar, spin dial and angle
        // slider; spin draws the dial and slider; angle draws only the slider.
        switch (state) {
            case ST_AIMING:
                // The power bar runs from just below the playfield edge down to above the timer
                // sprite.
                paintTintedBar(g, sliderX, toScreenY(panelY) + 1, sliderY, Game.screenHeight - toScreenY(panelY) - sliderGap - Game.timerSprite.height, -minAngle, power, (-minAngle) * 3);
            case ST_SPIN:
                paintAngleDial(g, Game.centerX, spinSliderX, minAngle, spin, -minAngle);
            case ST_ANGLE:
                paintSlider(g, angleBarSprite.x + (angleBarSprite.width - powerBarSprite.width) / 2, angleBarSprite.y + angleBarSprite.height, minAngle, angle, -minAngle);
                break;
            default:
                break;
        }
    }

    /**
     * The knob offset is (value - min) / (max - min) of the bar width less 4. Example: angle 0 on
     * -20..20 with a 104-pixel bar gives 20 * 100 / 40 = 50.
     */
    private void paintSlider(Graphics g, int x, int y, int min, int value, int max) {
        powerBarSprite.setPosition(x, y);
        powerBarSprite.drawSprite(g);
        int xx = ((value - min) * (powerBarSprite.width - 4)) / (max - min);
        powerKnobSprite.setPosition(x + xx - powerKnobSprite.width / 2 + 2, y + powerBarSprite.height / 2);
        powerKnobSprite.drawSprite(g);
    }

    /**
     * Shifts the bar left by 5 and passes the value as a percentage of min..max.
     */
    private void paintTintedBar(Graphics g, int xpos, int ypos, int minimum, int maximum, int min, int value, int max) {
        Game.drawBar(g, xpos - (10 / 2), ypos, minimum, maximum, lerp(min, value, max, 0, 100));
    }

    /**
     * Draws text textId from table 102 in the given font, centred on Game.centerX at row yy.
     */
    private void paintLabel(Graphics g, int fontIndex, int yy, int textId) {
        GameResources.setFontIndex(fontIndex);
        int offset = GameResources.readOffsetEntry(102, textId);
        int width = GameResources.getTextWidth(offset);
        GameResources.getFontHeight(fontIndex);
        GameResources.drawResourceText(g, offset, Game.centerX - width / 2, yy, 0x14);
    }

    private void paintAngleDial(Graphics g, int xx, int yy, int min, int value, int max) {
        yy -= 40;
        yy += 20;
        // Maps value onto -90..90 degrees: spin 10 on -20..20 gives 30 * 180 / 40 - 90 = 45. A
        // positive angle draws three offset arcs on the right, a negative one on the left, and
        // spin 0 draws none.
        int angle = (((value - min) * 180) / (max - min)) - 90;

        spinSprite.setCurrentFrame(0);
        spinSprite.setPosition(xx - 3 - spinSprite.width, yy - 3);
        spinSprite.drawSprite(g);
        spinSprite.setCurrentFrame(1);
        spinSprite.setPosition(xx + 3, yy - 3);
        spinSprite.drawSprite(g);

        if (value != 0) {
            if (angle > 0) {
                g.setColor(positiveArcColor);
                g.drawArc(xx + 3 + 1, yy + 1, 58, 78, 180 - angle, angle);
                g.drawArc(xx + 3 + 1, yy + 2, 58, 76, 180 - angle, angle);
                g.drawArc(xx + 3 + 2, yy + 2, 56, 76, 180 - angle, angle);
                return;
            }
            g.setColor(negativeArcColor);
            g.drawArc(xx - 60 - 3 + 1, yy + 1, 58, 78, 0, -angle);
            g.drawArc(xx - 60 - 3 + 1, yy + 2, 58, 76, 0, -angle);
            g.drawArc(xx - 60 - 3 + 2, yy + 2, 56, 76, 0, -angle);
        }
    }

    /**
     * Moves the shot along a scripted path before physics takes over, in four phases chained by
     * phase; each phase restarts stateStartTime. The fixed-point y marks are 36864 = 36 units,
     * 23040 = 22.5, 9216 = 9 and 129024 = 126.
     */
    private void updateLaunchArc() {
        int x = 0;
        int y = 0;
        int sinceStart = elapsedTime() - stateStartTime;
        switch (phase) {
            // y falls from 36 with an acceleration set by flightCoef, and vy records the matching
            // speed; at 22.5 the next phase starts.
            case 0: {
                x = 0;
                y = 36864 + sinceStart * sinceStart * -flightCoef / (4000000 >> fixedShift2);
                bodies[shotIndex][3] = sinceStart * -(flightCoef << fixedShift2) / 2000;
                if (y <= 23040) {
                    stateStartTime = elapsedTime();
                    phase = 1;
                }
                break;
            }
            // Carries on from 22.5 with the speed reached, slowing by flightCoef / 2 - 1, until y
            // reaches 9.
            case 1: {
                x = 0;
                y = 23040 + sinceStart * bodies[shotIndex][3] / 1000 + sinceStart * sinceStart * (flightCoef / 2 - 1) / (4000000 >> fixedShift2);
                if (y <= 9216) {
                    stateStartTime = elapsedTime();
                    phase = 2;
                }
                break;
            }
            // x now moves with vx, and y rises back from 9 with acceleration; at 36, the x reached
            // is kept in phaseOffset.
            case 2: {
                int phase2Time = elapsedTime() - stateStartTime;
                x = phase2Time * bodies[shotIndex][2] / 1000;
                y = 9216 + sinceStart * sinceStart * flightCoef / (2000000 >> fixedShift2);
                bodies[shotIndex][3] = sinceStart * (flightCoef << fixedShift2) / 1000;
                if (y >= 36864) {
                    phaseOffset = x;
                    stateStartTime = elapsedTime();
                    phase = 3;
                }
                break;
            }
            // From 36, y moves on with the stored vy, slowing by a constant 12 as in paintFlight.
            // Once past 126 the body enters play with a new vy, its start point is kept for
            // paintFlight, and the state advances.
            case 3: {
                x = (elapsedTime() - stateStartTime) * bodies[shotIndex][2] / 1000 + phaseOffset;
                y = 36864 + sinceStart * bodies[shotIndex][3] / 1000 + sinceStart * sinceStart * -12 / (2000000 >> fixedShift2);
                if (y > 129024) {
                    bodies[shotIndex][3] = launchVy * projectPointOffset(angle) / 10000;
                    bodies[shotIndex][4] = 1;
                    arcStartX = x;
                    arcStartY = y;
                    advanceState();
                }
                break;
            }
            default:
                break;
        }
        // x and y are written on every call, so the table always holds the current path position.
        bodies[shotIndex][0] = x;
        bodies[shotIndex][1] = y;
    }

    private void paintAimer(Graphics g) {
        paintBody(g, shotIndex);
        projectVertex(0, bodies[shotIndex][0] >> fixedShift2, 0, bodies[shotIndex][1] >> fixedShift2);
        int size = Math.abs(leftTarget - rightTarget) + 1;
        // Arrow size 0..4, from the projected scale between the depth-9 and depth-126 bounds.
        int scale = Math.max(0, Math.min(((Math.max(leftTarget, rightTarget) - getProjScale(0)) * 5) / size, 4));
        // The low 3 bits of the body's frame are its size step from paintBody, which picks the
        // arrow offset; both offset tables are signed byte pairs in resource 632.
        int dir = aimIndicator.getCurrentFrame() % 8;
        int offset1 = GameResources.readOffsetEntry(632, 0);
        int offset2 = GameResources.readOffsetEntry(632, 1);

        int xx = aimIndicator.x + textBuffer[offset2 + dir * 2 + 0];
        int yy = aimIndicator.y + textBuffer[offset2 + dir * 2 + 1];

        xx -= textBuffer[offset1 + scale * 2 + 0];
        yy -= textBuffer[offset1 + scale * 2 + 1];

        // Frames 5..9 mark the player's throw.
        if (isOwnShot()) {
            scale += 5;
        }
        arrowSprite.setCurrentFrame(scale);
        arrowSprite.setPosition(xx, yy);
        arrowSprite.drawSprite(g);
    }

    private void computeAiShot(Graphics g) {
        // Runs once per painted frame in ST_AI_AIMING. The first call builds the angle list; each
        // later call tries one angle; running past the last angle ends the search.
        if (trajectoryDirty) {
            for (int i = 0; i < angleValid.length; i++) {
                angleValid[i] = false;
            }
            // Angle 0 is always tried.
            angleValid[60] = true;
            // only try angles that can reach a body already in play
            for (int i = 0; i < 8; i++) {
                if (bodies[i][4] == 1) {
                    int x = bodies[i][0];
                    int y = bodies[i][1];
                    // Asin of the body's x offset over its y, for a band 5 units (5120) to each
                    // side, widened by 5 degrees and clamped to -60..60.
                    int angle2 = asinDeg((-(x + 5120) * 10000) / y);
                    int angle3 = asinDeg((-(x - 5120) * 10000) / y);
                    int c = Math.max(-60, angle2 - 5);
                    int d = Math.min(60, angle3 + 5);
                    for (int j = c; j <= d; j++) {
                        angleValid[j + 60] = true;
                    }
                }
            }
            // The first call only builds the list; trials start on the next frame.
            trajectoryDirty = false;
            searchAngle = -60;
            searchCounter = 0;
            return;
        }
        // Trials run on the scratch table. backupBodies refills it from the live table, so every
        // trial starts from the real layout.
        bodies = savedBodies;
        try {
            // Past angle 60 the index reaches 121 and throws, which ends the search below.
            while (!angleValid[searchAngle + 60]) {
                searchAngle++;
            }
            backupBodies();
            // Every trial fires at the same fixed speed, 36864 (36 << 10), in the trial angle's
            // direction; spin is 0.
            bodies[shotIndex][3] = 36864 * projectPointOffset(searchAngle) / 10000;
            bodies[shotIndex][2] = 36864 * projectPoint(searchAngle) / 10000;
            bodies[shotIndex][5] = 0;
            launchBall(false);
            boolean stopped = false;
            while (!stopped) {
                stopped = stepBodies();
                for (int i = 0; i < shotIndex; i++) {
                    for (int j = i + 1; j <= shotIndex; j++) {
                        if (bodies[i][4] == 1 && bodies[j][4] == 1) {
                            resolveCollision(i, j);
                        }
                    }
                    deactivateIfOutside(i);
                }
                if (bodies[shotIndex][1] >= (412 << fixedShift2) && ++searchCounter % 10 == 0) {
                    evaluateShot();
                }
            }
            searchCounter = 0;
            searchAngle++;
        } catch (ArrayIndexOutOfBoundsException ex) {
            // every angle has been tried
            advanceState();
        }
        // The live table is back in place for painting and play.
        bodies = initialBodies;
    }

    /**
     * Copies all six fields of every live row into the scratch table.
     */
    private void backupBodies() {
        for (int i = 0; i < 8; i++) {
            savedBodies[i][0] = initialBodies[i][0];
            savedBodies[i][1] = initialBodies[i][1];
            savedBodies[i][2] = initialBodies[i][2];
            savedBodies[i][3] = initialBodies[i][3];
            savedBodies[i][4] = initialBodies[i][4];
            savedBodies[i][5] = initialBodies[i][5];
        }
    }

    /**
     * Scores the trial layout from the computer's side and keeps the angle and a power if it beats
     * the best so far.
     */
    private void evaluateShot() {
        int total = 0;
        boolean removed = false;
        for (int i = 0; i < 8; i++) {
            if (bodies[i][4] == 1) {
                int x = bodies[i][0] >> fixedShift2;
                int y = (bodies[i][1] >> fixedShift2) - 502;
                int fdist = GameResources.isqrt(x * x + y * y);
                // Computer bodies add and the player's bodies subtract 10 * (96 - distance): a
                // computer body 10 units from the target adds 860.
                int sign = turn % 2 == 0 ?
                        (i % 2 == 0 ? -1 : 1) :
                        (i % 2 == 0 ? 1 : -1);
                total += 10 * sign * (96 - fdist);
                // Notes whether any body in play sits exactly on x = 0.
                if (x == 0) {
                    removed = true;
                }
            }
        }

        int reward = countLeadingBodies();
        // Each body by which the player's lead grows over scoreDelta costs 1000.
        total -= (reward - scoreDelta) * 1000;
        // bestTrialScore starts at 0 on entry to ST_AI_AIMING, so a trial must score above 0 to be
        // kept. Otherwise bestAngle and bestPower keep their earlier values.
        if (total > bestTrialScore) {
            int x = 0, y = 0;
            for (int i = 0; i < 8; i++) {
                if (bodies[i][4] == 1) {
                    x += bodies[i][2];
                    y += bodies[i][3];
                }
            }
            // bestPower is what is left of 36864 after the summed velocity still in the table.
            // Example: a combined 20000 gives isqrt(36864² - 20000²) = 30966.
            int z = GameResources.isqrt(x * x + y * y);
            bestPower = GameResources.isqrt(36864 * 36864 - z * z);
            bestAngle = searchAngle;
            bestTrialScore = total;

            // Gives a random offset of -4..4, because Java's % keeps the sign of nextInt().
            if (bestAngle == 0 && removed) {
                bestAngle = GameResources.random.nextInt() % 5;
            }
        }
    }

    /**
     * Draws the arrow for the shot's flight in the near view by replaying the phase-3 motion from
     * arcStartX/arcStartY along the launch direction, with the same deceleration of 12.
     */
    private void paintFlight(Graphics g) {
        int elapsed = elapsedTime() - stateStartTime;
        int size = GameResources.isqrt(launchVx * launchVx + launchVy * launchVy);
        // Moves the arrow only while the launch speed has not run out (12 * t / 1000 below the
        // speed in units); after that, the arrow is drawn where it was last placed.
        if (12 * elapsed / 1000 < size >> fixedShift2) {
            int dist = elapsed * size / 1000 + elapsed * elapsed * -12 / (2000000 >> fixedShift2);
            dist = Math.max(dist, 0);
            // The distance is split by |vx| + |vy|, with 5-bit shifts around the multiply so it
            // stays in int range.
            int dx = (dist >> (fixedShift2 / 2)) * launchVx / (Math.abs(launchVx) + Math.abs(launchVy));
            int dy = (dist >> (fixedShift2 / 2)) * launchVy / (Math.abs(launchVx) + Math.abs(launchVy));
            int xx = arcStartX + (dx << fixedShift2 / 2);
            int yy = arcStartY + (dy << fixedShift2 / 2);
            projectVertex(0, xx >> fixedShift2, 0, yy >> fixedShift2);
            int size2 = Math.abs(leftTarget - rightTarget) + 1;
            int scale = Math.max(0, Math.min(((Math.max(leftTarget, rightTarget) - getProjScale(0)) * 5) / size2, 4));
            int offset1 = GameResources.readOffsetEntry(632, 0);
            int offset2 = GameResources.readOffsetEntry(632, 1);
            int xx2 = toScreenX(getProjX(0)) - aimIndicator.width / 2;
            int yy2 = toScreenY(getProjY(0)) - aimIndicator.height;
            // Always uses offset entry 7 of the direction table.
            xx2 += textBuffer[offset2 + 14 + 0];
            yy2 += textBuffer[offset2 + 14 + 1];

            xx2 -= textBuffer[offset1 + scale * 2 + 0];
            yy2 -= textBuffer[offset1 + scale * 2 + 1];
            if (isOwnShot()) {
                scale += 5;
            }
            arrowSprite.setCurrentFrame(scale);
            // The arrow sits 26 pixels higher than in paintAimer.
            yy2 -= 26;
            arrowSprite.setPosition(xx2, yy2);
        }
        arrowSprite.drawSprite(g);
    }

    /**
     * The first switch picks the next state and the second runs its entry setup. Every call
     * restarts stateStartTime and timer 1 and drops key repeat.
     */
    private void advanceState() {
        stateStartTime = elapsedTime();
        startTimer(1);
        heldKey = 0;
        switch (state) {
            case ST_LOGO:
                state = ST_INTRO;
                break;
            case ST_INTRO:
                state = ST_PRE_THROW;
                break;
            case ST_PRE_THROW:
                // Round 0 starts with the player and round 1 with the computer.
                state = turn % 2 == 0 ? ST_ANGLE : ST_AI_AIMING;
                break;
            case ST_ANGLE:
                state = ST_SPIN;
                break;
            case ST_SPIN:
                state = ST_AIMING;
                break;
            case ST_AIMING:
                state = ST_PRE_LAUNCH;
                break;
            case ST_PRE_LAUNCH:
                state = ST_LAUNCHING;
                break;
            case ST_LAUNCHING:
                state = ST_BOUNCING;
                break;
            case ST_BOUNCING:
                state = ST_THROW_DONE;
                break;
            case ST_THROW_DONE:
                // After each throw the other side throws, until row 7 has been thrown.
                if (shotIndex < 7) {
                    shotIndex++;
                    state = ST_AI_AIMING;
                } else {
                    state = ST_RESULTS;
                }
                break;
            case ST_AI_AIMING:
                state = ST_AI_LAUNCH;
                break;
            case ST_AI_LAUNCH:
                state = ST_AI_FLYING;
                break;
            case ST_AI_FLYING:
                state = ST_AI_DONE;
                break;
            case ST_AI_DONE:
                if (shotIndex < 7) {
                    shotIndex++;
                    state = ST_ANGLE;
                } else {
                    state = ST_RESULTS;
                }
                break;
            case ST_PAUSE:
                togglePause();
                break;
            case ST_RESULTS:
                // After round 0, round 1 follows; after round 1, the totals are reported and the
                // scene is changed.
                if (turn < 1) {
                    turn++;
                    state = ST_PRE_THROW;
                } else {
                    int aScore = 0, bScore = 0;
                    aScore += scores[0][0];
                    bScore += scores[0][1];
                    aScore += scores[1][0];
                    bScore += scores[1][1];
                    aScore = aScore % 1000;
                    bScore = bScore % 1000;
                    // Example: totals of 3 and 1 report 1800 + 150 * 2 = 2100.
                    setLevelScoreAndTime(aScore, bScore, endTime + endFactor * (aScore - bScore));
                    changeScene(0);
                    System.gc();
                    try {
                        Thread.sleep(15L);
                    } catch (Exception ex) {
                    }
                }
                break;
            default:
                break;
        }

        switch (state) {
            case ST_PRE_THROW: {
                // A new round sets every row back to not thrown and clears the lead.
                shotIndex = 0;
                scoreDelta = 0;
                for (int i = 0; i < 8; i++) {
                    bodies[i][4] = 0;
                }
                // The round banner lasts 2 s unless a key ends it.
                setTimerOffset(0, 2000);
                break;
            }
            case ST_ANGLE: {
                setFacing(true);
                angle = 0;
                // Power starts mid-range at 40.
                power = -minAngle * 2;
                spin = 0;
                break;
            }
            case ST_LAUNCHING: {
                fired = false;
                // Maps power 20..60 to a speed of 29..36 units (<< 10) and angle -20..20 to
                // -60..60 degrees, the same range the computer searches; spin keeps its value.
                int power2 = lerp(-minAngle, power, (-minAngle) * 3, 29 * 1024, 36 * 1024);
                int angle2 = lerp(minAngle, angle, -minAngle, -60, 60);
                int spin2 = lerp(minAngle, spin, -minAngle, minAngle, -minAngle);
                bodies[shotIndex][3] = power2 * projectPointOffset(angle2) / 10000;
                bodies[shotIndex][2] = power2 * projectPoint(angle2) / 10000;
                bodies[shotIndex][5] = spin2;
                setFacing(true);
                powerLimitReached = false;
                computeFlightParams();
                break;
            }
            case ST_BOUNCING: {
                bounced = false;
                stepX = scrollStep;
                stepY = scrollStep;
                // Physics starts counting from the moment the arc handed over.
                lastTickTime = stateStartTime;
                clearCollisions();
                break;
            }
            case ST_THROW_DONE: {
                // The lead after this throw feeds the HUD, the computer's evaluation and the round
                // score.
                scoreDelta = countLeadingBodies();
                break;
            }
            case ST_AI_AIMING: {
                // The search runs on the unmirrored table, as ST_AI_LAUNCH fires from it.
                setFacing(true);
                trajectoryDirty = true;
                animFrame = 0;
                bestTrialScore = 0;
                break;
            }
            case ST_AI_LAUNCH: {
                fired = false;
                // Fires from the live table with the best angle and power found by the search;
                // spin is always 0.
                bodies = initialBodies;
                setFacing(true);
                angle = bestAngle;
                power = bestPower;
                bodies[shotIndex][3] = power * projectPointOffset(angle) / 10000;
                bodies[shotIndex][2] = power * projectPoint(angle) / 10000;
                bodies[shotIndex][5] = 0;
                powerLimitReached = false;
                computeFlightParams();
                break;
            }
            case ST_AI_FLYING: {
                lastTickTime = stateStartTime;
                clearCollisions();
                break;
            }
            case ST_AI_DONE: {
                fired = false;
                scoreDelta = countLeadingBodies();
                break;
            }
            case ST_RESULTS: {
                int score1 = 0;
                int score2 = 0;
                // Only the leading side scores in a round: a scoreDelta of 3 gives the player 3
                // and the computer 0.
                if (scoreDelta > 0) {
                    score1 = scoreDelta;
                } else {
                    score2 = -scoreDelta;
                }
                scores[turn][0] = score1;
                scores[turn][1] = score2;
                if (soundAvailable) {
                    int aScore = 0, bScore = 0;
                    aScore += scores[0][0];
                    bScore += scores[0][1];
                    aScore += scores[1][0];
                    bScore += scores[1][1];
                    aScore = aScore % 1000;
                    bScore = bScore % 1000;
                    // The cheer sound plays only when the player's total is ahead; a tie plays the
                    // other sound.
                    if (bScore < aScore) {
                        playSoundOn(happySoundId, false);
                    } else {
                        playSoundOn(sadSoundId, false);
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Derives flightCoef from the launch vy for the scripted arc in updateLaunchArc. distance =
     * -24 * (36864 - 129024) = 2211840, which is 24 * (126 - 36) * 1024. Values are shifted down by 5
     * before squaring and back up afterwards to stay within int.
     */
    private void computeFlightParams() {
        int vy = bodies[shotIndex][3];
        int distance = -24 * (36 * 1024 - (horizonY << fixedShift2));
        int base = GameResources.isqrt((vy >> fixedShift2 / 2) * (vy >> fixedShift2 / 2) + distance) << fixedShift2 / 2;
        int base2 = base - vy;
        // Moves base to vy plus a multiple of 12, truncating, and then flightCoef = (base >> 5)² /
        // 55296. Example: vy 33000 gives base 57888 and flightCoef 59.
        int base3 = -12 * (base2 / 12);
        base = vy - base3;

        flightCoef = (base >> fixedShift2 / 2) * (base >> fixedShift2 / 2) / (2 * 1024 * 27);
        launchVx = bodies[shotIndex][2];
        launchVy = bodies[shotIndex][3];
        // Restarts updateLaunchArc at phase 0.
        phase = 0;
    }

    /**
     * Resets the upper-triangle pair flags that resolveCollision uses.
     */
    private void clearCollisions() {
        for (int i = 0; i < 7; i++) {
            for (int j = i + 1; j < 8; j++) {
                collided[i][j] = false;
            }
        }
    }

    /**
     * True when shotIndex has the parity of turn, which is when the player is throwing.
     */
    private boolean isOwnShot() {
        if (turn % 2 == 0) {
            if (shotIndex % 2 == 0) return true;
            else return false;
        } else if (shotIndex % 2 == 1) return true;
        else return false;
    }

    /**
     * Draws the overview map, the throws left for each side, the side icons and the lead boxes,
     * with the box of the side now throwing outlined in its active colour.
     */
    private void paintHud(Graphics g) {
        fensaro.mengine.AnimatedSprite hud = Game.currentHudSprite();
        int padding = 8;
        int arenaWidth = (Game.screenWidth - angleBarSprite.width) / 2;
        int boardInset = arenaWidth - padding;
        // Splits what is left of the top 67 pixels into four equal gaps between the rows.
        int contentHeight = (67 - hud.height - aimIndicator.height - barHeight);
        int rowGap = contentHeight / 4;
        int panelCenterLeft = padding + boardInset / 2;
        int panelCenterRight = Game.screenWidth - padding - boardInset / 2;

        this.paintBodyMarkers(g);
        int textX = 6 - aimIndicator.width / 2;
        int textY = 2 - aimIndicator.height / 2;
        int turnOffset = this.turn % 2 == 0 ? -1 : 0;
        int sIndex = this.shotIndex;
        // Once the current throw has been made, it counts as gone, so its marker drops.
        if (this.state >= ST_BOUNCING && this.state <= ST_THROW_DONE || this.state >= ST_AI_FLYING && this.state <= ST_AI_DONE || this.state == ST_RESULTS) {
            ++sIndex;
        }
        // stones still to be thrown, one marker per two shots
        aimIndicator.setCurrentFrame(6);
        // The left column is the player's. Example in round 0: offset -1 shows 4 markers before
        // any throw and 3 after the first; the right column uses offset 0 and drops a marker only
        // after a computer throw.
        if (sIndex < 8 + turnOffset) {
            aimIndicator.setPosition(textX, textY + 5);
            aimIndicator.drawSprite(g);
        }
        if (sIndex < 6 + turnOffset) {
            aimIndicator.setPosition(textX, textY + 19);
            aimIndicator.drawSprite(g);
        }
        if (sIndex < 4 + turnOffset) {
            aimIndicator.setPosition(textX, textY + 33);
            aimIndicator.drawSprite(g);
        }
        if (sIndex < 2 + turnOffset) {
            aimIndicator.setPosition(textX, textY + 47);
            aimIndicator.drawSprite(g);
        }
        aimIndicator.setCurrentFrame(14);
        int textX2 = Game.screenWidth - 3 - 3 - aimIndicator.width / 2;
        turnOffset = this.turn % 2 == 0 ? 0 : -1;
        if (sIndex < 8 + turnOffset) {
            aimIndicator.setPosition(textX2, textY + 5);
            aimIndicator.drawSprite(g);
        }
        if (sIndex < 6 + turnOffset) {
            aimIndicator.setPosition(textX2, textY + 19);
            aimIndicator.drawSprite(g);
        }
        if (sIndex < 4 + turnOffset) {
            aimIndicator.setPosition(textX2, textY + 33);
            aimIndicator.drawSprite(g);
        }
        if (sIndex < 2 + turnOffset) {
            aimIndicator.setPosition(textX2, textY + 47);
            aimIndicator.drawSprite(g);
        }
        hud.setPosition(panelCenterLeft - hud.width / 2, rowGap);
        hud.drawSprite(g);
        this.labelSprite.setPosition(panelCenterRight - hud.width / 2, rowGap);
        this.labelSprite.drawSprite(g);
        int resultsY = rowGap + hud.height + rowGap;
        aimIndicator.setCurrentFrame(0);
        aimIndicator.setPosition(panelCenterLeft - aimIndicator.width / 2, resultsY);
        aimIndicator.drawSprite(g);
        aimIndicator.setCurrentFrame(8);
        aimIndicator.setPosition(panelCenterRight - aimIndicator.width / 2, resultsY);
        aimIndicator.drawSprite(g);
        int flagsY = resultsY + aimIndicator.height + rowGap;
        g.setColor(Game.colorBlack);
        g.fillRect(panelCenterLeft - barWidth / 2, flagsY, barWidth, barHeight);
        g.fillRect(panelCenterRight - barWidth / 2, flagsY, barWidth, barHeight);
        // The player's box gets the active outline on the player's throws; the computer's box gets
        // its active outline otherwise.
        if (this.isOwnShot()) {
            g.setColor(activeColor);
        } else {
            g.setColor(inactiveColor);
        }
        g.drawRect(panelCenterLeft - barWidth / 2, flagsY, barWidth, barHeight);
        if (!this.isOwnShot()) {
            g.setColor(inactiveBorderColor);
        } else {
            g.setColor(activeBorderColor);
        }
        g.drawRect(panelCenterRight - barWidth / 2, flagsY, barWidth, barHeight);
        int leftScore = 0;
        int rightScore = 0;
        if (this.scoreDelta > 0) {
            leftScore = this.scoreDelta;
        } else {
            rightScore = -this.scoreDelta;
        }
        // Each lead is a single digit written as '0' + score into entry 216, ended after one
        // character.
        int textOffset = GameResources.readOffsetEntry(102, 216);
        textBuffer[textOffset + 1] = 0;
        GameResources.setFontIndex(0);
        int textYPos = flagsY + barHeight / 2 - GameResources.getFontHeight(0) / 2 + 1;
        textBuffer[textOffset + 0] = (byte) (48 + leftScore);
        GameResources.drawResourceText(g, textOffset, panelCenterLeft - GameResources.getTextWidth(textOffset) / 2, textYPos, 0x14);
        textBuffer[textOffset + 0] = (byte) (48 + rightScore);
        GameResources.drawResourceText(g, textOffset, panelCenterRight - GameResources.getTextWidth(textOffset) / 2, textYPos, 0x14);
    }

    /**
     * Milliseconds since start, less the time spent in pauseScene pauses.
     */
    private int elapsedTime() {
        return currentTimeMs() - pausedTime;
    }

    /**
     * Screen and projected coordinates are the same, so both conversions return their input.
     */
    private int toScreenX(int x) {
        return x;
    }

    private int toScreenY(int y) {
        return y;
    }
}
