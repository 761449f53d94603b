package unnamed;

import com.garmevo.terrix.Application.GMidlet;

import custom.TurtlesMidlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The player-controlled vehicle (VAN) in the game.
 *
 * <p>This class manages player input, movement, turbo, oil drops, tilt-based
 * steering, jumps, damage from hazards and monsters, spinning, health, lives
 * and the drawing of the vehicle.</p>
 */
public final class Van extends Car {

    /**
     * Forward speed while the turbo is active.
     */
    public static int maxSpeed = 35;

    /**
     * Speed the Van falls back to when it bounces off an obstacle.
     */
    public static int minBounceSpeed = 5;

    /**
     * Default forward speed.
     */
    public static int baseSpeed = 25;

    /**
     * Maximum health points supported by the Van.
     */
    public static int maxHealth;

    /**
     * Turbo flame offsets for "A" exhaust nozzle.
     */
    public static final int[] flameOffsetsA = {0, 0, -1, -2, -1, -3, 3, 0, 6, 0};

    /**
     * Turbo flame offsets for "B" exhaust nozzle.
     */
    public static final int[] flameOffsetsB = {7, 0, 6, 0, 5, 0, 10, -1, 12, -3};

    /**
     * Collision polygon points (four x/y pairs) for each sprite frame.
     */
    public static final int[] hitboxPoints = {
        1, 2, 10, 2, 10, 19, 1, 19,
        4, 1, 13, 3, 10, 19, 1, 17,
        5, 1, 14, 3, 9, 19, 0, 15,
        2, 1, 10, 1, 13, 15, 3, 19,
        2, 3, 9, 1, 14, 15, 6, 16
    };

    public static Image[] turboFlames;

    public int health;
    public int oil;
    public int turbo;
    public int lives;
    public int monsterDamage;

    private boolean steerLeft = false;
    private boolean steerRight = false;
    private boolean braking = false;
    public boolean boosting = false;
    public boolean airborne = false;
    private boolean spillingOil = false;
    public boolean hurt = false;
    public boolean invulnerable = false;

    private int shadowOffset = 0;

    private long turboStartTime;
    private long hitTime;
    private long effectStart;

    public long invulnerableSince;
    private long finishStart;

    public int frame = 0;
    private int oilDropCount = 0;
    /**
     * Ranges over -2..2; negative values tilt left.
     */
    public int tilt = 0;
    private int hitX, hitY;

    public boolean finishing = false;
    public boolean levelPassed = false;

    private int blinkCounter = 0;
    private Image shadowImage;

    /**
     * Counts down once per update; while it is non-zero, forward movement stops.
     */
    public byte spinTimer;
    public int viewOffset;
    private byte tickCounter;

    private int lastX, lastY;
    private int lastFrame;
    private int jumpStartY;


    /**
     * Constructs a new Van using the provided sprite frames.
     */
    public Van(int x, int y, int w, int h, int playerId, int type, Image[] frames) {
        super(x, y, w, h, playerId, type);

        // If a property read throws, the fields after it keep their earlier or static defaults.
        // maxHealth stays 0 if the first read fails.
        try {
            maxHealth = TurtlesMidlet.getJADProperty("VAN_Health", 8);
            health = maxHealth;
            oil = TurtlesMidlet.getJADProperty("VAN_Default_Oil", 0);
            turbo = TurtlesMidlet.getJADProperty("VAN_Default_Turbo", 3);
            lives = 3;
            maxSpeed = TurtlesMidlet.getJADProperty("VAN_Speed", 35);
            // Derived speeds follow VAN_Speed: 35 gives baseSpeed 5 * 35 / 7 = 25, and
            // minBounceSpeed 20 * 25 / 100 = 5. These fields are static, so every Van shares the
            // last values read.
            baseSpeed = (5 * maxSpeed / 7);
            minBounceSpeed = (20 * baseSpeed / 100);
            monsterDamage = TurtlesMidlet.getJADProperty("MONSTER_Damage", 2);
        } catch (Exception ignored) {}

        spriteFrames = frames;
        speed = baseSpeed;
        velX = 0;
        velY = -4;

        // Apply debug cheats if enabled
        if (TurtlesMidlet.unlimitedHealth) health = 1000;
        else health = maxHealth;

        if (TurtlesMidlet.unlimitedLives) lives = 1000;

        viewOffset = GameUtil.screenHeight >> 1;

        loadVanImages();
    }


    /**
     * Resets the Van to its initial state for a new level or respawn.
     */
    public final void reset() {
        tilt = 0;
        invulnerable = false;
        invulnerableSince = 0;
        frame = 0;
        braking = false;
        hitX = hitY = 0;
        hurt = false;
        boosting = false;
        steerLeft = finishing = airborne = steerRight = spillingOil = false;
        turbo = oil = 0;

        if (TurtlesMidlet.unlimitedHealth) {
            health = 1000;
            // Either cheat also grants 3 turbo and 3 oil charges.
            turbo = oil = 3;
        } else {
            health = maxHealth;
        }

        if (TurtlesMidlet.unlimitedLives) {
            lives = 1000;
            turbo = oil = 3;
        } else {
            lives = 3;
        }

        turboStartTime = 0;
        velX = 0;
        velY = -4;
        speed = baseSpeed;
        duration = 0;
        width = spriteFrames[0].getWidth();
        height = spriteFrames[0].getHeight();
        halfWidth = width / 2;
        halfHeight = height / 2;
        type = 4;
        visible = true;
        finishing = false;
    }


    /**
     * Loads turbo flame images and shadow resources.
     */
    private void loadVanImages() {
        try {
            Image oilIcon = Image.createImage(oilIconPath);
            Image.createImage(oilIcon, 0, 0, 13, 12, Sprite.TRANS_NONE);
            Image.createImage(oilIcon, 13, 0, 13, 12, Sprite.TRANS_NONE);

            turboFlames = new Image[2];
            Image turboImg = Image.createImage("/fx_turbo_flames.png");

            turboFlames[0] = Image.createImage(turboImg, 0, 0, 6, 9, Sprite.TRANS_NONE);
            turboFlames[1] = Image.createImage(turboImg, 6, 0, 6, 9, Sprite.TRANS_NONE);

            shadowImage = Image.createImage("/fx_shadow_van.png");

        } catch (Exception ignored) {}
    }


    /**
     * Draws the Van, including blinking when invulnerable, flames when boosting,
     * shadows when airborne, and explosions when hurt.
     */
    public final void draw(Graphics g) {
        if (invulnerable) {
            blinkCounter++;
            visible = true;
            // Counts 1, 2, 3 visible and 4 hidden, so the Van disappears one draw in four while
            // invulnerable.
            if (blinkCounter > 3) {
                blinkCounter = 0;
                visible = false;
            }
        }

        if (!visible) {
            // The full-screen clip is restored before returning, because later drawing expects it.
            g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
            return;
        }

        int drawX = x - GameUtil.cameraX;
        int drawY = y - GameUtil.cameraY;

        g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);

        if (!airborne) {
            // The ground shadow is drawn only when the Van is straight.
            if (tilt == 0) {
                g.drawImage(shadowImage, drawX + 1, drawY + 2, Graphics.TOP | Graphics.LEFT);
            }

            if (!boosting) {
                g.setClip(drawX, drawY, width + 1, height + 1);
                g.drawImage(spriteFrames[frame], drawX, drawY, Graphics.TOP | Graphics.LEFT);

                if (hurt) {
                    GameUtil.paintExplosion(drawX + hitX, drawY + hitY, duration == 250, g);
                }

            } else {
                // The clip extends 17 px below the sprite so the flames under the rear are not cut
                // off.
                g.setClip(drawX, drawY, width + 1, height + 1 + 17);
                g.drawImage(spriteFrames[frame], drawX, drawY, Graphics.TOP | Graphics.LEFT);

                // The cast of the millisecond time to int can be negative, so abs keeps the flame
                // index at 0 or 1.
                int flame = Math.abs((int) System.currentTimeMillis() % 2);
                int idx = frame * 2;

                g.drawImage(turboFlames[flame], drawX + flameOffsetsA[idx], drawY + height + flameOffsetsA[idx + 1], Graphics.TOP | Graphics.LEFT);
                g.drawImage(turboFlames[flame], drawX + flameOffsetsB[idx], drawY + height + flameOffsetsB[idx + 1], Graphics.TOP | Graphics.LEFT);
            }

        } else {
            g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
            // In the air the shadow shifts one way and the sprite the other, both by shadowOffset.
            g.drawImage(shadowImage, drawX + shadowOffset, drawY + shadowOffset, Graphics.TOP | Graphics.LEFT);

            if (boosting) {
                g.drawImage(spriteFrames[0], drawX - shadowOffset, drawY - shadowOffset, Graphics.TOP | Graphics.LEFT);

                int flame = Math.abs((int) System.currentTimeMillis() % 2);
                int idx = frame * 2;

                g.drawImage(turboFlames[flame],
                        drawX - shadowOffset + flameOffsetsA[idx],
                        drawY - shadowOffset + height + flameOffsetsA[idx + 1],
                        Graphics.TOP | Graphics.LEFT);

                g.drawImage(turboFlames[flame],
                        drawX - shadowOffset + flameOffsetsB[idx],
                        drawY - shadowOffset + height + flameOffsetsB[idx + 1],
                        Graphics.TOP | Graphics.LEFT);

            } else {
                g.drawImage(spriteFrames[0], drawX - shadowOffset, drawY - shadowOffset, Graphics.TOP | Graphics.LEFT);
            }
        }

        if (hurt && health <= 0) {
            for (int i = 0; i < hitOffsets.length; i += 2) {
                GameUtil.nextRandom(2);
                GameUtil.paintExplosion(drawX + hitOffsets[i], drawY + hitOffsets[i + 1], false, g);
            }
        }
    }


    /**
     * Handles key presses that affect steering, braking, boosting, or oil spills.
     */
    public final void onKeyDown(int key) {
        // Input is ignored during the destruction sequence.
        if (hurt && duration == 1750) return;

        switch (key) {

            case GMidlet.GKEY_LEFT: // left
                // From a standstill, steering sets accelerating so acceleration starts again.
                if (speed == 0) accelerating = true;
                steerLeft = true;
                return;

            case GMidlet.GKEY_RIGHT: // right
                if (speed == 0) accelerating = true;
                steerRight = true;
                return;

            case GMidlet.GKEY_UP: // drop oil
                if (oil == 0) return;
                oil--;
                spillingOil = true;
                return;

            case GMidlet.GKEY_DOWN: // brake
                // Holding brake clears accelerating so update does not accelerate. Release sets it
                // again.
                accelerating = false;
                braking = true;
                return;

            case GMidlet.GKEY_FIRE: // activate turbo
                if (!boosting) {
                    // Turbo cannot start during a bounce or with no charges left.
                    if (bouncing) return;
                    if (turbo == 0) return;

                    turboStartTime = System.currentTimeMillis();
                    turbo--;
                    speed = maxSpeed;
                    boosting = true;
                }
                return;
        }
    }


    /**
     * Handles key releases that stop steering or braking actions.
     */
    public final void onKeyUp(int key) {
        switch (key) {
            case GMidlet.GKEY_LEFT:
                if (speed == 0) accelerating = true;
                resetSprite();
                steerLeft = false;
                return;

            case GMidlet.GKEY_RIGHT:
                if (speed == 0) accelerating = true;
                resetSprite();
                steerRight = false;
                return;

            case GMidlet.GKEY_DOWN:
                accelerating = true;
                braking = false;
                return;
        }
    }


    /**
     * Tilts the Van to the left.
     */
    private void tiltLeft() {
        // Keeps tilt within -2..2. velX is still recomputed at the limit.
        if (tilt - 1 != -3) {
            tilt--;
            lastFrame = frame;
            // Maps tilt -2..2 to a sprite frame: 0→0, 1→1, 2→2, -1→3, -2→4. The five frames match
            // the five rows of hitboxPoints and the five x/y pairs in each flame offset table.
            frame = tilt < 0 ? -tilt + 2 : tilt;
            width = spriteFrames[frame].getWidth();
        }

        velX = 2 * tilt;
        // While spinning, an extra push of 4 is added in the steering direction.
        if (spinTimer != 0) velX -= 4;
    }


    /**
     * Tilts the Van to the right.
     */
    private void tiltRight() {
        if (tilt + 1 != 3) {
            tilt++;
            lastFrame = frame;
            frame = tilt < 0 ? -tilt + 2 : tilt;
            width = spriteFrames[frame].getWidth();
        }

        velX = 2 * tilt;
        if (spinTimer != 0) velX += 4;
    }


    /**
     * Moves the Van horizontally while respecting track boundaries.
     */
    private void moveHorizontal(int dx) {
        int rightEdge;

        if (tilt >= 0) {
            rightEdge = x + width + dx;
        } else {
            // When tilted left, the right edge comes from hitbox point 2 instead of x + width.
            rightEdge = getHitPoints()[2] + dx;
        }

        if (x + dx < GameUtil.leftBound || rightEdge > GameUtil.rightBound) {
            resetSprite();
            if (x + dx < GameUtil.leftBound) x = GameUtil.leftBound;
            // On hitting a bound the sprite is straightened, then x is clamped inside
            // leftBound..rightBound.
            if (x + width + dx > GameUtil.rightBound) x = GameUtil.rightBound - width;
        } else {
            x += dx;
        }
    }


    /**
     * Main game update: movement, damage states, collisions, boost, respawn.
     */
    public final void update() {
        if (spinTimer > 0) spinTimer--;

        long currentTime = System.currentTimeMillis();

        // Once y passes finishY the Van freezes at the finish. levelPassed turns true
        // 2500 ms after entry.
        if (y < GameUtil.finishY) {

            // enter the finish state
            if (!finishing) {
                finishStart = currentTime;
                boosting = false;
                hurt = false;
                speed = 0;
                accelerating = false;
                velY = velX = 0;
                finishing = true;
                GameUtil.monster.speed = 0;
                return;
            }

            if (currentTime - finishStart > 2500) levelPassed = true;
            return;
        }

        lastX = x;
        lastY = y;

        // airborne logic
        if (airborne) {
            y += velY * speed / 14;

            int maxGap = boosting ? 135 : 96;
            // lastY - y is this tick's climb. At speed 40 the step is 11, so airGap = 96 - 44 =
            // 52. Past that distance the shadow closes back in, and past maxGap the Van lands.
            int airGap = maxGap - 4 * (lastY - y);

            if (jumpStartY - y > maxGap) {
                airborne = false;
                speed = baseSpeed;
            }
            else if (jumpStartY - y > airGap) {
                shadowOffset--;
            }
            else if (shadowOffset < 4) {
                shadowOffset++;
                speed += shadowOffset;
            }

            GameUtil.updateCamera(viewOffset);
            // While still airborne the rest of update is skipped, so there is no steering, damage,
            // oil or collision during a jump.
            if (airborne) return;
        }

        // hurt state
        if (hurt) {
            if (duration == 250) {
                if (currentTime - hitTime >= duration) {
                    accelerating = true;
                    hurt = false;
                }
            } else if (duration == 1750) {
                if (currentTime - effectStart >= duration) {
                    visible = false;
                    if (!TurtlesMidlet.unlimitedLives) lives--;
                    // With no lives left the state becomes 102; otherwise it becomes 103.
                    if (lives == 0) {
                        hurt = false;
                        GameUtil.state = 102;
                        return;
                    }
                    hurt = false;
                    GameUtil.state = 103;
                    return;
                } else {
                    boosting = false;
                    speed = 0;
                }
            } else {
                hurt = false;
            }
        }

        // bounce behavior
        if (bouncing) {
            // Speed halves each tick while bouncing, e.g. 25 → 12 → 6 → 3. Once below
            // minBounceSpeed the Van turns back forward at minBounceSpeed and acceleration
            // resumes.
            speed /= 2;
            if (speed < minBounceSpeed) {
                velX = -velX;
                velY = -4;
                speed = minBounceSpeed;
                accelerating = true;
                bouncing = false;
            }
        }

        // steering
        if (steerLeft) tiltLeft();
        if (steerRight) tiltRight();
        // Braking takes 5 per tick down to 30% of maxSpeed, 10 at 35.
        if (braking) slowDown(30, 5);

        // acceleration
        if (accelerating) {
            tickCounter++;
            viewOffset++;
            // viewOffset grows while accelerating, capped at two thirds of the screen height.
            // slowDown shrinks it to no less than half the screen height minus 5.
            if (viewOffset > (GameUtil.screenHeight * 2 / 3))
                viewOffset = GameUtil.screenHeight * 2 / 3;
            // Speed rises by 1 only every third tick, and accelerate then clears accelerating at the
            // target.
            if (tickCounter > 2) {
                accelerate(boosting ? maxSpeed : baseSpeed);
                tickCounter = 0;
            }
        }

        // oil dropping
        if (spillingOil) {
            // One press drops oil blocks on three consecutive ticks, then resets for the next
            // press. Each block is 10 wide, centred on the hitbox, at the mean y of the rear
            // hitbox points for the next position.
            if (oilDropCount < 3) {
                int base = frame << 3;
                int cx = getCenterX();
                int dy = velY * speed / 14;
                int oilY = (y + dy + hitboxPoints[base + 7] + y + dy + hitboxPoints[base + 5]) / 2;

                GameUtil.addBlock(new TrackObject(cx - 5, oilY, 10, 11, 15));
                oilDropCount++;
            } else {
                spillingOil = false;
                oilDropCount = 0;
            }
        }

        // end boost timer
        if ((currentTime - turboStartTime) > 1500 & boosting) {
            turboStartTime = 0;
            speed = baseSpeed;
            boosting = false;
        }

        // Forward distance per tick is velY * speed / 14. At base speed, -4 * 25 / 14 = -7, since
        // Java division truncates toward zero. A negative velY moves the Van up the track.
        int forward = velY * speed / 14;
        if (spinTimer == 0) y += forward;

        // The divisor is (4 - |tilt|) * 14, so steeper tilts move further per tick. At speed 25
        // with tilt 2 (velX 4), 100 / 28 = 3 px; with tilt 1 (velX 2), 50 / 42 = 1 px.
        int horizontal = velX * speed / ((3 - Math.abs(tilt) + 1) * 14);
        moveHorizontal(horizontal);

        // An invulnerableSince of 0 makes the gap huge, so the Van is vulnerable. After a hit with
        // invulnerability, the window lasts 750 ms.
        if ((currentTime - invulnerableSince) > 750) {
            invulnerableSince = 0;
            invulnerable = false;
            visible = true;
        } else {
            invulnerable = true;
        }

        Vector blocks = GameUtil.findCollidingBlocks(this);

        if (blocks.size() == 0) {
            if (!braking && speed != 0) accelerating = true;

            Vector hitboxBlocks =
                GameUtil.findCollidingBlocks(getCollisionPoints());

            boolean clearAhead = true;

            // Only types 0, 1, 67 and 68 under the raised front points keep the spin going.
            // Anything else, or nothing, ends it.
            for (int i = hitboxBlocks.size() - 1; i >= 0; i--) {
                int type = ((TrackObject) hitboxBlocks.elementAt(i)).type;

                if (type == 0 || type == 1 ||
                    type == 68 || type == 67) {
                    clearAhead = false;
                }
            }

            if (clearAhead) spinTimer = 0;
        } else {
            for (int i = 0; i < blocks.size(); i++) {
                onHit((TrackObject) blocks.elementAt(i));
            }
        }

        GameUtil.updateCamera(viewOffset);
    }


    /**
     * Returns modified collision polygon for ground checking.
     */
    private int[] getCollisionPoints() {
        int[] points = getHitPoints();

        points[0] -= 0;
        // Raises the two front points 4 px so the ground check looks slightly ahead. getHitPoints
        // builds a new array each call, so these edits leave hitboxPoints untouched.
        points[1] -= 4;
        points[2] += 0;
        points[3] -= 4;
        points[4] += 0;
        points[6] -= 0;

        return points;
    }


    /**
     * Applies damage and begins the hurt state.
     */
    private void takeDamage(int hx, int hy, boolean invul) {
        if (health <= 0) {
            invulnerable = false;
            // A duration of 1750 marks destruction and 250 marks a short hit. update, draw and
            // onKeyDown all test these exact values, so changing one means changing every check.
            // startExplosion returns at once if hurt is already true, so a short hit still showing is
            // ended first; a destruction already running is left to finish.
            if (duration != 1750) hurt = false;
            duration = 1750;
            startExplosion();
            hurt = true;
            return;
        }

        hitX = hx;
        hitY = hy;
        duration = 250;
        hitTime = System.currentTimeMillis();
        hurt = true;

        if (invul) {
            invulnerable = true;
            invulnerableSince = hitTime;
        }
    }


    /**
     * Bounces the Van when hitting walls or obstacles.
     */
    private void bounce() {
        // Only the first contact of a spin costs health and reverses direction for 15 ticks. Later
        // contacts during the spin just push the Van back one step.
        if (spinTimer == 0) {
            if (!TurtlesMidlet.unlimitedHealth) health--;

            spinTimer = 15;
            accelerating = false;

            velX = -velX;
            velY = -velY;
            bouncing = true;

            takeDamage(0, 0, true);
            return;
        }

        y -= velY * speed / 14;
    }


    /**
     * Re-checks the collision with the block from the previous position and frame.
     */
    private boolean blockedBy(TrackObject block) {
        int savedX = x;
        int savedFrame = frame;

        // The collision is re-run at the previous x and frame, then both are put back. If the old
        // position was clear, the result is true.
        x = lastX;
        frame = lastFrame;

        boolean hit = GameUtil.collides(this, block);

        if (hit) {
            hit = x + height < block.getCenterX();
            x = savedX;
            frame = savedFrame;
            return hit;
        }

        x = savedX;
        frame = savedFrame;
        return true;
    }


    /**
     * Checks whether a point lies inside a rectangle.
     */
    private static boolean isPointInRect(
        int px, int py, int rx, int ry, int rw, int rh
    ) {
        return (px >= rx && px <= rx + rw &&
                py >= ry && py <= ry + rh);
    }


    /**
     * Handles all collision logic with other entities.
     */
    public final void onHit(TrackObject other) {
        if (!other.visible || other.hit) return;

        switch (other.type) {

            case 0:
            case 1: { // other vehicles

                int[] myPts = getHitPoints();
                int[] otherPts = ((Car) other).getCorners();

                int dx;

                if (tilt == 0) {
                    dx = 0;

                } else if (tilt > 0) {

                    // The other car is nudged 2 px sideways, the direction chosen by whether the
                    // Van's leading front corner lies inside the other car's box. It is also given
                    // an extra -2 on y.
                    if (!isPointInRect(
                            myPts[2], myPts[3],
                            otherPts[0], otherPts[1],
                            otherPts[2] - otherPts[0],
                            otherPts[5] - otherPts[3])) {
                        dx = -2;
                    } else {
                        dx = 2;
                    }

                } else {

                    if (isPointInRect(
                            myPts[0], myPts[1],
                            otherPts[0], otherPts[1],
                            otherPts[2] - otherPts[0],
                            otherPts[5] - otherPts[3])) {
                        dx = -2;
                    } else {
                        dx = 2;
                    }
                }

                ((Car) other).launch(dx + ((Car) other).velX, -2 + ((Car) other).velY);

                if (blockedBy(other)) {
                    spinTimer = 0;

                    x = lastX;
                    y = lastY;

                    bouncing = true;
                    velX = -velX;
                    velY = -velY;

                    y -= (!boosting) ? 2 : 6;
                    takeDamage(0, 0, true);
                    return;
                }

                bounce();
                return;
            }

            case 5: // extra life
                // Lives, oil and turbo pickups cap at 3. The pickup is hidden even when the cap
                // blocks the gain.
                if (other.visible && lives < 3) lives++;
                other.visible = false;
                return;

            case 6: // health
                if (other.visible) {
                    if (!TurtlesMidlet.unlimitedHealth) {
                        health += 4;
                        // Health gains 4, capped at maxHealth.
                        if (health > maxHealth) health = maxHealth;
                    } else {
                        health = 1000;
                    }
                }
                other.visible = false;
                return;

            case 7: // oil pickup
                if (other.visible && oil < 3) oil++;
                other.visible = false;
                return;

            case 8: // turbo pickup
                if (other.visible && turbo < 3) turbo++;
                other.visible = false;
                return;

            case 13:
                return;

            case 20:
                // Without turbo the speed is set to half of baseSpeed, e.g. 12 at base 25.
                if (!boosting) speed = 50 * baseSpeed / 100;
                repelFrom(other);
                return;

            case 21:
                if (boosting) return;
                // The floor is 25% of maxSpeed, 8 at 35, and speed drops 1 per tick.
                slowDown(25, 1);
                return;

            case 22: { // jump ramp
                // Ramps only launch a Van moving up the track.
                if (velY > 0) return;

                if (blockedBy(other)) {
                    x = lastX;
                    if (!boosting) y -= 2;
                    else y -= 6;
                    return;
                }

                airborne = true;
                shadowOffset = 0;

                // The jump adds 60% of baseSpeed, or 80% with turbo, e.g. 25 + 15 = 40 or 35 + 20
                // = 55.
                if (!boosting) speed += 60 * baseSpeed / 100;
                else speed += 80 * baseSpeed / 100;

                jumpStartY = y;
                resetSprite();

                System.currentTimeMillis();
                break;
            }

            case 67:
            case 68:
                if (blockedBy(other)) {
                    spinTimer = 0;
                    x = lastX;
                    if (!boosting) y -= 2;
                    else y -= 6;
                    return;
                }
                bounce();
                return;
        }
    }


    /**
     * Resets frame, tilt, and sprite dimensions.
     */
    private void resetSprite() {
        velX = 0;
        tilt = 0;
        frame = 0;
        width = spriteFrames[0].getWidth();
        height = spriteFrames[0].getHeight();
    }


    /**
     * Accelerates the Van toward a target speed.
     */
    private void accelerate(int limit) {
        if ((speed + 1) > limit) {
            speed = limit;
            accelerating = false;
        } else {
            speed++;
        }
    }


    /**
     * Slows the Van by a scaled amount.
     */
    private void slowDown(int percent, int amount) {
        int limit = percent * maxSpeed / 100;

        if (speed - amount < limit) speed = limit;
        else speed -= amount;

        if (--viewOffset < (GameUtil.screenHeight >> 1) - 5)
            viewOffset = (GameUtil.screenHeight >> 1) - 5;
    }


    /**
     * Builds a polygon hitbox for the Van based on the current frame.
     */
    public final int[] getHitPoints() {
        int[] hb = new int[8];
        int base = frame << 3;

        hb[0] = x + hitboxPoints[base++];
        hb[1] = y + hitboxPoints[base++];
        hb[2] = x + hitboxPoints[base++];
        hb[3] = y + hitboxPoints[base++];
        hb[4] = x + hitboxPoints[base++];
        hb[5] = y + hitboxPoints[base++];
        hb[6] = x + hitboxPoints[base++];
        hb[7] = y + hitboxPoints[base];

        return hb;
    }


    /**
     * Gets the horizontal center based on hitbox.
     */
    public final int getCenterX() {
        int base = frame << 3;
        // Mean x of hitbox points 0 and 2, counted as x/y pairs.
        return (x + hitboxPoints[base] + x + hitboxPoints[base + 4]) / 2;
    }


    /**
     * Handles a hit from a monster's attack area.
     */
    public final void grabbedBy(
            Turtle monster, int zone,
            int offset, int[] hitPoints,
            int boxX, int boxY,
            int boxW, int boxH
    ) {
        if (invulnerable) return;

        if (GameUtil.collides(hitPoints, Geometry.rect(
                monster.x + offset, monster.y, 12, 8))) {

            int[] hitPoint = Geometry.overlapPoint(
                    boxX, boxY, boxW, boxH,
                    monster.x + offset, monster.y, 12, 8);

            if (velY > 0) velY = -velY;

            // A monster hit always turns the Van forward and shoves its tilt according to the
            // zone value 2 or 3. It grants no invulnerability window.
            if (zone == 2) {
                tiltRight();
            } else if (zone == 3) {
                tiltLeft();
            }

            health -= monsterDamage;
            takeDamage(hitPoint[0], hitPoint[1], false);
        }
    }


    /**
     * Starts the destruction effect with random explosion offsets.
     */
    public final void startExplosion() {
        if (hurt) return;

        try {
            hurt = true;
            effectStart = System.currentTimeMillis();
            hitOffsets = new int[10];

            for (int i = 0; i < hitOffsets.length; i += 2) {

                // Falls back to the default 27 x 43 size if a dimension is negative.
                if (width < 0) width = 27;
                if (height < 0) height = 43;

                // Five explosion points, stored as x/y pairs, placed relative to the sprite and
                // shifted 12 px up and left.
                hitOffsets[i] = GameUtil.nextRandom(width) - 12;
                hitOffsets[i + 1] = GameUtil.nextRandom(height) - 12;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Resets direction to default forward movement.
     */
    public final void resetDirection() {
        velY = -4;
    }


    /**
     * Returns the current speed of the Van.
     */
    public final int getSpeed() {
        return speed;
    }


    /**
     * Has no effect for the Van.
     */
    public final void setSpeed(int s) {
    }


    /**
     * Computes the midpoint X-coordinate of the hitbox.
     */
    public final int getMidX() {
        int[] hb = getHitPoints();
        return (hb[0] + hb[4]) / 2;
    }


    /**
     * Computes the midpoint Y-coordinate of the hitbox.
     */
    public final int getMidY() {
        int[] hb = getHitPoints();
        return (hb[7] + hb[3]) / 2;
    }
}
