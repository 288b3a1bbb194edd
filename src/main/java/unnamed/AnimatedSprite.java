/*
 * Draws an actor from a set of images loaded by resource id, with per-frame offsets and a
 * transform read from GameData tables. The constructor's setFrame loads the images and reads a
 * size from the resource's table 624 entry, which paint and getCenterY then use as width and
 * height. Each paint culls against the clip and may step a (time, frame) sequence through advance.
 * It then draws the current frame with drawImage, or with drawRegion when the frame's flag byte
 * calls for a transform.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite extends Actor
{
        public AnimatedSprite( int resourceId )
        {
                setFrame( resourceId );
        }

        /**
         * Overriding Actor's setTarget means a size change also rewinds to frame 0 and sets flags
         * back to 1, which clears bit 2 and so turns off looping in advance.
         */
        public final void setTarget( int x, int y )
        {
                super.setTarget( x, y );
                frameIndex = 0;
                flags = 1;
        }

        /**
         * The two shorts at bytes 6 and 8 of the resource's table 624 entry become the size, and
         * super.setTarget is called directly so the override's reset is not also run. A null image
         * set leaves resourceId at -1 and setFrames is not called, so paint has no frames to draw.
         */
        private void setFrame( int frameIndex )
        {
                Image[] frames = GameData.loadImages( frameIndex );

                int entryOffset = GameData.getEntryOffset( 624, frameIndex );

                super.setTarget
                (
                        GameData.readShort( entryOffset + 6 ),
                        GameData.readShort( entryOffset + 8 )
                );

                if ( frames != null )
                {
                        resourceId = frameIndex;
                        setFrames( frames, true );
                }
                else
                {
                        resourceId = -1;
                }

                this.frameIndex = 0;
                flags = 1;
        }

        /**
         * Integer division rounds down, so with y 10 and a height of 31 this returns 10 + 15 = 25.
         */
        public final int getCenterY()
        {
                return y + targetY / 2;
        }
        
        private void resetSequence()
        {
                timer = 0;
                sequenceIndex = 0;
        }

        /**
         * sequence holds (time, frame) pairs, with the time at an even index and the frame after
         * it. timer is not reset between pairs, so each time is compared with the total elapsed:
         * for {100, 0, 250, 1} the second pair starts once timer reaches 100, and the end comes at
         * 250.
         */
        private void advance( int frameTime )
        {
                int thisStepTime = sequence[ sequenceIndex ];

                if ( timer >= thisStepTime )
                {
                        int sequenceSize = sequence.length;

                        // Two entries left means the current pair is the last, for example index 4
                        // in a length-6 sequence; bit 2 of flags restarts from the first pair,
                        // otherwise clearing hasTarget stops paint from drawing.
                        if ( sequenceSize - sequenceIndex == 2 )
                        {
                                if ( ( flags & 2 ) != 0 )
                                {
                                        resetSequence();
                                        return;
                                }

                                super.hasTarget = false;
                                return;
                        }
                        else
                        {
                                sequenceIndex += 2;
                        }
                }

                timer += frameTime;
        }

        /**
         * When b is false, each image is counted as a sheet cut into cells of the sprite size;
         * when b is true, each image is one frame. The counting loop only runs when resourceId is
         * -1.
         */
        private void setFrames( Image[] frames, boolean b )
        {
                this.frames = frames;

                int foo = frames.length;
                int usesExternalFrameData = b == false ? 1 : 0;

                frameCount = 0;

                if ( resourceId == -1 )
                {
                        for ( int i = 0; i < foo; ++i )
                        {
                                int width  = frames[ i ].getWidth();
                                int height = frames[ i ].getHeight();

                                if ( usesExternalFrameData != 0 )
                                {
                                        // A 64 x 32 sheet with a 16 x 16 sprite adds 4 * 2 = 8
                                        // frames.
                                        frameCount += ( width / targetX ) * ( height / targetY );
                                }
                                else if ( b )
                                {
                                        ++frameCount;
                                }
                                else
                                {
                                        frameData[ i * 3 + 1 ] = -1;
                                }
                        }
                }

                if ( usesExternalFrameData != 0 )
                {
                        return;
                }

                if ( b )
                {
                        frameCount = frames.length;
                }
        }

        public final void paint( Graphics g )
        {
                if ( super.hasTarget )
                {
                        int clipX = GameData.getClipX( g );
                        int clipY = GameData.getClipY( g );
                        int clipW = GameData.getClipWidth();
                        int clipH = GameData.getClipHeight();

                        // Skips drawing when the box from x, y to x + targetX, y + targetY lies
                        // entirely to one side of the clip rectangle.
                        if ( x + targetX < clipX || y + targetY < clipY || x >= clipX + clipW || y >= clipY + clipH )
                        {
                                return;
                        }

                        if ( frames != null )
                        {
                                if ( sequence != null )
                                {
                                        frameIndex = sequence[ sequenceIndex + 1 ];
                                        advance( GameCanvas.frameTime );
                                }

                                // The frame's table 692 entry is the index read at byte 1 of the
                                // resource's table 624 entry plus frameIndex; it holds dx, dy and
                                // a flag byte at bytes 0, 1 and 2.
                                int offset     = GameData.getEntryOffset( 692, GameData.readIndex( GameData.getEntryOffset( 624, resourceId ) + 1 ) + frameIndex );
                                int dx         = 0;
                                int dy         = 0;
                                int mirror     = 0;
                                int mirrorFlip = 0;
                                int repeats    = 1;

                                if ( resourceId != -1 )
                                {
                                        // derive the drawRegion transform from the frame's flag byte
                                        byte foo = GameData.readByte( offset + 2 );
                                        mirror = foo != 0 ? 1 : 0;

                                        // The low two bits pick a three-bit value packed into 44:
                                        // 1 gives 6, 2 gives 3, 3 gives 5. Flag bits 8 and 4 then
                                        // toggle bits 1 and 2 of that value.
                                        if ( ( foo & 3 ) != 0 )
                                        {
                                                mirrorFlip = ( 44 >> ( foo & 3 ) ) & 7;
                                        }

                                        if ( ( foo & 8 ) != 0 )
                                        {
                                                mirrorFlip = ( mirrorFlip ^ 1 ) & 7;
                                        }

                                        if ( ( foo & 4 ) != 0 )
                                        {
                                                mirrorFlip = ( mirrorFlip ^ 2 ) & 7;
                                        }
                                }

                                int w = frames[ frameIndex ].getWidth();
                                int h = frames[ frameIndex ].getHeight();

                                dx = GameData.readByte( offset );
                                dy = GameData.readByte( offset + 1 );

                                // A flag byte such as 16, with none of bits 1 to 8 set, is nonzero
                                // but yields transform 0 and still draws through drawImage.
                                if ( mirror != 0 && mirrorFlip != 0 )
                                {
                                        while ( repeats > 0 )
                                        {
                                                // Anchor 20 is Graphics.TOP | LEFT, so x + dx, y +
                                                // dy is the top-left corner; repeats starts at 1, so
                                                // this runs once.
                                                g.drawRegion( frames[ frameIndex ], 0, 0, w, h, mirrorFlip, x + dx, y + dy, 20 );
                                                --repeats;
                                        }
                                }
                                else
                                {
                                        g.drawImage( frames[ frameIndex ], x - 0 + dx, y - 0 + dy, 20 );
                                }
                        }
                }
        }

        private int resourceId;

        public Image[] frames;
        public int[] frameData;
        public int frameCount;
        public int frameIndex;
        private int flags;
        private int timer;
        private int[] sequence;
        private int sequenceIndex;
}
