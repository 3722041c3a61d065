/*
 * Builds path nodes by writing their fields in level-file order and reading them back through
 * PathNode.read. It then checks that chooseNext picks the neighbour on the side of a nearby
 * watched sprite and sets the enemy moving towards it. PathNode.nodes is static and shared, so the
 * test saves it and restores it in a finally block.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

import static org.junit.Assert.*;

public class PathNodeTest {

    /**
     * A node read as a level file holds it, with no random part in its choice.
     */
    static PathNode node(int x, int y, int[] neighbors) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(x);
        out.writeShort(y);
        out.writeShort(neighbors.length);
        for (int i = 0; i < neighbors.length; i++)
            out.writeShort(neighbors[i]);
        out.writeShort(1);
        out.writeByte(1);
        // A random weight of 0 leaves the choice to the watched sprite alone, so the test gives
        // the same result on every run.
        out.writeByte(0); // randomWeight
        PathNode node = new PathNode();
        node.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        return node;
    }

    @Test
    public void aNearWatchedSpriteDrawsTheChoiceTowardsItAndTheEnemyStepsThere() throws Exception {
        PathNode[] saved = PathNode.nodes;
        try {
            PathNode centre = node(0, 0, new int[]{1, 2});
            // Neighbour numbers index PathNode.nodes: the centre links to node 1 at x 40 and node
            // 2 at x -40.
            PathNode.nodes = new PathNode[]{centre, node(40, 0, new int[]{0}), node(-40, 0, new int[]{0})};
            SpriteLoader watched = new SpriteLoader();
            centre.watched = watched;
            Enemy enemy = new Enemy();
            // The enemy starts 3 pixels off the centre and is placed on the node's x before it
            // leaves, as the next check shows.
            enemy.posX = 3;

            watched.posX = 30;
            assertSame(PathNode.nodes[1], centre.chooseNext(enemy, null));
            assertEquals(0, enemy.posX);
            assertEquals(2, enemy.velocityX);
            assertEquals(0, enemy.velocityY);
            // The 40-pixel leg at velocity 2 takes 20 steps, which is the count stepsToNode holds.
            assertEquals(new Integer(20), GameDriver.get(enemy, "stepsToNode"));

            watched.posX = -30;
            assertSame(PathNode.nodes[2], centre.chooseNext(enemy, null));
            assertEquals(-2, enemy.velocityX);
        } finally {
            PathNode.nodes = saved;
        }
    }
}
