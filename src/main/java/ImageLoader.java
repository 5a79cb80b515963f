import java.io.IOException;

import javax.microedition.lcdui.Image;

/** Sets up the images, sprites and popup of each StageScene state. */
final class ImageLoader {

    final StageScene scene;

    ImageLoader(StageScene scene) {
        this.scene = scene;
    }

    /**
     * sprites[0] and sprites[1] are the party pair (lmy and xhy). Where the script places them on
     * the hero itself, they start at (0, 0). Every sprite the script steps before it sets a
     * sequence gets one here, the hero included.
     */
    void load(int state) {
        GameView game = scene.context;
        SpriteAnimation hero = game.hero.sprite;
        try {
            switch (state) {
                case 0:
                    // Walks right up to X 144, next to the hero at (153, 140).
                    scene.allocate(1, 1);
                    scene.sprites[0] = character(0, "/npc/lmy.png", 100, 140, scene.walkRightFrames);
                    break;
                case 1:
                    // sprites[1] walks in from the right edge; sprites[2] stands where map 23
                    // later draws byh.
                    scene.allocate(3, 3);
                    scene.sprites[0] = character(0, "/npc/lmy.png", 0, 0, scene.walkLeftFrames);
                    scene.sprites[1] = character(1, "/npc/cz.png", 180, 120, scene.walkLeftFrames);
                    scene.sprites[2] = character(2, "/npc/byh.png", 80, 104, null);
                    hero.setSequence(scene.walkUpFrames);
                    break;
                case 2:
                    // images[0] is the full-screen picture, sprites[1] the strip drawn at X 0 and
                    // 88. The music is only prefetched; step 2 starts it.
                    scene.allocate(3, 2);
                    scene.images[0] = Image.createImage("/stage/bg2.png");
                    scene.sprites[0] = character(1, "/npc/lmy.png", 40, 57, scene.walkRightFrames);
                    scene.images[2] = Image.createImage("/stage/deco2.png");
                    scene.sprites[1] = new SpriteAnimation(scene.images[2], 88, 82);
                    scene.sprites[1].setSequence(new int[] {1, 1, 2, 2, 3, 3, 4, 4});
                    game.midlet.playMusic("cz", true);
                    break;
                case 3:
                    // sprites[3] climbs to the odd Y 143, so it starts at an odd Y.
                    scene.allocate(4, 4);
                    scene.sprites[0] = character(0, "/npc/xhy.png", 64, 100, scene.walkDownFrames);
                    scene.sprites[1] = character(1, "/npc/lmy.png", 0, 0, scene.walkLeftFrames);
                    scene.sprites[2] = character(2, "/npc/cz.png", 128, 96, scene.walkDownFrames);
                    scene.sprites[3] = character(3, "/npc/nh.png", 128, 187, scene.walkUpFrames);
                    scene.sprites[3].setVisible(false);
                    hero.setSequence(scene.walkLeftFrames);
                    break;
                case 4:
                case 19:
                    scene.allocate(3, 2);
                    scene.sprites[0] = character(0, "/npc/lmy.png", 0, 0, scene.walkLeftFrames);
                    scene.sprites[1] = character(1, "/npc/xhy.png", 0, 0, scene.walkLeftFrames);
                    scene.images[2] = Image.createImage(state == 4 ? "/stage/pic4.png"
                            : "/stage/pic19.png");
                    hero.setSequence(scene.walkRightFrames);
                    break;
                case 5:
                    // They climb to Y 85, then sprites[0] goes left to X 61 and sprites[1] right.
                    scene.allocate(2, 2);
                    scene.sprites[0] = character(0, "/npc/lmy.png", 81, 117, scene.walkUpFrames);
                    scene.sprites[1] = character(1, "/npc/xhy.png", 97, 117, scene.walkUpFrames);
                    break;
                case 11:
                    // They climb to Y 25, then sprites[0] goes right to X 83 and sprites[1] left.
                    scene.allocate(2, 2);
                    scene.sprites[0] = character(0, "/npc/lmy.png", 61, 57, scene.walkUpFrames);
                    scene.sprites[1] = character(1, "/npc/xhy.png", 45, 57, scene.walkUpFrames);
                    break;
                case 16:
                    // The pair part from the hero's spot.
                    scene.allocate(2, 2);
                    int x = hero.getX();
                    int y = hero.getY();
                    scene.sprites[0] = character(0, "/npc/lmy.png", x, y, scene.walkLeftFrames);
                    scene.sprites[1] = character(1, "/npc/xhy.png", x, y, scene.walkRightFrames);
                    break;
                case 20:
                    // sprites[0] walks right to the hero at (107, 128), then up onto him.
                    scene.allocate(2, 2);
                    scene.sprites[0] = character(0, "/npc/lmy.png", 75, 144, scene.walkRightFrames);
                    scene.sprites[1] = character(1, "/npc/xhy.png", 59, 144, scene.walkRightFrames);
                    break;
                default:
                    // 6-10, 12-15, 17, 18 and 21. 13 and 21 also play a strip from images[2].
                    scene.allocate(3, 2);
                    scene.sprites[0] = character(0, "/npc/lmy.png", 0, 0, scene.walkRightFrames);
                    scene.sprites[1] = character(1, "/npc/xhy.png", 0, 0, scene.walkLeftFrames);
                    if (state == 13) {
                        scene.images[2] = Image.createImage("/stage/strip13.png");
                    } else if (state == 21) {
                        scene.images[2] = Image.createImage("/action/skzm.png");
                    }
                    if (state != 15) {
                        hero.setSequence(scene.walkUpFrames);
                    }
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // State 2 is entered from state 1, which then makes popup 5 itself.
        if (state != 2) {
            game.switchPopup(state + 3, game.popup != null, true);
            // These states wait on a textIndex without showing the popup first.
            if (state == 0 || state == 5 || state == 16 || state == 20) {
                game.popup.hidden = false;
            }
        }
    }

    /** A 16x32 character sheet kept in images[slot], at (x, y) on the first frame of seq. */
    private SpriteAnimation character(int slot, String path, int x, int y, int[] seq)
            throws IOException {
        scene.images[slot] = Image.createImage(path);
        SpriteAnimation sprite = new SpriteAnimation(scene.images[slot], 16, 32);
        sprite.setPosition(x, y);
        if (seq != null) {
            sprite.setSequence(seq);
            sprite.setFrame(seq[0]);
        }
        return sprite;
    }
}
