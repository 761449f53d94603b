/*
 * Acts as a single level object whose behavior is chosen by kind: the enter methods and launch set
 * kind and its stats, and spawnAt or launch place it with a sprite. Each tick update runs a state
 * machine keyed on action: -4 leaves the prop cells, -3 is armed, 0 bursts into pieces, 21 moves
 * to its blast, and 32 explodes or releases an item. Hits pass through hurt and applyHit under a
 * shared cooldown. suspend and reset snapshot and restore position, hp and animation for
 * checkpoints, and kinds 63 and 42 use the Entity2 group behavior instead. left, right and top are
 * caches that updateBounds rebuilds from x, y and the sprite body.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Unit extends Entity2 implements Body {
  /**
   * Snapshot written by suspend and read back by reset.
   */
  public int savedX = 0;
  public int savedY = 0;
  public int savedHp = 0;
  public int savedAction = 0;
  public int savedDir = 0;
  public int savedFrameIndex = 0;
  public int savedAnim = 0;

  /**
   * 5 is set by spawnAt and launch and lets reset re-register the unit. 2 selects the shrunken box
   * in updateBounds.
   */
  public int placement = 0;

  public int kind = 0;
  /**
   * Drives the switch in update: -4 removed, -3 armed, 0 burst, 21 moving, 32 exploding, 33 after
   * a kind 15 blast.
   */
  public int action = 0;
  /**
   * -2 means no queued action, and applyWaitAction then falls back to 3.
   */
  public int nextAction = 0;
  public int nextDir = 0;
  public int dir = 0;
  public AnimationPlayer sprite = null;

  /**
   * Pickup created by enterSummon, enterCall, enterHeal or reset. It is handed to spawned on death
   * and then cleared, so it is released at most once.
   */
  private Enemy item = null;

  public boolean visible = true;

  public int hp = 3;
  public int damage = 2;
  public int range = 6;

  /**
   * Drawn only while action is -5, 30 right of and 30 above the unit.
   */
  public AnimationPlayer overlay = null;

  /**
   * Kinds 10, 62 and 57 keep no snapshot. For kind 57, reset therefore restores whatever the
   * fields last held.
   */
  public void suspend(final boolean forCheckpoint) {
    if (kind == 10 || kind == 62 || kind == 57) return;

    if (kind == 63 || kind == 42) {
      super.suspend(forCheckpoint);
      return;
    }
    if (null == sprite) return;

    savedX = x;
    savedY = y;
    savedHp = hp;
    savedAction = action;
    savedDir = dir;

    savedFrameIndex = sprite.frameIndex;
    savedAnim = sprite.animId;

    // Checkpoint suspends queue the unit in savedUnits, the same list a busy Entity2 group joins.
    if (forCheckpoint) GameplayState.savedUnits.add(this);
  }

  public void reset(final boolean forCheckpoint) {
    // Kind 62 keeps its live state across resets.
    if (kind == 62) return;
    if (kind == 63 || kind == 42) {
      super.reset(forCheckpoint);
      return;
    }
    x = savedX;
    y = savedY;
    hp = savedHp;
    action = savedAction;
    dir = savedDir;

    // frameIndex is written after play, so the saved frame is what remains.
    sprite.play(savedAnim, dir, false);
    sprite.frameIndex = savedFrameIndex;
    // The cached edges are stale after x and y change until this runs.
    updateBounds();
    // With forCheckpoint, units placed by spawnAt or launch (placement 5) are put back into their
    // lists. Summoning kinds also get a fresh item. Kind 57 only gets one once Enemy.lifeCollected
    // is set.
    if (forCheckpoint && placement == 5) switch (kind) {
    case 49:
    case 50:
      // Remove before add keeps the unit in spawned only once.
      GameplayState.spawned.remove(this);
      GameplayState.spawned.add(this);
      return;
    // Traps live in trap cells rather than prop cells, so they are re-registered there.
    case 15:
    case 10:
      EnemyList.removeFromTrapCells(this);
      EnemyList.addToTrapCells(this);
      return;
    // A fresh pickup is needed because the old one was handed to spawned when this unit died.
    case 56:

      EnemyList.removeFromPropCells(this);
      EnemyList.addToPropCells(this);
      item = new Enemy();
      item.initHealthPickup(x, y);

      return;

    case 61:

      EnemyList.removeFromPropCells(this);
      EnemyList.addToPropCells(this);
      item = new Enemy();
      item.initMissionItem(x, y);

      return;
    case 57:
      if (Enemy.lifeCollected) {
        EnemyList.removeFromPropCells(this);
        EnemyList.addToPropCells(this);
        item = new Enemy();
        item.initExtraLife(x, y);
      }

      return;

    // Other placed kinds are only re-registered in the prop cells.
    default:
      EnemyList.removeFromPropCells(this);
      EnemyList.addToPropCells(this);
      break;
    }
  }

  public Unit() {
    // cooldownTicks is static, so every new Unit sets it back to 7 for all units.
    cooldownTicks = 7;
  }

  /**
   * Kinds 10 and 15 use a fixed box 60 wide. Placement 2 shrinks the sprite box: bodyX 20 and bodyW
   * 30 give left x+18 and right x+42. The bottom edge is never set here.
   */
  public final void updateBounds() {
    // Example: a kind 10 unit at x 100, y 200 gets left 70, right 130 and top 170.
    if (kind == 10 || kind == 15) {
      left = x - 30;
      right = x + 30;
      top = y - 30;
    } else if (placement == 2) {
      // Integer division truncates, so bodyX 21 gives 18, the same as bodyX 20.
      left = x + sprite.bodyX * 9 / 10;
      right = x + sprite.bodyX * 9 / 10 + sprite.bodyW * 8 / 10;
      top = y + sprite.bodyY * 8 / 10 + 2;
    } else {
      // Example: bodyX 5 and bodyW 20 at x 100 give left 105 and right 125.
      left = x + sprite.bodyX;
      right = x + sprite.bodyX + sprite.bodyW;
      top = y + sprite.bodyY + 1;
    }
  }

  /**
   * Inverse of the default left formula, so left ends equal to the argument. With placement 2 or
   * kinds 10 and 15 it ends elsewhere.
   */
  public final void setLeft(final int left) {
    x = left - sprite.bodyX;
    updateBounds();
  }

  /**
   * Inverse of the default right formula, as in setLeft.
   */
  public final void setRight(final int right) {
    x = right - sprite.bodyX - sprite.bodyW;
    updateBounds();
  }

  /**
   * With the default branch, top ends one more than the argument. Example: setTop(50) with bodyY
   * -40 gives y 90 and top 51.
   */
  public final void setTop(final int top) {
    y = top - sprite.bodyY;
    updateBounds();
  }

  public final void setY(final int newY) {
    y = newY;
    updateBounds();
  }

  /**
   * Ticks left during which applyHit ignores damage. update counts it down.
   */
  public int cooldown = 0;

  public static int cooldownTicks = 7;

  public final int getLeft() {
    return left;
  }

  public final int getRight() {
    return right;
  }

  public int x = 0;
  public int y = 0;

  /**
   * Caches kept by updateBounds. Code that writes x or y directly must call it before reading
   * these.
   */
  public int left;
  public int top;
  public int right;

  public final int getX() {
    return x;
  }

  public final int getTop() {
    return top;
  }

  public final int getY() {
    return y;
  }

  /**
   * The arithmetic shift floors, so bodyY -41 adds -21.
   */
  public final int getCenterY() {
    return y + ((sprite.bodyY) >> 1);
  }

  /**
   * Returns bodyW as height and bodyH as width, swapped relative to the names.
   */
  public final int getHeight() {
    return sprite.bodyW;
  }

  public final int getWidth() {
    return sprite.bodyH;
  }

  /**
   * Shared scratch rectangle. getHitBox and the armed branches of update overwrite it, so a
   * returned hit box is only valid until the next such call.
   */
  public Collision bounds = new Collision();

  public final Collision getHitBox() {
    bounds.x = x + sprite.attackX;
    bounds.y = y + sprite.attackY;
    bounds.width = sprite.attackW;
    bounds.height = sprite.attackH;
    return bounds;
  }

  public Collision ground = null;

  /**
   * Only the first body that overlaps unit decides. The result is true when that body lies on the
   * side this unit faces: unit.x at or right of the body with dir -1, or left of it with dir 1. No
   * overlap gives false.
   */
  public final boolean bumpInto(final ObjectList list, final Unit unit) {
    int k = list.size;
    for (int i = 0; k > i; ++i) {
      Body body = (Body) list.get(i);
      if (Collision.overlaps(unit, body)) {
        if (unit.x >= body.getX()) {
          if (dir == -1) return true;
          return false;
        } else {
          if (dir == 1) return true;
          return false;
        }
      }
    }
    return false;
  }

  /**
   * Reaction to lying inside another unit's blast. Kinds 12 and 13 explode only from action 3,
   * kind 15 falls only while armed, and kinds 9, 56 and 57 go straight to -4, skipping the item
   * release in action 32.
   */
  public final void triggerByBlast() {
    switch (kind) {
    case 12:
    case 13:
      if (action == 3) {
        action = 32;
        sprite.play(action, 1, false);
      }
      break;
    case 9:
    case 56:
    case 57:
      action = -4;
      break;
    case 15:
      if (action == -3) {
        action = 21;
        sprite.play(action, 1, false);
      }
      break;
    case 61:
      action = 32;
      sprite.playWithFlash(action, dir, true, true);
      break;
    default:
      break;
    }

  }

  /**
   * Kinds 55 and 53 ignore hurt, so their branch in applyHit runs only when applyHit is called
   * directly.
   */
  public void hurt(final int damage, boolean fromLeft) {
    if (kind == 55) return;
    if (kind == 53) return;
    applyHit(damage, fromLeft);

  }

  public void applyHit(final int damage, final boolean fromLeft) {
    // A hit counts only when cooldown has run out and hp is still positive. Each counted hit
    // restarts cooldown, even for kinds without a case, which lose no hp.
    if (0 >= cooldown && 0 < hp) {
      cooldown = cooldownTicks;
      switch (kind) {
      case 9:
      case 56:
      case 57:
        hp -= damage;
        if (0 >= hp) {
          action = 32;
        }
        sprite.playWithFlash(action, dir, true, true);

        break;
      case 61:
        hp -= damage;
        if (0 >= hp) {
          action = 32;
        }
        sprite.playWithFlash(action, dir, true, true);

        break;

      case 53:
      case 55:
        hp -= damage;
        if (0 >= hp) {
          // Action 0 makes the next update burst the unit into pieces.
          action = 0;
          // The pieces in update's case 0 take this nextDir: 1 for a hit from the left, -1
          // otherwise.
          if (fromLeft) {
            nextDir = 1;
          } else {
            nextDir = -1;

          }
        }
        sprite.playWithFlash(action, dir, true, true);

        break;
      case 13:
      case 12:
        hp -= damage;
        if (0 >= hp) {
          action = 32;
          sprite.play(action, dir, false);
          GameplayState.setShake(13);
        } else if (2 >= hp) {
          sprite.play(action, dir, true);
        } else sprite.playWithFlash(action, dir, true, true);
        break;
      }
    }
  }

  /**
   * The hit box is stretched 20 upward: attackY -30 with height 30 becomes y-50 with height 50. It
   * reaches the player, props, other traps and ninjas.
   */
  public final void attackForward() {
    Collision hitBox = getHitBox();
    hitBox.height += 20;
    hitBox.y -= 20;
    // The flag is true when this unit is right of the player.
    if (Collision.overlaps(hitBox, GameplayState.player)) GameplayState.player.takeHitBack(damage, x > GameplayState.player.x);

    ObjectList list = GameplayState.props;
    for (int i = 0; i < list.size; i++) {
      Unit unit = (Unit) list.get(i);

      if (Collision.overlaps(hitBox, unit)) unit.triggerByBlast();
    }

    list = GameplayState.traps;
    for (int i = 0; i < list.size; i++) {
      Unit unit = (Unit) list.get(i);

      // The unit skips itself, since it may be in traps too.
      if (Collision.overlaps(hitBox, unit)) if (this != unit) unit.triggerByBlast();
    }

    list = GameplayState.ninjas;
    for (int i = 0; i < list.size; i++) {
      Player ninja = (Player) list.get(i);

      if (Collision.overlaps(hitBox, ninja)) {
        // Ninjas are knocked down with this unit's range. The flag is true when the ninja is to
        // the right.
        ninja.knockDown(range, x < ninja.x);
      }
    }

  }

  /**
   * Uses the unstretched hit box and leaves props alone. Ninjas are staggered rather than knocked
   * down.
   */
  public final void attackSide() {
    Collision hitBox = getHitBox();
    if (Collision.overlaps(hitBox, GameplayState.player)) GameplayState.player.takeHitFront(damage, x > GameplayState.player.x);

    ObjectList list = GameplayState.traps;
    for (int i = 0; i < list.size; i++) {
      Unit unit = (Unit) list.get(i);

      if (Collision.overlaps(hitBox, unit)) if (this != unit) unit.triggerByBlast();
    }
    list = GameplayState.ninjas;
    for (int i = 0; i < list.size; i++) {
      Player ninja = (Player) list.get(i);

      if (Collision.overlaps(hitBox, ninja)) {
        ninja.stagger(range, x > ninja.x);
      }
    }
  }

  public void update() {

    // Once cooldown reaches zero, kinds 12 and 13 under 3 hp call applyHit on themselves, which
    // restarts cooldown. With cooldownTicks 7 they lose 1 hp every 8 ticks: 2 becomes 1 becomes 0,
    // and they explode.
    if (cooldown > 0) --cooldown;
    else if (hp < 3)
      if (kind == 13 || kind == 12) applyHit(1, true);

    switch (action) {
    // Runs every tick the unit stays in -4.
    case -4:
      if (kind == 56) System.out.println("trafionaBB !!!");
      EnemyList.removeFromPropCells(this);
      return;
    case -3:

      switch (kind) {

      case 15:
        // Armed kind 15 checks a 12-wide column centered on x.
        bounds.x = x - 6;
        bounds.width = 12;
        // An upside-down kind 15 triggers on the player 80 above in action 6, or 80 below in actions 7
        // or 8. An upright one triggers on anything within 15 vertically.
        if (sprite.upsideDown) {
          if (GameplayState.player.kind == 0 && GameplayState.player.action == 6) {
            bounds.y = y - 80;
            bounds.height = 80;
            if (Collision.overlaps(bounds, GameplayState.player)) {
              action = 21;
              sprite.play(action, dir, false);
              return;
            }
          }

          bounds.y = y;
          bounds.height = 80;
          if (Collision.overlaps(bounds, GameplayState.player)) {
            if (GameplayState.player.action == 8 || GameplayState.player.action == 7) {
              action = 21;
              sprite.play(action, dir, false);
              return;
            }
          }
        } else {
          // The upright window spans y-15 to y+15.
          bounds.y = y - 15;
          bounds.height = 30;
          if (Collision.overlaps(bounds, GameplayState.player)) {
            action = 21;
            sprite.play(action, dir, false);
          } else {
            // Checked against the ninjas list only when the player is not in the window.
            if (Collision.overlaps(bounds, GameplayState.ninjas)) {
              action = 21;
              sprite.play(action, dir, false);
            }
          }
        }
        sprite.nextFrame();
        break;
      case 10:
        updateBounds();
        Collision tempBounds = getHitBox();
        // tempBounds is the same object as bounds, so the edits below narrow it in place. Width 40
        // shrinks by 5 per side to 30 for the player check, then to 20 for the ninjas.
        if (tempBounds.getRight() < 127) {
          bounds.x += 5;
          bounds.width -= 10;
          if (Collision.overlaps(tempBounds, GameplayState.player)) {
            GameplayState.player.takeEnemyHit(damage, x > GameplayState.player.x);
          }

          bounds.x += 5;
          bounds.width -= 10;
          ObjectList list = GameplayState.ninjas;
          for (int i = 0; i < list.size; i++) {
            Player ninja = (Player) list.get(i);
            if (Collision.overlaps(tempBounds, ninja)) {
              ninja.knockDown(range, x < ninja.x);
            }
          }
          // Rebuilds bounds and widens it 3 per side.
          getHitBox();
          bounds.x -= 3;
          bounds.width += 6;
        }
        sprite.nextFrame();
        break;
      default:
        break;
      }
      return;
    case 0:
      // burst into six falling pieces
      Frame f;
      // Kind 53 uses action 52 and kind 55 uses action 54. Any other kind in action 0 does nothing
      // here.
      if (kind == 53) f = SpriteCache.instance.getActionById(52, true);

      else if (kind == 55) f = SpriteCache.instance.getActionById(54, true);
      else return;
      // All six pieces share the frame, nextDir, damage and range. They differ only in offset and
      // their fourth argument.
      Enemy piece1 = new Enemy();
      piece1.initFalling(x - 7, y, nextDir, 9, f, damage, range);
      GameplayState.spawned.add(piece1);
      Enemy piece2 = new Enemy();
      piece2.initFalling(x + 10, y, nextDir, 7, f, damage, range);
      GameplayState.spawned.add(piece2);
      Enemy piece3 = new Enemy();
      piece3.initFalling(x - 7, y - 10, nextDir, 4, f, damage, range);
      GameplayState.spawned.add(piece3);
      Enemy piece4 = new Enemy();
      piece4.initFalling(x + 9, y - 10, nextDir, 3, f, damage, range);
      GameplayState.spawned.add(piece4);
      Enemy piece5 = new Enemy();
      piece5.initFalling(x + 2, y - 22, nextDir, 1, f, damage, range);
      GameplayState.spawned.add(piece5);
      Enemy piece6 = new Enemy();
      piece6.initFalling(x + 20, y - 15, nextDir, 0, f, damage, range);
      GameplayState.spawned.add(piece6);

      EnemyList.removeFromPropCells(this);

      return;
    // Moves by the sprite's per-frame offset until the last frame, then explodes with a shake.
    case 21:
      sprite.nextFrame();
      x += sprite.moveX;
      y += sprite.moveY;
      updateBounds();
      if (sprite.lastFrame) {

        action = 32;
        sprite.play(action, dir, false);
        GameplayState.setShake(13);
        return;
      }

      break;

    case 32:
      // Kinds 61, 9 and 56 release their item on death. Kind 57 does so only while lives is
      // below 3.
      if ((kind == 61) || (kind == 9) || (kind == 56)) {
        // The null check means the item is handed over only once. A kind 57 unit that dies while
        // lives is 3 or more leaves the prop cells and never releases it.
        if (null != item) {
          GameplayState.spawned.add(item);
          item = null;

        }
        EnemyList.removeFromPropCells(this);
        return;
      } else if (kind == 57) {
        if (null != item && GameplayState.lives < 3) {
          GameplayState.spawned.add(item);
          item = null;

        }
        EnemyList.removeFromPropCells(this);
        return;
      }

      // The attack runs on every tick of the explosion, so a target inside the box is tested each
      // frame.
      x += sprite.moveX;
      y += sprite.moveY;
      updateBounds();
      if (kind == 13) {
        attackSide();

      } else attackForward();

      // nextFrame is skipped on the last frame because the action changes there.
      if (sprite.lastFrame) {
        if (kind == 15) {
          action = 33;
          sprite.play(action, dir, false);
        } else {
          action = -4;
        }
        return;
      } else sprite.nextFrame();

      break;
    default:
      break;
    }

    return;
  }

  public void draw(final Graphics g) {

    if (!(null == sprite || !visible)) {
      try {
        // Exceptions are swallowed, so a failing sprite draw does not stop the rest of the frame.
        if (null != overlay && action == -5) overlay.draw(g, x + 30 - Camera.scrollX, y - 30 - Camera.scrollY);
        sprite.draw(g, x - Camera.scrollX, y - Camera.scrollY);
      } catch (Exception ex) {
      }
      // Coordinates are halved. The red part is hp>>1 wide over a 13-wide white bar, so hp 8 shows
      // 4 pixels.
      if (kind == 36) {
        // health bar
        g.setColor(0xFFFFFF);
        g.fillRect((x - Camera.scrollX >> 1) - 8, (top - Camera.scrollY >> 1) -2, 13, 1);

        g.setColor(0xFF0000);
        g.fillRect((x - Camera.scrollX >> 1) - 8, (top - Camera.scrollY >> 1) -2, hp >> 1, 1);
      }

    }
  }

  /**
   * Every overlapping body moves the unit so its left edge sits one past that body's right. Later
   * bodies in the list override earlier ones. The result is true when any body overlapped.
   */
  public static boolean knockRight(final ObjectList block, final Unit unit) {
    int k = block.size;
    boolean isColliding = false;

    for (int i = 0; i < k; i++) {
      Body body = (Body) block.get(i);
      if (Collision.overlaps(unit, body)) {
        unit.setLeft(body.getRight() + 1);
        isColliding = true;
      }
    }
    return isColliding;
  }

  /**
   * Mirror of knockRight: the right edge is placed one before each overlapping body's left.
   */
  public static boolean knockLeft(final ObjectList block, final Unit unit) {
    int k = block.size;

    boolean isColliding = false;
    for (int i = 0; i < k; i++) {
      Body body = (Body) block.get(i);
      if (Collision.overlaps(unit, body)) {
        unit.setRight(body.getLeft() - 1);
        isColliding = true;
      }
    }
    return isColliding;
  }

  /**
   * setTop adds its own 1 in the default branch, so top ends two below the body's y.
   */
  public static boolean knockDown(final ObjectList block, final Unit unit) {
    int k = block.size;
    boolean isColliding = false;

    for (int i = 0; i < k; i++) {
      Body body = (Body) block.get(i);
      if (Collision.overlaps(unit, body)) {
        unit.setTop(body.getY() + 1);
        isColliding = true;
        System.err.println(unit.x);

      }
    }
    return isColliding;
  }

  /**
   * The unit's y, its bottom reference, goes one above the body's top.
   */
  public static boolean knockUp(final ObjectList block, final Unit unit) {
    int k = block.size;
    boolean isColliding = false;

    for (int i = 0; i < k; i++) {
      Body body = (Body) block.get(i);
      if (Collision.overlaps(unit, body)) {
        unit.setY(body.getTop() - 1);
        System.err.println(unit.x);
        isColliding = true;
      }
    }
    return isColliding;
  }

  /**
   * Snaps the unit onto the first groundRects area it overlaps and starts its wait action. Nothing
   * changes when none overlaps.
   */
  public final void land() {
    ground = findGround();
    if (null != ground) {
      setY(ground.y);
      applyWaitAction();
      sprite.play(action, dir, false);
    }
  }

  /**
   * Same snap as land, but action and animation stay unchanged.
   */
  public final void snapToGround() {
    ground = findGround();
    if (null != ground) {
      setY(ground.y);
    }
  }

  /**
   * Returns the first overlapping area in list order, or null.
   */
  public final Collision findGround() {
    final int len = GameplayState.groundRects.size;
    for (int i = 0; i < len; i++) {
      Collision area = (Collision) GameplayState.groundRects.get(i);
      if (Collision.overlaps(area, this)) {
        return area;
      }
    }
    return null;
  }

  public final void applyWaitAction() {
    if (-2 != nextAction) {
      action = nextAction;
      // A nextDir of 0 keeps the current direction.
      if (0 != nextDir) dir = nextDir;

    } else {
      action = 3;
    }
  }

  /**
   * kind and stats are left untouched, so an enter method picks the behavior.
   */
  public final void spawnAt(final int px, final int py, final AnimationPlayer animator) {
    this.x = px;
    this.y = py;
    sprite = animator;
    placement = 5;
    action = 3;
    dir = 1;
    animator.play(action, dir, false);
    updateBounds();
  }

  /**
   * hp is not set here, so it stays at whatever value it already had.
   */
  public final void enterMelee() {
    kind = 10;
    action = -3;
    damage = 2;
    range = 4;
  }

  public final void enterDefend() {
    kind = 11;
  }

  public final void enterSkill1() {
    kind = 12;
    hp = 6;
    damage = 3;
    range = 6;
  }

  public final void enterSkill2() {
    kind = 13;
    hp = 6;
    damage = 1;
    range = 1;
  }

  public final void enterRun() {
    kind = 9;
    hp = 3;
  }

  public final void enterSummon() {
    kind = 56;
    item = new Enemy();
    item.initHealthPickup(x, y);
    hp = 3;
  }

  public final void enterCall() {
    kind = 57;
    item = new Enemy();
    item.initExtraLife(x, y);
    hp = 3;
  }

  public final void enterHeal() {
    kind = 61;
    item = new Enemy();
    item.initMissionItem(x, y);
    hp = 3;
  }

  /**
   * Identical to enterFaint.
   */
  public final void enterDead() {
    kind = 62;
    dir = -1;
    hp = 300;
  }

  public final void enterFaint() {
    kind = 62;
    dir = -1;
    hp = 300;
  }

  public final void enterStun() {
    kind = 55;
    hp = 8;
    damage = 0;
    range = 3;
  }

  public final void enterFall() {
    kind = 53;
    hp = 8;

    damage = 0;
    range = 3;
  }

  /**
   * When upright is false the sprite is upside down and placed bodyH+8 higher. The play call uses action 3,
   * while action stays -3.
   */
  public final void launch(int px, int py, AnimationPlayer animator, boolean upright) {
    this.x = px;
    this.y = py;
    sprite = animator;
    placement = 5;
    kind = 15;
    action = -3;
    dir = 1;
    nextDir = 1;
    if (upright) {
      sprite.upsideDown = false;
    } else {
      sprite.upsideDown = true;
      y -= sprite.bodyH + 8;
    }

    // Action 3 is played while action stays -3, so the armed state shows the idle animation.
    animator.play(3, 1, false);
    updateBounds();

    damage = 3;
    range = 6;

  }

}
