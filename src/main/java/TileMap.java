/*
 * Draws a two-layer tile map through an off-screen buffer used as a ring, where the tile at world
 * pixel p sits at buffer slot p modulo the buffer size. Because of this, scrolling redraws only
 * the strip of tiles that comes into view. loadMap() reads the tilesets and map file and creates
 * the buffer, and moveTo() fills the whole buffer. scrollTo() either calls moveTo() or draws
 * single columns and rows, and paintWrapped() copies the buffer to the screen in up to four
 * pieces. getCollision() reads a per-cell byte array from the same file, and loadMap must run
 * before any drawing because it creates the buffer's Graphics.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * TileMap - Tile map engine v\u1edbi 2 layers, scrolling buffer v\u00e0 wrap-around.
 */
public final class TileMap {

    // === Map data ===
    public byte mapId;
    /**
     * Two bytes per cell in row-major order, layer 0 at the even index and layer 1 at the odd one;
     * for example, on a 20-wide map row 2, col 3 is cell 43 at bytes 86 and 87.
     */
    private byte[] tileData;
    /**
     * One byte per cell in the same row-major order, read by getCollision.
     */
    private byte[] collisionData;
    private int mapWidth, mapHeight;
    /**
     * Tiles per row in each tileset image (image width / 16), used to turn a tile index into a
     * source rectangle.
     */
    private int tilesPerRowA, tilesPerRowB;

    /** Kích thước tile mặc định */
    public static byte tileWidth;
    private static byte tileHeight;

    /** Kích thước bản đồ (pixel) */
    public int pixelWidth, pixelHeight;

    /** Tên tilesets */
    public String tilesetNameA, tilesetNameB;
    private Image tilesetA, tilesetB;

    /** Singleton */
    private static TileMap instance;

    // === Scroll & buffer state ===
    private int offsetX, offsetY;
    private int viewWidth, viewHeight;
    /**
     * Buffer size in pixels, cols by rows tiles: 208 by 240 for the 176 by 208 view.
     */
    private int bufferWidth, bufferHeight;
    private int cols, rows;
    /**
     * lastX, lastY hold the last requested view position, and offsetX, offsetY the tile-aligned
     * left and top of the span the buffer holds. scrollTo keeps offsetX <= lastX <= offsetX +
     * marginX, and the same on y.
     */
    private int lastX, lastY;
    /**
     * The margins are 32, equal to buffer size minus view size on each axis, which is the farthest
     * the view can sit past the span's start and still fit in the buffer.
     */
    private int marginX, marginY;
    private Graphics bufferGraphics;
    private Image buffer;
    /**
     * When true, the next scrollTo redraws everything through moveTo.
     */
    private boolean needsRedraw = true;

    // ================================================================
    //  RESOURCES
    // ================================================================

    public final void releaseResources() {
        // Dropping the buffer makes the next loadMap create a new one, so nothing can be drawn
        // until then.
        tileData = collisionData = null;
        tilesetA = tilesetB = null;
        buffer = null;
        bufferGraphics = null;
    }

    // ================================================================
    //  STATIC HELPERS
    // ================================================================

    /**
     * Decode transform flag (bits 7-6) tu tile data.
     *   (0x80|0x40) = 3, 0x80 = 1, 0x40 = 2, none = 0.
     */
    private static int decodeFlip(int flags) {
        if ((flags & 0x80) != 0) return ((flags & 0x40) != 0) ? 3 : 1;
        return ((flags & 0x40) != 0) ? 2 : 0;
    }

    // ================================================================
    //  SCROLL & RENDER
    // ================================================================

    /**
     * Scroll map to position (x, y).
     * If scroll delta is too large, falls back to full moveTo() redraw.
     * Otherwise scrolls tile updates incrementally.
     */
    public final void scrollTo(int x, int y) {
        int deltaX = Math.abs(x - lastX);
        int deltaY = Math.abs(y - lastY);
        // Redraws fully when deltaX / bufferWidth + deltaY / bufferHeight is above 1, tested
        // without division. A move of 100 on both axes gives 20800 + 24000 = 44800, not above
        // 49920, so it scrolls. A move of 209 on x alone gives 50160 and redraws.
        if (deltaY * bufferWidth + deltaX * bufferHeight
                > bufferHeight * bufferWidth) {
            needsRedraw = true;
        }
        if (needsRedraw) {
            moveTo(x, y);
            needsRedraw = false;
            return;
        }
        // The loops below compare the span with lastX and lastY, so these are set first.
        lastX = x;
        lastY = y;

        // Scroll right
        if (x > offsetX + marginX) {
            // Each pass draws the column just past the span, (offsetX + 208) / 16, into the slot
            // of the column leaving on the left, then moves the span one tile right.
            while (lastX > offsetX + marginX) {
                drawColumn((offsetX + bufferWidth) / tileWidth,
                    firstRow(), remainingRows(), pixelOffsetX(), pixelOffsetY());
                offsetX += tileWidth;
            }
        }
        // Scroll left
        else if (x < offsetX) {
            // Moves the span left first and then draws its new first column into the slot the
            // dropped right-hand column used; it stops once offsetX <= lastX.
            do {
                offsetX -= tileWidth;
                drawColumn(firstCol(), firstRow(),
                    remainingRows(), pixelOffsetX(), pixelOffsetY());
            } while (lastX < offsetX);
        }

        // Scroll down
        if (y > offsetY + marginY) {
            // Columns were drawn over the old vertical span, while these rows use the updated
            // horizontal span, so the corner tiles are drawn here.
            while (lastY > offsetY + marginY) {
                int row = (offsetY + bufferHeight) / tileHeight;
                drawRow(firstCol(), row, remainingCols(), pixelOffsetX(), pixelOffsetY());
                offsetY += tileHeight;
            }
        }
        // Scroll up
        else if (y < offsetY) {
            do {
                offsetY -= tileHeight;
                drawRow(firstCol(), firstRow(), remainingCols(), pixelOffsetX(), pixelOffsetY());
            } while (offsetY > lastY);
        }
    }

    /**
     * Draws one column from startRow downward, both layers per cell: the first count rows fill
     * from slot py to the buffer bottom and the rest wrap to the top. With offsetY 64, py is 64
     * and count is (240 - 64) / 16 = 11, so rows 0-10 go to y 64-224 and rows 11-14 to y 0-48.
     */
    private void drawColumn(int col, int startRow, int count, int px, int py) {
        for (int r = 0; r < count; r++) {
            int rowY = py + r * tileHeight;
            drawTile(bufferGraphics, 0, startRow + r, col, px, rowY);
            drawTile(bufferGraphics, 1, startRow + r, col, px, rowY);
        }
        for (int r = count; r < rows; r++) {
            int rowY = (r - count) * tileHeight;
            drawTile(bufferGraphics, 0, startRow + r, col, px, rowY);
            drawTile(bufferGraphics, 1, startRow + r, col, px, rowY);
        }
    }

    /**
     * Works like drawColumn along a row: count columns fill from px to the right edge and the
     * remaining cols - count wrap to x 0.
     */
    private void drawRow(int startCol, int row, int count, int px, int py) {
        for (int c = 0; c < count; c++) {
            int colX = px + c * tileWidth;
            drawTile(bufferGraphics, 0, row, startCol + c, colX, py);
            drawTile(bufferGraphics, 1, row, startCol + c, colX, py);
        }
        for (int c = count; c < cols; c++) {
            int colX = (c - count) * tileWidth;
            drawTile(bufferGraphics, 0, row, startCol + c, colX, py);
            drawTile(bufferGraphics, 1, row, startCol + c, colX, py);
        }
    }

    private int firstCol() { return offsetX / tileWidth; }
    private int firstRow() { return offsetY / tileHeight; }
    private int pixelOffsetX() { return offsetX % bufferWidth; }
    private int pixelOffsetY() { return offsetY % bufferHeight; }
    /**
     * Tile slots from the wrapped offset to the buffer's edge; for example, offsetX 400 gives 400
     * % 208 = 192 and (208 - 192) / 16 = 1.
     */
    private int remainingCols() { return (bufferWidth - offsetX % bufferWidth) / tileWidth; }
    private int remainingRows() { return (bufferHeight - offsetY % bufferHeight) / tileHeight; }

    /**
     * Paint the tile buffer onto the screen with proper wrap-around.
     * The buffer is larger than the view; split into 4 quadrants at the
     * position matching the last scroll offset (lastX, lastY).
     */
    public final void paintWrapped(Graphics g, int x, int y) {
        // The view's left edge sits at buffer x lastX % bufferWidth, so each axis takes the part
        // up to the buffer edge plus, if needed, the part from 0, making four pieces. With lastX
        // 100, modX is 100 and w is 108, and then 68 pixels from buffer x 0 are drawn at screen x
        // 108.
        int modX = lastX % bufferWidth;
        int modY = lastY % bufferHeight;
        int w = bufferWidth - modX;
        int h = bufferHeight - modY;

        drawClipped(g, buffer, modX, modY, w, h, 0x0, 0, 0);
        drawClipped(g, buffer, 0, modY, viewWidth - w, h, 0x0, w, 0);
        drawClipped(g, buffer, modX, 0, w, viewHeight - h, 0x0, 0, h);
        drawClipped(g, buffer, 0, 0, viewWidth - w, viewHeight - h, 0x0, w, h);
    }

    /**
     * Fills the whole buffer with colour 0 and needs the buffer that loadMap creates.
     */
    public final void clearBuffer() {
        SpriteRenderer.fillRectColor(bufferGraphics, 0, 0, 0, bufferWidth, bufferHeight);
    }

    /**
     * Move viewport to absolute pixel position (x, y).
     * Redraws all visible tiles into the buffer.
     */
    public final void moveTo(int x, int y) {
        // Draws rows by cols tiles from the tile under (x, y), each into slot (16 * col) %
        // bufferWidth, (16 * row) % bufferHeight, the mapping that scrollTo and paintWrapped also
        // use.
        int startRow = y / tileHeight;
        int startCol = x / tileWidth;
        int endRow = startRow + rows;
        int endCol = startCol + cols;

        for (int row = startRow; row < endRow; row++) {
            int py = (tileHeight * row) % bufferHeight;
            for (int col = startCol; col < endCol; col++) {
                int px = (tileWidth * col) % bufferWidth;
                drawTile(bufferGraphics, 0, row, col, px, py);
                drawTile(bufferGraphics, 1, row, col, px, py);
            }
        }
        // offsetX is x rounded down to a tile (x 37 gives 32), so lastX - offsetX starts below 16.
        offsetX = (x / tileWidth) * tileWidth;
        offsetY = (y / tileHeight) * tileHeight;
        lastX = x;
        lastY = y;
    }

    private void drawClipped(Graphics g, Image img, int sx, int sy,
                             int w, int h, int color, int dx, int dy) {
        // Empty pieces are skipped. With lastX 0, w is 208 and is clamped here to 176, and the
        // second piece's width of -32 is dropped.
        if (w <= 0 || h <= 0) return;
        if (w > viewWidth) w = viewWidth;
        if (h > viewHeight) h = viewHeight;
        SpriteRenderer.drawRegionClipped(g, img, sx, sy, w, h, 0, dx, dy);
    }

    // ================================================================
    //  CONSTRUCTOR / SINGLETON
    // ================================================================

    private TileMap() {
        // The sizes are set here so loadMap's buffer sizing, which runs before the map file is
        // read, already sees 16.
        tileWidth = 16;
        tileHeight = 16;
    }

    public static TileMap getInstance() {
        if (instance == null)
            instance = new TileMap();
        return instance;
    }

    // ================================================================
    //  TILE DRAWING
    // ================================================================

    /**
     * Draw a single tile from the specified layer.
     *
     * @param g        graphics context
     * @param layer    0 = lower layer (tileset A), 1 = upper layer (tileset B)
     * @param row      tile row
     * @param col      tile column
     * @param px       pixel x
     * @param py       pixel y
     */
    private void drawTile(Graphics g, int layer, int row, int col, int px, int py) {
        // Cells outside the map draw nothing, so that buffer slot keeps its earlier pixels.
        if (row < 0 || row >= mapHeight || col < 0 || col >= mapWidth) return;
        // Tile byte of this layer
        byte tile;
        switch(layer) {
            case 0: tile=tileData[(row*mapWidth+col)<<1]; break;
            case 1: tile=tileData[((row*mapWidth+col)<<1)+1]; break;
            default: tile=0;
        }
        // The low 6 bits are the tile index. 0x3F marks an empty cell, which is filled black on
        // layer 0 and skipped on layer 1 so the lower layer shows through.
        byte tileValue = (byte) (tile & 0x3F);
        switch (layer) {
            case 0:
                if (tileValue == 0x3F) {
                    g.setColor(0);
                    SpriteRenderer.fillRectColor(g, 0, px, py, tileWidth, tileHeight);
                } else {
                    // With a 128-pixel-wide tileset (8 tiles per row), index 10 reads from x 32, y
                    // 16.
                    SpriteRenderer.drawRegion(g, tilesetA,
                        tileValue % tilesPerRowA * tileWidth,
                        tileValue / tilesPerRowA * tileHeight,
                        tileWidth, tileHeight, decodeFlip(tile), px, py);
                }
                break;
            case 1:
                if (tileValue != 0x3F) {
                    SpriteRenderer.drawRegion(g, tilesetB,
                        tileValue % tilesPerRowB * tileWidth,
                        tileValue / tilesPerRowB * tileHeight,
                        tileWidth, tileHeight, decodeFlip(tile), px, py);
                }
        }
    }

    // ================================================================
    //  MAP LOADING
    // ================================================================

    /**
     * Load map data from resource files and initialize buffer.
     */
    public final void loadMap() {
        tilesetA = DataReader.loadImage("/m/" + tilesetNameA);
        tilesetB = DataReader.loadImage("/m/" + tilesetNameB);

        // The buffer is created only once: cols = (176 + 8) / 16 + 2 = 13 and rows = (208 + 8) /
        // 16 + 2 = 15.
        if (buffer == null) {
            viewWidth = 176;
            viewHeight = 208;
            cols = (viewWidth + (tileWidth >> 1)) / tileWidth + 2;
            rows = (viewHeight + (tileHeight >> 1)) / tileHeight + 2;
            bufferWidth = cols * tileWidth;
            bufferHeight = rows * tileHeight;
            marginX = 2 * tileWidth;
            marginY = 2 * tileHeight;
            buffer = Image.createImage(bufferWidth, bufferHeight);
            bufferGraphics = buffer.getGraphics();
        }
        // Makes the next scrollTo fill the whole buffer from the new map.
        needsRedraw = true;

        // Load .hy map file
        {
            // The map number picks the file; for example, map 3 reads "/m/3.hy".
            String mapFile = "/m/" + mapId + ".hy";
            try {
                DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(mapFile));
                // File layout: width and height as unsigned bytes (0-255), then two tile bytes per
                // cell, then one collision byte per cell.
                mapWidth = dis.readByte() & 0xFF;
                mapHeight = dis.readByte() & 0xFF;
                tileWidth = 16;
                tileHeight = 16;
                pixelWidth = tileWidth * mapWidth;
                pixelHeight = tileHeight * mapHeight;
                tileData = new byte[(mapWidth * mapHeight) << 1];
                collisionData = new byte[mapWidth * mapHeight];
                dis.readFully(tileData);
                dis.readFully(collisionData);
                dis.close();
            } catch (Exception ex) {}
        }
        // Uses the tileset images loaded at the top of this method, taking tiles as 16 pixels
        // wide.
        tilesPerRowA = tilesetA.getWidth() / 16;
        tilesPerRowB = tilesetB.getWidth() / 16;
    }

    // ================================================================
    //  COLLISION QUERY
    // ================================================================

    /**
     * Get collision value at tile column/row.
     *
     * @param col tile column
     * @param row tile row
     * @return collision byte, or -2 if out of bounds
     */
    public final byte getCollision(int col, int row) {
        // Cells outside the map return -2. Inside, the index is row * mapWidth + col, so col 3,
        // row 2 on a 20-wide map reads byte 43.
        if (col < 0 || row < 0 || col >= mapWidth || row >= mapHeight) return -2;
        return collisionData[row * mapWidth + col];
    }
}
