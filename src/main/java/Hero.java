import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The hero on the map: his 16x32 sprite, the moving state the direction keys set, and the
 * per-frame step that either moves the sprite or hands the scroll to MapScene.
 */
final class Hero {

    GameView game;
    Image image;
    SpriteAnimation sprite;

    /** 0 idle, 1 up, 2 down, 3 left, 4 right. */
    int state;

    /** Set when the direction key is released: the current step ends, then he stops. */
    boolean stopRequested;

    /** Set by MapScene on contact: no move and no scroll this frame. */
    boolean halted;

    /** Set by every map load: he finishes this step, then stops. */
    boolean mapChanged;

    /** Freezes him while a menu, box or encounter flash is up. */
    boolean eventFlag;

    int downFrame = 1;
    int upFrame = 6;

    /** The walk-right cycle, which the options page uses as its cursor sequence. */
    int[] walkRight = {18, 18, 19, 19, 20, 20, 21, 21};

    /** Walk cycles for states 1 to 4, each frame held for two updates. Slot 0 is unused. */
    private int[][] walk = {null, {7, 7, 8, 8, 9, 9, 10, 10}, {2, 2, 3, 3, 4, 4, 5, 5},
            {13, 13, 14, 14, 15, 15, 16, 16}, {18, 18, 19, 19, 20, 20, 21, 21}};

    /** Rest frames for states 1 to 4: up, down, left, right. Slot 0 is unused. */
    private int[] rest = {1, 6, 1, 12, 17};

    /**
     * A walk sequence is set at once: scripted scenes call sprite.nextFrame() on a fresh hero.
     * game.level is not read here, because a new hero is built before its MapScene.
     */
    Hero(GameView game) {
        this.game = game;
        try {
            image = Image.createImage("/npc/xl.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        sprite = new SpriteAnimation(image, 16, 32);
        sprite.setSequence(walk[1]);
        sprite.setFrame(downFrame);
    }

    /** state is left alone: door code sets the new state after loadMap. */
    void place(int x, int y, int frame) {
        sprite.setPosition(x, y);
        sprite.setFrame(frame);
    }

    /** Also puts back a walk cycle, since the options page gave the sprite its cursor cycle. */
    void restorePosition(int x, int y, int frame) {
        place(x, y, frame);
        sprite.setSequence(walk[state == 0 ? 2 : state]);
    }

    /** Fire and the soft keys belong to MapScene and GameView; only directions are taken here. */
    void handleKey(int keyCode) {
        if (eventFlag) {
            return;
        }
        int dir;
        switch (keyCode) {
            case -1:
            case 50:
                dir = 1;
                break;
            case -2:
            case 56:
                dir = 2;
                break;
            case -3:
            case 52:
                dir = 3;
                break;
            case -4:
            case 54:
                dir = 4;
                break;
            default:
                return;
        }
        state = dir;
        stopRequested = false;
        halted = false;
        mapChanged = false;
        sprite.setSequence(walk[dir]);
    }

    /**
     * Runs once per frame from MapScene, after its scroll step and exit tests. inputDir tells the
     * next frame's scroll step which way to scroll (1 to 5), or 3 for none.
     */
    void update() {
        MapScene level = game.level;
        // Idle, or frozen by a menu, a dialogue or the scripted step-back: nothing moves. A stop
        // asked for meanwhile is taken without a step, and a frame MapScene set is kept.
        if (state == 0 || eventFlag || game.actionQueued || level.moving) {
            level.inputDir = 3;
            if (state != 0 && (stopRequested || mapChanged)) {
                int frame = sprite.getFrame();
                if (frame != rest[1] && frame != rest[2] && frame != rest[3] && frame != rest[4]) {
                    sprite.setFrame(rest[state]);
                }
                state = 0;
            }
            stopRequested = false;
            mapChanged = false;
            return;
        }
        if (halted) {
            halted = false;
            level.inputDir = 3;
        } else {
            sprite.nextFrame();
            step(level);
        }
        if (stopRequested || mapChanged) {
            sprite.setFrame(rest[state]);
            state = 0;
            stopRequested = false;
            mapChanged = false;
            level.inputDir = 3;
        }
    }

    /**
     * Inside the centre bands (x 78 to 81, y 99 to 102) the map scrolls while it can; the
     * blocked* flags are set by MapScene once the scroll is used up. Otherwise the hero moves 3
     * px, inside the screen limits the exits need and, on maps 21 to 25, outside the walls.
     */
    private void step(MapScene level) {
        int x = sprite.getX();
        int y = sprite.getY();
        level.inputDir = 3;
        switch (state) {
            case 1:
                if (!level.blockedUp && y <= 102) {
                    level.inputDir = 4;
                    level.blockedDown = false;
                    return;
                }
                y -= 3;
                break;
            case 2:
                if (!level.blockedDown && y >= 99) {
                    level.inputDir = 5;
                    level.blockedUp = false;
                    return;
                }
                y += 3;
                break;
            case 3:
                if (!level.blockedLeft && x <= 81) {
                    level.inputDir = 1;
                    level.blockedRight = false;
                    return;
                }
                x -= 3;
                break;
            case 4:
                if (!level.blockedRight && x >= 78) {
                    level.inputDir = 2;
                    level.blockedLeft = false;
                    return;
                }
                x += 3;
                break;
        }
        if (x < -2 || x > 162 || y < -12 || y > 186) {
            return;
        }
        if (hitsWall(level.walls, x, y)) {
            return;
        }
        sprite.setPosition(x, y);
    }

    /**
     * LevelLayout holds wall segments, one table per direction they stop: src up, dst down, clip
     * left, frame right. The test box is the hero's feet, x+2..x+14 and y+27..y+31.
     */
    private boolean hitsWall(LevelLayout walls, int x, int y) {
        if (walls == null) {
            return false;
        }
        switch (state) {
            case 1:
                return hits(walls.srcX, walls.srcY, walls.srcH, walls.srcW, x, y);
            case 2:
                return hits(walls.dstX, walls.dstY, walls.dstW, walls.dstH, x, y);
            case 3:
                return hits(walls.clipY, walls.clipX, walls.clipH, walls.clipW, x, y);
            default:
                return hits(walls.frameX, walls.frameY, walls.frameH, walls.frameW, x, y);
        }
    }

    /** Tables can be null: the clip and frame tables are skipped after the integrity checks. */
    private static boolean hits(int[] left, int[] right, int[] top, int[] bottom, int x, int y) {
        if (left == null) {
            return false;
        }
        for (int i = 0; i < left.length; i++) {
            if (x + 14 >= left[i] && x + 2 <= right[i] && y + 31 >= top[i] && y + 27 <= bottom[i]) {
                return true;
            }
        }
        return false;
    }

    void draw(Graphics g) {
        sprite.draw(g);
    }

    void release() {
        sprite = null;
        image = null;
    }
}
