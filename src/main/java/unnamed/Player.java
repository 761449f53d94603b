/*
 * Runs one enemy unit of kinds 27 to 36 as a per-tick state machine on the inherited action field.
 * initialize loads its stats from stateTable, and update dispatches on action each tick. Walking
 * states go through updateWalk, which bounces off walls using the push helpers and then calls
 * updateMoveLeft or updateMoveRight; these look for the player or companion with probe boxes and
 * switch to melee, chase, flyer-throw or shot states. applyHit, knockDown, stagger and die lower
 * hp or force the death action, and a finished death calls tickRespawn, which either parks the
 * unit until it returns at its checkpoint or drops it for good. random and shotSpeed are static,
 * so every instance shares them.
 */
package unnamed;

import java.util.Random;

public class Player extends Unit {

    /**
     * Snapshot of respawns taken by suspend and written back by reset, so a reset returns the
     * respawn count to its value at suspend time.
     */
    public int savedRespawns;
    /**
     * Set only through setWavePhase, which never stores zero.
     */
    public int wavePhase;
    /**
     * Modulus passed to randomInt when a shot pause starts; the pause is shotPause minus a value
     * strictly between -shotPauseJitter and shotPauseJitter.
     */
    public int shotPauseJitter;
    public int meleePauseJitter;
    public int throwPauseJitter;
    /**
     * Width of the first sighting box in probeFarLeft and probeFarRight; zero makes updateMoveLeft
     * and updateMoveRight skip the flyer-throw check.
     */
    public int detectRange;
    /**
     * checkpointX, checkpointY and checkpointHp are captured together by saveCheckpoint;
     * tickRespawn uses only the x while the unit is hidden, and the -7 countdown restores all
     * three.
     */
    public int checkpointX;
    public int checkpointY;
    public int checkpointHp;
    /**
     * Width of shotProbe for the straight-shot check; zero disables that check.
     */
    public int shotRange;
    /**
     * The jump limits count as walls only while airborne is set, in checkRightCollision and
     * checkLeftCollision respectively.
     */
    public int jumpLimitRight;
    public int jumpLimitLeft;
    public boolean airborne;
    /**
     * Length of each axis of the diagonal sight segments in the clear methods; zero skips diagonal
     * shots entirely.
     */
    public int diagReach;
    public static Random random;
    /**
     * aimX and aimY are set by the move checks just before action 12 and passed to each
     * projectile; each component is plus or minus shotSpeed, or zero for a level shot.
     */
    public int aimX;
    public int aimY;
    public static int shotSpeed;
    /**
     * Countdown for actions -7 and -6; it is decremented before the test, so a value of 12 ends on
     * the 13th update, when it drops to -1.
     */
    public int stateTimer;
    public int shotPause;
    public int throwPause;
    public int meleePause;
    public int chaseRange;
    /**
     * Damage dealt to the player or companion on the active frames of the melee action 0.
     */
    public int hitDamage;
    /**
     * Respawns still available; tickRespawn decrements it first and removes the unit once it goes
     * negative.
     */
    public int respawns;
    /**
     * Decremented at the start of every update; while positive, applyHit ignores damage and
     * stagger switches to action -5 instead of dealing damage.
     */
    public int invulnTimer;
    /**
     * Copied into invulnTimer by stagger; the constructor leaves it at 0.
     */
    public int invulnDuration;
    /**
     * Set to 11 by knockDown so that action 17 moves on to action 11 at its last frame; set to -2
     * when the unit returns to falling.
     */
    public int pendingState;
    public boolean hitSomething;
    /**
     * Scratch box shared by probeFarRight, the canChase methods and the isTouching methods; each
     * sets its position and size before testing.
     */
    public Collision probe;
    /**
     * Separate box for the straight-shot checks, so they don't overwrite probe.
     */
    private Collision shotProbe;
    // Per-kind stats, one row per stat, indexed by kind - 27
    private static final int[][] stateTable;

    /**
     * Replaces a zero argument with 1 and stores any other value unchanged, so 0 gives 1, 3 gives
     * 3 and -2 gives -2.
     */
    public final void setWavePhase(final int speed) {
        int speed1;
        if ((speed1 = speed) == 0) {
            speed1 = 1;
        }
        this.wavePhase = speed1;
    }

    /**
     * Lets Unit suspend first, then records respawns so that reset can restore it.
     */
    public final void suspend(final boolean forCheckpoint) {
        super.suspend(forCheckpoint);
        this.savedRespawns = this.respawns;
    }

    /**
     * Always passes false to Unit.reset whatever activate is, then restores the respawn count
     * saved by suspend; with activate set, the unit is made visible and taken out of and put back
     * into EnemyList's cells.
     */
    public final void reset(final boolean activate) {
        super.reset(false);
        this.respawns = this.savedRespawns;
        if (activate) {
            super.visible = true;
            EnemyList.removeFromNinjaCells(this);
            EnemyList.addToNinjaCells(this);
        }
    }

    /**
     * Sets default stats, most of which initialize later overwrites from stateTable. The shared
     * Random is reseeded with the current time on every construction.
     */
    public Player() {
        this.savedRespawns = 0;
        this.wavePhase = 0;
        this.shotPauseJitter = 1;
        this.meleePauseJitter = 1;
        this.throwPauseJitter = 1;
        this.detectRange = 150;
        this.checkpointX = 0;
        this.checkpointY = 0;
        this.checkpointHp = 0;
        this.shotRange = 0;
        this.jumpLimitRight = 0;
        this.jumpLimitLeft = 0;
        this.airborne = false;
        this.diagReach = 0;
        this.aimX = 0;
        this.aimY = 0;
        this.stateTimer = 0;
        this.shotPause = 20;
        this.throwPause = 20;
        this.meleePause = 20;
        this.chaseRange = 0;
        this.hitDamage = 2;
        this.respawns = 1;
        this.invulnTimer = 0;
        this.invulnDuration = 3;
        this.pendingState = 0;
        this.probe = new Collision();
        this.shotProbe = new Collision();
        // Every construction sets the shared shotSpeed to 8, overriding the 5 set in the static
        // initializer for all instances.
        Player.shotSpeed = 8;
        Player.random.setSeed(System.currentTimeMillis());
        // This overrides the 3 set above, so stagger gives no invulnerability unless
        // invulnDuration is changed afterwards.
        this.invulnDuration = 0;
    }

    /**
     * Adds a respawn and spends it straight away, so the count is unchanged and the unit is parked
     * at its checkpoint column. For example, 1 becomes 2 and then 1 again, and the unit is hidden;
     * if the count was -1, it rises to 0, drops back to -1 and the unit is removed.
     */
    public void dropIn() {
        ++this.respawns;
        this.tickRespawn();
    }

    /**
     * Java's remainder keeps the sign of nextInt, so the result lies between -(n-1) and n-1. With
     * n 1 it is always 0, and with n 0 the call throws ArithmeticException.
     */
    public static int randomInt(final int n) {
        return Player.random.nextInt() % n;
    }

    /**
     * An argument of 127 is stored as 2048 respawns and any other value is stored as given; the
     * current position and hp become the place and health the unit returns with.
     */
    public final void saveCheckpoint(final int respawns) {
        if (respawns == 127) {
            this.respawns = 2048;
        }
        else {
            this.respawns = respawns;
        }
        this.checkpointX = super.x;
        this.checkpointY = super.y;
        this.checkpointHp = super.hp;
    }

    public void tickRespawn() {
        // For kind 36 this shows dialogue 1 and switches gameplay to state 5 on every call, before
        // the respawn count is checked.
        if (super.kind == 36) {
            DialogueQueue.show(1);
            GameplayState.setState(5);
        }
        // respawns counts the respawns left; while it stays non-negative the unit is hidden above
        // the screen at its checkpoint column and waits 12 ticks in action -7, otherwise it leaves
        // the list for good with action -4.
        if (--this.respawns >= 0) {
            super.visible = false;
            super.x = this.checkpointX;
            super.y = -100;
            super.updateBounds();
            this.refreshSectors();
            this.stateTimer = 12;
            super.action = -7;
            return;
        }
        EnemyList.removeFromNinjaCells(this);
        super.action = -4;
    }

    /**
     * dir -1 is chosen when the player has the larger x; throughout this class dir -1 faces larger
     * x, which is why the Left checks probe from the right edge.
     */
    public final void faceTarget() {
        if (super.x < GameplayState.player.x) {
            super.dir = -1;
        }
        else {
            super.dir = 1;
        }
        super.sprite.play(super.action, super.dir, false);
    }

    // Keeps this unit in the slot under it and the two after it, and out of the slots before it
    public final void refreshSectors() {
        int slot;
        // One slot below the cell under x, clamped to the array. For example, with x 500 and a
        // cellSize of 100, slot is 4: the unit is removed from cells 0 to 3 and placed in cells 4,
        // 5 and 6.
        if ((slot = super.x / EnemyList.cellSize - 1) <= 0) {
            slot = 0;
        }
        if (slot >= EnemyList.ninjaCells.length) {
            slot = EnemyList.ninjaCells.length - 1;
        }
        for (int i = 0; i < slot; ++i) {
            EnemyList.ninjaCells[i].remove(this);
        }
        if (!EnemyList.ninjaCells[slot].contains(this)) {
            EnemyList.ninjaCells[slot].add(this);
        }
        // The two following cells are added only while they exist, so near the end of the array
        // the unit sits in fewer than three cells.
        ++slot;
        if (slot < EnemyList.ninjaCells.length) {
            if (!EnemyList.ninjaCells[slot].contains(this)) {
                EnemyList.ninjaCells[slot].add(this);
            }
            if ((++slot >= 0 & slot < EnemyList.ninjaCells.length) && !EnemyList.ninjaCells[slot].contains(this)) {
                EnemyList.ninjaCells[slot].add(this);
            }
        }
    }

    /**
     * Every element of list is cast to Body, so the list may hold only Body objects. setLeft moves
     * the unit inside the loop, so later bodies are tested against the already moved position; the
     * result is true if any body moved it.
     */
    public static boolean pushRight(final ObjectList list, final Unit unit) {
        boolean moved = false;
        for (int i = 0; i < list.size; ++i) {
            final Body body = (Body) list.get(i);
            // Only bodies the unit overlaps and whose x lies at or left of unit.x push it; the
            // unit is then placed one pixel right of the body's right edge.
            if (Collision.overlaps(unit, body) && unit.x >= body.getX()) {
                unit.setLeft(body.getRight() + 1);
                moved = true;
            }
        }
        return moved;
    }

    /**
     * Same as pushRight, but the unit is placed against the left edge of each body at or to the
     * right of it, and the method reports whether any did so.
     */
    public static boolean pushLeft(final ObjectList list, final Unit unit) {
        boolean moved = false;
        for (int i = 0; i < list.size; ++i) {
            final Body body = (Body) list.get(i);
            // Mirror of pushRight: only bodies whose x is at or right of unit.x push the unit
            // to one pixel left of the body's left edge.
            if (Collision.overlaps(unit, body) && unit.x <= body.getX()) {
                unit.setRight(body.getLeft() - 1);
                moved = true;
            }
        }
        return moved;
    }

    public final boolean checkRightCollision() {
        // With no ground, the right check switches the unit to falling (action -1); the left check
        // below just returns false without this.
        if (null == super.ground) {
            super.action = -1;
            return false;
        }
        // The lists are tried in order and the first one that moves the unit ends the check, so
        // later lists are not consulted on that tick.
        if (pushRight(GameplayState.groundRects, this)) {
            return true;
        }
        if (pushRight(GameplayState.props, this)) {
            return true;
        }
        if (pushRight(GameplayState.traps, this)) {
            return true;
        }
        if (pushRight(GameplayState.shots, this)) {
            return true;
        }
        // The ground's left and right edges act as walls that clamp the unit inside the ground.
        if (super.ground.x > super.left) {
            this.setLeft(super.ground.x);
            return true;
        }
        // While airborne, reaching jumpLimitRight also counts as a wall, which makes updateWalk
        // reverse direction.
        return super.left < this.jumpLimitRight && this.airborne;
    }

    public final boolean checkLeftCollision() {
        // Without ground this returns false and leaves action alone, unlike the right-hand check.
        if (null == super.ground) {
            return false;
        }
        if (pushLeft(GameplayState.groundRects, this)) {
            return true;
        }
        if (pushLeft(GameplayState.props, this)) {
            return true;
        }
        if (pushLeft(GameplayState.traps, this)) {
            return true;
        }
        if (pushLeft(GameplayState.shots, this)) {
            return true;
        }
        // Clamps the unit's right edge to the ground's right edge, which counts as a wall.
        if (super.ground.getRight() < super.right) {
            this.setRight(super.ground.getRight());
            return true;
        }
        return super.right > this.jumpLimitLeft && this.airborne;
    }

    /**
     * The first box spans detectRange pixels toward smaller x, ending at the left edge. For
     * example, with detectRange 130 and left 400 it covers x 270 to 400, and its height is the
     * unit's width.
     */
    public final boolean probeFarRight() {
        this.probe.width = this.detectRange;
        this.probe.x = super.left - this.probe.width;
        this.probe.y = super.top;
        this.probe.height = this.getWidth();
        boolean seen = Collision.overlaps(GameplayState.player, this.probe);
        if (GameplayState.companion != null) {
            seen = (seen || Collision.overlaps(GameplayState.companion, this.probe));
        }
        if (seen) {
            // After a unit is seen, a smaller 20 by 30 box raised 10 pixels must be free of props
            // bodies, so a wall right in front blocks the shot.
            this.probe.y -= 10;
            this.probe.height = 30;
            this.probe.width = 20;
            this.probe.x = super.left - this.probe.width;
            return !Collision.overlaps(this.probe, GameplayState.props);
        }
        return false;
    }

    /**
     * Builds a fresh Collision on each call instead of reusing probe. It sights toward larger x,
     * starting at the right edge. After a sighting, the obstacle box is raised 30 pixels, 80 tall
     * and 50 wide from the same x.
     */
    public final boolean probeFarLeft() {
        Collision probe;
        (probe = new Collision()).width = this.detectRange;
        probe.x = super.right;
        probe.y = super.top;
        probe.height = this.getWidth();
        boolean seen = Collision.overlaps(GameplayState.player, probe);
        if (GameplayState.companion != null) {
            seen = (seen || Collision.overlaps(GameplayState.companion, probe));
        }
        if (seen) {
            probe.y -= 30;
            probe.height = 80;
            probe.width = 50;
            return !Collision.overlaps(probe, GameplayState.props);
        }
        return false;
    }

    /**
     * The box spans shotRange pixels toward smaller x, ending at the left edge; it starts 10
     * pixels below the top and is the unit's width minus 30 tall. For example, with shotRange 80
     * and left 300 it covers x 220 to 300.
     */
    public final boolean overlapsRight(final Unit unit) {
        this.shotProbe.x = super.left - this.shotRange;
        this.shotProbe.y = super.top + 10;
        this.shotProbe.width = this.shotRange;
        this.shotProbe.height = this.getWidth() - 30;
        return Collision.overlaps(this.shotProbe, unit);
    }

    /**
     * Mirror of overlapsRight: the box starts at the right edge and reaches shotRange pixels
     * toward larger x.
     */
    public final boolean overlapsLeft(final Unit unit) {
        this.shotProbe.x = super.right;
        this.shotProbe.y = super.top + 10;
        this.shotProbe.width = this.shotRange;
        this.shotProbe.height = this.getWidth() - 30;
        return Collision.overlaps(this.shotProbe, unit);
    }

    public final boolean isPathClear(final Unit unit) {
        final ObjectList props = GameplayState.props;
        // An empty props list leaves the path clear.
        for (int i = 0; i < props.size; ++i) {
            final Body body = (Body) props.get(i);
            // The sight line runs from this unit's right edge at mid-height to the other unit's x
            // at its mid-height; any props body crossing it blocks the path, and hitSomething
            // keeps the last result.
            this.hitSomething = Collision.overlaps(super.right, this.getCenterY(), unit.x, unit.getCenterY(), body);
            if (this.hitSomething) {
                return false;
            }
        }
        return true;
    }

    /**
     * All four diagonal checks start at the right edge at mid-height and differ only in the signs
     * of the end offsets. The segment must touch the unit before the sight line is tested. For
     * example, with diagReach 120, right 300 and centerY 200, this segment ends at (420, 320).
     */
    public final boolean clearUpRight(final Unit unit) {
        if (Collision.overlaps(super.right, this.getCenterY(), super.right + this.diagReach, this.getCenterY() + this.diagReach, unit)) {
            return this.isPathClear(unit);
        }
        return false;
    }

    /**
     * The end point is (right + diagReach, centerY - diagReach).
     */
    public final boolean clearDownRight(final Unit unit) {
        if (Collision.overlaps(super.right, this.getCenterY(), super.right + this.diagReach, this.getCenterY() - this.diagReach, unit)) {
            return this.isPathClear(unit);
        }
        return false;
    }

    /**
     * The end point is (right - diagReach, centerY + diagReach).
     */
    public final boolean clearUpLeft(final Unit unit) {
        if (Collision.overlaps(super.right, this.getCenterY(), super.right - this.diagReach, this.getCenterY() + this.diagReach, unit)) {
            return this.isPathClear(unit);
        }
        return false;
    }

    /**
     * The end point is (right - diagReach, centerY - diagReach).
     */
    public final boolean clearDownLeft(final Unit unit) {
        if (Collision.overlaps(super.right, this.getCenterY(), super.right - this.diagReach, this.getCenterY() - this.diagReach, unit)) {
            return this.isPathClear(unit);
        }
        return false;
    }

    /**
     * A chase needs the target inside a chaseRange box toward smaller x and a 30-pixel strip next
     * to the left edge free of props and traps.
     */
    public final boolean canChaseRight() {
        this.probe.width = this.chaseRange;
        this.probe.x = super.left - this.probe.width;
        this.probe.y = super.top;
        this.probe.height = this.getWidth();
        if (Collision.overlaps(GameplayState.player, this.probe)) {
            this.probe.width = 30;
            this.probe.x = super.left - this.probe.width;
            if (!Collision.overlaps(this.probe, GameplayState.props) && !Collision.overlaps(this.probe, GameplayState.traps)) {
                return true;
            }
        }
        // If the player was seen but the strip was blocked, probe is still the 30-pixel strip, so
        // the companion is then tested against that strip and not the full range.
        if (GameplayState.companion == null) {
            return false;
        }
        if (Collision.overlaps(GameplayState.companion, this.probe)) {
            this.probe.width = 30;
            this.probe.x = super.left - this.probe.width;
            if (!Collision.overlaps(this.probe, GameplayState.props) && !Collision.overlaps(this.probe, GameplayState.traps)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Mirror of canChaseRight toward larger x; the narrowed strip keeps x at the right edge and
     * only its width shrinks to 30.
     */
    public final boolean canChaseLeft() {
        this.probe.width = this.chaseRange;
        this.probe.x = super.right;
        this.probe.y = super.top;
        this.probe.height = this.getWidth();
        if (Collision.overlaps(GameplayState.player, this.probe)) {
            this.probe.width = 30;
            if (!Collision.overlaps(this.probe, GameplayState.props) && !Collision.overlaps(this.probe, GameplayState.traps)) {
                return true;
            }
        }
        if (GameplayState.companion == null) {
            return false;
        }
        if (Collision.overlaps(GameplayState.companion, this.probe)) {
            this.probe.width = 30;
            if (!Collision.overlaps(this.probe, GameplayState.props) && !Collision.overlaps(this.probe, GameplayState.traps)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A 2-pixel strip against the left edge that detects contact with the player or companion, and
     * which triggers the melee action.
     */
    public final boolean isTouchingRight() {
        this.probe.width = 2;
        this.probe.x = super.left - this.probe.width;
        this.probe.y = super.top;
        this.probe.height = this.getWidth();
        if (Collision.overlaps(GameplayState.player, this.probe)) {
            return true;
        }
        if (GameplayState.companion == null) {
            return false;
        }
        if (Collision.overlaps(GameplayState.companion, this.probe)) {
            return true;
        }
        return false;
    }

    public final boolean isTouchingLeft() {
        this.probe.width = 2;
        this.probe.x = super.right;
        this.probe.y = super.top;
        this.probe.height = this.getWidth();
        if (Collision.overlaps(GameplayState.player, this.probe)) {
            return true;
        }
        if (GameplayState.companion == null) {
            return false;
        }
        if (Collision.overlaps(GameplayState.companion, this.probe)) {
            return true;
        }
        return false;
    }

    /**
     * Checks run in a fixed priority: contact, chase, flyer throw, diagonal shot, straight shot.
     * Each sighting returns at once even if the current action can't change, so lower-priority
     * checks are skipped that tick. The method always returns false.
     */
    public boolean updateMoveRight() {
        if (this.isTouchingRight()) {
            switch (super.action) {
                case -9:
                case 2:
                case 3:
                case 9:
                case 10:
                case 26: {
                    super.action = 0;
                    super.sprite.play(0, super.dir, false);
                    break;
                }
            }
            return false;
        }
        if (this.chaseRange > 0 && this.canChaseRight()) {
            switch (super.action) {
                case 2:
                case 3:
                case 9:
                case 10:
                case 26: {
                    super.action = -9;
                    super.sprite.play(26, super.dir, false);
                    break;
                }
            }
            return false;
        }
        // A flyer throw starts only from actions 2, 3, 9, 10 and 26; actions 2 and 10 select
        // action 16, and the others select 15.
        if (this.detectRange > 0 && this.probeFarRight()) {
            switch (super.action) {
                case 2:
                case 10: {
                    super.sprite.play(super.action = 16, super.dir, false);
                    break;
                }
                case 3:
                case 9:
                case 26: {
                    super.sprite.play(super.action = 15, super.dir, false);
                }
                default: {
                    break;
                }
            }
            return false;
        }
        // Unlike the other stages, a diagonal sighting switches to action 12 whatever the current
        // action is. The aim matches the direction of the segment that saw the target.
        if (this.diagReach != 0) {
            boolean seenAbove = this.clearDownLeft(GameplayState.player);
            if (GameplayState.companion != null) {
                seenAbove = (seenAbove || this.clearDownLeft(GameplayState.companion));
            }
            if (seenAbove) {
                super.action = 12;
                this.aimX = -Player.shotSpeed;
                this.aimY = -Player.shotSpeed;
                super.sprite.play(13, super.dir, false);
                return false;
            }
            boolean seenBelow = this.clearUpLeft(GameplayState.player);
            if (GameplayState.companion != null) {
                seenBelow = (seenBelow || this.clearUpLeft(GameplayState.companion));
            }
            if (seenBelow) {
                super.action = 12;
                this.aimX = -Player.shotSpeed;
                this.aimY = Player.shotSpeed;
                super.sprite.play(14, super.dir, false);
                return false;
            }
        }
        // A straight shot starts only from actions 3, 9 and 26, with aimY 0 so the projectile
        // flies level.
        if (this.shotRange > 0) {
            this.hitSomething = this.overlapsRight(GameplayState.player);
            if (GameplayState.companion != null) {
                this.hitSomething = (this.hitSomething || this.overlapsRight(GameplayState.companion));
            }
            if (this.hitSomething) {
                switch (super.action) {
                    case 3:
                    case 9:
                    case 26: {
                        super.action = 12;
                        this.aimX = -Player.shotSpeed;
                        this.aimY = 0;
                        super.sprite.play(12, super.dir, false);
                        break;
                    }
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Mirror of updateMoveRight, using the checks that look toward larger x and aiming with
     * positive aimX.
     */
    public boolean updateMoveLeft() {
        if (this.isTouchingLeft()) {
            switch (super.action) {
                case -9:
                case 2:
                case 3:
                case 9:
                case 10:
                case 26: {
                    super.action = 0;
                    super.sprite.play(0, super.dir, false);
                    break;
                }
            }
            return false;
        }
        if (this.chaseRange > 0 && this.canChaseLeft()) {
            switch (super.action) {
                case 2:
                case 3:
                case 9:
                case 10:
                case 26: {
                    super.action = -9;
                    super.sprite.play(26, super.dir, false);
                    break;
                }
            }
            return false;
        }
        // Actions 2 and 10 select flyer action 16, and actions 3, 9 and 26 select 15.
        if (this.detectRange > 0 && this.probeFarLeft()) {
            switch (super.action) {
                case 2:
                case 10: {
                    super.sprite.play(super.action = 16, super.dir, false);
                    break;
                }
                case 3:
                case 9:
                case 26: {
                    super.sprite.play(super.action = 15, super.dir, false);
                }
                default: {
                    break;
                }
            }
            return false;
        }
        // The aim matches the segment that saw the target: (+shotSpeed, -shotSpeed) for
        // clearDownRight and (+shotSpeed, +shotSpeed) for clearUpRight.
        if (this.diagReach != 0) {
            boolean seenAbove = this.clearDownRight(GameplayState.player);
            if (GameplayState.companion != null) {
                seenAbove = (seenAbove || this.clearDownRight(GameplayState.companion));
            }
            if (seenAbove) {
                super.action = 12;
                this.aimX = Player.shotSpeed;
                this.aimY = -Player.shotSpeed;
                super.sprite.play(13, super.dir, false);
                return false;
            }
            boolean seenBelow = this.clearUpRight(GameplayState.player);
            if (GameplayState.companion != null) {
                seenBelow = (seenBelow || this.clearUpRight(GameplayState.companion));
            }
            if (seenBelow) {
                super.action = 12;
                this.aimX = Player.shotSpeed;
                this.aimY = Player.shotSpeed;
                super.sprite.play(14, super.dir, false);
                return false;
            }
        }
        if (this.shotRange > 0) {
            this.hitSomething = this.overlapsLeft(GameplayState.player);
            if (GameplayState.companion != null) {
                this.hitSomething = (this.hitSomething || this.overlapsLeft(GameplayState.companion));
            }
            if (this.hitSomething) {
                switch (super.action) {
                    case 3:
                    case 9:
                    case 26: {
                        super.action = 12;
                        this.aimX = Player.shotSpeed;
                        this.aimY = 0;
                        super.sprite.play(12, super.dir, false);
                        break;
                    }
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Turns toward the player only past a distance threshold, 70 pixels when the player has the
     * larger x and 100 otherwise. For example, a gap of 60 either way leaves dir unchanged. The
     * companion is not considered.
     */
    public final void faceOpponent() {
        if (GameplayState.player.x > super.x) {
            if (GameplayState.player.x - super.x < 70) {
                return;
            }
            if (super.dir != -1) {
                this.applyWaitAction();
                super.sprite.play(super.action, super.dir = -1, false);
            }
        }
        else {
            if (super.x - GameplayState.player.x < 100) {
                return;
            }
            if (super.dir != 1) {
                this.applyWaitAction();
                super.sprite.play(super.action, super.dir = 1, false);
            }
        }
    }

    public final void fireProjectile() {
        final Enemy enemy = new Enemy();
        // The projectile starts at the sprite pivot, 3 pixels lower, with the aim set by the move
        // checks; damage is copied from this unit after it is added to spawned.
        enemy.initNinjaShot(super.x + super.sprite.pivotX, super.y + super.sprite.pivotY + 3, this.aimX, this.aimY);
        GameplayState.spawned.add(enemy);
        enemy.damage = super.damage;
    }

    /**
     * Hitting a wall reverses dir and skips movement for that tick. Otherwise the frame advances,
     * x moves by the sprite's step, the sighting checks run against the new bounds, and the cells
     * are refreshed.
     */
    public final void updateWalk() {
        if (super.dir == -1) {
            if (this.checkLeftCollision()) {
                super.dir = 1;
                super.sprite.play(super.action, super.dir, false);
                return;
            }
        }
        else if (this.checkRightCollision()) {
            super.dir = -1;
            super.sprite.play(super.action, super.dir, false);
            return;
        }
        super.sprite.nextFrame();
        super.x += super.sprite.moveX;
        super.updateBounds();
        if (super.dir == -1) {
            this.updateMoveLeft();
        }
        else {
            this.updateMoveRight();
        }
        this.refreshSectors();
    }

    public void update() {
        // The timer counts down once per update, before any action runs, whatever the action is.
        if (this.invulnTimer > 0) {
            --this.invulnTimer;
        }
        switch (super.action) {
            // A chase continues only while the target stays in the chase box on the facing side;
            // when it leaves, the unit drops to the wait action from applyWaitAction.
            case -9: {
                if (super.dir != -1) {
                    if (!this.canChaseRight()) {
                        this.applyWaitAction();
                        super.sprite.play(super.action, super.dir, false);
                        return;
                    }
                }
                else if (!this.canChaseLeft()) {
                    this.applyWaitAction();
                    super.sprite.play(super.action, super.dir, false);
                    return;
                }
                this.updateWalk();
                return;
            }
            // When the hidden wait ends, the unit returns at its full checkpoint position with its
            // saved hp. The wait action sets the sprite, and action is then overwritten with -1 so
            // the unit falls until land settles it.
            case -7: {
                if (--this.stateTimer < 0) {
                    super.x = this.checkpointX;
                    super.y = this.checkpointY;
                    super.visible = true;
                    super.hp = this.checkpointHp;
                    this.applyWaitAction();
                    super.sprite.play(super.action, super.dir, false);
                    super.updateBounds();
                    this.refreshSectors();
                    super.action = -1;
                    return;
                }
                break;
            }
            // Pause after a melee hit, shot or throw; when the countdown runs out, the unit goes
            // back to its wait action.
            case -6: {
                if (--this.stateTimer < 0) {
                    this.applyWaitAction();
                    super.sprite.play(super.action, super.dir, false);
                    return;
                }
                break;
            }
            // The overlay player, not the sprite, decides when this action ends: its last frame
            // returns the unit to the wait action.
            case -5: {
                super.sprite.nextFrame();
                super.x += super.sprite.moveX;
                super.y += super.sprite.moveY;
                super.updateBounds();
                if (super.overlay.lastFrame) {
                    this.applyWaitAction();
                    super.sprite.play(super.action, super.dir, false);
                }
                super.overlay.nextFrame();
                return;
            }
            case -1: {
                super.y += 5;
                // Falling below the level's bottom (EnemyList.mapHeight) counts as a death and uses up
                // one respawn.
                if (super.top > EnemyList.mapHeight) {
                    this.tickRespawn();
                }
                super.updateBounds();
                this.land();
                return;
            }
            case 0: {
                if (super.sprite.activeFrame) {
                    // Damage is dealt only on frames marked activeFrame; the player's shouldTurnBack
                    // can cancel the hit depending on which way the unit faces.
                    if (Collision.overlaps(this.getHitBox(), GameplayState.player) && !GameplayState.player.shouldTurnBack(super.x, -super.dir)) {
                        // The second argument is true when this unit has the larger x.
                        GameplayState.player.takeHitSide(this.hitDamage, super.x > GameplayState.player.x);
                    }
                    if (GameplayState.companion != null && Collision.overlaps(this.getHitBox(), GameplayState.companion)) {
                        GameplayState.companion.handleImpact(this.hitDamage, super.x < GameplayState.companion.x);
                    }
                }
                if (super.sprite.lastFrame) {
                    super.sprite.play(3, super.dir, false);
                    // meleePauseJitter is at least 1 in every table column, so randomInt cannot divide
                    // by zero here; with meleePauseJitter 6 and meleePause 24 the wait falls
                    // anywhere from 19 to 29 ticks.
                    this.stateTimer = this.meleePause - randomInt(this.meleePauseJitter);
                    super.action = -6;
                }
                super.sprite.nextFrame();
                return;
            }
            // Standing actions turn toward the player when far enough away, then run the sighting
            // checks without moving.
            case 2:
            case 3: {
                this.faceOpponent();
                if (super.dir == -1) {
                    this.updateMoveLeft();
                    return;
                }
                this.updateMoveRight();
                return;
            }
            case 9:
            case 10:
            case 26: {
                this.updateWalk();
                return;
            }
            // At the last frame the unit switches to falling and pendingState is cleared, so a
            // later action 17 won't move on to 11.
            case 11: {
                if (super.sprite.lastFrame) {
                    super.action = -1;
                    this.pendingState = -2;
                    return;
                }
                super.sprite.nextFrame();
                super.updateBounds();
                return;
            }
            case 12: {
                if (super.dir == -1) {
                    if (this.checkLeftCollision()) {
                        this.applyWaitAction();
                        super.sprite.play(super.action, super.dir = 1, false);
                        return;
                    }
                }
                else if (this.checkRightCollision()) {
                    this.applyWaitAction();
                    super.sprite.play(super.action, super.dir = -1, false);
                    return;
                }
                // Fires on frames 3, 5 and 7, so one pass of the shot animation can release up to
                // three projectiles.
                if (super.sprite.frameIndex == 3 || super.sprite.frameIndex == 5 || super.sprite.frameIndex == 7) {
                    this.fireProjectile();
                }
                if (super.sprite.lastFrame) {
                    super.sprite.play(3, super.dir, false);
                    // shotPauseJitter is the modulus here; the table never holds zero for it, and with
                    // shotPause 60 and shotPauseJitter 12 the wait ranges from 49 to 71 ticks.
                    this.stateTimer = this.shotPause - randomInt(this.shotPauseJitter);
                    super.action = -6;
                }
                super.sprite.nextFrame();
                return;
            }
            case 15:
            case 16: {
                if (super.sprite.activeFrame) {
                    // The flyer's direction argument is the opposite of dir: dir 1 passes -1, and
                    // every other dir passes 1.
                    if (super.dir == 1) {
                        final Enemy enemy = new Enemy();
                        enemy.initFlyer(super.x + super.sprite.pivotX, super.y + super.sprite.pivotY + 3, -1);
                        GameplayState.spawned.add(enemy);
                    }
                    else {
                        final Enemy enemy = new Enemy();
                        enemy.initFlyer(super.x + super.sprite.pivotX, super.y + super.sprite.pivotY + 3, 1);
                        GameplayState.spawned.add(enemy);
                    }
                }
                if (super.sprite.lastFrame) {
                    this.applyWaitAction();
                    super.sprite.play(super.action, super.dir, false);
                    // throwPauseJitter is zero in columns 0 to 6 of the table, so this call would divide
                    // by zero for those kinds; only kinds whose flyer attack is reachable may get
                    // here.
                    this.stateTimer = this.throwPause - randomInt(this.throwPauseJitter);
                    super.action = -6;
                    return;
                }
                super.sprite.nextFrame();
                return;
            }
            case 17: {
                super.x += super.sprite.moveX;
                super.updateBounds();
                if (super.sprite.moveX < 0) {
                    Unit.knockRight(GameplayState.props, this);
                }
                if (super.sprite.moveX > 0) {
                    Unit.knockLeft(GameplayState.props, this);
                }
                if (super.ground != null) {
                    if (super.ground.getRight() < super.right) {
                        this.setRight(super.ground.getRight());
                    }
                    if (super.ground.x > super.left) {
                        this.setLeft(super.ground.x);
                    }
                }
                super.y += super.sprite.moveY;
                super.updateBounds();
                // After frame 2 the unit falls 5 pixels a tick until groundRects holds it up; while it
                // hasn't landed the animation does not advance.
                if (super.sprite.frameIndex > 2) {
                    super.y += 5;
                    super.updateBounds();
                    if (!Unit.knockUp(GameplayState.groundRects, this)) {
                        super.updateBounds();
                        return;
                    }
                    ++super.y;
                }
                if (super.sprite.lastFrame) {
                    // knockDown sets pendingState to 11, so a knocked-down unit plays action 11
                    // next; otherwise it returns to falling.
                    if (this.pendingState == 11) {
                        super.sprite.play(super.action = 11, super.dir, false);
                        return;
                    }
                    this.applyWaitAction();
                    super.sprite.play(super.action, super.dir, false);
                    super.action = -1;
                    this.pendingState = -2;
                    return;
                }
                super.sprite.nextFrame();
                return;
            }
            case 20: {
                if (super.sprite.frameIndex > 2) {
                    // blink while falling
                    if ((super.sprite.frameIndex & 0x1) == 0x1) {
                        super.visible = false;
                    }
                    else {
                        super.visible = true;
                    }
                    super.y += 5;
                    super.updateBounds();
                    if (!Unit.knockUp(GameplayState.groundRects, this)) {
                        return;
                    }
                }
                // At the death animation's last frame the player gains energy. Kind 36 clears the
                // enemies and flag 3, the flag set in initialize, and is removed; other kinds use
                // up a respawn.
                if (super.sprite.lastFrame) {
                    super.visible = true;
                    GameplayState.player.addEnergy();
                    if (super.kind == 36) {
                        GameplayState.clearEnemies(true, false);
                        GameplayState.clearFlag(3);
                        EnemyList.removeFromNinjaCells(this);
                        super.action = -4;
                        return;
                    }
                    this.tickRespawn();
                    return;
                }
                // Reached only while the animation runs and the unit has landed or is still in
                // frames 0 to 2. It moves by the sprite's step, is pushed out of props and kept
                // within its ground, then settles on groundRects.
                super.x += super.sprite.moveX;
                super.sprite.nextFrame();
                super.updateBounds();
                if (super.sprite.moveX < 0) {
                    Unit.knockRight(GameplayState.props, this);
                }
                if (super.sprite.moveX > 0) {
                    Unit.knockLeft(GameplayState.props, this);
                }
                if (super.ground != null) {
                    if (super.ground.getRight() < super.right) {
                        this.setRight(super.ground.getRight());
                    }
                    if (super.ground.x > super.left) {
                        this.setLeft(super.ground.x);
                    }
                }
                super.y += super.sprite.moveY;
                super.updateBounds();
                Unit.knockUp(GameplayState.groundRects, this);
                ++super.y;
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Ignored during the hidden respawn wait and while the death animation plays. After a hit the
     * unit ignores damage for 3 ticks. For example, hp 6 hit for 2 leaves hp 4 and starts action
     * 17; a hit that brings hp to 0 or below starts action 20.
     */
    public void applyHit(final int damage, final boolean fromLeft) {
        if (super.action == -7) {
            return;
        }
        if (super.sprite.animId == 20) {
            return;
        }
        if (0 >= this.invulnTimer) {
            super.hp -= damage;
            this.invulnTimer = 3;
            if (0 >= super.hp) {
                super.action = 20;
            }
            else {
                super.action = 17;
                if (fromLeft) {
                    // fromLeft set means the hit came from the left, so the unit faces dir 1.
                    super.dir = 1;
                }
                else {
                    super.dir = -1;
                }
            }
            super.sprite.play(super.action, super.dir, false);
        }
    }

    /**
     * Delegates unchanged to applyHit.
     */
    public void hurt(final int damage, final boolean fromLeft) {
        this.applyHit(damage, fromLeft);
    }

    /**
     * Unlike applyHit, this ignores invulnTimer and always deals damage. On either outcome sprite
     * animation 20 is played, and it is played again at the end, restarting it. A surviving unit
     * enters action 17 with pendingState 11, so it moves on to action 11 when the animation ends.
     */
    public void knockDown(final int damage, final boolean fromLeft) {
        if (super.action == -5 || super.action == -7 || super.action == 20) {
            return;
        }
        if (super.sprite.animId == 20) {
            return;
        }
        super.hp -= damage;
        if (fromLeft) {
            super.dir = 1;
        }
        else {
            super.dir = -1;
        }
        if (0 >= super.hp) {
            if (super.action != 20) {
                if (super.sprite.animId == 20) {
                    super.action = 20;
                    return;
                }
                super.sprite.play(super.action = 20, super.dir, false);
                this.pendingState = 11;
            }
        }
        else {
            super.action = 17;
            super.sprite.play(20, super.dir, false);
            this.pendingState = 11;
        }
        super.sprite.play(20, super.dir, false);
    }

    /**
     * With invulnTimer at 0 or below, damage is dealt and invulnDuration restarts the timer, and
     * the action changes only if hp drops to 0 or below. While the timer runs, no damage is dealt;
     * instead the unit enters action -5 facing away from the hit side and plays overlay animation
     * 23.
     */
    public void stagger(final int damage, final boolean fromRight) {
        if (super.action == -5 || super.action == -7 || super.action == 20) {
            return;
        }
        if (0 >= this.invulnTimer) {
            super.hp -= damage;
            this.invulnTimer = this.invulnDuration;
            if (0 >= super.hp) {
                super.action = 20;
                super.sprite.play(20, super.dir, false);
                return;
            }
        }
        else {
            super.action = -5;
            if (!fromRight) {
                super.dir = 1;
            }
            else {
                super.dir = -1;
            }
            super.sprite.play(17, super.dir, false);
            super.overlay.play(23, 1, false);
        }
    }

    /**
     * Kind 36 and units already hidden, removed, dying or in actions 11, 39 or 40 are left alone.
     * Otherwise hp is set to -1 and action to 20. If animation 20 is already playing, the method
     * returns before the animation restarts and before noRespawn is applied.
     */
    public final void die(final boolean noRespawn) {
        if (super.kind == 36) {
            return;
        }
        switch (super.action) {
            case -7:
            case -4:
            case 11:
            case 20:
            case 39:
            case 40: {
                return;
            }
            default: {
                super.hp = -1;
                super.action = 20;
                if (super.sprite.animId == 20) {
                    return;
                }
                super.sprite.play(super.action, super.dir, false);
                if (noRespawn) {
                    // A forced kill with noRespawn set uses up the respawns, so tickRespawn removes the
                    // unit after the death animation.
                    this.respawns = -1;
                }
            }
        }
    }

    /**
     * The sprite plays the requested action, but action itself is set to -1 so the unit falls
     * first; the request is kept in nextAction. A new overlay player gets frame set 59 and starts
     * animation 23.
     */
    public final void setupState(final int action, final int dir, final boolean flash) {
        super.sprite.play(action, dir, flash);
        super.dir = dir;
        super.nextAction = action;
        super.action = -1;
        super.nextDir = 0;
        (super.overlay = new AnimationPlayer()).frameSet = SpriteCache.instance.getActionById(59, true);
        super.overlay.play(23, 1, false);
    }

    /**
     * Kinds outside 27 to 36 index outside stateTable's ten columns and throw. For example, kind
     * 36 reads column 9: hp 24, hitDamage 2, chaseRange 50, detectRange 120, shotRange 80,
     * diagReach 100 and starting animation 26. sprite must be assigned before setupState, which
     * plays on it.
     */
    public final void initialize(final int kind, final int x, final int y, final AnimationPlayer sprite) {
        if (kind == 36) {
            GameplayState.setFlag(3);
        }
        final int column = kind - 27;
        super.hp = Player.stateTable[0][column];
        this.hitDamage = Player.stateTable[1][column];
        this.throwPause = Player.stateTable[2][column];
        this.throwPauseJitter = Player.stateTable[3][column];
        this.chaseRange = Player.stateTable[4][column];
        this.meleePause = Player.stateTable[5][column];
        this.meleePauseJitter = Player.stateTable[6][column];
        this.detectRange = Player.stateTable[7][column];
        super.damage = Player.stateTable[8][column];
        this.shotRange = Player.stateTable[9][column];
        this.diagReach = Player.stateTable[10][column];
        this.shotPause = Player.stateTable[11][column];
        this.shotPauseJitter = Player.stateTable[12][column];
        super.sprite = sprite;
        super.x = x;
        super.y = y;
        this.setupState(Player.stateTable[13][column], 1, false);
        super.updateBounds();
        super.placement = 0;
        super.kind = kind;
    }

    static {
        // Runs once when the class loads; the constructor later raises shotSpeed to 8.
        random = new Random();
        shotSpeed = 5;
        // Fourteen rows of ten columns, one column per kind 27 to 36; rows map in order to hp,
        // hitDamage, throwPause, throwPauseJitter, chaseRange, meleePause, meleePauseJitter,
        // detectRange, damage, shotRange, diagReach, shotPause, shotPauseJitter and the starting
        // animation passed to setupState.
        stateTable = new int[][] { { 6, 6, 6, 6, 9, 9, 9, 9, 9, 24 }, { 1, 1, 1, 1, 1, 1, 1, 1, 1, 2 }, { 0, 0, 0, 0, 0, 0, 0, 72, 72, 84 }, { 0, 0, 0, 0, 0, 0, 0, 20, 24, 12 }, { 0, 40, 30, 30, 40, 30, 30, 0, 20, 50 }, { 24, 12, 12, 60, 24, 18, 18, 30, 24, 24 }, { 1, 1, 1, 1, 6, 6, 24, 6, 6, 6 }, { 0, 0, 0, 0, 0, 0, 0, 130, 130, 120 }, { 1, 1, 1, 1, 1, 1, 1, 0, 0, 2 }, { 80, 80, 80, 80, 80, 80, 80, 0, 0, 80 }, { 0, 120, 0, 120, 120, 120, 120, 0, 0, 100 }, { 60, 46, 60, 60, 48, 60, 48, 0, 0, 60 }, { 12, 12, 12, 12, 12, 24, 6, 1, 1, 12 }, { 9, 26, 3, 3, 3, 26, 3, 3, 2, 26 } };
    }
}
