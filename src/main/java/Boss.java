/*
 * Drives three boss variants chosen by type code 30, 32 or 34, all sharing one health pool, one
 * timer set and one death sequence. The constructor builds the companion actors for its type: body
 * segments, head and hatches for 30, a 3x2 grid of parts for 32, and two free arms for 34. Every
 * frame, updateBehavior either plays the explosion sequence or hands off to the matching update
 * method. Each of those waits until the boss is far enough on screen, sets engine.scrollSpeed to
 * 0, and then runs a state machine timed by engine.frameTime against phaseTime, lastActionTime,
 * lastMoveTime or lastShotTime. onHit applies damage, the half-health stage change and death,
 * while the setVelocity and destroy overrides carry the companion actors along with the body.
 */
import javax.microedition.lcdui.Graphics;

public class Boss extends Enemy {

    // dimensões do laser e do anel de carga
    public static final byte topOffset     = 10;
    /**
     * paint fills a band this many pixels high, and the type 30 laser hit test in updateHatchBoss
     * checks the same band.
     */
    public static final byte gapHeight     = 12;
    /**
     * In PHASE_RINGS the ring radius grows by one per frame from 0, and the laser starts once it
     * reaches this size, so charging takes 21 frames.
     */
    public static final byte ringSize      = 20;
    /**
     * Indexed [arm][part]; each inner array is the frame sequence handed to setFrames for one type
     * 33 part.
     */
    public static final byte[][][] partFrames = new byte[][][]{
        {{0,1}, {1,2,3,2}, {3,4}}, // arm0
        {{5,6}, {6,7,8,7}, {8,9}}  // arm1
    };
    // offsets das partes dos braços em relação ao boss
    public static byte[][][] partOffsets = new byte[][][]{
        {{-2,-11}, {10,-13}, {21,-11}},
        {{-2,16}, {10,17}, {21,15}}
    };
    // animação de cada parte dos braços
    public static final byte[][] partStartFrames  = new byte[][]{ {0,0,1}, {1,2,0} };

    /**
     * Arm drift in mode 20 stops moving up only when an arm is above startY plus this value and
     * also touches a tile.
     */
    public static final byte topBound = -25;

    /**
     * Six type 20 sprites stacked vertically; their combined height sets the head's travel range
     * minY..maxY.
     */
    public Enemy[] segments;     // corpo
    public Enemy   head;         // cabeça

    /**
     * The two type 31 actors that fire the type 30 patrol volleys, one three tiles above the body
     * centre and one three below.
     */
    public Enemy[] hatches;      // escotilhas

    /**
     * Indexed [part][arm], 3 by 2; only created for type 32, and setPartTimers and setVelocity
     * walk all six.
     */
    public Enemy[][] parts;

    /**
     * For type 30 this is loaded from params[1] and params[2] as a 16-bit value, while onHit takes
     * damage from hp.
     */
    public int       health = 500;
    /**
     * Time of the last vertical turn in PHASE_PATROL; a random turn is allowed 500 ms after it.
     */
    public long      lastTurnTime;
    public long      phaseTime;
    public int       shotIndex  = 0;
    public int       phaseA     = 0;
    public int       phaseB     = 0;
    /**
     * While true, type 30 skips the phase switch entirely and fires the laser; it is set when the
     * ring is full and cleared after 2000 ms.
     */
    public boolean   charging   = false;
    /**
     * Toggles between 0 and 1 every frame while charging; paint draws the red laser edges only on
     * 0.
     */
    public int       blinkFrame = 0;
    public int       moveSpeed;

    /**
     * Frame counter for the type 34 body bob; each step advances the sine angle by 15 degrees.
     */
    public int       orbitIndex = 0;
    /**
     * Type 34 body state: 20 bobs up and down, PHASE_ENRAGED (3) shakes and fires rings; onHit
     * switches it once at half health.
     */
    public int       bodyMode       = 20;
    /**
     * Counts aimed volleys (mode 30) since the last spin; a spin is only allowed once it is at
     * least 1.
     */
    public int       attackCount = 0;
// mod braço
    public int       armMode     = 20;
    public int       armFrame      = 0;
    /**
     * Shared step counter: mode 5 cycles it through 0..3, and mode 30 alternates it between 0 and
     * 1.
     */
    public int       armStep    ;
    /**
     * In drift mode each value is nudged by one at a time and held within -2..2, then shifted left
     * by 10 into a velocity.
     */
    public byte[][] armDirections; // [armIndex][axis] 0:parado,1:+,-1:-
    /**
     * Spin radius factor: starts at half the vertical distance between the two armLimits rows and
     * drops by one every three spin frames.
     */
    public int       spinSpeed;

    public int bossShotSpeed;

    public int       spinPhase       = 0;

    // posição inicial dos braços em relação ao boss
    public static byte[][] armOffsets = {{-10, -10}, {-17, 10}};

    public Enemy[] arms;

    public int       scratch   = 0;
    public int       scratch2  = 0;
    public boolean   halted    = false;

    /**
     * Type 30 uses PHASE_PATROL and PHASE_RINGS, type 32 uses 0 (move) and 30 (fire), and every
     * type uses PHASE_DYING after death.
     */
    public byte      bossPhase = PHASE_PATROL;
    public long      lastActionTime = 0;
    public boolean   active     = false;

    private static final byte   PHASE_ENRAGED      = 3;
    private static final byte   PHASE_DYING        = 10;
    private static final byte   PHASE_PATROL       = 20;
    private static final byte   PHASE_RINGS        = 1;
    public boolean   ringVisible       = false;
    public int       ringRadius;

    // faixa vertical em que a cabeça se move
    public int       minY;
    public int       maxY;

    /**
     * Speed of type 32 moves; onHit raises it from 1024 to 3072 at half health.
     */
    public int       shooterSpeed     = 1024;
    /**
     * First timer argument passed to setPartTimers while the type 32 body moves; onHit halves it
     * to 50 at half health.
     */
    public int       shotDelay   = 100;

    public long      lastShotTime;
    public int       jitterX          = 0;
    public int       jitterY          = 0;

    /**
     * How many pixels beyond its top or bottom edge the type 32 body probes for tiles before it
     * stops.
     */
    public int       probeDistance    = 13;

    /**
     * 0 until the first hit that leaves hp at or below maxHp/2, then 1, so the half-health change
     * runs only once.
     */
    public int       stage           = 0;

    public long      lastMoveTime;

    /**
     * With 1 a new move is picked every 500 ms; with 2 it is picked every 500/2 = 250 ms.
     */
    public int       moveRateFactor   = 1;   // divide o intervalo entre movimentos

    public static final byte leftBound = -25;
    /**
     * Per-arm target offsets from startX/startY that mode 4 walks each arm to; spinSpeed starts at
     * (30 - (-10)) / 2 = 20.
     */
    public static byte[][] armLimits = {{-15, -10}, {-15,30}};

    /**
     * Interval between type 30 hatch shots and type 32 stage 0 volleys.
     */
    private final static int FIRE_RATE_MS = 800;
    /**
     * Length of the type 30 patrol before the ring charge and of the type 32 firing phase.
     */
    private final static int PHASE_DURATION = 4000;

    /**
     * Registers itself as engine.boss, then sets up the pieces for its type; params[0] is the base
     * hp for every type that reads it.
     */
    public Boss(byte type, int startX, int startY, byte[] params) {
        super(type, startX, startY);

        engine.boss = this;
        switch(type){
                case 30:

                // The body is pushed 32 pixels right of its spawn point, and startX remembers that
                // x.
                this.startX = screenX+32;

                setPosition(this.startX, screenY);

                moveSpeed = 4096;

                hp =       params[0];
                // The high byte is signed and the low byte is masked to unsigned; e.g. params 1
                // and (byte)0xF4 give 256 + 244 = 500.
                health      = (params[1]<<8) + (params[2] & 0xFF);

                bossShotSpeed = 3072;

                // h is the segment sprite height; minY centres the six-segment column on the body,
                // e.g. body height 96 and h 16 give minY = screenY and maxY = screenY + 96.
                short h = engine.getSprite((byte) 20).getHeight();
                minY = screenY + (getHeight() - h*6)/2;
                maxY = minY + h*6;
                segments = new Enemy[6];

                for(int i=0;i<6;i++){
                    segments[i]=new Enemy((byte) 20,screenX+getWidth(),minY+i*h);
                    segments[i].setAnimation(2);
                    segments[i].layer=-1;
                }
                // Shrinking the range by half a segment at each end keeps the head's turn points
                // inside the column.
                minY += h/2;
                maxY -= h/2;
                head = new Enemy((byte) 29,screenX+getWidth(),screenY);

                hatches = new Enemy[2];
                // hx is the 16-pixel column one tile left of the body, e.g. screenX 100 gives (6 -
                // 1) * 16 = 80; hy is the tile row of the body centre.
                int hx = (screenX/16 -1)*16;
                int hy = (screenY+getHeight()/2)/16;
                hatches[0] = new Enemy((byte) 31,hx,(hy-3)*16);
                hatches[0].setAnimation(1);
                hatches[1] = new Enemy((byte) 31,hx,(hy+3)*16);

                setVelocity(0,0);
                setTimer( -1, -1, false );
                // Starts the patrol clock, but updateHatchBoss resets it when scrolling stops.
                phaseTime = engine.frameTime;
                break;

                case 32:
                    bossShotSpeed = 3072;
                    hp = params[0];

                    parts = new Enemy[3][2];
                    // Each part gets its own frame list and start frame, so the six parts animate
                    // out of step.
                    for (int i = 0; i < 3; i++) 
                    {
                        for (int j = 0; j < 2; j++) 
                        {
                            // partOffsets, partFrames and partStartFrames are indexed [j][i], where j
                            // is the arm and i is the part. The parts array is indexed [i][j], so
                            // the order is swapped here.
                            parts[i][j] = new Enemy((byte) 33, partOffsets[j][i][0] + screenX, partOffsets[j][i][1] + screenY);
                            parts[i][j].setFrames(partFrames[j][i]);
                            parts[i][j].setAnimation(partStartFrames[j][i]);
                        }
                    }

                    // Re-registers the body with the engine after the six parts have been created.
                    engine.removeSprite(this);
                    engine.addSprite(this);

                    // Inicializar estados
                    lastMoveTime = engine.frameTime;
                    phaseTime = engine.frameTime;
                    lastActionTime = engine.frameTime;

                    break;

                case 34:
                    // armOffsets[1][0] is -17, so startX ends up 17 pixels right of the spawn x,
                    // and the body is moved there.
                    this.startX = screenX-armOffsets[1][0];
                    setPosition(this.startX, screenY);
                    hp = params[0];
                    arms = new Enemy[2];
                    // All directions start at 0, so both arms stand still until the first drift
                    // update.
                    armDirections = new byte[2][2];
                    for (int i = 0; i < 2; i++) 
                    {
                        arms[i] = new Enemy((byte) 35, armOffsets[i][0] + screenX, armOffsets[i][1] + screenY);
                    }
                    lastMoveTime = engine.frameTime;
                    phaseTime = engine.frameTime;
                    lastActionTime = engine.frameTime;
                    break;

                default:
                    break;
        }

        // Applied after the switch, so every type's hp is doubled; maxHp keeps the doubled value
        // for the half-health check in onHit.
        hp *= 2; // vida dobrada
        super.maxHp = hp;

    }
    
    
    /**
     * Called every frame; the dying check comes first, so none of the update methods run once hp
     * has reached zero.
     */
    public void updateBehavior() {

        // morrendo: explosões até sumir
        if ( bossPhase == PHASE_DYING ) {
            // 2000 ms after death the boss and its companions are removed, scrolling resumes at
            // speed 1 and engine.boss is cleared so nothing updates it again.
            if ( (int)(engine.frameTime-phaseTime) >= 2000  ) {
                destroy();
                engine.bossDefeated = true;
                engine.scrollSpeed  = 1;
                GameScreen.stopTrack(3);
                GameScreen.playSoundStub( 100 );
                engine.boss=null;
                return;
            }

            // One explosion per frame; nextInt() % (w/2) can be negative or positive, so
            // explosions scatter on both sides of the body centre.
            Actor explosion = new Actor((byte) 8, 0, 0, 0, 0);
            explosion.setPosition(
                screenX + getWidth()/2 + (engine.random.nextInt() % ( getWidth()/2 )) - explosion.getWidth()/2,
                screenY + getHeight()/2 + (engine.random.nextInt() % ( getHeight()/2 )) - explosion.getHeight()/2);

            // Same timer arguments as the hit effect in onHit.
            explosion.setTimer(100, 1, true);
            lastActionTime = engine.frameTime;
            return;
        }
        switch (type) {
            case 30:
            updateHatchBoss();
				break;
            case 32:
                updateShooter();
                break;
            case 34:
                updateArmBoss();
                break;
            default:
                break;
        }
    }

    /**
     * Type 30 loop: patrol up and down firing from the hatches, grow the ring, then fire the
     * horizontal laser, then patrol again.
     */
    public void updateHatchBoss() {
        if ( engine.scrollSpeed != 0 ) {
            // The boss keeps scrolling in until its x is within four fifths of the screen width
            // from the scroll position.
            if (  screenX > (GameScreen.refWidth*4/5) + engine.scrollX ) {
                return;
            }                
            engine.scrollSpeed = 0;
            // Patrol starts moving down, and phaseTime starts the 4000 ms patrol.
            setVelocity( 0, moveSpeed );
            phaseTime=engine.frameTime;
        }
      // While charging, this branch returns early, so neither the ring nor the patrol code runs.
      if (charging) {
    
    blinkFrame = (blinkFrame+1)%2;
    // After 2000 ms of laser the boss goes back to patrol moving down, and phaseTime restarts the
    // 4000 ms patrol clock.
    if ( (engine.frameTime-lastActionTime) >= 2000) {
        charging=false;
        bossPhase=PHASE_PATROL;
        setVelocity(0, moveSpeed);
        phaseTime=engine.frameTime;

    } else {
        // laser horizontal atinge quem estiver na faixa à esquerda
        Actor a = engine.player;
        // The player is hit when it is left of the boss and overlaps the band from screenY +
        // topOffset to screenY + topOffset + gapHeight. This is the same band that paint fills.
        if (a.screenX < screenX
         && a.screenX + a.getWidth()  >= 0
         && a.screenY < (this.screenY + topOffset + gapHeight)
         && a.screenY + a.getHeight() >= (this.screenY + topOffset)) {
            engine.player.onHit(this);
        }
    }
    return;
}
 switch (bossPhase) {

     case PHASE_RINGS:
     // The ring grows one pixel per frame while the body stands still; when it is full, the laser
     // clock starts from lastActionTime.
     if (ringRadius >= ringSize) {
       charging      = true;
         ringVisible   = false;
         lastActionTime = engine.frameTime;
        } else {
            ringRadius++;
     }
     break;


 case PHASE_PATROL:
 // Bounces at the head's range ends: moving up when the head's bottom passes maxY, down when its
 // top reaches minY.
 if( head.screenY + head.getHeight() > maxY ) {
    this.setVelocity(0, -moveSpeed);
lastTurnTime=engine.frameTime;
} else if( head.screenY <= minY ) {
    this.setVelocity(0, moveSpeed);
        lastTurnTime=engine.frameTime;
    } else if((engine.frameTime-lastTurnTime) >= 500) {
        if( ((engine.random.nextInt()) % 2) == 0 )
        this.setVelocity(0,  moveSpeed);
    else
        this.setVelocity(0,  -moveSpeed);
    lastTurnTime=engine.frameTime;
    }
    // Entering PHASE_RINGS stops the body and resets the ring radius so paint starts it from
    // nothing.
    if ((engine.frameTime-phaseTime) >= PHASE_DURATION) {
        bossPhase =PHASE_RINGS;
        ringVisible   = true;
        ringRadius    = 0;
        setVelocity(0,0);
        phaseA=1;
        phaseB=1;
        phaseTime=engine.frameTime;
    }

    // Every 800 ms the hatches take turns on a four-shot cycle: top at 30, bottom at 330, top at
    // 70, bottom at 290 degrees.
    if ((engine.frameTime-lastActionTime) >= FIRE_RATE_MS) {
        if (shotIndex==0) hatches[0].fireDirected((byte) 24,  30, bossShotSpeed);
        else if (shotIndex==1) hatches[1].fireDirected((byte) 24, 330, bossShotSpeed);
        else if (shotIndex==2) hatches[0].fireDirected((byte) 24,  70, bossShotSpeed);
        else if (shotIndex==3) hatches[1].fireDirected((byte) 24, 290, bossShotSpeed);
        shotIndex = (shotIndex+1)%4;
        lastActionTime = engine.frameTime;
    }
    break;

 default:
    break;
 }
    }

/**
 * Type 34 loop: the arm state machine sets arm velocities, the vertical bob is added outside the
 * spin, then the body state machine moves the body.
 */
public void updateArmBoss() {

    if (engine.scrollSpeed != 0) {
        // pára a rolagem quando o boss estiver visível
        if (screenX > GameScreen.refWidth * 2/3 + engine.scrollX)
            return;
        engine.scrollSpeed = 0;
        phaseTime = engine.frameTime;
    }


    switch (armMode) {


        case 4: {   // braços voltam para a posição de partida do giro

            // Each frame each arm is stepped one unit per axis toward its armLimits target; the
            // spin starts only when both arms match on both axes exactly.
            boolean atLimit = true;
            for (int i = 0; i < arms.length; i++) {
                if (arms[i].screenX < (armLimits[i][0] + this.startX)) {
                    armDirections[i][0] = 1;
                    atLimit = false;
                } else if (arms[i].screenX > (armLimits[i][0] + this.startX)) {
                    armDirections[i][0] = -1;
                    atLimit = false;
                } else {
                    armDirections[i][0] = 0;
                }
                if (arms[i].screenY < (armLimits[i][1] + this.startY)) {
                    armDirections[i][1] = 1;
                    atLimit = false;
                } else if (arms[i].screenY > (armLimits[i][1] + this.startY)) {
                    armDirections[i][1] = -1;
                    atLimit = false;
                } else {
                    armDirections[i][1] = 0;
                }
                
            }
                  // Switching to the spin resets armFrame to 0, so the spin angle starts at 0.
                  if (atLimit) {
                        armMode    = 5;
                        armFrame      = 0;
                        spinPhase = 0;
                        spinSpeed    = (armLimits[1][1]-armLimits[0][1])/2;
                        phaseTime   = engine.frameTime;
                }
                    // Runs after the check, so on the frame the targets are reached all directions
                    // are 0 and both arms stop.
                    arms[0].setVelocity(armDirections[0][0] << 10, armDirections[0][1] << 10);
                    arms[1].setVelocity(armDirections[1][0] << 10, armDirections[1][1] << 10);

            break;
        }

        // Each frame each arm moves by the difference of sine/cosine at the current angle and 40
        // degrees further, a step along a circle; arm 0 is 180 degrees behind arm 1.
        case 5:   // braços giram um em volta do outro, fechando a espiral
            if (spinPhase == 0) {
                int angle = armFrame * 40 % 360;
                int v0x = (GameScreen.sine(angle + 220) - GameScreen.sine(angle + 180)) * spinSpeed;
                int v0y = (GameScreen.cosine(angle + 220) - GameScreen.cosine(angle + 180)) * spinSpeed;
                arms[0].setVelocity(v0x, v0y);
                int v1x = (GameScreen.sine(angle + 40) - GameScreen.sine(angle)) * spinSpeed;
                int v1y = (GameScreen.cosine(angle + 40) - GameScreen.cosine(angle)) * spinSpeed;
                arms[1].setVelocity(v1x, v1y);
                armFrame++;
                // spinSpeed drops by one every third frame, so a spin starting at 20 lasts 60
                // frames and its radius shrinks into a spiral.
                if (armFrame % 3 == 0) {
                    spinSpeed--;
                }
                // When the spin ends, drift starts, but the shot step below still runs this frame.
                if (spinSpeed <= 0) {
                    armMode = 20;
                    phaseTime = engine.frameTime;
                }
                // armStep cycles 0..3: arm 0 fires type 9 on step 0 and arm 1 fires type 24 on
                // step 2, each at right angles to its movement.
                if (armStep == 0) {
                    armStep = 1;
                    arms[0].fireDirected((byte) 9, angle + 270, 2048);
                } else if (armStep == 1) {
                    armStep = 2;
                } else if (armStep == 2) {
                    armStep = 3;
                    arms[1].fireDirected((byte) 24, angle + 90, 2048);
                } else {
                    armStep = 0;
                }
            }
            break;

        case 20:   // deriva aleatória dos braços
            // Every 200 ms each arm axis is nudged by -1 or +1 at random, clamped to -2..2, giving
            // a slow random walk.
            if (engine.frameTime - lastMoveTime >= 200) {
                for (int i = 0; i < arms.length; i++) {
                    if (engine.random.nextInt() % 2 == 0) {
                        if (armDirections[i][0] < 2) {
                            armDirections[i][0]++;
                        }
                    } else if (armDirections[i][0] > -2) {
                        armDirections[i][0]--;
                    }
                    if (engine.random.nextInt() % 2 == 0) {
                        if (armDirections[i][1] < 2) {
                            armDirections[i][1]++;
                        }
                    } else if (armDirections[i][1] > -2) {
                        armDirections[i][1]--;
                    }
                }
                lastMoveTime = engine.frameTime;
            }
            // Directions are zeroed where the arm would leave the screen on the right, pass startX
            // plus leftBound on the left, or run into a tile.
            for (int i = 0; i < arms.length; i++) {
                if (armDirections[i][0] > 0) {
                    if (arms[i].screenX + getWidth() > GameScreen.refWidth + engine.scrollX) {
                        armDirections[i][0] = 0;
                    }
                } else if (armDirections[i][0] < 0 && arms[i].screenX < this.startX + leftBound) {
                    armDirections[i][0] = 0;
                }
                if (armDirections[i][1] < 0) {
                    // Moving up stops only when the arm is above startY plus topBound and one of
                    // its top corners is on a tile.
                    if (arms[i].screenY < this.startY + topBound
                            && (engine.tileAt(arms[i].screenX, arms[i].screenY) != -1
                            || engine.tileAt(arms[i].screenX + getWidth(), arms[i].screenY) != -1)) {
                        armDirections[i][1] = 0;
                    }
                } else if (armDirections[i][1] > 0
                        && (engine.tileAt(arms[i].screenX, arms[i].screenY + arms[i].getHeight()) != -1
                        || engine.tileAt(arms[i].screenX + getWidth(), arms[i].screenY + arms[i].getHeight()) != -1)) {
                    armDirections[i][1] = 0;
                }
            }
            // After 2000 ms of drift the arms stop; a spin (mode 4) needs at least one aimed
            // volley since the last one and a coin toss, so two spins never follow each other and
            // the first choice is always mode 30.
            if (engine.frameTime - phaseTime >= 2000) {
                for (int i = 0; i < arms.length; i++) {
                    armDirections[i][0] = 0;
                    armDirections[i][1] = 0;
                }
                if (attackCount >= 1 && engine.random.nextInt() % 2 == 0) {
                    arms[0].setPosition(arms[0].screenX, arms[0].screenY);
                    arms[1].setPosition(arms[1].screenX, arms[1].screenY);
                    armMode = 4;
                    attackCount = 0;
                } else {
                    armMode = 30;
                    attackCount++;
                }
                phaseTime = engine.frameTime;
            }
            break;

        case 30:   // braços atiram alternadamente no jogador
            // Every 400 ms the arms take turns aiming at the player. After 3000 ms they go
            // back to drift.
            if (engine.frameTime - lastActionTime >= 400) {
                // armStep may arrive here as 2 or 3 from a spin; that takes the else branch, so
                // arm 1 fires first and the alternation resets to 0.
                if (armStep == 0) {
                    arms[0].fireFromActor((byte) 9, engine.player, 3072, true);
                    armStep = 1;
                } else {
                    arms[1].fireFromActor((byte) 24, engine.player, 3072, true);
                    armStep = 0;
                }
                lastActionTime = engine.frameTime;
            }
            // phaseTime was reset on entry, so the aimed fire lasts 3000 ms before drift resumes.
            if (engine.frameTime - phaseTime >= 3000) {
                armMode = 20;
                phaseTime = engine.frameTime;
            }
            break;

        default:
            break;
    }

    // balanço vertical dos braços fora do giro
    if (armMode != 4 && armMode != 5) {
        int angle = armFrame * 20 % 360;
        int base = GameScreen.sine(angle);
        int bob = (GameScreen.sine(angle + 20) - base) * 3;
        arms[0].setVelocity(armDirections[0][0] << 10, (armDirections[0][1] << 10) + bob);
        arms[1].setVelocity(armDirections[1][0] << 10, (armDirections[1][1] << 10) + bob);
        armFrame++;
    }

    // Runs every frame regardless of armMode.
    switch (bodyMode) {
        case PHASE_ENRAGED:   // com meia vida: treme e solta rajadas em círculo
            // jitterX and jitterY are each -1, 0 or 1, and the body is placed directly around
            // startX/startY, which makes it shake.
            jitterX = engine.random.nextInt() % 2;
            jitterY = engine.random.nextInt() % 2;
            setPosition(this.startX + jitterX, this.startY + jitterY);
            // The eight-shot ring, every 45 degrees, only fires during drift; in other modes
            // lastShotTime is pushed forward, so the 2000 ms counts from when drift resumes.
            if (armMode == 20) {
                if (engine.frameTime - lastShotTime >= 2000) {
                    for (int i = 0; i < 8; i++) {
                        fireDirected((byte) 24, i * 45, 4096);
                    }
                    setAnimation(1);
                    // Reuses the hit-blink state from onHit so the body flashes when it fires.
                    flashing = true;
                    lastHitTime = engine.frameTime;
                    lastShotTime = engine.frameTime;
                }
                break;
            }
            lastShotTime = engine.frameTime;
            break;
        // Keeps the current horizontal velocity and sets a vertical one from the sine difference;
        // 15 degrees per frame gives a 24-frame bob.
        case 20: {   // flutua para cima e para baixo
            int angle = orbitIndex * 15 % 360;
            int base = GameScreen.sine(angle);
            int dy = (GameScreen.sine(angle + 15) - base) * 2;
            setVelocity(velX, dy);
            orbitIndex++;
            break;
        }
        default:
            break;
    }
}

/**
 * Type 32 loop: a 2000 ms phase of random moves, then a 4000 ms firing phase, with the pattern set
 * by stage.
 */
public void updateShooter() {
   
    if (engine.scrollSpeed != 0) {
        // pára a rolagem quando o boss estiver visível
        if (screenX > GameScreen.refWidth * 2/3 + engine.scrollX)
            return;
        engine.scrollSpeed = 0;
        // Forces the move phase so the first cycle starts by moving.
        bossPhase = 0;
        phaseTime = engine.frameTime;
    }

    switch( bossPhase ) {
        case 0: {

            // The shooter picks a new move every 500 ms, or every 250 ms once moveRateFactor is 2
            // in stage 1. Left and right moves are refused past the screen centre or the right
            // edge.
            if ( (engine.frameTime-lastMoveTime) >= (500/moveRateFactor)){
                // Math.abs(...) % 4 picks one of four moves with equal weight; a move that is not
                // allowed stops the body instead.
                switch ( Math.abs(engine.random.nextInt())%4 ) {

                    case 0: // esquerda (se possível)

                    if ( this.screenX > (GameScreen.centerX+engine.scrollX) ) {
                        setVelocity( -shooterSpeed, 0 );
                        // setPartTimers passes the timer to all six parts. -1, -1 stops their
                        // animation while the body stands still.
                        setPartTimers( shotDelay, -1 );

                    } else {

                        setVelocity(0,0);
                        setPartTimers( -1, -1 );

                    }
                    break;

                        case 1: // direita (se possível)
                        if ( (this.screenX+this.getWidth())  < (GameScreen.refWidth+engine.scrollX) ) {
                            setVelocity( shooterSpeed, 0 );
                            setPartTimers( shotDelay, -1 );
                        } else {
                            setVelocity(0,0);
                            setPartTimers(-1,-1);
                        }
                        break;
                    case 2: // cima
                        setVelocity(0, -shooterSpeed);
                        setPartTimers(shotDelay,-1);
                        break;
                    case 3: // baixo
                        setVelocity(0, shooterSpeed);
                        setPartTimers(shotDelay,-1);
                        break;
                    default:
                        break;
                }
                lastMoveTime = engine.frameTime;
            }

            // pára ao encostar em tile acima ou abaixo
            if (this.velY < 0) {
                if ( engine.tileAt( this.screenX, (this.screenY-probeDistance)) != -1
                ||   engine.tileAt( (this.screenX+getWidth()), (this.screenY-probeDistance)) != -1 ) {
                    setVelocity( 0, 0);
                    setPartTimers( -1, -1);
                    // Resetting lastMoveTime makes the body wait a full interval before picking a
                    // new move.
                    lastMoveTime = engine.frameTime;
                }
            }
            else if(this.velY > 0) {
                if ( engine.tileAt( this.screenX, (this.screenY+getHeight()+probeDistance)) != -1
                ||   engine.tileAt( (this.screenX+getWidth()), (this.screenY+getHeight()+probeDistance)) != -1 ) {
                    setVelocity( 0, 0);
                    setPartTimers( -1, -1);
                    lastMoveTime = engine.frameTime;
                }
            }

            // After 2000 ms of moving, the body and part animation stop and the firing phase
            // begins.
            if ( (engine.frameTime-phaseTime) >= 2000 ) {
                setVelocity( 0, 0);
                setPartTimers( -1, -1);
                bossPhase = 30;
                phaseTime = engine.frameTime;
            }

            break;
        }
        case 30:

            // Stage 0 alternates, every 800 ms, a three-shot fan (310, 0, 50) with a four-shot fan
            // (285, 335, 25, 75) that fills the gaps.
            if ( stage == 0 ) {

                if ( (engine.frameTime-lastActionTime) >= FIRE_RATE_MS ) {

                    if ( shotIndex == 0 ) {

                        fireDirected((byte) 24, 310, bossShotSpeed);
                        fireDirected((byte) 24,  0, bossShotSpeed);
                        fireDirected((byte) 24, 50, bossShotSpeed);
                        shotIndex = 1;

                    } else if ( shotIndex == 1 ) {

                        fireDirected((byte) 24, 285, bossShotSpeed);
                        fireDirected((byte) 24, 335, bossShotSpeed);
                        fireDirected((byte) 24,  25, bossShotSpeed);
                        fireDirected((byte) 24,  75, bossShotSpeed);
                        shotIndex = 0;

                    }

                    lastActionTime = engine.frameTime;

                }

            } else if ( stage == 1 ) {

                // Stage 1 fires one type 9 shot every 200 ms; shotIndex 0..4 gives 320, 340, 360,
                // 380, 400, then 5..7 gives 20, 0, -20, sweeping the fan there and back.
                if ( (engine.frameTime-lastActionTime) >= 200 ) {
                    // leque que vai e volta
                    if ( shotIndex <= 4 )
                    fireDirected((byte) 9, (320+(shotIndex*20)), bossShotSpeed);
                    else
                    fireDirected((byte) 9, (40-((shotIndex-4)*20)), bossShotSpeed);

                    shotIndex = (shotIndex+1)%8;
                    lastActionTime = engine.frameTime;

                }

            }

            // After PHASE_DURATION the boss goes back to moving; shotIndex is not reset, so the
            // next volley continues the cycle.
            if ( (engine.frameTime-phaseTime) >= PHASE_DURATION ) {
                bossPhase= 0;
                phaseTime = engine.frameTime;
            }

            break;

        default:
            break;
    }
}

        /**
         * Draws the base sprite first, then the type 30 ring and laser on top of it.
         */
        @Override
        public void paint(Graphics g, int dx, int dy) {
            super.paint(g, dx, dy);

    if (type == 30) 
    {
        // 1) círculo branco preenchido + borda laranja tremida
        if ( ringVisible ) {
            g.setColor(0xFFFFFF);
            // offset = (20 - r) / 2 keeps the ring centred as it grows: r 0 gives offset 10, r 20
            // gives offset 0, and both put the centre near screenX - 5.
            int offset = (ringSize - ringRadius)/2;
            g.fillArc(screenX - ringSize + offset + dx + 5,screenY + topOffset + offset + dy - 2,ringRadius, ringRadius,0, 360);

            g.setColor(0xFF8000);
            // The border is shifted by -1, 0 or 1 on each axis every frame, so it trembles.
            g.drawArc( screenX - ringSize + offset + (engine.random.nextInt()%2) + dx + 5, screenY + topOffset + offset + (engine.random.nextInt()%2) +dy - 2, ringRadius, ringRadius, 0, 360 )
            ;
        }


        // 2) laser horizontal com bordas piscando
        if ( charging ) {
            g.setColor(0xFFFFFF);
            // The beam runs from the left screen edge to just left of the body, gapHeight pixels
            // high, from the same top edge the hit test uses.
            g.fillRect(0, (screenY + topOffset + dy), (screenX + dx - 1), gapHeight);

            // On odd blink frames the colour stays white from the fill, so the edge lines blend
            // into the beam and appear to blink.
            if (blinkFrame==0) g.setColor(0xFF0000);
            g.drawLine(0, screenY + topOffset + dy, screenX + dx - 2, screenY + topOffset + dy);
            g.drawLine(0, screenY + topOffset + gapHeight + dy, screenX + dx - 2, screenY + topOffset + gapHeight + dy);
        }
    }
}

        /**
         * Type 30 moves the head with the body and type 32 moves all six parts; type 34 arms are
         * driven separately in updateArmBoss.
         */
        public void setVelocity(int x, int y) {
            super.setVelocity(x, y);

            switch(type) {

                case 30:

                    head.setVelocity(x, y);
                    break;

                case 32:

                    for (int i = 0; i < 3; i++) 
                    {
                        for (int j = 0; j < 2; j++)
                        {
                            parts[i][j].setVelocity(x, y);
                        }
                    }

                    break;

                default:
                    break;
            }
        }

        /* ---------------- DETECÇÃO DE HIT ---------------- */

        public void onHit(Actor shot) {

            // Only actors whose kind is 2 count. Each one is consumed with an
            // effect even when no damage is applied, which happens while the screen still scrolls
            // or during death.
            if (Actor.kinds[shot.type] == 2 )
            {
                // The shot is destroyed and its effects spawned before the scroll and dying
                // checks, so hits are consumed even when they deal no damage.
                shot.destroy();
                Actor ex = new Actor( (byte) 11, 0, 0, 0, 0 );
                ex.setPosition((shot.screenX + (shot.getWidth()/2)), (shot.screenY + (shot.getHeight()/2)) );
                ex.setTimer( 100, 1, true );
                GameObject.createEffect((shot.screenX+(shot.getWidth()/2)), (shot.screenY+(shot.getHeight()/2)));

                if( engine.scrollSpeed != 0 || bossPhase == PHASE_DYING ){
                    return;
                }
                // Damage per shot type comes from Actor.hitDamage, indexed by the shot's type.
                hp -= Actor.hitDamage[shot.type];
                if (type == 32){
                    // The stage check makes the half-health change happen only once. For type 32
                    // it raises the shot and move speeds, halves shotDelay and doubles
                    // moveRateFactor.
                    if(stage == 0 && hp <= (maxHp / 2) ){
                        // For type 32 this also switches the firing phase to the stage 1 sweeping
                        // fan.
                        bossShotSpeed = 4096;
                        stage = 1;
                        shooterSpeed = 3072;
                        shotDelay = 50;
                        moveRateFactor = 2;
                    }
                }
                else if (type == 34){
                    if( stage == 0 && hp <= (maxHp / 2) ){
                        stage = 1;
                        // The body starts shaking and firing rings from the next updateArmBoss
                        // call.
                        bodyMode = PHASE_ENRAGED;
                    }
                }

                // Death sets PHASE_DYING, so updateBehavior runs the explosion sequence from
                // phaseTime.
                if (hp <= 0) {
                    engine.addScore(4000);
                    bossPhase = PHASE_DYING;
                    // phaseTime starts the 2000 ms explosion sequence, and setVelocity(0, 0) also
                    // stops the head or parts.
                    GameScreen.startTrack( 3, 0 );
                    setVelocity(0, 0);
                    phaseTime=engine.frameTime;
                    // Only type 32 has parts, and setPartTimers needs the parts array.
                    if( type == 32 )
                        setPartTimers(-1,-1);

                } else {
                    // Arms are separate actors, so they are made to flash alongside the body.
                    if( type == 34 ) {
                        for( int i = 0; i < arms.length; i++ ) {
                            arms[i].flashing = true;
                            arms[i].setAnimation( 1 );
                        }
                    }
                    flashing = true;	// hit blink
                    setAnimation(1);
                    lastHitTime=engine.frameTime;
                    // Hit feedback: blink state, hit time and a sound track start.
                    GameScreen.startTrack( 1, 1 );
                }
            }
        }


        /**
         * Needs parts to exist, so only type 32 may call it.
         */
        public void setPartTimers(int t1, int t2) {
            for( int i = 0; i < 3; i++ ) {
                for( int j = 0; j < 2; j++ ) {
                    parts[i][j].setTimer( t1, t2, false );
                }
            }
        }

        /**
         * Removes the body and then every companion actor its type created, so none are left
         * behind after death.
         */
        public void destroy() {
            super.destroy();

            switch( type ) {

                case 30:

                    head.destroy();
                    for( int i = 0; i < 6; i++ ) {
                        segments[i].destroy();
                    }
                    for( int i = 0; i < 2; i++ ) {
                        hatches[i].destroy();
                    }

                    break;

                case 32:

                    for( int i = 0; i < 3; i++ ) {
                        for( int j = 0; j < 2; j++ ) {
                            parts[i][j].destroy();
                        }
                    }

                    break;

                case 34:

                    arms[0].destroy();
                    arms[1].destroy();

                    break;

                default:
                    break;
            }
        }

    }
