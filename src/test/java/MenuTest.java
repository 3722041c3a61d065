/*
 * Drives Menu through pressKey and reads its private selection and rows through GameDriver to
 * check how the selection moves, how items are paged, and how choices and text entries behave.
 * Each test builds its own Menu, sized in rows of the small system font, and adds items whose
 * first argument picks the kind: in these tests 0 adds a button, 1 plain text, 2 text wrapped to
 * the width and 3 an entry. pressKey returns the button a key acts on, and null when the key only
 * moves the selection, turns a page or opens a box.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class MenuTest {

    /**
     * Copies of the Canvas game actions, passed as pressKey's second argument.
     */
    private static final int FIRE = Canvas.FIRE, UP = Canvas.UP, DOWN = Canvas.DOWN, RIGHT = Canvas.RIGHT;
    private static int line;

    @BeforeClass
    public static void startGame() throws Exception {
        GameDriver.start(128, true); // Menu.display and the font
        // Row height that the menus are sized in, so 10 * line holds ten rows.
        line = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
    }

    private static String selected(Menu menu) throws Exception {
        // selected is private; a menu with nothing selected yields null text.
        Button button = (Button) GameDriver.get(menu, "selected");
        return button == null ? null : button.getText();
    }

    @Test
    public void selectionPassesOverDisabledButtonsAndText() throws Exception {
        Menu menu = new Menu(100, 10 * line, 0);
        Button first = menu.addItem(0, "a");
        menu.addItem(0, "b").setEnabled(false);
        Button last = menu.addItem(0, "c");
        menu.addItem(1, "text");
        menu.activate();
        assertEquals("a", selected(menu));
        // DOWN passes over the disabled b and returns null because it only moves.
        assertNull(menu.pressKey(0, DOWN));
        assertEquals("c", selected(menu));
        // Only text follows c, so DOWN leaves the selection on the last button.
        menu.pressKey(0, DOWN);
        assertEquals("c", selected(menu));
        assertTrue(menu.isButtonSelected());
        assertSame(last, menu.pressKey(0, FIRE));
        first.setEnabled(false);
        // Activating again after a is disabled starts on c, the first enabled button.
        menu.activate();
        assertEquals("c", selected(menu));
    }

    @Test
    public void itemsThatDoNotFitArePagedAndTheSelectionTurnsThePage() throws Exception {
        // Room for two rows, so five items fall on three pages: items 0 and 1, 2 and 3, then 4.
        Menu menu = new Menu(100, 2 * line + 2, 0);
        for (int i = 0; i < 5; i++)
            menu.addItem(0, "item " + i);
        menu.activate();
        assertFalse(menu.hasLeft());
        assertTrue(menu.hasRight());
        // The second DOWN leaves the first page, which is why hasLeft turns true.
        menu.pressKey(0, DOWN);
        menu.pressKey(0, DOWN);
        assertEquals("item 2", selected(menu));
        assertTrue(menu.hasLeft());
        // RIGHT turns to the next page and selects its first item, item 4 on the last page.
        menu.pressKey(0, RIGHT);
        assertEquals("item 4", selected(menu));
        assertFalse(menu.hasRight());
        // UP from the first item of a page goes back to the last item of the page before.
        menu.pressKey(0, UP);
        assertEquals("item 3", selected(menu));
    }

    @Test
    public void aPageWithNothingToSelectTurnsWithUpAndDown() throws Exception {
        // One row high and 40 wide, so the wrapped text alone fills several pages. With no button
        // on them, DOWN turns forward and UP turns back.
        Menu menu = new Menu(40, line, 1);
        menu.addItem(2, "a text wrapped to the width");
        menu.addItem(0, "shown only");
        assertNull(menu.pressKey(0, DOWN));
        // rowText holds the wrapped rows; more than two of them shows the text was split to the
        // width.
        assertTrue(((Vector) GameDriver.get(menu, "rowText")).size() > 2);
        assertTrue(menu.hasLeft());
        assertNull(menu.pressKey(0, FIRE));
        menu.pressKey(0, UP);
        assertFalse(menu.hasLeft());
    }

    @Test
    public void fireStepsAChoiceToItsNextStateAndReturnsIt() throws Exception {
        Menu menu = new Menu(100, 5 * line, 0);
        // A choice shows the string of its current state as its text.
        Button choice = menu.addChoice(0, new String[]{"on", "off"});
        menu.activate();
        assertTrue(menu.isChoiceSelected());
        // FIRE returns the choice and steps it from on to off; a second FIRE wraps round to state
        // 0.
        assertSame(choice, menu.pressKey(0, FIRE));
        assertEquals("off", selected(menu));
        menu.pressKey(0, FIRE);
        assertEquals(0, choice.getState());
    }

    @Test
    public void anEntryOpensATextBoxWhoseOkWritesItsText() throws Exception {
        Menu menu = new Menu(100, 5 * line, 0);
        StringBuffer text = new StringBuffer("x");
        menu.addItem(1, "title");
        // An entry joins a label and a StringBuffer, so its row reads "1 : " plus the buffer's
        // text.
        menu.addItem(3, new Object[]{"1 : ", text});
        menu.activate();
        // The call opens the entry's TextBox but returns null, and the box becomes current later,
        // hence the wait.
        assertNull(menu.pressKey(-7, 0));
        GameDriver.waitFor("the TextBox", new GameDriver.Condition() {
            public boolean holds() {
                return Menu.display.getCurrent() instanceof TextBox;
            }
        });
        TextBox box = (TextBox) Menu.display.getCurrent();
        assertEquals("x", box.getString());
        // The box starts from the buffer's text and takes at most 8 characters.
        assertEquals(8, box.getMaxSize());
        box.setString("bob");
        // A null command writes the box's text into the StringBuffer and refreshes the entry's
        // row.
        menu.commandAction(null, box);
        assertEquals("bob", text.toString());
        assertEquals("1 : bob", selected(menu));
        // The canvas comes back only after a delay, so the check waits before looking.
        Thread.sleep(300);
        assertSame(Menu.canvas, Menu.display.getCurrent());
    }
}
