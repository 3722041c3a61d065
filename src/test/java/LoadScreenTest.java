/*
 * Loads the level resource /l0 into a new LoadScreen on the shared game canvas and checks what the
 * load yields: header values, enemy and path node counts, the map width, the player's lives, and
 * that drawing through a back buffer matches drawing straight to the screen. The read helper sets
 * the sound flag on a fresh GameState and puts the carried lives on the canvas for the length of
 * one load. It restores those lives and PathNode.nodes in a finally block, so one load cannot leak
 * into the next test. The game has to be started before any test runs, because read takes its
 * canvas from GameDriver.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class LoadScreenTest {

    @BeforeClass
    public static void startGame() throws Exception {
        // Runs once for the class, so every test reads its level on the same started canvas.
        GameDriver.start(128, true);
    }

    /**
     * Reads level 0 as the game does, with sound on or off and lives carried from an earlier
     * level (0 for none).
     */
    private static LoadScreen read(boolean sound, int carried) throws Exception {
        GameCanvas canvas = GameDriver.canvas;
        LoadScreen level = new LoadScreen(canvas);
        level.gameState = new GameState();
        // flags is reached by field name through GameDriver; 16 is the value these tests use for
        // sound on.
        GameDriver.set(level.gameState, "flags", new Integer(sound ? 16 : 0));
        // Both values are kept here so the finally block can put them back whatever load does or
        // throws.
        byte savedFlag = canvas.carriedLives;
        PathNode[] savedNodes = PathNode.nodes;
        canvas.carriedLives = (byte) carried;
        try {
            level.load(new DataInputStream(LoadScreenTest.class.getResourceAsStream("/l0")));
        } finally {
            canvas.carriedLives = savedFlag;
            PathNode.nodes = savedNodes;
        }
        return level;
    }

    @Test
    public void levelZeroReadsItsHeaderLayoutSpritesAndNodes() throws Exception {
        LoadScreen level = read(true, 0);
        assertEquals(0, level.getLoadProgress());
        assertEquals(3, GameDriver.get(level, "energy"));
        assertEquals(60000, GameDriver.get(level, "levelTime"));
        assertEquals(1000, GameDriver.get(level, "timeStep"));
        assertEquals(2, ((Enemy[]) GameDriver.get(level, "enemies")).length);
        assertEquals(2, ((PathNode[]) GameDriver.get(level, "pathNodes")).length);
        assertEquals(384, ((ScreenLayout) GameDriver.get(level, "tileMap")).pixelWidth);
        Enemy player = GameDriver.player(level);
        // With sound on and no lives carried, the player starts with 9; the lives test shows 9
        // becoming 5 with sound off, so the halving keeps the odd life.
        assertEquals(9, player.lives);
        assertTrue(player.visible);
    }

    /**
     * On a canvas that is not double buffered, the play area drawn through the back buffer is the
     * one drawn straight to the screen.
     */
    @Test
    public void theBackBufferHoldsWhatIsDrawnStraightToTheScreen() throws Exception {
        LoadScreen level = read(true, 0);
        // Only the top screenHeight rows are compared, the height the level keeps for its play
        // area, which can be less than the canvas height.
        int width = GameDriver.canvas.getWidth(), height = ((Integer) GameDriver.get(level, "screenHeight")).intValue();
        int[] direct = new int[width * height], buffered = new int[width * height];
        Image screen = Image.createImage(width, GameDriver.canvas.getHeight());
        // No back buffer has been set yet, so this draw goes straight to the image.
        level.draw(screen.getGraphics());
        screen.getRGB(direct, 0, width, 0, 0, width, height);
        // Giving backBuffer an image of the play area's size makes the second draw pass through
        // it.
        GameDriver.set(level, "backBuffer", Image.createImage(width, height));
        screen = Image.createImage(width, GameDriver.canvas.getHeight());
        level.draw(screen.getGraphics());
        screen.getRGB(buffered, 0, width, 0, 0, width, height);
        // The message names the pixel index, so a mismatch shows where the two drawings part.
        for (int i = 0; i < direct.length; i++)
            assertEquals("pixel " + i, direct[i], buffered[i]);
    }

    @Test
    public void livesAreHalvedWithoutSoundAndCarriedFromAnEarlierLevel() throws Exception {
        assertEquals(5, GameDriver.player(read(false, 0)).lives);
        // Carried lives replace the 9 of a fresh start, here with 4.
        assertEquals(4, GameDriver.player(read(true, 4)).lives);
    }
}
