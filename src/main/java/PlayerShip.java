/*
 * Player-controlled actor driven once per tick by think. While alive (state 0) it moves, fires and
 * runs a shield cycle. While dying (state 1) it falls and throws sparks until it passes a bottom
 * threshold, then after one second starts the level transition and stops updating (state 2).
 * animState runs the shield using engine.progressPercent as its charge: it recharges to 100, the
 * 0x20 key at full charge raises the shield, and onHit lets the raised shield absorb kind-3
 * actors. At the end of a normal tick the pixel position is copied into worldX and worldY scaled
 * by 1024; the dying branches return before that copy.
 */
import javax.microedition.lcdui.Graphics;

public class PlayerShip extends Actor {

    /**
     * Equals 6 << 10, the same scaling by 1024 used for worldX and for the speed set in
     * startDying.
     */
    public static final int shotSpeed = 6144;
    public static final byte ALL_FRAMES[] = {0, 1, 2};
    public static final byte HIT_FRAME[] = {2};
    public static final byte IDLE_FRAME[] = {0};
    /**
     * Mirrors the array last passed to setFrames, so think can compare it with HIT_FRAME by
     * identity.
     */
    public byte frames[];
    public short speed = 4;
    /**
     * 0 alive, 1 dying, 2 finished; think returns at once in state 2.
     */
    public byte state;
    /**
     * Sub-step of dying: 0 falling, 1 waiting after passing the bottom threshold.
     */
    public byte phase;
    public boolean invulnerable = false;
    public boolean flashing = false;
    public boolean hitFlag = false;
    /**
     * Shield cycle: 0 growing, 1 active, 2 shrinking, 3 off and recharging; the ship starts in 3.
     */
    public byte animState = 3;
    public byte colorDir = 0x00;
    public int shieldColor = 0xff0000ff;
    public static int thrustStep = 1024;
    public boolean exploded = false;
    public int lastX = -1;
    public int fireInterval = 400;
    /**
     * Also serves as the bobbing timer in engine phase 3.
     */
    public long lastShotTime;
    /**
     * Start time for the hit-frame delay, the flashing period and the wait after the fall.
     */
    public long stateStart;
    /**
     * Bob toggle for phase 3: 1 after moving down a pixel, 0 after moving back.
     */
    public int vertSpeed = 0;
    /**
     * While set, startDying does nothing.
     */
    public boolean locked = false;
    /**
     * Pixels the shield ellipse extends past each side of the ship, from 0 to 6.
     */
    public int flicker = 0;

    public PlayerShip(byte type, int x, int y) {
        super(type, 2, 1, x, y);
        state = 0;
        setFrames(ALL_FRAMES);
        setAnimation(0);
        setTimer(-1, -1, false);
        lastTick = engine.frameTime;
        register(this);
    }

    public void startFlash() {
        flashing = true;
        stateStart = engine.frameTime;
    }

    public void think(int ticks) {
        if (state == 2) {
            return;
        }
        if (state == 1) {
            if (phase == 1) {
                if (engine.frameTime - stateStart >= 1000) {
                    engine.startLevelTransition();
                    state = 2;
                }
            } else {
                // One spark per tick near the ship's centre; nextInt() may be negative, so for a
                // width of 16 the % term gives offsets from -7 to 7 before the spark's own half
                // width is subtracted.
                Actor spark = new Actor((byte) 8, 0, 0, 0, 0);
                spark.setPosition(
                        super.screenX + getWidth() / 2 +
                                engine.random.nextInt() % (getWidth() / 2) -
                                spark.getWidth() / 2,
                        super.screenY + getHeight() / 2 +
                                engine.random.nextInt() % (getHeight() / 2) -
                                spark.getHeight() / 2);
                spark.setTimer(100, 1, true);
                // startDying sets the vertical speed to zero, so four steps of 1024 reach the 4096
                // cap.
                velY += thrustStep;
                // The fall speed grows by thrustStep each tick up to a cap of 4096.
                if (velY > 4096) {
                    velY = 4096;
                }
                if (super.screenY >= -engine.scrollY +
                        GameScreen.refHeight) {
                    // Past the threshold -scrollY + refHeight the ship stops, and the one-second
                    // wait checked in the phase 1 branch starts from here.
                    phase = 1;
                    stateStart = engine.frameTime;
                    setVelocity(0, 0);
                }
            }
            return;
        }
        // Puts the full frame set back once the hit frame set has shown for 100 ms after
        // stateStart.
        if (frames == HIT_FRAME && engine.frameTime - stateStart >= 100) {
            frames = ALL_FRAMES;
            this.setFrames(ALL_FRAMES);
        }
        if (flashing) {
            // For 3000 ms the sprite toggles visibility every tick; startDying ignores hits during
            // this time.
            if (engine.frameTime - stateStart >= 3000) {
                flashing = false;
                sprite.visible = true;
                stateStart = engine.frameTime;
            } else {
                sprite.visible = !sprite.visible;
            }
        }
        switch (animState) {
            case 0:
                // Growing: the ring widens one pixel per tick until 6, then the shield turns
                // active with a white colour.
                flicker++;
                if (flicker >= 6) {
                    shieldColor = 0xffffffff;
                    colorDir = 0x00;
                    flicker = 6;
                    animState = 1;
                }
                break;
            case 1:
                // Alternating 5 and 6 makes the ring pulse by a pixel each tick.
                if (flicker == 6) {
                    flicker = 5;
                } else {
                    flicker = 6;
                }
                // colorDir picks whether shieldColor steps down or up by 0x202000 per tick; it
                // flips only on an exact match with the stored end colours.
                if (colorDir == 0x00) {
                    shieldColor -= 0x202000;
                    if (shieldColor == 0xff0000ff) {
                        colorDir = 0x01;
                    }
                } else if (colorDir == 0x01) {
                    shieldColor += 0x202000;
                    if (shieldColor == 0xffffffff) {
                        colorDir = 0x00;
                    }
                }
                // Drains one point per tick, so a full charge of 100 keeps the shield active for
                // 100 ticks.
                engine.progressPercent--;
                if (engine.progressPercent <= 0) {
                    engine.progressPercent = 0;
                    animState = 2;
                    shieldColor = 0xffffffff;
                }
                break;
            case 2:
                // Shrinks the ring a pixel per tick back to 0, then recharging starts.
                if (--flicker <= 0) {
                    flicker = 0;
                    animState = 3;
                }
                break;
            case 3:
                // Recharges one point per tick, capped at 100.
                engine.progressPercent++;
                if (engine.progressPercent >= 100) {
                    engine.progressPercent = 100;
                }
                break;
        }
        int keys = GameState.game.keyState;
        // Only engine phase 0 gives the player control; other phases take the else branch below.
        if (engine.phase == 0) {
            // The horizontal step starts at the scroll speed so the ship keeps pace with the view;
            // with scroll 1 and speed 4, key 0x0004 gives -3 and key 0x0008 gives 5.
            int dx = engine.scrollSpeed;
            if ((keys & 0x0004) != 0x0000) {
                dx -= speed;
            } else if ((keys & 0x0008) != 0x0000) {
                dx += speed;
            }
            //vertical
            if ((keys & 0x0001) != 0x0000) {
                // Moves up only when at least speed pixels below the top. The new top edge is
                // probed at two points inset by speed, and any tile value other than -1 undoes the
                // move and kills the ship.
                if (super.screenY >= speed) {
                    super.screenY -= speed;
                    setAnimation(2);
                    if (engine.tileAt(
                                    super.screenX +
                                            speed,
                                    super.screenY +
                                            speed) !=
                            -1 ||
                            engine.tileAt(
                                    super.screenX +
                                            getWidth() -
                                            speed,
                                    super.screenY +
                                            speed) !=
                                    -1) {
                        super.screenY += speed;
                        startDying();
                    }
                }
            } else if ((keys & 0x0002) != 0x0000) {
                // Mirrors the upward case for the bottom edge, and is allowed only while the ship
                // stays inside mapPixelHeight.
                if (super.screenY + getHeight() <= engine.mapPixelHeight -
                        speed) {
                    super.screenY += speed;
                    setAnimation(1);
                    int dy = super.screenY +
                            getHeight() -
                            speed;
                    if (engine.tileAt(
                                    super.screenX +
                                            speed,
                                    dy) !=
                            -1 ||
                            engine.tileAt(
                                    super.screenX +
                                            getWidth() -
                                            speed,
                                    dy) !=
                                    -1) {
                        super.screenY -= speed;
                        startDying();
                    }
                }
            } else {
                setAnimation(0);
            }
            //horizontal
            if (dx > 0) {
                super.screenX += dx;
                // Probes the leading right edge, inset by speed, at two heights, but only while
                // that edge lies inside the map width.
                int dy = super.screenX +
                        getWidth() -
                        speed;
                if (dy < engine.mapPixelWidth) {
                    if (engine.tileAt(dy, super.screenY + speed) !=
                            -1 ||
                            engine.tileAt(
                                    dy,
                                    super.screenY +
                                            getHeight() -
                                            speed) !=
                                    -1) {
                        super.screenX -= dx;
                        startDying();
                    }
                }
            } else if (dx < 0) {
                super.screenX += dx;
                // Moving left stops at scrollX, the view's left edge, instead of killing the ship
                // there.
                if (super.screenX <= engine.scrollX) {
                    super.screenX = engine.scrollX;
                } else {
                    if (super.screenX + speed <
                            engine.mapPixelWidth) {
                        if (engine.tileAt(
                                        super.screenX +
                                                speed,
                                        super.screenY +
                                                speed) !=
                                -1 ||
                                engine.tileAt(
                                        super.screenX +
                                                speed,
                                        super.screenY +
                                                getHeight() -
                                                speed) !=
                                        -1) {
                            super.screenX -= dx;
                            startDying();
                        }
                    }
                }
            }
            // keep inside the map and the visible screen
            if (super.screenY < 0) {
                super.screenY = 0;
            }
            if (super.screenX < 0) {
                super.screenX = 0;
            }
            if (super.screenY + getHeight() >
                    engine.mapPixelHeight) {
                super.screenY = (short) (engine.mapPixelHeight -
                        getHeight());
            }
            // Keeps screenX no greater than scrollX + refWidth - width, so the ship cannot pass
            // the view's right edge.
            if ((super.screenX + getWidth()) -
                    engine.scrollX >
                    GameScreen.refWidth) {
                super.screenX = (short) ((GameScreen.refWidth -
                        getWidth()) +
                        engine.scrollX);
            }
            //shooting
            if ((keys & 0x20) != 0) {
                // Raises the shield only at full charge; releaseKey clears the key so holding it
                // does not restart the cycle.
                if (engine.progressPercent >= 100) {
                    animState = 0;
                    GameState.game.releaseKey((short) 0x20);
                }
            }
            // Fire is rate-limited by fireInterval ms and can also come from the auto-fire
            // option, isOptionOn(2).
            if ((KeyInput.isOptionOn((byte) 2) ||
                    (keys & 0x10) !=
                            0x0000) &&
                    engine.frameTime - lastShotTime >= fireInterval) {
                Actor shot;
                // Weapon type 0: level 0 fires one straight type 27 shot, level 1 fires two type
                // 28 shots spreading at -1024 and 1024, and level 2 fires both, three shots in
                // all.
                if (MapScene.weaponType == 0) {
                    if (MapScene.weaponLevel >= 1) {
                        if (MapScene.weaponLevel == 2) {
                            shot = createShot(
                                    (byte) 27,
                                    0, 10, shotSpeed);
                            shot.setPosition(super.screenX + getWidth(),
                                    super.screenY +
                                            (getHeight() -
                                                    shot.getHeight()) /
                                                    2);
                        }
                        //two shots spreading up and down
                        Actor shot1;
                        Actor shot2;
                        shot1 = createShot(
                                (byte) 28, 0,
                                10, shotSpeed);
                        shot2 = createShot(
                                (byte) 28, 0,
                                10, shotSpeed);
                        shot1.setPosition(super.screenX + getWidth(),
                                super.screenY +
                                        (getHeight() - shot1.getHeight()) /
                                                2);
                        // Keeps the horizontal speed the shot already has and changes only the
                        // vertical spread.
                        shot1.setVelocity(shot1.velX, -1024);
                        shot2.setPosition(super.screenX + getWidth(),
                                super.screenY +
                                        (getHeight() - shot2.getHeight()) /
                                                2);
                        shot2.setVelocity(shot2.velX, 1024);
                    } else {
                        shot =
                                createShot(
                                        (byte) 27,
                                        0, 10, shotSpeed);
                        shot.setPosition(
                                super.screenX + getWidth(),
                                super.screenY +
                                        (getHeight() - shot.getHeight()) / 2);
                    }
                } else {
                    // Other weapon types fire one straight shot whose type depends on the level:
                    // 10, 25 or 26.
                    shot = null;
                    if (MapScene.weaponLevel == 0) {
                        shot = createShot(
                                (byte) 10,
                                0, 10, shotSpeed);
                    }
                    if (MapScene.weaponLevel == 1) {
                        shot = createShot(
                                (byte) 25,
                                0, 10, shotSpeed);
                    } else {
                        if (MapScene.weaponLevel == 2) {
                            shot = createShot(
                                    (byte) 26,
                                    0, 10, shotSpeed);
                        }
                    }
                    // Shots start at the ship's front edge, centred at screenY + (height -
                    // shotHeight) / 2.
                    shot.setPosition(
                            super.screenX + getWidth(),
                            super.screenY +
                                    (getHeight() - shot.getHeight()) / 2);
                }
                // The timer restarts only when a volley is made, so a fireInterval of 400 allows
                // at most one volley per 400 ms of frameTime.
                lastShotTime = engine.frameTime;
            }
        } else {
            // Outside phase 0 the ship drifts with the scroll.
            super.screenX += engine.scrollSpeed;
            if (engine.phase == 3) {
                // Bobs one pixel down and back, one step every 400 ms, using lastShotTime as the
                // timer.
                if (engine.frameTime - lastShotTime >= 400) {
                    if (vertSpeed == 0) {
                        vertSpeed = 1;
                        super.screenY += vertSpeed;
                    } else {
                        super.screenY -= vertSpeed;
                        vertSpeed = 0;
                    }
                    lastShotTime = engine.frameTime;
                }
            } else {
                if (engine.phase == 5) {
                    super.screenX += 2;
                }
            }
        }
        // For example, a screenX of 37 gives a worldX of 37888.
        super.worldX = super.screenX << 10;
        super.worldY = super.screenY << 10;
    }

    public void onHit(Actor other) {
        if (engine.phase != 0) {
            return;
        }
        // Collisions count only in engine phase 0. If animState is anything but 3, a kind-3 actor
        // is absorbed: it is destroyed and hitFlag makes the next paint flash. Otherwise kinds 0
        // and 2 are ignored, a kind-3 actor is destroyed together with the ship, and any other
        // kind kills the ship. A ship that is already dying is not restarted.
        if (animState != 3 &&
                Actor.kinds[other.type] == 3) {
            hitFlag = true;
            other.destroy();
            GameScreen.startTrack(1, 1);
        } else {
            byte des = Actor.kinds[other.type];
            if (state != 1 && des != 0 && des != 2) {
                if (des == 3) {
                    other.destroy();
                }
                startDying();
            }
        }
    }

    public void startDying() {
        // Does nothing while locked or flashing. Otherwise it turns the shield off and sets a
        // horizontal speed of (2 + scrollSpeed) << 10 with zero vertical speed, which think then
        // builds into a fall.
        if (locked) {
            return;
        }
        if (!flashing) {
            state = 1;
            animState = 3;
            setVelocity((2 << 10) + (engine.scrollSpeed << 10), 0);
            GameScreen.startTrack(2, 1);
            GameScreen.playSoundStub(100);
        }
    }

    public void paint(Graphics g, int ox, int oy) {
        super.paint(g, ox, oy);
        //to prevent repainting when there is no shield effect
        if (animState == 3) {
            return;
        }
        // The active shield draws the shieldEffect sprite centred on the ship: a 32-wide effect
        // over a 16-wide ship is drawn 8 pixels further left. Frames 0 and 1 alternate each paint,
        // and frame 2 shows once after a hit.
        if (animState == 1) {
            if (hitFlag) {
                engine.shieldEffect.setFrameIndex(2);
                hitFlag = false;
            } else {
                if (engine.shieldEffect.frameIndex == 0) {
                    engine.shieldEffect.setFrameIndex(1);
                } else {
                    engine.shieldEffect.setFrameIndex(0);
                }
            }
            engine.shieldEffect.paint(
                    g,
                    super.screenX + ox -
                            ((engine.shieldEffect.
                                            getWidth() -
                                    getWidth()) /
                                    2),
                    super.screenY + oy -
                            ((engine.shieldEffect.
                                            getHeight() -
                                    getHeight()) /
                                    2));
        } else {
            // Growing and shrinking draw ellipses enlarged by flicker on every side: flicker 6 on
            // a 16x16 ship gives a 28x28 ellipse starting 6 pixels up and left. A hit fills the
            // first ellipse once.
            g.setColor(shieldColor);
            int x = super.screenX - flicker + ox;
            int y = super.screenY - flicker + oy;
            int length = getWidth() + (flicker * 2);
            int width = getHeight() + (flicker * 2);
            if (hitFlag) {
                g.fillArc(x, y, length, width, 0, 360);
                hitFlag = false;
            } else {
                g.drawArc(x, y, length, width, 0, 360);
            }
            // The second ring colour comes from shieldColor, and a random 0 or ±1 pixel offset makes it
            // jitter.
            g.setColor(0xffffffff - shieldColor - 0xff0000ff);
            g.drawArc(x + engine.random.nextInt() % 2,
                    y + engine.random.nextInt() % 2, length,
                    width, 0, 360);
        }
    }

    public void setFrames(byte f[]) {
        super.setFrames(f);
        // Keeps the array reference as well, so think can detect HIT_FRAME by identity.
        frames = f;
    }
}
