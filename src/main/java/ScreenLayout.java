import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The tile map of a level: what each tile type does, which tiles the sprites touch, and the tiles
 * in view
 */
public class ScreenLayout {

    private static int tileSheet = -1; // the tile images, one frame a type in a row; shared by every level
    public SpriteLoader target; // the player
    public int pixelWidth, pixelHeight; // size of the map
    public int extraLives, pointsGained, damage; // what collide picked up since the last tick
    public boolean exitReached, onGround;
    private int viewWidth, viewHeight;
    private int columns, rows, tileSize;
    private byte[] typeFlags; // 1 solid, 2 harmful, 4 extra life, 8 points, 0x10 platform, 0x20 exit
    private byte[] map; // the type of each tile, row by row
    private int boundLeft, boundTop, boundRight, boundBottom; // tiles drawn beyond the view
    private int firstColumn, firstRow, lastColumn, lastRow; // the tiles in view, set by scrollTo

    public static void configure(int width, int height) {
        tileSheet = GameCanvas.loadImage(ScreenLayout.class, "/ti");
    }

    public ScreenLayout(LoadScreen owner, int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    /**
     * Reads short columns, short rows, byte tile size, byte type count, a flag byte for each type,
     * then columns x rows type bytes, row by row
     */
    public void readLayout(DataInputStream stream) throws IOException {
        columns = stream.readShort();
        rows = stream.readShort();
        tileSize = stream.readByte();
        typeFlags = new byte[stream.readByte()];
        stream.readFully(typeFlags);
        // Each map byte indexes typeFlags, so every type in the map must be below the type count.
        map = new byte[columns * rows];
        stream.readFully(map);
        // For example, 40 columns of 16-pixel tiles make a map 640 pixels wide.
        pixelWidth = columns * tileSize;
        pixelHeight = rows * tileSize;
    }

    public void setBounds(int left, int top, int right, int bottom) {
        boundLeft = left;
        boundTop = top;
        boundRight = right;
        boundBottom = bottom;
    }

    /**
     * Clears what was picked up and tells whether the target stands on a solid tile or a platform
     */
    public void tick() {
        extraLives = 0;
        pointsGained = 0;
        damage = 0;
        exitReached = false;
        // One pixel below the bottom of the box, tested at its left and right edges; 0x11 is solid
        // or platform. Outside the map tileAt gives 0, so there is no ground there.
        int below = target.posY + target.hitBottom + 1;
        onGround = ((tileAt(target.posX - target.hitLeft, below) | tileAt(target.posX + target.hitRight, below)) & 0x11) > 0;
    }

    /**
     * The flags of the tiles under the sprite's box; the pickups there are taken off the map
     * @return the OR of the flags
     */
    public int collide(SpriteLoader sprite) {
        int flags = 0;
        // The tiles from the box's top left to its bottom right, clamped to the map: with posX 40,
        // hitLeft and hitRight 4 and tile size 16, only column 2 is tested.
        for (int row = Math.max(0, (sprite.posY - sprite.hitTop) / tileSize); row <= (sprite.posY + sprite.hitBottom) / tileSize && row < rows; row++) {
            for (int column = Math.max(0, (sprite.posX - sprite.hitLeft) / tileSize); column <= (sprite.posX + sprite.hitRight) / tileSize && column < columns; column++) {
                int tile = typeFlags[map[row * columns + column]];
                flags |= tile;
                if ((tile & 4) > 0)
                    extraLives++;
                if ((tile & 8) > 0) {
                    pointsGained += 10;
                    damage++;
                }
                if ((tile & 0x20) > 0)
                    exitReached = true;
                // Extra-life and points tiles become type 0 once touched, so each counts only once
                // and is no longer drawn.
                if ((tile & 0xc) > 0)
                    map[row * columns + column] = 0;
            }
        }
        return flags;
    }

    /**
     * @return the flags of the tile at pixel (x, y), 0 outside the map
     */
    public int tileAt(int x, int y) {
        if (x < 0 || y < 0 || x >= pixelWidth || y >= pixelHeight)
            return 0;
        // Row by row: with tile size 16 and 40 columns, pixel (35, 20) is index 1 * 40 + 2 = 42.
        return typeFlags[map[y / tileSize * columns + x / tileSize]];
    }

    public void scrollTo(int x, int y) {
        // The bounds widen the drawn range by whole tiles, and the -1 makes the last indices
        // inclusive. With bounds 0, x 0, view 128 and tile size 16, columns 0 to 7 are drawn; at x
        // 8 the partly shown column 8 needs a right bound of 1.
        firstColumn = Math.max(0, x / tileSize - boundLeft);
        firstRow = Math.max(0, y / tileSize - boundTop);
        lastColumn = Math.min(columns - 1, (x + viewWidth) / tileSize + boundRight - 1);
        lastRow = Math.min(rows - 1, (y + viewHeight) / tileSize + boundBottom - 1);
    }

    public void draw(DirectGraphics dg, int x, int y) {
        // Type n is drawn as frame n of the sheet's single row; type 0 is never drawn.
        int frames = GameCanvas.imageWidth(tileSheet) / tileSize;
        for (int row = firstRow; row <= lastRow; row++)
            for (int column = firstColumn; column <= lastColumn; column++) {
                int type = map[row * columns + column];
                if (type != 0)
                    GameCanvas.drawFrame(dg, tileSheet, column * tileSize - x, row * tileSize - y, frames, 1, type, 0);
            }
    }
}
