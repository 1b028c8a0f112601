/*
 * Keeps every unit of the tactical board in one shared static array and applies the game's rules
 * to it. Player keys in select and the computer's marineTurn and stealerTurn all end in the same
 * step, turn, door, attack and flamer methods, which pay action points and then call actionDone.
 * Whenever a unit settles on a tile, arrived queues overwatch shots and blip reveals as events,
 * and nextEvent shows them one at a time through busy and activeUnit while resetTarget carries
 * each out. updateUnits slides moving units each frame and drawUnits paints them. initialize must
 * run before any other call, because the arrays start out null.
 */
package com.melnobex.SpaceHulk;

import javax.microedition.lcdui.Graphics;

// Units and board rules of the tactical game: placing, action points, moving and
// turning, doors, storm bolters, assault, overwatch, the heavy flamer, blips, the
// computer player and the drawing of units.
//
// Unit data: [0]=kind (0 none, 1 marine, 2 genestealer, 3 blip, 4 CAT), [1]=tileX, [2]=tileY,
//   [3]=facing (0 north, 1 east, 2 south, 3 west), [4]=marine type / blip strength,
//   [5]=pixelX, [6]=pixelY (offset from the tile while moving), [8]=action points,
//   [9]=overwatch, [11]=guard, [12]=actions taken this turn, [14]=jammed,
//   [15]=flamer fuel, [24]=command points (kept by every marine), [25]=heavy flamer
// Flame data (effectCells): [0]=tileX, [1]=tileY, [2]=rounds left
public final class Engine {

    /**
     * Thirty slots of 26 ints each. A slot's index is the unit's identity in events, activeUnit,
     * pendingTarget, lastShooter and CreditsText.focusIndex. A slot whose kind is 0 is free, and
     * placeUnit may hand it to a new unit.
     */
    public static int[][]    units;
    /**
     * Sixteen burning tiles; an entry whose x is 0 counts as empty in flameAt and in moveUnit's
     * search for a free entry.
     */
    public static int[][]    effectCells;
    /**
     * Tiles of doors broken by destroyDoor, in the order they broke; once 32 are stored, later
     * ones are not recorded.
     */
    public static int[][]    openedDoors;
    public static int        openedDoorCount;

    /**
     * Set by nextEvent when it starts showing an event; while it is set no further event starts.
     * resetUnits clears it.
     */
    public static boolean   busy;
    public static int       animPhase;
    public static int       animTick;
    /**
     * Slot of the unit whose event is being shown, or -1; resetTarget puts it back to -1.
     */
    public static int       activeUnit = -1;
    /**
     * True while any unit is still sliding between tiles; select ignores player keys meanwhile,
     * and updateUnits recomputes it every frame.
     */
    public static boolean   hasTarget;
    /**
     * Target of the last aimed shot. A second aimed shot from lastShooter at this same unit kills
     * on a five as well as a six.
     */
    public static int       pendingTarget = -1;
    /**
     * When set on side 0's turn, marines short of action points may make up the gap from the
     * shared command points; resetUnits, resetBoard and refreshTiles all clear it.
     */
    public static boolean   reserveArmed;
    /**
     * Copy of the shared command points, written by setCommandPoints and refreshed by updateUnits
     * every frame.
     */
    public static int       reservePoints;

    /**
     * Indexed by facing 0 to 3; north subtracts one from y, so y grows down the map.
     */
    private static final int[] stepX = {0, 1, 0, -1};
    private static final int[] stepY = {-1, 0, 1, 0};

    // ======== Events shown to the player one after another ========
    private static int[][]  events = new int[16][3];
    /**
     * Number of queued events; the queue is 16 rows of kind, unit and other unit, with the head
     * always in row 0.
     */
    private static int      eventCount;

    // ======== Path finding ========
    private static int[]    distance = new int[4096];
    /**
     * One entry per map tile, 64 by 64, at index y * 64 + x. Breadth-first search gives each cell
     * its final distance the first time it is reached, so each cell enters the queue at most once
     * and 4096 entries always suffice.
     */
    private static int[]    queue = new int[4096];

    /**
     * Marine that fired the last aimed shot, or -1; any later non-shooting action by that marine
     * clears pendingTarget.
     */
    private static int      lastShooter = -1;

    /**
     * Allocates the unit, flame and door arrays and then clears them through resetUnits.
     */
    public static final void initialize() {
        units = new int[30][26];
        effectCells = new int[16][3];
        openedDoors = new int[32][2];
        resetUnits();
    }

    /**
     * Zeroing the kind first makes initUnit take its wiping branch for every slot. Setting each
     * spawn entry's x to -1 means no entry matches a board tile until new ones are loaded.
     */
    public static final void resetUnits() {
        for (int u = 0; u < units.length; u++) {
            units[u][0] = 0;
            initUnit(u);
        }
        for (int i = 0; i < effectCells.length; i++) {
            effectCells[i][0] = 0;
            effectCells[i][1] = 0;
            effectCells[i][2] = 0;
        }
        for (int i = 0; i < CreditsText.triggerData.length; i++) {
            CreditsText.triggerData[i][0] = -1;
        }
        openedDoorCount = 0;
        eventCount = 0;
        busy = false;
        activeUnit = -1;
        hasTarget = false;
        pendingTarget = -1;
        lastShooter = -1;
        reserveArmed = false;
    }

    /**
     * For an empty slot, wipes all 26 fields and sets the tile to -1,-1. For an occupied slot, it
     * takes the facing from every spawn entry whose x and y equal the unit's tile, so a later
     * match overrides an earlier one; facings outside 0 to 3 are ignored.
     */
    public static final void initUnit(int slot) {
        if (units[slot][0] == 0) {
            for (int j = 0; j < units[slot].length; j++) {
                units[slot][j] = 0;
            }
            units[slot][1] = -1;
            units[slot][2] = -1;
            return;
        }
        // the mission's spawn table gives start facings: x, y, facing
        for (int i = 0; i < CreditsText.triggerData.length; i++) {
            if (CreditsText.triggerData[i][0] == units[slot][1] && CreditsText.triggerData[i][1] == units[slot][2] && CreditsText.triggerData[i][2] >= 0 && CreditsText.triggerData[i][2] < 4) {
                units[slot][3] = CreditsText.triggerData[i][2];
            }
        }
    }

    /**
     * A tile a unit may step onto: inside the map, not wall or closed door, with no unit and no
     * flame on it.
     */
    public static final boolean isFree(int x, int y) {
        return isWalkable(x, y) && unitAt(x, y) == -1 && flameAt(x, y) == -1;
    }

    /**
     * Checks only map bounds and occupancy, not terrain; reveal calls isFree first. Fills the
     * lowest free slot and returns false when all 30 are taken. A negative direction picks the
     * first open neighbour through openFacing.
     */
    public static final boolean placeUnit(int kind, int x, int y, int dir, int[] extra) {
        if (x < 0 || y < 0 || x > 63 || y > 63 || unitAt(x, y) != -1) {
            return false;
        }
        for (int u = 0; u < units.length; u++) {
            if (units[u][0] == 0) {
                units[u][0] = kind;
                units[u][1] = x;
                units[u][2] = y;
                units[u][3] = dir >= 0 ? dir : openFacing(x, y);
                if (extra != null) {
                    units[u][4] = extra[0];
                }
                if (kind == 1) {
                    // Marines copy the lowest-slot marine's command points, so every marine holds
                    // the same value.
                    units[u][24] = commandPoints();
                    // Marine type 2 carries the heavy flamer with six shots of fuel, and
                    // canAttackUnit and canAttackTile bar it from storm bolter fire.
                    if (units[u][4] == 2) {
                        units[u][25] = 1;
                        units[u][15] = 6;
                    }
                }
                // Starts the unit with full points of its kind, even when it is not that side's
                // turn; refreshTiles resets everyone at the next turn.
                units[u][8] = fullActionPoints(u);
                return true;
            }
        }
        return false;
    }

    public static final void rebuildBoard() {
        // Runs the reveal check for blips any marine can now see.
        checkReveals();
    }

    public static final void resetBoard() {
        // end of a round: flames burn out
        for (int i = 0; i < effectCells.length; i++) {
            // Pre-decrement: moveUnit lights flames with 1 round left, so each one goes out on the
            // first call after it was lit (1 becomes 0 and the entry is wiped).
            if (effectCells[i][0] != 0 && --effectCells[i][2] <= 0) {
                effectCells[i][0] = 0;
                effectCells[i][1] = 0;
                effectCells[i][2] = 0;
            }
        }
        reserveArmed = false;
    }

    public static final void clearMarkers() {
        // Same reveal check as rebuildBoard.
        checkReveals();
    }

    /**
     * Starts a side's turn. Units of the side to move get full points and units of the other side
     * get none, and every unit's action count returns to 0.
     */
    public static final void refreshTiles() {
        for (int u = 0; u < units.length; u++) {
            if (units[u][0] != 0) {
                units[u][12] = 0;
                if (sideOf(u) == CreditsText.turnSide) {
                    units[u][8] = fullActionPoints(u);
                } else {
                    units[u][8] = 0;
                }
            }
        }
        if (CreditsText.turnSide == 0) {
            // On the marines' turn the shared command points are replaced, not added to, by a
            // fresh roll of randomInt(6) + 1.
            setCommandPoints(GameAssets.randomInt(6) + 1);
        }
        reserveArmed = false;
    }

    // ======== Queries ========

    public static final int unitAt(int x, int y) {
        // Returns the lowest occupied slot standing on the tile, or -1.
        for (int u = 0; u < units.length; u++) {
            if (units[u][0] != 0 && units[u][1] == x && units[u][2] == y) {
                return u;
            }
        }
        return -1;
    }

    /**
     * Scans forward from the slot after from and wraps around, so from = -1 or from = 29 both
     * start at slot 0. If from is the side's only unit, it is found last and returned.
     */
    public static final int pickUnit(boolean sideZero, int from) {
        for (int i = 1; i <= units.length; i++) {
            int u = (from + i + units.length) % units.length;
            if (ownedBy(u, sideZero)) {
                return u;
            }
        }
        return -1;
    }

    /**
     * Scans backward from the slot before from and wraps around. A negative from is clamped to 0,
     * so the first slot tried is 29.
     */
    public static final int pickNextUnit(boolean sideZero, int from) {
        if (from < 0) {
            from = 0;
        }
        for (int i = 1; i <= units.length; i++) {
            int u = (from - i + units.length) % units.length;
            if (ownedBy(u, sideZero)) {
                return u;
            }
        }
        return -1;
    }

    /**
     * Side 0 owns marines and side 1 owns genestealers and blips; the CAT (kind 4) belongs to
     * neither, so neither picker ever selects it.
     */
    private static boolean ownedBy(int u, boolean sideZero) {
        if (sideZero) {
            return units[u][0] == 1;
        }
        return units[u][0] == 2 || units[u][0] == 3;
    }

    /**
     * Every kind other than marine counts as side 1, CAT included.
     */
    private static int sideOf(int u) {
        return units[u][0] == 1 ? 0 : 1;
    }

    /**
     * Marines get 4 and blips 6. Genestealers get 6 unless the second side alone is selected, in
     * which case 5 plus GameSetup.difficulty. A CAT or an empty slot gets 0.
     */
    private static int fullActionPoints(int u) {
        switch (units[u][0]) {
            case 1:
                return 4;
            case 2:
                // the computer's genestealers: 5, 6 or 7 by difficulty
                if (CreditsText.secondSideSelected && !CreditsText.firstSideSelected) {
                    return 5 + GameSetup.difficulty;
                }
                return 6;
            case 3:
                return 6;
        }
        return 0;
    }

    // ======== Map ========

    private static boolean isWalkable(int x, int y) {
        // Off-map tiles are never walkable; terrain 0 and terrain 7 (the closed door that
        // toggleDoor writes) block movement, and every other value is open.
        if (x < 0 || y < 0 || x > 63 || y > 63) {
            return false;
        }
        return CreditsText.terrainMap[y][x] != 0 && CreditsText.terrainMap[y][x] != 7;
    }

    private static boolean isDoor(int x, int y) {
        // Rejecting x = 0 keeps toggleDoor's read of the tile to the left, at x - 1, inside the
        // row.
        if (x < 1 || y < 0 || x > 63 || y > 63) {
            return false;
        }
        return CreditsText.terrainMap[y][x] == 6 || CreditsText.terrainMap[y][x] == 7 || CreditsText.terrainMap[y][x] == 8;
    }

    private static boolean blocksSight(int x, int y) {
        // Off-map counts as blocking, so canSee never indexes outside the map.
        if (x < 0 || y < 0 || x > 63 || y > 63) {
            return true;
        }
        return CreditsText.terrainMap[y][x] == 0 || CreditsText.terrainMap[y][x] == 7;
    }

    private static int flameAt(int x, int y) {
        for (int i = 0; i < effectCells.length; i++) {
            if (effectCells[i][0] != 0 && effectCells[i][0] == x && effectCells[i][1] == y) {
                return i;
            }
        }
        return -1;
    }

    private static int openFacing(int x, int y) {
        // Tries north, east, south and west in that order; a unit walled in on all four sides
        // faces north.
        for (int f = 0; f < 4; f++) {
            if (isWalkable(x + stepX[f], y + stepY[f])) {
                return f;
            }
        }
        return 0;
    }

    // door in front of the unit: open it, or close it when nothing stands in it
    private static boolean toggleDoor(int u) {
        // Works on the tile the unit faces and costs one point. It fails, with nothing paid, when
        // that tile is no door or a unit stands in it. Terrain 7 opens to 6; any other door value
        // closes to 7.
        int x = units[u][1] + stepX[units[u][3]];
        int y = units[u][2] + stepY[units[u][3]];
        if (!isDoor(x, y) || unitAt(x, y) != -1 || !pay(u, 1)) {
            return false;
        }
        if (CreditsText.terrainMap[y][x] == 7) {
            CreditsText.terrainMap[y][x] = 6;
            // tileMap is indexed [x][y], the transpose of terrainMap; the picture chosen depends
            // on whether the tile to the left is terrain 0.
            ScrollingBackground.tileMap[x][y] = CreditsText.terrainMap[y][x - 1] == 0 ? 6 : 8;
        } else {
            CreditsText.terrainMap[y][x] = 7;
            ScrollingBackground.tileMap[x][y] = CreditsText.terrainMap[y][x - 1] == 0 ? 5 : 7;
        }
        actionDone(u);
        // Calling arrived re-checks sight from the unit's tile, so blips newly visible through the
        // opened door are revealed and genestealers come under overwatch.
        arrived(u);
        return true;
    }

    private static void destroyDoor(int x, int y) {
        // A broken door becomes terrain 1, which is walkable and does not block sight, so it can
        // never be closed again.
        CreditsText.terrainMap[y][x] = 1;
        ScrollingBackground.tileMap[x][y] = 9;
        if (openedDoorCount < openedDoors.length) {
            openedDoors[openedDoorCount][0] = x;
            openedDoors[openedDoorCount][1] = y;
            openedDoorCount++;
        }
        burst(GameAssets.doorEffect, x, y, 6);
    }

    // line of sight between tile centres, blocked by walls, closed doors and units
    private static boolean canSee(int x0, int y0, int x1, int y1) {
        // Works in eighths of a tile, starting from the centre of the first tile (+4), and takes
        // four samples per tile along the longer axis. From (0,0) to (2,1): steps is 8, and the
        // samples pass through (1,0) and then (1,1). Both end tiles are skipped, so neither the
        // viewer nor the target blocks the line; facing is not considered here.
        int dx = x1 - x0;
        int dy = y1 - y0;
        int steps = (Math.abs(dx) > Math.abs(dy) ? Math.abs(dx) : Math.abs(dy)) << 2;
        for (int i = 1; i < steps; i++) {
            int x = (((x0 << 3) + 4) + (dx << 3) * i / steps) >> 3;
            int y = (((y0 << 3) + 4) + (dy << 3) * i / steps) >> 3;
            if ((x != x0 || y != y0) && (x != x1 || y != y1) && (blocksSight(x, y) || unitAt(x, y) != -1)) {
                return false;
            }
        }
        return true;
    }

    // inside the 90 degree arc in front of the unit
    private static boolean inArc(int u, int x, int y) {
        // ahead is the distance along the facing and aside the distance across it; ahead > 0
        // excludes the unit's own tile and everything behind it. Facing east, a tile at dx 3, dy
        // -2 gives ahead 3 and aside 2, so it is inside; a tile at dx 1, dy 2 gives aside 2 >
        // ahead 1, so it is outside.
        int dx = x - units[u][1];
        int dy = y - units[u][2];
        int ahead = dx * stepX[units[u][3]] + dy * stepY[units[u][3]];
        int aside = Math.abs(dx * stepY[units[u][3]] - dy * stepX[units[u][3]]);
        return ahead > 0 && aside <= ahead;
    }

    private static boolean sees(int u, int x, int y) {
        // Needs both the front arc and a clear line; arrived and watcher use this, while aimed
        // shots and the flamer check only canSee.
        return inArc(u, x, y) && canSee(units[u][1], units[u][2], x, y);
    }

    private static int facingTo(int u, int x, int y) {
        // Picks the axis with the larger gap; on a tie, or for the unit's own tile, it picks the
        // vertical one, so the own tile gives north.
        int dx = x - units[u][1];
        int dy = y - units[u][2];
        if (Math.abs(dx) > Math.abs(dy)) {
            return dx > 0 ? 1 : 3;
        }
        return dy > 0 ? 2 : 0;
    }

    private static int turnCost(int u, int facing) {
        // Counts quarter turns clockwise and treats three of them as one turn the other way. So a
        // marine pays 1 per quarter and 2 for an about-face, a genestealer pays only the 1 for an
        // about-face, and blips and the CAT turn free.
        int quarters = (facing - units[u][3] + 4) % 4;
        if (quarters == 3) {
            quarters = 1;
        }
        if (units[u][0] == 2) {
            // genestealers turn a quarter for free
            return quarters == 2 ? 1 : 0;
        }
        return units[u][0] == 1 ? quarters : 0;
    }

    // ======== Action points and command points ========

    private static int commandPoints() {
        // All marines hold the same value, so the first one found is read; with no marines left it
        // is 0.
        for (int u = 0; u < units.length; u++) {
            if (units[u][0] == 1) {
                return units[u][24];
            }
        }
        return 0;
    }

    private static void setCommandPoints(int points) {
        // Writes every marine so any of them can be read later, and mirrors the value into
        // reservePoints.
        for (int u = 0; u < units.length; u++) {
            if (units[u][0] == 1) {
                units[u][24] = points;
            }
        }
        reservePoints = points;
    }

    private static boolean canPay(int u, int cost) {
        // Own points come first. Only a marine, on side 0's turn and with the reserve armed, may
        // count command points on top.
        if (units[u][8] >= cost) {
            return true;
        }
        return units[u][0] == 1 && reserveArmed && CreditsText.turnSide == 0 && units[u][8] + commandPoints() >= cost;
    }

    private static boolean pay(int u, int cost) {
        if (!canPay(u, cost)) {
            return false;
        }
        // Example: 1 point left, cost 2, 3 command points. The missing 1 comes from the command
        // points, which drop to 2, and the unit is left at 0.
        if (units[u][8] >= cost) {
            units[u][8] -= cost;
        } else {
            setCommandPoints(commandPoints() - (cost - units[u][8]));
            units[u][8] = 0;
        }
        return true;
    }

    private static boolean turnTo(int u, int facing) {
        // Facing already right costs nothing; if payment fails the facing stays as it was.
        if (facing == units[u][3]) {
            return true;
        }
        if (!pay(u, turnCost(u, facing))) {
            return false;
        }
        units[u][3] = facing;
        return true;
    }

    // any action but a shot ends overwatch, guard and sustained fire
    private static void actionDone(int u) {
        // Also counts the action in [12], which the computer player uses to cap its loops.
        // resolveAttack saves pendingTarget before calling this and restores it for aimed shots,
        // which keeps the follow-up bonus alive only for repeated fire.
        units[u][9] = 0;
        units[u][11] = 0;
        units[u][12]++;
        if (lastShooter == u) {
            pendingTarget = -1;
        }
    }

    // ======== Moving ========

    private static boolean step(int u, int dir, int cost) {
        // The tile changes at once, but the pixel offset is set to minus one tile so the unit is
        // still drawn on its old tile. updateUnits then slides it in and calls arrived when the
        // offset reaches 0. Setting hasTarget locks out player keys until then.
        int x = units[u][1] + stepX[dir];
        int y = units[u][2] + stepY[dir];
        if (!isFree(x, y) || !pay(u, cost)) {
            return false;
        }
        actionDone(u);
        units[u][1] = x;
        units[u][2] = y;
        units[u][5] = -stepX[dir] * ScrollingBackground.tileWidth;
        units[u][6] = -stepY[dir] * ScrollingBackground.tileHeight;
        hasTarget = true;
        return true;
    }

    /**
     * A turn is an action: it ends overwatch and guard through actionDone, and arrived re-checks
     * what the new facing reveals.
     */
    private static boolean turn(int u, int facing) {
        if (!turnTo(u, facing)) {
            return false;
        }
        actionDone(u);
        arrived(u);
        return true;
    }

    /**
     * The computer path does one action per call and returns false once a unit has taken more than
     * 24 actions, which ends its turn. The player path handles at most one movement key per call
     * and consumes each key by clearing its flag. Forward costs 1 and backward 2 for units that
     * face. Fire then tries the door ahead, and its result replaces acted.
     */
    public static final boolean select(int u, boolean ai) {
        if (u < 0 || units[u][0] == 0) {
            return false;
        }
        if (ai) {
            if (units[u][12] > 24) {
                return false;
            }
            if (units[u][0] == 1) {
                return marineTurn(u);
            }
            return stealerTurn(u);
        }
        if (hasTarget) {
            return false;
        }
        boolean acted = false;
        if (units[u][0] == 3 || units[u][0] == 4) {
            // blips have no facing: the keys move them straight
            int dir = -1;
            if (GameAssets.keyUp) {
                GameAssets.keyUp = false;
                dir = 0;
            } else if (GameAssets.keyRight) {
                GameAssets.keyRight = false;
                dir = 1;
            } else if (GameAssets.keyDown) {
                GameAssets.keyDown = false;
                dir = 2;
            } else if (GameAssets.keyLeft) {
                GameAssets.keyLeft = false;
                dir = 3;
            }
            if (dir != -1) {
                units[u][3] = dir;
                acted = step(u, dir, 1);
            }
        } else if (GameAssets.keyUp) {
            GameAssets.keyUp = false;
            acted = step(u, units[u][3], 1);
        } else if (GameAssets.keyDown) {
            GameAssets.keyDown = false;
            acted = step(u, (units[u][3] + 2) % 4, 2);
        } else if (GameAssets.keyLeft) {
            GameAssets.keyLeft = false;
            acted = turn(u, (units[u][3] + 3) % 4);
        } else if (GameAssets.keyRight) {
            GameAssets.keyRight = false;
            acted = turn(u, (units[u][3] + 1) % 4);
        }
        if (GameAssets.keyFire) {
            GameAssets.keyFire = false;
            acted = toggleDoor(u);
        }
        // The unit has just been removed (for example by leaving the hulk in arrived) or cannot
        // pay for another action, so control goes back to the cursor.
        if (units[u][0] == 0 || !canPay(u, 1)) {
            CreditsText.enterCursorMode();
        }
        return acted;
    }

    /**
     * Units still sliding jump onto their tiles and run their arrival checks at once, instead of
     * waiting for updateUnits.
     */
    public static final void cancelSelection() {
        // the move in progress ends at once
        for (int u = 0; u < units.length; u++) {
            if (units[u][0] != 0 && (units[u][5] != 0 || units[u][6] != 0)) {
                units[u][5] = 0;
                units[u][6] = 0;
                arrived(u);
            }
        }
        hasTarget = false;
    }

    // the unit stands on its tile again: what it sees and what sees it
    private static void arrived(int u) {
        // A marine on terrain 10, when missionLimits[1] is above 0, leaves the board, counts in
        // moveCount and skips every other check. A marine on the capture objective or a
        // genestealer on the timed objective clears hasObjective. A genestealer queues one shot
        // for each marine on overwatch, not jammed, within 12 tiles and seeing the tile. A blip
        // any marine sees queues a reveal. nextEvent then starts showing the queue.
        int x = units[u][1];
        int y = units[u][2];
        if (units[u][0] == 1) {
            if (CreditsText.missionLimits[1] > 0 && CreditsText.terrainMap[y][x] == 10) {
                // the marine leaves the hulk
                CreditsText.moveCount++;
                removeUnit(u);
                CreditsText.showPopup(5);
                return;
            }
            if (CreditsText.objectiveCapture && x == CreditsText.objectiveX && y == CreditsText.objectiveY) {
                CreditsText.hasObjective = false;
            }
            checkReveals();
        } else if (units[u][0] == 2) {
            if (CreditsText.objectiveTimed && x == CreditsText.objectiveX && y == CreditsText.objectiveY) {
                CreditsText.hasObjective = false;
            }
            for (int m = 0; m < units.length; m++) {
                if (units[m][0] == 1 && units[m][9] == 1 && units[m][14] == 0 && distanceTo(m, x, y) <= 12 && sees(m, x, y)) {
                    addEvent(1, u, m);
                }
            }
        } else if (units[u][0] == 3 && watcher(x, y) != -1) {
            addEvent(2, u, watcher(x, y));
        }
        nextEvent();
    }

    private static int distanceTo(int u, int x, int y) {
        // Chebyshev distance: the larger of the two axis gaps, so a tile 3 across and 5 down is 5
        // away.
        int dx = Math.abs(x - units[u][1]);
        int dy = Math.abs(y - units[u][2]);
        return dx > dy ? dx : dy;
    }

    // a marine that sees the tile, or -1
    private static int watcher(int x, int y) {
        // Returns the lowest-slot marine whose arc and line of sight both cover the tile.
        for (int m = 0; m < units.length; m++) {
            if (units[m][0] == 1 && sees(m, x, y)) {
                return m;
            }
        }
        return -1;
    }

    // blips that a marine sees turn into genestealers
    private static void checkReveals() {
        // Scans every blip, not only one that moved, so turns, doors and moves by marines can all
        // reveal blips.
        for (int b = 0; b < units.length; b++) {
            if (units[b][0] == 3 && watcher(units[b][1], units[b][2]) != -1) {
                addEvent(2, b, watcher(units[b][1], units[b][2]));
            }
        }
        nextEvent();
    }

    // ======== Events: 1 overwatch shot (target, marine), 2 blip revealed (blip, marine) ========

    private static void addEvent(int kind, int unit, int other) {
        // Drops duplicates: a reveal is keyed on the blip alone, and an overwatch shot on the
        // target and marine pair. Once 16 events are queued, new ones are silently lost.
        for (int i = 0; i < eventCount; i++) {
            if (events[i][0] == kind && events[i][1] == unit && (kind == 2 || events[i][2] == other)) {
                return;
            }
        }
        if (eventCount < events.length) {
            events[eventCount][0] = kind;
            events[eventCount][1] = unit;
            events[eventCount][2] = other;
            eventCount++;
        }
    }

    // the camera goes to the next event's unit; events whose unit is gone are dropped
    private static void nextEvent() {
        // The head event is started only if its unit still has the expected kind: a genestealer
        // for a shot, a blip for a reveal. Otherwise the event is dropped and the next one is
        // tried. Nothing starts while busy is set.
        while (!busy && eventCount > 0) {
            if (units[events[0][1]][0] == (events[0][0] == 1 ? 2 : 3)) {
                busy = true;
                animPhase = 0;
                animTick = 0;
                activeUnit = events[0][1];
            } else {
                dropEvent();
            }
        }
    }

    private static void dropEvent() {
        // Callers must make sure the queue is not empty; the rows shift down by one so the next
        // event becomes row 0.
        eventCount--;
        for (int i = 0; i < eventCount; i++) {
            events[i][0] = events[i + 1][0];
            events[i][1] = events[i + 1][1];
            events[i][2] = events[i + 1][2];
        }
    }

    /**
     * Pops the head event first and then re-checks the units, since a target may have died or a
     * marine jammed while the event was shown. Overwatch fires with the overwatch flag set, so it
     * never uses or changes the aimed-shot bonus.
     */
    public static final void resetTarget() {
        if (eventCount == 0) {
            return;
        }
        int kind = events[0][0];
        int unit = events[0][1];
        int other = events[0][2];
        dropEvent();
        if (kind == 1) {
            if (units[unit][0] == 2 && units[other][0] == 1 && units[other][9] == 1 && units[other][14] == 0) {
                shoot(other, unit, true);
            }
        } else if (units[unit][0] == 3) {
            reveal(unit);
        }
        activeUnit = -1;
    }

    // ======== Combat ========

    private static int die() {
        // One six-sided roll built from randomInt(6) + 1; every roll in combat and flames goes
        // through here.
        return GameAssets.randomInt(6) + 1;
    }

    // two storm bolter dice: a six kills, a five too when firing again at the same target;
    // doubles on overwatch jam the bolter
    private static boolean shoot(int u, int t, boolean overwatch) {
        // The need of 5 applies only to an aimed shot by lastShooter at pendingTarget. Example:
        // rolls 5 and 3 on a repeated shot at the same genestealer kill it; the same rolls on a
        // first shot miss. On overwatch, a double jams the bolter and ends overwatch, but the shot
        // itself still counts.
        int rollA = die();
        int rollB = die();
        int need = (pendingTarget == t && lastShooter == u && !overwatch) ? 5 : 6;
        tracer(u, t);
        if (overwatch && rollA == rollB) {
            units[u][14] = 1;
            units[u][9] = 0;
            CreditsText.showPopup(1);
        }
        if (!overwatch) {
            pendingTarget = t;
            lastShooter = u;
        }
        if (rollA >= need || rollB >= need) {
            kill(t, sideOf(u));
            return true;
        }
        return false;
    }

    private static void kill(int t, int bySide) {
        // Only genestealers killed by side 0 count in killCount. Any other kind, a marine or a
        // blip, gets the marine death effect.
        if (units[t][0] == 2) {
            burst(GameAssets.genestealerDeathEffect, units[t][1], units[t][2], 10);
            if (bySide == 0) {
                CreditsText.killCount++;
            }
        } else {
            burst(GameAssets.marineDeathEffect, units[t][1], units[t][2], 10);
        }
        removeUnit(t);
    }

    private static void removeUnit(int u) {
        // Frees the slot through initUnit, which wipes it. If the unit had focus, focus is cleared
        // and control returns to the cursor.
        units[u][0] = 0;
        initUnit(u);
        if (CreditsText.focusIndex == u) {
            CreditsText.focusIndex = -1;
            CreditsText.enterCursorMode();
        }
    }

    private static int bestOf(int dice) {
        // Keeps the highest of the given number of dice; with zero dice the result is 0, which no
        // door or assault check treats as a six.
        int best = 0;
        for (int i = 0; i < dice; i++) {
            int d = die();
            if (d > best) {
                best = d;
            }
        }
        return best;
    }

    // a marine rolls one die (the sergeant adds one), a genestealer three and keeps the best
    private static int closeCombatRoll(int u) {
        // The sergeant is marine type 1.
        if (units[u][0] == 1) {
            return die() + (units[u][4] == 1 ? 1 : 0);
        }
        return bestOf(3);
    }

    public static final boolean canAttackUnit(int u, int t, boolean ranged) {
        // Units of the same kind can never attack each other.
        if (u < 0 || t < 0 || units[u][0] == 0 || units[t][0] == 0 || units[u][0] == units[t][0]) {
            return false;
        }
        int facing = facingTo(u, units[t][1], units[t][2]);
        if (ranged) {
            // Aimed fire: a marine only, not jammed, without the flamer, at a genestealer in line
            // of sight, paying 1 plus any turn. Arc and range are not checked here; marineTurn
            // adds its own 12-tile limit.
            return units[u][0] == 1 && units[u][14] == 0 && units[u][25] == 0 && units[t][0] == 2 && canPay(u, 1 + turnCost(u, facing)) && canSee(units[u][1], units[u][2], units[t][1], units[t][2]);
        }
        // Close combat needs the target orthogonally next to the attacker (Manhattan distance 1),
        // and the cost includes turning to face it.
        if (Math.abs(units[t][1] - units[u][1]) + Math.abs(units[t][2] - units[u][2]) != 1 || !canPay(u, 1 + turnCost(u, facing))) {
            return false;
        }
        if (units[t][0] == 4) {
            // the CAT is recovered by a marine
            return units[u][0] == 1;
        }
        // Of the remaining cases only marines and genestealers may attack, and never a blip.
        return (units[u][0] == 1 || units[u][0] == 2) && units[t][0] != 3;
    }

    // -2: no effect, u: the attacker is dead or spent, otherwise the target
    public static final int resolveAttack(int u, int t, boolean ranged) {
        // Turns (paying for it), pays 1 and attacks. Recovering the CAT removes it and counts in
        // reinforceCount. The result is u when the attacker is gone or cannot pay for another
        // action, even if the target died; otherwise it is t on a hit and -2 on a miss.
        if (!canAttackUnit(u, t, ranged)) {
            return -2;
        }
        turnTo(u, facingTo(u, units[t][1], units[t][2]));
        pay(u, 1);
        int savedTarget = pendingTarget;
        actionDone(u);
        boolean hit;
        if (ranged) {
            // Restored because actionDone clears pendingTarget when u was the last shooter, which
            // would throw away the five-or-six bonus on a repeated shot.
            pendingTarget = savedTarget;
            hit = shoot(u, t, false);
        } else if (units[t][0] == 4) {
            removeUnit(t);
            CreditsText.reinforceCount++;
            CreditsText.showPopup(6);
            hit = true;
        } else {
            hit = assault(u, t);
        }
        if (units[u][0] == 0 || !canPay(u, 1)) {
            return u;
        }
        return hit ? t : -2;
    }

    private static boolean assault(int u, int t) {
        // Each side rolls its own close combat dice.
        int attack = closeCombatRoll(u);
        int defend = closeCombatRoll(t);
        // The reroll happens only when the guarding marine is losing, and the second roll replaces
        // the first even if it is lower.
        if (units[t][0] == 1 && units[t][11] == 1 && defend < attack) {
            // a marine on guard may roll again
            defend = closeCombatRoll(t);
        }
        if (attack > defend) {
            kill(t, sideOf(u));
            return true;
        }
        // A tie changes nothing. A winning defender kills the attacker only if it already faced
        // it; otherwise it just turns to face it.
        if (defend > attack) {
            if (units[t][3] == facingTo(t, units[u][1], units[u][2])) {
                kill(u, sideOf(t));
            } else {
                units[t][3] = facingTo(t, units[u][1], units[u][2]);
            }
        }
        return false;
    }

    // a door as target: shot at or attacked, any six breaks it
    public static final boolean canAttackTile(int u, int x, int y, boolean ranged, boolean execute) {
        // Only closed doors (terrain 7), and only marines or genestealers. With execute false it
        // merely reports whether the attack is allowed and changes nothing. Shots need sight and
        // the same gun rules as aimed fire; blows need an adjacent door.
        if (u < 0 || units[u][0] == 0 || units[u][0] > 2 || !isDoor(x, y) || CreditsText.terrainMap[y][x] != 7) {
            return false;
        }
        int facing = facingTo(u, x, y);
        if (ranged) {
            if (units[u][0] != 1 || units[u][14] != 0 || units[u][25] != 0 || !canSee(units[u][1], units[u][2], x, y)) {
                return false;
            }
        } else if (Math.abs(x - units[u][1]) + Math.abs(y - units[u][2]) != 1) {
            return false;
        }
        if (!canPay(u, 1 + turnCost(u, facing))) {
            return false;
        }
        if (!execute) {
            return true;
        }
        turnTo(u, facing);
        pay(u, 1);
        actionDone(u);
        // Shots roll two dice, genestealers three and marines one. The door breaks only if the
        // best die is a six.
        int dice = ranged ? 2 : (units[u][0] == 2 ? 3 : 1);
        if (bestOf(dice) == 6) {
            destroyDoor(x, y);
            CreditsText.showPopup(3);
        } else {
            CreditsText.showPopup(0);
        }
        if (!canPay(u, 1)) {
            CreditsText.enterCursorMode();
        }
        return true;
    }

    // ======== Marine actions from the unit menus ========

    // overwatch
    public static final boolean canWait(int u) {
        // Despite its name, this puts the marine on overwatch and pays for it: 2 points, and not
        // for a jammed marine or one with the flamer. The flag is set after actionDone, since
        // actionDone clears it.
        if (u < 0 || units[u][0] != 1 || units[u][14] != 0 || units[u][25] != 0 || !pay(u, 2)) {
            return false;
        }
        actionDone(u);
        units[u][9] = 1;
        return true;
    }

    // clear the jam
    public static final boolean canRescue(int u) {
        // Any unit with a jammed bolter clears it for one point.
        if (u < 0 || units[u][14] != 1 || !pay(u, 1)) {
            return false;
        }
        actionDone(u);
        units[u][14] = 0;
        return true;
    }

    // guard
    public static final void issueOrder(int u) {
        // Puts a marine on guard for 2 points; the flag is set after actionDone for the same
        // reason as in canWait.
        if (u < 0 || units[u][0] != 1 || !pay(u, 2)) {
            return;
        }
        actionDone(u);
        units[u][11] = 1;
    }

    // the heavy flamer can fire
    public static final boolean canSpecial(int u, boolean flag) {
        // True when the unit has the flamer, at least one shot of fuel and 2 points to spend; the
        // flag argument is not read.
        return u >= 0 && units[u][25] == 1 && units[u][15] > 0 && canPay(u, 2);
    }

    // tile the heavy flamer can reach: in sight, at most 12 tiles away
    public static final boolean canAttack(int u, int x, int y) {
        // Needs an open tile other than the shooter's own, within 12 tiles, in line of sight (no
        // arc), and 2 points plus the cost of turning toward it.
        if (!canSpecial(u, false) || !isWalkable(x, y) || (x == units[u][1] && y == units[u][2]) || distanceTo(u, x, y) > 12) {
            return false;
        }
        return canSee(units[u][1], units[u][2], x, y) && canPay(u, 2 + turnCost(u, facingTo(u, x, y)));
    }

    /**
     * Performs the shot's cost only: turn, 2 points, an action and one fuel, so six shots empty a
     * full tank. moveUnit must follow to lay the flames, as marineTurn does.
     */
    public static final boolean canMoveTo(int u, boolean flag, int x, int y) {
        if (!canAttack(u, x, y)) {
            return false;
        }
        turnTo(u, facingTo(u, x, y));
        pay(u, 2);
        actionDone(u);
        units[u][15]--;
        return true;
    }

    // the target and the open tiles beside it burn until the end of the round;
    // whoever stands in the flames dies on a two or more
    public static final void moveUnit(int u, int x, int y) {
        // Covers the target and its four neighbours (d = -1 is the target itself), skipping closed
        // or blocked tiles and the shooter's own tile. A tile already burning is relit; otherwise
        // the first free entry is used, and if all 16 are taken the tile is not recorded but units
        // on it still burn. Marines and genestealers there die on a roll of 2 or more. Any special
        // point on the tile is cleared and counts in reinforceCount.
        for (int d = -1; d < 4; d++) {
            int fx = d < 0 ? x : x + stepX[d];
            int fy = d < 0 ? y : y + stepY[d];
            if (!isWalkable(fx, fy) || (fx == units[u][1] && fy == units[u][2])) {
                continue;
            }
            int cell = flameAt(fx, fy);
            for (int i = 0; i < effectCells.length && cell == -1; i++) {
                if (effectCells[i][0] == 0) {
                    cell = i;
                }
            }
            if (cell != -1) {
                effectCells[cell][0] = fx;
                effectCells[cell][1] = fy;
                effectCells[cell][2] = 1;
            }
            int t = unitAt(fx, fy);
            if (t != -1 && (units[t][0] == 1 || units[t][0] == 2) && die() >= 2) {
                kill(t, 0);
            }
            burst(GameAssets.flameEffect, fx, fy, 6);
            if (CreditsText.specialPoints != null) {
                for (int i = 0; i < CreditsText.specialPoints.length; i++) {
                    if (CreditsText.specialPoints[i][0] == fx && CreditsText.specialPoints[i][1] == fy) {
                        CreditsText.specialPoints[i][0] = 0;
                        CreditsText.specialPoints[i][1] = -1;
                        CreditsText.reinforceCount++;
                        CreditsText.showPopup(6);
                    }
                }
            }
        }
        // Returns control to the cursor when the flamer's marine is gone or has no point left.
        if (units[u][0] == 0 || !canPay(u, 1)) {
            CreditsText.enterCursorMode();
        }
    }

    // ======== Blips ========

    // the genestealer player turns a blip into the genestealers it stands for
    public static final void markOverwatch(int u, boolean voluntary) {
        // Reveals a blip on command; for any other unit, or -1, nothing happens.
        if (u >= 0 && units[u][0] == 3) {
            reveal(u);
        }
    }

    /**
     * Strength, tile and points are read before removeUnit, because it wipes the slot. Strength 0
     * shows popup 7 and places nothing. Otherwise genestealers go first on the blip's own tile and
     * then on free neighbours north, east, south, west, so at most five appear. Each keeps the
     * blip's remaining points and faces the nearest marine.
     */
    private static void reveal(int b) {
        int count = units[b][4];
        int x = units[b][1];
        int y = units[b][2];
        int points = units[b][8];
        removeUnit(b);
        if (count == 0) {
            CreditsText.showPopup(7);
            return;
        }
        CreditsText.showPopup(2);
        int placed = 0;
        for (int d = -1; d < 4 && placed < count; d++) {
            int gx = d < 0 ? x : x + stepX[d];
            int gy = d < 0 ? y : y + stepY[d];
            if (isFree(gx, gy) && placeUnit(2, gx, gy, -1, null)) {
                int g = unitAt(gx, gy);
                units[g][3] = facingToNearest(g, 1);
                units[g][8] = points;
                placed++;
            }
        }
    }

    /**
     * Nearest by Chebyshev distance, with the lower slot winning ties. With no unit of that kind,
     * the facing stays as it was.
     */
    private static int facingToNearest(int u, int kind) {
        int best = -1;
        for (int m = 0; m < units.length; m++) {
            if (units[m][0] == kind && (best == -1 || distanceTo(u, units[m][1], units[m][2]) < distanceTo(u, units[best][1], units[best][2]))) {
                best = m;
            }
        }
        return best == -1 ? units[u][3] : facingTo(u, units[best][1], units[best][2]);
    }

    // ======== Computer player ========

    // distances to the goal tiles over open ground; doors count as open
    private static void findPaths(int mover) {
        // Breadth-first search from every cell at distance 0, which are the goals set after
        // clearGoals. Closed doors pass (only terrain 0 blocks), while flames and units other than
        // the mover block. A goal cell is a source even when a unit stands on it.
        int head = 0;
        int tail = 0;
        for (int i = 0; i < 4096; i++) {
            if (distance[i] == 0) {
                queue[tail++] = i;
            }
        }
        while (head < tail) {
            int cell = queue[head++];
            for (int d = 0; d < 4; d++) {
                // Cell index back to coordinates: the low six bits are x and the rest is y.
                int x = (cell & 63) + stepX[d];
                int y = (cell >> 6) + stepY[d];
                if (x >= 0 && y >= 0 && x < 64 && y < 64 && distance[(y << 6) + x] > distance[cell] + 1
                        && CreditsText.terrainMap[y][x] != 0 && flameAt(x, y) == -1 && (unitAt(x, y) == -1 || unitAt(x, y) == mover)) {
                    distance[(y << 6) + x] = distance[cell] + 1;
                    queue[tail++] = (y << 6) + x;
                }
            }
        }
    }

    /**
     * Marks every cell unreachable; it must run before addGoal and findPaths, since findPaths
     * takes every 0 as a goal.
     */
    private static void clearGoals() {
        for (int i = 0; i < 4096; i++) {
            distance[i] = 9999;
        }
    }

    private static void addGoal(int x, int y) {
        // Goals off the map are ignored.
        if (x >= 0 && y >= 0 && x < 64 && y < 64) {
            distance[(y << 6) + x] = 0;
        }
    }

    /**
     * Passing the same kind twice sets goals for that one kind only.
     */
    private static void addUnitGoals(int kindA, int kindB) {
        for (int t = 0; t < units.length; t++) {
            if (units[t][0] == kindA || units[t][0] == kindB) {
                addGoal(units[t][1], units[t][2]);
            }
        }
    }

    // one step along the paths: turn, open a door or move
    private static boolean walk(int u) {
        // Picks the neighbour with a strictly lower distance than the current tile, the lowest of
        // them, with ties going to the first in north, east, south, west order. It returns false
        // when no neighbour is closer, as on a goal or when every way is blocked. A unit that
        // faces spends this call turning; a closed door ahead is opened rather than stepped into.
        findPaths(u);
        int best = -1;
        int bestDistance = distance[(units[u][2] << 6) + units[u][1]];
        for (int d = 0; d < 4; d++) {
            int x = units[u][1] + stepX[d];
            int y = units[u][2] + stepY[d];
            if (x >= 0 && y >= 0 && x < 64 && y < 64 && distance[(y << 6) + x] < bestDistance && unitAt(x, y) == -1) {
                best = d;
                bestDistance = distance[(y << 6) + x];
            }
        }
        if (best == -1) {
            return false;
        }
        if (units[u][0] != 3 && units[u][3] != best) {
            return turn(u, best);
        }
        units[u][3] = best;
        if (CreditsText.terrainMap[units[u][2] + stepY[best]][units[u][1] + stepX[best]] == 7) {
            return toggleDoor(u);
        }
        return step(u, best, 1);
    }

    private static boolean stealerTurn(int u) {
        // One action per call; the caller keeps calling until this returns false. Out of points
        // ends the turn.
        if (units[u][8] <= 0) {
            return false;
        }
        if (units[u][0] == 2) {
            // A genestealer first attacks any marine standing next to it.
            for (int d = 0; d < 4; d++) {
                int t = unitAt(units[u][1] + stepX[d], units[u][2] + stepY[d]);
                if (t != -1 && units[t][0] == 1 && canAttackUnit(u, t, false)) {
                    resolveAttack(u, t, false);
                    return true;
                }
            }
        }
        boolean toExit = CreditsText.objectiveTimed && CreditsText.hasObjective;
        clearGoals();
        if (toExit) {
            addGoal(CreditsText.objectiveX, CreditsText.objectiveY);
        } else {
            addUnitGoals(1, 1);
        }
        if (units[u][0] == 3 && !toExit) {
            // a blip shows itself once it is close
            findPaths(u);
            // A blip with a path of 2 steps or fewer to a marine reveals itself instead of moving.
            if (distance[(units[u][2] << 6) + units[u][1]] <= 2) {
                reveal(u);
                return true;
            }
        }
        if (walk(u)) {
            return true;
        }
        if (!toExit) {
            return false;
        }
        // no way through to the exit: go for the marines in the way
        clearGoals();
        addUnitGoals(1, 1);
        return walk(u);
    }

    /**
     * One action per call, in this order of priority: clear a jam; recover an adjacent CAT; then,
     * for each genestealer in slot order, burn it if no marine is in the flames, shoot it if
     * within 12, or strike it if adjacent. Only after that does the marine move toward mission
     * goals.
     */
    private static boolean marineTurn(int u) {
        if (units[u][14] == 1) {
            return canRescue(u);
        }
        for (int t = 0; t < units.length; t++) {
            if (units[t][0] == 4 && canAttackUnit(u, t, false)) {
                resolveAttack(u, t, false);
                return true;
            }
            if (units[t][0] == 2) {
                // canAttack is checked before canMoveTo because canMoveTo already pays for the
                // shot.
                if (units[u][25] == 1 && safeToBurn(units[t][1], units[t][2]) && canAttack(u, units[t][1], units[t][2]) && canMoveTo(u, false, units[t][1], units[t][2])) {
                    moveUnit(u, units[t][1], units[t][2]);
                    return true;
                }
                if (canAttackUnit(u, t, true) && distanceTo(u, units[t][1], units[t][2]) <= 12) {
                    resolveAttack(u, t, true);
                    return true;
                }
                if (canAttackUnit(u, t, false)) {
                    resolveAttack(u, t, false);
                    return true;
                }
            }
        }
        clearGoals();
        boolean goal = false;
        // Goals in order: the capture objective, the exit markers when missionLimits[1] is above
        // 0, special points for a flamer, and otherwise the extra positions. A flamer able to burn
        // a special point at once does so.
        if (CreditsText.objectiveCapture && CreditsText.hasObjective) {
            addGoal(CreditsText.objectiveX, CreditsText.objectiveY);
            goal = true;
        } else if (CreditsText.missionLimits[1] > 0) {
            for (int i = 0; i < CreditsText.markerCount; i++) {
                addGoal(CreditsText.markerPoints[i][0], CreditsText.markerPoints[i][1]);
                goal = true;
            }
        } else if (units[u][25] == 1 && CreditsText.specialPoints != null) {
            for (int i = 0; i < CreditsText.specialPoints.length; i++) {
                if (CreditsText.specialPoints[i][0] != 0) {
                    int x = CreditsText.specialPoints[i][0];
                    int y = CreditsText.specialPoints[i][1];
                    if (safeToBurn(x, y) && canAttack(u, x, y) && canMoveTo(u, false, x, y)) {
                        moveUnit(u, x, y);
                        return true;
                    }
                    addGoal(x, y);
                    goal = true;
                }
            }
        } else {
            for (int i = 0; i < CreditsText.extraCount; i++) {
                addGoal(CreditsText.extraPositions[i][0], CreditsText.extraPositions[i][1]);
                goal = true;
            }
        }
        // Only when none of those gave a goal and missionLimits[3] is above 0, the CAT becomes the
        // goal; failing that, the marine closes on genestealers and blips.
        for (int t = 0; t < units.length && !goal && CreditsText.missionLimits[3] > 0; t++) {
            if (units[t][0] == 4) {
                // the CAT is to be recovered
                addGoal(units[t][1], units[t][2]);
                goal = true;
            }
        }
        if (!goal) {
            addUnitGoals(2, 3);
        }
        // with the brood close, the last two points go to overwatch
        if (units[u][8] <= 2 && units[u][9] == 0 && units[u][25] == 0 && enemyWithin(u, 8) && canWait(u)) {
            return true;
        }
        // Marines stop walking after 12 actions in a turn and then fall back to overwatch, so the
        // computer's turn ends once canWait fails.
        if (units[u][12] < 12 && walk(u)) {
            return true;
        }
        if (units[u][9] == 0 && canWait(u)) {
            return true;
        }
        return false;
    }

    private static boolean enemyWithin(int u, int range) {
        // Chebyshev range, counting both genestealers and blips.
        for (int t = 0; t < units.length; t++) {
            if ((units[t][0] == 2 || units[t][0] == 3) && distanceTo(u, units[t][1], units[t][2]) <= range) {
                return true;
            }
        }
        return false;
    }

    private static boolean safeToBurn(int x, int y) {
        // Checks the same five tiles moveUnit burns and refuses if any marine stands in them.
        for (int d = -1; d < 4; d++) {
            int t = unitAt(d < 0 ? x : x + stepX[d], d < 0 ? y : y + stepY[d]);
            if (t != -1 && units[t][0] == 1) {
                return false;
            }
        }
        return true;
    }

    // ======== Every frame ========

    public static final void updateUnits() {
        // Slides each moving unit 8 pixels per frame and runs its arrival checks once both offsets
        // reach 0. hasTarget stays true only while some unit is still sliding. nextEvent runs last
        // so events queued by arrivals start showing.
        boolean moving = false;
        for (int u = 0; u < units.length; u++) {
            if (units[u][0] != 0 && (units[u][5] != 0 || units[u][6] != 0)) {
                units[u][5] = approach(units[u][5]);
                units[u][6] = approach(units[u][6]);
                if (units[u][5] == 0 && units[u][6] == 0) {
                    arrived(u);
                } else {
                    moving = true;
                }
            }
        }
        hasTarget = moving;
        reservePoints = commandPoints();
        nextEvent();
    }

    /**
     * Moves the offset 8 pixels toward 0 and snaps the last 8 or fewer to 0: -20 becomes -12, then
     * -4, then 0.
     */
    private static int approach(int offset) {
        if (offset > 8) {
            return offset - 8;
        }
        if (offset < -8) {
            return offset + 8;
        }
        return 0;
    }

    public static final void drawUnits(Graphics g) {
        AnimatedSprite sprite;
        for (int u = 0; u < units.length; u++) {
            if (units[u][0] == 0) {
                continue;
            }
            // Screen position is the tile in pixels plus the slide offset, minus the scroll, plus
            // the tile offset.
            int x = units[u][1] * ScrollingBackground.tileWidth + units[u][5] - GameAssets.scrollX + ScrollingBackground.tileOffsetX;
            int y = units[u][2] * ScrollingBackground.tileHeight + units[u][6] - GameAssets.scrollY + ScrollingBackground.tileOffsetY;
            boolean walking = units[u][5] != 0 || units[u][6] != 0;
            switch (units[u][0]) {
                case 1:
                    // Marine sprites are chosen by marine type, so [4] must index inside
                    // marineSprites and standingSprites.
                    sprite = walking ? GameAssets.marineSprites[units[u][4]] : GameAssets.standingSprites[units[u][4]];
                    break;
                case 2:
                    sprite = walking ? GameAssets.gsSprites : GameAssets.gsStandingSprite;
                    break;
                case 3:
                    sprite = GameAssets.blipSprite;
                    break;
                default:
                    sprite = GameAssets.catSprite;
                    break;
            }
            if (walking) {
                sprite.setSequence(0);
                sprite.nextFrame();
            }
            // The facing picks the transform for every kind except blips; it is reset to 0
            // afterwards because one sprite object is shared by every unit of a kind.
            sprite.setTransformMode(units[u][0] == 3 ? 0 : units[u][3]);
            g.setClip(0, 0, 208, 208);
            sprite.paint(g, x, y);
            sprite.setTransformMode(0);
            // Only raises the highlight flags when a unit stands under the cursor; nothing here
            // lowers them.
            if (units[u][1] == CreditsText.cursorTileX && units[u][2] == CreditsText.cursorTileY) {
                if (units[u][0] == 1) {
                    CreditsText.highlightSideA = true;
                } else {
                    CreditsText.highlightSideB = true;
                }
            }
        }
        // Advanced once per draw call, not once per blip, so every blip shows the same frame.
        GameAssets.blipSprite.nextFrame();
    }

    // ======== Effects ========

    private static void burst(int type, int x, int y, int count) {
        // Spawns count effects at the tile's pixel position, each with velocity components of
        // randomInt(9) - 4 shifted left 15 and a last argument of 6 + randomInt(8).
        for (int i = 0; i < count; i++) {
            GameAssets.effects.spawn(type, x * ScrollingBackground.tileWidth + ScrollingBackground.tileOffsetX, y * ScrollingBackground.tileHeight + ScrollingBackground.tileOffsetY,
                    (GameAssets.randomInt(9) - 4) << 15, (GameAssets.randomInt(9) - 4) << 15, 6 + GameAssets.randomInt(8));
        }
    }

    /**
     * Three effects from the shooter's tile position toward the target's. For i = 0, 1, 2 the gap,
     * shifted left 16, is divided by 6 + i, and the same 6 + i and i are passed on.
     */
    private static void tracer(int u, int t) {
        int sx = units[u][1] * ScrollingBackground.tileWidth + ScrollingBackground.tileOffsetX;
        int sy = units[u][2] * ScrollingBackground.tileHeight + ScrollingBackground.tileOffsetY;
        int tx = units[t][1] * ScrollingBackground.tileWidth + ScrollingBackground.tileOffsetX;
        int ty = units[t][2] * ScrollingBackground.tileHeight + ScrollingBackground.tileOffsetY;
        for (int i = 0; i < 3; i++) {
            GameAssets.effects.spawnTimed(GameAssets.tracerEffect, sx, sy, ((tx - sx) << 16) / (6 + i), ((ty - sy) << 16) / (6 + i), 6 + i, i);
        }
    }
}
