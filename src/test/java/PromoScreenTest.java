/*
 * Starts the game on a screen 160 pixels high and chooses the menu entry named by string 4. It
 * then checks that mode 3 follows with no LoadScreen, and that the first menu item shows the third
 * string read from /sgm.
 */
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * On a screen that is not 128 pixels high: its own JVM.
 */
public class PromoScreenTest extends GameDriver {

    @Test
    public void newGameShowsThePromotionalPageAndLoadsNoLevel() throws Exception {
        start(160, true);
        choose(GameCanvas.strings[4]);
        Thread.sleep(500);
        assertEquals(3, mode());
        assertNull(get(canvas, "loadScreen"));
        String promo = GMIDlet.readStrings(getClass().getResourceAsStream("/sgm"))[2];
        assertEquals(promo, ((Button) ((java.util.Vector) get(menu(), "items")).elementAt(0)).getText());
    }
}
