/*
 * Builds one battle monster from a kind number 0 to 9. It loads the monster and skill images, sets
 * the four stats (for some kinds from the canvas stage type or saved theme), three offset pairs,
 * and a SpriteAnimation over the skill sheet with a fixed frame sequence. startShake, or the
 * package-visible jumping, dashing and fading flags, start effects. Each draw call then advances
 * every active effect by one tick on a single shared timer, before drawing the image or leaving it
 * out. The shake, jump and dash move x and zero the timer when they end, while a blink or a fade
 * decides whether the image is drawn at all.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One monster's battle state: its picture, stats, three offset pairs, skill animation, and the
 * shake, hop, dash, blink and fade effects that draw advances one tick per call.
 */
public final class MonsterSkill {
    String name;
    /**
     * Chooses the per-kind branches in draw: kind 0, other kinds below 8, and kinds 8 and up
     * behave differently during a jump or dash.
     */
    int kind;
    Image image;
    private Image skillImage;
    /**
     * Written in this class only through setStats, so they stay 0 whenever it skips or no branch
     * calls it.
     */
    int hp, expReward, moneyReward, attack;
    /**
     * Shared by the shaking, jumping and dashing effects, and each of them resets it to 0 when
     * it ends. If two of them run at once, each adds one per draw call, so the timer advances
     * faster.
     */
    private int timer = 0;
    /**
     * Set by startShake and cleared by draw on the tick where the timer reaches 12.
     */
    private boolean shaking;
    /**
     * While set, each draw adds one to the shared timer; draw clears it when the timer reaches 5
     * for kinds below 8, and when it reaches exactly 15 for kinds 8 and up.
     */
    boolean jumping;
    /**
     * Read only while a kind 8 or higher monster is jumping: true on even timer values, and the
     * image is drawn only then.
     */
    private boolean blinkOn;
    boolean dashing;
    /**
     * Never cleared in this class; once alpha is 0 or less, draw returns at once on every later
     * call.
     */
    boolean fading;
    /**
     * A fade lowers it by 50 per draw; the shake sets it to 150 on tick 4 and back to 254 on tick
     * 12.
     */
    private int alpha = 254;
    /**
     * Plays the skill sheet; null for a kind outside 0 to 9, or when an image fails to load.
     */
    SpriteAnimation animation;
    /**
     * Top-left corner of the monster image; the shake, jump and dash move x in steps of 2, and y
     * is never changed after construction.
     */
    int x;
    int y;
    /**
     * Three x and three y values per kind, all zero for a kind outside 0 to 9.
     */
    int[] offsetsX;
    int[] offsetsY;
    /**
     * Number of entries in the animation's sequence, for example 16 for kind 0, and 0 for a kind
     * outside 0 to 9.
     */
    int sequenceLength;

    /**
     * Kind i picks the images, name, stats, offsets, frame size and sequence. A kind outside
     * 0..9 leaves image, name and animation null and the stats at zero. If an image fails to
     * load, the IOException is printed and fields not yet set stay null.
     */
    public MonsterSkill(BattleCanvas canvas, int i, int x, int y) {
        // kind is stored before the switch, so draw still branches on it for a kind that matched
        // no case.
        this.kind = i;
        offsetsX = new int[3];
        offsetsY = new int[3];
        try {
            switch (i) {
                case 0:
                    // Kinds 0, 8 and 9 use fixed stats that don't depend on the canvas.
                    setStats(3000, 2000, 500, 280);
                    this.name = "森林之神攻击";
                    this.image = Image.createImage("/monster/slzs.png");
                    this.skillImage = Image.createImage("/skill/slzs.png");
                    this.offsetsX[0] = 75;
                    this.offsetsY[0] = 29;
                    this.offsetsX[1] = 110;
                    this.offsetsY[1] = 55;
                    this.offsetsX[2] = 75;
                    this.offsetsY[2] = 81;
                    // Frame size of the skill sheet, 96 by 59 here; SpriteAnimation divides the
                    // sheet's width and height by it to get its columns and rows.
                    this.animation = new SpriteAnimation(this.skillImage, 96, 59);
                    // Each frame number appears twice, so every frame lasts two nextFrame calls,
                    // and numbering starts at 1 as setFrame expects. The local sequence is
                    // declared only here; later cases reuse it, which compiles because all cases
                    // share the switch block's scope.
                    int[] sequence = new int[]{1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8};
                    this.animation.setSequence(sequence);
                    // Kind 0's animation starts at (-100, -100), kind 9's at (82, 44) and every
                    // other kind's at (10, 10).
                    this.animation.setPosition(-100, -100);
                    this.sequenceLength = sequence.length;
                    break;
                case 1:
                    // For this kind the stats depend on canvas.stageType. Only 5, 7 and 9 set
                    // them, and any other value leaves the stats at zero.
                    if (canvas.stageType == 5) {
                        setStats(78, 60, 30, 55);
                    }
                    if (canvas.stageType == 7) {
                        setStats(250, 560, 120, 100);
                    }
                    if (canvas.stageType == 9) {
                        setStats(500, 690, 160, 170);
                    }
                    this.image = Image.createImage("/monster/shj.png");
                    this.name = "树精攻击";
                    this.skillImage = Image.createImage("/skill/sjgj.png");
                    this.offsetsX[0] = 74;
                    this.offsetsY[0] = 31;
                    this.offsetsX[1] = 111;
                    this.offsetsY[1] = 57;
                    this.offsetsX[2] = 75;
                    this.offsetsY[2] = 83;
                    this.animation = new SpriteAnimation(this.skillImage, 77, 57);
                    sequence = new int[]{1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7};
                    this.animation.setSequence(sequence);
                    this.animation.setPosition(10, 10);
                    this.sequenceLength = sequence.length;
                    break;
                case 2:
                    if (canvas.stageType == 5) {
                        setStats(40, 40, 15, 40);
                    }
                    if (canvas.stageType == 7) {
                        setStats(300, 480, 100, 90);
                    }
                    if (canvas.stageType == 9) {
                        setStats(400, 655, 150, 150);
                    }
                    this.image = Image.createImage("/monster/mgj.png");
                    this.name = "蚀肉菌攻击";
                    this.skillImage = Image.createImage("/skill/mggj.png");
                    this.offsetsX[0] = 93;
                    this.offsetsY[0] = 42;
                    this.offsetsX[1] = 129;
                    this.offsetsY[1] = 67;
                    this.offsetsX[2] = 93;
                    this.offsetsY[2] = 93;
                    this.animation = new SpriteAnimation(this.skillImage, 56, 48);
                    sequence = new int[]{1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6};
                    this.animation.setSequence(sequence);
                    this.animation.setPosition(10, 10);
                    this.sequenceLength = sequence.length;
                    break;
                case 3:
                    if (canvas.stageType == 5) {
                        setStats(60, 90, 20, 45);
                    }
                    if (canvas.stageType == 7) {
                        setStats(285, 600, 100, 110);
                    }
                    if (canvas.stageType == 9) {
                        setStats(485, 790, 180, 160);
                    }
                    this.image = Image.createImage("/monster/hlf.png");
                    this.name = "\u566c\u4eba\u8702\u653b\u51fb";
                    this.skillImage = Image.createImage("/skill/mfgj.png");
                    this.offsetsX[0] = 87;
                    this.offsetsY[0] = -8;
                    this.offsetsX[1] = 122;
                    this.offsetsY[1] = 18;
                    this.offsetsX[2] = 87;
                    this.offsetsY[2] = 44;
                    this.animation = new SpriteAnimation(this.skillImage, 60, 96);
                    sequence = new int[]{1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6};
                    this.animation.setSequence(sequence);
                    this.animation.setPosition(10, 10);
                    this.sequenceLength = sequence.length;
                    break;
                case 4:
                    // Kinds 4 to 6 choose the stats by canvas.game.savedTheme instead. Only 1, 2
                    // and 3 set them, and any other value leaves the stats at zero.
                    if (canvas.game.savedTheme == 1) {
                        setStats(50, 50, 25, 60);
                    }
                    if (canvas.game.savedTheme == 2) {
                        setStats(75, 100, 50, 64);
                    }
                    if (canvas.game.savedTheme == 3) {
                        setStats(210, 300, 80, 90);
                    }
                    this.image = Image.createImage("/monster/hmj.png");
                    this.skillImage = Image.createImage("/skill/hagj.png");
                    this.name = "\u6bd2\u87fe\u870d\u653b\u51fb";
                    this.offsetsX[0] = 87;
                    this.offsetsY[0] = 26;
                    this.offsetsX[1] = 123;
                    this.offsetsY[1] = 52;
                    this.offsetsX[2] = 87;
                    this.offsetsY[2] = 78;
                    this.animation = new SpriteAnimation(this.skillImage, 64, 72);
                    sequence = new int[]{1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8};
                    this.animation.setSequence(sequence);
                    this.animation.setPosition(10, 10);
                    this.sequenceLength = sequence.length;
                    break;
                case 5:
                    if (canvas.game.savedTheme == 1) {
                        setStats(60, 60, 40, 65);
                    }
                    if (canvas.game.savedTheme == 2) {
                        setStats(80, 160, 55, 72);
                    }
                    if (canvas.game.savedTheme == 3) {
                        setStats(230, 350, 100, 96);
                    }
                    this.name = "泥泽鬼攻击";
                    this.image = Image.createImage("/monster/nbj.png");
                    this.skillImage = Image.createImage("/skill/nbgj.png");
                    this.offsetsX[0] = 69;
                    this.offsetsY[0] = 49;
                    this.offsetsX[1] = 101;
                    this.offsetsY[1] = 68;
                    this.offsetsX[2] = 69;
                    this.offsetsY[2] = 95;
                    this.animation = new SpriteAnimation(this.skillImage, 64, 48);
                    sequence = new int[]{1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8};
                    this.animation.setSequence(sequence);
                    this.animation.setPosition(10, 10);
                    this.sequenceLength = sequence.length;
                    break;
                case 6:
                    if (canvas.game.savedTheme == 1) {
                        setStats(65, 80, 50, 70);
                    }
                    if (canvas.game.savedTheme == 2) {
                        setStats(105, 180, 60, 80);
                    }
                    if (canvas.game.savedTheme == 3) {
                        setStats(250, 375, 105, 105);
                    }
                    this.name = "\u6d1e\u7a9f\u5de8\u8725\u653b\u51fb";
                    this.image = Image.createImage("/monster/xyj.png");
                    this.skillImage = Image.createImage("/skill/xygj.png");
                    this.offsetsX[0] = 88;
                    this.offsetsY[0] = 41;
                    this.offsetsX[1] = 122;
                    this.offsetsY[1] = 65;
                    this.offsetsX[2] = 88;
                    this.offsetsY[2] = 92;
                    this.animation = new SpriteAnimation(this.skillImage, 56, 50);
                    sequence = new int[]{1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8};
                    this.animation.setSequence(sequence);
                    this.animation.setPosition(10, 10);
                    this.sequenceLength = sequence.length;
                    break;
                case 7:
                    // Only savedTheme 1 gets the stronger stats; every other theme, including
                    // unknown values, gets the weaker ones.
                    if (canvas.game.savedTheme == 1) {
                        setStats(800, 800, 100, 100);
                    } else {
                        setStats(400, 400, 100, 85);
                    }
                    this.name = "人蛇攻击";
                    this.image = Image.createImage("/monster/sj.png");
                    this.skillImage = Image.createImage("/skill/sj.png");
                    this.offsetsX[0] = 72;
                    this.offsetsY[0] = 28;
                    this.offsetsX[1] = 106;
                    this.offsetsY[1] = 51;
                    this.offsetsX[2] = 68;
                    this.offsetsY[2] = 80;
                    this.animation = new SpriteAnimation(this.skillImage, 104, 73);
                    // Frames 1 to 4 play twice, then frames 5 and 6 hold for three calls each, 22
                    // entries in all.
                    sequence = new int[]{1, 1, 2, 2, 3, 3, 4, 4, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 5, 6, 6, 6};
                    this.animation.setSequence(sequence);
                    this.animation.setPosition(10, 10);
                    this.sequenceLength = sequence.length;
                    break;
                case 8:
                    setStats(1400, 500, 150, 150);
                    this.name = "\u86c7\u795e\u5f5d\u653b\u51fb";
                    this.image = Image.createImage("/monster/sw.png");
                    this.skillImage = Image.createImage("/skill/srnw.png");
                    this.offsetsX[0] = 107;
                    this.offsetsY[0] = -36;
                    this.offsetsX[1] = 82;
                    this.offsetsY[1] = -10;
                    this.offsetsX[2] = 129;
                    this.offsetsY[2] = -10;
                    this.animation = new SpriteAnimation(this.skillImage, 69, 150);
                    // Frames 1 to 5 play twice, then frame 6 ends the run, 22 entries in all.
                    sequence = new int[]{1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6};
                    this.animation.setSequence(sequence);
                    this.animation.setPosition(10, 10);
                    this.sequenceLength = sequence.length;
                    break;
                case 9:
                    setStats(6000, 3000, 1000, 380);
                    this.name = "\u5929\u902f\u653b\u51fb";
                    this.image = Image.createImage("/monster/tl.png");
                    this.skillImage = Image.createImage("/skill/ldq.png");
                    this.offsetsX[0] = 74;
                    this.offsetsY[0] = 21;
                    this.offsetsX[1] = 110;
                    this.offsetsY[1] = 47;
                    this.offsetsX[2] = 74;
                    this.offsetsY[2] = 69;
                    this.animation = new SpriteAnimation(this.skillImage, 94, 95);
                    sequence = new int[]{1, 1, 2, 2, 3, 3, 4, 4, 1, 1, 2, 2, 3, 3, 4, 4};
                    this.animation.setSequence(sequence);
                    this.animation.setPosition(82, 44);
                    this.sequenceLength = sequence.length;
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Set after the try, so the position holds even when an image failed to load.
        this.x = x;
        this.y = y;
    }

    /**
     * Writes all four stat fields together. When BattleCanvas.isTamperedKey11Again() returns
     * true, none of them change.
     */
    private void setStats(int hp, int expReward, int moneyReward, int attack) {
        // Called only from the constructor, so a skipped write leaves all four stats at 0.
        if (BattleCanvas.isTamperedKey11Again()) {
            return;
        }
        this.hp = hp;
        this.expReward = expReward;
        this.moneyReward = moneyReward;
        this.attack = attack;
    }

    /**
     * The given value is the timer's start. The shake runs while the timer is 4 to 11 and ends
     * when it reaches 12, so a start of 0 takes 12 draw calls. A start of 12 or more never reaches
     * 12, and shaking then stays on.
     */
    public final void startShake(int timer) {
        // Overwrites the shared timer, so a jump or dash already running goes on counting from
        // this value.
        this.timer = timer;
        shaking = true;
    }

    /**
     * Advances every active effect by one tick, then draws the monster image at (x, y) with
     * top-left anchoring. Draws nothing when BattleCanvas.isTamperedKey11() returns true.
     */
    public final void draw(Graphics graphics) {
        if (BattleCanvas.isTamperedKey11()) {
            return;
        }
        // From alpha 254, the first five calls leave it at 204, 154, 104, 54 and 4 and still draw.
        // The sixth makes it -46 and, unless a shake is on, draws nothing. From then on this check
        // returns before any effect can tick, so a shake, jump or dash still running stops where
        // it is. A shake that resets alpha to 150 or 254 lengthens the fade.
        if (fading) {
            if (alpha <= 0) {
                return;
            }
            alpha -= 50;
        }
        if (shaking) {
            // From a start of 0, ticks 1 to 3 only count. Ticks 4 to 11 move x by -2, -2, +2, +2,
            // -2, -2, +2, +2, so the shake leaves x where it began.
            timer++;
            if (timer == 4) {
                alpha = 150;
            }
            if (timer == 12) {
                alpha = 254;
            }
            // shake the monster left and right while it is hit
            switch (timer) {
                case 4:
                case 5:
                    x -= 2;
                    break;
                case 6:
                case 7:
                    x += 2;
                    break;
                case 8:
                case 9:
                    x -= 2;
                    break;
                case 10:
                case 11:
                    x += 2;
                    break;
                case 12:
                    shaking = false;
                    timer = 0;
                    break;
            }
        }
        if (jumping) {
            timer++;
            // Kinds 8 and up don't move: they blink, with blinkOn true on even ticks, and stop
            // only when the timer lands exactly on 15, which from 0 takes 15 draws.
            if (kind >= 8) {
                if (timer % 2 == 0) {
                    blinkOn = true;
                } else {
                    blinkOn = false;
                }
                if (timer == 15) {
                    blinkOn = false;
                    timer = 0;
                    jumping = false;
                }
            } else {
                // Kind 0 doesn't move either: it counts draws and ends only when the timer is
                // exactly 5, so a timer already past 5 keeps it jumping.
                if (kind == 0) {
                    if (timer == 5) {
                        timer = 0;
                        jumping = false;
                    }
                } else if (timer >= 0 && timer < 5) {
                    x += 2;
                } else {
                    timer = 0;
                    jumping = false;
                }
            }
        }
        if (dashing) {
            // Kinds below 8 other than 0 step x left by 2 on ticks 1 to 4, undoing the 8 pixels a
            // full jump added; kind 0 and kinds 8 and up only count to 5.
            timer++;
            if (timer >= 0 && timer < 5) {
                if (kind < 8 && kind != 0) {
                    x -= 2;
                }
            } else {
                timer = 0;
                dashing = false;
            }
        }
        // While shaking, the image is always drawn at its shaken x. Otherwise a fading monster
        // is drawn until alpha reaches 0 or less, and a blinking one only when blinkOn is true.
        if (!shaking) {
            if (fading) {
                if (alpha <= 0) {
                    return;
                }
                graphics.drawImage(this.image, x, y, 20);
                return;
            }
            if (jumping) {
                // During a jump, kinds below 8 are drawn on every tick, while kinds 8 and up are
                // drawn only when blinkOn is true.
                if (kind < 8) {
                    if (timer % 2 != 0 && kind == 10) {
                        return;
                    }
                    graphics.drawImage(this.image, x, y, 20);
                    return;
                }
                if (!blinkOn) {
                    return;
                }
            }
        }
        // Reached while shaking, when no fade or jump is active, or for a blinking monster whose
        // blinkOn is true.
        graphics.drawImage(this.image, x, y, 20);
    }
}
