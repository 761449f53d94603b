/*
 * Short-lived spawned objects whose behaviour is chosen by the integer kind: a thrown flyer,
 * pickups, a mission item, shells, runners, shots, a wave trigger and falling objects. Each init
 * method sets kind, position, velocity, timer and sprite, so one must run before update, which
 * reads sprite, kind and the speeds. Each update call dispatches on kind, counts timer down and,
 * once it goes below zero, runs a per-kind expiry branch instead of movement; most branches end by
 * removing the unit from GameplayState.spawned. The static lifeCollected is shared by all
 * instances and links pickup in update with reset.
 */
package unnamed;

import java.util.Random;

public final class Enemy extends Unit {

	/**
	 * Shared by every instance; set when a kind-49 unit overlaps the player and read by reset.
	 */
	public static boolean lifeCollected = false;

	public int                 speedX   = 0;
	public int                 speedY   = 0;
	/**
	 * Ticks left before expiry, decremented once per update for every kind except 63; each init
	 * method sets its own start value.
	 */
	public int timer  = 24;
	/**
	 * Ticks that kinds 52 and 54 wait while action is -6 before they start to move.
	 */
	public int counter  = 0;

	static {
		new Random();
	}
	
	/**
	 * Only kinds 49, 50 and 63 pass the call on to Unit; for every other kind it has no effect.
	 */
	public final void suspend(boolean forCheckpoint) {
		switch (kind) {
			case 49:
			case 50:
			case 63: {
				super.suspend(forCheckpoint);
			}
			default:{
				
			}
		}
	}

	public final void reset(boolean forCheckpoint) {
		// Once a kind-49 unit has been collected, lifeCollected stays set, so later resets leave
		// every kind-49 unit untouched, which also keeps its timer as it was.
		if (lifeCollected && kind == 49) {
			return;
		}
		super.reset(forCheckpoint);
		// Restarts the countdown at 150 whatever the init method chose, so a flyer started at 35
		// gets 150 after a reset.
		timer = 150;
	}

	/**
	 * Gravity of 2 per tick, capped at 10; from the flyer's -7 the sequence is -5, -3, -1, 1, 3 …
	 * 9, 10.
	 */
	private void accelerateDown() {
		this.speedY += 2;
		if (this.speedY > 10) {
			this.speedY = 10;
		}
	}
	
	/**
	 * Moves vertically and resolves that axis before moving horizontally, so each collision test
	 * sees only one axis of movement.
	 */
	private void moveAndCollide() {
		accelerateDown();

		this.y += this.speedY;
		updateBounds();
		if (this.speedY < 0) {
			if (touchesCeiling()) {
				this.speedY = 0;
			}
		} else {
			if (touchesFloor()) {
				// Here speedY is never negative, so the result is a negated quarter; falling at 10
				// gives -10 >> 2 = -3, a small bounce, while speedX 12 drops to 3.
				speedY = speedY < 0 ? speedY >> 2 : -speedY >> 2;
				speedX /= 4;
				// A bounce of magnitude 1 or less ends the motion; landing at 2 gives -2 >> 2 =
				// -1, which stops both axes.
				if (speedY <= 1 && speedY >= -1) {
					speedX = speedY = 0;
				}
				if (speedY == 0) {
					speedX = 0;
				}
			}
		}
		this.x += speedX;
		updateBounds();
		if (speedX < 0) {
			if (touchesLeftWall()) {
				// The speed is made positive and added again, undoing the step into the wall;
				// speedX -3 becomes 3 and x returns to where it was.
				speedX = speedX < 0 ? -speedX : speedX;
				this.x += speedX;
				updateBounds();
			}
		} else {
			if (touchesRightWall()) {
				speedX = speedX < 0 ? speedX : -speedX;
				this.x += speedX;
				updateBounds();
			}
		}
	}

	/**
	 * Keeps the magnitude of speedX and only sets its sign: negative when b is to the right,
	 * otherwise non-negative.
	 */
	private void turnAwayFrom(Body b) {
		if (b.getX() > this.x) {
			speedX = speedX < 0 ? speedX : -speedX;
		} else {
			speedX = speedX < 0 ? -speedX : speedX;
		}
	}

	/**
	 * Kind 63 acts as a trigger and never uses timer; every other kind first counts timer down,
	 * then either expires or runs its per-tick behaviour.
	 */
	final public void update() {
		switch (kind) {
		case 63:
			if (!idle) {
				if (triggered) {
					advance();
					return;
				}
				if (Math.abs(this.x - GameplayState.player.x) < 30) {
					// With a timer set, the first call activates and pauses the game, and each
					// later call returns at once while lockActive. With no timer, it activates every
					// call.
					if (lockLeft != -1) {
						if (!Entity2.lockActive) {
							update(false);
							Entity2.lockActive = true;
						}
						return;
					} else {
						update(false);
					}
				}
			}
			break;
		default:
			// Expiry runs in place of movement and collision for that tick, and timer keeps
			// falling afterwards, so the branch repeats on every later call.
			timer--;
			if (timer < 0) {
				switch (kind) {
				case 18: {
					// The first expiring call switches the flyer to action 32 and shakes the
					// screen; each later call attacks and advances a frame, and removal comes once
					// the last frame is shown.
					if (action == 32) {
						if (sprite.lastFrame) {
							GameplayState.spawned.remove(this);
						}
						attackForward();
						sprite.nextFrame();
						return;
					}

					action = 32;
					sprite.play(action, -1, false);
					GameplayState.setShake(13);
					break;
				}
				case 60:
				case 47:
				case 46: {
					GameplayState.spawned.remove(this);
					break;
				}
				case 51: {
					
					break;
				}
				case 50: {
					// At expiry a pickup still pays out if the player stands on it, then goes away
					// either way.
					if (Collision.overlaps(this, GameplayState.player)) {
						GameplayState.player.addHealth(6);
					}
					GameplayState.spawned.remove(this);
					break;
				}
				case 49: {
					if (Collision.overlaps(this, GameplayState.player)) {
						GameplayState.addLife();
						lifeCollected = true;
					}
					GameplayState.spawned.remove(this);
					break;
				}
				case 52:
				case 54: {
					break;
				}
				}
				break;
			}

			// Only the shots, shell and runner below test with this box; the other kinds test
			// their own body.
			Collision hit = null;
			if (kind != 63) {
				hit = getHitBox();
			} 
			switch (kind) {
			case 51: {
				if (Collision.overlaps(this, GameplayState.player)) {
					// Undoes the flag 2 that initMissionItem sets, before the dialogue and state
					// change.
					GameplayState.clearFlag(2);
					GameplayState.spawned.remove(this);
					DialogueQueue.show(2);
					GameplayState.setState(5);
				}
				break;
			}
			case 50: {
				if (Collision.overlaps(this, GameplayState.player)) {
					GameplayState.player.addHealth(6);
					GameplayState.spawned.remove(this);
					timer = -1;
				}
				break;
			}
			case 49: {
				if (Collision.overlaps(this, GameplayState.player)) {
					GameplayState.addLife();
					lifeCollected = true;
					GameplayState.spawned.remove(this);
					timer = -1;
				}
				break;
			}
			case 18: {
				if (Collision.overlaps(this, GameplayState.player)) {
					// When shouldTurnBack is true, the flyer turns away from the player and hops up 8.
					// Otherwise it slows, falls and stays still unless it is left of the player.
					if (GameplayState.player.shouldTurnBack(this.x, this.speedX)) {
						turnAwayFrom(GameplayState.player);
						this.x += this.speedX;
						speedY = -8;
						this.y += speedY;
						updateBounds();
					} else {
						// A moving flyer is slowed to 1 and forced down at 7; if it is left of the
						// player, turnAwayFrom then flips this to -1.
						if (speedX != 0) {
							speedX = 1;
							speedY = 7;
						}
						if (this.x < GameplayState.player.x) {
							turnAwayFrom(GameplayState.player);
						} else {
							speedX = 0;
						}
						moveAndCollide();
					}
				} else {
					moveAndCollide();
				}
				break;
			}
			case 52:
			case 54: {
				// Below the level's bottom the unit has left the play area.
				if (this.top > EnemyList.mapHeight) {
					GameplayState.spawned.remove(this);
					return;
				}
				// Action -6 is the waiting phase set by initFalling; with waitTicks 5 the unit
				// stays put for five calls.
				if (this.action == -6) {
					counter--;
					if (counter <= 0) {
						this.action = 0;
					}
					break;
				}

				this.x += this.speedX;
				this.y += this.speedY;
				updateBounds();
				// Only a positive speedX decays, by one per tick down to 0; a negative one keeps
				// its value, while speedY grows by one per tick to at most 10.
				if (speedX > 0) {
					speedX--;
				}
				if (speedY < 10) {
					speedY++;
				}

				collideWithActors();
				break;
			}

			case 60: {
				sprite.nextFrame();

				if (Collision.overlaps(hit, GameplayState.player) && Player2.isEnabled()) {
					// When shouldTurnBack reports false the player takes damage. In both cases the
					// projectile is removed.
					if (!GameplayState.player.shouldTurnBack(this.x, speedX)) {
						GameplayState.player.takeDamage(damage);
					}
					GameplayState.spawned.remove(this);
					break;
				}
				
				// Only an escort companion can be hit, and it takes range rather than damage.
				if (GameplayState.companion != null) {
					if (GameplayState.companion.isEscort()) {
						if (Collision.overlaps(hit, GameplayState.companion)) {
							GameplayState.companion.takeDamage(range);
							GameplayState.spawned.remove(this);
							break;
						}
					} 
				}
				
				this.x += speedX;
				this.y += speedY;

				ObjectList entities = GameplayState.props;
				// The projectile is removed on any overlap in props, but only units of kind 12 or
				// 13 are hurt. The loop keeps going after a removal.
				for (int i = 0; i < entities.size; ++i) {
					Unit unit = (Unit) entities.get(i);
					if (Collision.overlaps(hit, unit)) {
						if (unit.kind == 13 || unit.kind == 12) {
							unit.hurt(this.range, true);
						}
						GameplayState.spawned.remove(this);
					}
				}
				break;

			}

			case 47: {
				// Action -4 marks a deflected shell. It drops under gravity until it touches
				// groundRects and never hurts anything.
				if (this.action == -4) {
					this.x += speedX;
					this.y += this.speedY;
					accelerateDown();
					if (Collision.overlaps(hit, GameplayState.groundRects)) {
						GameplayState.spawned.remove(this);
					}
					break;
				}
				
				if (Collision.overlaps(hit, GameplayState.player) && Player2.isEnabled()) {
					if (!GameplayState.player.shouldTurnBack(this.x, speedX)) {
						GameplayState.player.takeDamage(damage);
						GameplayState.spawned.remove(this);
					} else {
						action = -4;
						this.speedY = -3;
						// Reverses and halves the horizontal speed with an arithmetic shift: 8
						// becomes -4, 7 becomes -4 and -5 becomes 2.
						speedX = (-speedX) >> 1;
					}
					break;
				}
				
				this.x += speedX;
				this.y += speedY;

				ObjectList entities = GameplayState.props;
				for (int i = 0; i < entities.size; ++i) {
					Unit unit = (Unit) entities.get(i);
					if (Collision.overlaps(hit, unit)) {
						if (unit.kind == 13 || unit.kind == 12) {
							unit.hurt(this.range, true);
						}
						GameplayState.spawned.remove(this);
					}
				}
				updateBounds();
				break;
			}

			case 46: {
				this.x += speedX;
				this.y += speedY;
				// The cast assumes entry of ninjas is a Player. The runner can hit several
				// targets in one call.
				for (int i = 0; i < GameplayState.ninjas.size; ++i) {
					if (Collision.overlaps(hit,
							(Body) GameplayState.ninjas.get(i))) {
						GameplayState.spawned.remove(this);
						((Player) GameplayState.ninjas.get(i))
								.applyHit(range, true);
					}
				}
				for (int i = 0; i < GameplayState.props.size; ++i) {
					if (Collision.overlaps(hit,
							(Body) GameplayState.props.get(i))) {
						GameplayState.spawned.remove(this);
						((Unit) GameplayState.props.get(i))
								.hurt(range, true);
					}
				}
				if (GameplayState.companion != null
						&& Collision.overlaps(hit, GameplayState.companion)) {
					GameplayState.spawned.remove(this);
					GameplayState.companion.hurt(range,
							true);
				}
				updateBounds();
				break;
			}
			}
		}
	}

	/**
	 * Called every moving tick for kinds 52 and 54, so anything overlapping is triggered again on
	 * each tick that it overlaps.
	 */
	private void collideWithActors() {
		ObjectList props = GameplayState.props;
		
		for (int j = 0; j < props.size; ++j) {
			Unit unit = (Unit) props.get(j);
			if (Collision.overlaps(this, unit)) {
				unit.triggerByBlast();
			}
		}

		ObjectList traps = GameplayState.traps;
		for (int j = 0; j < traps.size; ++j) {
			Unit unit = (Unit) traps.get(j);
			// The this != unit check skips the unit itself when it is a member of traps.
			if (Collision.overlaps(this, unit) && this != unit) {
				unit.triggerByBlast();
			}
		}

		ObjectList ninjas = GameplayState.ninjas;
		for (int j = 0; j < ninjas.size; ++j) {
			Player p = (Player) ninjas.get(j);
			if (Collision.overlaps(this, p)) {
				// The second argument is true when this unit lies left of the player.
				p.knockDown(range, this.x < p.x);
			}
		}
	}
	/**
	 * Using |= rather than || runs both knock checks even when the first already reports contact.
	 */
	private boolean touchesLeftWall() {
		boolean r = false;
		r |= Unit.knockRight(GameplayState.groundRects, this);
		r |= Unit.knockRight(GameplayState.props, this);
		return r;
	}

	private boolean touchesRightWall() {
		boolean r = false;
		r |= Unit.knockLeft(GameplayState.groundRects, this);
		r |= Unit.knockLeft(GameplayState.props, this);
		return r;
	}

	private boolean touchesCeiling() {
		boolean r = false;
		r |= Unit.knockDown(GameplayState.groundRects, this);
		r |= Unit.knockDown(GameplayState.props, this);
		return r;
	}
	
	private boolean touchesFloor() {
		boolean r = false;
		r |= Unit.knockUp(GameplayState.groundRects, this);
		r |= Unit.knockUp(GameplayState.props, this);
		return r;
	}

	/**
	 * Any direction other than -1 throws right; the upward -7 together with gravity gives an arc
	 * until timer reaches 35 ticks.
	 */
	final public void initFlyer(int px, int py, int direction) {
		x = px;
		y = py;
		action = 3;
		kind = 18;
		placement = 6;
		timer = 35;
		
		speedY = -7;
		if (direction == -1) {
			speedX = -12;
		} else {
			speedX = 12;
		}
		dir = 1;

		sprite = new AnimationPlayer();
		sprite.frameSet = SpriteCache.instance.getActionById(17,
				true);
		sprite.play(3, 1, false);
		updateBounds();
		
		damage = 3;
		range  = 6;
	}
	
	/**
	 * The sprite is lifted 4 above the given point before its bounds are set.
	 */
	final public void initExtraLife(final int px, final int py) {	
		x = px;
		y = py;
		action = 3;
		kind = 49;
		placement = 5;
		timer = 150;
		dir = 1;

		sprite = new AnimationPlayer();
		sprite.frameSet = SpriteCache.instance.getActionById(5,
				true);
		sprite.play(3, 1, false);
		y -= 4;
		updateBounds();
	}

	final public void initHealthPickup(final int px, final int py) {

		x = px;
		y = py;
		action = 3;
		kind = 50;
		placement = 5;
		timer = 150;
		dir = 1;

		sprite = new AnimationPlayer();
		sprite.frameSet = SpriteCache.instance.getActionById(6,
				true);
		sprite.play(3, 1, false);
		y -= 4;
		updateBounds();

	}

	/**
	 * Sets flag 2, which update clears when the player collects this item; with timer 15000 its
	 * expiry branch does nothing.
	 */
	final public void initMissionItem(final int px, final int py) {	
		GameplayState.setFlag(2);
		x = px;
		y = py;
		action = 3;
		kind = 51;
		placement = 5;
		timer = 15000;
		sprite = new AnimationPlayer();
		sprite.frameSet = SpriteCache.instance.getActionById(51, true);
		sprite.play(3, 1, false);
		updateBounds();
	}

	final public void initShell(int px, int py, int vX, int vY) {
		this.x = px;
		this.y = py;

		// A zero vX counts as facing right.
		if (vX < 0) {
			dir = -1;
		} else {
			dir = 1;
		}
		// The sign of vY picks the sprite action: 12 level, 13 downward, 14 upward.
		if (vY == 0) {
			action = 12;
		} 
		if (vY > 0) {
			action = 13;
		} 
		if (vY < 0) {
			action = 14;
		} 
		kind = 47;
		timer = 150;

		this.speedX = vX;
		this.speedY = vY;
		sprite = new AnimationPlayer();
		sprite.frameSet = SpriteCache.instance.getActionById(47, true);
		sprite.play(action, dir, false);
		updateBounds();
	}

	/**
	 * The direction is also handed to the sprite as its facing, while speed is 16 for every value
	 * other than -1.
	 */
	final public void initSai(int px, int py, int direction) {

		this.x = px;
		this.y = py;
		action = 3;
		kind = 46;
		placement = 6;
		timer = 150;

		range = 6;
		if (direction == -1) {
			speedX = -16;
		} else {
			speedX = 16;
		}
		sprite = new AnimationPlayer();
		sprite.frameSet = SpriteCache.instance.getActionById(72, true);
		sprite.play(3, direction, false);
		updateBounds();
	}
	
	/**
	 * Shares kind 60 with initNinjaShot, so both use the same update branch; only this one sets
	 * damage.
	 */
	final public void initBossShot(final int px, final int py, int vX, int vY) {	
		this.x = px;
		this.y = py;
		action = 3;
		kind = 60;
		timer = 150;
		speedX = vX;
		speedY = vY;

		sprite = new AnimationPlayer();
		sprite.frameSet = SpriteCache.instance.getActionById(25, true);
		sprite.play(3, 1, false);
		updateBounds();
		
		damage = 1;
	}

	/**
	 * Leaves damage as it was, yet sets placement 6, unlike initBossShot.
	 */
	final public void initNinjaShot(final int px, final int py, int vX, int vY) {	
		this.x = px;
		this.y = py;
		action = 3;
		kind = 60;
		placement = 6;
		timer = 150;

		speedX = vX;
		speedY = vY;

		sprite = new AnimationPlayer();
		sprite.frameSet = SpriteCache.instance.getActionById(60, true);
		sprite.play(3, 1, false);
		updateBounds();
		
	}

	final public void initWaveTrigger(final int px, final int py) {	
		this.x = px;
		this.y = py;
		
		sprite = new AnimationPlayer();
		sprite.frameSet = SpriteCache.instance.getActionById(60, true);
		sprite.play(3, 1, false);
		visible = false;
		kind = 63;
		action = 3;
		
		// The product leaves dir at -1.
		dir = 1; dir *= -1;
		hp = 300;

		// Kind 63 never reads timer in update, so this value only matters until a reset sets 150.
		timer = 10000000;
		kind = 63; 
	}
	
	final public void initFalling(int px, int py, int direction, int waitTicks, Frame frameSet,
			int d, int r) {	
		this.x = px;
		this.y = py;
		
		// Consumed by update while action is -6; the speeds apply only after it reaches zero.
		this.counter = waitTicks;

		action = -6;
		kind = 52;
		placement = 6;
		timer = 340;
		speedY = 0;
		if (direction == -1) {
			speedX = -9;
		} else {
			speedX = 9;
		}
		damage = d;
		range  = r;
		sprite = new AnimationPlayer();
		sprite.frameSet = frameSet;
		sprite.play(3, 1, false);
		updateBounds();
	}


}
