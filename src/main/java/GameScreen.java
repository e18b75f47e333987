/*
 * Runs a side-scrolling shooter on a game canvas. A thread keeps requesting repaints, and paint
 * dispatches on gameState: splash, intro, transition and stage-clear screens are drawn and timed,
 * while the play state renders the sprite layer, redraws the HUD when flagged and then advances
 * one simulation tick. Key handlers only record a pending input code and a starting ship velocity;
 * updatePlayer consumes that code once per tick. Enemies, explosions and both shot kinds live in
 * fixed-size parallel arrays used as ring buffers, with positions in fixed point and per-type
 * behaviour read from tables loaded from resources. initGame must run before play, since every
 * update and render method uses the sprites, tables and buffers it builds.
 */
import com.siemens.mp.game.ExtendedImage;
import com.siemens.mp.game.GraphicObjectManager;
import com.siemens.mp.game.Sprite;
import com.siemens.mp.game.TiledBackground;
import com.siemens.mp.game.Vibrator;
import com.siemens.mp.media.Manager;
import com.siemens.mp.media.Player;
import com.siemens.mp.media.PlayerListener;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameScreen extends Canvas implements Runnable, PlayerListener {
   private static final int KIND_NONE = 0;
   /**
    * Indexed by sound number 0 to 10 and filled in initGame; slot 4 is never given a player, and
    * playSound checks for null before starting one.
    */
   public Player[] sounds;
   private static final int KIND_1 = 1;
   private static final int KIND_2 = 2;
   private static final int KIND_3 = 3;
   private static final int KIND_4 = 4;
   private static final int KIND_5 = 5;
   private static final int KIND_6 = 6;
   private static final int KIND_7 = 7;
   private static final int KIND_8 = 8;
   /**
    * Input code set by keyPressed: 1 up, 2 down, 3 left, 4 right, 5 fire, 6 and 8 cycle the
    * weapon, 7 launches a missile. updatePlayer acts on 5 to 8 and clears it each tick, while the
    * splash and intro states read it as a key-pressed signal.
    */
   public int pendingInput = 0;
   /**
    * Set to a quarter of the speed step by keyPressed, grown by updatePlayer up to the full step
    * and zeroed on key release.
    */
   private int shipVelX;
   /**
    * Per-step velocity change for path-driven enemies, indexed as path * 8 + step and widened from
    * the first signed-byte block of the path resource.
    */
   public static int[] pathDeltaX = new int[188];
   /**
    * Same layout as pathDeltaX, taken from the second block of the path resource.
    */
   public static int[] pathDeltaY = new int[188];
   private int shipVelY;
   // ship and object positions are fixed point with 4 fractional bits
   private int shipX;
   /**
    * updatePlayer stops vertical motion once this passes 624 or drops below 1, and wall hits push
    * it 128 units (8 pixels) away from the wall.
    */
   private int shipY;
   /**
    * Last enemy slot written by spawnEnemy; the next spawn takes the following slot and wraps at
    * ENEMY_SLOTS, so setupLevel sets it to 5 to make the boss land in slot 0.
    */
   public int spawnIndex = 0;
   public int score;
   public int bonusCount;
   /**
    * The HUD strip below the play area is only repainted when this is set, and paint clears it
    * afterwards.
    */
   public boolean redrawHud = true;
   public boolean firing = false;
   private int hudTimer;
   /**
    * Read three times by loadPathData through this one buffer; afterwards it holds the third
    * block, the step durations in ticks, indexed as path * 8 + step.
    */
   public static byte[] pathData = new byte[188];
   /**
    * While set, paint draws a jittering line from the ship to laserTarget and drags that enemy
    * toward the ship each frame until its slot empties.
    */
   public boolean laserActive = false;
   private int shieldCooldown = 8;
   /**
    * paint dispatches on this value, and run keeps its repaint loop going only while it is
    * positive.
    */
   public int gameState;
   /**
    * Index 0 to 2, taken from saveData[11], into the per-ship frame, collision, speed and offset
    * tables.
    */
   private int shipType;
   /**
    * Added to the base speed of every shot spawned through spawnSpreadShot.
    */
   private int spreadLevel;
   private boolean hasTripleShot;
   private boolean hasRapid;
   private boolean hasSpecial;
   private int screenWidth;
   /**
    * Counts from 0 up to 12; while below 12 the shield sprite shows frame shieldTimer / 4, and
    * reaching 12 hides it.
    */
   private int shieldTimer;
   private int lives;
   /**
    * Extra lives taken from saveData[0] and added to the base of 3, both on reset and when the
    * lives pickup is collected.
    */
   private int livesBonus;
   /**
    * Either zero or saveData[2] plus 21, so a stored 1 becomes shot kind 22 and a stored 2 becomes
    * kind 23.
    */
   private byte bonusWeapon;
   /**
    * Shot kind used by the main gun, from saveData[1]; it also decides which of weapon slots 0 to
    * 2 is unlocked and the starting selection weaponLevel / 3.
    */
   private byte weaponLevel;
   private boolean hasLock = true;
   private boolean hasScanner = true;
   private boolean hasHomingShots = true;
   /**
    * Decremented every tick; bonus shots fire only while it is negative, after which it is set
    * back to 50.
    */
   private int bombCooldown;
   /**
    * Remaining wall bounces for kind-21 shots, shared by all of them; each bonus volley sets it to
    * 4.
    */
   private int burstCount;
   /**
    * Missile count, drawn as a single HUD digit; firing one also decrements saveData[6] so the
    * count is kept there.
    */
   private int bombs;
   private static final byte SPRITE_0 = 0;
   private static final byte SPRITE_10 = 10;
   private static final byte SPRITE_11 = 11;
   private static final byte SPRITE_12 = 12;
   private static final byte SPRITE_13 = 13;
   public LevelData level = new LevelData();
   private static final byte SPRITE_15 = 15;
   private static final byte SPRITE_19 = 19;
   private static final byte SPRITE_20 = 20;
   private static final byte SPRITE_21 = 21;
   private static final byte SPRITE_22 = 22;
   private static final byte SPRITE_23 = 23;
   /**
    * Per shot-kind tables of 25 entries each, filled in declaration order by loadShotData and used
    * by both player and enemy shots.
    */
   private static byte[] shotDamage = new byte[25];
   private static byte[] shotWaveVolume = new byte[25];
   private static byte[] shotWaveStep = new byte[25];
   private static byte[] shotSpeed = new byte[25];
   private static byte[] shotFrameStart = new byte[25];
   private static byte[] shotFrameEnd = new byte[25];
   private static byte[] shotAnimType = new byte[25];
   private static byte[] shotHitX = new byte[25];
   private static byte[] shotHitY = new byte[25];
   private static byte[] shotHitWidth = new byte[25];
   private static byte[] shotHitHeight = new byte[25];
   /**
    * Muzzle flare frame ranges, indexed by a shot kind's shotAnimType value.
    */
   private static final byte[] flareStartFrames = new byte[]{0, 0, 8, 12, 11};
   private static final byte[] flareEndFrames = new byte[]{0, 7, 10, 14, 14};
   private static final byte ENEMY_KIND_0 = 0;
   private static final byte ENEMY_KIND_1 = 1;
   private static final byte ENEMY_KIND_2 = 2;
   private static final byte ENEMY_KIND_13 = 13;
   private static final byte ENEMY_KIND_14 = 14;
   private static final byte ENEMY_KIND_15 = 15;
   private static final byte ENEMY_KIND_16 = 16;
   private static final byte ENEMY_KIND_17 = 17;
   private static final byte ENEMY_KIND_26 = 26;
   private static final byte ENEMY_KIND_27 = 27;
   private static final byte ENEMY_KIND_28 = 28;
   private static final byte ENEMY_KIND_29 = 29;
   private static final byte ENEMY_KIND_30 = 30;
   private static final byte ENEMY_KIND_31 = 31;
   /**
    * Score for each of the 31 base enemy types. Types above 2 score when destroyed in damageEnemy,
    * and type 1 scores its 500 on contact with the ship instead.
    */
   private static final int[] pointsTable = new int[]{0, 500, 0, 10, 50, 25, 40, 20, 5, 20, 30, 100, 20, 10, 20, 20, 25, 25, 35, 40, 30, 80, 20, 35, 10, 10, 500, 700, 1000, 200, 800};
   /**
    * Fixed-point offset from an enemy's position to where its shots appear; enemyOffsetY also
    * shifts the height that chasing enemies steer toward.
    */
   private static final int[] enemyOffsetX = new int[]{0, 0, 0, 0, -128, 192, -64, -16, 0, 0, 192, 0, 0, 0, 192, 192, 64, 64, 192, 64, 0, 0, 0, 0, 0, 0, -48, -48, 0, 0, 0};
   private static final int[] enemyOffsetY = new int[]{0, 0, 0, 0, 0, 64, 64, 64, 0, 0, 0, 0, 0, 0, 64, -64, 0, 0, 16, 0, 0, 112, 0, -48, 0, 0, 0, 0, 128, 48, 0};
   /**
    * Leftward speed given at spawn to enemies whose movement kind is not 1 or 2; those two kinds
    * start at rest.
    */
   private static final int[] enemySpeed = new int[]{0, 8, 8, 8, 2, 8, 16, 2, 16, 16, 16, 16, 16, 40, 8, 8, 8, 8, 16, 16, 8, 4, 32, 8, 8, 8, 3, 6, 4, 4, 2};
   private Random random = new Random();
   /**
    * Pool sizes. Every pool is a ring buffer, and a new spawn takes the next slot whether or not
    * that slot is in use.
    */
   private static final int ENEMY_SLOTS = 6;
   private static final int EXPLOSION_COUNT = 3;
   private static final int ENEMY_SHOT_COUNT = 6;
   private static final int PLAYER_SHOT_COUNT = 8;
   /**
    * Cleared when the ship is destroyed; keyPressed and keyReleased then ignore movement and fire
    * keys.
    */
   public boolean playerAlive = true;
   /**
    * Flips every tick, so explosions advance one frame on every other tick and the lock box blinks
    * at that rate.
    */
   public boolean explosionPhase = true;
   private Sprite[] explosions;
   private int[] explosionTimers;
   private Sprite[] enemies;
   private int[] enemyX;
   private int[] enemyY;
   private int[] enemyType;
   private int[] enemyVelX;
   private int[] enemyVelY;
   private int[] enemyHealth;
   /**
    * Fire countdown per enemy, held in a byte and started from the type's enemyCooldown value. A
    * table value of -126 means the enemy never fires; otherwise the shot goes off when the count
    * reaches -125.
    */
   private byte[] enemyAnimTimer;
   /**
    * Current step, 0 to 6, within the enemy's 8-entry path record; after step 6 it returns to step
    * 2.
    */
   private byte[] enemyPathStep;
   private int[] enemyPathIndex;
   private byte[] enemyPathTimer;
   /**
    * -1 for a free-moving enemy, or the slot of the enemy it is attached to, in which case enemyX
    * and enemyY hold an offset from that leader.
    */
   private byte[] enemyLeader;
   /**
    * Screen shake offsets in pixels, alternated and decayed by renderFrame.
    */
   private int shakeX = 0;
   private int shakeY = 0;
   /**
    * Per enemy-type tables of 31 entries, read in declaration order by loadEnemyData. enemyKind
    * selects movement: 0 keeps a constant velocity, 1 and 2 follow path data (2 also dodges while
    * the player fires), and above 2 chase the ship (4 also dodges).
    */
   private static final byte[] enemyKind = new byte[31];
   private static final byte[] enemyFiresFlag = new byte[31];
   private static final byte[] enemyBulletType = new byte[31];
   private static final byte[] enemyContactDamage = new byte[31];
   private static final byte[] enemyShotId = new byte[31];
   private static final byte[] enemyCooldown = new byte[31];
   /**
    * Despite the name, spawnEnemy uses this table as the enemy's starting health.
    */
   private static final byte[] enemyPoints = new byte[31];
   private static final byte[] enemyDropType = new byte[31];
   private static final byte[] enemyIdleFrame = new byte[31];
   private static final byte[] enemyLastFrame = new byte[31];
   private static final byte[] enemyHitFrameLeft = new byte[31];
   private static final byte[] enemyHitFrameRight = new byte[31];
   private static final byte[] enemyHitX = new byte[31];
   private static final byte[] enemyHitY = new byte[31];
   private static final byte[] enemyHitWidth = new byte[31];
   private static final byte[] enemyHitHeight = new byte[31];
   /**
    * Type, 1 or 2, of the follow-up enemy to spawn when slot extraOwner is destroyed; only one
    * pending follow-up is tracked at a time.
    */
   private byte extraType = 0;
   private int extraOwner = 0;
   /**
    * Tick countdown reused by several states: splash length, the delay between death and game
    * over, and the stage-clear wait. resetLevelState sets it to -1 to mean idle.
    */
   public int stateTimer = 100;
   /**
    * Set to null at the end of initGame, once every sprite has taken its data from it.
    */
   public ResourceLoader loader = new ResourceLoader();
   public boolean loading = true;
   /**
    * Horizontal progress of the transition wipe; paint also borrows it as the x cursor while
    * drawing score digits.
    */
   public int transitionStep;
   public int transitionY;
   private int bgScrollX;
   private int bgScrollY;
   private int canvasWidth;
   private int canvasHeight;
   /**
    * The missile starts with X velocity -16 and gains 1 per tick. Once past x 1360 (85 pixels) it
    * damages every occupied enemy slot and clears all enemy shots.
    */
   public Sprite missile;
   private int missileX;
   private int missileY;
   private int missileVelX;
   private int missileVelY;
   public Sprite[] playerShots;
   private int[] shotType;
   private int[] shotX;
   private int[] shotY;
   private int[] shotVelX;
   private int[] shotVelY;
   /**
    * One wave generator per player shot, enabled only for shot kinds whose wave volume is above
    * zero.
    */
   private SineWave[] shotPaths;
   public Sprite[] enemyShots;
   private int[] enemyShotType;
   private int[] enemyShotX;
   private int[] enemyShotY;
   private int[] enemyShotVelX;
   private int[] enemyShotVelY;
   private Sprite weaponIcon;
   /**
    * Counts up to 56. From 49 to 55 the icon's y follows the timer, so it slides down one pixel
    * per tick, and at 56 it is hidden.
    */
   private int weaponIconTimer;
   /**
    * Six selectable weapons: 0 to 2 are the main-gun bands chosen from weaponLevel, and 3 to 5 are
    * unlocked by saveData[8] to saveData[10]. The cycle keys skip locked entries.
    */
   private boolean[] weaponUnlocked = new boolean[]{false, false, false, false, false, false};
   private byte weaponSelect;
   /**
    * Counts down each tick, and the next script entry runs when it reaches -125, so a delay value
    * d waits d + 125 ticks.
    */
   public int scriptDelay;
   public int explosionIndex = 0;
   public int playerShotIndex = 0;
   public int enemyShotIndex = 0;
   private boolean bossDefeated = false;
   private boolean bossApproach = false;
   private boolean bossActive = false;
   public boolean paused = false;
   /**
    * Scroll accumulators. bgTiles moves by worldScrollA / 16, a quarter unit per tick, and
    * farTiles by worldScrollB / 16, half a unit per tick. worldScrollB also offsets every
    * collision-map lookup.
    */
   private int worldScrollA = 0;
   private int worldScrollB = 0;
   public int nextState;
   /**
    * Frame ranges for explosion types 1 to 3; index 0 is never used by an active explosion.
    */
   private static final byte[] explosionStartFrames = new byte[]{0, 0, 3, 14};
   private static final byte[] explosionEndFrames = new byte[]{0, 2, 13, 22};
   /**
    * Per ship-type frames: idle, tilted while moving up, and tilted while moving down.
    */
   private static final byte[] shipIdleFrame = new byte[]{0, 3, 6};
   private static final byte[] shipLeftFrame = new byte[]{1, 4, 7};
   private static final byte[] shipRightFrame = new byte[]{2, 5, 8};
   /**
    * Per ship-type collision rectangles in pixels, applied to the ship in resetLevelState.
    */
   private static final byte[] collisionX = new byte[]{1, 3, 3};
   private static final byte[] collisionY = new byte[]{5, 3, 3};
   private static final byte[] collisionWidth = new byte[]{18, 16, 16};
   private static final byte[] collisionHeight = new byte[]{7, 8, 8};
   public byte currentAnim;
   /**
    * Gun muzzle offsets in pixels for each ship type; entry 3 is the second gun, used only by ship
    * type 2.
    */
   private int[] shipOffsetX = new int[]{21, 23, 23, 14};
   private int[] shipOffsetY = new int[]{4, 3, -1, 4};
   /**
    * Engine sprite offsets in pixels from the ship, one entry per ship type.
    */
   private int[] engineOffsetX = new int[]{-8, 8, -8};
   private int[] engineOffsetY = new int[]{5, 8, 2};
   /**
    * Twelve persistent bytes: 0 extra lives, 1 weapon level, 2 bonus weapon, 3 lock flag, 4
    * scanner flag, 5 spread, 6 bombs, 7 homing flag, 8 to 10 extra weapon flags, 11 ship type.
    */
   public byte[] saveData = new byte[12];
   /**
    * Fixed-point bounds of the active area. Enemies outside them are removed, or wrapped to the
    * opposite edge during a boss fight; 1632 is 102 pixels.
    */
   private static final int MAX_X = 1632;
   private static final int MAX_Y = 880;
   private static final int MIN_Y = -260;
   private static final int MIN_X = -388;
   /**
    * Top ship speed per ship type in fixed point. A key press starts at a quarter of it and
    * updatePlayer adds another quarter per tick, so step 24 runs 6, 12, 18, 24.
    */
   private static final int[] playerSpeedStep = new int[]{24, 32, 40};
   private static galaxyHero app;
   private Image[] digitImages = new Image[10];
   public byte clearColor = 0;
   /**
    * Loaded at construction, before initGame; loadImage returns null if the resource cannot be
    * read.
    */
   public Image bossImage = this.loadImage("boss");
   public Image liveImage = this.loadImage("live");
   public Image statusImage = this.loadImage("status");
   private Font font;
   private GraphicObjectManager spriteLayer;
   private GraphicObjectManager titleLayer;
   /**
    * Play-area buffer of 104x56. backBuffer is the 104x64 full-screen buffer used by the non-play
    * states.
    */
   private ExtendedImage frameBuffer;
   private ExtendedImage backBuffer;
   private TiledBackground bgTiles;
   private TiledBackground farTiles;
   public Sprite titleSprite;
   public Sprite ship;
   public Sprite muzzleFlare;
   public Sprite muzzleFlare2;
   public Sprite engine;
   public Sprite shield;
   private int hudTarget = -1;
   private int laserTarget = -1;
   /**
    * Slot highlighted by a blinking box; paint resets it to -1 once that slot becomes empty.
    */
   private int lockedEnemy = -1;

   /**
    * Stores the app in the static field, measures the canvas with 10 pixels taken off the height
    * for the HUD, and starts in the first splash state. All sprite and data setup is left to
    * initGame.
    */
   public GameScreen(galaxyHero app) {
      GameScreen.app = app;
      this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
      this.canvasWidth = this.getWidth();
      this.canvasHeight = this.getHeight() - 10;
      this.score = 0;
      this.bonusCount = 0;
      this.redrawHud = true;
      this.firing = false;
      this.gameState = galaxyHero.STATE_SPLASH_1;
   }

   /**
    * Listener hook registered on every sound player; all events are ignored.
    */
   public void playerUpdate(Player player, String event, Object data) {
   }

   /**
    * Loads /r/<name>.png without scaling. On IOException it returns null, so a missing image only
    * shows up later, where it is drawn.
    */
   public Image loadImage(String resourcePath) {
      Image carrierImage = null;
      try {
         carrierImage = com.siemens.mp.ui.Image.createImageWithoutScaling("/r/" + resourcePath + ".png");
      } catch (IOException e) {
      }

      return carrierImage;
   }

   /**
    * Reads the 16 enemy tables back to back, 31 bytes each, so the resource must hold them in
    * exactly this order. Any failure is swallowed and leaves the unread tables as they were, which
    * is zero on a first load.
    */
   public void loadEnemyData() {
      try {
         DataInputStream stream = Connector.openDataInputStream("resource:r\\enemys.edt");
         stream.readFully(enemyKind);
         stream.readFully(enemyFiresFlag);
         stream.readFully(enemyBulletType);
         stream.readFully(enemyContactDamage);
         stream.readFully(enemyShotId);
         stream.readFully(enemyCooldown);
         stream.readFully(enemyPoints);
         stream.readFully(enemyDropType);
         stream.readFully(enemyIdleFrame);
         stream.readFully(enemyLastFrame);
         stream.readFully(enemyHitFrameLeft);
         stream.readFully(enemyHitFrameRight);
         stream.readFully(enemyHitX);
         stream.readFully(enemyHitY);
         stream.readFully(enemyHitWidth);
         stream.readFully(enemyHitHeight);
         stream.close();
      } catch (Exception e) {
      }

   }

   /**
    * Reads the 11 shot tables of 25 bytes each, in declaration order; any error is swallowed in
    * the same way as in loadEnemyData.
    */
   public void loadShotData() {
      try {
         DataInputStream stream = Connector.openDataInputStream("resource:r\\shots.sdt");
         stream.readFully(shotDamage);
         stream.readFully(shotWaveVolume);
         stream.readFully(shotWaveStep);
         stream.readFully(shotSpeed);
         stream.readFully(shotFrameStart);
         stream.readFully(shotFrameEnd);
         stream.readFully(shotAnimType);
         stream.readFully(shotHitX);
         stream.readFully(shotHitY);
         stream.readFully(shotHitWidth);
         stream.readFully(shotHitHeight);
         stream.close();
      } catch (Exception e) {
      }

   }

   /**
    * Reads three 188-byte blocks through the one pathData buffer. The first two are copied out as
    * signed X and Y deltas (-128 to 127), and the third stays in pathData as step durations, so
    * the order of the reads matters.
    */
   public void loadPathData() {
      try {
         DataInputStream pathStream = Connector.openDataInputStream("resource:r\\paths.pdt");
         pathStream.readFully(pathData);

         for(int i = 0; i < pathData.length; ++i) {
            pathDeltaX[i] = pathData[i];
         }

         pathStream.readFully(pathData);

         for(int i = 0; i < pathData.length; ++i) {
            pathDeltaY[i] = pathData[i];
         }

         pathStream.readFully(pathData);
         pathStream.close();
      } catch (Exception e) {
      }

   }

   /**
    * Builds everything play needs: title sprite and buffers, digit images, the three data tables,
    * the resource archive, tile layers, sprites and all pools. It then registers them, resets the
    * game, loads the level and creates sounds. The loader is released only after every sprite has
    * taken its data, and the repeated gc calls free memory between large allocations.
    */
   public void initGame() {
      this.loading = false;
      // The title screen is a single 104x64 frame taken from the app's background data.
      this.titleSprite = new Sprite(app.backgroundData, 0, 104, 64, app.backgroundData, 0, 1);
      this.titleSprite.setVisible(true);
      this.titleSprite.setPosition(0, 0);
      this.titleSprite.setFrame(0);
      this.backBuffer = new ExtendedImage(Image.createImage(104, 64));
      this.titleLayer = new GraphicObjectManager();
      this.titleLayer.addObject(this.titleSprite);

      for(int i = 0; i < 10; ++i) {
         this.digitImages[i] = this.loadImage("i" + i);
      }

      this.spriteLayer = new GraphicObjectManager();
      this.loadPathData();
      this.loadShotData();
      this.loadEnemyData();
      this.frameBuffer = new ExtendedImage(Image.createImage(104, 56));
      Runtime.getRuntime().gc();
      this.level.levelIndex = 1;
      Runtime.getRuntime().gc();
      Runtime.getRuntime().gc();
      this.loader.load("res-head.bin", "res.bin");
      // Both tile layers share the tile graphics but use different level maps: tileData for
      // bgTiles and objectData for farTiles. objectData is also the map the wall checks read.
      this.bgTiles = new TiledBackground(this.loader.getData("bgr.bin"), this.loader.getData("bgr.mask"), this.level.tileData, this.level.tileMapWidth, 7);
      this.farTiles = new TiledBackground(this.loader.getData("bgr.bin"), this.loader.getData("bgr.mask"), this.level.objectData, this.level.objectMapWidth, 7);
      Runtime.getRuntime().gc();
      this.ship = new Sprite(this.loader.getData("ship.bin"), 0, 24, 16, this.loader.getData("ship.mask"), 0, 9);
      Runtime.getRuntime().gc();
      this.muzzleFlare = new Sprite(this.loader.getData("flare.bin"), 0, 24, 16, this.loader.getData("flare.mask"), 0, 15);
      this.muzzleFlare2 = new Sprite(this.loader.getData("flare.bin"), 0, 24, 16, this.loader.getData("flare.mask"), 0, 15);
      this.missile = new Sprite(this.loader.getData("shot.bin"), 0, 16, 16, this.loader.getData("shot.mask"), 0, 45);
      this.engine = new Sprite(this.loader.getData("engine.bin"), 0, 8, 8, this.loader.getData("engine.mask"), 0, 4);
      this.shield = new Sprite(this.loader.getData("shield.bin"), 0, 8, 16, this.loader.getData("shield.mask"), 0, 3);
      this.weaponIcon = new Sprite(this.loader.getData("weapon.bin"), 0, 16, 8, this.loader.getData("weapon.mask"), 0, 7);
      Runtime.getRuntime().gc();
      // Enemy state is held as parallel arrays, all indexed by the same slot number.
      this.enemyX = new int[ENEMY_SLOTS];
      this.enemyY = new int[ENEMY_SLOTS];
      this.enemyType = new int[ENEMY_SLOTS];
      this.enemies = new Sprite[ENEMY_SLOTS];
      this.enemyVelX = new int[ENEMY_SLOTS];
      this.enemyVelY = new int[ENEMY_SLOTS];
      this.enemyHealth = new int[ENEMY_SLOTS];
      this.enemyPathIndex = new int[ENEMY_SLOTS];
      this.enemyPathTimer = new byte[ENEMY_SLOTS];
      this.enemyPathStep = new byte[ENEMY_SLOTS];
      this.enemyAnimTimer = new byte[ENEMY_SLOTS];
      this.enemyLeader = new byte[ENEMY_SLOTS];

      // Every enemy slot gets its own sprite over the full 65-frame sheet, so any slot can show
      // any type.
      for(int i = 0; i < ENEMY_SLOTS; ++i) {
         this.enemies[i] = new Sprite(this.loader.getData("enemy.bin"), 0, 24, 16, this.loader.getData("enemy.mask"), 0, 65);
      }

      Runtime.getRuntime().gc();
      this.explosionTimers = new int[EXPLOSION_COUNT];
      this.explosions = new Sprite[EXPLOSION_COUNT];

      for(int i = 0; i < EXPLOSION_COUNT; ++i) {
         this.explosions[i] = new Sprite(this.loader.getData("explo.bin"), 0, 24, 24, this.loader.getData("explo.mask"), 0, 23);
      }

      this.shotVelX = new int[PLAYER_SHOT_COUNT];
      this.shotVelY = new int[PLAYER_SHOT_COUNT];
      this.shotType = new int[PLAYER_SHOT_COUNT];
      this.playerShots = new Sprite[PLAYER_SHOT_COUNT];
      this.shotPaths = new SineWave[PLAYER_SHOT_COUNT];
      this.shotX = new int[PLAYER_SHOT_COUNT];
      this.shotY = new int[PLAYER_SHOT_COUNT];

      // Each player shot gets its own sprite and wave generator, so wave offsets of different
      // shots do not interfere.
      for(int i = 0; i < PLAYER_SHOT_COUNT; ++i) {
         this.shotType[i] = 0;
         this.playerShots[i] = new Sprite(this.loader.getData("shot.bin"), 0, 16, 16, this.loader.getData("shot.mask"), 0, 45);
         this.shotPaths[i] = new SineWave(9, 16, false);
      }

      Runtime.getRuntime().gc();
      Runtime.getRuntime().gc();
      this.enemyShotVelX = new int[ENEMY_SHOT_COUNT];
      this.enemyShotVelY = new int[ENEMY_SHOT_COUNT];
      this.enemyShotType = new int[ENEMY_SHOT_COUNT];
      this.enemyShots = new Sprite[ENEMY_SHOT_COUNT];
      this.enemyShotX = new int[ENEMY_SHOT_COUNT];
      this.enemyShotY = new int[ENEMY_SHOT_COUNT];

      for(int i = 0; i < ENEMY_SHOT_COUNT; ++i) {
         this.enemyShots[i] = new Sprite(this.loader.getData("shot.bin"), 0, 16, 16, this.loader.getData("shot.mask"), 0, 45);
      }

      Runtime.getRuntime().gc();
      // Sprites must be registered before resetGame, which toggles their visibility, and before
      // renderFrame paints the layer.
      this.addSpritesToLayer();
      this.resetGame();
      app.loadPosition();
      Runtime.getRuntime().gc();
      this.level.loadLevel();
      // Applied again after app.loadPosition, so whatever saveData holds at that point takes
      // effect.
      this.loadSaveData();
      this.loader = null;
      Runtime.getRuntime().gc();
      // Eleven player slots; creation stops at the first failure, leaving the remaining slots
      // null, which playSound tolerates.
      this.sounds = new Player[11];

      int i;
      try {
         // sound 4 has no player
         for(i = 0; i < 11; ++i) {
            // Indexes 5 to 10 use .si3 files and 0 to 3 use .wav files.
            if (i >= 5) {
               this.sounds[i] = Manager.createPlayer("file://sfx" + i + ".si3");
            } else if (i != 4) {
               this.sounds[i] = Manager.createPlayer("file://sfx" + i + ".wav");
            }

            if (i != 4) {
               this.sounds[i].addPlayerListener(this);
            }

            System.gc();
         }

         // Sound 8, started when a scanner target spawns, is set to loop 16 times.
         this.sounds[8].setLoopCount(16);
      } catch (Exception e) {
      }

      Runtime.getRuntime().gc();
   }

   /**
    * Registers both tile layers and every sprite with spriteLayer in a fixed sequence; renderFrame
    * paints only what is registered here, so a new sprite must be added here to appear.
    */
   public void addSpritesToLayer() {
      this.spriteLayer.addObject(this.bgTiles);

      int i;
      for(i = 0; i < ENEMY_SLOTS; ++i) {
         this.spriteLayer.addObject(this.enemies[i]);
      }

      for(i = 0; i < PLAYER_SHOT_COUNT; ++i) {
         this.spriteLayer.addObject(this.playerShots[i]);
      }

      this.spriteLayer.addObject(this.ship);
      this.spriteLayer.addObject(this.engine);
      this.spriteLayer.addObject(this.muzzleFlare);
      this.spriteLayer.addObject(this.muzzleFlare2);
      this.spriteLayer.addObject(this.shield);
      this.spriteLayer.addObject(this.farTiles);
      this.spriteLayer.addObject(this.missile);

      for(i = 0; i < ENEMY_SHOT_COUNT; ++i) {
         this.spriteLayer.addObject(this.enemyShots[i]);
      }

      for(i = 0; i < EXPLOSION_COUNT; ++i) {
         this.spriteLayer.addObject(this.explosions[i]);
      }

      this.spriteLayer.addObject(this.weaponIcon);
   }

   /**
    * Called once per play tick; the accumulators are shifted right by 4, so map positions advance
    * in fractional steps.
    */
   protected void scrollBackgrounds() {
      this.worldScrollA += 4;
      this.worldScrollB += 8;
      this.bgTiles.setPositionInMap(this.worldScrollA >> 4, 0);
      this.farTiles.setPositionInMap(this.worldScrollB >> 4, 0);
   }

   /**
    * Each tick decrements scriptDelay, and when it hits -125 the current entry runs. A normal
    * entry spawns its enemy, with script coordinates shifted into fixed point, then advances,
    * wrapping to 0 at the end. Entry type 99 never advances: it arms bossApproach, then sets up
    * the boss, then, once the boss is dead, the timer is idle and the ship has flown past MAX_X,
    * starts the stage-clear transition. Each of these checks waits another 125 ticks.
    */
   protected void runScript() {
      --this.scriptDelay;
      if (this.scriptDelay == -125) {
         // 99 marks the boss entry in the level script
         if (this.level.scriptTypes[this.level.scriptIndex] == 99) {
            if (this.bossApproach) {
               this.bossApproach = false;
               this.bossActive = true;
               this.setupLevel(this.level.levelIndex);
            } else if (!this.bossActive) {
               this.bossApproach = true;
            } else if (this.bossDefeated && this.stateTimer < 0 && this.shipX > MAX_X) {
               this.startTransition(galaxyHero.STATE_STAGE_CLEAR);
            }

            // Zero restarts the 125-tick wait, so the boss entry is rechecked at that interval.
            this.scriptDelay = 0;
         } else {
            this.spawnEnemy(this.level.scriptTypes[this.level.scriptIndex], this.level.scriptX[this.level.scriptIndex] << 4, this.level.scriptY[this.level.scriptIndex] << 4, this.level.scriptPaths[this.level.scriptIndex]);
            ++this.level.scriptIndex;
            if (this.level.scriptIndex == this.level.scriptDelays.length) {
               this.level.scriptIndex = 0;
            }

            // The delay is read after advancing, so it belongs to the entry that will run next.
            this.scriptDelay = this.level.scriptDelays[this.level.scriptIndex];
         }
      }

   }

   /**
    * Spawns the boss group for levels 1 to 4; other values spawn nothing. spawnIndex 5 makes the
    * first spawn wrap to slot 0, which paint and damageEnemy treat as the boss, and the escorts
    * land in slots 1 and 2.
    */
   public void setupLevel(int levelIndex) {
      if (levelIndex == 1) {
         this.spawnIndex = 5;
         // In pixels the boss appears at (101, 20), at the right edge.
         this.spawnEnemy((byte)26, 1616, 320, (byte)1);
         this.spawnEnemy((byte)3, 0, -240, (byte)1);
         this.spawnEnemy((byte)3, 0, 240, (byte)1);
         // Set after spawning, so the escorts' stored coordinates (0, -240) and (0, 240) now act
         // as offsets of 15 pixels above and below the boss.
         this.enemyLeader[1] = 0;
         this.enemyLeader[2] = 0;
      } else if (levelIndex == 2) {
         this.spawnIndex = 5;
         this.spawnEnemy((byte)27, 1616, 320, (byte)1);
      } else if (levelIndex == 3) {
         this.spawnIndex = 5;
         this.spawnEnemy((byte)30, 1616, 320, (byte)1);
         this.spawnEnemy((byte)16, 0, 256, (byte)1);
         this.spawnEnemy((byte)17, 0, -256, (byte)1);
         this.enemyLeader[1] = 0;
         this.enemyLeader[2] = 0;
      } else if (levelIndex == 4) {
         this.spawnIndex = 5;
         this.spawnEnemy((byte)28, 1616, 160, (byte)20);
         this.spawnEnemy((byte)29, 0, 256, (byte)1);
         this.enemyLeader[1] = 0;
      }

   }

   /**
    * Runs one frame per call. Each state draws, counts down stateTimer or waits for pendingInput,
    * and then changes state through app. In play it renders, redraws the HUD when flagged and runs
    * one simulation tick unless paused; while paused it draws a message box over the frame
    * instead.
    */
   protected void paint(Graphics g) {
      switch(this.gameState) {
      case galaxyHero.STATE_SPLASH_3:
         this.renderWorld();
         // Counts down; when the timer reaches 0 or a key is pending, the main menu is shown.
         if (this.stateTimer > -1) {
            --this.stateTimer;
            if (this.stateTimer != 0 && this.pendingInput == 0) {
               return;
            }

            app.showScreen(app.mainMenu);
            return;
         }
         break;
      case galaxyHero.STATE_PLAY:
         this.renderFrame();
         // The status strip sits at y 56, under the 56-pixel play buffer, so renderFrame never
         // overwrites it and it is redrawn only when flagged.
         if (this.redrawHud) {
            g.setColor(16777215);
            g.drawImage(this.statusImage, 0, 56, Graphics.TOP | Graphics.LEFT);
            // bombs indexes the ten digit images, so it has to stay within 0 to 9.
            g.drawImage(this.digitImages[this.bombs], 9, 58, Graphics.TOP | Graphics.LEFT);
            // Score digits are drawn right to left from 18 pixels before the right edge, 4 pixels
            // apart. A score of 250 puts 0 at w-18, 5 at w-22 and 2 at w-26, and a score of 0
            // draws no digits.
            this.transitionStep = this.canvasWidth - 18;

            for(int bonus = this.score; bonus > 0; bonus /= 10) {
               g.drawImage(this.digitImages[bonus % 10], this.transitionStep, 58, Graphics.TOP | Graphics.LEFT);
               this.transitionStep -= 4;
            }

            // The clip reveals 3 pixels of the lives image per life plus one, so 3 lives show 10
            // pixels; the clip is then restored to the whole canvas.
            g.setClip(28, 58, this.lives * 3 + 1, 10);
            g.drawImage(this.liveImage, 28, 58, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, this.canvasWidth + 1, this.canvasHeight + 1);
            this.redrawHud = false;
         }

         if (!this.paused) {
            // The boss health bar is as many pixels wide as slot 0 has health left.
            if (this.bossActive) {
               g.setColor(0);
               g.drawImage(this.bossImage, 0, 0, Graphics.TOP | Graphics.LEFT);
               g.fillRect(25, 1, this.enemyHealth[0], 5);
            }

            if (this.lockedEnemy > -1) {
               if (this.enemyType[this.lockedEnemy] > 0) {
                  g.setColor(0);
                  if (this.explosionPhase) {
                     g.drawRoundRect(this.enemyX[this.lockedEnemy] >> 4, this.enemyY[this.lockedEnemy] >> 4, 24, 16, 3, 3);
                  }
               } else {
                  this.lockedEnemy = -1;
               }
            }

            // laserTarget is read only while laserActive is set; the line's end jitters by 0 to 15
            // pixels, and the target moves 10 units right when left of the ship and 4 units toward
            // the ship's height each frame.
            if (this.laserActive) {
               if (this.enemyType[this.laserTarget] > 0) {
                  g.setColor(0);
                  g.drawLine((this.shipX >> 4) + this.shipOffsetX[this.shipType], (this.shipY >> 4) + this.shipOffsetY[this.shipType] + 8, (this.enemyX[this.laserTarget] >> 4) + (this.random.nextInt() & 15), (this.enemyY[this.laserTarget] >> 4) + (this.random.nextInt() & 15));
                  if (this.enemyX[this.laserTarget] < this.shipX) {
                     this.enemyX[this.laserTarget] += 10;
                  }

                  if (this.enemyY[this.laserTarget] > this.shipY) {
                     this.enemyY[this.laserTarget] -= 4;
                  } else if (this.enemyY[this.laserTarget] < this.shipY) {
                     this.enemyY[this.laserTarget] += 4;
                  }
               } else {
                  this.laserActive = false;
               }
            }

            // The icon timer keeps running while playing, so the icon auto-hides 36 ticks after a
            // weapon change.
            if (this.weaponIconTimer < 56) {
               ++this.weaponIconTimer;
               if (this.weaponIconTimer == 56) {
                  this.weaponIcon.setVisible(false);
               } else if (this.weaponIconTimer > 48) {
                  this.weaponIcon.setPosition(42, this.weaponIconTimer);
               }
            }

            // Tick order: explosions, player, enemies, player shots, enemy shots, scroll, script.
            // Input is applied before enemies move, and all collision tests use positions from the
            // same tick.
            this.toggleExplosionPhase();
            this.updatePlayer();
            this.updateEnemies();
            this.updatePlayerShots();
            this.updateEnemyShots();
            this.scrollBackgrounds();
            this.runScript();
            // stateTimer is 50 after death and -1 otherwise; when it reaches 0 the game-over
            // transition starts.
            if (this.stateTimer > 0) {
               --this.stateTimer;
               if (this.stateTimer == 0) {
                  this.loading = false;
                  this.startTransition(galaxyHero.STATE_GAME_OVER);
               }
            }
            break;
         }

         // Reached only while paused, since the unpaused branch breaks out above; message 0 is
         // drawn in a boxed strip.
         g.setColor(16777215);
         g.fillRect(20, 18, 60, 15);
         g.setColor(0);
         g.drawRect(20, 18, 60, 15);
         g.drawString(ResourceStrings.messages[0], 50, 20, Graphics.TOP | Graphics.HCENTER);
         break;
      // When the timer reaches 0 it returns to the first splash; any key opens the main menu
      // instead.
      case galaxyHero.STATE_GAME_OVER:
         this.renderWorld();
         if (this.stateTimer == 0) {
            this.pendingInput = 0;
            app.setState(galaxyHero.STATE_SPLASH_1);
            return;
         }

         if (this.pendingInput != 0) {
            this.pendingInput = 0;
            app.showScreen(app.mainMenu);
            return;
         }

         --this.stateTimer;
         break;
      case galaxyHero.STATE_SPLASH_2:
         this.renderWorld();
         if (this.stateTimer > -1) {
            --this.stateTimer;
            if (this.stateTimer == 0) {
               app.setState(galaxyHero.STATE_SPLASH_3);
               return;
            }

            if (this.pendingInput != 0) {
               app.showScreen(app.mainMenu);
               return;
            }
         }
         break;
      // loading keeps the level advance to a single call per visit: the next level is loaded, or
      // from level 4 on the close command is sent. The state then waits for the timer or a key
      // before starting the end screen.
      case galaxyHero.STATE_STAGE_CLEAR:
         this.renderWorld();
         if (!this.loading) {
            if (this.level.levelIndex >= 4) {
               app.commandAction(galaxyHero.closeCommand, this);
            } else {
               this.loading = true;
               ++this.level.levelIndex;
               this.level.loadLevel();
            }
         }

         if (this.stateTimer != 0 && this.pendingInput == 0) {
            --this.stateTimer;
         } else {
            app.startEndScreen();
         }
         break;
      // A multi-phase wipe: two lines close in from the top and bottom for 31 frames, then bars
      // grow 8 pixels a frame from both sides at y 31, then a white and then a black disc flashes
      // at the centre, and finally it switches to nextState once.
      case galaxyHero.STATE_TRANSITION:
         g.setColor(0);
         if (this.transitionY < 31) {
            g.drawLine(0, this.transitionY, this.canvasWidth, this.transitionY);
            g.drawLine(0, 64 - this.transitionY, this.canvasWidth, 64 - this.transitionY);
            ++this.transitionY;
         } else if (this.transitionStep < 53) {
            g.fillRect(0, this.transitionY, this.transitionStep, 3);
            g.fillRect(this.canvasWidth - this.transitionStep, this.transitionY, this.transitionStep, 3);
            this.transitionStep += 8;
         } else if (this.transitionStep < 73) {
            if (this.transitionStep == 56) {
               g.setColor(16777215);
               g.fillArc((this.canvasWidth >> 1) - 10, 22, 20, 20, 0, 360);
            } else if (this.transitionStep == 72) {
               g.setColor(0);
               g.fillArc((this.canvasWidth >> 1) - 10, 22, 20, 20, 0, 360);
            }

            this.transitionStep += 8;
         } else if (this.transitionStep < 100) {
            // Setting 100 stops this branch from running again before the state change takes
            // effect.
            this.transitionStep = 100;
            this.loading = false;
            app.setState(this.nextState);
         }
         break;
      // Shows the two text lines for the current level, at indexes 66 + 2 * (level - 1) and the
      // one after, so level 2 uses 68 and 69. Only fire starts play; any other key is discarded.
      case galaxyHero.STATE_STAGE_INTRO:
         this.renderWorld();
         g.setColor(0);
         g.setFont(this.font);
         if (this.pendingInput == 5) {
            this.startTransition(galaxyHero.STATE_PLAY);
         }

         this.pendingInput = 0;
         g.drawString(app.texts[66 + (this.level.levelIndex - 1 << 1)], 50, 20, Graphics.TOP | Graphics.HCENTER);
         g.drawString(app.texts[67 + (this.level.levelIndex - 1 << 1)], 50, 35, Graphics.TOP | Graphics.HCENTER);
         break;
      // Counts down, and at 0 moves on to the second splash; any key before then opens the main
      // menu.
      case galaxyHero.STATE_SPLASH_1:
         this.renderWorld();
         if (this.stateTimer > -1) {
            --this.stateTimer;
            if (this.stateTimer != 0) {
               if (this.pendingInput == 0) {
                  return;
               }

               app.showScreen(app.mainMenu);
               return;
            }

            app.setState(galaxyHero.STATE_SPLASH_2);
         }
         break;
      default:
         break;
      }

   }

   /**
    * Resets the wipe counters and remembers the target state, which the transition state switches
    * to once the wipe ends.
    */
   public void startTransition(int nextState) {
      this.transitionStep = 0;
      this.transitionY = 0;
      this.nextState = nextState;
      app.setState(galaxyHero.STATE_TRANSITION);
   }

   /**
    * Starts a fresh game: every save byte is cleared except weapon level 1, the bytes are applied,
    * and score and level state are reset.
    */
   public void resetGame() {
      for(int i = 0; i < 12; ++i) {
         this.saveData[i] = 0;
      }

      this.saveData[1] = 1;
      this.loadSaveData();
      this.playerAlive = true;
      this.score = 0;
      this.bonusCount = 0;
      this.resetLevelState();
   }

   /**
    * Copies saveData into the live weapon and upgrade fields. weaponLevel below 3 unlocks slot 0,
    * 3 to 6 unlocks slot 2, and 7 and above unlocks slot 1. hasTripleShot, hasRapid and hasSpecial
    * are only ever set here, never cleared.
    */
   public void loadSaveData() {
      this.livesBonus = this.saveData[0];
      this.weaponLevel = this.saveData[1];
      this.weaponUnlocked[0] = false;
      this.weaponUnlocked[1] = false;
      this.weaponUnlocked[2] = false;
      this.weaponUnlocked[3] = false;
      this.weaponUnlocked[4] = false;
      this.weaponUnlocked[5] = false;
      if (this.weaponLevel < 3) {
         this.weaponUnlocked[0] = true;
      } else if (this.weaponLevel < 7) {
         this.weaponUnlocked[2] = true;
      } else {
         this.weaponUnlocked[1] = true;
      }

      this.bonusWeapon = this.saveData[2];
      this.hasLock = this.saveData[3] == 1;
      this.hasScanner = this.saveData[4] == 1;
      if (this.bonusWeapon != 0) {
         // Applied only when non-zero, so no bonus weapon stays 0 rather than becoming 21.
         this.bonusWeapon = (byte)(this.bonusWeapon + 21);
      }

      this.spreadLevel = this.saveData[5];
      this.bombs = this.saveData[6];
      this.hasHomingShots = this.saveData[7] == 1;
      if (this.saveData[8] == 1) {
         this.hasTripleShot = true;
         this.weaponUnlocked[3] = true;
      }

      if (this.saveData[9] == 1) {
         this.hasRapid = true;
         this.weaponUnlocked[4] = true;
      }

      if (this.saveData[10] == 1) {
         this.hasSpecial = true;
         this.weaponUnlocked[5] = true;
      }

      this.shipType = this.saveData[11];
   }

   /**
    * Puts the ship at fixed point (5, 320), pixel (0, 20), refills lives, hides the effects,
    * empties every pool and rewinds the level script. It relies on the sprites built in initGame
    * and on level.scriptDelays having at least one entry.
    */
   public void resetLevelState() {
      this.paused = false;
      // 56 is the icon timer's resting value, so the icon stays hidden.
      this.weaponIconTimer = 56;
      this.weaponSelect = (byte)(this.weaponLevel / 3);
      this.transitionStep = 0;
      this.transitionY = 0;
      this.shipVelX = 0;
      this.shipVelY = 0;
      this.shipX = 5;
      this.shipY = 320;
      // 12 is the shield's resting value, so no shield animation runs.
      this.shieldTimer = 12;
      this.bombCooldown = 5;
      this.burstCount = 8;
      this.lives = 3 + this.livesBonus;
      this.ship.setVisible(true);
      this.ship.setCollisionRectangle(collisionX[this.shipType], collisionY[this.shipType], collisionWidth[this.shipType], collisionHeight[this.shipType]);
      this.ship.setFrame(shipIdleFrame[this.shipType]);
      this.pendingInput = 0;
      this.stateTimer = -1;
      this.worldScrollA = 0;
      this.worldScrollB = 0;
      this.bgTiles.setPositionInMap(0, 0);
      this.bgTiles.setVisible(true);
      this.farTiles.setPositionInMap(0, 0);
      this.farTiles.setVisible(true);
      this.redrawHud = true;
      this.muzzleFlare.setVisible(false);
      this.muzzleFlare2.setVisible(false);
      this.missile.setFrame(shotFrameStart[13]);
      this.missile.setVisible(false);
      this.engine.setPosition(this.shipX >> 4, this.shipY >> 4);
      this.engine.setFrame(0);
      this.engine.setVisible(true);
      this.currentAnim = 0;
      this.redrawHud = true;
      this.firing = false;
      this.shieldCooldown = 8;
      this.hudTarget = -1;
      this.shield.setVisible(false);
      this.weaponIcon.setVisible(false);
      this.weaponIcon.setFrame(0);
      this.bgTiles.setPositionInMap(0, 0);
      this.bgTiles.setVisible(true);
      // This second placement is the one that holds, leaving farTiles at map y 32.
      this.farTiles.setPositionInMap(0, 32);
      this.farTiles.setVisible(true);

      int i;
      for(i = 0; i < ENEMY_SLOTS; ++i) {
         this.enemies[i].setVisible(false);
         this.enemyType[i] = 0;
         // -1 marks every enemy as free-moving, as spawnEnemy never sets the leader itself.
         this.enemyLeader[i] = -1;
      }

      for(i = 0; i < EXPLOSION_COUNT; ++i) {
         this.explosionTimers[i] = 0;
         this.explosions[i].setVisible(false);
      }

      for(i = 0; i < PLAYER_SHOT_COUNT; ++i) {
         this.shotType[i] = 0;
         this.playerShots[i].setVisible(false);
      }

      for(i = 0; i < ENEMY_SHOT_COUNT; ++i) {
         this.enemyShotType[i] = 0;
         this.enemyShots[i].setVisible(false);
      }

      this.bossActive = false;
      this.bossApproach = false;
      this.bossDefeated = false;
      this.level.scriptIndex = 0;
      this.scriptDelay = this.level.scriptDelays[this.level.scriptIndex];
   }

   /**
    * One player tick: moves the ship, animates the shield, checks walls, accelerates along the
    * held direction, places the ship, engine and flare, flies the missile, then acts on
    * pendingInput and clears it.
    */
   private void updatePlayer() {
      this.ship.getFrame();
      this.shipX += this.shipVelX;
      this.shipY += this.shipVelY;
      if (this.shieldTimer < 12) {
         ++this.shieldTimer;
         if (this.shieldTimer == 12) {
            this.shield.setVisible(false);
         } else {
            this.shield.setFrame(this.shieldTimer >> 2);
            this.shield.setPosition((this.shipX >> 4) - (this.shield.getFrame() << 3) + 16, this.shipY >> 4);
         }
      }

      // Wall checks stop once the boss is defeated, so the ship can fly off the map.
      if (!this.bossDefeated) {
         // tiles of value 9 and above are solid walls
         try {
            // Samples the collision map at the ship's upper edge (y + 64) and lower edge (y +
            // 192). Map rows are 128 units tall and columns 8 pixels wide, and x is offset by the
            // scroll and wrapped to the map width. For example, shipY 320 tests rows 3 and 4. A
            // hit costs one life and pushes the ship 8 pixels away, and out-of-range indexes are
            // swallowed by the catch.
            if (this.level.objectData[(this.shipY + 64 >> 7) * this.level.objectMapWidth + ((this.worldScrollB + this.shipX + 256 >> 4) % (this.level.objectMapWidth << 3) >> 3)] >= 9 && this.lives > 0) {
               this.onPlayerHit(1);
               this.shipY += 128;
               this.shipVelY = 0;
            }

            if (this.level.objectData[(this.shipY + 192 >> 7) * this.level.objectMapWidth + ((this.worldScrollB + this.shipX + 256 >> 4) % (this.level.objectMapWidth << 3) >> 3)] >= 9 && this.lives > 0) {
               this.onPlayerHit(1);
               this.shipY -= 128;
               this.shipVelY = 0;
            }
         } catch (Exception e) {
         }
      }

      // Only one axis accelerates per tick, horizontal first, although both velocities were
      // already applied above. Horizontal motion stops past x 1152 (72 pixels) or below 8.
      if (this.shipVelX > 0) {
         if (this.shipVelX < playerSpeedStep[this.shipType]) {
            this.shipVelX += playerSpeedStep[this.shipType] >> 2;
         }

         if (this.shipX > 1152) {
            this.shipVelX = 0;
         }

         // The engine flickers between frame 0 and a direction frame each tick: 2 for right, 3 for
         // left, 1 otherwise.
         if (this.engine.getFrame() != 0) {
            this.engine.setFrame(0);
         } else {
            this.engine.setFrame(2);
         }
      } else if (this.shipVelX < 0) {
         if (this.shipVelX > -playerSpeedStep[this.shipType]) {
            this.shipVelX -= playerSpeedStep[this.shipType] >> 2;
         }

         if (this.shipX < 8) {
            this.shipVelX = 0;
         }

         if (this.engine.getFrame() != 0) {
            this.engine.setFrame(0);
         } else {
            this.engine.setFrame(3);
         }
      } else if (this.shipVelY > 0) {
         if (this.shipVelY < playerSpeedStep[this.shipType]) {
            this.shipVelY += playerSpeedStep[this.shipType] >> 2;
         }

         if (this.shipY > 624) {
            this.shipVelY = 0;
         }

         if (this.engine.getFrame() != 0) {
            this.engine.setFrame(0);
         } else {
            this.engine.setFrame(1);
         }
      } else if (this.shipVelY < 0) {
         if (this.shipVelY > -playerSpeedStep[this.shipType]) {
            this.shipVelY -= playerSpeedStep[this.shipType] >> 2;
         }

         if (this.shipY < 1) {
            this.shipVelY = 0;
         }

         if (this.engine.getFrame() != 0) {
            this.engine.setFrame(0);
         } else {
            this.engine.setFrame(1);
         }
      } else {
         if (this.engine.getFrame() != 0) {
            this.engine.setFrame(0);
         } else {
            this.engine.setFrame(1);
         }

         // With no input after the boss dies, the ship drifts right one pixel per tick, which lets
         // runScript see it pass MAX_X.
         if (this.bossDefeated) {
            this.shipX += 16;
         }
      }

      this.ship.setPosition(this.shipX >> 4, this.shipY >> 4);
      this.engine.setPosition((this.shipX >> 4) + this.engineOffsetX[this.shipType], (this.shipY >> 4) + this.engineOffsetY[this.shipType]);
      // The flare steps one frame per tick up to the end frame of currentAnim, and the second
      // flare copies its frame. Fire is ignored while the flare is visible, so the flare's length
      // sets the fire rate.
      if (this.muzzleFlare.getVisible()) {
         if (this.muzzleFlare.getFrame() == flareEndFrames[this.currentAnim]) {
            this.muzzleFlare.setVisible(false);
            this.muzzleFlare2.setVisible(false);
         } else {
            this.muzzleFlare.setFrame(this.muzzleFlare.getFrame() + 1);
            this.muzzleFlare2.setFrame(this.muzzleFlare.getFrame());
         }
      }

      if (this.missile.getVisible()) {
         this.missileX += this.missileVelX;
         this.missileY += this.missileVelY;
         this.missile.setPosition(this.missileX >> 4, this.missileY >> 4);
         ++this.missileVelX;
         // Starting at x 0 with velocity -16, the missile first drifts back and passes 1360 after
         // 72 ticks, when it reaches 1404.
         if (this.missileX > 1360) {
            this.missile.setVisible(false);
            this.shakeY = 4;
            this.shakeX = 4;
            this.vibrate(700);

            // Occupied slots of every type take 8 damage, pickups included.
            for(int i = 0; i < ENEMY_SLOTS; ++i) {
               if (this.enemyType[i] > 0) {
                  this.damageEnemy(i, 8);
               }
            }

            this.spawnExplosion(2, this.missileX - 64, this.missileY - 64);

            for(int i = 0; i < ENEMY_SHOT_COUNT; ++i) {
               this.enemyShotType[i] = 0;
               this.enemyShots[i].setVisible(false);
            }
         }
      }

      --this.bombCooldown;
      // Cases 5 and 3 of the inner switch return early but still clear pendingInput themselves.
      switch(this.pendingInput) {
      case 5:
         switch(this.weaponSelect) {
         case 0:
         case 1:
         case 2:
            if (!this.muzzleFlare.getVisible()) {
               // The main gun fires shot kind weaponLevel from the muzzle offset. Sound 2 plays
               // below level 4 and sound 3 for levels 4 to 6; from level 7 no shot sound plays.
               this.spawnSpreadShot(this.weaponLevel, this.shipX + (this.shipOffsetX[this.shipType] << 4), this.shipY + (this.shipOffsetY[this.shipType] << 4));
               if (this.weaponLevel < 4) {
                  this.playSound(2);
               } else if (this.weaponLevel < 7) {
                  this.playSound(3);
               }

               // Ship type 2 fires a second shot from gun offset entry 3, with its own flare.
               if (this.shipType == 2) {
                  this.spawnSpreadShot(this.weaponLevel, this.shipX + (this.shipOffsetX[this.shipType + 1] << 4), this.shipY + (this.shipOffsetY[this.shipType + 1] << 4));
                  this.muzzleFlare2.setVisible(true);
                  this.muzzleFlare2.setFrame(flareStartFrames[shotAnimType[this.weaponLevel]]);
                  this.muzzleFlare2.setPosition((this.shipX >> 4) + this.shipOffsetX[this.shipType + 1], (this.shipY >> 4) + this.shipOffsetY[this.shipType + 1]);
               }

               // While a bonus weapon is owned and bombCooldown has run below zero, each main-gun
               // shot also launches the bonus shot (three for kind 23, with X velocities 2, -4 and
               // -10 and Y velocities 16, 20 and 24) plus a kind-21 bouncing shot. It then blocks
               // the bonus for the next 50 ticks.
               if (this.bonusWeapon > 0 && this.bombCooldown < 0) {
                  this.spawnPlayerShot(this.bonusWeapon, this.shipX + 128, this.shipY + (this.shipOffsetY[this.shipType] - 4 << 4), 2, 16);
                  if (this.bonusWeapon == 23) {
                     this.spawnPlayerShot(this.bonusWeapon, this.shipX + 128, this.shipY + (this.shipOffsetY[this.shipType] - 4 << 4), -4, 20);
                     this.spawnPlayerShot(this.bonusWeapon, this.shipX + 128, this.shipY + (this.shipOffsetY[this.shipType] - 4 << 4), -10, 24);
                  }

                  this.spawnPlayerShot(21, this.shipX, this.shipY + (this.shipOffsetY[this.shipType] - 4 << 4), 12, 16);
                  this.bombCooldown = 50;
                  this.burstCount = 4;
               }

               this.muzzleFlare.setVisible(true);
               this.currentAnim = shotAnimType[this.weaponLevel];
               this.muzzleFlare.setFrame(flareStartFrames[this.currentAnim]);
               this.muzzleFlare.setPosition((this.shipX >> 4) + this.shipOffsetX[this.shipType], (this.shipY >> 4) + this.shipOffsetY[this.shipType]);
            }

            this.pendingInput = 0;
            return;
         case 3:
            if (this.hasTripleShot && !this.muzzleFlare.getVisible()) {
               // The second triple shot starts 384 units, 24 pixels, behind the first.
               this.spawnSpreadShot(10, this.shipX + (this.shipOffsetX[this.shipType] << 4), this.shipY + (this.shipOffsetY[this.shipType] << 4));
               this.spawnSpreadShot(11, this.shipX + (this.shipOffsetX[this.shipType] << 4) - 384, this.shipY + (this.shipOffsetY[this.shipType] << 4));
               this.playSound(7);
               this.muzzleFlare.setVisible(true);
               this.currentAnim = shotAnimType[10];
               this.muzzleFlare.setFrame(flareStartFrames[this.currentAnim]);
               this.muzzleFlare.setPosition((this.shipX >> 4) + this.shipOffsetX[this.shipType], (this.shipY >> 4) + this.shipOffsetY[this.shipType]);
            }

            this.pendingInput = 0;
            return;
         default:
            this.pendingInput = 0;
            return;
         }
      case 6:
         // Steps back to the previous unlocked weapon, wrapping from 0 to 5; loadSaveData always
         // unlocks one of slots 0 to 2, which lets this loop end.
         do {
            --this.weaponSelect;
            if (this.weaponSelect < 0) {
               this.weaponSelect = 5;
            }
         } while(!this.weaponUnlocked[this.weaponSelect]);

         // The icon shows at y 48 with timer 20, so it stays for 28 ticks and then slides out over
         // the next 7.
         this.weaponIcon.setFrame(this.weaponSelect);
         this.weaponIconTimer = 20;
         this.weaponIcon.setVisible(true);
         this.weaponIcon.setPosition(42, 48);
         break;
      case 7:
         // Only one missile can be in flight, since the same sprite is reused.
         if (this.bombs > 0 && !this.missile.getVisible()) {
            this.missileX = this.shipX;
            this.missileY = this.shipY;
            this.missileVelX = -16;
            this.missileVelY = 0;
            --this.bombs;
            --this.saveData[6];
            this.missile.setPosition(this.missileX >> 4, this.missileY >> 4);
            this.missile.setFrame(shotFrameStart[13]);
            this.missile.setVisible(true);
            this.playSound(9);
         }
         break;
      case 8:
         do {
            ++this.weaponSelect;
            if (this.weaponSelect > 5) {
               this.weaponSelect = 0;
            }
         } while(!this.weaponUnlocked[this.weaponSelect]);

         this.weaponIcon.setFrame(this.weaponSelect);
         this.weaponIconTimer = 20;
         this.weaponIcon.setVisible(true);
         this.weaponIcon.setPosition(42, 48);
         break;
      default:
         break;
      }

      this.pendingInput = 0;
   }

   /**
    * Fills the next ring slot whether or not it is in use, setting position, path and velocity
    * from the type tables. The fire timer is started with an offset taken from scroll and y. Types
    * above 30 encode a follow-up: 31 to 61 carry extra type 1, 62 and up carry extra type 2, and
    * the base type is what remains, so 35 is type 4 with follow-up 1.
    */
   private void spawnEnemy(byte type, int positionX, int positionY, byte patternIndex) {
      ++this.spawnIndex;
      if (this.spawnIndex == ENEMY_SLOTS) {
         this.spawnIndex = 0;
      }

      this.enemyX[this.spawnIndex] = positionX;
      this.enemyY[this.spawnIndex] = positionY;
      this.enemyPathIndex[this.spawnIndex] = patternIndex;
      this.enemyPathStep[this.spawnIndex] = 0;
      // Duration of step 0 of the chosen path record.
      this.enemyPathTimer[this.spawnIndex] = pathData[(this.enemyPathIndex[this.spawnIndex] << 3) + this.enemyPathStep[this.spawnIndex]];
      this.enemyType[this.spawnIndex] = type;
      // types above 30 carry an extra enemy that is spawned when this one dies
      if (this.extraOwner == this.spawnIndex) {
         // Overwriting the slot that owned a pending follow-up cancels that follow-up.
         this.extraType = 0;
         this.extraOwner = -1;
      }

      if (this.enemyType[this.spawnIndex] > 30) {
         this.enemyType[this.spawnIndex] -= 31;
         this.extraType = 1;
         if (this.enemyType[this.spawnIndex] > 30) {
            this.enemyType[this.spawnIndex] -= 31;
            this.extraType = 2;
         }

         this.extraOwner = this.spawnIndex;
      }

      // Path-driven kinds 1 and 2 start at rest and gain velocity only from the path deltas.
      if (enemyKind[this.enemyType[this.spawnIndex]] != 1 && enemyKind[this.enemyType[this.spawnIndex]] != 2) {
         this.enemyVelX[this.spawnIndex] = -enemySpeed[this.enemyType[this.spawnIndex]];
      } else {
         this.enemyVelX[this.spawnIndex] = 0;
      }

      // Tested on the raw type, so only a plain type 13 gets a random vertical velocity from -16
      // to 15.
      if (type == 13) {
         this.enemyVelY[this.spawnIndex] = (this.random.nextInt() & 31) - 16;
      } else {
         this.enemyVelY[this.spawnIndex] = 0;
      }

      this.enemyAnimTimer[this.spawnIndex] = enemyCooldown[this.enemyType[this.spawnIndex]];
      // For example, cooldown 10 with worldScrollA 400 and y 320 gives 720 % 32 = 16, so the timer
      // starts at -6 and the first shot comes 119 ticks later.
      if (this.enemyAnimTimer[this.spawnIndex] != -126) {
         this.enemyAnimTimer[this.spawnIndex] = (byte)(this.enemyAnimTimer[this.spawnIndex] - (this.worldScrollA + positionY) % 32);
      }

      this.enemyHealth[this.spawnIndex] = enemyPoints[this.enemyType[this.spawnIndex]];
      this.enemies[this.spawnIndex].setFrame(enemyIdleFrame[this.enemyType[this.spawnIndex]]);
      this.enemies[this.spawnIndex].setPosition(this.enemyX[this.spawnIndex] >> 4, this.enemyY[this.spawnIndex] >> 4);
      this.enemies[this.spawnIndex].setCollisionRectangle(enemyHitX[this.enemyType[this.spawnIndex]], enemyHitY[this.enemyType[this.spawnIndex]], enemyHitWidth[this.enemyType[this.spawnIndex]], enemyHitHeight[this.enemyType[this.spawnIndex]]);
      this.enemies[this.spawnIndex].setVisible(true);
      // The raw type is tested, so spawning pickup type 1 or 2 with the scanner owned starts sound
      // 8 and aims the laser at the new slot.
      if (type <= 2 && this.hasScanner) {
         this.playSound(8);
         this.laserActive = true;
         this.laserTarget = this.spawnIndex;
      }

      // This is the raw value before decoding, so only enemies carrying a follow-up are locked.
      if (type >= 31 && this.hasLock) {
         this.lockedEnemy = this.spawnIndex;
      }

   }

   /**
    * Subtracts hitPower, and again while the enemy shows one of its aiming frames, so hits during
    * the aiming window count double. On death it hides the sprite, scores types above 2 and places
    * an explosion 4 pixels up, adding the leader's position for attached enemies. It then spawns a
    * follow-up or a drop, or handles a boss-fight death, and clears the slot's type last.
    */
   private void damageEnemy(int enemyIndex, int hitPower) {
      this.enemyHealth[enemyIndex] -= hitPower;
      if (this.enemies[enemyIndex].getFrame() == enemyHitFrameLeft[this.enemyType[enemyIndex]]) {
         this.enemyHealth[enemyIndex] -= hitPower;
      } else if (this.enemies[enemyIndex].getFrame() == enemyHitFrameRight[this.enemyType[enemyIndex]]) {
         this.enemyHealth[enemyIndex] -= hitPower;
      }

      if (this.enemyHealth[enemyIndex] <= 0) {
         this.enemies[enemyIndex].setVisible(false);
         if (this.enemyType[enemyIndex] > 2) {
            this.score += pointsTable[this.enemyType[enemyIndex]];
         }

         if (this.enemyLeader[enemyIndex] == -1) {
            this.spawnExplosion(2 + (this.random.nextInt() & 1), this.enemyX[enemyIndex], this.enemyY[enemyIndex] - 64);
         } else {
            this.spawnExplosion(2 + (this.random.nextInt() & 1), this.enemyX[enemyIndex] + this.enemyX[this.enemyLeader[enemyIndex]], this.enemyY[enemyIndex] - 64 + this.enemyY[this.enemyLeader[enemyIndex]]);
         }

         this.redrawHud = true;
         // A pending follow-up takes precedence over the type's drop, and the boss-fight branch is
         // reached only when neither applies.
         if (this.extraType > 0) {
            if (this.extraOwner == enemyIndex) {
               this.spawnEnemy(this.extraType, this.enemyX[enemyIndex], this.enemyY[enemyIndex], (byte)0);
               this.extraType = 0;
               this.extraOwner = -1;
            }
         } else if (enemyDropType[this.enemyType[enemyIndex]] != 0) {
            this.spawnEnemy(enemyDropType[this.enemyType[enemyIndex]], this.enemyX[enemyIndex], this.enemyY[enemyIndex], (byte)0);
         } else if (this.bossActive) {
            // Killing slot 0 ends the boss fight: scriptDelay -50 makes runScript check the exit
            // 75 ticks later, the screen shakes by 8, each escort led by slot 0 takes 100 damage,
            // and enemy shots from slot 1 upward are removed.
            if (enemyIndex == 0) {
               this.bossDefeated = true;
               this.scriptDelay = -50;
               this.shakeY = 8;
               this.shakeX = 8;
               this.vibrate(1000);

               int i;
               for(i = 1; i < ENEMY_SLOTS; ++i) {
                  if (this.enemyLeader[i] == 0) {
                     this.damageEnemy(i, 100);
                  }
               }

               this.bossDefeated = true;

               for(i = 1; i < ENEMY_SHOT_COUNT; ++i) {
                  this.enemyShotType[i] = 0;
                  this.enemyShots[i].setVisible(false);
               }
            } else {
               // Other enemies killed during the boss fight give a shorter 300 ms pulse.
               this.vibrate(300);
            }
         }

         this.enemyType[enemyIndex] = 0;
      }

   }

   /**
    * For each occupied slot it moves free enemies by velocity or places attached ones relative to
    * their leader, then runs the fire timer and applies the movement kind. It speeds up the timer
    * when the enemy is level with the ship, animates or culls by bounds, and resolves contact with
    * the ship.
    */
   private void updateEnemies() {
      for(int i = 0; i < ENEMY_SLOTS; ++i) {
         if (this.enemyType[i] > 0) {
            if (this.enemyLeader[i] == -1) {
               this.enemyX[i] += this.enemyVelX[i];
               this.enemyY[i] += this.enemyVelY[i];
               this.enemies[i].setPosition(this.enemyX[i] >> 4, this.enemyY[i] >> 4);
            } else {
               this.enemies[i].setPosition(this.enemyX[i] + this.enemyX[this.enemyLeader[i]] >> 4, this.enemyY[i] + this.enemyY[this.enemyLeader[i]] >> 4);
            }

            // At -110 the enemy turns to its left or right aiming frame depending on the ship's
            // side. At -125 it fires from its shot offset, restarts from enemyCooldown and returns
            // to idle, so the aim shows for 15 ticks before each shot.
            if (this.enemyAnimTimer[i] > -126) {
               --this.enemyAnimTimer[i];
               if (this.enemyAnimTimer[i] == -125) {
                  if (this.enemyLeader[i] == -1) {
                     this.spawnEnemyShot(enemyShotId[this.enemyType[i]], this.enemyX[i] + enemyOffsetX[this.enemyType[i]], this.enemyY[i] + enemyOffsetY[this.enemyType[i]], enemyBulletType[this.enemyType[i]]);
                  } else {
                     this.spawnEnemyShot(enemyShotId[this.enemyType[i]], this.enemyX[i] + enemyOffsetX[this.enemyType[i]] + this.enemyX[this.enemyLeader[i]], this.enemyY[i] + enemyOffsetY[this.enemyType[i]] + this.enemyY[this.enemyLeader[i]], enemyBulletType[this.enemyType[i]]);
                  }

                  this.enemyAnimTimer[i] = enemyCooldown[this.enemyType[i]];
                  this.enemies[i].setFrame(enemyIdleFrame[this.enemyType[i]]);
               } else if (this.enemyAnimTimer[i] == -110) {
                  if (this.shipX < this.enemyX[i]) {
                     this.enemies[i].setFrame(enemyHitFrameLeft[this.enemyType[i]]);
                  } else {
                     this.enemies[i].setFrame(enemyHitFrameRight[this.enemyType[i]]);
                  }
               }
            }

            if (enemyKind[this.enemyType[i]] != 0) {
               if (enemyKind[this.enemyType[i]] <= 2) {
                  // follow the movement pattern table
                  --this.enemyPathTimer[i];
                  // When a step's time runs out, the next step starts; steps 2 to 6 repeat, so
                  // steps 0 and 1 play once as an entry phase. Each tick the step's deltas are
                  // added to velocity, so they act as acceleration.
                  if (this.enemyPathTimer[i] <= 0) {
                     if (this.enemyPathStep[i] < 6) {
                        ++this.enemyPathStep[i];
                     } else {
                        this.enemyPathStep[i] = 2;
                     }

                     this.enemyPathTimer[i] = pathData[(this.enemyPathIndex[i] << 3) + this.enemyPathStep[i]];
                  }

                  this.enemyVelX[i] += pathDeltaX[(this.enemyPathIndex[i] << 3) + this.enemyPathStep[i]];
                  this.enemyVelY[i] += pathDeltaY[(this.enemyPathIndex[i] << 3) + this.enemyPathStep[i]];
                  // Within 16 pixels of the ship's height while the flare shows, the enemy moves 1
                  // pixel away vertically, or 2 pixels back in when at an edge, and 1 pixel right
                  // while left of x 1232.
                  if (enemyKind[this.enemyType[i]] == 2 && Math.abs(this.shipY - this.enemyY[i]) < 256 && this.muzzleFlare.getVisible()) {
                     if (this.enemyY[i] < this.shipY) {
                        if (this.enemyY[i] > 0) {
                           this.enemyY[i] -= 16;
                        } else {
                           this.enemyY[i] += 32;
                        }
                     } else if (this.enemyY[i] < 640) {
                        this.enemyY[i] += 16;
                     } else {
                        this.enemyY[i] -= 32;
                     }

                     if (this.enemyX[i] < 1232) {
                        this.enemyX[i] += 16;
                     }
                  }
               } else {
                  // Chasing kinds steer vertical velocity by 1 per tick toward the ship's height
                  // plus the type's offset, capped at ±4. Once the ship is to their right they add
                  // four more times their leftward X velocity.
                  if (this.shipY > this.enemyY[i] + enemyOffsetY[this.enemyType[i]]) {
                     if (this.enemyVelY[i] < 4) {
                        ++this.enemyVelY[i];
                     }
                  } else if (this.enemyVelY[i] > -4) {
                     --this.enemyVelY[i];
                  }

                  if (this.shipX > this.enemyX[i]) {
                     this.enemyX[i] += this.enemyVelX[i] << 2;
                  }

                  // Kind 4 dodges through its velocity, up to ±16 in steps of 4, and is kicked to
                  // ±32 at the edges.
                  if (enemyKind[this.enemyType[i]] == 4 && Math.abs(this.shipY - this.enemyY[i]) < 256 && this.muzzleFlare.getVisible()) {
                     if (this.enemyY[i] < this.shipY) {
                        if (this.enemyY[i] > 0) {
                           if (this.enemyVelY[i] > -16) {
                              this.enemyVelY[i] -= 4;
                           }
                        } else {
                           this.enemyVelY[i] = 32;
                        }
                     } else if (this.enemyY[i] < 640) {
                        if (this.enemyVelY[i] < 16) {
                           this.enemyVelY[i] += 4;
                        }
                     } else {
                        this.enemyVelY[i] = -32;
                     }

                     if (this.enemyX[i] < 1232) {
                        this.enemyX[i] += 16;
                     }
                  }
               }
            }

            // Firing enemies within 8 pixels of the ship's height lose 5 extra timer counts per
            // tick until the timer reaches -100, so they fire sooner.
            if (enemyFiresFlag[this.enemyType[i]] > 0 && this.enemyAnimTimer[i] > -100 && Math.abs(this.shipY - this.enemyY[i]) < 128) {
               this.enemyAnimTimer[i] = (byte)(this.enemyAnimTimer[i] - 5);
            }

            int enemyFrame = this.enemies[i].getFrame();
            // Inside the bounds the animation loops from idle to last frame but holds on an aiming
            // frame. Outside them the enemy is wrapped to the opposite edge in a boss fight or
            // removed otherwise. For attached enemies the test is made on their stored offsets.
            if (this.enemyX[i] <= MAX_X && this.enemyX[i] >= MIN_X && this.enemyY[i] <= MAX_Y && this.enemyY[i] >= MIN_Y) {
               if (enemyFrame == enemyLastFrame[this.enemyType[i]]) {
                  this.enemies[i].setFrame(enemyIdleFrame[this.enemyType[i]]);
               } else if (enemyFrame != enemyHitFrameLeft[this.enemyType[i]] && enemyFrame != enemyHitFrameRight[this.enemyType[i]]) {
                  this.enemies[i].setFrame(enemyFrame + 1);
               }
            } else if (this.bossActive) {
               if (this.enemyX[i] > MAX_X) {
                  this.enemyX[i] = -387;
               } else if (this.enemyX[i] < MIN_X) {
                  this.enemyX[i] = 1631;
               } else if (this.enemyY[i] < MIN_Y) {
                  this.enemyY[i] = 879;
               } else if (this.enemyY[i] > MAX_Y) {
                  this.enemyY[i] = -259;
               }
            } else {
               this.enemyType[i] = 0;
               this.enemies[i].setVisible(false);
            }

            if (this.enemies[i].isCollidingWith(this.ship)) {
               // Enemies above type 2 cost their contact damage in lives and take 12 damage
               // themselves; type 2 restores full lives, and type 1 scores its points. Both
               // pickups play sound 10 and vanish.
               if (this.enemyType[i] > 2) {
                  if (this.lives > 0) {
                     this.onPlayerHit(enemyContactDamage[this.enemyType[i]]);
                     this.damageEnemy(i, 12);
                  }
               } else if (this.enemyType[i] == 2) {
                  this.lives = 3 + this.livesBonus;
                  this.enemyType[i] = 0;
                  this.enemies[i].setVisible(false);
                  this.redrawHud = true;
                  this.playSound(10);
               } else {
                  this.score += pointsTable[this.enemyType[i]];
                  this.enemyType[i] = 0;
                  this.enemies[i].setVisible(false);
                  this.redrawHud = true;
                  this.playSound(10);
               }
            }
         }
      }

   }

   /**
    * Returns the per-tick Y step that, paired with an X speed of maxStep, points from source to
    * target: |dy| * |maxStep| / |dx|, capped at maxStep and negated when the target is above. dx
    * 800, dy 200 and maxStep 32 give 8; dx 0 gives 0 instead of dividing.
    */
   private int computeShotStep(int sourceX, int sourceY, int targetX, int targetY, int maxStep) {
      int stepX = 0;
      if (targetX - sourceX != 0) {
         stepX = Math.abs(targetY - sourceY) * Math.abs(maxStep) / Math.abs(targetX - sourceX);
         if (stepX > maxStep) {
            stepX = maxStep;
         }
      }

      if (sourceY > targetY) {
         stepX = -stepX;
      }

      return stepX;
   }

   /**
    * Subtracts damage and vibrates 128 ms per point. At zero or below the ship explodes and hides,
    * and stateTimer 50 starts paint's countdown to game over; while 3 or more lives remain, the
    * shield animation restarts for 12 ticks.
    */
   private void onPlayerHit(int damage) {
      this.lives -= damage;
      this.vibrate(damage << 7);
      this.redrawHud = true;
      if (this.lives <= 0) {
         this.engine.setVisible(false);
         this.firing = false;
         this.spawnExplosion(2, this.shipX, this.shipY - 4);
         this.shipVelX = 0;
         this.shipVelY = 0;
         this.playerAlive = false;
         this.stateTimer = 50;
         this.ship.setVisible(false);
      } else if (this.lives >= 3) {
         this.shield.setVisible(true);
         this.shield.setFrame(0);
         this.shield.setPosition((this.shipX >> 4) + 16, this.shipY >> 4);
         this.shieldTimer = 0;
      }

   }

   /**
    * Takes the next of the three ring slots, replacing any explosion still running there. Type 1
    * plays sound 5, other types sound 0 or 1 at random; the type is stored in explosionTimers and
    * picks the frame range. Coordinates are fixed point.
    */
   private void spawnExplosion(int explosionType, int x, int y) {
      ++this.explosionIndex;
      if (this.explosionIndex >= EXPLOSION_COUNT) {
         this.explosionIndex = 0;
      }

      if (explosionType == 1) {
         this.playSound(5);
      } else {
         this.playSound(this.random.nextInt() & 1);
      }

      this.explosionTimers[this.explosionIndex] = explosionType;
      this.explosions[this.explosionIndex].setPosition(x >> 4, y >> 4);
      this.explosions[this.explosionIndex].setFrame(explosionStartFrames[this.explosionTimers[this.explosionIndex]]);
      this.explosions[this.explosionIndex].setVisible(true);
   }

   /**
    * Runs explosions on alternate ticks: each active one steps a frame and drifts one pixel left,
    * and at its last frame it ends. While the player has no lives left, each ending spawns another
    * burst within a few pixels of the ship, which keeps the death explosion going.
    */
   private void toggleExplosionPhase() {
      if (this.explosionPhase) {
         for(int i = 0; i < EXPLOSION_COUNT; ++i) {
            if (this.explosionTimers[i] > 0) {
               if (this.explosions[i].getFrame() == explosionEndFrames[this.explosionTimers[i]]) {
                  if (this.lives <= 0) {
                     this.spawnExplosion((this.random.nextInt() & 1) + 2, this.shipX - 64 + (this.random.nextInt() & 127), this.shipY - 128 + (this.random.nextInt() & 127));
                  }

                  this.explosionTimers[i] = 0;
                  this.explosions[i].setVisible(false);
               } else {
                  this.explosions[i].setFrame(this.explosions[i].getFrame() + 1);
                  this.explosions[i].setPosition(this.explosions[i].getXPosition() - 1, this.explosions[i].getYPosition());
               }
            }
         }

         this.explosionPhase = false;
      } else {
         this.explosionPhase = true;
      }

   }

   /**
    * Places a shot with explicit velocity in the next of the 8 ring slots, replacing the oldest
    * one. Wave settings, hitbox and first frame come from the shot tables for its kind.
    */
   private void spawnPlayerShot(int shotKind, int positionX, int positionY, int velocityX, int velocityY) {
      ++this.playerShotIndex;
      if (this.playerShotIndex >= PLAYER_SHOT_COUNT) {
         this.playerShotIndex = 0;
      }

      this.shotType[this.playerShotIndex] = shotKind;
      this.shotX[this.playerShotIndex] = positionX;
      this.shotY[this.playerShotIndex] = positionY;
      this.shotVelX[this.playerShotIndex] = velocityX;
      this.shotVelY[this.playerShotIndex] = velocityY;
      if (shotWaveVolume[this.shotType[this.playerShotIndex]] > 0) {
         this.shotPaths[this.playerShotIndex].volume = shotWaveVolume[this.shotType[this.playerShotIndex]];
         this.shotPaths[this.playerShotIndex].step = shotWaveStep[this.shotType[this.playerShotIndex]];
         this.shotPaths[this.playerShotIndex].enabled = true;
      } else {
         this.shotPaths[this.playerShotIndex].enabled = false;
      }

      this.playerShots[this.playerShotIndex].setCollisionRectangle(shotHitX[this.shotType[this.playerShotIndex]], shotHitY[this.shotType[this.playerShotIndex]], shotHitWidth[this.shotType[this.playerShotIndex]], shotHitHeight[this.shotType[this.playerShotIndex]]);
      this.playerShots[this.playerShotIndex].setPosition(this.shotX[this.playerShotIndex] >> 4, this.shotY[this.playerShotIndex] >> 4);
      this.playerShots[this.playerShotIndex].setFrame(shotFrameStart[this.shotType[this.playerShotIndex]]);
      this.playerShots[this.playerShotIndex].setVisible(true);
   }

   /**
    * Same as spawnPlayerShot except that velocity is purely horizontal: the kind's shotSpeed plus
    * spreadLevel.
    */
   private void spawnSpreadShot(int shotKind, int positionX, int positionY) {
      ++this.playerShotIndex;
      if (this.playerShotIndex >= PLAYER_SHOT_COUNT) {
         this.playerShotIndex = 0;
      }

      this.shotType[this.playerShotIndex] = shotKind;
      this.shotX[this.playerShotIndex] = positionX;
      this.shotY[this.playerShotIndex] = positionY;
      this.shotVelX[this.playerShotIndex] = shotSpeed[this.shotType[this.playerShotIndex]] + this.spreadLevel;
      this.shotVelY[this.playerShotIndex] = 0;
      if (shotWaveVolume[this.shotType[this.playerShotIndex]] > 0) {
         this.shotPaths[this.playerShotIndex].volume = shotWaveVolume[this.shotType[this.playerShotIndex]];
         this.shotPaths[this.playerShotIndex].step = shotWaveStep[this.shotType[this.playerShotIndex]];
         this.shotPaths[this.playerShotIndex].enabled = true;
      } else {
         this.shotPaths[this.playerShotIndex].enabled = false;
      }

      this.playerShots[this.playerShotIndex].setCollisionRectangle(shotHitX[this.shotType[this.playerShotIndex]], shotHitY[this.shotType[this.playerShotIndex]], shotHitWidth[this.shotType[this.playerShotIndex]], shotHitHeight[this.shotType[this.playerShotIndex]]);
      this.playerShots[this.playerShotIndex].setPosition(this.shotX[this.playerShotIndex] >> 4, this.shotY[this.playerShotIndex] >> 4);
      this.playerShots[this.playerShotIndex].setFrame(shotFrameStart[this.shotType[this.playerShotIndex]]);
      this.playerShots[this.playerShotIndex].setVisible(true);
   }

   /**
    * Moves each active shot with kind-specific steering and loops its animation through its frame
    * range. It then tests the map cell at the shot's centre: in open space it checks enemies above
    * type 2, on a wall kind 21 bounces and other kinds explode. Index errors from leaving the map
    * drop the shot.
    */
   private void updatePlayerShots() {
      for(int i = 0; i < PLAYER_SHOT_COUNT; ++i) {
         if (this.shotType[i] > 0) {
            if (this.shotX[i] > MAX_X) {
               this.playerShots[i].setVisible(false);
               this.shotType[i] = 0;
            } else {
               // Kinds 22 and up lose one unit of Y velocity per tick, then gain shotSpeed in X
               // each tick. With homing owned, and outside boss fights, they also step toward the
               // first enemy ahead by four times shotSpeed; a bonus shot launched with Y velocity
               // 16 starts accelerating after 16 ticks.
               if (this.shotType[i] >= 22) {
                  if (this.shotVelY[i] > 0) {
                     --this.shotVelY[i];
                  } else {
                     this.shotVelX[i] += shotSpeed[this.shotType[i]];
                  }

                  if (this.hasHomingShots && !this.bossActive) {
                     for(int j = 0; j < ENEMY_SLOTS; ++j) {
                        if (this.enemyType[j] > 2 && this.enemyX[j] > this.shotX[i]) {
                           if (this.enemyY[j] < this.shotY[i]) {
                              this.shotY[i] -= shotSpeed[this.shotType[i]] << 2;
                           } else {
                              this.shotY[i] += shotSpeed[this.shotType[i]] << 2;
                           }

                           // Setting j to the slot count ends the search after the first enemy
                           // found.
                           j = ENEMY_SLOTS;
                        }
                     }
                  }
               } else if (this.shotType[i] == 21) {
                  // Kind 21 gains one unit of downward velocity per tick, so it falls.
                  ++this.shotVelY[i];
               }

               this.shotX[i] += this.shotVelX[i];
               this.shotY[i] += this.shotVelY[i] + this.shotPaths[i].nextSample();
               this.playerShots[i].setPosition(this.shotX[i] >> 4, this.shotY[i] >> 4);
               if (this.playerShots[i].getFrame() == shotFrameEnd[this.shotType[i]]) {
                  this.playerShots[i].setFrame(shotFrameStart[this.shotType[i]]);
               } else {
                  this.playerShots[i].setFrame(this.playerShots[i].getFrame() + 1);
               }

               try {
                  // The +128 offsets sample the cell under the shot's centre, 8 pixels in.
                  if (this.level.objectData[(this.shotY[i] + 128 >> 7) * this.level.objectMapWidth + ((this.worldScrollB + this.shotX[i] + 128 >> 4) % (this.level.objectMapWidth << 3) >> 3)] < 9) {
                     for(int j = 0; j < ENEMY_SLOTS; ++j) {
                        if (this.enemyType[j] > 2 && this.playerShots[i].isCollidingWith(this.enemies[j])) {
                           this.playerShots[i].setVisible(false);
                           // Kind 12 splits into four kind-20 shots flying diagonally, each axis
                           // at a random 32 to 63 units per tick.
                           if (this.shotType[i] == 12) {
                              this.spawnPlayerShot(20, this.shotX[i], this.shotY[i], 32 + (this.random.nextInt() & 31), 32 + (this.random.nextInt() & 31));
                              this.spawnPlayerShot(20, this.shotX[i], this.shotY[i], -32 - (this.random.nextInt() & 31), 32 + (this.random.nextInt() & 31));
                              this.spawnPlayerShot(20, this.shotX[i], this.shotY[i], 32 + (this.random.nextInt() & 31), -32 - (this.random.nextInt() & 31));
                              this.spawnPlayerShot(20, this.shotX[i], this.shotY[i], -32 - (this.random.nextInt() & 31), -32 - (this.random.nextInt() & 31));
                           }

                           this.damageEnemy(j, shotDamage[this.shotType[i]]);
                           // Only a surviving enemy gets an impact explosion here, since
                           // damageEnemy places its own on death; kinds 22 and up make the larger
                           // type-2 explosion.
                           if (this.enemyHealth[j] > 0) {
                              if (this.shotType[i] >= 22) {
                                 if (this.shotType[i] >= 23) {
                                    this.spawnExplosion(2, this.shotX[i] - 64, this.shotY[i] - 64);
                                 } else {
                                    this.spawnExplosion(2, this.shotX[i] - 64, this.shotY[i] - 64);
                                 }
                              } else {
                                 this.spawnExplosion(1, this.shotX[i] - 64, this.shotY[i] - 64);
                              }
                           }

                           this.shotType[i] = 0;
                           j = ENEMY_SLOTS;
                        }
                     }
                  } else if (this.shotType[i] == 21) {
                     // bouncing shot: reflect off the wall until the bounces are used up
                     this.shotY[i] -= this.shotVelY[i] << 1;
                     // The Y step is undone twice over to leave the wall, and the new upward speed
                     // shrinks as bounces are used up: from burstCount 4 it runs -16, -14, -12,
                     // -10, and the fourth bounce ends the shot with an explosion.
                     this.shotVelY[i] = -8 - (this.burstCount << 1);
                     --this.burstCount;
                     if (this.burstCount == 0) {
                        this.shotType[i] = 0;
                        this.playerShots[i].setVisible(false);
                        this.spawnExplosion(2, this.shotX[i] - 64, this.shotY[i] - 64);
                     }
                  } else {
                     this.shotType[i] = 0;
                     this.playerShots[i].setVisible(false);
                     this.spawnExplosion(1, this.shotX[i] - 64, this.shotY[i] - 64);
                  }
               } catch (Exception e) {
                  // Leaving the collision map raises an index error, and the shot is simply
                  // removed.
                  this.shotType[i] = 0;
                  this.playerShots[i].setVisible(false);
               }
            }
         }
      }

   }

   /**
    * Sound 2 plays for kinds up to 15 and sound 3 otherwise. X velocity is leftward at shotSpeed,
    * and targetingMode picks the Y step through computeShotStep. Modes 2 to 7 aim at the ship's
    * position plus its velocity shifted left by the mode, so mode 3 with shipVelX 24 leads by 192
    * units (12 pixels). Modes 8 and up also fire rightward when the ship is behind, with modes 9
    * and up leading by 2^(mode-8) ticks.
    */
   private void spawnEnemyShot(int shotKind, int positionX, int positionY, int targetingMode) {
      ++this.enemyShotIndex;
      if (this.enemyShotIndex >= ENEMY_SHOT_COUNT) {
         this.enemyShotIndex = 0;
      }

      if (shotKind <= 15) {
         this.playSound(2);
      } else if (shotKind == 19) {
         this.playSound(3);
      } else {
         this.playSound(3);
      }

      this.enemyShotType[this.enemyShotIndex] = shotKind;
      this.enemyShotX[this.enemyShotIndex] = positionX;
      this.enemyShotY[this.enemyShotIndex] = positionY;
      this.enemyShotVelX[this.enemyShotIndex] = -shotSpeed[this.enemyShotType[this.enemyShotIndex]];
      // 0: straight, 1: aimed, 2-7: aimed ahead, 8 and above: aimed and may fire backwards
      if (targetingMode == 0) {
         this.enemyShotVelY[this.enemyShotIndex] = 0;
      } else if (targetingMode == 1) {
         this.enemyShotVelY[this.enemyShotIndex] = this.computeShotStep(positionX, positionY, this.shipX, this.shipY, shotSpeed[this.enemyShotType[this.enemyShotIndex]]);
      } else if (targetingMode < 8) {
         this.enemyShotVelY[this.enemyShotIndex] = this.computeShotStep(positionX, positionY, this.shipX + (this.shipVelX << targetingMode), this.shipY + (this.shipVelY << targetingMode), shotSpeed[this.enemyShotType[this.enemyShotIndex]]);
      } else if (targetingMode == 8) {
         if (this.shipX > positionX) {
            this.enemyShotVelX[this.enemyShotIndex] = shotSpeed[this.enemyShotType[this.enemyShotIndex]];
         }

         this.enemyShotVelY[this.enemyShotIndex] = this.computeShotStep(positionX, positionY, this.shipX, this.shipY, shotSpeed[this.enemyShotType[this.enemyShotIndex]]);
      } else {
         if (this.shipX > positionX) {
            this.enemyShotVelX[this.enemyShotIndex] = shotSpeed[this.enemyShotType[this.enemyShotIndex]];
         }

         this.enemyShotVelY[this.enemyShotIndex] = this.computeShotStep(positionX, positionY, this.shipX + (this.shipVelX << targetingMode - 8), this.shipY + (this.shipVelY << targetingMode - 8), shotSpeed[this.enemyShotType[this.enemyShotIndex]]);
      }

      this.enemyShots[this.enemyShotIndex].setCollisionRectangle(shotHitX[this.enemyShotType[this.enemyShotIndex]], shotHitY[this.enemyShotType[this.enemyShotIndex]], shotHitWidth[this.enemyShotType[this.enemyShotIndex]], shotHitHeight[this.enemyShotType[this.enemyShotIndex]]);
      this.enemyShots[this.enemyShotIndex].setPosition(this.enemyShotX[this.enemyShotIndex] >> 4, this.enemyShotY[this.enemyShotIndex] >> 4);
      this.enemyShots[this.enemyShotIndex].setFrame(shotFrameStart[this.enemyShotType[this.enemyShotIndex]]);
      this.enemyShots[this.enemyShotIndex].setVisible(true);
   }

   /**
    * Shots are removed once they pass MIN_X, and the animation alternates between the kind's first
    * and last frames each tick. A wall cell ends the shot with a small explosion; otherwise
    * touching the ship while it has lives costs shotDamage lives.
    */
   private void updateEnemyShots() {
      for(int i = 0; i < ENEMY_SHOT_COUNT; ++i) {
         if (this.enemyShotType[i] > 0) {
            if (this.enemyShotX[i] < MIN_X) {
               this.enemyShots[i].setVisible(false);
               this.enemyShotType[i] = 0;
            } else {
               this.enemyShotX[i] += this.enemyShotVelX[i];
               this.enemyShotY[i] += this.enemyShotVelY[i];
               this.enemyShots[i].setPosition(this.enemyShotX[i] >> 4, this.enemyShotY[i] >> 4);
               if (this.enemyShots[i].getFrame() != shotFrameStart[this.enemyShotType[i]]) {
                  this.enemyShots[i].setFrame(shotFrameStart[this.enemyShotType[i]]);
               } else {
                  this.enemyShots[i].setFrame(shotFrameEnd[this.enemyShotType[i]]);
               }

               try {
                  if (this.level.objectData[(this.enemyShotY[i] + 128 >> 7) * this.level.objectMapWidth + ((this.worldScrollB + this.enemyShotX[i] + 128 >> 4) % (this.level.objectMapWidth << 3) >> 3)] >= 9) {
                     this.enemyShotType[i] = 0;
                     this.spawnExplosion(1, this.enemyShotX[i] - 64, this.enemyShotY[i] - 64);
                     this.enemyShots[i].setVisible(false);
                  } else if (this.enemyShots[i].isCollidingWith(this.ship) && this.lives > 0) {
                     this.onPlayerHit(shotDamage[this.enemyShotType[i]]);
                     this.enemyShots[i].setVisible(false);
                     this.enemyShotType[i] = 0;
                     this.spawnExplosion(1, this.enemyShotX[i] - 8, this.enemyShotY[i] - 8);
                  }
               } catch (Exception e) {
                  this.enemyShotType[i] = 0;
                  this.enemyShots[i].setVisible(false);
               }
            }
         }
      }

   }

   /**
    * Plays only while option flag 0 is on and the slot has a player; failures to start are
    * ignored.
    */
   public void playSound(int soundIndex) {
      if (app.optionFlags[0] && this.sounds[soundIndex] != null) {
         try {
            this.sounds[soundIndex].start();
         } catch (Exception e) {
         }
      }

   }

   /**
    * Vibrates only while option flag 2 is on.
    */
   public void vibrate(int durationMs) {
      if (app.optionFlags[2]) {
         Vibrator.triggerVibrator(durationMs);
      }

   }

   /**
    * Clears the 104x64 back buffer to clearColor, paints the title sprite and copies it to the
    * screen; before initGame has built these it does nothing.
    */
   private void renderWorld() {
      if (this.titleLayer != null && this.backBuffer != null && this.titleSprite != null) {
         this.backBuffer.clear(this.clearColor);
         this.titleLayer.paint(this.backBuffer, 0, 0);
         this.backBuffer.blitToScreen(0, 0);
      }

   }

   /**
    * Clears the play buffer, paints every registered object offset by the current shake and copies
    * the result to the screen.
    */
   private void renderFrame() {
      this.frameBuffer.clear(this.clearColor);
      // screen shake alternates the offset sign and decays over time
      if (this.shakeX != 0) {
         // Starting at 4 and 4 the offsets run (-4, 4), (4, -4), (-4, -4), (3, 3), so each unit of
         // shake lasts four frames and a shake of 4 dies out after 16.
         this.shakeX = -this.shakeX;
         if (this.shakeX > 0) {
            this.shakeY = -this.shakeY;
            if (this.shakeY > 0) {
               --this.shakeY;
               --this.shakeX;
            }
         }
      }

      this.spriteLayer.paint(this.frameBuffer, this.shakeX, this.shakeY);
      this.frameBuffer.blitToScreen(0, 0);
   }

   /**
    * Key 0 toggles the pause overlay and plays sound 6 on pausing, and key codes -4 and -12 open
    * the pause menu during play. While the ship is alive, a game action sets pendingInput;
    * directions also set the starting velocity of a quarter speed step, and UP and DOWN pick the
    * tilt frames.
    */
   public void keyPressed(int keyCode) {
      if (keyCode == Canvas.KEY_NUM0) {
         if (this.paused) {
            this.paused = false;
         } else {
            this.paused = true;
            this.playSound(6);
         }
      } else if ((keyCode == -4 || keyCode == -12) && app.state == galaxyHero.STATE_PLAY) {
         app.showScreen(app.pauseMenu);
      }

      if (this.playerAlive) {
         switch(this.getGameAction(keyCode)) {
         case Canvas.UP:
            this.pendingInput = 1;
            this.shipVelY = -(playerSpeedStep[this.shipType] >> 2);
            this.ship.setFrame(shipLeftFrame[this.shipType]);
            break;
         case Canvas.LEFT:
            this.pendingInput = 3;
            this.shipVelX = -(playerSpeedStep[this.shipType] >> 2);
            break;
         case Canvas.RIGHT:
            this.pendingInput = 4;
            this.shipVelX = playerSpeedStep[this.shipType] >> 2;
            break;
         case Canvas.DOWN:
            this.pendingInput = 2;
            this.shipVelY = playerSpeedStep[this.shipType] >> 2;
            this.ship.setFrame(shipRightFrame[this.shipType]);
            break;
         case Canvas.FIRE:
            this.pendingInput = 5;
            break;
         case Canvas.GAME_A:
            this.pendingInput = 6;
            break;
         case Canvas.GAME_B:
            this.pendingInput = 8;
            break;
         case Canvas.GAME_C:
            this.pendingInput = 7;
         }
      }

   }

   /**
    * Releasing any key, not only a direction, stops the ship on both axes and restores the idle
    * frame.
    */
   public void keyReleased(int keyCode) {
      if (this.playerAlive) {
         this.ship.setFrame(shipIdleFrame[this.shipType]);
         this.shipVelX = 0;
         this.shipVelY = 0;
      }

   }

   /**
    * Requests a repaint roughly every millisecond while gameState is positive; all game work
    * happens in paint, so ticks run as fast as the platform serves repaints. It is synchronized
    * because wait requires holding this canvas's monitor.
    */
   public synchronized void run() {
      while(this.gameState > 0) {
         this.repaint();

         try {
            this.wait(1L);
         } catch (InterruptedException e) {
         }
      }

   }
}
