import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Sprite. Wraps an animated image and draws it on screen. It also has
 * facilities to update its velocity, position and bounding box if collisions are to be
 * evaluated
 *
 */
public class SpriteLoader {

    protected int flags; // script flags; bit 1 makes script steps add to the velocity
    protected byte[] script; // movement script: triples of (tick, velocityX, velocityY)
    protected int scriptStep; // current step of script
    protected int scriptTick; // number of ticks since last script step
    protected int loopsDone; // total number of times the script has been played out
    protected int maxLoops; // stop script after this many loops
    public static byte FLIP_NONE = 0, FLIP_X = 1;
    public static byte ROTATE_0 = 0, ROTATE_90 = 1, ROTATE_180 = 2, ROTATE_270 = 3;
    public int fixedFrame = -1;
    public int posX; // position on the map
    public int posY;
    public int frameWidth; //width of a single frame
    public int frameHeight; // height of a single frame
    public int hitLeft; // extent of the bounding box left of posX
    public int hitTop; // extent of the bounding box above posY
    public int hitRight; // extent of the bounding box right of posX
    public int hitBottom; // extent of the bounding box below posY
    public int anchorX; // offset relative to (posX,posY)
    public int anchorY;
    public int velocityX;  // horizontal velocity
    public int velocityY;  // vertical velocity
    public int startVelX = 2;  // starting horizontal velocity
    public int startVelY = 2;  // starting vertical velocity
    public int speed = 2;
    public int autoStopTime = -1; // if set, sprite can only stay alive for this many update ticks
    public int elapsedTicks = 0; // number of ticks since sprite was started
    public boolean visible; // only when true sprite is drawn
    public boolean flipped; // if true, facing follows the vertical instead of the horizontal velocity
    public Object userData; // free slot for associated data
    protected int orientation; // flip X / rotate
    protected int transform; // rotating or flip
    private short[] frameData; // 2D matrix of frames: one frame per row
    protected short startX;  // starting horizontal position
    protected short startY;  // starting vertical position
    public int repeatCount = 1;  // times to play animation before stopping
    public byte sequenceFlags; // flags for end of animation sequence
    private int frameCount = 1;  //number of frames, ie. rows in matrix
    private int currentFrame;
    private int repeatsDone; // times animation has been played out
    private boolean animating;
    public boolean reversed;
    public int points = 100; // scale of 100
    public byte lives = 1; // zero marks the sprite as inactive
    public static int clipRight, clipBottom;
    protected boolean running = false;
    public int ticks;
    /**
     * Templates are indexed in load order and hold the image data that instances share.
     */
    private static SpriteLoader[] templates;
    private static int loadIndex;

    public SpriteLoader() {
    }

    /**
     * Copy constructor
     * @param s source SpriteLoader
     */
    public SpriteLoader(SpriteLoader s) {
        // The movement script, fixedFrame, animation state and running state are not copied, so
        // the copy starts stopped with no script.
        lives = s.lives;
        posX = s.posX; posY = s.posY; velocityX = s.velocityX; velocityY = s.velocityY;
        startX = s.startX; startY = s.startY;// initial position
        startVelX = s.startVelX; startVelY = s.startVelY; speed = s.speed;    // initial velocity
        frameWidth = s.frameWidth; frameHeight = s.frameHeight; // size of frame
        frameCount = s.frameCount;
        // The pixel array is shared by reference, so all copies draw from the same data.
        frameData = s.frameData;
        hitLeft = s.hitLeft; hitTop = s.hitTop; hitRight = s.hitRight; hitBottom = s.hitBottom; // pixel bounding box
        anchorX = s.anchorX; anchorY = s.anchorY; // offset in sprite space relative to posX/posY
        points = s.points;  // 100 scale
        flipped = s.flipped; visible = s.visible;
        transform = s.transform;
        autoStopTime = s.autoStopTime;
        repeatCount = s.repeatCount;  // times to play animation before stopping
        sequenceFlags = s.sequenceFlags;
    }

    /**
     * Read per-instance sprite properties: a template index followed by tagged values
     * @param is the input stream
     * @throws IOException in case of read error
     */
    public void readProperties(DataInputStream is) throws IOException {
        // The template index comes before the tagged values. It is a signed byte, so only 0..127
        // can address a template.
        int templateIndex = is.readByte();
        copyTemplate(templateIndex);

        // Each tag is followed by a value of a tag-specific size. A tag not listed here reads no
        // value.
        short propCount = is.readShort();
        while (--propCount >= 0) {
            byte propIndex = is.readByte();
            switch (propIndex) {
                case 1:
                    startX = is.readShort();
                    break;
                case 2:
                    startY = is.readShort();
                    break;
                case 3:
                    startVelX = is.readByte();
                    break;
                case 4:
                    startVelY = is.readByte();
                    break;
                case 5:
                    setVisible(is.readBoolean());
                    break;
                case 9:
                    // This converts to the 100 scale, so a stored 2 becomes 200.
                    points = is.readByte() * 100;
                    break;
                case 0:
                    autoStopTime = is.readShort();
                    break;
                case 8:
                    speed = is.readByte();
            }
        }
        // Speed is raised to at least the larger start velocity. For example, speed 2 with
        // startVelX 5 gives 5. Negative start velocities never raise it.
        speed = Math.max(speed, Math.max(startVelX, startVelY));
    }

    /**
     * Read static sprite image data from serialized form
     * @param is the input stream
     * @throws IOException in case of read error
     */
    public void readSprite(DataInputStream is) throws IOException {
        frameCount = is.readShort();
        transform = is.readByte();
        byte nLists = is.readByte();
        if (transform == 2) {
            flipped = is.readBoolean();
        }
        frameWidth = is.readShort();
        frameHeight = is.readShort();
        hitLeft = is.readByte();
        hitTop = is.readByte();
        // The bounding box is symmetric around posX/posY, so each half-extent is used for both of
        // its sides.
        hitRight = hitLeft;
        hitBottom = hitTop;
        // Transforms 2 and 4 store one image set and mirror or rotate it when drawing. Other
        // values store that many sets, and nLists adds extra sets. For example, 16x16 pixels with
        // 4 frames, transform 1 and nLists 0 gives 1024 shorts.
        int framesPerSprite = (transform == 2 ||
                transform == 4) ? 1 : transform; // flipped and rotated sprites share one image set
        framesPerSprite += nLists;
        frameData = new short[frameWidth * frameHeight * frameCount * framesPerSprite];
        for (int n = 0; n < frameData.length; n++) {
            frameData[n] = is.readShort();
        }
        // The default anchor is the frame centre. For example, a 16-pixel-wide frame gives anchorX
        // 8.
        anchorX = frameWidth >> 1;
        anchorY = frameHeight >> 1;
    }

    /**
     * Start the sprite and reset animation state
     */
    public void start() {
        ticks = 0;
        running = true;
        scriptStep = 0;
        scriptTick = 0;
        elapsedTicks = 0;
        loopsDone = 0;
    }

    /**
     * Stop sprite and stop moving
     */
    public void stop() {
        running = false;
    }

    /**
     * Check collision against the passed sprite
     * @param sprite the sprite to check against
     * @return true if rectangles enclosing the sprite, provided it has not been rotated, intersect
     */
    public boolean collidesWith(SpriteLoader sprite) {
        // Edges are inclusive, so boxes that only touch count as colliding.
        return (posX + hitRight >= sprite.posX - sprite.hitLeft && posX - hitLeft <= sprite.posX + sprite.hitRight &&
                posY + hitBottom >= sprite.posY - sprite.hitTop && posY - hitTop <= sprite.posY + sprite.hitBottom);
    }

    /**
     * Paint the sprite on screen
     * @param g graphics context on which drawing is to occur
     * @param mapX passed map X offset, pass 0 when sprite is anchored to screen
     * @param mapY passed map Y offset, pass 0 when sprite is anchored to screen
     * @return true success / active, false otherwise
     */
    public boolean paint(DirectGraphics g, int mapX, int mapY) {
        if (running && visible) {
            // A fixed frame overrides the orientation taken from the velocity.
            if (fixedFrame >= 0) {
                orientation = fixedFrame;
            } else {
                if (transform == 2) {
                    if (flipped) {
                        // A zero component leaves orientation unchanged, so a stopped sprite keeps
                        // facing its last direction.
                        if (velocityY != 0) {
                            if (velocityY >= 0) {
                                orientation = FLIP_X;
                            } else {
                                orientation = FLIP_NONE;
                            }
                        }
                    } else {
                        if (velocityX != 0) {
                            if (velocityX >= 0) {
                                orientation = FLIP_X;
                            } else {
                                orientation = FLIP_NONE;
                            }
                        }
                    }
                } else if (transform == 4) {
                    // The dominant velocity axis picks the rotation. When both axes are equal,
                    // vertical wins.
                    if (Math.abs(velocityY) >= Math.abs(velocityX)) {
                        if (velocityY != 0) {
                            if (velocityY >= 0) {
                                orientation = ROTATE_180;
                            } else {
                                orientation = ROTATE_0;
                            }
                        }
                    } else {
                        if (velocityX != 0) {
                            if (velocityX >= 0) {
                                orientation = ROTATE_270;
                            } else {
                                orientation = ROTATE_90;
                            }
                        }
                    }
                }
            }
            int colOffset = currentFrame;
            if (reversed) {
                // A reversed sprite plays its columns backwards. For example, with 4 frames,
                // currentFrame 1 draws column 2.
                colOffset = frameCount - currentFrame - 1;
            }

            int shift = 0;
            int rotation = 0;
            if (fixedFrame >= 0) {
                // Fixed frames at or past the transform value select an extra image set. For
                // example, transform 2 with fixedFrame 3 gives shift 2.
                if (fixedFrame >= transform) {
                    shift = fixedFrame - transform + 1;
                }
            }
            int x = mapX + posX;
            int y = mapY + posY;
            if (transform == 1) {
                x -= anchorX; y -= anchorY;
            } else if (transform == 2) {
                // Moving left (or up when flipped) draws the stored art mirrored, so the stored
                // image faces right (or down).
                if (orientation == FLIP_NONE) {
                    if (flipped) {
                        rotation = DirectGraphics.FLIP_VERTICAL;
                    } else {
                        rotation = DirectGraphics.FLIP_HORIZONTAL;
                    }
                    x -= anchorX; y -= anchorY;
                } else {
                    x -= frameWidth - anchorX;
                    y -= frameHeight - anchorY;
                }
            } else if (transform == 4) {
                if (orientation == ROTATE_90) {
                    rotation = DirectGraphics.ROTATE_90;
                    x -= anchorX; y -= anchorY;
                } else if (orientation == ROTATE_270) {
                    rotation = DirectGraphics.ROTATE_270;
                    x -= frameWidth - anchorX;
                    y -= anchorY;
                } else if (orientation == ROTATE_0) {
                    x -= anchorX; y -= anchorY;
                } else if (orientation == ROTATE_180) {
                    rotation = DirectGraphics.ROTATE_180;
                    x -= anchorX;
                    y -= frameHeight - anchorY;
                }
            }

            // The visibility test uses 0..clipRight and 0..clipBottom. These statics start at 0,
            // so nothing is drawn until they are set.
            int minX = Math.max(x, 0);
            int maxX = Math.min(x + frameWidth, clipRight);
            int minY = Math.max(y, 0);
            int maxY = Math.min(y + frameHeight, clipBottom);
            if (maxX > minX && maxY > minY) { // only draw when partly on screen
                // The offset is (shift * frameCount + column) * pixelsPerFrame. For example, 16x16
                // frames, 4 frames, shift 1 and column 2 give (4+2)*256 = 1536.
                int pixelsPerFrame = frameWidth * frameHeight;
                int sourceOffset = shift * pixelsPerFrame;
                if (frameCount > 1) {
                    sourceOffset = sourceOffset * frameCount + colOffset * pixelsPerFrame;
                }
                // The unclipped x/y are passed, so clipping at the screen edge is left to the
                // graphics context.
                g.drawPixels(frameData, true, sourceOffset, frameWidth, x, y, frameWidth, frameHeight, rotation, DirectGraphics.TYPE_USHORT_4444_ARGB);
            }
            // This returns true for any running, visible sprite, even when it is off screen.
            return true;
        }
        return false;
    }

    /**
     * May be called after input processing of a game update
     */
    public void update() {
        if (!running) {
            return;
        }
        if (script != null && scriptStep >= 0 && scriptStep < script.length) {
            scriptTick++;
            // scriptTick resets only when the script loops, so each step's tick counts from the
            // start of the loop and must increase along the script. A tick byte above 127 reads as
            // negative and never matches.
            if (scriptTick == script[scriptStep]) {
                // When flag value 1 is set, a step's values add to the velocity. Otherwise they
                // replace it.
                if ((flags & 1) > 0) {
                    velocityX += script[scriptStep + 1];
                    velocityY += script[scriptStep + 2];
                } else {
                    velocityX = script[scriptStep + 1]; velocityY = script[scriptStep + 2];
                }
                scriptStep += 3;
                if (scriptStep == script.length) {
                    loopsDone++;
                    // A maxLoops of zero or less repeats the script forever. Otherwise scriptStep
                    // -1 ends the script and the last velocity stays.
                    if (loopsDone >= maxLoops && maxLoops > 0) {
                        scriptStep = -1;
                    } else {
                        scriptStep = 0;
                        scriptTick = 0;
                    }
                }
            }
        }
        if (animating) {
            currentFrame++;
            if (currentFrame >= frameCount) {
                repeatsDone++;
                // A repeatCount of zero or less loops the animation forever. The flags below run
                // in order after the last repeat.
                if (repeatsDone >= repeatCount && repeatCount > 0) {
                    currentFrame = frameCount - 1; // freeze on last frame
                    animating = false;
                    if ((sequenceFlags & 1) > 0) { // back to first frame
                        currentFrame = 0;
                    }
                    if ((sequenceFlags & 2) > 0) { // hide
                        setVisible(false);
                    }
                    if ((sequenceFlags & 4) > 0) { // stop
                        stop();
                    }
                    if ((sequenceFlags & 8) > 0) { // toggle reversed
                        reversed = !reversed;
                    }
                    if ((sequenceFlags & 0x10) > 0) { // release fixed frame
                        fixedFrame = -1;
                    }
                } else {
                    currentFrame = 0;
                }
            }
        }
        // Position advances every running tick, even after the script has ended.
        posX += velocityX;
        posY += velocityY;
        if (autoStopTime > 0) {
            // This uses a post-increment. With autoStopTime 3, the sprite hides and stops on the
            // fifth update.
            if (elapsedTicks++ > autoStopTime) {
                setVisible(false);
                stop();
            }
        }
    }

    /**
     * Use the specified animating frame sequence to play
     */
    public void startAnimation() {
        if (frameCount > 1) {
            animating = true; repeatsDone = 0;
            currentFrame = 0;
        }
    }

    /**
     * Be still in initial running frame
     */
    public void stopAnimation() {
        animating = false;
        currentFrame = 0;
    }

    /**
     * Whether the animation is playing
     * @return true if not necessary stopped because end of repeats is reached for animating frame
     */
    public boolean isAnimating() {
        return animating;
    }

    public void reset() {
        posX = startX; posY = startY;
        velocityX = startVelX; velocityY = startVelY;
        scriptStep = 0; scriptTick = 0; loopsDone = 0;
    }

    /**
     * Set whether the sprite is visible
     * @param flag true to draw the sprite
     */
    public void setVisible(boolean flag) {
        visible = flag;
    }

    /**
     * Given a velocity vector, return a direction index: 0 top, then clockwise up to 7 top left
     * @param velocityX horizontal velocity (signed on direction)
     * @param velocityY vertical velocity (signed on direction)
     * @return the direction index 0..7, or -1 if there is no movement
     */
    public static int getDirection(int velocityX, int velocityY) {
        if (velocityX == 0 && velocityY == 0) {
            return -1;
        }
        int absVelX = Math.abs(velocityX);
        int absVelY = Math.abs(velocityY);
        // A minor component under half the major one counts as zero. For example, (1,4) gives 4
        // (down) and (3,4) gives 3 (down right). Positive y points down.
        if (absVelX < (absVelY >> 1)) {  // if X is less by a factor of half, treat x as zero
            velocityX = 0; // to produce 0 or 4 always
        }
        if (absVelY < (absVelX >> 1)) {
            velocityY = 0;// to produce either left or right, no diagonal
        }
        if (velocityX == 0) {
            return velocityY < 0 ? 0 : 4; // top : bottom
        } else if (velocityX > 0) {
            if (velocityY < 0) {
                return 1; // top right
            } else if (velocityY == 0) {
                return 2; // right
            } else {
                return 3; // bottom right
            }
        } else { // if < 0
            if (velocityY > 0) {
                return 5; // bottom left
            } else if (velocityY == 0) {
                return 6; // left
            } else {
                return 7; // top left
            }
        }
    }

    /**
     * Given a direction index, return the horizontal sign for the component of velocity along the horizontal axis
     * @param direction direction index 0..7
     * @return -1, 0 or +1 horizontal sign of the component of velocity along the horizontal axis
     */
    public static int getHorizontalSign(int direction) {
        // Any value outside 0..7, including the -1 that getDirection returns, falls to the
        // default.
        switch (direction) {
            case 0:
            case 4:
                return 0;
            case 1:
            case 2:
            case 3:
                return 1;
            default:
                return -1;
        }
    }

    /**
     * Given a direction index, return -1 if top, +1 if bottom, 0 if none
     * @param direction direction index 0..7
     * @return -1, 0 or +1 vertical sign of the component of velocity along the vertical axis
     */
    public static int getVerticalSign(int direction) {
        switch (direction) {
            case 0:
            case 1:
            case 7:
                return -1;
            case 2:
            case 6:
                return 0;
            default:
                return +1;
        }
    }

    /**
     * Current horizontal speed
     * @return the horizontal velocity
     */
    public int getVelocityX() {
        return velocityX;
    }

    public void setVelocity(int direction, int accel, int speed) {
        // This uses the speed argument, not the field.
        velocityX = getHorizontalSign(direction) * speed;
        velocityY = getVerticalSign(direction) * speed;
    }

    /**
     * Total number of different images for sprites
     * @param size number of templates
     */
    public static void allocateTemplates(int size) {
        // This must run before any loadTemplate, which fills the slots in order from 0.
        templates = new SpriteLoader[size];
        loadIndex = 0;
    }

    /**
     * Read in image data for a single reusable template
     * @param d the input stream
     * @throws IOException in case of read error
     */
    public static void loadTemplate(DataInputStream d) throws IOException {
        SpriteLoader template = new SpriteLoader();
        template.readSprite(d);
        templates[loadIndex++] = template;
    }

    /**
     * Copy the image data and geometry from a loaded template
     * @param index the sprite map index
     */
    public void copyTemplate(int index) {
        // Only image data and geometry are taken. frameData is shared, and position, velocity and
        // the script are untouched.
        SpriteLoader template = templates[index];
        frameCount = template.frameCount;
        transform = template.transform;
        flipped = template.flipped;
        frameWidth = template.frameWidth;
        frameHeight = template.frameHeight;
        hitLeft = template.hitLeft; hitTop = template.hitTop;
        hitRight = template.hitRight; hitBottom = template.hitBottom;
        anchorX = template.anchorX;  anchorY = template.anchorY;
        frameData = template.frameData;
    }
}
