import org.junit.Test;

import static org.junit.Assert.*;

/**
 * A new start on what SaveOnExitTest saved: its own JVM, after SaveOnExitTest's.
 */
public class ContinueTest extends GameDriver {

    @Test
    public void continueLoadsTheSavedLevelWithTheSavedSettings() throws Exception {
        // With false, the files that SaveOnExitTest left are kept; its lastResult 1 and sound off
        // must come back.
        start(128, false);
        assertEquals(1, canvas.gameState.lastResult);
        assertFalse(canvas.gameState.isFlagSet(16));
        assertEquals(GameCanvas.strings[18], ((Button) get(canvas, "soundButton")).getText());
        choose(GameCanvas.strings[6]);
        playing();
        assertEquals(1, canvas.levelIndex);
    }
}
