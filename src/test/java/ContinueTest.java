import org.junit.Test;

import static org.junit.Assert.*;

/**
 * A new start on what GameJobsTest saved on exit: its own JVM, after GameJobsTest's.
 */
public class ContinueTest extends GameDriver {

    @Test
    public void continueLoadsTheSavedLevelWithTheSavedSettings() throws Exception {
        start(128, false);
        assertEquals(1, canvas.gameState.progress);
        assertFalse(canvas.gameState.isUnlocked(16));
        choose(GameCanvas.strings[9]);
        assertTrue(GameJobsTest.tableHolds("ann"));
        press(SOFT_RIGHT);
        choose(GameCanvas.strings[6]);
        playing();
        assertEquals(1, canvas.levelIndex);
    }
}
