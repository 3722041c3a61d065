/*
 * Walks through the game's jobs in the emulator, one test for each: the main menu and sound, a new
 * game, play, pause and restart, winning and losing a level, the score table, the help pages and
 * the inventory. All tests share one fresh start and run in name order, so a test may find the
 * game where the one before left it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/**
 * One test a job, through the game as GMIDlet starts it, in this order on one start.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameJobsTest extends GameDriver {

    private static String[] strings;

    @BeforeClass
    public static void startGame() throws Exception {
        start(128, true);
        strings = GameCanvas.strings;
    }

    @Test
    public void t01_startShowsIntroSplashThenMainMenu() throws Exception {
        assertTrue(introShown);
        assertTrue(splashShown);
        assertEquals(0, mode());
        // A fresh start has no game to continue.
        assertEquals(strings[4], selected());
    }

    @Test
    public void t02_mainMenuMovesHintsAndChangesSound() throws Exception {
        toMainMenu();
        // The first item shows hint 27; the sound choice further down shows hint 28.
        assertEquals(strings[27], hint());
        assertFalse(menu().hasLeft());
        press(DOWN);
        assertEquals(strings[9], selected());
        press(DOWN);
        assertEquals(strings[17], selected());
        assertEquals(strings[28], hint());
        // SELECT steps the choice from state 0 to 1, which shows strings[18] and clears flag 16;
        // the second SELECT turns sound back on for the tests that follow.
        press(SELECT);
        assertEquals(strings[18], selected());
        assertFalse(canvas.gameState.isFlagSet(16));
        press(SELECT);
        assertTrue(canvas.gameState.isFlagSet(16));
        // Five more DOWNs reach strings[1] on a later page, so the menu now has a page to its
        // left.
        for (int i = 0; i < 5; i++)
            press(DOWN);
        assertEquals(strings[1], selected());
        assertTrue(menu().hasLeft());
    }

    @Test
    public void t03_newGameAsksWhenAGameIsStarted() throws Exception {
        winLevel0(newGame());
        assertEquals(1, canvas.levelIndex);
        // SOFT_RIGHT leaves the result screen for the main menu; with a game under way, strings[4]
        // now asks first in mode 7.
        press(SOFT_RIGHT);
        choose(strings[4]);
        assertEquals(7, mode());
        assertEquals(strings[24], hint());
        // SOFT_RIGHT answers No and keeps level 1; SOFT_LEFT answers Yes and starts over at level
        // 0.
        press(SOFT_RIGHT);
        assertEquals(0, mode());
        assertEquals(1, canvas.levelIndex);
        choose(strings[4]);
        press(SOFT_LEFT);
        playing();
        assertEquals(0, canvas.levelIndex);
    }

    @Test
    public void t04_playWalksJumpsPicksUpAndLosesALife() throws Exception {
        final LoadScreen level = newGame();
        final Enemy player = player(level);
        waitOnGround(level);
        int groundY = player.posY, startX = player.posX;
        // Walking right picks up the points tile of column 3, and the camera follows.
        hold(RIGHT, 2000);
        assertTrue(player.posX > startX);
        assertEquals(2, energy(level));
        assertTrue(((Integer) get(level, "cameraX")).intValue() > 0);

        // The select key jumps, and again once released.
        for (int jump = 0; jump < 2; jump++) {
            Thread.sleep(200);
            press(SELECT);
            int top = groundY;
            for (int i = 0; i < 20; i++, Thread.sleep(40))
                top = Math.min(top, player.posY);
            // The jump must lift the player more than 16 pixels above the ground it left.
            assertTrue(top < groundY - 16);
            waitOnGround(level);
        }

        // The fall into the pit costs a life, and the player starts over.
        assertEquals(9, player.lives);
        moveTo(level, 264, 96);
        waitFor("respawn", new Condition() {
            public boolean holds() {
                return player.visible && player.posX == player.startX;
            }
        });
        // From 9 to 6: the pit takes three units of lives, against one for the harmful tile below.
        assertEquals(6, player.lives);

        // Walking into a harmful tile costs one unit; an extra life gives one.
        Thread.sleep(1500);
        moveTo(level, 276, 104);
        hold(RIGHT, 500);
        assertEquals(5, player.lives);
        Thread.sleep(1500);
        moveTo(level, 152, 104);
        assertEquals(6, player.lives);
    }

    /**
     * The player counts as landed once LoadScreen's sequenceIndex holds Integer.MIN_VALUE.
     */
    private static void waitOnGround(final LoadScreen level) throws Exception {
        waitFor("on the ground", new Condition() {
            public boolean holds() throws Exception {
                return get(level, "sequenceIndex").equals(new Integer(Integer.MIN_VALUE));
            }
        });
    }

    @Test
    public void t05_pauseResumeRestartAndQuit() throws Exception {
        LoadScreen level = newGame();
        press(SOFT_LEFT);
        assertEquals(1, mode());
        assertTrue(((Boolean) get(level, "paused")).booleanValue());
        press(SOFT_RIGHT);
        assertEquals(10, mode());
        assertFalse(((Boolean) get(level, "paused")).booleanValue());

        // Covering the canvas with another screen and then showing it again must leave the game
        // paused in mode 1.
        Display display = Display.getDisplay(midlet);
        display.setCurrent(new Form(""));
        Thread.sleep(300);
        display.setCurrent(canvas);
        waitMode(1);

        choose(strings[5]);
        // Restarting builds a new LoadScreen; quitting from the pause menu drops it, leaving
        // loadScreen null.
        assertNotSame(level, playing());
        press(SOFT_LEFT);
        choose(strings[19]);
        assertEquals(0, mode());
        assertNull(get(canvas, "loadScreen"));
    }

    @Test
    public void t06_wonLevelGoesOnAndLostLevelIsRetried() throws Exception {
        winLevel0(newGame());
        // After the win, levelIndex already points at the next level.
        assertEquals(strings[6], hint());
        assertEquals(1, canvas.levelIndex);

        press(SOFT_LEFT);
        loseLevel(playing());
        // The score of level 0 makes the empty table: OK leaves the name entry for the result.
        waitMode(5);
        press(SOFT_LEFT);
        assertEquals(4, mode());
        // After a loss the hint is strings[5], the item t05 chooses to restart, and SOFT_LEFT
        // plays level 1 again without moving levelIndex.
        assertEquals(strings[5], hint());
        press(SOFT_LEFT);
        playing();
        assertEquals(1, canvas.levelIndex);
    }

    private static void loseLevel(LoadScreen level) throws Exception {
        // With one life left and the player put on the first enemy, the next hit ends the level.
        Enemy enemy = ((Enemy[]) get(level, "enemies"))[0];
        player(level).lives = 1;
        moveTo(level, enemy.posX, enemy.posY);
    }

    @Test
    public void t07_nameEntryWritesTheTable() throws Exception {
        if (mode() != 10)
            newGame();
        loseLevel(playing());
        waitMode(5);
        // The name entry is selected, and its hint is the OK label that its TextBox also carries.
        assertEquals(strings[0], hint());
        press(SELECT);
        final Display display = Display.getDisplay(midlet);
        waitFor("the TextBox", new Condition() {
            public boolean holds() {
                return display.getCurrent() instanceof TextBox;
            }
        });
        TextBox box = (TextBox) display.getCurrent();
        box.setString("ann");
        // Calls the listener as the TextBox's OK command would: Menu copies the text into the
        // entry's StringBuffer and shows the canvas again.
        menu().commandAction(null, box);
        Thread.sleep(300);
        assertSame(canvas, display.getCurrent());
        press(SOFT_LEFT);
        assertEquals(4, mode());
        press(SOFT_RIGHT);
        choose(strings[9]);
        assertEquals(6, mode());
        assertEquals(true, tableHolds("ann"));
    }

    /**
     * Score table items end with " : " and the name, so a match on that ending finds the entry.
     */
    static boolean tableHolds(String name) throws Exception {
        java.util.Vector items = (java.util.Vector) get(menu(), "items");
        for (int i = 0; i < items.size(); i++)
            if (((Button) items.elementAt(i)).getText().endsWith(" : " + name))
                return true;
        return false;
    }

    @Test
    public void t08_helpAndAboutPages() throws Exception {
        toMainMenu();
        choose(strings[7]);
        assertEquals(3, mode());
        Thread.sleep(300);
        // Help fills more than one page at this height, and RIGHT turns to the next.
        assertTrue(menu().hasRight());
        press(RIGHT);
        assertTrue(menu().hasLeft());
        press(SOFT_RIGHT);
        assertEquals(0, mode());
        choose(strings[8]);
        assertEquals(3, mode());
        assertEquals(strings[20], get(canvas, "footerText"));
        press(SOFT_RIGHT);
        assertEquals(0, mode());
    }

    @Test
    public void t09_inventoryChangesSound() throws Exception {
        toMainMenu();
        choose(strings[3]);
        assertEquals(2, mode());
        assertEquals(strings[17], selected());
        press(SELECT);
        assertEquals(strings[18], selected());
        // A new GameState loading the record store sees sound off, so setFlag stored the change at
        // once.
        GameState stored = new GameState();
        stored.load();
        assertFalse(stored.isFlagSet(16));
        press(SELECT);
        assertTrue(canvas.gameState.isFlagSet(16));
        press(SOFT_RIGHT);
        assertEquals(0, mode());

        newGame();
        // Opened from the pause menu, the inventory returns to pause mode 1 rather than to the
        // main menu.
        press(SOFT_LEFT);
        choose(strings[3]);
        assertEquals(2, mode());
        press(SOFT_RIGHT);
        assertEquals(1, mode());
    }
}
