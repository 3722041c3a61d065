/*
 * Runs one level of a side-scrolling platform game on its own thread. startLevel records a
 * resource path and starts run(), which waits until the static PathNode.nodes is cleared by any
 * earlier level, reads the level through load, then loops about every 80 ms. Each frame turns the
 * keys recorded by onKeyPressed and onKeyReleased into movement, steps the jump table, resolves
 * tile collisions and landing, clamps the player to the map, scrolls a dead-zone camera, updates
 * enemies, checks touches and asks the canvas to repaint, which draw serves. pause and resume gate
 * both the frame logic and drawing, and move startTime so paused time is not counted.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LoadScreen
implements Runnable
{
    /**
     * Gives option flags, sounds and vibration; it must be set before load runs, since load reads
     * flag 16.
     */
    public GameState gameState;
    private GameCanvas canvas;
    private ScreenLayout tileMap;
    private Enemy player;
    private Enemy enemies[];
    private PathNode pathNodes[];
    /**
     * Limits for the player's position, half a player frame in from each map edge; set in load and
     * applied every frame.
     */
    private int minX;
    private int maxX;
    private int minY;
    private int maxY;
    /**
     * Screen-relative band; the camera moves only when the player leaves it.
     */
    private int deadZoneLeft;
    private int deadZoneTop;
    private int deadZoneRight;
    private int deadZoneBottom;
    /**
     * Set by startPlay and pause, cleared by resume; while true, key input, frame logic and draw
     * all do nothing.
     */
    private boolean paused;
    private boolean inputBlocked;
    private int cameraX;
    private int cameraY;
    private int maxScrollX;
    private int maxScrollY;
    private int prevX;
    private int prevY;
    /**
     * Created only when the canvas is not double buffered; the play area is then painted here and
     * copied to the screen in one call.
     */
    private Image backBuffer = null;
    private SpriteLoader partner;
    private int score;
    /**
     * Shown on the HUD and lowered by pickup damage; when it is 0 and the map reports ground, the
     * level ends.
     */
    private int energy = 30;
    private int enemiesLeft;
    private int offsetY = 0;
    private int offsetX = 0;
    private int hudBackground;
    private int numberFont;
    private int hudSegment;
    private int hudIndicator;
    /**
     * Low 31 bits of the system clock, sampled at the start of each frame, so it stays
     * non-negative as an int.
     */
    public static int nowMillis;
    private SpriteLoader partnerShadow;
    /**
     * One past the highest enemy index started so far; every enemy loop runs from activeCount - 1
     * down to 0, hidden enemies included.
     */
    private int activeCount;
    /**
     * Next enemy index to look at when a slot frees up.
     */
    private int spawnIndex;
    /**
     * Number of enemies started and not yet removed, kept at or below maxActive.
     */
    private int spawnedCount;
    private int maxActive = 5;
    public int hudOffsetX;
    public int hudOffsetY;
    public int screenWidth;
    public int screenHeight;
    private String levelPath;
    /**
     * Falls from 100 to 0 while load runs, then keeps falling by one each frame.
     */
    private int loadProgress = 100;
    private int pendingKey;
    private boolean leftHeld;
    private boolean rightHeld;
    private boolean keyPending;
    private Thread thread;
    /**
     * Asks draw to repaint the HUD strip on the next frame.
     */
    private boolean dirty;
    private boolean needsFullRedraw;
    private int maxScore;
    /**
     * startTime and pauseStart are in nowMillis units; resume pushes startTime forward by the
     * paused span.
     */
    private int startTime;
    private int pauseStart;
    /**
     * Time bonus at 0 seconds; updateScore subtracts timeStep per elapsed second. With the
     * defaults 2000 and 20 the bonus reaches 0 after 100 seconds.
     */
    private int levelTime = 2000;
    private int timeStep = 20;
    private int sequenceCount = 0;
    /**
     * Jump state: Integer.MIN_VALUE means standing on ground, -1 means falling with
     * no jump, and 0 or more is the position in sequence during a jump.
     */
    private int sequenceIndex = -1;
    /**
     * Most pixels the player settles down per frame, and the rising speed above which one-way
     * tiles (flag 0x10) are passed through.
     */
    private int stepLimit = 5;
    /**
     * Cleared by a jump and set again only when a jump key is released, so holding the key does
     * not repeat the jump.
     */
    private boolean canTrigger = true;
    /**
     * Pairs of upward speed and the cumulative frame count at which that speed ends. The default
     * gives speed 10 up to frame 6, 7 up to 12, 5 up to 18, 2 up to 24, then the jump ends.
     */
    private byte sequence[] = {
        10, 6, 7, 12, 5, 18, 2, 24
    };
    /**
     * Set to 15 on respawn and lowered by one per frame; draw shows the player only when it is a
     * multiple of 3, so the player blinks.
     */
    private int invulnerableTimer;
    /**
     * Holds the background number read by load until load replaces it with the loaded image
     * handle.
     */
    private int backgroundImage;

    /**
     * The HUD strip is taken off the bottom of the canvas, so screenHeight is the play area height
     * only.
     */
    public LoadScreen(GameCanvas canvas)
    {
        this.canvas = canvas;
        numberFont = GameCanvas.loadImage(getClass(), "/no");
        hudBackground = GameCanvas.loadImage(getClass(), "/cd");
        hudSegment = GameCanvas.loadImage(getClass(), "/nm");
        hudIndicator = GameCanvas.loadImage(getClass(), "/nh");
        screenWidth = canvas.getWidth();
        screenHeight = canvas.getHeight();
        screenHeight -= GameCanvas.imageHeight(hudBackground);
        if (!canvas.isDoubleBuffered())
            backBuffer = Image.createImage(screenWidth, screenHeight);
    }

    /**
     * The header is a count of tagged entries, each a tag byte and its payload. Tag 1 and any tag
     * not listed read only the tag byte.
     */
    public void load(DataInputStream stream) throws IOException
    {
        short entryCount = stream.readShort();
        do
        {
            entryCount--;
            if (entryCount < 0)
                break;

            switch (stream.readByte())
            {
            case 0:
                maxActive = stream.readByte();
                break;

            case 6:
                energy = stream.readByte();
                break;

            case 2:
                levelTime = stream.readByte() * 1000;
                break;

            case 3:
                // Tag 3 uses the current levelTime, so it must follow tag 2. A byte of 3 with
                // levelTime 2000 gives 2000 / 30 = 66. A zero byte throws ArithmeticException.
                timeStep = levelTime / (stream.readByte() * 10);
                break;

            case 4:
                stepLimit = stream.readByte();
                break;

            case 5:
                sequence = new byte[stream.readShort()];
                stream.readFully(sequence);
                break;

            case 7:
                backgroundImage = stream.readByte();
                break;

            case 1:
            default:
                break;
            }
        } while (true);
        // Load progress steps are 10, 20, about 40 for enemies, 10 and 10, so it ends near 10 and
        // is then set to 0.
        backgroundImage = GameCanvas.loadImage(getClass(), "/bi" + backgroundImage);
        loadProgress -= 10;
        canvas.repaint();
        SpriteLoader.clipRight = screenWidth;
        SpriteLoader.clipBottom = screenHeight;
        tileMap = new ScreenLayout(this, screenWidth, screenHeight);
        tileMap.readLayout(stream);
        tileMap.setBounds(0, 0, 1, 1);
        loadProgress -= 20;
        canvas.repaint();
        player = new Enemy();
        player.readProperties(stream);
        player.setVisible(true);
        player.repeatCount = 0;
        // With no lives carried by the canvas, the level's value is used, halved rounding up
        // unless flag 16 is set (5 becomes 3), and stored on the canvas; otherwise the carried
        // count replaces it.
        if (canvas.carriedLives == 0)
        {
            if (!gameState.isFlagSet(16))
                player.lives = (byte)((player.lives + 1) / 2);
            canvas.carriedLives = player.lives;
        } else
        {
            player.lives = canvas.carriedLives;
        }
        tileMap.target = player;
        // maxScore sums the player's life bonus, every enemy's points and two thirds of levelTime.
        maxScore += player.lives * player.points;
        short enemyCount = stream.readShort();
        enemiesLeft = enemyCount;
        enemies = new Enemy[enemyCount];
        // Integer share of 40 progress points per enemy, for example 13 each for 3 enemies; the
        // level must list at least one enemy, since 40 is divided by the count.
        int stepSize = 40 / enemyCount;
        for (short index = 0; index < enemyCount; index++)
        {
            Enemy enemy = new Enemy();
            enemy.readProperties(stream);
            // Only enemies with a positive detect range are linked to the player.
            if (enemy.detectRange > 0)
                enemy.linkedEnemy = player;
            enemy.tileMap = tileMap;
            enemy.repeatCount = 0;
            maxScore += enemy.points;
            enemies[index] = enemy;
            loadProgress -= stepSize;
            canvas.repaint();
        }

        minX = player.frameWidth >> 1;
        maxX = tileMap.pixelWidth - minX;
        minY = player.frameHeight >> 1;
        maxY = tileMap.pixelHeight - (player.frameHeight >> 1);
        // Plays where the player lost a life; the player stays hidden until it stops animating.
        partner = new SpriteLoader();
        partner.readProperties(stream);
        partner.sequenceFlags = 6;
        partnerShadow = new SpriteLoader(partner);
        loadProgress -= 10;
        canvas.repaint();
        short nodeCount = stream.readShort();
        pathNodes = new PathNode[nodeCount];
        // The static reference also acts as a level lock: run of a later level waits until this
        // one clears it.
        PathNode.nodes = pathNodes;
        for (int nodeIndex = 0; nodeIndex < nodeCount; nodeIndex++)
        {
            PathNode node = new PathNode();
            node.read(stream);
            node.watched = player;
            pathNodes[nodeIndex] = node;
        }

        loadProgress -= 10;
        canvas.repaint();
        // With 0 percent across, left and right edges both equal half the width, so the camera
        // keeps the player centred horizontally. With 10 percent down and a 160 pixel play area,
        // the band is rows 72 to 88.
        int leftPercent = 0;
        int topPercent = 10;
        deadZoneLeft = ((100 - leftPercent) * screenWidth) / 200;
        deadZoneRight = screenWidth - deadZoneLeft;
        deadZoneTop = ((100 - topPercent) * screenHeight) / 200;
        deadZoneBottom = screenHeight - deadZoneTop;
        maxScrollX = tileMap.pixelWidth - screenWidth;
        maxScrollY = tileMap.pixelHeight - screenHeight;
        maxScore += (2 * levelTime) / 3;
        loadProgress = 0;
    }


    /**
     * Starts the player and, in index order, visible enemies until maxActive have started.
     * spawnIndex ends one past the last one started, and activeCount copies it. Leaves the screen
     * paused; run calls resume right after.
     */
    public void startPlay()
    {
        needsFullRedraw = true;
        player.start();
        for (int i = 0; i < enemies.length; i++)
        {
            if (!enemies[i].visible)
                continue;
            enemies[i].start();
            spawnIndex = i + 1;
            if (++spawnedCount == maxActive)
                break;
        }

        activeCount = spawnIndex;
        player.reset();
        player.velocityX = 0;
        player.velocityY = 0;
        // Every enemy below activeCount gets the path nodes and an animation, hidden ones
        // included.
        for (int i = activeCount - 1; i >= 0; i--)
        {
            enemies[i].setNodes(pathNodes);
            enemies[i].startAnimation();
        }

        paused = true;
    }

    /**
     * Clearing thread makes run leave its loop at the next check, so this ends the level.
     */
    private void updateScore()
    {
        thread = null;
        int scorePlus = 0;
        // The life bonus is lives times the player's point value. For score 100, 2 lives and 10
        // points, the result is 180 without flag 16 and 110 with it.
        if (player.lives > 0)
            scorePlus = player.lives * player.points;
        if (!gameState.isFlagSet(16))
        {
            score += scorePlus;
            // Without option 16 both score and maxScore are raised by half, after this level's
            // carry bonus is added.
            score += score / 2;
            maxScore += maxScore / 2;
        } else
        {
            score += scorePlus / 2;
        }
        // The time bonus and the carried lives apply only if the player is still active.
        int elapsedSeconds = (nowMillis - startTime) / 1000;
        if (player.isActive())
        {
            int bonus = levelTime - elapsedSeconds * timeStep;
            if (bonus > 0)
                score += bonus;
            canvas.carriedLives = player.lives;
        }
        // The count passed is the number of enemies removed, not those remaining.
        canvas.finishLevel(player.isActive(), score, maxScore, enemies.length - enemiesLeft, elapsedSeconds);
    }

    protected void resume()
    {
        needsFullRedraw = true;
        paused = false;
        // A pauseStart of 0 means no pause is pending, which is also the case before the first
        // frame sets nowMillis.
        if (pauseStart > 0)
        {
            startTime += nowMillis - pauseStart;
            pauseStart = 0;
        }
    }

    protected void pause()
    {
        paused = true;
        pauseStart = nowMillis;
        // player is null before load and after run has finished.
        if (player != null)
        {
            // Force player's velocityX to 0
            player.velocityX = 0;
            player.velocityY = 0;
        }
    }

    /**
     * Only the latest press in a frame is kept for tryJump. LEFT and RIGHT set held flags that
     * run() turns into a horizontal speed of -2 or +2.
     */
    public void onKeyPressed(int keyCode)
    {
        if (!paused && !inputBlocked)
        {
            pendingKey = keyCode;
            keyPending = true;
            int action = canvas.mapKey(keyCode);
            // Any key clears both held flags, so pressing a jump key also stops walking.
            leftHeld = false;
            rightHeld = false;
            if (action == Canvas.LEFT)
            {
                leftHeld = true;
            } else
            {
                if (action == Canvas.RIGHT)
                    rightHeld = true;
            }
        }
    }

    private void tryJump(int keyCode)
    {
        // No jump while the player is inactive or the life-lost animation is playing.
        if (!player.isActive() || partner.isAnimating())
            return;
        int action = canvas.mapKey(keyCode);
        switch (action)
        {
        default:
            break;

        case Canvas.UP:
        case Canvas.FIRE:
        case Canvas.KEY_NUM1:
        case Canvas.KEY_NUM3:
            // A jump starts only from standing. KEY_NUM1 and KEY_NUM3 also set a sideways speed of
            // 2; the first speed is taken from the table and the index then points at its end
            // frame.
            if (canTrigger && sequenceIndex == Integer.MIN_VALUE)
            {
                // Jump frame 2 or 3 by facing; the frame loop later keeps its parity in step with
                // the horizontal direction.
                player.fixedFrame = 2 + player.orientation % 2;
                if (action == Canvas.KEY_NUM1)
                    player.velocityX = -2;
                if (action == Canvas.KEY_NUM3)
                    player.velocityX = 2;
                canTrigger = false;
                sequenceIndex = 0;
                sequenceCount = 0;
                player.velocityY = -sequence[sequenceIndex++];
                gameState.playSound(4);
            }
            break;
        }
    }

    protected void onKeyReleased(int keyCode)
    {
        if (!paused && !inputBlocked)
        {
            switch (canvas.mapKey(keyCode))
            {
            case Canvas.UP:
            case Canvas.FIRE:
                canTrigger = true;
                break;

            case Canvas.LEFT:
                leftHeld = false;
                break;

            case Canvas.RIGHT:
                rightHeld = false;
                break;

            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM3:
                canTrigger = true;
                break;
            }
        }
    }

    protected void draw(Graphics graphics)
    {
        if (paused)
            return;
        // Translation is reset to the canvas origin so the HUD is placed in absolute coordinates.
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        graphics.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        if (dirty || needsFullRedraw)
        {
            GameCanvas.drawImage(directGraphics, hudBackground, 0, hudOffsetY + screenHeight, Graphics.TOP | Graphics.LEFT);
            needsFullRedraw = false;
            dirty = false;
            // HUD parts are drawn only when lives or energy change, on resume, or on the first
            // frame.
            int hudY = screenHeight + hudOffsetY + 5;
            // The indicator shows lives mod 3, and each extra segment stands for 3 more. For
            // 7 that is frame 1 and two segments, at x 23 and 32.
            GameCanvas.drawFrame(directGraphics, hudIndicator, 9, hudY, 1, 3, 0, player.lives % 3);
            hudY += 10;
            int hudX = 23;
            for (int i = (player.lives - 1) / 3; i > 0; i--)
            {
                GameCanvas.drawImage(directGraphics, hudSegment, hudX, hudY, Graphics.TOP | Graphics.LEFT);
                hudX += 9;
            }

            // Energy is drawn with two digits and the level number with one, each at a fixed
            // position on the strip.
            GameCanvas.drawNumber(directGraphics, numberFont, energy, 2, 80, 13 + screenHeight + hudOffsetY, 0, false);
            GameCanvas.drawNumber(directGraphics, numberFont, canvas.levelIndex, 1, 45, 6 + screenHeight + hudOffsetY, 0, true);
        }
        needsFullRedraw = false;
        Graphics original = graphics;
        // The play area is shifted by the HUD offsets; a back buffer is drawn at its own origin
        // and copied through this translated Graphics.
        graphics.translate(hudOffsetX - graphics.getTranslateX(), hudOffsetY - graphics.getTranslateY());
        if (backBuffer != null)
        {
            graphics = backBuffer.getGraphics();
            directGraphics = DirectUtils.getDirectGraphics(graphics);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // The background scrolls at half camera speed and repeats across. For camera x 300 and a
        // 64 pixel tile, 150 % 64 = 22, so tiles go at -22, 42, 106 and so on.
        int tileWidth = GameCanvas.imageWidth(backgroundImage);
        int tileOffset = cameraX / 2 % tileWidth;
        int backgroundY = 28 - cameraY / 2;
        for (int i = -tileOffset; i < screenWidth; i += tileWidth)
            GameCanvas.drawImage(directGraphics, backgroundImage, i, backgroundY, Graphics.TOP | Graphics.LEFT);

        // Bands above and below the background image are filled with one flat colour.
        if (backgroundY > 0)
        {
            graphics.setColor(0xffefbd);
            graphics.fillRect(0, 0, screenWidth, backgroundY);
        }
        int bgHeight = GameCanvas.imageHeight(backgroundImage);
        if (backgroundY + bgHeight < screenHeight)
        {
            graphics.setColor(0xffefbd);
            graphics.fillRect(0, backgroundY + bgHeight, screenWidth, screenHeight - (backgroundY + bgHeight));
        }
        // Draw order sets the layering: map, enemies, player, life-lost animation, then its copy.
        tileMap.draw(directGraphics, cameraX, cameraY);
        for (int i = activeCount - 1; i >= 0; i--)
        {
            SpriteLoader sprite = enemies[i];
            if (sprite != null && sprite.visible)
                sprite.paint(directGraphics, -cameraX, -cameraY);
        }

        if (invulnerableTimer % 3 < 1)
            player.paint(directGraphics, -cameraX, -cameraY);
        if (partner.visible)
            partner.paint(directGraphics, -cameraX, -cameraY);
        if (partnerShadow.visible)
            partnerShadow.paint(directGraphics, -cameraX, -cameraY);
        if (graphics != original)
            original.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    public void run()
    {
        try
        {
            // Waits for the previous level's loop to clear the shared node array.
            while (PathNode.nodes != null) 
                Thread.sleep(200L);
            
            try
            {
                DataInputStream dataInputStream = new DataInputStream(getClass().getResourceAsStream(levelPath));
                load(dataInputStream);
                dataInputStream.close();
            }
            catch (Exception exception) { }

            startPlay();
            resume();
            canvas.repaint();
            startTime = (int)(System.currentTimeMillis() & 0x7fffffffL);
            // A later startLevel or stop replaces or clears thread, which ends this loop.
            final Thread self = Thread.currentThread();
            while (thread == self)
            {
                loadProgress--;
                long frameStart = System.currentTimeMillis();
                nowMillis = (int)(frameStart & 0x7fffffffL);
                // Only the last key pressed since the previous frame can start a jump.
                if (keyPending)
                {
                    tryJump(pendingKey);
                    keyPending = false;
                }
                // Held keys set the walking speed; with none held, speed is zeroed only when
                // standing, so the player keeps sideways motion in the air.
                if (leftHeld)
                    player.velocityX = -2;
                else
                if (rightHeld)
                    player.velocityX = 2;
                else
                if (sequenceIndex == Integer.MIN_VALUE)
                    player.velocityX = 0;
                // Only ever cleared here, so it gates input just between frames.
                inputBlocked = false;
                if (!paused)
                {
                    if (partnerShadow.visible)
                    {
                        partnerShadow.update();
                        // When the copy of the partner finishes and carries an enemy, that enemy
                        // is resolved as if touched.
                        if (!partnerShadow.visible && partnerShadow.userData != null)
                        {
                            onEnemyTouched((Enemy)partnerShadow.userData);
                            partnerShadow.userData = null;
                        }
                    }
                    if (player.visible)
                    {
                        if (invulnerableTimer > 0)
                            invulnerableTimer--;
                        // Idle with no jump frame: animation stops; any motion restarts it.
                        if (player.velocityX == 0 && player.velocityY == 0 && player.fixedFrame <= 0)
                            player.stopAnimation();
                        else
                        if (!player.isAnimating())
                            player.startAnimation();

                        // If the player has a fixed facing direction then face them correctly
                        if (player.fixedFrame >= 0)
                        {
                            // Odd jump frames face positive x, even frames negative x.
                            if (player.velocityX > 0 && player.fixedFrame % 2 == 0)
                                player.fixedFrame++;

                            if (player.velocityX < 0 && player.fixedFrame % 2 != 0)
                                player.fixedFrame--;
                        }

                        // Saved so a wall hit, a hazard while invulnerable, or an enemy touch can
                        // undo this frame's move.
                        prevX = player.posX;
                        prevY = player.posY;
                        player.update();

                        tileMap.tick();
                        // Bit 2 marks a hazard and takes priority over bit 1, a solid tile. A
                        // hazard costs one life unless the player is invulnerable, in which case
                        // it only blocks.
                        int collision = tileMap.collide(player);
                        
                        if ((collision & 2) > 0)
                        {
                            if (invulnerableTimer == 0)
                                shrinkPlayer(1);
                            else
                            {
                                player.posX = prevX;
                                player.posY = prevY;
                                player.velocityX = 0;
                                player.velocityY = 0;
                            }
                            // Hitting anything mid-jump ends the rise and turns it into a fall.
                            if (sequenceIndex > 0)
                                sequenceIndex = -1;
                        } else
                        if ((collision & 1) > 0)
                        {
                            player.posX = prevX;
                            player.posY = prevY;
                            player.velocityX = 0;
                            player.velocityY = 0;
                            if (sequenceIndex > 0)
                                sequenceIndex = -1;
                        }
                        // Settles the player down one pixel at a time, at most stepLimit times,
                        // until a ground tile lies under either bottom corner. A solid tile always
                        // holds; a one-way tile holds only unless the player is rising faster than
                        // stepLimit.
                        int steps = stepLimit;
                        do
                        {
                            int remaining = steps--;
                            if (remaining <= 0)
                                break;
                            // Check the ground under both bottom corners of the player's box
                            int tileFlags = tileMap.tileAt(player.posX - player.hitLeft, player.posY + player.hitBottom + 1);
                            boolean blocked = (tileFlags & 1) > 0 || player.velocityY >= -stepLimit && (tileFlags & 0x10) > 0;
                            if (!blocked)
                            {
                                int rightFlags = tileMap.tileAt(player.posX + player.hitRight, player.posY + player.hitBottom + 1);
                                blocked = (rightFlags & 1) > 0 || player.velocityY >= -stepLimit && (rightFlags & 0x10) > 0;
                            }
                            if (!blocked)
                            {
                                // Walking off an edge turns standing into falling and shows the
                                // jump frame.
                                if (sequenceIndex == Integer.MIN_VALUE)
                                {
                                    sequenceIndex = -1;
                                    player.fixedFrame = 2 + player.orientation % 2;
                                }
                                player.posY++;
                            } else
                            {
                                // On landing from the air sideways speed is dropped; when already
                                // standing it keeps the value from getVelocityX.
                                player.velocityX = sequenceIndex != Integer.MIN_VALUE ? 0 : player.getVelocityX();
                                player.velocityY = 0;
                                sequenceIndex = Integer.MIN_VALUE;
                                if (player.fixedFrame >= 0)
                                    player.orientation = player.fixedFrame % 2;
                                player.fixedFrame = -1;
                                break;
                            }
                        } while (true);
                        // sequenceCount is never reset mid-jump, so the end frames in the table
                        // are cumulative. With the default table the speed changes on frames 6, 12
                        // and 18 and the jump ends on frame 24.
                        if (sequenceIndex >= 0)
                        {
                            sequenceCount++;
                            if (sequenceCount == sequence[sequenceIndex])
                            {
                                sequenceIndex++;
                                if (sequenceIndex == sequence.length)
                                {
                                    sequenceIndex = -1;
                                    player.velocityY = 0;
                                } else
                                {
                                    player.velocityY = -sequence[sequenceIndex++];
                                }
                            }
                        }
                        collectPickups();
                        // The level ends once energy is spent and the map reports the player on
                        // ground.
                        if (tileMap.onGround && energy == 0)
                            updateScore();
                        tileMap.tick();
                        if (player.posX < minX)
                        {
                            player.posX = minX;
                            player.velocityX = 0;
                            player.velocityY = 0;
                        }
                        if (player.posX > maxX)
                        {
                            player.posX = maxX;
                            player.velocityX = 0;
                            player.velocityY = 0;
                        }
                        if (player.posY < minY)
                        {
                            player.posY = minY;
                            player.velocityX = 0; 
                            player.velocityY = 0;
                        }
                        // Fell below the bottom of the level
                        if (player.posY > maxY)
                        {
                            player.posY = maxY;
                            player.velocityX = 0;
                            player.velocityY = 0;
                            int remainder = player.lives % 3;
                            shrinkPlayer(remainder != 0 ? remainder : 3);
                        }
                        // The camera moves just far enough to bring the player back to the band
                        // edge, then is clamped to the scroll range.
                        int dx = player.posX - (cameraX - offsetX);
                        if (dx < deadZoneLeft)
                        {
                            cameraX -= deadZoneLeft - dx;
                            if (cameraX < 0)
                                cameraX = 0;
                        }
                        if (dx > deadZoneRight)
                        {
                            cameraX += dx - deadZoneRight;
                            if (cameraX > maxScrollX)
                                cameraX = maxScrollX;
                        }
                        int dy = player.posY - (cameraY - offsetY);
                        if (dy < deadZoneTop)
                        {
                            cameraY -= deadZoneTop - dy;
                            if (cameraY < 0)
                                cameraY = 0;
                        }
                        if (dy > deadZoneBottom)
                        {
                            cameraY += dy - deadZoneBottom;
                            if (cameraY > maxScrollY)
                                cameraY = maxScrollY;
                        }
                    }
                    for (int i = activeCount - 1; i >= 0; i--)
                    {
                        Enemy enemy = enemies[i];
                        if (enemy.visible)
                        {
                            enemy.update();
                        }
                    }

                    // Stops before drawing if this frame ended the level.
                    if (thread != self)
                        break;
                    tileMap.scrollTo(cameraX, cameraY);
                    canvas.repaint();
                    // serviceRepaints blocks until the pending paint has run, so the frame is on
                    // screen before touches are checked.
                    canvas.serviceRepaints();
                    if (player.visible)
                    {
                        for (int i = activeCount - 1; i >= 0; i--)
                        {
                            Enemy enemy = enemies[i];
                            // A touch undoes the move, adds the enemy's points, takes a life from
                            // both, hides both and plays the life-lost animation at the player's
                            // position.
                            if (enemy.visible && enemy.collidesWith(player))
                            {
                                player.posX = prevX;
                                player.posY = prevY;
                                player.velocityX = 0;
                                player.velocityY = 0;
                                score += enemy.points;
                                player.lives--;
                                player.setVisible(false);
                                gameState.vibrate(100);
                                enemy.lives--;
                                enemy.setVisible(false);
                                onEnemyTouched(enemy);
                                partner.setVisible(true);
                                partner.startAnimation();
                                partner.posX = player.posX;
                                partner.posY = player.posY;
                                partner.start();
                                gameState.playSound(3);
                            }
                        }

                    }

                    // Respawn the player or end the level once the partner animation has finished
                    if (!player.visible)
                    {
                        partner.update();
                        // When the animation ends, an inactive player ends the level; otherwise
                        // the player returns with 15 frames of invulnerability, at the last
                        // position unless lives are now a multiple of 3, then at the start.
                        if (!partner.isAnimating())
                            if (!player.isActive())
                            {
                                player.setVisible(false);
                                updateScore();
                            } else
                            {
                                invulnerableTimer = 15;
                                if (player.lives % 3 != 0)
                                {
                                    player.posX = prevX;
                                    player.posY = prevY;
                                } else
                                {
                                    player.posX = player.startX;
                                    player.posY = player.startY;
                                }
                                player.setVisible(true);
                                sequenceIndex = -1;
                                dirty = true;
                            }
                    }
                }

                // Pads each frame to 80 ms, about 12 frames a second; an overrun frame is not
                // delayed.
                long sleepTime = (frameStart + 80L) - System.currentTimeMillis();
                if (sleepTime > 0L)
                {
                    synchronized (this)
                    {
                        wait(sleepTime);
                    }
                }
            }
        }
        catch (InterruptedException e) { }
        // Clearing the static node array lets the next level's thread stop waiting.
        player = null;
        enemies = null;
        pathNodes = null;
        PathNode.nodes = null;
    }

    /**
     * Lives are reduced only while the player is active and never go below 0; the respawn happens
     * in run once the animation stops.
     */
    private void shrinkPlayer(int amount)
    {
        gameState.vibrate(100);
        player.velocityX = 0;
        player.velocityY = 0;
        if (player.isActive())
        {
            player.lives -= amount;
            if (player.lives < 0)
                player.lives = 0;
        }
        player.setVisible(false);
        partner.setVisible(true);
        partner.startAnimation();
        partner.posX = player.posX;
        partner.posY = player.posY;
        partner.start();
        gameState.playSound(3);
    }

    /**
     * Reads the map's pickup results for this frame; energy drops by the map's damage only in a
     * frame where points were gained.
     */
    private void collectPickups()
    {
        if (tileMap.extraLives > 0)
        {
            player.lives += tileMap.extraLives;
            dirty = true;
            gameState.playSound(1);
        }
        if (tileMap.pointsGained > 0)
        {
            score += tileMap.pointsGained;
            gameState.playSound(2);
            energy -= tileMap.damage;
            dirty = true;
        }
        if (tileMap.exitReached)
            gameState.playSound(2);
    }

    /**
     * An enemy still active is just shown again. Otherwise it is stopped and, unless it was the
     * last, its slot goes to the next visible active enemy after spawnIndex, and activeCount grows
     * so frame loops reach it.
     */
    private void onEnemyTouched(Enemy enemy)
    {
        if (enemy.isActive())
        {
            enemy.setVisible(true);
            return;
        }

        enemy.stop();
        enemiesLeft--;
        if (enemiesLeft == 0)
            return;
        spawnedCount--;
        if (spawnedCount >= maxActive)
            return;
        // Bring in the next waiting enemy
        while (true)
        {
            if (spawnIndex >= enemies.length)
                return;
            Enemy next = enemies[spawnIndex];
            spawnIndex++;
            if (next.visible && next.isActive())
            {
                next.start();
                next.setNodes(pathNodes);
                spawnedCount++;
                if (activeCount < spawnIndex)
                    activeCount = spawnIndex;
                return;
            }
        }
    }

    /**
     * 100 to 0 during loading, negative during play.
     */
    public int getLoadProgress()
    {
        return loadProgress;
    }

    /**
     * The loop ends at its next thread check and then releases the level's shared data.
     */
    public void stop()
    {
        thread = null;
    }

    /**
     * Calling this while a level runs replaces thread, so the old loop exits and the new thread
     * waits for it to release the node array.
     */
    public void startLevel(String path)
    {
        levelPath = path;
        thread = new Thread(this);
        thread.start();
    }

}
