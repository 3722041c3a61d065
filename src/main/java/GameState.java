import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The settings kept as flag bits in a record store of their own, the sound, the last result and
 * the inventory page
 */
public class GameState {

    public byte lastResult; // last result: 1 won, 2 lost; saved with the game
    public int pageWidth, pageHeight; // size of the inventory page
    private int flags = 16; // flag 16 is sound on
    private Button soundChoice;

    public void setResult(int result) {
        lastResult = (byte) result;
    }

    /**
     * Reads the flags; without a store the defaults stand
     */
    public void load() {
        try {
            // With false, a missing store throws a RecordStoreException, so the default flags
            // stand on a first start.
            RecordStore recordStore = RecordStore.openRecordStore("settings", false);
            // Record ids start at 1, and store always keeps the flags as the first and only
            // record.
            byte[] data = recordStore.getRecord(1);
            recordStore.closeRecordStore();
            // Big-endian int from four bytes; the & 0xff stops sign extension, so byte 0x90 adds
            // 0x90 rather than 0xffffff90.
            flags = (data[0] & 0xff) << 24 | (data[1] & 0xff) << 16 | (data[2] & 0xff) << 8 | (data[3] & 0xff);
        } catch (RecordStoreException e) {
        }
    }

    public void store() {
        // The same big-endian order that load reads: flags 16 gives bytes 0, 0, 0, 16.
        byte[] data = {(byte) (flags >>> 24), (byte) (flags >>> 16), (byte) (flags >>> 8), (byte) flags};
        try {
            RecordStore recordStore = RecordStore.openRecordStore("settings", true);
            // The first store adds record 1, and later ones overwrite it.
            if (recordStore.getNumRecords() == 0)
                recordStore.addRecord(data, 0, data.length);
            else
                recordStore.setRecord(1, data, 0, data.length);
            recordStore.closeRecordStore();
        } catch (RecordStoreException e) {
        }
    }

    /**
     * Sets or clears a flag and stores it at once, as load runs again on every return to the
     * foreground.
     */
    public void setFlag(int flag, boolean on) {
        flags = on ? flags | flag : flags & ~flag;
        store();
    }

    public boolean isFlagSet(int flag) {
        return (flags & flag) != 0;
    }

    /**
     * A short tone for the id, when sound is on: 0 opening, 1 extra life, 2 points or exit, 3 hit,
     * 4 jump
     */
    public void playSound(int id) {
        if (isFlagSet(16)) {
            try {
                // Notes 72 to 88 in steps of 4 for ids 0 to 4, each lasting 120 ms at volume 80.
                Manager.playTone(72 + 4 * id, 120, 80);
            } catch (MediaException e) {
            }
        }
    }

    /**
     * A hit: the phone vibrates that many milliseconds, when sound is on
     */
    public void vibrate(int duration) {
        if (isFlagSet(16))
            Menu.display.vibrate(duration);
    }

    public void run() {
        playSound(0);
    }

    public Menu buildInventory() {
        Menu menu = new Menu(pageWidth, pageHeight, 0);
        soundChoice = menu.addChoice(0, new String[]{GameCanvas.strings[17], GameCanvas.strings[18]});
        // State 1, the second option, is shown when sound is off; handleButton reads state 0 as
        // on.
        if (!isFlagSet(16))
            soundChoice.setState(1);
        menu.activate();
        return menu;
    }

    /**
     * A pressed choice sets its flag from its state, state 0 on
     */
    public void handleButton(Button button) {
        // pressKey has already stepped the choice, so the flag follows the option the choice now
        // shows.
        if (button != null && button == soundChoice)
            setFlag(16, button.getState() == 0);
    }
}
