import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Starts the game in MicroEmulator without a window, once a JVM, and drives it with keys as the
 * phone does. Record stores are files under user.home, which the pom points into target/.
 */
public class GameDriver {

    /**
     * Key codes as the emulated device sends them; -7 is also the raw code that Menu.pressKey
     * takes to edit an entry.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static GMIDlet midlet;
    static GameCanvas canvas;
    static boolean introShown, splashShown;

    /**
     * @param height the screen's height
     * @param fresh  true to start with no saved game or settings
     */
    static synchronized GameCanvas start(int height, boolean fresh) throws Exception {
        // One game a JVM: later calls return the running canvas and ignore height and fresh.
        if (canvas != null)
            return canvas;
        if (fresh)
            delete(new File(System.getProperty("user.home"), ".microemulator"));
        // With --rms file the record stores are files, so what is saved outlives the JVM for
        // ContinueTest.
        Headless.main(new String[]{"--usesystemclassloader", "--rms", "file", "--resizableDevice", "128", "" + height, "GMIDlet"});
        midlet = (GMIDlet) MIDletBridge.getCurrentMIDlet();
        long end = System.currentTimeMillis() + 15000;
        // Polls without sleeping until the canvas is shown; the 15 s deadline also covers the
        // splash wait.
        while (canvas == null && System.currentTimeMillis() < end)
            canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
        // introId is read as soon as the canvas is current, while splashId is waited for.
        introShown = canvas.introId >= 0;
        while (canvas.splashId < 0 && System.currentTimeMillis() < end)
            Thread.sleep(20);
        splashShown = canvas.splashId >= 0;
        // Mode 0 is the main menu.
        waitMode(0);
        return canvas;
    }

    private static void delete(File file) {
        // Only paths containing "target" are deleted, so a user.home outside target/ keeps its
        // files.
        if (!file.getPath().contains("target"))
            return;
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++)
            delete(children[i]);
        file.delete();
    }

    static void press(int key) throws InterruptedException {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
        // The 100 ms pause lets the game act on each press before the next one.
        Thread.sleep(100);
    }

    static void hold(int key, int millis) throws InterruptedException {
        canvas.keyPressed(key);
        Thread.sleep(millis);
        canvas.keyReleased(key);
    }

    static Object get(Object object, String name) throws Exception {
        return field(object.getClass(), name).get(object);
    }

    static void set(Object object, String name, Object value) throws Exception {
        field(object.getClass(), name).set(object, value);
    }

    private static Field field(Class type, String name) throws Exception {
        // Walks up the superclasses, so private fields declared in a parent are found too.
        for (; type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    static int mode() throws Exception {
        return ((Integer) get(canvas, "mode")).intValue();
    }

    static void waitMode(int mode) throws Exception {
        // Up to 300 polls of 50 ms, 15 s in all, before the assert fails with the mode it saw.
        for (int i = 0; i < 300 && mode() != mode; i++)
            Thread.sleep(50);
        assertEquals(mode, mode());
    }

    static Menu menu() throws Exception {
        return (Menu) get(canvas, "currentMenu");
    }

    static String selected() throws Exception {
        Button button = (Button) get(menu(), "selected");
        return button == null ? null : button.getText();
    }

    static String hint() throws Exception {
        return (String) get(canvas, "hintText");
    }

    /**
     * Moves the selection of the menu shown onto the item with this text, and selects it.
     */
    static void choose(String text) throws Exception {
        // Twelve UPs bring the selection to the top; the twelve DOWNs then reach at most the 13th
        // selectable line.
        for (int i = 0; i < 12; i++)
            press(UP);
        for (int i = 0; i < 12 && !text.equals(selected()); i++)
            press(DOWN);
        assertEquals(text, selected());
        press(SELECT);
    }

    /**
     * Leaves whatever is shown for the main menu.
     */
    static void toMainMenu() throws Exception {
        // At most 5 keys. Mode 10, playing, and mode 5, name entry, take the left soft key; mode
        // 1, the pause menu, takes strings[19]; any other mode takes the right soft key.
        for (int i = 0; i < 5 && mode() != 0; i++) {
            if (mode() == 10)
                press(SOFT_LEFT);
            else if (mode() == 1)
                choose(GameCanvas.strings[19]);
            else if (mode() == 5)
                press(SOFT_LEFT);
            else
                press(SOFT_RIGHT);
        }
        assertEquals(0, mode());
    }

    /**
     * Starts level 0 of a new game from the main menu, answering Yes when it asks.
     */
    static LoadScreen newGame() throws Exception {
        toMainMenu();
        choose(GameCanvas.strings[4]);
        // Mode 7 asks whether a started game may be replaced; the left soft key answers Yes.
        if (mode() == 7)
            press(SOFT_LEFT);
        return playing();
    }

    /**
     * Picks up the three points tiles of level 0, the last on the platform: the level is won.
     */
    static void winLevel0(LoadScreen level) throws Exception {
        moveTo(level, 56, 104);
        moveTo(level, 136, 104);
        // Energy counts the points tiles still left: 1 after two of the three.
        assertEquals(1, energy(level));
        moveTo(level, 104, 72);
        waitMode(4);
    }

    static LoadScreen playing() throws Exception {
        waitMode(10);
        LoadScreen level = (LoadScreen) get(canvas, "loadScreen");
        // Waits up to 5 s for the player to become visible.
        for (int i = 0; i < 100 && !((Enemy) get(level, "player")).visible; i++)
            Thread.sleep(50);
        return level;
    }

    static Enemy player(LoadScreen level) throws Exception {
        return (Enemy) get(level, "player");
    }

    static int energy(LoadScreen level) throws Exception {
        return ((Integer) get(level, "energy")).intValue();
    }

    /**
     * Puts the player at (x, y) of the map and waits some frames.
     */
    static void moveTo(LoadScreen level, int x, int y) throws Exception {
        Enemy player = player(level);
        player.posX = x;
        player.posY = y;
        // The position is set directly; the 400 ms wait lets collide see the tiles there.
        Thread.sleep(400);
    }

    static void waitFor(String what, Condition condition) throws Exception {
        // 200 polls of 50 ms: 10 s before fail.
        for (int i = 0; i < 200; i++) {
            if (condition.holds())
                return;
            Thread.sleep(50);
        }
        fail(what);
    }

    interface Condition {
        boolean holds() throws Exception;
    }
}
