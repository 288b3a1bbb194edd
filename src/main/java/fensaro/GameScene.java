/*
 * Runs one jumping event as a state machine held in `state`. State 0 waits for the start key, 1
 * counts down, 2 accelerates down the run-up, and 3 is the takeoff zone where holding fire charges
 * the jump. State 4 is flight under gravity, wind and steering, 5 is the final descent where fire
 * brakes, and 6 rolls out and shows the result. handleKey and pauseScene only change input fields,
 * updateScene advances the physics in fixed 100 ms steps (tilt in 20 ms steps), and updateCamera
 * places the view from progress, trackY and slope. paintScene draws the track, an ellipse, the
 * character and the HUD from that shared state, and after two rounds the summed score is submitted
 * and scene 0 opened.
 */
package fensaro;

import fensaro.mengine.AnimatedSprite;
import fensaro.mengine.GameResources;

import javax.microedition.lcdui.Graphics;

/**
 * Keeps every game value in instance fields that the update, camera and paint methods read and
 * write in turn; heights in trackY are scaled by 10000, and forward distance uses 30000 units per
 * track point.
 */
public final class GameScene extends Game {

    // --- Sprites ---
    private AnimatedSprite hillSprite = null;       // Distant hills
    /**
     * Frame 0 is drawn at the left when tilt is at least 6 and frame 1 at the right when tilt is
     * at most -6, only while hints are on.
     */
    private AnimatedSprite steerSprite = null;      // Lean left / right
    /**
     * Supplies the body frame in drawFrame, chosen through spriteFrames by pose; its width and
     * height also size and place the ellipse in drawBall.
     */
    private AnimatedSprite numberSprite = null;
    /**
     * Two frames of this sprite are drawn for poses 0 to 7, one left of centre and one at centre,
     * before the body is drawn over them.
     */
    private AnimatedSprite characterSprite = null;  // Character parts

    // Sprite frames

    int[] spriteFrames = new int[] {
        0,
        1,
        2,
        3,
        4,
        5,
        6,
        7,
        8,
        9,
        10,
        11,
        12,
        13
    };

    // --- Gameplay data ---

    static final int trackSegments = levelPalette[currentLevel][0].length;

    /**
     * Fills the band above the hill sprite in drawTrack.
     */
    static final int[] skyColor = {70, 114, 194};
    
    /**
     * Index 1 fills the ground from centerY - slope down, so odd landing strips show it; index 0
     * paints the even landing strips and the side strips beside the run-up.
     */
    static final int[][] bgColors = {
        {218, 219, 233},
        {255, 255, 255},
    };

    /**
     * Colour of the ellipse drawn by drawBall.
     */
    static final int[]   sunColor = {162, 162, 190};
    
    /**
     * Colour of the band at the far end of the table, drawn full width once the round has finished
     * at point 820.
     */
    static final int[]   finishColor = {216, 55, 63};

    /**
     * Start and end colours of the result-screen gradients; index 0 is also the box colour behind
     * each bet icon.
     */
    static final int[][] gaugeColors = {
        {34, 85, 153},
        {102, 170, 221}
    };

    /**
     * Run-up edge lines alternate between these every five track points; index 0 also draws the
     * nearest and farthest cross lines.
     */
    static final int[][] stripeColors = {
        {176, 192, 240},
        {123, 140, 175}
    };

    /**
     * Used for the start line at point 175, the edge ticks on even landing strips and the cross
     * line at point 640.
     */
    static final int[] markerColor = {255, 0, 0};

    /**
     * Topmost screen row covered by run-up rows so far in this frame; drawTrack resets it to twice
     * the screen height, below any visible row, and clipSegment lowers it.
     */
    int horizonY = 0; // Horizon

    /**
     * One entry per screen row: [0] is the leftmost and [1] the rightmost x covered by the run-up
     * in this frame. Later fills paint around these spans instead of over them.
     */
    int[][] scanBounds;

    /**
     * Vertical position shared by hints, steering arrows and the result rows, two thirds of
     * centerY.
     */
    int textY = 0; // Hint text

    /**
     * Cached pixel width of label text 256; -1 until first measured, then used as the x position
     * of the distance number.
     */
    int bestWidth = -1;

    // Seconds until start
    int countdown = 3;

    // Character pose for aerial part
    int poseIndex = 4;

    // Brake to use
    int brakeStrength = 10;

    // Ticks spent in the end state
    int endTicks = 0;

    // Track points (height, depth)
    int[][] trackPoints;

    // Scaling factor
    private int scaleFactor;

    // Progress down the track
    int progress = 0;

    // Player Z position
    int distance = 300000;

    // Player height on the track
    int trackY = 0;

    // Slope
    int slope;

    // Camera height, pause timestamp
    int screenY, lastTime;

    // Lean angle
    int tilt = 0;

    // Forward speed
    int velocity = 0;

    // Jump start impulse
    int launchBoost = 0;

    // Wind drift
    int wind = 0;

    // Speed loss per tick
    int drag = 0;

    // Gravity per tick
    int pull = 0;

    // Steering
    int steerInput = 0;

    // Jump status
    int jumpStart = 0, jumpPower = 0;
    /**
     * True from the fire press in state 3 until any key release or a pause; jumpStart holds the
     * progress at the press, and jumpPower stays 0 until the charge is turned into power.
     */
    boolean charging = false;

    // Event loop times
    int elapsedA = 0, elapsedB = 0;

    // Stop button held
    boolean brakeHeld = false;

    // Fall status
    boolean landed = false, finished = false;

    // Total score
    int score = 0, lastScore = 0;

    // Distance covered
    int distanceMeters = 0, lastDistance = 0;

    // "Opponent" bets
    int[] bets;

    // Total bet sum
    int betSum = 0;

    /**
     * Set once drawBets has rolled the bets and score for this round, so they are computed a
     * single time instead of on every result frame.
     */
    boolean betsReady = false;

    // Lean angle sum and sample count
    int angleSum = 0, angleSamples = 0;

    // First icon frame of the bet rows
    int colorIndex = 0;

    // Round number
    int roundCount = 0;

    // Game status
    int state = 0;

    // End sound already played
    private boolean victoryShown = false;

    // Initialize game screen
    
    public GameScene() {
        initGame();
    }

    /**
     * Runs once per scene, so wind, the icon start frame and the track stay the same for both
     * rounds; only resetRound is repeated between rounds.
     */
    private void initGame() {
        sleepBriefly();
        // initState must come first: resetRound reads trackPoints and clears bets, both created
        // there.
        initState();
        resetRound();
    }

  private void initState() {
        bets = new int[5];
        // Java's remainder keeps the sign of nextInt, hence Math.abs; the result lies in 0 to
        // trackSegments - 6, so the five icon frames colorIndex to colorIndex + 4 all stay below
        // trackSegments.
        colorIndex = Math.abs(GameResources.random.nextInt() % (trackSegments - 5));

        // Remainder by 12 gives a drift from -11 to 11 per 100 ms step, added to tilt during
        // flight and at half strength during the descent.
        wind = (GameResources.random.nextInt() % 12);

        createSprites();
        buildTrack();

        // Allocated once; drawTrack resets every row at the start of each frame.
        if (scanBounds == null) {
            scanBounds = new int[screenHeight][2];
        }

        setFocalLength(40);
        setShift(4);
        // 40 in 10-bit fixed point divided by centerY; drawTrack multiplies a height gap by it and
        // shifts right by 10. Example: centerY 80 gives 512, so a gap of 60 becomes 30.
        scaleFactor = (40 * 1024) / centerY;
        textY = (centerY * 2) / 3;
    }

    private void createSprites() {
        // Creates the four sprites from their numeric ids; hill and body start at frame 0, while
        // the part and arrow sprites get their frame just before each draw.
        hillSprite = new AnimatedSprite(25);
        hillSprite.setCurrentFrame(0);

        numberSprite = new AnimatedSprite(18);
        numberSprite.setCurrentFrame(0);

        characterSprite = new AnimatedSprite(19);

        steerSprite = new AnimatedSprite(17);
    }

    // Generate track slopes
    private void buildTrack() {
        // 860 points, indices 0 to 859: 220 for the run-up and 640 for the landing hill and
        // outrun. Each point is {height, depth}, and a larger height lies further down, since
        // gravity adds to trackY and touchdown happens when trackY reaches it.
        if (trackPoints == null) {
            trackPoints = new int[640 + 220][2]; // Point pairs of slopes
        }

        // Slope up in half circle
        for (int i = 0; i < 180; i++) {
            // i*180/179 spreads indices 0 to 179 over 0 to 180 degrees, so the height follows half
            // a cosine period centred on 400; depth advances 3 units per point, from 3 to 540.
            trackPoints[i][0] = 400 - ((cosDeg( ( (i) * 180 ) / 179) * 400) / 10000);
            trackPoints[i][1] = (i + 1) * 3;
        }

        // Up flat distance after half circle
        for (int i = 180; i < 220; i++) {
            // Points 180 to 219 repeat the last curve height, giving a level takeoff table at
            // depths 543 to 660.
            trackPoints[0 + i][0] = trackPoints[0 + i - 1][0];
            trackPoints[0 + i][1] = (i + 1) * 3;
        }

        // Down in half circle
        for (int i = 0; i < 440; i++) {
            // The landing curve spreads its 440 points over 0 to 180 degrees, centred on 1240, so
            // it lies below the run-up. Its depth restarts at 543 for index 220, overlapping the
            // takeoff table; play therefore adds 40 to progress from 220 on, so point 219 at depth
            // 660 is followed by point 260 at depth 663.
            trackPoints[220 + i][0] = 1240 - ((cosDeg( ( (i) * 180 ) / 439) * 400) / 10000);
            trackPoints[220 + i][1] = 540 + (i + 1) * 3;
        }

        // Down flat distance after half circle
        for (int i = 440; i < 640; i++) {
            // Indices 660 to 859 keep the curve's last height, forming the level outrun up to
            // depth 2460.
            trackPoints[220 + i][0] = trackPoints[220 + i - 1][0];
            trackPoints[220 + i][1] = 540 + (i + 1) * 3;
        }
    }

    private void resetRound() {
    
        // Set countdown
        countdown = 3;

        // Reset loop values
        distance = 300000;

        // Distance 300000 puts progress at point 10, enough for updateCamera's progress - 5
        // lookup.
        progress = distance / 30000;
        trackY = trackPoints[progress][0] * 10000;

        tilt = 0;
        velocity = 0;
        launchBoost = 0;
        steerInput = 0;

        drag = 0;
        pull = 0;

        // Distance of the last round
        lastDistance = distanceMeters;
        // lastDistance has saved the old value just above; the result screen of round 2 shows both
        // distances.
        distanceMeters = 0;

        // Jump and steering
        jumpStart = 0;
        jumpPower = 0;
        charging = false;

        brakeHeld = false;
        landed = false;
        finished = false;
        elapsedA = 0;
        elapsedB = 0;

        // Reset state
        state = 0;
        poseIndex = 4;
        endTicks = 0;
        // Counts down from 10 during state 5 and sets how far above the ground the descent begins;
        // see updateGame.
        brakeStrength = 10;

        // Total score
        lastScore = score;
        // lastScore keeps the first round's score, so the second result screen and the submitted
        // total add both rounds.
        score = 0;
        bets[0] = 0;
        bets[1] = 0;
        bets[2] = 0;
        bets[3] = 0;
        bets[4] = 0;
        betsReady = false;

        // Lean angle
        angleSum = 0;
        angleSamples = 0;
        betSum = 0;

        // How many rounds
        roundCount++;

        // roundCount, just incremented, is 1 in the first round and 2 in the second; handleKey
        // uses it to choose between another round and leaving.
        victoryShown = false;
        // Timer 0 runs the 3-second intro banner in drawHud; the start key is accepted in state 0
        // whether or not it has run out.
        setTimerOffset(0, 3000);
    }

  public final void handleDirection(int x, int y) {
      handleDpad(x, y);
  }

  public final void handleKey(int key, boolean pressed) {
        // Key codes become action codes: 512 and 65536 start, charge and brake, 256 and 1024
        // steer, and -1 or -4 is the menu soft key depending on swapSoftKeys.
        int action = mapSoftKeyAlt(key);

        if (pressed) {
            // A soft-key press that opens the menu is consumed and not passed to the state
            // handling below.
            boolean menuOpened = false;

            // Soft key opens the menu, except on the result screen
            if (state != 6) {
                if (swapSoftKeys) {
                    if (action == -4) {
                        onFocusChange(true);
                        menuOpened = true;
                    }
                } else if (action == -1) {
                    onFocusChange(true);
                    menuOpened = true;
                }
            }

            if (!menuOpened) {
                switch (state) {

                    // Start the countdown
                    case 0: {
                        // Only the two fire actions leave state 0; timer 1 then ticks the
                        // countdown once per second.
                        if (action != 512 && action != 65536) {
                            break;
                        }

                        state = 1;
                        setTimerOffset(1, 1000);

                        if (soundAvailable) {
                            playSoundOn(themeSoundId, false);
                        }
                        break;
                    }

                    // Start charging the jump
                    case 3: {
                        if (action == 512 || action == 65536) {
                            // A charge starts at most once per round (jumpPower still 0) and only
                            // before progress reaches 220; jumpStart is where getJumpDistance
                            // measures from.
                            if (!charging && jumpPower == 0 && progress < 220) {
                                charging = true;
                                jumpStart = progress;
                            }
                        }
                        break;
                    }

                    // Steering in flight
                    case 4: {
                        // Left (-6) and right (+6) set the tilt change that updateGame applies
                        // every 20 ms.
                        if (action == 256) {
                            steerInput = -6;
                        } else if (action == 1024) {
                            steerInput = 6;
                        }
                        break;
                    }

                    // Steering or braking while dropping
                    case 5: {
                        if (action == 256) {
                            steerInput = -6;
                        } else if (action == 512 || action == 65536) {
                            // Braking is taken only while no charge is running; brakeHeld then
                            // stays set until the round resets.
                            if (!charging) {
                                brakeHeld = true;
                            }
                        } else if (action == 1024) {
                            steerInput = 6;
                        }
                        break;
                    }

                    // Next round or leave
                    case 6: {
                        // The first finished round starts the second; after the second, the total
                        // is submitted and the scene changes.
                        if (finished && roundCount < 2) {
                            resetRound();
                            break;
                        }

                        if (finished && roundCount >= 2) {
                            // Maps the two-round total linearly onto 600 to 3000: 448 gives 600,
                            // 3208 gives 3000, and 1000 gives 600 + 552*2400/2760 = 1080.
                            int rating = Math.max(Math.min(600 + (score + lastScore - 448) * 2400 / 2760, 3000), 600);
                            setLevelScore(score + lastScore, rating);
                            changeScene(0);
                            System.gc();

                            try {
                                Thread.sleep(15L);
                            } catch (Exception e) {}
                        }
                        break;
                    }
                }
            }
        } else {
            // Outside flight any release stops steering. In states 4 and 5 a release clears it
            // only for action 0 or the direction being applied, so letting go of the old key after
            // pressing the opposite one keeps the new direction.
            if (state != 5 && state != 4) {
                steerInput = 0;
            } else if (action == 0 || action == 1024 && steerInput == 6 || action == 256 && steerInput == -6) {
                steerInput = 0;
            }

            // Releasing the key ends the jump charge
            if (charging && jumpStart > 0 && jumpPower == 0) {
                jumpPower = getJumpDistance();
            }

            charging = false;
        }
    }
  
  public final void pauseScene(boolean paused) {
        if (paused) {
            // Reset controls
            steerInput = 0;

            // User was charging before entering menu
            if (charging == true && jumpStart > 0 && jumpPower == 0) {
                jumpPower = getJumpDistance();
            }

            charging = false;
            lastTime = currentTimeMs();

        } else {
            // Skip the paused time
            lastTime = currentTimeMs() - lastTime;
            elapsedA += lastTime;
            elapsedB += lastTime;
        }
    }

  /**
   * States 2 to 6 run the physics and state 1 only the countdown; the camera is updated on every
   * call, so paintScene always sees a view matching trackY and progress.
   */
  public final boolean updateScene() {
    
        switch (state) {

            // Countdown
            case 1: {
                if (checkTimer(1)) {
                    // countdown goes 3, 2, 1, 0 a second apart; at 0 the run starts, timer 2
                    // drives physics steps and elapsedB starts at now. Timer 1 is armed for one
                    // more second, which drawHud uses to show a start hint in state 2.
                    countdown--;

                    if (countdown > 0) {
                        setTimerOffset(1, 1000);
                    } else {
                        setTimerOffset(1, 1000);
                        state = 2;

                        setTimerOffset(2, 100);
                        elapsedB = currentTimeMs();
                    }
                }

                break;
            }

            // Game run
            case 2:
            case 3:
            case 4:
            case 5:
            case 6: {
                updateGame();
                break;
            }
        }

        updateCamera();
        return true;
    }

  public final void paintScene(Graphics g) {

    // The track fills the background and writes scanBounds, the ellipse and character are drawn
    // over it, and the HUD last; drawBets, called from drawHud, sets betsReady, which
    // drawCharacter reads on later frames.
    GameResources.setClipRect(g, 0, 0, screenWidth, screenHeight);

    // Track surface
    drawTrack(g);

    // Ball sprite
    drawBall(g);

    // Character
    drawCharacter(g);

    // Labels
    drawHud(g);
  }
    
    // Model update
    private void updateGame() {

        // Steering behavior
        if ((state == 4 || (state == 5 && !brakeHeld)) && checkTimer(3)) {

            // Tilt steps by steerInput once per 20 ms of real time since elapsedA, so a held key
            // moves it 300 per second and crosses the whole -200 to 200 range in about 1.3 s;
            // steering stops while braking.
            int currentTime = currentTimeMs();

            // Interpolate
            while (elapsedA < currentTime) {
                tilt += steerInput;

                // Flight tilt limiter
                if (tilt < -200) {
                    tilt = -200;
                } else if (tilt > 200) {
                    tilt = 200;
                }

                elapsedA += 20;
            }

            // Loop again
            setTimerOffset(3, 20);
        }

        // Physics advance in fixed 100 ms steps: each pass simulates one step and adds 100 to
        // elapsedB until it passes now, so a slow frame runs several steps and a fast one may run
        // none.
        if (checkTimer(2)) {

            int currentTime = currentTimeMs();

            // Interpolate
            while (elapsedB < currentTime) {
                switch (state) {

                    // -- Track velocity
                    case 2: {

                        // Speed grows by 900 per step; at 30000 units per point, progress reaches
                        // 175 after 105 steps, about 10.5 s, and state 3 begins.
                        velocity += 900;
                        distance += velocity;
                        progress = distance / 30000;

                        trackY = trackPoints[progress][0] * 10000;

                        // Next state
                        if (progress >= 175) {
                            state = 3;
                        }

                        break;
                    }

                    // -- Jump velocity
                    case 3: {

                        // Start flying
                        if (progress >= 220 && charging == false && jumpPower == 0) {
                            // No charge was made: passing point 220 starts flight with no upward
                            // push and no added speed.
                            state = 4;

                        } else if (charging || jumpPower != 0) {

                            // Manual release, takeoff force from the charged power
                            if (charging == false && jumpPower > 0 && progress >= 220) {

                                // A released charge takes effect at the takeoff: launchBoost is
                                // the vertical speed, negative meaning upward, and the power also
                                // adds forward speed. Example: power 30 gives -30000 and 9000 more
                                // speed.
                                launchBoost = -jumpPower * 1000;
                                velocity += jumpPower * 300;

                                state = 4;

                            // Forced release once past the takeoff
                            } else if (progress - (220 - 180) > (5 * 45) && charging) {

                                // Still holding once progress exceeds 265 (raw point 225) forces
                                // the release; getJumpDistance is already falling there, so
                                // holding too long costs power.
                                jumpPower = getJumpDistance();
                                launchBoost = -jumpPower * 1000;
                                velocity += jumpPower * 300;

                                state = 4;
                            }
                        }

                        distance += velocity;
                        progress = distance / 30000;

                        // Past the takeoff the height stays at point 219 while progress jumps 40
                        // to skip the overlapping landing entries; launchBoost is added but not
                        // changed in this state.
                        if (progress >= 220) {
                            progress += (220 - 180);
                            trackY = trackPoints[220 - 1][0] * 10000 + launchBoost;
                        } else {
                            trackY = trackPoints[progress][0] * 10000 + launchBoost;
                        }

                        if (progress >= 220) {
                            // Counts 3 per track point from the takeoff: distance 6600000 is point
                            // 220 and gives 30, and 9000000 gives 2400000/10000 + 30 = 270.
                            distanceMeters = (distance - 6600000) / 10000 + 30;
                        }

                        // Start flying 
                        if (state == 4) {
                            // Entering flight arms the 20 ms steering clock from now, so earlier
                            // time is not replayed as tilt.
                            setTimerOffset(3, 20);
                            elapsedA = currentTimeMs();
                        }

                        break;
                    }

                    // -- Flight velocity
                    case 4: {

                        // Accumulate tilt angle
                        angleSum += Math.abs(tilt);
                        // The average absolute tilt over flight and descent later lowers the bets
                        // in drawBets.
                        angleSamples++;

                        // Wind drift
                        tilt += wind;

                        // Flight tilt limiter
                        if (tilt < -200) {
                            tilt = -200;
                        } else if (tilt > 200) {
                            tilt = 200;
                        }

                        // Lose speed, more when tilted
                        drag = -100 - Math.abs(tilt);
                        // Forward speed falls by 100 plus the absolute tilt each step and never
                        // below 0, so a tilt of 200 triples the loss of a level body.
                        velocity += drag;

                        if (velocity < 0) {
                            velocity = 0;
                        }

                        distance += velocity;
                        progress = distance / 30000;

                        if (progress >= 220) {
                            progress += (220 - 180);
                        }

                        pull = 1500;
                        // Gravity adds 1500 to the vertical speed each step, so an upward -30000
                        // turns downward after 20 steps.
                        launchBoost += pull;
                        trackY += launchBoost;

                        distanceMeters = (distance - 6600000) / 10000 + 30;

                        // The descent begins launchBoost * brakeStrength above the ground. As
                        // state 5 adds no gravity and brakeStrength is still 10 here, trackY is
                        // snapped to that line and reaches the ground in 10 steps.
                        if (trackY >= trackPoints[progress][0] * 10000 - (launchBoost * brakeStrength)) {

                            state = 5;
                            trackY = trackPoints[progress][0] * 10000 - (launchBoost * brakeStrength);
                        }

                        // Progress is capped at 820, so later lookups up to progress + 15 stay
                        // inside the 860-point table.
                        if (progress >= 820) {
                            progress = 820;
                            state = 6;
                        }

                        break;
                    }

                    // -- Fall velocity
                    case 5: {

                        // Manual tilt
                        if (brakeHeld == false) {
                            // Wind acts at half strength during the descent and not at all while
                            // braking; tilt is sampled for the bet average only when not braking.
                            tilt += (wind >> 1);

                            // Flight tilt limiter
                            if (tilt < -200) {
                                tilt = -200;
                            } else if (tilt > 200) {
                                tilt = 200;
                            }

                            // Accumulate tilt angle
                            angleSum += Math.abs(tilt);
                            angleSamples++;
                        }

                        // Forward speed is unchanged during the descent.
                        distance += velocity;
                        progress = distance / 30000;

                        if (progress >= 220) {
                            progress += (220 - 180);
                        }

                        // The vertical speed from the flight stays constant until touchdown.
                        trackY += launchBoost;

                        distanceMeters = (distance - 6600000) / 10000 + 30;

                        // Touchdown ends the descent: landed is set unless the brake is held and
                        // tilt is within -59 to 59, and drawCharacter and drawBets treat landed as
                        // the crash case.
                        if (trackY >= trackPoints[progress][0] * 10000) {
                            trackY = trackPoints[progress][0] * 10000;
                            state = 6;

                            // Anything but a level, braked landing is a crash
                            if (tilt >= 60 || tilt <= -60 || !brakeHeld) {
                                landed = true;
                                vibrate(100, 1000);
                            }
                        }

                        // Reduce brake strength
                        brakeStrength--;

                        // Drops by one per step down to 0; drawCharacter uses it to pick the part
                        // frames while descending.
                        if (brakeStrength < 0) {
                            brakeStrength = 0;
                        }

                        if (progress >= 820) {
                            progress = 820;
                            state = 6;
                        }

                        break;
                    }

                    case 6: {
                        // Counts every step in state 6, also after finishing, and drives the
                        // result poses and the HUD fade.
                        endTicks++;

                        if (finished == false) {

                            // A crash loses 5% of speed per step; a clean landing rolls freely
                            // until within 100 points of 820, then loses 2% per step.
                            if (landed) {
                                velocity = (velocity * 95) / 100;
                            } else if ( (820 - progress) < 100) {
                                velocity = (velocity * 98) / 100;
                            }

                            distance += velocity;
                            progress = distance / 30000;

                            if (progress >= 220) {
                                progress += (220 - 180);
                            }

                            // Reached track end
                            if (progress > 820) {
                                progress = 820;
                                finished = true;
                            }

                            trackY = trackPoints[progress][0] * 10000;

                            // Finished game round
                            if ( (landed && endTicks > 50) || velocity <= 10000) {
                                // The round ends when speed is 10000 or less, 50 steps into a
                                // crash, or on passing point 820.
                                finished = true;
                            }
                        }

                        break;
                    }
                }

                elapsedB += 100;
            }

            // Loop again
            setTimerOffset(2, 100);
        }
    }

    private void updateCamera() {

        // dx and dy default to a level axis (0, 1); they go to setupAxes with the camera height
        // and depth.
        int dx = 0, dy = 1;

        switch (state) {

            // Tilt on start
            case 0:
            case 1:
            case 2: {

                // Eased tilt values
                dx = trackPoints[progress + 5][0] - trackPoints[progress - 5][0];
                dy = trackPoints[progress + 5][1] - trackPoints[progress - 5][1];

                // 20 times the height change over the depth change across ten points, made
                // positive. Example: a change of 30 over the 30 depth units of ten run-up points
                // gives 20; dy is 30 on the run-up, never 0.
                slope = (20 * dx * 10000 / dy) / 10000;

                if (slope < 0) {
                    slope = -slope;
                }

                break;
            }

            // Level horizon
            case 3:
            case 4:
            case 5:
            case 6: {
                // From the takeoff zone on, the view is level.
                dx = 0;
                dy = 1;
                slope = 0;
                break;
            }
        }

        // Camera height is 20 units plus slope above the body; drawTrack also moves the ground
        // fill, hills and ellipse by slope.
        screenY = trackY / 10000 - slope - 20;

        setupAxes(
                0,
                screenY,
                trackPoints[progress][1],
                0,
                1,
                dx,
                dy
        );
    }

    private void drawTrack(Graphics g) {

        // Project each visible corner, clipping left and right edges from horizon

        int bx0, bx1, bx2, bx3, by0;
        int laneLeft = 0, laneRight = 0;
        int stripeIndex;

        // Horizon (reset)
        horizonY = (screenHeight << 1);

        // Each row's span starts empty at centerX before any run-up segment is traced.
        for (int scan = 0; scan < screenHeight; scan++) {
            scanBounds[scan][0] = centerX;
            scanBounds[scan][1] = centerX;
        }

        // Flat background
        g.setColor(bgColors[1][0], bgColors[1][1], bgColors[1][2]);
        // Ground colour fills from centerY - slope down, so a pitched view during the run raises
        // it by slope rows.
        g.fillRect(0, centerY - slope, screenWidth, screenHeight);

        // Perspective track
        // -> Draw segment strips toward vanishing point

        int visibleStart = (((progress - 10) / 5) * 5);

        // Drawing starts at a multiple of five about ten points behind progress (progress 37 gives
        // 25); the four projections are the outer and inner edges at lateral -30, -25, 25 and 30.
        projectVertex(
                0,
                -30,
                trackPoints[visibleStart][0],
                trackPoints[visibleStart][1]
        );

        projectVertex(
                1,
                -25,
                trackPoints[visibleStart][0],
                trackPoints[visibleStart][1]
        );

        projectVertex(
                2,
                25,
                trackPoints[visibleStart][0],
                trackPoints[visibleStart][1]
        );

        projectVertex(
                3,
                30,
                trackPoints[visibleStart][0],
                trackPoints[visibleStart][1]
        );

        by0 = getProjY(0);

        bx0 = getProjX(0);
        bx1 = getProjX(1);
        bx2 = getProjX(2);
        bx3 = getProjX(3);

        // Fill bottom space and run line
        if (visibleStart < 220) {
            // The nearest cross lines join each outer edge to its inner edge, only while the drawn
            // range starts on the run-up.
            g.setColor(stripeColors[0][0], stripeColors[0][1], stripeColors[0][2]);
            g.drawLine(bx0, by0, bx1, by0);
            g.drawLine(bx2, by0, bx3, by0);
        }

        // Fill track levels from bottom
        int topClip     = screenHeight;
        int leftWidth   = 1;
        int rightWidth  = 1;

        int topY, right0, right1, raise;

        // prev and index walk away from the camera; every row is drawn from the previous projected
        // row (bx0 to bx3 at by0) to the new one.
        int prev  = visibleStart - 1;
        int index = visibleStart + 5 - 1;

        while (index < 220) {

            // Run-up rows stop 200 points past progress or at index 220.
            if (index - progress > 200) {
                break;
            }

            // Start line of the run
            if (prev <= 175 && 175 <= index) {

                // The start line at point 175 is drawn when the step from prev to index crosses
                // it, only before the takeoff and only if it is not below the topmost row drawn so
                // far.
                projectVertex(
                        0,
                        -30,
                        trackPoints[175][0],
                        trackPoints[175][1]
                );

                if (getProjY(0) < screenHeight && progress < 220 && getProjY(0) <= horizonY) {
                    g.setColor(markerColor[0], markerColor[1], markerColor[2]);
                    g.drawLine(getProjX(0), getProjY(0), screenWidth - getProjX(0), getProjY(0));
                }
            }

            projectVertex(
                    0,
                    -30,
                    trackPoints[index][0],
                    trackPoints[index][1]
            );

            topY    = getProjY(0);
            right0  = getProjX(0);
            // The run-up is symmetric about the screen centre, so the right edge mirrors the left.
            right1  = screenWidth - right0;

            // Inner lane edges
            if (leftWidth != 0 || rightWidth != 0) {

                // Inner lane offset: five lateral units times the projected scale in 7-bit fixed
                // point, so a scale of 256 gives 10 pixels.
                raise = (5 * getProjScale(0)) >> 7;
                laneLeft = right0 + raise;
                laneRight = right1 - raise;
            }

            // Fill diagonal
            if (topY <= topClip && topY < screenHeight) {

                // A row is drawn only if it rises above everything drawn so far, so rows hidden
                // behind a nearer crest are skipped; stripes alternate every five points, e.g.
                // indices 25 to 29 use colour 1.
                stripeIndex = (index / 5) % 2;                 
                g.setColor(stripeColors[stripeIndex][0], stripeColors[stripeIndex][1], stripeColors[stripeIndex][2]);
                g.drawLine(bx0, by0, right0, topY);
                g.drawLine(bx3, by0, right1, topY);

                // Lanes have merged with the edges
                if (leftWidth != 0 && laneLeft - right0 <= 0) {
                    // Once the lanes reach the outer edges, lane lines stop for the rest of the
                    // frame and laneLeft and laneRight are no longer updated; ridge lines stop one
                    // pixel earlier.
                    leftWidth = 0;
                    rightWidth = 0;
                }

                if (rightWidth != 0 && laneLeft - right0 <= 1) {
                    rightWidth = 0;
                }

                // Lane lines
                if (leftWidth != 0) {
                    g.drawLine(bx1, by0, laneLeft, topY);
                    g.drawLine(bx2, by0, laneRight, topY);
                }

                // Ridge line
                if (rightWidth != 0) {
                    g.drawLine(right0, topY, laneLeft, topY);
                    g.drawLine(laneRight, topY, right1, topY);
                }

                // Update shared top bound
                topClip = Math.min(topY, by0);

                // -- Sky clipping --
                clipSegment(
                        bx0, 
                        bx3, 
                        by0,
                        right0, 
                        right1, 
                        topY
                );
            }

            // The current row becomes the previous one for the next step, even when it was not
            // drawn.
            bx0 = right0;
            bx1 = laneLeft;
            bx2 = laneRight;
            bx3 = right1;
            by0 = topY;
            prev = index;

            // Adaptive step
            if ( (index - progress) > 50 && (index + 10) < 219) {
                // Rows are 5 points apart within 50 of progress, 20 points apart from 50 to 150,
                // and 10 beyond, with smaller steps as index nears 219.
                if ( (index - progress) <= 150 && (index + 20) < 219) {
                    index += 20;
                } else {
                    index += 10;
                }
            } else {
                index += 5;
            }
        }

        // Fill last segment
        if (visibleStart < 220 && by0 <= horizonY) {
            // Closes the farthest run-up row with a cross line, only if that row is not below the
            // topmost row drawn.
            g.setColor(stripeColors[0][0], stripeColors[0][1], stripeColors[0][2]);
            g.drawLine(bx0, by0, bx3, by0);
        }

        // Bottom of the hill sprite's clip; it starts at the run-up horizon and may move up to the
        // farthest landing row.
        int top = horizonY;

        // Side strips beside the run-up
        g.setColor(bgColors[0][0], bgColors[0][1], bgColors[0][2]);

        int nextY;

        // Side strips are 20-point bands at height 840, starting at depth 540 and stepping from
        // index 160 toward the camera; they are drawn only while visibleStart is below 180.
        if (visibleStart < 180) {

            index = 160;

            // Initial point
            projectVertex(
                    0,
                    0,
                    840,
                    540
            );

            nextY = getProjY(0);

            for (; nextY < screenHeight && index - progress <= 200; index -= 20) {

                // Next strip 
                projectVertex(
                        0,
                        0,
                        840,
                        index * 3
                );

                by0 = getProjY(0);

                // Strip color
                stripeIndex = Math.abs((index / 20) % 2);

                // Fill strip
                if (nextY <= by0) {
                    // Math.abs keeps the colour choice valid once index goes below 0, where the
                    // remainder is negative; only even bands are painted, odd ones leave the
                    // ground colour.
                    if (stripeIndex == 0) {

                        // Each band is filled left and right of the span at its bottom row, then
                        // rows above get single lines out to their own span; the row loop stops at
                        // the first row whose span reaches x 0.
                        int bottom = Math.min(by0, screenHeight);

                        bx0 = scanBounds[bottom - 1][0] - 1;
                        bx1 = scanBounds[bottom - 1][1] + 2;

                        g.fillRect(0, nextY, bx0, bottom - nextY);
                        g.fillRect(bx1, nextY, screenWidth - bx1, bottom - nextY);

                        // Fill left and right side gaps
                        for (int i = nextY; i < bottom && scanBounds[i][0] > 0; i++) {
                            if (scanBounds[i][0] > 0) {
                                g.drawLine(bx0, i, scanBounds[i][0] - 1, i);
                            }
                            if (scanBounds[i][1] < screenWidth - 1) {
                                g.drawLine(scanBounds[i][1] + 2, i, bx1, i);
                            }
                        }
                    }
                }

                // Next fill boundary
                nextY = by0;
            }
        }

        // Landing slope segment in view, shifted by camera height
        int currentIndex = progress + (scaleFactor * (trackPoints[progress][0] - screenY) >> 10) / 3;

        // Compute nearest tile (20 step)
        int startIndex = ( (currentIndex - 40) / 20) * 20;

        // Still on the run-up
        if (startIndex < 220 || progress < 220) {
            // Landing strips start about 40 points behind a look point that is further ahead the
            // higher the camera is above the ground, and at 220 until the takeoff. Example:
            // scaleFactor 512 and a gap of 60 give 30, a third is 10, so progress 300 looks at 310
            // and starts at 260.
            startIndex = 220;
        }

        // At most 240 points are drawn, ending at the table's last index 859.
        int endIndex = Math.min(859, startIndex + 200 + 40);

        projectVertex(
                0,
                -160,
                trackPoints[endIndex][0],
                trackPoints[endIndex][1]
        );

        nextY = getProjY(0);

        // If at least one strip will be drawn and its far row is higher, the hill clip ends at
        // that row.
        if (endIndex - 20 >= startIndex && nextY < top) {
            top = nextY;
        }

        // Hills sit 160 rows down, raised by slope while the view pitches; the sky fills only what
        // the sprite leaves above, and the hills are clipped to rows above top.
        int raiseOffset = 160 - slope;

        // -- Sky and hills background --
        g.setColor(skyColor[0], skyColor[1], skyColor[2]);

        if (raiseOffset - hillSprite.height > 0) {
            g.fillRect(0, 0, screenWidth, raiseOffset - hillSprite.height);
        }

        GameResources.setClipRect(g, 0, 0, screenWidth, top);

        hillSprite.setPosition(0, raiseOffset - hillSprite.height);
        hillSprite.drawSprite(g);

        GameResources.setClipRect(g, 0, 0, screenWidth, screenHeight);

        // -- Finish area --

        projectVertex(
                0,
                -160,
                trackPoints[859][0],
                trackPoints[859][1]
        );

        projectVertex(
                1,
                160,
                trackPoints[859][0],
                trackPoints[859][1]
        );

        // The finish band is drawn when the table end is within 200 points and the far landing row
        // is above the run-up horizon. Slots 2 and 3 lie 30 units above slot 0 at lateral ±480, so
        // split is the band's projected height and divisorBase its width.
        if (nextY < horizonY && progress + 200 >= 859) {

            projectVertex(
                    0 + 2,
                    -480,
                    trackPoints[859][0] - 30,
                    trackPoints[859][1]
            );

            projectVertex(
                    1 + 2,
                    480,
                    trackPoints[859][0] - 30,
                    trackPoints[859][1]
            );

            int divisorBase  = getProjX(3) - getProjX(2);
            int split = getProjY(0) - getProjY(2);

            // Goal
            g.setColor(finishColor[0], finishColor[1], finishColor[2]);
            
            // Once the round has finished at point 820 the band spans the whole screen width.
            if (finished && progress == 820) {
                g.fillRect(0, getProjY(0 + 2), screenWidth, split);
            } else {
                g.fillRect(centerX - (divisorBase / 2), getProjY(0 + 2), divisorBase, split);
            }

            int goalX;

            goalX = (split << 1);

            // drawBlobs is called three times with width 2*split: centred, and a quarter of the
            // band width to each side.
            drawBlobs(g, centerX - (goalX / 2), getProjY(2), goalX, split, true);

            goalX = divisorBase >> 2;

            drawBlobs(g, centerX - goalX - ((split << 1) / 2), getProjY(2), (split << 1), split, true);
            drawBlobs(g, centerX + goalX - ((split << 1) / 2), getProjY(2), (split << 1), split, true);
        }

        // Landing slope strips, far to near
        index = endIndex - 20;

        // Landing strips run from the far end toward the camera in 20-point steps, each filled
        // between the previous row nextY and its own row by0, until a row leaves the bottom of the
        // screen.
        for (; index >= startIndex - 1 && nextY < screenHeight; index -= 20) {
            projectVertex(
                    0,
                    -160,
                    trackPoints[index][0],
                    trackPoints[index][1]
            );

            by0 = getProjY(0);
            right0 = getProjX(0);

            // Update segment color
            stripeIndex = (index / 20) % 2;                 
            g.setColor(bgColors[stripeIndex][0], bgColors[stripeIndex][1], bgColors[stripeIndex][2]);

            // Only even strips are filled. A strip wholly above the run-up horizon is filled full
            // width; otherwise its part above the horizon is full width and the part below is
            // painted around the run-up spans.
            if (nextY <= by0 && stripeIndex == 0) {

                // Sky clipping
                if (by0 < horizonY && nextY < horizonY) {
                    top = Math.min(by0, screenHeight);
                    g.fillRect(0, nextY, screenWidth, top - nextY);
                } else {

                    int clip = Math.max(nextY, horizonY);
                    top = Math.min(by0, screenHeight);

                    // Sky clipping
                    if (nextY < horizonY) {
                        g.fillRect(0, nextY, screenWidth, horizonY - nextY);
                    }

                    // The span at the strip's bottom row sets the wide fills; rows from the
                    // horizon down then get lines out to their own spans.
                    bx0 = scanBounds[top - 1][0] - 1;
                    bx1 = scanBounds[top - 1][1] + 1;

                    // Fill left and right side gaps
                    g.fillRect(0, nextY, bx0, top - nextY);
                    g.fillRect(bx1, nextY, screenWidth - bx1, top - nextY);

                    for (int i = clip; i < top && scanBounds[i][0] > 0; i++) {
                        if (scanBounds[i][0] > 0) {
                            g.drawLine(bx0, i, scanBounds[i][0] - 1, i);
                        }
                        if (scanBounds[i][1] < screenWidth - 1) {
                            g.drawLine(scanBounds[i][1] + 2, i, bx1, i);
                        }
                    }
                }
            }

            // Edge markers of the segment
            if ( ( (index / 20) % 2) == 0 && nextY <= by0 && by0 < screenHeight
                    && (by0 <= horizonY || right0 <= scanBounds[by0][0])) {

                // Each even strip gets edge ticks 10 lateral units long on both sides; below the
                // horizon they are drawn only if the edge lies at or left of the run-up span on
                // that row.
                g.setColor(markerColor[0], markerColor[1], markerColor[2]);
                
                int adjustableValue = (10 * getProjScale(0)) >> 7;

                g.drawLine(right0 - adjustableValue, by0, right0, by0);
                g.drawLine(screenWidth - right0, by0, screenWidth - right0 + adjustableValue, by0);
            }

            nextY = by0;
        }

        // Marker line at the foot of the slope
        if (640 <= endIndex && 640 >= startIndex) {

            // Point 640 lies on the landing curve, 20 points before the outrun at 660; it gets a
            // full cross line when it falls within the drawn range.
            projectVertex(
                    0,
                    -160,
                    trackPoints[640][0],
                    trackPoints[640][1]
            );

            if (getProjY(0) < screenHeight) {
                g.setColor(markerColor[0], markerColor[1], markerColor[2]);
                g.drawLine(getProjX(0), getProjY(0), screenWidth - getProjX(0), getProjY(0));
            }
        }
    }

    // Clip horizon levels
    private void clipSegment(int left0, int right0, int y0, int left1, int right1, int y1) {

        // p0 and p1 are per-row x steps; they stay 1 for a flat segment, where the loop runs one
        // row and never uses them.
        int p0 = 1, p1 = 1;
        int minY, maxY, startL, startR, gradL, gradR;

        // Edges are walked from the upper row down in 10-bit fixed point. Example: left x 20 at
        // row 90 and 10 at row 100 start at 20<<10 and step -10240/10 = -1024, one pixel left per
        // row.
        if (y0 > y1) {

            minY = y1;
            maxY = y0;

            startL = (left1 << 10);
            startR = (right1 << 10);
            gradL = (left0 - left1) << 10;
            gradR = (right0 - right1) << 10;

        } else {

            minY = y0;
            maxY = y1;

            startL = (left0 << 10);
            startR = (right0 << 10);
            gradL = (left1 - left0) << 10;
            gradR = (right1 - right0) << 10;
        }

        // Only segments that rise above the current horizon
        if (minY < horizonY) {

            // Sky clipping
            horizonY = minY;

            // Reached only when the segment's top is above the previous horizon, which moves up to
            // it; each edge's fixed-point change is divided by the row count.
            if (y0 != y1) {
                p0 = (gradL / (maxY - minY));
                p1 = (gradR / (maxY - minY));
            }

            // Step from top to bottom
            for (int y = minY; y <= maxY; y++) {

                // Rows off screen are skipped but still advance the edges; each span only widens,
                // the left bound taking the smaller x and the right the larger, clamped to 0 and
                // screenWidth - 1.
                if (y >= 0 && y < screenHeight) {

                    // Store horizon bounds
                    if ( (startL >> 10) < scanBounds[y][0]) {
                        if ( (startL >> 10) < 0) {
                            scanBounds[y][0] = 0;
                        } else {
                            scanBounds[y][0] = (startL >> 10);
                        }
                    }
                    if ( (startR >> 10) > scanBounds[y][1]) {
                        if ( (startR >> 10) > (screenWidth - 1)) {
                            scanBounds[y][1] = (screenWidth - 1);
                        } else {
                            scanBounds[y][1] = (startR >> 10);
                        }
                    }
                }

                // Next level
                startL += (p0);
                startR += (p1);
            }
        }
    }

    // Ball
    private void drawBall(Graphics g) {
        int numberW, numberH, startX, startY;

        // Original ball size
        numberW = ( (numberSprite.width / 6));
        // Half width and half height of the ellipse, which is drawn 2*numberW + 1 wide and
        // 2*numberH tall.
        numberH = ( (numberSprite.width / 6));

        startX = 0;
        startY = 0;

        switch (state) {

            case 0:
            case 1:
            case 2:
            case 3:
            case 6: {

                // After a crash the ellipse gets its own offsets of 1.5 radii; otherwise on the
                // result screen it moves 4 pixels right and 3 down once the round has finished.
                if (state == 6 && landed) {

                    startX = ( (centerX) - (numberW * 3) / 2);
                    startY = ( (centerY) + (numberSprite.height * 3) / 4 - (numberH * 3) / 2);

                } else if (state == 6) {

                    startY = ( (centerY) + (numberSprite.height * 3) / 4 - (numberH * 2) + 7);

                    if (finished) {
                        startX = ( (centerX) - numberW + 2);
                        startY += 3;
                    } else {
                        startX = ( (centerX) - numberW - 2);
                    }

                // Height grows with the slope
                } else {
                    // On the run the height grows with the view's pitch: radius 10 and slope 20
                    // give 10 + 200/40 = 15.
                    numberH += (numberH * slope) / 40;

                    startX = ( (centerX) - numberW - 1);
                    startY = ( (centerY) + (numberSprite.height * 3) / 4 - (numberH * 2));
                }           
                break;
            }

            // Airborne
            case 4:
            case 5: {

                // Height above the track in unscaled units, positive while airborne since smaller
                // values lie higher.
                int jumpHeight = (trackPoints[progress][0] - trackY / 10000);

                // Projected at the ground height under the body but 15 points further in depth.
                projectVertex(
                        0,
                        0,
                        trackPoints[progress][0],
                        trackPoints[progress + 15][1]
                );

                int baseY = getProjY(0) + (numberH * 3);

                // Ball shrinks with the height above the track
                numberH -= (jumpHeight / 25);
                // Both radii shrink by 1 per 25 units of height, e.g. 100 units take 4 off; the
                // ellipse stays centred on baseY.
                numberW = numberH;

                startY = baseY - numberH;
                startX = ( (centerX) - numberW - 1);

                break;
            }
        }

        // Ellipses whose top lies below the screen are skipped.
        if (startY <= screenHeight) {

            // Fill color
            g.setColor(sunColor[0], sunColor[1], sunColor[2]);

            // Fill sphere
            g.fillArc(
                    startX,
                    startY,
                    numberW * 2 + 1,
                    numberH * 2,
                    0,
                    360
            );
        }
    }

    private void drawCharacter(Graphics g) {

        // Each call gives drawFrame a first part frame, a second part frame and a pose.
        switch (state) {

            case 0:
            case 1:
            case 2: {
                drawFrame(13, 14, 0, g);
                break;
            }

            case 3: {
                // Poses 0, 1 and 2 follow the body through the takeoff zone, changing at points
                // 190 and 205.
                if (progress < 190) {
                    drawFrame(13, 14, 0, g);
                } else if (progress >= 190 && progress < 205) {
                    drawFrame(13, 14, 1, g);
                } else if (progress >= 205) {
                    drawFrame(13, 14, 2, g);
                }

                break;
            }

            case 4: {

                // poseIndex starts at 4 each round, so flight opens with poses 2, 3, 3 and 4
                // before tilt takes over.
                switch (poseIndex) {
                    case 1: {
                        drawFrame(3, 10, 4, g);
                        break;
                    }

                    case 2: {
                        drawFrame(2, 11, 3, g);
                        break;
                    }

                    case 3: {
                        drawFrame(1, 12, 3, g);
                        break;
                    }

                    case 4: {
                        drawFrame(0, 0, 2, g);
                        break;
                    }

                    default: {

                        int baseFrame = 0;

                        // For tilt 20 to 80 the first part is frame 4, for 81 to 140 frame 5, for
                        // 141 to 200 frame 6; a negative tilt of the same size sets the second
                        // part to 9, 8 and 7.
                        if (tilt >= 20) {
                            baseFrame = (4 + ((tilt - 20 - 1) / 60));
                            drawFrame( (baseFrame), 10, 5, g);
                        } else if (tilt <= -20) {
                            baseFrame = (9 + ((tilt + 20 + 1) / 60));
                            drawFrame(3, (baseFrame), 5, g);
                        } else {
                            drawFrame(3, 10, 4, g);
                        }
                    }
                }

                // Each time timer 1 has run out, poseIndex drops by one and the timer is re-armed
                // for 250 ms, until it reaches 0.
                if (checkTimer(1) && poseIndex > 0) {
                    setTimerOffset(1, 250);
                    poseIndex--;
                }

                break;
            }

            case 5: {

                // Slow down
                if (brakeHeld) {
                    drawFrame(13, 14, 7, g);
                } else {

                    int startFrame = 0, endFrame = 0, extraFrame = 3;

                    // Both parts move with brakeStrength: 10 gives an offset of 2, 5 to 9 give 1,
                    // below 5 give 0, so the first part goes from frame 3 to 1 and the second from
                    // 10 to 12; a strong tilt replaces one side with its tilt frame.
                    if (tilt >= 20) {
                        startFrame = (4 + ((tilt - 20 - 1) / 60));
                        endFrame = (12 - ((brakeStrength * 2) / 10));
                        extraFrame = 5;
                    } else if (tilt <= -20) {
                        startFrame = (1 + ((brakeStrength * 2) / 10));
                        endFrame = (9 + ((tilt + 20 + 1) / 60));
                        extraFrame = 5;
                    } else {
                        startFrame = (1 + ((brakeStrength * 2) / 10));
                        endFrame = (12 - ((brakeStrength * 2) / 10));
                    }

                    drawFrame(startFrame, endFrame, extraFrame, g);
                }

                break;
            }

            case 6: {

                // Clean braked landing
                if (brakeHeld && !landed) {

                    // A clean landing shows pose 6 for its first 15 steps, then a pose depending
                    // on whether the round has finished and the bets are ready.
                    if (endTicks < 15) {
                        drawFrame(13, 14, 6, g);
                    } else {    

                        if (finished) {

                            if (betsReady) {

                                // Losing
                                if (betSum < 450 || distanceMeters < 1150) {
                                    // Pose 11 and the sad sound unless the three middle bets total
                                    // at least 450 and the distance is at least 1150; victoryShown
                                    // makes the sound play once per round.
                                    drawFrame(13, 14, 11, g);  

                                    // Losing melody
                                    if (victoryShown == false && soundAvailable) {
                                        playSoundOn(sadSoundId, false);
                                        victoryShown = true;
                                    }

                                // Victory
                                } else {
                                    // Alternates poses 12 and 13 every 4 steps.
                                    drawFrame(13, 14, 12 + ((endTicks / 4) % 2), g);

                                    // Winning melody
                                    if (victoryShown == false && soundAvailable) {
                                        playSoundOn(happySoundId, false);
                                        victoryShown = true;
                                    }
                                }

                            } else {
                                // Shown on the first finished frame, before drawBets later in the
                                // same paint sets betsReady.
                                drawFrame(13, 14, 11, g);
                            }
                        } else {
                            drawFrame(13, 14, 7, g);
                        }
                    }

                // Crash landing
                } else {    
                    if (finished == false) {
                        // A crash cycles poses 8, 9 and 10 every 6 steps until the round finishes,
                        // then holds pose 10; no parts are drawn for these poses.
                        drawFrame(-1, -1, 8 + ((endTicks / 6) % 3), g);
                    } else {
                        drawFrame(-1, -1, 10, g);  

                        if (victoryShown == false && soundAvailable) {
                            playSoundOn(sadSoundId, false);
                            victoryShown = true;
                        }
                    }
                }
                break;
            }
        }
    }

    // Draw paper cut character
    private void drawFrame(int startFrame, int endFrame, int pose, Graphics g) {
        int startX, startX2, startY2, startY3;

        boolean drawHand = true;
        // Poses 0 to 7 draw two parts and then the body; poses 8 to 13 draw only the body. oy is
        // the body's top, 10 rows above centerY except for poses 11 to 13.
        int oy = centerY;

        // Hand frames
        startX  = ( (centerX) - characterSprite.width);
        startY2 = (centerY);

        startX2 = (centerX);
        startY3 = (centerY);

        // Each pose moves the first part from its place left of centre and the second part from
        // centre; poses 6 and 7 also drop the second part by 7 rows.
        switch (pose) {

            // -- Run
            case 0:

            case 1:
            case 2: {
                startX += 14;

                startX2 -= (15);
                startY3 = (centerY);

                oy -= 10;
                break;
            }

            case 3: {
                startX += 0;

                startX2--;
                startY3 = (centerY);

                oy -= 10;
                break;
            }

            case 4:
            case 5: {
                startX -= 4;

                startX2 += (3);
                startY3 = (centerY);

                oy -= 10;
                break;
            }

            case 6:
            case 7: {
                startX += 13;

                startX2 -= (16);
                startY3 = (centerY + 7);

                oy -= 10;
                break;
            }

            // Body only, raised
            case 8:
            case 9:
            case 10: {
                drawHand = false;

                startY3 = (centerY);
                oy -= 10;
                break;
            }

            // Body only
            case 11:
            case 12:
            case 13: {
                drawHand = false;

                startY3 = (centerY);
                break;
            }
        }

        if (drawHand) {

            // First part

            characterSprite.setCurrentFrame(startFrame);

            characterSprite.setPosition(startX, startY2);

            characterSprite.drawSprite(g);

            // Second part

            characterSprite.setCurrentFrame(endFrame);

            // Some second-part frames carry their own leftward offset, e.g. frame 7 sits 17 pixels
            // left of the pose's position; other frames keep it.
            switch (endFrame) {

                case 7: {
                    startX2 -= 17;
                    break;
                }

                case 8: {
                    startX2 -= 16;
                    break;
                }

                case 9: {
                    startX2 -= 12;
                    break;
                }

                case 10: {
                    startX2 -= 1;
                    break;
                }

                case 11: {
                    startX2 -= (7);
                    break;
                }

                case 12: {
                    startX2 -= 14;
                    break;
                }

                case 13: {
                    startX2 -= 14;
                    break;
                }

                case 15: {
                    startX2 -= 14;
                    break;
                }
            }

            characterSprite.setPosition(startX2, startY3);

            characterSprite.drawSprite(g);
        }

        // Body
        numberSprite.setPosition( ( (centerX) - (numberSprite.width >> 1)), oy);

        // spriteFrames maps each pose to the same frame number, so pose must stay within 0 to 13.
        numberSprite.setCurrentFrame(spriteFrames[pose]);

        numberSprite.drawSprite(g);
    }

    // Draw track labels
    private void drawHud(Graphics g) {

        // Intro banner while the start timer runs
        if (checkTimer(0) == false) {

            // Both calls get the same elapsed value, 3000 plus the timer 0 delta, out of 3000.
            Game.drawHud(g, -1, -1, true, 3000 + getTimerDelta(0), 3000);
            drawProgress(g, true, 3000 + getTimerDelta(0), 3000);

        } else {

            Game.drawHud(g, -1, -1, false, 1, 1);

            if (endTicks == 0) {
                drawProgress(g, false, 1, 1);
            } else {

                // Fade in on game end
                int p0 = (15 - endTicks) * 100;

                // Drops by 100 per result step from 1400 and is 0 from step 15 on, e.g. endTicks
                // 10 gives 500 of 3000.
                if (p0 < 0) {
                    p0 = 0;
                }

                drawProgress(g, true, p0, 3000);
            }

            GameResources.setFontIndex(0);

            GameResources.drawText(g, textBuffer, GameResources.readOffsetEntry(102, 256), 0, 5, 20);

            if (bestWidth == -1) {
                // Measured once, then reused as the x position of the distance that follows the
                // label.
                bestWidth = GameResources.getTextWidth(GameResources.readOffsetEntry(102, 256));
            }

            // Distance
            if (distanceMeters > 0) {
                writeNumber(197, 0, distanceMeters, 0, true);
            } else {
                // With no distance yet, '-' and a terminating 0 are written at the slot's offset
                // in the shared text buffer.
                int i = GameResources.readOffsetEntry(102, 197);

                textBuffer[i] = '-';
                textBuffer[i + 1] = 0;
            }

            GameResources.drawText(g, textBuffer, GameResources.readOffsetEntry(102, 197), bestWidth, 5, 20);
        }

        // Hint text
        GameResources.setFontIndex(1);

        // Text id of the hint; -1 means none this frame.
        int tid = -1;

        boolean drawGauge = false, drawArrow = false;

        switch (state) {

            // Track name
            case 0: {
                if (checkTimer(0) == false) {
                    // While the banner runs, one text is shown in the first round and another in
                    // the second.
                    if (roundCount == 1) {
                        tid = 257;
                    } else {
                        tid = 258;
                    }
                } else {
                    tid = 217;
                }

                break;
            }

            // Countdown
            case 1: {
                int j = GameResources.readOffsetEntry(102, 197);

                // Writes the countdown digit, '0' + countdown, and a terminator into the buffer
                // slot that tid 197 draws.
                textBuffer[j] = (byte) (48 + countdown);
                textBuffer[j + 1] = 0;
                tid = 197;

                break;
            }

            case 2: {
                if (checkTimer(1) == false) {
                    tid = 214;
                }
                break;
            }

            // Jump meter
            case 3: {
                // In the takeoff zone one hint shows while charging from point 215 on, another
                // while no charge has been made, both only with hints on.
                if (progress >= 215 && charging) {
                    if (hintsOn) {
                        tid = 253;
                    }

                } else if (charging == false && jumpPower == 0) {
                    if (hintsOn) {
                        tid = 251;
                    }
                }

                // Draw jump meter
                drawGauge = true;

                break;
            }

            // Flight
            case 4: {
                drawArrow = true;
                drawGauge = true;

                if (charging) {
                    if (hintsOn) {
                        tid = 253;
                    }
                }

                break;
            }

            case 5: {

                // Steering animation
                if (brakeHeld == false) {
                    drawArrow = true;

                    // The descent hint appears only while tilt is within -59 to 59.
                    if (hintsOn && tilt < 60 && tilt > -60) {
                        tid = 254;
                    }
                }

                break;
            }

            // Game result
            case 6: {

                // Round result
                if (finished) {
                    // drawBets also computes the round's bets and score the first time it runs.
                    drawBets(g);
                    drawLabel(g, centerX, textY, 213, -1, 1);
                }

                break;
            }
        }

        if (tid != -1) {
            drawLabel(g, centerX, textY, tid, -1, 1);
        }

        // Jump meter

        if (drawGauge) {
            // Shows the charge as a percentage of the maximum 45: power 27 fills 60.
            int power = getJumpDistance();
            int barWidth = 8;

            drawBar(g, screenWidth - barWidth - 1, centerY >> 1, barWidth, centerY, (power * 100) / 45);
        }

        // Steering animation

        if (drawArrow && hintsOn) {
            // Positive tilt shows frame 0 one sprite width from the left, negative tilt frame 1
            // two widths from the right; tilt from -5 to 5 shows neither.
            if (tilt >= 6) {
                steerSprite.setCurrentFrame(0);

                steerSprite.setPosition(steerSprite.width * 1, textY);

                steerSprite.drawSprite(g);
            } else if (tilt <= -6) {
                steerSprite.setCurrentFrame(1);

                steerSprite.setPosition(screenWidth - (steerSprite.width * 2), textY);

                steerSprite.drawSprite(g);
            }
        }
    }

    private void drawBets(Graphics g) {

        // Bets and score are rolled once per round, guarded by betsReady, since this runs on every
        // result frame.
        if (betsReady == false) {

            final int TOTAL_SCORE = 200;

            int bonus = 0;

            if (landed) {
                bonus = -100; // Penalty for a crash landing
            }

            // A crash halves the limit from 200 to 100.
            int betLimit = bonus + TOTAL_SCORE;

            // Base bet drops with the average lean during the flight
            int betBase = ((betLimit / 5) - ((angleSum * (betLimit / 5)) / (angleSamples * 200))) * 5;
            // betBase is the limit less its share for the average absolute tilt out of 200, kept a
            // multiple of 5: limit 200 and average tilt 50 give (40 - 10) * 5 = 150. angleSamples
            // is at least 1, as state 6 is reached only through flight, which samples every step.
            int minIndex = 0, maxIndex = 4;
            int minBet = betLimit, maxBet = 0;

            for (int i = 0; i < 5; i++) {
                // nextInt() % 3 is -2 to 2, so each bet varies by up to 10 in steps of 5 before
                // being clamped to 0 and the limit.
                bets[i] = betBase + GameResources.random.nextInt() % 3 * 5;

                if (bets[i] > betLimit) {
                    bets[i] = betLimit;
                } else if (bets[i] < 0) {
                    bets[i] = 0;
                }

                // Minimum and Maximum bet
                if (bets[i] < minBet) {
                    // minIndex takes the first lowest bet and maxIndex the last highest; the two
                    // always differ, so exactly three bets are summed below.
                    minBet = bets[i];
                    minIndex = i;
                }
                if (bets[i] >= maxBet) {
                    maxBet = bets[i];
                    maxIndex = i;
                }
            }

            // 600 plus 1.3 per metre beyond 1150, plus the three middle bets. Example: 1250 m and
            // bets 150, 155, 145, 160, 140 give 600 + 130 + 450 = 1180; fewer than 1150 m lowers
            // it.
            score = (TOTAL_SCORE * 3) + ((distanceMeters - 1150) * 13) / 10;

            betSum = 0;

            for (int i = 0; i < 5; i++) {

                // Players without min and max bet
                if (i != minIndex && i != maxIndex) {
                    betSum += (bets[i]);
                }
            }

            score += betSum;

            betsReady = true;
        }

        // The HUD sprite's frame is saved and restored after the five icons, which use frames
        // colorIndex to colorIndex + 4.
        AnimatedSprite sphere = currentHudSprite();

        int spriteIndex = sphere.getCurrentFrame();
        int spriteW = sphere.width;
        int clRow = Math.max(sphere.height, GameResources.getFontHeight(0));

        GameResources.setFontIndex(0);

        int numY = Math.max(clRow, GameResources.getFontHeight(0));
        int py = textY + GameResources.getFontHeight(1);
        numY += 2;

        int barX = screenWidth - spriteW - 2;

        // A local copy is stepped, so the field keeps its start frame for the next paint.
        int colorIndex = this.colorIndex;
        int barH = clRow - 2;

        final int STEPS = 32;

        // -- Background gradient --
        int r = (gaugeColors[0][0] << 10), 
            g2 = (gaugeColors[0][1] << 10), 
            b = (gaugeColors[0][2] << 10);

        // Channels step in 10-bit fixed point so the 32 columns blend from gaugeColors[0] to
        // gaugeColors[1] leftward from the icon column without losing the fraction.
        int dr = (( (gaugeColors[1][0] << 10) - r) / STEPS), 
            dg = (( (gaugeColors[1][1] << 10) - g2) / STEPS), 
            db = (( (gaugeColors[1][2] << 10) - b) / STEPS);

        int startX = barX - 1;
        int endX = barX - STEPS;

        // For all columns
        for (int x = startX; x >= endX; x--) {
            g.setColor(r >> 10, g2 >> 10, b >> 10);

            int curY = py; 

            curY += 1;

            // Each column paints the same x in all five bet rows, one row height apart.
            for (int i = 0; i < 5; i++) {

                g.drawLine(x, curY, x, curY + barH);

                curY += numY;
            }

            r  += dr; 
            g2 += dg; 
            b  += db;
        }

        for (int i = 0; i < 5; i++) {

            g.setColor(gaugeColors[0][0], gaugeColors[0][1], gaugeColors[0][2]);
            g.fillRect(barX, py + 1, spriteW + 2, barH + 1);

            // Draw player icon
            sphere.setCurrentFrame(colorIndex++);

            sphere.setPosition(
                    barX,
                    py + ( (numY - sphere.height) / 2)
            );

            sphere.drawSprite(g);

            int textX = barX - 2;

            // Each bet is written into the shared buffer slot, measured and drawn so its right end
            // sits next to the icon.
            writeNumber(197, 0, bets[i], 0, false);

            // Right-align the bet left of the icon
            textX -= GameResources.getTextWidth(GameResources.readOffsetEntry(102, 197)) - 1;

            GameResources.drawText(g, textBuffer, GameResources.readOffsetEntry(102, 197), textX, py + 2, 20);
            py += numY;
        }

        sphere.setCurrentFrame(spriteIndex);

        // The bottom band leaves room for one line of each font below it; GY0 to GY1 spans one
        // font-0 line plus 2 rows.
        int GHEIGHT = ( (screenHeight - GameResources.getFontHeight(0) - GameResources.getFontHeight(1)) - 4);

        int GY0 = GHEIGHT;
        int GY1 = GHEIGHT + GameResources.getFontHeight(0) + 2;

        // Half the band height plus one steps, each painting the matching row from the top and
        // from the bottom, so both edges get gaugeColors[0] and the colour blends toward the
        // middle.
        final int GAUGE_STEPS = ( (GY1 - GY0) >> 1) + 1;

        int x0 = 0;
        int x1 = screenWidth - 1;

        r = (gaugeColors[0][0] << 10);
        g2 = (gaugeColors[0][1] << 10);
        b = (gaugeColors[0][2] << 10);

        dr = ((gaugeColors[1][0] << 10) - r) / GAUGE_STEPS;
        dg = ((gaugeColors[1][1] << 10) - g2) / GAUGE_STEPS;
        db = ((gaugeColors[1][2] << 10) - b) / GAUGE_STEPS;

        // Gradient from both edges toward the middle
        for (int i = 0; i < GAUGE_STEPS; i++) {
            
            g.setColor(r >> 10, g2 >> 10, b >> 10);
            
            g.drawLine(x0, GY0 + i, x1, GY0 + i);
            
            g.drawLine(x0, GY1 - i, x1, GY1 - i);
        
            r = r + dr;
            g2 = g2 + dg;
            b = b + db;
        }

        int numBase = score;

        // Round 1 shows one distance; round 2 shows the previous and current distances three
        // spaces apart and adds lastScore to the score shown.
        if (roundCount == 1) {
            
            writeNumber(197, 0, distanceMeters, roundCount, true);
            
        } else {
            
            numBase += lastScore;

            // Last distance
            int textEnd = writeNumber(197, 0, lastDistance, 1, true);

            // The value returned by writeNumber is the offset for the three spaces and for the
            // second number in the same buffer slot.
            int i = GameResources.readOffsetEntry(102, 197) + textEnd;

            // Spaces between the two distances
            textBuffer[i] = ' ';
            textBuffer[i + 1] = ' ';
            textBuffer[i + 2] = ' ';

            // New distance
            textEnd += 3;
            
            writeNumber(197, textEnd, distanceMeters, 2, true);
        }

        GameResources.setFontIndex(1);

        // Draw distance
        int textW = (GameResources.getTextWidth(GameResources.readOffsetEntry(102, 197)) / 2);

        // The distances are centred just below the band in font 1.
        GameResources.drawText(g, textBuffer, GameResources.readOffsetEntry(102, 197), centerX - textW, GY1 + 2, 20);

        GameResources.setFontIndex(0);

        // Draw score
        writeNumber(197, 0, numBase, roundCount, false);

        // Draw score at right
        int numX = screenWidth - GameResources.getTextWidth(GameResources.readOffsetEntry(102, 197)) - 1;

        // The score is right-aligned one pixel from the screen edge.
        GameResources.drawText(g, textBuffer, GameResources.readOffsetEntry(102, 197), numX, GY0 + 2, 20);

        // Draw player icon
        sphere.setPosition(2, GY0 - 1 + GAUGE_STEPS - (sphere.height / 2));

        sphere.drawSprite(g);

        // Draw player name at left
        writeString(playerNames[selectedPlayer - 1], 197);

        GameResources.drawText(g, textBuffer, GameResources.readOffsetEntry(102, 197), spriteW + 6, GY0 + 2, 20);
    }

    // Jump meter position
    private int getJumpDistance() {
        int value = 0;

        // A frozen power wins; while charging the value is the points moved since the press,
        // clamped to 0 and 45, so a press at 190 reads 25 at 215. Past the takeoff progress
        // carries the +40 shift and the value shrinks by one per point beyond 260: pressed at 190,
        // progress 270 reads 30 - 10 = 20. Otherwise it is 0.
        if (jumpPower > 0) {
            value = jumpPower;
        } else if (charging) {

            if (progress > (220)) {
                value = ((220) - jumpStart) - (progress - (220 - 180) - (220));
            } else {
                value = progress - jumpStart;
            }

            if (value < 0) {
                value = 0;
            }
            if (value > (5 * 9)) {
                value = (5 * 9);
            }
        }

        return value;
    }
}
