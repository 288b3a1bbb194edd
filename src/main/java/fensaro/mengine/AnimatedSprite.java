package fensaro.mengine;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite whose frames and per-frame offsets come from packed resource tables.
 */
public final class AnimatedSprite extends SpriteBase {
    private int currentAnimation;
    /**
     * Bit 0x2 makes the animation loop; without it the sprite hides after its last step. setSize
     * and setAnimation reset it to 1.
     */
    private int flags;
    /**
     * Pairs of (end time in ms, frame index); frameStep indexes the pair's first entry.
     */
    private int[] frameTable;
    private int frameTimer;
    private int frameStep;
    protected Image[] frames;
    protected int[] frameData;
    protected int frameTotal;
    protected int currentFrame;

    /**
     * Creates a sprite bound to an animation record.
     *
     * @param animationId Animation identifier.
     */
    public AnimatedSprite(final int animationId) {
        this.setAnimation(animationId);
    }

    /**
     * Sets the sprite size and resets the current frame and flags.
     *
     * @param width Sprite width.
     * @param height Sprite height.
     */
    public final void setSize(final int width, final int height) {
        super.setSize(width, height);
        this.setCurrentFrame(0);
        this.flags = 1;
    }

    /**
     * Loads the frame list and header metadata for the requested animation.
     *
     * @param animationId Animation identifier.
     */
    public final void setAnimation(final int animationId) {
        // Width and height are unsigned header bytes 6 and 7, so each is 0 to 255; they are set
        // even when the animation has no images.
        final Image[] animationImages = GameResources.getImageGroup(animationId);
        final int animationOffset = GameResources.readOffsetEntry(636, animationId);
        super.setSize(GameResources.readUnsignedByteAt(animationOffset + 6), GameResources.readUnsignedByteAt(animationOffset + 7));

        if (animationImages != null) {
            this.currentAnimation = animationId;
            this.setFrames(animationImages, true);
        } else {
            this.currentAnimation = -1;
        }

        this.setCurrentFrame(0);
        this.flags = 1;
    }

    /**
     * Returns the current frame index.
     *
     * @return Current frame index.
     */
    public final int getCurrentFrame() {
        return this.currentFrame;
    }

    /**
     * Sets the current frame index.
     *
     * @param frameIndex Frame index to activate.
     */
    public final void setCurrentFrame(final int frameIndex) {
        this.currentFrame = frameIndex;
    }

    /**
     * Resets animation timing state back to the first frame.
     */
    public final void resetTimer() {
        this.frameTimer = 0;
        this.frameStep = 0;
    }

    /**
     * Advances the animation timeline using the current elapsed time.
     *
     * @param deltaTime Elapsed time in milliseconds.
     */
    public final void updateAnimation(final int deltaTime) {
        // frameTimer is not reset between pairs, so durations are cumulative: with {100, 0, 250,
        // 1} frame 0 shows until 100 ms and frame 1 until 250 ms. The check runs before adding
        // deltaTime, so a step change shows on the next call.
        final int frameDuration = this.frameTable[this.frameStep];

        if (this.frameTimer >= frameDuration) {
            // On the last pair the animation either restarts or hides the sprite.
            if (this.frameTable.length - this.frameStep == 2) {
                if ((this.flags & 0x2) != 0x0) {
                    this.resetTimer();
                    return;
                }
                this.setVisible(false);
                return;
            } else {
                this.frameStep += 2;
            }
        }
        this.frameTimer += deltaTime;
    }

    /**
     * Only called from setAnimation with singleFrames true, so frameTotal ends as frames.length.
     */
    private void setFrames(final Image[] frames, final boolean singleFrames) {
        this.frames = frames;
        final int frameCount = frames.length;
        boolean tiled = true;
        if (singleFrames) {
            tiled = false;
        }

        this.frameTotal = 0;
        if (this.currentAnimation == -1) {
            for (int i = 0; i < frameCount; ++i) {
                final int imageWidth = frames[i].getWidth();
                final int imageHeight = frames[i].getHeight();

                if (tiled) {
                    final int columns = imageWidth / width;
                    final int rows = imageHeight / height;
                    this.frameTotal += columns * rows;
                } else if (singleFrames) {
                    ++this.frameTotal;
                } else {
                    this.frameData[3 * i + 1] = -1;
                }
            }
        }

        if (tiled) {
            return;
        }

        if (singleFrames) {
            this.frameTotal = frames.length;
        }
    }

    /**
     * Draws the current sprite state to the provided graphics context.
     *
     * @param graphics Target graphics context.
     */
    public final void drawSprite(final Graphics graphics) {
        if (!this.visible) {
            return;
        }

        final int clipX = GameResources.clipX(graphics);
        final int clipY = GameResources.clipY(graphics);
        final int clipWidth = GameResources.clipWidth(graphics);
        final int clipHeight = GameResources.clipHeight(graphics);

        // Culling uses x, y, width and height only, not the per-frame offsets.
        if (this.x + this.width < clipX || this.y + this.height < clipY || this.x >= clipX + clipWidth || this.y >= clipY + clipHeight) {
            return;
        }

        if (this.frames == null) {
            return;
        }

        // Timing advances only while the sprite is drawn, using the canvas frame delta.
        if (this.frameTable != null) {
            this.setCurrentFrame(this.frameTable[this.frameStep + 1]);
            this.updateAnimation(GameCanvas.deltaTime);
        }

        final int animationOffset = GameResources.readOffsetEntry(636, this.currentAnimation);
        // The frame record index is the short at header byte 1 plus currentFrame; each record
        // holds signed x and y offsets in bytes 0 and 1 and transform flags in byte 2.
        final int frameOffset = GameResources.readOffsetEntry(708, GameResources.readShortAt(animationOffset + 1) + this.currentFrame);
        boolean transformed = false;
        int transform = 0;

        if (this.currentAnimation != -1) {
            final byte frameFlags = GameResources.readByteAt(frameOffset + 2);

            transformed = frameFlags != 0x0;
            if ((frameFlags & 3) != 0x0) {
                // Maps the rotation bits 1, 2 and 3 to the transforms 6, 3 and 5
                transform = 44 >> (frameFlags & 3) & 7;
            }
            // Bit 8 toggles transform bit 0 and bit 4 toggles bit 1; both with no rotation give 3.
            if ((frameFlags & 8) != 0x0) {
                transform = (transform ^ 1) & 7;
            }
            if ((frameFlags & 0x4) != 0x0) {
                transform = (transform ^ 2) & 7;
            }
        }

        final Image frame = this.frames[this.currentFrame];

        final int frameWidth = frame.getWidth();
        final int frameHeight = frame.getHeight();

        final byte offsetX = GameResources.readByteAt(frameOffset);
        final byte offsetY = GameResources.readByteAt(frameOffset + 1);
        if (transformed && transform != 0) {
            graphics.drawRegion(frame, 0, 0, frameWidth, frameHeight, transform, x + offsetX, y + offsetY, Graphics.LEFT | Graphics.TOP);
        } else {
            graphics.drawImage(frame, x + offsetX, y + offsetY, Graphics.LEFT | Graphics.TOP);
        }
    }
}
