/*
 * Runs a turn-based battle screen in which three heroes fight one to three generated enemies, and
 * also a short splash that sets up the values the battle methods check before they run. The battle
 * constructor picks the enemies, sums the rewards and loads the art. After that, renderBattle
 * advances the state and draws one frame per call while handleKey moves through the menus: phase 0
 * takes input, phase 1 plays hero actions and phase 2 plays enemy attacks, followed by either a
 * reward sequence or a defeat screen. Hero stats live in game.mission.playerStats and are changed
 * in place. The second constructor decrypts the payload into strings and a splash image, and run
 * shows the splash for a fixed number of frames before raising licenseLevel. Each battle method
 * first compares integrityKeyN with hashString(strings[N]) - elapsedTime and returns early, or
 * returns a default, when the two differ.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class BattleCanvas extends Canvas implements Runnable {

    /**
     * Battle art by slot. Slot 0 is the background, 11 to 13 are the hero sheets that the portrait
     * updaters replace, and 10 and 40 are the digit strips that drawNumber reads. Most other slots
     * are panel and cursor parts. The constructor leaves slot 39 empty.
     */
    Image[] images;
    /**
     * Owning view. Its levelId, stage, savedTheme and flags decide which enemies appear, and its
     * mission holds the hero stats, inventory and skills that this class reads and writes.
     */
    GameView game;
    /**
     * Copied from game.levelId. Values 5, 7 and 9 select the second background and music pair and
     * the enemy kinds 1 to 3; any other value uses savedTheme to choose kinds.
     */
    int stageType;
    /**
     * Slots 0 to 2 are the hero sprites, rebuilt by the portrait updaters. Slot 3 is an effect
     * sprite that may be null; it is advanced and depth-sorted only when set.
     */
    SpriteAnimation[] animations;
    MonsterSkill[] enemies;
    /**
     * Shared generator for the enemy count, enemy kinds, hero targets, the damage bonus and escape
     * rolls.
     */
    private Random random;
    /**
     * Between 1 and 3, fixed by spawnEnemies and used to size every per-enemy array.
     */
    private int enemyCount;
    /**
     * Party menu and action state. It is built with this canvas and must exist before resetTurn
     * runs in the constructor.
     */
    BattleMenu hero;
    /**
     * Per-enemy anchor points, one entry per enemy slot, filled by configureEnemyBoxes through
     * setAttackBox and setDefendBox.
     */
    int[] attackBoxX;
    int[] attackBoxY;
    int[] defendBoxX;
    int[] defendBoxY;
    /**
     * Reward totals computed once in spawnEnemies. handleKey grants exp and spirit to each living
     * hero and money once.
     */
    private int expGain;
    private int spiritGain;
    private int moneyGain;
    /**
     * Set by release; marks that this battle's references have been dropped.
     */
    boolean released;
    /**
     * True while an enemy attack animation plays. While set, that animation also takes the last
     * depth-sort key in renderBattle.
     */
    private boolean actionPlaying;
    /**
     * Counts the frames of the hero jitter after an enemy attack, from 1 to 12, and returns to 0
     * when the shake starts.
     */
    private int hitStep;
    /**
     * Set by checkDefeat and cleared only by a revive. While set, handleKey serves only the defeat
     * choices.
     */
    private boolean defeated;
    private Image missImage;
    private Image dieImage;
    /**
     * Shake state for the damage number. shakeOffset bobs between 0 and 2 pixels, shakeTick counts
     * shake frames, and shakeCount counts the frames after tick 10 until damage is applied.
     */
    private boolean shaking;
    private int shakeOffset = 0;
    private int shakeTick;
    private int shakeCount;
    /**
     * A value from 0 to 4 rolled by pickTarget. It is added to the enemy attack both in the damage
     * number shown and in the damage applied.
     */
    private int randomBonus;
    /**
     * Enemy slot that acts in phase 2. It advances 0, 1, 2 and then wraps to 0 as the round
     * closes.
     */
    private int activeIndex;
    /**
     * Hero slot, 0 to 2, that pickTarget chose for the current enemy attack.
     */
    private int targetIndex;
    /**
     * True from the start of an enemy attack until the twelve jitter steps finish.
     */
    private boolean awaitingHit;
    /**
     * Result of the last attemptEscape roll, read by getEscapeMessage and updateEscape.
     */
    private boolean escaped;
    /**
     * Frame counter for the escape message. At 0 the escape roll is made, and once it passes 10
     * the result is applied.
     */
    private int textTick;
    /**
     * Checked each frame by renderBattle, which then releases this canvas and calls
     * game.startLevel.
     */
    private boolean exitRequested;
    /**
     * Index of the reward message. Stages 0 to 2, 3 to 5 and 6 to 8 are exp, spirit and level-up
     * for heroes 0, 1 and 2. Stage 9 is money, 10 and 11 are special items, and 12 to 20 are
     * learned skills, three per hero.
     */
    private int rewardStage;
    /**
     * Starts true. After the battle, the victory text shows only when this is false; otherwise the
     * reward message for rewardStage is shown.
     */
    private boolean rewardsPending = true;
    /**
     * Last header text. It is reused on frames that produce no message of their own.
     */
    private String lastText;
    int attackAnimState = 0;
    int defendAnimState = 0;
    /**
     * Battle phase: 0 waits for menu input, 1 plays the heroes' chosen actions, and 2 plays the
     * enemy attacks.
     */
    int phase;
    /**
     * One-shot flag so that the first reward stage is chosen only once after battleEndFlag is set.
     */
    private boolean reviveFlag;
    /**
     * Set when spawnEnemies places a lone kind 0, 7, 8 or 9 enemy. It limits the main menu to
     * three entries and covers the fourth cell with images[45].
     */
    private boolean bossFight;
    /**
     * Revive prompt, created on the defeat screen and closed once a revive is applied.
     */
    private ConfirmBox confirmBox;
    /**
     * Set by the right soft key or by a declined revive. The defeat screen then releases the game
     * view and opens a LoadingPanel.
     */
    private boolean returnToMenu;
    /**
     * Set when the revive is confirmed and paid for. The next defeat frame restores the party.
     */
    private boolean reviveRequested;
    /**
     * Frames spent on the defeat screen, which gate both key handling and the choices shown.
     */
    private int defeatTimer;
    /**
     * Set when the chosen skill costs more MP than the hero has. It blocks skill-panel keys until
     * renderBattle clears it after its warning frames.
     */
    boolean notEnough;
    /**
     * Number of item pairs in hero.selectionList. The item-grid navigation in handleKey reads it.
     */
    int menuCount;
    /**
     * Names of items consumed during this battle. A successful escape adds each one back to the
     * inventory.
     */
    Vector usedItems;
    /**
     * Starts true and gates the whole revive flow on the defeat screen.
     */
    private boolean canRevive = true;
    /**
     * True while the revive prompt is open. While it is open, the soft keys no longer set
     * revivePending or returnToMenu.
     */
    private boolean reviveDialogShown;
    /**
     * Set by the left soft key on the defeat screen. The next defeat frame consumes it by opening
     * the ConfirmBox.
     */
    private boolean revivePending;
    /**
     * Twenty strings built from the first 80 plaintext payload bytes. paint then transforms them
     * one per splash frame with decodeString, and the guards hash the results.
     */
    private static String[] strings = new String[20];
    // Encrypted payload: integrity strings followed by the splash image.
    private static byte[] payload = {
        2, -19, 118, 22, 2, -104, -45, 51, -84, -109, -90, -72, 94, -116, -13, -128, 24, -52, -88, -94,
        2, -112, 69, -19, 91, 94, 46, -116, 85, 55, -67, 10, -95, -42, 123, 11, -99, 82, 0, 95,
        -54, -11, -30, 118, -16, 111, 109, -71, -104, 29, 90, 85, 42, 40, -37, 105, 50, 3, -33, -112,
        113, 76, -46, -16, 80, -116, -18, 115, -60, 20, 34, 17, -92, -18, 20, -4, -109, -71, -13, -29,
        24, 26, -6, -55, -46, -96, -4, -18, 96, 90, -90, 57, -46, -3, -78, 117, 109, 99, 98, 20,
        15, 80, -87, -123, 117, -86, -49, 117, 41, -105, -113, -52, -13, 55, -17, 46, 100, 53, 48, -50,
        -42, -81, 2, -60, -55, -104, 0, -36, -53, -21, -94, 67, 69, -26, 27, -122, 117, -64, 56, -109,
        71, -62, 8, 125, 65, 13, -122, -84, 100, 13, 21, -16, 120, -47, 21, -18, -123, 62, -82, 68,
        -124, -16, -59, -33, -19, -99, 84, -115, 88, -21, -3, 51, 116, -4, 127, -84, 120, -16, 105, 122,
        -101, -105, 37, 48, -63, -78, -76, 124, 63, -11, -37, -30, 121, 97, 17, 51, 81, -37, 65, 13,
        -77, -112, 45, -34, -25, -64, 107, 126, 121, 45, -52, 8, 15, 85, 118, 39, 12, 48, 6, -24,
        85, 13, 90, -122, -58, -61, 16, 120, 9, -74, -61, 124, 68, -21, 56, 77, 9, 30, 110, 116,
        -83, -22, 29, -54, 12, 108, -95, 43, -55, -61, 8, -69, -41, 52, -65, 94, -80, -21, 30, -43,
        44, -91, -92, 78, -36, 79, -19, -45, -91, -114, 75, 35, 61, -41, 106, -30, 18, 5, 70, -22,
        102, 69, 37, 99, 34, -89, 11, -28, 50, -87, 52, 91, -93, 41, -1, -60, -31, -90, 102, -19,
        79, -1, -66, -125, -4, 27, -70, 51, 109, -113, -44, -47, 95, 5, 10, -15, 112, -76, -19, -10,
        124, -68, -17, -112, 44, -29, 36, 55, -113, -30, 107, 74, 74, -12, -12, -78, 66, 24, -109, 3,
        55, -113, 26, 124, -111, 30, 73, -64, 16, -44, 32, 59, 87, -73, 87, 44, 0, -123, 70, -104,
        -39, 56, -39, 61, -42, -17, -20, -52, -28, 127, -117, -75, 112, 20, -52, 42, -60, -88, -44, -39,
        9, -93, -79, 120, 7, -27, -26, -92, 4, 15, 30, 27, 83, 125, 42, -80, -99, -100, 114, -2,
        -108, 96, -22, -50, -51, -102, 101, -55, -33, 6, -127, -77, 99, -38, -74, -33, 101, -71, 44, 80,
        -71, -49, 57, -75, 66, -32, -108, 34, -8, 69, 66, 110, -58, 101, -82, -18, 86, 8, -48, -64,
        -64, 111, -88, 86, -39, 3, 22, -91, -124, -69, -2, 8, -60, -73, -7, -75, -45, -30, 1, 125,
        49, -62, -92, 109, -8, 96, -81, 16, 112, -61, 31, -54, -83, -92, -101, -62, -114, 91, -91, 121,
        46, 113, 2, 74, -83, -21, -14, 14, 44, -113, 4, 59, -29, 125, -128, 68, 47, 67, -34, -35,
        63, 111, -46, -45, 77, 52, 14, -12, 25, 101, -14, -86, -1, -125, 24, -45, 4, 99, 63, -10,
        86, -41, 11, 2, 115, 109, 45, 9, -99, 52, 40, -71, 115, 19, 104, 63, -56, 40, 55, 91,
        -61, -26, 6, -53, 42, 77, 25, -42, -86, -56, 46, -73, -102, -108, -3, -10, 7, -41, 53, -86,
        -36, -24, 64, -90, 33, 74, -83, -63, 53, 115, 104, 35, 12, 78, -75, 44, 63, 112, 127, 61,
        -44, 58, 30, 86, 127, 92, 91, -39, -27, 14, -5, 111, 103, -100, 102, -95, 56, 121, -123, 61,
        -44, 118, -105, -60, 116, 101, -103, -77, -75, -103, -8, -106, -88, 23, 47, 113, 103, 36, 105, -118,
        124, -37, 96, -128, 87, 7, 125, 118, 81, -127, 88, -3, -89, -69, 75, 121, 11, -33, -114, -55,
        -114, 113, 72, 126, -94, 2, -78, -56, 71, -90, 62, -9, 113, 25, -18, -116, -19, -58, -21, 99,
        10, 38, 110, -123, -60, -47, -5, 29, 14, -38, -68, 113, -21, 120, 77, 63, -50, 29, 88, 76,
        28, 102, 28, -45, -77, -102, -37, -69, -32, -2, 110, 85, 22, -81, -65, -123, 9, -108, 24, -38,
        51, -75, -107, 79, -112, -52, 9, -31, 6, -40, -124, 93, -104, 75, -31, 108, -28, 6, -28, 62,
        -23, -1, 60, -80, -109, -67, -110, -63, -2, 0, -40, 29, 55, 85, -117, 29, 110, 35, 34, 62,
        -87, -102, 66, 108, 61, 45, -91, 125, 121, 79, 58, -25, 10, 41, -34, -46, -33, -63, 103, -125,
        -78, 12, -92, -84, -111, 49, -64, -47, 68, 44, 101, 101, 78, 67, 36, -78, 39, 103, -31, 31,
        -97, 35, 58, 113, -14, 45, -75, -95, 108, -64, -42, 19, -35, 105, -9, 84, 49, -2, -105, -119,
        -1, 101, 31, -3, -60, -33, 125, 114, -20, 49, -37, 95, 70, 28, 101, 60, -34, 126, 53, 79,
        70, -31, 116, -122, -17, -60, 57, -45, 70, -89, -23, 120, 36, 97, -126, -8, -42, 46, -87, 122,
        -13, -1, -32, -16, 18, -65, -46, -35, -73, 78, 91, -86, -36, 80, -104, 14, -3, 32, 121, -72,
        -128, -72, -48, 24, -47, 115, -8, -28, 79, -102, -66, 62, -14, 32, 114, 56, 52, 85, 2, -118,
        -64, -74, -39, -99, 123, -57, -53, 47, -21, -104, 69, -47, -17, 71, -76, 4, -106, 90, 77, 29,
        13, -32, 100, -3, -123, 63, 51, 49, -40, -59, 15, 67, 21, 2, 24, -125, -66, 62, -57, -99,
        -88, -121, -29, 7, 46, 97, 65, -31, 83, 18, -26, -34, -78, 30, 3, -41, 18, -7, 21, 25,
        67, -48
    };
    /**
     * Number of strings entries that paint has already passed through decodeString; it stops at
     * 20.
     */
    private int decodedCount = 0;
    /**
     * Milliseconds per splash frame. It is also the amount elapsedTime grows by on each shown
     * frame.
     */
    private int frameDelay;
    /**
     * elapsedTime value at which the splash loop stops.
     */
    private long runLimit;
    /**
     * Shared splash clock. Every guard subtracts it from a hash, so its final value after run must
     * stay the one the keys expect.
     */
    private static long elapsedTime;
    /**
     * MIDlet kept for the static helpers and for notifyDestroyed when the payload fails.
     */
    private static MIDlet midlet;
    /**
     * Image decoded from the payload bytes after the first 80, drawn centred by paint.
     */
    private Image splashImage;
    /**
     * The first payload byte must equal this value, or decryptPayload rejects the input.
     */
    private byte keyMarker = (byte) 2;
    /**
     * RC4 permutation of 0 to 255. rc4X and rc4Y keep the stream position between applyCipher
     * calls.
     */
    private final byte[] rc4State = new byte[256];
    private int rc4X;
    private int rc4Y;
    /**
     * SHA-1 chaining values A to E, set by resetDigest and updated by processBlock.
     */
    private int digestA;
    private int digestB;
    private int digestC;
    private int digestD;
    private int digestE;
    /**
     * Despite its name, counts message bits processed in whole blocks, adding 512 per block.
     * finishDigest adds the bits of the buffered tail to it.
     */
    private long byteCount;
    /**
     * Number of bytes held in buffer while they wait to fill a 64-byte block.
     */
    private int bufferLength;
    private byte[] buffer;
    /**
     * The 80-word SHA-1 message schedule, reused by each processBlock call.
     */
    private int[] schedule;
    /**
     * Raised by unlock after the splash loop. Below 1, currentTime returns 0, openResource and
     * currentDisplayable return null, and paint keeps drawing the splash.
     */
    private static int licenseLevel = 0;
    /**
     * Expected values of hashString(strings[N]) - elapsedTime, one per index N. The comparison
     * runs in long arithmetic, so the int hash minus elapsedTime must equal the key exactly for a
     * guard to pass.
     */
    private static int integrityKey0 = 1402502940;
    private static long integrityKey1 = -1634563036L;
    private static int integrityKey2 = -1610222336;
    private static long integrityKey3 = 1788025160L;
    private static int integrityKey4 = -1500557540;
    private static long integrityKey5 = -1234905569L;
    private static int integrityKey6 = -1610222336;
    private static long integrityKey7 = -1509329617L;
    private static int integrityKey8 = -1091138352;
    private static long integrityKey9 = 1788025160L;
    private static int integrityKey10 = -757605752;
    private static long integrityKey11 = 425182443L;
    private static int integrityKey12 = 19526;
    private static long integrityKey13 = -1867857405L;
    private static int integrityKey14 = -1234905569;
    private static long integrityKey15 = -57762420L;
    private static int integrityKey16 = -1176565185;
    private static long integrityKey17 = -1863487990L;
    private static int integrityKey18 = 859762878;
    private static long integrityKey19 = 2068291897L;

    /**
     * Builds a battle for the game's current level. It spawns the enemies first, then allocates
     * the art arrays and resets the turn, then loads the images and starts the music. resetTurn
     * reads enemy liveness, and the portrait updaters write into images and animations, so this
     * order of steps must hold.
     */
    public BattleCanvas(GameView game) {
        this.game = game;
        this.stageType = game.levelId;
        this.hero = new BattleMenu(this);
        this.random = new Random();
        this.usedItems = new Vector();
        this.spawnEnemies();
        this.images = new Image[46];
        this.animations = new SpriteAnimation[4];
        this.resetTurn();
        this.released = false;
        try {
            // stageType 5, 7 and 9 share one background and music pair; every other stage type
            // uses the other pair. release switches to the matching map music.
            if ((this.stageType != 5) && (this.stageType != 7) && (this.stageType != 9)) {
                this.images[0] = Image.createImage("/fight/dxzd.png");
                this.game.midlet.playMusic("dxf", true);
            } 
            else {
                this.images[0] = Image.createImage("/fight/slzd.png");
                this.game.midlet.playMusic("slf", true);
            }

            this.images[1] = Image.createImage("/fight/form.png");
            this.images[2] = Image.createImage("/fight/form1.png");
            this.images[3] = Image.createImage("/fight/ff.png");
            this.images[4] = Image.createImage("/fight/head1.png");
            this.images[5] = Image.createImage("/fight/head2.png");
            this.images[6] = Image.createImage("/fight/head3.png");
            this.images[7] = Image.createImage("/fight/bar.png");
            this.images[8] = Image.createImage("/fight/hp.png");
            this.images[9] = Image.createImage("/fight/mp.png");
            this.images[10] = Image.createImage("/fight/numx.png");
            this.images[11] = Image.createImage("/person/xl_dj.png");
            this.images[12] = Image.createImage("/person/lmy_dj.png");
            this.images[13] = Image.createImage("/person/xwf_dj.png");
            this.images[14] = Image.createImage("/fight/ch_down.png");
            this.images[15] = Image.createImage("/fight/in.png");
            this.images[16] = Image.createImage("/fight/for.png");
            this.images[17] = Image.createImage("/fight/ok.png");
            this.images[18] = Image.createImage("/fight/back.png");
            this.images[19] = Image.createImage("/fight/al.png");
            this.images[20] = Image.createImage("/fight/ski.png");
            this.images[21] = Image.createImage("/ui/jn.png");
            this.images[22] = Image.createImage("/ui/ch.png");
            this.images[23] = Image.createImage("/fight/dj.png");
            this.images[24] = Image.createImage("/ui/num.png");
            this.images[25] = Image.createImage("/fight/b1.png");
            this.images[26] = Image.createImage("/fight/h1.png");
            this.images[27] = Image.createImage("/fight/h2.png");
            this.images[28] = Image.createImage("/fight/h3.png");
            this.images[29] = Image.createImage("/fight/m1.png");
            this.images[30] = Image.createImage("/fight/m2.png");
            this.images[31] = Image.createImage("/fight/m3.png");
            this.images[32] = Image.createImage("/fight/nu.png");
            this.images[33] = Image.createImage("/fight/c.png");
            this.images[34] = Image.createImage("/fight/h.png");
            this.images[35] = Image.createImage("/fight/m.png");
            this.images[36] = Image.createImage("/fight/ski1.png");
            this.images[37] = Image.createImage("/fight/ski2.png");
            this.images[38] = Image.createImage("/fight/no.png");
            // Slot 39 is skipped here. The skill overlay in renderBattle is drawn only once
            // something has stored an image there.
            this.images[40] = Image.createImage("/fight/num.png");
            this.images[41] = Image.createImage("/fight/unmp.png");
            this.images[42] = Image.createImage("/fight/gf.png");
            this.images[43] = Image.createImage("/fight/miss.png");
            this.images[44] = Image.createImage("/fight/numb.png");
            this.images[45] = Image.createImage("/fight/untao.png");
            // Each updater chooses idle, weak or fallen art from the current HP, so a battle that
            // starts with a wounded or fallen hero shows that hero that way from the first frame.
            this.updateFirstPortrait();
            this.updateSecondPortrait();
            this.updateThirdPortrait();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        GameMidlet.applyVolume();
    }

    /**
     * Decides how many enemies appear and of which kinds, builds them, and sums their rewards. It
     * also sets bossFight for the lone boss kinds. The count is fixed first, then the kinds, then
     * the per-slot table lookups, then MonsterSkill construction, and last the reward scaling.
     */
    private void spawnEnemies() {
        if (integrityKey2 != hashString(strings[2]) - elapsedTime) {
            return;
        }
        // nextInt() % 3 lies between -2 and 2, so its absolute value plus one gives 1, 2 or 3.
        this.enemyCount = Math.abs(this.random.nextInt() % 3) + 1;
        // Later overrides win. Stages 3, 14 and 18 and the special stage 9 case force one enemy,
        // and stage 6 with stageType 7 forces three.
        if (this.game.stage == 3) {
            this.enemyCount = 1;
        }
        if ((this.game.stage == 6) && (this.stageType == 7)) {
            this.enemyCount = 3;
        }

        if ((this.game.stage == 9) && (this.game.savedTheme == 2) && (this.stageType == 15) && (!this.game.savedFacingRight) && (!this.game.skipIntro)) {
            this.enemyCount = 1;
        }

        if ((this.game.stage == 14) || (this.game.stage == 18)) {
            this.enemyCount = 1;
        }
        // Every per-enemy array has exactly enemyCount entries, so later code indexes slots 1 and
        // 2 only after checking the length or enemyCount.
        this.enemies = new MonsterSkill[this.enemyCount];
        this.attackBoxX = new int[this.enemyCount];
        this.attackBoxY = new int[this.enemyCount];
        this.defendBoxX = new int[this.enemyCount];
        this.defendBoxY = new int[this.enemyCount];
        // Kinds that are never assigned stay 0; every branch below assigns each slot that exists.
        int[] kinds = new int[this.enemyCount];
        int[] spriteIds = new int[this.enemyCount];
        int[] spriteCounts = new int[this.enemyCount];
        // stageType 5, 7 and 9 draw random kinds 1 to 3. There are three fixed exceptions: stage 6
        // with type 7 on its first visit (kinds 1, 2, 3), stage 14 (kind 0) and stage 18 (kind 9).
        if ((this.stageType == 5) || (this.stageType == 7) || (this.stageType == 9)) {
            for (int i = 0; i < kinds.length; i++) {
                // Once game.reloading has been set by reward stage 10, this fight keeps its three
                // enemies but falls through to random kinds.
                if ((this.game.stage == 6) && (this.stageType == 7) && (!this.game.reloading)) {
                    kinds[0] = 1;
                    kinds[1] = 2;
                    kinds[2] = 3;
                } 
                else if (this.game.stage == 14) {
                    kinds[0] = 0;
                    this.bossFight = true;
                } 
                else if (this.game.stage == 18) {
                    kinds[0] = 9;
                    this.bossFight = true;
                } 
                else {
                    kinds[i] = (Math.abs(this.random.nextInt() % 3) + 1);
                }

            }

        } else if (this.game.savedTheme == 1) {
            if (this.game.stage != 3) {
                for (int i = 0; i < kinds.length; i++) {
                    kinds[i] = (Math.abs(this.random.nextInt() % 3) + 4);
                }
            } 
            else {
                kinds[0] = 7;
                this.bossFight = true;
            }

        } else if (this.game.savedTheme != 1) {
            if ((this.game.stage == 9) && (this.game.savedTheme == 2) && (this.stageType == 15) && (!this.game.savedFacingRight) && (!this.game.skipIntro)) {
                kinds[0] = 8;
                this.bossFight = true;
            } 
            else {
                for (int i = 0; i < kinds.length; i++) {
                    kinds[i] = (Math.abs(this.random.nextInt() % 4) + 4);
                }
            }

        }

        // Lookup tables indexed by kind. keyTableA[j] is j, so kind k always matches at j = k.
        // Slot 0 takes spriteIds from valueTableA and spriteCounts from hpTable, slot 1 takes them
        // from keyTableB and valueTableB, and slot 2 from keyTableC and valueTableC.
        int[] keyTableA = new int[10];
        
        keyTableA[1] = 1;
        keyTableA[2] = 2;
        keyTableA[3] = 3;
        keyTableA[4] = 4;
        keyTableA[5] = 5;
        keyTableA[6] = 6;
        keyTableA[7] = 7;
        keyTableA[8] = 8;
        keyTableA[9]=9;
        int[] keyRefA = keyTableA;
        
        int[] valueTableA = new int[10];
        valueTableA[1] = 28;
        valueTableA[2] = 28;
        valueTableA[3] = 29;
        valueTableA[4] = 30;
        valueTableA[5] = 30;
        valueTableA[6] = 18;
        valueTableA[7] = 30;
        valueTableA[8] = 16;
        int[] valueRefA = valueTableA;
        
        int[] hpTable = new int[10];
        hpTable[1] = 81;
        hpTable[2] = 82;
        hpTable[3] = 57;
        hpTable[4] = 82;
        hpTable[5] = 80;
        hpTable[6] = 70;
        hpTable[7] = 50;
        hpTable[8] = 40;
        hpTable[9]=40;
        int[] hpRef = hpTable;
        
        // The B and C tables have nine entries. Slots 1 and 2 only ever hold kinds 1 to 7, so a
        // match there never reaches index 9.
        int[] keyTableB = new int[9];   
        keyTableB[1] = 1;
        keyTableB[2] = 1;
        keyTableB[3] = 2;
        keyTableB[4] = 3;
        keyTableB[5] = 3;
        keyTableB[6] = 3;
        keyTableB[7] = 15;
        keyTableB[8] = 14;        
        int[] keyRefB = keyTableB;
        
        int[] valueTableB = new int[9];
        valueTableB[1] = 107;
        valueTableB[2] = 108;
        valueTableB[3] = 83;
        valueTableB[4] = 108;
        valueTableB[5] = 106;
        valueTableB[6] = 96;
        valueTableB[7] = 76;
        valueTableB[8] = 56;
        int[] valueRefB = valueTableB;
        
        int[] keyTableC = new int[9];   
        keyTableC[1] = 1;
        keyTableC[2] = 1;
        keyTableC[3] = 2;
        keyTableC[4] = 3;
        keyTableC[5] = 3;
        keyTableC[6] = 3;
        keyTableC[7] = 15;
        keyTableC[8] = 14;        
        int[] keyRefC = keyTableC;
        
        int[] valueTableC = new int[9];
        valueTableC[1] = 61;
        valueTableC[2] = 62;
        valueTableC[3] = 37;
        valueTableC[4] = 62;
        valueTableC[5] = 60;
        valueTableC[6] = 50;
        valueTableC[7] = 30;
        valueTableC[8] = 10;
        int[] valueRefC = valueTableC;
        // The outer loop repeats identical work once per enemy; each pass scans every kind and
        // fills slots 0, 1 and 2 by their own kind. For example, kind 3 gives slot 0 spriteId 29
        // with count 57, slot 1 spriteId 2 with count 83, and slot 2 spriteId 2 with count 37.
        for (int i = 0; i < this.enemyCount; i++) {
            for (int j = 0; j < keyRefA.length; j++) {
                if (kinds[0] == keyRefA[j]) {
                    // The hit-point anchors are set here too, so every slot whose kind matches
                    // gets both its boxes and its sprite numbers.
                    configureEnemyBoxes(kinds[0], 0);
                    spriteIds[0] = valueRefA[j];
                    spriteCounts[0] = hpRef[j];
                }
                // The enemyCount checks keep kinds[1] and kinds[2] from being read when those
                // slots do not exist.
                if ((this.enemyCount >= 2) && (kinds[1] == keyRefA[j])) {
                    configureEnemyBoxes(kinds[1], 1);
                    spriteIds[1] = keyRefB[j];
                    spriteCounts[1] = valueRefB[j];
                }
                if ((this.enemyCount >= 3) && (kinds[2] == keyRefA[j])) {
                    configureEnemyBoxes(kinds[2], 2);
                    spriteIds[2] = keyRefC[j];
                    spriteCounts[2] = valueRefC[j];
                }
            }
        }

        // Each MonsterSkill is built with its kind and the two looked-up numbers. Its expReward
        // and moneyReward are read straight after construction.
        for (int i = 0; i < this.enemies.length; i++) {
            this.enemies[i] = new MonsterSkill(this, kinds[i], spriteIds[i], spriteCounts[i]);
            // Rewards are summed per enemy: exp from expReward, spirit from expReward/2 (rounded
            // down per enemy) and money from moneyReward.
            this.expGain += this.enemies[i].expReward;
            this.spiritGain += this.enemies[i].expReward / 2;
            this.moneyGain += this.enemies[i].moneyReward;
        }

        // The summed rewards are kept only while the party's average level is at or below a cap,
        // chosen first by stageType and then by savedTheme. Above the cap, or when neither
        // matches, all three totals drop to 1. For example, stageType 7 with an average level of
        // 21 gives 1 exp, 1 spirit and 1 money before the multiplier below.
        boolean scaleRewards = false;
        if (this.stageType == 5) {
            scaleRewards = this.game.mission.playerStats.getAverageLevel() <= 5;
        } 
        else if (this.stageType == 7) {
            scaleRewards = this.game.mission.playerStats.getAverageLevel() <= 20;
        } 
        else if (this.stageType == 9) {
            scaleRewards = this.game.mission.playerStats.getAverageLevel() <= 30;
        } 
        else if (this.game.savedTheme == 1) {
            scaleRewards = this.game.mission.playerStats.getAverageLevel() <= 6;
        } 
        else if (this.game.savedTheme == 2) {
            scaleRewards = this.game.mission.playerStats.getAverageLevel() <= 10;
        } 
        else if (this.game.savedTheme == 3) {
            scaleRewards = this.game.mission.playerStats.getAverageLevel() <= 15;
        }

        if (!scaleRewards) {
            this.moneyGain = 1;
            this.spiritGain = 1;
            this.expGain = 1;
        }

        // Exp and spirit are scaled by game.musicStep but money is not. For example, expReward 31
        // and 20 with moneyReward 5 and 8 give 51, 25 and 13; with musicStep 2 that becomes 102,
        // 50 and 13.
        this.expGain *= this.game.musicStep;
        this.spiritGain *= this.game.musicStep;
    }

    /**
     * Stores the coordinate pair matching slot into attackBoxX and attackBoxY at that slot. A slot
     * outside 0 to 2 writes nothing.
     */
    private void setAttackBox(int x0, int y0, int x1, int y1, int x2, int y2, int slot) {
        if (integrityKey12 != hashString(strings[12]) - elapsedTime) {
            return;
        }
        if (slot == 0) {
            this.attackBoxX[slot] = x0;
            this.attackBoxY[slot] = y0;
        } else if (slot == 1) {
            this.attackBoxX[slot] = x1;
            this.attackBoxY[slot] = y1;
        } else if (slot == 2) {
            this.attackBoxX[slot] = x2;
            this.attackBoxY[slot] = y2;
        }
    }

    /**
     * Same selection as setAttackBox, but it writes the defend anchors.
     */
    private void setDefendBox(int x0, int y0, int x1, int y1, int x2, int y2, int slot) {
        if (integrityKey14 != hashString(strings[14]) - elapsedTime) {
            return;
        }
        if (slot == 0) {
            this.defendBoxX[slot] = x0;
            this.defendBoxY[slot] = y0;
        } else if (slot == 1) {
            this.defendBoxX[slot] = x1;
            this.defendBoxY[slot] = y1;
        } else if (slot == 2) {
            this.defendBoxX[slot] = x2;
            this.defendBoxY[slot] = y2;
        }
    }

    /**
     * Kind chooses three candidate positions and slot picks one of them. Kind 0 writes slot 0
     * whatever slot is passed, and kinds 1, 2, 4 and 5 share one layout. For example, kind 3 in
     * slot 1 stores attack (31, 72) and defend (6, 70). An unlisted kind leaves the slot at its 0
     * defaults.
     */
    private void configureEnemyBoxes(int kind, int slot) {
        if (integrityKey18 != hashString(strings[18]) - elapsedTime) {
            return;
        }
        switch (kind) {
            case 0:
                setAttackBox(61, 31, 32, 95, 32, 49, 0);
                setDefendBox(36, 28, 6, 93, 6, 47, 0);
                break;
            case 1:
                setAttackBox(59, 69, 32, 95, 32, 49, slot);
                setDefendBox(33, 67, 6, 93, 6, 47, slot);
                break;
            case 2:
                setAttackBox(59, 69, 32, 95, 32, 49, slot);
                setDefendBox(33, 67, 6, 93, 6, 47, slot);
                break;
            case 3:
                setAttackBox(58, 46, 31, 72, 31, 26, slot);
                setDefendBox(33, 44, 6, 70, 6, 24, slot);
                break;
            case 4:
                setAttackBox(59, 69, 32, 95, 32, 49, slot);
                setDefendBox(33, 67, 6, 93, 6, 47, slot);
                break;
            case 5:
                setAttackBox(59, 69, 32, 95, 32, 49, slot);
                setDefendBox(33, 67, 6, 93, 6, 47, slot);
                break;
            case 6:
                setAttackBox(58, 57, 43, 83, 43, 37, slot);
                setDefendBox(33, 55, 18, 81, 18, 35, slot);
                break;
            case 7:
                setAttackBox(56, 49, 41, 75, 41, 29, slot);
                setDefendBox(31, 47, 16, 73, 16, 27, slot);
                break;
            case 8:
                setAttackBox(40, 30, 41, 75, 41, 29, slot);
                setDefendBox(15, 27, 16, 73, 16, 27, slot);
                break;
            case 9:
                setAttackBox(40, 30, 41, 75, 41, 29, slot);
                setDefendBox(14, 27, 16, 73, 16, 27, slot);
                break;
            default:
                break;
        }
    }

    /**
     * Prepares phase 0 for a new round. It counts down the two timed bonuses, clears the per-turn
     * flags, hands control to the first living hero and points the default target at a living
     * enemy. It runs at construction, at the end of each enemy round and after a revive.
     */
    private void resetTurn() {
        if (integrityKey17 != hashString(strings[17]) - elapsedTime) {
            return;
        }
        // Each bonus flag is counted down by the timer with the other name: bonusActiveSecond uses
        // bonusTimerFirst and bonusActiveFirst uses bonusTimerSecond. A flag clears only when its
        // timer reaches exactly 0, one step per round; a timer of 3 clears its flag on the third
        // call.
        if (this.hero.bonusActiveSecond) {
            this.hero.bonusTimerFirst -= 1;
            if (this.hero.bonusTimerFirst == 0) {
                this.hero.bonusActiveSecond = false;
            }
        }

        if (this.hero.bonusActiveFirst) {
            this.hero.bonusTimerSecond -= 1;
            if (this.hero.bonusTimerSecond == 0) {
                this.hero.bonusActiveFirst = false;
            }
        }

        // The missed and skillUsed flags belong to a single round. A skillUsed flag left set would
        // send that hero down the escape path in phase 1 again.
        this.hero.missedFirst = false;
        this.hero.missedSecond = false;
        this.hero.missedThird = false;
        this.hero.skillUsedFirst = false;
        this.hero.skillUsedSecond = false;
        this.hero.skillUsedThird = false;
        this.hero.pickButton = 0;
        this.hero.menuIndex = 0;
        this.hero.game.game.mission.playerStats.critical = false;
        // The first living hero in order 0, 1, 2 acts first; if neither of the first two is alive,
        // the third is chosen without a check. popupX and popupY place the arrow over that hero,
        // and handleKey later reads these same points to tell which hero the popup marks.
        if (this.hero.isFirstAlive()) {
            this.hero.turnPhase = 0;
            this.hero.popupX = 118;
            this.hero.popupY = 34;
            this.hero.battleState = 0;
        } else if (this.hero.isSecondAlive()) {
            this.hero.turnPhase = 1;
            this.hero.popupX = 154;
            this.hero.popupY = 53;
            this.hero.battleState = 1;
        } else {
            this.hero.turnPhase = 2;
            this.hero.popupX = 115;
            this.hero.popupY = 84;
            this.hero.battleState = 2;
        }

        // The default enemy target is tried in the order 0, 2, 1, the same top-to-bottom order the
        // target keys walk. With no enemy alive, pendingTarget keeps its old value.
        if (this.hero.game.isFirstEnemyAlive()) {
            this.hero.pendingTarget = 0;
        } else if (this.hero.game.isThirdEnemyAlive()) {
            this.hero.pendingTarget = 2;
        } else if (this.hero.game.isSecondEnemyAlive()) {
            this.hero.pendingTarget = 1;
        }

        // Cursor back to the top-left skill cell, which renderBattle maps to skill index 0 for the
        // acting hero.
        this.hero.menuX = 4;
        this.hero.menuY = 167;
        this.hero.iconX = 4;
        this.hero.iconY = 165;
        this.hero.inTargetSelect = false;
    }

    /**
     * Drops the battle's references and switches back to the map music that matches stageType.
     * renderBattle calls it when exitRequested is set and returns at once, because hero is null
     * afterwards.
     */
    public final void release() {
        if (integrityKey3 != hashString(strings[3]) - elapsedTime) {
            return;
        }
        this.released = true;
        this.hero = null;
        this.random = null;
        // Only the entries are cleared; the enemies, images and animations arrays keep their
        // lengths.
        for (int i = 0; i < this.enemies.length; i++) {
            this.enemies[i] = null;
        }
        for (int i = 0; i < this.images.length; i++) {
            this.images[i] = null;
        }
        for (int i = 0; i < this.animations.length; i++) {
            this.animations[i] = null;
        }
        this.usedItems = null;
        if ((this.stageType != 5) && (this.stageType != 7) && (this.stageType != 9)) {
            this.game.midlet.playMusic("dx", true);
        } else {
            this.game.midlet.playMusic("sl", true);
        }
    }

    /**
     * An enemy counts as alive while hp is above 0. Slots 1 and 2 are checked by array length,
     * so missing slots read as dead.
     */
    final boolean isFirstEnemyAlive() {
        if (integrityKey16 != hashString(strings[16]) - elapsedTime) {
            return false;
        }
        boolean alive = false;
        if ((this.enemies[0] != null) && (this.enemies[0].hp > 0)) {
            alive = true;
        }
        return alive;
    }

    final boolean isSecondEnemyAlive() {
        if (integrityKey8 != hashString(strings[8]) - elapsedTime) {
            return false;
        }
        boolean alive = false;
        // Unlike slot 0 there is no null check here, so slot 1 must be filled whenever the array
        // has two or more entries.
        if ((this.enemies.length > 1) && (this.enemies[1].hp > 0)) {
            alive = true;
        }
        return alive;
    }

    final boolean isThirdEnemyAlive() {
        if (integrityKey15 != hashString(strings[15]) - elapsedTime) {
            return false;
        }
        boolean alive = false;
        if ((this.enemies.length > 2) && (this.enemies[2].hp > 0)) {
            alive = true;
        }
        return alive;
    }

    /**
     * Moves to the defeat screen when all three heroes are at 0 HP or below. It loads the two
     * overlay images, resets the enemy pointer and phase, and sets defeated. renderBattle draws
     * nothing while defeated is set and missImage is null, so that screen depends on this load
     * succeeding.
     */
    private void checkDefeat() {
        if (integrityKey2 != hashString(strings[2]) - elapsedTime) {
            return;
        }
        boolean dead = (this.game.mission.playerStats.hpCurrent[0] <= 0) && (this.game.mission.playerStats.hpCurrent[1] <= 0) && (this.game.mission.playerStats.hpCurrent[2] <= 0);
        if (dead) {
            try {
                this.missImage = Image.createImage("/ui/miss.png");
                this.dieImage = Image.createImage("/ui/die.png");
                Image.createImage("/ui/rmbc.png");
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            // Resetting activeIndex and phase here means a later revive starts a clean round.
            this.activeIndex = 0;
            this.phase = 0;
            this.defeated = true;
        }
    }

    /**
     * Called when the defeat screen is left, either by a revive or by returning to the menu.
     */
    private void clearDefeatImages() {
        if (integrityKey14 != hashString(strings[14]) - elapsedTime) {
            return;
        }
        this.missImage = null;
        this.dieImage = null;
    }

    /**
     * Rebuilds hero 0's sprite from current HP against a quarter of max HP, where max is hpBase +
     * hpBonus and the division is integer. Above the quarter the hero is idle; at or below it but
     * above 0 the art is weak with flag 2; at 0 or below it is fallen with flag 3. For example,
     * max 120 gives a quarter of 30, so 31 HP is idle, 30 is weak and 0 is fallen.
     */
    public final void updateFirstPortrait() {
        if (integrityKey18 != hashString(strings[18]) - elapsedTime) {
            return;
        }
        if (this.game.mission.playerStats.hpCurrent[0] > (this.game.mission.playerStats.hpBase[0] + this.game.mission.playerStats.hpBonus[0]) / 4) {
            // Flag 0 is set only when hero.isFirstAlive() agrees; otherwise the flag keeps its old
            // value.
            if (this.hero.isFirstAlive()) {
                this.hero.firstPersonFlag = 0;
            }
            // Every call reloads the image and places the sprite at a fixed point, which also
            // undoes any offset left by the hit jitter.
            this.hero.game.images[11] = null;
            this.hero.game.animations[0] = null;
            try {
                this.hero.game.images[11] = Image.createImage("/person/xl_dj.png");
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            this.hero.game.animations[0] = new SpriteAnimation(this.hero.game.images[11], 57, 42);
            // The idle loop holds each of frames 1 to 4 for three ticks, 12 ticks in all, on 57 by
            // 42 frames.
            int[] frames = {1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4};
            this.hero.game.animations[0].setSequence(frames);
            this.hero.game.animations[0].setPosition(85, 46);
        } else if ((this.game.mission.playerStats.hpCurrent[0] <= (this.game.mission.playerStats.hpBase[0] + this.game.mission.playerStats.hpBonus[0]) / 4) && (this.game.mission.playerStats.hpCurrent[0] > 0)) {
            this.hero.firstPersonFlag = 2;
            this.hero.game.images[11] = null;
            this.hero.game.animations[0] = null;
            try {
                this.hero.game.images[11] = Image.createImage("/person/xl_zs.png");
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            this.hero.game.animations[0] = new SpriteAnimation(this.hero.game.images[11], 35, 30);
            // The weak pose alternates two frames every four ticks.
            int[] frames = {1, 1, 1, 1, 2, 2, 2, 2};
            this.hero.game.animations[0].setSequence(frames);
            this.hero.game.animations[0].setPosition(103, 58);
        } else if (this.game.mission.playerStats.hpCurrent[0] <= 0) {
            this.hero.firstPersonFlag = 3;
            this.hero.game.images[11] = null;
            this.hero.game.animations[0] = null;
            try {
                this.hero.game.images[11] = Image.createImage("/person/xl_sw.png");
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            this.hero.game.animations[0] = new SpriteAnimation(this.hero.game.images[11], 43, 17);
            // The fallen pose is a single still frame.
            int[] frames = {1};
            this.hero.game.animations[0].setSequence(frames);
            this.hero.game.animations[0].setPosition(98, 78);
        }
    }

    /**
     * Same thresholds as updateFirstPortrait for hero 1, with its own art, frame sizes and
     * positions in images[12] and animations[1].
     */
    public final void updateSecondPortrait() {
        if (integrityKey8 != hashString(strings[8]) - elapsedTime) {
            return;
        }
        if (this.game.mission.playerStats.hpCurrent[1] > (this.game.mission.playerStats.hpBase[1] + this.game.mission.playerStats.hpBonus[1]) / 4) {
            if (this.hero.isSecondAlive()) {
                this.hero.secondPersonFlag = 0;
            }
            this.hero.game.images[12] = null;
            this.hero.game.animations[1] = null;
            try {
                this.hero.game.images[12] = Image.createImage("/person/lmy_dj.png");
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            // The idle loop holds frame 1 for six ticks and then frame 2 for six.
            int[] frames = {1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2};
            this.hero.game.animations[1] = new SpriteAnimation(this.hero.game.images[12], 29, 49);
            this.hero.game.animations[1].setSequence(frames);
            this.hero.game.animations[1].setPosition(145, 65);
        } else if ((this.game.mission.playerStats.hpCurrent[1] <= (this.game.mission.playerStats.hpBase[1] + this.game.mission.playerStats.hpBonus[1]) / 4) && (this.game.mission.playerStats.hpCurrent[1] > 0)) {
            this.hero.secondPersonFlag = 2;
            this.hero.game.images[12] = null;
            this.hero.game.animations[1] = null;
            try {
                this.hero.game.images[12] = Image.createImage("/person/lmy_zs.png");
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            this.hero.game.animations[1] = new SpriteAnimation(this.hero.game.images[12], 28, 37);
            int[] frames = {1, 1, 1, 1, 2, 2, 2, 2};
            this.hero.game.animations[1].setSequence(frames);
            this.hero.game.animations[1].setPosition(142, 77);
        } else if (this.game.mission.playerStats.hpCurrent[1] <= 0) {
            this.hero.secondPersonFlag = 3;
            this.hero.game.images[12] = null;
            this.hero.game.animations[1] = null;
            try {
                this.hero.game.images[12] = Image.createImage("/person/lmy_sw.png");
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            this.hero.game.animations[1] = new SpriteAnimation(this.hero.game.images[12], 57, 16);
            int[] frames = {1};
            this.hero.game.animations[1].setSequence(frames);
            this.hero.game.animations[1].setPosition(113, 99);
        }
    }

    /**
     * Same thresholds as updateFirstPortrait for hero 2, written into images[13] and
     * animations[2].
     */
    public final void updateThirdPortrait() {
        if (integrityKey17 != hashString(strings[17]) - elapsedTime) {
            return;
        }
        if (this.game.mission.playerStats.hpCurrent[2] > (this.game.mission.playerStats.hpBase[2] + this.game.mission.playerStats.hpBonus[2]) / 4) {
            if (this.hero.isThirdAlive()) {
                this.hero.thirdPersonFlag = 0;
            }
            this.hero.game.images[13] = null;
            this.hero.game.animations[2] = null;
            try {
                this.hero.game.images[13] = Image.createImage("/person/xwf_dj.png");
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            int[] frames = {1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4};
            this.hero.game.animations[2] = new SpriteAnimation(this.hero.game.images[13], 46, 44);
            this.hero.game.animations[2].setSequence(frames);
            this.hero.game.animations[2].setPosition(91, 96);
        } else if ((this.game.mission.playerStats.hpCurrent[2] <= (this.game.mission.playerStats.hpBase[2] + this.game.mission.playerStats.hpBonus[2]) / 4) && (this.game.mission.playerStats.hpCurrent[2] > 0)) {
            this.hero.thirdPersonFlag = 2;
            this.hero.game.images[13] = null;
            this.hero.game.animations[2] = null;
            try {
                this.hero.game.images[13] = Image.createImage("/person/xwf_zs.png");
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            this.hero.game.animations[2] = new SpriteAnimation(this.hero.game.images[13], 36, 33);
            int[] frames = {1, 1, 1, 1, 2, 2, 2, 2};
            this.hero.game.animations[2].setSequence(frames);
            this.hero.game.animations[2].setPosition(99, 107);
        } else if (this.game.mission.playerStats.hpCurrent[2] <= 0) {
            this.hero.thirdPersonFlag = 3;
            this.hero.game.images[13] = null;
            this.hero.game.animations[2] = null;
            try {
                this.hero.game.images[13] = Image.createImage("/person/xwf_sw.png");
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            this.hero.game.animations[2] = new SpriteAnimation(this.hero.game.images[13], 48, 29);
            int[] frames = {1};
            this.hero.game.animations[2].setSequence(frames);
            this.hero.game.animations[2].setPosition(93, 111);
        }
    }

    /**
     * Chooses which hero an enemy hits, evenly among the living ones, and rolls randomBonus as a
     * side effect. The damage step later reuses that roll, so pickTarget must run once per attack
     * before damage is applied. With no hero alive it returns 0.
     */
    private int pickTarget() {
        if (integrityKey12 != hashString(strings[12]) - elapsedTime) {
            return 0;
        }
        int index = 0;
        if ((this.hero.isFirstAlive()) && (this.hero.isSecondAlive()) && (this.hero.isThirdAlive())) {
            // All three alive: abs(nextInt() % 3) gives 0, 1 or 2.
            index = Math.abs(this.random.nextInt() % 3);
        } else if ((this.hero.isFirstAlive()) && (this.hero.isSecondAlive()) && (!this.hero.isThirdAlive())) {
            index = Math.abs(this.random.nextInt() % 2);
        } else if ((!this.hero.isFirstAlive()) && (this.hero.isSecondAlive()) && (this.hero.isThirdAlive())) {
            // Second and third alive: a roll of 0 or 1 is shifted up by one to give 1 or 2.
            index = Math.abs(this.random.nextInt() % 2) + 1;
        } else if ((this.hero.isFirstAlive()) && (!this.hero.isSecondAlive()) && (this.hero.isThirdAlive())) {
            // First and third alive: a roll of 1 is remapped to 2, so each of the two has a
            // one-in-two chance.
            index = Math.abs(this.random.nextInt() % 2);
            if (index == 1) {
                index = 2;
            }
        } else if ((!this.hero.isFirstAlive()) && (!this.hero.isSecondAlive()) && (this.hero.isThirdAlive())) {
            index = 2;
        } else if ((this.hero.isFirstAlive()) && (!this.hero.isSecondAlive()) && (!this.hero.isThirdAlive())) {
            index = 0;
        } else if ((!this.hero.isFirstAlive()) && (this.hero.isSecondAlive()) && (!this.hero.isThirdAlive())) {
            index = 1;
        }
        // abs(nextInt() % 5) is 0 to 4, added to this attack's damage.
        this.randomBonus = Math.abs(this.random.nextInt() % 5);
        return index;
    }

    /**
     * Draws the left 15-pixel cell of images[42] inside a 15 by 20 clip at row 166. State 1 moves
     * both the clip and the image 15 pixels right, so the same cell appears one cell over.
     */
    private void drawTargetMarker(Graphics graphics, int slot, int x, int y) {
        if (integrityKey5 != hashString(strings[5]) - elapsedTime) {
            return;
        }
        if (slot == 1) {
            x += 15;
        }

        graphics.setClip(x, 166, 15, 20);
        graphics.drawImage(this.images[42], x, 166, 20);
    }

    /**
     * Shows the second 15-pixel cell of images[42] by drawing the image 15 pixels left of the
     * clip. As in drawTargetMarker, state 1 moves the whole marker 15 pixels right.
     */
    private void drawTargetMarkerAlt(Graphics graphics, int slot, int x, int y) {
        if (integrityKey7 != hashString(strings[7]) - elapsedTime) {
            return;
        }
        if (slot == 1) {
            x += 15;
        }

        graphics.setClip(x, 166, 15, 20);
        graphics.drawImage(this.images[42], x - 15, 166, 20);
    }

    /**
     * Makes a one-in-three escape roll. A roll of 0 succeeds, adds every name in usedItems back to
     * the inventory and rebuilds its list. renderBattle calls it once per attempt, on the first
     * frame of the escape message.
     */
    private boolean attemptEscape() {
        if (integrityKey19 != hashString(strings[19]) - elapsedTime) {
            return false;
        }
        this.escaped = false;
        int roll = Math.abs(this.random.nextInt() % 3);
        if (roll == 0) {
            for (int i = 0; i < this.usedItems.size(); i++) {
                this.game.mission.itemUse.addItem(this.usedItems.elementAt(i).toString());
            }

            this.game.mission.itemUse.rebuildItems();
            this.escaped = true;
        }

        return this.escaped;
    }

    /**
     * Returns the success or failure message for the hero given by turnPhase. Any other turnPhase
     * gives null, and renderBattle then keeps lastText.
     */
    private String getEscapeMessage() {
        if (integrityKey19 != hashString(strings[19]) - elapsedTime) {
            return null;
        }
        String message = null;
        if (this.escaped) {
            switch (this.hero.turnPhase) {
                case 0:
                    message = "萧岚-逃跑成功";
                    break;
                case 1:
                    message = "李梦颜-逃跑成功";
                    break;
                case 2:
                    message = "薛无锋-逃跑成功";
                    break;
                default:
                    break;
            }

        } else {
            switch (this.hero.turnPhase) {
                case 0:
                    message = "萧岚-逃跑失败";
                    break;
                case 1:
                    message = "李梦颜-逃跑失败";
                    break;
                case 2:
                    message = "薛无锋-逃跑失败";
                    break;
                default:
                    break;
            }

        }

        return message;
    }

    /**
     * Applies the escape result after its message has shown. Success sets exitRequested; failure
     * hands the turn to the next living hero after the current one, or to the enemies (phase 2)
     * when none is left.
     */
    private void updateEscape() {
        if (integrityKey15 != hashString(strings[15]) - elapsedTime) {
            return;
        }
        if (this.escaped) {
            this.exitRequested = true;
        } else {
            switch (this.hero.turnPhase) {
                case 0:
                    if (this.hero.isSecondAlive()) {
                        this.hero.turnPhase = 1;
                    } else if (this.hero.isThirdAlive()) {
                        this.hero.turnPhase = 2;
                    } else {
                        this.phase = 2;
                    }
                    break;
                case 1:
                    if (this.hero.isThirdAlive()) {
                        this.hero.turnPhase = 2;
                    } else {
                        this.phase = 2;
                    }
                    break;
                case 2:
                    this.phase = 2;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Advances one frame of battle state and draws it, in this order: phase logic, background and
     * depth-sorted sprites, frame advance, header text, skill overlay, target cursor, damage shake
     * and damage, the bottom panel, and finally the defeat screen.
     */
    public final void renderBattle(Graphics graphics) {
        if (integrityKey17 != hashString(strings[17]) - elapsedTime) {
            return;
        }
        if ((this.defeated) && (this.missImage == null)) {
            return;
        }
        if (!this.hero.battleEndFlag) {
            // Phase 1 plays the hero actions one at a time and does nothing while
            // hero.effectActive is set. A hero whose skillUsed flag is set is skipped here,
            // because the escape handling in the header-text step drives that hero instead.
            if (this.phase == 1) {
                if (!this.hero.effectActive) {
                    switch (this.hero.turnPhase) {
                        case 0:
                            if (!this.hero.skillUsedFirst) {
                                if (this.hero.skillIdFirst == 1) {
                                    this.hero.updatePersonOne();
                                } else {
                                    this.hero.useItemOne();
                                }
                            }
                            break;
                        case 1:
                            if (!this.hero.skillUsedSecond) {
                                if (this.hero.skillIdSecond == 1) {
                                    this.hero.updatePersonTwo();
                                } else {
                                    this.hero.useItemTwo();
                                }
                            }
                            break;
                        case 2:
                            if (!this.hero.skillUsedThird) {
                                if (this.hero.skillIdThird == 1) {
                                    this.hero.updatePersonThree();
                                } else {
                                    this.hero.useItemThree();
                                }
                            }
                            break;
                        // turnPhase 3, 4 and 5 are pauses after each hero's action, with
                        // extraCounter counting to 6 frames. At 3 and 4 the critical flag is
                        // cleared and the turn passes to hero 1 or hero 2; at 5 hero.game.phase is
                        // set to 2.
                        case 3:
                            this.hero.extraCounter += 1;
                            if (this.hero.extraCounter > 5) {
                                this.hero.game.game.mission.playerStats.critical = false;
                                this.hero.turnPhase = 1;
                                this.hero.extraCounter = 0;
                            }
                            break;
                        case 4:
                            this.hero.extraCounter += 1;
                            if (this.hero.extraCounter > 5) {
                                this.hero.game.game.mission.playerStats.critical = false;
                                this.hero.turnPhase = 2;
                                this.hero.extraCounter = 0;
                            }
                            break;
                        case 5:
                            this.hero.extraCounter += 1;
                            if (this.hero.extraCounter > 5) {
                                this.hero.game.phase = 2;
                                this.hero.extraCounter = 0;
                            }
                            break;
                        default:
                            break;
                    }
                }

            } else if (this.phase == 2) {
                // Each enemy attack in phase 2 runs in stages: choose a target and start the
                // attack animation, play the 12-step jitter, then the shake and damage further
                // below.
                if (this.awaitingHit) {
                    // hitStep advances only while the acting enemy's dashing flag is false.
                    if (!this.enemies[this.activeIndex].dashing) {
                        int target = this.targetIndex;
                        this.hitStep++;
                        // Steps 1 to 3 only count. Steps 4 to 11 move the struck hero by +2, +2,
                        // -2, -2, +2, +2, -2, -2, a net of zero. Area attacks move every living
                        // hero by 3 instead. Step 12 ends the wait and starts the shake.
                        switch (this.hitStep) {
                            case 4:
                            case 5:
                                // Slot 0's kind decides single or area attacks for the whole
                                // fight. spawnEnemies places kinds 0, 8 and 9 only as a lone
                                // enemy.
                                if ((this.enemies[0].kind < 8) && (this.enemies[0].kind != 0)) {
                                    this.animations[target].translate(2, 0);
                                } else {
                                    if (this.hero.isFirstAlive()) {
                                        this.animations[0].translate(3, 0);
                                    }
                                    if (this.hero.isSecondAlive()) {
                                        this.animations[1].translate(3, 0);
                                    }
                                    if (this.hero.isThirdAlive()) {
                                        this.animations[2].translate(3, 0);
                                    }
                                }
                                break;
                            case 6:
                            case 7:
                                if ((this.enemies[0].kind < 8) && (this.enemies[0].kind != 0)) {
                                    this.animations[target].translate(-2, 0);
                                } else {
                                    if (this.hero.isFirstAlive()) {
                                        this.animations[0].translate(-3, 0);
                                    }
                                    if (this.hero.isSecondAlive()) {
                                        this.animations[1].translate(-3, 0);
                                    }
                                    if (this.hero.isThirdAlive()) {
                                        this.animations[2].translate(-3, 0);
                                    }
                                }
                                break;
                            case 8:
                            case 9:
                                if ((this.enemies[0].kind < 8) && (this.enemies[0].kind != 0)) {
                                    this.animations[target].translate(2, 0);
                                } else {
                                    if (this.hero.isFirstAlive()) {
                                        this.animations[0].translate(3, 0);
                                    }
                                    if (this.hero.isSecondAlive()) {
                                        this.animations[1].translate(3, 0);
                                    }
                                    if (this.hero.isThirdAlive()) {
                                        this.animations[2].translate(3, 0);
                                    }
                                }
                                break;
                            case 10:
                            case 11:
                                if ((this.enemies[0].kind < 8) && (this.enemies[0].kind != 0)) {
                                    this.animations[target].translate(-2, 0);
                                } else {
                                    if (this.hero.isFirstAlive()) {
                                        this.animations[0].translate(-3, 0);
                                    }
                                    if (this.hero.isSecondAlive()) {
                                        this.animations[1].translate(-3, 0);
                                    }
                                    if (this.hero.isThirdAlive()) {
                                        this.animations[2].translate(-3, 0);
                                    }
                                }
                                break;
                            case 12:
                                this.hitStep = 0;
                                this.awaitingHit = false;
                                this.shaking = true;
                                break;
                            default:
                                break;
                        }
                    }
                } else if (!this.shaking) {
                    // Starts the next attack at activeIndex and skips dead enemies forward. When
                    // no enemy from that slot onward is alive, the round ends with resetTurn and
                    // phase 0. The attack sprite is placed at the offsets for the chosen hero
                    // before it plays.
                    switch (this.activeIndex) {
                        case 0:
                            if (isFirstEnemyAlive()) {
                                this.targetIndex = pickTarget();
                                this.enemies[0].animation.setPosition(this.enemies[0].offsetsX[this.targetIndex], this.enemies[0].offsetsY[this.targetIndex]);
                                this.actionPlaying = true;
                                this.enemies[0].jumping = true;
                                this.awaitingHit = true;
                            } else if (isSecondEnemyAlive()) {
                                this.activeIndex = 1;
                                this.targetIndex = pickTarget();
                                this.enemies[1].animation.setPosition(this.enemies[1].offsetsX[this.targetIndex], this.enemies[1].offsetsY[this.targetIndex]);
                                this.actionPlaying = true;
                                this.enemies[1].jumping = true;
                                this.awaitingHit = true;
                            } else if (isThirdEnemyAlive()) {
                                this.activeIndex = 2;
                                this.targetIndex = pickTarget();
                                this.enemies[2].animation.setPosition(this.enemies[2].offsetsX[this.targetIndex], this.enemies[2].offsetsY[this.targetIndex]);
                                this.actionPlaying = true;
                                this.enemies[2].jumping = true;
                                this.awaitingHit = true;
                            } else {
                                this.activeIndex = 0;
                                resetTurn();
                                this.phase = 0;
                            }
                            break;
                        case 1:
                            if (isSecondEnemyAlive()) {
                                this.targetIndex = pickTarget();
                                this.enemies[1].animation.setPosition(this.enemies[1].offsetsX[this.targetIndex], this.enemies[1].offsetsY[this.targetIndex]);
                                this.actionPlaying = true;
                                this.enemies[1].jumping = true;
                                this.awaitingHit = true;
                            } else if (isThirdEnemyAlive()) {
                                this.activeIndex = 2;
                                this.targetIndex = pickTarget();
                                this.enemies[2].animation.setPosition(this.enemies[2].offsetsX[this.targetIndex], this.enemies[2].offsetsY[this.targetIndex]);
                                this.actionPlaying = true;
                                this.enemies[2].jumping = true;
                                this.awaitingHit = true;
                            } else {
                                this.activeIndex = 0;
                                resetTurn();
                                this.phase = 0;
                            }
                            break;
                        case 2:
                            if (isThirdEnemyAlive()) {
                                this.targetIndex = pickTarget();
                                this.enemies[2].animation.setPosition(this.enemies[2].offsetsX[this.targetIndex], this.enemies[2].offsetsY[this.targetIndex]);
                                this.actionPlaying = true;
                                this.enemies[2].jumping = true;
                                this.awaitingHit = true;
                            } else {
                                this.activeIndex = 0;
                                resetTurn();
                                this.phase = 0;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }

        } else if (this.rewardsPending && !this.reviveFlag) {
            if (this.hero.isFirstAlive()) {
                this.rewardStage = 0;
            } else if (this.hero.isSecondAlive()) {
                this.rewardStage = 3;
            } else {
                this.rewardStage = 6;
            }

            this.reviveFlag = true;
        }

        graphics.drawImage(this.images[0], 0, 0, 20);

        Graphics gfx1 = graphics;
        // Draw sprites ordered by their bottom edge.
        int[] slots = new int[3 + this.enemies.length + 1];
        // The keys are three hero keys, one per enemy, and a last key shared by the effect sprite
        // and, while an attack plays, the attacking sprite, which overwrites it. Heroes use their
        // bottom plus 5, enemies use their image bottom, kind 0 uses -10 so it is drawn first, and
        // area bosses use their top y.
        int slot = 0;
        if (this.animations[3] != null) {
            slots[slots.length - 1] = this.animations[3].getY() + this.animations[3].getFrameHeight() + 5;
        }
        for (int i = 0; i < 3; i++) {
            slots[i] = (this.animations[i].getY() + this.animations[i].getFrameHeight() + 5);
        }
        if ((this.enemies[0].kind < 8)) {
            for (int i = 0; i < this.enemies.length; i++) {
                if ((this.enemies[i].kind == 0)) {
                    slots[(i + 3)] = -10;
                }
                else {
                    slots[(i + 3)] = (this.enemies[i].y + this.enemies[i].image.getHeight());
                }
            }
            if (this.actionPlaying) {
                slots[(slots.length - 1)] = (this.enemies[this.activeIndex].animation.getY() + this.enemies[this.activeIndex].animation.getFrameHeight() + 10);
            }
        }
        else {
            for (int i = 0; i < this.enemies.length; i++) {
                slots[(i + 3)] = this.enemies[i].y;
            }
        }

        // In-place selection sort: after the inner loop, slots[order] holds the smallest remaining
        // key, and each sprite whose key equals it is drawn at that point, so sprites with lower
        // bottoms are painted first and lie behind the others.
        for (int order = 0; order < slots.length; order++) {
            for (int j = order + 1; j < slots.length; j++) {
                if (slots[j] < slots[order]) {
                    int t = slots[j];
                    slots[j] = slots[order];
                    slots[order] = t;
                }
            }

            if (this.enemies[0].kind < 8) {
                for (int i = 0; i < this.enemies.length; i++) {
                    if ((this.enemies[i].kind == 0)) {
                        if (slots[order] == -10) {
                            this.enemies[i].draw(gfx1);
                        }
                    } else if (slots[order] == this.enemies[i].y + this.enemies[i].image.getHeight()) {
                        this.enemies[i].draw(gfx1);
                    }
                }
            } else {
                for (int i = 0; i < this.enemies.length; i++) {
                    if (slots[order] == this.enemies[i].y) {
                        this.enemies[i].draw(gfx1);
                    }
                }
            }

            for (int i = 0; i < 3; i++) {
                if (slots[order] == this.animations[i].getY() + this.animations[i].getFrameHeight() + 5) {
                    this.animations[i].draw(gfx1);
                }
            }

            if ((this.animations[3] != null) && (slots[order] == this.animations[3].getY() + this.animations[3].getFrameHeight() + 5)) {
                this.animations[3].draw(gfx1);
            }

            if ((this.actionPlaying) && (this.enemies[0].kind < 8) && (slots[order] == this.enemies[this.activeIndex].animation.getY() + this.enemies[this.activeIndex].animation.getFrameHeight() + 10)) {
                this.enemies[this.activeIndex].animation.draw(gfx1);
            }

        }

        // During the fight the heroes animate every frame. After it, each living hero stops once
        // its sequence index reaches 8.
        if (!this.hero.battleEndFlag) {
            for (int i = 0; i < 3; i++)
                this.animations[i].nextFrame();
        }
        else {
            if ((this.hero.isFirstAlive()) && (this.animations[0].getSequenceIndex() != 8)) {
                this.animations[0].nextFrame();
            }
            if ((this.hero.isSecondAlive()) && (this.animations[1].getSequenceIndex() != 8)) {
                this.animations[1].nextFrame();
            }
            if ((this.hero.isThirdAlive()) && (this.animations[2].getSequenceIndex() != 8)) {
                this.animations[2].nextFrame();
            }
        }

        if (this.animations[3] != null) {
            this.animations[3].nextFrame();
        }
        // A single-target attack ends when the attacker's sequence reaches sequenceLength. For an
        // area attack, the acting sprite advances and is stamped at each hero's offset: at all
        // three for kind 8, and only at living heroes for the others.
        if (this.actionPlaying) {
            if ((this.enemies[0].kind < 8) && (this.enemies[0].kind != 0)) {
                this.enemies[this.activeIndex].animation.nextFrame();
                // When the attack sequence reaches sequenceLength, the attack is over: the sprite
                // rewinds to frame 1 and the enemy's dashing flag is set, which ends the jitter
                // wait.
                if (this.enemies[this.activeIndex].animation.getSequenceIndex() == this.enemies[this.activeIndex].sequenceLength) {
                    this.actionPlaying = false;
                    this.enemies[this.activeIndex].dashing = true;
                    this.enemies[this.activeIndex].animation.setFrame(1);
                }
            } else {
                this.enemies[this.activeIndex].animation.nextFrame();
                if (this.enemies[0].kind == 8) {
                    this.enemies[0].animation.setPosition(this.enemies[0].offsetsX[0], this.enemies[0].offsetsY[0]);
                    this.enemies[0].animation.draw(graphics);
                    this.enemies[0].animation.setPosition(this.enemies[0].offsetsX[1], this.enemies[0].offsetsY[1]);
                    this.enemies[0].animation.draw(graphics);
                    this.enemies[0].animation.setPosition(this.enemies[0].offsetsX[2], this.enemies[0].offsetsY[2]);
                    this.enemies[0].animation.draw(graphics);
                } else {
                    if (this.hero.isFirstAlive()) {
                        this.enemies[0].animation.setPosition(this.enemies[0].offsetsX[0], this.enemies[0].offsetsY[0]);
                        this.enemies[0].animation.draw(graphics);
                    }
                    if (this.hero.isSecondAlive()) {
                        this.enemies[0].animation.setPosition(this.enemies[0].offsetsX[1], this.enemies[0].offsetsY[1]);
                        this.enemies[0].animation.draw(graphics);
                    }
                    if (this.hero.isThirdAlive()) {
                        this.enemies[0].animation.setPosition(this.enemies[0].offsetsX[2], this.enemies[0].offsetsY[2]);
                        this.enemies[0].animation.draw(graphics);
                    }
                }

                if (this.enemies[0].animation.getSequenceIndex() == this.enemies[0].sequenceLength) {
                    this.actionPlaying = false;
                    this.enemies[0].dashing = true;
                    this.enemies[0].animation.setFrame(1);
                }
            }
        }

        // Header bar: an outer and an inner filled rectangle 176 pixels wide, sized from the font
        // height, in the RGB values given to setColor.
        graphics.setColor(10066278);
        graphics.fillRect(0, 0, 176, GameMidlet.font.getHeight() + 4);
        graphics.setColor(10053120);
        graphics.fillRect(1, 1, 174, GameMidlet.font.getHeight() + 2);

        Graphics gfx2 = graphics;
        gfx2.setColor(16763904);
        String text = null;
        // After the battle, the header shows the victory text when rewardsPending is false;
        // otherwise rewardStage picks the message, whose numbers come from the reward totals.
        if (this.hero.battleEndFlag) {
            if (!this.rewardsPending) {
                text = "战斗胜利";
            } else {
                switch (this.rewardStage) {
                    case 0:
                        text = "萧岚经验+" + this.expGain;
                        break;
                    case 1:
                        text = "萧岚元神+" + this.spiritGain;
                        break;
                    case 2:
                        text = "萧岚升级";
                        break;
                    case 3:
                        text = "李梦颜经验+" + this.expGain;
                        break;
                    case 4:
                        text = "李梦颜元神+" + this.spiritGain;
                        break;
                    case 5:
                        text = "李梦颜升级";
                        break;
                    case 6:
                        text = "薛无锋经验+" + this.expGain;
                        break;
                    case 7:
                        text = "薛无锋元神+" + this.spiritGain;
                        break;
                    case 8:
                        text = "薛无锋升级";
                        break;
                    case 9:
                        text = "金钱+" + this.moneyGain;
                        break;
                    case 10:
                        text = "得到<铁匠包裹>";
                        break;
                    case 11:
                        text = "得到<木灵珠>";
                        break;
                    case 12:
                        text = "萧岚习得<冰魂刺>";
                        break;
                    case 13:
                        text = "萧岚习得<斫冰坠>";
                        break;
                    case 14:
                        text = "萧岚习得<土崩瓦解>";
                        break;
                    case 15:
                        text = "李梦颜习得<飞廉御风>";
                        break;
                    case 16:
                        text = "李梦颜习得<天甘玉露>";
                        break;
                    case 17:
                        text = "李梦颜习得<疾风迅火>";
                        break;
                    case 18:
                        text = "薛无锋习得<旋流斩>";
                        break;
                    case 19:
                        text = "薛无锋习得<空焰斩>";
                        break;
                    case 20:
                        text = "薛无锋习得<罡雷剑气>";
                        break;
                    default:
                        break;
                }
            }

        } 
        else if (this.phase == 0) {
            // Phase 0 text follows the menu mode held in pickButton. Mode 0 names the acting hero,
            // 2 describes the skill under the cursor by cell and battleState, 3 describes the
            // selected item, 9 prompts for an enemy target, and 11 or 12 for a hero target.
            if (this.hero.pickButton == 0) {
                if (this.hero.battleState == 0) {
                    text = "萧岚行动中";
                } 
                else if (this.hero.battleState == 1) {
                    text = "李梦颜行动中";
                } 
                else if (this.hero.battleState == 2) {
                    text = "薛无锋行动中";
                }
            } 
            else if (this.hero.pickButton == 2) {
                if ((this.hero.menuX == 4) && (this.hero.menuY == 167)) {
                    if (this.hero.battleState == 0) {
                        text = "空中放出一团火焰攻击";
                    } else if (this.hero.battleState == 1) {
                        text = "真气治疗我方单人体力";
                    } else if (this.hero.battleState == 2) {
                        text = "劈地用土龙攻击敌人";
                    }
                } else if ((this.hero.menuX == 89) && (this.hero.menuY == 167)) {
                    if (this.hero.battleState == 0) {
                        text = "空中落下大量冰雹攻击";
                    } else if (this.hero.battleState == 1) {
                        text = "消耗大量真气治疗全体";
                    } else if (this.hero.battleState == 2) {
                        text = "劈空用剑气攻击敌人";
                    }
                } else if ((this.hero.menuX == 4) && (this.hero.menuY == 188)) {
                    if (this.hero.battleState == 0) {
                        text = "空中放出大量冰柱攻击";
                    } else if (this.hero.battleState == 1) {
                        text = "用旋风形成的结界防御";
                    } else if (this.hero.battleState == 2) {
                        text = "挥舞大剑使剑风伤敌";
                    }
                } else if ((this.hero.menuX == 89) && (this.hero.menuY == 188)) {
                    if (this.hero.battleState == 0) {
                        text = "空中落下巨大岩石攻击";
                    } else if (this.hero.battleState == 1) {
                        text = "用强风协助我方进攻";
                    } else if (this.hero.battleState == 2) {
                        text = "召唤落雷攻击敌人";
                    }
                }
            } 
            else if (this.hero.pickButton == 3) {
                // The description comes from the last itemNames entry that the selected name ends
                // with. An empty list leaves text null, so lastText repeats.
                if (this.hero.selectionList.size() != 0) {
                    for (int i1 = 0; i1 < this.hero.damageTable.length; i1++) {
                        if (this.hero.itemNames[i1].endsWith(this.hero.getSelectedName())) {
                            text = this.hero.itemDescriptions[i1];
                        }
                    }
                }

            } else if (this.hero.pickButton == 9) {
                text = "选择攻击目标";
            } else if ((this.hero.pickButton == 12) || (this.hero.pickButton == 11)) {
                text = "选择使用目标";
            }

        } else if (this.phase == 1) {
            if (this.hero.turnPhase == 0) {
                if (this.hero.skillUsedFirst) {
                    // An escape takes 11 frames. At textTick 0 attemptEscape rolls once; the
                    // message then shows while textTick counts up, and when it passes 10 it resets
                    // and updateEscape applies the result.
                    if (this.textTick == 0) {
                        attemptEscape();
                    }
                    text = getEscapeMessage();
                    this.textTick += 1;
                    if (this.textTick > 10) {
                        this.textTick = 0;
                        updateEscape();
                    }

                } 
                else if (this.hero.skillIdFirst == 1) {
                    text = "萧岚攻击";
                } 
                else if (this.hero.skillIdFirst == 2) {
                    text = "昊阳真火";
                } 
                else if (this.hero.skillIdFirst == 3) {
                    text = "冰魂刺";
                } 
                else if (this.hero.skillIdFirst == 4) {
                    text = "斫冰坠";
                } 
                else if (this.hero.skillIdFirst == 5) {
                    text = "土崩瓦解";
                } 
                else if (this.hero.skillIdFirst == 6) {
                    text = this.hero.itemNames[this.hero.itemIndexFirst];
                }

            } 
            else if (this.hero.turnPhase == 1) {
                if (this.hero.skillUsedSecond) {
                    if (this.textTick == 0) {
                        attemptEscape();
                    }
                    text = getEscapeMessage();
                    this.textTick += 1;
                    if (this.textTick > 10) {
                        this.textTick = 0;
                        updateEscape();
                    }

                } 
                else if (this.hero.skillIdSecond == 1) {
                    text = "李梦颜攻击";
                } 
                else if (this.hero.skillIdSecond == 2) {
                    text = "迦叶咒";
                } 
                else if (this.hero.skillIdSecond == 3) {
                    text = "飞廉御风";
                } 
                else if (this.hero.skillIdSecond == 4) {
                    text = "天甘玉露";
                } 
                else if (this.hero.skillIdSecond == 5) {
                    text = "疾风迅火";
                } 
                else if (this.hero.skillIdSecond == 6) {
                    text = this.hero.itemNames[this.hero.itemIndexSecond];
                }

            } 
            else if (this.hero.turnPhase == 2) {
                if (this.hero.skillUsedThird) {
                    if (this.textTick == 0) {
                        attemptEscape();
                    }
                    text = getEscapeMessage();
                    this.textTick += 1;
                    if (this.textTick > 10) {
                        this.textTick = 0;
                        updateEscape();
                    }

                } 
                else if (this.hero.skillIdThird == 1) {
                    text = "薛无锋攻击";
                } 
                else if (this.hero.skillIdThird == 2) {
                    text = "斫土斩";
                } 
                else if (this.hero.skillIdThird == 3) {
                    text = "旋流斩";
                } 
                else if (this.hero.skillIdThird == 4) {
                    text = "空焰斩";
                } 
                else if (this.hero.skillIdThird == 5) {
                    text = "罡雷剑气";
                } 
                else if (this.hero.skillIdThird == 6) {
                    text = this.hero.itemNames[this.hero.itemIndexThird];
                }

            }

            // A critical hit replaces whatever action text was chosen above.
            if (this.game.mission.playerStats.critical) {
                text = "致命一击";
            }

        } 
        else if (this.phase == 2) {
            // In phase 2 the header shows the acting enemy's name.
            text = this.enemies[this.activeIndex].name;
        }

        // A frame with no message keeps the previous one. The text is drawn centred horizontally
        // at x 88 with its top at y 3, since anchor 17 is HCENTER plus TOP.
        if (text != null) {
            this.lastText = null;
            this.lastText = text;
        }
        if (text == null) {
            text = this.lastText;
        }
        gfx2.drawString(text, 88, 3, 17);

        // The skill overlay stamps animations[3] once per affected target. Hero 0's skills 4 and 5
        // and hero 2's skills 4 and 5 mark living enemies at the hero's stored hit offsets; hero
        // 1's skills 3 to 5 mark each living hero at fixed points chosen per skill.
        if (this.images[39] != null) {
            if ((this.hero.turnPhase == 0) && (this.hero.skillIdFirst >= 4) && (this.hero.skillIdFirst != 6)) {
                if (isThirdEnemyAlive()) {
                    this.animations[3].setPosition(this.hero.hitDx3, this.hero.hitDy3);
                    this.animations[3].draw(graphics);
                }
                if (isFirstEnemyAlive()) {
                    this.animations[3].setPosition(this.hero.hitDx1, this.hero.hitDy1);
                    this.animations[3].draw(graphics);
                }
                if (isSecondEnemyAlive()) {
                    this.animations[3].setPosition(this.hero.hitDx2, this.hero.hitDy2);
                    this.animations[3].draw(graphics);
                }
            } else if ((this.hero.turnPhase == 1) && (this.hero.skillIdSecond >= 3) && (this.hero.skillIdSecond != 6)) {
                if (this.hero.isFirstAlive()) {
                    if (this.hero.skillIdSecond == 3) {
                        this.animations[3].setPosition(81, 10);
                    } else if (this.hero.skillIdSecond == 4) {
                        this.animations[3].setPosition(71, -14);
                    } else if (this.hero.skillIdSecond == 5) {
                        this.animations[3].setPosition(88, 42);
                    }
                    this.animations[3].draw(graphics);
                }
                if (this.hero.isSecondAlive()) {
                    if (this.hero.skillIdSecond == 3) {
                        this.animations[3].setPosition(119, 33);
                    } else if (this.hero.skillIdSecond == 4) {
                        this.animations[3].setPosition(103, 13);
                    } else if (this.hero.skillIdSecond == 5) {
                        this.animations[3].setPosition(127, 69);
                    }
                    this.animations[3].draw(graphics);
                }
                if (this.hero.isThirdAlive()) {
                    if (this.hero.skillIdSecond == 3) {
                        this.animations[3].setPosition(81, 65);
                    } else if (this.hero.skillIdSecond == 4) {
                        this.animations[3].setPosition(71, 39);
                    } else if (this.hero.skillIdSecond == 5) {
                        this.animations[3].setPosition(85, 94);
                    }
                    this.animations[3].draw(graphics);
                }
            } else if ((this.hero.turnPhase == 2) && (this.hero.skillIdThird == 4) && (this.hero.skillIdThird != 6)) {
                if (isThirdEnemyAlive()) {
                    this.animations[3].setPosition(this.hero.hitDx6, this.hero.hitDy6);
                    this.animations[3].draw(graphics);
                }
                if (isFirstEnemyAlive()) {
                    this.animations[3].setPosition(this.hero.hitDx4, this.hero.hitDy4);
                    this.animations[3].draw(graphics);
                }
                if (isSecondEnemyAlive()) {
                    this.animations[3].setPosition(this.hero.hitDx5, this.hero.hitDy5);
                    this.animations[3].draw(graphics);
                }
            } else if ((this.hero.turnPhase == 2) && (this.hero.skillIdThird == 5) && (this.hero.skillIdThird != 6)) {
                if (isThirdEnemyAlive()) {
                    this.animations[3].setPosition(this.hero.hitDx6, this.hero.hitDy6);
                    this.animations[3].draw(graphics);
                }
                if (isFirstEnemyAlive()) {
                    this.animations[3].setPosition(this.hero.hitDx4, this.hero.hitDy4);
                    this.animations[3].draw(graphics);
                }
                if (isSecondEnemyAlive()) {
                    this.animations[3].setPosition(this.hero.hitDx5, this.hero.hitDy5);
                    this.animations[3].draw(graphics);
                }
            }
        }

        // The target cursor sits 3 pixels right of the pending enemy, vertically centred on it.
        // For example, an enemy at (20, 40) that is 30 by 40, with a cursor 10 high, puts the
        // cursor at (53, 55). A kind 0 enemy uses the fixed point (74, 64).
        if ((this.hero.pickButton == 9) || (this.hero.pickButton == 10)) {
            if ((this.enemies[0].kind == 0)) {
                graphics.drawImage(this.images[15], 74, 64, 20);
            } else {
                graphics.drawImage(this.images[15], this.enemies[this.hero.pendingTarget].x + this.enemies[this.hero.pendingTarget].image.getWidth() + 3, this.enemies[this.hero.pendingTarget].y + this.enemies[this.hero.pendingTarget].image.getHeight() / 2 - this.images[15].getHeight() / 2, 20);
            }
        }

        // Hero skill effects are drawn after the sprites and the header, so they appear on top of
        // both.
        this.hero.drawEffect(graphics);
        if (this.phase == 2) {
            Graphics gfx3 = graphics;
            BattleCanvas self = this;
            // shakeTick alternates the offset by +2 and -2, so the number bobs between 2 and 0. On
            // ticks 1 to 10 the damage numbers are drawn. Ticks 11 to 16 count shakeCount up to 6,
            // and on the sixteenth frame damage is applied once and the shake state resets.
            if (self.shaking) {
                if (++self.shakeTick % 2 == 0)
                    self.shakeOffset -= 2;
                else
                    self.shakeOffset += 2;

                if (self.shakeTick > 10) {
                    if (++self.shakeCount > 5) {
                        self.shaking = false;
                        self.shakeTick = 0;
                        self.shakeCount = 0;
                        self.shakeOffset = 0;
                        // With bonusActiveSecond set, hero.bonusValue is subtracted from every
                        // hit; otherwise the same steps run without it.
                        if (self.hero.bonusActiveSecond) {
                            if ((self.enemies[0].kind < 8) && (self.enemies[0].kind != 0)) {
                                // Damage is attack + randomBonus - bonusValue -
                                // getDefense(target), and any result of 0 or less costs exactly
                                // 1 HP. For example, 20 + 3 - 5 - 10 = 8. The randomBonus is the
                                // one pickTarget rolled for this attack.
                                if ((self.enemies[self.activeIndex].attack + self.randomBonus - self.hero.bonusValue - self.game.mission.playerStats.getDefense(self.targetIndex)) <= 0)
                                    self.game.mission.playerStats.hpCurrent[self.targetIndex] -= 1;
                                else
                                    self.game.mission.playerStats.hpCurrent[self.targetIndex] -= (self.enemies[self.activeIndex].attack + self.randomBonus - self.hero.bonusValue - self.game.mission.playerStats.getDefense(self.targetIndex));

                                if (self.game.mission.playerStats.hpCurrent[self.targetIndex] <= 0)
                                    self.game.mission.playerStats.hpCurrent[self.targetIndex] = 0;

                                // Only the struck hero's sprite is rebuilt, which also returns it
                                // to its home position after the jitter.
                                if (self.targetIndex == 0)
                                    self.updateFirstPortrait();
                                else if (self.targetIndex == 1)
                                    self.updateSecondPortrait();
                                else if (self.targetIndex == 2)
                                    self.updateThirdPortrait();
                                self.checkDefeat();
                            }
                            else {
                                // Area attacks use slot 0's attack against all three heroes, each
                                // with its own defense. A fallen hero's HP is reduced as well and
                                // then clamped back to 0.
                                if ((self.enemies[0].attack + self.randomBonus - self.hero.bonusValue - self.game.mission.playerStats.getDefense(0)) <= 0)
                                    self.game.mission.playerStats.hpCurrent[0] -= 1;
                                else
                                    self.game.mission.playerStats.hpCurrent[0] -= (self.enemies[0].attack + self.randomBonus - self.hero.bonusValue - self.game.mission.playerStats.getDefense(0));

                                if ((self.enemies[0].attack + self.randomBonus - self.hero.bonusValue - self.game.mission.playerStats.getDefense(1)) <= 0)
                                    self.game.mission.playerStats.hpCurrent[1] -= 1;
                                else
                                    self.game.mission.playerStats.hpCurrent[1] -= (self.enemies[0].attack + self.randomBonus - self.hero.bonusValue - self.game.mission.playerStats.getDefense(1));

                                if ((self.enemies[0].attack + self.randomBonus - self.hero.bonusValue - self.game.mission.playerStats.getDefense(2)) <= 0)
                                    self.game.mission.playerStats.hpCurrent[2] -= 1;
                                else
                                    self.game.mission.playerStats.hpCurrent[2] -= (self.enemies[0].attack + self.randomBonus - self.hero.bonusValue - self.game.mission.playerStats.getDefense(2));

                                if (self.game.mission.playerStats.hpCurrent[0] <= 0)
                                    self.game.mission.playerStats.hpCurrent[0] = 0;
                                if (self.game.mission.playerStats.hpCurrent[1] <= 0)
                                    self.game.mission.playerStats.hpCurrent[1] = 0;
                                if (self.game.mission.playerStats.hpCurrent[2] <= 0)
                                    self.game.mission.playerStats.hpCurrent[2] = 0;
                                self.updateFirstPortrait();
                                self.updateSecondPortrait();
                                self.updateThirdPortrait();
                                self.checkDefeat();
                            }
                        }
                        else {
                            // Same damage steps as above, with no bonusValue subtracted.
                            if ((self.enemies[0].kind < 8) && (self.enemies[0].kind != 0)) {
                                if ((self.enemies[self.activeIndex].attack + self.randomBonus - self.game.mission.playerStats.getDefense(self.targetIndex)) <= 0)
                                    self.game.mission.playerStats.hpCurrent[self.targetIndex] -= 1;
                                else
                                    self.game.mission.playerStats.hpCurrent[self.targetIndex] -= (self.enemies[self.activeIndex].attack + self.randomBonus - self.game.mission.playerStats.getDefense(self.targetIndex));

                                if (self.game.mission.playerStats.hpCurrent[self.targetIndex] <= 0)
                                    self.game.mission.playerStats.hpCurrent[self.targetIndex] = 0;

                                if (self.targetIndex == 0)
                                    self.updateFirstPortrait();
                                else if (self.targetIndex == 1)
                                    self.updateSecondPortrait();
                                else if (self.targetIndex == 2)
                                    self.updateThirdPortrait();
                            }
                            else {
                                if ((self.enemies[0].attack + self.randomBonus - self.game.mission.playerStats.getDefense(0)) <= 0)
                                    self.game.mission.playerStats.hpCurrent[0] -= 1;
                                else
                                    self.game.mission.playerStats.hpCurrent[0] -= (self.enemies[0].attack + self.randomBonus - self.game.mission.playerStats.getDefense(0));

                                if ((self.enemies[0].attack + self.randomBonus - self.game.mission.playerStats.getDefense(1)) <= 0)
                                    self.game.mission.playerStats.hpCurrent[1] -= 1;
                                else
                                    self.game.mission.playerStats.hpCurrent[1] -= (self.enemies[0].attack + self.randomBonus - self.game.mission.playerStats.getDefense(1));

                                if ((self.enemies[0].attack + self.randomBonus - self.game.mission.playerStats.getDefense(2)) <= 0)
                                    self.game.mission.playerStats.hpCurrent[2] -= 1;
                                else
                                    self.game.mission.playerStats.hpCurrent[2] -= (self.enemies[0].attack + self.randomBonus - self.game.mission.playerStats.getDefense(2));

                                if (self.game.mission.playerStats.hpCurrent[0] <= 0)
                                    self.game.mission.playerStats.hpCurrent[0] = 0;
                                if (self.game.mission.playerStats.hpCurrent[1] <= 0)
                                    self.game.mission.playerStats.hpCurrent[1] = 0;
                                if (self.game.mission.playerStats.hpCurrent[2] <= 0)
                                    self.game.mission.playerStats.hpCurrent[2] = 0;

                                self.updateFirstPortrait();
                                self.updateSecondPortrait();
                                self.updateThirdPortrait();
                            }
                            // Defeat is checked after every enemy hit, so the defeat screen can
                            // appear in the middle of the enemy round.
                            self.checkDefeat();
                        }
                        // Moves to the next enemy slot; after slot 2 the round closes. The attack
                        // selection above skips an empty or dead slot and ends the round when none
                        // remains. For example, a lone area boss moves to slot 1, where selection
                        // finds no second or third enemy and returns to phase 0.
                        if (self.activeIndex == 0) {
                            self.activeIndex = 1;
                        } else if (self.activeIndex == 1) {
                            self.activeIndex = 2;
                        } else if (self.activeIndex == 2) {
                            self.activeIndex = 0;
                            self.resetTurn();
                            self.phase = 0;
                        }
                    }
                } else if (self.hero.bonusActiveSecond) {
                    if ((self.enemies[0].kind < 8) && (self.enemies[0].kind != 0)) {
                        // The number shown is the same formula as the damage, drawn at the
                        // target's hit position plus the bob offset. Results of 0 or less show 1.
                        if ((self.enemies[self.activeIndex].attack + self.randomBonus - self.hero.bonusValue - self.game.mission.playerStats.getDefense(self.targetIndex)) > 0)
                            self.drawNumber(gfx3, self.images[40], self.enemies[self.activeIndex].attack + self.randomBonus - self.hero.bonusValue - self.game.mission.playerStats.getDefense(self.targetIndex), self.hero.effectXs[self.targetIndex], self.hero.effectYs[self.targetIndex] + self.shakeOffset, 7, 10);
                        else
                            self.drawNumber(gfx3, self.images[40], 1, self.hero.effectXs[self.targetIndex], self.hero.effectYs[self.targetIndex] + self.shakeOffset, 7, 10);
                    }
                    else {
                        // Area damage numbers are drawn only over living heroes, although the
                        // damage step applies to all three.
                        if (self.hero.isFirstAlive()) {
                            if ((self.enemies[0].attack + self.randomBonus - self.hero.bonusValue - self.game.mission.playerStats.getDefense(0)) > 0)
                                self.drawNumber(gfx3, self.images[40], self.enemies[0].attack + self.randomBonus - self.hero.bonusValue - self.game.mission.playerStats.getDefense(0), self.hero.effectXs[0], self.hero.effectYs[0] + self.shakeOffset, 7, 10);
                            else
                                self.drawNumber(gfx3, self.images[40], 1, self.hero.effectXs[0], self.hero.effectYs[0] + self.shakeOffset, 7, 10);
                        }

                        if (self.hero.isSecondAlive()) {
                            if ((self.enemies[0].attack + self.randomBonus - self.hero.bonusValue - self.game.mission.playerStats.getDefense(1)) > 0)
                                self.drawNumber(gfx3, self.images[40], self.enemies[0].attack + self.randomBonus - self.hero.bonusValue - self.game.mission.playerStats.getDefense(1), self.hero.effectXs[1], self.hero.effectYs[1] + self.shakeOffset, 7, 10);
                            else
                                self.drawNumber(gfx3, self.images[40], 1, self.hero.effectXs[1], self.hero.effectYs[1] + self.shakeOffset, 7, 10);
                        }

                        if (self.hero.isThirdAlive()) {
                            if ((self.enemies[0].attack + self.randomBonus - self.hero.bonusValue - self.game.mission.playerStats.getDefense(2)) > 0)
                                self.drawNumber(gfx3, self.images[40], self.enemies[0].attack + self.randomBonus - self.hero.bonusValue - self.game.mission.playerStats.getDefense(2), self.hero.effectXs[2], self.hero.effectYs[2] + self.shakeOffset, 7, 10);
                            else
                                self.drawNumber(gfx3, self.images[40], 1, self.hero.effectXs[2], self.hero.effectYs[2] + self.shakeOffset, 7, 10);
                        }
                    }
                } else if ((self.enemies[0].kind < 8) && (self.enemies[0].kind != 0)) {
                    // The shown number uses the same target and randomBonus as the damage applied
                    // when the shake ends.
                    if ((self.enemies[self.activeIndex].attack + self.randomBonus - self.game.mission.playerStats.getDefense(self.targetIndex)) > 0)
                        self.drawNumber(gfx3, self.images[40], self.enemies[self.activeIndex].attack + self.randomBonus - self.game.mission.playerStats.getDefense(self.targetIndex), self.hero.effectXs[self.targetIndex], self.hero.effectYs[self.targetIndex] + self.shakeOffset, 7, 10);
                    else
                        self.drawNumber(gfx3, self.images[40], 1, self.hero.effectXs[self.targetIndex], self.hero.effectYs[self.targetIndex] + self.shakeOffset, 7, 10);
                } else {
                    if (self.hero.isFirstAlive()) {
                        if ((self.enemies[0].attack + self.randomBonus - self.game.mission.playerStats.getDefense(0)) > 0)
                            self.drawNumber(gfx3, self.images[40], self.enemies[0].attack + self.randomBonus - self.game.mission.playerStats.getDefense(0), self.hero.effectXs[0], self.hero.effectYs[0] + self.shakeOffset, 7, 10);
                        else
                            self.drawNumber(gfx3, self.images[40], 1, self.hero.effectXs[0], self.hero.effectYs[0] + self.shakeOffset, 7, 10);
                    }

                    if (self.hero.isSecondAlive()) {
                        if ((self.enemies[0].attack + self.randomBonus - self.game.mission.playerStats.getDefense(1)) > 0)
                            self.drawNumber(gfx3, self.images[40], self.enemies[0].attack + self.randomBonus - self.game.mission.playerStats.getDefense(1), self.hero.effectXs[1], self.hero.effectYs[1] + self.shakeOffset, 7, 10);
                        else
                            self.drawNumber(gfx3, self.images[40], 1, self.hero.effectXs[1], self.hero.effectYs[1] + self.shakeOffset, 7, 10);
                    }

                    if (self.hero.isThirdAlive()) {
                        if ((self.enemies[0].attack + self.randomBonus - self.game.mission.playerStats.getDefense(2)) > 0)
                            self.drawNumber(gfx3, self.images[40], self.enemies[0].attack + self.randomBonus - self.game.mission.playerStats.getDefense(2), self.hero.effectXs[2], self.hero.effectYs[2] + self.shakeOffset, 7, 10);
                        else
                            self.drawNumber(gfx3, self.images[40], 1, self.hero.effectXs[2], self.hero.effectYs[2] + self.shakeOffset, 7, 10);
                    }
                }
            }
        }

        // The popup arrow marks the acting hero only while input is open and the party is not
        // defeated.
        if ((this.phase == 0) && (!this.defeated)) {
            graphics.drawImage(this.images[14], this.hero.popupX, this.hero.popupY, 20);
        }
        // Leaves after an escape or after the last reward. release sets hero to null, so drawing
        // must stop here.
        if (this.exitRequested) {
            release();
            this.game.startLevel();
            return;
        }
        // The bottom panel is layered: talkImage, then the panel base, then the menu cursor at
        // menuIndex * 44, then the panel top. The boss cover at x 132 lies over the fourth cell,
        // which starts at 3 * 44.
        graphics.drawImage(this.game.talkImage, 0, 160, 20);
        graphics.drawImage(this.images[1], 0, 142, 20);
        if ((this.phase == 0) && (!this.defeated)) {
            graphics.drawImage(this.images[3], this.hero.menuIndex * 44, 142, 20);
        }
        graphics.drawImage(this.images[2], 0, 142, 20);
        if (this.bossFight) {
            graphics.drawImage(this.images[45], 132, 142, 20);
        }
        // The status area shows when no picker is open. pickButton 2, 10 and 11 show the skill
        // panel instead, and 3 and 12 show the item menu through hero.drawMenu.
        if ((this.hero.pickButton != 2) && (this.hero.pickButton != 10) && (this.hero.pickButton != 11)) {
            if ((this.hero.pickButton != 3) && (this.hero.pickButton != 12)) {
                this.hero.drawSlotIcon(graphics, this.hero.firstPersonFlag, 4);
                this.hero.drawSlotIcon(graphics, this.hero.secondPersonFlag, 5);
                this.hero.drawSlotIcon(graphics, this.hero.thirdPersonFlag, 6);
                // A leftover state of 1 is cleared when only one of the two bonuses remains, so
                // the single marker returns to its base position.
                if (this.hero.bonusActiveFirst && !this.hero.bonusActiveSecond && this.attackAnimState == 1) {
                    this.attackAnimState = 0;
                }
                if (this.hero.bonusActiveSecond && !this.hero.bonusActiveFirst && this.defendAnimState == 1) {
                    this.defendAnimState = 0;
                }
                // Bonus markers are drawn for living heroes only, in the status columns that start
                // at x 2, 62 and 122.
                if (this.hero.bonusActiveFirst) {
                    if (this.hero.isFirstAlive()) {
                        drawTargetMarker(graphics, this.attackAnimState, 2, 166);
                    }
                    if (this.hero.isSecondAlive()) {
                        drawTargetMarker(graphics, this.attackAnimState, 62, 166);
                    }
                    if (this.hero.isThirdAlive()) {
                        drawTargetMarker(graphics, this.attackAnimState, 122, 166);
                    }
                }
                if (this.hero.bonusActiveSecond) {
                    if (this.hero.isFirstAlive()) {
                        drawTargetMarkerAlt(graphics, this.defendAnimState, 2, 166);
                    }
                    if (this.hero.isSecondAlive()) {
                        drawTargetMarkerAlt(graphics, this.defendAnimState, 62, 166);
                    }
                    if (this.hero.isThirdAlive()) {
                        drawTargetMarkerAlt(graphics, this.defendAnimState, 122, 166);
                    }
                }
                graphics.setClip(0, 0, 240, 320);
                graphics.drawImage(this.images[7], 1, 192, 20);
                graphics.drawImage(this.images[7], 61, 192, 20);
                graphics.drawImage(this.images[7], 121, 192, 20);
                // Each bar is clipped to current / (max / 52) pixels of a 52-pixel image. For
                // example, a max of 520 gives a divisor of 10, so 260 HP shows 26 pixels.
                graphics.setClip(2, 199, this.game.mission.playerStats.hpCurrent[0] / ((this.game.mission.playerStats.hpBase[0] + this.game.mission.playerStats.hpBonus[0]) / 52), 3);
                graphics.drawImage(this.images[8], 2, 199, 20);
                graphics.setClip(62, 199, this.game.mission.playerStats.hpCurrent[1] / ((this.game.mission.playerStats.hpBase[1] + this.game.mission.playerStats.hpBonus[1]) / 52), 3);
                graphics.drawImage(this.images[8], 62, 199, 20);
                graphics.setClip(122, 199, this.game.mission.playerStats.hpCurrent[2] / ((this.game.mission.playerStats.hpBase[2] + this.game.mission.playerStats.hpBonus[2]) / 52), 3);
                graphics.drawImage(this.images[8], 122, 199, 20);
                graphics.setClip(2, 212, this.game.mission.playerStats.mpCurrent[0] / ((this.game.mission.playerStats.mpBase[0] + this.game.mission.playerStats.mpBonus[0]) / 52), 3);
                graphics.drawImage(this.images[9], 2, 212, 20);
                graphics.setClip(62, 212, this.game.mission.playerStats.mpCurrent[1] / ((this.game.mission.playerStats.mpBase[1] + this.game.mission.playerStats.mpBonus[1]) / 52), 3);
                graphics.drawImage(this.images[9], 62, 212, 20);
                graphics.setClip(122, 212, this.game.mission.playerStats.mpCurrent[2] / ((this.game.mission.playerStats.mpBase[2] + this.game.mission.playerStats.mpBonus[2]) / 52), 3);
                graphics.drawImage(this.images[9], 122, 212, 20);
                graphics.setClip(0, 0, 240, 320);
                // Current and max values are right-aligned on the digit strip: HP on row 191 and
                // MP on row 204, with current at column 19, 79 or 139 and max 29 pixels to its
                // right.
                drawNumber(graphics, this.images[10], this.game.mission.playerStats.hpCurrent[0], 19, 191, 7, 7);
                drawNumber(graphics, this.images[10], this.game.mission.playerStats.hpBase[0] + this.game.mission.playerStats.hpBonus[0], 48, 191, 7, 7);
                drawNumber(graphics, this.images[10], this.game.mission.playerStats.mpCurrent[0], 19, 204, 7, 7);
                drawNumber(graphics, this.images[10], this.game.mission.playerStats.mpBase[0] + this.game.mission.playerStats.mpBonus[0], 48, 204, 7, 7);
                drawNumber(graphics, this.images[10], this.game.mission.playerStats.hpCurrent[1], 79, 191, 7, 7);
                drawNumber(graphics, this.images[10], this.game.mission.playerStats.hpBase[1] + this.game.mission.playerStats.hpBonus[1], 108, 191, 7, 7);
                drawNumber(graphics, this.images[10], this.game.mission.playerStats.mpCurrent[1], 79, 204, 7, 7);
                drawNumber(graphics, this.images[10], this.game.mission.playerStats.mpBase[1] + this.game.mission.playerStats.mpBonus[1], 108, 204, 7, 7);
                drawNumber(graphics, this.images[10], this.game.mission.playerStats.hpCurrent[2], 139, 191, 7, 7);
                drawNumber(graphics, this.images[10], this.game.mission.playerStats.hpBase[2] + this.game.mission.playerStats.hpBonus[2], 168, 191, 7, 7);
                drawNumber(graphics, this.images[10], this.game.mission.playerStats.mpCurrent[2], 139, 204, 7, 7);
                drawNumber(graphics, this.images[10], this.game.mission.playerStats.mpBase[2] + this.game.mission.playerStats.mpBonus[2], 168, 204, 7, 7);
            } else {
                this.hero.drawMenu(graphics);
            }
        } 
        else {
            // The skill panel shows while pickButton is 2, 10 or 11, with its cursor image at
            // hero.menuX and hero.menuY.
            graphics.drawImage(this.images[16], 3, 162, 20);
            graphics.drawImage(this.images[16], 3, 183, 20);
            graphics.drawImage(this.images[17], 3, 204, 20);
            graphics.drawImage(this.images[18], 146, 204, 20);
            graphics.drawImage(this.images[19], 37, 204, 20);

            graphics.drawImage(this.hero.game.images[22], this.hero.menuX, this.hero.menuY, 20);
            // Skill cells map to indices 0 to 3 as (4,167), (4,188), (89,167), (89,188), and each
            // hero adds an offset of 4. Hero 2's bottom-right cell is therefore 11, which indexes
            // skills.statValues and skills.extraValues.
            if ((this.hero.menuX == 4) && (this.hero.menuY == 167)) {
                this.hero.skillIndex = 0;
            } 
            else if ((this.hero.menuX == 4) && (this.hero.menuY == 188)) {
                this.hero.skillIndex = 1;
            } 
            else if ((this.hero.menuX == 89) && (this.hero.menuY == 167)) {
                this.hero.skillIndex = 2;
            } 
            else if ((this.hero.menuX == 89) && (this.hero.menuY == 188)) {
                this.hero.skillIndex = 3;
            }
            if (this.hero.battleState == 1) {
                this.hero.skillIndex += 4;
            } 
            else if (this.hero.battleState == 2) {
                this.hero.skillIndex += 8;
            }

            // The skill's two values are hidden while the MP warning shows.
            if (!this.hero.game.notEnough) {
                this.hero.game.game.mission.drawNumber(this.hero.game.images[24], gfx1, this.hero.game.game.mission.skills.statValues[this.hero.skillIndex], 53, 207);
                this.hero.game.game.mission.drawNumber(this.hero.game.images[24], gfx1, this.hero.game.game.mission.skills.extraValues[this.hero.skillIndex], 131, 207);
            }

            // noMpTimer counts to 11 frames, then clears notEnough, which lets the skill-panel
            // keys work again.
            if (this.hero.game.notEnough) {
                this.hero.noMpTimer += 1;
                if (this.hero.noMpTimer > 10) {
                    this.hero.noMpTimer = 0;
                    this.hero.game.notEnough = false;
                }
                graphics.drawImage(this.hero.game.images[41], 62, 205, 20);
            } 
            else {
                graphics.drawImage(this.hero.game.images[23], 61, 205, 20);
            }
            int iconIndex = 0;
            if (this.hero.battleState == 0) {
                iconIndex = 20;
            } 
            else if (this.hero.battleState == 1) {
                iconIndex = 36;
            }
            else if (this.hero.battleState == 2) {
                iconIndex = 37;
            }
            // images[21] holds the heroes' column icons side by side, 15 pixels apart. Shifting
            // the image by 15 * battleState brings the acting hero's icon into the clip.
            graphics.setClip(24, 164, 15, 15);
            graphics.drawImage(this.hero.game.images[21], 24 - 15 * this.hero.battleState, 164, 20);
            graphics.setClip(0, 0, 240, 320);
            // The skill-name image is revealed to match unlockedCounts. A count of 1 shows a 70 by
            // 14 top-left area, 2 the left column at 70 by 40, 3 the top row plus the left column,
            // and 4 the whole image.
            if (this.hero.game.game.mission.skills.unlockedCounts[this.hero.battleState] == 1) {
                if (this.hero.game.game.mission.skills.unlockedCounts[this.hero.battleState] == 1) {
                    graphics.setClip(39, 165, 70, 14);
                    graphics.drawImage(this.hero.game.images[iconIndex], 39, 165, 20);
                    graphics.setClip(0, 0, 240, 320);
                }
            } 
            else {
                graphics.setClip(24, 185, 15, 15);
                graphics.drawImage(this.hero.game.images[21], 24 - 15 * this.hero.battleState, 164, 20);
                graphics.setClip(0, 0, 240, 320);
                if (this.hero.game.game.mission.skills.unlockedCounts[this.hero.battleState] == 2) {
                    graphics.setClip(39, 165, 70, 40);
                    graphics.drawImage(this.hero.game.images[iconIndex], 39, 165, 20);
                    graphics.setClip(0, 0, 240, 320);
                }
                else {
                    graphics.setClip(109, 164, 15, 15);
                    graphics.drawImage(this.hero.game.images[21], 109 - 15 * this.hero.battleState, 122, 20);
                    graphics.setClip(0, 0, 240, 320);
                    if (this.hero.game.game.mission.skills.unlockedCounts[this.hero.battleState] == 3) {
                        graphics.setClip(39, 165, 133, 14);
                        graphics.drawImage(this.hero.game.images[iconIndex], 39, 165, 20);
                        graphics.setClip(39, 165, 70, 40);
                        graphics.drawImage(this.hero.game.images[iconIndex], 39, 165, 20);
                        graphics.setClip(0, 0, 240, 320);
                    }
                    else {
                        graphics.setClip(109, 185, 15, 15);
                        graphics.drawImage(this.hero.game.images[21], 109 - 15 * this.hero.battleState, 122, 20);
                        graphics.setClip(0, 0, 240, 320);
                        if (this.hero.game.game.mission.skills.unlockedCounts[this.hero.battleState] == 4) {
                            graphics.drawImage(this.hero.game.images[iconIndex], 39, 165, 20);
                        }
                    }
                }
            }
        }

        // The defeat header is drawn over the normal header on every defeat frame.
        if (this.defeated) {
            graphics.setColor(10066278);
            graphics.fillRect(0, 0, 176, GameMidlet.font.getHeight() + 4);
            graphics.setColor(10053120);
            graphics.fillRect(1, 1, 174, GameMidlet.font.getHeight() + 2);
            graphics.setColor(16763904);
            graphics.drawString("战斗失败", 88, 3, 17);
            // defeatTimer counts frames. handleKey ignores keys until it reaches 10, and the
            // choices below start once it passes 10. Setting it to 51 at the end keeps both
            // conditions true on every later frame.
            this.defeatTimer += 1;
            if (this.defeatTimer > 10) {
                // Returning to the menu releases the game view and hands over to a new
                // LoadingPanel; nothing more is drawn by this frame.
                if (this.returnToMenu) {
                    clearDefeatImages();
                    this.game.release();
                    this.game.loadingPanel = new LoadingPanel(this.game);

                    return;
                }

                // The revive takes several frames. The left soft key sets revivePending, and the
                // next frame opens a ConfirmBox and sets reviveDialogShown. While the box is
                // shown, ConfirmDialog.ask decides: yes calls ConfirmDialog.pay and sets
                // reviveRequested, no sets returnToMenu. The frame after that applies the revive
                // or leaves.
                if (this.canRevive) {
                    if (this.revivePending) {
                        this.revivePending = false;
                        this.confirmBox = new ConfirmBox(this.game);
                        this.confirmBox.kind = 9;
                        this.confirmBox.active = true;
                        this.reviveDialogShown = true;
                    }
                    if (this.reviveDialogShown) {
                        // Restores HP and MP to their base values, without bonuses, and adds one
                        // item per hero, three in all. It raises game.musicStep by 2, which
                        // multiplies exp and spirit in later battles, then clears the defeat state
                        // and starts a fresh round at phase 0.
                        if (this.reviveRequested) {
                            for (int i1 = 0; i1 < 3; i1++) {
                                this.game.mission.playerStats.hpCurrent[i1] = this.game.mission.playerStats.hpBase[i1];
                                this.game.mission.playerStats.mpCurrent[i1] = this.game.mission.playerStats.mpBase[i1];
                                this.game.mission.itemUse.addItem("天神丹");
                            }
                            this.game.musicStep += 2;

                            this.game.mission.itemUse.rebuildItems();
                            this.reviveDialogShown = false;
                            this.defeated = false;
                            updateFirstPortrait();
                            updateSecondPortrait();
                            updateThirdPortrait();
                            this.activeIndex = 0;
                            resetTurn();
                            this.phase = 0;
                            this.defeatTimer = 0;
                            clearDefeatImages();
                            this.reviveRequested = false;
                            this.confirmBox.close();
                            this.confirmBox = null;

                            return;
                        }
                        boolean confirmed;
                        if (confirmed = ConfirmDialog.ask(this.game.midlet, this.game, "复活全体?", "351A", "10", "1", 200)) {
                            ConfirmDialog.pay("10", 0);
                            this.reviveRequested = true;
                        } else {
                            this.returnToMenu = true;
                        }
                    } 
                    else {
                        // Until a choice is made, the two defeat overlays are drawn each frame.
                        graphics.drawImage(this.missImage, 22, 24, 20);
                        graphics.drawImage(this.dieImage, 24, 28, 20);
                    }
                }
                this.defeatTimer = 51;
            }
        }
    }


    /**
     * Commits the selection in the hero-target picker. With menuIndex 1 (skills) it only confirms.
     * Otherwise it marks pickedSlot 6, removes the selected item name from the inventory and
     * records it in usedItems, so that a successful escape can return it.
     */
    private void recordItemUse() {
        if (integrityKey8 != hashString(strings[8]) - elapsedTime) {
            return;
        }
        if (this.hero.menuIndex == 1) {
            this.hero.confirmSelection();
        } else {
            this.hero.pickedSlot = 6;
            this.game.mission.itemUse.removeItem(this.hero.getSelectedName());
            this.usedItems.addElement(this.hero.getSelectedName());
            this.hero.confirmSelection();
        }
    }

    /**
     * Draws a non-negative integer right-aligned at x from a strip of 7-pixel digit cells, with h
     * as the clip height.
     */
    public final void drawNumber(Graphics graphics, Image image, int value, int x, int y, int w, int h) {
        if (integrityKey1 != hashString(strings[1]) - elapsedTime) {
            return;
        }
        // Negative values are shown as 0.
        if (value < 0) {
            value = 0;
        }

        if (value != 0) {
            int v = value;
            int length = String.valueOf(value).length();
            for (int n = 0; n < length; n++) {
                // Digits are placed right to left, 6 pixels apart (x - 7n + n). Each 7-pixel clip
                // shows the cell at digit * 7 in the strip. For example, 305 at x 100 puts 5 at
                // 100, 0 at 94 and 3 at 88.
                int digitX = x - n * 7 + n;
                graphics.setClip(digitX, y, 7, h);
                graphics.drawImage(image, digitX - v % 10 * 7, y, 20);
                graphics.setClip(0, 0, 240, 300);
                v /= 10;
            }

        } 
        else {
            // Zero draws only the strip's first cell.
            graphics.setClip(x, y, 7, h);
            graphics.drawImage(image, x, y, 20);
            graphics.setClip(0, 0, 240, 320);
        }
    }

    /**
     * Handles one key press. The defeat screen and the reward sequence come first; otherwise keys
     * count only in phase 0 and are routed by hero.pickButton: 0 main menu, 2 skill panel, 3 item
     * list, 9 and 10 enemy target, 11 and 12 hero target. The digit codes 50, 52, 53, 54 and 56
     * are keypad 2, 4, 5, 6 and 8, paired with the negative codes they mirror.
     */
    public final void handleKey(int key) {
        if (integrityKey9 != hashString(strings[9]) - elapsedTime) {
            return;
        }
        // On the defeat screen only the two soft keys count, and only after 10 frames. Once the
        // prompt is open, both are ignored.
        if (this.defeated) {
            if (this.defeatTimer < 10) {
                return;
            }
            if (key == -6) {
                if (!this.reviveDialogShown) {
                    this.revivePending = true;
                }
            } 
            else if ((key == -7) && (!this.reviveDialogShown)) {
                this.returnToMenu = true;
            }
            return;
        }

        // Any key advances the reward sequence by one step. Exp and spirit are granted when
        // leaving stage 1, 4 or 7, after both messages have shown. For example, a lone surviving
        // hero 0 without a level-up goes 0 (exp text), 1 (spirit text), then the grant moves to 9,
        // and the next key adds money and exits.
        if (this.hero.battleEndFlag) {
            switch (this.rewardStage) {
                case 0:
                case 3:
                case 6:
                    this.rewardStage++;
                    break;
                case 1:
                    // Exp stops growing at level 30 and spirit is capped at 60000. levelUp takes
                    // the hero number from 1 to 3.
                    if (this.game.mission.playerStats.levels[0] < 30) {
                        this.game.mission.playerStats.exp[0] += this.expGain;
                    }
                    this.game.mission.playerStats.spirit[0] += this.spiritGain;
                    if (this.game.mission.playerStats.spirit[0] > 60000) {
                        this.game.mission.playerStats.spirit[0] = 60000;
                    }
                    if (this.game.mission.playerStats.exp[0] >= this.game.mission.playerStats.expNeeded[0]) {
                        this.game.mission.playerStats.levelUp(1);
                        this.rewardStage = 2;
                    } 
                    else if (this.hero.isSecondAlive()) {
                        this.rewardStage = 3;
                    } 
                    else if (this.hero.isThirdAlive()) {
                        this.rewardStage = 6;
                    } 
                    else {
                        this.rewardStage = 9;
                    }
                    break;
                case 2:
                    // Levels 5, 15 and 20 each unlock one more skill cell for that hero and show
                    // the learned-skill message.
                    if (this.game.mission.playerStats.levels[0] == 5) {
                        this.game.mission.skills.unlockedCounts[0] += 1;
                        this.rewardStage = 12;
                    }
                    else if (this.game.mission.playerStats.levels[0] == 15) {
                        this.game.mission.skills.unlockedCounts[0] += 1;
                        this.rewardStage = 13;
                    }
                    else if (this.game.mission.playerStats.levels[0] == 20) {
                        this.game.mission.skills.unlockedCounts[0] += 1;
                        this.rewardStage = 14;
                    }
                    else if (this.hero.isSecondAlive()) {
                        this.rewardStage = 3;
                    } 
                    else if (this.hero.isThirdAlive()) {
                        this.rewardStage = 6;
                    } 
                    else {
                        this.rewardStage = 9;
                    }
                    break;
                case 12:
                case 13:
                case 14:
                    if (this.hero.isSecondAlive()) {
                        this.rewardStage = 3;
                    } 
                    else if (this.hero.isThirdAlive()) {
                        this.rewardStage = 6;
                    } 
                    else {
                        this.rewardStage = 9;
                    }
                    break;
                case 4:
                    if (this.game.mission.playerStats.levels[1] < 30) {
                        this.game.mission.playerStats.exp[1] += this.expGain;
                    }
                    this.game.mission.playerStats.spirit[1] += this.spiritGain;
                    if (this.game.mission.playerStats.spirit[1] > 60000) {
                        this.game.mission.playerStats.spirit[1] = 60000;
                    }

                    if (this.game.mission.playerStats.exp[1] >= this.game.mission.playerStats.expNeeded[1]) {
                        this.game.mission.playerStats.levelUp(2);
                        this.rewardStage = 5;
                    } 
                    else if (this.hero.isThirdAlive()) {
                        this.rewardStage = 6;
                    } 
                    else {
                        this.rewardStage = 9;
                    }
                    break;
                case 5:
                    if (this.game.mission.playerStats.levels[1] == 5) {
                        this.game.mission.skills.unlockedCounts[1] += 1;
                        this.rewardStage = 15;
                    }
                    else if (this.game.mission.playerStats.levels[1] == 15) {
                        this.game.mission.skills.unlockedCounts[1] += 1;
                        this.rewardStage = 16;
                    }
                    else if (this.game.mission.playerStats.levels[1] == 20) {
                        this.game.mission.skills.unlockedCounts[1] += 1;
                        this.rewardStage = 17;
                    }
                    else if (this.hero.isThirdAlive()) {
                        this.rewardStage = 6;
                    } 
                    else {
                        this.rewardStage = 9;
                    }
                    break;
                case 15:
                case 16:
                case 17:
                    if (this.hero.isThirdAlive()) {
                        this.rewardStage = 6;
                    } 
                    else {
                        this.rewardStage = 9;
                    }
                    break;
                case 7:
                    if (this.game.mission.playerStats.levels[2] < 30) {
                        this.game.mission.playerStats.exp[2] += this.expGain;
                    }
                    this.game.mission.playerStats.spirit[2] += this.spiritGain;
                    if (this.game.mission.playerStats.spirit[2] > 60000) {
                        this.game.mission.playerStats.spirit[2] = 60000;
                    }

                    if (this.game.mission.playerStats.exp[2] >= this.game.mission.playerStats.expNeeded[2]) {
                        this.game.mission.playerStats.levelUp(3);
                        this.rewardStage = 8;
                    } 
                    else {
                        this.rewardStage = 9;
                    }
                    break;
                case 8:
                    if (this.game.mission.playerStats.levels[2] == 5) {
                        this.game.mission.skills.unlockedCounts[2] += 1;
                        this.rewardStage = 18;
                    }
                    else if (this.game.mission.playerStats.levels[2] == 15) {
                        this.game.mission.skills.unlockedCounts[2] += 1;
                        this.rewardStage = 19;
                    }
                    else if (this.game.mission.playerStats.levels[2] == 20) {
                        this.game.mission.skills.unlockedCounts[2] += 1;
                        this.rewardStage = 20;
                    }
                    else {
                        this.rewardStage = 9;
                    }
                    break;
                case 18:
                case 19:
                case 20:
                    this.rewardStage = 9;
                    break;
                case 9:
                    // Money is capped at 99999.
                    this.game.mission.playerStats.money += this.moneyGain;
                    if (this.game.mission.playerStats.money > 99999) {
                        this.game.mission.playerStats.money = 99999;
                    }
                    // These special stages give an item at stage 10 or 11 before exiting. Stage 3
                    // adds its item and sets exiting2 here instead, once: exiting2 stops a repeat.
                    if ((this.game.stage == 6) && (this.stageType == 7) && (!this.game.reloading)) {
                        this.rewardStage = 10;
                    } 
                    else if ((this.game.stage == 9) && (this.game.savedTheme == 2) && (this.stageType == 15) && (!this.game.savedFacingRight) && (!this.game.skipIntro)) {
                        this.rewardStage = 11;
                    } 
                    else {
                        if ((this.game.stage == 3) && (!this.game.exiting2)) {
                            this.game.mission.itemUse.addItem("魔族信件");
                            this.game.mission.itemUse.rebuildItems();
                            this.game.exiting2 = true;
                        }
                        this.exitRequested = true;
                    }
                    break;
                case 10:
                    // reloading stops the fixed kinds 1, 2 and 3 from being used again for the
                    // stage 6 fight in spawnEnemies.
                    this.game.reloading = true;
                    this.game.mission.itemUse.addItem("铁匠包裹");
                    this.game.mission.itemUse.rebuildItems();
                    this.exitRequested = true;
                    break;
                case 11:
                    // skipIntro makes the special stage 9 conditions fail afterwards, so both the
                    // kind 8 boss and this item come only once.
                    this.game.skipIntro = true;
                    this.game.mission.itemUse.addItem("木灵珠");
                    this.game.mission.itemUse.rebuildItems();
                    this.exitRequested = true;
                    break;
                default:
                    break;
            }

            return;

        }

        // Outside phase 0 the animations are running and menu keys are ignored.
        if (this.phase != 0) {
            return;
        }

        switch (this.hero.pickButton) {
            case 0:
                // Left and right wrap through four entries, or three in boss fights. For example,
                // in a boss fight left from 0 goes to 2.
                if ((key == -3) || (key == 52)) {
                    if (this.hero.pickButton == 0) {
                        if (this.bossFight) {
                            this.hero.menuIndex -= 1;
                            if (this.hero.menuIndex < 0) {
                                this.hero.menuIndex = 2;
                            }
                        } 
                        else {
                            this.hero.menuIndex -= 1;
                            if (this.hero.menuIndex < 0) {
                                this.hero.menuIndex = 3;
                            }
                        }
                    }
                } 
                else if ((key == -4) || (key == 54)) {
                    if (this.hero.pickButton == 0) {
                        if (this.bossFight) {
                            this.hero.menuIndex += 1;
                            if (this.hero.menuIndex > 2) {
                                this.hero.menuIndex = 0;
                            }
                        } 
                        else {
                            this.hero.menuIndex += 1;
                            if (this.hero.menuIndex > 3) {
                                this.hero.menuIndex = 0;
                            }
                        }
                    }
                } 
                else if ((key == -5) || (key == 53) || (key == -6)) {
                    if (this.hero.pickButton == 0) {
                        // Entry 0 opens enemy targeting, 1 opens the skill panel, 2 builds the
                        // item list, and 3 confirms at once with pickButton 4.
                        switch (this.hero.menuIndex) {
                            case 0:
                                this.hero.pickButton = 9;
                                this.hero.pickedSlot = 1;
                                break;
                            case 1:
                                this.hero.pickButton = 2;
                                break;
                            case 2:
                                this.hero.selectionList.removeAllElements();
                                this.hero.game.game.mission.itemUse.rebuildItems();
                                // displayItems holds pairs, a name followed by a second entry.
                                // Each even-indexed name that ends with a known item name is
                                // copied with its partner, so selectionList also holds pairs and
                                // menuCount is half its size. A name matching several itemNames
                                // entries is copied once per match.
                                for (int i2 = 0; i2 < this.hero.game.game.mission.itemUse.displayItems.size(); i2++) {
                                    if (i2 % 2 == 0) {
                                        for (int i3 = 0; i3 < this.hero.itemNames.length; i3++) {
                                            String tempName2 = this.hero.game.game.mission.itemUse.displayItems.elementAt(i2).toString();
                                            if (tempName2.endsWith(this.hero.itemNames[i3])) {
                                                this.hero.selectionList.addElement(this.hero.game.game.mission.itemUse.displayItems.elementAt(i2).toString());
                                                this.hero.selectionList.addElement(this.hero.game.game.mission.itemUse.displayItems.elementAt(i2 + 1).toString());
                                            }
                                        }
                                    }
                                }

                                this.hero.pickButton = 3;
                                this.hero.game.menuCount = (this.hero.selectionList.size() / 2);
                                break;
                            case 3:
                                this.hero.pickButton = 4;
                                this.hero.confirmSelection();
                                break;
                            default:
                                break;
                        }
                    }
                }
                break;

            case 2:
                // Keys are ignored while the MP warning shows.
                if (!this.notEnough) {
                    if ((key == -5) || (key == 53) || (key == -6)) {
                        // extraValues at skillIndex is compared with the acting hero's current MP. Too
                        // little MP sets notEnough, which shows the warning image for 11 frames.
                        if (this.game.mission.playerStats.mpCurrent[this.hero.battleState] >= this.game.mission.skills.extraValues[this.hero.skillIndex]) {
                            // The top-left cell needs a target: hero 1 picks a hero (mode 11) and
                            // the others pick an enemy (mode 10). The bottom-left cell does the
                            // same for heroes 0 and 2 but confirms at once for hero 1. The
                            // right-hand cells always confirm at once.
                            if ((this.hero.menuX == 4) && (this.hero.menuY == 167)) {
                                this.hero.pickedSlot = 2;
                                if (this.hero.battleState == 1) {
                                    this.hero.pickButton = 11;
                                } else {
                                    this.hero.pickButton = 10;
                                }
                            } else if ((this.hero.menuX == 4) && (this.hero.menuY == 188)) {
                                this.hero.pickedSlot = 3;
                                if (this.hero.battleState == 1) {
                                    this.hero.confirmSelection();
                                } else {
                                    this.hero.pickButton = 10;
                                }
                            } else if ((this.hero.menuX == 89) && (this.hero.menuY == 167)) {
                                this.hero.pickedSlot = 4;
                                this.hero.confirmSelection();
                            } else if ((this.hero.menuX == 89) && (this.hero.menuY == 188)) {
                                this.hero.pickedSlot = 5;
                                this.hero.confirmSelection();
                            }
                        } else {
                            this.notEnough = true;
                        }
                    }
                    // Back returns to the main menu with the cursor on the top-left cell.
                    if (key == -7) {
                        this.hero.menuX = 4;
                        this.hero.menuY = 167;
                        this.hero.pickButton = 0;
                    }
                    // skills.unlockedCounts gives the number of unlocked cells. At 1, no movement. At 2,
                    // only (4,167) and (4,188). At 3, (89,167) is added, reached only from
                    // (4,167). At 4, all four cells. Each state step is gained at levels 5, 15 and
                    // 20.
                    if (this.game.mission.skills.unlockedCounts[this.hero.battleState] != 1) {
                        switch (key) {
                            case -4:
                            case 54:
                                if (this.game.mission.skills.unlockedCounts[this.hero.battleState] == 3) {
                                    if ((this.hero.menuY == 167) && (this.hero.menuX == 4)) {
                                        this.hero.menuX = 89;
                                    }
                                } else if ((this.game.mission.skills.unlockedCounts[this.hero.battleState] == 4) && (this.hero.menuX == 4)) {
                                    this.hero.menuX = 89;
                                }
                                break;
                            case -3:
                            case 52:
                                if (this.game.mission.skills.unlockedCounts[this.hero.battleState] == 3) {
                                    if ((this.hero.menuY == 167) && (this.hero.menuX == 89)) {
                                        this.hero.menuX = 4;
                                    }
                                } else if ((this.game.mission.skills.unlockedCounts[this.hero.battleState] == 4) && (this.hero.menuX == 89)) {
                                    this.hero.menuX = 4;
                                }
                                break;
                            case -2:
                            case 56:
                                if (this.game.mission.skills.unlockedCounts[this.hero.battleState] == 3) {
                                    if ((this.hero.menuX == 4) && (this.hero.menuY == 167)) {
                                        this.hero.menuY = 188;
                                    }
                                } else if (this.hero.menuY == 167) {
                                    this.hero.menuY = 188;
                                }
                                break;
                            case -1:
                            case 50:
                                if (this.hero.menuY == 188) {
                                    this.hero.menuY = 167;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
                break;

            case 3:
                // Back leaves the list. With an empty list, outside the skill menu, no other key
                // is handled.
                if (key == -7) {
                    this.hero.pickButton = 0;
                    this.hero.selectedIndex = 0;
                }
                if ((this.hero.selectionList.size() == 0) && (this.hero.menuIndex != 1)) break;
                if ((key == -5) || (key == 53) || (key == -6)) {
                    this.hero.pickButton = 12;
                }

                // Items are laid out in two columns of three: indices 0 to 2 on the left and 3 to
                // 5 on the right. Up and down move within a column, left and right jump by 3, and
                // which moves exist depends on menuCount. For example, with five items left from 4
                // goes to 1.
                if (this.menuCount == 1) break;
                if ((key == -1) || (key == 50)) {
                    if (this.menuCount == 2) {
                        if (this.hero.selectedIndex == 1) {
                            this.hero.selectedIndex = 0;
                        }
                    } 
                    else if (this.menuCount == 3) {
                        if (this.hero.selectedIndex == 1) {
                            this.hero.selectedIndex = 0;
                        } 
                        else if (this.hero.selectedIndex == 2) {
                            this.hero.selectedIndex = 1;
                        }
                    } 
                    else if (this.menuCount == 4) {
                        if (this.hero.selectedIndex == 1) {
                            this.hero.selectedIndex = 0;
                        } 
                        else if (this.hero.selectedIndex == 2) {
                            this.hero.selectedIndex = 1;
                        } 
                        else if (this.hero.selectedIndex == 4) {
                            this.hero.selectedIndex = 3;
                        }
                    }
                    else if (this.menuCount == 5) {
                        if (this.hero.selectedIndex == 1) {
                            this.hero.selectedIndex = 0;
                        } 
                        else if (this.hero.selectedIndex == 2) {
                            this.hero.selectedIndex = 1;
                        } 
                        else if (this.hero.selectedIndex == 4) {
                            this.hero.selectedIndex = 3;
                        }
                    }
                    else if (this.menuCount == 6) {
                        if (this.hero.selectedIndex == 1) {
                            this.hero.selectedIndex = 0;
                        } 
                        else if (this.hero.selectedIndex == 2) {
                            this.hero.selectedIndex = 1;
                        } 
                        else if (this.hero.selectedIndex == 4) {
                            this.hero.selectedIndex = 3;
                        }
                        else if (this.hero.selectedIndex == 5) {
                            this.hero.selectedIndex = 4;
                        }
                    }
                } 
                else if ((key == -2) || (key == 56)) {
                    if (this.menuCount == 2) {
                        if (this.hero.selectedIndex == 0) {
                            this.hero.selectedIndex = 1;
                        }
                    } 
                    else if (this.menuCount == 3) {
                        if (this.hero.selectedIndex == 0) {
                            this.hero.selectedIndex = 1;
                        }
                        else if (this.hero.selectedIndex == 1) {
                            this.hero.selectedIndex = 2;
                        }
                    } 
                    else if (this.menuCount == 4) {
                        if (this.hero.selectedIndex == 0) {
                            this.hero.selectedIndex = 1;
                        } 
                        else if (this.hero.selectedIndex == 1) {
                            this.hero.selectedIndex = 2;
                        }
                    }
                    else if (this.menuCount == 5) {
                        if (this.hero.selectedIndex == 0) {
                            this.hero.selectedIndex = 1;
                        } 
                        else if (this.hero.selectedIndex == 1) {
                            this.hero.selectedIndex = 2;
                        } 
                        else if (this.hero.selectedIndex == 3) {
                            this.hero.selectedIndex = 4;
                        }
                    } 
                    else if (this.menuCount == 6) {
                        if (this.hero.selectedIndex == 0) {
                            this.hero.selectedIndex = 1;
                        }
                        else if (this.hero.selectedIndex == 1) {
                            this.hero.selectedIndex = 2;
                        }
                        else if (this.hero.selectedIndex == 3) {
                            this.hero.selectedIndex = 4;
                        }
                        else if (this.hero.selectedIndex == 4) {
                            this.hero.selectedIndex = 5;
                        }
                    }
                } 
                else if ((key == -3) || (key == 52)) {
                    if (this.menuCount == 4) {
                        if (this.hero.selectedIndex == 3) {
                            this.hero.selectedIndex = 0;
                        }
                    }
                    else if (this.menuCount == 5) {
                        if (this.hero.selectedIndex == 3) {
                            this.hero.selectedIndex = 0;
                        } 
                        else if (this.hero.selectedIndex == 4) {
                            this.hero.selectedIndex = 1;
                        }
                    }
                    else if (this.menuCount == 6) {
                        if (this.hero.selectedIndex == 3) {
                            this.hero.selectedIndex = 0;
                        } 
                        else if (this.hero.selectedIndex == 4) {
                            this.hero.selectedIndex = 1;
                        }
                        else if (this.hero.selectedIndex == 5) {
                            this.hero.selectedIndex = 2;
                        }
                    }
                } 
                else if ((key == -4) || (key == 54)) {
                    if (this.menuCount == 4) {
                        if (this.hero.selectedIndex == 0) {
                            this.hero.selectedIndex = 3;
                        }
                    }
                    else if (this.menuCount == 5) {
                        if (this.hero.selectedIndex == 0) {
                            this.hero.selectedIndex = 3;
                        } 
                        else if (this.hero.selectedIndex == 1) {
                            this.hero.selectedIndex = 4;
                        }
                    }
                    else if (this.menuCount == 6) {
                        if (this.hero.selectedIndex == 0) {
                            this.hero.selectedIndex = 3;
                        } 
                        else if (this.hero.selectedIndex == 1) {
                            this.hero.selectedIndex = 4;
                        }
                        else if (this.hero.selectedIndex == 2) {
                            this.hero.selectedIndex = 5;
                        }
                    }
                }
                break;

            case 9:
            case 10:
                // Up and down walk the enemy slots in the order 2, 0, 1 from top to bottom,
                // skipping dead ones. For example, from slot 1, up goes to 0 if it is alive,
                // otherwise to 2.
                if ((key == -1) || (key == 50)) {
                    if (this.enemyCount >= 2) {
                        if ((this.hero.pendingTarget == 0) && isThirdEnemyAlive()) {
                            this.hero.pendingTarget = 2;
                        }
                        if (this.hero.pendingTarget == 1) {
                            if (isFirstEnemyAlive()) {
                                this.hero.pendingTarget = 0;
                            } 
                            else if (isThirdEnemyAlive()) {
                                this.hero.pendingTarget = 2;
                            }
                        }
                    }
                } 
                else if ((key == -2) || (key == 56)) {
                    if (this.enemyCount > 1) {
                        if ((this.hero.pendingTarget == 0) && isSecondEnemyAlive()) {
                            this.hero.pendingTarget = 1;
                        }
                        if (this.hero.pendingTarget == 2) {
                            if (isFirstEnemyAlive()) {
                                this.hero.pendingTarget = 0;
                            }
                            else if (isSecondEnemyAlive()) {
                                this.hero.pendingTarget = 1;
                            }
                        } 
                    }
                } 
                else if ((key == -5) || (key == 53) || (key == -6)) {
                    // confirmSelection commits the attack or skill against hero.pendingTarget.
                    this.hero.confirmSelection();
                } 
                else if (key == -7) {
                    this.hero.menuX = 4;
                    this.hero.menuY = 167;
                    this.hero.pickButton = 0;
                    this.hero.pickButton = 0;
                    this.hero.pendingTarget = 0;
                }
                break;

            case 11:
            case 12:
                // Back returns to the main menu and puts the popup back on the acting hero.
                if (key == -7) {
                    this.hero.pickButton = 0;
                    if (this.hero.battleState == 0) {
                        this.hero.popupX = 118;
                        this.hero.popupY = 34;
                    } 
                    else if (this.hero.battleState == 1) {
                        this.hero.popupX = 154;
                        this.hero.popupY = 53;
                    } 
                    else if (this.hero.battleState == 2) {
                        this.hero.popupX = 115;
                        this.hero.popupY = 84;
                    }
                } 
                else if ((key == -5) || (key == 53) || (key == -6)) {
                    // For an item, the acting hero's item index is recorded now so that phase 1
                    // can show its name. Skills, selected with menuIndex 1, skip this step.
                    if (this.hero.battleState == 0) {
                        if (this.hero.menuIndex != 1) {
                            this.hero.itemIndexFirst = this.hero.indexOfName(this.hero.getSelectedName());
                        }
                    } 
                    else if (this.hero.battleState == 1) {
                        if (this.hero.menuIndex != 1) {
                            this.hero.itemIndexSecond = this.hero.indexOfName(this.hero.getSelectedName());
                        }
                    } 
                    else if (this.hero.battleState == 2) {
                        if (this.hero.menuIndex != 1) {
                            this.hero.itemIndexThird = this.hero.indexOfName(this.hero.getSelectedName());
                        }
                    }
                    // The popup position identifies the chosen hero: (118, 34) is hero 0, (154,
                    // 53) hero 1 and (115, 84) hero 2.
                    if ((this.hero.popupX == 118) && (this.hero.popupY == 34)) {
                        this.hero.pendingTarget = 0;
                        recordItemUse();
                    } 
                    else if ((this.hero.popupX == 154) && (this.hero.popupY == 53)) {
                        this.hero.pendingTarget = 1;
                        recordItemUse();
                    } 
                    else if ((this.hero.popupX == 115) && (this.hero.popupY == 84)) {
                        this.hero.pendingTarget = 2;
                        recordItemUse();
                    }
                    this.hero.selectedIndex = 0;
                } 
                else if ((key == -1) || (key == 50)) {
                    // Up moves the popup toward hero 0, skipping fallen heroes; from hero 0 it
                    // stays put.
                    if ((this.hero.popupX == 115) && (this.hero.popupY == 84)) {
                        if (this.hero.isSecondAlive()) {
                            this.hero.popupX = 154;
                            this.hero.popupY = 53;
                        } 
                        else if (this.hero.isFirstAlive()) {
                            this.hero.popupX = 118;
                            this.hero.popupY = 34;
                        }
                    } 
                    else if ((this.hero.popupX == 154) && (this.hero.popupY == 53)) {
                        if (this.hero.isFirstAlive()) {
                            this.hero.popupX = 118;
                            this.hero.popupY = 34;
                        }
                    }
                } 
                else if ((key == -2) || (key == 56)) {
                    // Down moves the popup toward hero 2, skipping fallen heroes; from hero 2 it
                    // stays put.
                    if ((this.hero.popupX == 154) && (this.hero.popupY == 53)) {
                        if (this.hero.isThirdAlive()) {
                            this.hero.popupX = 115;
                            this.hero.popupY = 84;
                        }
                    } 
                    else if ((this.hero.popupX == 118) && (this.hero.popupY == 34)) {
                        if (this.hero.isSecondAlive()) {
                            this.hero.popupX = 154;
                            this.hero.popupY = 53;
                        } 
                        else if (this.hero.isThirdAlive()) {
                            this.hero.popupX = 115;
                            this.hero.popupY = 84;
                        }
                    }
                }
                break;

            default:
                break;
        }
    }

    // RC4 key schedule.
    private void initCipher(byte[] key) {
        for (int i = 0; i < 256; i++) {
            this.rc4State[i] = (byte) i;
        }
        int j = 0;
        for (int i = 0; i < 256; i++) {
            // Because + binds tighter than &, this is (j + S[i] + key byte) mod 256. S[i] is a
            // signed byte, but the mask gives the same result as unsigned arithmetic.
            j = j + this.rc4State[i] + key[(i % key.length)] & 0xFF;
            byte temp = this.rc4State[i];
            this.rc4State[i] = this.rc4State[j];
            this.rc4State[j] = temp;
        }
        // Resetting both positions makes the next applyCipher start at the beginning of the
        // keystream.
        this.rc4X = 0;
        this.rc4Y = 0;
    }

    // Hash used by the integrity checks at the top of most methods.
    private static final int hashString(String s) {
        // getBytes uses the platform default encoding. Bytes are folded from last to first: h
        // starts at 147, and each step multiplies it by 147 and then XORs the signed byte, with
        // int overflow wrapping. For example, a single byte of value 1 gives 21609 ^ 1 = 21608.
        byte[] b = s.getBytes();

        int h = 147;
        try {
            for (int i = b.length; i > 0; i--) {
                h *= 147;
                h ^= b[(i - 1)];
            }
            return h;
        }
        catch (Exception ex)
        {
        }
        return h;
    }

    /**
     * Gives wall-clock milliseconds only after unlock; before that it returns 0.
     */
    public static long currentTime() {
        if (licenseLevel >= 1)
            return System.currentTimeMillis();
        else
            return 0L;
    }

    /**
     * With a class, the path is resolved relative to that class. Without one, a leading '/' is
     * added and the String class loads the resource by that absolute path. Both return null before
     * unlock.
     */
    public static InputStream openResource(Class klass, String path) {
        if (licenseLevel >= 1) {
            if (klass != null) {
                return klass.getResourceAsStream(path);
            }
            if (!path.startsWith("/")) {
                path = new StringBuffer().append("/").append(path).toString();
            }
            return "".getClass().getResourceAsStream(path);

        }

        return null;
    }

    /**
     * Subtracts 1 from each character and then XORs it with its position, since - binds tighter
     * than ^. For example, codes 66 and 67 become 65 and 67.
     */
    private String decodeString(String s) {
        char[] c = new char[s.length()];
        s.getChars(0, s.length(), c, 0);

        int delta = 0;
        for (int i = 0; i < c.length; i++) {
            c[i] = ((char)(c[i] - '\001' ^ delta++));
        }
        return new String(c);
    }

    /**
     * RC4 output step. Each byte advances x, adds S[x] to y, swaps the two entries, and XORs the
     * input byte with S[(S[x] + S[y]) mod 256]. x and y are saved, so successive calls continue
     * one keystream.
     */
    private void applyCipher(byte[] in, int ofs1, byte[] out, int ofs2, int len) {
        int x = this.rc4X;
        int y = this.rc4Y;
        for (int i = 0; i < len; i++) {
            x = x + 1 & 0xFF;
            y = y + this.rc4State[x] & 0xFF;
            byte temp = this.rc4State[x];
            this.rc4State[x] = this.rc4State[y];
            this.rc4State[y] = temp;
            int i1 = ofs1 + i;
            int i2 = ofs2 + i;
            out[i2] = ((byte)(in[i1] ^ this.rc4State[(this.rc4State[x] + this.rc4State[y] & 0xFF)]));
        }
        this.rc4X = x;
        this.rc4Y = y;
    }

    // SHA-1 style digest state reset.
    private final void resetDigest() {
        // Standard SHA-1 starting values. digestE is first set to 0 and then to its standard
        // value. The buffers are allocated fresh because finishDigest drops them, so this must run
        // before each new digest.
        this.digestA = 1732584193;
        this.digestB = -271733879;
        this.digestC = -1732584194;
        this.digestD = 271733878;
        this.digestE = 0;

        this.byteCount = 0L;
        this.bufferLength = 0;

        this.digestE = -1009589776;
        this.buffer = new byte[64];
        this.schedule = new int[80];
    }

    /**
     * Writes n in big-endian order at a[i] to a[i + 3].
     */
    private static void putInt(byte[] a, int i, int n) {
        a[i] = ((byte)(n >>> 24));
        a[(i + 1)] = ((byte)(n >>> 16));
        a[(i + 2)] = ((byte)(n >>> 8));
        a[(i + 3)] = ((byte)n);
    }

    /**
     * One SHA-1 compression of the 64 bytes at ofs: big-endian words, the 80-word expansion with a
     * one-bit rotate, four stages of 20 rounds with their constants, and the result added into the
     * chaining values.
     */
    private void processBlock(byte[] block, int ofs) {
        int[] schedule = this.schedule;
        for (int i = 0; i < 16; i++) {
            schedule[i] = (block[ofs] << 24 | (block[(ofs + 1)] & 0xFF) << 16 | (block[(ofs + 2)] & 0xFF) << 8 | block[(ofs + 3)] & 0xFF);

            ofs += 4;
        }

        for (int i = 16; i < 80; i++) {
            int n = schedule[(i - 3)] ^ schedule[(i - 8)] ^ schedule[(i - 14)] ^ schedule[(i - 16)];
            schedule[i] = (n << 1 | n >>> 31);
        }

        int a = this.digestA;
        int b = this.digestB;
        int c = this.digestC;
        int d = this.digestD;
        int e = this.digestE;
        int i = 0;
        for (i = 0; i < 20; i++) {
            int n = (a << 5 | a >>> 27) + (b & c | (b ^ 0xFFFFFFFF) & d) + e + schedule[i] + 1518500249;

            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = n;
        }

        for (; i < 40; i++) {
            int n = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + schedule[i] + 1859775393;

            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = n;
        }

        for (; i < 60; i++) {
            int n = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + schedule[i] + -1894007588;

            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = n;
        }

        for (; i < 80; i++) {
            int n = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + schedule[i] + -899497514;

            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = n;
        }

        this.digestA += a;
        this.digestB += b;
        this.digestC += c;
        this.digestD += d;
        this.digestE += e;

        // Counted in bits: each 64-byte block adds 512.
        this.byteCount += 512L;
    }

    /**
     * Pads the buffered tail with 0x80, then zeros, then the 64-bit bit length, and processes an
     * extra block when the 0x80 lands past byte 56. For example, 55 buffered bytes fit in one
     * final block and 56 need two. The buffers are dropped afterwards, so a second call only
     * writes the chaining values again.
     */
    private final void finishDigest(byte[] buffer, int offset) {
        byte[] block = this.buffer;
        if (block != null) {
            int remaining = this.bufferLength;
            long bits = this.byteCount + (remaining << 3);

            block[(remaining++)] = -128;
            if (remaining > 56) {
                while (remaining < 64) {
                    block[(remaining++)] = 0;
                }

                processBlock(block, 0);
                remaining = 0;
            }

            while (remaining < 56) {
                block[(remaining++)] = 0;
            }

            putInt(block, 56, (int)(bits >> 32));
            putInt(block, 60, (int)bits);

            processBlock(block, 0);
            this.buffer = null;
            this.schedule = null;
        }

        putInt(buffer, offset, this.digestA);
        putInt(buffer, offset + 4, this.digestB);
        putInt(buffer, offset + 8, this.digestC);
        putInt(buffer, offset + 12, this.digestD);
        putInt(buffer, offset + 16, this.digestE);
    }

    /**
     * Finishes the current digest into a new 20-byte array.
     */
    private final byte[] digest() {
        byte[] array = new byte[20];
        finishDigest(array, 0);
        return array;
    }

    /**
     * Tops up a partial block first, then hashes whole 64-byte blocks straight from input and
     * keeps the rest. For example, 7 bytes followed by 16 more leave 23 bytes buffered with no
     * block processed. resetDigest must have run first, since finishDigest drops the buffer.
     */
    private final void updateDigest(byte[] input, int offset, int len) {
        if (this.bufferLength > 0) {
            int required = 64 - this.bufferLength;
            if (len >= required) {
                System.arraycopy(input, offset, this.buffer, this.bufferLength, required);
                processBlock(this.buffer, 0);
                this.bufferLength = 0;
                offset += required;
                len -= required;
            }
        }

        while (len >= 64) {
            processBlock(input, offset);
            offset += 64;
            len -= 64;
        }

        System.arraycopy(input, offset, this.buffer, this.bufferLength, len);
        this.bufferLength += len;
    }

    /**
     * Gives the current screen only after unlock; before that, or when nothing is shown, it
     * returns null.
     */
    public static Displayable currentDisplayable() {
        return Display.getDisplay(midlet).getCurrent() == null ? null : licenseLevel < 1 ? null : Display.getDisplay(midlet).getCurrent();
    }

    /**
     * Called once, by run after the splash loop.
     */
    private void unlock() {
        licenseLevel++;
    }

    /**
     * Reads four bytes as a big-endian int; the masks stop sign extension.
     */
    private static int getInt(byte[] buffer, int offset) {
        return (buffer[offset] & 0xFF) << 24 | (buffer[(offset + 1)] & 0xFF) << 16 | (buffer[(offset + 2)] & 0xFF) << 8 | buffer[(offset + 3)] & 0xFF;
    }

    /**
     * Byte 0 must equal keyMarker and the input needs at least 36 bytes. The RC4 key is the SHA-1
     * of bytes 1 to 7 followed by the caller's key. Everything from byte 8 on is decrypted, and
     * its last 20 bytes must equal the SHA-1 of the first 8 input bytes followed by the rest of
     * the plaintext. The plaintext starts with a length and a marker that must be -1.
     */
    private byte[] decryptPayload(byte[] key, byte[] data) {
        int total = data.length;
        if ((total < 36) || (data[0] != this.keyMarker))
        {
            throw new IllegalArgumentException();
        }

        resetDigest();
        updateDigest(data, 1, 7);
        updateDigest(key, 0, key.length);
        initCipher(digest());

        // The plaintext is total - 8 bytes: the 8 clear bytes are only hashed, never decrypted.
        byte[] decrypted = new byte[total - 8];
        applyCipher(data, 8, decrypted, 0, total - 8);

        resetDigest();
        updateDigest(data, 0, 8);
        updateDigest(decrypted, 0, total - 28);
        byte[] digest = digest();

        for (int i = 0; i < 20; i++) {
            if (digest[i] != decrypted[(total - 28 + i)]) {
                throw new IllegalArgumentException();
            }
        }
        // The result is sized by the stored length and filled with total - 36 bytes: the total
        // minus the 8 clear bytes, the 8 header bytes and the 20 digest bytes. For example, a
        // 100-byte input yields 64 content bytes.
        int len = getInt(decrypted, 0);
        int foot = getInt(decrypted, 4);

        byte[] result = new byte[len];
        if (foot == -1) {
            System.arraycopy(decrypted, 8, result, 0, total - 36);
            return result;
        }

        throw new IllegalArgumentException();
    }

    /**
     * Builds a 16-byte key from two decoded 8-character strings and decrypts the static payload.
     * Any exception returns null.
     */
    private byte[] loadPayload()
    {
        try {
            byte[] key = new byte[16];

            System.arraycopy(decodeString(":48a2d1f").getBytes(), 0, key, 0, 8);

            System.arraycopy(decodeString("49ec67dd").getBytes(), 0, key, 8, 8);

            return decryptPayload(key, payload);
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Fills strings from the first 80 plaintext bytes as twenty big-endian ints written in
     * decimal, then builds the splash image from the bytes after them. The payload reference is
     * dropped afterwards, so a second call finds it null and takes the failure path. A null image
     * or any exception closes the MIDlet.
     */
    private void initPayload() {
        try {
            payload = loadPayload();
            int offset = 0;

            for (int i = 0; i < strings.length; i++) {
                strings[i] = new StringBuffer().append("").append((payload[offset] & 0xFF) << 24 | (payload[(offset + 1)] & 0xFF) << 16 | (payload[(offset + 2)] & 0xFF) << 8 | payload[(offset + 3)] & 0xFF).toString();

                offset += 4;
            }

            splashImage = Image.createImage(payload, 80, payload.length - 80);

            payload = null;
            if (splashImage == null) {
                midlet.notifyDestroyed();
            }
        } catch (Exception e) {
            payload = null;
            midlet.notifyDestroyed();
        }
    }

    /**
     * Hands over to the game MIDlet's own start sequence; run calls this after unlock.
     */
    public void startGame() throws Exception {
        ((GameMidlet)midlet).initMidlet();
        ((GameMidlet)midlet).restartMidlet();
    }

    private void tick() {
    }

    /**
     * Splash constructor. It resets the shared frame clock, keeps the MIDlet for the static
     * helpers, decrypts the payload and shows this canvas. start must then be called to run the
     * splash loop.
     */
    public BattleCanvas(MIDlet midlet, int delay) {
        frameDelay = 64;
        runLimit = 2048L;
        elapsedTime = 0L;

        BattleCanvas.midlet = midlet;

        initPayload();

        Display.getDisplay(midlet).setCurrent((Displayable)this);
    }

    // Shows the splash for a fixed time, then starts the game.
    public void run() {
        // elapsedTime counts shown frames, not wall time: each pass adds frameDelay whether or not
        // it slept. With 64 and 2048 the loop ends after 32 frames at exactly 2048, and every
        // integrity check later subtracts that value. Changing frameDelay changes the final value
        // and so every check: with 60 the loop would stop at 2100. While the canvas is not shown
        // the loop yields without advancing.
        while (elapsedTime < runLimit) {
            // isShown stops the clock while another screen covers this canvas.
            if (this.isShown()) {
                long now = System.currentTimeMillis();
                tick();
                ((Canvas)this).repaint();
                ((Canvas)this).serviceRepaints();
                int delta = (int)(System.currentTimeMillis() - now);
                if (delta < frameDelay) {
                    try {
                        Thread.sleep(frameDelay - delta);
                    } catch (Exception e) {}
                    elapsedTime += frameDelay;
                }
                else {
                    elapsedTime += frameDelay;
                }
            } else {
                Thread.yield();
            }
        }

        // unlock must come before startGame. Until licenseLevel reaches 1, currentTime,
        // openResource and currentDisplayable return nothing usable and paint keeps drawing the
        // splash.
        unlock();
        try {
            startGame();
        } catch (Exception ex) {
        }
    }

    /**
     * Runs the splash loop on its own thread so that the constructor and the caller are not
     * blocked.
     */
    public void start() {
        Thread t = new Thread(this);
        t.start();
    }

    /**
     * Before unlock, each repaint passes one more strings entry through decodeString, 20 in all,
     * so the guards see the final strings only after 20 splash frames. It then draws the splash
     * centred on black; anchor 3 is HCENTER plus VCENTER. After unlock it draws nothing.
     */
    public void paint(Graphics g) {
        if (licenseLevel < 1) {
            if (decodedCount < 20) {
                strings[decodedCount] = decodeString(strings[decodedCount]);
                decodedCount++;
            }

            g.setColor(0);
            g.fillRect(0, 0, ((Canvas)this).getWidth(), ((Canvas)this).getHeight());
            g.setColor(16777215);

            if (splashImage != null)
                g.drawImage(splashImage, ((Canvas)this).getWidth() / 2, ((Canvas)this).getHeight() / 2, 3);

            return;
        }
    }

    /**
     * Static form of the guard for entry 11. It returns true when the stored key does not match
     * the current hash minus elapsedTime.
     */
    public static boolean isTamperedKey11() {
        return (integrityKey11 != hashString(strings[11]) - elapsedTime);
    }

    /**
     * Same test as isTamperedKey11.
     */
    public static boolean isTamperedKey11Again() {
        return (integrityKey11 != hashString(strings[11]) - elapsedTime);
    }

    /**
     * Static form of the guard for entry 7, the same test that drawTargetMarkerAlt makes before
     * drawing.
     */
    public static boolean isTamperedKey7() {
        return (integrityKey7 != hashString(strings[7]) - elapsedTime);
    }
}
