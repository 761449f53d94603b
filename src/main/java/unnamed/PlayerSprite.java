/*
 * Drives one enemy unit that fights GameplayState.player. spawn loads per-type tuning from
 * typeParams, and update, called once per tick, runs a state machine keyed on action that walks,
 * chases, leaps, jumps between tiers, strikes in a three-step melee chain, fires shells, and plays
 * hurt, death and respawn sequences. applyHit, knockDown and stagger are the damage entry points:
 * each lowers hp and switches action, and update then plays that animation to its last frame.
 * Pauses go through action -6, where stateTimer counts down before queuedState and queuedAnim or
 * the wait action take over.
 */
package unnamed;

public final class PlayerSprite extends Player {
	/**
	 * Counts consecutive calls in which the player sat inside the 200-pixel-wide band above or
	 * below the unit; tryJumpUp and tryJumpDown need more than 5, so the sixth straight sighting
	 * is the first that can trigger a tier jump, and one miss resets the count to 0.
	 */
	public int playerAboveCount = 0, playerBelowCount = 0;
	/**
	 * -2 means nothing queued. A landed melee strike sets both to the next strike (29 or 30), and
	 * case -6 consumes them when its timer runs out.
	 */
	public int queuedState = -2, queuedAnim = -2;
	/**
	 * attackPower is the damage of the first strike (action 0); comboPower is used by both
	 * follow-up strikes 29 and 30.
	 */
	public int attackPower = 2, comboPower = 1;
	/**
	 * Base pause after the first strike; case 0 subtracts Player.randomInt(meleePauseJitter) from
	 * it.
	 */
	public int recoveryTime = 24;
	/**
	 * Doubles as the combo switch and the pause after combo strikes: case 0 only chains into 29
	 * when it is above 0, and spawn gives types 37 to 39 a 0, so only types 40 and 41 chain.
	 */
	public int comboTimer = 0;
	/**
	 * When false, tryAttack returns false at once, so the unit never leaps or changes tier.
	 */
	public boolean attacksEnabled = true;
	/**
	 * Passed to Player.randomInt to vary the pauses after strikes 29 and 30.
	 */
	public int hitRecovery = 1;

	// One row per tuning value, one column per enemy type (type - 37).
	private static final int[][] typeParams = { { 50, 30, 30, 30, 40 }, { 18, 16, 16, 16, 18 }, { 6, 12, 6, 8, 6 }, { 0, 110, 0, 110, 110 }, { 0, 70, 70, 70, 70 },
			{ 0, 60, 50, 70, 60 }, { 1, 6, 12, 24, 24 }, { 0, 0, 0, 6, 42 }, { 1, 1, 1, 3, 6 }, { 9, 9, 9, 26, 3 } };

	public final void dropIn() {
		// Pre-increments respawns so the decrement inside tickRespawn leaves the count unchanged and
		// always takes the respawn branch when respawns was non-negative.
		++respawns;
		tickRespawn();
	}

	public final void tickRespawn() {
		// respawns counts lives left. With respawns at 1 the decrement leaves 0, so the unit hides
		// off-screen at y -100 and waits 12 ticks in action -7 before reappearing; at 0 it goes to
		// -1 and the unit is removed for good.
		if (--respawns >= 0) {
			stateTimer = 12;
			visible = false;
			x = checkpointX;
			y = -100;
			updateBounds();
			refreshSectors();
			action = -7;
			return;
		}
		// Action -4 is an idle case in update, so a removed unit stops acting.
		EnemyList.removeFromNinjaCells(this);
		action = -4;
	}

	public final void applyHit(int power, boolean attackerLeft) {
		// No damage at all while the death animation 20 is playing.
		if (sprite.animId == 20) {
			return;
		}
		// The listed actions take no damage; they include the death, respawn, get-up and entry
		// states, so a unit cannot be hit again while already down or off-screen.
		switch (action) {
			case -1:
			case 11:
			case 20:
			case 31:
			case 39:
			case 40:
			case -7:
			case -4:
				break;
			// During a leap (38) or tier jump (7, 8), damage ignores the cooldown and always
			// interrupts, into the hurt state or, once hp is gone, into death (20).
			case 7:
			case 8:
			case 38:
				hp -= power;
				// For example hp 2 and power 2 leave hp 0, so action becomes 20 (death); hp 3
				// would leave 1 and action 17 (hurt). Animation 20 plays in both cases.
				action = 0 >= hp ? 20 : 17;
				if (attackerLeft)
					dir = 1;
				else {
					dir = -1;
				}
				sprite.play(20, dir, false);
				break;
			default:
				// Hits are ignored while cooldown is above 0. update lowers cooldown once per
				// tick, so after the 3 set below the third tick brings it back to 0 and the next
				// hit counts.
				if (cooldown <= 0) {
					hp -= power;
					cooldown = 3;
					if (0 >= hp) {
						action = 20;
						sprite.play(action, dir, false);
					} else {
						action = 17;
						if (attackerLeft)
							dir = 1;
						else {
							dir = -1;
						}
					}
					sprite.play(action, dir, false);
				}
				break;
		}
	}

	/**
	 * Same effect as applyHit in every case.
	 */
	public final void hurt(int power, boolean attackerLeft) {
		applyHit(power, attackerLeft);
	}

	/**
	 * Unlike applyHit there is no cooldown check and no animation-20 guard before hp is lowered,
	 * so every knockDown on a listed-free action costs hp.
	 */
	public final void knockDown(int power, boolean attackerLeft) {
		switch (action) {
			case -1:
			case 11:
			case 20:
			case 31:
			case 39:
			case 40:
			case -7:
			case -4:
				break;
			default:
				hp -= power;
				if (0 >= hp) {
					action = 20;
					if (sprite.animId == 20)
						return;
					sprite.play(action, dir, false);
				} else {
					action = 17;
					if (attackerLeft)
						dir = 1;
					else {
						dir = -1;
					}
					if (sprite.animId == 20)
						return;
					sprite.play(20, dir, false);
					// pendingState 11 makes the hurt sequence in update end in the get-up action
					// 11 instead of the wait action.
					pendingState = 11;
				}
				break;
		}
	}

	/**
	 * Leaps, tier jumps and an ongoing stagger (-5) are also immune here, unlike applyHit.
	 */
	public final void stagger(int power, boolean attackerRight) {
		switch (action) {
			case -1:
			case 7:
			case 8:
			case 11:
			case 20:
			case 31:
			case -4:
			case 38:
			case 39:
			case 40:
			case -7:
			case -5:
				break;
			default:
				hp -= power;
				if (0 >= hp) {
					sprite.play(action = 20, dir, false);
					break;
				}
				action = -5;
				// The flag is the reverse of applyHit's (set when the attacker is on the right), so
				// the facing comes out the same as there.
				if (!attackerRight)
					dir = 1;
				else {
					dir = -1;
				}
				sprite.play(17, dir, false);
				// The stagger runs on the overlay animation 23; case -5 in update ends it when the
				// overlay reaches its last frame, not the sprite.
				overlay.play(23, 1, false);
				break;
		}
	}

	/**
	 * One tick of the unit; each case plays its animation and moves to the next action when the
	 * animation's last frame is reached.
	 */
	public final void update() {
		// Units past the right edge are removed and hp and respawns are set to -1, so no later
		// respawn happens.
		if (left > EnemyList.mapWidth) {
			EnemyList.removeFromNinjaCells(this);
			respawns = -1;
			hp = -1;
		}
		if (cooldown >= 0) {
			--cooldown;
		}
		switch (action) {
			// Chase run. If chasing is no longer possible on the facing side, the wait action
			// takes over; otherwise the unit turns at walls, may turn via turnTowardTarget, moves
			// by the sprite's moveX and then lets updateMoveLeft or updateMoveRight switch it into
			// a melee strike on contact.
			case -9:
				if (dir != -1) {
					if (!canChaseRight()) {
						applyWaitAction();
						sprite.play(action, dir, false);
						break;
					}
				} else if (!canChaseLeft()) {
					applyWaitAction();
					sprite.play(action, dir, false);
					break;
				}
				if (dir == -1) {
					if (checkLeftCollision()) {
						dir = 1;
						sprite.play(action, dir, false);
						break;
					}
					if (turnTowardTarget())
						break;
				} else {
					if (checkRightCollision()) {
						dir = -1;
						sprite.play(action, dir, false);
						break;
					}
					if (turnTowardTarget())
						break;
				}
				x += sprite.moveX;
				sprite.nextFrame();
				updateBounds();
				if (dir == -1)
					updateMoveLeft();
				else {
					updateMoveRight();
				}
				updateBounds();
				refreshSectors();
				break;
			// Tries a leap or tier jump first, then the side trigger checks, then a turn; nothing
			// moves x here.
			case 2:
			case 3:
				if (tryAttack())
					break;
				if (dir == -1)
					updateMoveLeft();
				else {
					updateMoveRight();
				}
				turnTowardTarget();
				break;
			// Patrol walk. The order matters: wall turns and facing changes come first, then leaps
			// and tier jumps, then the melee, chase and shot triggers; only when none of them
			// changed the action does the unit step by moveX.
			case 26:
			case 10:
			case 9:
				if (dir == -1) {
					if (checkLeftCollision()) {
						dir = 1;
						sprite.play(action, dir, false);
						break;
					}
					if (turnTowardTarget())
						break;
				} else {
					if (checkRightCollision()) {
						dir = -1;
						sprite.play(action, dir, false);
						break;
					}
					if (turnTowardTarget()) {
						break;
					}
				}
				if (tryAttack())
					break;
				if (dir == -1) {
					if(updateMoveLeft()){
						break;
					}
				} else if (updateMoveRight()) {
					break;
				}
				updateBounds();
				{
					x += sprite.moveX;
					sprite.nextFrame();
					updateBounds();
					refreshSectors();
					break;
				}
			// First melee strike. The damage lands on any active frame whose hit box overlaps the
			// player; the flag passed is true when the unit is right of the player.
			case 0:
				if (sprite.activeFrame && Collision.overlaps(getHitBox(), GameplayState.player))
					{
					GameplayState.player.takeHitSide(attackPower, x > GameplayState.player.x);
					queuedAnim = queuedState = 29;
				}
				if (sprite.lastFrame) {
					if (queuedAnim == 29 && comboTimer > 0)
						sprite.play(29, dir, false);
					else {
						queuedState = -2;
						applyWaitAction();
						sprite.play(action, dir, false);
					}
					// Example for type 40: stateTimer is 16 minus Player.randomInt(8). When the
					// combo was queued, animation 29 is already playing during this pause and case
					// -6 then switches action to 29.
					action = -6;
					stateTimer = recoveryTime - Player.randomInt(meleePauseJitter);
				} else {
					sprite.nextFrame();
				}
				break;
			// Respawn entry from above (40) or below (39): moves by the animation's own offsets
			// each frame, then plays the get-up action 11.
			case 39:
			case 40:
				sprite.nextFrame();
				x += sprite.moveX;
				y += sprite.moveY;
				updateBounds();
				if (sprite.lastFrame) {
					sprite.play(action = 11, dir, false);
				}
				break;
			// Get-up. On the last frame action -1 makes the unit fall until land() settles it, and
			// the pending get-up request is cleared.
			case 11:
				if (sprite.lastFrame) {
					action = -1;
					pendingState = -2;
				} else {
					sprite.nextFrame();
					updateBounds();
				}
				break;
			// Second strike; a landed hit queues the third strike 30, otherwise the wait action
			// follows the pause of comboTimer minus Player.randomInt(hitRecovery).
			case 29:
				if (sprite.activeFrame && Collision.overlaps(getHitBox(), GameplayState.player))
					{
					GameplayState.player.takeHitSide(comboPower, x > GameplayState.player.x);
					queuedAnim = queuedState = 30;
				}
				if (sprite.lastFrame) {
					if (queuedAnim == 30)
						sprite.play(30, dir, false);
					else {
						applyWaitAction();
						sprite.play(action, dir, false);
					}
					action = -6;
					stateTimer = comboTimer - Player.randomInt(hitRecovery);
				} else {
					sprite.nextFrame();
					x += sprite.moveX;
					updateBounds();
				}
				break;
			// Third strike; it queues nothing, so after the pause queuedState is still -2 and case
			// -6 returns to the wait action.
			case 30:
				if (sprite.activeFrame && Collision.overlaps(getHitBox(), GameplayState.player))
					GameplayState.player.takeHitSide(comboPower, x > GameplayState.player.x);
				if (sprite.lastFrame) {
					sprite.play(3, dir, false);
					action = -6;
					stateTimer = comboTimer - Player.randomInt(hitRecovery);
				} else {
					sprite.nextFrame();
					x += sprite.moveX;
					updateBounds();
				}
				break;
			// Shot pose; the shell leaves on the last frame and the unit then pauses for shotPause
			// minus Player.randomInt(shotPauseJitter).
			case 12:
				if (sprite.lastFrame) {
					fireShot();
					stateTimer = shotPause - Player.randomInt(shotPauseJitter);
					action = -6;
				}
				sprite.nextFrame();
				break;
			// Shared motion for tier jumps, hurt and leaps: horizontal step, pushing out of props,
			// vertical step, then gravity after frame 3.
			case 7:
			case 8:
			case 17:
			case 38:
				x += sprite.moveX;
				sprite.nextFrame();
				updateBounds();
				if (sprite.moveX < 0)
					Unit.knockRight(GameplayState.props, this);
				if (sprite.moveX > 0) {
					Unit.knockLeft(GameplayState.props, this);
				}
				// While a platform is known the unit is held within its x-span. The leap and tier
				// jumps set ground to null first, so those moves can leave the platform.
				if (ground != null) {
					if (ground.getRight() < right) {
						setRight(ground.getRight());
					}
					if (ground.x > left)
						setLeft(ground.x);
				}
				y += sprite.moveY;
				updateBounds();
				// After frame 3 the unit falls 5 pixels per tick until it touches groundRects;
				// on contact it steps back up by one pixel.
				if (sprite.frameIndex > 3) {
					y += 5;
					updateBounds();
					if (!Unit.knockUp(GameplayState.groundRects, this))
						break;
					++y;
				}
				if (sprite.lastFrame) {
					if (pendingState == 11)
						sprite.play(action = 11, dir, false);
					else {
						// applyWaitAction picks the animation, but action is then forced to -1 so
						// the unit falls and lands before acting again.
						applyWaitAction();
						sprite.play(action, dir, false);
						action = -1;
					}
					pendingState = -2;
				}
				break;
			// Death sequence; it moves like the hurt sequence, and on the last frame it grants the
			// player energy and spends a respawn or removes the unit.
			case 20:
				if (sprite.frameIndex > 3) {

					// Blink while falling after death.
					if ((sprite.frameIndex & 1) == 1)
						this.visible = false;
					else
						this.visible = true;
					y += 5;
					updateBounds();
					if (!Unit.knockUp(GameplayState.groundRects, this))
						break;
					++y;
				}
				if (sprite.lastFrame) {
					this.visible = true;
					GameplayState.player.addEnergy();
					tickRespawn();
					GameplayState.warningShown = false;
				} else {
					sprite.nextFrame();
					x += sprite.moveX;
					updateBounds();
					if (sprite.moveX < 0)
						Unit.knockRight(GameplayState.props, this);
					if (sprite.moveX > 0) {
						Unit.knockLeft(GameplayState.props, this);
					}
					if (ground != null) {
						if (ground.getRight() < right) {
							setRight(ground.getRight());
						}
						if (ground.x > left) {
							setLeft(ground.x);
						}
					}
					y += sprite.moveY;
					updateBounds();
				}
				break;

			// Falling 5 pixels per tick; dropping past the map's bottom costs a respawn just as a
			// death does.
			case -1:
				y += 5;
				if (top > EnemyList.mapHeight)
					tickRespawn();
				updateBounds();
				land();
				break;
			case -5:
				sprite.nextFrame();
				x += sprite.moveX;
				y += sprite.moveY;
				updateBounds();
				if (overlay.lastFrame) {
					applyWaitAction();
					sprite.play(action, dir, false);
				}
				overlay.nextFrame();
				break;
			// Shared pause state: when stateTimer goes below 0, a queued strike starts, or the
			// wait action if none is queued.
			case -6:
				if (--stateTimer < 0) {
					if (queuedState == -2) {
						applyWaitAction();
						sprite.play(action, dir, false);
					} else {
						action = queuedState;
						if (queuedAnim != -2)
							sprite.play(queuedAnim, dir, false);
						queuedAnim = -2;
						queuedState = -2;
					}
				}
				break;
			// While the timer runs, control falls through to case -4, which does nothing.
			case -7:
				if (--stateTimer < 0) {
					visible = true;
					x = checkpointX;
					y = checkpointY;
					hp = checkpointHp;
					updateBounds();
					refreshSectors();
					// The checkpoint's half of the map picks the entry: with a mapHeight of 320, a
					// checkpointY of 100 is under 160, so the unit drops in from above (40),
					// starting at y -112 or -16 depending on the ground probe at y 118; otherwise
					// it rises from y 301 (39).
					if (y < EnemyList.mapHeight >> 1) {
						sprite.play(action = 40, dir, false);
						x = checkpointX;
						probe.x = x - 5;
						probe.y = 118;
						probe.width = 10;
						probe.height = 50;
						if (Collision.overlaps(probe, GameplayState.groundRects))
							y = -112;
						else {
							y = -16;
						}
					} else {
						sprite.play(action = 39, dir, false);
						x = checkpointX;
						y = 301;
					}
					break;
				}
			case -4:
				break;
		}
	}

	private void fireShot() {
		// The shell starts 3 pixels below the sprite's pivot, takes aimX and aimY from the trigger
		// that chose the shot, and carries this unit's damage.
		Enemy shell = new Enemy();
		shell.initShell(x + sprite.pivotX, y + sprite.pivotY + 3, aimX,
				aimY);
		GameplayState.spawned.add(shell);
		shell.damage = damage;
	}

	/**
	 * Checks run in a fixed order, leap, then drop a tier, then climb a tier; the first that
	 * succeeds sets the action and its animation, and true tells update to skip the rest of the
	 * tick.
	 */
	private boolean tryAttack() {
		if (!attacksEnabled) {
			return false;
		}
		if (dir != -1) {
			// The leap checks are crossed with dir, so a unit facing right tests tryLeapLeft and
			// the reverse.
			if (tryLeapLeft()) {
				action = 38;
				sprite.play(action, dir, false);
				updateBounds();
				return true;
			}
		} else if (tryLeapRight()) {
			action = 38;
			sprite.play(action, dir, false);
			updateBounds();
			return true;
		}
		if (tryJumpDown()) {
			action = 8;
			sprite.play(action, dir, false);
			updateBounds();
			return true;
		}
		if (tryJumpUp()) {
			action = 7;
			sprite.play(action, dir, false);
			updateBounds();
			return true;
		}
		return false;
	}

	/**
	 * The band is 200 pixels wide centred on x and 50 tall, ending 20 pixels above the unit's top.
	 */
	private void trackPlayerAbove() {
		probe.x = x - 100;
		probe.y = top - 20 - 50;
		probe.width = 200;
		probe.height = 50;
		if (Collision.overlaps(probe, GameplayState.player))
			playerAboveCount++;
		else
			playerAboveCount = 0;
	}

	private void trackPlayerBelow() {
		probe.x = x - 100;
		probe.y = y + 20;
		probe.width = 200;
		probe.height = 50;
		if (Collision.overlaps(probe, GameplayState.player))
			playerBelowCount++;
		else
			playerBelowCount = 0;
	}

	/**
	 * Besides the sighting count and canClimbUp, the landing zone above must hold no player, shot,
	 * trap or prop; ground is cleared so case 7 does not clamp the jump to the current platform.
	 */
	private boolean tryJumpUp() {
		trackPlayerAbove();
		if (playerAboveCount > 5) {
			if (!canClimbUp())
				return false;
			probe.x = left;
			probe.y = top - 20 - 50;
			probe.width = getHeight();
			probe.height = 50;
			if (!Collision.overlaps(probe, GameplayState.player)
					&& !Collision.overlaps(probe, GameplayState.shots)
					&& !Collision.overlaps(probe, GameplayState.traps)
					&& !Collision.overlaps(probe, GameplayState.props)) {
				ground = null;
				return true;
			}
		}
		return false;
	}

	/**
	 * Mirror of tryJumpUp for the tier below, using canDropDown and a zone starting 20 pixels
	 * under y.
	 */
	private boolean tryJumpDown() {
		trackPlayerBelow();
		if (playerBelowCount > 5) {
			if (!canDropDown())
				return false;
			probe.x = left;
			probe.y = y + 20;
			probe.width = getHeight();
			probe.height = 50;
			if (!Collision.overlaps(probe, GameplayState.player)
					&& !Collision.overlaps(probe, GameplayState.props)
					&& !Collision.overlaps(probe, GameplayState.traps)
					&& !Collision.overlaps(probe, GameplayState.shots)) {
				ground = null;
				return true;
			}
		}
		return false;
	}

	private boolean tryLeapLeft() {
		// nextInt() >>> 2 is never negative, so chance is 0 to 99 and only 0, 1 or 2 pass: a 3 in
		// 100 roll per call.
		int chance = ((Player.random.nextInt() >>> 2) % 100);
		if (chance > 2)
			return false;
		probe.x = left - 109;
		probe.y = y;
		probe.width = 109;
		probe.height = getWidth();
		// The player must be within 109 pixels beside the unit, no prop may sit in the path, and
		// ground must exist around 109 pixels away so the leap has somewhere to land.
		if (Collision.overlaps(probe, GameplayState.player)) {
			probe.x -= getHeight();
			probe.y = y;
			probe.width = (getHeight() << 1);
			probe.height = getWidth();
			if (!Collision.overlaps(probe, GameplayState.props)) {
				probe.x = x - 109;
				probe.y = y - 20;
				probe.width = 30;
				probe.height = (getWidth() + 20);
				if (Collision.overlaps(probe, GameplayState.groundRects)) {
					ground = null;
					return true;
				}
			}
		}
		return false;
	}

	private boolean tryLeapRight() {
		int chance = ((Player.random.nextInt() >>> 2) % 100);
		if (chance > 2) {
			return false;
		}
		probe.x = right;
		probe.y = y;
		probe.width = 109;
		probe.height = getWidth();
		if (Collision.overlaps(probe, GameplayState.player)) {
			probe.x -= getHeight();
			probe.y = y;
			probe.width = (getHeight() << 1);
			probe.height = getWidth();
			if (!Collision.overlaps(probe, GameplayState.props)) {
				probe.x = x + 109;
				probe.y = y - 20;
				probe.width = 30;
				probe.height = (getWidth() + 20);
				if (Collision.overlaps(probe, GameplayState.groundRects)) {
					ground = null;
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Looks in a 70-pixel band on the player's side; when the player is in it and no prop, trap or
	 * shot is, dir is set to 1 for a player on the left and -1 for one on the right. Returns true
	 * only when dir actually changed.
	 */
	private boolean turnTowardTarget() {
		if (x > GameplayState.player.x) {
			// Within 20 pixels of the ground's edge the unit never turns, so it does not
			// flip back and forth at a ledge.
			if (ground != null && x - ground.x < 20) {
				return false;
			}
			int distance = (x - GameplayState.player.x);
			probe.x = x - 70;
			probe.y = top;
			probe.width = 70;
			probe.height = getWidth();
			if (Collision.overlaps(probe, GameplayState.player)
					|| distance > EnemyList.mapWidth - 5) {
				if (Collision.overlaps(probe, GameplayState.props))
					return false;
				if (Collision.overlaps(probe, GameplayState.traps))
					return false;
				if (Collision.overlaps(probe, GameplayState.shots))
					return false;
				if (dir != 1) {
					dir = 1;
					sprite.play(action, dir, false);
					return true;
				}
			}
		} else {
			if (ground != null && ground.getRight() - x < 20) {
				return false;
			}
			int distance = (GameplayState.player.x - x);
			probe.x = x;
			probe.y = top;
			probe.width = 70;
			probe.height = getWidth();
			if (Collision.overlaps(probe, GameplayState.player)
					|| distance > EnemyList.mapWidth - 5) {
				if (Collision.overlaps(probe, GameplayState.props))
					return false;
				if (Collision.overlaps(probe, GameplayState.traps))
					return false;
				if (Collision.overlaps(probe, GameplayState.shots))
					return false;
				if (dir != -1) {
					dir = -1;
					sprite.play(action, dir, false);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Priority order: contact triggers a melee strike (animation 4 from a chase, 0 otherwise);
	 * else a possible chase switches to -9; else diagonal shots when diagReach is non-zero; else a
	 * straight shot for actions 26, 9 and 3 only. True means the action was replaced.
	 */
	public final boolean updateMoveRight() {
		if (isTouchingRight()) {
			switch (action) {
				case -9:
					action = 0;
					sprite.play(4, dir, false);
					return true;
				case 26:
				case 10:
				case 9:
				case 3:
				case 2:
					action = 0;
					sprite.play(0, dir, false);
					return true;
			}
			return false;
		} else if (chaseRange > 0 && canChaseRight()) {
			switch (action) {
				case 3:
				case 2:
					action = -9;
					sprite.play(26, dir, false);
					return true;
				case 26:
				case 10:
				case 9:
					action = -9;
					sprite.play(26, dir, false);
					return true;

			}
			return false;
		}
		if (diagReach != 0) {
			if (clearDownLeft(GameplayState.player)) {
				action = 12;
				aimX = -Player.shotSpeed;
				aimY = -Player.shotSpeed;
				sprite.play(13, dir, false);
				return true;

			} else if (clearUpLeft(GameplayState.player)) {
				action = 12;
				aimX = -Player.shotSpeed;
				aimY = Player.shotSpeed;
				sprite.play(14, dir, false);
				return true;

			}
		}
		if (overlapsRight(GameplayState.player)) {

			switch (action) {
				case 26:
				case 9:
				case 3:
					action = 12;
					aimX = -Player.shotSpeed;
					aimY = 0;
					sprite.play(12, dir, false);
					return true;
			}
		}
		return false;
	}

	/**
	 * Mirror of updateMoveRight with the shot directions reversed: aimX is positive here.
	 */
	public final boolean updateMoveLeft() {
		if (isTouchingLeft()) {
			switch (action) {
				case 2:
				case 3:
				case 9:
				case 10:
				case 26:
					action = 0;
					sprite.play(0, dir, false);
					return true;
				case -9:
					action = 0;
					sprite.play(4, dir, false);
					return true;

			}
			return false;

		} else if (chaseRange > 0 && canChaseLeft()) {
			switch (action) {
				case 2:
				case 3:
				case 9:
				case 10:
				case 26:
					action = -9;
					sprite.play(26, dir, false);
					return true;

			}
			return false;

		} else if (diagReach != 0) {
			if (clearDownRight(GameplayState.player)) {

				action = 12;
				aimX = Player.shotSpeed;
				aimY = -Player.shotSpeed;
				sprite.play(13, dir, false);

				return true;

			} else if (clearUpRight(GameplayState.player)) {

				action = 12;
				aimX = Player.shotSpeed;
				aimY = Player.shotSpeed;
				sprite.play(14, dir, false);
				return true;

			}
		}
		if (overlapsLeft(GameplayState.player))
			switch (action) {
				case 3:
				case 9:
				case 26:
					action = 12;
					aimX = Player.shotSpeed;
					aimY = 0;
					sprite.play(12, dir, false);
					return true;
			}
		return false;
	}

	private boolean canDropDown() {

		// y 250 splits the tiers: dropping is only tried at y 250 or less, climbing only at 250 or
		// more.
		if (y > 250)
			return false;

		Collision scan;
		(scan = new Collision()).x = left;
		scan.y = y + getWidth() + 10;
		scan.width = getHeight();
		// The scan only reports success when ground lies below the unit and no props unit blocks
		// the space.
		scan.height = (getWidth() * 2);
		for (int i = 0; i < GameplayState.props.size; i++) {
			if (Collision.overlaps(scan, (Unit) GameplayState.props.get(i)))
				return false;
		}
		return Collision.overlaps(scan, GameplayState.groundRects);
	}

	private boolean canClimbUp() {
		if (y < 250)
			return false;
		Collision scan;
		(scan = new Collision()).x = left + 10;
		scan.y = top - getWidth() - 10;
		scan.width = (getHeight() - 20);
		scan.height = getWidth() * 2;
		for (int i = 0; i < GameplayState.props.size; i++) {
			if (Collision.overlaps(scan, (Unit) GameplayState.props.get(i)))
				return false;
		}
		return Collision.overlaps(scan, GameplayState.groundRects);
	}

	public final void spawn(int type, int x, int y, AnimationPlayer animation) {
		// attackPower and comboPower are reset here, so the field defaults of 2 only apply
		// before the first spawn.
		attackPower = 1;
		comboPower = 1;
		// Every type starts with 8 hp, so it takes four accepted hits of power 2 to reach death.
		hp = 8;
		damage = 1;
		// type must be 37 to 41; each typeParams row has five columns, so any other type throws
		// ArrayIndexOutOfBoundsException. Type 40 reads column 3, e.g. recoveryTime 16 and
		// comboTimer 6.
		int typeIndex = type - 37;
		chaseRange = typeParams[0][typeIndex];
		recoveryTime = typeParams[1][typeIndex];
		meleePauseJitter = typeParams[2][typeIndex];
		diagReach = typeParams[3][typeIndex];
		shotRange = typeParams[4][typeIndex];
		shotPause = typeParams[5][typeIndex];
		shotPauseJitter = typeParams[6][typeIndex];
		comboTimer = typeParams[7][typeIndex];
		this.hitRecovery = typeParams[8][typeIndex];
		placement = 1;
		kind = type;
		sprite = animation;
		this.x = x;
		this.y = y;
		// Row 9 of typeParams is passed to setupState as its first argument.
		setupState(typeParams[9][typeIndex], 1, false);
		updateBounds();
	}
}
