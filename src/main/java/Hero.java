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
    boolean moved;

    /** Set by every map load: he finishes this step, then stops. */
    boolean changed;

    /** Freezes him while a menu, box or encounter flash is up. */
    boolean eventFlag;

    int downFrame = 1;
    int upFrame = 6;

    /** The walk-down cycle, also the options page's cursor sequence. */
    int[] direction = {2, 2, 3, 3, 4, 4, 5, 5};

    Hero(GameView game) {
        this.game = game;
    }

    void place(int x, int y, int frame) {
    }

    void restorePosition(int x, int y, int frame) {
        place(x, y, frame);
    }

    void handleKey(int k) {
    }

    void update() {
    }

    void draw(Graphics g) {
        sprite.draw(g);
    }

    void release() {
        sprite = null;
        image = null;
    }
}
