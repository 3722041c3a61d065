/*
 * Reads a 4 x 3 map of 16-pixel tiles from bytes and checks three things: what a tile lookup
 * gives, what collide gathers from the tiles under a sprite's box, and when tick sets onGround for
 * the target sprite. Sprites are built with equal extents on each side of their position, so their
 * boxes sit centred on it.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

public class ScreenLayoutTest {

    private ScreenLayout layout;

    /**
     * 4 x 3 tiles of 16 pixels: a life, points and an exit in row 0; solid, platform and harmful
     * tiles in row 2.
     */
    @Before
    public void readLayout() throws Exception {
        byte[] level = {0, 4, 0, 3, 16, 7, 0, 1, 2, 4, 8, 0x10, 0x20,
                0, 3, 4, 6,
                0, 0, 0, 0,
                1, 5, 2, 0};
        layout = new ScreenLayout(null, 64, 48);
        layout.readLayout(new DataInputStream(new ByteArrayInputStream(level)));
    }

    private static SpriteLoader sprite(int x, int y, int halfWidth, int halfHeight) {
        SpriteLoader sprite = new SpriteLoader();
        sprite.posX = x;
        sprite.posY = y;
        sprite.hitLeft = sprite.hitRight = halfWidth;
        sprite.hitTop = sprite.hitBottom = halfHeight;
        return sprite;
    }

    @Test
    public void tileAtGivesTheFlagsOfTheTileAndZeroOutsideTheMap() {
        assertEquals(64, layout.pixelWidth);
        assertEquals(48, layout.pixelHeight);
        // x 15 is the last pixel of column 0 and y 32 the first of row 2, so this is the solid
        // tile; y 47 is still row 2.
        assertEquals(1, layout.tileAt(15, 32));
        assertEquals(0x10, layout.tileAt(16, 47));
        // Any point off the map, including x 64 or y 48 just past the edge, gives 0.
        assertEquals(0, layout.tileAt(-1, 40));
        assertEquals(0, layout.tileAt(64, 0));
        assertEquals(0, layout.tileAt(0, 48));
    }

    @Test
    public void collideJoinsTheFlagsUnderTheBoxAndTakesThePickupsOff() {
        // The box spans x 14 to 34 and y 4 to 12, so it covers columns 0 to 2 of row 0 and stops
        // short of the exit in column 3.
        SpriteLoader sprite = sprite(24, 8, 10, 4);
        assertEquals(4 | 8, layout.collide(sprite));
        assertEquals(1, layout.extraLives);
        assertEquals(10, layout.pointsGained);
        assertEquals(1, layout.damage);
        layout.target = sprite;
        // tick with this sprite as target takes the collected pickups off the map, so a second
        // collide finds nothing and the counters are back to 0.
        layout.tick();
        assertEquals(0, layout.extraLives);
        assertEquals(0, layout.collide(sprite));
        assertEquals(0, layout.pointsGained);

        SpriteLoader atExit = sprite(56, 8, 2, 2);
        // The exit flag comes back on a second collide, so unlike the pickups the exit is not
        // taken off.
        assertEquals(0x20, layout.collide(atExit));
        assertTrue(layout.exitReached);
        assertEquals(0x20, layout.collide(atExit));
    }

    @Test
    public void onGroundOnlyOverASolidTileOrAPlatform() {
        // x, y and whether the sprite stands: solid, platform, harmful, empty, a pixel above solid
        int[][] cases = {{8, 27, 1}, {24, 27, 1}, {40, 27, 0}, {56, 27, 0}, {8, 26, 0}};
        // Half height 4 puts the bottom of the box at 31 for y 27, just over row 2, which starts
        // at 32; at y 26 the box is a pixel higher and the sprite does not stand.
        SpriteLoader sprite = sprite(0, 0, 4, 4);
        layout.target = sprite;
        for (int i = 0; i < cases.length; i++) {
            sprite.posX = cases[i][0];
            sprite.posY = cases[i][1];
            layout.tick();
            assertEquals(cases[i][2] == 1, layout.onGround);
        }
    }
}
