package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Track object that follows the player's van, steering toward it and
 * grabbing it when the player is inside one of its two grab zones.
 */
public final class Turtle extends TrackObject {

    // Top speed, taken from the van's maximum speed.
    private static int topSpeed = 35;
    // Cruising speed, a little above the van's base speed.
    private static int cruiseSpeed = 25;

    // Body frame cycles (indexes into runFrames).
    private static final byte[] hitFrameOrder = {2, 4, 0, 3, 5, 1};
    /**
     * Four entries, indexed by iconFrame (0..3).
     */
    private static final byte[] plainFrameOrder = {2, 0, 3, 1};

    // X offsets of the two grab zones.
    private static final int[] grabZoneX = {0x0e, 0x04};

    // --- Frame arrays ---
    // runFrames[6]: three 30x39 body frames from the first sheet, each followed by its mirror.
    private Image[] runFrames;
    // idleFrames[4]: two 30x39 frames from the second sheet, followed by their mirrors.
    private Image[] idleFrames;
    // iconFrames[3]: 12x12 icons from the third sheet at x=0x30,0x3c,0x48.
    private Image[] iconFrames;

    private int runFrame; // Animation counter [0..3]
    private int iconFrame; // Animation counter [0..3], indexes idleFrames

    // Chosen grab zone (-1 = none, 2 or 3 while pending, 4 or 5 while grabbing)
    public int state;

    // Set when the player is found in a grab zone; the grab follows after 750ms.
    private boolean grabPending;
    // Whether a grab is currently in progress.
    private boolean grabbing;
    // Set on contact with type 14/15 objects; halves the speed.
    private boolean isStunned;

    // Current speed.
    public int speed;
    // Horizontal drift toward the player, [-4, +4].
    private int drift;
    // Vertical direction factor applied to the speed.
    private int directionY;
    // Whether the speed keeps adjusting toward its target.
    private boolean accelerating;

    // Timing.
    private long lastFrameTime; // Last frame update time
    private long lastIconTime;  // Last icon update time
    private long grabStartTime; // Grab pending / started
    private long grabEndTime;  // Last grab end

    // Creation time; for the first 4 seconds the turtle only follows
    // behind the player.
    private long spawnTime;

    // Whether the turtle is touching a hittable object.
    private boolean hitFlag = false;

    // hitFrameOrder step counter.
    private int stepIndex;
    // Counts hits; the body frame advances every third one.
    private int hitCount;

    // Last random speed change.
    private long lastSpeedTime;

    // Alternates so that the grab zones are checked every other tick.
    private byte pendingTicks = 0;

    // constructor handles sprite loading internally and sets up initial state
    public Turtle(int x, int y, int w, int h, int id, int objType,
                  Image[] stripSource) {
        super(x, y, w, h, objType);
        // These are static, so each new Turtle changes them for every turtle. cruiseSpeed is always
        // Van.baseSpeed + 4.
        topSpeed = Van.maxSpeed;
        cruiseSpeed = Van.baseSpeed + 4;
        // Initial speed, drift and direction
        speed = 0;
        drift = 0;
        directionY = -4;
        // Load frame images
        loadFrames(stripSource);
        // Initialize timers
        this.lastFrameTime = System.currentTimeMillis();
        long now = this.lastFrameTime;
        this.spawnTime = now;
        this.lastSpeedTime = now;
        lastIconTime = now;
        // Lets update ramp the speed up from 0.
        accelerating = true;
    }

    public final void reset() {
        accelerating = false;
        lastSpeedTime = 0;
        speed = cruiseSpeed;
        drift = 0;
        directionY = -4;
        grabbing = false;
        hitCount = 0;
        state = -1;
        stepIndex = 0;
        hitFlag = false;
        grabStartTime = 0;
        iconFrame = 0;
        lastIconTime = 0;
        isStunned = false;
        grabPending = false;
        runFrame = 0;
        lastFrameTime = 0;
        // halfHeight is 69 / 2 = 34 and halfWidth is 15. spawnTime is not reset, so the 4-second
        // follow phase still counts from construction.
        super.height = 69;
        super.width = 30;
        halfHeight = super.height / 2;
        halfWidth = super.width / 2;
        super.type = 12;
        visible = true;
    }

    /**
     * Cuts the frames out of the sprite sheets.
     *
     * @param sprites [0] body sheet (30x39 cells), [1] second 30x39 sheet, [2] icon sheet (12x12 cells).
     */
    private void loadFrames(Image[] sprites) {
        runFrames = new Image[6];
        idleFrames = new Image[4];
        iconFrames = new Image[3];

        // runFrames — each frame followed by its mirror.
        runFrames[0] = Image.createImage(sprites[0], 0x1e, 0, 30, 39, Sprite.TRANS_NONE);
        // Even indexes are plain and odd ones mirrored, so state 2/4 draws plain and 3/5 mirrored.
        // The body sheet must be at least 90 px wide (0x3c + 30) and 39 tall.
        runFrames[1] = Image.createImage(sprites[0], 0x1e, 0, 30, 39, Sprite.TRANS_MIRROR);
        runFrames[2] = Image.createImage(sprites[0], 0x00, 0, 30, 39, Sprite.TRANS_NONE);
        runFrames[3] = Image.createImage(sprites[0], 0x00, 0, 30, 39, Sprite.TRANS_MIRROR);
        runFrames[4] = Image.createImage(sprites[0], 0x3c, 0, 30, 39, Sprite.TRANS_NONE);
        runFrames[5] = Image.createImage(sprites[0], 0x3c, 0, 30, 39, Sprite.TRANS_MIRROR);

        // idleFrames — two frames, then their mirrors.
        idleFrames[0] = Image.createImage(sprites[1], 0x00, 0, 30, 39, Sprite.TRANS_NONE);
        idleFrames[1] = Image.createImage(sprites[1], 0x1e, 0, 30, 39, Sprite.TRANS_NONE);
        // These are cut from the already cut frames, so the offset is 0.
        idleFrames[2] = Image.createImage(idleFrames[0], 0x00, 0, 30, 39, Sprite.TRANS_MIRROR);
        idleFrames[3] = Image.createImage(idleFrames[1], 0x00, 0, 30, 39, Sprite.TRANS_MIRROR);

        // iconFrames
        iconFrames[0] = Image.createImage(sprites[2], 0x30, 0, 12, 12, Sprite.TRANS_NONE);
        iconFrames[1] = Image.createImage(sprites[2], 0x3c, 0, 12, 12, Sprite.TRANS_NONE);
        iconFrames[2] = Image.createImage(sprites[2], 0x48, 0, 12, 12, Sprite.TRANS_NONE);
    }

    private void steer(Van van) {
        int centerX = van.getCenterX();
        int ownCenterX = this.x + halfWidth;
        // Drift builds up over ticks. A gap of 50 px adds 5, then the clamp brings it to 4. Gaps
        // under 10 px add nothing because integer division truncates toward zero.
        this.drift += (centerX - ownCenterX) / 10;
        if (this.drift < -4) {
            this.drift = -4;
        }
        if (this.drift > 4) {
            this.drift = 4;
        }
    }

    public final void update() {
        long currentTime = System.currentTimeMillis();
        // For the first 4 seconds the turtle only follows the player
        if (currentTime - this.spawnTime < 4000) {
            // Set higher speed
            this.speed = cruiseSpeed;
            // Place turtle behind the player
            // Fixed horizontal offset when behind the player
            this.x = GameUtil.player.getCenterX() - 30;
            // The turtle's centre ends 15 px left of the player's centre and its top 55 px below
            // the player's bottom. Returning here skips all later logic.
            this.y = GameUtil.player.y + GameUtil.player.height + 55;
            // Accelerate
            accelerate(topSpeed);
            return;
        }
        // Random speed variation
        if (currentTime - this.lastSpeedTime > 500 && speed != 0) {
            int randomNum = GameUtil.nextRandom(2);
            int sign = 0;
            if (randomNum == 0) sign = 1;
            else sign = -1;
            this.speed += (1 + GameUtil.nextRandom(5)) * sign;
            this.lastSpeedTime = currentTime;
        }
        // Frame and icon animation
        if (!isStunned) {
            if (currentTime - this.lastFrameTime > 80) {
                this.runFrame = (this.runFrame + 1) % 4;
                this.iconFrame = (this.iconFrame + 1) % 4;
                this.lastFrameTime = System.currentTimeMillis();
                lastIconTime = this.lastFrameTime;
            } else accelerate(cruiseSpeed);
        } else {
            if (currentTime - this.lastFrameTime > 80) {
                this.runFrame = (this.runFrame + 1) % 4;
                this.lastFrameTime = System.currentTimeMillis();
            }
            // When stunned, the icon animates faster (50 ms) than the body (80 ms).
            if (currentTime - this.lastIconTime > 50) {
                this.iconFrame = (this.iconFrame + 1) % 4;
                this.lastIconTime = System.currentTimeMillis();
            }
        }
        // Steering / drift
        if ((!grabbing) && (!grabPending)) steer(GameUtil.player);
        else drift = 0;
        // The else binds to the inner if, so topSpeed is the target only when accelerating is set
        // and speed is 0. With accelerating clear, neither call runs.
        if (accelerating) if (this.speed != 0) accelerate(cruiseSpeed);
        else accelerate(topSpeed);
        if (this.y - GameUtil.cameraY > GameUtil.screenHeight) {
            // accelerate also clears accelerating once the target is reached.
            accelerate(cruiseSpeed + 6);
        }
        int minContactY = GameUtil.player.y + GameUtil.player.height + 3;
        // dy truncates toward zero. With directionY -4 and speed 25, -100 / 14 = -7, so the turtle
        // moves 7 px up.
        int dy = directionY * speed / 14;
        if (speed != 0) {
            this.y += dy;
            // The contact top (y + 13) may not rise above 3 px below the player's feet. For
            // example player y 100 and height 40 give y ≥ 130.
            if (this.y + 13 < minContactY) {
                this.y = minContactY - 13;
            }
            // Drift is applied only if the body, inset 7 px on each side, stays between the
            // bounds. Otherwise x is unchanged this tick.
            if (this.x + drift + 7 > GameUtil.leftBound
                    && this.x + drift + super.width - 7 < GameUtil.rightBound) {
                this.x += drift;
            }
        } else if (currentTime - grabEndTime > 1000) accelerating = true;
        // The exact match fires on a single tick. Returning skips grab detection and contact
        // checks.
        if (GameUtil.player.hurt && GameUtil.player.duration == 250) {
            state = 0x2;
            runFrame = 0;
            iconFrame = 1;
            return;
        }
        if (GameUtil.player.finishing) return;
        if (!grabbing) {
            if (!grabPending) {
                // The counter goes 1 then back to 0, so zones are checked every other tick.
                pendingTicks++;
                if (pendingTicks == 1) {
                    if (!GameUtil.player.hurt) {
                        state = findGrabZone();
                        if (state != -1) {
                            iconFrame = (state == 0x2 ? 1 : 3);
                            grabStartTime = System.currentTimeMillis();
                            grabPending = true;
                            pendingTicks = 0;
                        }
                    }
                } else pendingTicks = 0;
            }
            if (grabPending && (currentTime - grabStartTime > 750)) {
                grabStartTime = System.currentTimeMillis();
                grabPending = false;
                iconFrame = (state == 0x2 ? 3 : 1);
                // Zone 2 becomes 4 and 3 becomes 5. grabZoneX[state - 4] then gives 0x0e for 4
                // and 0x04 for 5, and grabbedBy receives the zone 2 or 3.
                state += 2;
                // state = 4 or 5.
                grabbing = true;
                speed = 0;
                GameUtil.player.grabbedBy(this, state - 2,
                        grabZoneX[state - 4], GameUtil.player.getHitPoints(),
                        GameUtil.player.x, GameUtil.player.y,
                        GameUtil.player.width, GameUtil.player.height);
            }
        } else {
            if (currentTime - grabStartTime > 1000) {
                grabbing = false;
                grabStartTime = 0;
                runFrame = ((state == 0x4) ? 0 : 1);
                speed = cruiseSpeed;
                GameUtil.player.resetDirection();
                grabEndTime = System.currentTimeMillis();
                // Speed ends at 0, so movement resumes only when the accelerating check restores it
                // 1 s after grabEndTime.
                speed = 0;
            }
        }
        // Check contact with objects under the turtle
        Vector nearby = GameUtil.findCollidingBlocks(Geometry.rect(this.x,
                this.y + 13,
                super.width,
                super.height - 13));
        int collisionCount = nearby.size();
        for (int i = 0; i < collisionCount; i++) {
            handleContact((TrackObject) nearby.elementAt(i));
        }
        // Nothing touched: back to the plain state
        if (collisionCount == 0) {
            hitFlag = false;
            // This is 0 or 3 (6 >> 1), the start of either half of hitFrameOrder.
            stepIndex = ((GameUtil.nextRandom(2) == 0) ? 0 : hitFrameOrder.length >> 1);
            isStunned = false;
        }
    }

    // Checks the two grab zones; returns 0x2 or 0x3 for the zone the player is in, -1 otherwise.
    private int findGrabZone() {
        int playerFeetY = GameUtil.player.y + GameUtil.player.height;
        // Bail unless the turtle's top is close to the player's feet
        if (this.y + 13 - playerFeetY >= 6) return -1;
        int sizeSlot = 12; // slot width
        // The zones are 12x8 at x+14 and x+4 and overlap at x+14..x+16. 0x2 means only box1 is
        // hit, 0x3 only box2, and a random pick when both are hit.
        int[] box1 = Geometry.rect(this.x + grabZoneX[0],
                this.y,
                sizeSlot, 8);
        int[] box2 = Geometry.rect(this.x + grabZoneX[1],
                this.y,
                sizeSlot, 8);
        boolean inBox1 = GameUtil.collides(GameUtil.player.getHitPoints(), box1);
        boolean inBox2 = GameUtil.collides(GameUtil.player.getHitPoints(), box2);
        if ((!inBox2) && (!inBox1)) {
            return -1;
        } else if (!inBox2) {
            return 0x2;
        } else if (!inBox1) {
            return 0x3;
        }
        // edge case: player is present in both zones
        if (GameUtil.nextRandom(2) == 0) return 0x2;
        return 0x3;
    }

    // Handles contact with another track object
    private void handleContact(TrackObject hazard) {
        if (!hazard.visible) return;
        switch (hazard.type) {
            case 0:
            case 1:
            case 22:
            case 67:
            case 68:
                // Ignore if the turtle is below the screen
                if (((this.y - GameUtil.cameraY) > GameUtil.screenHeight)) {
                    return;
                }
                hazard.startExplosion();
                hitCount++;
                // Every third counted hit advances stepIndex, wrapping at 6.
                if (hitCount > 2) {
                    stepIndex = (stepIndex + 1) % hitFrameOrder.length;
                    hitCount = 0;
                }
                hitFlag = true;
                break;
            case 14:
            case 15:
                // With cruiseSpeed 25 this sets speed to 12.
                speed = cruiseSpeed / 2;
                isStunned = true;
                break;
            case 20:
                if (((this.y - GameUtil.cameraY) > GameUtil.screenHeight)) {
                    return;
                }
                repelFrom(hazard);
                hitCount++;
                if (hitCount > 2) {
                    stepIndex = (stepIndex + 1) % hitFrameOrder.length;
                    hitCount = 0;
                }
                break;
            case 21:
                // Each contact moves the speed one step toward half the cruising speed.
                decelerate(50);
                break;
            default:
        }
    }

    public final void draw(Graphics g) {
        int screenX = this.x - GameUtil.cameraX;
        int screenY = this.y - GameUtil.cameraY;
        g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
        // Draw drop shadow below the turtle
        g.setColor(12, 25, 34);
        g.fillArc(screenX + 5, screenY + 25 + 2, super.width - 10, 11, 0, 360);
        if ((!grabPending) && (!grabbing)) {
            if (hitFlag) {
                g.drawImage(idleFrames[iconFrame], screenX, screenY - 3, Graphics.TOP | Graphics.LEFT);
                g.drawImage(runFrames[hitFrameOrder[stepIndex]], screenX, screenY, Graphics.TOP | Graphics.LEFT);
            } else {
                if (!isStunned) {
                }
                g.drawImage(idleFrames[iconFrame], screenX, screenY - 1, Graphics.TOP | Graphics.LEFT);
                g.drawImage(runFrames[plainFrameOrder[iconFrame]], screenX, screenY, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            g.drawImage(idleFrames[iconFrame], screenX, screenY - 3, Graphics.TOP | Graphics.LEFT);
            // state is 2 to 5 here. Pending and grabbing only start from state 2 or 3.
            g.drawImage(runFrames[this.state], screenX, screenY, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
    }

    private void accelerate(int target) {
        // Speed rises by 1 per call. Reaching or passing the target clamps it and clears
        // accelerating, and a speed already above the target drops straight to it.
        if (this.speed + 1 > target) {
            this.speed = target;
            accelerating = false;
        } else this.speed++;
    }

    private void decelerate(int percent) {
        // Slows down toward the given percentage of the cruising speed
        int target = percent * cruiseSpeed / 100;
        // A speed already below the target is raised to it.
        if (this.speed - 1 < target) this.speed = target;
        else this.speed--;
    }

    public final int getCenterX() {
        return this.x + halfWidth;
    }

    public final int getCenterY() {
        // With width 30 this is y + 13 + 8 = y + 21.
        return this.y + 13 + (super.width - 13) / 2;
    }
}
