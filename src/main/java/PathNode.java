import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

/**
 * Graph waypoint for enemy path finding
 *
 */
public class PathNode {

    /**
     * This array is shared by all nodes. Neighbor entries index into it.
     */
    public static PathNode[] nodes;
    public int posX;
    public int posY;
    private PathNode previousNode; // neighbor chosen on the last visit of this node
    private short[] neighbors;   // indices in nodes of the neighbor nodes
    public SpriteLoader watched;  // the sprite that near enemies steer towards
    public int alignWeight = 20; // weight of heading towards the watched sprite
    public int randomWeight = 80;
    private static Random random = new Random(System.currentTimeMillis());

    /**
     * Load off serialized binary data
     * @param d input file stream
     */
    public void read(DataInputStream d) throws IOException {
        posX = d.readShort();
        posY = d.readShort();
        short neighborCount = d.readShort();
        neighbors = new short[neighborCount];
        for (short n = 0; n < neighborCount; n++) {
            neighbors[n] = d.readShort();
        }

        short propertyCount = d.readShort();
        while (--propertyCount >= 0) {
            switch (d.readByte()) {
                case 0:
                    alignWeight = d.readByte();
                    break;
                case 1:
                    randomWeight = d.readByte();
                    break;
            }
        }
    }

    /**
     * Choose the neighbor that may be joined to from this point.
     * Assume that by now the sprite has reached the position of this node
     * @param sprite the sprite trying to find its way to the final node
     * @param last the last node that was visited or null if start
     */
    public PathNode chooseNext(SpriteLoader sprite, PathNode last) {
        // Snapping to the node removes the drift left by truncated step counts.
        sprite.posX = posX; sprite.posY = posY;
        int nextDirection = 0;
        PathNode nextNode = null; // the choice to follow of among the neighbors
        int n = 0;
        // A start below any possible weight makes the first neighbor always win the first
        // comparison. A node without neighbors leaves nextNode null.
        int maxWeight = -1;
        boolean watchedNear = false;
        int playerApproachDir = 0;
        if (watched != null) {
            if (sprite instanceof Enemy) {
                watchedNear = ((Enemy)sprite).isNear(watched.posX, watched.posY);
            }
        }

        if (watchedNear) {   // direction from this node to the watched sprite
            playerApproachDir = SpriteLoader.getDirection(watched.posX - posX, watched.posY - posY);
        }
        for (n = neighbors.length - 1; n >= 0; n--) {
            int alignmentEntryWeight = 0;
            PathNode neighbor = nodes[neighbors[n]];
            int entryDir = SpriteLoader.getDirection(neighbor.posX - posX,  neighbor.posY - posY);
            // 0 is TOP and incremented clockwise
            if (watchedNear) {
                // This is the difference in 45-degree steps, wrapped the short way round. For
                // example, directions 1 and 7 differ by 2.
                alignmentEntryWeight = Math.abs(playerApproachDir - entryDir);
                if (alignmentEntryWeight > 4) {
                    alignmentEntryWeight = 8 - alignmentEntryWeight;
                }
                // A same direction scores 100 and an opposite one scores 0, scaled by alignWeight.
                // For example, a difference of 2 gives 50*20 = 1000.
                alignmentEntryWeight = (100 - alignmentEntryWeight * 100 / 4) * alignWeight;
            }
            // halve the random weight for nodes just visited
            int randomEntryWeight;
            if (neighbor == previousNode || neighbor == last) {
                // The random part is 0..99 times randomWeight. With the defaults it reaches 7920,
                // against an alignment maximum of 2000.
                randomEntryWeight = randomWeight * Math.abs(random.nextInt() % 100) / 2;
            } else {
                randomEntryWeight = randomWeight * Math.abs(random.nextInt() % 100);
            }
            int weight = alignmentEntryWeight + randomEntryWeight;
            // The comparison is strict, so on a tie the neighbor seen first, with the higher
            // index, is kept.
            if (weight > maxWeight) {
                maxWeight = weight;
                nextNode = neighbor;
                nextDirection = entryDir;
            }
        }
        // previousNode is per node, so every enemy passing here shares it.
        previousNode = nextNode;
        sprite.setVelocity(nextDirection, 0, sprite.speed);
        Enemy enemy = sprite instanceof Enemy ? (Enemy) sprite : null;
        if (enemy != null) {
            // The steps are measured along the chosen neighbor's direction at the sprite's speed.
            enemy.computeSteps(nextNode, nextDirection, sprite.speed);
        }
        return nextNode;
    }
}
