import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the phone starts: it shows the GameCanvas and saves the game when it ends.
 */
public class GMIDlet extends MIDlet {

    private GameCanvas canvas;

    protected void startApp() {
        // Created only once: startApp runs again on each return from a pause, and the same canvas
        // is shown again.
        if (canvas == null)
            canvas = new GameCanvas(this);
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // Saving here covers both exitApp and an end that the phone asks for.
        canvas.saveGame();
    }

    public void exitApp() {
        destroyApp(true);
        notifyDestroyed();
    }

    /**
     * Reads a big-endian short count and then that many UTF strings.
     * @param stream the resource to read
     * @return the strings, or null when the resource cannot be read
     */
    public static String[] readStrings(InputStream stream) {
        try {
            DataInputStream dataInput = new DataInputStream(stream);
            // The count is a signed short, so a resource holds at most 32767 strings.
            String[] strings = new String[dataInput.readShort()];
            for (int i = 0; i < strings.length; i++)
                strings[i] = dataInput.readUTF();
            dataInput.close();
            return strings;
        } catch (IOException e) {
            // Any read error, a stream that ends early included, gives null rather than the
            // strings read so far.
            return null;
        }
    }
}
