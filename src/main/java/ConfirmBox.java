import javax.microedition.lcdui.Graphics;

/** The box the right soft key opens on the map; BattleCanvas also makes one for the paid revive. */
final class ConfirmBox {

    GameView view;
    int cursor;
    int kind;
    boolean confirmed;
    boolean active;

    ConfirmBox(GameView view) {
        this.view = view;
    }

    void paint(Graphics g) {
    }

    void release() {
        active = false;
    }

    void close() {
        release();
    }
}
