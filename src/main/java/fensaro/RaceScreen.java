/*
 * Runs a pseudo-3D downhill race over track rows read as 16-bit values from Game.textBuffer, using
 * fixed 100 ms simulation steps and a numbered state machine. Each frame updateScene moves the car
 * (updateWorld), switches state on markers and checkpoints (updateState), then picks on-screen
 * texts (updateMessage); paintScene draws horizon, road, car, target dot, speed bar and texts.
 * Painting also feeds the simulation: drawTarget sets targetHeading for applyMotion, and
 * drawSegment sets maxHeading, minHeading and finishY for updatePhysics and updateState. States
 * used: 0 intro, 2 waiting to start, 3 racing, 4 final stretch, 5 finished, 6 results, 7 stalled
 * off track.
 */
package fensaro;

import fensaro.mengine.AnimatedSprite;
import fensaro.mengine.GameCanvas;
import fensaro.mengine.GameResources;

import javax.microedition.lcdui.Graphics;

/**
 * Inherited projection helpers share numbered slots: every projectVertex call here is read back
 * with getProjX/getProjY before the same slot is projected again.
 */
public final class RaceScreen extends Game
{

    /**
     * Start offsets in textBuffer of the track blocks that advanceSegment loads in turn. Once all
     * 21 entries are used, every later load reuses the last one. While racing, each load that
     * brings sectionIndex to a multiple of seven raises a checkpoint.
     */
    private static final int sectionOffsets[] = {11649,6369,13305,8481,10593,7425,13005,9537,11649,6369,8481,7425,9537,11649,6369,8481,7425,13005,9537,11649,12705};
    /**
     * Percent scale for targetHeading; drawTarget reads entry sectionIndex-1, the block loaded
     * most recently.
     */
    private static final int sectionScales[] = {100,100,100,100,140,120,100,80,100,120,120,120,100,100,80,100,120,100,100,100,100};

    /**
     * Car sprite: frame 20 before the start, frames 1 to 18 from heading while racing,
     * offTrackTimer's frame once off track.
     */
    private AnimatedSprite avatarSprite = null;
    private AnimatedSprite roadSprite = null;
    private AnimatedSprite blinkSpriteA = null;
    private AnimatedSprite blinkSpriteB = null;
    private int messageId = 0;
    private int titleId = 0;
    /**
     * Both flags are cleared at the start of every updateState and set again there; drawSprites
     * only reads them.
     */
    private boolean badgesVisible = false;
    private boolean avatarVisible = false;

    /**
     * Screen point on a circle of radius scaleX/scaleY around the screen centre, placed by
     * heading.
     */
    private int avatarX, avatarY;

    /**
     * Vector from the car to the centre point of row segmentIndex+3, recomputed after each
     * updateWorld and passed to setupAxesSimple.
     */
    private int deltaX; // look at
    private int deltaY;
    private int deltaZ;

    /**
     * World position of the car; the camera sits at posY plus 20 plus heightOffset.
     */
    private int posZ;
    private int posX;
    private int posY;

    /**
     * Remainders of the 1/1024 position steps, carried so that moves shorter than one unit still
     * add up.
     */
    private int fracX;
    private int fracY;
    private int fracZ;

    /**
     * speed and speedSquared must stay paired as speedSquared = (speed >> 5)², so updateSpeed can
     * add slope energy and rebuild speed; speedFraction keeps the low 10 bits of travel between
     * steps.
     */
    private int speed;
    private int speedFraction;
    private int speedSquared;

    /**
     * Extra camera height during the intro: it starts negative and reaches 0 at progress 5000.
     */
    private int heightOffset;

    private boolean introShown;
    /**
     * angleFraction is the torque remainder in thousandths; spinVelocity is added to heading each
     * step.
     */
    private int angleFraction;
    private int spinVelocity;
    /**
     * Largest avatarY seen so far; updateState compares it with finishY.
     */
    private int peakY = 0;
    /**
     * Turn direction of the road over the next two legs, set by updatePhysics and read by
     * applyMotion.
     */
    private boolean turningLeft;
    private boolean turningRight;


    /**
     * Steering angle: 90 means straight, and updateSteering clamps it to 90 ± steerLimit.
     */
    private int turnAngle = 90;
    /**
     * Car angle relative to the road. It picks the sprite frame and avatar position and is bounded
     * by maxHeading and minHeading, which drawSegment derives from the projected road edge.
     */
    private int heading;
    private int maxHeading = 90;
    private int minHeading = -90;
    /**
     * Set when heading hits a bound; only the retry reset in handleKey clears it.
     */
    private boolean offTrack;
    private int state = 0;
    /**
     * Time of the last direction event; updatePhysics grows its centrifugal term with the time
     * since then.
     */
    private int startClock;
    /**
     * Running offset added to every vertex read from the current block. advanceSegment grows it
     * when the block changes.
     */
    private int originX;
    private int originY;
    /**
     * Index into lapTimes, raised at each checkpoint in state 3; -1 before the first checkpoint.
     */
    private int lapIndex = -1;
    /**
     * raceTime at the last checkpoint; previousTime is the stored best split for that checkpoint.
     */
    private int raceTimeSnapshot;
    private int previousTime;
    private int retries;
    /**
     * raceTime of the first run, added to raceTime for the combined total after a retry.
     */
    private int raceTimeBase;
    /**
     * checkpointReached picks the marker colour and banner style until the marker row passes.
     * checkpointPending lets updateState record the split only once.
     */
    private boolean checkpointReached;
    private boolean checkpointPending;
    /**
     * Best split times, loaded from saved scores 0 and 1 and written back when the scene is left.
     */
    private int[] lapTimes = new int[2];
    /**
     * Simulated milliseconds; it trails elapsedTime by less than one 100 ms step.
     */
    private int progress;


    /**
     * Row of the current block that the car is on; rows segmentIndex to segmentIndex+5 are drawn.
     */
    private int segmentIndex;
    private int originZ;
    /**
     * Base offset in textBuffer of the block being read; see readTrackValue.
     */
    private int trackOffset;
    /**
     * Steering direction: -1, 0 or 1.
     */
    private int steerInput;
    /**
     * Screen y of the marker row's middle vertex, written while drawing; 0 or -1 until the marker
     * is drawn.
     */
    private int finishY;
    /**
     * Stops marker drawing once lookAhead has gone negative.
     */
    private boolean pathEnded;
    /**
     * Row distance from segmentIndex to the marker row; each advanceSegment lowers it by one.
     */
    private int lookAhead = 6;
    private int prevPitch;
    /**
     * elapsedTime sums GameCanvas.deltaTime. raceTime only grows in state 3 and is capped at
     * 799998.
     */
    private int elapsedTime;
    private int raceTime;
    /**
     * Number of blocks loaded after the first, used to index sectionOffsets and sectionScales.
     */
    private int sectionIndex;

    /**
     * Drag accumulated per simulation step; drawSpeedBar turns it into the difficulty percentage
     * and resets it.
     */
    private int roughnessSamples;
    private int roughnessTotal;
    private int difficulty;
    /**
     * Sum of moveK; past 51200000 the race moves from state 3 to state 4.
     */
    private int totalDistance;
    /**
     * Keeps the start message hidden once timer 0 has run out in state 3.
     */
    private boolean startAcknowledged;
    /**
     * Raised by each start press; its halves alternate the frames of the two blink sprites.
     */
    private int blinkCounter;
    private int targetHeading;
    /**
     * Used as the car sprite frame while off track: 16 after hitting the right bound, 0 after the
     * left.
     */
    private int offTrackTimer;

    /**
     * Radius of the circle the avatar moves on around the screen centre.
     */
    private static int scaleX = 90;
    private static int scaleY = 90;


    public RaceScreen()
    {
        setUpRace();
    }

    private void setUpRace()
    {
        Game.sleepBriefly();
        createSprites();
        // Same value updateWorld computes at progress 0 (asinDeg(0 * 24 - 20000) -
        // asinDeg(100000)), so the intro camera does not jump on its first step.
        heightOffset = asinDeg(-20000) - asinDeg(100000); // offset for start anim
        resetView();
        Game.startTimer(1);
        Game.startTimer(2);
        originZ = 0;
        // First block; while state is 0, advanceSegment keeps returning to this block.
        trackOffset = 12705;
        avatarX = scaleX * sinDeg(heading) / 10000 + Game.centerX;
        avatarY = scaleY * cosDeg(heading) / 10000 + Game.centerY - 15;
        // Best splits from earlier games; 0 means none, which later counts as beaten by any split.
        lapTimes[0] = getSavedScore(0);
        lapTimes[1] = getSavedScore(1);
    }

    private void createSprites() {
        avatarSprite = new AnimatedSprite(0);
        roadSprite = new AnimatedSprite(25);
        blinkSpriteA = new AnimatedSprite(1);
        blinkSpriteB = new AnimatedSprite(2);
    }

    private void resetView()
    {
        // Looks straight along +Z from the car position, since no track row has set the view yet.
        deltaX = 0;
        deltaY = 0;
        deltaZ = 1;
        setFocalLength(42);
        setupAxesSimple(posX, 20 + heightOffset + posY, posZ, deltaX, deltaY, deltaZ);
        asinDeg(Game.screenWidth * 5000 / 42);
    }

    public final void handleDirection(int x, int y)
    {
        // Cleared first, so any event not handled below leaves the car unsteered.
        steerInput = 0;
        if(state == 2)
        {
            // Up during the start wait acts as a press of key 64, the start pump.
            if(y == -1)
            {
                handleKey(64, true);
                return;
            }
        } else
        if(state >= 3 && state <= 4)
        {
            // Any direction event while racing, including a release, restarts the clock that grows
            // updatePhysics' centrifugal term.
            startClock = currentTimeMs();
            steerInput = x;
            if(steerInput != 0)
                return;
        } else
        if(state == 7 || state == 6)
        {
            if(x != 0 || y != 0)
            {
                // In the result states, any non-zero direction goes to the dpad handler.
                handleDpad(x, y);
                return;
            }
        }
    }

    public final void handleKey(int key, boolean pressed)
    {
        key = mapSoftKeyAlt(key);
        if(pressed)
        {
            // Outside the results state, the soft key (-4 when soft keys are swapped, -1
            // otherwise) triggers onFocusChange and is not passed on.
            if(state != 6)
                if(Game.swapSoftKeys)
                {
                    if(key == -4)
                    {
                        onFocusChange(true);
                        return;
                    }
                } else
                if(key == -1)
                {
                    onFocusChange(true);
                    return;
                }
            switch(state)
            {
            default:
                break;

            case 3:
            case 4:
                // Keys 256 and 1024 steer left and right while racing.
                if(key == 256)
                    handleDirection(-1, 0);
                else
                if(key == 1024)
                    handleDirection(1, 0);
                break;

            case 2:
                // The first press in the start wait starts timer 0, which updateMessage uses to
                // change the prompt.
                if(!Game.checkTimer(0))
                    Game.startTimer(0);
                if(key == 64)
                {
                    // Each press adds 8192 and rebuilds speedSquared with the same >>5: 8192 gives
                    // 256² = 65536, and updateSpeed's isqrt followed by <<5 gives back 8192.
                    speed += 8192;
                    speedSquared = (speed >> 5) * (speed >> 5);
                    blinkCounter++;
                }
                break;

            case 6:
            case 7:
                // The scene is left after any retried run, or after a first run that ended off
                // track before the final stretch; any other first run gets one retry.
                if(retries >= 1 || offTrack && totalDistance <= 51200000)
                {
                    // Score value from the combined time. For example, tmrMs 100000 gives 10000 -
                    // 9000 = 1000, then 1000 * 2400 / 3000 = 800, so min = 2200; tmrMs 80000 gives
                    // 3800, which the next line caps at 3000. The value always lies between 600
                    // and 3000.
                    int tmrMs = (raceTime + raceTimeBase) * 75/100;
                    int min = Math.max(3000 - ((tmrMs / 10) - easyThreshold) * (3000-600) / (hardThreshold-easyThreshold), 600);
                    int max = Math.min(min, 3000);
                    // A capped time (599999 or more) is reported as Integer.MAX_VALUE.
                    if(tmrMs >= 60*10000 - 1) tmrMs = Integer.MAX_VALUE;
                    Game.setLevelScore(tmrMs, max);
                     Game.setSavedScore(0, lapTimes[0]);
                     Game.setSavedScore(1, lapTimes[1]);
                    Game.changeScene(0);
                    System.gc();
                    try { Thread.sleep(15); } catch (Exception ex) { }

                } else
                {
                    // Retry: the first run's time is kept in raceTimeBase, and the position,
                    // motion, view, track and marker state return to their start values, going
                    // straight to the start wait with no intro.
                    retries++;
                    raceTimeBase = raceTime;
                    state = 2;
                    introShown = false;
                    startAcknowledged = false;
                    trackOffset = 12705;
                    sectionIndex = 0;
                    segmentIndex = 0;
                    heightOffset = 0;

                    speedFraction = 0;
                    posX = posY = posZ = 0;
                    fracX = fracY = fracZ = 0;
                    originX = 0;
                    originY = 0;
                    originZ = 0;
                    resetView();
                    speed = 0;
                    speedSquared = 0;
                    elapsedTime = 0;
                    raceTime = 0;
                    progress = 0;
                    totalDistance = 0;

                    turnAngle = 90;
                    spinVelocity = 0;
                    angleFraction = 0;
                    heading = 0;
                    offTrack = false;
                    heightOffset = 0;
                    avatarX = scaleX * sinDeg(heading) / 10000 + Game.centerX;
                    avatarY = scaleY * cosDeg(heading) / 10000 + Game.centerY;
                    lookAhead = 6;
                    finishY = 0;
                    pathEnded = false;
                    prevPitch = 0;
                    lapIndex = -1;
                    break;
                }
                break;
            }
        } else
        if(state == 3 || state == 4)
        {
            // On release while racing, steering stops only for key 0 or for the key matching the
            // current direction; releasing the other key is ignored.
            if(key == 0 || key == 256 && steerInput == -1 || key == 1024 && steerInput == 1)
                handleDirection(0, 0);
            else
                return;
        } else
        {
            handleDirection(0, 0);
            return;
        }
    }

    public final boolean updateScene()
    {
        // Order matters: updateState reads the heading and positions that updateWorld has just
        // moved, and updateMessage sees any state change made by updateState.
        updateWorld();
        updateState();
        updateMessage();
        return true;
    }

    public final void paintScene(Graphics g)
    {
        drawHorizon(g);
        drawTrack(g);
        drawSprites(g);
        // The target dot, and with it targetHeading, is only updated in state 3.
        if(state == 3)
            drawTarget(g);
        drawSpeedBar(g);
        drawMessage(g);
    }

    public final void pauseScene(boolean paused)
    {
        steerInput = 0;
    }

    private static int horizonOffset = 78;
    public static int easyThreshold = 9000;
    public static int hardThreshold = 12000;
    public static int skyColor = 4616898;
    public static int groundColor = 14671593;
    private void drawHorizon(Graphics g)
    {
        // horizon
        int horizonY = readTrackValue(segmentIndex, 6, 1) - readTrackValue(segmentIndex + 1, 6, 1);
        // Horizon height follows the height drop between the first two rows, plus a base of
        // screenHeight * 10 / 208.
        horizonY /= 4;
        horizonY += Game.screenHeight * 10 / 208;
        int mid = atanDeg(0, 0, deltaX, deltaZ);
        // The background strip scrolls by screenWidth/60 pixels per unit of the atanDeg view
        // angle.
        mid = -mid * Game.screenWidth / 60;
        // Wraps mid into the range (-width, 0] so two copies fill the row. With width 100: mid 130
        // gives left 2 and mid -70; mid -130 gives left -1 and mid -30.
        int left = mid / roadSprite.width + (mid <= 0 ? 0 : 1);
        mid -= 1 * left * roadSprite.width;
        roadSprite.setPosition(mid, horizonY); roadSprite.drawSprite(g);
        roadSprite.setPosition(mid + roadSprite.width, horizonY); roadSprite.drawSprite(g);

        
        // Ground starts horizonOffset pixels below the horizon line; the sky fills everything
        // above it, leaving the strip sprite uncovered.
        g.setColor(groundColor); // ground
        g.fillRect(0, horizonY + horizonOffset, Game.screenWidth, Game.screenHeight - horizonY - horizonOffset);
        g.setColor(skyColor); // sky
        g.fillRect(0, 0, Game.screenWidth, horizonY);
    }

    private void updateWorld()
    {
        // Fixed-step loop: each step uses 100 ms of elapsed time. For example, 250 ms with nothing
        // pending runs two steps and carries 50 ms.
        elapsedTime += GameCanvas.deltaTime;
        if(state == 3)
        {
            raceTime += GameCanvas.deltaTime;
            if(raceTime > 799998)
                raceTime = 799998;
        }
        while(progress + 100 <= elapsedTime)
        {
            // While pauseRequested is set, each step uses only 100/slowFactor ms, so more steps
            // run for the same elapsed time.
            if(Game.pauseRequested)
            	 progress += 100/slowFactor;
            else progress += 100;
            if(state == 0)
            {
                // Intro coasting speed falls linearly from 100000 to 0 over 5000 ms; at progress
                // 2500 it is 50000.
                speed = 100000 * (5000 - progress) / 5000;
                if(speed < 0)
                    speed = 0;
                applyMotion();
                // The argument runs from -20000 at progress 0 to 100000 at progress 5000, where
                // heightOffset becomes 0.
                heightOffset = asinDeg(progress * 12 * 10000 / 5000 - 20 * 1000) - asinDeg(100000);
                if(progress > 5000 || heightOffset > 0)
                {
                    state = 2;
                    introShown = false;
                    speed = 0;
                    heightOffset = 0;
                }
            } else
            {
                // Racing step order: slope speed, steering, movement along the track, then heading
                // and forces.
                updateSpeed();
                updateSteering();
                applyMotion();
                updatePhysics();
            }
            roughnessSamples++;
        }
        // The camera looks at row segmentIndex+3 of the current block.
        deltaX = readTrackValue(segmentIndex + 3, 6, 0) + originX - posX;
        deltaY = readTrackValue(segmentIndex + 3, 6, 1) + originY - posY;
        deltaZ = readTrackValue(segmentIndex + 3, 6, 2) + originZ - posZ;

        setupAxesSimple(posX + 0, 20 + heightOffset + posY, posZ, deltaX, deltaY, deltaZ);
    }

    private void drawTrack(Graphics g)
    {
        // draw from the farthest segment to the nearest
        int index = segmentIndex + 5;
        drawSegment(g, index); index--;
        drawSegment(g, index); index--;
        drawSegment(g, index); index--;
        drawSegment(g, index); index--;
        drawSegment(g, index);
    }

    private void drawTarget(Graphics g)
    {

        // Average height difference between vertices 0 and 5 over four rows, scaled by the block's
        // sectionScales percentage and by speed. The result is stored for applyMotion to score the
        // car against.
        targetHeading = ( (readTrackValue(segmentIndex+0, 0, 1) - readTrackValue(segmentIndex+0, 5, 1))
                        + (readTrackValue(segmentIndex+1, 0, 1) - readTrackValue(segmentIndex+1, 5, 1))
                        + (readTrackValue(segmentIndex+2, 0, 1) - readTrackValue(segmentIndex+2, 5, 1))
                        + (readTrackValue(segmentIndex+3, 0, 1) - readTrackValue(segmentIndex+3, 5, 1))
                        ) / 4 * (800 * sectionScales[sectionIndex - 1] / 100) / 1000 * speed / 120 / 10000;

        // Dot sits on a circle a third the avatar's radius, at angle targetHeading.
        int x = scaleX / dotDivisor * sinDeg(targetHeading) / 10000 + Game.centerX;
        int y = scaleY / dotDivisor * cosDeg(targetHeading) / 10000 + Game.centerY;
        g.setColor(0);
        g.drawArc(x-dotRadius, y-dotRadius, dotRadius*2, dotRadius*2, 0,360);

        int diff = Math.abs(targetHeading-heading);

        // The hit window widens with the target: at targetHeading 40 it accepts a difference below
        // 10.
        if(diff < 5 + Math.abs(targetHeading)/8) {
            g.setColor(hsvToRgb(hitRed, dotGreen, dotBlue));
        } else {
            g.setColor(hsvToRgb(Math.max(0, missRed-diff), dotGreen, dotBlue));
        }
        g.fillArc(x-(dotRadius-1), y-(dotRadius-1), dotRadius*2-1, dotRadius*2-1, 0,360);

    }   

    private void updateSteering()
    {
        if(!offTrack)
        {
            // Holding a direction moves the angle 17 per step. On release, with steerLimit 55, any
            // angle is within 80 of 90, so it snaps straight back.
            if(state == 3 && steerInput != 0)
                turnAngle += 17 * steerInput;
            else
            if(Math.abs(90 - turnAngle) < 80)
                turnAngle = 90;
            else
            if(turnAngle < 90)
                turnAngle += 80;
            else
                turnAngle -= 80;
            // With steerLimit 55 the angle stays between 35 and 145.
            if(turnAngle < 90 - steerLimit)
                turnAngle = 90 - steerLimit;
            else
            if(turnAngle > 90 + steerLimit)
                turnAngle = 90 + steerLimit;
        } else
        {
            // Off track, steering is locked straight.
            turnAngle = 90;
            return;
        }
    }

    private void updateSpeed()
    {
        // Height term of the next row; a rise in it since the last step takes 20000 per unit from
        // speedSquared, and a fall adds the same.
        int j = -(readTrackValue(segmentIndex + 1, 6, 1) + originY) * 5;
        int diffPitch = j - prevPitch;
        prevPitch = j;
        speedSquared += -20000 * diffPitch;
        // While racing, speedSquared never drops below 225², so the rebuilt speed is at least 225
        // << 5 = 7200.
        if(state >= 3 && state <= 4 && speedSquared < 50625)
            speedSquared = 50625;
        // Shift count is shiftBits / 2 = 5, matching the >>5 used wherever speedSquared is built.
        speed = GameResources.isqrt(speedSquared) << shiftBits / 2;
    }

    private void updatePhysics()
    {
        int alpha = 0;
        // Grows by one for every timeDivisor ms since the last direction event, raising the
        // centrifugal term until the player steers.
        if(state == 3)
            alpha = (currentTimeMs() - startClock) / timeDivisor;

        int x0 = readTrackValue(segmentIndex, 6, 0);
        int x1 = readTrackValue(segmentIndex + 1, 6, 0);
        int x2 = readTrackValue(segmentIndex + 2, 6, 0);
        int z0 = readTrackValue(segmentIndex, 6, 2);
        int z1 = readTrackValue(segmentIndex + 1, 6, 2);
        int z2 = readTrackValue(segmentIndex + 2, 6, 2);

        // Curvature: both legs between the first three row centres are scaled to length
        // forceScale, and the magnitude of their difference grows with the bend.
        int dx01 = x1 - x0;
        int dz01 = z1 - z0;
        int dx12 = x2 - x1;
        int dz12 = z2 - z1;
        int d01 = GameResources.isqrt(dx01 * dx01 + dz01 * dz01);
        int d12 = GameResources.isqrt(dx12 * dx12 + dz12 * dz12);
        int dxDir = dx12 * ( forceScale*1) / d12 - dx01 * (forceScale*1) / d01;
        int dzDir = dz12 * ( forceScale*1) / d12 - dz01 * (forceScale*1) / d01;
        int dirMag = GameResources.isqrt(dxDir * dxDir + dzDir * dzDir);
        int leg0 = atanDeg(x0, z0, x1, z1);
        int leg1 = atanDeg(x1, z1, x2, z2);

        // Bends of more than 5 in either direction set the turning flags that applyMotion uses to
        // shorten or lengthen travel.
        turningLeft = wrapValue(leg1 - leg0, -180, 360) < -5;
        turningRight = wrapValue(leg1 - leg0, -180, 360) > 5;

        // The curvature sign is set by which way the road bends, so the push goes toward the
        // outside of the curve.
        if(wrapValue(leg1 - leg0, -180, 360) > 0)
            dirMag = -dirMag;
        int centrifugal = 5 + alpha;
        // For example, centrifugal 5, dirMag 20 and speed 200000 give 250 * 5 * 20 * 200 / 200 =
        // 25000.
        int force = 250 * centrifugal * dirMag * (speed / 1000) / 200;
        int pushX = force * cosDeg(heading) / 10000;
        int baseForce = 50000;
        int pushZ = 50000 * -sinDeg(heading) / 10000;
        int drag = (baseForce * cosDeg(heading) + force * Math.abs(sinDeg(heading))) / 10000;
        int dir_x = pushZ + pushX;
        // Drag opposes the spin direction and weakens as speed grows; it is skipped at speed 0.
        if(speed != 0)
            if(spinVelocity > 0)
                dir_x -= drag * 1 / (3 + speed / 100000);
            else
                dir_x += drag * 1 / (3 + speed / 100000);
        // Steering away from 90 pushes against the lateral force, more strongly at higher speed.
        dir_x -= (90 - turnAngle) * (gravityBase + speed / 1000);
        // Torque is kept in thousandths with a carried remainder: dir_x 3000 gives 1200, so torque
        // 1 and angleFraction 200.
        int torque = (dir_x * 100 / 250 + angleFraction) / 1000;
        angleFraction = (dir_x * 100 / 250 + angleFraction) % 1000;
        spinVelocity += torque;
        heading = heading + spinVelocity * 100 / 1000 + dir_x * 10 / 0x7a120;
        // Hitting either road-edge bound stops the spin and, on first contact only, sets offTrack,
        // picks the crash frame and vibrates.
        if(heading > maxHeading)
        {
            heading = maxHeading;
            spinVelocity = 0;
            angleFraction = 0;
            if(offTrack)
                ;
            else
            {
                offTrack = true;
                offTrackTimer = offTrackTimerStart;
                Game.vibrate(100, 500);
            }
        } else
        if(heading < minHeading)
        {
            heading = minHeading;
            spinVelocity = 0;
            angleFraction = 0;
            if(offTrack)
                ;
            else
            {
                offTrack = true;
                offTrackTimer = 0;
                Game.vibrate(100, 500);
            }
        }
        // The avatar follows the new heading; the retry reset in handleKey places it without the
        // -15 offset.
        avatarX = scaleX * sinDeg(heading) / 10000 + Game.centerX;
        avatarY = scaleY * cosDeg(heading) / 10000 + Game.centerY - 15;
    }

    private void applyMotion()
    {
        int x = 1;
        // Within 30 of straight, the drag is read at angle 90 instead of the actual steering
        // angle.
        if(Math.abs(turnAngle - 90) < 30)
            x = Math.abs(cosDeg(90)) / 10000;
        else
            x = Math.abs(cosDeg(turnAngle)) / 10000;
        speed -= x;
        roughnessTotal += Math.abs(x) * 1;
        // While racing, speed rises the closer heading is to targetHeading, by 30 per unit under
        // proximityBonus, plus 2500 inside the same window drawTarget colours as a hit.
        if(state == 3)
        {
            int magnet = Math.abs(targetHeading - heading);
            speed += (proximityBonus - magnet) * 30;
            if(magnet < proximityBase + Math.abs(targetHeading)/proximityScale)
            {
                speed += 2500;
            }

        }
        // Finished or off track: brake 10000 per step. Spin decays by spinDecay while off track
        // and faster than 5, otherwise by 1 toward 0.
        if(state >= 5 || offTrack)
        {
            speed -= 0x2710;
	    if(offTrack && (Math.abs(spinVelocity) > 5))
            {
            	if (spinVelocity > 0) spinVelocity -= spinDecay; else if (spinVelocity < 0) spinVelocity += spinDecay;
            } else
            {
            	if (spinVelocity > 0) spinVelocity--; else if (spinVelocity < 0) spinVelocity++;
            }
        } else
        if(state >= 3 && state <= 4)
            speed = Math.max(speed, 225);
        // Below stallSpeed the car stops; when that happens off track during the race, timer 2
        // restarts and the race ends in state 7 with raceTime at its cap.
        if(speed < stallSpeed)
        {
            speed = 0;
            if(offTrack && (state == 3 || state == 4))
            {
                Game.startTimer(2);
                state = 7;
                raceTime = 799998;
                Game.setTimerOffset(0, 3000);
            }
        }
        speedSquared = (speed >> shiftBits / 2) * (speed >> shiftBits / 2);
        // Sideways part of the motion. The forward part below is the square root of speedSquared
        // minus its square, or 0 when the sideways part is larger.
        int slide = spinVelocity * speed / 15000;
        roughnessTotal += Math.abs(slide) / 8;
        int vRollK = 0;
        int d = speedSquared - slide * slide;
        if(d < 0)
            vRollK = 0;
        else
            vRollK = GameResources.isqrt(d) << shiftBits / 2;
        // Travel in 1/1024 units, with the previous remainder added.
        int carryOver = vRollK * 100 + speedFraction;
        if(carryOver < 0)
            carryOver = 0;
        // In a bend, heading lengthens or shortens travel by heading/800 of it, with the sign set
        // by the bend direction.
        int centrifugal = 0;
        if(turningRight)
            centrifugal = carryOver * heading / 800;
        else
        if(turningLeft)
            centrifugal = -carryOver * heading / 800;
        int travel = carryOver + centrifugal;
        // Low 10 bits carry to the next step: travel 5000 moves 4 units and keeps 904.
        speedFraction = travel & 0x3ff;
        int moveK = travel >> 10;
        int dx = readTrackValue(segmentIndex + 2, 6, 0) + originX - posX;
        int dy = readTrackValue(segmentIndex + 2, 6, 1) + originY - posY;
        int dz = readTrackValue(segmentIndex + 2, 6, 2) + originZ - posZ;
        // Movement is aimed at the centre of row segmentIndex+2 and divided by its distance, so
        // moveK is spread along that direction.
        int len = GameResources.isqrt(dx * dx + dy * dy + dz * dz);
        int deltaX1 = moveK * dx / len;
        int deltaY1 = moveK * dy / len;
        int deltaZ1 = moveK * dz / len;
        posX += (deltaX1 + fracX) / 1024;
        posY += (deltaY1 + fracY) / 1024;
        posZ += (deltaZ1 + fracZ) / 1024;
        fracX = (deltaX1 + fracX) % 1024;
        fracY = (deltaY1 + fracY) % 1024;
        fracZ = (deltaZ1 + fracZ) % 1024;
        totalDistance += moveK;
        // The final stretch starts at a fixed distance: the marker is moved to 5 rows ahead and
        // the finish check is re-armed.
        if(state == 3 && totalDistance > 51200000)
        {
            lookAhead = 5;
            state = 4;
            finishY = 0;
            pathEnded = false;
        }
        // Within 136 units of vertex 2 of row segmentIndex+2, the car moves on to the next row.
        int dxN = readTrackValue(segmentIndex + 2, 2, 0) + originX - posX;
        int dyN = readTrackValue(segmentIndex + 2, 2, 1) + originY - posY;
        int dzN = readTrackValue(segmentIndex + 2, 2, 2) + originZ - posZ;
        int near = GameResources.isqrt(dxN * dxN + dyN * dyN + dzN * dzN);
        if(near < 0x88)
            advanceSegment();
    }

    private void advanceSegment()
    {
        // Adds the height step between the two current rows to prevPitch before the index moves.
        prevPitch += readTrackValue(segmentIndex, 6, 1) - readTrackValue(segmentIndex + 1, 6, 1);
        segmentIndex++;
        lookAhead--;
        // A row whose first value equals markerCode, five rows ahead, ends the block.
        int hdr = readTrackValue(segmentIndex + 5, 0, 0);
        if(hdr == markerCode)
        {
            // The reached row's centre is added to the origin before switching, so the new block
            // is read relative to it.
            originX += readTrackValue(segmentIndex, 6, 0);
            originY += readTrackValue(segmentIndex, 6, 1);
            originZ += readTrackValue(segmentIndex, 6, 2);
            segmentIndex = 0;
            if(state <= 0)
                trackOffset = 12705;
            else
            {
                // Past the last entry, sectionIndex is pulled back so the last block repeats.
                if(sectionIndex == sectionOffsets.length)
                    sectionIndex--;
                trackOffset = sectionOffsets[sectionIndex++];
                // Every seventh block raises a checkpoint: the marker is set 4 rows ahead and
                // finishY is set to -1 until the marker is drawn.
                if(sectionIndex % (sectionOffsets.length/3) == 0 && state == 3)
                {
                    checkpointReached = true;
                    checkpointPending = true;
                    pathEnded = false;
                    lookAhead = 4;
                    finishY = -1;
                }
            }
        }
    }

    private void drawSegment(Graphics g, int i)
    {

		// Far row i: its six cross-section vertices 0 to 5 are projected, and each result is read
		// before slot 0 is reused.
		projectVertex(0, originX + readTrackValue(i, 0, 0), originY + readTrackValue(i, 0, 1), originZ + readTrackValue(i, 0, 2));
		int p0_x = getProjX(0);
		int p0_y = getProjY(0);

		projectVertex(0, originX + readTrackValue(i, 1, 0), originY + readTrackValue(i, 1, 1), originZ + readTrackValue(i, 1, 2));
		int p1_x = getProjX(0);
		int p1_y = getProjY(0);

		projectVertex(0, originX + readTrackValue(i, 2, 0), originY + readTrackValue(i, 2, 1), originZ + readTrackValue(i, 2, 2));
		int p2_x = getProjX(0);
		int p2_y = getProjY(0);

		projectVertex(0, originX + readTrackValue(i, 3, 0), originY + readTrackValue(i, 3, 1), originZ + readTrackValue(i, 3, 2));
		int p3_x = getProjX(0);
		int p3_y = getProjY(0);

		projectVertex(0, originX + readTrackValue(i, 4, 0), originY + readTrackValue(i, 4, 1), originZ + readTrackValue(i, 4, 2));
		int p4_x = getProjX(0);
		int p4_y = getProjY(0);

		projectVertex(0, originX + readTrackValue(i, 5, 0), originY + readTrackValue(i, 5, 1), originZ + readTrackValue(i, 5, 2));
		int p5_x = getProjX(0);
		int p5_y = getProjY(0);

        // Near row i-1, projected the same way.
        i--;

		projectVertex(0, originX + readTrackValue(i, 0, 0), originY + readTrackValue(i, 0, 1), originZ + readTrackValue(i, 0, 2));
		int p11_x = getProjX(0);
		int p11_y = getProjY(0);

		projectVertex(0, originX + readTrackValue(i, 1, 0), originY + readTrackValue(i, 1, 1), originZ + readTrackValue(i, 1, 2));
		int p12_x = getProjX(0);
		int p12_y = getProjY(0);

		projectVertex(0, originX + readTrackValue(i, 2, 0), originY + readTrackValue(i, 2, 1), originZ + readTrackValue(i, 2, 2));
		int p13_x = getProjX(0);
		int p13_y = getProjY(0);

		projectVertex(0, originX + readTrackValue(i, 3, 0), originY + readTrackValue(i, 3, 1), originZ + readTrackValue(i, 3, 2));
		int p14_x = getProjX(0);
		int p14_y = getProjY(0);

		projectVertex(0, originX + readTrackValue(i, 4, 0), originY + readTrackValue(i, 4, 1), originZ + readTrackValue(i, 4, 2));
		int p15_x = getProjX(0);
		int p15_y = getProjY(0);

		projectVertex(0, originX + readTrackValue(i, 5, 0), originY + readTrackValue(i, 5, 1), originZ + readTrackValue(i, 5, 2));
		int p16_x = getProjX(0);
		int p16_y = getProjY(0);

        // Set only when drawing rows segmentIndex+1 and +2, from the screen angle of the far edge.
        // An angle of 0 gives bounds 90 and (270 % 360) - 360 = -90.
        if(i == segmentIndex + 1)
        {
            maxHeading = (atanDeg(p0_x, p0_y, p5_x, p5_y) + 90) % 360;
            minHeading = (atanDeg(p0_x, p0_y, p5_x, p5_y) - 90 + 360) % 360 - 360;
        }
        int dx = originX + readTrackValue(i, 6, 0) - posX;
        int dz = originZ + readTrackValue(i, 6, 2) - posZ;
        // Shading depends on the horizontal distance to the row centre divided by 6; at rib 100,
        // l0 = 55 * 100 / 100 + 35 = 90 and r0 = -11 + 34 = 23.
        int rib = GameResources.isqrt(dx * dx + dz * dz) / 6;
        int l0 = ribTintA * rib / 100 + ribBaseA;
        int l1 = ribTintB * rib / 100 + ribBaseB;
        int l2 = ribTintC * rib / 100 + ribBaseC;
        int l3 = ribTintD * rib / 100 + ribBaseD;
        int l4 = ribTintE * rib / 100 + ribBaseE;
        int r0 = ribOffsetA * rib / 100 + ribLevelA;
        int r1 = ribOffsetB * rib / 100 + ribLevelB;
        int r2 = ribOffsetC * rib / 100 + ribLevelC;
        int r3 = ribOffsetD * rib / 100 + ribLevelD;
        int r4 = ribOffsetE * rib / 100 + ribLevelE;

        g.setColor(hsvToRgb(roadRed, l3, r3));
        // Side walls are filled only where the near row lies lower on screen than the far row.
        if(p11_y >= p0_y)
            g.fillRect(0, p0_y, Math.max(p0_x, p11_x), p11_y - p0_y);
        if(p16_y >= p5_y)
        {
            int x = Math.min(p5_x, p16_x);
            g.fillRect(x, p5_y, screenWidth - x, p16_y - p5_y);
        }
        // The banner goes one row beyond the marker and is drawn before the road, so the road
        // strip can cover its base.
        if(!pathEnded && i == segmentIndex + lookAhead)
            drawSegmentSide(g, i + 1, !checkpointReached);
        // Five bands between neighbouring vertices, two triangles each, each band shaded with its
        // own pair of values.
        g.setColor(hsvToRgb(roadRed, l0, r0));
        g.fillTriangle(p1_x, p1_y, p0_x, p0_y, p11_x, p11_y);
        g.fillTriangle(p1_x, p1_y, p11_x, p11_y, p12_x, p12_y);
        g.setColor(hsvToRgb(roadRed, l1, r1));
        g.fillTriangle(p1_x, p1_y, p2_x, p2_y, p12_x, p12_y);
        g.fillTriangle(p13_x, p13_y, p2_x, p2_y, p12_x, p12_y);
        g.setColor(hsvToRgb(roadRed, l2, r2));
        g.fillTriangle(p2_x, p2_y, p3_x, p3_y, p13_x, p13_y);
        g.fillTriangle(p14_x, p14_y, p3_x, p3_y, p13_x, p13_y);
        g.setColor(hsvToRgb(roadRed, l3, r3));
        g.fillTriangle(p3_x, p3_y, p4_x, p4_y, p14_x, p14_y);
        g.fillTriangle(p15_x, p15_y, p4_x, p4_y, p14_x, p14_y);
        g.setColor(hsvToRgb(roadRed, l4, r4));
        g.fillTriangle(p5_x, p5_y, p16_x, p16_y, p15_x, p15_y);
        g.fillTriangle(p5_x, p5_y, p4_x, p4_y, p15_x, p15_y);
        g.setColor(lineColor);
        // Cross lines appear on odd rows only, giving alternating stripes.
        if(i % 2 == 1)
        {
            g.drawLine(p0_x, p0_y, p1_x, p1_y);
            g.drawLine(p1_x, p1_y, p2_x, p2_y);
            g.drawLine(p2_x, p2_y, p3_x, p3_y);
            g.drawLine(p3_x, p3_y, p4_x, p4_y);
            g.drawLine(p4_x, p4_y, p5_x, p5_y);
        }
        g.drawLine(p0_x, p0_y, p11_x, p11_y);
        g.drawLine(p5_x, p5_y, p16_x, p16_y);
        if(!pathEnded)
        {
            // The marker row's cross line is recoloured and its middle vertex becomes finishY; the
            // early return skips the pathEnded check below.
            if(i == segmentIndex + lookAhead)
            {
                if(checkpointReached)
                    g.setColor(markerColorOn);
                else
                    g.setColor(markerColorOff);
                g.drawLine(p0_x, p0_y, p1_x, p1_y);
                g.drawLine(p1_x, p1_y, p2_x, p2_y);
                g.drawLine(p2_x, p2_y, p3_x, p3_y);
                g.drawLine(p3_x, p3_y, p4_x, p4_y);
                g.drawLine(p4_x, p4_y, p5_x, p5_y);
                finishY = p2_y;
                return;
            }
            // Once lookAhead goes negative, marker drawing stops and the checkpoint colour clears.
            if(lookAhead < 0)
            {
                pathEnded = true;
                checkpointReached = false;
            }
        }
    }

    private void drawSegmentSide(Graphics g, int i, boolean flag)
    {
        int p0_x = readTrackValue(i, 0, 0) + originX;
        int p0_y = readTrackValue(i, 0, 1) + originY;
        int p0_z = readTrackValue(i, 0, 2) + originZ;
        int p5_x = readTrackValue(i, 5, 0) + originX;
        int p5_y = readTrackValue(i, 5, 1) + originY;
        int p5_z = readTrackValue(i, 5, 2) + originZ;
        // Posts stand a quarter of the road width beyond each edge; with p0_x 100 and p5_x -100
        // they land at 150 and -150.
        int p11_x = (p0_x - p5_x) / 4 + p0_x;
        int p11_y = (p0_y - p5_y) / 4 + p0_y;
        int p11_z = (p0_z - p5_z) / 4 + p0_z;
        int p16_x = (p5_x - p0_x) / 4 + p5_x;
        int p16_y = (p5_y - p0_y) / 4 + p5_y;
        int p16_z = (p5_z - p0_z) / 4 + p5_z;

        // Slots 0 and 3 are post feet; slots 2, 4 and 5 are raised 80, 50 and 80 units in y.
        projectVertex(0, p11_x, p11_y, p11_z);
        projectVertex(2, p11_x, p11_y - 80, p11_z);
        projectVertex(3, p16_x, p16_y, p16_z);
        projectVertex(4, p16_x, p16_y - 50, p16_z);
        projectVertex(5, p16_x, p16_y - 80, p16_z);

        int min = (getProjY(2) + getProjY(5)) / 2;
        int xCut1 = (getProjX(0) + getProjX(2)) / 2;
        int xCut2 = (getProjX(3) + getProjX(5)) / 2;
        // The banner spans between the posts; flag picks stripes, and drawSegment passes false
        // after a checkpoint.
        if(flag)
            Game.drawStripes(g, xCut1, min, xCut2 - xCut1, getProjY(4) - getProjY(5));
        else
        {
            g.setColor(shadowColor);
            g.fillRect(xCut1, min, xCut2 - xCut1, getProjY(4) - getProjY(5));
        }
        g.setColor(Game.colorBlack);
        g.drawLine(getProjX(0), getProjY(0), getProjX(2), min);
        g.drawLine(getProjX(3), getProjY(3), getProjX(5), min);
    }

    /**
     * Tuning values shared by the physics and drawing code; they are public and static, so
     * changing one affects every RaceScreen.
     */
    public static int shiftBits = 10;
    public static int timeDivisor = 8000;
    public static int forceScale = 150;
    public static int gravityBase = 120;
    public static int spinDecay = 4;

    /**
     * offTrackTimerStart is the crash frame for the right bound. finalFrame is the heading frame
     * shown on a good final result. A speed below stallSpeed stops the car.
     */
    public static int offTrackTimerStart = 16;
    public static int finalFrame = 17;
    public static int stallSpeed = 8192;

    /**
     * Value in a row's first slot that marks the end of a track block.
     */
    public static int markerCode = 1234;

    /**
     * Per-band shading: each band's two values start from a base and change with the row distance
     * rib, in percent.
     */
    public static int ribTintA = 55;
    public static int ribTintB = 44;
    public static int ribTintC = 32;
    public static int ribTintD = 20;
    public static int ribTintE = 8;
    public static int ribBaseA = 35;
    public static int ribBaseB = 46;
    public static int ribBaseC = 58;
    public static int ribBaseD = 70;
    public static int ribBaseE = 82;
    public static int ribOffsetA = -11;
    public static int ribOffsetB = -9;
    public static int ribOffsetC = -7;
    public static int ribOffsetD = -5;
    public static int ribOffsetE = -3;
    public static int ribLevelA = 34;
    public static int ribLevelB = 32;
    public static int ribLevelC = 30;
    public static int ribLevelD = 28;
    public static int ribLevelE = 26;
    /**
     * Target scoring: proximityBonus sets the speed gain or loss, and proximityBase plus
     * |targetHeading|/proximityScale is the hit window.
     */
    public static int proximityBonus = 20;
    public static int proximityBase = 5;
    public static int proximityScale = 8;
    public static int steerLimit = 55;
    public static int slowFactor = 2;
    public static int dotRadius = 3;
    public static int hitRed = 120;
    public static int dotGreen = 50;
    public static int dotBlue = 100;
    public static int dotDivisor = 3;
    public static int roadRed = 240;
    public static int missRed = 50;
    public static int lineColor = 3684408;
    public static int markerColorOff = 11141120;
    public static int markerColorOn = 11184810;
    public static int shadowColor = 4473924;

    private void updateState()
    {
        avatarVisible = false;
        badgesVisible = false;
        if(state == 0)
        {
            // After 1666 ms of intro, the car drops in from below the screen along a curve with
            // constant acceleration in t.
            if(progress > 1666)
            {
                int len = avatarY - avatarSprite.height / 2;
                len -= screenHeight;
                len += 2;
                int a = -2 * len * 1000000 / 11111111;
                int v0 = 2 * len * 1000000 / 3333;
                int t = progress - 1666;
                int deltaLen = v0 * t + a * t * t / 2;
                len = Game.screenHeight + deltaLen / 1000000;
                avatarSprite.setCurrentFrame(18);
                avatarSprite.setCurrentFrame(20);
                avatarSprite.setPosition(avatarX - avatarSprite.width / 2, 4 * len / 5);
                avatarVisible = true;
                // Blink frames alternate out of step: blinkCounter 0, 1, 2, 3 gives A frames 0, 0,
                // 1, 1 and B frames 0, 1, 1, 0.
                blinkSpriteA.setCurrentFrame(blinkCounter / 2 % 2);
                blinkSpriteA.setPosition(avatarSprite.x + avatarSprite.width / 2 - blinkSpriteA.width / 2 - 0, avatarSprite.y + avatarSprite.height / 2 - blinkSpriteA.height / 2 + 10);
                blinkSpriteB.setCurrentFrame((blinkCounter + 1) / 2 % 2);
                blinkSpriteB.setPosition(avatarSprite.x + avatarSprite.width / 2 - blinkSpriteB.width / 2 - -25, avatarSprite.y + avatarSprite.height / 2 - blinkSpriteB.height / 2 + 2);
                badgesVisible = true;
            }
        } else
        {
            // Heading picks one of 17 frames: after clamping to ±116, heading/13 + 8 is kept
            // between 0 and 16. Heading 52 gives 12, frame 13; heading -116 gives 0, frame 1.
            int valueHeading = heading;
            if (valueHeading >= 117) valueHeading = 116;
            if (valueHeading <= -117) valueHeading = -116;
            int n = Math.max(0, valueHeading/13+8);
            n = Math.min(n, 16);

            // Display time is 75% of raceTime, capped at 599999.
            int tmrMs = (raceTime + raceTimeBase) * 75/100;
            if(tmrMs > 60*10000 - 1) tmrMs = 60*10000 - 1;
            if(offTrack) avatarSprite.setCurrentFrame(offTrackTimer); else
            if(state <= 2) avatarSprite.setCurrentFrame(20);
            else
            {
                // A good second run shows the finalFrame+1 frame on the results screen.
                if(state == 6 && tmrMs < 88000 && retries == 1) n = finalFrame;
                avatarSprite.setCurrentFrame(n + 1);
            }
            int avX = avatarX - avatarSprite.width / 2;
            System.out.println(new StringBuffer().append("startX = ").append(avX).toString());
            // Squeezes the x position toward 38 by a factor of 132/178.
            avX = avX - 38;
            avX = avX * 132/178;
            avX = avX + 38;
            avatarSprite.setPosition(avX, 4 * (avatarY - avatarSprite.height / 2) / 5);

            avatarVisible = true;
            if(state == 2)
            {
                blinkSpriteA.setCurrentFrame(blinkCounter / 2 % 2);
                blinkSpriteA.setPosition(avatarX - blinkSpriteA.width / 2 - 0, 4 * (avatarY - blinkSpriteA.height / 2 + 10) / 5);
                blinkSpriteB.setCurrentFrame((blinkCounter + 1) / 2 % 2);
                blinkSpriteB.setPosition(avatarSprite.x + avatarSprite.width / 2 - blinkSpriteB.width / 2 - -25, avatarSprite.y + avatarSprite.height / 2 - blinkSpriteB.height / 2 + 2);
                badgesVisible = true;
            }
            if(avatarY > peakY)
                peakY = avatarY;
            // Transitions fire when the drawn marker passes above peakY or when lookAhead goes
            // negative. While finishY is still 0 or -1, only lookAhead can trigger them.
            if(peakY < finishY || lookAhead < 0)
            {
                // Marker passed while waiting: the race starts, timer 0 runs 3000 ms for the start
                // message, and the return skips the checks below.
                if(state == 2)
                {
                    state = 3;
                    startClock = currentTimeMs();
                    if(Game.soundAvailable)
                        playSoundOn(Game.checkpointSoundId, false);
                    Game.setTimerOffset(0, 3000);
                    return;
                }
                // First pass after a checkpoint: timer 1 shows the split for 3000 ms. The split is
                // the total race time so far, and it becomes the stored best if it is faster or
                // none was stored.
                if(state == 3 && checkpointPending)
                {
                    checkpointPending = false;
                    if(Game.soundAvailable)
                        playSoundOn(Game.checkpointSoundId, false);
                    Game.setTimerOffset(1, 3000);
                    raceTimeSnapshot = raceTime;
                    lapIndex++;
                    previousTime = lapTimes[lapIndex];
                    int lapMs = raceTimeSnapshot * 75/100;
                    if(lapMs < previousTime || previousTime == 0)
                    {
                        lapTimes[lapIndex] = lapMs;
                        return;
                    }
                } else
                if(state == 4)
                {
                    Game.startTimer(2);
                    state = 5;
                    Game.setTimerOffset(0, 3000);
                    return;
                }
            }
        }
    }

    private void drawSprites(Graphics g)
    {
        if(avatarVisible)
            avatarSprite.drawSprite(g);
        if(badgesVisible)
        {
            blinkSpriteA.drawSprite(g);
            blinkSpriteB.drawSprite(g);
        }
    }

    private void drawSpeedBar(Graphics g)
    {
    	int diff = difficulty;
    	// Converts the drag summed since the last paint into a percentage per step, then resets
    	// the sums; with no new steps the last value is reused.
    	if (roughnessSamples > 0)
    	{
        	diff = roughnessTotal*100/(3000*roughnessSamples);
        	difficulty = diff;
        	roughnessTotal = 0;
        	roughnessSamples = 0;
        }
        int n = 0;
        // The bar fills with speed and empties with roughness: speed 600000 at 0% gives 50, and
        // the value is capped at 100.
        if(state >= 2)
        	n = (speed * Math.max(0, (100 - diff))) / 1200000;
        Game.drawHud(g, raceTime*75/100, n > 100 ? 100 : n, state == 0, progress, 2500);
    }

    private void updateMessage()
    {
        // Timer 0 gets its 1200 ms offset only once per start wait.
        if(state == 2 && !introShown)
        {
            Game.setTimerOffset(0, 1200);
            introShown = true;
        }
        messageId = 0;
        titleId = 0;
        switch(state)
        {
		case 2:
			// The prompt changes once timer 0 has been started by a press, and also differs
			// between the first run and the retry.
			if(Game.checkTimer(0))
			{
				messageId = 220;
			} else
			if(retries == 0)
			{
				messageId = 222;
			} else
			{
				messageId = 223;
			}
			break;

        case 3:
            // The start message shows until timer 0 runs out and then stays hidden.
            if(Game.checkTimer(0) || startAcknowledged)
                startAcknowledged = true;
            else
                messageId = 214;
            // While timer 1 runs after a checkpoint, the title shows the checkpoint number and the
            // message shows the difference from the stored split.
            if(!Game.checkTimer(1))
            {
            	int tmp = raceTimeSnapshot * 75/100;
                titleId = 225;
                int base = GameResources.readOffsetEntry(102, titleId);
                final int len = GameResources.getStringLength(base);
                // The title's last character becomes the checkpoint number: 49 + 0 is '1' for the
                // first.
                Game.textBuffer[base+len-1] = (byte)(lapIndex + 49);
                if(previousTime != 0)
                {
                    int diffTime = tmp - previousTime;
                    int opos = GameResources.readOffsetEntry(102, 216);
                    if(diffTime < 0)
                    {
                        Game.textBuffer[opos++] = 45;// '-'
                        diffTime = -diffTime;
                    } else
                    {
                        Game.textBuffer[opos++] = 43;// '+'
                    }
                    // Digits are written as ASCII after the sign; diffTime 12340 becomes "+12:34"
                    // and ends with a 0 byte.
                    Game.textBuffer[opos++] = (byte)(48 + (diffTime / 10000) % 6);
                    Game.textBuffer[opos++] = (byte)(48 + (diffTime / 1000) % 10);
                    Game.textBuffer[opos++] = 58;// ':'
                    Game.textBuffer[opos++] = (byte)(48 + (diffTime / 100) % 10);
                    Game.textBuffer[opos++] = (byte)(48 + (diffTime / 10) % 10);
                    Game.textBuffer[opos] = 0;
                    messageId = 216;
                }
            }
            break;

        case 5:
        case 7:
            // When timer 0 runs out, the results state begins; after a retry, a combined time
            // under 88000 plays the happy sound and any other time the sad one.
            if(Game.checkTimer(0))
            {
                state = 6;
                if(retries == 1)
                {
                	int tmp = (raceTime + raceTimeBase) * 75/100;
                	if(tmp > 60*10000 - 1) tmp = 60*10000 - 1;
                    if(tmp < 88000)
                    {
                        if(Game.soundAvailable)
                            playSoundOn(Game.happySoundId, false);
                    } else
                    if(Game.soundAvailable)
                        playSoundOn(Game.sadSoundId, false);
                }
            } else
            {
                // Until then, state 7 and state 5 each show their own message.
                if(state == 7)
                {
                    messageId = 226;
                    return;
                } else
                {
                    messageId = 224;
                    return;
                }
            }
            break;

        case 6:
            // After a retry, the combined time is written into the results title at offset 7.
            if(retries < 1)
            {
                messageId = 213;
                break;
            } else
            {
                titleId = 227;
                int scPosition = GameResources.readOffsetEntry(102, titleId);
                int tmp = (raceTime + raceTimeBase) * 75/100;
                if(tmp > 60*10000 - 1) tmp = 60*10000 - 1;
                Game.formatClock(scPosition + 7, tmp);
            }
            messageId = 213;
            break;
        }
    }

    private void drawMessage(Graphics g)
    {
        drawLabel(g, Game.centerX, Game.screenHeight * 1 / 3, titleId, messageId, 1);
        Game.checkTimer(2);
        
        // The bar runs forward during play and backward from 2500 in the end states.
        if(state != 6 && state != 5 && state != 7)
        {
            Game.drawProgress(g, state == 0, getTimerDelta(2), 2500);
            return;
        } else
        {
            Game.drawProgress(g, true, (2500 - getTimerDelta(2)), 2500);
            return;
        }
    }


    private int readTrackValue(int segmentOffset, int vertexIndex, int componentIndex)
    {
        // Each row holds 21 shorts, 7 vertices of x, y and z: row 2, vertex 6, y is index 2 * 21 +
        // 6 * 3 + 1 = 61 after trackOffset. Vertices 0 to 5 form the drawn cross-section, and
        // vertex 6 is the centre used for motion and the camera.
        return GameResources.readShort(Game.textBuffer, trackOffset, segmentOffset * 21 + vertexIndex * 3 + componentIndex);
    }


}
