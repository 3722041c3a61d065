import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

/**
 * Exit saves the game: its own JVM, before ContinueTest's, which starts the game again on it.
 */
public class SaveOnExitTest extends GameDriver {

    @Test
    public void exitSavesTheGameAndTheSettings() throws Exception {
        start(128, true);
        winLevel0(newGame());
        press(SOFT_RIGHT);
        choose(GameCanvas.strings[3]);
        press(SELECT); // sound off
        press(SOFT_RIGHT);
        choose(GameCanvas.strings[1]);
        // After exit, the current MIDlet is no longer this one.
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
        // With false, a missing store throws instead of being made, so the save must exist. Record
        // ids start at 1.
        RecordStore store = RecordStore.openRecordStore("s_l", false);
        byte[] saved = store.getRecord(1);
        store.closeRecordStore();
        assertEquals(1, saved[0]); // the last result: won
        assertEquals(1, saved[1]); // the level
    }
}
