/*
 * Represents a sprite-backed moving object whose behaviour comes from per-type static tables
 * indexed by the byte type, which must be 0 to 35 because each table has 36 entries. Construction
 * goes through GameObject, which adds the object to the engine. The constructor then copies the
 * engine's sprite for the type and creates flame children from childOffsets. Each update runs
 * think, integrates the fixed-point velocity into screen pixels, advances animation on a
 * millisecond timer and moves the children along by their offsets. The static factories build
 * pickups and shots. Shots test collisions only against the shared actors vector, which destroy
 * empties of the actor.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Actor extends GameObject {
	public static final String[] spriteNames;
	public static final byte[] commonSpriteIds;
	public static final byte[][] groupSpriteIds;
	public static final byte[] kinds;
	public static final byte[] hitDamage;
	public static final boolean[] firesFromCentre;
	public static byte[][][] childOffsets;
	
	static {
		spriteNames = new String[] { "00_ship", "01_enemy", "02_enemy", "03_enemy", "04_enemy",
				"05_enemy", "06_enemy", "07_enemy", "08_explosion", "09_enemyshot", "10_blueshot0",
				"11_spark", "12_pickupfx", "13_flame", "14_enemy", "15_enemy", "16_enemy",
				"17_turret", "18_turret", "19_turret", "20_door", "21_powerup", "22_meteor",
				"23_debris", "24_enemyshot", "25_blueshot1", "26_blueshot2", "27_yellowshot0",
				"28_yellowshot1", "29_boss1_0", "30_boss1_1", "31_boss1_2", "32_boss2_0",
				"33_boss2_1", "34_boss3_0", "35_boss3_1" };
		
		commonSpriteIds=new byte[] { 0,8,9,10,11,12,13,20,21,24,25,26,27,28};
		groupSpriteIds = new byte[][] {
				{ 1, 14, 22, 23 },
				{ 1, 3, 7, 14, 15, 17, 29, 30, 31 },
				{ 2, 4, 5, 14, 15, 19, 32, 33 },
				{ 5, 6, 14, 15, 16, 18, 34, 35 } };
		// Kind codes that the code relies on: 0 for the ship (its flames use frameSetA), 2 for the
		// player shot types (the only shots Enemy.onHit takes damage from), 3 for enemy shots (a
		// chain blocks them too) and 4 for turrets (loadTurret orients only these).
		kinds = new byte[] { 0, 1, 1, 1, 1, 1, 1, 1, 5, 3, 2, 5,
				5, 5, 1, 1, 1, 4, 4, 4, 1, 5, 1, 5, 3, 2, 2, 2, 2,
				1, 1, 1, 1, 1, 1, 1 };
		// Damage subtracted from an enemy's hp by a shot of this type; only types 10, 25, 26, 27
		// and 28 are non-zero (2, 3, 4, 2 and 1), so any other type does no damage.
		hitDamage = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 4, 2, 1, 0,
				0, 0, 0, 0, 0, 0 };
		firesFromCentre = new boolean[] { false, false, false, false, false,
				false, false, false, false, false, false, false, false,
				false, false, true, false, true, true, true, false,
				false, false, false, false, false, false, false, false, false, 
				false, true, false, false, true, true };
		// per sprite type: offsets of the attached flame children
		childOffsets = new byte[][][] {
				{ { -6, 5 } },
				{ { 14, 4 } },
				{ { 13, 5 } },
				{ { 15, 7 } },
				{ { 21, 5 }, { 21, 11 } },
				{ { 17, 6 } },
				{ { 21, 11 } },
				{ { 19, 7 } },
				new byte[][] {},
				new byte[][] {},
				new byte[][] {},
				new byte[][] {},
				new byte[][] {},
				new byte[][] {},
				{ { 5, 5 } },
				new byte[][] {},
				{ { 17, 6 } },
				new byte[][] {},
				new byte[][] {},
				new byte[][] {},
				new byte[][] {},
				new byte[][] {},
				new byte[][] {},
				new byte[][] {},
				new byte[][] {},
				new byte[][] {},
				new byte[][] {},
				new byte[][] {},
				new byte[][] {},
				new byte[][] {},
				new byte[][] {},
				new byte[][] {},
				new byte[][] {},
				new byte[][] {},
				new byte[][] {},
				new byte[][] {} };
	}
	/**
	 * Two-frame flame sequences: kind-0 actors get frameSetA for their children, all others
	 * frameSetB.
	 */
	public static final byte[] frameSetA={0,1};
	public static final byte[] frameSetB={2,3};
	public FrameSprite sprite = null;
	/**
	 * Starts empty so the child loops in update and destroy do nothing for types without flames.
	 */
	public Actor[] children = new Actor[0];
	public boolean selected = false;
	public boolean removed = false;
	public boolean visible = true;
	/**
	 * Shared switch: when false, update skips think and movement for every actor but the animation
	 * timer still runs.
	 */
	public static boolean updating = true;
	public byte type;
	public int screenX;
	public int screenY;
	public int startX;
	public int startY;
	// position in fixed point with 10 fractional bits
	public int worldX;
	public int worldY;
	public int velX;
	public int velY;
	/**
	 * Engine time of the last frame change; the timer in update measures from here.
	 */
	public long lastTick;
	/**
	 * A negative timeout stops timed animation; repeats counts full frame cycles and only
	 * decrements while positive, so -1 loops forever.
	 */
	public int timeout = -1;
	public int repeats = 1;
	public boolean fireOnExpire = false;
	public int flashPhase = 0;
	public long blinkTime = 0L;
	public boolean pickup = false;
	/**
	 * Registered actors that shots test against in updateKamikaze; Enemy registers itself, and
	 * destroy unregisters.
	 */
	public static Vector actors = new Vector();	
    public boolean marked = false;
	public boolean kamikaze=false;

	/**
	 * The layer and tileX go to GameObject, which adds this to the engine before the sprite
	 * exists. The sprite is a copy of the engine's base sprite for the type and stays null if the
	 * engine has none. Each flame child is a type-13 actor at layer 0 that changes frame every 50
	 * ms forever. Screen coordinates are cut to short.
	 */
	public Actor(byte type, int layer, int tileX, int x, int y) {
		super(tileX, layer);
		this.type = type;
		this.startX = (short) x;
		this.startY = (short) y;
		FrameSprite baseSprite = engine.getSprite(type);
		if (baseSprite != null) {
			this.sprite = new FrameSprite(baseSprite, (short) layer);
		}

		int childCount = childOffsets[type].length;
		if (childCount != 0) {
			this.children = new Actor[childCount];

			for (int i = 0; i < childCount; ++i) {
				this.children[i] = new Actor((byte) 13,
						0, 0, 0, 0);
				if (kinds[type] == 0) {
					this.children[i].setFrames(frameSetA);
				} else {
					this.children[i].setFrames(frameSetB);
				}

				this.children[i].setTimer(50, -1, false);
			}

			// re-add so the parent is drawn after its children
			engine.removeSprite(this);
			engine.addSprite(this);
		}

		this.setPosition(this.startX, this.startY);

		this.tileX = (byte) tileX;
	}

	/**
	 * Screen coordinates are cut to short but world coordinates are not; for example x = 5 gives
	 * worldX = 5120.
	 */
	public void setPosition(int x, int y) {

		if (this.sprite != null) {
			this.sprite.setPosition(x, y);
		}

		this.screenX = (short) x;
		this.screenY = (short) y;
		this.worldX = x << 10;
		this.worldY = y << 10;

	}

	/**
	 * With setTimer(100, 1, true) a spark changes frame every 100 ms, and when its sequence wraps
	 * back to frame 0 repeats drops to 0, the timer stops and the actor destroys itself.
	 */
	public void setTimer(int timeout, int repeats, boolean fireOnExpire) {
		this.timeout = timeout;
		this.repeats = repeats;
		this.fireOnExpire = fireOnExpire;
	}

	public void setVelocity(int velX, int velY) {
		this.velX = velX;
		this.velY = velY;
	}

	public int getWidth() {
		return this.sprite != null ? this.sprite.getWidth() : 0;
	}

	public int getHeight() {
		return this.sprite != null ? this.sprite.getHeight() : 0;
	}

	/**
	 * Resetting lastTick makes the first frame change wait a full timeout.
	 */
	public void setFrames(byte[] frames) {
		this.sprite.setSequence(frames);
		this.lastTick = engine.frameTime;
	}

	public void setAnimation(int frame) {
		this.sprite.setFrameIndex(frame);
		this.lastTick = engine.frameTime;
	}

	/**
	 * think runs before the move, so behaviour sees the previous position. Velocity is in 1/1024
	 * pixel per update; for example velX = -1536 moves 1.5 px left. Shifting worldX right by 10
	 * drops the fraction into screenX.
	 */
	public void update() {		
		if (updating) {
			this.think(0);
			this.worldX += this.velX;
			this.worldY += this.velY;
			this.screenX = this.worldX >> 10;
			this.screenY = this.worldY >> 10;
			this.sprite.setPosition(this.screenX, this.screenY);
		}

		int i;
		// Single-frame sprites never advance, so their repeats never run out and fireOnExpire
		// never destroys them.
		if (this.timeout >= 0 && this.sprite.getFrameCount() > 1
				&& engine.frameTime - this.lastTick >= this.timeout) {
			this.sprite.nextFrame();
			if (this.repeats > 0 && this.sprite.frameIndex == 0) {
				--this.repeats;
				if (this.repeats == 0) {
					this.timeout = -1;
					if (this.fireOnExpire) {
						this.destroy();
					}
				}
			}

			this.lastTick = engine.frameTime;
			
		}

		// Children get fixed pixel offsets from the parent's screen position after the move, so
		// they never use their own world coordinates.
		for (i = 0; i < this.children.length; ++i) {
			this.children[i].setPosition(
					this.screenX + childOffsets[this.type][i][0],
					this.screenY + childOffsets[this.type][i][1]);
		}
	}

	/**
	 * Does nothing in the base class; Enemy overrides it to take damage.
	 */
	public void onHit(Actor other) {
		
	}

	/**
	 * Only pickups and shots have behaviour here; Enemy replaces this entirely.
	 */
	public void think(int step) {
		if (this.pickup) {
			this.updatePickup();
		} else if (this.kamikaze) {
			this.updateKamikaze();
		}

	}

	public void paint(Graphics g, int offsetX, int offsetY) {
		if (this.sprite != null) {
			this.sprite.paint(g, offsetX, offsetY);
		}

		if (this.pickup) {
			// Pickups get an outlined box whose colour changes with flashPhase (0 to 15).
			g.setColor(-1 - -14671840 * this.flashPhase);
			g.drawRect(this.screenX + offsetX, this.screenY + offsetY,
					this.getWidth() - 1, this.getHeight() - 1);
		}

	}

	/**
	 * Removes the actor and each flame child from the engine and from actors; Vector.removeElement
	 * does nothing for an actor that was never registered.
	 */
	public void destroy() {
		
		engine.removeSprite(this);

		for (int i = 0; i < this.children.length; ++i) {
			engine.removeSprite(this.children[i]);
		}

		unregister(this);
	}

	/**
	 * Pickups use layer 1 and tileX 2, and blinkTime starts their one-second frame cycle.
	 */
	public static Actor createPickup(byte type, int x, int y) {
		Actor actor = new Actor(type, 1, 2, x, y);
		actor.pickup = true;
		actor.blinkTime = engine.frameTime;
		return actor;
	}

	/**
	 * The pickup changes frame once every 1000 ms, and the frame showing when the player touches
	 * it decides the weapon. Collection happens only while engine.phase is 0. Only type 21 changes
	 * the weapon; any other type just vanishes with the effect.
	 */
	public void updatePickup() {
		this.flashPhase = (this.flashPhase + 1) % 16;
		if (engine.frameTime - this.blinkTime >= 1000L) {
			this.sprite.nextFrame();
			this.blinkTime = engine.frameTime;
		}

		if (engine.phase == 0 && this.sprite.collidesWith(engine.player.sprite)) {
			switch (this.type) {
			case 21:
				GameScreen.startTrack(5, 1);
				short frame = this.sprite.frameIndex;
				// Taking the same frame twice in a row raises weaponLevel up to 2; beyond that it
				// scores 2000 instead.
				if (frame != MapScene.weaponType) {
					// Switching to a different weapon frame keeps the level, except that switching
					// to frame 0 also raises it. For example, with weaponType 1 and level 0,
					// taking frame 0 gives type 0 and level 1.
					MapScene.weaponType = frame;
					if (frame == 0 && MapScene.weaponLevel < 2) {
						++MapScene.weaponLevel;
					}
				} else if (MapScene.weaponLevel < 2) {
					++MapScene.weaponLevel;
					engine.player.setFrames(PlayerShip.HIT_FRAME);
					engine.player.stateStart = engine.frameTime;
				} else {
					MapScene.addScore(2000);
				}
			}

			this.destroy();
			// A type-12 effect is centred on the pickup and plays one cycle at 100 ms per frame
			// before destroying itself.
			Actor effect = new Actor((byte) 12, 0,
					0, 0, 0);
			effect.setPosition(
					this.screenX + (this.getWidth() - effect.getWidth()) / 2,
					this.screenY + (this.getHeight() - effect.getHeight()) / 2);
			effect.setTimer(100, 1, true);
		}

		// A pickup that has fully scrolled off the left edge is removed.
		if (this.screenX + this.getWidth() < engine.scrollX) {
			this.destroy();
		}

	}

	/**
	 * Shots use layer 0 and tileX 10 and are not registered. speedX is horizontal fixed-point
	 * speed per update, and their frames loop every 100 ms.
	 */
	public static Actor createShot(byte type, int x, int y, int speedX) {
		Actor actor = new Actor(type, 0, 10, x, y);
		actor.kamikaze = true;
		actor.setVelocity(speedX, 0);
		actor.setTimer(100, -1, false);
		return actor;
	}

	/**
	 * Places the actor at (x, y), then scales the fixed-point delta to the target by
	 * speed/distance on both axes, so both components keep the same ratio and the shot flies
	 * straight at the target.
	 */
	public void aimTowards(int x, int y, int targetX, int targetY, int speed) {
		this.setPosition(x, y);
		int targetWorldX = targetX << 10;
		int targetWorldY = targetY << 10;
		int dx = targetWorldX - this.worldX;
		int dy = targetWorldY - this.worldY;
		long distance = GameScreen.sqrt(GameScreen.multiply(dx, dx)
				+ GameScreen.multiply(dy, dy));
		this.velX = (int) ((long) (dx * speed) / distance);
		this.velY = (int) ((long) (dy * speed) / distance);
	}

	/**
	 * The direction comes from GameScreen sine and cosine of angle + 270, each scaled by speed
	 * through GameScreen.multiply.
	 */
	public void setAngleVelocity(int x, int y, int angle, int speed) {
		this.setPosition(x, y);
		this.velX = GameScreen.multiply(GameScreen.sine(angle + 270), speed);
		this.velY = GameScreen.multiply(GameScreen.cosine(angle + 270), speed);
	}

	/**
	 * Only registered actors can be hit by shots.
	 */
	public static void register(Actor actor) {
		actors.addElement(actor);
	}

	public static void unregister(Actor actor) {
		actors.removeElement(actor);
	}

	/**
	 * A shot lives only while it overlaps the visible strip, from scrollX to scrollX + refWidth
	 * horizontally and 0 to mapPixelHeight vertically; otherwise it is destroyed.
	 */
	public void updateKamikaze() {		
		if (this.screenX < engine.scrollX + GameScreen.refWidth
				&& this.screenX + this.getWidth() >= engine.scrollX
				&& this.screenY < engine.mapPixelHeight
				&& this.screenY + this.getHeight() >= 0) {
			Actor spark;
			byte tile;
			// The tile probe is at the leading edge's vertical middle: the left edge when moving
			// left, otherwise the right edge, including at zero speed. Any tile value other than
			// -1 or -2 stops the shot with a one-cycle type-11 spark at that edge.
			if (this.velX < 0) {
				tile = engine.tileAt(this.screenX,
						this.screenY + this.getHeight() / 2);
				if (tile != -1 && tile != -2) {
					spark = new Actor((byte) 11, 0,
							0, 0, 0);
					spark.setPosition(this.screenX,
							this.screenY + (this.getHeight() - spark.getHeight())
									/ 2);
					spark.setTimer(100, 1, true);
					this.destroy();
					return;
				}
			} else {
				tile = engine.tileAt(this.screenX + this.getWidth(),
						this.screenY + this.getHeight() / 2);
				if (tile != -1 && tile != -2) {
					spark = new Actor((byte) 11, 0,
							0, 0, 0);
					spark.setPosition(this.screenX + this.getWidth(),
							this.screenY + (this.getHeight() - spark.getHeight())
									/ 2);
					spark.setTimer(100, 1, true);
					this.destroy();
					return;
				}
			}

			// Only the first overlapping registered actor receives onHit; whether the shot is
			// destroyed is up to that actor's onHit.
			int count = actors.size();

			for (int i = 0; i < count; ++i) {
				Actor other = (Actor) actors.elementAt(i);
				if (other != this && this.sprite.collidesWith(other.sprite)) {
					other.onHit(this);
					break;
				}
			}

		} else {
			this.destroy();
		}
	}
}
