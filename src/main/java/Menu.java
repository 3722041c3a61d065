import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Items shown a page at a time in a width x height area. In a menu of type 0 the buttons,
 * choices and entries can be selected; a menu of type 1 is a page that is only shown.
 */
public class Menu implements CommandListener {

    /**
     * Shared by every menu: edit and commandAction switch screens through these, and
     * GameState.vibrate uses display.
     */
    public static Display display;
    public static GameCanvas canvas;
    public int spacing = 2; // gap in pixels between items
    public int alignment = Graphics.LEFT; // horizontal alignment of the text
    private int width, height, type;
    private Vector items = new Vector();
    private Vector rowText = new Vector(), rowItem = new Vector(); // the lines of the enabled items
    private int[] rowPage, rowY; // page and y of each line
    private int pageCount, page;
    private Button selected;
    private StringBuffer editedText; // the entry's text while its TextBox is open
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public Menu(int width, int height, int type) {
        this.width = width;
        this.height = height;
        this.type = type;
    }

    public Button addItem(int kind, Object content) {
        Button button = new Button(kind, content, null);
        items.addElement(button);
        return button;
    }

    /**
     * A button that shows options[getState()]
     */
    public Button addChoice(int kind, String[] options) {
        Button button = new Button(kind, null, options);
        items.addElement(button);
        return button;
    }

    /**
     * Selects the first item that can be selected, and shows its page
     */
    public void activate() {
        // Layout comes first, so rowItem and rowPage hold the currently enabled items before the
        // search.
        layout();
        page = 0;
        selected = null;
        // Stops at the first selectable line; with none, selected stays null and page 0 shows.
        for (int r = 0; r < rowItem.size() && selected == null; r++)
            if (isSelectable(r)) {
                selected = (Button) rowItem.elementAt(r);
                page = rowPage[r];
            }
    }

    public void draw(Graphics g) {
        // Laid out again on every draw, so enabled flags and texts changed since the last frame
        // show up.
        layout();
        g.setFont(font);
        // The anchor for drawString: width / 2 for HCENTER, the right edge for RIGHT, otherwise 0;
        // a width of 128 centres at 64.
        int x = (alignment == Graphics.HCENTER) ? width >> 1 : (alignment == Graphics.RIGHT) ? width : 0;
        for (int r = 0; r < rowText.size(); r++) {
            if (rowPage[r] != page)
                continue;
            if (rowItem.elementAt(r) == selected) {
                g.setColor(0x05d006);
                // The bar spans the full width whatever the alignment.
                g.fillRect(0, rowY[r], width, font.getHeight());
            }
            g.setColor(0xffffff);
            g.drawString((String) rowText.elementAt(r), x, rowY[r], alignment | Graphics.TOP);
        }
    }

    public boolean hasLeft() {
        return page > 0;
    }

    public boolean hasRight() {
        return page < pageCount - 1;
    }

    /**
     * UP and DOWN move the selection, or turn the pages of a page with nothing to select, as LEFT
     * and RIGHT do. FIRE returns the selected button, a choice stepped to its next state first;
     * FIRE or -7 on an entry opens a TextBox for it.
     * @return the button pressed, or null
     */
    public Button pressKey(int keyCode, int action) {
        layout();
        // The entry test comes before the FIRE branch, so FIRE edits an entry rather than
        // returning it; -7 is matched as a raw key code, not as a game action.
        if (selected != null && selected.kind == 3 && (action == Canvas.FIRE || keyCode == -7)) {
            edit(selected);
        } else if (selected != null && action == Canvas.FIRE) {
            if (selected.options != null)
                selected.setState((selected.getState() + 1) % selected.options.length);
            return selected;
        } else if ((action == Canvas.UP || action == Canvas.DOWN) && selected != null) {
            moveSelection(action == Canvas.UP ? -1 : 1);
        } else if (action == Canvas.UP || action == Canvas.LEFT) {
            turnPage(-1);
        } else if (action == Canvas.DOWN || action == Canvas.RIGHT) {
            turnPage(1);
        }
        return null;
    }

    /**
     * @return true when the selected item is a choice
     */
    public boolean isChoiceSelected() {
        return selected != null && selected.options != null;
    }

    /**
     * @return true when the selected item is a plain button
     */
    public boolean isButtonSelected() {
        return selected != null && selected.kind == 0 && selected.options == null;
    }

    public void commandAction(Command command, Displayable displayable) {
        // Writes into the entry's own StringBuffer, so Button.getText shows the new text. The
        // TextBox has only the OK command, so any command ends the edit.
        editedText.setLength(0);
        editedText.append(((TextBox) displayable).getString());
        display.setCurrent(canvas);
    }

    private void edit(Button entry) {
        Object[] content = (Object[]) entry.content;
        editedText = (StringBuffer) content[1];
        // At most 8 characters: the capacity of ScoreTable's nameInput.
        TextBox textBox = new TextBox((String) content[0], editedText.toString(), 8, TextField.ANY);
        textBox.addCommand(new Command(GameCanvas.strings[0], Command.OK, 1));
        textBox.setCommandListener(this);
        display.setCurrent(textBox);
    }

    private boolean isSelectable(int row) {
        int kind = ((Button) rowItem.elementAt(row)).kind;
        // A choice counts by its kind, so a choice of kind 0 can be selected; in a menu of type 1
        // nothing can be.
        return type == 0 && (kind == 0 || kind == 3);
    }

    private void moveSelection(int step) {
        int row = rowItem.indexOf(selected);
        for (row += step; row >= 0 && row < rowItem.size(); row += step)
            if (isSelectable(row)) {
                selected = (Button) rowItem.elementAt(row);
                page = rowPage[row];
                return;
            }
    }

    private void turnPage(int step) {
        // Clamped, so the first and last pages do not wrap. The selection moves to the first
        // selectable line of the new page, or becomes null.
        page = Math.max(0, Math.min(pageCount - 1, page + step));
        selected = null;
        for (int r = 0; r < rowItem.size() && selected == null; r++)
            if (rowPage[r] == page && isSelectable(r))
                selected = (Button) rowItem.elementAt(r);
    }

    /**
     * Splits the enabled items into lines, wrapping the texts of kind 2 at spaces, and puts the
     * lines on pages of the menu's height.
     */
    private void layout() {
        rowText.removeAllElements();
        rowItem.removeAllElements();
        for (int i = 0; i < items.size(); i++) {
            Button button = (Button) items.elementAt(i);
            if (!button.enabled)
                continue;
            String text = button.getText();
            if (button.kind == 2) {
                String line = "";
                // Using start <= length still yields a last word after a trailing space, so an
                // empty text gives one empty line.
                for (int start = 0, end; start <= text.length(); start = end + 1) {
                    end = text.indexOf(' ', start);
                    if (end < 0)
                        end = text.length();
                    String word = text.substring(start, end);
                    // A word wider than the width still goes alone on its own line; words are
                    // never split.
                    if (line.length() > 0 && font.stringWidth(line + " " + word) > width) {
                        addRow(line, button);
                        line = word;
                    } else
                        line = (line.length() > 0) ? line + " " + word : word;
                }
                addRow(line, button);
            } else
                addRow(text, button);
        }
        rowPage = new int[rowText.size()];
        rowY = new int[rowText.size()];
        pageCount = 1;
        int y = 0;
        for (int r = 0; r < rowText.size(); r++) {
            // Spacing goes only between items, never between the lines of one wrapped text.
            if (r > 0 && rowItem.elementAt(r) != rowItem.elementAt(r - 1))
                y += spacing;
            // With r > 0, the first line stays on page 0 even when it is taller than height. A
            // line that does not fit starts a new page at y 0, dropping the spacing added for it:
            // with height 40, a font of 12 and spacing 2, one-line items sit at 0, 14 and 28, and
            // a fourth item starts page 2.
            if (r > 0 && y + font.getHeight() > height) {
                pageCount++;
                y = 0;
            }
            rowPage[r] = pageCount - 1;
            rowY[r] = y;
            y += font.getHeight();
        }
        // The page is kept across layouts, but it is clamped when disabled items have shrunk the
        // page count.
        if (page >= pageCount)
            page = pageCount - 1;
    }

    private void addRow(String text, Button button) {
        rowText.addElement(text);
        rowItem.addElement(button);
    }
}
