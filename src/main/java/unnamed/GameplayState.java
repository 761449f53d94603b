/*
 * Runs one level of play as a state machine keyed on gameMode. switchOn resets the shared static
 * state, loads the map chosen from mission and stage, and enters the intro countdown. update and
 * paint then branch on gameMode each tick, and key events are routed the same way. Play runs in
 * mode 1: the player's x selects a map section whose unit lists are updated and drawn, and the
 * camera follows. Passing a checkpoint snapshots the level, a death (mode 2) restores that
 * snapshot after a countdown, and game over (3) or success (4, 7) leads to exitLevel and the menu.
 */
package unnamed;

import com.garmevo.terrix.Application.GMidlet;

import custom.TurtlesMidlet;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class GameplayState extends Widget {

  public GameplayState() {}

  public final boolean initialize() {
    return true;
  }

  public final void release() {}

  /**
   * The map comes from levelIndex = mission * 2 + stage. For example, mission 1 stage 1 gives 3,
   * which loads /l22 with goal flag 4 and the countdown timer. Indexes 4 and 5 fall to the default
   * branch and load no map.
   */
  public final boolean switchOn() {
    new SoundPlayer();
    setState(6);
    pendingGoals = 0;
    timerActive = false;
    Entity2.lockActive = false;
    // Both view sizes are the canvas size doubled, so a 240x320 canvas gives cellSize 480 and
    // viewHeight 640. cellSize is also the width of one map section in update.
    EnemyList.cellSize = GMidlet.canvas.getWidth();
    EnemyList.viewHeight = GMidlet.canvas.getHeight();
    EnemyList.cellSize <<= 1;
    EnemyList.viewHeight <<= 1;
    level = new EnemyList();
    playerSlots = new Player2[2];
    // Starts with a single checkpoint at x 0. Because the player's x is soon above 0, the first
    // checkpoint save happens on an early play tick.
    checkpoints = new int[] {0};
    checkpointIndex = 0;
    DialogueQueue.clearAll();
    Camera.halfScrollEnabled = true;
    Camera.setBackgroundColor(72498);
    leftBound = 0;
    rightBound = 10000000;
    levelIndex = TurtlesMidlet.mission * 2 + TurtlesMidlet.stage;
    mustDefeatAll = false;
    warningShown = false;
    switch (levelIndex) {
    default:
      break;

    case 0: // '\0'
      loadLevel("/l11", level);
      break;

    case 1: // '\001'
      loadLevel("/l12", level);
      break;

    case 2: // '\002'
      loadLevel("/l21", level);
      // Flag 4 puts bit 16 into pendingGoals. While any bit is set, update will not finish the
      // level; update clears this bit once the camera nears the map's right end.
      setFlag(4);
      // Only this level makes anyNinjaLeft scan for survivors before the level can end.
      mustDefeatAll = true;
      break;

    case 3: // '\003'
      loadLevel("/l22", level);
      setFlag(4);
      timerActive = true;
      timeLeft = 4320;
      // 4320 * 1000 / 12 = 360000, and update takes 100 off per tick, so this stage allows 3600
      // ticks before "Time Up!".
      timeLeft = timeLeft * 1000 / 12;
      break;

    case 6: // '\006'
      loadLevel("/l41", level);
      setFlag(4);
      Camera.halfScrollEnabled = false;
      break;

    case 7: // '\007'
      loadLevel("/l42", level);
      Camera.halfScrollEnabled = false;
      break;
    }
    // Index 7 uses track 3 and every other level uses track 2. resume and the respawn path in
    // update make the same choice.
    if (levelIndex == 7) {
      SoundPlayer.play(3);
    } else {
      SoundPlayer.play(2);
    }
    // 10000000 is past any reachable x and acts as the final checkpoint, so the scan in update
    // always has a value to compare against.
    addCheckpoint(10000000);
    // Sets minFrameTime to 83, the value update checks before it moves any unit other than the
    // player and the companion.
    enableFrameMode();
    messageIndex = 2;
    // The mission counts as failed until mode 4 or mode 7 clears this, so leaving early is
    // reported as a failure.
    TurtlesMidlet.missionFailed = true;
    // Intro: setState(8) starts a 50-count that update runs down before the first dialogue opens,
    // while the world keeps simulating.
    setState(8);
    SoundPlayer.reset();
    // -1 keeps the repeating "defeat every ninja" reminder off until the end check sets it to 480.
    messageTimer = -1;
    return true;
  }

  /**
   * Drops the level, layers, players, companion and sprites. frameCountdown is reset to its
   * initial 20.
   */
  public final void switchOff() {
    frameCountdown = 20;
    level = null;
    Camera.clearLayers();
    Camera.head = null;
    playerSlots = new Player2[2];
    companion = null;
    if (SpriteCache.instance != null)
      SpriteCache.instance.releaseAll();
    hud.release();
    DialogueQueue.clearAll();
    System.gc();
  }

  /**
   * setState(0) is refused during dialogue mode 5. Otherwise it resets the menu cursor and sets
   * GamePaused, and update returns to mode 1 once that flag is cleared.
   */
  public final void pause() {
    SoundPlayer.stop();
    Camera.clearMessage();
    setState(0);
  }

  /**
   * Music restarts only when the music option is on.
   */
  public final void resume() {
    if (TurtlesMidlet.music) {
      SoundPlayer.play(
          TurtlesMidlet.mission * 2 + TurtlesMidlet.stage == 7
              ? 3
              : 2);
    }
    if (gameMode == 5)
      return;
  }

  /**
   * Mode 0 sends keys to the pause menu and mode 1 to the players, with soft key 2 opening pause.
   * Modes 5 and 9 advance dialogue, and in mode 111 any key dismisses the message and resumes
   * play.
   */
  public final void keyPressed(int numericKey, int gameKey) {
    switch (gameMode) {
    default:
      break;

    case 0: // '\0'
      Camera.head.keyPressed(gameKey);
      break;

    case 1: // '\001'
      if (gameKey == GMidlet.GKEY_SOFTKEY2) {
        setState(0);
        break;
      }
      Player2.onKeyPressed(numericKey, gameKey);
      break;

    case 5: // '\005'
    case 9: // '\t'
      DialogueQueue.onKey(gameKey);
      break;

    case 111: // 'o'
      Camera.clearMessage();
      setState(1);
      break;
    }
  }

  /**
   * Releases are forwarded only during play. Releases in other modes are dropped.
   */
  public final void keyReleased(int numericKey, int gameKey) {
    switch (gameMode) {
    default:
      break;

    case 1: // '\001'
      Player2.onKeyReleased(numericKey, gameKey);
      break;
    }
  }

  /**
   * Returns false at once unless the level requires every ninja defeated. It then checks every
   * section, not just the current one.
   */
  private static boolean anyNinjaLeft() {

    if (!mustDefeatAll)
      return false;
    int size = EnemyList.ninjaCells.length;
    for (int i = size - 1; i >= 0; i--) {
      if (EnemyList.ninjaCells[i].size != 0)
        return true;
    }

    return false;
  }

  /**
   * Only modes 1 and 8 reach the simulation below the switch; every other mode does its own
   * countdown or transition and returns. Any exception ends the tick silently.
   */
  public final void update(int frameDelta) {
    try {
      // Runs in every mode, so modes 2, 3 and 4 leave 50 ticks after setState sets the countdown
      // to 50.
      frameCountdown--;
      switch (gameMode) {
      case 0: // '\0'
        if (!TurtlesMidlet.GamePaused) {
          setState(1);
        }
        return;
      case 1: // '\001'
        break;
      // Death: when the countdown expires, the checkpoint snapshot is restored and play resumes
      // with the level's music.
      case 2: // '\002'
        if (frameCountdown >= 0)
          return;
        restoreCheckpoint();
        Camera.clearMessage();
        setState(1);
        if (TurtlesMidlet.mission * 2 + TurtlesMidlet.stage == 7) {
          SoundPlayer.play(3);
        } else {
          SoundPlayer.play(2);
        }
        return;
      // Game over (3) and success (4) both return to the menu through exitLevel once their
      // countdown expires.
      case 3: // '\003'
        if (frameCountdown < 0) {
          exitLevel();
          Camera.clearMessage();
        }
        return;
      case 4: // '\004'
        if (frameCountdown >= 0)
          return;
        exitLevel();
        Camera.clearMessage();
        return;
      case 5: // '\005'
        if (!DialogueQueue.isActive()) {
          setState(1);
        }
        return;
      case 6: // '\006'
        return;
      // Mode 7 exits immediately and records the mission as not failed.
      case 7: // '\007'
        TurtlesMidlet.missionFailed = false;
        exitLevel();
        return;
      case 8: // '\b'
        // Mode 8 also loses one at the top of update, so it counts down twice per tick: the 50 set
        // by setState(8) lasts about 25 ticks before the first dialogue opens.
        if (--frameCountdown < 0) {
          DialogueQueue.show(0);
          setState(5);
        }
        break;
      case 9: // '\t'
        if (!DialogueQueue.isActive()) {
          setState(4);
        }
        return;
      default:
        return;
      }
      // Counts only during play. After 480 play ticks the reminder is shown again in mode 111 and
      // the timer restarts at 480.
      if (messageTimer >= 0) {
        messageTimer--;
        if (messageTimer == 0) {
          messageTimer = 480;
          setState(111);
          Camera.showMessage("You must defeat",
              "each and every",
              "ninja you encounter",
              "on your way.");
        }
      }
      // The HUD shows the value before the tick's 100 is taken off. When it drops below 0, the
      // death message becomes "Time Up!" (index 3).
      if (timerActive) {
        hud.setTime(timeLeft);
        timeLeft -= 100;
        if (timeLeft < 0) {
          messageIndex = 3;
          setState(2);
        }
      }
      int section;
      // Section is player.x divided by cellSize, capped to the last section; with cellSize 480, x
      // 1000 gives section 2. The lists below become references to that section's cells.
      if ((section = player.x / EnemyList.cellSize) >= EnemyList.groundCells.length) {
        section = EnemyList.groundCells.length - 1;
      }
      groundRects = EnemyList.groundCells[section];
      props = EnemyList.propCells[section];
      traps = EnemyList.trapCells[section];
      ninjas = EnemyList.ninjaCells[section];
      shots = EnemyList.shotCells[section];
      // Units move only in the 83 frame mode; with 166 only the player and companion advance.
      // Ninjas update first and shots last.
      if (GameScreen.minFrameTime == 83) {
        for (int i = 0; i < ninjas.size; i++) {
          ((Unit) ninjas.get(i)).update();
        }

        for (int i = 0; i < props.size; i++) {
          ((Unit) props.get(i)).update();
        }

        for (int i = 0; i < spawned.size; i++) {
          ((Unit) spawned.get(i)).update();
        }

        for (int i = 0; i < traps.size; i++) {
          ((Unit) traps.get(i)).update();
        }

        for (int i = 0; i < shots.size; i++) {
          ((Shot) shots.get(i)).update();
        }

      }
      player.update();
      // Advances past every checkpoint the player has crossed, saving at each one. For example,
      // with {0, 2000, 10000000}, index 0 and x 2100, the loop saves twice and stops at the
      // sentinel.
      for (int i = checkpointIndex; i < checkpoints.length; i++) {
        if (player.x > checkpoints[checkpointIndex] &&
            checkpointIndex < checkpoints.length) {
          checkpointIndex++;
          saveCheckpoint();
        }
      }

      if (companion != null) {
        companion.update();
      }
      updateCamera();
      int endReached = 0;
      // Near the right end (within 75 of maxCameraX), the lock is released and the end counts as
      // reached. The exceptions are a ninja in the current section beyond maxCameraX - 120, or
      // level 3 with the player still short of x 3040.
      if (Camera.scrollX > EnemyList.maxCameraX - 75) {
        Entity2.lockActive = false;
        endReached = 1;
        for (int i = 0; i < ninjas.size; i++) {
          if (((Player) ninjas.get(i)).x > EnemyList.maxCameraX - 120) {
            endReached = 0;
          }
        }

        clearFlag(4);
        if (levelIndex == 3 && player.x < 3040) {
          endReached = 0;
        }
      }
      // The level finishes only when the end is reached and no goal bits remain. Once the warning
      // has been shown, this path neither ends the level nor repeats the warning.
      if (endReached == 0 ||
          pendingGoals != 0 ||
          warningShown)
        return;
      // With no ninja left, or when the level does not require it, mode 9 plays the closing
      // conversation and update then moves to mode 4.
      if (!anyNinjaLeft()) {
        setState(9);
        return;
      }
      // Otherwise the warning appears and both scroll bounds are opened so the player can go back
      // for the survivors.
      setState(111);
      Camera.showMessage("You must defeat",
          "each and every",
          "ninja you encounter",
          "on your way.");
      warningShown = true;
      messageTimer = 480;
      setLeftBound(0);
      setRightBound(100000000, null);

      return;
    } catch (Exception exception) {
      return;
    }
  }

  /**
   * Play and intro draw the world shifted down 37 pixels, leaving the top band for the HUD. Props
   * are drawn first and the player last, so the player appears on top.
   */
  public final void paint(Graphics g) {
    switch (gameMode) {

    case 0: // '\0'
      try {
        Camera.head.paintMenu(g);
      } catch (Exception ignored) {
      }
      break;

    case 1: // '\001'
    case 8: // '\b'
      try {
        Camera.setOffset(0, 37);
        Camera.head.paint(g);
      } catch (Exception exception1) {
        exception1.printStackTrace();
      }
      // Must match the 37 given to Camera.setOffset so units line up with the background. It is
      // undone before the HUD draws.
      g.translate(0, 37);
      for (int i = 0; i < props.size; i++) {
        ((Unit) props.get(i)).draw(g);
      }

      for (int i = 0; i < spawned.size; i++) {
        ((Unit) spawned.get(i)).draw(g);
      }

      for (int i = 0; i < traps.size; i++) {
        ((Unit) traps.get(i)).draw(g);
      }

      for (int i = 0; i < shots.size; i++) {
        ((Shot) shots.get(i)).draw(g);
      }

      for (int i = 0; i < ninjas.size; i++) {
        ((Unit) ninjas.get(i)).draw(g);
      }

      if (companion != null) {
        companion.draw(g);
      }
      player.draw(g);
      player.paintEffect(g);
      // The player's animation is stepped here, so it advances per painted frame and only while
      // the player is alive.
      if (player.alive) {
        player.advanceAnimation();
      }
      // Rain appears only on the timed level, the only one that sets timerActive.
      if (timerActive) {
        drawRain(g);
      }
      g.translate(0, -37);
      if (hud != null) {
        hud.setLives(lives);
        hud.paint(g);
      }
      break;

    case 2: // '\002'
      try {
        Camera.head.paint(g);
      } catch (Exception ignored) {
      }
      break;

    case 3: // '\003'
      try {
        Camera.head.paint(g);
      } catch (Exception exception) {
        exception.printStackTrace();
      }
      break;

    case 4: // '\004'
      try {
        Camera.head.paint(g);
      } catch (Exception ignored) {
      }
      break;

    case 5: // '\005'
    case 9: // '\t'
      DialogueQueue.render(g);
      break;

    case 6: // '\006'
    case 7: // '\007'
      break;

    // A message screen shows the background and HUD without any units.
    case 111: // 'o'
      try {
        Camera.head.paint(g);
        if (hud != null) {
          hud.paint(g);
        }
      } catch (Exception ignored) {
      }
      break;

    default:
      break;
    }
  }

  /**
   * Ensures an empty sprite cache, streams the map into obj through Camera.load, adjusts two
   * actions' tile bounds, and then derives the camera limits. For example, mapWidth 5000 with
   * cellSize 480 gives maxCameraX 4519.
   */
  private void loadLevel(String path, Object obj) {
    try {
      if (SpriteCache.instance == null) {
        new SpriteCache();
      } else {
        SpriteCache.instance.releaseAll();
      }
      InputStream inputstream = getClass()
          .getResourceAsStream(path);
      try {
        Camera.load(inputstream, obj);
        try {
          inputstream.close();
        } catch (Exception ignored) {
        }
        // With these arguments, action 15's part bounds get left +6; action 37's get top +12 and
        // bottom -6, with left and right unchanged.
        shiftTiles(15, 0, 6, 0, 0, true);
        shiftTiles(37, 0, 0, -6, 6, true);
      } catch (OutOfMemoryError outofmemoryerror) {
      }
      EnemyList.maxCameraX = EnemyList.mapWidth - EnemyList.cellSize - 1;
      EnemyList.maxCameraY = EnemyList.mapHeight - EnemyList.viewHeight - 1;
      Camera.scrollX = 0;
    } catch (Exception exception) {
      exception.printStackTrace();
    }
  }

  public static void setLeftBound(int bound) {
    leftBound = bound;
  }

  /**
   * A bound below leftBound collapses to leftBound. The HUD warning blinks only when the bound
   * grows for a wave other than lastLockWave while no reminder timer is running.
   */
  public static void setRightBound(int bound, Entity2 wave) {
    if (bound < leftBound) {
      rightBound = leftBound;
      return;
    }
    if (bound > rightBound &&
        lastLockWave != wave &&
        wave != null &&
        messageTimer < 0) {
      RaceHud.startWarningBlink();
    }
    rightBound = bound;
  }

  /**
   * The vertical target centres the player. The horizontal target is the midpoint with an active
   * escorting companion, or otherwise a point 40 ahead in the facing direction; with cellSize 480,
   * x 1000 facing right targets 800. scrollX then moves halfway each tick, so from 100 it goes
   * 450, then 625.
   */
  private static void updateCamera() {

    Camera.scrollY = player.y - (GameScreen.canvasHeight >> 1);

    if (companion != null) {

      if ((companion.active) && (companion.isEscort())) {
        cameraX = (player.x + companion.x - EnemyList.cellSize + 20);

        cameraX /= 2;
      } else {
        cameraX = (player.x - (EnemyList.cellSize >> 1)
            + (player.getDirection() == -1 ? -40 : 40));
      }
    } else {
      cameraX = (player.x - (EnemyList.cellSize >> 1)
          + (player.getDirection() == -1 ? -40 : 40));
    }
    Camera.scrollX = ((cameraX + Camera.scrollX) / 2);

    // Only one horizontal clamp applies per tick, checked in order: left bound, right bound, then
    // map end.
    if (Camera.scrollX < leftBound) {
      Camera.scrollX = leftBound;
    } else if (Camera.scrollX > rightBound) {
      Camera.scrollX = rightBound;
    } else if (Camera.scrollX > EnemyList.maxCameraX) {
      Camera.scrollX = EnemyList.maxCameraX;
    }
    if (Camera.scrollY < 0) {
      Camera.scrollY = 0;
    } else if (Camera.scrollY > EnemyList.maxCameraY) {
      Camera.scrollY = EnemyList.maxCameraY;
    }
    if (Camera.scrollY < 0) {
      Camera.scrollY = 0;
    } else if (Camera.scrollY > EnemyList.maxCameraY) {
      Camera.scrollY = EnemyList.maxCameraY;
    }
    if (--shakeIndex >= 0)
      Camera.scrollY += shakeOffsets[shakeIndex] * 4;
  }

  /**
   * Slot 0 holds the main player and becomes the active player whenever it is filled. The HUD is
   * rebuilt on every call.
   */
  public static void setPlayer(Player2 turtle, boolean isMain) {
    playerSlots[isMain ? 0 : 1] = turtle;
    if (playerSlots[0] != null) {
      player = playerSlots[0];
    } else {
      player = playerSlots[1];
    }
    refreshHud();
  }

  private static void refreshHud() {
    if (hud != null) {
      hud.release();
    }

    // The last argument is true only on level index 3, the timed stage.
    hud = new RaceHud(player.kind, GameScreen.canvasWidth, GameScreen.canvasHeight,
        player.startingHealth,
        TurtlesMidlet.mission * 2 + TurtlesMidlet.stage == 3);

    hud.showIcon = canSwapPlayers();
  }

  /**
   * True only when both slots are filled with different players and the slot that is not currently
   * active is alive.
   */
  public static boolean canSwapPlayers() {
    Player2 first;
    if ((first = playerSlots[0]) == null)
      return false;
    Player2 second;
    if ((second = playerSlots[1]) == null)
      return false;
    if (first == player) {
      if (!second.alive)
        return false;
    } else if (!first.alive)
      return false;
    if (first == second)
      return false;
    return true;
  }

  /**
   * If slot 1 is empty it is filled from slot 0, but the local second is still null, so the call
   * ends in a death. Otherwise the other slot becomes active and takes the outgoing player's saved
   * position.
   */
  public static void swap(boolean dropIn) {
    try {
      Player2 first = playerSlots[0];
      Player2 second;
      if ((second = playerSlots[1]) == null) {
        playerSlots[1] = playerSlots[0];
      }
      if (first == null || second == null) {
        setState(2);
      } else {
        if (first == player) {
          player = playerSlots[1];
          player.restoreSavedPosition(playerSlots[0]);
        } else {
          player = playerSlots[0];
          player.restoreSavedPosition(playerSlots[1]);
        }
        if (!playerSlots[1].alive &&
            !playerSlots[0].alive) {
          messageIndex = 2;
          // If both are dead while an active escort companion is present, the death shows
          // messages[4] instead of messages[2].
          if (companion != null && companion.isEscort() && companion.active) {
            messageIndex = 4;
          }
          setState(2);
        }
        if (dropIn) {
          // With dropIn set, the new player enters 320 above the saved position in state 40.
          player.y -= 320;
          player.changeState(40);
        }
        refreshHud();
      }
    } catch (Exception exception) {
      return;
    }
  }

  /**
   * Only starts the active player's swap-out; nothing happens when a swap is not possible.
   */
  public static void requestSwap() {
    if (!canSwapPlayers())
      return;
    player.startSwapOut();
    return;
  }

  /**
   * Lives are capped at 3.
   */
  public static void addLife() {
    lives++;
    if (lives > 3) {
      lives = 3;
    }
  }

  // Ten short random diagonal streaks across the screen.
  private static void drawRain(Graphics g) {
    int y = 0;
    g.setColor(111, 133, 166);
    for (int i = 0; i < 10; i++) {
      int x = Math.abs(random.nextInt() % GameScreen.canvasWidth);
      y = Math.abs(random.nextInt() % GameScreen.canvasHeight);
      int len = Math.abs(random.nextInt() % 15);
      g.drawLine(x, y, x + len, y - len);
    }

  }

  public static void enableFrameMode() {
    GameScreen.minFrameTime = 83;
  }

  public static void disableFrameMode() {
    GameScreen.minFrameTime = 166;
  }

  /**
   * Sets shakeIndex to length minus i, and updateCamera reads the table downward one entry per
   * tick. setShake(12) sets 10, then ticks read entries 9 to 0, giving offsets of -4, 4, -4, 4,
   * -8, 8 and so on.
   */
  public static void setShake(int i) {
    shakeIndex = shakeOffsets.length - i;
  }

  /**
   * Requires a loaded level, because SpriteCache.instance is used without a null check. Mode 6 is
   * set first so later ticks and paints do nothing while the level is torn down.
   */
  public static void exitLevel() {

    setState(6);
    TurtlesMidlet.GamePaused = false;
    SpriteCache.instance.releaseAll();
    Camera.clearLayers();
    Camera.head = null;
    SpriteCache.instance = null;
    EnemyList.clearCells();
    props.clear();
    groundRects.clear();
    traps.clear();
    spawned.clear();
    ninjas.clear();
    shots.clear();

    GMidlet.activateState(TurtlesMidlet.STATE_MENU, true);
  }

  /**
   * Central mode switch. Modes 2, 3 and 4 set gameMode themselves and return early; every other
   * value falls through to the final assignment.
   */
  public static void setState(int newState) {
    switch (newState) {
      case 0:
        if (gameMode == 5)
          return;
        Camera.head.menuIndex = 0;
        TurtlesMidlet.GamePaused = true;
        break;
      case 2:
        // Example: with 1 life the count drops to 0, game over begins, and lives is refilled to 3
        // for the next game. Both paths still wait 50 ticks and play sound 4.
        if (!TurtlesMidlet.unlimitedLives)
          lives--;
        if (lives < 1) {
          setState(3);
          lives = 3;
        } else {
          gameMode = newState;
          Camera.showMessage(messages[messageIndex][0],
              messages[messageIndex][1], messages[messageIndex][2],
              messages[messageIndex][3]);
        }
        TurtlesMidlet.missionFailed = true;
        frameCountdown = 50;
        SoundPlayer.play(4);
        return;
      case 3:
        TurtlesMidlet.missionFailed = true;
        frameCountdown = 50;
        gameMode = newState;
        Camera.showMessage(messages[1][0], messages[1][1],
            messages[1][2], messages[1][3]);
        return;
      case 4:
        TurtlesMidlet.missionFailed = false;
        frameCountdown = 50;
        gameMode = newState;
        SoundPlayer.play(5);
        Camera.showMessage(messages[0][0], messages[0][1],
            messages[0][2], messages[0][3]);
        return;
      case 8:
        frameCountdown = 50;
        break;
      case 9:
        // Opens the last conversation; update switches to success once the dialogue closes.
        DialogueQueue.show(DialogueQueue.lastConversationIndex());
        break;
      default:
        break;
    }
    gameMode = newState;
  }

  /**
   * With keepHarmless set, ninjas are left alone. Otherwise killAll kills every ninja in the
   * current section, and without it only those within 150 horizontally of the player die. Spawned
   * kinds 18, 47 and 60 are always removed, scanning backward so removals skip nothing.
   */
  public static void clearEnemies(boolean killAll, boolean keepHarmless) {
    if (!keepHarmless) {
      for (int i = 0; i < ninjas.size; i++) {
        Player ninja = (Player) ninjas.get(i);
        if (killAll) {
          ninja.die(true);
          continue;
        }
        if (Math.abs(ninja.x - player.x) < 150) {
          ninja.die(false);
        }
      }

    }

    for (int i = spawned.size - 1; i > -1; i--)
      switch (((Unit) spawned.get(i)).kind) {
        case 18: 
          spawned.remove(i);
          break;

        case 47: 
          spawned.remove(i);
          break;

        case 60: 

          spawned.remove(i);
          break;
      }
  }

  /**
   * Uses addition, so setting a bit that is already set carries into the next bit: 16 + 16 gives
   * 32, which clearFlag(4) leaves in place.
   */
  public static void setFlag(int flag) {
    pendingGoals += bitMasks[flag];
  }

  public static void clearFlag(int flag) {
    // -1 - mask equals the bitwise complement, so flag 4 ands with -17 and clears only bit 16.
    pendingGoals &= -1 - bitMasks[flag];
  }

  /**
   * Calls suspend(true) on every unit in every section and on the spawned list, saves both players
   * and the companion, and copies the camera, bounds, goal bits and time left for
   * restoreCheckpoint.
   */
  private static void saveCheckpoint() {
    savedUnits.clear();

    for (int j = 0; j < EnemyList.ninjaCells.length; j++) {
      ObjectList group = EnemyList.ninjaCells[j];
      for (int k = 0; k < group.size; k++) {
        ((Player) group.get(k)).suspend(true);
      }
    }
    for (int i = 0; i < EnemyList.propCells.length; i++) {
      ObjectList group = EnemyList.propCells[i];
      for (int j = 0; j < group.size; j++) {
        ((Unit) group.get(j)).suspend(true);
      }
    }
    for (int i = 0; i < EnemyList.trapCells.length; i++) {
      ObjectList group = EnemyList.trapCells[i];
      for (int j = 0; j < group.size; j++) {
        ((Unit) group.get(j)).suspend(true);
      }
    }
    ObjectList group = spawned;
    for (int i = 0; i < group.size; i++) {
      ((Unit) group.get(i)).suspend(true);
    }

    if (playerSlots[0] != null) {
      playerSlots[0].saveCheckpointState();
    }
    if (playerSlots[1] != null) {
      playerSlots[1].saveCheckpointState();
    }

    if (companion != null) {
      companion.saveState();
    }
    savedCameraX = Camera.scrollX;
    savedCameraY = Camera.scrollY;
    savedLeftBound = leftBound;
    savedRightBound = rightBound;
    savedFlagBits = pendingGoals;
    savedTimeLeft = timeLeft;
  }

  private static void restoreCheckpoint() {
    // Levels 2 through 6 start with flag 4 set, so it is set again on restore before the saved
    // flag bits overwrite pendingGoals.
    if (levelIndex > 1 && levelIndex < 7) {
      setFlag(4);
    }
    // Ninjas are kept here, so this only removes spawned units of the three listed kinds.
    clearEnemies(false, true);
    for (int i = 0; i < savedUnits.size; i++) {
      ((Unit) savedUnits.get(i)).reset(true);
    }
    if (playerSlots[0] != null) {
      playerSlots[0].restoreState();
    }
    if (playerSlots[1] != null) {
      playerSlots[1].restoreState();
    }
    // Slot 0 becomes active again whichever player was active at death.
    player = playerSlots[0];
    refreshHud();
    if (companion != null) {
      companion.restoreState();
    }
    Camera.scrollX = savedCameraX;
    // cameraX is synced too, so the next camera ease starts from the restored position rather than
    // pulling from the old target.
    cameraX = savedCameraX;
    Camera.scrollY = savedCameraY;
    leftBound = savedLeftBound;
    rightBound = savedRightBound;
    pendingGoals = savedFlagBits;
    timeLeft = savedTimeLeft;
    enableFrameMode();
  }

  /**
   * Copies the list into an array one longer, appends x, and makes one forward pass of adjacent
   * swaps, which carries the largest value to the end. In switchOn, {0} becomes {0, 10000000}.
   */
  public static void addCheckpoint(int x) {
    int limit = checkpoints.length;
    int temp[] = new int[limit + 1];
    for (int i = 0; i < limit; i++)
      temp[i] = checkpoints[i];
    temp[limit] = x;
    checkpoints = temp;
    for (int i = 0; i < checkpoints.length - 1; i++) {
      if (checkpoints[i] > checkpoints[i + 1]) {
        int swap = checkpoints[i];
        checkpoints[i] = checkpoints[i + 1];
        checkpoints[i + 1] = swap;
      }
    }

  }

  /**
   * Returns silently when the cache has no such action. Otherwise it walks two levels of parts and
   * changes each non-null bounds in place.
   */
  private static void shiftTiles(int action, int oldX, int newX, int oldY,
      int newY, boolean search) {
    Frame actionFrame;
    if ((actionFrame = SpriteCache.instance.getActionById(action,
        search)) == null) {
      return;
    }
    for (int i = 0; i < actionFrame.parts.length; i++) {
      Frame frame;
      if ((frame = actionFrame.parts[i]) != null) {
        for (int j = 0; j < frame.parts.length; j++) {
          Frame part;
          if ((part = frame.parts[j]) != null && part.bounds != null) {
            part.bounds.left += -oldX + newX;
            part.bounds.right += oldX;
            part.bounds.top += -oldY + newY;
            part.bounds.bottom += oldY;
          }
        }
      }
    }
  }

  /**
   * Indexed by flag number, so flag n stands for bit 2 to the power n.
   */
  private static final int[] bitMasks = { 1, 2, 4, 8, 16 };

  /**
   * Rows are chosen by messageIndex or fixed in setState. Null lines are passed to showMessage
   * unchanged.
   */
  public static final String messages[][] = {
        { "Mission", "Successful", null, null },
        { "GAME OVER", null, null, null },
        { "Mission", "Failed", null, null },
        { "Mission", "Failed", "Time Up!", null },
        { "Mission", "Failed!", "April O'Neil", "Captured!" },
  };
  /**
   * Chosen before setState(2): 2 for a plain death, 3 for time up, 4 for a captured escort.
   */
  public static int messageIndex = 2;

  /**
   * Read from high index to low, so the nonzero shakes come in the last ticks of a shake.
   */
  private static final byte[] shakeOffsets = {
        1, -1, 1, -1,
        2, -2, 1, -1,
        1, -1, 0, 0,
        0, 0, 0, 0,
        0, 0, 0, 0,
        0, 0 };
  public static boolean warningShown;
  public static boolean mustDefeatAll;
  /**
   * -1 means off; otherwise it is the number of play ticks left before the reminder is shown
   * again.
   */
  private static int messageTimer;

  private static int levelIndex = 0;
  private static int cameraX = 0;

  /**
   * The saved fields are the checkpoint snapshot, written by saveCheckpoint and read back by
   * restoreCheckpoint.
   */
  private static int savedCameraX;

  private static int savedCameraY;

  private static int savedLeftBound;

  private static int savedRightBound;

  private static int savedFlagBits;

  private static int savedTimeLeft;

  /**
   * Tick count for the timed modes 2, 3, 4 and 8.
   */
  private static int frameCountdown = 20;

  public static int lives = 3;
  /**
   * -1 or below means no shake is in progress.
   */
  private static int shakeIndex = -1;

  private static Random random = new Random();

  /**
   * 0 pause menu, 1 play, 2 death, 3 game over, 4 success, 5 dialogue, 6 idle, 7 immediate exit, 8
   * intro, 9 closing dialogue, 111 message.
   */
  private static int gameMode = 6;

  private static boolean timerActive = false;

  /**
   * Counts down by 100 per play tick and is shown on the HUD.
   */
  private static int timeLeft = 0;

  /**
   * Scroll limits applied in updateCamera before the map's own maximum.
   */
  private static int leftBound = 0;

  private static int rightBound = 10000000;

  /**
   * Compared in setRightBound but never assigned here.
   */
  public static Entity2 lastLockWave;

  /**
   * Checkpoints are x positions, kept ending with the 10000000 sentinel; checkpointIndex counts
   * how many the player has passed.
   */
  public static int checkpoints[] = { 0 };

  public static int checkpointIndex = 0;

  public static EnemyList level = null;

  /**
   * During play, props, groundRects, traps, ninjas and shots point at the current section's cells
   * in EnemyList. spawned and savedUnits are lists of their own.
   */
  public static ObjectList props = new ObjectList();

  public static ObjectList groundRects = new ObjectList();

  public static ObjectList traps = new ObjectList();

  public static ObjectList spawned = new ObjectList();

  public static ObjectList ninjas = new ObjectList();

  public static ObjectList shots = new ObjectList();

  public static ObjectList savedUnits = new ObjectList();

  /**
   * Stays null until the first setPlayer.
   */
  public static RaceHud hud = null;

  /**
   * Goal bits that must all be cleared before the end check can finish the level.
   */
  public static int pendingGoals = 0;

  public static Player2 player = new Player2();

  /**
   * Slot 0 is the main player and slot 1 the swap partner.
   */
  public static Player2 playerSlots[] = new Player2[2];
  public static Boss companion = null;
}
