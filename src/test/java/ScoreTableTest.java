/*
 * Builds ScoreTables from byte records and checks inserting a score, entering a name, rejected
 * scores, and a save read back, all through the rows that buildDisplay produces. The table helper
 * writes five 18-byte rows after a 3-byte offset, each a big-endian 16-bit score followed by a
 * two-letter name. The game is started first for the strings and font the display uses.
 */
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class ScoreTableTest {

    @BeforeClass
    public static void startGame() throws Exception {
        GameDriver.start(128, true); // the strings and the Menu's font
    }

    /**
     * A table read from a saved record whose rows are these scores, named p0..p4.
     */
    private static ScoreTable table(int[] scores) {
        byte[] data = new byte[3 + 90];
        for (int i = 0; i < 5; i++) {
            // High byte then low byte, so a row holds scores up to 65535, as the reload test
            // checks.
            data[3 + i * 18] = (byte) (scores[i] >> 8);
            data[4 + i * 18] = (byte) scores[i];
            data[5 + i * 18] = 'p';
            data[6 + i * 18] = (byte) ('0' + i);
        }
        return new ScoreTable(data, 3);
    }

    private static String[] rows(ScoreTable table) throws Exception {
        Vector items = (Vector) GameDriver.get(table.buildDisplay(), "items");
        // The first item is not a row and is skipped, leaving one entry for each of the five rows.
        String[] rows = new String[items.size() - 1];
        for (int i = 0; i < rows.length; i++)
            rows[i] = ((Button) items.elementAt(i + 1)).getText();
        return rows;
    }

    @Test
    public void insertMovesTheLowerRowsDownAndTakesTheName() throws Exception {
        ScoreTable table = table(new int[]{500, 400, 300, 200, 100});
        // 350 falls between 400 and 300, so it becomes the third row, items index 3, as a kind-3
        // name entry.
        Menu entry = table.insertScore(350);
        Button row = (Button) ((Vector) GameDriver.get(entry, "items")).elementAt(3);
        assertEquals(3, row.kind);
        // commitName trims the spaces round the name, and the old 100 drops off the bottom row.
        table.nameInput.append(" ann ");
        table.commitName();
        assertArrayEquals(new String[]{"500 : p0", "400 : p1", "350 : ann", "300 : p2", "200 : p3"}, rows(table));
    }

    @Test
    public void aTieWithTheLowestRowOrAZeroScoreNeverEnters() {
        // A score equal to the lowest row is refused; an empty table refuses 0 but takes 1.
        assertNull(table(new int[]{500, 400, 300, 200, 100}).insertScore(100));
        assertNull(new ScoreTable(null, 0).insertScore(0));
        assertNotNull(new ScoreTable(null, 0).insertScore(1));
    }

    @Test
    public void aSavedTableReadsBackAndZeroRowsStayEmpty() throws Exception {
        byte[] saved = new byte[6 + ScoreTable.getDataSize()];
        table(new int[]{65535, 300, 0, 0, 0}).save(saved, 6);
        // Rows saved with a score of 0 read back as "---".
        assertArrayEquals(new String[]{"65535 : p0", "300 : p1", "---", "---", "---"}, rows(new ScoreTable(saved, 6)));
    }
}
