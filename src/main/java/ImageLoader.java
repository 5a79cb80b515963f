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
        StageScene s = scene;
        GameView v = s.context;
        SpriteAnimation hero = v.hero.sprite;
        try {
            switch (state) {
                case 0:
                    // Walks right up to X 144, next to the hero at (153, 140).
                    s.allocate(1, 1);
                    s.sprites[0] = character(0, "/npc/lmy.png", 100, 140, s.walkRightFrames);
                    break;
                case 1:
                    // sprites[1] walks in from the right edge; sprites[2] stands where map 23
                    // later draws byh.
                    s.allocate(3, 3);
                    s.sprites[0] = character(0, "/npc/lmy.png", 0, 0, s.walkLeftFrames);
                    s.sprites[1] = character(1, "/npc/cz.png", 180, 120, s.walkLeftFrames);
                    s.sprites[2] = character(2, "/npc/byh.png", 80, 104, null);
                    hero.setSequence(s.walkUpFrames);
                    break;
                case 2:
                    // images[0] is the full-screen picture, sprites[1] the strip drawn at X 0 and
                    // 88. The music is only prefetched; step 2 starts it.
                    s.allocate(3, 2);
                    s.images[0] = Image.createImage("/stage/bg2.png");
                    s.sprites[0] = character(1, "/npc/lmy.png", 40, 57, s.walkRightFrames);
                    s.images[2] = Image.createImage("/stage/deco2.png");
                    s.sprites[1] = new SpriteAnimation(s.images[2], 88, 82);
                    s.sprites[1].setSequence(new int[] {1, 1, 2, 2, 3, 3, 4, 4});
                    v.midlet.playMusic("cz", true);
                    break;
                case 3:
                    // sprites[3] climbs to the odd Y 143, so it starts at an odd Y.
                    s.allocate(4, 4);
                    s.sprites[0] = character(0, "/npc/xhy.png", 64, 100, s.walkDownFrames);
                    s.sprites[1] = character(1, "/npc/lmy.png", 0, 0, s.walkLeftFrames);
                    s.sprites[2] = character(2, "/npc/cz.png", 128, 96, s.walkDownFrames);
                    s.sprites[3] = character(3, "/npc/nh.png", 128, 187, s.walkUpFrames);
                    s.sprites[3].setVisible(false);
                    hero.setSequence(s.walkLeftFrames);
                    break;
                case 4:
                case 19:
                    s.allocate(3, 2);
                    s.sprites[0] = character(0, "/npc/lmy.png", 0, 0, s.walkLeftFrames);
                    s.sprites[1] = character(1, "/npc/xhy.png", 0, 0, s.walkLeftFrames);
                    s.images[2] = Image.createImage(state == 4 ? "/stage/pic4.png"
                            : "/stage/pic19.png");
                    hero.setSequence(s.walkRightFrames);
                    break;
                case 5:
                    // They climb to Y 85, then sprites[0] goes left to X 61 and sprites[1] right.
                    s.allocate(2, 2);
                    s.sprites[0] = character(0, "/npc/lmy.png", 81, 117, s.walkUpFrames);
                    s.sprites[1] = character(1, "/npc/xhy.png", 97, 117, s.walkUpFrames);
                    break;
                case 11:
                    // They climb to Y 25, then sprites[0] goes right to X 83 and sprites[1] left.
                    s.allocate(2, 2);
                    s.sprites[0] = character(0, "/npc/lmy.png", 61, 57, s.walkUpFrames);
                    s.sprites[1] = character(1, "/npc/xhy.png", 45, 57, s.walkUpFrames);
                    break;
                case 16:
                    // The pair part from the hero's spot.
                    s.allocate(2, 2);
                    int x = hero.getX();
                    int y = hero.getY();
                    s.sprites[0] = character(0, "/npc/lmy.png", x, y, s.walkLeftFrames);
                    s.sprites[1] = character(1, "/npc/xhy.png", x, y, s.walkRightFrames);
                    break;
                case 20:
                    // sprites[0] walks right to the hero at (107, 128), then up onto him.
                    s.allocate(2, 2);
                    s.sprites[0] = character(0, "/npc/lmy.png", 75, 144, s.walkRightFrames);
                    s.sprites[1] = character(1, "/npc/xhy.png", 59, 144, s.walkRightFrames);
                    break;
                default:
                    // 6-10, 12-15, 17, 18 and 21. 13 and 21 also play a strip from images[2].
                    s.allocate(3, 2);
                    s.sprites[0] = character(0, "/npc/lmy.png", 0, 0, s.walkRightFrames);
                    s.sprites[1] = character(1, "/npc/xhy.png", 0, 0, s.walkLeftFrames);
                    if (state == 13) {
                        s.images[2] = Image.createImage("/stage/strip13.png");
                    } else if (state == 21) {
                        s.images[2] = Image.createImage("/action/skzm.png");
                    }
                    if (state != 15) {
                        hero.setSequence(s.walkUpFrames);
                    }
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // State 2 is entered from state 1, which then makes popup 5 itself.
        if (state != 2) {
            v.switchPopup(state + 3, v.popup != null, true);
            // These states wait on a textIndex without showing the popup first.
            if (state == 0 || state == 5 || state == 16 || state == 20) {
                v.popup.hidden = false;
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
