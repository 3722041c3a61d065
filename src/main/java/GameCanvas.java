/*
 * Runs the whole non-gameplay side of the game on a Nokia full-screen canvas. A loading thread
 * started by the constructor reads strings, images, sprite templates and the saved record, then
 * hands control to the main menu. An integer mode selects what paint draws and how keyPressed
 * routes keys: the splash is -1, menus, text pages, results and name entry lie in between, loading
 * is 9 and play is 10, and in play drawing and keys go to the LoadScreen. Menu buttons funnel
 * through handleButton, which starts levels by resource name, and finishLevel takes a level's
 * outcome to update score, ranking and saved state. A static table of ARGB 4444 pixel arrays
 * serves all image drawing by integer id.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * run is the one-off loading thread; keyPressed ignores keys until it has released both startup
 * images, since the menus it builds do not exist before then.
 */
public class GameCanvas extends FullCanvas implements Runnable {

    private GMIDlet midlet;   // la MIDlet che ospita il canvas
    private LoadScreen loadScreen;  // la partita in corso, che carica anche il livello
    public Display display;    // il display su cui si visualizza la GameCanvas
    public GameState gameState;  // la parte di gioco
    /**
     * Handles returned by the main menu; handleButton tells actions apart by comparing against
     * these references, and setMode enables or disables them per mode.
     */
    private Button newGameButton, continueButton, inventoryButton, exitButton, saveButton, helpButton, aboutButton, recordsButton, backButton, soundButton;
    private int bgColor = 0x000000;
    private int hintColor = 0xffff00;
    private Menu resultMenu;   // Livello punteggio
    /**
     * Counts down from 100 to 0 as run advances; paint draws the splash bar only while it is
     * strictly between 0 and 100.
     */
    private int loadProgress = 100;  // parte rimanente del caricamento iniziale
    public int backgroundHeight;  // altezza dell'immagine di intestazione
    public int splashId = -1;  // id immagine, -1 se non mostrata
    public int introId = -1;   // id immagine, -1 se non mostrata

    public GameCanvas(GMIDlet midlet) {
        this.midlet = midlet;
        display = Display.getDisplay(midlet);
        Menu.display = display;
        Menu.canvas = this;
        // Height of the reserved bottom line: every page menu is sized to the screen minus the
        // header and this line, which holds the hint and footer text.
        lineHeight = boldFont.getHeight() + 1;
        gameState = new GameState();

        // loadImage returns -1 when the resource cannot be read, so the splash is loaded here only
        // when there is no intro image; otherwise run loads it once the intro has been shown.
        introId = loadImage(getClass(), "/br");
        if (introId < 0)
            splashId = loadImage(getClass(), "/sp");

        new Thread(this).start();  // richiede all'OS di effettuare una trhead
    }

    /**
     * Three layouts: play delegates entirely to LoadScreen, splash mode clears the whole screen,
     * and every other mode keeps the header and redraws only the area below it, repainting the
     * header itself only when needsClear is set.
     */
    public void paint(Graphics g) {
        DirectGraphics dg;
        if (mode == 10) {  // in gioco
            loadScreen.draw(g);
        } else if (mode == -1) {
            // Undo any translation left by an earlier paint so the splash fills the full screen.
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            g.setClip(0, 0, getWidth(), getHeight());
            g.setColor(bgColor);
            g.fillRect(0, 0, getWidth(), getHeight());

            dg = DirectUtils.getDirectGraphics(g);
            if (introId >= 0)
                drawImage(dg, introId, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
            if (splashId >= 0)
                drawImage(dg, splashId, getWidth() / 2, (getHeight() - 34) / 2, Graphics.HCENTER | Graphics.VCENTER);

            // Makes the first paint after the splash draw the header.
            needsClear = true;
            if (loadProgress > 0 && loadProgress < 100) {
                int width = getWidth();
                g.setColor(0xffffff);
                g.drawRoundRect((width >> 2) - 2, getHeight() - 34, (width >> 1) + 3, 11, 4, 4);
                g.setColor(0x999999);
                // The fill grows as loadProgress falls: at 70 on a 176-pixel-wide screen it is 88
                // * 30 / 100 = 26 pixels.
                g.fillRoundRect(width >> 2, getHeight() - 32, (width >> 1) * (100 - loadProgress) / 100, 8, 4, 4);
            }
        } else {
            if (needsClear) {  // ridisegna l'intestazione

                drawImage(DirectUtils.getDirectGraphics(g), backgroundId, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.setColor(0x05d006);
                g.fillRect(22, 5, 25, 10);
                needsClear = false;
            }

            // Moves the origin to the top-left of the body area under the header and clears that
            // area.
            g.translate(-g.getTranslateX(), backgroundHeight - g.getTranslateY());
            g.setColor(bgColor);
            g.fillRect(0, 0, getWidth(), getHeight() - backgroundHeight);

            // A 10-pixel shift which, with page widths of getWidth() - 20, leaves equal margins on
            // both sides.
            g.translate(10 - g.getTranslateX(), 0);
            if (mode == 9) {  // Loading
                g.setColor(0xffffff);
                g.setFont(plainFont);
                int progress = loadScreen.getLoadProgress();
                // A progress below -1 means the level is ready: switch to play so the next paint
                // goes to LoadScreen.draw, and draw this last frame with a full bar.
                if (progress < -1) {
                    progress = 0;
                    mode = 10;
                }

                // Subtraction binds tighter than the shift, so this is half the body height minus
                // 30; with height 208 and header 40, 168 >> 1 = 84 and h = 54.
                int h = (getHeight() - backgroundHeight >> 1) - 30;
                int width = getWidth() - 20;
                g.drawString(strings[10], width >> 1, h, Graphics.HCENTER | Graphics.TOP);
                g.setColor(0xffffff);
                g.drawRoundRect((width >> 2) - 2, h + 30, (width >> 1) + 3, 11, 4, 4);
                g.setColor(0x999999);
                g.fillRoundRect(width >> 2, h + 32, (width >> 1) * (100 - progress) / 100, 8, 4, 4);
            } else if (currentMenu != null) {  // Paint page
                currentMenu.draw(g);
                if (hintText != null || footerText != null) {
                    // Origin moves to the left edge of the reserved bottom line; the hint is
                    // left-aligned and the footer right-aligned on it.
                    g.translate(-g.getTranslateX(), getHeight() - g.getTranslateY() - lineHeight);
                    g.setFont(boldFont);
                    g.setColor(hintColor);
                    if (hintText != null)
                        g.drawString(hintText, 1, 0, Graphics.TOP | Graphics.LEFT);
                    if (footerText != null)
                        g.drawString(footerText, getWidth() - 1, 0, Graphics.TOP | Graphics.RIGHT);
                }
                // The arrows sit centred just above the bottom line. The cursor image holds two
                // frames stacked vertically, row 1 for left and row 0 for right; with both arrows
                // they sit side by side around the centre, with one it is centred alone.
                g.translate((getWidth() >> 1) - g.getTranslateX(), getHeight() - g.getTranslateY() - lineHeight - 2);
                dg = DirectUtils.getDirectGraphics(g);
                if (cursorImageId >= 0) {
                    int arrowWidth = imageWidth(cursorImageId);
                    if (currentMenu.hasLeft())
                        drawFrame(dg, cursorImageId, currentMenu.hasRight() ? -arrowWidth : -(arrowWidth >> 1), 0, 1, 2, 0, 1);
                    if (currentMenu.hasRight())
                        drawFrame(dg, cursorImageId, currentMenu.hasLeft() ? 0 : -(arrowWidth >> 1), 0, 1, 2, 0, 0);
                }
            }
        }
    }

    /**
     * Called when the canvas is shown again: forces a header redraw, resumes a level that is still
     * in play mode, then reloads gameState.
     */
    public void showNotify() {
        needsClear = true;
        if (mode == 10) /* in gioco */
            loadScreen.resume();

        gameState.load();
    }

    /**
     * Leaving the screen mid-play pauses the level and opens the pause menu (mode 1), so coming
     * back does not drop the player straight into play.
     */
    public void hideNotify() {
        if (mode == 10) {  // in gioco
            loadScreen.pause();
            needsClear = true;
            setMode(1);
            repaint();
        }
    }

    /**
     * Builds a single-column page from a resource holding a short count followed by that many UTF
     * strings, each added as a type-2 item; any read failure is swallowed.
     */
    private void showTextPage(String pageId) {
        try {
            DataInputStream dataInput = new DataInputStream(getClass().getResourceAsStream("/" + pageId));
            mode = 3;
            currentMenu = new Menu(getWidth() - 20, getHeight() - backgroundHeight - lineHeight, 1);
            currentMenu.spacing = 20;
            currentMenu.alignment = Graphics.HCENTER;
            short count = dataInput.readShort();
            for (int i = 0; i < count; i++)
                currentMenu.addItem(2, dataInput.readUTF());
            dataInput.close();
            footerText = strings[20];
            hintText = null;
            repaint();
        } catch (Exception exception) {
        }
    }

    public void saveGame() {
        // Record layout: last result, level index, level count, score high byte, score low byte,
        // carried lives, then the score table from offset 6. The score is kept to 16 bits, so values
        // above 65535 wrap when saved.
        byte[] record = new byte[6 + ScoreTable.getDataSize()];

        record[0] = gameState.lastResult;
        record[1] = levelIndex;
        record[2] = levelCount;
        record[3] = (byte) (score >>> 8 & 0xff);
        record[4] = (byte) (score >>> 0 & 0xff);
        record[5] = carriedLives;

        scoreTable.save(record, 6);

        // Record 1 is the only record: it is added on the first save and overwritten afterwards.
        RecordStore recordStore = null;
        try {
            // The store name is built from storeName, which also prefixes level resource names;
            // run reads the same store back at startup.
            recordStore = RecordStore.openRecordStore("s_" + storeName, true);
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(record, 0, record.length);
            } else
                recordStore.setRecord(1, record, 0, record.length);
            recordStore.closeRecordStore();
        } catch (RecordStoreException e) {
            try {
                if (recordStore != null)
                    recordStore.closeRecordStore();
            } catch (RecordStoreException e2) {
            }
        }
        gameState.store();
    }

    /**
     * userPoints becomes the level's points plus the running score, so the shown total is
     * cumulative, while the running score advances only on success, letting a failed level be
     * replayed from the previous total.
     */
    public void finishLevel(boolean success, int userPoints, int maxScore, int enemiesBeaten, int duration) {
        needsClear = true;
        userPoints = userPoints + score;
        if (success) {
            score = userPoints;
        }

        resultMenu = new Menu(getWidth() - 20, getHeight() - backgroundHeight - lineHeight, 1);
        resultMenu.addItem(1, strings[11] + " " + levelIndex);
        resultMenu.addItem(1, success ? strings[12] : strings[13]);
        resultMenu.addItem(1, strings[14] + ": " + userPoints);
        int seconds = duration % 60;
        // Duration in seconds shown as m:ss; 125 gives 2:05.
        resultMenu.addItem(1, strings[22] + ": " + (duration / 60) + ":" + (seconds < 10 ? "0" : "") + seconds);

        // After this increment, levelIndex == levelCount means the last level was cleared.
        if (success)
            levelIndex++;
        // The ranking entry is offered when the game ends, either on failure or after the last
        // level. insertScore returns null when the points do not qualify.
        if (!success || levelIndex == levelCount) {
            currentMenu = scoreTable.insertScore(userPoints);
            if (currentMenu != null) {
                mode = 5;
                // A qualifying score goes to name entry (mode 5) first; keyPressed shows
                // resultMenu once the name is committed.
                hintText = strings[0];
                footerText = strings[29];
            } else {
                mode = 4;
                currentMenu = resultMenu;
                footerText = strings[2];
                // All levels done: progress resets so the next game starts at level 0, and no hint
                // is offered. Otherwise the failed level can be replayed.
                if (levelIndex >= levelCount) {
                    hintText = null;
                    levelIndex = 0;
                    score = 0;
                    carriedLives = 0;
                    maxScore = 0;
                } else
                    hintText = strings[5];
            }
        } else {
            // Level cleared with more to go: because the hint is not strings[5], OK on the result
            // page continues via continueButton.
            mode = 4;
            currentMenu = resultMenu;
            footerText = strings[2];
            hintText = strings[6];
        }
        if (success)
            gameState.setResult(1);
        else
            gameState.setResult(2);
        // The level's screen is dropped, so -7 on the result page leads to the main menu rather
        // than the pause menu.
        loadScreen = null;
        repaint();
    }

    /**
     * Loading sequence, run once on its own thread. loadProgress steps through 70, 50, about 20
     * more across the sprites, then 10, 6, 3 and 0, with a repaint after each so the splash bar
     * advances.
     */
    public void run() {
        if (introId >= 0) {
            repaint();
            try {
                // The intro image stays for two seconds before the splash replaces it.
                Thread.sleep(2000);
            } catch (InterruptedException exception) {
            }

            // Nulling the slot frees the pixels while every other id keeps its index.
            resourceData.setElementAt(null, introId); // release
            introId = -1;
            splashId = loadImage(getClass(), "/sp");
            repaint();
        }
        // Sets a minimum splash time: the menu appears no sooner than three seconds after this
        // point, however quickly loading ends.
        long splashTime = System.currentTimeMillis() + 3000;
        strings = GMIDlet.readStrings(getClass().getResourceAsStream("/sgc"));

        gameState.load();
        backgroundId = loadImage(getClass(), "/cd");
        backgroundHeight = imageHeight(backgroundId);
        cursorImageId = loadImage(getClass(), "/ar");
        loadProgress = 70;
        repaint();

        ScreenLayout.configure(getWidth(), getHeight() - backgroundHeight);
        loadProgress = 50;
        repaint();

        DataInputStream dataInput = new DataInputStream(getClass().getResourceAsStream("/spr"));
        try {
            short spriteCount = dataInput.readShort();
            SpriteLoader.allocateTemplates(spriteCount);

            // Integer share of 20 points per sprite: 8 sprites take 2 each, and above 20 sprites
            // the step is 0; loadProgress is then set to 10 outright either way.
            int progressDecrement = 20 / spriteCount;
            for (int i = 0; i < spriteCount; i++) {
                SpriteLoader.loadTemplate(dataInput);
                loadProgress -= progressDecrement;
                repaint();
            }
            dataInput.close();
        } catch (IOException e) {
        }
        loadProgress = 10;

        gameState.pageWidth = getWidth() - 20;
        gameState.pageHeight = getHeight() - backgroundHeight - lineHeight;

        RecordStore recordStore = null;
        try {
            // Opened without create, so a missing store throws and leads to an empty score table.
            recordStore = RecordStore.openRecordStore("s_" + storeName, false);
            byte[] data = recordStore.getRecord(1);
            recordStore.closeRecordStore();
            if (data != null) {
                gameState.lastResult = data[0];
                levelIndex = data[1];
                levelCount = data[2];
                // Rebuilds the 16-bit score saved big-endian at offsets 3 and 4; masking with 0xff
                // stops sign extension, so bytes 0x01 and 0x2C give 300.
                score = (data[3] & 0xff) << 8 | (data[4] & 0xff) << 0;
                carriedLives = data[5];
                scoreTable = new ScoreTable(data, 6);
            }
        } catch (RecordStoreException e) {   // archivio assente o illeggibile
            scoreTable = new ScoreTable(null, 0);
            try {
                if (recordStore != null)
                    recordStore.closeRecordStore();
            } catch (RecordStoreException e3) {
            }
        }
        scoreTable.posX = getWidth() - 20;
        scoreTable.posY = getHeight() - backgroundHeight - lineHeight;
        loadProgress = 6;
        repaint();

        // menù principale
        mainMenu = new Menu(getWidth() - 20, getHeight() - backgroundHeight - lineHeight, 0);
        continueButton = mainMenu.addItem(0, strings[6]);
        saveButton = mainMenu.addItem(0, strings[5]);
        newGameButton = mainMenu.addItem(0, strings[4]);
        recordsButton = mainMenu.addItem(0, strings[9]);
        soundButton = mainMenu.addChoice(0, new String[]{strings[17], strings[18]});
        // Choice state 0 stands for flag 16 set, matching handleButton, which sets the flag when
        // the state is 0.
        if (!gameState.isFlagSet(16))  // sound
            soundButton.setState(1);
        inventoryButton = mainMenu.addItem(0, strings[3]);
        helpButton = mainMenu.addItem(0, strings[7]);
        aboutButton = mainMenu.addItem(0, strings[8]);
        exitButton = mainMenu.addItem(0, strings[1]);
        backButton = mainMenu.addItem(0, strings[19]);
        gameState.run();
        loadProgress = 3;
        repaint();

        // On screens not 128 pixels high, promoText is the third string of /sgm; while it is set,
        // handleButton shows it instead of starting a level.
        if (getHeight() != 128) {
            promoText = GMIDlet.readStrings(getClass().getResourceAsStream("/sgm"))[2];
        }
        loadProgress = 0;
        repaint();
        long remainingTime = splashTime - System.currentTimeMillis();
        if (remainingTime > 0) {
            try {
                Thread.sleep(remainingTime);
            } catch (InterruptedException exception) {
            }
        }

        // Releasing the splash and entering mode 0 also lifts the key lock in keyPressed.
        resourceData.setElementAt(null, splashId);
        splashId = -1;
        setMode(0);
        repaint();
    }

    /**
     * Mode 0 is the main menu and any other value, which every call passes as 1, the pause menu
     * over a running level; both reuse mainMenu with buttons enabled or disabled. Continue also
     * needs progress (levelIndex > 0), and the help and inventory items are left untouched.
     */
    private void setMode(int mode) {
        boolean mainMode = mode == 0;
        continueButton.setEnabled(mainMode && levelIndex > 0);
        saveButton.setEnabled(!mainMode);
        newGameButton.setEnabled(mainMode);
        recordsButton.setEnabled(mainMode);
        soundButton.setEnabled(mainMode);
        aboutButton.setEnabled(mainMode);
        exitButton.setEnabled(mainMode);
        backButton.setEnabled(!mainMode);
        if (!mainMode)
            footerText = strings[30];
        else
            footerText = null;
        hintText = strings[27];
        currentMenu = mainMenu;
        mainMenu.activate();
        this.mode = mode;
    }

    /**
     * Keys are ignored until loading ends. During play the -6 soft key pauses and every other key
     * goes to the level; outside play -7 backs out of secondary pages and the rest is routed by
     * mode.
     */
    public void keyPressed(int keyCode) {
        if (splashId >= 0 || introId >= 0)
            return;
        if (mode == 10) {  // in gioco
            if (keyCode == -6) {
                loadScreen.pause();
                needsClear = true;
                setMode(1);
                repaint();
            } else
                loadScreen.onKeyPressed(keyCode);
        } else {
            if (keyCode == -7 && (mode == 3 || mode == 6 || mode == 2 || mode == 4 || mode == 7)) {
                // Returns to the pause menu only when a level is still loaded.
                setMode((loadScreen == null) ? 0 : 1);
            } else {
                switch (mode) {
                    case 0:  // in menù principale
                    case 1:
                        // In the menus -7 resumes a paused level; with no level loaded it does
                        // nothing.
                        if (keyCode != -7) {
                            handleButton(mainMenu.pressKey(keyCode, mapKey(keyCode)));
                            // handleButton may already have switched to another page, so the hint
                            // is updated only if still on a menu.
                            if (mode == 0 || mode == 1) {
                                if (mainMenu.isChoiceSelected()) {
                                    hintText = strings[28];
                                } else if (mainMenu.isButtonSelected()) {
                                    hintText = strings[27];
                                } else
                                    hintText = null;
                            }
                        } else if (loadScreen != null) {
                            currentMenu = null;
                            mode = 10;
                            loadScreen.resume();
                        }
                        break;
                    case 2:  // inventario
                        gameState.handleButton(currentMenu.pressKey(keyCode, mapKey(keyCode)));
                        break;
                    case 3:  // pagine di testo e record
                    case 6:
                        currentMenu.pressKey(keyCode, mapKey(keyCode));
                        break;
                    case 4:  // result
                        // OK acts only when a hint is shown. The test is by reference: hintText
                        // equals strings[5] only when that very element was assigned, meaning
                        // replay the current level; otherwise the game continues.
                        if (keyCode == -6 && hintText != null) {
                            if (hintText == strings[5])
                                handleButton(saveButton);
                            else
                                handleButton(continueButton);
                            hintText = null;
                            footerText = null;
                        } else
                            currentMenu.pressKey(keyCode, getGameAction(keyCode));
                        break;
                    case 5:
                        // acquisisci nome giocatore
                        if (keyCode == -6) {
                            // OK commits the typed name to the pending ranking entry and shows the
                            // result page.
                            scoreTable.commitName();
                            currentMenu = resultMenu;
                            footerText = strings[2];
                            mode = 4;
                            // After a failure levelIndex is still in range, so replay is offered;
                            // after the last level, progress resets.
                            if (levelIndex < levelCount) {
                                hintText = strings[5];
                            } else {
                                hintText = null;
                                levelIndex = 0; // nuovo game
                                score = 0;
                                carriedLives = 0;
                            }
                        } else
                            currentMenu.pressKey(keyCode, getGameAction(keyCode));
                        break;
                    case 7:
                        // OK confirms a new game: since mode is already 7, handleButton skips the
                        // prompt and resets level and score.
                        if (keyCode == -6) {
                            handleButton(newGameButton);
                            hintText = null;
                            footerText = null;
                        }
                        break;
                }
            }
            repaint();  // Si richiede al SO di ridisegnare
        }
    }


    public void keyReleased(int keyCode) {
        if (mode == 10)
            loadScreen.onKeyReleased(keyCode);
    }

    /**
     * Central dispatch for the main menu, the result page and the confirm page; a null button, as
     * returned when a key selects nothing, is ignored.
     */
    public void handleButton(Button button) {
        if (button == null)
            return;
        else if (button == newGameButton || button == continueButton || button == saveButton) {
            if (promoText != null) {
                mode = 3;
                currentMenu = new Menu(getWidth() - 20, getHeight() - backgroundHeight - lineHeight, 1);
                currentMenu.spacing = 20;
                currentMenu.alignment = Graphics.HCENTER;
                currentMenu.addItem(2, promoText);
                hintText = strings[0];
                repaint();
                return;
            }
            // Any running level is stopped before a new one is built, so only one LoadScreen is
            // live.
            if (loadScreen != null) {
                loadScreen.stop();
                loadScreen = null;
            }
            // The first press with progress asks for confirmation (mode 7); the second, made from
            // mode 7, clears the progress.
            if (button == newGameButton && (levelIndex > 0 || score > 0)) {  // partita già avviata: chiede conferma
                if (mode != 7) {
                    mode = 7;
                    currentMenu = new Menu(getWidth() - 20, getHeight() - backgroundHeight - lineHeight, 1);
                    currentMenu.addItem(2, strings[26]);
                    hintText = strings[24];
                    footerText = strings[23];
                    repaint();
                    return;
                } else {
                    levelIndex = 0;
                    score = 0;
                }
            }
            // Lives carry over between levels only within one game.
            if (levelIndex == 0)
                carriedLives = 0;
            loadScreen = new LoadScreen(this);
            currentMenu = null;
            mode = 9; // caricamento
            loadScreen.gameState = gameState;

            // The level resource name is "/" + storeName + index, so "/l0" for the first level;
            // mode 9 shows loading until LoadScreen reports the level is ready.
            StringBuffer sb = new StringBuffer("/");
            sb.append(storeName);
            sb.append(levelIndex);
            loadScreen.startLevel(sb.toString());  // /l0
        } else if (button == aboutButton) {
            showTextPage("ab");
        } else if (button == helpButton) {
            showTextPage("he");
        } else if (button == recordsButton) {
            mode = 6;
            currentMenu = scoreTable.buildDisplay();
            footerText = strings[20];
            hintText = null;
        } else if (button == exitButton) {
            midlet.exitApp();
        } else if (button == backButton) {
            loadScreen.stop();
            loadScreen = null;
            setMode(0);
            repaint();
        } else if (button == soundButton) {
            // State 0 sets flag 16.
            gameState.setFlag(16, soundButton.getState() == 0);
        } else if (button == inventoryButton) {
            mode = 2;
            currentMenu = gameState.buildInventory();
            footerText = strings[20];
            hintText = strings[28];
        }
    }

    /**
     * Turns key codes into the actions the menus expect: the three FullCanvas soft keys all act as
     * FIRE, keys 2, 4, 6 and 8 as directions, keys 1 and 3 pass through unchanged, and anything
     * else uses the device's game action.
     */
    public int mapKey(int keyCode) {
        switch (keyCode) {
            case -7:
            case -6:
            case -5:
                return FIRE;
            case KEY_NUM1:
            case KEY_NUM3:
                return keyCode;
            case KEY_NUM2:
                return UP;
            case KEY_NUM4:
                return LEFT;
            case KEY_NUM6:
                return RIGHT;
            case KEY_NUM8:
                return DOWN;
            default:
                return getGameAction(keyCode);
        }
    }

    private String promoText;
    /**
     * Filled in run from /sgc and read by index; static, so it is shared by every instance.
     */
    public static String[] strings;
    private String storeName = "l";
    /**
     * Default level count, replaced by the value in the save record when one is read.
     */
    protected byte levelCount = 9;
    public byte levelIndex;
    /**
     * Running total of cleared levels; saved in 16 bits.
     */
    private int score;
    public byte carriedLives;

    private ScoreTable scoreTable;

    private Menu mainMenu, currentMenu;
    /**
     * mode starts at -1, the splash layout.
     */
    private int mode = -1, cursorImageId = -1;
    protected int backgroundId = -1;
    private boolean needsClear;  // vedi paint flag
    private Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL),
            plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private int lineHeight;
    private String footerText, hintText;


    // tabella delle immagini caricate
    private static short[] sharedPixels = new short[11330];
    /**
     * Id of the single table slot shared by every image whose name starts with /bi, or -1 before
     * the first such image loads.
     */
    public static int sharedIndex = -1;
    /**
     * Parallel vectors: an image id is its index in both, and resourceNames lets loadImage return
     * the existing id for a name already loaded.
     */
    private static Vector resourceNames = new Vector(30), resourceData = new Vector(30);

    /**
     * Width and height sit in the last two shorts of each pixel array, so they are read from the
     * end rather than just after the pixels.
     */
    public static int imageWidth(int id) {
        short[] imageData = (short[]) resourceData.elementAt(id);
        return imageData[imageData.length - 2];
    }

    public static int imageHeight(int id) {
        short[] imageData = (short[]) resourceData.elementAt(id);
        return imageData[imageData.length - 1];
    }

    /**
     * Reads a short width, a short height and width * height pixel shorts, then stores the two
     * sizes at the array's end. Images named /bi... all load into sharedPixels under one id: a
     * later one overwrites the pixels and takes over the slot's name, so the earlier name no
     * longer matches. Returns -1 when the resource cannot be read before an id is assigned.
     */
    public static int loadImage(Class resourceClass, String resName) {
        int id = resourceNames.indexOf(resName);
        if (id < 0) {
            try {
                DataInputStream dataInput = new DataInputStream(resourceClass.getResourceAsStream(resName));
                short width = dataInput.readShort();
                short height = dataInput.readShort();
                short[] imageData = null;

                int pixelCount = width * height + 2;
                boolean isBackgroundImage = resName.startsWith("/bi");
                // The shared array holds at most 11328 pixels plus the two sizes.
                imageData = (isBackgroundImage) ? sharedPixels : new short[pixelCount];
                for (int i = 0; i < pixelCount - 2; i++)
                    imageData[i] = dataInput.readShort();
                dataInput.close();
                imageData[imageData.length - 2] = width;
                imageData[imageData.length - 1] = height;
                if (!isBackgroundImage || sharedIndex < 0) {
                    id = resourceData.size();
                    resourceData.addElement(imageData);
                    resourceNames.addElement(resName);
                    if (isBackgroundImage && sharedIndex < 0)
                        sharedIndex = id;
                } else {
                    id = sharedIndex;
                    resourceNames.setElementAt(resName, sharedIndex);
                }
            } catch (Exception e) {
            }
        }
        return id;
    }

    /**
     * Anchors move the top-left corner: HCENTER subtracts half the width, so a 40-wide image
     * centred at x 88 starts at 68. Pixels are ARGB 4444 shorts with a row length equal to the
     * width.
     */
    public static void drawImage(DirectGraphics dg, int imageId, int x, int y, int anchor) {
        short[] imageData = (short[]) resourceData.elementAt(imageId);
        short width = imageData[imageData.length - 2];
        short height = imageData[imageData.length - 1];
        if ((anchor & Graphics.RIGHT) > 0)
            x -= width;
        else if ((anchor & Graphics.HCENTER) > 0)
            x -= width >> 1;
        if ((anchor & Graphics.BOTTOM) > 0)
            y -= height;
        else if ((anchor & Graphics.VCENTER) > 0)
            y -= height >> 1;
        dg.drawPixels(imageData, false, 0, width, x, y, width, height, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
    }

    /**
     * Draws one cell of a sheet split into xMax columns and yMax rows, keeping the full sheet
     * width as scanlength. With one column the offset yF * fHeight * width selects row yF, and
     * with one row xF * fWidth selects column xF, which are the shapes paint and drawNumber use.
     */
    public static void drawFrame(DirectGraphics dg, int imageId, int x, int y, int xMax, int yMax, int xF, int yF) {
        short[] imageData = (short[]) resourceData.elementAt(imageId);
        int fWidth = (imageData[imageData.length - 2]) / xMax;
        int fHeight = (imageData[imageData.length - 1]) / yMax;
        dg.drawPixels(imageData, false, (xF + yF * fHeight) * fWidth, imageData[imageData.length - 2], x, y, fWidth, fHeight, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
    }

    // disegna le cifre da destra a sinistra; l'immagine contiene 11 caratteri (0-9 e vuoto)
    public static void drawNumber(DirectGraphics dg, int imageId, int value, int places, int x, int y, int spacing, boolean leadingZeros) {
        // All 11 cells share one width: the sheet width divided by 11.
        int charWidth = imageWidth(imageId) / 11;

        x -= charWidth;
        int rightmostX = x;
        // Digits are drawn from right to left, starting one character left of x. Places beyond the
        // value are drawn blank unless leadingZeros is set. A value of 0 shows as "0" in the
        // rightmost place.
        while ((places--) > 0) {
            // Index 10 is the blank cell. For value 42, places 4 and no leading zeros, the cells
            // drawn from right to left are 2, 4, blank, blank.
            int charIdx = 10;
            if (value > 0)
                charIdx = value % 10;
            else if (value == 0 && (leadingZeros || x == rightmostX))
                charIdx = 0;
            drawFrame(dg, imageId, x, y, 11, 1, charIdx, 0);
            // Steps left by one cell plus the spacing.
            x -= (charWidth + spacing);
            value /= 10;
        }
    }
}
