import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

/**
 * Computer controlled enemy. Either follows a graph of path nodes or patrols around its start position
 *
 */
public class Enemy extends SpriteLoader {

    public ScreenLayout tileMap;
    private short startNodeIndex = -1;
    public int detectRange = 80;
    public PathNode lastNode;
    public PathNode nextNode;
    public Enemy linkedEnemy;
    private int stepsToNode;
    private static Random random = new Random(System.currentTimeMillis());
    protected int patrolRange = -1;

    /**
     * Read enemy properties from serialized form, followed by the sprite properties
     * @param is the input stream
     * @throws java.io.IOException in case of read error
     */
    public void readProperties(DataInputStream is) throws IOException {
        // Enemy tags come first. The sprite block that follows starts with its template index.
        short propCount = is.readShort();
        while (--propCount >= 0) {
            byte propIndex = is.readByte();
            switch (propIndex) {
                case 4:
                    startNodeIndex = is.readShort();
                    break;
                case 6:
                    detectRange = is.readShort();
                    break;
                case 0:
                    lives = is.readByte();
                    break;
                case 14:
                    patrolRange = is.readByte();
                    break;
            }
        }
        super.readProperties(is);
    }

    public void setNodes(PathNode[] nodes) {
        // With a start node, the enemy sits on that node. stepsToNode 1 makes the first update
        // call chooseNext.
        if (nodes != null && startNodeIndex >= 0) {
            nextNode = nodes[startNodeIndex];
            stepsToNode = 1;
            posX = nextNode.posX;
            posY = nextNode.posY;
        } else {
            // Without nodes, the enemy returns to its start and patrols only when patrolRange is
            // positive.
            reset();
            if (patrolRange > 0) {
                wander();
            }
        }
    }

    public boolean isNear(int playerX, int playerY) {
        return Math.abs(playerX - posX) < detectRange && Math.abs(playerY - posY) < detectRange;
    }

    public boolean isActive() {
        return lives != 0;
    }

    /**
     * Initialize a movement script that will let the creature repeatedly move up and down in random range
     */
    public void wander() {
        if (super.script == null) {
            // This is a one-step script. maxLoops 1 makes it end after its single step has fired.
            super.script = new byte[3];
            maxLoops = 1;
        }
        posY = startY;
        int rangeX = 5 + Math.abs(random.nextInt()) % 3;
        int horizontalSign = 1;
        // speed must be at least 2, because speed 1 divides by zero here. The rise is 1..speed-1.
        int up = 1 + Math.abs(random.nextInt()) % (speed - 1);
        if (velocityX < 0) {
            horizontalSign = -horizontalSign;
        }
        int relativeX = posX - startX;
        // Drift reverses past 2*(patrolRange-rangeX) from startX. For example, patrolRange 20 and
        // rangeX 5 give 30 pixels.
        if ((relativeX > ((patrolRange - rangeX) << 1) && horizontalSign > 0) || (relativeX < -((patrolRange - rangeX) << 1) && horizontalSign < 0)) {
            horizontalSign = -horizontalSign;
        }
        velocityX = horizontalSign;
        // The enemy rises first. After rangeX ticks (5..7), the script step sets velocityY to +up,
        // so it falls back.
        velocityY = -up;
        super.script[0] = (byte) rangeX;
        super.script[1] = (byte) horizontalSign;
        super.script[2] = (byte) up;
        scriptStep = 0;  scriptTick = 0;
    }

    public void update() {
        if (!running) {
            return;
        }
        // Shift binds tighter than <, so this compares against speed/2. For example, speed 4
        // restarts when within 1 pixel of startY.
        if (patrolRange > 0 && Math.abs(posY - startY) < speed >> 1) { // back near the start height
            wander();
        }
        super.update();
        // stepsToNode counts updates until the enemy is at the node. chooseNext then snaps its
        // position to the node. A node nearer than one step gives 0 steps, so the count may pass
        // zero.
        if (nextNode != null && --stepsToNode <= 0) {
            lastNode = nextNode;
            nextNode = nextNode.chooseNext(this, lastNode);
        }
    }

    public void computeSteps(PathNode node, int direction, int speed) {
        int horizontalSign = getHorizontalSign(direction);
        if (horizontalSign != 0) {
            // Integer division truncates. For example, distance 10 at speed 3 gives 3 steps, and
            // the leftover pixel is absorbed by the snap in chooseNext.
            stepsToNode = Math.abs((node.posX - posX) / (speed * horizontalSign));
        } else {
            stepsToNode = Math.abs((node.posY - posY) / (speed * getVerticalSign(direction)));
        }
    }
}
