/*
 * Runs one race level of a vertically scrolling driving game as a screen widget, with all level
 * data held in static fields that other classes read and change. switchOn loads the level, sorts
 * the obstacle, vehicle and effect lists and starts a countdown, then update and paint run every
 * frame through a small state machine of gameplay, dialogue, checkpoint-restart, lost and passed
 * screens. The player drives toward smaller y, and objects move from pending to active lists as
 * they come near, then to finished lists once they fall behind. Checkpoints record a player
 * snapshot so restoreCheckpoint can move objects back into play, and a separating-axis test
 * decides collisions.
 */
package unnamed;

import com.garmevo.terrix.Application.GMidlet;

import custom.TurtlesMidlet;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Lifecycle and input methods act on the instance, but the lists, player, camera and HUD are
 * static, so every instance and every other class sees the same level data.
 */
public final class GameUtil extends Widget {

    /**
     * Set to 0 in switchOn and raised by one each time update records a checkpoint.
     */
    public static int checkpointsReached;
    /**
     * Width of the black bars drawn on both sides of the map when the screen is wider than 208
     * pixels; it is also the horizontal camera offset in that case.
     */
    public static int sideBarWidth = 25;
    public static int finishY;
    private static RaceHud hud;

    /**
     * Replaced in loadLevel and set to null by releaseResources, so nextRandom works only while a
     * level is loaded.
     */
    public static Random random = new Random();
    /**
     * Read from the canvas in loadLevel after the level file has been read.
     */
    public static int screenWidth;
    public static int screenHeight;
    public static int levelColumns;
    public static int levelRows;
    public static int tileWidth;
    public static int tileHeight;

    /**
     * Top-left corner of the view in map pixels, computed by updateCamera and copied into
     * Camera.scrollX and Camera.scrollY.
     */
    public static int cameraX;
    public static int cameraY;

    /**
     * Written twice in computeBounds; the value that stays is rightBound - leftBound after the
     * fixed margins are applied.
     */
    private static int gapWidth;  // gameplay area width
    /**
     * Set in computeBounds to one and a half tiles, e.g. 48 when tileWidth is 32.
     */
    private static int spawnDistance;
    /**
     * levelRows * tileHeight, set in computeBounds; the HUD measures progress as this minus a y,
     * so the bottom of the map reads 0.
     */
    private static int levelPixelHeight;
    public static int leftBound   = 112; // gameplay area left
    public static int rightBound  = 304; // gameplay area right
    /**
     * Activation line for the current tick: a pending object moves to its active list once its
     * bottom edge is below this y.
     */
    private int cullLine;
    /**
     * Active objects whose y is more than this far below the player are retired to the finished
     * lists.
     */
    private int halfScreenHeight;
    
    public static Van           player;
    /**
     * Each object kind has three lists. Pending lists are kept sorted largest y first, so their
     * front element is the next to come into view; update moves it to the active list once it
     * nears the player. Active objects go to the finished lists after falling half a screen
     * behind. restoreCheckpoint moves objects back to pending.
     */
    public static Vector pendingVehicles;
    public static Vector activeVehicles;
    public static Vector pendingBlocks;
    public static Vector activeBlocks;
    public static Vector pendingEffects;
    public static Vector activeEffects;
    /**
     * Filled by addObstacle with obstacles no wider than tall; computeBounds reads it and then
     * sets it to null.
     */
    public static Vector tallObstacles;
    /**
     * Integer y positions added by spawnObject type 45, sorted largest first in loadLevel; the
     * head is the current nextCheckpoint and is removed when the player passes it.
     */
    public static Vector checkpoints;
    /**
     * Created in createMonster, placed below the player, and updated and drawn with the player
     * each gameplay tick.
     */
    public static Turtle     monster;
    
    private boolean   fireLocked;

    /**
     * Built in loadLevel from fx_explosion.png with 12 by 12 frames.
     */
    public  static Sprite     explosionSprite;
    public  static int        explosionFrame = 0;

    
    /**
     * switchOn sets 101; update moves to 104 when the level is passed and to 105 during the
     * countdown; keyPressed moves 103 back to 101 after a restart.
     */
    public static int state;
    /**
     * The player records a checkpoint when its y drops below this value. Without checkpoints it is
     * levelRows * tileHeight - 60, the player's start y, so the first move forward records one and
     * ends checkpoint tracking.
     */
    public static int nextCheckpoint;
    /**
     * Starts at the player's start y and then holds the last checkpoint passed; state 103 uses it
     * as the line between discarded and revived objects.
     */
    public static int lastCheckpoint;

    /**
     * Finished lists hold retired objects until a restore or a checkpoint drops them; unusedList
     * is only allocated in loadLevel and emptied in releaseResources.
     */
    public static Vector finishedEffects, finishedVehicles, finishedBlocks, unusedList;

    /**
     * Player position and speed at the last checkpoint, first taken from the start position in
     * loadLevel and written back by restoreCheckpoint.
     */
    private int checkpointX, checkpointY, checkpointSpeed;

    private int countdown = 19;
    /**
     * Set once the checkpoint list runs out, so update stops comparing against nextCheckpoint.
     */
    private boolean checkpointsDone = false;
    /**
     * Shared by loadCachedImage and getCachedSubImage under keys chosen by the callers, and
     * cleared in releaseResources.
     */
    private static Hashtable imageCache = new Hashtable(20);

    /**
     * Copies the w by h region at (x, y) into a row-major ARGB buffer with stride w and builds an
     * image with alpha kept. With transform 2 each row is mirrored, so column col lands at w - col
     * - 1; for w = 3, column 0 goes to 2 and column 2 goes to 0. Any other transform value returns
     * the region unchanged.
     */
    private static Image createSubImage(Image source, int x, int y,
                                        int w, int h, int transform) {
        int[] buffer = new int[w * h];

        source.getRGB(buffer, 0, w, x, y, w, h);

        if (transform == 2) {
            int[] flipped = new int[w * h];
            for (int col = 0; col < w; col++) {
                for (int row = 0; row < h; row++) {
                    flipped[(w - col - 1) + row * w] = buffer[col + row * w];
                }
            }
            return Image.createRGBImage(flipped, w, h, true);
        }
        return Image.createRGBImage(buffer, w, h, true);
    }

    /**
     * Does no setup and reports success; the level is built in switchOn.
     */
    public final boolean initialize() {
        return true;
    }

    public final void release() {

    }

    /**
     * Sets up and starts the level, then reports ready. Frame time is raised to 66 ms while
     * playing, and switchOff sets it back to 33.
     */
    public final boolean switchOn() {
        checkpointsReached = 0;
        GameScreen.minFrameTime = 66;
        // Constructed before loadLevel so that SoundPlayer.reset and play later in this method
        // have an instance to work with.
        new SoundPlayer();
        loadLevel("/level_3_1");

        Camera.setBackgroundColor(0x213B4C);
        // Screens 208 pixels wide or less have no side bars, so the map is drawn from the left
        // edge.
        if (GameUtil.screenWidth <= 208) {
            Camera.setOffset(0, 0);
        } else {
            Camera.setOffset(GameUtil.sideBarWidth, 0);
        }
        countdown = 19;
        checkpointsDone = false;
        // The pending lists must be sorted largest y first before the first update, whose
        // activation loops look only at the front element.
        sortByY(pendingBlocks, 0, pendingBlocks.size() - 1);
        sortEffectsByY(pendingEffects, 0, pendingEffects.size() - 1);
        sortByY(pendingVehicles, 0, pendingVehicles.size() - 1);
        // Adds a type-13 block one pixel below the front pending block, or two pixels above the
        // map bottom when there are none. Its larger y makes it the new front after the re-sort;
        // with a front block at y 500, the new one at 501 comes first.
        if (GameUtil.pendingBlocks.size() != 0) {
            Entity blk = (TrackObject) GameUtil.pendingBlocks.elementAt(0);
            GameUtil.pendingBlocks.addElement(new TrackObject(blk.x, blk.y + 1, 13));
        } else {
            GameUtil.pendingBlocks.addElement(new TrackObject(5, GameUtil.tileHeight * GameUtil.levelRows - 2, 13));
        }
        sortByY(GameUtil.pendingBlocks, 0, GameUtil.pendingBlocks.size() - 1);
        fireLocked = false;
        SoundPlayer.reset();
        // Gameplay starts with countdown at 19, so update runs one frame and then switches to the
        // dialogue state.
        state = 101;
        if (TurtlesMidlet.music) {
            SoundPlayer.play(1);
        }
        DialogueQueue.show(0);
        return true;
    }

    /**
     * Restores the 33 ms frame time and stops sound and any queued dialogue.
     */
    public final void switchOff() {
        GameScreen.minFrameTime = 33;
        SoundPlayer.stop();
        DialogueQueue.clearAll();
    }

    /**
     * Resets the menu to its first entry; while GamePaused is set, update does nothing, paint
     * draws only the menu and keys go to the menu.
     */
    public final void pause() {
        Camera.head.menuIndex = 0;
        TurtlesMidlet.GamePaused = true;
        SoundPlayer.stop();
    }

    /**
     * Resets the menu selection and keeps GamePaused set as pause does; music restarts only when
     * it is enabled.
     */
    public final void resume() {
        Camera.head.menuIndex = 0;
        TurtlesMidlet.GamePaused = true;
        if (TurtlesMidlet.music) {
            SoundPlayer.play(1);
        }
    }

    /**
     * gameKey is the key code. While paused, keys go only to the menu.
     */
    public final void keyPressed(int numericKey, int gameKey) {
        if (TurtlesMidlet.GamePaused) {
            Camera.head.keyPressed(gameKey);
            return;
        }
        switch (state) {
            case 101: // running normal gameplay

                // Play keys are ignored until the countdown reaches 0.
                if (countdown != 0) {
                    break;
                }
                Camera.clearMessage();
                // The soft keys pause instead of going to the player.
                if (gameKey == GMidlet.GKEY_SOFTKEY1 || gameKey == GMidlet.GKEY_SOFTKEY2) {
                    Camera.head.menuIndex = 0;
                    TurtlesMidlet.GamePaused = true;
                    break;
                }
                GameUtil.player.onKeyDown(gameKey);
                break;

            // Fire quits to the menu with the mission marked as failed.
            case 102: // player lost all lives
                if (gameKey == GMidlet.GKEY_FIRE) {
                    Camera.clearMessage();
                    endLevel(true);
                }
                break;

            case 103: // restart from checkpoint
                if (gameKey == GMidlet.GKEY_FIRE) {
                    Camera.clearMessage();
                    // Finished objects below the last checkpoint are dropped for good, and
                    // restoreCheckpoint then puts the player back at the snapshot and returns
                    // objects above that line to the pending lists.
                    removeObjectsBeyond(GameUtil.lastCheckpoint);
                    restoreCheckpoint(GameUtil.lastCheckpoint);
                    System.gc();
                    makeAllVisible();
                    // Records when the invulnerable period starts, so the player is not hit right
                    // away after the restart.
                    player.invulnerableSince = System.currentTimeMillis();
                    player.invulnerable = true;
                    state = 101;
                }
                break;

            case 104: // level passed
                if (gameKey == GMidlet.GKEY_FIRE) {
                    // fireLocked is set in the constructor and cleared by switchOn. While it is set,
                    // fire on the success screen does nothing.
                    if (fireLocked) {
                        break;
                    } else {
                        Camera.clearMessage();
                        endLevel(false);
                    }
                }
                break;
            // While dialogue is shown, every key goes to DialogueQueue.
            case 105: // dialogue shown
                DialogueQueue.onKey(gameKey);
                break;
        }
    }

    public final void keyReleased(int numericKey, int gameKey) {
        if (TurtlesMidlet.GamePaused) {
            return;
        }
        // Releases reach the player in every unpaused state, including during the countdown.
        player.onKeyUp(gameKey);
        switch (state) {
            case 101:
                if (countdown != 0) {
                    break;
                }
                Camera.clearMessage();
                player.onKeyUp(gameKey);
                break;
        }
    }

    /**
     * viewOffset is where the player should appear below the top of the screen. Clamping to the
     * level edges comes last, so a level smaller than the screen ends up with a negative camera
     * position.
     */
    public static void updateCamera(int viewOffset) {
        // Centres the player horizontally. For player.x 150, halfWidth 6 and screenWidth 176 this
        // gives 156 - 88 = 68, which stays as is on a 13 by 32 = 416 pixel wide map because 68 +
        // 176 < 416.
        cameraX = (player.x + player.halfWidth) - (GameUtil.screenWidth >> 1);
        cameraY = player.y - viewOffset;
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraY < 0) {
            cameraY = 0;
        }
        if (cameraX + GameUtil.screenWidth > GameUtil.levelColumns * GameUtil.tileWidth) {
            cameraX = GameUtil.levelColumns * GameUtil.tileWidth - GameUtil.screenWidth;
        }
        if (cameraY + GameUtil.screenHeight >= GameUtil.levelRows * GameUtil.tileHeight) {
            cameraY = GameUtil.levelRows * GameUtil.tileHeight - GameUtil.screenHeight;
        }
        Camera.scrollX = cameraX;
        Camera.scrollY = cameraY;
    }

    public final void update(int frameDelta) {
        Tower effect;
        TrackObject block;
        Car vehicle;
        if (TurtlesMidlet.GamePaused) {
            return;
        }
        switch (state) {
            case 101:
                // The countdown starts at 19. The tick that reaches 18 runs one update. Reaching
                // 14 switches to the dialogue state. After the dialogue, ticks 13 down to 1 still
                // return early, and updates resume only at 0. keyPressed also ignores play keys until
                // then.
                if (countdown > 0) {
                    --countdown;
                    // a single update frame runs when the countdown reaches 18
                    if (countdown != 18) {
                        if (countdown == 14) {
                            state = 105;
                        }
                        return;
                    }
                }
                // Monster and player move before the lists are refreshed, so activation,
                // retirement and checkpoints all use this tick's positions.
                monster.update();
                player.update();
                // The flag is cleared as it is read, and the return skips the rest of the tick
                // once the success screen is chosen.
                if (player.levelPassed) {
                    player.levelPassed = false;
                    state = 104;
                    return;
                }
                // For player.y 1000 and screenHeight 208, 5 * 208 / 6 is 173, so the line is at
                // 827 and objects whose bottom edge is below y 827 become active.
                cullLine = player.y - 5 * GameUtil.screenHeight / 6;
                // Stops at the first pending effect still beyond the line; this is correct only
                // because the list is sorted largest posY first.
                while (pendingEffects.size() != 0 && (effect = (Tower) pendingEffects.elementAt(0)).posY + Tower.clipHeight > cullLine) {
                    pendingEffects.removeElementAt(0);
                    activeEffects.addElement(effect);
                }
                // Active lists are walked from the end, so removing the current element does not
                // skip the next one.
                for (int i = activeEffects.size() - 1; i >= 0; --i) {
                    effect = (Tower) activeEffects.elementAt(i);
                    // Passes the offset from the effect's centre to the player's centre, using the
                    // shared Tower clip size for every effect.
                    effect.setStep(player.x + player.width / 2 - (effect.posX + Tower.clipWidth / 2), player.y + player.height / 2 - (effect.posY + Tower.clipHeight / 2));
                    // With player.y 1000 and halfScreenHeight 104, effects with posY above 1104
                    // retire. Effects keep their position when retired, unlike blocks and
                    // vehicles.
                    if (effect.posY > player.y + halfScreenHeight) {
                        activeEffects.removeElement(effect);
                        finishedEffects.addElement(effect);
                    }
                }
                while (pendingBlocks.size() != 0 && (block = (TrackObject) pendingBlocks.elementAt(0)).y + block.height > cullLine) {
                    block.visible = true;
                    pendingBlocks.removeElementAt(0);
                    activeBlocks.addElement(block);
                }
                for (int i = activeBlocks.size() - 1; i >= 0; --i) {
                    block = (TrackObject) activeBlocks.elementAt(i);
                    block.update();
                    // Retired blocks are hidden and put back at their spawn position, so a later
                    // restore returns them to where the level placed them.
                    if (block.y > player.y + halfScreenHeight) {
                        block.visible = false;
                        activeBlocks.removeElement(block);
                        block.x = block.spawnX;
                        block.y = block.spawnY;
                        finishedBlocks.addElement(block);
                    }
                }
                while (pendingVehicles.size() != 0 && (vehicle = (Car) pendingVehicles.elementAt(0)).y + vehicle.height > cullLine) {
                    vehicle.visible = true;
                    // Vehicles have their hit flag cleared each time they come into play,
                    // including after a restore.
                    vehicle.setHit(false);
                    pendingVehicles.removeElementAt(0);
                    activeVehicles.addElement(vehicle);
                }
                for (int i = activeVehicles.size() - 1; i >= 0; --i) {
                    vehicle = (Car) activeVehicles.elementAt(i);
                    vehicle.update();
                    if (vehicle.y > player.y + halfScreenHeight) {
                        vehicle.visible = false;
                        activeVehicles.removeElement(vehicle);
                        vehicle.x = vehicle.spawnX;
                        vehicle.y = vehicle.spawnY;
                        finishedVehicles.addElement(vehicle);
                    }
                }
                // Passing a checkpoint drops finished objects behind it, takes the player snapshot
                // and advances to the next y. With checkpoints 3000, 2000 and 1000, reaching y
                // 2995 removes 3000 and makes 2000 the target.
                if (player.y < nextCheckpoint && !checkpointsDone) {
                    removeObjectsBeyond(nextCheckpoint);
                    checkpointsReached += 1;
                    checkpointX = player.x;
                    checkpointY = player.y;
                    checkpointSpeed = player.speed;
                    if (checkpoints.size() != 0) {
                        checkpoints.removeElementAt(0);
                    }
                    GameUtil.lastCheckpoint = GameUtil.nextCheckpoint;
                    if (checkpoints.size() != 0) {
                        nextCheckpoint = (Integer) checkpoints.elementAt(0);
                    } else {
                        checkpointsDone = true;
                    }
                }
                // Distances are measured from the map bottom. With levelPixelHeight 6400 and
                // player.y 6340 the player is at 60; without a monster its marker is drawn 50
                // behind, at 10.
                int playerY = levelPixelHeight - player.y;
                int monsterY = monster == null ? playerY - 50 : levelPixelHeight - monster.y;
                hud.turboCount = player.turbo;
                hud.oilCount = player.oil;
                hud.setHealth(player.health);
                hud.setLives(player.lives);
                // Scales speed for display; speed 10 shows as 38.
                hud.setSpeedText(19 * player.speed / 5);
                hud.setPathLevels(levelPixelHeight, monsterY, playerY);
                break;
            // States 102 to 104 reset the player and monster on every tick while their screen is
            // shown.
            case 102:
                player.reset();
                if (monster != null) {
                    monster.reset();
                    break;
                }
                break;
            case 103:
                // Keeps the life count across the reset, since the restart continues the same run.
                int lives = player.lives;
                player.reset();
                player.lives = lives;
                if (monster != null) {
                    monster.reset();
                    break;
                }
                break;
            case 104:
                player.reset();
                if (monster != null) {
                    monster.reset();
                    break;
                }
                break;
            case 105:
                // Returns to gameplay once the dialogue has closed; the countdown then carries on
                // from where it stopped.
                if (DialogueQueue.isActive()) break;
                state = 101;
                break;
        }
    }

    /**
     * Drops every finished object whose y is greater than the given line, so restoreCheckpoint can
     * no longer revive it; objects on or above the line stay. Blocks and vehicles are compared at
     * their spawn y, because retirement moved them there.
     */
    private static void removeObjectsBeyond(int y) {
        GameScreen.requestStateSwitch();
        for (int i = finishedEffects.size() - 1; i >= 0; --i) {
            Tower effect = (Tower) finishedEffects.elementAt(i);
            if (effect.posY <= y) continue;
            finishedEffects.removeElement(effect);
        }
        for (int i = finishedBlocks.size() - 1; i >= 0; --i) {
            TrackObject block = (TrackObject) finishedBlocks.elementAt(i);
            if (block.y <= y) continue;
            finishedBlocks.removeElement(block);
        }
        for (int i = finishedVehicles.size() - 1; i >= 0; --i) {
            Car vehicle = (Car) finishedVehicles.elementAt(i);
            if (vehicle.y <= y) continue;
            finishedVehicles.removeElement(vehicle);
        }
        System.gc();
    }

    /**
     * Returns the player to the checkpoint snapshot. Turbo and oil refill to 3 if either unlimited
     * option is on and are cleared otherwise. All active objects go back to pending, and finished
     * objects strictly above the line y are revived. Each pending list is re-sorted because
     * appended objects break the largest-y-first order that update needs.
     */
    private void restoreCheckpoint(int y) {
        GameScreen.requestStateSwitch();
        player.x = checkpointX;
        player.y = checkpointY;
        player.speed = checkpointSpeed;
        if (TurtlesMidlet.unlimitedHealth || TurtlesMidlet.unlimitedLives) {
            player.turbo = 3;
            player.oil = 3;
        } else {
            player.turbo = 0;
            player.oil = 0;
        }
        for (int i = activeEffects.size() - 1; i >= 0; --i) {
            Tower effect = (Tower) activeEffects.elementAt(i);
            activeEffects.removeElement(effect);
            pendingEffects.addElement(effect);
        }
        // Active blocks go back at their current position; only vehicles are reset to their spawn
        // point here.
        for (int i = activeBlocks.size() - 1; i >= 0; --i) {
            TrackObject block = (TrackObject) activeBlocks.elementAt(i);
            block.visible = true;
            activeBlocks.removeElement(block);
            pendingBlocks.addElement(block);
        }
        for (int i = activeVehicles.size() - 1; i >= 0; --i) {
            Car vehicle = (Car) activeVehicles.elementAt(i);
            activeVehicles.removeElement(vehicle);
            vehicle.x = vehicle.spawnX;
            vehicle.y = vehicle.spawnY;
            vehicle.visible = true;
            pendingVehicles.addElement(vehicle);
        }
        for (int i = finishedEffects.size() - 1; i >= 0; --i) {
            Tower effect = (Tower) finishedEffects.elementAt(i);
            if (effect.posY >= y) continue;
            finishedEffects.removeElement(effect);
            pendingEffects.addElement(effect);
        }
        sortEffectsByY(pendingEffects, 0, pendingEffects.size() - 1);
        for (int i = finishedBlocks.size() - 1; i >= 0; --i) {
            TrackObject block = (TrackObject) finishedBlocks.elementAt(i);
            if (block.y >= y) continue;
            finishedBlocks.removeElement(block);
            block.visible = true;
            pendingBlocks.addElement(block);
        }
        sortByY(pendingBlocks, 0, pendingBlocks.size() - 1);
        for (int i = finishedVehicles.size() - 1; i >= 0; --i) {
            Car vehicle = (Car) finishedVehicles.elementAt(i);
            if (vehicle.y >= y) continue;
            finishedVehicles.removeElement(vehicle);
            vehicle.visible = true;
            // Vehicles without a fixed speed restart at a share of the van's top speed; with
            // maxSpeed 42, vertical ones get 20 and the others 8.
            if (!vehicle.fixedSpeed) {
                if (vehicle.vertical) {
                    vehicle.setSpeed(10 * Van.maxSpeed / 21);
                } else {
                    vehicle.setSpeed(4 * Van.maxSpeed / 21);
                }
            }
            pendingVehicles.addElement(vehicle);
        }
        sortByY(pendingVehicles, 0, pendingVehicles.size() - 1);
        System.gc();
    }

    public final void paint(Graphics g) {
        // The paused screen fills the whole display with 0x213B4C, the same colour given to Camera
        // in switchOn, and draws the menu; painting errors are ignored.
        if (TurtlesMidlet.GamePaused) {
            try {
                g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
                g.setColor(33, 59, 76);
                g.fillRect(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
                Camera.setOffset(0, 0);
                Camera.head.paintMenu(g);            } catch (Exception e) {   }
            return;
        }
        // Opens the clip wider than the screen, since paintExplosion and the HUD step leave the
        // clip set to the screen size.
        g.setClip(0, 0, 1000, 1000);
        if (GameUtil.screenWidth > 208) {
            g.setColor(0);
            g.fillRect(0, 0, GameUtil.sideBarWidth, 1000);
        } else {
            g.setColor(33, 59, 76);
            g.fillRect(0, 0, 1000, 1000);
        }
        try {
            switch (state) {
                case 101: {
                    // The map is drawn shifted right by the bar width. The bars are painted again
                    // after it so that map tiles under them are covered, and then the objects,
                    // player, monster and HUD are drawn in that order on top.
                    if (GameUtil.screenWidth > 208) {
                        Camera.setOffset(GameUtil.sideBarWidth, 0);
                    }
                    Camera.head.paint(g);
                    if (GameUtil.screenWidth > 208) {
                        g.setColor(0);
                        g.fillRect(0, 0, GameUtil.sideBarWidth, 1000);
                        g.fillRect(GameUtil.screenWidth - GameUtil.sideBarWidth, 0, GameUtil.sideBarWidth, 1000);
                    }
                    paintEffects(g);
                    paintBlocks(g);
                    paintVehicles(g);
                    GameUtil.player.draw(g);
                    monster.draw(g);
                    g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
                    hud.paint(g);

                    break;
                }
                // Dialogue frames draw the same scene without the monster and add the dialogue box
                // last so it sits above the HUD.
                case 105: {
                    Camera.head.paint(g);
                    if (GameUtil.screenWidth > 208) {
                        g.setColor(0);
                        g.fillRect(0, 0, GameUtil.sideBarWidth, 1000);
                        g.fillRect(GameUtil.screenWidth - GameUtil.sideBarWidth, 0, GameUtil.sideBarWidth, 1000);
                    }
                    paintEffects(g);
                    paintBlocks(g);
                    paintVehicles(g);
                    GameUtil.player.draw(g);
                    GameUtil.hud.paint(g);
                    DialogueQueue.render(g);

                    break;
                }
                // On wide screens the message screens reset the offset and clear the area; narrow
                // screens were already filled above.
                case 103: {
                    if (GameUtil.screenWidth > 208) {
                        Camera.setOffset(0, 0);
                        g.setColor(33, 59, 76);
                        g.fillRect(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
                    }
                    Camera.showMessage("Press fire to continue", null, null, null);
                    Camera.head.paint(g);

                    break;
                }
                case 102: {
                    if (GameUtil.screenWidth > 208) {
                        Camera.setOffset(0, 0);
                        g.setColor(33, 59, 76);
                        g.fillRect(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
                    }
                    Camera.showMessage("YOU'VE LOST", "Press fire to quit", " to the menu", null);
                    Camera.head.paint(g);

                    break;
                }
                case 104: {
                    if (GameUtil.screenWidth > 208) {
                        Camera.setOffset(0, 0);
                        g.setColor(33, 59, 76);
                        g.fillRect(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
                    }
                    Camera.showMessage("Mission successful!", null, null, null);
                    Camera.head.paint(g);
                    break;
                }
            }
            g.setColor(33, 59, 76);
        } catch (Exception e) {
        }
        g.setColor(0, 255, 0);
    }

    /**
     * Leaves all level data unset; switchOn loads it.
     */
    public GameUtil() {
        this.fireLocked = true;
    }

    /**
     * Gives the HUD the full level height, the same scale used by setPathLevels on each tick.
     */
    private static void updateHud() {
        hud.pathLength = levelPixelHeight;
    }

    /**
     * Empties and nulls every list, the random source, the camera layers and the image cache, so
     * update and paint cannot run again until loadLevel rebuilds them.
     */
    private static void releaseResources() {
        if (Camera.head != null) {
            Camera.clearLayers();
            Camera.head = null;
        }
        random = null;
        if (pendingVehicles != null) {
            pendingVehicles.removeAllElements();
        }
        pendingVehicles = null;
        if (activeVehicles != null) {
            activeVehicles.removeAllElements();
        }
        activeVehicles = null;
        if (pendingEffects != null) {
            pendingEffects.removeAllElements();
        }
        pendingEffects = null;
        if (activeEffects != null) {
            activeEffects.removeAllElements();
        }
        activeEffects = null;
        if (pendingBlocks != null) {
            pendingBlocks.removeAllElements();
        }
        pendingBlocks = null;
        if (activeBlocks != null) {
            activeBlocks.removeAllElements();
        }
        activeBlocks = null;
        if (tallObstacles != null) {
            tallObstacles.removeAllElements();
        }
        tallObstacles = null;
        if (checkpoints != null) {
            checkpoints.removeAllElements();
        }
        checkpoints = null;
        if (finishedEffects != null) {
            finishedEffects.removeAllElements();
        }
        finishedEffects = null;
        if (finishedVehicles != null) {
            finishedVehicles.removeAllElements();
        }
        finishedVehicles = null;
        if (finishedBlocks != null) {
            finishedBlocks.removeAllElements();
        }
        finishedBlocks = null;
        if (unusedList != null) {
            unusedList.removeAllElements();
        }
        unusedList = null;
        GameUtil.imageCache.clear();
        System.gc();
    }

    /**
     * Places a 30 by 39 monster centred on the player's centre x and 20 pixels below the player's
     * bottom edge. If an image fails to load, the exception is printed and monster keeps its
     * previous value.
     */
    private static void createMonster() {
        try {
            Image[] monsterImages = new Image[3];
            monsterImages[0] = Image.createImage("/monster_torso.png");
            monsterImages[1] = Image.createImage("/monster_legs.png");
            monsterImages[2] = Image.createImage("/fx_explosion.png");
            GameUtil.monster = new Turtle(GameUtil.player.getCenterX() - 15, GameUtil.player.y + GameUtil.player.height + 20, 30, 39, 1001, 12, monsterImages);
        } catch (IOException ie) {
            ie.printStackTrace();
        }
    }

    /**
     * Cuts three frames of height 21 from row 1 of the sheet, at x 5, 26 and 47 with widths 12, 14
     * and 16. The player starts at x 112, 60 pixels above the map bottom, so levelRows and
     * tileHeight must already be set.
     */
    private static void createPlayer() {
        try {
            Image sheet = Image.createImage("/car_turtle_van.png");
            Image[] images = new Image[5];
            images[0] = Image.createImage(sheet, 5, 1, 12, 21, 0);
            images[1] = Image.createImage(sheet, 26, 1, 14, 21, 0);
            images[2] = Image.createImage(sheet, 47, 1, 16, 21, 0);
            // the last two frames are mirrored copies of frames 1 and 2
            images[3] = Image.createImage(sheet, 26, 1, 14, 21, 2);
            images[4] = Image.createImage(sheet, 47, 1, 16, 21, 2);
            GameUtil.player = new Van(112, GameUtil.tileHeight * GameUtil.levelRows - 60, 11, 20, 1000, 4, images);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Appends and re-sorts the whole active list largest y first; the method locks on the class.
     */
    public static synchronized void addBlock(TrackObject block) {
        GameUtil.activeBlocks.addElement(block);
        sortByY(GameUtil.activeBlocks, 0, GameUtil.activeBlocks.size() - 1);
    }

    /**
     * Rebuilds all per-level state. The lists are created first because spawnObject and
     * addObstacle append to them. Any exception is printed and leaves the level partly built.
     */
    private void loadLevel(String path) {
        random = new Random();
        pendingVehicles = new Vector();
        activeVehicles = new Vector();
        pendingEffects = new Vector();
        activeEffects = new Vector();
        pendingBlocks = new Vector();
        activeBlocks = new Vector();
        tallObstacles = new Vector();
        checkpoints = new Vector();
        finishedEffects = new Vector();
        finishedVehicles = new Vector();
        finishedBlocks = new Vector();
        unusedList = new Vector();
        try {
            // Creates the sprite cache on first use and releases its contents on later loads.
            if (SpriteCache.instance == null) {
                new SpriteCache();
            } else {
                SpriteCache.instance.releaseAll();
            }
            InputStream levelStream = this.getClass().getResourceAsStream(path);
            Camera.load(levelStream, this);
            // Checkpoints are sorted largest y first, so the one nearest the start comes first.
            if (GameUtil.checkpoints.size() != 0) {
                sortCheckpoints(GameUtil.checkpoints, 0, GameUtil.checkpoints.size() - 1);
                GameUtil.nextCheckpoint = (Integer) GameUtil.checkpoints.elementAt(0);
            } else {
                GameUtil.nextCheckpoint = GameUtil.levelRows * GameUtil.tileHeight - 60;
            }
            GameUtil.lastCheckpoint = GameUtil.levelRows * GameUtil.tileHeight - 60;
            // Screen size is read before halfScreenHeight, which depends on it.
            GameUtil.screenWidth = GMidlet.canvas.getWidth();
            GameUtil.screenHeight = GMidlet.canvas.getHeight();
            halfScreenHeight = GameUtil.screenHeight >> 1;
            // Must run before createPlayer, as it sets levelPixelHeight and consumes
            // tallObstacles.
            computeBounds(tallObstacles);
            // The player is created before the monster, which is placed relative to it, and its
            // start position becomes the first checkpoint snapshot.
            createPlayer();
            createMonster();
            checkpointX = GameUtil.player.x;
            checkpointY = GameUtil.player.y;
            checkpointSpeed = GameUtil.player.speed;
            try {
                Image explosionImg = Image.createImage("/fx_explosion.png");
                GameUtil.explosionSprite = new Sprite(explosionImg, 12, 12);
            } catch (IOException ie) {
                ie.printStackTrace();
            }
            hud = new RaceHud(4, GameUtil.screenWidth, GameUtil.screenHeight, Van.maxHealth);
            updateHud();
            finishY = 6 * tileHeight;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the minimum and maximum dot product of the axis with each x, y pair in the flat
     * corners array. For axis (0, 65536) and corners 0,0 10,0 10,5 0,5 the result is 0 and 327680.
     * The first pair is counted twice, which does not change the range.
     */
    private static long[] computeProjections(long axisX, long axisY, int[] corners) {
        long[] range = new long[2];
        long proj = axisX * corners[0] + axisY * corners[1];
        range[0] = proj;
        range[1] = proj;
        for (int i = 0; i < corners.length; i += 2) {
            proj = axisX * corners[i] + axisY * corners[i + 1];
            if (proj < range[0]) {
                range[0] = proj;
                continue;
            }
            if (proj <= range[1]) continue;
            range[1] = proj;
        }
        return range;
    }

    /**
     * Returns the distance between two intervals; a positive value means they are apart. For A
     * from 0 to 10 and B from 12 to 20 it gives 2, and for B from 5 to 20 it gives -5. Touching
     * intervals give 0 and count as overlapping.
     */
    private static long overlapGap(long minA, long maxA, long minB, long maxB) {
        if (minA < minB) {
            return minB - maxA;
        }
        return minA - maxB;
    }

    private static void paintEffects(Graphics g) {
        Tower effect = null;
        for (int i = activeEffects.size() - 1; i >= 0; --i) {
            effect = (Tower) activeEffects.elementAt(i);
            effect.draw(g);
        }
    }

    private static void paintBlocks(Graphics g) {
        TrackObject block = null;
        for (int i = activeBlocks.size() - 1; i >= 0; --i) {
            block = (TrackObject) activeBlocks.elementAt(i);
            block.draw(g);
        }
    }

    /**
     * Short hits cycle frames 4, 6, 5. Others step through 0 to 6. The frame counter is
     * shared by every caller.
     */
    public static void paintExplosion(int x, int y, boolean shortHit, Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        explosionSprite.setFrame(explosionFrame);
        explosionSprite.setRefPixelPosition(x, y);
        explosionSprite.paint(g);
        if (shortHit) {
            explosionFrame = 4 + (explosionFrame + 1) % 3;
        } else {
            explosionFrame = (explosionFrame + 1) % 7;
        }
    }

    private static void paintVehicles(Graphics g) {
        Car vehicle = null;
        for (int i = activeVehicles.size() - 1; i >= 0; --i) {
            vehicle = (Car) activeVehicles.elementAt(i);
            vehicle.draw(g);
        }
    }

    /**
     * Separating-axis test: each edge delta (dx, dy) of either shape gives the normal (-dy, dx)
     * scaled by 65536. The shapes collide unless some normal separates their projections, so an
     * edge of (10, 0) tests the axis (0, 655360).
     */
    public static boolean collides(Entity a, Entity b) {
        int[] aEdges = a.getEdgeDeltas();
        int[] bEdges = b.getEdgeDeltas();
        int[] allEdges = new int[aEdges.length + bEdges.length];
        System.arraycopy(aEdges, 0, allEdges, 0, aEdges.length);
        System.arraycopy(bEdges, 0, allEdges, aEdges.length, bEdges.length);
        for (int i = 0; i < allEdges.length; i += 2) {
            Long normalX = new Long(-allEdges[i + 1] * 65536);
            Long normalY = new Long(allEdges[i] * 65536);
            long[] aRange = computeProjections(normalX.longValue(), normalY.longValue(), a.getCorners());
            long[] bRange = computeProjections(normalX.longValue(), normalY.longValue(), b.getCorners());
            long gap = overlapGap(aRange[0], aRange[1], bRange[0], bRange[1]);
            if (gap <= 0L) continue;
            return false;
        }
        return true;
    }

    /**
     * Same test as above, but on raw corner arrays. The edges come from Geometry.edgeDeltas, while
     * the projections use the untransformed corners.
     */
    public static boolean collides(int[] aCorners, int[] bCorners) {
        int[] aEdges = Geometry.edgeDeltas(aCorners);
        int[] bEdges = Geometry.edgeDeltas(bCorners);
        int[] allEdges = new int[aEdges.length + bEdges.length];
        System.arraycopy(aEdges, 0, allEdges, 0, aEdges.length);
        System.arraycopy(bEdges, 0, allEdges, aEdges.length, bEdges.length);
        for (int i = 0; i < allEdges.length; i += 2) {
            Long normalX = new Long(-allEdges[i + 1] * 65536);
            Long normalY = new Long(allEdges[i] * 65536);
            long[] aRange = computeProjections(normalX.longValue(), normalY.longValue(), aCorners);
            long[] bRange = computeProjections(normalX.longValue(), normalY.longValue(), bCorners);
            long gap = overlapGap(aRange[0], aRange[1], bRange[0], bRange[1]);
            if (gap <= 0L) continue;
            return false;
        }
        return true;
    }

    /**
     * Checks active vehicles, skipping the entity itself, and then active blocks; an empty Vector
     * means no contact.
     */
    public static Vector findCollidingBlocks(Entity entity) {
        Vector result = new Vector();
        TrackObject block = null;
        for (int i = activeVehicles.size() - 1; i >= 0; --i) {
            block = (TrackObject) activeVehicles.elementAt(i);
            if (entity.equals(block) || !collides(entity, block)) continue;
            result.addElement(block);
        }
        for (int i = activeBlocks.size() - 1; i >= 0; --i) {
            block = (TrackObject) activeBlocks.elementAt(i);
            if (!collides(entity, block)) continue;
            result.addElement(block);
        }
        return result;
    }

    /**
     * The equals call on an array is reference equality, so only the very same corner array is
     * skipped among the vehicles.
     */
    public static Vector findCollidingBlocks(int[] corners) {
        Vector result = new Vector();
        TrackObject block = null;
        for (int i = activeVehicles.size() - 1; i >= 0; --i) {
            block = (TrackObject) activeVehicles.elementAt(i);
            if (corners.equals(block.getCorners()) || !collides(corners, block.getCorners())) continue;
            result.addElement(block);
        }
        for (int i = activeBlocks.size() - 1; i >= 0; --i) {
            block = (TrackObject) activeBlocks.elementAt(i);
            if (!collides(corners, block.getCorners())) continue;
            result.addElement(block);
        }
        return result;
    }

    /**
     * Only obstacles at least as tall as they are wide go into tallObstacles, which is the input to
     * computeBounds.
     */
    public static void addObstacle(int x, int y, int width, int height) {
        Entity entity = new TrackObject(x, y, width, height, 13);
        pendingBlocks.addElement(entity);
        if (entity.width <= entity.height) {
            tallObstacles.addElement(entity);
        }
    }

    /**
     * Builds one level object by type: 26 adds a 50 by 50 effect, 45 a checkpoint y, several types
     * add blocks with fixed sizes, and 61 to 66 add vehicles. Type 5 and unknown types add
     * nothing.
     */
    public static void spawnObject(int type, int x, int y, int extra) {
        TurtlesMidlet.getJADProperty("VAN_Speed", 35);
        switch (type) {
            case 26: {
                pendingEffects.addElement(new Tower(x, y, 50, 50, extra));
                break;
            }
            case 5: {
                break;
            }
            case 45: {
                checkpoints.addElement(new Integer(y));
                break;
            }
            case 15: 
            case 14: {
                pendingBlocks.addElement(new TrackObject(x, y, 16, 21, type));
                break;
            }
            case 7: 
            case 6:
            case 8: {
                pendingBlocks.addElement(new TrackObject(x, y, 20, 20, type));
                break;
            }
            case 22: {
                pendingBlocks.addElement(new TrackObject(x, y, 33, 50, type));
                break;
            }
            case 21: {
                pendingBlocks.addElement(new TrackObject(x, y, 48, 47, type));
                break;
            }
            case 20: {
                pendingBlocks.addElement(new TrackObject(x, y, 10, 13, type));
                break;
            }
            case 61: {
                // Every vehicle starts at speed 0; extra 3 marks a fixed speed, which
                // restoreCheckpoint leaves unchanged.
                Car blueUp = new Car(x, y, 61, true, (byte)0, (byte)1);
                blueUp.setSpeed(0);
                if (extra == 3) {
                    blueUp.fixedSpeed = true;
                }
                pendingVehicles.addElement(blueUp);
                break;
            }
            case 63: {
                Car redUp = new Car(x, y, 63, true, (byte)0, (byte)2);
                redUp.setSpeed(0);
                if (extra == 3) {
                    redUp.fixedSpeed = true;
                }
                pendingVehicles.addElement(redUp);
                break;
            }
            case 65: {
                Car taxiUp = new Car(x, y, 65, true, (byte)0, (byte)0);
                taxiUp.setSpeed(0);
                if (extra == 3) {
                    taxiUp.fixedSpeed = true;
                }
                pendingVehicles.addElement(taxiUp);
                break;
            }
            case 62: {
                Car blueLeft = new Car(x, y, 62, false, (byte)0, (byte)1);
                blueLeft.setSpeed(0);
                if (extra == 3) {
                    blueLeft.fixedSpeed = true;
                }
                pendingVehicles.addElement(blueLeft);
                break;
            }
            case 64: {
                Car redLeft = new Car(x, y, 64, false, (byte)0, (byte)2);
                redLeft.setSpeed(0);
                if (extra == 3) {
                    redLeft.fixedSpeed = true;
                }
                pendingVehicles.addElement(redLeft);
                break;
            }
            case 66: {
                Car taxiLeft = new Car(x, y, 66, false, (byte)0, (byte)0);
                taxiLeft.setSpeed(0);
                if (extra == 3) {
                    taxiLeft.fixedSpeed = true;
                }
                pendingVehicles.addElement(taxiLeft);
                break;
            }
            case 67: {
                pendingBlocks.addElement(new TrackObject(x, y, 16, 42, 67));
                break;
            }
            case 68: {
                pendingBlocks.addElement(new TrackObject(x, y, 48, 17, 68));
            }
        }
    }

    /**
     * Finds the inner edges of the obstacles on each side of the map centre. These are then
     * overwritten by fixed margins of 3.5 tiles. With tileWidth 32 and 13 columns that gives 112
     * and 304. tallObstacles is nulled here, so addObstacle must not run afterwards.
     */
    private static void computeBounds(Vector obstacles) {
        int mapCenterX;
        TrackObject block;
        levelPixelHeight = levelRows * tileHeight;
        // spawnDistance is one and a half tiles.
        spawnDistance = 3 * (tileWidth >> 1);
        mapCenterX = levelColumns * tileWidth >> 1;
        Vector leftBlocks = new Vector();
        Vector rightBlocks = new Vector();
        for (int i = obstacles.size() - 1; i >= 0; --i) {
            block = (TrackObject) obstacles.elementAt(i);
            // Obstacles are split by the map's centre x; those exactly on the centre count as
            // right.
            if (block.x < mapCenterX) {
                leftBlocks.addElement(block);
                continue;
            }
            rightBlocks.addElement(block);
        }
        // leftEdge ends as the largest right edge among the left obstacles, or 0 if there are
        // none; a 32 wide obstacle at x 80 gives 112.
        int leftEdge = 0;
        for (int i = leftBlocks.size() - 1; i >= 0; --i) {
            block = (TrackObject) leftBlocks.elementAt(i);
            if (block.x + block.width <= leftEdge) continue;
            leftEdge = block.x + block.width;
        }
        leftBound = leftEdge;
        // rightEdge starts at the full map width and ends as the smallest x among the right
        // obstacles.
        int rightEdge = mapCenterX << 1;
        for (int j = rightBlocks.size() - 1; j >= 0; --j) {
            block = (TrackObject) rightBlocks.elementAt(j);
            if (block.x >= rightEdge) continue;
            rightEdge = block.x;
        }
        rightBound = rightEdge;
        gapWidth = rightBound - leftBound;
        tallObstacles.removeAllElements();
        leftBlocks.removeAllElements();
        rightBlocks.removeAllElements();
        tallObstacles = null;
        // the measured bounds are replaced by fixed margins
        leftBound = 7 * tileWidth / 2;
        rightBound = levelColumns * tileWidth - leftBound;
        gapWidth = rightBound - leftBound;
        System.gc();
    }

    // Quicksort, largest y first
    private static void sortByY(Vector items, int left, int right) {
        // Sorts in place with a middle pivot, recursing on the left part and looping on the right.
        // left + right >> 1 means (left + right) >> 1, since + binds tighter than >>. The empty
        // check is needed because callers pass right = size - 1, and -1 would make the pivot index
        // invalid. Equal y values may end up in either order.
        if (items.size() == 0) {
            return;
        }
        while (true) {
            int low = left;
            int high = right;
            Entity pivot = (Entity) items.elementAt(left + right >> 1);
            while (true) {
                while (((Entity) items.elementAt(low)).y > pivot.y) {
                    ++low;
                }
                while (((Entity) items.elementAt(high)).y < pivot.y) {
                    --high;
                }
                if (low <= high) {
                    Entity temp = (Entity) items.elementAt(low);
                    items.setElementAt(items.elementAt(high), low);
                    items.setElementAt(temp, high);
                    ++low;
                    --high;
                }
                if (low > high) {
                    break;
                }
            }
            if (left < high) {
                sortByY(items, left, high);
            }
            left = low;
            if (low >= right) {
                return;
            }
        }
    }

    /**
     * Same partition scheme as sortByY, ordering Integer checkpoint values largest first.
     */
    private static void sortCheckpoints(Vector items, int left, int right) {
        if (items.size() == 0) {
            return;
        }
        while (true) {
            int low = left;
            int high = right;
            Integer pivot = (Integer) items.elementAt(left + right >> 1);
            while (true) {
                while (((Integer) items.elementAt(low)).intValue() > pivot.intValue()) {
                    ++low;
                }
                while (((Integer) items.elementAt(high)).intValue() < pivot.intValue()) {
                    --high;
                }
                if (low <= high) {
                    Integer temp = (Integer) items.elementAt(low);
                    items.setElementAt(items.elementAt(high), low);
                    items.setElementAt(temp, high);
                    ++low;
                    --high;
                }
                if (low > high) {
                    break;
                }
            }
            if (left < high) {
                sortCheckpoints(items, left, high);
            }
            left = low;
            if (low >= right) {
                return;
            }
        }
    }

    /**
     * Same partition scheme as sortByY, ordering effects by posY largest first.
     */
    private static void sortEffectsByY(Vector items, int left, int right) {
        if (items.size() == 0) {
            return;
        }
        while (true) {
            int low = left;
            int high = right;
            Tower pivot = (Tower) items.elementAt(left + right >> 1);
            while (true) {
                while (((Tower) items.elementAt(low)).posY > pivot.posY) {
                    ++low;
                }
                while (((Tower) items.elementAt(high)).posY < pivot.posY) {
                    --high;
                }
                if (low <= high) {
                    Tower temp = (Tower) items.elementAt(low);
                    items.setElementAt(items.elementAt(high), low);
                    items.setElementAt(temp, high);
                    ++low;
                    --high;
                }
                if (low > high) {
                    break;
                }
            }
            if (left < high) {
                sortEffectsByY(items, left, high);
            }
            left = low;
            if (low >= right) {
                return;
            }
        }
    }

    /**
     * Entries are keyed by cacheKey rather than by path, so the path is read only on a miss. A
     * failed load returns null and caches nothing.
     */
    public static Image loadCachedImage(String path, Object cacheKey) {
        Image result = (Image) imageCache.get(cacheKey);
        if (result == null) {
            try {
                Image img = Image.createImage(path);
                imageCache.put(cacheKey, img);
                return img;
            } catch (Exception ex) {
                System.out.println(path);
                ex.printStackTrace();
                return null;
            }
        }
        return result;
    }

    /**
     * Uses the same key scheme as loadCachedImage. On a hit the cached image is returned whatever
     * source or rectangle is passed, and a failed cut returns null and caches nothing.
     */
    public static Image getCachedSubImage(Image source, int x, int y, int w, int h, int transform, Object key) {
        Image result = (Image) imageCache.get(key);
        if (result == null || imageCache.isEmpty()) {
            try {
                result = GameUtil.createSubImage(source, x, y, w, h, transform);
                imageCache.put(key, result);
                return result;
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }
        return result;
    }

    /**
     * Quits to the menu as a failed mission with the same teardown as endLevel, but exceptions are
     * not caught here.
     */
    public final void exitToMenu() {
        TurtlesMidlet.missionFailed = true;
        TurtlesMidlet.GamePaused = false;
        if (SpriteCache.instance != null) {
            SpriteCache.instance.releaseAll();
        }
        Camera.sidePanelWidth = 0;
        Camera.clearLayers();
        Camera.head = null;
        SpriteCache.instance = null;
        releaseResources();
        GMidlet.activateState(TurtlesMidlet.STATE_MENU, true);
    }

    /**
     * State 102 passes true and state 104 passes false; the flag is stored for the menu, and any
     * exception in the teardown is ignored.
     */
    private void endLevel(boolean missionFailed) {
        try {
            TurtlesMidlet.missionFailed = missionFailed;
            TurtlesMidlet.GamePaused = false;
            if (SpriteCache.instance != null) {
                SpriteCache.instance.releaseAll();
            }
            Camera.sidePanelWidth = 0;
            Camera.clearLayers();
            Camera.head = null;
            SpriteCache.instance = null;
            releaseResources();
            GMidlet.activateState(TurtlesMidlet.STATE_MENU, true);
        } catch (Exception e) {    }
    }

    /**
     * Marks active and pending blocks and vehicles visible; effects and finished objects are not
     * touched.
     */
    private static void makeAllVisible() {
        TrackObject block;
        Car vehicle;
        for (int i = 0; i < activeBlocks.size(); ++i) {
            block = (TrackObject) activeBlocks.elementAt(i);
            block.visible = true;
        }
        for (int i = 0; i < pendingBlocks.size(); ++i) {
            block = (TrackObject) pendingBlocks.elementAt(i);
            block.visible = true;
        }
        for (int i = 0; i < activeVehicles.size(); ++i) {
            vehicle = (Car) activeVehicles.elementAt(i);
            vehicle.visible = true;
        }
        for (int i = 0; i < pendingVehicles.size(); ++i) {
            vehicle = (Car) pendingVehicles.elementAt(i);
            vehicle.visible = true;
        }
    }

    /**
     * Shifting right by one clears the sign bit, so the result lies in 0 to x - 1. For nextInt -7
     * the shift gives 2147483644, and modulo 5 that is 4. x must be positive, since 0 throws
     * ArithmeticException.
     */
    public static int nextRandom(int x) {
        return (random.nextInt() >>> 1) % x;
    }
}
