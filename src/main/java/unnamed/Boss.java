/*
 * Runs a boss unit in one of two forms chosen by the spawn method: kind 42 (spawnWithWarning)
 * slams, charges and fires shot volleys over two lives, while kind 43 (spawnEscort) walks along
 * and tracks the player's height within lockRange. Each frame, update moves the unit, applies slam
 * hits on set animation frames and advances the sprite. When an animation reaches its last frame,
 * updateState picks the next state through setState. takeDamage filters hits by the active flag,
 * the state and hitCooldown. saveState and restoreState snapshot and bring back position, state
 * and lives.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Boss extends Unit
{
    /** Projectile velocities, indexed by shot number. */
    private static final int[][] shotVelocities = new int[][] { { -3, -3 }, { -4, -2 }, { -5, -1 }, { -5, 1 } };
    /**
     * These saved fields, with savedX, savedY and savedState below, are written only by saveState
     * and read back by restoreState.
     */
    private int savedDirection;
    private boolean savedAnimating;
    private boolean savedActive;
    private int savedLives;
    /** 'Warning' blinking image shown if spawnWithWarning() was used. */
    private Image warningImage = null;
    /** Constant number to multiply with shotVelocities values. */
    private int shotScale = 1;
    /** Horizontal distance to the player within which the boss stops closing in. */
    private int lockRange = 20;
    /** Whether the animation keeps advancing. */
    private boolean animating = true;
    /**
     * Number of charges (state 9) before a volley (state 12). The post-decrement test means a
     * value of 3 gives three charges, then a volley on the fourth turn, then a reset to 3.
     */
    private int attacksLeft = 3;
    /**
     * Decremented every update with no floor. takeDamage ignores hits while it is positive, so the
     * first 10 frames after creation cannot hurt the boss.
     */
    private int hitCooldown = 10;
    /**
     * Shared countdown. While the boss closes in, update lowers it and it goes negative, which is
     * what allows the slam (state 8). Losing a life sets it to 500 and state 7 sets it to 40. draw
     * shows the warning image while it is between 1 and 9.
     */
    private int stunTimer = 7;
    /**
     * Flipped on every draw call while the warning shows, so the image appears on every other
     * frame.
     */
    private boolean blinkOn = true;
    /**
     * Stays false until the boss, in state 3, comes within 80 pixels of the player horizontally.
     * Until then takeDamage ignores hits and no vertical movement or closing in happens.
     */
    public boolean active = false;
    private int savedX;
    private int savedY;
    /** Hit points at save time; also the full health bar width. */
    private int savedHitPoints;
    private int savedState;
    /**
     * Set to 2 for kind 42 and 1 for kind 43; each drop of hp to zero spends one.
     */
    private int lives;
    /**
     * Handed to GameplayState.setLeftBound on activation and after each lost life; it is x +
     * offsets[0] for kind 42 and 0 for kind 43.
     */
    private int leftBound;
    
    public final void draw(Graphics g)
    {
        super.draw(g);
        
        if (hp > 0)
        {
            g.setColor(16777215);
            // World coordinates less the scroll are halved for drawing, so the bar is centred on
            // half of x and placed 30 pixels above half of y.
            g.fillRect(x / 2 - savedHitPoints / 2 - Camera.scrollX / 2, y / 2 - 30
                            - Camera.scrollY / 2 - 5, savedHitPoints + 2, 4);
            // The red fill is hp pixels wide and starts one pixel inside the white bar, so hp
            // equal to savedHitPoints fills it exactly; for example savedHitPoints 16 and hp 8
            // shows half.
            g.setColor(16711680);
            g.fillRect(x / 2 - savedHitPoints / 2 + 1 - Camera.scrollX / 2,
                            y / 2 - 30 - Camera.scrollY / 2 - 4, hp, 2);
            
            // The warning is drawn at a fixed screen y of 20, centred horizontally on the boss.
            if (kind == 42 && stunTimer > 0 && stunTimer < 10 && active)
            {
                blinkOn = !blinkOn;
                
                if (blinkOn)
                {
                    g.drawImage(warningImage, x / 2
                                    - warningImage.getWidth() / 2 - Camera.scrollX / 2,
                                    20, 0);
                }
            }
        }
    }
    
    /**
     * Scans the ninja cells from last to first and stops at the first one with a non-zero size.
     */
    private static boolean anyEnemyLeft()
    {
        for (int i = EnemyList.ninjaCells.length - 1; i >= 0; --i)
        {
            if (EnemyList.ninjaCells[i].size != 0)
            {
                return true;
            }
        }
        
        return false;
    }
    
    public final void update()
    {
        if (isEscort())
        {
            // The escort moves by stepping through Player2.tryStep. A successful step outside
            // states 18 and 20 restarts state 2.
            if (Player2.tryStep(-1, this.dir, super.ground, this) && this.action != 18 && this.action != 20)
            {
                setState(2, this.dir);
            }
        }
        else
        {
            // stunTimer-- is evaluated last, so it only counts down while the boss is active and
            // no enemies remain. Starting from 7, the boss moves 3 pixels toward the player for 7
            // frames, then the timer keeps falling below zero.
            if (active && GameplayState.ninjas.size == 0 && !anyEnemyLeft()
                            && this.stunTimer-- > 0)
            {
                if (this.x < GameplayState.player.x)
                {
                    this.x += 3;
                }
                else
                {
                    this.x -= 3;
                }
            }
            
            this.x += super.sprite.moveX;
        }
        
        // Reaching 10 pixels short of the camera's farthest x clears the stage flag raised by
        // spawnEscort.
        if (isEscort() && this.x > EnemyList.maxCameraX - 10)
        {
            GameplayState.clearFlag(0);
        }
        
        if (active)
        {
            // Vertical motion comes from the animation in states 3, 6, 7 and 8, or whenever the
            // animation supplies any. Otherwise a non-escort drops 20 pixels per frame.
            if (super.sprite.moveY != 0 || this.action == 6 || this.action == 7 || this.action == 8 || this.action == 3)
            {
                this.y += super.sprite.moveY;
            }
            else if (!isEscort())
            {
                this.y += 20;
            }
        }
        
        updateBounds();
        
        // Falling below y 222 outside state 7 triggers snapToGround.
        if (this.action != 7 && this.y > 222)
        {
            snapToGround();
        }
        
        if (this.action == 0 && super.sprite.frameIndex == 15)
        {
            GameplayState.setShake(15);
            
            // The hit zone is centred 40 pixels behind x along dir, so with dir 1 it is centred at
            // x - 40. The player must also be lower than 50 pixels above the boss.
            if (GameplayState.player.y > this.y - 50 && Math.abs(GameplayState.player.x - (this.x - this.dir * 40)) < 50)
            {
                GameplayState.player.takeEnemyHit(this.range, GameplayState.player.x < this.x);
            }
        }
        
        if (this.action == 8 && super.sprite.frameIndex == 5)
        {
            GameplayState.setShake(15);
            
            // Only horizontal distance is checked here, so the player is hit at any height within
            // 50 pixels.
            if (Math.abs(GameplayState.player.x - this.x) < 50)
            {
                GameplayState.player.takeEnemyHit(this.range, GameplayState.player.x < this.x);
            }
        }
        
        this.hitCooldown--;
        
        if (super.sprite.lastFrame)
        {
            updateState();
            // Bounds are recomputed because the state just chosen may change them.
            updateBounds();
        }
        
        // Cleared only when the boss is finished in state 20, which freezes the last frame.
        if (this.animating)
        {
            super.sprite.nextFrame();
        }
        
        // Every fourth frame of state 12 fires, with the frame index over four choosing the shot;
        // the animation must not exceed 16 frames or shotVelocities overflows.
        if (this.action == 12 && super.sprite.frameIndex % 4 == 3)
        {
            spawnProjectile(super.sprite.frameIndex / 4);
        }
    }
    
    /**
     * Both impact handlers ignore the attacker side and pass only the damage on.
     */
    public final void handleImpact(int damage, boolean attackerLeft)
    {
        this.takeDamage(damage);
    }
    
    public final void handleImpactFlag(int damage, boolean attackerLeft)
    {
        this.takeDamage(damage);
    }
    
    public final void takeDamage(int damage)
    {
        if (!this.active)
        {
            return;
        }
        else if (this.action == 20 || this.action == 0 || this.action == 7 || this.action == 8)
        {
            return;
        }
        else if (this.hitCooldown > 0)
        {
            return;
        }
        else
        {
            // Each accepted hit makes the boss immune for the next 20 frames.
            resetHitCooldown();
            this.hp -= damage;
            
            if (this.hp <= 0)
            {
                --this.lives;
                
                // With a life left, the boss enters state 7, flashes and gets stunTimer 500, and
                // hp is refilled from savedHitPoints; with none left, state 20 runs and the
                // enemies are cleared.
                if (this.lives > 0)
                {
                    setState(7, getDirection());
                    this.stunTimer = 500;
                    super.sprite.flashing = true;
                    GameplayState.setLeftBound(leftBound);
                    this.hp = this.savedHitPoints;
                }
                else
                {
                    setState(20, getDirection());
                    GameplayState.clearEnemies(true, false);
                }
            }
            else if (this.action == 2 || this.action == 10 || this.action == 1 || this.action == 27)
            {
                // Every surviving hit ends in state 17, which updateState turns back into state 3
                // once the animation finishes.
                setState(17, this.dir);
            }
            else
            {
                setState(17, this.dir);
            }
        }
    }
    
    /**
     * Keeps action and dir in step with the sprite by passing the state and direction to
     * sprite.play, which restarts the animation.
     */
    private void setState(int state, int newDir)
    {
        this.action = state;
        this.dir = newDir;
        super.sprite.play(state, newDir, false);
    }
    
    /**
     * Runs only when the current animation has played its last frame. States with no case here
     * keep replaying the same animation.
     */
    private void updateState()
    {
        switch (this.action)
        {
            case 0:
            case 8:
            case 11:
            case 12:
            case 17:
                setState(3, getDirection());
                break;
                
            case 2:
                
                switch (this.kind)
                {
                    case 43:
                        
                        // For kind 43, a band of ±5 pixels around the player's y counts as level.
                        if (this.y > GameplayState.player.y + 5)
                        {
                            setState(2, this.dir);
                        }
                        else if (this.y < GameplayState.player.y - 5)
                        {
                            // still below the player: keep the current state
                        }
                        else if (GameplayState.player.action == 3)
                        {
                            setState(3, this.dir);
                        }
                        
                        break;
                }
                
                break;
                
            case 3:
                
                if (!this.active)
                {
                    // The bounds test is exclusive, so activation needs the player strictly within
                    // 80 pixels. It then shows conversation 1 and switches the game to state 5.
                    if (this.x > GameplayState.player.x - 80
                            && this.x < GameplayState.player.x + 80)
                    {
                        this.active = true;
                        GameplayState.setLeftBound(leftBound);
                        DialogueQueue.show(1);
                        GameplayState.setState(5);
                    }
                }
                else
                {
                    switch (this.kind)
                    {
                        case 42:
                            
                            // The height tests come first, so the charge and slam choices below
                            // are only reached when y equals the player's y exactly. A slam from
                            // below also waits for stunTimer to go negative.
                            if (this.y > GameplayState.player.y)
                            {
                                setState(7, this.dir);
                            }
                            else if (this.y < GameplayState.player.y)
                            {
                                if (this.stunTimer < 0)
                                {
                                    setState(8, this.dir);
                                }
                            }
                            else if (this.x < GameplayState.player.x - 80)
                            {
                                
                                if (this.attacksLeft-- > 0)
                                {
                                    setState(9, -1);
                                }
                                else
                                {
                                    setState(12, -1);
                                    this.attacksLeft = 3;
                                }
                            }
                            else if (this.x > GameplayState.player.x + 80)
                            {
                                
                                if (this.attacksLeft-- > 0)
                                {
                                    setState(9, 1);
                                }
                                else
                                {
                                    setState(12, 1);
                                    this.attacksLeft = 3;
                                }
                            }
                            else if (this.x > GameplayState.player.x && this.dir == 1)
                            {
                                setState(0, this.dir);
                            }
                            else if (this.x < GameplayState.player.x && this.dir == -1)
                            {
                                setState(0, this.dir);
                            }
                            else
                            {
                                setState(3, this.x < GameplayState.player.x ? -1 : 1);
                            }
                            
                            break;
                            
                        case 43:
                            
                            // Matching the player's state 2 takes priority over horizontal
                            // tracking.
                            if (GameplayState.player.action == 2 && this.action != 2)
                            {
                                setState(2, this.dir);
                            }
                            else if (this.x < GameplayState.player.x - this.lockRange)
                            {
                                setState(9, 1);
                            }
                            else if (this.x > GameplayState.player.x + this.lockRange)
                            {
                                setState(9, -1);
                            }
                            else if (this.y > GameplayState.player.y + 5)
                            {
                                setState(2, this.dir);
                            }
                            else if (this.y < GameplayState.player.y - 5)
                            {
                                // still below the player: keep the current state
                            }
                    }
                }
                
                break;
                
            case 7:
                // After state 7 the timer is set to 40, so the boss closes in again before another
                // slam can be chosen.
                this.stunTimer = 40;
                setState(3, getDirection());
                break;
                
            case 9:
                
                switch (this.kind)
                {
                    case 42:
                        setState(3, getDirection());
                        break;
                        
                    case 43:
                        
                        // A charge in the wrong direction is reversed. A charge already heading
                        // toward the player continues, and inside lockRange it stops in state 3.
                        if (GameplayState.player.action == 2 || this.y > GameplayState.player.y + 5)
                        {
                            setState(2, this.dir);
                        }
                        else if (this.x < GameplayState.player.x - this.lockRange)
                        {
                            
                            if (this.dir == -1)
                            {
                                setState(9, 1);
                            }
                        }
                        else if (this.x > GameplayState.player.x + this.lockRange)
                        {
                            
                            if (this.dir == 1)
                            {
                                setState(9, -1);
                            }
                        }
                        else
                        {
                            setState(3, this.dir);
                            setState(3, getDirection());
                        }
                }
                
                break;
                
            case 18:
                setState(2, getDirection());
                break;
                
            case 20:
                
                // Kind 42 clears flag 1, which its spawn raised; the other kind sets message 4 and
                // switches the game to state 2.
                if (this.hp <= 0)
                {
                    this.animating = false;
                    
                    if (this.kind == 42)
                    {
                        GameplayState.clearFlag(1);
                    }
                    else
                    {
                        GameplayState.messageIndex = 4;
                        GameplayState.setState(2);
                    }
                }
                else
                {
                    setState(3, getDirection());
                }
        }
    }
    
    private int getDirection()
    {
        return this.dir;
    }
    
    /**
     * offsets needs at least one element for leftBound. If the image fails to load, the stack
     * trace is printed and warningImage stays null.
     */
    public final void spawnWithWarning(int x, int y, AnimationPlayer sprite,
                    short[] offsets)
    {
        GameplayState.setFlag(1);
        super.sprite = sprite;
        setState(3, -1);
        this.x = x;
        this.y = y;
        this.placement = 7;
        this.kind = 42;
        super.hp = 16;
        super.damage = 2;
        super.range = 1;
        this.shotScale = 1;
        this.leftBound = x + offsets[0];
        this.lives = 2;
        
        try
        {
            this.warningImage = Image.createImage("/warning.png");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    public final void spawnEscort(int x, int y, AnimationPlayer sprite)
    {
        // Flag 0 stays raised until update sees the escort near the camera's far edge.
        GameplayState.setFlag(0);
        super.sprite = sprite;
        setState(3, -1);
        this.x = x;
        // The escort is placed 3 pixels lower than the requested y.
        y += 3;
        this.y = y;
        this.placement = 7;
        this.kind = 43;
        super.hp = 20;
        this.lockRange = 20;
        this.lives = 1;
        this.leftBound = 0;
    }
    
    public final boolean isEscort()
    {
        return this.kind == 43;
    }
    
    public final void saveState()
    {
        // restoreState only brings the unit back if saved hit points are positive.
        this.savedX = this.x;
        this.savedY = this.y;
        this.savedHitPoints = super.hp;
        this.savedDirection = this.dir;
        this.savedAnimating = this.animating;
        this.savedActive = this.active;
        this.savedState = this.action;
        this.savedLives = this.lives;
        
        if (this.kind == 42)
        {
            // Only kind 42 suspends the base unit here; restoreState resets it through
            // super.reset.
            super.suspend(false);
        }
    }
    
    public final void restoreState()
    {
        // Hit points are always restored, but the rest of the snapshot is applied only when they
        // are positive, so a unit saved at 0 hp stays down.
        super.hp = this.savedHitPoints;
        
        if (super.hp > 0)
        {
            this.animating = this.savedAnimating;
            this.active = this.savedActive;
            this.x = this.savedX;
            this.y = this.savedY;
            setState(this.savedState, this.savedDirection);
            
            if (this.kind == 42)
            {
                this.lives = this.savedLives;
                super.reset(false);
            }
        }
        
    }
    
    private void resetHitCooldown()
    {
        this.hitCooldown = 20;
    }
    
    /**
     * shot runs from 0 to 3: frame indexes 3, 7, 11 and 15 give shots 0 to 3. The x velocity is
     * multiplied by dir, so with dir -1 and scale 1, shot 0 travels at (3, -3). Each shot starts 3
     * pixels below the sprite pivot.
     */
    private void spawnProjectile(int shot)
    {
        Enemy projectile = new Enemy();
        
        projectile.initBossShot(this.x + super.sprite.pivotX,
                this.y + super.sprite.pivotY + 3,
                shotVelocities[shot][0] * this.shotScale * this.dir,
                shotVelocities[shot][1] * this.shotScale);
        // The new projectile is handed to GameplayState.spawned, and the boss keeps no reference
        // to it.
        GameplayState.spawned.add(projectile);
    }
}
