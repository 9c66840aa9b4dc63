/*
 * Runs one play session of a horizontally scrolling game. It loads a level map and its graphics,
 * moves a phase-based state machine forward by a fixed 50 ms on each update call, and scrolls the
 * view. It also spawns enemies from the map's spawn list and paints the world, the HUD, the block
 * fades and the text screens. The constructor either builds the title scene (phase 3), or loads
 * the shared art and then calls loadLevel for the static levelIndex, which clears the object
 * lists, reads the ".map" resource and places the player. Each update advances timers and phase
 * changes, updates every object, applies the pending add and remove lists, then repaints
 * synchronously; paint reads the same fields to decide what to draw. The static fields for level,
 * lives, score and weapon outlive the scene until resetGame resets them, and GameObject.engine
 * points game objects at this scene until release clears it.
 */
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MapScene extends GameState {
    /**
     * Index 0 names level 0, and indices 1 to 3 name the three groups of three levels, following
     * the mapping in levelName.
     */
    public static final String[] levelNames = {
        TextResources.getText(22), TextResources.getText(23), TextResources.getText(24), TextResources.getText(25)
    };
    public FrameSprite[] sprites;
    /**
     * Fill color for each background group; drawMapLayer paints tile value 12 as a 16x16 rectangle
     * of this color.
     */
    public static final int[] bgColors = {
        0xFF000000, 0xFF3D2B21, 0xFF212121, 0xFF000000
    };
    /**
     * Number of level-specific tile images for each background group. Group 0 has none because it
     * draws a starfield instead of tiles.
     */
    public static final byte[] layerCounts = {
        0, 13, 14, 15
    };
    /**
     * For each group, the largest tile value that drawMapLayer paints behind the sprites; larger
     * values are painted in front of them. tileAt compares against the same limit.
     */
    public static final byte[] solidTileLimit = {
        0, 12, 13, 12
    };
    /**
     * Tile files are named prefix + "_" + index + ".png", so tile 3 of group 2 loads from
     * "tile1_3.png".
     */
    public static final String[] tilePrefixes = {"", "tile0", "tile1", "tile2"};
    public static final String[] bgLevelPrefixes = {
        "", "bglevel0", "bglevel1", "bglevel2"
    };
    public static final int[] bgLevelIds = {0, 39, 38, 38};
    public static final int[] bgLevelOffsets = {0, 55, 29, 29};
    /**
     * Starts at -1, which matches no group, so the first loadLevel call always loads the group
     * graphics.
     */
    public byte bgIndex = -1;
    /**
     * Set once from the reference size in the constructor, then used by drawMapLayer to size the
     * range of visible tiles.
     */
    public short viewWidth;
    public short viewHeight;
    public short starOffsetX;
    public short starOffsetY;
    public short mapPixelWidth;
    public short mapPixelHeight;
    public short mapCols;
    public short mapRows;
    /**
     * World x of the left edge of the view. It grows by scrollSpeed on every update tick while
     * scrolling is true.
     */
    public short scrollX;
    /**
     * Vertical world offset. update keeps it between refHeight - mapPixelHeight and 0, and paint
     * adds it to world y.
     */
    public short scrollY;
    public short scrollSpeed = 1;
    public short scrollAccel = 0;
    private Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public Sprite splashImage;
    public Sprite anyKeyImage;
    public Sprite logoImage;
    public Sprite lifeImage;
    public Sprite readyImage;
    public Sprite gameOverImage;
    public Sprite bgImage;
    public Sprite topPanelImage;
    public Sprite[] layerImages;
    public Sprite[] commonTileImages;
    public boolean firstRun = true;
    public Random random;
    public byte phase;
    /**
     * Six-digit, zero-padded score string drawn by drawHud; addScore rebuilds it on every call.
     */
    public static String scoreText;
    /**
     * Game clock for every timer in this class. It moves 50 per update tick instead of reading
     * system time, so timers stop while update returns early.
     */
    public long frameTime = 0L;
    public long lastTickTime = 0L;
    public long lastPauseTime = 0L;
    /**
     * Live objects, updated and painted in list order. Changes made during an update pass go
     * through pendingAdds and pendingRemoves.
     */
    public Vector objects = new Vector();
    public Vector pendingAdds = new Vector();
    public Vector pendingRemoves = new Vector();
    public boolean scrolling = true;
    public boolean drawWorld = true;
    public int tickCount = 0;
    /**
     * Static, so the current level, lives, score and weapon carry over when a new scene is built,
     * until resetGame runs.
     */
    public static byte levelIndex = 0;
    public static byte lastLevelIndex = 0;
    /**
     * Counts spare lives: startLevelTransition ends the game when a death comes with lives at 0,
     * otherwise phase 6 subtracts one and respawns.
     */
    public static int lives = 2;
    public static int weaponType = 0;
    public static int weaponLevel = 0;
    public static int score = 0;
    /**
     * Drives the width of the HUD bar; at 100 the bar is blue, below 100 it is pink.
     */
    public static int progressPercent = 100;
    public static int defaultBgColor = 0xFF808080;
    public boolean showingMessage;
    public String messageText;
    public int messageDuration;
    public long messageStartTime;
    public PlayerShip player;
    /**
     * Indexed [column][row], with 16-pixel tiles; -1 means no tile.
     */
    public byte[][] tileMap;
    public int nextSpawnIndex;
    /**
     * Object type table read from the map. Each spawn entry refers to one row of these three
     * arrays by index.
     */
    public byte[] objectTypes;
    public byte[] objectSubtypes;
    public byte[][] objectPayloads;
    /**
     * Spawn list in file order, consumed from nextSpawnIndex onward by spawnObjects.
     */
    public byte[] spawnTypes;
    public short[][] spawnPositions;
    public byte[] spawnFlags;
    /**
     * Checkpoints as {x, y}. Entry 0 is the level start; a respawn puts the player at the entry
     * given by scrollIndex.
     */
    public short[][] scrollPoints;
    /**
     * scrollIndex is the last checkpoint passed, and savedSpawnIndex is the spawn index restored
     * on respawn. nextScrollSpawn holds the spawn index noted when the next checkpoint came into
     * view.
     */
    public int scrollIndex;
    public int savedSpawnIndex;
    public int nextScrollSpawn;
    public boolean blinkOn;
    public boolean transitionPending;
    public byte splashStage;
    public long lastSplashTime;
    /**
     * Counts update ticks of the current block fade; each fade is drawn over 25 ticks.
     */
    public int phaseTicks;
    /**
     * Selects the drawTransition style: 0 grows blocks until they cover the screen, 1 shrinks them
     * to reveal it.
     */
    public int transitionKind;
    public int endingCounter;
    public long lastEventTime;
    public boolean blinkEnabled;
    public long blinkStart;
    public long phaseStartTime;
    public boolean showReady;
    public boolean clearScreen;
    public Enemy boss;
    public boolean bossDefeated;
    public boolean warningActive;
    public FrameSprite warningEffect;
    public int warningTriggerX;
    public long warningStart;
    public FrameSprite shieldEffect;
    public FrameSprite extraEffect;
    public boolean exitRequested;
    public int messageColor;
    /**
     * Index of the text line now fading in on the phase 8 and 9 screens; messageColor holds that
     * line's current color.
     */
    public int messageLine;
    public String[] messageLines;
    /**
     * Lines per page on the text screens; paint and the page wait in update both use it.
     */
    public int linesPerPage;
    public int textMargin;
    public int textStartY;
    /**
     * 1 while update waits 1000 ms at the end of a full page before starting the next one; 0
     * otherwise.
     */
    public int pageWaitState;
    public long pageWaitStart;
    public short[][] starPositions;
    public byte[] starSpeeds;

    /**
     * The argument is only compared with 3. Any other value loads the level at levelIndex, and
     * loadLevel then sets this.phase itself.
     */
    public MapScene(byte phase) throws Exception {
        showingMessage = false;
        messageText = "";
        messageDuration = 1500;
        tileMap = new byte[0][0];
        nextSpawnIndex = 0;
        objectTypes = new byte[0];
        objectSubtypes = new byte[0];
        objectPayloads = new byte[0][0];
        spawnTypes = new byte[0];
        spawnPositions = new short[0][2];
        spawnFlags = new byte[0];
        scrollIndex = 0;
        savedSpawnIndex = 0;
        nextScrollSpawn = 0;
        blinkOn = false;
        transitionPending = false;
        splashStage = 0;
        lastSplashTime = 0L;
        phaseTicks = 0;
        transitionKind = 0;
        endingCounter = 0;
        lastEventTime = 0L;
        blinkEnabled = false;
        blinkStart = 0L;
        showReady = false;
        clearScreen = false;
        boss = null;
        warningActive = false;
        warningTriggerX = -1;
        exitRequested = false;
        messageColor = 0;
        messageLine = 0;
        linesPerPage = 6;
        textMargin = 2;
        textStartY = 6;
        random = new Random();
        // Game objects reach the scene through this static field, so constructing a newer scene
        // redirects all of them to it; release sets it to null.
        GameObject.engine = this;
        // Cache of FrameSprites indexed by sprite id, filled lazily by loadSprite.
        sprites = new FrameSprite[36];
        GameScreen.loadPak("/res2.pak");
        anyKeyImage = new Sprite("anykey.png");
        topPanelImage = new Sprite("toppanel.png");
        if (phase == 3) {
            GameScreen.refHeight = GameScreen.screenHeight;
            this.phase = 3;
            logoImage = new Sprite("base_logo.png");
            splashImage = new Sprite("splash.png");
            mapPixelHeight = GameScreen.refHeight;
            // Picks a background group from 0 to 3 at random for the title scene; 0 gives the
            // starfield instead of tile images.
            bgIndex = (byte) (Math.abs(random.nextInt()) % 4);
            if (bgIndex == 0) {
                initStars();
            } else {
                bgImage = new Sprite(bgLevelPrefixes[bgIndex]
                        + ".png");
                layerImages = new Sprite[layerCounts[bgIndex]];
                for (byte lc = 0; lc < layerCounts[bgIndex]; lc++) {
                    layerImages[lc] = new Sprite(tilePrefixes[bgIndex]
                            + "_" + lc + ".png");
                }
            }
            GameScreen.loadPak("/res1.pak");
            loadSprite((byte) 0);
            loadSprite((byte) 13);
            // The title scene places a ship at the fixed point (40, 120).
            new PlayerShip((byte) 0, 40, 120);
            GameScreen.onHide();
        } else {
            commonTileImages = new Sprite[4];
            byte ctIdx;
            for (ctIdx = 0; ctIdx < 4; ctIdx++) {
                commonTileImages[ctIdx] = new Sprite("common_tiles_"
                        + ctIdx + ".png");
            }
            gameOverImage = new Sprite("gameover.png");
            lifeImage = new Sprite("life.png");
            readyImage = new Sprite("ready.png");
            shieldEffect = new FrameSprite("shield");
            warningEffect = new FrameSprite("warning");
            GameScreen.loadPak("/res1.pak");
            // Sprites listed in Actor.commonSpriteIds are loaded once here, because loadLevel does
            // not reload them.
            for (ctIdx = 0; ctIdx < Actor.commonSpriteIds.length; ctIdx++) {
                loadSprite(Actor.commonSpriteIds[ctIdx]);
            }
            // The view size is captured before loadLevel lowers refHeight to make room for the top
            // panel.
            viewWidth = GameScreen.refWidth;
            viewHeight = GameScreen.refHeight;
            // Adding 0 changes no score but builds scoreText, so the HUD has a string before the
            // first points are scored.
            addScore(0);
            loadLevel(levelIndex);
        }
    }

    /**
     * Only raises a flag; the next update call opens the menu and clears the flag, so the menu is
     * always opened from inside update.
     */
    public void onHide() {
        exitRequested = true;
    }

    public void onShow() {
        exitRequested = false;
    }

    /**
     * Level 0 has its own name; level n from 1 to 9 becomes group name plus position, e.g. n = 4
     * gives levelNames[3 / 3 + 1] = levelNames[2] followed by " - " and 3 % 3 + 1 = 1.
     */
    public static String levelName(int n) {
        if (n == 0) {
            return levelNames[0];
        }
        return levelNames[(n - 1) / 3 + 1] + " - "
                + ((n - 1) % 3 + 1);
    }

    /**
     * Restores the static session state to its starting values; the addScore(0) call rebuilds
     * scoreText for score 0.
     */
    public static void resetGame() {
        levelIndex = 0;
        lives = 2;
        score = 0;
        weaponType = 0;
        weaponLevel = 0;
        progressPercent = 100;
        defaultBgColor = 0xFF808080;
        addScore(0);
    }

    /**
     * Turning the prompt on starts it visible and restarts its cycle at the current frameTime;
     * turning it off hides it at once.
     */
    public void setBlink(boolean enabled) {
        if (enabled) {
            blinkEnabled = true;
            blinkOn = true;
            blinkStart = frameTime;
        } else {
            blinkEnabled = false;
            blinkOn = false;
        }
    }

    public FrameSprite getSprite(byte idx) {
        return sprites[idx];
    }

    /**
     * Loads a sprite only if its slot is empty, so repeated calls cost nothing. loadLevel sets
     * slots to null to force a reload.
     */
    public void loadSprite(byte spriteId) throws Exception {
        if (sprites[spriteId] == null) {
            sprites[spriteId] = new FrameSprite(Actor.spriteNames[spriteId]);
        }
    }

    /**
     * Resets all per-level state and reads the level file. Background graphics and group sprites
     * are only reloaded when the level falls in a different group than the one loaded now.
     */
    public void loadLevel(int lvlIdx) throws Exception {
        // The play area is the screen minus the top panel. Level 0 and the phase 8/9 text screens
        // set refHeight back to the full screen height.
        GameScreen.refHeight = (short) (GameScreen.screenHeight - topPanelImage.frameHeight);
        Actor.actors.removeAllElements();
        objects.removeAllElements();
        pendingRemoves.removeAllElements();
        pendingAdds.removeAllElements();
        // Runs after every object list has been emptied, so the dropped objects are no longer
        // referenced.
        System.gc();
        scrollIndex = 0;
        savedSpawnIndex = 0;
        nextScrollSpawn = 0;
        nextSpawnIndex = 0;
        scrollX = 0;
        scrollY = 0;
        // Levels 1 to 3 map to group 1, levels 4 to 6 to group 2 and levels 7 to 9 to group 3;
        // e.g. level 5 gives (5 - 1) / 3 + 1 = 2. Level 0 stays in group 0.
        byte bgLevel = 0;
        if (lvlIdx > 0) {
            bgLevel = (byte) ((lvlIdx - 1) / 3 + 1);
        }
        // Skips the reload when the group is unchanged, e.g. going from level 1 to level 2.
        if (bgIndex != bgLevel) {
            starPositions = null;
            starSpeeds = null;
            layerImages = null;
            bgImage = null;
            // Empties the sprite slots of every group, not just the old one, before loading the
            // new group's sprites.
            for (short g = 0; g < Actor.groupSpriteIds.length; g++) {
                for (short s = 0; s < Actor.groupSpriteIds[g].length; s++) {
                    sprites[Actor.groupSpriteIds[g][s]] = null;
                }
            }
            GameScreen.loadPak("/res1.pak");
            for (short s2 = 0; s2 < Actor.groupSpriteIds[bgLevel].length; s2++) {
                loadSprite(Actor.groupSpriteIds[bgLevel][s2]);
            }
            if (bgLevel != 0) {
                GameScreen.loadPak("/res2.pak");
                bgImage = new Sprite(bgLevelPrefixes[bgLevel] + ".png");
                Sprite[] _layers = new Sprite[layerCounts[bgLevel]];
                for (short l = 0; l < layerCounts[bgLevel]; l++) {
                    _layers[l] = new Sprite(tilePrefixes[bgLevel] + "_"
                            + l + ".png");
                }
                // level tiles first, followed by the shared tiles
                Sprite[] _all = new Sprite[_layers.length
                        + commonTileImages.length];
                System.arraycopy(_layers, 0, _all, 0, _layers.length);
                System.arraycopy(commonTileImages, 0, _all,
                        _layers.length, commonTileImages.length);
                layerImages = _all;
            }
            bgIndex = bgLevel;
        }
        // Stars are rebuilt for every group 0 level, even when the group did not change.
        if (bgIndex == 0) {
            initStars();
        }
        GameScreen.loadPak("/res0.pak");
        tileMap = null;
        // The file name is the level number plus ".map", e.g. "4.map" for level 4.
        DataInputStream dis = new DataInputStream(GameScreen.openResource(lvlIdx + ".map"));
        GameScreen.onHide();
        mapCols = (short) dis.readInt();
        mapRows = (short) dis.readInt();
        // Columns are read outer and rows inner, matching the tileMap[column][row] layout.
        tileMap = new byte[mapCols][mapRows];
        for (short c = 0; c < mapCols; c++) {
            for (short r = 0; r < mapRows; r++) {
                tileMap[c][r] = dis.readByte();
            }
        }
        // Tiles are 16 pixels square; e.g. 200 columns give a map 3200 pixels wide.
        mapPixelWidth = (short) (mapCols * 16);
        mapPixelHeight = (short) (mapRows * 16);
        warningTriggerX = -1;
        // Ends as the index of the last object type whose subtype is 3 or more; it stays -1 if
        // there is none, and then no warning is set up.
        short bossIdx = -1;
        int ot = dis.readInt();
        objectTypes = new byte[ot];
        objectSubtypes = new byte[ot];
        objectPayloads = new byte[ot][];
        for (short i = 0; i < ot; i++) {
            objectTypes[i] = dis.readByte();
            objectSubtypes[i] = dis.readByte();
            if (objectSubtypes[i] >= 3) {
                bossIdx = i;
            }
            // A byte read and discarded; it is not kept in any of the arrays.
            dis.readByte();
            // The payload length depends on the subtype through Enemy.payloadLengths, so the subtype
            // byte must be read before the payload; a subtype outside that table's range throws
            // instead of reading on.
            objectPayloads[i] = new byte[Enemy.payloadLengths[objectSubtypes[i]]];
            dis.readFully(objectPayloads[i]);
        }
        // Each spawn record is a type index byte, x and y shorts, and a flag byte.
        int st = dis.readInt();
        spawnTypes = new byte[st];
        spawnPositions = new short[st][2];
        spawnFlags = new byte[st];
        for (short k = 0; k < st; k++) {
            spawnTypes[k] = dis.readByte();
            spawnPositions[k][0] = dis.readShort();
            spawnPositions[k][1] = dis.readShort();
            // Starfield levels rescale spawn y from map height to play height; e.g. y = 160 with
            // refHeight 150 and mapPixelHeight 320 becomes 160 * 150 / 320 = 75.
            if (bgIndex == 0) {
                spawnPositions[k][1] = (short) (spawnPositions[k][1]
                        * GameScreen.refHeight
                        / mapPixelHeight);
            }
            // The warning begins 80 pixels before the boss spawn x, which at scroll speed 1 is 80
            // ticks, or 4000 ms, before the boss appears.
            if (spawnTypes[k] == bossIdx) {
                warningTriggerX = spawnPositions[k][0] - 80;
            }
            spawnFlags[k] = dis.readByte();
        }
        // entry 0 is the level start, filled in below
        int sc = dis.readInt() + 1;
        scrollPoints = new short[sc][2];
        // Starts at 1 because entry 0 is the level start. Each record has a discarded byte before
        // its x and y shorts, and y is rescaled for starfield levels like the spawn positions.
        for (short j = 1; j < sc; j++) {
            dis.readByte();
            scrollPoints[j][0] = dis.readShort();
            scrollPoints[j][1] = dis.readShort();
            if (bgIndex == 0) {
                scrollPoints[j][1] = (short) (scrollPoints[j][1]
                        * GameScreen.refHeight
                        / mapPixelHeight);
            }
        }
        dis.close();
        // Raised only after the rescaling above, so the scaling used the map's own height.
        if (mapPixelHeight < GameScreen.refHeight) {
            mapPixelHeight = GameScreen.refHeight;
        }
        player = new PlayerShip((byte) 0, 0, 0);
        scrollPoints[0][0] = 0;
        // Starts the player vertically centered; e.g. mapPixelHeight 320 and a 16-pixel ship give
        // y = 152.
        scrollPoints[0][1] = (short) ((mapPixelHeight - player.getHeight()) / 2);
        player.setPosition(scrollPoints[0][0], scrollPoints[0][1]);
        spawnObjects();
        // Actors stay frozen through the level intro until phase 7 ends and sets this back to
        // true.
        Actor.updating = false;
        phaseTicks = 0;
        // Tests the static levelIndex, not lvlIdx; every call shown here passes levelIndex.
        if (levelIndex == 0) {
            phase = 8;
            GameScreen.refHeight = GameScreen.screenHeight;
            // Wraps the story text to the screen width minus textMargin on each side.
            messageLines = GameScreen.wrapText(
                    TextResources.getText(20),
                    GameScreen.refWidth - textMargin * 2,
                    smallFont);
            // A kind 0 fade: when it finishes, update turns on the any-key prompt, and the text
            // lines only start fading in after that.
            transitionPending = true;
            showingMessage = false;
            transitionKind = 0;
            messageLine = 0;
            messageColor = 0xFF000000;
            scrolling = false;
            drawWorld = false;
        } else {
            // scrolling is true but scrollSpeed is 0, so the view holds still until phase 7 ends
            // and sets the speed to 1.
            phase = 4;
            transitionPending = true;
            transitionKind = 1;
            scrollSpeed = 0;
            showMessage(levelName(levelIndex));
            scrolling = true;
            drawWorld = true;
        }
    }

    /**
     * Spawns every entry whose x has reached the right edge of the view, in list order. It stops
     * at the first entry still off screen, so an entry with a smaller x listed after a larger one
     * waits until the larger one is reached.
     */
    public void spawnObjects() {
        while (nextSpawnIndex < spawnTypes.length
                && spawnPositions[nextSpawnIndex][0] <= scrollX + GameScreen.refWidth) {
            byte ti = spawnTypes[nextSpawnIndex];
            Enemy.spawn(objectTypes[ti], objectSubtypes[ti],
                    spawnFlags[nextSpawnIndex],
                    spawnPositions[nextSpawnIndex][0],
                    spawnPositions[nextSpawnIndex][1],
                    objectPayloads[ti]);
            nextSpawnIndex++;
        }
    }

    /**
     * The message is hidden by update once messageDuration (1500 ms) of frameTime has passed.
     */
    public void showMessage(String msg) {
        showingMessage = true;
        messageText = msg;
        messageStartTime = frameTime;
    }

    /**
     * Starts a covering fade after a loss of life and clears the boss bar and warning. With lives
     * 0 the game ends (phase 1); otherwise phase 6 waits 25 ticks and respawns.
     */
    public void startLevelTransition() {
        transitionPending = true;
        phaseTicks = 0;
        transitionKind = 0;
        boss = null;
        warningActive = false;
        if (lives <= 0) {
            phase = 1;
        } else {
            phase = 6;
        }
    }

    /**
     * One fixed step of 50 ms. Timers run first, then the logic of the current phase, then keys,
     * scrolling and spawning, then object updates and pending list changes, the vertical camera
     * and the message timeout, and finally a synchronous repaint.
     */
    public void update() throws Exception {
        // Set by onHide, so the menu opens on the first tick after the scene was hidden.
        if (exitRequested) {
            GameState.game.menu.open(this, GameState.game, this);
            GameState.game.setScreen(GameState.game.menu);
            exitRequested = false;
            return;
        }
        // Returns before frameTime moves, so all timers stop while the game is not shown.
        if (!GameState.game.isShown()) {
            return;
        }
        // Every duration in this class is a multiple of 50, so the % tests below land exactly on a
        // tick.
        frameTime += 50L;
        // The prompt is visible for 600 ms and hidden for 300 ms, then the cycle repeats.
        if (blinkEnabled) {
            if (blinkOn) {
                if (frameTime - blinkStart >= 600L) {
                    blinkOn = false;
                    blinkStart = frameTime;
                }
            } else if (frameTime - blinkStart >= 300L) {
                blinkOn = true;
                blinkStart = frameTime;
            }
        }
        if (warningActive) {
            // The warning lasts 3000 ms and its animation steps every 100 ms, which is every
            // second tick.
            int elapsed = (int) (frameTime - warningStart);
            if (elapsed >= 3000) {
                warningActive = false;
            } else if (elapsed % 100 == 0) {
                warningEffect.nextFrame();
            }
        }
        // Phase 1 is game over: once the fade ends, any key checks the score for the high-score
        // table and opens the menu screen, but only if checkHighScore returns false.
        if (phase == 1) {
            // The game-over fade runs for 25 ticks and then shows the prompt; keys are ignored
            // until then.
            if (transitionPending) {
                phaseTicks++;
                if (phaseTicks == 25) {
                    setBlink(true);
                    transitionPending = false;
                }
            } else if (GameState.game.keyState != 0) {
                setBlink(false);
                GameState.game.menu.open(null, null, this);
                if (!GameState.game.highScoreScreen.checkHighScore(score, GameState.game.menu.mainMenu,
                        GameState.game.menu)) {
                    GameState.game.setScreen(GameState.game.menu);
                }
                return;
            }
            game.repaint();
            game.serviceRepaints();
            return;
        }
        // After 25 ticks of the covering fade the player respawns at the last checkpoint. The
        // weapon and the bar are reset, a life is spent, and every object list is replaced.
        if (phase == 6) {
            phaseTicks++;
            if (phaseTicks >= 25) {
                phaseTicks = 0;
                transitionKind = 1;
                weaponLevel = 0;
                lives--;
                progressPercent = 100;
                weaponType = 0;
                // The view jumps back to the checkpoint x, and the player is placed at that
                // checkpoint's {x, y}.
                scrollX = scrollPoints[scrollIndex][0];
                Actor.actors = new Vector();
                objects = new Vector();
                pendingRemoves = new Vector();
                pendingAdds = new Vector();
                player = new PlayerShip((byte) 0, 0, 0);
                player.setPosition(scrollX, scrollPoints[scrollIndex][1]);
                // Rewinds spawning to the index saved at the checkpoint, so enemies that spawned
                // after it appear again.
                nextSpawnIndex = savedSpawnIndex;
                phase = 7;
                Actor.updating = false;
                scrolling = false;
                spawnObjects();
                phaseStartTime = frameTime;
                return;
            }
        } else if (phase == 7) {
            // Phase 7 shows "ready" blinking every 400 ms for 1200 ms, then starts play at scroll
            // speed 1 and calls player.startFlash().
            if (transitionPending) {
                phaseTicks++;
                if (phaseTicks >= 25) {
                    showReady = true;
                    transitionPending = false;
                    phaseStartTime = frameTime;
                }
            } else {
                int e2 = (int) (frameTime - phaseStartTime);
                if (e2 >= 1200) {
                    phase = 0;
                    Actor.updating = true;
                    phaseStartTime = frameTime;
                    showingMessage = false;
                    scrolling = true;
                    scrollSpeed = 1;
                    player.startFlash();
                    return;
                }
                // Starting from showReady true, the toggles at 400 and 800 ms give shown, hidden,
                // shown before play starts at 1200 ms.
                if (e2 % 400 == 0) {
                    showReady = !showReady;
                }
            }
        } else {
            // Text screens: phase 8 is the story before level 0 and phase 9 the text after level
            // 9.
            if (phase == 8 || phase == 9) {
                // A key counts only while the prompt is visible and no fade is running; otherwise
                // the tick goes on fading text.
                if (!blinkOn || transitionPending || GameState.game.keyState == 0) {
                    if (transitionPending) {
                        phaseTicks++;
                        if (phaseTicks > 25) {
                            transitionPending = false;
                            phaseTicks = 0;
                            if (transitionKind == 1) {
                                setBlink(false);
                                if (phase == 8) {
                                    phase = 0;
                                    scrolling = true;
                                }
                            } else {
                                setBlink(true);
                            }
                        }
                    } else if (pageWaitState == 0) {
                        // fade the current line in, then move to the next one
                        if (messageColor == -1) {
                            // A line is finished once its color reaches -1. When the last line is
                            // finished nothing moves on until a key is pressed.
                            if (messageLine < messageLines.length - 1) {
                                // The last line of a 6-line page (messageLine % 6 == 5) waits 1000
                                // ms before the next line starts a new page.
                                if (messageLine % linesPerPage == linesPerPage - 1) {
                                    pageWaitStart = frameTime;
                                    pageWaitState = 1;
                                } else {
                                    messageLine++;
                                    messageColor = 0xFF000000;
                                }
                            }
                        } else {
                            // Adds 0x0F0F0F to each color channel; starting from 0xFF000000, 17
                            // steps reach 0xFFFFFFFF, which is -1, so each line fades from black
                            // to white in 17 ticks.
                            messageColor += 986895;
                        }
                    } else if (pageWaitState == 1 && frameTime
                            - pageWaitStart >= 1000L) {
                        pageWaitState = 0;
                        messageLine++;
                        messageColor = 0xFF000000;
                    }
                    game.repaint();
                    game.serviceRepaints();
                    return;
                }
                // A key on the text screen: phase 8 moves to the level name intro for the first
                // level with a revealing fade, and phase 9 moves to game over.
                messageLine = 0;
                GameState.game.keyState = 0;
                if (phase == 8) {
                    phaseTicks = 0;
                    transitionKind = 1;
                    transitionPending = true;
                    drawWorld = true;
                    showMessage(levelName(levelIndex));
                    GameScreen.refHeight = (short) (GameScreen.screenHeight - topPanelImage.frameHeight);
                    phase = 4;
                    setBlink(false);
                } else if (phase == 9) {
                    phase = 1;
                }
                return;
            }
            // Title: the logo shows for 1200 ms, then a covering fade runs. The splash art is then
            // revealed with a sound, after which the prompt blinks and any key opens the menu.
            if (phase == 3) {
                if (splashStage == 0) {
                    if (transitionPending) {
                        phaseTicks++;
                        if (phaseTicks == 25) {
                            splashStage = 1;
                            phaseTicks = 0;
                            transitionKind = 1;
                            GameScreen.playSound(0, 0);
                        }
                    } else if (frameTime - lastSplashTime >= 1200L) {
                        transitionPending = true;
                        transitionKind = 0;
                        lastSplashTime = frameTime;
                    }
                } else if (transitionPending) {
                    phaseTicks++;
                    if (phaseTicks == 25) {
                        setBlink(true);
                        transitionPending = false;
                    }
                }
            } else if (phase == 4) {
                // After the revealing fade, the level name stays up for 1000 ms, then phase 7
                // starts.
                if (transitionPending) {
                    phaseTicks++;
                    if (phaseTicks >= 25) {
                        phaseTicks = 0;
                        transitionPending = false;
                        phaseStartTime = frameTime;
                    }
                } else if (frameTime - phaseStartTime >= 1000L) {
                    phase = 7;
                    showReady = true;
                    showingMessage = false;
                    phaseStartTime = frameTime;
                }
            } else if (phase == 5) {
                // Level end run-out: scroll speed rises by 1 every 400 ms up to 8, e.g. from 1 to
                // 8 in 2800 ms.
                if (frameTime - phaseStartTime >= 400L) {
                    if (scrollSpeed < 8) {
                        scrollSpeed++;
                    }
                    phaseStartTime = frameTime;
                }
                // Once the view is within centerX of the map end and the player has moved past the
                // right edge of the view, a covering fade starts; after 25 ticks the next level
                // loads.
                if (scrollX >= mapPixelWidth - GameScreen.centerX) {
                    if (transitionPending) {
                        phaseTicks++;
                        if (phaseTicks > 25) {
                            // Level 9 is the last one; after it come the end text and then game
                            // over instead of another level.
                            if (levelIndex == 9) {
                                phase = 9;
                                GameScreen.refHeight = GameScreen.screenHeight;
                                messageLines = GameScreen.wrapText(
                                        TextResources.getText(21),
                                        GameScreen.refWidth - textMargin * 2,
                                        smallFont);
                                messageColor = 0xFF000000;
                                pageWaitState = 0;
                                scrolling = false;
                                drawWorld = false;
                            } else {
                                transitionKind = 1;
                                phaseTicks = 0;
                                levelIndex++;
                                // Records the new levelIndex through KeyInput.saveMaxLevel before
                                // loadLevel runs.
                                KeyInput.saveMaxLevel(levelIndex);
                                loadLevel(levelIndex);
                                phase = 4;
                                showMessage(levelName(levelIndex));
                                scrollSpeed = 0;
                                phaseStartTime = frameTime;
                            }
                            return;
                        }
                    } else if (player.screenX >= scrollX + GameScreen.refWidth) {
                        transitionPending = true;
                        phaseTicks = 0;
                        transitionKind = 0;
                        endingCounter = 0;
                    }
                }
            }
        }
        // On the title only the prompt key path applies. Elsewhere key states 256 and 512 open the
        // menu at once, in every phase that reaches this point.
        if (phase == 3) {
            if (splashStage == 1 && !transitionPending && GameState.game.keyState != 0) {
                GameState.game.menu.open(this, GameState.game, null);
                GameState.game.setScreen(GameState.game.menu);
                return;
            }
        } else if (GameState.game.keyState == 256
                || GameState.game.keyState == 512) {
            GameState.game.menu.open(this, GameState.game, this);
            GameState.game.setScreen(GameState.game.menu);
            return;
        }
        // Scrolling continues in every phase that sets it, but spawning, checkpoints, the warning
        // and the end-of-map check only run in phase 0.
        if (scrolling) {
            scrollX += scrollSpeed;
            if (phase == 0) {
                spawnObjects();
                // None of the checks below run while player.state is 1.
                if (player.state != 1) {
                    // Uses equality, which works because phase 0 scrolls at speed 1, so the right
                    // edge passes through every x.
                    if (warningTriggerX != -1
                            && scrollX + GameScreen.refWidth == warningTriggerX) {
                        warningActive = true;
                        GameScreen.startTrack(7, 2);
                        warningStart = frameTime;
                    }
                    // When the next checkpoint enters view, the spawn index is noted. When the
                    // left edge reaches it, the checkpoint becomes current, and respawns replay
                    // spawns from the noted index.
                    if (scrollIndex < scrollPoints.length - 1) {
                        if (scrollX + GameScreen.refWidth == scrollPoints[scrollIndex
                                + 1][0]) {
                            nextScrollSpawn = nextSpawnIndex;
                        }
                        if (scrollX >= scrollPoints[scrollIndex + 1][0]) {
                            scrollIndex++;
                            savedSpawnIndex = nextScrollSpawn;
                        }
                    }
                    // Reaching the end of the map with the right edge starts the phase 5 run-out
                    // and its music track.
                    if (scrollX + GameScreen.refWidth >= mapPixelWidth) {
                        phase = 5;
                        GameScreen.startTrack(4, 1);
                    }
                }
            }
        }
        if (bgIndex == 0) {
            updateStars();
        }
        // Objects added or removed while updating go into pending lists and are applied after the
        // loop, so the loop never changes objects while going through it.
        int sz = objects.size();
        for (int i = 0; i < sz; i++) {
            ((GameObject) objects.elementAt(i)).update();
        }
        sz = pendingAdds.size();
        for (int i = 0; i < sz; i++) {
            GameObject go = (GameObject) pendingAdds.elementAt(i);
            // Objects with layer -1 go to the front of the list, so they are drawn first, behind
            // the others.
            if (go.layer == -1) {
                objects.insertElementAt(go, 0);
            } else {
                objects.addElement(go);
            }
        }
        sz = pendingRemoves.size();
        for (int i = 0; i < sz; i++) {
            objects.removeElement(pendingRemoves.elementAt(i));
        }
        pendingRemoves.removeAllElements();
        pendingAdds.removeAllElements();
        if (player != null) {
            // Centers the player vertically and clamps the result to the map; e.g. centerY 75,
            // screenY 200 and height 16 give 75 - 200 - 8 = -133, which lies inside the range 150
            // - 320 = -170 to 0.
            scrollY = (short) (GameScreen.centerY - player.screenY - player.getHeight()
                    / 2);
            if (scrollY > 0) {
                scrollY = 0;
            } else if (scrollY < GameScreen.refHeight - mapPixelHeight) {
                scrollY = (short) (GameScreen.refHeight - mapPixelHeight);
            }
        }
        // Hides the message 1500 ms after showMessage set messageStartTime.
        if (showingMessage && frameTime - messageStartTime >= messageDuration) {
            showingMessage = false;
        }
        game.repaint();
        game.serviceRepaints();
    }

    /**
     * Tiles the background image over the play area at half the scroll speed, for parallax. One
     * extra column covers the partial tile at each side.
     */
    private void drawTiles(Graphics g) {
        short tw = bgImage.frameWidth;
        short th = bgImage.frameHeight;
        int cols = GameScreen.refWidth / tw + 2;
        int rows = GameScreen.refHeight / th + 1;
        // E.g. scrollX 100 with 32-pixel tiles: 50 % 32 = 18, so drawing starts at x = -18.
        int tileX = -(scrollX / 2 % tw);
        int tileY = scrollY / 2 % th;
        for (int c = 0; c < cols; c++) {
            int ty = tileY;
            for (int r = 0; r < rows; r++) {
                bgImage.draw(g, tileX, ty);
                ty += th;
            }
            tileX += tw;
        }
    }

    /**
     * Layer 0 draws tiles up to solidTileLimit, plus solid fills for value 12, behind the sprites;
     * layer 1 draws the higher values in front of them. On the title it instead repeats the first
     * two tile images along the bottom and top edges.
     */
    private void drawMapLayer(Graphics g, int layer) {
        short tw = layerImages[0].frameWidth;
        short th = layerImages[0].frameHeight;
        if (phase == 3) {
            int cols = GameScreen.refWidth / tw + 1;
            int rows = GameScreen.refHeight / th + 1;
            int x = -(scrollX % tw);
            int y = GameScreen.refHeight - th;
            for (int c = 0; c < cols; c++) {
                layerImages[0].draw(g, x, y);
                layerImages[1].draw(g, x, 0);
                x += tw;
            }
        } else {
            // First visible column and row from the scroll offsets, clamped at 0. The end column
            // is inclusive, so one extra column is drawn to cover partial tiles.
            short startCol = (short) (scrollX / tw);
            short startRow = (short) (-scrollY / th);
            if (startCol < 0) {
                startCol = 0;
            }
            if (startRow < 0) {
                startRow = 0;
            }
            // Only the end row is clamped to the map. Columns past the map repeat the last column
            // through the clamp in the inner loop.
            short endCol = (short) (startCol + viewWidth / tw);
            short endRow = (short) (startRow + viewHeight / th);
            if (endRow >= mapRows) {
                endRow = (short) (mapRows - 1);
            }
            int tileX;
            // The sub-tile offset keeps tiles aligned while scrolling; e.g. scrollX 40 with
            // 16-pixel tiles gives -40 % 16 = -8.
            if (-scrollX < 0) {
                tileX = -scrollX % tw + starOffsetX;
            } else {
                tileX = -scrollX + starOffsetX;
            }
            int tileY;
            if (scrollY < 0) {
                tileY = scrollY % th + starOffsetY;
            } else {
                tileY = scrollY + starOffsetY;
            }
            g.setColor(bgColors[bgIndex]);
            for (int r = startRow; r <= endRow; r++) {
                int tx = tileX;
                int row = r;
                for (int c = startCol; c <= endCol; c++) {
                    int col = c < mapCols ? c : mapCols - 1;
                    byte tileIdx = tileMap[col][row];
                    if (tileIdx != -1) {
                        // layer 0 draws tiles behind the sprites, layer 1 those in front
                        if (layer == 0) {
                            // Value 12 is painted as a filled square in the group's bgColors entry
                            // instead of an image.
                            if (tileIdx == 12) {
                                g.fillRect(tx, tileY, 16, 16);
                            } else if (tileIdx <= solidTileLimit[bgIndex]) {
                                layerImages[tileIdx].draw(g, tx,
                                        tileY);
                            }
                        } else if (layer == 1
                                && tileIdx > solidTileLimit[bgIndex]) {
                            layerImages[tileIdx].draw(g, tx,
                                    tileY);
                        }
                    }
                    tx += tw;
                }
                tileY += th;
            }
        }
    }

    /**
     * Draws the world (starfield or tiles and objects) and then the HUD or text screen. Next come
     * the block fade, the game over or ready images, the flash, the warning, the message and the
     * prompt, each one on top of the ones before.
     */
    public void paint(Graphics g) {
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        // Shifts drawing down by the panel height when refHeight excludes it, so world y = 0 falls
        // just below the top panel.
        g.translate(0, GameScreen.screenHeight - GameScreen.refHeight);
        if (drawWorld) {
            int shake = 0;
            int sz = objects.size();
            if (bgIndex == 0) {
                drawStars(g);
                for (int i = 0; i < sz; i++) {
                    ((GameObject) objects.elementAt(i)).paint(g, -scrollX,
                            scrollY);
                }
            } else {
                drawTiles(g);
                drawMapLayer(g, 0);
                for (int i = 0; i < sz; i++) {
                    ((GameObject) objects.elementAt(i)).paint(g, -scrollX,
                            scrollY);
                }
                drawMapLayer(g, 1);
            }
        }
        if (phase == 3) {
            if (splashStage == 0) {
                g.setColor(0xFFFFFFFF);
                g.fillRect(0, 0, GameState.game.screenWidth, GameState.game.screenHeight);
                logoImage.draw(g,
                        (GameState.game.screenWidth - logoImage.frameWidth) / 2,
                        (GameState.game.screenHeight - logoImage.frameHeight) / 2);
            } else {
                splashImage.draw(g, (GameScreen.refWidth - splashImage.frameWidth)
                        / 2, 2);
            }
        } else if (phase == 8 || phase == 9) {
            if (!transitionPending) {
                g.setFont(smallFont);
                g.setColor(0xFF000000);
                g.fillRect(0, 0, GameScreen.refWidth, GameScreen.refHeight);
                g.setColor(0xFFFFFFFF);
                // Starts the loop at the first line of the current page; lines already finished
                // are drawn in white, and the current line in its fading color.
                int pageStart = messageLine / linesPerPage * linesPerPage;
                int y = GameScreen.refHeight / (linesPerPage + 1);
                int ty = textStartY;
                int ln;
                for (ln = pageStart; ln < messageLine; ln++) {
                    g.drawString(messageLines[ln], GameScreen.centerX, ty,
                            Graphics.TOP | Graphics.HCENTER);
                    ty += y;
                }
                g.setColor(messageColor);
                g.drawString(messageLines[ln], GameScreen.centerX, ty,
                        Graphics.TOP | Graphics.HCENTER);
            } else if (transitionKind == 1) {
                drawHud(g);
            }
        } else {
            drawHud(g);
        }
        // The fade is drawn after the world and HUD so it covers them.
        if (transitionPending) {
            drawTransition(g, 0xFF000000, phaseTicks, 25, transitionKind);
        }
        // Once the fade is done, a black fill hides the world behind the game-over image.
        if (phase == 1) {
            if (!transitionPending) {
                g.setColor(0xFF000000);
                g.fillRect(0, 0, viewWidth, viewHeight);
            }
            gameOverImage.draw(g,
                    (GameScreen.refWidth - gameOverImage.frameWidth) / 2,
                    (GameScreen.refHeight - gameOverImage.frameHeight) / 2);
        } else if (phase == 7 && showReady) {
            readyImage.draw(g,
                    (GameScreen.refWidth - readyImage.frameWidth) / 2,
                    (GameScreen.refHeight - readyImage.frameHeight) / 2);
        }
        // Set from elsewhere for a one-frame white flash; it clears itself after being drawn.
        if (clearScreen) {
            g.setColor(0xFFFFFFFF);
            g.fillRect(0, 0, GameScreen.refWidth, GameScreen.refHeight);
            clearScreen = false;
        }
        if (warningActive) {
            warningEffect.paint(g,
                    (GameScreen.refWidth - warningEffect.getWidth()) / 2,
                    GameScreen.refHeight - warningEffect.getHeight() - 30);
        }
        // The message is drawn centered with a one-pixel shadow, clipped to the play area.
        if (showingMessage) {
            g.setFont(largeFont);
            g.setClip(0, 0, GameScreen.refWidth, GameScreen.refHeight);
            drawShadowText(g, messageText, GameScreen.centerX,
                    (GameScreen.refHeight - largeFont.getHeight()) / 2,
                    Graphics.TOP | Graphics.HCENTER);
        }
        if (blinkOn) {
            anyKeyImage.draw(g,
                    (GameScreen.refWidth - anyKeyImage.frameWidth) / 2,
                    GameScreen.refHeight - anyKeyImage.frameHeight - 2);
        }
    }

    /**
     * Draws black one pixel down and right, then white on top, so the text reads on any
     * background.
     */
    public void drawShadowText(Graphics g, String s, int x, int y, int anchor) {
        g.setColor(0xFF000000);
        g.drawString(s, x + 1, y + 1, anchor);
        g.setColor(0xFFFFFFFF);
        g.drawString(s, x, y, anchor);
    }

    /**
     * Negative y values place the lives, score and bar inside the top panel, which lies above the
     * translated origin.
     */
    public void drawHud(Graphics g) {
        // -getTranslateY puts the panel at screen row 0 whatever translation paint has set.
        topPanelImage.draw(g, 0, -g.getTranslateY());
        for (int i = 0; i < lives; i++) {
            // Life icons start at x = 139, spaced by the icon width plus 4.
            lifeImage.draw(g, 139 + (lifeImage.frameWidth + 4) * i, -16);
        }
        GameState.game.drawDigits(g, scoreText, 83, -16);
        if (progressPercent == 100) {
            g.setColor(0xFF0080FF);
        } else {
            g.setColor(0xFFFF8080);
        }
        // At 100 percent the bar is 42 - 2 = 40 pixels wide; at 50 percent it is 21 - 2 = 19.
        g.fillRect(36, -15, 42 * progressPercent / 100 - 2, 4);
        if (boss != null) {
            g.setColor(0xFFFFFFFF);
            // The boss bar fills the right half of the bottom edge and shrinks with hp; e.g. with
            // refWidth 176 the red part is at most 80 pixels, and half hp gives 40.
            int y = GameScreen.refHeight - 6 - 4;
            g.fillRect(GameScreen.refWidth / 2, y, GameScreen.refWidth / 2 - 6,
                    6);
            g.setColor(0xFFFF0000);
            g.fillRect(GameScreen.refWidth / 2 + 1, y + 1, (GameScreen.refWidth / 2
                    - 8) * boss.hp / boss.maxHp, 4);
        }
    }

    /**
     * Adds leading zeros up to width and never shortens; padLeft(42, 6) gives "000042" and
     * padLeft(1234567, 6) gives "1234567".
     */
    public static String padLeft(int n, int width) {
        StringBuffer sb = new StringBuffer("" + n);
        int len = sb.length();
        if (len < width) {
            int diff = width - len;
            for (int i = 0; i < diff; i++) {
                sb.insert(0, '0');
            }
        }
        return sb.toString();
    }

    public void removeSprite(GameObject go) {
        // Removing an object that was added this same frame just cancels the add, so it never
        // enters objects.
        if (!pendingAdds.removeElement(go)) {
            pendingRemoves.addElement(go);
        }
    }

    /**
     * The object joins the objects list after the current update pass, so it is first updated on
     * the next tick.
     */
    public void addSprite(GameObject go) {
        pendingAdds.addElement(go);
    }

    public static void addScore(int pts) {
        // an extra life every 50000 points
        int prev = score / 50000;
        score += pts;
        // Compares the number of 50000 steps before and after; e.g. 49000 + 2000 goes from 0 to 1
        // and grants a life, while a jump across two steps still grants only one.
        if (score / 50000 > prev) {
            lives++;
            GameScreen.startTrack(6, 1);
        }
        scoreText = padLeft(score, 6);
    }

    /**
     * Drops the scene's references and detaches GameObject.engine, and gives Actor.actors a new
     * empty list.
     */
    public void release() {
        GameObject.engine = null;
        objects = null;
        pendingAdds = null;
        pendingRemoves = null;
        smallFont = null;
        largeFont = null;
        random = null;
        lifeImage = null;
        anyKeyImage = null;
        splashImage = null;
        logoImage = null;
        readyImage = null;
        gameOverImage = null;
        warningEffect = null;
        bgImage = null;
        sprites = null;
        layerImages = null;
        commonTileImages = null;
        shieldEffect = extraEffect = null;
        Actor.actors = new Vector();
    }

    /**
     * Returns -2 outside the map, -1 on starfield levels and for tile values at or above the group
     * limit, and the tile value otherwise. Pixel coordinates map to 16-pixel cells, e.g. (35, 20)
     * reads tileMap[2][1].
     */
    public byte tileAt(int px, int py) {
        if (px < 0 || py < 0 || px >= mapPixelWidth || py >= mapPixelHeight) {
            return -2;
        }
        if (bgIndex == 0) {
            return -1;
        }
        byte tileVal = tileMap[px / 16][py / 16];
        return tileVal >= solidTileLimit[bgIndex] ? -1 : tileVal;
    }

    /**
     * Places 30 stars at random positions in the play area, with speeds of 1 to 3 plus
     * scrollSpeed.
     */
    public void initStars() {
        starPositions = new short[30][2];
        starSpeeds = new byte[30];
        for (int i = 0; i < 30; i++) {
            starPositions[i][0] = (short) (Math.abs(random.nextInt())
                    % GameScreen.refWidth);
            starPositions[i][1] = (short) (Math.abs(random.nextInt())
                    % GameScreen.refHeight);
            starSpeeds[i] = (byte) (Math.abs(random.nextInt()) % 3 + 1 + scrollSpeed);
        }
    }

    /**
     * Moves each star left by its speed plus twice scrollSpeed. A star that leaves the left edge
     * comes back at the right edge with a new random y within the map height and a speed of 1 to
     * 3.
     */
    public void updateStars() {
        for (int i = 0; i < 30; i++) {
            starPositions[i][0] -= starSpeeds[i] + scrollSpeed * 2;
            if (starPositions[i][0] + starSpeeds[i] < 0) {
                starPositions[i][0] = GameScreen.refWidth;
                starPositions[i][1] = (short) (Math.abs(random.nextInt())
                        % mapPixelHeight);
                starSpeeds[i] = (byte) (Math.abs(random.nextInt()) % 3 + 1);
            }
        }
    }

    /**
     * Stars are streaks whose length grows with speed and scrollSpeed, drawn blue with a white
     * first third. The vertical offset follows half of scrollY, for parallax.
     */
    public void drawStars(Graphics g) {
        g.setColor(0xFF000000);
        g.fillRect(0, 0, GameScreen.refWidth, GameScreen.refHeight);
        int off = scrollY / 2;
        for (int i = 0; i < 30; i++) {
            int len = starSpeeds[i] - 1 + scrollSpeed;
            g.setColor(0xFF0080FF);
            g.drawLine(starPositions[i][0], starPositions[i][1] + off,
                    starPositions[i][0] + len,
                    starPositions[i][1] + off);
            if (len > 0) {
                g.setColor(0xFFFFFFFF);
                g.drawLine(starPositions[i][0], starPositions[i][1] + off,
                        starPositions[i][0] + len / 3,
                        starPositions[i][1] + off);
            }
        }
    }

    // Grid of blocks (4 columns, 5 rows) that grow or shrink row by row
    public static void drawTransition(Graphics g, int color, int frame, int total,
            int type) {
        // The last row gets one extra pixel of height so the five rows cover the full play height
        // despite integer division.
        int colW = GameScreen.refWidth / 4;
        int rowH = GameScreen.refHeight / 5 + 1;
        // With total 25 each row takes 13 frames to fill, and row 4 starts 12 frames late, so the
        // whole grid finishes exactly at frame 25.
        int waveLen = total - 12;
        g.setColor(color);
        for (int row = 0; row < 5; row++) {
            // Each row starts 3 frames after the one above; e.g. at frame 10 row 1 has delay 7,
            // giving blocks 7/13 of full size.
            int delay = frame - row * 3;
            if (delay < 0) {
                delay = 0;
            }
            int w;
            int h;
            if (delay >= waveLen) {
                w = colW;
                h = rowH;
            } else {
                w = colW * delay / waveLen;
                h = rowH * delay / waveLen;
            }
            // Type 1 inverts the sizes, so blocks start full and shrink to nothing, revealing the
            // screen.
            if (type == 1) {
                w = colW - w;
                h = rowH - h;
            }
            // Centers each block in its cell, so blocks grow from and shrink toward the cell
            // center.
            int x = (colW - w) / 2;
            int y = row * rowH + (rowH - h) / 2;
            for (int col = 0; col < 4; col++) {
                g.fillRect(col * colW + x, y, w, h);
            }
        }
    }
}
