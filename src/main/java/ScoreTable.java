/**
 * High score table of five score/name pairs
 */
public class ScoreTable {

    private int[] scores; // scores. if zero, no name present for this score
    private String[] names;
    public StringBuffer nameInput = new StringBuffer(8);
    public int posX;
    public int posY;
    private int highlightIndex = Integer.MAX_VALUE; // index of new value to highlight

    /**
     * Construct the high score table from serialized data
     * @param data the serialized data containing the scores of the table
     * @param offset the offset at which the data is to be read
     */
    public ScoreTable(byte[] data, int offset) {
        scores = new int[5];
        names = new String[5];
        if (data != null) {
            for (int n = 0; n < 5; n++) {
                // Each record is 18 bytes: a 2-byte big-endian unsigned score and then a 16-byte
                // name field. For example, bytes 0x01 0x2C read as 300.
                scores[n] = ((data[offset++] & 0xFF) << 8) |  // sets MSB
                        ((data[offset++] & 0xFF) << 0); // sets LSB
                if (scores[n] > 0) {
                    // A name is read only for a score above zero, so a zero score leaves the name
                    // null and the row shows "---". trim() drops the zero or space padding in the
                    // fixed field.
                    names[n] = new String(data, offset, 16).trim();
                }
                offset += 16;
            }
        }
    }

    /**
     * Size of the serialized table in bytes
     * @return the byte count
     */
    public final static int getDataSize() {
        return 90;
    }


    /**
     * Serialize the high score table in the input buffer
     * @param buffer the output serialized data
     * @param offset the offset in the buffer at which serialization is to start
     */
    public void save(byte[] buffer, int offset) {
        for (int n = 0; n < 5; n++) {
            // Only the low 16 bits are stored, so a stored score is 0..65535.
            buffer[offset++] = (byte) ((scores[n] >>> 8) & 0xFF); // extract MSB
            buffer[offset++] = (byte) ((scores[n] >>> 0) & 0xFF); // extract LSB
            if (names[n] != null) {
                // The name bytes go into the fixed 16-byte slot. Slot bytes past the name keep
                // whatever the buffer already held.
                byte[] buf = names[n].getBytes();
                System.arraycopy(buf, 0, buffer, offset, buf.length);
            }
            offset += 16; // always leave 16 bytes for the name
        }
    }

    /**
     * Insert a new value in the table, if it is a new Highscore
     * @param score the input score
     * @return  a menu for entering the name, if score is Highscore, or null if not new Highscore
     */
    public Menu insertScore(int score)
    {
        highlightIndex = Integer.MAX_VALUE;
        // A score must beat the fifth entry, so a tie with the lowest score or a zero score never
        // enters the table.
        if (score > 0 && score > scores[4])
        {
            String name = null;
            for (int i = 0; i < 5; i++) // shift lower scores and names down by one place
            {
                // The carried value is swapped down the table, so every lower entry moves down one
                // place. For example, inserting 350 into 500,400,300,200,100 gives
                // 500,400,350,300,200, and 100 falls off.
                if (score > scores[i])
                {
                    int tmp = scores[i];
                    scores[i] = score;
                    score = tmp;

                    String tempName = names[i];
                    names[i] = name;
                    name = tempName;

                    // The first swap is where the new score landed. Its name is null until
                    // commitName.
                    highlightIndex = Math.min(i, highlightIndex);
                }
            }

            Menu menu = buildTable(0);
            menu.activate();
            return menu;
        }

        return null;
    }

    /**
     * Build the table to be displayed
     * @return the display-only menu of name/score pairs
     */
    public Menu buildDisplay() {
        // No row is editable in the display, so no row takes the name input.
        highlightIndex = Integer.MAX_VALUE;
        return buildTable(1);
    }

    private Menu buildTable(int type) {
        Menu menu = new Menu(posX, posY, type);
        menu.addItem(1, GameCanvas.strings[9] + ":");
        for (int i = 0; i < 5; i++) {
            if (i == highlightIndex) {
                menu.addItem(3, new Object[]{scores[i] + " : ", nameInput});
            } else if (names[i] != null) {
                menu.addItem(1, scores[i] + " : " + names[i]);
            } else {
                menu.addItem(1, "---");
            }
        }
        return menu;
    }

    public void commitName() {
        // This is valid only after insertScore has returned a menu. Otherwise highlightIndex is
        // Integer.MAX_VALUE and the array access throws.
        names[highlightIndex] = nameInput.toString().trim();
    }
}
