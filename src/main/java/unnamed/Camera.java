/*
 * Holds a level's tile layers as a doubly linked list of Camera nodes, draws them under one shared
 * scroll position, and runs the pause menu drawn over them. load parses a level stream layer by
 * layer, builds one node per layer with its tile images and transform bytes, and passes obstacles,
 * objects and index pairs to EnemyList or GameUtil. It appends each node, so the first layer read
 * becomes head. With more than one node, paint starts at the tail and walks back through prev:
 * nodes after head go through paintLayer, which wraps its tiles, and head is drawn last, on top,
 * by paintTiles, which does not wrap. paint then adds the opening fade, a right-hand side panel
 * and a centred message box, and paintMenu overlays the menu that keyPressed drives through
 * menuIndex and quitConfirmOpen.
 */
package unnamed;

import com.garmevo.terrix.Application.GMidlet;

import custom.TurtlesMidlet;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Camera
{
    /**
     * Tile images indexed [row][column]; null entries draw nothing. Cells with the same tile
     * number share one Image, fetched once while the layer loads.
     */
    public Image[][] tiles;
    /**
     * Per-tile byte passed to Graphics.drawRegion as its transform argument, in the same
     * [row][column] layout as tiles.
     */
    private byte[][] tileFlags;
    /**
     * Layer size in tiles; paintLayer wraps indices at these bounds and paintTiles stops at them.
     */
    public short tilesWide, tilesHigh;
    /**
     * Tile size in pixels; load always sets 16, which matches the >> 4 used to turn scroll into a
     * tile index.
     */
    public short tileWidth, tileHeight;
    /**
     * Scroll position shared by every layer. paint clamps negative values to 0 for good; outside
     * road missions it holds twice the pixel offset, because paint halves it for drawing.
     */
    public static int scrollX = 0, scrollY = 0;
    /**
     * Percentage of the screen still covered by the centred black box; load sets 100 and each
     * paint lowers it by 10.
     */
    private static int fadeAmount = 0;
    /**
     * Up to four lines for the message box, null meaning no text on that line.
     */
    private static String[] messageLines = new String[4];
    private static boolean messageVisible;
    /**
     * When false, the tail layer scrolls at the same speed as the others.
     */
    public static boolean halfScrollEnabled = true;
    /**
     * roadMission is set by load when owner is a GameUtil and keeps paint from halving the scroll;
     * quitConfirmOpen switches keyPressed and paintMenu to the Yes/No prompt.
     */
    public static boolean roadMission, quitConfirmOpen;
    /**
     * Layer links: head has a null prev, the tail a null next.
     */
    public Camera next = null;
    public Camera prev = null;
    /**
     * First layer of the loaded level; null before load or after clearLayers, in which case paint
     * shows only the loading text.
     */
    public static Camera head;
    /**
     * Cache from tile number to Image, live only while load reads one layer's grid.
     */
    private static Image[] loadedImages;
    /**
     * Selected pause-menu row, kept between 0 and the lastIndex computed in keyPressed.
     */
    public int menuIndex;
    /**
     * Screen offset of the map; paint also fills a black band of height offsetY above it.
     */
    public static int offsetX, offsetY;
    /**
     * Width of the black column at the right edge, drawn only when the canvas is wider than 208
     * pixels.
     */
    public static int sidePanelWidth;
    /**
     * Fill color behind the tiles, so empty cells show this color.
     */
    private static int backgroundColor = 72498;

    /**
     * Takes effect on the next paint, which translates all tile drawing by these amounts.
     */
    public static void setOffset(int x, int y)
    {
        offsetX = x;
        offsetY = y;
    }

    /**
     * Hides the box drawn by paint; keyPressed also calls it to close the quit prompt.
     */
    public static void clearMessage()
    {
        messageLines[0] = messageLines[1] = messageLines[2] = messageLines[3] = null;
        messageVisible = false;
    }

    /**
     * Pass null for unused lines. paint sizes the box by the non-null count but still steps down a
     * row for each null, so nulls belong at the end.
     */
    public static void showMessage(String line1, String line2, String line3, String line4)
    {
        messageLines[0] = line1;
        messageLines[1] = line2;
        messageLines[2] = line3;
        messageLines[3] = line4;
        messageVisible = true;
    }

    public static void setBackgroundColor(int color)
    {
        backgroundColor = color;
    }

    /**
     * Draws one frame. The scroll values are halved and restored inside the call, so callers see
     * them unchanged, apart from negatives clamped to 0. An exception while drawing ends the frame
     * early, leaving what was drawn so far.
     */
    public final void paint(Graphics g) throws Exception
    {
        try
        {
            // No level loaded yet: black screen with the loading text at the top-left corner
            // (anchor 20 is TOP|LEFT).
            if (head == null)
            {
                g.setClip(0, 0, 1000, 1000);
                g.setColor(0);
                g.fillRect(0, 0, 1000, 1000);
                g.setColor(0xffffff);
                g.drawString("Loading...", 0, 0, 20);
                return;
            }
            // Black band above a map shifted down by offsetY.
            if (offsetY > 0)
            {
                g.setColor(0);
                g.fillRect(0, 0, GameScreen.canvasWidth, offsetY);
            }
            g.setColor(backgroundColor);
            g.fillRect(offsetX, offsetY, GameScreen.canvasWidth, GameScreen.canvasHeight);
            // Negative scroll would make the first row index negative, and paintTiles' loop would
            // stop before drawing anything.
            if (scrollX < 0)
            {
                scrollX = 0;
            }
            if (scrollY < 0)
            {
                scrollY = 0;
            }
            // Tiles needed to span the screen, plus one for the partial tile at the edge. Example:
            // width 176 gives 11 + 1 = 12, and the draw loops add one more, so 13 columns (208
            // pixels) cover 176 pixels at any sub-tile offset.
            int cols = (GameScreen.canvasWidth >> 4) + 1;
            int rows = (GameScreen.canvasHeight >> 4) + 1;
            int oldX = scrollX;
            int oldY = scrollY;
            // Outside road missions scroll counts two units per pixel (EnemyList's map is 32 units
            // per 16-pixel tile), so it is halved for drawing; e.g. scrollX 320 draws from pixel
            // 160, tile column 10.
            if (!roadMission)
            {
                scrollX >>= 1;
                scrollY >>= 1;
            }
            // Tile drawing works in map-relative coordinates; the translate is undone straight
            // after.
            g.translate(offsetX, offsetY);
            Camera layer = this;
            // A single layer is drawn directly; otherwise drawing starts at the tail, so each
            // layer nearer head paints over the ones behind it.
            if (this.next == null)
            {
                g.setClip(0, 0, 1000, 1000);
                layer.paintTiles(g, cols, rows);
            }
            else
            {
                while (layer.next != null)
                {
                    layer = layer.next;
                }
                g.setClip(0, 0, 1000, 1000);
                layer.paintLayer(g, cols, rows, true);
            }
            g.translate(-offsetX, -offsetY);
            // Restores the unhalved values so game logic keeps its own units.
            scrollX = oldX;
            scrollY = oldY;
            // Black box centred on screen at fadeAmount percent of its size. Example: on 176x208
            // with fadeAmount 50 it spans x 44 to 132 and y 52 to 156. From 100 it reaches 0 after
            // ten frames, and then this check stops it.
            if (fadeAmount != 0)
            {
                int midX = GameScreen.canvasWidth >> 1;
                int midY = GameScreen.canvasHeight >> 1;
                int x1 = midX + midX * fadeAmount / 100;
                int y1 = midY + midY * fadeAmount / 100;
                int x0 = midX - midX * fadeAmount / 100;
                int y0 = midY - midY * fadeAmount / 100;
                g.setColor(0);
                g.fillRect(x0, y0, x1 - x0, y1 - y0);
                fadeAmount -= 10;
            }
            // Covers the right-hand strip reserved by load for the side bar.
            if (GameScreen.canvasWidth > 208 && sidePanelWidth != 0)
            {
                g.setColor(0);
                g.fillRect(GameScreen.canvasWidth - sidePanelWidth, 0, sidePanelWidth, 1000);
            }
            // The box height fits only the non-null lines: top at yPos - 6, bottom 6 pixels below
            // the last line, with a black rule and then a white rule outside each edge.
            if (messageVisible)
            {
                int itemCount = 0;
                for (int i = 0; i < messageLines.length; i++)
                {
                    if (messageLines[i] != null)
                    {
                        itemCount++;
                    }
                }
                BitmapFont font = TurtlesMidlet.font;
                // Centres the block of lines vertically; e.g. two lines of height 10 on a
                // 208-pixel canvas give yPos 104 - 10 = 94.
                int yPos = (GMidlet.canvas.getHeight() >> 1) - font.lineHeight * itemCount / 2;
                g.setColor(0x0476bc);
                g.fillRect(0, yPos - 6, GMidlet.canvas.getWidth(), font.lineHeight * itemCount + 12);
                g.setColor(0);
                g.drawLine(0, yPos - 7, GMidlet.canvas.getWidth(), yPos - 7);
                g.drawLine(0, yPos + font.lineHeight * itemCount + 6, GMidlet.canvas.getWidth(), yPos + font.lineHeight * itemCount + 6);
                g.setColor(0xffffff);
                g.drawLine(0, yPos - 8, GMidlet.canvas.getWidth(), yPos - 8);
                g.drawLine(0, yPos + font.lineHeight * itemCount + 7, GMidlet.canvas.getWidth(), yPos + font.lineHeight * itemCount + 7);
                int centerX = GMidlet.canvas.getWidth() >> 1;
                for (int i = 0; i < messageLines.length; i++)
                {
                    if (messageLines[i] != null)
                    {
                        font.drawString(g, centerX, yPos, messageLines[i], 19);
                    }
                    // Advances even for a null line, so a null between lines leaves a blank row.
                    yPos += font.lineHeight;
                }
            }
        }
        catch (Exception ignored)
        {
            return;
        }
    }

    /**
     * Draws this non-head layer with wrapping, then recurses through prev so each earlier layer
     * paints over it; the node whose prev is null finishes through paintTiles. cols and rows, as
     * enlarged here, are passed on to the next layer.
     */
    private void paintLayer(Graphics g, int cols, int rows, boolean isTail) throws Exception
    {
        int oldX = scrollX;
        // Only the tail gets this halving, because it is the only layer painted with isTail true.
        // That gives it half the horizontal scroll speed. scrollX is restored before recursing, so
        // the other layers use the full value. Example: scrollX 100 draws the tail from 50.
        if (isTail && halfScrollEnabled)
        {
            scrollX /= 2;
        }
        // The modulo keeps the start inside the layer so it can repeat. Example: 20 columns and
        // scrollX 400 give column 25 % 20 = 5.
        int firstCol = scrollX >> 4;
        int row = scrollY >> 4;
        firstCol %= tilesWide;
        row %= tilesHigh;
        // Adds one extra row or column only when the view ends before index 7, the threshold for
        // 16-pixel tiles.
        if (row + rows < (tileHeight >> 1) - 1)
        {
            rows++;
        }
        if (firstCol + cols < (tileWidth >> 1) - 1)
        {
            cols++;
        }
        // Negative sub-tile offset: scrollX 37 with 16-pixel tiles gives 37 - 32 = 5, so drawing
        // starts at x -5.
        int x = -(scrollX - scrollX / tileWidth * tileWidth);
        int y = -(scrollY - scrollY / tileHeight * tileHeight);
        // Counts down to 0 inclusive, drawing rows + 1 rows; the column loop likewise draws cols +
        // 1 tiles.
        for (int rowsLeft = rows; rowsLeft >= 0; rowsLeft--)
        {
            int currentX = x;
            int currentCol = firstCol;
            // Wraps back to the first row once past the last one, so the layer repeats vertically.
            if (row >= tilesHigh)
            {
                row = 0;
            }
            int colsLeft = cols;
            while (colsLeft >= 0)
            {
                // Layer tiles wrap around in both directions
                if (currentCol >= tilesWide)
                {
                    currentCol = 0;
                }
                if (row >= tilesHigh)
                {
                    row = 0;
                }
                if (currentCol >= 0 && row >= 0)
                {
                    Image tileImg = tiles[row][currentCol];
                    if (tileImg != null)
                    {
                        // The flag byte goes in as drawRegion's transform; anchor 20 puts the
                        // tile's top-left corner at currentX, y.
                        g.drawRegion(tileImg, 0, 0, tileWidth, tileHeight, tileFlags[row][currentCol], currentX, y, 20);
                    }
                }
                currentX += tileWidth;
                currentCol++;
                colsLeft--;
            }
            y += tileHeight;
            row++;
        }
        scrollX = oldX;
        // prev is never null here: paintLayer runs only on nodes reached through next from another
        // node, or on a parent whose prev was checked.
        Camera parent = prev;
        if (parent.prev != null)
        {
            parent.paintLayer(g, cols, rows, false);
        }
        else
        {
            parent.paintTiles(g, cols, rows);
        }
    }

    /**
     * Draws the head layer without wrapping: an index outside the map ends its loop, so nothing is
     * drawn past the right or bottom edge, and the area below the last drawn row is filled black.
     */
    private void paintTiles(Graphics g, int cols, int rows) throws Exception
    {
        int firstCol = scrollX >> 4;
        int row = scrollY >> 4;
        if (row + rows < (tileHeight >> 1) - 1)
        {
            rows++;
        }
        if (firstCol + cols < (tileWidth >> 1) - 1)
        {
            cols++;
        }
        int x = -(scrollX - scrollX / tileWidth * tileWidth);
        int y = -(scrollY - scrollY / tileHeight * tileHeight);
        // Stops at the map's last row; e.g. a 10-row map at scrollY 0 draws rows 0 to 9, and the
        // fill below starts at y 160.
        for (int rowsLeft = rows; rowsLeft >= 0 && row >= 0 && row < tilesHigh; rowsLeft--)
        {
            int currentX = x;
            int currentCol = firstCol;
            int colsLeft = cols;
            while (colsLeft >= 0 && currentCol >= 0 && currentCol < tilesWide)
            {
                Image tileImg = tiles[row][currentCol];
                if (tileImg != null)
                {
                    g.drawRegion(tileImg, 0, 0, tileWidth, tileHeight, tileFlags[row][currentCol], currentX, y, 20);
                }
                currentX += tileWidth;
                currentCol++;
                colsLeft--;
            }
            y += tileHeight;
            row++;
        }
        // Covers the screen below a map shorter than the view.
        if (y < GameScreen.canvasHeight)
        {
            g.setColor(0);
            g.fillRect(0, y, GameScreen.canvasWidth, 1000);
        }
    }

    /**
     * Reads a level stream and appends its layers to the list from head. An existing list is kept,
     * so clearLayers must run first to replace a level. owner picks whether EnemyList or GameUtil
     * receives the map, obstacle and object data.
     */
    public static void load(InputStream is, Object owner) throws Exception
    {
        // Resets shared state before reading: the quit prompt and message box close and the fade
        // restarts at full cover, so the new level opens behind a shrinking black box.
        TurtlesMidlet.loadingUpdateFull();
        quitConfirmOpen = false;
        roadMission = owner instanceof GameUtil;
        fadeAmount = 100;
        clearMessage();
        // The -1 marks let the first layer set the map size; later layers leave it alone.
        if (owner instanceof EnemyList)
        {
            EnemyList.mapWidth = -1;
        }
        if (owner instanceof GameUtil)
        {
            GameUtil.levelColumns = -1;
            // On wide screens reserves a black column as wide as the side bar plus 8 pixels.
            if (GameScreen.canvasWidth > 208)
            {
                sidePanelWidth = GameUtil.sideBarWidth + 8;
            }
        }
        DataInputStream dis = new DataInputStream(is);
        // Signed byte, so a count above 127 reads as negative and no layers load.
        int layerCount = dis.readByte();
        boolean linked = false;

        // Each layer: tile map, obstacles, objects and index pairs
        for (int i = 0; i < layerCount; i++)
        {
            // Per layer: source id, width and height in tiles, three ignored shorts, a grid of
            // (tile, flag) byte pairs, then obstacle, object and pair sections, each led by a
            // short count.
            short srcId = dis.readShort();
            short columns = dis.readShort();
            short rows = dis.readShort();
            dis.readShort();
            dis.readShort();
            dis.readShort();

            if (owner instanceof EnemyList)
            {
                if (EnemyList.mapWidth < 0)
                {
                    // Map size in EnemyList units, 32 per tile: 40 columns give 1280.
                    EnemyList.mapWidth = columns << 5;
                    EnemyList.mapHeight = rows << 5;
                    EnemyList.initCells();
                }
            }

            if (owner instanceof GameUtil)
            {
                if (GameUtil.levelColumns <= 0)
                {
                    GameUtil.levelColumns = columns;
                    GameUtil.levelRows = rows;
                    GameUtil.tileWidth = 16;
                    GameUtil.tileHeight = 16;
                }
            }

            SpriteCache.disposed = false;
            SpriteCache.instance.countImages(srcId);
            Image[][] tiles = new Image[rows][columns];
            // One slot per image in source srcId, so a tile number indexes it directly.
            loadedImages = new Image[SpriteCache.instance.countImages(srcId)];
            byte[][] flags = new byte[rows][columns];

            for (int row = 0; row < rows; row++)
            {
                for (int col = 0; col < columns; col++)
                {
                    // Stored tile numbers are one-based with 0 meaning empty: byte 0 gives -1 and
                    // a null cell, byte 3 gives image 2. readByte is signed, so bytes above 127
                    // also give empty cells.
                    int tileIndex = dis.readByte() - 1;
                    if (tileIndex < 0)
                    {
                        tiles[row][col] = null;
                    }
                    else
                    {
                        // Fetches each image once per layer; later cells with the same number
                        // share the cached Image.
                        if (loadedImages[tileIndex] == null)
                        {
                            loadedImages[tileIndex] = SpriteCache.instance.getImage(srcId, tileIndex).image;
                        }
                        tiles[row][col] = loadedImages[tileIndex];
                    }
                    // The flag byte follows every tile byte and is read even for empty cells,
                    // which keeps the grid aligned.
                    flags[row][col] = dis.readByte();
                }
            }

            // The cache is dropped once the grid is built; every layer gets 16-pixel tiles
            // whatever the stream holds.
            Camera cam = new Camera();
            loadedImages = null;
            cam.setTileData(tiles, flags, columns, rows, (short) 16, (short) 16, linked);
            SpriteCache.disposed = owner instanceof GameUtil;
            System.gc();

            int obstacleCount = dis.readShort();
            System.gc();

            // When the count is nonzero, owner must be an EnemyList or a GameUtil. Otherwise these ints
            // are never read and every later field comes from the wrong offset.
            for (int j = 0; j < obstacleCount; j++)
            {
                if (owner instanceof EnemyList)
                {
                    // Java evaluates arguments left to right, so the four ints fill the parameters
                    // in stream order.
                    EnemyList.addRect(dis.readInt(), dis.readInt(), dis.readInt(), dis.readInt());
                }

                if (owner instanceof GameUtil)
                {
                    // Road missions use half the stored units, so each value is halved; e.g. 100
                    // becomes 50.
                    GameUtil.addObstacle(dis.readInt() >> 1, dis.readInt() >> 1, dis.readInt() >> 1, dis.readInt() >> 1);
                }
            }

            int commandCount = dis.readShort();

            for (int c = 0; c < commandCount; c++)
            {
                // Object record: position, action index, flip, index, one skipped byte, then up to
                // 255 points as short pairs.
                int x = dis.readInt();
                int y = dis.readInt();
                short actionIndex = dis.readShort();
                byte objFlip = dis.readByte();
                byte objIndex = dis.readByte();
                dis.readUnsignedByte();
                int pointCount = dis.readUnsignedByte();
                short[] pointsX = new short[pointCount];
                short[] pointsY = new short[pointCount];
                for (int p = 0; p < pointCount; p++)
                {
                    pointsX[p] = dis.readShort();
                    pointsY[p] = dis.readShort();
                }
                // Every object's action is looked up in set 0.
                Frame frame = SpriteCache.instance.getAction(0, actionIndex);

                if (owner instanceof EnemyList)
                {
                    EnemyList.handleCommand(frame, x, y, objFlip, objIndex, pointsX, pointsY);
                }

                if (owner instanceof GameUtil)
                {
                    // Only the action id, halved position and flip reach GameUtil; objIndex and
                    // the points are read but not passed on.
                    GameUtil.spawnObject(frame.actionId, x >> 1, y >> 1, objFlip);
                }
            }

            int listCount = dis.readShort();

            // Pairs are always consumed so the stream stays aligned, but only EnemyList uses them.
            for (int c = 0; c < listCount; c++)
            {
                int idx1 = dis.readUnsignedByte();
                int idx2 = dis.readUnsignedByte();
                if (owner instanceof EnemyList)
                {
                    EnemyList.resolvePair(idx1, idx2);
                }
            }

            // The first layer becomes head and later ones go to the tail, so list order matches
            // stream order.
            if (head == null)
            {
                head = cam;
            }
            else
            {
                cam.insertAfter(head, true);
            }

            linked = true;
            // The loading screen's dots step on once a layer is read.
            TurtlesMidlet.loadingUpdate(true);
        }

        // After all layers come message groups: a count byte, then (byte, UTF string) entries
        // queued under their group number.
        int messageGroupCount = dis.readByte();
        for (int group = 0; group < messageGroupCount; group++)
        {
            int messageCount = dis.readByte();
            for (int mi = 0; mi < messageCount; mi++)
            {
                DialogueQueue.enqueue(group, dis.readByte(), dis.readUTF());
            }
        }

        // Failures while closing are ignored; the level is already fully read.
        try
        {
            dis.close();
            is.close();
        }
        catch (Exception ignored)
        {
        }

        System.gc();
    }

    /**
     * Stores the arrays as given, without copying them.
     */
    private void setTileData(Image[][] tiles, byte[][] flags, short cols, short rows, short tileWidth, short tileHeight, boolean linked)
    {
        this.tiles = tiles;
        this.tileFlags = flags;
        this.tilesWide = cols;
        this.tilesHigh = rows;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
    }

    /**
     * Links this node after other, or after the list's tail when toTail is true. A null other
     * leaves this node unlinked.
     */
    private void insertAfter(Camera other, boolean toTail)
    {
        if (other == null)
        {
            return;
        }
        if (toTail)
        {
            Camera cur;
            for (cur = other; cur.next != null; cur = cur.next)
            {
            }
            other = cur;
        }
        // Sets this node's links first, then repoints the neighbours, so an insert in the middle
        // keeps both directions consistent.
        this.next = other.next;
        this.prev = other;
        if (other.next != null)
        {
            other.next.prev = this;
        }
        other.next = this;
    }

    /**
     * Unlinks every node and drops head, so paint shows the loading text until the next load, and
     * that load starts a new list instead of appending.
     */
    public static void clearLayers()
    {
        Camera cur = head;
        while (cur != null)
        {
            Camera tmp = cur.next;
            cur.next = cur.prev = null;
            cur = tmp;
        }
        head = null;
        System.gc();
    }

    /**
     * While the quit confirmation is open, only GKEY_SOFTKEY1 and GKEY_SOFTKEY2 act. Otherwise keys move menuIndex
     * or run the selected entry.
     */
    public final void keyPressed(int key)
    {
        // Any other key is ignored while the prompt is open.
        if (quitConfirmOpen)
        {
            if (key == GMidlet.GKEY_SOFTKEY1)
            {
                // Soft key 1 answers Yes and leaves through whichever state is active.
                if (GMidlet.active instanceof GameUtil)
                {
                    ((GameUtil) GMidlet.active).exitToMenu();
                }
                if (GMidlet.active instanceof GameplayState)
                {
                    GameplayState.exitLevel();
                }
            }
            // Soft key 2 answers No, closing the prompt and its message.
            if (key == GMidlet.GKEY_SOFTKEY2)
            {
                clearMessage();
                quitConfirmOpen = false;
            }
        }
        else
        {
            // lastIndex is the highest valid menuIndex, not the number of entries. 2 gives
            // Continue, Sound and Quit at 0 to 2. 3 adds the swap entry at index 0.
            int lastIndex = 0;
            if (GMidlet.active instanceof GameUtil)
            {
                lastIndex = 2;
            }
            if (GMidlet.active instanceof GameplayState)
            {
                if (GameplayState.canSwapPlayers())
                {
                    lastIndex = 3;
                }
                else
                {
                    lastIndex = 2;
                }
            }
            switch (key)
            {
                // With neither state active lastIndex stays 0, so the cursor cannot move.
                case GMidlet.GKEY_UP:
                    menuIndex--;
                    if (menuIndex == -1)
                    {
                        menuIndex = 0;
                        return;
                    }
                    break;
                case GMidlet.GKEY_DOWN:
                    menuIndex++;
                    if (menuIndex >= lastIndex)
                    {
                        menuIndex = lastIndex;
                        return;
                    }
                    break;
                case GMidlet.GKEY_FIRE:
                case GMidlet.GKEY_SOFTKEY1:
                case GMidlet.GKEY_SOFTKEY2:
                {
                    int action;
                    // With the swap entry shown at row 0 the other rows shift down one, so
                    // subtracting 1 maps row 0 to -1 (swap) and row 1 to Continue. Example:
                    // menuIndex 3 gives action 2, Quit.
                    if (GMidlet.active instanceof GameplayState)
                    {
                        if (GameplayState.canSwapPlayers())
                        {
                            action = menuIndex - 1;
                        }
                        else
                        {
                            action = menuIndex;
                        }
                    }
                    else
                    {
                        action = menuIndex;
                    }

                    switch (action)
                    {
                        // Reached only when swapping is available, since otherwise action equals
                        // menuIndex, which never goes below 0.
                        case -1:
                            GameplayState.requestSwap();
                            TurtlesMidlet.GamePaused = false;
                            return;
                        case 0:
                            // Continue ends the pause by clearing GamePaused.
                            TurtlesMidlet.GamePaused = false;
                            return;
                        // Toggles music; switching it on plays sound 2 under GameplayState or
                        // sound 1 under GameUtil, and switching it off stops playback.
                        case 1:
                            TurtlesMidlet.music = !TurtlesMidlet.music;
                            if (TurtlesMidlet.music)
                            {
                                if (GMidlet.active instanceof GameplayState)
                                {
                                    SoundPlayer.play(2);
                                }
                                if (GMidlet.active instanceof GameUtil)
                                {
                                    SoundPlayer.play(1);
                                }
                            }
                            else
                            {
                                SoundPlayer.stop();
                                return;
                            }
                            return;
                        case 2:
                            // The question goes through showMessage so paint draws it. paintMenu adds
                            // the Yes and No labels.
                            showMessage("Do you want to", "quit to main menu ?", null, null);
                            quitConfirmOpen = true;
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Draws the frame through paint, including any message box, then overlays either the quit
     * prompt's Yes and No labels or the pause menu for the active state.
     */
    public final void paintMenu(Graphics g) throws Exception
    {
        paint(g);
        BitmapFont font = TurtlesMidlet.font;
        // Every label starts at the x that centres "Sound: Off", so the column stays put when the
        // sound label changes.
        int labelX = (GMidlet.canvas.getWidth() >> 1) - (font.stringWidth("Sound: Off") >> 1);
        int startY;

        if (quitConfirmOpen)
        {
            font.drawString(g, 0, GameScreen.canvasHeight - font.lineHeight, "Yes", 17);
            font.drawString(g, GameScreen.canvasWidth, GameScreen.canvasHeight - font.lineHeight, "No", 18);
            return;
        }
        // Same box layout as paint's message box, sized for three rows.
        if (GMidlet.active instanceof GameUtil)
        {
            int itemCount = 3;
            int yPos = (GMidlet.canvas.getHeight() >> 1) - font.lineHeight * itemCount / 2;
            g.setColor(0x0476bc);
            g.fillRect(0, yPos - 6, GMidlet.canvas.getWidth(), font.lineHeight * itemCount + 12);
            g.setColor(0);
            g.drawLine(0, yPos - 7, GMidlet.canvas.getWidth(), yPos - 7);
            g.drawLine(0, yPos + font.lineHeight * itemCount + 6, GMidlet.canvas.getWidth(), yPos + font.lineHeight * itemCount + 6);
            g.setColor(0xffffff);
            g.drawLine(0, yPos - 8, GMidlet.canvas.getWidth(), yPos - 8);
            g.drawLine(0, yPos + font.lineHeight * itemCount + 7, GMidlet.canvas.getWidth(), yPos + font.lineHeight * itemCount + 7);
            // Highlight bar behind the selected row, starting 2 pixels above it.
            startY = yPos + font.lineHeight * menuIndex;
            g.setColor(0x0799f3);
            g.fillRect(0, startY - 2, GMidlet.canvas.getWidth(), font.lineHeight + 1);
            font.drawString(g, labelX, yPos, "Continue", 17);
            int soundY = yPos + font.lineHeight;
            if (TurtlesMidlet.music)
            {
                font.drawString(g, labelX, soundY, "Sound: On", 17);
            }
            else
            {
                font.drawString(g, labelX, soundY, "Sound: Off", 17);
            }
            font.drawString(g, labelX, soundY + font.lineHeight, "Quit", 17);
        }
        if (GMidlet.active instanceof GameplayState)
        {
            // Four rows when the swap entry is shown; it takes row 0, which matches keyPressed's
            // shift of menuIndex by one.
            int itemCount = !GameplayState.canSwapPlayers() ? 3 : 4;
            int yPos = (GMidlet.canvas.getHeight() >> 1) - font.lineHeight * itemCount / 2;
            g.setColor(0x0476bc);
            g.fillRect(0, yPos - 6, GMidlet.canvas.getWidth(), font.lineHeight * itemCount + 12);
            g.setColor(0);
            g.drawLine(0, yPos - 7, GMidlet.canvas.getWidth(), yPos - 7);
            g.drawLine(0, yPos + font.lineHeight * itemCount + 6, GMidlet.canvas.getWidth(), yPos + font.lineHeight * itemCount + 6);
            g.setColor(0xffffff);
            g.drawLine(0, yPos - 8, GMidlet.canvas.getWidth(), yPos - 8);
            g.drawLine(0, yPos + font.lineHeight * itemCount + 7, GMidlet.canvas.getWidth(), yPos + font.lineHeight * itemCount + 7);
            startY = yPos + font.lineHeight * menuIndex;
            g.setColor(0x0799f3);
            g.fillRect(0, startY - 2, GMidlet.canvas.getWidth(), font.lineHeight + 1);
            if (GameplayState.canSwapPlayers())
            {
                font.drawString(g, labelX, yPos, "Switch Turtle", 17);
                yPos += font.lineHeight;
            }
            font.drawString(g, labelX, yPos, "Continue", 17);
            int soundY = yPos + font.lineHeight;
            if (TurtlesMidlet.music)
            {
                font.drawString(g, labelX, soundY, "Sound: On", 17);
            }
            else
            {
                font.drawString(g, labelX, soundY, "Sound: Off", 17);
            }
            font.drawString(g, labelX, soundY + font.lineHeight, "Quit", 17);
        }
    }
}
