/*
 * Holds nearly all game state in static fields of one full-screen canvas, and provides tile
 * lookups, wrap-around distance, weapon firing, staged asset loading and level setup. The loading
 * and story screens are state machines that do one stateIndex step per call. They load one sprite
 * bank at a time through loadStageAssets, with bonusTimer2 as the bank number and lastSaveTime as
 * the bitmask of banks to build. initLevel reads map layers from enemyFrames after loadResource
 * and hands off to loadLevel. The two attack routines spend a range budget across the actors
 * collected around a point. Because every value is static, callers must set fields such as
 * bonusTimer2, levelIndex and difficulty before the routines that read them.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
    public static boolean actionPending = false;
    public static boolean levelDone = false;
    public static boolean charging = false;
    public static boolean paused = false;
    public static boolean alarmed = false;
    public static boolean canPassMiddle = false;
    public static boolean aiming = false;
    public static int cooldown = 0;
    public static int auxCounter = 0;
    public static GameCanvas instance;
    public static Random random = new Random();
    public static boolean statusFlag;
    public static int buttonFlags;
    public static int bonusTimer2;
    public static int frameTick;
    public static int stepCount;
    /**
     * One byte array per map layer, each spawnX[i]*spawnY[i] tiles long, where -1 marks an empty
     * tile.
     */
    public static byte[][] tileData;
    public static long frameTimeMs;
    public static BattleUnit player;
    public static int phaseValue;
    public static int markerValue;
    public static int scrollX;
    public static int cameraY2;
    // x and y steps of the eight directions
    public static final byte[] directionDx = {-1, -1, 0, 1, 1, 1, 0, -1};
    public static final byte[] directionDy = {0, -1, -1, -1, 0, 1, 1, 1};
    public static int stageValue;
    public static final int[] weightTable = {4, 2, 1, 1};
    public static int bonusValue;
    public static int rangeValue;
    public static int limitValue;
    public static int totalValue;
    public static int targetValue;
    public static SpriteRenderer textRenderer;
    public static int roundValue;
    public static int hits;
    public static int fireCount;
    public static int combo;
    public static int resultValue;
    public static int levelValue;
    /**
     * Bit i enables weapon i; a weapon counts as usable only while its bit is set and it has ammo
     * in either ammo array.
     */
    public static int activeMask;
    public static int[] slotValues = new int[5];
    public static int attackDelay;
    public static boolean hasSaved;
    public static boolean awaitingConfirm;
    public static int bonusTimer;
    public static boolean weaponChanged;
    public static boolean actionPending2;
    public static int currentWeapon;
    /**
     * Per-weapon ammo indexed by currentWeapon 0..3; performAttack decrements this one on every
     * shot.
     */
    public static int[] ammoCounts = new int[4];
    /**
     * Second ammo pool per weapon; a weapon stays selectable while this or ammoCounts is positive,
     * and a finished special attack consumes one.
     */
    public static int[] weaponAmmo = new int[4];
    public static boolean[] optionFlags = new boolean[3];
    public static boolean facingLeft;
    /**
     * Restarted at 48 whenever facingLeft changes value.
     */
    public static int blinkTimer = 48;
    public static int lastFrame = -1;
    public static int lastFireFrame = -1;
    public static int hpLimit;
    public static int difficulty;
    public static int lastMenu = -1;
    public static int fadeTimer;
    public static int fadeAlpha;
    public static int pendingValue;
    public static BattleUnit targetSprite;
    public static BattleUnit baseSprite;
    public static BattleUnit bonusActor;
    public static BattleUnit cursor;
    public static BattleUnit cursorSprite;
    public static int queueValue;
    public static int queueLimit;
    public static byte[][] tileGrid = new byte[9][13];
    public static int eventCycle = 0;
    public static int eventStart = 0;
    public static int turnState = 0;
    public static int turnPhase = 0;
    public static boolean fireHeld2 = false;
    /**
     * Indexed by currentWeapon; copied into bonusTimer when a special attack completes.
     */
    public static final int[] enemyTypes = {6, 8, 0, 17};
    /**
     * Indexed by currentWeapon and passed as the lane argument to collectTargets and tryAttack.
     */
    public static final int[] enemyLanes = {2, 9, 0, 3};
    public static int bossHp = 0;
    public static int lineOffsetX = 0;
    public static int lineSpanX = 0;
    public static int lineOffsetY = 0;
    public static int lineSpanY = 0;
    // tile layer per play: every third entry picks the layer index, -1 for none
    public static byte[][] STRINGS = {{0, -1, -1, 3, -1, -1, 4, 1, -1},
            {0, -1, -1, 0, -1, -1, 0, -1, -1, 0, -1, -1, 0, -1, -1, 1, -1, -1}};
    /**
     * Row of stageConfig; column 13 equal to 2048 or 2, or difficulty 0, selects the first layout
     * set throughout this class.
     */
    public static byte levelIndex;
    public static byte ammoMode;
    public static byte extraCount;
    public static SpriteRenderer backdrop;
    public static int stateIndex;
    public static long lastSaveTime;
    public static boolean hardMode2;
    public static int currentPlay = -1;
    public static int columnCount;
    public static int maxTileH;
    /**
     * Width in tiles of each layer, also the row stride used by isWalkable.
     */
    public static int[] spawnX;
    public static int[] spawnY;
    /**
     * Tile count of each layer, the product of its width and height.
     */
    public static int[] spawnType;
    public static byte[][] frameData;
    public static int mapWidth;
    /**
     * Map width in pixels shifted left by 4, matching the units that stats[0] uses before its >>4.
     */
    public static int tileSpanXShift;
    public static int mapWidth2;
    public static int mapHeight;
    public static byte[] mapData;
    public static byte[] packedSprites;
    public static int worldWidth = 1024;
    public static int worldHeight = 1248;
    public static boolean hasBase = false;
    public static int bufferX = 0;
    public static int bufferY = 0;
    public static int centerX = worldWidth >> 4;
    public static int centerY = worldHeight >> 4;
    public static int lastMode2;
    public static int musicTrack;
    public static boolean isBoss;
    public static int lastLevel = -1;
    /**
     * All five entries are switched on when the loading screen reaches its last state.
     */
    public static final boolean[] channelOn = new boolean[5];
    public static boolean hardMode;
    public static int messageId;
    public static boolean firstRun = true;
    public static Graphics screenGraphics;
    public static Graphics backBufferGraphics;
    public static Image backgroundImage;
    /**
     * Bit 1 is set when the weapon changes and bit 4 on every attack.
     */
    public static int dirtyFlags;
    public static SpriteRenderer dialogPanel;
    public static BattleUnit candidate;
    /**
     * The first actorCount entries are the targets that the attack routines walk.
     */
    public static BattleUnit[] actors = new BattleUnit[20];
    public static BattleUnit activeEntity;
    public static int actorCount;
    public static byte[][] enemyFrames;
    public static byte[][] levelData;
    public static boolean gameOver;
    public static int gameState2;

    public static boolean isWalkable( int dx, int dy ) {
        // Pixel to tile with 11-pixel tiles; for example scrollX 100 plus dx 21 gives tile column
        // 11. Java division truncates toward zero, so offsets from -10 to -1 also land on tile 0.
        int tileX = ( scrollX + dx ) / 11;
        int tileY = ( cameraY2 + dy ) / 11;

        byte layer;
        // STRINGS row 0 or row 1 is picked by the same layout test used in initLevel.
        if ( stageConfig[ levelIndex ][ 13 ] == 2048 ||
             stageConfig[ levelIndex ][ 13 ] == 2 ||
             difficulty == 0 )
            layer = STRINGS[ 0 ][ ( currentPlay * 3 ) + 2 ];
        else
            layer = STRINGS[ 1 ][ ( currentPlay * 3 ) + 2 ];

        // Plays with no tile layer are never walkable.
        if ( layer == -1 )
            return false;

        int index = ( tileY * spawnX[ layer ] ) + tileX;

        // Out-of-range indices count as not walkable; otherwise any tile other than -1 is
        // walkable.
        return index < 0 || index >= spawnX[ layer ] * spawnY[ layer ] ? false : tileData[ layer ][ index ] != -1;
    }

    // Signed shortest distance around the wrapping map from the view to the unit
    private static int computeDistance( BattleUnit unit, int offset ) {
        // pos is a pixel x in view space and origin is the unit's pixel x, since stats[0] holds x
        // scaled by 16.
        int pos = scrollX + offset;
        int origin = unit.stats[ 0 ] >> 4;

        boolean shouldNegate = true;

        // After the swap pos is always the smaller value, and shouldNegate records the original
        // order.
        if ( pos > origin ) {
            int tmp = pos;
            pos = origin;
            origin = tmp;
            shouldNegate = false;
        }

        int dist = ( mapWidth - origin ) + pos;

        // When the direct gap is shorter than the wrapped one, that gap is used and the sign
        // flips. For example, with mapWidth 1100, pos 500 and origin 600 the result is +100, while
        // with pos 50 and origin 1000 the wrapped path of 150 wins and the result is -150.
        if ( origin - pos < ( mapWidth - origin ) + pos ) {
            shouldNegate = !shouldNegate;
            dist = origin - pos;
        }

        return shouldNegate ? -dist : dist;
    }

    // Draws an arrow at the screen edge pointing towards the target
    private static void drawTargetHint() {
        // Only a live target that is not itself active and is not of kind 5, 3 or 11 gets an
        // arrow.
        if ( ( targetSprite != null ) && ( targetSprite.active != true ) && targetSprite.kind != 5 && targetSprite.kind != 3 && targetSprite.kind != 11 && targetSprite.isActive() ) {
            // scrollX + 64 is the middle of the 128-pixel-wide view.
            int x = scrollX + 64;
            int from = targetSprite.stats[ 0 ] >> 4;

            boolean shouldNegate = true;

            if ( x > from ) {
                int tmp = x;
                x = from;
                from = tmp;
                shouldNegate = false;
            }

            // Same shortest-path test as computeDistance, keeping only the sign.
            if ( from - x < ( mapWidth - from ) + x )
                shouldNegate = !shouldNegate;

            // Flags are cleared so no leftover flags affect how the arrow is drawn.
            cursorSprite.flags = 0;

            // A negative direction draws animation 2 at the left edge x 2; otherwise animation 3
            // is drawn at the right edge x 126.
            if ( shouldNegate ) {
                cursorSprite.setAnim( 2 );
                cursorSprite.setPosition( 2, 50 );
            }
            else {
                cursorSprite.setAnim( 3 );
                cursorSprite.setPosition( 126, 50 );
            }

            cursorSprite.draw( screenGraphics );
        }
    }

    private static void performAttack() {
        lastFrame = frameTick;
        lastFireFrame = frameTick;
        // Range budget is the number of targets one shot may spend: weapons 0 and 3 get 1, weapon
        // 1 gets 3 and weapon 2 gets 2.
        int range = currentWeapon != 0 && currentWeapon != 3 ? ( currentWeapon == 1 ? 3 : 2 ) : 1;

        // Sound id per weapon: 5 for weapons 0 and 3, -2 for weapon 1 and 4 for weapon 2.
        int anim = currentWeapon == 0 ? 5 : ( currentWeapon == 3 ? 5 : ( currentWeapon == 1 ? -2 :
                ( currentWeapon == 2 ? 4 : -1 ) ) );

        playSound( anim );
        actionPending2 = currentWeapon == 2 ? false : true;

        // The loop starts at the current weapon, but that weapon has just failed this test, so the
        // first real candidate is the next one. From weapon 2 the order is 3, 0, 1, wrapping
        // through % 4. If no enabled weapon has ammo, currentWeapon is left unchanged.
        if ( --ammoCounts[ currentWeapon ] <= 0 && weaponAmmo[ currentWeapon ] <= 0 ) // no ammo at all -> switch to next weapon
        {
            for ( int i = currentWeapon; i < currentWeapon + 4; ++i ) {
                if ( ( ammoCounts[ ( i ) % 4 ] > 0 || weaponAmmo[ ( i ) % 4 ] > 0 ) && ( activeMask & ( 1 << ( i ) % 4 ) ) != 0 ) {
                    currentWeapon = ( i ) % 4;
                    weaponChanged = true;
                    awaitingConfirm = false;
                    buttonFlags = 0;
                    boolean wasFacingLeft = facingLeft;
                    // awaitingConfirm was cleared on the line before, so facingLeft ends up true
                    // exactly when the new weapon is 3.
                    facingLeft = currentWeapon == 3 && !awaitingConfirm;
                    if ( wasFacingLeft != facingLeft )
                        blinkTimer = 48;
                    dirtyFlags |= 1;
                    break;
                }
            }
        }

        dirtyFlags |= 4;
        collectTargets( player.posX, player.posY, enemyLanes[ currentWeapon ] );

        boolean hit = false;

        // Each tryAttack returns the budget left after that actor, and the walk stops once it is
        // zero or less. hit is set before the call, so the actor that uses up the budget still
        // counts.
        for ( int j = 0; j < actorCount; j++ ) {
            if ( actors[ j ].isCombatant() )
                hit = true;

            if ( ( range = actors[ j ].tryAttack( player.posX, player.posY, range, enemyLanes[ currentWeapon ] ) ) <= 0 )
                break;
        }

        // combo grows only when no visited actor was a combatant.
        if ( !hit )
            combo++;

        // Frames to wait before the next shot for each weapon; an unknown weapon keeps the
        // previous delay.
        switch ( currentWeapon ) {
            case 0:
                attackDelay = 2;
                break;

            case 1:
                attackDelay = 5;
                break;

            case 2:
                attackDelay = 1;
                break;

            case 3:
                attackDelay = 10;
                break;

            default:
                break;
        }

        fireCount++;
    }

    private static void performSpecialAttack() {
        lastFrame = frameTick;
        lastFireFrame = frameTick;
        // A fixed budget of two targets, whatever the weapon.
        int range = 2;

        actionPending2 = false;

        --ammoCounts[ currentWeapon ];
        dirtyFlags |= 4;

        // Collect potential targets for this attack
        collectTargets( lineOffsetX + lineSpanX, lineOffsetY + lineSpanY - 26, enemyLanes[ currentWeapon ] );

        boolean hit = false;

        // Clearing alarmed and aiming here assumes activeEntity is set whenever targets exist,
        // since stats[6] is written without a null check.
        if ( actorCount > 0 ) {
            alarmed = false;
            canPassMiddle = true;
            aiming = false;
            activeEntity.stats[ 6 ] = 28;

            for ( int j = 0; j < actorCount; j++ ) {
                if ( actors[ j ].isCombatant() )
                    hit = true;
                // Each visited actor takes 2 off the charge while it is positive.
                cooldown -= cooldown <= 0 ? 0 : 2;
                if ( ( range = actors[ j ].tryAttack( lineOffsetX + lineSpanX, lineOffsetY + lineSpanY - 26, range, enemyLanes[ currentWeapon ] ) ) <= 0 )
                    break;
            }
        }
        else if ( levelDone ) {
            if ( activeEntity != null ) {
                // With no targets, the side test uses a zero-size box made of the aim point
                // repeated twice.
                BattleUnit.updateSideOfPlayer( new short[] { ( short ) ( lineOffsetX + lineSpanX ),
                        ( short ) ( lineOffsetY + lineSpanY - 26 ),
                        ( short ) ( lineOffsetX + lineSpanX ),
                        ( short ) ( lineOffsetY + lineSpanY - 26 ) },
                        activeEntity.getBounds() );
            }

            // The charge climbs 2 per call. Starting from 0 it reaches 50 after 25 calls, and the
            // 26th call completes the special: it shows message 117, spends one weaponAmmo and
            // resets the charge and level flags.
            if ( cooldown <= 48 )
                cooldown += 2;
            else {
                messageId = 117;
                setScene( 8 );
                cooldown = 0;
                charging = false;
                weaponAmmo[ currentWeapon ]--;
                awaitingConfirm = true;
                bonusTimer = enemyTypes[ currentWeapon ];
                bossHp = 0;
                levelDone = false;
                paused = false;
            }
        }

        if ( hit == false )
            combo++;

        attackDelay = 1;
        fireCount++;
    }

    // Records a pending action unless one is already queued
    public static void queueAction(boolean saveFlag, int alpha, int timer) {
        // The pending flag is always dropped, but the new values are stored only when fadeTimer is
        // negative, so a running fade keeps its own settings.
        actionPending = false;

        if (fadeTimer < 0) {
            fadeTimer = timer;
            fadeAlpha = alpha;
            hasSaved = saveFlag;
        }
    }

    // Current mode, or the last menu mode when none is set
    public static int getActiveWeapon() {
        // Values 11 and -1 both fall back to lastMenu.
        return difficulty != 11 && difficulty != -1 ? difficulty : lastMenu;
    }

    // Check if player has run out of ammo for all weapons
    static private boolean noAmmoLeft() {
        // Returns true when activeMask is 0 or no enabled weapon has ammo in either pool.
        for (int i = 0; i < 4; i++) {
            if ((activeMask & (1 << i)) != 0 && (weaponAmmo[i] > 0 || ammoCounts[i] > 0)) {
                return false;
            }
        }
        return true;
    }

    // Check if mode switching is allowed under current conditions
    static private boolean canSwitchMode() {
        // Switching requires that the mode is not 11, that mode 8 has a base flagged 0x400, that
        // no active units or waves remain while a target exists, and that ammoMode 8 has no extras
        // left.
        return difficulty != 11
                && (getActiveWeapon() != 8 || baseSprite != null && (baseSprite.flags & 0x400) != 0)
                && (BattleUnit.activeCount <= 0 || targetSprite == null)
                && (BattleUnit.waveCount <= 0 || targetSprite == null)
                && (ammoMode != 8 || extraCount <= 0);
    }

    private static void updateLoadingScreen() {
        drawPanel( screenGraphics, 44, 44 );

        switch ( stateIndex ) {
            case 0:
                loadSoundStreams();
                // The string table is loaded once and then reused, for as long as entry 0 of
                // levelData stays set.
                if ( levelData[ 0 ] == null ) {
                    loadResource( "/su", -1 );
                    initStringIndex( 0, enemyFrames[ 3 ], enemyFrames[ 4 ] );
                    clearResource();
                }

                Renderer.show( GloftHUN2.instance, instance, 128, 160 );
                if ( !Renderer.isReady() ) {
                    // When the renderer is not ready, every spawnTable[1] entry equal to 298 gets
                    // bit 0x20000 added.
                    for ( int i = 0; i < spawnTable[ 1 ].length; ++i )
                        if ( spawnTable[ 1 ][ i ] == 298 )
                            spawnTable[ 1 ][ i ] |= 0x20000;
                }

                getString( 0 );

                loadResource( "/s2", -1 );
                bonusTimer2 = 11;
                lastSaveTime = 0L;

                // Marks banks 11 through 17 for building in lastSaveTime.
                for ( int i = 11; i < 18; ++i )
                    lastSaveTime |= ( long ) ( 1 << i );

                // Back buffer that loadStageAssets pre-renders frames into.
                backgroundImage = Image.createImage( 143, 99 );
                backBufferGraphics = backgroundImage.getGraphics();
                createBuffer();
                stateIndex++;
                return;

            case 1:
                loadStageAssets();

                // Loads banks 11 to 15, one per call, and moves on once the counter reaches 16.
                if ( ++bonusTimer2 == 16 ) {
                    stateIndex++;
                    return;
                }
                break;

            case 2:
                // Sets this bank's bit before loading; banks 16 and 17 are handled here until the
                // counter hits 18.
                lastSaveTime |= ( long ) ( 1 << bonusTimer2 );
                loadStageAssets();

                if ( ++bonusTimer2 == 18 ) {
                    clearResource();
                    stateIndex++;
                    // Bank 17 is built by now, so its renderer can serve as the dialog panel.
                    dialogPanel = SpriteRenderer.instances[ 17 ];
                    return;
                }
                break;

            case 3:
                // Drops renderer 0, which only the intro drawing uses.
                if ( SpriteRenderer.instances[ 0 ] != null )
                    SpriteRenderer.instances[ 0 ].clearCache();

                SpriteRenderer.instances[ 0 ] = null;
                for ( int j = 0; j < 5; ++j )
                    channelOn[ j ] = true;

                buttonFlags = -1;
                bonusTimer2 = 0;
                // By Java precedence this reads as (!gameOver && lastMenu != 20) || lastMenu == 0
                // || lastMenu == -1; any other case ends the game through scene 12.
                if ( !gameOver && lastMenu != 20 || lastMenu == 0 || lastMenu == -1 ) {
                    // With no previous level and a menu other than 0, the code sets scene 2, mode
                    // 0 and track 2, then stops.
                    if ( lastLevel == -1 && lastMenu != 0 ) {
                        setModeAndTrack( 0, 2 );
                        setScene( 2 );
                        musicTrack = 2;
                        return;
                    }

                    playSound( 0 );
                    isBoss = lastMode2 == 18;
                    // hardMode is copied before lastLevel is reset, and the copy picks the pushed
                    // mode and track below.
                    boolean hard = hardMode;
                    lastLevel = -1;

                    setScene( 2 );
                    setModeAndTrack( 1, 1 );

                    if ( lastMenu == 0 && !isBoss ) {
                        // Hard play pushes mode 3 with track 1; otherwise it pushes mode 22 with
                        // track 4.
                        int first = hard ? 3 : 22;
                        int second = hard ? 1 : 4;

                        pushMode( first );
                        musicTrack = second;
                        return;
                    }
                    break;
                }

                setScene( 12 );
                gameState2 = 0;
                gameOver = true;
                // The shots fired this session are added into the running hits total.
                hits += fireCount;
                break;

            default:
                break;
        }
    }

    private static void drawIntroScreen() {
        drawPanel( screenGraphics, 44, 44 );

        if ( textRenderer != null ) {
            textRenderer.setPalette( 4 );
            textRenderer.drawString( getString( 0 ), 64, 140, 17 );
        }
        if ( SpriteRenderer.instances[ 0 ] != null )
            SpriteRenderer.instances[ 0 ].drawParts( 0, 64, 80, 0 );

        // Progress is the loading state out of 3.
        drawProgressBar( stateIndex, 3 );
    }

    private static void restartLevel() {
        // The full reset must finish before startLevel reads the level state it sets up.
        resetLevel( true );
        startLevel();
    }

    private static void resetLevel(boolean flag) {
        releaseAll();
        resetLevel2( flag );
        initLevel();
        clearKeys();
    }

    private static void loadStageAssets() {
        int id = 0;

        // Bank ranges choose the archive and the entry within it. Banks 20 and up use /s3, 18 to
        // 19 use /s4, 11 to 17 use /s2 and 5 to 10 use /s1. Lower banks use /s0 counted from bank
        // 3. For example, bank 13 loads /s2 entry 2.
        if ( bonusTimer2 >= 20 ) {
            loadResource( "/s3", ( int )( lastSaveTime >> 20 ) );
            id = bonusTimer2 - 20;
        }
        else if ( bonusTimer2 >= 18 ) {
            loadResource( "/s4", 0xFFFFFFF );
            id = bonusTimer2 - 18;
        }
        else if ( bonusTimer2 >= 11 ) {
            loadResource( "/s2", -1 );
            id = bonusTimer2 - 11;
        }
        else if ( bonusTimer2 >= 5 ) {
            loadResource( "/s1", 0xFFFFFFF );
            id = bonusTimer2 - 5;
        }
        else {
            loadResource( "/s0", ( int )( lastSaveTime >> 3 ) );
            id = bonusTimer2 - 3;
        }

        try {
            // A bank is built only when its bit in lastSaveTime is set; an unset bank just has its
            // archive opened.
            if ( ( lastSaveTime & ( 1 << bonusTimer2 ) ) != 0L ) {
                SpriteRenderer.instances[ bonusTimer2 ] = new SpriteRenderer();
                SpriteRenderer.instances[ bonusTimer2 ].loadBitmap( enemyFrames[ id ], 0, bonusTimer2 );

                SpriteRenderer.setGraphics( backBufferGraphics );
                // Every frame is drawn once into the back buffer, then drawing is pointed back at
                // the screen.
                for ( int i = 0; i < SpriteRenderer.instances[ bonusTimer2 ].frameWidths.length; ++i )
                    SpriteRenderer.instances[ bonusTimer2 ].drawFrame( i, 0, 0, 0 );

                SpriteRenderer.setGraphics( screenGraphics );
                // Banks 10 and 19 supply the backdrop, one for each layout set.
                if ( bonusTimer2 == 10 || bonusTimer2 == 19 )
                    backdrop = SpriteRenderer.instances[ bonusTimer2 ];

                releaseResourceEntry( id );
            }
        }
        catch ( Exception ex ) {
            // Failures are printed and swallowed, so the loading screens keep advancing to the
            // next bank.
            ex.printStackTrace();
        }
    }

    private static int getWeaponType() {
        // In the second layout set, modes 5, 7, 8, 9 and 10 map to 2, 0, 3, 1 and 5; every other
        // mode maps to 0.
        if ( stageConfig[ levelIndex ][ 13 ] != 2048 && stageConfig[ levelIndex ][ 13 ] != 2 &&
             difficulty != 0 ) {
            switch ( difficulty ) {
                case 5:
                    return 2;

                case 7:
                    return 0;

                case 8:
                    return 3;

                case 9:
                    return 1;

                case 10:
                    return 5;

                default:
                    return 0;
            }
        }

        // In the first layout set, modes 5, 18 and 4 give 1, mode 2 gives 2 and everything else
        // gives 0.
        if ( difficulty != 5 && difficulty != 18 && difficulty != 4 ) {
            if ( difficulty == 0 )
                return 0;
            if ( difficulty == 2 )
                return 2;
            return 0;
        }

        return 1;
    }

    private static void updateStoryPhase() {
        drawPanel( screenGraphics, 44, 44 );

        int mode;
        if ( stageConfig[ levelIndex ][ 13 ] != 2048 && stageConfig[ levelIndex ][ 13 ] != 2 &&
             difficulty != 0 )
            mode = 1;
        else
            mode = 0;

        switch ( stateIndex ) {
            case 0:
                stopSound();
                fireHeld2 = true;
                // Banks 3 and 4 load first, through /s0 entries 0 and 1.
                bonusTimer2 = 3;
                ++stateIndex;
                break;

            case 1:
                loadStageAssets();

                if ( ++bonusTimer2 == 5 ) {
                    clearResource();
                    stateIndex++;
                }
                break;

            case 2:
                stateIndex++;
                // Mode 0 then loads banks 5 to 10 from /s1. Mode 1 starts at bank 18 and runs to
                // 23, taking /s4 for 18 and 19 and /s3 for the rest.
                bonusTimer2 = mode * 13 + 5;
                break;

            case 3:
                loadStageAssets();

                if ( ++bonusTimer2 == mode * 13 + 11 ) {
                    clearResource();
                    resetLevel( true );
                    clearKeys();
                    stateIndex++;
                }
                break;

            case 4:
                // Runs on each call in state 4; startLevel ends by switching to scene 8.
                startLevel();
                break;

            default:
                break;
        }

        // Counts calls; drawIntroOverlay shows this value as progress out of 10.
        ++buttonFlags;
        clearKeys();
    }

    private static void startLevel() {

        fireHeld2 = true;

        eventCycle = 0;
        eventStart = 0;
        turnState = 0;
        turnPhase = 0;
        if ( stageConfig[ levelIndex ][ 13 ] == 2048 ||
             stageConfig[ levelIndex ][ 13 ] == 2 || difficulty == 0 )
            playSound( -2 );
        else
            playSound( -2 );

        // The HP cap is 9 in hardMode2 and 7 otherwise.
        hpLimit = hardMode2 ? 9 : 7;

        switch ( difficulty ) {
            case 0:
                messageId = 47;
                startWave( 0 );
                break;

            case 1:
                messageId = 85;
                break;

            case 2:
                messageId = 94;
                break;

            case 3:
                messageId = 96;
                break;

            case 4:
                messageId = 115;
                // Column 11 of the stage row overrides the mode 4 message: 3 gives 111 and 5 gives
                // 113.
                if ( stageConfig[ levelIndex ][ 11 ] == 3 )
                    messageId = 111;
                else if ( stageConfig[ levelIndex ][ 11 ] == 5 )
                    messageId = 113;
                break;

            case 5:
                // Levels 6 to 11 use message 121, and all other levels use 120.
                if ( ( levelIndex / 6 ) == 1 )
                    messageId = 121;
                else
                    messageId = 120;
                break;

            case 6:
                messageId = 88;
                break;

            case 7:
                messageId = 124;
                break;

            case 8:
                messageId = 127;
                break;

            case 9:
                messageId = 137;
                break;

            case 10:
                messageId = 134;
                break;

            case 12:
                messageId = 143;
                break;

            case 18:
                startWave( 70 );
                setScene( 7 );
                messageId = -1;
                break;

            case 20:
                setScene( 9 );
                messageId = -1;
                break;

            default:
                messageId = -1;
                break;
        }

        // Scene 8 is always set last, after any scene chosen inside the switch.
        setScene( 8 );
    }

    private static void drawIntroOverlay() {
        screenGraphics.setColor( 0 );
        screenGraphics.fillRect( 0, 0, 128, 160 );

        switch ( stateIndex ) {
            // State 4 leaves the screen blank.
            case 4:
                return;

            default:
                textRenderer.setPalette( 0 );
                textRenderer.drawString( getString( 0 ), 64, 140, 17 );

                drawProgressBar( buttonFlags, 10 );
                return;
        }
    }

    private static void drawProgressBar(int value, int max) {
        screenGraphics.setColor( -16777216 );
        screenGraphics.drawRect( 10, 150, 108, 5 );
        screenGraphics.setColor( 7913552 );
        // Fill width scales 104 pixels by value/max; for example, 5 of 10 fills 52 pixels.
        screenGraphics.fillRect( 12, 152, ( 104 * value ) / max, 2 );
    }

    private static void initLevel() {
        // Modes 5, 4 and 2 skip creating the buffer.
        if ( difficulty != 5 && difficulty != 4 && difficulty != 2 )
            createBuffer();

        initPlayer();

        centerX = 64;
        centerY = 78;
        bufferX = 0;
        bufferY = 0;

        cursor = new BattleUnit( 1, -1, 13, 156 );
        firstRun = true;

        worldWidth = 1024;
        worldHeight = 1248;

        cursorSprite = new BattleUnit( 0, 13, 0, 0 );
        cursor.flags |= 4;

        // The cursor gets a fresh 25-entry stat block in place of whatever its constructor set.
        cursor.stats = new short[ 25 ];

        // The bonus actor is created only when ammoMode has bit 4 set, outside modes 5 and 18.
        if ( ( ammoMode & 4 ) != 0 && difficulty != 5 && difficulty != 18 ) {
            short[] data = { ( short ) 65535,
                             ( short ) 65535,
                             ( short ) 108,
                             ( short ) 200,
                             ( short ) 11,
                             ( short ) 65535,
                             ( short ) 0,
                             ( short ) 65535,
                             ( short ) 65535,
                             ( short ) 0,
                             ( short ) 7,
                             ( short ) 3
            };
            bonusActor = new BattleUnit( data );
        }

        loadResource( "/l", -1 );

        // The second layout set reads its data from entry 22 on; the first starts at 0.
        int baseIndex = stageConfig[ levelIndex ][ 13 ] == 2048 ||
                        stageConfig[ levelIndex ][ 13 ] == 2 || difficulty == 0 ?
                                0 : 22;

        // Sizes are stored as unsigned bytes, so they range from 0 to 255.
        mapWidth2 = enemyFrames[ baseIndex ][ 0 ] & 255;
        mapHeight = enemyFrames[ baseIndex ][ 1 ] & 255;
        mapData = enemyFrames[ baseIndex + 1 ];
        packedSprites = enemyFrames[ baseIndex + 2 ];

        // The first layout set has 3 frame blocks and 5 layers, with layers from entry 12. The
        // second has 6 frame blocks and 2 layers, with layers from entry 25.
        int frameStart = 3;
        int layerCount = 5;
        int nextIdx = 12;
        int frameCount = 3;

        if ( stageConfig[ levelIndex ][ 13 ] != 2048 && stageConfig[ levelIndex ][ 13 ] != 2 &&
             difficulty != 0 ) {
            frameStart = 6;
            layerCount = 2;
            nextIdx = 25;
            frameCount = 6;
        }

        frameData = new byte[ 6 ][];

        for ( int i = 0; i < frameCount; ++i )
            frameData[ i ] = enemyFrames[ frameStart + i ];

        tileData = new byte[ layerCount ][];
        spawnX = new int[ layerCount ];
        spawnY = new int[ layerCount ];
        spawnType = new int[ layerCount ];

        // each layer is a size pair followed by its tile bytes; the largest layer sets the map size
        for ( int i = 0; i < layerCount; ++i ) {
            byte[] layerDims;
            // columnCount and maxTileH are not reset here. A layer larger on either axis replaces
            // both values with its own size, so a 20x10 map followed by a 15x12 layer becomes
            // 15x12.
            if ( ( ( layerDims = enemyFrames[ nextIdx++ ] )[ 0 ] & 255 ) > columnCount ||
                    ( layerDims[ 1 ] & 255 ) > maxTileH ) {
                columnCount = layerDims[ 0 ] & 255;
                maxTileH = layerDims[ 1 ] & 255;
                // The map width is 11 pixels per column, which is the value that computeDistance
                // wraps around.
                mapWidth = columnCount * 11;
                tileSpanXShift = mapWidth << 4;
            }

            spawnX[ i ] = layerDims[ 0 ] & 255;
            spawnY[ i ] = layerDims[ 1 ] & 255;
            spawnType[ i ] = spawnX[ i ] * spawnY[ i ];

            byte[] layerData = enemyFrames[ nextIdx++ ];
            tileData[ i ] = layerData;
        }

        BattleUnit.laneY[ 0 ] = 85;
        BattleUnit.laneY[ 1 ] = 98;
        BattleUnit.laneY[ 2 ] = 110;

        if ( stageConfig[ levelIndex ][ 13 ] != 2048 && stageConfig[ levelIndex ][ 13 ] != 2 &&
             difficulty != 0 ) {
            // The second layout set moves all three lanes up 15 pixels, giving 70, 83 and 95.
            BattleUnit.laneY[ 0 ] -= 15;
            BattleUnit.laneY[ 1 ] -= 15;
            BattleUnit.laneY[ 2 ] -= 15;
        }

        // currentPlay is reset before loadLevel, which receives the type chosen by getWeaponType.
        currentPlay = -1;
        loadLevel( getWeaponType() );
        facingLeft = false;

        System.gc();

        switch ( difficulty ) {
            case 2:
                scrollX = 264;
                break;

            case 8: {
                int[] ox = new int[ 4 ];
                int[] oy = new int[ 4 ];

                int bonus = randomInt( 4 );
                int min = Math.min( mapWidth2, 13 );
                int min2 = Math.min( mapHeight, 9 );

                for ( int i = 0; i < 4; ++i ) {
                    int x;
                    int y;
                    int j;

                    // retry until the spot lies more than 3 tiles away from every earlier one on some axis
                    do {
                        // The random tile ranges are 1 to min-2 horizontally and 1 to min2-1
                        // vertically, where min and min2 are the map size capped at 13 by 9.
                        x = 1 + randomInt( min - 2 );
                        y = 1 + randomInt( min2 - 1 );

                        // The loop leaves j == i only when every earlier box is more than 3 tiles
                        // away on x or on y; otherwise the do loop draws again.
                        for ( j = 0; j < i && ( Math.abs( x - ox[ j ] ) > 3 || Math.abs( y - oy[ j ] ) > 3 ); j++ ) {
                        }
                    }
                    while ( j < i );

                    ox[ i ] = x;
                    oy[ i ] = y;

                    short[] boxData = { ( short ) 65535,
                                        ( short ) i,
                                        ( short ) ( ( 0 + ( x * 11 ) ) + 5 ),
                                        ( short ) ( ( 29 + ( y * 11 ) ) + 5 ),
                                        ( short ) 65535,
                                        ( short ) 65535,
                                        ( short ) 0,
                                        ( short ) 0,
                                        ( short ) 0,
                                        ( short ) 0,
                                        ( short ) 8,
                                        ( short ) 0
                    };
                    new BattleUnit( boxData );

                    // The code expects candidate to refer to the box just constructed, since the
                    // constructed object itself is discarded.
                    candidate.alive = false;
                    candidate.stats[ 27 ] = 3;
                    candidate.stats[ 13 ] = -1;

                    // Exactly one of the four boxes, picked at random, gets flag 0x40.
                    if ( i == bonus )
                        candidate.flags |= 0x40;
                }

                break;
            }

            case 12: {
                // A coin flip places the box in the second-to-last column or in column 1.
                short column = randomInt( 100 ) < 50 ? ( short ) ( mapWidth2 - 2 ) : ( short ) 1;

                int slot = 0;

                short[] boxData = { ( short ) 65535,
                                    ( short ) 65535,
                                    ( short ) ( ( 0 + ( column * 11 ) ) + 5 ),
                                    ( short ) 45,
                                    ( short ) 21,
                                    ( short ) 65535,
                                    ( short ) 0,
                                    ( short ) 0,
                                    ( short ) 0,
                                    ( short ) 0,
                                    ( short ) 8,
                                    ( short ) 0
                };
                new BattleUnit( boxData );

                candidate.alive = true;
                short[] candidateStats = candidate.stats;

                candidate.stats[ 14 ] = 100;
                candidateStats[ 13 ] = 100;
                candidate.stats[ 27 ] = 4;

                hasBase = false;
                break;
            }

            default:
                break;
        }

        // Every enemyFrames entry needed has already been referenced above before the resource is
        // released.
        clearResource();
    }

}
