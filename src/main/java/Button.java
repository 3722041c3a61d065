/**
 * One item of a Menu: a button, a line of text, a wrapped text, an editable entry or a choice
 */
public class Button {

    int kind; // 0 button, 1 line of text, 2 wrapped text, 3 editable entry
    Object content; // the text, or for an entry Object[]{String label, StringBuffer text}
    String[] options; // the states of a choice, null for the other items
    boolean enabled = true; // only enabled items are shown and selected
    private int state; // the option a choice shows

    Button(int kind, Object content, String[] options) {
        this.kind = kind;
        this.content = content;
        this.options = options;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * The text shown: a choice shows its state's option, an entry its label and its text as typed
     */
    String getText() {
        // Checked before kind: a choice shows options[state] whatever its kind, so state must stay
        // within 0 to options.length - 1.
        if (options != null)
            return options[state];
        if (kind == 3) {
            Object[] entry = (Object[]) content;
            // The StringBuffer is read on every call, so text typed into an entry shows at once
            // without rebuilding the item.
            return entry[0] + entry[1].toString();
        }
        return (String) content;
    }
}
