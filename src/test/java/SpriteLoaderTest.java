/*
 * Drives SpriteLoader one tick per update after start and checks its movement script, what happens
 * when an animation ends, the auto stop time, box collision and the eight-way direction. The
 * running helper gives a sprite a script, flags and a loop limit, makes it visible and starts it.
 * Private fields such as frameCount and currentFrame are set and read by name through GameDriver.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class SpriteLoaderTest {

    private static SpriteLoader running(byte[] script, int flags, int maxLoops) {
        SpriteLoader sprite = new SpriteLoader();
        sprite.script = script;
        sprite.flags = flags;
        sprite.maxLoops = maxLoops;
        sprite.setVisible(true);
        sprite.start();
        return sprite;
    }

    @Test
    public void scriptStepsSetTheVelocityAtTheirTickAndEndAfterMaxLoops() {
        SpriteLoader sprite = running(new byte[]{2, 1, 0, 3, 0, 2}, 0, 2);
        // Velocity 1 is set on the second update and the sprite already moves by it in that same
        // update, giving x 1; the third update sets x 0 and y 2.
        sprite.update();
        assertEquals(0, sprite.velocityX);
        sprite.update();
        assertEquals(1, sprite.velocityX);
        assertEquals(1, sprite.posX);
        sprite.update();
        assertEquals(0, sprite.velocityX);
        assertEquals(2, sprite.velocityY);
        for (int i = 0; i < 3; i++)
            sprite.update();
        // After the second loop the script ends and scriptStep falls to -1, but the last velocity
        // stays in force.
        assertEquals(-1, sprite.scriptStep);
        sprite.update();
        assertEquals(2, sprite.velocityY);
        assertEquals(2, sprite.posX);
        // Started again, the script plays its two loops again.
        sprite.start();
        for (int i = 0; i < 3; i++)
            sprite.update();
        // start resets the loop count, so three updates in, the script is back at step 0 rather
        // than ended.
        assertEquals(0, sprite.scriptStep);
    }

    @Test
    public void additiveStepsAddToTheVelocityAndLoopForever() {
        SpriteLoader sprite = running(new byte[]{1, 2, -1}, 1, 0);
        for (int i = 0; i < 3; i++)
            sprite.update();
        // Each update adds 2 and -1 to the velocity instead of setting it, so three updates give 6
        // and -3; with maxLoops 0 the script keeps looping.
        assertEquals(6, sprite.velocityX);
        assertEquals(-3, sprite.velocityY);
    }

    @Test
    public void theEndOfTheAnimationRunsItsFlags() throws Exception {
        SpriteLoader sprite = running(null, 0, 0);
        GameDriver.set(sprite, "frameCount", new Integer(3));
        // With these four flags, a three-frame sequence that ends on the third update leaves the
        // sprite hidden, stopped and reversed, with fixedFrame cleared to -1.
        sprite.sequenceFlags = 2 | 4 | 8 | 0x10;
        sprite.fixedFrame = 2;
        sprite.startAnimation();
        sprite.update();
        sprite.update();
        assertTrue(sprite.isAnimating());
        sprite.update();
        assertFalse(sprite.isAnimating());
        assertFalse(sprite.visible);
        assertFalse(sprite.running);
        assertTrue(sprite.reversed);
        assertEquals(-1, sprite.fixedFrame);
        assertEquals(2, GameDriver.get(sprite, "currentFrame"));

        sprite = running(null, 0, 0);
        GameDriver.set(sprite, "frameCount", new Integer(3));
        sprite.sequenceFlags = 1;
        // With flag 1 and repeatCount 2 the sequence still runs after five updates; the sixth ends
        // it on frame 0, and the sprite stays visible.
        sprite.repeatCount = 2;
        sprite.startAnimation();
        for (int i = 0; i < 5; i++)
            sprite.update();
        assertTrue(sprite.isAnimating());
        sprite.update();
        assertEquals(0, GameDriver.get(sprite, "currentFrame"));
        assertTrue(sprite.visible);
    }

    @Test
    public void autoStopTimeHidesAndStopsOnTheFifthUpdateForThree() {
        SpriteLoader sprite = running(null, 0, 0);
        // With autoStopTime 3 the sprite stays visible through four updates and is hidden and
        // stopped on the fifth.
        sprite.autoStopTime = 3;
        for (int i = 0; i < 4; i++)
            sprite.update();
        assertTrue(sprite.visible);
        sprite.update();
        assertFalse(sprite.visible);
        assertFalse(sprite.running);
    }

    @Test
    public void boxesThatTouchCollideAndBoxesApartDoNot() {
        SpriteLoader a = new SpriteLoader(), b = new SpriteLoader();
        // Half sizes of 5 make each box 10 wide, so centres 10 apart have edges that meet and
        // count as touching, while 11 apart do not.
        a.hitLeft = a.hitRight = a.hitTop = a.hitBottom = 5;
        b.hitLeft = b.hitRight = b.hitTop = b.hitBottom = 5;
        b.posX = 10;
        assertTrue(a.collidesWith(b));
        b.posX = 11;
        assertFalse(a.collidesWith(b));
        b.posX = 0;
        b.posY = -10;
        assertTrue(b.collidesWith(a));
        b.posY = -11;
        assertFalse(b.collidesWith(a));
    }

    @Test
    public void directionTreatsAMinorComponentUnderHalfOfTheMajorAsZero() {
        // 0, 0 has no direction and gives -1. Directions run clockwise from 0 for up, with y
        // growing downward: 2 is right, 4 down and 6 left. In 1, 4 the 1 is under half of 4, so it
        // counts as 0 and the result is straight down; in -2, 1 the 1 is exactly half, so the
        // result is the diagonal 5.
        assertEquals(-1, SpriteLoader.getDirection(0, 0));
        assertEquals(0, SpriteLoader.getDirection(0, -3));
        assertEquals(4, SpriteLoader.getDirection(1, 4));
        assertEquals(3, SpriteLoader.getDirection(3, 4));
        assertEquals(2, SpriteLoader.getDirection(4, -1));
        assertEquals(5, SpriteLoader.getDirection(-2, 1));
        assertEquals(6, SpriteLoader.getDirection(-4, 1));
        assertEquals(7, SpriteLoader.getDirection(-4, -3));
    }
}
