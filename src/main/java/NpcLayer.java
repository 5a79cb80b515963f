/*
 * Sets up one of two NPC layouts, chosen by the type passed in. For type 1 or 2 it loads that
 * layout's images, wraps some of them as 16 by 32 px sprite sheets, and creates one RandomMover
 * per NPC with this layer as its owner. The walk frame tables, the flipped flag and a Random are
 * also held here. Any other type leaves the image, sprite and mover arrays null.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;

public final class NpcLayer {
    SpriteAnimation[] sprites;
    Image[] images;
    GameView game;
    int type;
    /**
     * Each of the four walk tables lists four sheet frames, each repeated three times, so across
     * its 12 entries a frame holds for three consecutive ticks.
     */
    int[] walkUpFrames = {7, 7, 7, 8, 8, 8, 9, 9, 9, 0xa, 0xa, 0xa};
    int[] walkDownFrames = {2, 2, 2, 3, 3, 3, 4, 4, 4, 5, 5, 5};
    int[] walkLeftFrames = {0xc, 0xc, 0xc, 0xd, 0xd, 0xd, 0xe, 0xe, 0xe, 0xf, 0xf, 0xf};
    int[] walkRightFrames = {0x11, 0x11, 0x11, 0x12, 0x12, 0x12, 0x13, 0x13, 0x13, 0x14, 0x14, 0x14};
    boolean flipped;
    Random random;
    RandomMover[] npcs;

    public NpcLayer(GameView gameView, int layerType) {
        this.game = gameView;
        this.type = layerType;
        this.random = new Random();
        switch (type) {
            case 1: {
                this.flipped = false;
                this.images = new Image[7];
                this.sprites = new SpriteAnimation[4];
                this.npcs = new RandomMover[4];
                try {
                    this.images[0] = Image.createImage("/npc/cg1.png");
                    this.images[1] = Image.createImage("/npc/cm3.png");
                    this.images[2] = Image.createImage("/npc/xh.png");
                    this.images[3] = Image.createImage("/npc/cz.png");
                    this.images[4] = Image.createImage("/npc/m.png");
                    this.images[5] = Image.createImage("/npc/g.png");
                    this.images[6] = Image.createImage("/npc/z.png");
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                // In this layout only images 3 to 6 become sprite sheets; images 0 to 2 are loaded
                // but not wrapped here.
                sprites[0] = new SpriteAnimation(images[3], 16, 32);
                sprites[1] = new SpriteAnimation(images[4], 16, 32);
                sprites[2] = new SpriteAnimation(images[5], 16, 32);
                sprites[3] = new SpriteAnimation(images[6], 16, 32);
                // Each mover gets a flag, this layer and four numbers fixed per NPC; here the
                // mover and sprite arrays are both sized 4.
                npcs[0] = new RandomMover(false, this, 79, 228, 117, 125);
                npcs[1] = new RandomMover(true, this, 110, 180, 75, 75);
                npcs[2] = new RandomMover(false, this, 253, 317, 140, 145);
                npcs[3] = new RandomMover(false, this, 66, 125, 125, 145);
                break;
            }
            case 2: {
                this.flipped = true;
                this.images = new Image[7];
                this.sprites = new SpriteAnimation[5];
                this.npcs = new RandomMover[5];
                try {
                    this.images[0] = Image.createImage("/npc/nh.png");
                    this.images[1] = Image.createImage("/npc/cm1.png");
                    this.images[2] = Image.createImage("/npc/cm2.png");
                    this.images[3] = Image.createImage("/npc/cg2.png");
                    this.images[4] = Image.createImage("/npc/j.png");
                    this.images[5] = Image.createImage("/npc/g.png");
                    this.images[6] = Image.createImage("/npc/z.png");
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                // In this layout images 0, 1, 4, 5 and 6 are wrapped, while 2 and 3 are only
                // loaded.
                this.sprites[0] = new SpriteAnimation(this.images[0], 0x10, 0x20);
                this.sprites[1] = new SpriteAnimation(this.images[1], 0x10, 0x20);
                this.sprites[2] = new SpriteAnimation(this.images[4], 0x10, 0x20);
                this.sprites[3] = new SpriteAnimation(this.images[5], 0x10, 0x20);
                this.sprites[4] = new SpriteAnimation(this.images[6], 0x10, 0x20);
                this.npcs[0] = new RandomMover(false, this, 40, 50, 260, 325);
                this.npcs[1] = new RandomMover(false, this, 115, 122, 144, 202);
                this.npcs[2] = new RandomMover(true, this, 31, 78, 200, 225);
                this.npcs[3] = new RandomMover(true, this, 38, 66, 72, 100);
                // The fifth NPC's flag is false only on stage 17 before actionDone is set;
                // otherwise it is true.
                if (game.stage != 17 || game.actionDone) {
                    npcs[4] = new RandomMover(true, this, 84, 119, 335, 380);
                } else {
                    npcs[4] = new RandomMover(false, this, 84, 119, 335, 380);
                }
                break;
            }
        }
    }
}
