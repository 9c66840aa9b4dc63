/*
 * Adds enemy behaviour on top of Actor: spawn reads a mode and a byte payload and builds a
 * registered Enemy, or a Boss for modes 3 to 5. Mode 0 reads turret settings with a
 * DataInputStream, mode 1 reads raw bytes for a sweeping pattern, and mode 2 builds a chain of
 * type-20 segments. mode is assigned after the load methods run, so their setVelocity calls use
 * the plain Actor version. Each update, think resets the hit flash, checks contact with the
 * player, runs the mode's behaviour and removes enemies that have fallen behind the left scroll
 * edge. Shots are fired through Actor.createShot and aimed with aimTowards or setAngleVelocity.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public class Enemy extends Actor {
	/**
	 * After a hit, sprite frame index 1 shows until think restores index 0 once 100 ms have
	 * passed.
	 */
	public long lastHitTime;	
    public boolean flashing = false;    
    /**
     * hp of -1 means immune: onHit returns before subtracting damage.
     */
    public int hp = -1;
    public int maxHp = -1;
    /**
     * Sprite type of the pickup dropped on death; -1 drops nothing.
     */
    public byte dropType = -1;
    public static final byte[][] turretFrames;
    public static final byte[] payloadLengths;
    public static final byte[] shotTypes;
    public byte mode = -1;    
    public int phase = 0;
    public int interval = -1;
    public int shotSpeed = 3;
    public long lastFire;
    public boolean firing = false;
    public int swayX = 0;
    public int swayY = 0;
    public int angleStep = 15;
    public int angle = 0;
    public int baseX;
    public int baseY;
    public boolean entered = false;
    public int shotOffsetX;

	public int shotCount;
	public int shotStepX;
	public byte facing;
	public long lastEvent;
	public int acceleration;
	public int phaseDuration;
    public int wobble = 0;
    public int burst = 1;
    public byte state;
    public int chainLength;
    public int chainSpeed;
    public int downTime;
    public int upTime;
    public long stateTime;
    public Enemy[] upperSegments;
    public Enemy[] lowerSegments;    
	
    static {
		// One two-frame sequence per turret facing; index 0 is the normal frame and index 1 is
		// what setAnimation(1) shows on a hit.
		turretFrames = new byte[][] { { 0, 4 }, { 1, 5 }, { 2, 6 }, { 3, 7 } };
		// Payload length in bytes per spawn mode; MapScene reads each object's payload by it.
		payloadLengths = new byte[] { 18, 8, 6, 4, 4, 4 };
		// Sprite type of the shot each enemy type fires, with -1 for types that do not use these
		// firing paths.
		shotTypes = new byte[] { -1, 9, 9, 24, 24, 9,24,9, -1, -1, -1,
				-1, -1, -1, 9, 9, 9, 9, 9, 9, -1, -1, -1,
				-1, -1, -1, -1, -1, -1, -1, -1, 24,
                -1, -1, -1, -1};
	}	

	/**
	 * Enemies sit on layer 1 with tileX 2 and are always registered, so shots can hit them.
	 */
	public Enemy(byte type, int x, int y) {
		super(type, 1, 2, x, y);
		Actor.register(this);
	}

	/**
	 * dropType is kept only for modes 0 and 1. An unlisted mode creates nothing.
	 */
	public static void spawn(byte type, byte mode, byte dropType, int x,
			int y, byte[] data) {
		Enemy enemy;
		switch (mode) {
		case 0:
			enemy = new Enemy(type, x, y);
			enemy.loadTurret(data);
			enemy.mode = mode;
			enemy.dropType = dropType;
			break;
		case 1:
			enemy = new Enemy(type, x, y);
			enemy.loadPattern(data);
			enemy.mode = mode;
			enemy.dropType = dropType;
			break;
		case 2:
			enemy = new Enemy(type, x, y);
			enemy.loadChain(data);
			enemy.mode = mode;
			break;
		case 3:
		case 4:
		case 5:
			Boss boss = new Boss(type, x, y, data);
			boss.mode = mode;
		}

	}

	/**
	 * Replaces Actor.think, so the pickup and shot logic never runs for enemies. The player's
	 * onHit is called on every update while the sprites overlap.
	 */
	public void think(int step) {
		if (this.flashing
				&& engine.frameTime - this.lastHitTime >= 100L) {
			this.setAnimation(0);
			this.flashing = false;
		}

		if (this.sprite.collidesWith(engine.player.sprite)) {
			engine.player.onHit(this);
		}

		this.updateBehavior();
		if (super.screenX + this.getWidth() < engine.scrollX) {
			this.destroy();
		}

	}

	/**
	 * A chain head (mode 2) absorbs both player and enemy shots with a spark and takes no damage.
	 * Other enemies react only to kind-2 shots; the spark and effect play even for immune enemies.
	 * Hit and kill both restart lastHitTime.
	 */
	public void onHit(Actor shot) {
		
		byte kind;
		if (this.mode==2) {
			kind = Actor.kinds[shot.type];
			if (kind == 2 || kind == 3) {
				int centerX = shot.screenX + (shot.getWidth()>>1);
				int centerY = shot.screenY + (shot.getHeight()>>1);
				shot.destroy();
				Actor spark = new Actor((byte) 11, 0,
						0, 0, 0);
				spark.setPosition(centerX-(spark.getWidth() >>1),
						centerY - (spark.getHeight()>>1));
				spark.setTimer(100, 1, true);
				GameObject.createEffect(centerX,centerY);
			}
			return;
		}
		if (Actor.kinds[shot.type] == 2) {
			int centerX = shot.screenX + (shot.getWidth()>>1);
			int centerY = shot.screenY + (shot.getHeight()>>1);
			shot.destroy();
			Actor spark = new Actor((byte) 11, 0,
					0, 0, 0);
			spark.setPosition(centerX-(spark.getWidth() >>1),
					centerY - (spark.getHeight()>>1));
			spark.setTimer(100, 1, true);
			GameObject.createEffect(centerX,centerY);
			if (this.hp == -1) {
				return;
			}

			this.hp -= Actor.hitDamage[shot.type];
			if (this.hp <= 0) {
				this.destroy();
				spark = new Actor((byte) 8, 0,
						0, 0, 0);
				spark.setPosition(super.screenX
						+ (this.getWidth() - spark.getWidth() >> 1), super.screenY
						+ (this.getHeight() - spark.getHeight() >> 1));
				spark.setTimer(100, 1, true);
				// For example, maxHp 5 scores 100 + 4 × 40 = 260.
				int score = 100 + (this.maxHp - 1) * 40;
				if (shot.type <= 2) {
					MapScene.addScore(score >> 1);
				} else {
					MapScene.addScore(score);
				}

				if (this.dropType != -1) {
					Actor.createPickup(this.dropType, super.screenX,
							super.screenY);
				}

				GameScreen.startTrack(3, 1);
			} else {
				this.setAnimation(1);
				this.flashing = true;
				GameScreen.startTrack(1, 1);
			}

			this.lastHitTime = engine.frameTime;
		}

	}

	/**
	 * Aims at the target's centre.
	 */
	public void fireFromActor(byte shotType, Actor target, int speed, boolean scatter) {
		this.fireBullet(shotType, target.screenX + (target.getWidth()>>1), target.screenY
				+ (target.getHeight()>>1), speed, scatter);
	}

	/**
	 * The shot is created at (0, 0) and moved to the muzzle by aimTowards. With scatter,
	 * Random.nextInt() % 30 keeps the sign, so each axis shifts by -29 to 29 px.
	 */
	public void fireBullet(byte shotType, int targetX, int targetY, int speed,
			boolean scatter) {
		Actor shot = Actor.createShot(shotType, 0, 0, 0);
		if (scatter) {
			targetX += engine.random.nextInt() % 30;
			targetY += engine.random.nextInt() % 30;
		}

		int fromX;
		int fromY;
		// firesFromCentre types fire from their centre, others from just left of their left edge.
		if (Actor.firesFromCentre[super.type]) {
			fromX = super.screenX + (this.getWidth() - shot.getWidth() >> 1);
			fromY = super.screenY + (this.getHeight() - shot.getHeight() >> 1);
		} else {
			fromX = super.screenX - shot.getWidth();
			fromY = super.screenY + (this.getHeight() - shot.getHeight() >> 1);
		}

		shot.aimTowards(fromX, fromY, targetX, targetY, speed);
	}

	/**
	 * angle is passed straight to setAngleVelocity; for example, shotOffsetX 150, shotStepX 30 and
	 * shotCount 3 from updateOrbit give shots at 150, 180 and 210.
	 */
	public void fireDirected(byte shotType, int angle, int speed) {
		Actor shot = Actor.createShot(shotType, super.screenX, super.screenY, 0);
		int fromX;
		int fromY;
		if (Actor.firesFromCentre[super.type]) {
			fromX = super.screenX
					+ (this.getWidth() - shot.getWidth() >> 1);
			fromY = super.screenY + (this.getHeight() - shot.getHeight() >> 1);
		} else {
			fromX = super.screenX - shot.getWidth();
			fromY = super.screenY + (this.getHeight() - shot.getHeight() >> 1);
		}

		shot.setAngleVelocity(fromX, fromY, angle, speed);
	}

	/**
	 * Modes other than 0, 1 and 2 do nothing here.
	 */
	public void updateBehavior() {
		if (this.mode == 0) {
			this.updateOrbit();
		} else if (this.mode == 1) {
			this.updateSweep();
		} else if (this.mode == 2) {
			this.updateBob();
		}

	}

	/**
	 * The payload is 18 bytes, matching payloadLengths[0]: hp, two base speed bytes, a 2-byte
	 * interval, shot speed, swayX, swayY, a 2-byte start angle, a 2-byte angle step, a 2-byte
	 * shotOffsetX, shotCount, a 2-byte shotStepX and facing. A short payload throws inside the try
	 * and is ignored, leaving the remaining fields at their defaults.
	 */
	public void loadTurret(byte[] data) {		
		this.phase = 0;
		this.interval = -1;
		this.shotSpeed = 3;
		this.firing = false;
		this.swayX = 0;
		this.swayY = 0;
		this.angleStep = 15;
		this.angle = 0;
		this.entered = false;
		byte rawBaseY = 0;
		byte rawBaseX = 0;
		short startAngle = 0;

		try {
			DataInputStream stream = new DataInputStream(
					new ByteArrayInputStream(data));
			this.hp = stream.readByte();
			rawBaseY = stream.readByte();
			rawBaseX = stream.readByte();
			this.interval = stream.readShort();
			this.shotSpeed = stream.readByte() << 10;
			this.swayX = stream.readByte();
			this.swayY = stream.readByte();
			startAngle = stream.readShort();
			this.angleStep = stream.readShort();
			this.shotOffsetX = stream.readShort();
			this.shotCount = stream.readByte();
			this.shotStepX = stream.readShort();
			this.facing = stream.readByte();
			stream.close();
		} catch (Exception e) {
		}

		// Only kind-4 sprites are oriented; facing 0 keeps the default sequence.
		if (Actor.kinds[super.type] == 4) {
			if (this.facing == 4) {
				this.setFrames(turretFrames[0]);
			} else if (this.facing == 3) {
				this.setFrames(turretFrames[1]);
				this.sprite.flip(2);
			} else if (this.facing == 2) {
				this.setFrames(turretFrames[2]);
				this.sprite.flip(4);
			} else if (this.facing == 1) {
				this.setFrames(turretFrames[3]);
				this.sprite.flip(5);
			}
		}

		this.maxHp = this.hp;
		// angle holds a step count, not degrees; startAngle 90 with step 15 gives 6. An angleStep
		// of 0 here throws ArithmeticException.
		this.angle = startAngle / this.angleStep;
		// Each payload unit is half a pixel per update; raw -2 gives -1024, one pixel left.
		// setVelocity receives baseY as the horizontal part and baseX as the vertical part.
		this.baseY = rawBaseY << 10 >> 1;
		this.baseX = rawBaseX << 10 >> 1;
		this.setVelocity(this.baseY, this.baseX);
		// Disables timed animation, so frames change only through setAnimation.
		this.setTimer(-1, -1, false);
		this.lastFire = engine.frameTime;
	}

	/**
	 * Until its position reaches the right edge of the view the enemy neither fires nor sways, but
	 * its base velocity still moves it.
	 */
	public void updateOrbit() {
		
		int angleDeg;
		if (!this.entered) {
			if (super.screenX > engine.viewWidth
					+ engine.scrollX) {
				return;
			}

			this.entered = true;
		}

		// Restoring frame index 0 after 200 ms also clears a hit flash.
		if (this.firing && engine.frameTime - this.lastFire >= 200L) {
			this.firing = false;
			this.setAnimation(0);
		}

		if (this.interval >= 0) {
			// fire only while the player is on the configured side
			int canFire = 0;
			// Facing 1 fires when this enemy is at least 10 px right of the player's right edge, 2
			// when it is at or left of the player's x, 3 when at or below the player's y, and 4
			// when at or above it.
			switch (this.facing) {
			case 0:
				canFire = 1;
				break;
			case 1:
				if (super.screenX >= engine.player.screenX + engine.player.getWidth() + 10) {
					canFire = 1;
				}
				break;
			case 2:
				if (super.screenX <= engine.player.screenX) {
					canFire = 1;
				}
				break;
			case 3:
				if (super.screenY >= engine.player.screenY) {
					canFire = 1;
				}
				break;
			case 4:
				if (super.screenY <= engine.player.screenY) {
					canFire = 1;
				}
			}
			if (canFire != 0 && engine.frameTime - this.lastFire >= this.interval) {
				// A shotOffsetX of -1 aims one shot at the player; any other value fires a fan of
				// shotCount angled shots.
				if (this.shotOffsetX == -1) {
					this.fireFromActor(shotTypes[super.type], engine.player,this.shotSpeed, false);
				} else {
					for (int i = 0; i < this.shotCount; ++i) {
						this.fireDirected(shotTypes[super.type], this.shotOffsetX + this.shotStepX * i, this.shotSpeed);
					}
				}

				this.lastFire = engine.frameTime;
				this.firing = true;
			}
		}

		// Adding the difference between successive sine samples each update makes the offsets sum
		// to sway × sine(angle), so the enemy follows a sine wave around its base drift.
		angleDeg = this.angle * this.angleStep % 360;
		int sinNow = GameScreen.sine(angleDeg);
		int sinNext = GameScreen.sine(angleDeg + this.angleStep);
		int swayVelY = (sinNext - sinNow) * this.swayY;
		int swayVelX = (sinNext - sinNow) * this.swayX;
		this.setVelocity(this.baseY + swayVelY, this.baseX + swayVelX);
		++this.angle;
	}

	/**
	 * The payload is 8 bytes, matching payloadLengths[1], and is indexed directly, so a shorter
	 * array throws. interval spreads burst shots across the firing phase; phaseDuration 1200 with
	 * burst 2 gives 400 ms, and shots fall at about 400 and 800 ms.
	 */
	public void loadPattern(byte[] data) {

		this.phase = 0;
		this.wobble = 0;
		this.firing = false;
		this.burst = 1;
		byte index = 0;
		int speedX = 0;
		this.hp = data[index++];
		speedX = data[index++] << 10;
		this.wobble = (data[index++] << 10) / 2;
		this.shotSpeed = data[index++] << 10;
		this.acceleration = (data[index++] << 10) / 3;
		// High byte first; the low byte is read unsigned, so 200 ms is 0, 200.
		this.phaseDuration = (data[index++] << 8) + (data[index++] & 0xFF);
		this.burst = data[index++];
		this.interval = this.phaseDuration / (this.burst + 1);
		this.maxHp = this.hp;
		this.setVelocity(speedX, this.wobble);
		this.setTimer(-1, -1, false);
		this.lastFire = engine.frameTime;
		
	}

	/**
	 * Phase 0 waits until the enemy is on screen, then adds acceleration each update until velX
	 * reaches 0 or more. For example, speed byte -3 with acceleration byte 3 is -3072 + 1024 per
	 * update, so it stops after 3 updates. Phase 1 moves at scrollSpeed px per update and fires
	 * until phaseDuration ends. Phase 2 accelerates again and removes the enemy once it passes the
	 * right edge.
	 */
	public void updateSweep() {
		if (this.firing && engine.frameTime - this.lastFire >= 200L) {
			this.firing = false;
			this.setAnimation(0);
		}

		if (this.phase == 0) {
			if (super.screenX <= GameScreen.refWidth
					+ engine.scrollX) {
				if (super.velX >= 0) {
					++this.phase;
					this.setVelocity(engine.scrollSpeed << 10,
							this.wobble >> 1);
					this.lastEvent = engine.frameTime;
					this.lastFire = engine.frameTime;
				} else {
					this.setVelocity(super.velX + this.acceleration, super.velY);
				}
			}
		} else if (this.phase == 1) {
			if (engine.frameTime - this.lastEvent >= this.phaseDuration) {
				++this.phase;
			} else if (engine.frameTime - this.lastFire >= this.interval) {
				this.fireFromActor(shotTypes[super.type],
						engine.player, this.shotSpeed, false);
				this.firing = true;
				this.lastFire = engine.frameTime;
			}
		} else if (super.screenX >= engine.scrollX
				+ GameScreen.refWidth) {
			this.destroy();
		} else {
			this.setVelocity(super.velX + this.acceleration, super.velY);
		}

	}

	/**
	 * The payload is 6 bytes, matching payloadLengths[2]: count, speed, a 2-byte downTime and a
	 * 2-byte upTime. count must be at least 1, or writing lowerSegments[0] throws. For example,
	 * height 16 and count 3 give chainLength 48; the upper half hangs below the head at y+16 and
	 * y+32, and the lower half stacks upward from y-112.
	 */
	public void loadChain(byte[] data) {
		this.layer = -1;
		byte count = 0;

		try {
			DataInputStream stream = new DataInputStream(
					new ByteArrayInputStream(data));
			count = stream.readByte();
			this.chainLength = count * this.getHeight();
			this.chainSpeed = stream.readByte() << 10;
			this.downTime = stream.readShort();
			this.upTime = stream.readShort();
			stream.close();
		} catch (Exception e) {
		}

		this.state = 3;
		this.upperSegments = new Enemy[count];
		this.lowerSegments = new Enemy[count];
		int topY = super.screenY - this.chainLength * 2 - this.getHeight();
		// Segments are plain Enemies with mode -1 and hp -1, so they have no behaviour, take no
		// damage and still absorb kind-2 shots.
		this.lowerSegments[0] = new Enemy((byte) 20, super.screenX, topY);
		this.lowerSegments[0].setAnimation(1);
		this.lowerSegments[0].layer = -1;
		this.upperSegments[0] = this;

		for (int i = 1; i < count; ++i) {
			this.lowerSegments[i] = new Enemy((byte) 20, super.screenX, topY - i * this.getHeight());
			this.lowerSegments[i].setAnimation(3);
			this.lowerSegments[i].layer = -1;
			this.upperSegments[i] = new Enemy((byte) 20, super.screenX, super.screenY + i * this.getHeight());
			this.upperSegments[i].setAnimation(2);
			this.upperSegments[i].layer = -1;
		}

		// Re-adds the head after the segments it just created, as the Actor constructor does for
		// flame children.
		engine.removeSprite(this);
		engine.addSprite(this);
		this.stateTime = engine.frameTime;
	}

	/**
	 * The cycle runs 3 → 0 → 2 → 1 → 3: rest for upTime, rise chainLength while the lower half
	 * falls the same distance, rest for downTime, then move back until the head returns to startY.
	 * Together the halves close the 2 × chainLength gap and meet.
	 */
	public void updateBob() {
		switch (this.state) {
		case 0:
			if (super.startY - super.screenY >= this.chainLength) {
				this.setVelocity(0, 0);
				this.state = 2;
				this.stateTime = engine.frameTime;
			}
			break;
		case 1:
			if (super.screenY >= super.startY) {
				this.setVelocity(0, 0);
				this.state = 3;
				this.stateTime = engine.frameTime;
			}
			break;
		case 2:
			if (engine.frameTime - this.stateTime >= this.downTime) {
				this.setVelocity(0, this.chainSpeed);
				this.state = 1;
				this.stateTime = engine.frameTime;
			}
			break;
		case 3:
			if (engine.frameTime - this.stateTime >= this.upTime) {
				this.setVelocity(0, -this.chainSpeed);
				this.state = 0;
				this.stateTime = engine.frameTime;
			}
		}

	}

	/**
	 * count is recomputed from chainLength / height, so the sprite height must not change after
	 * loadChain. The head sits in upperSegments[0] and is moved through the superclass to avoid
	 * recursing.
	 */
	public void setVelocity(int velX, int velY) {
		if (this.mode == 2) {
			int count = this.chainLength / this.getHeight();

			// the two halves of the chain move in opposite vertical directions
			for (int i = 0; i < count; ++i) {
				this.lowerSegments[i].setVelocity(velX, -velY);
				if (this.upperSegments[i] == this) {
					super.setVelocity(velX, velY);
				} else {
					this.upperSegments[i].setVelocity(velX, velY);
				}
			}
		} else {
			super.setVelocity(velX, velY);
		}

	}

	/**
	 * Destroys the whole chain when the head is destroyed; the segments have mode -1 and take the
	 * plain Actor path.
	 */
	public void destroy() {
		if (this.mode == 2) {
			int count = this.chainLength / this.getHeight();

			for (int i = 0; i < count; ++i) {
				this.lowerSegments[i].destroy();
				if (this.upperSegments[i] == this) {
					super.destroy();
				} else {
					this.upperSegments[i].destroy();
				}
			}
		} else {
			super.destroy();
		}

	}
}
