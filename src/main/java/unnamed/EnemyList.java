/*
 * Builds a level from a sequence of spawn commands. handleCommand turns each command's frame
 * actionId into an object, records one entry per call in objects, and registers the object in
 * per-kind column buckets. The buckets split the map width into columns of cellSize pixels.
 * initCells must run once mapWidth and cellSize are set and before any insertion, and clearCells
 * empties the buckets again. All state is static, so constructing an EnemyList resets objects and
 * callCount, and resolvePair later links two entries by their command indexes, which are their
 * positions in objects.
 */
package unnamed;

import custom.TurtlesMidlet;

/**
 * Holds the level's objects and the per-column cells used to look up nearby
 * objects of each kind.
 */
public final class EnemyList {
    /**
     * callCount starts at -1 so the first handleCommand raises it to 0, the index its entry takes
     * in the fresh list. This must run before any handleCommand, since objects is null until then.
     */
    public EnemyList() {
        callCount = -1;
        objects = new ObjectList();
    }

    /**
     * Both indexes are command positions in objects. A null entry (a skipped or failed command) or
     * a Shot on either side does nothing. Only a Unit first and a Player second are linked, by
     * adding the Player to the Unit's roster through an Entity2 cast. Any other pairing, including
     * the reversed order, is ignored.
     */
    public static void resolvePair(int waveIndex, int ninjaIndex) {
        Object first = objects.get(waveIndex);
        Object second = objects.get(ninjaIndex);
        if (first == null || second == null) {
            return;
        }
        if (first instanceof Shot) {
            return;
        }
        if (second instanceof Shot) {
            return;
        }
        if (first instanceof Unit && second instanceof Player) {
            ((Entity2) first).addToRoster(second);
            return;
        }
    }

    /**
     * Column buckets by kind. Index c covers x from c * cellSize up to one below (c + 1) *
     * cellSize. They stay null until initCells.
     */
    public static ObjectList[] groundCells = null;
    public static ObjectList[] propCells = null;
    public static ObjectList[] trapCells = null;
    public static ObjectList[] shotCells = null;
    public static ObjectList[] ninjaCells = null;
    /**
     * Width in pixels of one column. It must be nonzero before initCells or clearCells, whose
     * division would otherwise throw.
     */
    public static int cellSize = 0;
    public static int viewHeight = 0;
    public static int mapWidth = 0;
    public static int mapHeight = 0;
    public static int maxCameraX = 0;
    public static int maxCameraY = 0;


    public static void initCells() {
        // With mapWidth 400 and cellSize 40 this gives 11 columns, 0 to 10, so x = 400 still has
        // column 10. Each call replaces all five arrays with fresh empty lists.
        int cellCount = (mapWidth / cellSize) + 1;
        groundCells = new ObjectList[cellCount];
        propCells = new ObjectList[cellCount];
        trapCells = new ObjectList[cellCount];
        shotCells = new ObjectList[cellCount];
        ninjaCells = new ObjectList[cellCount];
        for (int c = 0; c < cellCount; c++) {
            groundCells[c] = new ObjectList();
            propCells[c] = new ObjectList();
            trapCells[c] = new ObjectList();
            shotCells[c] = new ObjectList();
            ninjaCells[c] = new ObjectList();
        }
    }

    public static void clearCells() {
        // The count is recomputed from mapWidth and cellSize rather than read from the arrays, so
        // both must be unchanged since initCells.
        int cellCount = (mapWidth / cellSize) + 1;
        for (int c = 0; c < cellCount; c++) {
            groundCells[c].clear();
            propCells[c].clear();
            trapCells[c].clear();
            shotCells[c].clear();
            ninjaCells[c].clear();
        }
    }

    /**
     * The object goes into its own column and both neighbours. For example x 100 and cellSize
     * 40 fill cells 1, 2 and 3, so a search of one cell also sees objects just across its edges.
     * Indexes off either end are skipped.
     */
    public static void addToPropCells(Unit obj) {
        // Division truncates toward zero, so a negative x near the left edge, say -30 with
        // cellSize 40, gives c = -1, and only columns 0 and 1 get the object.
        int c = obj.x / cellSize - 1;
        if (c >= 0 & c < propCells.length) propCells[c].add(obj);
        c++;
        if (c >= 0 & c < propCells.length) propCells[c].add(obj);
        c++;
        if (c >= 0 & c < propCells.length) propCells[c].add(obj);
    }

    public static void addToTrapCells(Unit obj) {
        // Same three-column spread as addToPropCells, into trapCells.
        int c = obj.x / cellSize - 1;
        if (c >= 0 & c < trapCells.length) trapCells[c].add(obj);
        c++;
        if (c >= 0 & c < trapCells.length) trapCells[c].add(obj);
        c++;
        if (c >= 0 & c < trapCells.length) trapCells[c].add(obj);
    }

    /**
     * Variable-width insertion
     */
    private static void addToGroundCells(Collision obj) {
        // The span runs from one column left of x to one column right of the right edge. With
        // cellSize 40, x 50 and a right edge of 130, start is 0 and end is 4, so columns 0 to 4.
        // Clamping keeps the indexes inside the array. An object lying wholly past the right end
        // leaves start above end and is added nowhere.
        int startCell = obj.x / cellSize - 1;
        int endCell = obj.getRight() / cellSize + 1;
        if (startCell < 0) {
            startCell = 0;
        }
        if (endCell >= groundCells.length) {
            endCell = groundCells.length - 1;
        }
        for (int c = startCell; c <= endCell; c++) {
            groundCells[c].add(obj);
        }
    }

    private static void addToShotCells(Shot obj) {
        // Columns come from originX rather than x.
        int c = obj.originX / cellSize - 1;
        if (c >= 0 & c < shotCells.length) shotCells[c].add(obj);
        c++;
        if (c >= 0 & c < shotCells.length) shotCells[c].add(obj);
        c++;
        if (c >= 0 & c < shotCells.length) shotCells[c].add(obj);
    }

    public static void addToNinjaCells(Player obj) {
        int c = obj.x / cellSize - 1;
        if (c >= 0 & c < ninjaCells.length) ninjaCells[c].add(obj);
        c++;
        if (c >= 0 & c < ninjaCells.length) ninjaCells[c].add(obj);
        c++;
        if (c >= 0 & c < ninjaCells.length) ninjaCells[c].add(obj);
    }

    /**
     * Rectangles only enter groundCells. They get no slot in objects and are not counted by callCount.
     */
    public static void addRect(int x, int y, int w, int h) {
        addToGroundCells(new Collision(x, y, w, h));
    }

    /**
     * Every cell is scanned instead of recomputing columns, so removal still works after x
     * has changed since insertion.
     */
    public static void removeFromPropCells(Unit obj) {
        for (int c = 0; c < propCells.length; c++) {
            propCells[c].remove(obj);
        }
    }

    public static void removeFromTrapCells(Unit obj) {
        for (int c = 0; c < trapCells.length; c++) {
            trapCells[c].remove(obj);
        }
    }

    public static void removeFromNinjaCells(Player obj) {
        for (int c = 0; c < ninjaCells.length; c++) {
            ninjaCells[c].remove(obj);
        }
    }

    /**
     * Holds one entry per handleCommand call, null where nothing was kept, so entry i belongs to
     * the i-th command counting from 0.
     */
    public static ObjectList objects = null;
    /**
     * Index of the latest call's entry. It is -1 after construction, before any call.
     */
    public static int callCount = 0;

    /**
     * Each normal return appends exactly one entry to objects: the new object, or null for skipped
     * and slot-only types. The n-th call's entry therefore sits at index callCount, which
     * resolvePair relies on. Exceptions during setup are printed and swallowed, the call's entry
     * then being null unless the object was already added.
     */
    public static void handleCommand(Frame frame, int x, int y,
                                     int dirParam, int velParam,
                                     short[] pointsX, short[] pointsY) {
        try {
            // Make x odd.
            if ((x & 0x01) == 0) {
                // For example, 100 becomes 99 and 101 stays, and -4 becomes -5 because the low-bit
                // test works on two's complement.
                x -= 1;
            }
            // The counter is raised before anything can throw, so the catch compares the list size
            // against this call's own index.
            callCount++;
            switch (frame.actionId) {
                case 15: {
                    Unit obj = new Unit();
                    AnimationPlayer view = new AnimationPlayer();
                    view.frameSet = frame;
                    // A velParam of 0 launches with true, and any other value launches with false.
                    // This type goes into trapCells, not propCells.
                    obj.launch(x, y, view, (velParam != 0 ? false
                            : true));
                    addToTrapCells(obj);
                    objects.add(obj);
                    return;
                }
                case 0:
                case 1:
                case 3:
                case 2: {
                    // Only the chosen turtles are built. With mainTurtle 0 and mateTurtle -1, ids
                    // 0 and 2 are built while 1 and 3 get a null entry. With mateTurtle 3, only
                    // ids 0 and 3 pass.
                    if (TurtlesMidlet.mainTurtle != frame.actionId &&
                            TurtlesMidlet.mateTurtle != frame.actionId
                            && (frame.actionId != 2 || TurtlesMidlet.mateTurtle != -1)) {
                        objects.add(null);
                        return;
                    }
                    AnimationPlayer view = new AnimationPlayer();
                    view.frameSet = frame;
                    Player2 obj = new Player2();
                    obj.initTurtle(frame.actionId, view);
                    // The second argument is true only for mainTurtle's id. The turtle goes into
                    // no column.
                    GameplayState.setPlayer(obj,
                            TurtlesMidlet.mainTurtle == frame.actionId);
                    objects.add(obj);
                    return;
                }
                case 37:
                case 38:
                case 39:
                case 40:
                case 41: {
                    PlayerSprite obj = new PlayerSprite();
                    AnimationPlayer view = new AnimationPlayer();
                    view.frameSet = frame;
                    obj.spawn(frame.actionId, x, y, view);
                    // Cells are chosen from x as it stands right after spawn. Later
                    // movement does not move the object between cells.
                    addToNinjaCells(obj);
                    objects.add(obj);
                    // These calls come after the add, so a throw from saveCheckpoint or
                    // setWavePhase leaves the object's entry in place and the catch adds nothing.
                    obj.saveCheckpoint(dirParam);
                    obj.setWavePhase(velParam);
                    return;
                }
                case 27:
                case 28:
                case 29:
                case 30:
                case 31:
                case 32:
                case 33:
                case 34:
                case 35:
                case 36: {
                    Player obj = new Player();
                    AnimationPlayer view = new AnimationPlayer();
                    view.frameSet = frame;
                    obj.initialize(frame.actionId, x, y, view);
                    // Here setWavePhase runs before the cell and list insertion, so a throw from
                    // it leaves the Player out of both and the call's entry null. saveCheckpoint
                    // still comes after the add.
                    obj.setWavePhase(velParam);
                    addToNinjaCells(obj);
                    objects.add(obj);
                    obj.saveCheckpoint(dirParam);
                    return;
                }
                // Cases 9 to 76 differ only in the entry state. All of them use propCells except type
                // 10, which uses trapCells.
                case 9: {
                    Unit obj = new Unit();
                    AnimationPlayer view = new AnimationPlayer();
                    view.frameSet = frame;
                    obj.spawnAt(x, y, view);
                    obj.enterRun();
                    addToPropCells(obj);
                    objects.add(obj);
                    return;
                }
                case 11: {
                    Unit obj = new Unit();
                    AnimationPlayer view = new AnimationPlayer();
                    view.frameSet = frame;
                    obj.spawnAt(x, y, view);
                    obj.enterDefend();
                    addToPropCells(obj);
                    objects.add(obj);
                    return;
                }
                case 10: {
                    Unit obj = new Unit();
                    AnimationPlayer view = new AnimationPlayer();
                    view.frameSet = frame;
                    obj.spawnAt(x, y, view);
                    obj.enterMelee();
                    addToTrapCells(obj);
                    objects.add(obj);
                    return;
                }
                case 12: {
                    Unit obj = new Unit();
                    AnimationPlayer view = new AnimationPlayer();
                    view.frameSet = frame;
                    obj.spawnAt(x, y, view);
                    obj.enterSkill1();
                    addToPropCells(obj);
                    objects.add(obj);
                    return;
                }
                case 13: {
                    Unit obj = new Unit();
                    AnimationPlayer view = new AnimationPlayer();
                    view.frameSet = frame;
                    obj.spawnAt(x, y, view);
                    obj.enterSkill2();
                    addToPropCells(obj);
                    objects.add(obj);
                    return;
                }
                case 53: {
                    Unit obj = new Unit();
                    AnimationPlayer view = new AnimationPlayer();
                    view.frameSet = frame;
                    obj.spawnAt(x, y, view);
                    obj.enterFall();
                    addToPropCells(obj);
                    objects.add(obj);
                    return;
                }
                case 55: {
                    Unit obj = new Unit();
                    AnimationPlayer view = new AnimationPlayer();
                    view.frameSet = frame;
                    obj.spawnAt(x, y, view);
                    obj.enterStun();
                    addToPropCells(obj);
                    objects.add(obj);
                    return;
                }
                case 58: {
                    Unit obj = new Unit();
                    AnimationPlayer view = new AnimationPlayer();
                    view.frameSet = frame;
                    obj.spawnAt(x, y, view);
                    obj.enterHeal();
                    addToPropCells(obj);
                    objects.add(obj);
                    return;
                }
                case 56: {
                    Unit obj = new Unit();
                    AnimationPlayer view = new AnimationPlayer();
                    view.frameSet = frame;
                    obj.spawnAt(x, y, view);
                    obj.enterSummon();
                    addToPropCells(obj);
                    objects.add(obj);
                    return;
                }
                case 57: {
                    Unit obj = new Unit();
                    AnimationPlayer view = new AnimationPlayer();
                    view.frameSet = frame;
                    obj.spawnAt(x, y, view);
                    obj.enterCall();
                    addToPropCells(obj);
                    objects.add(obj);
                    return;
                }
                case 76: {
                    Unit obj = new Unit();
                    AnimationPlayer view = new AnimationPlayer();
                    view.frameSet = frame;
                    obj.spawnAt(x, y, view);
                    obj.enterFaint();
                    addToPropCells(obj);
                    objects.add(obj);
                    return;
                }
                case 71: {
                    Unit obj = new Unit();
                    AnimationPlayer view = new AnimationPlayer();
                    view.frameSet = frame;
                    obj.spawnAt(x, y, view);
                    obj.enterDead();
                    addToPropCells(obj);
                    objects.add(obj);
                    return;
                }
                case 48: {
                    Enemy obj = new Enemy();
                    obj.initWaveTrigger(x, y);
                    // The Enemy enters propCells before pointsX is read, so if reading pointsX
                    // throws, the Enemy stays in propCells even though its entry is null.
                    addToPropCells(obj);
                    // A non-empty pointsX must hold at least two entries. Otherwise the exception
                    // is caught below and this call's entry is null.
                    if (pointsX.length > 0) {
                        // lockLeft is at least one cell to the left. With cellSize 40, pointsX[0]
                        // = -10 gives x - 40 and pointsX[0] = -100 gives x - 100.
                        obj.lockLeft = x + (pointsX[0] < -(cellSize) ? pointsX[0]
                                : -(cellSize));
                        // pointsX[1] is floored at 0 and added to x.
                        obj.lockRight = x + (pointsX[1] < 0 ? 0
                                : pointsX[1]);
                        // lastLockWave keeps the Enemy with the greatest lockRight seen so far.
                        if (GameplayState.lastLockWave == null) {
                            GameplayState.lastLockWave = obj;
                        } else if (GameplayState.lastLockWave.lockRight < obj.lockRight) {
                            GameplayState.lastLockWave = obj;
                        }
                    }
                    // An empty pointsX leaves lockLeft, lockRight and lastLockWave untouched.
                    objects.add(obj);
                    return;
                }
                case 42: {
                    AnimationPlayer view = new AnimationPlayer();
                    view.frameSet = frame;
                    Boss obj = new Boss();
                    obj.spawnWithWarning(x, y, view, pointsX);
                    // companion is overwritten, so the Boss from the last 42 or 43 command is the
                    // one kept there. Bosses enter no column.
                    GameplayState.companion = obj;
                    objects.add(obj);
                    return;
                }
                case 43: {
                    AnimationPlayer view = new AnimationPlayer();
                    view.frameSet = frame;
                    Boss obj = new Boss();
                    obj.spawnEscort(x, y, view);
                    GameplayState.companion = obj;
                    objects.add(obj);
                    return;
                }
                case 69: {
                    // Kinds 0, 1 and 2 take the given point arrays. Kinds 3 and 4 below wrap
                    // dirParam and velParam instead.
                    Shot obj = new Shot(0, x, y, pointsX, pointsY);
                    addToShotCells(obj);
                    objects.add(obj);
                    return;
                }
                case 70: {
                    Shot obj = new Shot(1, x, y, pointsX, pointsY);
                    addToShotCells(obj);
                    objects.add(obj);
                    return;
                }
                case 73: {
                    Shot obj = new Shot(2, x, y, pointsX, pointsY);
                    addToShotCells(obj);
                    objects.add(obj);
                    return;
                }
                case 74: {
                    // The casts keep only the low 16 bits, so 70000 becomes 4464 and 40000 becomes
                    // -25536.
                    Shot obj = new Shot(3, x, y, new short[]{(short) dirParam},
                            new short[]{(short) velParam});
                    addToShotCells(obj);
                    objects.add(obj);
                    return;
                }
                case 75: {
                    Shot obj = new Shot(4, x, y, new short[]{(short) dirParam},
                            new short[]{(short) velParam});
                    addToShotCells(obj);
                    objects.add(obj);
                    return;
                }
                // Types that only take up a slot
                case 44:
                case 46:
                case 47:
                case 49:
                case 50:
                case 51:
                case 60:
                case 72:
                case 59: {
                    objects.add(null);
                    return;
                }
                case 45: {
                    // The checkpoint is stored at x after it was made odd, and the entry stays
                    // null.
                    GameplayState.addCheckpoint(x);
                    objects.add(null);
                    return;
                }
            }
            // Any actionId not listed, such as 4 or 14, also gets a null entry.
            objects.add(null);
            return;
        } catch (Exception e) {
            // Only Exception subclasses are caught here. An Error still propagates and leaves no
            // entry for this call.
            e.printStackTrace();
            // The failed call still takes its index, so later entries keep theirs.
            if (objects.size == callCount) {
                objects.add(null);
            }
            return;
        }
    }
}
