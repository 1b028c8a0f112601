/*
 * Everything is static state shared between setup and the frame loop. prepare has to read the
 * texture colours before finishLoading drops the textures; at mission start load sets the start
 * tile, then placeUnits, buildMap and startAngle run. Each update steers the player, adds an enemy
 * on schedule, re-runs a breadth-first search from the player's tile when he changes tile, lets
 * every live unit act on those distances, and checks the end conditions. render then casts one ray
 * per two-pixel column into depths, which drawUnits uses to hide figures behind walls, and draws
 * the HUD over the result.
 */
package com.melnobex.SpaceHulk;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The first-person mission: the player's marine (storm bolter, or heavy flamer in the second
// mode) or genestealer (claws) alone against the other side on the mission's map, in real time
// against the clock. Kills score 1000 points each; the mission is won at timeLimit points and
// lost when the clock runs out or the player's life (Engine.reservePoints) is gone.
//
// The renderer is a plain stand-in, not the game's own: flat-coloured wall columns cast over
// the map, units as flat shapes and the HUD images GameAssets loads. The .msbin billboards are
// read when they are there and not drawn.
//
// World: 64 units a tile in 16.16 fixed point, y pointing north: x = col * 64 + 32,
// y = (64 - row) * 64 - 32. Angles: 4096 a turn, clockwise from north.
// The enemies are Engine.units; units[u][8] counts the frames until a unit strikes again.
public final class Gameplay {

    /**
     * playerX and playerY are world units in 16.16; viewAngle stays in 0..4095.
     */
    public static int playerX, playerY, viewAngle, startX, startY, scrollSpeed, cameraMode, difficulty;
    public static int timeLimit, selectedMode, eventDelay, targetUnit, messageId;
    public static long startTime, endTime, lastUpdateTime, timerStep;
    public static boolean active, playingSecondSide, paused, missionWon, gameOver, completed;
    public static boolean alarmTriggered, panning, zooming, shooting, messageShown;

    /**
     * Direction indices 0 to 3 are north, east, south and west as tile steps; rows grow southward,
     * so north is row − 1, and index × 1024 is the matching angle.
     */
    private static final int[] stepX = {0, 1, 0, -1};
    private static final int[] stepY = {-1, 0, 1, 0};

    /**
     * sin in 16.16 per angle unit; cosine is read as sinTable[(a + 1024) & 4095], and (sin, cos)
     * is the forward direction for an angle measured clockwise from north.
     */
    private static int[] sinTable = new int[4096];
    private static int[] wallColors = new int[6];
    private static int floorColor;
    /**
     * One entry per tile at row << 6 | col, each 0 to 2, choosing which of the three wall colours
     * a tile shows.
     */
    private static int[] cellTextures = new int[4096];
    /**
     * Wall distance per drawn column (104 columns of 2 pixels), in tiles as 16.16; drawUnits reads
     * it to hide figures.
     */
    private static int[] depths = new int[104];
    private static int[] unitDepths = new int[30];
    private static byte[][] billboards = new byte[23][];

    /**
     * Tiles where new enemies may come in; entryCount is how many rows are in use.
     */
    private static int[][] entries = new int[30][2];
    private static int entryCount;
    /**
     * Arrivals scheduled so far; the next one is due at (arrivals + 1) × eventDelay seconds after
     * startTime.
     */
    private static int arrivals;
    /**
     * distance holds path lengths in tiles to the player's tile, 9999 where unreached; queue is
     * the search's work list, indexed row << 6 | col.
     */
    private static int[] distance = new int[4096];
    private static int[] queue = new int[4096];
    /**
     * Tile whose distances are in distance; -1 makes the next update search again.
     */
    private static int pathCell;
    /**
     * Frames until the player may attack again; the attack animation shows while it is above 4.
     */
    private static int shotTimer;
    private static int frame;

    // sin table and the flat colours the textures give
    public static final void prepare() {
        for (int a = 0; a < 4096; a++) {
            // a × π / 2048 spreads one full turn over 4096 steps; a = 1024 gives 65536, that is
            // 1.0.
            sinTable[a] = (int) (Math.sin(a * Math.PI / 2048) * 65536);
        }
        Image[] walls = {GameAssets.wallTexture1, GameAssets.wallTexture2, GameAssets.wallTexture3, GameAssets.wallTexture1Alt, GameAssets.wallTexture2Alt, GameAssets.wallTexture3Alt};
        for (int i = 0; i < walls.length; i++) {
            wallColors[i] = colorOf(walls[i]);
        }
        floorColor = colorOf(GameAssets.floorTexture);
    }

    /**
     * Uses the image's top-left pixel with its alpha byte masked off as the whole texture's flat
     * colour.
     */
    private static int colorOf(Image image) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        return rgb[0] & 0xffffff;
    }

    // the textures have given their colours
    public static final void finishLoading() {
        GameAssets.wallTexture1 = null;
        GameAssets.wallTexture1Alt = null;
        GameAssets.wallTexture2 = null;
        GameAssets.wallTexture2Alt = null;
        GameAssets.wallTexture3 = null;
        GameAssets.wallTexture3Alt = null;
        GameAssets.floorTexture = null;
        System.gc();
    }

    /**
     * A missing resource leaves the slot as it was; otherwise the slot gets all the bytes the
     * stream reports as available.
     */
    public final void loadBillboard(String name, int slot) throws IOException {
        InputStream in = getClass().getResourceAsStream("/" + name);
        if (in == null) {
            return;
        }
        billboards[slot] = new byte[in.available()];
        new DataInputStream(in).readFully(billboards[slot]);
        in.close();
    }

    // the mission's map; the player starts with the squad's first marine, or at an entry point
    public final void load(String file) {
        CreditsText.loadMission(file, CreditsText.terrainMap);
        int col;
        int row;
        if (playingSecondSide) {
            int u = Engine.pickUnit(true, -1);
            col = Engine.units[u][1];
            row = Engine.units[u][2];
        } else {
            int s = GameAssets.randomInt(CreditsText.spawnCount);
            col = CreditsText.spawnPoints[s][0];
            row = CreditsText.spawnPoints[s][1];
        }
        // Tile centre in world units; col 10, row 5 gives x 672, y 3744.
        startX = col * 64 + 32;
        startY = (64 - row) * 64 - 32;
    }

    // the enemies: the blips' genestealers, or the squad; and where more of them come in
    public static final void placeUnits() {
        entryCount = 0;
        for (int u = 0; u < Engine.units.length; u++) {
            int kind = Engine.units[u][0];
            if (playingSecondSide && kind == 3) {
                Engine.units[u][0] = 2;
            } else if (!playingSecondSide && kind == 1) {
                addEntry(Engine.units[u][1], Engine.units[u][2]);
            } else if (kind != 0 && (kind != 2 || !playingSecondSide)) {
                Engine.units[u][0] = 0;
                Engine.initUnit(u);
            }
        }
        for (int i = 0; playingSecondSide && i < CreditsText.spawnCount; i++) {
            addEntry(CreditsText.spawnPoints[i][0], CreditsText.spawnPoints[i][1]);
        }
        // Reset so arrivals restart at the first interval and the path search runs on the first
        // update.
        arrivals = 0;
        pathCell = -1;
        shotTimer = 0;
    }

    private static void addEntry(int col, int row) {
        entries[entryCount][0] = col;
        entries[entryCount][1] = row;
        entryCount++;
    }

    // wall textures by blocks of four tiles
    public static final void buildMap() {
        for (int cell = 0; cell < 4096; cell++) {
            // cell >> 8 is row / 4 and (cell & 63) >> 2 is col / 4, so colours change in 4 × 4
            // blocks; row 5, col 9 (cell 329) gives (1 + 2) % 3 = 0.
            cellTextures[cell] = ((cell >> 8) + ((cell & 63) >> 2)) % 3;
        }
        // render rebuilds the table on any frame where active is true.
        active = false;
    }

    // facing the longest way open from the start
    public static final int startAngle() {
        // startX and startY are plain world units here, not 16.16; startY 3744 gives row 63 − 58 =
        // 5.
        int col = startX >> 6;
        int row = 63 - (startY >> 6);
        int best = 0;
        int bestRun = -1;
        for (int f = 0; f < 4; f++) {
            int run = 0;
            while (run < 63 && isOpen(col + stepX[f] * (run + 1), row + stepY[f] * (run + 1))) {
                run++;
            }
            if (run > bestRun) {
                best = f;
                bestRun = run;
            }
        }
        return best << 10;
    }

    private static int terrainAt(int col, int row) {
        // Off the 64 × 64 map reads as 0, so the edge blocks like a wall and every caller can
        // index the map without its own bounds check.
        if (col < 0 || row < 0 || col > 63 || row > 63) {
            return 0;
        }
        return CreditsText.terrainMap[row][col];
    }

    // walls and closed doors block
    private static boolean isOpen(int col, int row) {
        return terrainAt(col, row) != 0 && terrainAt(col, row) != 7;
    }

    // ======== Every frame ========

    public final void update() {
        long now = System.currentTimeMillis();
        if (!paused) {
            // the first frame after the start or after the game menu: the pause does not count
            startTime += now - lastUpdateTime;
            endTime += now - lastUpdateTime;
            paused = true;
        }
        lastUpdateTime = now;
        frame++;
        if (gameOver) {
            // the last view holds a moment, then the result
            if (frame % 15 == 0 && --cameraMode <= 0) {
                CreditsText.showDialog();
            }
            return;
        }
        steer();
        // >> 22 is >> 16 from fixed point and then >> 6 from world units to a tile.
        int col = playerX >> 22;
        int row = 63 - (playerY >> 22);
        // With eventDelay 6 an arrival is due at 6, 12, 18 … seconds; arrivals counts up even when
        // arrive places nobody.
        if (now - startTime >= (arrivals + 1) * eventDelay * 1000L) {
            arrivals++;
            arrive(col, row);
        }
        // The search runs only when the player enters a new tile, not every frame.
        if ((row << 6) + col != pathCell) {
            pathCell = (row << 6) + col;
            findPaths(col, row);
        }
        for (int u = 0; u < Engine.units.length; u++) {
            if (Engine.units[u][0] != 0) {
                act(u, col, row);
            }
        }
        // Colours the clock red for the last 30 seconds.
        alarmTriggered = endTime - now < 30000;
        // Each kill is 1000 points, so a timeLimit of 5000 wins at the fifth kill.
        if (CreditsText.killCount * 1000 >= timeLimit) {
            completed = true;
            missionWon = true;
            messageId = 6;
        }
        // Winning, losing all life and running out of time all end the mission; the popup is shown
        // only once, and only when a message was set.
        if (completed || Engine.reservePoints <= 0 || now >= endTime) {
            gameOver = true;
            if (messageId != -1 && !messageShown) {
                CreditsText.showPopup(messageId);
                messageShown = true;
            }
        }
    }

    // up walks, down steps back, left and right turn, fire attacks or opens the door in front
    private static void steer() {
        panning = GameAssets.keyLeft || GameAssets.keyRight;
        if (GameAssets.keyLeft) {
            // 64 units is 1/64 of a turn per frame; & 4095 wraps below 0 and above 4095.
            viewAngle = viewAngle - 64 & 4095;
        } else if (GameAssets.keyRight) {
            viewAngle = viewAngle + 64 & 4095;
        }
        zooming = GameAssets.keyUp || GameAssets.keyDown;
        if (zooming) {
            int speed = GameAssets.keyUp ? scrollSpeed : -scrollSpeed;
            // A fixed-point unit vector times speed, so a speed of 12 moves 12 world units per
            // frame.
            int dx = sinTable[viewAngle] * speed;
            int dy = sinTable[viewAngle + 1024 & 4095] * speed;
            // Each axis is tried alone with a probe 16 units beyond the move, so the player keeps
            // off walls and slides along them instead of stopping.
            if (isClear(playerX + dx + (dx < 0 ? -16 << 16 : 16 << 16), playerY)) {
                playerX += dx;
            }
            if (isClear(playerX, playerY + dy + (dy < 0 ? -16 << 16 : 16 << 16))) {
                playerY += dy;
            }
        }
        if (shotTimer > 0) {
            shotTimer--;
        }
        shooting = shotTimer > 4;
        // Recomputed every frame for the crosshair: nearest enemy within 768 units and 64 angle
        // units of the view line.
        targetUnit = target(768, 64);
        if (GameAssets.keyFire) {
            GameAssets.keyFire = false;
            // Fire is used up even while the weapon is still cooling down.
            if (shotTimer == 0) {
                attack();
            }
        }
    }

    /**
     * A position is clear when its tile is open and no unit stands on it.
     */
    private static boolean isClear(int x, int y) {
        int col = x >> 22;
        int row = 63 - (y >> 22);
        return isOpen(col, row) && Engine.unitAt(col, row) == -1;
    }

    /**
     * Three weapons: as the first side cooldown 9 with reach 100 over a wide arc of 384; as the
     * second side in mode 1 cooldown 20 with reach 192 over 256; otherwise cooldown 8, hitting the
     * crosshair target.
     */
    private static void attack() {
        int hit;
        if (!playingSecondSide) {
            shotTimer = 9;
            hit = target(100, 384);
        } else if (selectedMode == 1) {
            shotTimer = 20;
            hit = target(192, 256);
        } else {
            shotTimer = 8;
            hit = targetUnit;
        }
        shooting = true;
        // the heavy flamer burns everything close in front
        for (int u = hit; u != -1; u = playingSecondSide && selectedMode == 1 ? target(192, 256) : -1) {
            kill(u);
        }
        // The tile 48 units ahead of the player; a closed door there opens only when the attack
        // hit nobody.
        int col = (playerX >> 16) + (sinTable[viewAngle] * 48 >> 16) >> 6;
        int row = 63 - ((playerY >> 16) + (sinTable[viewAngle + 1024 & 4095] * 48 >> 16) >> 6);
        if (hit == -1 && terrainAt(col, row) == 7) {
            openDoor(col, row);
        }
    }

    // the nearest enemy in sight within reach and inside the arc either side of the view
    private static int target(int reach, int arc) {
        int best = -1;
        int bestDepth = reach;
        int px = playerX >> 16;
        int py = playerY >> 16;
        for (int u = 0; u < Engine.units.length; u++) {
            if (Engine.units[u][0] == 0) {
                continue;
            }
            int dx = unitX(u) - px;
            int dy = unitY(u) - py;
            // Depth is the distance along the view direction; units behind the player (depth ≤ 0)
            // are skipped.
            int depth = dx * sinTable[viewAngle] + dy * sinTable[viewAngle + 1024 & 4095] >> 16;
            // Signed bearing difference in −2048..2047: a bearing of 100 with a view of 4000 gives
            // (100 − 4000 + 6144) & 4095 − 2048 = 196.
            int off = (angleTo(dx, dy) - viewAngle + 6144 & 4095) - 2048;
            // Starting bestDepth at reach and accepting equal depths keeps the nearest unit within
            // reach, the later one on a tie.
            if (depth > 0 && depth <= bestDepth && Math.abs(off) <= arc && inSight(px, py, unitX(u), unitY(u))) {
                best = u;
                bestDepth = depth;
            }
        }
        return best;
    }

    // bearing of (dx, dy) from LookupTable's arctangents
    private static int angleTo(int dx, int dy) {
        int ax = Math.abs(dx);
        int ay = Math.abs(dy);
        int a;
        // The table is read with the smaller axis over the larger, capped at index 1023; the
        // result is measured from the y axis when |dy| ≥ |dx|, and from 1024 back otherwise.
        if (ay >= ax) {
            a = ay == 0 ? 0 : LookupTable.angleTable[Math.min(1023, ax * 256 / (ay * 5))];
        } else {
            a = 1024 - LookupTable.angleTable[Math.min(1023, ay * 256 / (ax * 5))];
        }
        // Folds the first-quadrant angle into the quadrant of (dx, dy): dx < 0 mirrors it to 4096
        // − a, and dy < 0 reflects it about 2048.
        if (dy >= 0) {
            return dx >= 0 ? a : 4096 - a & 4095;
        }
        return dx >= 0 ? 2048 - a : 2048 + a;
    }

    private static boolean inSight(int x0, int y0, int x1, int y1) {
        // Samples every 16 world units between the ends, excluding both; points 100 units apart
        // give 6 steps and 5 samples, and points under 32 apart are always in sight.
        int steps = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0)) >> 4;
        for (int i = 1; i < steps; i++) {
            int x = x0 + (x1 - x0) * i / steps;
            int y = y0 + (y1 - y0) * i / steps;
            if (!isOpen(x >> 6, 63 - (y >> 6))) {
                return false;
            }
        }
        return true;
    }

    private static int unitX(int u) {
        // Tile centre plus the sliding offset times 8/5, so a fresh offset of ±40 is ±64, one
        // whole tile, which shows the unit still on the tile it left.
        return Engine.units[u][1] * 64 + 32 + Engine.units[u][5] * 8 / 5;
    }

    private static int unitY(int u) {
        // Minus because rows grow southward while y grows northward.
        return (64 - Engine.units[u][2]) * 64 - 32 - Engine.units[u][6] * 8 / 5;
    }

    private static void kill(int u) {
        Engine.units[u][0] = 0;
        Engine.initUnit(u);
        CreditsText.killCount++;
    }

    private static void openDoor(int col, int row) {
        // Terrain 6 lets rays, paths and movement pass; ScrollingBackground.tileMap is indexed
        // column first and gets 6 or 8 depending on whether the tile to the west is a wall.
        CreditsText.terrainMap[row][col] = 6;
        ScrollingBackground.tileMap[col][row] = CreditsText.terrainMap[row][col - 1] == 0 ? 6 : 8;
    }

    // one more enemy every eventDelay seconds at an entry point away from the player
    private static void arrive(int col, int row) {
        int count = 0;
        for (int u = 0; u < Engine.units.length; u++) {
            if (Engine.units[u][0] != 0) {
                count++;
            }
        }
        int e = GameAssets.randomInt(entryCount);
        // At most 4 + 2 × difficulty live units (4, 6 or 8); one random entry is tried, and it
        // must be more than two tiles from the player in both directions and free, or nobody comes
        // this time.
        if (entryCount > 0 && count < 4 + 2 * difficulty && Math.max(Math.abs(entries[e][0] - col), Math.abs(entries[e][1] - row)) > 2
                && Engine.isFree(entries[e][0], entries[e][1])) {
            Engine.placeUnit(playingSecondSide ? 2 : 1, entries[e][0], entries[e][1], -1, new int[] {0});
        }
    }

    // distances to the player's tile; doors count as open
    private static void findPaths(int col, int row) {
        for (int i = 0; i < 4096; i++) {
            distance[i] = 9999;
        }
        int head = 0;
        int tail = 0;
        distance[(row << 6) + col] = 0;
        queue[tail++] = (row << 6) + col;
        while (head < tail) {
            int cell = queue[head++];
            for (int d = 0; d < 4; d++) {
                int x = (cell & 63) + stepX[d];
                int y = (cell >> 6) + stepY[d];
                if (terrainAt(x, y) != 0 && distance[(y << 6) + x] > distance[cell] + 1) {
                    distance[(y << 6) + x] = distance[cell] + 1;
                    queue[tail++] = (y << 6) + x;
                }
            }
        }
    }

    // an enemy walks towards the player and strikes once close: genestealers beside him,
    // marines from six tiles when they see him, once turned to him
    private static void act(int u, int col, int row) {
        int[] unit = Engine.units[u];
        // A unit still sliding into its tile only eases its offsets toward 0 (genestealers 2 +
        // difficulty per frame, others 1 + difficulty), so 40 at speed 3 takes 14 frames; it
        // neither strikes nor moves meanwhile.
        if (unit[5] != 0 || unit[6] != 0) {
            int speed = unit[0] == 2 ? 2 + difficulty : 1 + difficulty;
            unit[5] = approach(unit[5], speed);
            unit[6] = approach(unit[6], speed);
            return;
        }
        if (unit[8] > 0) {
            unit[8]--;
        }
        // Gap counts diagonal tiles as one step.
        int gap = Math.max(Math.abs(unit[1] - col), Math.abs(unit[2] - row));
        if (unit[0] == 2 && gap <= 1 || unit[0] == 1 && gap <= 6 && inSight(unitX(u), unitY(u), playerX >> 16, playerY >> 16)) {
            // Turns along the axis with the larger gap, using the same 0 to 3 indices as stepX and
            // stepY.
            int facing = Math.abs(col - unit[1]) > Math.abs(row - unit[2]) ? (col > unit[1] ? 1 : 3) : (row > unit[2] ? 2 : 0);
            if (unit[8] == 0 && unit[0] == 1 && unit[3] != facing) {
                // a marine turns to the player before he fires
                unit[3] = facing;
                unit[8] = 10;
            } else if (unit[8] == 0) {
                // After a strike a genestealer waits 25 frames and a marine 40; a hit costs 5, 10
                // or 15 life by difficulty.
                unit[8] = unit[0] == 2 ? 25 : 40;
                if (GameAssets.randomInt(6) >= (unit[0] == 2 ? 3 : 4)) {
                    Engine.reservePoints -= 5 + 5 * difficulty;
                }
            }
            return;
        }
        // Takes the first neighbour, in north, east, south, west order, that is nearer the player,
        // is not the player's tile and is empty; a closed door is opened with a 10-frame wait
        // instead of moving, and a unit still waiting returns without trying other tiles.
        for (int d = 0; d < 4; d++) {
            int x = unit[1] + stepX[d];
            int y = unit[2] + stepY[d];
            if (terrainAt(x, y) != 0 && distance[(y << 6) + x] < distance[(unit[2] << 6) + unit[1]] && (x != col || y != row) && Engine.unitAt(x, y) == -1) {
                if (terrainAt(x, y) == 7) {
                    openDoor(x, y);
                    unit[8] = 10;
                } else if (unit[8] == 0) {
                    unit[1] = x;
                    unit[2] = y;
                    unit[3] = d;
                    // The offset points back to the old tile, so the unit is drawn there and eases
                    // forward.
                    unit[5] = -stepX[d] * 40;
                    unit[6] = -stepY[d] * 40;
                }
                return;
            }
        }
    }

    /**
     * Moves offset toward 0 by speed and snaps to 0 when within speed, so it never overshoots.
     */
    private static int approach(int offset, int speed) {
        if (offset > speed) {
            return offset - speed;
        }
        if (offset < -speed) {
            return offset + speed;
        }
        return 0;
    }

    // ======== Drawing ========

    public static final void render(Graphics g, int x, int y, int angle) {
        if (active) {
            buildMap();
        }
        angle &= 4095;
        int sin = sinTable[angle];
        int cos = sinTable[angle + 1024 & 4095];
        g.setClip(0, 0, 208, 208);
        g.setColor(0x181818);
        g.fillRect(0, 0, 208, 104);
        g.setColor(floorColor);
        g.fillRect(0, 104, 208, 104);
        // x >> 6 turns 16.16 world units into 16.16 tiles; x >> 22 is the whole tile.
        long cellX = x >> 6;
        long cellY = y >> 6;
        for (int col = 0; col < 104; col++) {
            // the camera plane spans tan 30 degrees either side of 176 pixels; 208 see a little wider
            int f = ((col << 1) - 103) * 37814 / 88;
            // Forward direction plus f times the right-hand vector (cos, −sin).
            int rayX = sin + (int) ((long) cos * f >> 16);
            int rayY = cos - (int) ((long) sin * f >> 16);
            int mapX = x >> 22;
            int mapY = y >> 22;
            // deltaX is the ray length between two vertical grid lines in 16.16 tiles; 1 << 40
            // stands for a ray that never crosses one.
            long deltaX = rayX == 0 ? 1L << 40 : (1L << 32) / Math.abs(rayX);
            long deltaY = rayY == 0 ? 1L << 40 : (1L << 32) / Math.abs(rayY);
            long sideX = (rayX < 0 ? cellX - ((long) mapX << 16) : ((long) (mapX + 1) << 16) - cellX) * deltaX >> 16;
            long sideY = (rayY < 0 ? cellY - ((long) mapY << 16) : ((long) (mapY + 1) << 16) - cellY) * deltaY >> 16;
            boolean ySide = false;
            int t = 0;
            // Steps from tile to tile toward the smaller pending crossing, up to 64 tiles, and
            // stops at a wall or closed door.
            for (int i = 0; i < 64; i++) {
                if (sideX < sideY) {
                    sideX += deltaX;
                    mapX += rayX < 0 ? -1 : 1;
                    ySide = false;
                } else {
                    sideY += deltaY;
                    mapY += rayY < 0 ? -1 : 1;
                    ySide = true;
                }
                t = terrainAt(mapX, 63 - mapY);
                if (t == 0 || t == 7) {
                    break;
                }
            }
            // Distance along the view direction, held at least 1/16 tile so h stays at most 152 ×
            // 16 and the division below cannot be by zero; one tile away the wall is 152 pixels
            // tall.
            long dist = Math.max(4096, ySide ? sideY - deltaY : sideX - deltaX);
            depths[col] = (int) dist;
            int h = (int) ((152L << 16) / dist);
            if (t == 7) {
                g.setColor(ySide ? 0x6c6c40 : 0x8c8c50);
            } else {
                // Faces hit on a y crossing use the three alternate colours at indices 3 to 5.
                g.setColor(wallColors[cellTextures[(63 - mapY & 63) << 6 | mapX & 63] + (ySide ? 3 : 0)]);
            }
            g.fillRect(col << 1, 104 - (h >> 1), 2, h);
        }
        drawUnits(g, x >> 16, y >> 16, sin, cos);
        if (GameSetup.playMode == 1) {
            drawHud(g);
        }
    }

    // flat figures, the farthest first, hidden behind nearer walls
    private static void drawUnits(Graphics g, int px, int py, int sin, int cos) {
        for (int u = 0; u < Engine.units.length; u++) {
            // Depth in the same 16.16 tiles as depths; dead units and units nearer than a quarter
            // tile (16384) are left out.
            int depth = (int) ((long) (unitX(u) - px) * sin + (long) (unitY(u) - py) * cos >> 6);
            unitDepths[u] = Engine.units[u][0] == 0 || depth < 16384 ? 0 : depth;
        }
        // Each pass draws the farthest remaining unit and zeroes it, so figures go far to near and
        // nearer ones cover farther ones.
        for (int n = 0; n < Engine.units.length; n++) {
            int u = -1;
            for (int i = 0; i < Engine.units.length; i++) {
                if (unitDepths[i] != 0 && (u == -1 || unitDepths[i] > unitDepths[u])) {
                    u = i;
                }
            }
            if (u == -1) {
                return;
            }
            int depth = unitDepths[u];
            unitDepths[u] = 0;
            int side = (int) ((long) (unitX(u) - px) * cos - (long) (unitY(u) - py) * sin >> 6);
            // Screen x from side over depth with the same 152 scale as the walls.
            int centre = 104 + (int) ((long) side * 152 / depth);
            int h = (int) ((106L << 16) / depth);
            int bottom = 104 + (int) ((76L << 16) / depth);
            int[] unit = Engine.units[u];
            int color = unit[0] == 2 ? 0x3050c0 : unit[0] == 3 ? 0x30b040 : unit[0] == 4 ? 0xf0f0f0 : unit[4] == 1 ? 0x9030a0 : unit[4] == 2 ? 0xe07020 : 0xc03030;
            // Half-width h / 4 in pixels, halved into 2-pixel column indices; each column is drawn
            // only where the unit is nearer than that column's wall.
            for (int c = centre - (h >> 2) >> 1; c <= centre + (h >> 2) >> 1; c++) {
                if (c >= 0 && c < 104 && depth < depths[c]) {
                    g.setColor(color);
                    g.fillRect(c << 1, bottom - h, 2, h);
                    g.setColor(color >> 1 & 0x7f7f7f);
                    // Top fifth in half brightness.
                    g.fillRect(c << 1, bottom - h, 2, h / 5);
                }
            }
        }
    }

    // borders, weapon, sights, life, score, target and the clock
    private static void drawHud(Graphics g) {
        // While moving or turning, the weapon bobs ±3 pixels through one cycle every 16 frames.
        int bob = zooming || panning ? sinTable[frame << 8 & 4095] * 3 >> 16 : 0;
        if (!playingSecondSide) {
            if (shooting) {
                // The claw overlay frame cycles with shotTimer.
                GameAssets.clawSwipeOverlays[shotTimer % 3].paint(g, 104, 88);
            }
        } else {
            if (shooting && selectedMode == 1) {
                g.setColor(0xff8020);
                g.fillTriangle(104, 160, 48, 84, 160, 84);
            }
            // Anchor 33 is HCENTER|BOTTOM; the bob moves the weapon sideways and only downward.
            g.drawImage(shooting && selectedMode != 1 ? GameAssets.boltOverlay2 : GameAssets.boltOverlay1, 104 + bob, 184 + Math.abs(bob), 33);
            GameAssets.crosshairSprite.setSequence(targetUnit == -1 ? 0 : 2);
            GameAssets.crosshairSprite.paint(g, 104, 104);
            GameAssets.crosshairSprite.nextFrame();
        }
        g.drawImage(playingSecondSide ? GameAssets.marineBorderTop : GameAssets.stealerBorderIcon, 0, 0, 20);
        g.drawImage(GameAssets.marineBorderBottom, 0, 208, 36);
        if (playingSecondSide) {
            g.drawImage(GameAssets.marineLevelIcon, 4, 4, 20);
        }
        drawNumber(g, timeLimit, 204, 4);
        g.drawImage(playingSecondSide ? GameAssets.marineLifeIcon : GameAssets.stealerLifeIcon, 4, 188, 20);
        drawNumber(g, Math.max(0, Engine.reservePoints), 52, 188);
        drawNumber(g, CreditsText.killCount * 1000, 204, 188);
        // the clock's hand goes round once in the mission's time
        int hand = (int) ((Math.min(lastUpdateTime, endTime) - startTime) * timerStep >> 16) * 4096 / 360 & 4095;
        g.setColor(alarmTriggered ? 0xff2020 : 0xffffff);
        g.drawArc(95, 3, 18, 18, 0, 360);
        // An 8-pixel hand from (104, 12); y is subtracted because screen y grows downward.
        g.drawLine(104, 12, 104 + (sinTable[hand] * 8 >> 16), 12 - (sinTable[hand + 1024 & 4095] * 8 >> 16));
        CreditsText.drawPopup(g);
    }

    /**
     * Draws right-aligned 8-pixel digits from the last one backward; do-while makes 0 draw one
     * digit, and 2500 puts its 2 at right − 32.
     */
    private static void drawNumber(Graphics g, int value, int right, int top) {
        do {
            GameAssets.scoreFont.setFrame(value % 10);
            GameAssets.scoreFont.paint(g, right - 8, top);
            right -= 8;
            value /= 10;
        } while (value > 0);
    }
}
