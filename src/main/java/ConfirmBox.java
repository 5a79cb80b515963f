import javax.microedition.lcdui.Graphics;

/**
 * The box the right soft key opens on the map: nine rows of the pay service, picked with up and
 * down and taken with fire or the left soft key. BattleCanvas also makes one (kind 9) while it
 * asks for the paid revive, and never draws it. What the nine rows sell is not in the sources, so
 * each row shows only its number, and taking one only asks the pay service, which grants nothing.
 */
final class ConfirmBox {

    GameView view;

    /** The selected row, 0..8. */
    int cursor;

    /** The service asked for: the row taken on the map, 9 for the revive in battle. */
    int kind;

    /** Set by the keys; the next paint asks the pay service and closes the box. */
    boolean confirmed;

    boolean active;

    ConfirmBox(GameView view) {
        this.view = view;
    }

    void paint(Graphics g) {
        int rowHeight = GameMidlet.font.getHeight() + 4;
        int top = 110 - rowHeight * 9 / 2;
        // The frame and colours of the battle's defeat banner.
        g.setColor(10066278);
        g.fillRect(28, top - 3, 120, rowHeight * 9 + 6);
        g.setColor(10053120);
        g.fillRect(29, top - 2, 118, rowHeight * 9 + 4);
        g.setColor(16763904);
        g.drawRect(30, top + cursor * rowHeight, 115, rowHeight - 1);
        for (int i = 0; i < 9; i++) {
            // Anchor 17 is TOP|HCENTER.
            g.drawString(String.valueOf(i + 1), 88, top + i * rowHeight + 2, 17);
        }
        if (confirmed) {
            confirmed = false;
            kind = cursor;
            // The service code and amount are the revive's, the only ones the sources give. No
            // row's goods are known, so the answer changes nothing and nothing is charged.
            ConfirmDialog.ask(view.midlet, view, String.valueOf(kind + 1), "351A", "10", "1", 200);
            // Closes as the right soft key does.
            release();
            view.confirmBox = null;
            view.confirmOpen = false;
            view.hero.eventFlag = false;
        }
    }

    void release() {
        active = false;
    }

    void close() {
        release();
    }
}
