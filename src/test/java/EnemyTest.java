/*
 * Checks Enemy against level bytes written by hand: what readProperties takes, how an enemy with a
 * start node walks between PathNodes, and how one without a path rises and falls while patrolling.
 * The static PathNode.nodes is swapped for test nodes and put back afterwards. The sprite
 * templates come from the game started once before the tests.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class EnemyTest {

    @BeforeClass
    public static void startGame() throws Exception {
        // GameDriver.start returns at once when another class in the same JVM has already started
        // the game, so fresh counts only for the first caller.
        GameDriver.start(128, true); // the sprite templates
    }

    /**
     * An enemy read as a level file holds it: lives 4, then the start node when there is one, or
     * a patrol range of 20; template 1 at (50, 60) with a start velocity of 5.
     */
    private static Enemy enemy(int startNode) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(2);
        out.writeByte(0);
        out.writeByte(4);
        if (startNode >= 0) {
            out.writeByte(4);
            out.writeShort(startNode);
        } else {
            out.writeByte(14);
            out.writeByte(20);
        }
        out.writeByte(1);
        out.writeShort(3);
        out.writeByte(1);
        out.writeShort(50);
        out.writeByte(2);
        out.writeShort(60);
        out.writeByte(3);
        out.writeByte(startNode >= 0 ? 5 : 1);
        Enemy enemy = new Enemy();
        enemy.readProperties(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        return enemy;
    }

    @Test
    public void propertiesTakeTheEnemyTagsThenTheSprite() throws Exception {
        Enemy enemy = enemy(1);
        assertEquals(4, enemy.lives);
        assertEquals(50, enemy.startX);
        assertEquals(5, enemy.speed);
        // No frame width is among the bytes written, so 12 comes from template 1 of the loaded
        // sprite templates.
        assertEquals(12, enemy.frameWidth);
        assertEquals(-1, enemy.patrolRange);
        assertEquals(20, enemy(-1).patrolRange);
    }

    @Test
    public void anEnemyWithAStartNodeSitsOnItAndFollowsThePath() throws Exception {
        // PathNode.nodes is static and shared, so it is saved here and restored in finally for the
        // other tests.
        PathNode[] saved = PathNode.nodes;
        try {
            PathNode.nodes = new PathNode[]{PathNodeTest.node(90, 10, new int[]{1}), PathNodeTest.node(40, 10, new int[]{0})};
            Enemy enemy = enemy(1);
            enemy.start();
            enemy.setNodes(PathNode.nodes);
            // After setNodes the enemy stands on node 1 at x 40, not at its own start x of 50.
            assertEquals(40, enemy.posX);
            enemy.update();
            assertSame(PathNode.nodes[0], enemy.nextNode);
            // From 40 to node 0 at 90 is 50 pixels, ten steps at speed 5, after which it stands on
            // node 0 and heads back for node 1.
            for (int i = 0; i < 10; i++)
                enemy.update();
            assertEquals(90, enemy.posX);
            assertSame(PathNode.nodes[1], enemy.nextNode);

            // Nodes nearer than one step of speed 5 still turn the enemy at each node.
            PathNode.nodes = new PathNode[]{PathNodeTest.node(43, 10, new int[]{1}), PathNodeTest.node(40, 10, new int[]{0})};
            enemy = enemy(1);
            enemy.start();
            enemy.setNodes(PathNode.nodes);
            for (int i = 0; i < 6; i++) {
                enemy.update();
                // With the nodes 3 pixels apart, the range 38 to 45 keeps it within two pixels of
                // the 40 to 43 span, so a step of 5 never carries it past a node.
                assertTrue(enemy.posX >= 38 && enemy.posX <= 45);
            }
        } finally {
            PathNode.nodes = saved;
        }
    }

    @Test
    public void aPatrollingEnemyRisesFallsBackAndStartsAgain() throws Exception {
        Enemy enemy = enemy(-1);
        enemy.start();
        enemy.setNodes(null);
        assertTrue(enemy.velocityY < 0);
        int top = 60, restarts = 0;
        for (int i = 0; i < 40; i++) {
            int before = enemy.velocityY;
            enemy.update();
            top = Math.min(top, enemy.posY);
            assertTrue(enemy.posY <= 60);
            // A velocity that turns from falling to rising marks a new start of the hop.
            if (before > 0 && enemy.velocityY < 0)
                restarts++;
            assertTrue(Math.abs(enemy.posX - 50) <= 40);
        }
        assertTrue(top < 60);
        assertTrue(restarts > 0);
    }
}
