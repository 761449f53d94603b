/*
 * Runs one player-controlled fighter as a state machine: the action field holds the current state
 * number and dir the facing, and each setState call also restarts the matching sprite animation.
 * The static onKeyPressed and onKeyReleased handlers only raise flags in two shared eight-slot
 * arrays. update consumes those flags first, then applies vertical and horizontal movement, camera
 * clamping and ground snapping. When the sprite reaches its last frame, update runs
 * handleStateTick, then handles energy drain, hit detection and combo timers, and finally pushes
 * energy and health to the HUD. initTurtle must run before the first update, and
 * GameplayState.player must already be set when it does.
 */
package unnamed;

import com.garmevo.terrix.Application.GMidlet;

import custom.TurtlesMidlet;

import javax.microedition.lcdui.Graphics;

public final class Player2
extends Unit {
    /**
     * Ticks left in the second-hit combo window; update decrements it every tick and only a
     * positive value counts. A hit landed during action 0 sets it to 20, and while it is positive
     * the attack key in state 3 starts action 29.
     */
    private int secondHitWindow = 0;
    /**
     * Set to 20 by a hit landed during action 29 while secondHitWindow is still positive; while it
     * is positive the attack key in state 3 starts action 30. Both windows are set to -1 when
     * action 30 ends.
     */
    private int knockDownWindow = 0;
    /**
     * Per-kind tables indexed by the turtle kind given to initTurtle, so only kinds 0 to 3 are
     * valid. drainByKind becomes drainAmount, the energy cost; the others become the hit strengths
     * passed to enemies.
     */
    private static final int[] healthByKind = new int[]{10, 10, 8, 12};
    private static final int[] hitPowerByKind = new int[]{2, 2, 1, 2};
    private static final int[] secondHitPowerByKind;
    private static final int[] knockDownPowerByKind;
    private static final int[] drainByKind;
    /**
     * Slots: 0 left, 1 right, 2 up, 3 down, 4 fire, 5 soft key, 6 num1, 7 num3. The array is
     * static, so whichever instance runs update consumes the flags.
     */
    private static boolean[] queuedKeyPresses;
    /**
     * Only slots 0, 1 and 7 are ever raised, because onKeyReleased maps only left, right and num3.
     */
    private static boolean[] queuedKeyReleases;
    /**
     * Kept between 0 and 100: addEnergy caps it at 100, and every drain floors it at 0.
     */
    private int energy = 0;
    /**
     * Static, so the stand spot is shared by all instances; setState writes it on entering state 2
     * or 3, and restoreSavedPosition reads it.
     */
    private static int lastStandX;
    private static int lastStandY;
    /**
     * Written by saveCheckpointState and read back by restoreState.
     */
    private int checkpointX;
    private int checkpointY;
    private int maxHealth;
    private int checkpointDir;
    private int startEnergy;
    /**
     * Counts down during draining actions. Energy drains only when the value was below 0 before
     * the decrement, after which it resets to 1. Starting from 1 the ticks run 1 to 0, 0 to -1,
     * then a drain at -1, so energy drains every third tick.
     */
    private int drainTimer = 0;
    private int drainAmount = 1;
    public boolean alive = true;
    /**
     * Set to 10 by resetInvuln and decremented on every update, so it can go negative. While it is
     * positive, damage is ignored and the sprite flickers.
     */
    private int invulnFrames = 0;
    private int hitPower = 1;
    private int secondHitPower = 2;
    private int knockDownPower = 3;
    public int startingHealth = 1;
    /**
     * Set to 3 by a left or right press and decremented at the end of each update. A second press
     * in the same direction can therefore be seen only during the next two ticks.
     */
    private int doubleTapTimer = 0;
    /**
     * Set only when kind 2 enters action 6 from state 3; shouldTurnBack reads it.
     */
    private boolean blocking = false;
    /**
     * World coordinates of the latest hit, x at index 0 and y at index 1, from
     * Collision.overlapCenter.
     */
    private int[] hitPoint;
    private boolean showHitEffect;
    /**
     * Static and shared by all instances; it stays null if loading in initTurtle fails, and
     * paintEffect checks for that.
     */
    private static AnimationPlayer effectSprite;

    static {
        secondHitPowerByKind = new int[]{2, 2, 2, 3};
        knockDownPowerByKind = new int[]{3, 3, 2, 4};
        drainByKind = new int[]{4, 12, 4, 10};
        queuedKeyPresses = new boolean[]{false, false, false, false, false, false, false, false};
        queuedKeyReleases = new boolean[]{false, false, false, false, false, false, false, false};
        lastStandX = 0;
        lastStandY = 0;
    }

    /**
     * Spot -1 or 1 probes 96 px to that side, 3 probes above, 4 below. The spot is free only when
     * no props unit touches the box and the box does overlap groundRects.
     */
    private boolean isSpotFree(int spot) {
        // The box is 10 px wide and centred on x. Example: with x 200 and spot 1, box.x is 200 - 5
        // + 96 = 291, so the box covers 291 to 301.
        Collision box = new Collision();
        switch (spot) {
            case -1: 
            case 1: {
                box.x = this.x - 5 + spot * 96;
                box.width = 10;
                box.y = this.y - 10;
                // Height is this unit's width, measured from 10 px above y.
                box.height = this.getWidth();
                break;
            }
            case 3: {
                box.x = this.x - 5;
                box.width = 10;
                // Spans from y - 108 to y - 80, a 28 px strip above the unit.
                box.y = this.y - 80 - 28;
                box.height = 28;
                break;
            }
            case 4: {
                box.x = this.x - 5;
                box.width = 10;
                // Spans from y + 86 to y + 114, a 28 px strip below the unit.
                box.y = this.y + 114 - 28;
                box.height = 28;
            }
        }
        // Any overlap with a props unit fails at once, before ground is checked.
        for (int i = 0; i < GameplayState.props.size; ++i) {
            if (!Collision.overlaps(box, (Unit)GameplayState.props.get(i))) continue;
            return false;
        }
        return Collision.overlaps(box, GameplayState.groundRects);
    }

    public final void addEnergy() {
        // Each call adds 8 up to the cap: 96 plus 8 gives 104, which is cut back to 100.
        this.energy += 8;
        if (this.energy > 100) {
            this.energy = 100;
        }
    }

    public static boolean isEnabled() {
        return true;
    }

    /**
     * A null box never blocks. Touching any props unit always blocks. Otherwise it blocks only
     * when the box edge passes the unit edge on the side given by dir and side matches dir.
     */
    private static boolean isBlockedBy(int dir, int side, Collision box, Unit unit) {
        if (null == box) {
            return false;
        }
        // This tests the unit itself against props, not the box, so contact with a prop blocks in
        // every direction.
        if (unit.bumpInto(GameplayState.props, unit)) {
            return true;
        }
        if (dir == -1) {
            // Facing left blocks when the unit's left edge has passed the box's left edge; when
            // side does not match, the result is false without checking the other edge.
            if (box.x > unit.left) {
                if (side == -1) {
                    return true;
                }
                return false;
            }
        } else if (box.getRight() < unit.right) {
            if (side == 1) {
                return true;
            }
            return false;
        }
        return false;
    }

    // Returns true when the step is blocked; otherwise moves the unit by its frame offset.
    public static boolean tryStep(int dir, int side, Collision box, Unit unit) {
        boolean blocked = true;
        // Both edges are checked by calling with dir and then -dir, so the step is blocked by a
        // prop, or by either box edge on the side the unit faces.
        if (!Player2.isBlockedBy(dir, side, box, unit) && !Player2.isBlockedBy(-dir, side, box, unit)) {
            unit.x += unit.sprite.moveX;
            blocked = false;
        }
        return blocked;
    }

    @Override
    public final void draw(Graphics graphics) {
        super.draw(graphics);
    }

    @Override
    public final void update() {
        int i = 0;
        // Queued input runs before movement, so a state change takes effect in the same tick.
        while (i < queuedKeyPresses.length) {
            if (queuedKeyPresses[i]) {
                this.handleKeyPress(i);
                // Each flag is cleared once handled, so a press acts only once, however long the
                // key is held.
                queuedKeyPresses[i] = false;
            }
            if (queuedKeyReleases[i]) {
                this.handleKeyRelease(i);
                queuedKeyReleases[i] = false;
            }
            ++i;
        }
        // Gravity: 20 px per tick when the animation supplies no vertical offset, except in the
        // listed actions, which move only by moveY.
        if (super.sprite.moveY == 0 && this.action != 6 && this.action != 30 && this.action != 7 && this.action != 8 && this.action != 40 && this.action != 39 && this.action != 4) {
            this.y += 20;
        } else {
            this.y += super.sprite.moveY;
        }
        // Bounds are refreshed after each position change so the following collision tests use
        // current edges.
        this.updateBounds();
        // When blocked during action 6, kind 0 falls back to state 3 while other kinds keep moving
        // by moveX.
        if (Player2.tryStep(1, this.dir, super.ground, this) && this.action == 6) {
            if (this.kind == 0) {
                this.setState(3, this.getDirection());
            } else {
                this.x += super.sprite.moveX;
            }
        }
        // Keeps x between scrollX + 20 and scrollX + cellSize - 30. Example: with scrollX 100 and
        // cellSize 240, x is held in 120 to 310.
        if (this.x > Camera.scrollX + EnemyList.cellSize - 30) {
            this.x = Camera.scrollX + EnemyList.cellSize - 30;
        } else if (this.x < Camera.scrollX + 20) {
            this.x = Camera.scrollX + 20;
        }
        this.updateBounds();
        if (this.action != 6 && this.action != 7 && this.action != 8 && this.action != 30 && this.action != 40 && this.action != 39 && this.action != 4) {
            // Snapping is skipped in the same actions that ignore gravity, so those moves are not
            // pulled back to the ground.
            super.snapToGround();
        }
        this.updateBounds();
        if (super.sprite.lastFrame) {
            // State changes that wait for an animation to end happen here, and bounds are
            // refreshed because the new state may move or resize the unit.
            this.handleStateTick();
            this.updateBounds();
        }
        --this.invulnFrames;
        if (this.invulnFrames > 0) {
            // Visible on even counts only, for example hidden at 9 and shown at 8, which gives a
            // blink every other tick.
            this.visible = this.invulnFrames % 2 == 0;
        } else {
            this.visible = true;
        }
        // Kind 1 pays only the upfront cost when it starts action 6 and has no drain over time.
        if (this.kind != 1) {
            if ((this.action == 6 || this.action == 27 || this.action == 22) && this.drainTimer-- < 0) {
                if (this.energy > 0) {
                    this.energy -= this.drainAmount;
                    if (this.energy < 0) {
                        this.energy = 0;
                    }
                }
                this.drainTimer = 1;
            }
            if (this.kind == 3) {
                if (this.action == 6 && super.sprite.frameIndex == 2) {
                    // Kind 3 spawns a projectile on frame 2 of action 6 and on frame 4 of action
                    // 27.
                    this.throwSai();
                } else if (this.action == 27 && super.sprite.frameIndex == 4) {
                    this.throwSai();
                }
            }
        }
        // Combo window: a hit during action 0 opens secondHitWindow for 20 ticks, and a hit during
        // 29 inside that window opens knockDownWindow. The attack key in state 3 then picks 30, 29
        // or 0 from these timers.
        if ((this.action == 0 || this.action == 1 || this.action == 5 || this.action == 29 || this.action == 30) && this.collideWithTargets()) {
            if (this.secondHitWindow > 0 && this.action == 29) {
                this.knockDownWindow = 20;
            } else if (this.action == 0) {
                this.secondHitWindow = 20;
            }
        }
        // At full energy the HUD gets 0 on even invulnFrames values; invulnFrames drops every
        // tick, so the bar blinks.
        if (this.energy == 100 && this.invulnFrames % 2 == 0) {
            GameplayState.hud.setEnergy(0);
        } else {
            GameplayState.hud.setEnergy(this.energy);
        }
        GameplayState.hud.setHealth(this.hp);
        // These timers are decremented every tick without a floor, because only positive values
        // are tested.
        --this.secondHitWindow;
        --this.knockDownWindow;
        --this.doubleTapTimer;
    }

    public final void advanceAnimation() {
        // Action 22 holds its current frame, so it ends only through energy running out or a key
        // release.
        if (this.action != 22) {
            super.sprite.nextFrame();
        }
    }

    private boolean collideWithTargets() {
        boolean collided = false;
        // Damage is dealt only on frames marked active in the animation.
        if (!super.sprite.activeFrame) {
            return false;
        }
        Collision box = this.getHitBox();
        for (int i = 0; i < GameplayState.ninjas.size; ++i) {
            // Every entry of ninjas must be a Player or this cast throws.
            Player enemy = (Player)GameplayState.ninjas.get(i);
            if (Collision.overlaps(box, enemy)) {
                this.showHitEffect = true;
                this.hitPoint = Collision.overlapCenter(box, enemy);
                if (this.action == 30) {
                    // The flag is true when this player stands to the left of the enemy. Action 30
                    // knocks down, 29 uses secondHitPower, and every other action uses hitPower.
                    enemy.knockDown(this.knockDownPower, this.x < enemy.x);
                } else {
                    enemy.applyHit(this.action == 29 ? this.secondHitPower : this.hitPower, this.x < enemy.x);
                }
                collided = true;
            }
        }
        // props units are hit only when they lie in front of the facing direction, and these hits
        // never set collided, so they cannot open a combo window.
        for (int i = 0; i < GameplayState.props.size; ++i) {
            Unit obj = (Unit)GameplayState.props.get(i);
            if (this.dir == 1 && this.x < obj.x) {
                if (Collision.overlaps(box, obj)) {
                    this.showHitEffect = true;
                    this.hitPoint = Collision.overlapCenter(box, obj);
                    obj.applyHit(this.hitPower, true);
                    continue;
                }
                continue;
            }
            // Mirror of the branch above for facing left: the prop must lie to the left and
            // overlap the box.
            if (this.dir != -1 || this.x <= obj.x || !Collision.overlaps(box, obj)) continue;
            this.showHitEffect = true;
            this.hitPoint = Collision.overlapCenter(box, obj);
            obj.applyHit(this.hitPower, false);
        }
        // An escorting companion is never struck.
        if (GameplayState.companion != null && !GameplayState.companion.isEscort() && Collision.overlaps(box, GameplayState.companion)) {
            this.showHitEffect = true;
            this.hitPoint = Collision.overlapCenter(box, GameplayState.companion);
            if (this.action == 30) {
                GameplayState.companion.handleImpact(this.knockDownPower, this.x < GameplayState.companion.x);
            } else {
                GameplayState.companion.handleImpactFlag(this.action == 29 ? this.secondHitPower : this.hitPower, this.x < GameplayState.companion.x);
            }
            collided = true;
        }
        // True when a ninja or the companion was struck this tick; update uses it to open the
        // combo windows.
        return collided;
    }

    public final void takeHitFront(int damage, boolean attackerRight) {
        // The attacker side is ignored, and all three directional entries share takeDamage.
        this.takeDamage(damage);
    }

    public final void takeHitBack(int damage, boolean attackerRight) {
        this.takeDamage(damage);
    }

    public final void takeHitSide(int damage, boolean attackerRight) {
        this.takeDamage(damage);
    }

    public final void takeDamage(int damage) {
        // Hits are ignored while downed, during the special and swap actions, and during hit
        // reaction 17, so a reaction cannot be interrupted by another hit.
        if (this.action == 20 || this.action == 4 || this.action == 7 || this.action == 8 || this.action == 40 || this.action == 39 || this.action == 17) {
            return;
        }
        if (this.invulnFrames > 0) {
            return;
        }
        // Invulnerability restarts before damage is applied, even when the unlimitedHealth flag
        // keeps hp unchanged.
        this.resetInvuln();
        if (!TurtlesMidlet.unlimitedHealth) {
            this.hp -= damage;
        }
        if (this.hp <= 0) {
            // Death is not final here; when state 20 ends, handleStateTick checks hp again.
            this.setState(20, this.getDirection());
            return;
        }
        // Hits taken in actions 2, 10, 1 or 27 play reaction 18, which returns to state 2 when it
        // ends; any other hit plays 17, which returns to state 3.
        if (this.action == 2 || this.action == 10 || this.action == 1 || this.action == 27) {
            this.setState(18, this.dir);
            return;
        }
        this.setState(17, this.dir);
    }

    /**
     * Always knocks down (state 20) even when hp stays positive; handleStateTick decides death.
     * ground must be set. The fall direction depends on whether the player is within 30 px of the
     * ground edge.
     */
    public final void takeEnemyHit(int damage, boolean attackerRight) {
        if (this.invulnFrames > 0) {
            return;
        }
        if (this.action == 20 || this.action == 4 || this.action == 7 || this.action == 8 || this.action == 40 || this.action == 39) {
            return;
        }
        this.resetInvuln();
        if (!TurtlesMidlet.unlimitedHealth) {
            this.hp -= damage;
        }
        if (attackerRight) {
            // Example: the attacker is on the right, ground.x is 100 and x is 120. diff is 20,
            // inside the 30 px margin, so the player falls facing -1; at x 200 the player falls
            // facing 1.
            int diff = this.x - super.ground.x;
            if (diff > -30 && diff < 30) {
                this.setState(20, -1);
            } else {
                this.setState(20, 1);
            }
        } else {
            // Mirror case measured from the ground's right edge.
            int diff = super.ground.getRight() - this.x;
            if (diff > -30 && diff < 30) {
                this.setState(20, 1);
            } else {
                this.setState(20, -1);
            }
        }
    }

    /**
     * Only a push from behind can turn the unit, and only while blocking or on frame 3 of
     * action 0 or 1 for kind 1.
     */
    public final boolean shouldTurnBack(int otherX, int pushDir) {
        if (this.dir == -1) {
            // Facing left and pushed rightward from the left means the push comes from behind.
            if (pushDir > 0 && otherX < this.x) {
                if (this.blocking) {
                    return true;
                }
                if (this.kind == 1 && super.sprite.frameIndex == 3 && (this.action == 0 || this.action == 1)) {
                    return true;
                }
            }
        } else if (pushDir < 0 && otherX > this.x) {
            if (this.blocking) {
                return true;
            }
            if (this.kind == 1 && super.sprite.frameIndex == 3 && (this.action == 0 || this.action == 1)) {
                return true;
            }
        }
        return false;
    }

    private void setState(int state, int newDir) {
        this.action = state;
        this.dir = newDir;
        // Every state change restarts the animation for the new state and facing.
        super.sprite.play(state, newDir, false);
        if (state == 3 || state == 2) {
            // Records the last spot where the player stood in state 2 or 3.
            this.recordPosition();
        }
    }

    public static void onKeyPressed(int numericKey, int gameKey) {
        // Both codes are checked, so one event can raise up to two slots.
        switch (gameKey) {
            case GMidlet.GKEY_LEFT: {
                queuedKeyPresses[0] = true;
                break;
            }
            case GMidlet.GKEY_RIGHT: {
                queuedKeyPresses[1] = true;
                break;
            }
            case GMidlet.GKEY_UP: {
                queuedKeyPresses[2] = true;
                break;
            }
            case GMidlet.GKEY_DOWN: {
                queuedKeyPresses[3] = true;
                break;
            }
            case GMidlet.GKEY_FIRE: {
                queuedKeyPresses[4] = true;
                break;
            }
            case GMidlet.GKEY_SOFTKEY1: {
                queuedKeyPresses[5] = true;
            }
        }
        // num1 fills slot 6 and num3 fills slot 7.
        switch (numericKey) {
            case GMidlet.GKEY_NUM1: {
                queuedKeyPresses[6] = true;
                break;
            }
            case GMidlet.GKEY_NUM3: {
                queuedKeyPresses[7] = true;
            }
        }
    }

    private void handleKeyPress(int slot) {
        // Input is ignored while downed or during special and swap actions, and while there is no
        // ground.
        if (this.action == 20 || this.action == 4 || this.action == 40 || this.action == 39 || this.action == 7 || this.action == 8) {
            return;
        }
        if (super.ground == null) {
            return;
        }
        switch (slot) {
            case 0: 
            // Left gives -1 and right gives 1.
            case 1: {
                int dirValue = 1;
                if (slot == 0) {
                    dirValue = -1;
                }
                // From actions 2, 10 or 1 a direction press moves into 10 rather than 9.
                if (this.action == 2 || this.action == 10 || this.action == 1) {
                    this.setState(10, dirValue);
                } else if (this.kind == 0 && this.energy > 0 && this.doubleTapTimer > 0 && this.getDirection() == dirValue) {
                    this.setState(6, dirValue);
                } else {
                    this.doubleTapTimer = 3;
                    this.setState(9, dirValue);
                }
                return;
            }
            case 2: {
                if (this.action == 2) {
                    this.setState(11, this.getDirection());
                } else if (this.isSpotFree(3) && this.action == 3) {
                    this.setState(7, this.getDirection());
                }
                return;
            }
            case 3: {
                // From state 2 with free space below the player enters 8; any other state drops
                // into 2.
                if (this.action == 2 && this.isSpotFree(4)) {
                    this.setState(8, this.getDirection());
                } else {
                    this.setState(2, this.getDirection());
                }
                return;
            }
            case 4: {
                // In 2 or 10 fire enters 1; in 1 it does nothing; in 3 the combo timers choose 30,
                // then 29, then 0; all other states ignore it.
                if (this.action != 2 && this.action != 10 && this.action != 1) {
                    if (this.action == 3) {
                        if (this.knockDownWindow > 0) {
                            this.setState(30, this.getDirection());
                        } else if (this.secondHitWindow > 0) {
                            this.setState(29, this.getDirection());
                        } else {
                            this.setState(0, this.getDirection());
                        }
                        return;
                    }
                } else if (this.action != 1) {
                    this.setState(1, this.getDirection());
                    return;
                }
                return;
            }
            case 5: {
                // A swap can be requested only while in state 3 or 2 and not paused.
                if ((this.action == 3 || this.action == 2) && !TurtlesMidlet.GamePaused) {
                    GameplayState.requestSwap();
                }
                return;
            }
            case 6: {
                // Needs full energy and empties it. Frame mode stays off until action 4 ends, when
                // handleStateTick turns it back on and clears enemies.
                if ((this.action == 3 || this.action == 2) && this.energy >= 100) {
                    this.setState(4, this.getDirection());
                    this.energy = 0;
                    GameplayState.disableFrameMode();
                    GameplayState.setShake(5);
                }
                return;
            }
            case 7: {
                // The cost is paid upfront from 2 or 3 and floored at 0. Kind 1 needs a free spot
                // 96 px ahead in its facing direction, and kind 3 uses action 27 from state 2.
                if (this.energy > 0) {
                    if (this.action == 2) {
                        if (this.kind == 1) {
                            if (!this.isSpotFree(this.dir)) {
                                return;
                            }
                            this.setState(6, this.getDirection());
                        } else if (this.kind == 3) {
                            this.setState(27, this.getDirection());
                        } else {
                            this.setState(6, this.getDirection());
                        }
                        this.energy = Math.max(0, this.energy - this.drainAmount);
                        return;
                    }
                    if (this.action == 3) {
                        if (this.kind == 1) {
                            if (!this.isSpotFree(this.dir)) {
                                return;
                            }
                            this.setState(6, this.getDirection());
                        } else {
                            this.setState(6, this.getDirection());
                        }
                        this.energy = Math.max(0, this.energy - this.drainAmount);
                        if (this.kind == 2) {
                            this.blocking = true;
                        }
                        return;
                    }
                }
            }
        }
    }

    private void handleStateTick() {
        // Runs when an animation ends and when a direction key is released in 9 or 10.
        switch (this.action) {
            case 4: {
                this.setState(3, this.getDirection());
                GameplayState.enableFrameMode();
                GameplayState.clearEnemies(false, false);
                break;
            }
            case 22: {
                // Action 22 loops until energy reaches 0.
                if (this.energy > 0) break;
                this.setState(3, this.getDirection());
                this.blocking = false;
                break;
            }
            case 2: {
                break;
            }
            case 1: 
            case 18: {
                this.setState(2, this.getDirection());
                break;
            }
            case 30: {
                // Both windows close after the knock-down, so the next combo starts from action 0.
                this.secondHitWindow = -1;
                this.knockDownWindow = -1;
                this.setState(3, this.getDirection());
                break;
            }
            case 6: {
                // Kind 0 keeps action 6 going while num3 or a direction is held and energy
                // remains.
                if (this.kind == 0 && (GMidlet.isKeyPressed(GMidlet.GKEY_NUM3) || GMidlet.isKeyPressed(GMidlet.GKEY_LEFT) || GMidlet.isKeyPressed(GMidlet.GKEY_RIGHT)) && this.energy > 0) break;
                // Kind 2 keeps action 6 while fire is held and energy remains; otherwise it moves
                // on to 22.
                if (this.kind == 2 && GMidlet.isKeyPressed(GMidlet.GKEY_FIRE) && this.energy > 0) break;
                if (this.kind == 2) {
                    this.setState(22, this.getDirection());
                    break;
                }
                this.setState(3, this.getDirection());
                this.blocking = false;
                break;
            }
            case 27: {
                this.blocking = false;
                this.setState(2, this.getDirection());
                break;
            }
            case 9: 
            case 26: {
                // Walking keeps looping while either direction key is held.
                if (GMidlet.isKeyPressed(GMidlet.GKEY_RIGHT) || GMidlet.isKeyPressed(GMidlet.GKEY_LEFT)) break;
                this.setState(3, this.getDirection());
                break;
            }
            case 10: {
                if (!GMidlet.isKeyPressed(GMidlet.GKEY_RIGHT) && !GMidlet.isKeyPressed(GMidlet.GKEY_LEFT)) {
                    this.setState(2, this.getDirection());
                }
                break;
            }
            case 20: {
                // A downed player with no hp is marked dead and GameplayState.swap(true) is
                // called.
                if (this.hp <= 0) {
                    this.alive = false;
                    GameplayState.swap(true);
                    break;
                }
                this.setState(3, this.getDirection());
                break;
            }
            case 39: {
                this.swapToPartner();
                break;
            }
            default: {
                this.setState(3, this.getDirection());
            }
        }
    }

    public static void onKeyReleased(int numericKey, int gameKey) {
        switch (gameKey) {
            case GMidlet.GKEY_LEFT: {
                queuedKeyReleases[0] = true;
                break;
            }
            case GMidlet.GKEY_RIGHT: {
                queuedKeyReleases[1] = true;
            }
        }
        switch (numericKey) {
            case GMidlet.GKEY_NUM3: {
                queuedKeyReleases[7] = true;
            }
        }
    }

    private void handleKeyRelease(int slot) {
        switch (slot) {
            case 1: 
            case 0: {
                // Releasing a direction in 9 or 10 runs the end-of-state step at once, which stops
                // the move unless the other direction key is still held.
                if (this.action != 10 && this.action != 9) break;
                this.handleStateTick();
                break;
            }
            case 7: {
                // Kind 2 leaves 6 or 22 as soon as num3 is released.
                if (this.kind != 2 || this.action != 6 && this.action != 22) break;
                this.setState(3, this.getDirection());
                this.blocking = false;
            }
        }
    }

    public final int getDirection() {
        return this.dir;
    }

    public final void initTurtle(int kind, AnimationPlayer sprite) {
        super.sprite = sprite;
        // setState runs before kind is assigned, and it records the start position as the last
        // stand spot.
        this.setState(3, 1);
        this.x = 50;
        this.y = 224;
        this.placement = 2;
        this.kind = kind;
        // Energy starts at 50. saveCheckpointState reads GameplayState.player, which must already be
        // set.
        this.startingHealth = this.hp = healthByKind[kind];
        this.maxHealth = this.hp;
        this.drainAmount = drainByKind[kind];
        this.hitPower = hitPowerByKind[kind];
        this.secondHitPower = secondHitPowerByKind[kind];
        this.knockDownPower = knockDownPowerByKind[kind];
        try {
            // Action 77 from the shared cache supplies the hit effect frames.
            Frame effectFrame = SpriteCache.instance.getActionById(77, true);
            effectSprite = new AnimationPlayer();
            effectSprite.frameSet = effectFrame;
            effectSprite.playWithFlash(3, 1, false, false);
        }
        catch (Exception exception) {
            // the hit effect is optional; play on without it
        }
        this.energy = 50;
        this.startEnergy = this.energy;
        this.blocking = false;
        this.saveCheckpointState();
    }

    private void recordPosition() {
        lastStandX = this.x;
        lastStandY = this.y;
    }

    public final void saveCheckpointState() {
        // Position comes from GameplayState.player, while the facing comes from this instance.
        this.checkpointX = GameplayState.player.x;
        this.checkpointY = GameplayState.player.y;
        this.checkpointDir = this.dir;
    }

    /**
     * Nothing is restored unless maxHealth is positive.
     */
    public final void restoreState() {
        this.hp = this.maxHealth;
        if (this.hp > 0) {
            this.alive = true;
            this.x = this.checkpointX;
            this.y = this.checkpointY;
            // Energy returns to startEnergy, which initTurtle sets to 50.
            this.energy = this.startEnergy;
            this.setState(3, this.checkpointDir);
            this.blocking = false;
        }
    }

    public final void restoreSavedPosition(Player2 previousPlayer) {
        // Uses the static stand spot, which any instance may have written last.
        this.x = lastStandX;
        this.y = lastStandY;
        this.setState(3, this.dir);
    }

    public final void changeState(int state) {
        this.setState(state, this.dir);
    }

    public final void startSwapOut() {
        // When state 39 ends, handleStateTick calls swapToPartner on that player.
        GameplayState.player.setState(39, this.dir);
    }

    /**
     * The swap comes first, so the position and state 40 go to whatever GameplayState.player
     * refers to after swap.
     */
    private void swapToPartner() {
        GameplayState.swap(false);
        GameplayState.player.x = this.x;
        GameplayState.player.y = this.y;
        GameplayState.player.setState(40, this.dir);
    }

    /**
     * Capped at maxHealth: with maxHealth 10, hp 7 plus 5 gives 10.
     */
    public final void addHealth(int amount) {
        // Negative amounts lower hp with no floor.
        this.hp += amount;
        if (this.hp > this.maxHealth) {
            this.hp = this.maxHealth;
        }
    }

    private void resetInvuln() {
        // Ten ticks of damage immunity and flicker, counted down in update.
        this.invulnFrames = 10;
    }

    private void throwSai() {
        Enemy enemy = new Enemy();
        // Spawns 3 px below the sprite pivot, moving in the player's facing direction, and is
        // added to GameplayState.spawned.
        enemy.initSai(this.x + super.sprite.pivotX, this.y + super.sprite.pivotY + 3, this.dir);
        GameplayState.spawned.add(enemy);
    }

    public final void paintEffect(Graphics graphics) {
        int[] point;
        if (this.showHitEffect) {
            if (effectSprite != null && (point = this.hitPoint) != null) {
                // World coordinates become screen coordinates by subtracting the camera scroll.
                effectSprite.draw(graphics, point[0] - Camera.scrollX, point[1] - Camera.scrollY);
            }
            // The flag is cleared after a single paint, so each hit shows the effect once.
            this.showHitEffect = false;
        }
    }
}
